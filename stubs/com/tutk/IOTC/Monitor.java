// Stand-in for the TUTK IOTC SDK's Monitor (com.tutk.IOTC.Monitor): the SurfaceView the live
// screens inflate to show a camera's video. Attached to a camera it listens for its frames, keeps
// the latest one and draws it, scaled to the view and by the current zoom, whenever the surface
// can be drawn on.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Monitor extends SurfaceView implements IRegisterIOTCListener {

    private Camera mCamera = null;
    private int mChannel = 0;
    private float mMaxZoom = 1.0f;
    private float mZoom = 1.0f;
    private volatile Bitmap mLastFrame = null;

    public Monitor(Context context) {
        super(context);
    }

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachCamera(Camera camera, int avChannel) {
        deattachCamera();
        mCamera = camera;
        mChannel = avChannel;
        camera.registerIOTCListener(this);
    }

    public void deattachCamera() {
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(this);
            mCamera = null;
        }
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
        mZoom = Math.min(mZoom, maxZoom);
    }

    public void setCurrentZoom(float zoom) {
        mZoom = Math.max(1.0f, Math.min(zoom, mMaxZoom));
        draw(mLastFrame);
    }

    public Bitmap getLastFrame() {
        return mLastFrame;
    }

    private void draw(Bitmap frame) {
        SurfaceHolder holder = getHolder();
        if (frame == null || holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            float width = canvas.getWidth() * mZoom;
            float height = canvas.getHeight() * mZoom;
            float left = (canvas.getWidth() - width) / 2;
            float top = (canvas.getHeight() - height) / 2;
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(frame, null, new RectF(left, top, left + width, top + height), null);
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
        if (camera == mCamera && avChannel == mChannel) {
            mLastFrame = bmp;
            draw(bmp);
        }
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
                                 int frameCount, int incompleteFrameCount, int receivedFrameRate) {
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }
}
