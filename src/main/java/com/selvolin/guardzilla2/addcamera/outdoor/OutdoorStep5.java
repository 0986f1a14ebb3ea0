/*
 * Review screen that shows the SSID and password saved by steps 3 and 4. The confirm button stands
 * in for Next: it calls application.scanLAN() and moves to OutdoorStep6. Back returns to
 * OutdoorStep4, and the help and Next controls are hidden.
 */
package com.selvolin.guardzilla2.addcamera.outdoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class OutdoorStep5 extends BaseActivity {

    OutdoorStep5 activity = this;
    View btnBack, btnNext, btnHelp, btnConfirm;
    TextView lblSSID, lblPassword;
    private String mSSID;
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(
                R.layout.v2_outdoor_step5, "Step 5", false, "help");
        returnToMain = false;

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);

        lblSSID = (TextView)findViewById(R.id.lblSSID);
        lblPassword = (TextView)findViewById(R.id.lblPassword);
        btnConfirm = findViewById(R.id.btnConfirm);

        //Fill in values
        mSSID = application.signupPrefs.getString("network_ssid", "");
        mPassword = application.signupPrefs.getString("network_pass", "");

        // The labels read the prefs again rather than using mSSID and mPassword. A missing key
        // shows as empty text.
        lblSSID.setText(application.signupPrefs.getString("network_ssid", ""));
        lblPassword.setText(application.signupPrefs.getString("network_pass", ""));

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), OutdoorStep4.class);
                startActivity(i);
                finish();
            }
        });

        // Next is hidden, so confirming is the only way forward. INVISIBLE keeps its space in the
        // layout, unlike GONE.
        btnNext.setVisibility(View.INVISIBLE);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only confirming calls scanLAN; going back to step 4 does not.
                application.scanLAN();
                Intent i = new Intent(getApplicationContext(), OutdoorStep6.class);
                startActivity(i);
                finish();
            }
        });

        btnHelp.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // System back follows btnBack to OutdoorStep4.
        btnBack.performClick();
    }
}
