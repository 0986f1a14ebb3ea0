/*
 * Routes into the monitoring signup. Next and See Plans share showPlans, which starts the plans
 * screen with source "intro"; the Back button and the system Back key share goBack, which chooses
 * between the activity log and the settings by the "source" extra read in onCreate. Every exit
 * finishes this screen after starting the next one.
 */
package com.selvolin.guardzilla2.maas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.ActivityLogActivity;
import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.NewSettingsActivity;
import com.selvolin.guardzilla2.R;

/**
 * Introduction to professional monitoring for users without a monitoring plan. Next and See Plans
 * open MaaSCloudServicesActivity, whose Back returns here for the "intro" source. Back returns to
 * the activity log when started from there, otherwise to the settings.
 */
public class MaaSIntroActivity extends BaseActivity {

    private View btnBack;
    private View btnNext;
    private View btnHelp;
    private View btnSeePlans;

    /**
     * Empty by default, so without a "source" extra goBack compares against "" and falls to the
     * settings branch.
     */
    private String source = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_maas_intro, "Professional Monitoring", false, "help");

        if (getIntent().hasExtra("source")) {
            source = getIntent().getStringExtra("source");
        }

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        btnSeePlans = findViewById(R.id.btnSeePlans);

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
                showPlans();
            }
        });

        btnSeePlans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlans();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * The plans screen is started fresh and this one finished, so its Back must start this screen
     * again rather than pop back to it.
     */
    private void showPlans() {
        Intent i = new Intent(getApplicationContext(), MaaSCloudServicesActivity.class);
        i.putExtra("source", "intro");
        startActivity(i);
        finish();
    }

    private void goBack() {
        Intent i;
        // Exact, case-sensitive match: only "ActivityLog" leads to the log; any other value, such
        // as "activitylog" or "settings", goes to NewSettingsActivity.
        if (source.equals("ActivityLog")) {
            i = new Intent(getApplicationContext(), ActivityLogActivity.class);
        } else {
            i = new Intent(getApplicationContext(), NewSettingsActivity.class);
        }
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The system Back key takes the same route as the button, so both honour the source.
        goBack();
    }
}
