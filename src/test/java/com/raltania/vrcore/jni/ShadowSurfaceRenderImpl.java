// Stand-in for the 360 renderer's native library libSklVRCore behind
// com.raltania.vrcore.jni.SurfaceRenderImpl (the library is not available). A Robolectric shadow: it makes the class's System.loadLibrary("SklVRCore")
// harmless and answers the native methods the screens call by keeping the view state they set and
// read. No picture is drawn.
//
// To use it, a test (or src/test/resources/robolectric.properties) names it as a shadow:
//     @Config(shadows = ShadowSurfaceRenderImpl.class)
// or  shadows=com.raltania.vrcore.jni.ShadowSurfaceRenderImpl
// Robolectric then instruments SurfaceRenderImpl itself (a class named in a shadow's @Implements
// is instrumented); without the shadow, loading SurfaceRenderImpl throws UnsatisfiedLinkError.
//
// The view: orientation (x, y) in degrees, x the pitch and y the yaw (getOrientation()[1]), set by
// setOrientation and moved by onScroll (15 pixels a degree; pitch stays within -90..90), onRotate
// (degrees) and onScale (zoom factor); the view mode, the fisheye (mount) position, the auto-rotate
// mode, the PPI, the texture id and size and the surface size, as last set.
package com.raltania.vrcore.jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * SurfaceRenderImpl belongs to the app, not to the Android SDK.
 */
@Implements(value = SurfaceRenderImpl.class, isInAndroidSdk = false)
public class ShadowSurfaceRenderImpl {
    private static final float PIXELS_PER_DEGREE = 15f;

    private float orientationX = 0f;
    private float orientationY = 0f;
    private float zoom = 1f;
    private int viewMode = 0;
    private int fishEyePosition = 0;
    private int autoRotMode = 0;
    private float ppi = 0f;
    private int textureId = 0;
    private int textureWidth = 0;
    private int textureHeight = 0;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    private int framesDrawn = 0;
    private boolean released = false;

    /**
     * Replacing the static initializer keeps the class's System.loadLibrary call from running.
     */
    @Implementation
    protected static void __staticInitializer__() {
        // nothing to load: this shadow stands in for the native library
    }

    @Implementation
    protected int native_new(int osMajorVersion) {
        return 0;
    }

    @Implementation
    protected int native_release() {
        released = true;
        return 0;
    }

    @Implementation
    protected int native_setTextureId(int textureId) {
        this.textureId = textureId;
        return 0;
    }

    @Implementation
    protected int setTextureSize(int width, int height) {
        textureWidth = width;
        textureHeight = height;
        return 0;
    }

    @Implementation
    protected int native_onSurfaceChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        return 0;
    }

    @Implementation
    protected int native_onDrawFrame() {
        // The counter lets tests check that a frame was requested even though nothing is drawn.
        framesDrawn++;
        return 0;
    }

    @Implementation
    protected int setFishEyePosition(int position) {
        fishEyePosition = position;
        return 0;
    }

    @Implementation
    protected int setPPI(float ppi) {
        this.ppi = ppi;
        return 0;
    }

    @Implementation
    protected int setViewMode(int viewMode) {
        this.viewMode = viewMode;
        return 0;
    }

    @Implementation
    protected int setAutoRotMode(int mode) {
        autoRotMode = mode;
        return 0;
    }

    @Implementation
    protected synchronized int setOrientation(float x, float y) {
        orientationX = x;
        orientationY = y;
        return 0;
    }

    @Implementation
    protected synchronized float[] getOrientation() {
        // A new array is returned, so callers cannot change the stored orientation.
        return new float[] {orientationX, orientationY};
    }

    @Implementation
    protected int onScroll(float x, float y, float distanceX, float distanceY) {
        // Vertical drag turns the pitch and horizontal drag turns the yaw. For example, 30 pixels
        // gives 2 degrees.
        turn(distanceY / PIXELS_PER_DEGREE, distanceX / PIXELS_PER_DEGREE);
        return 0;
    }

    @Implementation
    protected int onRotate(float x, float y) {
        // onRotate takes degrees directly, with x as the pitch.
        turn(x, y);
        return 0;
    }

    @Implementation
    protected int onScale(float scaleFactor) {
        // Zoom is multiplied and has no bounds: scaling by 2 and then by 0.5 returns to 1.
        zoom *= scaleFactor;
        return 0;
    }

    private synchronized void turn(float pitch, float yaw) {
        orientationX = Math.max(-90f, Math.min(90f, orientationX + pitch));
        // Java's % keeps the sign, so -30 becomes -30 + 360 = 330 and yaw stays in 0..360.
        orientationY = (((orientationY + yaw) % 360f) + 360f) % 360f;
    }

    public float getZoom() {
        return zoom;
    }

    public int getViewMode() {
        return viewMode;
    }

    public int getFishEyePosition() {
        return fishEyePosition;
    }

    public int getAutoRotMode() {
        return autoRotMode;
    }

    public float getPPI() {
        return ppi;
    }

    public int getTextureId() {
        return textureId;
    }

    public int[] getTextureSize() {
        return new int[] {textureWidth, textureHeight};
    }

    public int[] getSurfaceSize() {
        return new int[] {surfaceWidth, surfaceHeight};
    }

    public int getFramesDrawn() {
        return framesDrawn;
    }

    public boolean isReleased() {
        return released;
    }
}
