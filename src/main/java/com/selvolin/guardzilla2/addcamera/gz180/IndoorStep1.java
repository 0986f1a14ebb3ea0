/*
 * The first instruction screen of indoor camera setup. Next goes to IndoorStep2 and Back returns
 * to SmartAddChooseActivity, and each move finishes this screen so it is not left beneath the next
 * one. Help is hidden.
 */
package com.selvolin.guardzilla2.addcamera.gz180;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;

public class IndoorStep1 extends BaseActivity {

    View btnNext, btnBack, btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_gz180_step1, "Step 1", false, "help");

        // returnToMain is a BaseActivity field, set false here as in IndoorError and IndoorStep2.
        returnToMain = false;

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
                startActivity(i);
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), IndoorStep2.class);
                startActivity(i);
                finish();
            }
        });

        btnHelp.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The back key goes through btnBack, so it takes the same path as the on-screen button.
     */
    @Override
    public void onBackPressed() {
        btnBack.performClick();
    }
}
