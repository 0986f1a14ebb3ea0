/*
 * Entry screen offering three paths; each button starts one screen and then finishes this one, so
 * the welcome screen is not left beneath whichever path the user takes.
 */
package com.selvolin.guardzilla2.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.setup.Step1Activity;

/**
 * First screen for a phone with no stored account. Sign in opens LoginActivity, sign up starts
 * registration at TermsActivity, and set up opens the camera setup at setup.Step1Activity.
 */
public class WelcomeActivity extends BaseActivity {
    View btnSignIn;
    View btnSignUp;
    View btnSetup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The button lookups below come after this call, which is handed the layout holding
        // btnSignIn, btnSignUp and btnSetup.
        setupTemplateLayout(R.layout.v2_account_welcome_activity, "Welcome!", true, "none");

        btnSignIn = findViewById(R.id.btnSignIn);
        btnSignUp = findViewById(R.id.btnSignUp);
        btnSetup = findViewById(R.id.btnSetup);

        // Each listener builds an explicit intent from the application context with no extras, so
        // the next screen starts with nothing from here.
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(i);
                // finish() follows startActivity, so pressing Back on the next screen finds no
                // welcome screen in the task unless that screen starts one again.
                finish();
            }
        });

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), TermsActivity.class);
                startActivity(i);
                finish();
            }
        });

        btnSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Step1Activity.class);
                startActivity(i);
                finish();
            }
        });
    }
}
