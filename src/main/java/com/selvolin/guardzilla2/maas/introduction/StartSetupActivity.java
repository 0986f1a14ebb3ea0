/*
 * Shows the intro screen for professional monitoring, where Next and Start Setup both lead to
 * SetupIntroActivity and close this screen. The back button is hidden. The help button opens
 * HelpActivity, passing this screen's packageName and className fields as extras, and also closes
 * this screen.
 */
package com.selvolin.guardzilla2.maas.introduction;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;

public class StartSetupActivity extends BaseActivity {

    View btnBack;
    View btnNext;
    View btnStartSetup;
    View btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_maas_start_setup, "Professional Monitoring", false, "help");

        btnStartSetup = findViewById(R.id.btnStartSetup);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);
        btnNext = findViewById(R.id.btnNext);

        // Hidden because this is the first screen of the flow.
        btnBack.setVisibility(View.INVISIBLE);


        // help button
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

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetupIntro();
            }
        });

        btnStartSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetupIntro();
            }
        });
    }

    /**
     * Finishes after starting SetupIntroActivity, so this screen is removed from the back stack.
     */
    private void showSetupIntro() {
        Intent i = new Intent(getApplicationContext(), SetupIntroActivity.class);
        startActivity(i);
        finish();
    }

}
