// Stand-in for com.felipecsl.gifimageview.library.GifImageView (not available to this build): an
// ImageView given a GIF's bytes. It shows the GIF's picture (its first frame, which is what
// BitmapFactory decodes from a GIF) and keeps whether it was asked to animate; the frames are not
// stepped through.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    private boolean mAnimating = false;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Bytes that do not decode (an empty array, for one) leave the current picture in place.
     */
    public void setBytes(byte[] bytes) {
        Bitmap frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (frame != null) {
            setImageBitmap(frame);
        }
    }

    public void startAnimation() {
        mAnimating = true;
    }

    public void stopAnimation() {
        mAnimating = false;
    }
}
