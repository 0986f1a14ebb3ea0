// Stand-in for the TUTK IOTC SDK's listener interface (com.tutk.IOTC.IRegisterIOTCListener). A
// Camera calls every registered listener on its own worker thread, never on the UI thread.
package com.tutk.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener {

    void receiveFrameData(Camera camera, int avChannel, Bitmap bmp);

    // frameCount and incompleteFrameCount are running totals since the show started.
    void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
                          int frameCount, int incompleteFrameCount, int receivedFrameRate);

    void receiveSessionInfo(Camera camera, int resultCode);

    void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

    void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);
}
