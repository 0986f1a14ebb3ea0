/*
 * Shows the SSID and password that SmartAddStep1Activity saved in signupPrefs so the user can
 * check them before the camera is set up. Confirm moves on to SmartAddStep2Activity. Back, and the
 * system back key, return to step 1 so the entries can be changed. Next is hidden, so Confirm is
 * the only way forward.
 */
package com.selvolin.guardzilla2.smartconfig.addcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;

public class SmartAddStep1ConfirmActivity extends BaseActivity {

    private Activity activity = this;

    private String mSSID;
    private String mPassword;
    private int mLocalIp;

    /**
     * These are typed as View so that the placeholder widgets of different classes made below can
     * take their place.
     */
    private View btnHelp;
    private View btnNext;
    private View btnBack;
    private TextView lblSSID;
    private TextView lblPassword;
    private Button btnConfirm;

    /******************************************************************************/
    /*********************************** LOADERS **********************************/
    /******************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_smart_addcamera_step1_confirm, "Confirm WiFi Data", false, "help");
        returnToMain = false;

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnConfirm = findViewById(R.id.btnConfirm);
        lblSSID = findViewById(R.id.lblSSID);
        lblPassword = findViewById(R.id.lblPassword);
        // These are the keys written by step 1's Next handler. Defaults apply if they were never
        // saved: empty text and an IP of 0.
        mSSID = application.signupPrefs.getString("network_ssid", "");
        mPassword = application.signupPrefs.getString("network_pass", "");
        mLocalIp = application.signupPrefs.getInt("network_ip_address", 0);
        lblSSID.setText(mSSID);
        // The password is shown as plain text so the user can check it before confirming.
        lblPassword.setText(mPassword);
        btnHelp = findViewById(R.id.btnHelp);
        // When the layout lacks one of these views, a detached placeholder takes the calls below,
        // so they do nothing visible instead of throwing.
        if (btnHelp == null)
            btnHelp = new TextView(this);
        if (btnNext == null)
            btnNext = new ImageView(this);
        if (btnBack == null)
            btnBack = new ImageView(this);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });
        // Next is hidden rather than removed. Confirm is the only way forward from this screen.
        btnNext.setVisibility(View.INVISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button and onBackPressed both go to SmartAddStep1Activity. Keep the
                // two in step.
                Intent i = new Intent(getApplicationContext(), SmartAddStep1Activity.class);
                startActivity(i);
                finish();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the confirmation, then replaces this screen with step 2, which reads the
                // same signupPrefs values.
                Guardzilla.appendLog("WiFi information confirmed from Step1, proceeding to configure and test the camera connection.");
                Intent i = new Intent(getApplicationContext(), SmartAddStep2Activity.class);
                startActivity(i);
                finish();
            }
        });
    }

    /******************************************************************************/
    /**************************** METHODS AND HANDLING ****************************/
    /******************************************************************************/

    @Override
    public void onBackPressed() {
        // Same target as the on-screen Back button, so both ways of going back reopen step 1.
        Intent i = new Intent(getApplicationContext(), SmartAddStep1Activity.class);
        startActivity(i);
        finish();
    }
}
