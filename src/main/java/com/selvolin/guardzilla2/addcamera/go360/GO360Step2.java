/*
 * Second step of the GO360 flow, using the v2_gz360_step2 layout. Back starts GO360Step1 and Next
 * starts GO360Step3, and each finishes this screen. Help is hidden.
 */
package com.selvolin.guardzilla2.addcamera.go360;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class GO360Step2 extends BaseActivity {
    View btnBack;
    View btnNext;
    View btnHelp;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_gz360_step2, "Step 2", false, "help");

        returnToMain = false;

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);

        // Starts GO360Step1 again instead of popping back, because GO360Step1 finished itself when
        // it opened this screen.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                final Intent i = new Intent(getApplicationContext(), GO360Step1.class);
                startActivity(i);
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                final Intent i = new Intent(getApplicationContext(), GO360Step3.class);
                startActivity(i);
                finish();
            }
        });

        btnHelp.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed () {
        // The system back key follows the same path as the on-screen Back button.
        btnBack.performClick();
    }
}
