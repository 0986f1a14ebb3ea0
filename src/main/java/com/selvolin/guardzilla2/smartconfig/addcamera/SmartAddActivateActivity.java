/*
 * Asks whether the camera's light is blinking or solid and routes setup from the answer. Blinking
 * goes on to SmartAddIntroActivity, and solid goes to SmartAddResetActivity with a retry flag.
 * Both the on-screen Back button and the system back key return to SmartAddChooseActivity. Each
 * move finishes this screen.
 */
package com.selvolin.guardzilla2.smartconfig.addcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;

public class SmartAddActivateActivity extends BaseActivity {

    private View btnNext;
    private View btnBack;
    private View btnHelp;
    private View btnSolid;
    private View btnBlinking;
    String camera_type;
    Activity activity = this;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_smart_addcamera_activate, "Activate your device for setup", true, "help");

        returnToMain = false;

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnBlinking = findViewById(R.id.btnBlinking);
        btnSolid = findViewById(R.id.btnSolid);

        // Next is hidden because the two light-state buttons are the only way forward.
        btnNext.setVisibility(View.INVISIBLE);

        camera_type = application.signupPrefs.getString("camera_type", "indoor");
        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });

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

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * Picks the next screen from the reported light state. Only the solid case sets the "retry"
     * extra, to true, for SmartAddResetActivity. Finishing keeps this screen off the back stack,
     * so returning from either next screen does not come back here.
     */
    private void completeStep(boolean isBlinking) {
        Intent i;
        if (isBlinking) {
            i = new Intent(getApplicationContext(), SmartAddIntroActivity.class);

        } else {
            i = new Intent(getApplicationContext(), SmartAddResetActivity.class);
            i.putExtra("retry", true);
        }
        startActivity(i);
        finish();
    }


    /**
     * Back goes to the model chooser explicitly instead of to whatever screen sits below on the
     * stack.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
        startActivity(i);
        finish();
    }

}
