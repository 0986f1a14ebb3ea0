/*
 * Shows a static help page about 2.4 GHz networks, opened from the Learn More link in step 3. Back
 * is its only way out and opens step 3 as a new activity, because step 3 finishes itself when it
 * opens this screen.
 */
package com.selvolin.guardzilla2.addcamera.go360;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class GO360Wifi extends BaseActivity {
    View btnNext;
    View btnBack;
    View btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_gz360_wifi, "2.4 GHz", false, "help");

        returnToMain = false;
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), GO360Step3.class);
                startActivity(i);
                finish();
            }
        });

        // Only the layout content and Back are offered here.
        btnNext.setVisibility(View.INVISIBLE);
        btnHelp.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        btnBack.performClick();
    }

}
