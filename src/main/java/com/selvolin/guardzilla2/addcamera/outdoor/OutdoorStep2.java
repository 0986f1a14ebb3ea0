/*
 * Second wizard screen, with no input. Back reopens OutdoorStep1 and next opens OutdoorStep3, and
 * each one finishes this activity so only one step is alive at a time. The help control is hidden.
 */
package com.selvolin.guardzilla2.addcamera.outdoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class OutdoorStep2 extends BaseActivity {

    View btnBack, btnNext, btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(
                R.layout.v2_outdoor_step2, "Step 2", false, "help");
        returnToMain = false;

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), OutdoorStep1.class);
                startActivity(i);
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), OutdoorStep3.class);
                startActivity(i);
                finish();
            }
        });

        btnHelp.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Routing system back through btnBack makes it reopen OutdoorStep1 rather than only close
        // this screen.
        btnBack.performClick();
    }
}
