/*
 * Second step of GZ360 setup, with Help hidden. Back reopens GZ360Step1 and Next opens GZ360Step3;
 * both call finish(), so only the current step stays on the stack.
 */
package com.selvolin.guardzilla2.addcamera.gz360;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class GZ360Step2 extends BaseActivity {

    View btnBack, btnNext, btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_gz360_step2, "Step 2", false, "help");
        returnToMain = false;

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);

        // Handle Back button click
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // GZ360Step1 is started again rather than resumed, because that step finished
                // itself when it moved forward.
                Intent i = new Intent(getApplicationContext(), GZ360Step1.class);
                GZ360Step2.this.startActivity(i);
                GZ360Step2.this.finish();

            }
        });

        // Handle Next button click
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), GZ360Step3.class);
                GZ360Step2.this.startActivity(i);
                GZ360Step2.this.finish();

            }
        });

        // hide Help button
        btnHelp.setVisibility(View.INVISIBLE);

    }

    /**
     * Sends the system back key through btnBack's listener, so the key also rebuilds GZ360Step1.
     */
    @Override
    public void onBackPressed() {

        // Perform Back button click
        btnBack.performClick();
    }

}
