/*
 * Wraps a native rendering library: the class loads it once, and each new instance calls
 * native_new with the Android major version. The native methods forward surface lifecycle calls
 * (init, release, texture id and size, surface changes, frame drawing), view settings, orientation
 * input from screen points or sensor vectors, and touch gestures. All of them return an int except
 * getOrientation, which returns a float array.
 */
package com.raltania.vrcore.jni;

import android.os.Build;

public class SurfaceRenderImpl {
    static {
        // Runs once when the class is initialized, so the library is present before any native
        // method on this class is called.
        System.loadLibrary("SklVRCore");
    }

    public native int native_new(int osMajorVersion);

    public native int native_init();

    public native int native_release();

    public native int native_setTextureId(int textureId);

    public native int setTextureSize(int width, int height);

    public native int native_onSurfaceChanged(int width, int height);

    public native int native_onDrawFrame();

    public native int native_rotationByScreenPoints(double[] fromPoint, double[] toPoint);

    public native int native_rotationByVector(int sensorType, float[] values, int rotation);

    public native int setFishEyePosition(int position);

    public native int setShapeType(int shapeType);

    public native int setPPI(float ppi);

    public native int setViewMode(int viewMode);

    public native int setAutoRotMode(int mode);

    public native int setOrientation(float x, float y);

    public native float[] getOrientation();

    public native int onDoubleTap();

    public native int onLongPress(float x, float y);

    public native int onSingleTapConfirmed();

    public native int onFling(float x, float y, float velocityX, float velocityY);

    public native int onScroll(float x, float y, float distanceX, float distanceY);

    public native int onRotate(float x, float y);

    public native int onScale(float scaleFactor);

    /**
     * The leading digits are read, so a release of "12" passes 12, while "8.1" passes 8.
     */
    public SurfaceRenderImpl() {
        // leading digits of the Android release string
        native_new(majorVersion(Build.VERSION.RELEASE));
    }

    private static int majorVersion(String release) {
        int major = 0;
        int i = 0;
        while (i < release.length() && Character.isDigit(release.charAt(i))) {
            major = major * 10 + Character.getNumericValue(release.charAt(i));
            i++;
        }
        // With no leading digit, the first character's numeric value is used instead, so "Q" gives
        // 26; an empty string throws at charAt(0).
        return i == 0 ? Character.getNumericValue(release.charAt(0)) : major;
    }
}
