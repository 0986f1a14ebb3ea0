/*
 * Shows the MaaS welcome layout and nothing else; no buttons or listeners are wired here.
 */
package com.selvolin.guardzilla2.maas;

import android.os.Bundle;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class MaaSWelcomeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_maas_welcome);
    }
}
