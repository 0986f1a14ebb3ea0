/*
 * Restyles each radio button as it is added to the group: the radio circle is removed, the text is
 * centred, and the background and text colour follow the checked state using one brand colour. In
 * a horizontal group each button also gets zero width and weight one, so the segments share the
 * width equally. Each button receives its own background from segmentBackground.
 */
package com.selvolin.guardzilla2.utilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selvolin.guardzilla2.R;

/**
 * A radio group drawn as a segmented control: each radio button becomes an equal segment without
 * its radio circle, filled in the brand colour when checked and outlined otherwise.
 */
public class SegmentedRadioButtonGroup extends RadioGroup {

    public SegmentedRadioButtonGroup(Context context) {
        super(context);
    }

    public SegmentedRadioButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);

        // Children that are not RadioButtons are added without changes.
        if (child instanceof RadioButton) {
            RadioButton button = (RadioButton) child;
            int color = getResources().getColor(R.color.gz_green);

            // With no button drawable, the text alone fills the segment.
            button.setButtonDrawable(null);
            button.setGravity(Gravity.CENTER);
            button.setBackground(segmentBackground(color));
            // Checked buttons get white text on the filled background, and all other buttons get
            // brand-coloured text; the empty state set matches anything, so it must come last.
            button.setTextColor(new ColorStateList(
                    new int[][] { new int[] { android.R.attr.state_checked }, new int[0] },
                    new int[] { Color.WHITE, color }));

            if (getOrientation() == LinearLayout.HORIZONTAL) {
                LayoutParams params = (LayoutParams) button.getLayoutParams();
                // Zero width with weight one splits the free width evenly: three buttons each take
                // a third. Vertical groups keep their own sizes.
                params.width = 0;
                params.weight = 1;
                button.setLayoutParams(params);
            }
        }
    }

    private StateListDrawable segmentBackground(int color) {
        float density = getResources().getDisplayMetrics().density;

        GradientDrawable checked = new GradientDrawable();
        checked.setColor(color);
        // The outline is one dp in pixels, never under one pixel: a density of 2.75 gives 3 px and
        // 0.75 gives 1 px.
        checked.setStroke(Math.max(1, Math.round(density)), color);

        GradientDrawable unchecked = new GradientDrawable();
        unchecked.setColor(Color.TRANSPARENT);
        unchecked.setStroke(Math.max(1, Math.round(density)), color);

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_checked }, checked);
        // The first matching entry wins, so the catch-all unchecked state is added after the
        // checked one.
        background.addState(new int[0], unchecked);
        return background;
    }
}
