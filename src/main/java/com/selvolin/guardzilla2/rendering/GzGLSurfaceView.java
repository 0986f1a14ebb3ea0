/*
 * A GLSurfaceView for an OpenGL ES 2.0 scene that turns touch input into rotation angles and
 * passes them, with scroll, tap, fling and pinch events, to one registered GestureListener. Every
 * rotation change, whether from a real scroll, a fling thread, the gravity thread or showHomeView,
 * goes through MyGestureDetector.onScroll. That method adds to shared distances under a lock,
 * clamps the vertical one to a range set by the zoom level, and wraps both into degrees. onResume
 * starts the sensor tracker and a gravity thread that keeps adding a fixed vertical step while the
 * screen is idle, and onPause stops both. Pinch scale is tracked apart from the zoom level and
 * sent straight to the listener.
 */
package com.selvolin.guardzilla2.rendering;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;

import java.util.Arrays;

/**
 * An implementation of GLSurfaceView, it contains sensor and
 * gesture detectors and maps viewer motion to rotation angles
 */
public class GzGLSurfaceView extends GLSurfaceView {
    private static final String TAG = "GZSurfaceView";
    public Activity ParentActivity;
    private Surface surface = null;
    // sensor and gesture trackers
    SensorTracker mTracker = null;
    /**
     * Receives every callback this view forwards. Each forwarding site checks it for null, so
     * events are dropped until setGestureListener is called.
     */
    private GestureListener mGestureListener;
    /**
     * Must be set up before mGestureDetector, because Java runs field initialisers in order and
     * the detector takes this instance. The gravity thread and showHomeView also call its onScroll
     * directly.
     */
    private MyGestureDetector mMyGestureDetector = new MyGestureDetector();
    private GestureDetector mGestureDetector = new GestureDetector(getContext(), mMyGestureDetector);
    private ScaleGestureDetector mScaleGestureDetector = new ScaleGestureDetector(getContext(), new MyScaleGestureListener());
    private boolean mGetMatrix = false;
    private int mPrintCount = 0;
    /**
     * Saved by setHomeView and read back by showHomeView as the target distances.
     */
    private float mHomeDistanceX = 0;
    private float mHomeDistanceY = 0;
    private float mHomeZoom = 1f;
    /**
     * Raised to at most 32 by zoomIn. Each level above 1 widens the vertical limits by 50 units at
     * both ends.
     */
    private int mZoomLevel = 0;
    /**
     * Callbacks for a client that rotates or scales its scene. onRotate gets both angles in
     * degrees, in the range [0, 360).
     */
    public interface GestureListener {
        void onRotate(float angleX, float angleY);
        void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
        void onSingleTapConfirmed(MotionEvent e);
        void onLongPress(MotionEvent e);
        void onDoubleTap(MotionEvent e);
        void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
        void onScale(float scaleFactor);
    }

    private View mParentView = null;
    // rotation
    private float mInitialAngleY = 0f;
    private float mInitialAngleX = 0f;
    private float mCurrentAngleY = 0f;
    private float mCurrentAngleX = 0f;

    // zooming
    private float mDistanceY = 0f;
    /**
     * Running scroll distances, the only state the angles come from. onScroll writes them under
     * its lock, and zoomIn, zoomOut and the gravity loop also set mDistanceY directly.
     */
    private float mDistanceX = 0f;
    /**
     * Base vertical limits at zoom level 1, which keep the running Y distance between -1200 and 0.
     */
    private float mMaxDistanceY = -1200f;
    private float mMinDistanceY = 0f;
    /**
     * Distance units that make one full turn: 5400 units map to 360 degrees, so 15 units are one
     * degree.
     */
    private int mFactor = 5400 * 1;
    private float mZoomOutValue = -3;
    private float mZoomInValue = 3;

    private float mLastAngleY = 0;
    private float mLastAngleZ = 0;
    private float mFirstAngleY = 0;
    private float mFirstAngleZ = 0;
    private boolean mHasStartAngles = false;
    private float mRadius = 5640;
    // gravity emulation
    private boolean mRunGravity = true;
    /**
     * Public switch read both by the gravity loop and by the small-move filter in onScroll.
     */
    public boolean GravityEnabled = true;
    /**
     * Size of each gravity step. onScroll lets exactly this vertical distance through while it
     * zeroes smaller ones, so the gravity step survives that filter.
     */
    private float mGravityThreshold = 17f;
    /**
     * True from ACTION_DOWN to ACTION_UP; gravity pauses while it is set.
     */
    private boolean mTouchActive = false;
    // Runnable that applies an emulated gravity scroll whenever no scroll happened for 0.5 seconds and no touch is active
    public Runnable mGravityProcess = new Runnable() {
        public void run() {
            // Runs until onPause clears mRunGravity or GravityEnabled turns false. After an exit
            // through GravityEnabled, mGravityThread stays set, so onResume starts no new thread
            // until onPause has cleared it.
            while (mRunGravity && GravityEnabled) {

                // Gravity waits for 500 ms without a counted scroll update. Its own step calls
                // onScroll with setLastUpdate off, so lastUpdate is not refreshed, and the step
                // repeats on every 10 ms pass until a real scroll or fling updates it.
                if (System.currentTimeMillis() - mMyGestureDetector.lastUpdate > 500 && !mTouchActive) {
                    mMyGestureDetector.setLastUpdate = false;
                    float x = 950;
                    float y = 950;
                    // These events carry the same point twice. onScroll hands them to the listener
                    // but uses only the distances passed beside them.
                    MotionEvent fakeDownEvent = MotionEvent.obtain(
                            SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0
                    );
                    MotionEvent fakeMoveEvent = MotionEvent.obtain(
                            SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0
                    );
                    mMyGestureDetector.onScroll(fakeDownEvent, fakeMoveEvent, 0, mGravityThreshold);
                    // At zoom level 1 minY is 0, so a step that hits the clamp lands on exactly 0.
                    // It is then set to -170, ten steps' worth, which puts it back inside the
                    // range.
                    if (mDistanceY == 0) {
                       mDistanceY = -10 * mGravityThreshold ;
                    }
                    mMyGestureDetector.setLastUpdate = true;
                }

                try {
                    // Sets the pace of the loop to about 100 checks per second.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    };
    public Thread mGravityThread = null;
    private float CHANGE_SLACK = 0.1f;
    private Context mTrackerContext;

    /**
     * Constructor.
     */
    public GzGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // isInEditMode is true in a layout editor preview. There the GL setup and tracker are
        // skipped, which leaves mTracker null, so onResume and onPause check it.
        if (!isInEditMode()) {
            init();
            initTracker(context);
        }
    }

    /**
     * Constructor.
     */
    public GzGLSurfaceView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
            initTracker(context);
        }
    }

    /**
     * Gets current zoom level
     */
    public int getZoomLevel() {
        return mZoomLevel;
    }

    /**
     * Sets parent view
     */
    public void setParentView(View parent) {
        mParentView = parent;
    }

    /**
     * Zooms in if allowed
     */
    public void zoomIn() {
        // Upper bound of 32 levels. The Y distance is reset to 0 when stepping from level 0 to 1.
        if (mZoomLevel < 32) {
            mZoomLevel += 1;
            if (mZoomLevel == 1) {
                mDistanceY = 0;
            }
        }
        Log.d(TAG, "current zoom level = " + mZoomLevel);
    }

    /**
     * Zooms out if allowed
     */
    public void zoomOut(boolean resetZoom) {
        if (resetZoom) {
            (new Thread(new Runnable() {

                @Override
                public void run() {

                    // Steps down to level 1 on a background thread, one level every 10 ms, so
                    // going from 32 to 1 takes about 310 ms. mDistanceY is left unchanged.
                    while(mZoomLevel > 1) {
                        mZoomLevel -= 1;
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "current zoom level = " + mZoomLevel);
                    }
                }
            })).start();
        } else {
            // Stops at level 1, the same floor as the reset path.
            if (mZoomLevel > 1) {
                mZoomLevel -= 1;
                if (mZoomLevel == 0) {
                    mDistanceY = 0;
                }
            }
            Log.d(TAG, "current zoom level = " + mZoomLevel);
        }

    }

    /**
     * Stores the current view as home view
     */
    public void setHomeView() {
        // Records the current distances and zoom level; showHomeView reads back only the two
        // distances.
        mHomeDistanceX = mDistanceX;
        mHomeDistanceY = mDistanceY;
        mHomeZoom = mZoomLevel;
    }

    /**
     * Gets amount move along a single axis
     */
    public int getMove(float aMove) {
        // Wraps a distance into [0, mFactor). The cast truncates toward zero and Java's % keeps
        // the sign, so -100 stays -100 and becomes 5300, while 5500 gives 100.
        int move = (int) aMove % mFactor;
        if (move < 0) {
            move += mFactor;
        }
        return move;
    }

    /**
     * Get maximum Y Value limited by zoom level
     */
    public float getMaximumY() {
        // Lower (more negative) vertical limit: zoom 3 gives -1200 - 100 = -1300, and zoom 0 gives
        // -1150.
        return mMaxDistanceY - (mZoomLevel-1) * 50;
    }

    /**
     * Get minimum Y Value limited by zoom level
     */
    public float getMinimumY() {
        // Upper vertical limit: zoom 3 gives 100, zoom 1 gives 0, and zoom 0 gives -50.
        return mMinDistanceY + (mZoomLevel-1) * 50;
    }

    /**
     * Get angle from move
     */
    public float getAngle(int move) {
        // Turns a wrapped move into degrees, e.g. 1350 gives 90 and 5300 gives about 353.3.
        // onScroll uses the same formula inline.
        float angle = (float) move / mFactor * 360.0f;
        return angle;
    }

    /**
     * Reset view to start
     */
    public void showHomeView() {
        float ydistance;
        // Both branches reduce to home minus current, so ydistance is the signed step back to
        // home, e.g. home -600 and current -400 give -200.
        if (mHomeDistanceY < mDistanceY) {
            ydistance = -1 * (mDistanceY - mHomeDistanceY);
        } else {
            ydistance = (mHomeDistanceY - mDistanceY);
        }

        float xdistance;
        if (mHomeDistanceX < mDistanceX) {
            xdistance = -1 * (mDistanceX - mHomeDistanceX);
        } else {
            xdistance = (mHomeDistanceX - mDistanceX);
        }

        float x = 950;
        float y = 950;

        MotionEvent fakeDownEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0
        );
        MotionEvent fakeMoveEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0
        );
        // Sent as one scroll, so it is clamped to the current zoom range. While GravityEnabled, a
        // vertical difference under 18 other than 17 is dropped. It also refreshes lastUpdate,
        // which delays gravity for 500 ms.
        mMyGestureDetector.onScroll(fakeDownEvent, fakeMoveEvent, xdistance, ydistance);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Sets the get-matrix flag
     */
    public void setGetMatrix(boolean getMatrix) {
        mGetMatrix = getMatrix;
    }

    /**
     * Get the associated surface
     */
    public Object getSurface() {
        Log.d(TAG, "getSurface");
        return surface;
    }

    /**
     * Set the surface
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    private void init() {
        // Create an OpenGL ES 2.0 context.
        setEGLContextClientVersion(2);

        // Asks for 8-bit red, green, blue and alpha with an 8-bit depth buffer and an 8-bit
        // stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 8, 8);
    }

    public  void resetTracker() {
        // Replaces the tracker with a fresh, unstarted one that registers for sensors only when
        // startTracking is next called, e.g. from onResume. Requires mTracker to be non-null.
        mTracker.stopTracking();
        initTracker(mTrackerContext);
    }

    private void initTracker(Context context) {
        // Kept only for resetTracker; SensorTracker gets its context through this view.
        mTrackerContext = context;
        Log.d(TAG, "initTracker ");
        mTracker = new SensorTracker(this);
    }

    /**
     * Method to execute when activity resumes
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // Starts sensor listening, then starts a gravity thread if none is held. mRunGravity is
        // set before start, so a loop started after an earlier onPause does not exit at once.
        if (mTracker != null) {
            Log.d(TAG, "startTracking");
            mTracker.startTracking();
        }
        if (mGravityThread == null) {
            mRunGravity = true;
            mGravityThread = new Thread(mGravityProcess);
            mGravityThread.start();
        }
    }

    /**
     * Method to execute when activity pauses
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        if (mTracker != null) {
            mTracker.stopTracking();
        }

        if (mGravityThread != null) {
            try {
                // Clearing the flag lets the loop end after its current sleep, and join waits for
                // that, so no gravity step runs after onPause returns. The field is then cleared
                // so onResume can start a new thread.
                mRunGravity = false;
                mGravityThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mGravityThread = null;
        }
    }

    /**
     * Marker type with no methods; registerListener only stores an instance.
     */
    public interface SensorTrackerListener {

    }

    /**
     * Tracks user's interaction with sensors
     */
    public class SensorTracker implements SensorEventListener {
        SensorManager mSensorManager;
        SensorTrackerListener listener = null;
        private int printcount = 0;
        /**
         * Converts sensor timestamps, given in nanoseconds, to seconds.
         */
        final float NS2S = 1.0f / 1000000000.0f;
        /**
         * Gyroscope magnitudes at or below 0.1 are treated as noise.
         */
        final double EPSILON = 0.1f;

        /**
         * Time of the previous gyroscope event. It is 0 until the first event arrives, so that
         * first event only seeds it.
         */
        long timestamp;
        double gyroscopeRotationVelocity = 0;
        boolean positionInitialised = false;
        final float INDIRECT_INTERPOLATION_WEIGHT = 0.01f;
        final float DIRECT_INTERPOLATION_WEIGHT = 0.005f;

        private float[] mStartingAcceleration;
        final float OUTLIER_THRESHOLD = 0.85f;
        final float OUTLIER_PANIC_THRESHOLD = 0.75f;
        final int PANIC_THRESHOLD = 60;
        int panicCounter;
        GzGLSurfaceView surfaceView;
        private float[] lastHeadViewMatrix = new float[16];
        private float mLastYAngle = 0;
        private float mLastXangle = 0;
        private boolean mTracking = false;

        /**
         * Constructor.
         */
        public SensorTracker(GzGLSurfaceView surfaceView) {
            this.surfaceView = surfaceView;
        }

        /**
         * Register listener to respond to events
         */
        public void registerListener(
                SensorTrackerListener listener) {
            this.listener = listener;
        }

        /**
         * Tell the tracker to start listening for events
         */
        public void startTracking() {
            // mTracking makes this idempotent, so repeated onResume calls do not register the
            // listener twice.
            if (mTracking == false) {
                mTracking = true;
                mSensorManager = (SensorManager) surfaceView.getContext().getSystemService(Activity.SENSOR_SERVICE);
                // Registers for sensor type 11 and the gyroscope at game rate. Events from both
                // reach onSensorChanged, which tells them apart by type.
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(11), SensorManager.SENSOR_DELAY_GAME);
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
            }
        }

        /**
         * Tell the tracker to stop listening for events
         */
        public void stopTracking() {
            // The null check covers a tracker that was never started. Unregistering names the same
            // two sensors that were registered.
            if (mSensorManager != null && mTracking == true) {
                mTracking = false;
                mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(11));
                mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            printcount++;
            boolean printNow = false;
            if (printcount % 1 == 0) {
                printNow = true;
            }
            if (printNow) {
                if (event.sensor.getType() == 11) {

                    float[] quaternion = new float[4];

                    // Turns the vector from a type 11 event into a quaternion in w, x, y, z order.
                    SensorManager.getQuaternionFromVector(quaternion, event.values);
                } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                    // Integration runs only when a previous timestamp exists and
                    // positionInitialised is set.
                    if (timestamp != 0 && positionInitialised)
                    {
                        float[] mValues = Arrays.copyOf(event.values, event.values.length);

                        for (int i = 0; i < mValues.length; i++) {
                            mValues[i] = (float) Math.toDegrees(mValues[i]);
                        }
                        // dT: time between the current event and the last event.
                        final float dT = (event.timestamp - timestamp) * NS2S;

                        // axisX, axisY and axisZ are the rotational axes as defined by the
                        // gyroscope's sensor's coordinate system.

                        final float axisX = event.values[0];
                        final float axisY = event.values[1];
                        final float axisZ = event.values[2];

                        // Angular speed is the vector's length, e.g. axes (0.3, 0.4, 0) give 0.5.
                        gyroscopeRotationVelocity = Math.sqrt(axisX*axisX + axisY*axisY + axisZ*axisZ);

                        // The thresh-hold is here to filter away any noise.
                        if(gyroscopeRotationVelocity > EPSILON) {
                            // The unit rotation axis is formed only above the noise threshold, so
                            // a near-zero speed is never divided by.
                            float normalizedGyroValueX = (float)(axisX / gyroscopeRotationVelocity);
                            float normalizedGyroValueY = (float)(axisY / gyroscopeRotationVelocity);
                            float normalizedGyroValueZ = (float)(axisZ / gyroscopeRotationVelocity);
                        }

                        // Half of the rotation angle over the time between events
                        double thetaOverTwo = gyroscopeRotationVelocity * dT / 2.0f;
                        // Half-angle sine and cosine, the terms of a rotation quaternion. For
                        // example, speed 2 and dT 0.02 s give thetaOverTwo 0.02.
                        double sinThetaOverTwo = Math.sin(thetaOverTwo);
                        double cosThetaOverTwo = Math.cos(thetaOverTwo);
                    }
                    // Remember this as the last time.
                    timestamp = event.timestamp;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        private float[] getRotationVectorFromSensorEvent(SensorEvent event) {
            float[] mRotationVector;
            // Keep only the first four values when the sensor reports more
            if (event.values.length > 4) {
                mRotationVector = new float[4];
                System.arraycopy(event.values, 0, mRotationVector, 0, 4);
            } else {
                mRotationVector = event.values;
            }
            return mRotationVector;
        }
    }

    /**
     * Tracks user's interaction with touch screen
     */
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private float mStartX = 0.0f;
        private float mStartY = 0.0f;
        private boolean mHasStartPoint = false;
        private final Object mThreadLock = new Object();
        public long lastUpdate = 0;
        public boolean setLastUpdate = true;

        /**
         * Private, so only the enclosing view creates the single instance.
         */
        private MyGestureDetector() {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The lock serialises callers from the UI thread, fling threads, the gravity thread
            // and showHomeView, which all update the shared distances here.
            synchronized (mThreadLock) {
                float maxY = getMaximumY();
                float minY = getMinimumY();

                // gravity emulation: vertical moves below the gravity threshold are ignored,
                // except the gravity step itself
                if (Math.abs(distanceY) < mGravityThreshold + 1 && distanceY != mGravityThreshold && GravityEnabled) {
                    float diff = 0.0f;
                    distanceY = diff;
                }
                mDistanceX += distanceX;

                mDistanceY += distanceY;
                // Clamps to the zoom range. A positive step past minY stops at minY but the
                // listener still gets the original step. A negative step past maxY stops at maxY
                // and reports 0.
                if (mDistanceY > minY && distanceY > 0) {
                    mDistanceY = minY;
                }
                else if (mDistanceY < maxY && distanceY < 0) {
                    mDistanceY = maxY;
                    distanceY = 0;
                }

                // Same wrap as getMove and getAngle. mDistanceX 2700 gives 180 degrees; mDistanceY
                // -1200 wraps to 4200, which gives 280 degrees.
                int moveX = (int) mDistanceX % mFactor;
                if (moveX < 0) {
                    moveX += mFactor;
                }
                float angleX = (float) moveX / mFactor * 360.0f;

                int moveY = (int) mDistanceY % mFactor;
                if (moveY < 0) {
                    moveY += mFactor;
                }
                float angleY = (float) moveY / mFactor * 360.0f;

                // pass the new angle to the listener to rotate other objects
                if (mGestureListener != null) {
                    // The raw step is reported first, then the new absolute angles.
                    mGestureListener.onScroll(e1, e2, distanceX, distanceY);
                    mGestureListener.onRotate(angleX, angleY);
                }

                // Skipped for gravity steps, so they do not put off the next one.
                if (setLastUpdate) {
                    lastUpdate = System.currentTimeMillis();
                }

                return true;
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture; otherwise GestureDetector does not deliver the
            // scroll and fling that follow.
            return true;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
            if (mGestureListener != null) {
                // Scales velocity down to a distance, e.g. velocityY -2000 gives distanceY 100.
                // The sign flip matches scroll distances, which are previous minus current
                // position.
                final float distanceY = ((-1 * velocityY) / 20);
                final float distanceX = ((-1 * velocityX) / 20);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        int increments = 0;
                        // Spends the distance over 19 steps 10 ms apart: 5 at 10%, 9 at 5% and 5
                        // at 2%, 105% in total. For distanceY 100 the vertical steps are 10, 5 and
                        // 2, all below the gravity filter, so with gravity on only the horizontal
                        // part moves.
                        for (increments = 0; increments < 5; increments++) {
                            float x = distanceX * 0.1f;
                            float y = distanceY * 0.1f;
                            onScroll(e1, e2, x, y);

                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                        for (increments = 0; increments < 9; increments++) {
                            float x = distanceX * 0.05f;
                            float y = distanceY * 0.05f;
                            onScroll(e1, e2, x, y);

                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                        for (increments = 0; increments < 5; increments++) {
                            float x = distanceX * 0.02f;
                            float y = distanceY * 0.02f;
                            onScroll(e1, e2, x, y);

                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                };

                (new Thread(runnable)).start();

            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Tap, long-press and double-tap events are passed on unchanged.
            if (mGestureListener != null) {
                mGestureListener.onSingleTapConfirmed(e);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mGestureListener != null) {
                mGestureListener.onLongPress(e);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mGestureListener != null) {
                mGestureListener.onDoubleTap(e);
            }
            return true;
        }
    }

    // sets the listener that receives the gesture callbacks
    public void setGestureListener(GestureListener gestureListener) {

        mGestureListener = gestureListener;
    }

    /**
     * Handles pinch gestures and reports the scale, clamped between MIN_SCALE and MAX_SCALE, to the gesture listener
     */
    private class MyScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        private float newDist;
        private float sizeCoef = 1;
        private float oldDist;
        private float mCurrentAngle;
        private float scaleFocusX = 0;
        private float scaleFocusY = 0;
        private float mScale = 3f;
        private static final float MAX_SCALE = 3.0f;
        private static final float MIN_SCALE = 1.0f;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Log.d(TAG, "onScale");
            // oldDist is seeded in onScaleBegin, so each ratio is the span change since the
            // previous event, and the product over a gesture equals final span over start span.
            newDist = detector.getCurrentSpan();

            float scale = newDist / oldDist;
            oldDist = newDist;
            // mScale starts at 3 and carries over between gestures. For example, 3 with the span
            // going from 200 to 100 gives 1.5, which is then clamped to [1, 3].
            mScale *= scale;
            if (mScale < MIN_SCALE) {
                mScale = MIN_SCALE;
            }
            if (mScale > MAX_SCALE) {
                mScale = MAX_SCALE;
            }
            System.out.println("xdf scale:" + mScale);
            if (mGestureListener != null) {
                mGestureListener.onScale(mScale);
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            invalidate();
            scaleFocusX = detector.getFocusX();
            scaleFocusY = detector.getFocusY();
            Log.d(TAG, "onScale begin");

            // Both spans are seeded from the gesture's start, so the first onScale measures change
            // from here.
            oldDist = detector.getCurrentSpan();
            newDist = detector.getCurrentSpan();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Focus is cleared when the pinch ends; it is set again at the next onScaleBegin.
            scaleFocusX = 0;
            scaleFocusY = 0;
        }
    }

    /**
     * Tracks whether a touch is active and passes single-touch events to the gesture detector
     * and multi-touch events to the scale detector
     */
    @Override
    public boolean onTouchEvent(  MotionEvent event ) {

        // getAction carries a pointer index for multi-touch actions, so only the first finger down
        // and the last finger up match these cases, and mTouchActive covers the whole touch.
        switch ( event.getAction() ) {
            case MotionEvent.ACTION_DOWN :
                Log.i(TAG, "Touch down event triggered");
                mTouchActive = true;
                break;

            case MotionEvent.ACTION_UP :
                Log.i(TAG, "Touch up event triggered");
                mTouchActive = false;
                break;

            default:
                break;
        }
        // One pointer goes to the gesture detector for scroll, fling and taps. Two or more go to
        // the scale detector, so a pinch never reaches onScroll.
        if ( event.getPointerCount() == 1 )  return mGestureDetector     .onTouchEvent( event );
        else                                 return mScaleGestureDetector.onTouchEvent( event );
    }
}
