// Stand-in for the 360 renderer's com.raltania.vrcore.RenderView (the vendor library is not
// available): the GLSurfaceView the 360 picture is shown in, turning touches into the gestures of
// its GestureListener.
//
// No GL runs here, so no GL thread is started. The view drives its renderer on the main thread the
// way the GL thread would: once the view is attached and has a renderer, onSurfaceCreated (the
// renderer makes its texture and SurfaceTexture, then tells its listener surfaceCreateFinish),
// onSurfaceChanged with the view's size (again whenever the size changes), then onDrawFrame, about
// every 16 ms in RENDERMODE_CONTINUOUSLY, or once in RENDERMODE_WHEN_DIRTY. onPause stops the
// frames and onResume starts them again; the surface is kept. Detaching loses the surface, and a
// new one is created when the view is attached again. queueEvent runs its task on the same thread.
//
// Gestures: one finger gives onDown, onShowPress, onSingleTapUp, onScroll, onLongPress, onFling,
// onDoubleTap and onSingleTapConfirmed as android.view.GestureDetector reports them. Two fingers
// give onScale (the change in their spread since the last move), onScroll2 (their midpoint and how
// far it moved, in onScroll's sense: previous minus current) and onRotate(0, degrees) (how far the
// pair turned, which turns the view about its vertical axis).
package com.raltania.vrcore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.opengl.GLSurfaceView;

public class RenderView extends GLSurfaceView {

    public interface GestureListener {
        boolean onDoubleTap(MotionEvent e);

        boolean onSingleTapConfirmed(MotionEvent e);

        boolean onDown(MotionEvent e);

        void onShowPress(MotionEvent e);

        boolean onSingleTapUp(MotionEvent e);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        boolean onScroll2(float x, float y, float distanceX, float distanceY);

        void onLongPress(MotionEvent e);

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

        boolean onScale(float scaleFactor);

        boolean onRotate(float x, float y);
    }

    private static final long FRAME_INTERVAL_MS = 16;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Renderer mRenderer = null;
    private GestureListener mGestureListener = null;
    private int mCameraOrientation = 0;
    private int mRenderMode = RENDERMODE_CONTINUOUSLY;
    private boolean mAttached = false;
    private boolean mPaused = false;
    private boolean mSurfaceCreated = false;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private boolean mTwoFingers = false;
    private float mLastFocusX;
    private float mLastFocusY;
    private double mLastPairAngle;

    private final Runnable mCreateSurface = new Runnable() {
        @Override
        public void run() {
            if (!mAttached || mRenderer == null || mSurfaceCreated) {
                return;
            }
            // GL10 and EGLConfig are null here, where GLSurfaceView's GL thread passes real ones,
            // so a renderer must not use them.
            mRenderer.onSurfaceCreated(null, null);
            mSurfaceCreated = true;
            mRenderer.onSurfaceChanged(null, getWidth(), getHeight());
            scheduleFrame();
        }
    };

    private final Runnable mDrawFrame = new Runnable() {
        @Override
        public void run() {
            if (!mSurfaceCreated || mPaused) {
                return;
            }
            mRenderer.onDrawFrame(null);
            if (mRenderMode == RENDERMODE_CONTINUOUSLY) {
                mHandler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    public RenderView(Context context) {
        super(context);
        init(context);
    }

    public RenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        GestureDetector.SimpleOnGestureListener gestures = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return mGestureListener != null && mGestureListener.onDown(e);
            }

            @Override
            public void onShowPress(MotionEvent e) {
                if (mGestureListener != null) {
                    mGestureListener.onShowPress(e);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return mGestureListener != null && mGestureListener.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return mGestureListener != null && mGestureListener.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mGestureListener != null) {
                    mGestureListener.onLongPress(e);
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return mGestureListener != null && mGestureListener.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return mGestureListener != null && mGestureListener.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return mGestureListener != null && mGestureListener.onSingleTapConfirmed(e);
            }
        };
        mGestureDetector = new GestureDetector(context, gestures);
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (mGestureListener != null) {
                    mGestureListener.onScale(detector.getScaleFactor());
                }
                return true;
            }
        });
    }

    /**
     * How the camera is mounted (the fisheye position the screens also give SurfaceRenderImpl).
     */
    public void setCameraOrientation(int orientation) {
        mCameraOrientation = orientation;
    }

    public void setGestureListener(GestureListener listener) {
        mGestureListener = listener;
    }

    /**
     * Can be called again and replaces the renderer and its surface, unlike GLSurfaceView, which
     * throws IllegalStateException on a second call.
     */
    @Override
    public void setRenderer(Renderer renderer) {
        mHandler.removeCallbacks(mCreateSurface);
        mHandler.removeCallbacks(mDrawFrame);
        mRenderer = renderer;
        mSurfaceCreated = false;
        if (mAttached) {
            mHandler.post(mCreateSurface);
        }
    }

    @Override
    public void setRenderMode(int renderMode) {
        mRenderMode = renderMode;
        scheduleFrame();
    }

    @Override
    public void queueEvent(Runnable r) {
        mHandler.post(r);
    }

    @Override
    public void onPause() {
        mPaused = true;
        mHandler.removeCallbacks(mDrawFrame);
    }

    @Override
    public void onResume() {
        mPaused = false;
        scheduleFrame();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        if (mRenderer != null && !mSurfaceCreated) {
            mHandler.post(mCreateSurface);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        mSurfaceCreated = false;
        mHandler.removeCallbacks(mCreateSurface);
        mHandler.removeCallbacks(mDrawFrame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSurfaceCreated) {
            mRenderer.onSurfaceChanged(null, w, h);
            scheduleFrame();
        }
    }

    private void scheduleFrame() {
        mHandler.removeCallbacks(mDrawFrame);
        if (mSurfaceCreated && !mPaused) {
            mHandler.post(mDrawFrame);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is taken, whatever the listener answers, so a whole gesture reaches the view.
        if (event.getPointerCount() < 2) {
            mTwoFingers = false;
            mGestureDetector.onTouchEvent(event);
            return true;
        }

        mScaleGestureDetector.onTouchEvent(event);

        float focusX = (event.getX(0) + event.getX(1)) / 2;
        float focusY = (event.getY(0) + event.getY(1)) / 2;
        double pairAngle = Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
        int action = event.getActionMasked();
        if (!mTwoFingers || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            if (!mTwoFingers) {
                // the one-finger gesture ends where the second finger comes down
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                mGestureDetector.onTouchEvent(cancel);
                cancel.recycle();
            }
            // a new pair of fingers: nothing has moved yet
            mTwoFingers = action != MotionEvent.ACTION_POINTER_UP;
        } else if (action == MotionEvent.ACTION_MOVE && mGestureListener != null) {
            float turned = (float) (pairAngle - mLastPairAngle);
            if (turned > 180) {
                turned -= 360;
            } else if (turned < -180) {
                turned += 360;
            }
            mGestureListener.onScroll2(focusX, focusY, mLastFocusX - focusX, mLastFocusY - focusY);
            mGestureListener.onRotate(0, turned);
        }
        mLastFocusX = focusX;
        mLastFocusY = focusY;
        mLastPairAngle = pairAngle;
        return true;
    }
}
