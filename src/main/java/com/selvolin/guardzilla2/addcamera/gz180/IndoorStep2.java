/*
 * The second instruction screen: Back goes to IndoorStep1 and Next to IndoorStep3, and each
 * finishes this screen. Help is hidden.
 */
package com.selvolin.guardzilla2.addcamera.gz180;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class IndoorStep2 extends BaseActivity {

    View btnNext, btnBack, btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_indoor_step2, "Step 2", false, "help");

        returnToMain = false;

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), IndoorStep1.class);
                startActivity(i);
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), IndoorStep3.class);
                startActivity(i);
                finish();
            }
        });

        btnHelp.setVisibility(View.INVISIBLE);
    }

    /**
     * The back key goes through btnBack, returning to IndoorStep1 just as the button does.
     */
    @Override
    public void onBackPressed() {
        btnBack.performClick();
    }
}
