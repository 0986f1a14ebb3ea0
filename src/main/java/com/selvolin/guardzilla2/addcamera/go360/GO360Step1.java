/*
 * Entry screen of the GO360 add-camera flow. Back returns to SmartAddChooseActivity and Next opens
 * GO360Step2, and each finishes this screen so it does not stay on the back stack. Help is hidden.
 */
package com.selvolin.guardzilla2.addcamera.go360;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;

/**
 * Landing page for adding a GO360 camera
 */
public class GO360Step1 extends BaseActivity {
    View btnBack;
    View btnNext;
    View btnHelp;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_go360_step1, "Step 1", false, "help");

        returnToMain = false;

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);

        // Back starts SmartAddChooseActivity explicitly rather than relying on the back stack.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                final Intent i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
                startActivity(i);
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                final Intent i = new Intent(getApplicationContext(), GO360Step2.class);
                startActivity(i);
                finish();
            }
        });

        btnHelp.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy () {
        // Adds nothing beyond the parent's cleanup.
        super.onDestroy();
    }

    @Override
    public void onBackPressed () {
        // The system back key reuses the Back button's handler, so both lead to the same screen.
        btnBack.performClick();
    }
}
