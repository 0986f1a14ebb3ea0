/*
 * Shows a static synopsis screen by inflating the GZ360 synopsis layout on creation, with no other
 * behaviour or state.
 */
package com.selvolin.guardzilla2.marketing;

import android.app.Activity;
import android.os.Bundle;

import com.selvolin.guardzilla2.R;

public class GZ360SynopsisActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_gz360_synopsis_activity);
    }
}
