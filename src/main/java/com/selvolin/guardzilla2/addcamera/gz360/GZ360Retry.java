/*
 * Retry screen of the GZ360 setup flow. Back and Help are hidden, and Next sends the user to
 * GZ360Step3 and finishes this screen.
 */
package com.selvolin.guardzilla2.addcamera.gz360;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class GZ360Retry extends BaseActivity {

    View btnBack, btnNext, btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_gz360_retry, "Retry", false, "help");
        returnToMain = false;

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);

        // hide Back button
        btnBack.setVisibility(View.INVISIBLE);

        // Handle Retry Button Click
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // finish() removes this retry screen, so going back from GZ360Step3 does not
                // return here.
                Intent i = new Intent(getApplicationContext(), GZ360Step3.class);
                GZ360Retry.this.startActivity(i);
                GZ360Retry.this.finish();

            }
        });

        // hide Help button
        btnHelp.setVisibility(View.INVISIBLE);
    }

}
