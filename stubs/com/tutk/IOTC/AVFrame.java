// Stand-in for the TUTK IOTC SDK's AVFrame (com.tutk.IOTC.AVFrame): one encoded video frame as
// handed to CameraListener.HandleSnapshot.
package com.tutk.IOTC;

public class AVFrame {

    public byte[] frmData;
}
