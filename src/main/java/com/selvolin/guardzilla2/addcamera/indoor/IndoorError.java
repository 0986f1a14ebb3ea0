/*
 * Asks what the camera light is doing and routes on the answer: blinking leads to IndoorReset to
 * retry, solid leads to IndoorFinalStep. Next, back and help are hidden and the back key is
 * ignored, so one of the two choices is the only way on.
 */
package com.selvolin.guardzilla2.addcamera.indoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class IndoorError extends BaseActivity {
    private View btnNext, btnBack, btnHelp, btnBlinking, btnSolid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_indoor_error, "Almost finished...", true, "help");

        returnToMain = false;
        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnBlinking = findViewById(R.id.btnBlinking);
        btnSolid = findViewById(R.id.btnSolid);
        btnNext.setVisibility(View.INVISIBLE);
        btnBack.setVisibility(View.INVISIBLE);
        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setVisibility(View.INVISIBLE);

        btnBlinking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeStep(true);
            }
        });

        btnSolid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeStep(false);
            }
        });
    }

    /**
     * Starts the chosen screen and finishes this one, so it is not left on the back stack.
     */
    private void completeStep(boolean reset) {
        Intent i = new Intent(getApplicationContext(), reset ? IndoorReset.class : IndoorFinalStep.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }
}
