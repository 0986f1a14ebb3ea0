/*
 * Shows the terms of service during sign-up. Agreeing clears the temporary sign-up values and
 * opens the first registration step. Both the on-screen and the system back return to the welcome
 * screen. Tapping the terms text opens the legal page in an external browser.
 */
package com.selvolin.guardzilla2.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class TermsActivity extends BaseActivity {
    View btnAgree;
    View btnBack;
    TextView lblTerms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_account_terms_activity, "Terms Of Service", true, "none");

        btnAgree = findViewById(R.id.btnAgree);
        btnBack = findViewById(R.id.btnBack);
        lblTerms = (TextView) findViewById(R.id.lblTerms);

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved email, phone and password are removed so that RegisterStep1Activity
                // starts with no values from an earlier attempt. commit writes the change before
                // the next screen is started.
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                edit.remove("tmp_email");
                edit.remove("tmp_phone");
                edit.remove("tmp_pass");
                edit.commit();

                Intent i = new Intent(getApplicationContext(), RegisterStep1Activity.class);
                startActivity(i);
                // Finishing here keeps this screen off the back stack, so back from registration
                // does not land on the terms again.
                finish();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        lblTerms.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // ACTION_VIEW hands the URI to whichever app handles web links, and no result
                // comes back to this screen.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/legal/"));
                startActivity(browserIntent);
            }
        });
    }

    private void goBack() {
        Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // System back goes through goBack, so it opens WelcomeActivity and finishes this screen
        // instead of popping the back stack.
        goBack();
    }
}
