/*
 * Draws the picture through two matrices: a base one that fits the drawable, centred, inside the
 * padded view, and a zoom one built from pinches in view coordinates. Each change composes them,
 * base first, into the matrix the ImageView draws with. Pinches go through zoomBy, which keeps the
 * total scale between the fitted size and MAX_ZOOM. keepInView then shifts the picture to cover
 * the view or stay centred. A new drawable or view size refits and drops the zoom.
 */
package com.selvolin.guardzilla2.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view whose picture is fitted to the view and can be pinched to zoom in (up to four
 * times) around the fingers, and back out to the fitted size. A new image starts fitted again.
 */
public class ImageViewZoom extends ImageView {

    /**
     * Upper limit for mZoom, measured against the fitted size.
     */
    private static final float MAX_ZOOM = 4f;

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mZoomMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * Product of every applied pinch factor after clamping, where 1 is the fitted size.
     */
    private float mZoom = 1f;
    private ScaleGestureDetector mScaleDetector;

    public ImageViewZoom(Context context) {
        super(context);
        init(context);
    }

    public ImageViewZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageViewZoom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The matrix scale type makes the view draw with the matrix from applyMatrix instead of
        // fitting the image itself.
        setScaleType(ScaleType.MATRIX);
        resetZoom();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view's size, so a resize refits the image and drops the zoom.
        resetZoom();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Claiming every touch lets the detector see the whole pinch, but the super's click
        // handling never runs.
        return true;
    }

    /**
     * Fits the image inside the view, centred, and drops any zoom.
     */
    private void resetZoom() {
        // The super constructor sets the layout's image before the fields exist; init() fits it.
        if (mBaseMatrix == null) {
            return;
        }
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();

        mBaseMatrix.reset();
        mZoomMatrix.reset();
        mZoom = 1f;

        if (drawable != null && width > 0 && height > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // This scales evenly so the whole image fits. For example, a 200x100 image in a
            // 400x400 view scales by 2 to 400x200 and sits 100 down.
            mBaseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // For example, at 3x a factor of 2 asks for 6, which clamps to 4, so the next line makes
        // the matrix scale by only 4/3.
        float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
        factor = zoom / mZoom;
        mZoom = zoom;

        mZoomMatrix.postScale(factor, factor, focusX, focusY);
        if (mZoom == 1f) {
            // Back at the fitted size, the matrix is cleared so leftover translation and rounding
            // are not kept.
            mZoomMatrix.reset();
        }
        keepInView();
        applyMatrix();
    }

    /**
     * Moves the zoomed image so it covers the view where it is larger than the view, and stays
     * centred where it is smaller.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mZoomMatrix);
        mDrawMatrix.mapRect(bounds);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = shift(bounds.left, bounds.right, width);
        float dy = shift(bounds.top, bounds.bottom, height);
        mZoomMatrix.postTranslate(dx, dy);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            // An image smaller than the view is centred. For size 100 and a span of 0..60, it
            // moves by 20.
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            // An image larger than the view with a gap at the start is pulled back. The span
            // 10..210 moves by -10.
            return -start;
        } else if (end < size) {
            // A gap at the end is closed by moving the far edge to size. The span -150..50 moves
            // by 50.
            return size - end;
        }
        return 0;
    }

    private void applyMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mZoomMatrix);
        setImageMatrix(mDrawMatrix);
    }
}
