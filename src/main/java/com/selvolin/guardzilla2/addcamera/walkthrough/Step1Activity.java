/*
 * First step of the camera walkthrough with three exits, Help, Back and Next, each starting one
 * screen and then finishing this one. The system Back key is routed through the Back button, so it
 * too lands on the camera chooser.
 */
package com.selvolin.guardzilla2.addcamera.walkthrough;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;

/**
 * First walkthrough step: what is in the box and what to have ready. Next goes to Step2Activity,
 * back to the camera chooser.
 */
public class Step1Activity extends BaseActivity {

    private View btnNext;
    private View btnBack;
    private View btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_walkthrough_step1, "Setup", false, "help");
        returnToMain = false;

        // Supply buttons for navigation bar
        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);

        btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                // Help gets this screen's packageName and className as extras; because this step
                // finishes, it is no longer running while help is shown.
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                Step1Activity.this.finish();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back starts the chooser as a new screen rather than returning to an earlier
                // instance.
                Intent i = new Intent (getApplicationContext(), SmartAddChooseActivity.class);
                startActivity(i);
                Step1Activity.this.finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent (getApplicationContext(), Step2Activity.class);
                startActivity(i);
                Step1Activity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed(){
        // performClick runs the Back listener, keeping key and button on one path; changing the
        // Back destination needs only that listener edited.
        btnBack.performClick();
    }
}
