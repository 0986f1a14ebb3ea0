/*
 * Shows the SSID and password saved in signupPrefs by steps 3 and 4 so the user can check them.
 * Confirm opens IndoorStep6 and Back reopens IndoorStep4; Next and help are hidden, which leaves
 * Confirm as the only way forward.
 */
package com.selvolin.guardzilla2.addcamera.indoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class IndoorStep5 extends BaseActivity {
    View btnBack;
    View btnNext;
    View btnHelp;
    View btnConfirm;
    TextView lblSSID;
    TextView lblPassword;
    private String mSSID;
    private String mPassword;

    private String TAG = IndoorStep5.class.getSimpleName();

    IndoorStep5 activity = this;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_indoor_step5, "Step 5", false, "help");
        returnToMain=false;
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        lblSSID = (TextView) findViewById(R.id.lblSSID);
        lblPassword = (TextView) findViewById(R.id.lblPassword);
        btnConfirm = findViewById(R.id.btnConfirm);

        // Read once in onCreate; missing keys give empty strings, so the labels show blank text
        // rather than failing.
        mSSID = application.signupPrefs.getString("network_ssid", "");
        mPassword = application.signupPrefs.getString("network_pass", "");

        // The labels read the preferences again instead of using mSSID and mPassword, which hold
        // the same values.
        lblSSID.setText(application.signupPrefs.getString("network_ssid", ""));
        lblPassword.setText(application.signupPrefs.getString("network_pass", ""));

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), IndoorStep4.class);
                startActivity(i);
                finish();
            }
        });

        // Next is made invisible but keeps its place in the layout.
        btnNext.setVisibility(View.INVISIBLE);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), IndoorStep6.class);
                startActivity(i);
                finish();
            }
        });

        btnHelp.setVisibility(View.INVISIBLE);
    }

    /**
     * These lifecycle overrides only pass through to BaseActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        btnBack.performClick();
    }
}
