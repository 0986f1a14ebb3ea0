/*
 * Shows a fixed instruction screen in the indoor add-camera wizard and only navigates: Back
 * reopens IndoorStep1 and Next opens IndoorStep3. Each of them finishes this activity, so the
 * wizard keeps one step on the stack at a time.
 */
package com.selvolin.guardzilla2.addcamera.indoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class IndoorStep2 extends BaseActivity {
    View btnBack;
    View btnNext;
    View btnHelp;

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
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), IndoorStep1.class);
                startActivity(i);
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), IndoorStep3.class);
                startActivity(i);
                finish();
            }
        });

        // The help slot set up by setupTemplateLayout is hidden on this step.
        btnHelp.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed(){
        btnBack.performClick();
    }
}
