/*
 * Monitoring setup introduction with three exits, each finishing this screen: Help starts
 * HelpActivity with this screen's packageName and className, Next stores the entry marker and
 * starts the address screen, and Back, from button or key, starts StartSetupActivity.
 */
package com.selvolin.guardzilla2.maas.introduction;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.maas.MaaSLocationActivity;

/**
 * Explains the monitoring setup steps. Next records the "intro|location" entry, so the address
 * screen's Back returns here, and opens MaaSLocationActivity.
 */
public class SetupIntroActivity extends BaseActivity {

    View btnBack;
    View btnNext;
    View btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_maas_setup_intro, "Professional Monitoring", false, "help");

        btnBack = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);
        btnNext = findViewById(R.id.btnNext);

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
                // commit() writes synchronously, so "MaaSEntry" is stored before
                // MaaSLocationActivity is started; its boolean result is not checked.
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                // Stored in signupPrefs, which other signup screens also use, so it outlives this
                // screen and persists across app restarts.
                edit.putString("MaaSEntry", "intro|location");
                edit.commit();

                Intent i = new Intent(getApplicationContext(), MaaSLocationActivity.class);
                startActivity(i);
                finish();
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
     * Back leaves "MaaSEntry" untouched, so a value stored by an earlier Next remains in
     * signupPrefs.
     */
    private void goBack() {
        Intent i = new Intent(getApplicationContext(), StartSetupActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The system Back key follows the same route as the on-screen button.
        goBack();
    }
}
