/*
 * Extends the IOTC Camera with the app's own device data and a frame listener that the constructor
 * registers. Each decoded frame is stored as mLastFrame and drawn, scaled, onto up to two
 * surfaces. It is then handed to writeStills, which writes any pending snapshot or last-image JPEG
 * once on a worker thread and then clears that request. Fields that both the frame thread and
 * callers touch are read and written under the object's lock, while drawing and file writing
 * happen outside it.
 */
package com.selvolin.guardzilla2.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.selvolin.guardzilla2.Guardzilla;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The app's camera: the IOTC camera plus what the app knows about the device (name, password,
 * type, firmware). It keeps the latest video frame for stills and draws the frames on the
 * surfaces the live screens hand it.
 */
public class MyCamera extends Camera {

    public int LastAudioMode = 0;
    public Guardzilla mApplication = null;
    public FrameDecoder mDecoder = new FrameDecoder();

    private final String mName;
    private final String mUID;
    private String mPassword;
    /**
     * A new random value for each instance, so it changes every time a MyCamera is created and is
     * not derived from the device UID.
     */
    private final String mUUID = UUID.randomUUID().toString();
    private int mCameraType = 0;
    private String mFirmware = "";
    private long mFirmwareCode = 0;

    private CameraListener mCameraListener = null;
    private Bitmap mLastFrame = null;
    private String mSnapshotPath = null;
    private CameraListener mSnapshotListener = null;
    private String mLastImagePath = null;
    private CameraListener mLastImageListener = null;
    private Surface mSurface = null;
    private Surface mSurface360 = null;
    private SurfaceTexture mSurfaceTexture = null;
    private boolean mSurfaceErrorLogged = false;

    /**
     * mFrameListener is a field initializer, which Java runs before this constructor body, so it
     * is already set when it is registered; from then on, frames from the base class feed
     * mLastFrame.
     */
    public MyCamera(String name, String uid, String account, String password) {
        mName = name;
        mUID = uid;
        mPassword = password;
        registerIOTCListener(mFrameListener);
    }

    public String getName() {
        return mName;
    }

    public String getUID() {
        return mUID;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getUUID() {
        return mUUID;
    }

    @Override
    public int getCameraType() {
        return mCameraType;
    }

    public void setCameraType(int cameraType) {
        mCameraType = cameraType;
    }

    public String getFirmware() {
        return mFirmware;
    }

    public void setFirmware(String firmware) {
        mFirmware = firmware;
    }

    public long getFirmwareCode() {
        return mFirmwareCode;
    }

    public void setFirmwareCode(long firmwareCode) {
        mFirmwareCode = firmwareCode;
    }

    public void SetCameraListener(CameraListener listener) {
        mCameraListener = listener;
    }

    /**
     * Writes the current picture to path as a JPEG, then calls OnSnapshotComplete. Without a frame
     * yet, the next frame that arrives is written.
     */
    public void setSnapshot(CameraListener listener, String path) {
        // The request is recorded under the lock before the frame is checked, so a frame arriving
        // in between still sees it; a null listener falls back to the one set through
        // SetCameraListener.
        Bitmap frame;
        synchronized (this) {
            mSnapshotPath = path;
            mSnapshotListener = listener != null ? listener : mCameraListener;
            frame = mLastFrame;
        }
        // If a frame already exists, the write starts now on a worker; otherwise the pending path
        // and listener wait until receiveFrameData calls writeStills.
        if (frame != null) {
            writeStills(frame);
        }
    }

    /** As setSnapshot, for the still kept as the camera's last image; calls OnLastImageComplete. */
    public void setLastImage(CameraListener listener, String path) {
        Bitmap frame;
        synchronized (this) {
            mLastImagePath = path;
            mLastImageListener = listener != null ? listener : mCameraListener;
            frame = mLastFrame;
        }
        if (frame != null) {
            writeStills(frame);
        }
    }

    /** Writes a picture the caller decoded to the path of the last setSnapshot. */
    public void saveImage(Bitmap image, CameraListener listener) {
        String path;
        synchronized (this) {
            path = mSnapshotPath;
        }
        // Nothing is written until setSnapshot has supplied a path, and this write runs on the
        // caller's thread.
        if (path != null) {
            writeJpeg(image, path);
        }
    }

    public synchronized Bitmap Snapshot(int avChannel) {
        if (mLastFrame == null) {
            return null;
        }
        // Returns a copy, so the caller can keep or recycle it while new frames replace
        // mLastFrame; Bitmap.copy returns null if the copy cannot be made.
        return mLastFrame.copy(Bitmap.Config.ARGB_8888, false);
    }

    public synchronized void setSurface(Surface surface) {
        mSurface = surface;
    }

    public synchronized Surface getSurface() {
        return mSurface;
    }

    public synchronized void setSurface360(Surface surface) {
        mSurface360 = surface;
    }

    public synchronized void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    /**
     * After this, receiveFrameData draws nothing, because drawOn returns early on null surfaces,
     * but the last frame is still kept for stills.
     */
    public synchronized void clearSurfaces() {
        mSurface = null;
        mSurface360 = null;
        mSurfaceTexture = null;
    }

    private void writeStills(final Bitmap frame) {
        final String snapshotPath;
        final CameraListener snapshotListener;
        final String lastImagePath;
        final CameraListener lastImageListener;
        synchronized (this) {
            // A path counts only while its listener is set, and each listener is cleared here, so
            // one request produces at most one file even though this method runs for every frame.
            snapshotPath = mSnapshotListener != null ? mSnapshotPath : null;
            snapshotListener = mSnapshotListener;
            mSnapshotListener = null;
            lastImagePath = mLastImageListener != null ? mLastImagePath : null;
            lastImageListener = mLastImageListener;
            mLastImageListener = null;
        }
        if (snapshotPath == null && lastImagePath == null) {
            return;
        }
        // JPEG encoding and the file write run on a new thread so the frame callback is not held
        // up; each listener is called only if its own write succeeded.
        new Thread(new Runnable() {
            public void run() {
                if (snapshotPath != null && writeJpeg(frame, snapshotPath)) {
                    snapshotListener.OnSnapshotComplete();
                }
                if (lastImagePath != null && writeJpeg(frame, lastImagePath)) {
                    lastImageListener.OnLastImageComplete();
                }
            }
        }).start();
    }

    private boolean writeJpeg(Bitmap image, String path) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path, false);
            // Quality 90 out of 100; opening the stream with append false overwrites any existing
            // file at path.
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return true;
        } catch (IOException e) {
            Guardzilla.appendLog("The picture could not be saved at " + path + ": " + e.getMessage(),
                    getClass().getSimpleName());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
                }
            }
        }
    }

    private void drawOn(Surface surface, Bitmap frame) {
        if (surface == null || !surface.isValid()) {
            return;
        }
        try {
            // lockCanvas(null) locks the whole surface, and the frame is scaled to fill it without
            // keeping its aspect ratio.
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            surface.unlockCanvasAndPost(canvas);
        } catch (RuntimeException e) {
            // Only the first drawing failure is logged for each camera, since a broken surface
            // would otherwise fail and log on every frame.
            if (!mSurfaceErrorLogged) {
                mSurfaceErrorLogged = true;
                Guardzilla.appendLog("The video surface could not be drawn on: " + e.getMessage(),
                        getClass().getSimpleName());
            }
        }
    }

    // Keeps the latest frame, draws it on the surfaces and writes the stills waiting for one.
    private final IRegisterIOTCListener mFrameListener = new IRegisterIOTCListener() {
        @Override
        public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
            Surface surface;
            Surface surface360;
            synchronized (MyCamera.this) {
                mLastFrame = bmp;
                surface = mSurface;
                surface360 = mSurface360;
            }
            drawOn(surface, bmp);
            // When both fields hold the same surface, it is drawn only once per frame.
            if (surface360 != surface) {
                drawOn(surface360, bmp);
            }
            // Called on every frame, so requests that were waiting for a first frame are served by
            // this one.
            writeStills(bmp);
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
    };

    /**
     * Decodes an encoded still (JPEG or PNG) into RGB 565 pixels; size receives the width and
     * height.
     */
    public static class FrameDecoder {
        /**
         * Returns false when the bytes do not decode or when the RGB 565 pixels, at two bytes
         * each, do not fit in output; a 640 by 480 image needs 614400 bytes. Only the first length
         * bytes of input are read.
         */
        public boolean decode(byte[] input, int length, byte[] output, int[] size) {
            Bitmap decoded = BitmapFactory.decodeByteArray(input, 0, length);
            if (decoded == null) {
                return false;
            }
            Bitmap pixels = decoded.copy(Bitmap.Config.RGB_565, false);
            if (pixels == null || pixels.getByteCount() > output.length) {
                return false;
            }
            pixels.copyPixelsToBuffer(ByteBuffer.wrap(output));
            size[0] = pixels.getWidth();
            size[1] = pixels.getHeight();
            return true;
        }
    }
}
