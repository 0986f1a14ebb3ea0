/*
 * Offers one way forward. Back and Help are hidden, and Next starts GO360Step3 and finishes this
 * screen.
 */
package com.selvolin.guardzilla2.addcamera.go360;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class GO360Retry extends BaseActivity {
    View btnBack;
    View btnNext;
    View btnHelp;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_go360_retry, "Retry", false, "help");

        returnToMain = false;

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);

        // Hiding Back leaves Next as the only visible navigation control. onBackPressed is not
        // overridden here, so the system back key keeps whatever handling it inherits.
        btnBack.setVisibility(View.INVISIBLE);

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
}
