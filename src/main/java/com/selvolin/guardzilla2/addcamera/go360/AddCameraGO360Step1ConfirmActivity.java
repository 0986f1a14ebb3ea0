/*
 * Shows the WiFi name and password saved earlier in signupPrefs so the user can check them before
 * camera setup continues. onCreate reads the values once, fills two labels and wires the buttons.
 * Confirm logs the step and moves on to AddCameraGO360ScanActivity. Back, the system back key and
 * Help each start another screen and finish this one.
 */
package com.selvolin.guardzilla2.addcamera.go360;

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

public class AddCameraGO360Step1ConfirmActivity extends BaseActivity {
    private Activity activity = this;

    private View btnBack;
    private View btnNext;
    private View btnHelp;

    private String mSSID;
    private String mPassword;
    private int mLocalIp;

    private Button btnConfirm;

    private TextView lblSSID;
    private TextView lblPassword;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_smart_addcamera_step1_confirm, "Confirm WiFi Data", false, "help");

        returnToMain = false;

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        lblSSID = (TextView) findViewById(R.id.lblSSID);
        lblPassword = (TextView) findViewById(R.id.lblPassword);

        // Update values
        mSSID = application.signupPrefs.getString("network_ssid", "");
        mPassword = application.signupPrefs.getString("network_pass", "");
        mLocalIp = application.signupPrefs.getInt("network_ip_address", 0);

        lblSSID.setText(mSSID);
        lblPassword.setText(mPassword);

        if (btnHelp == null) btnHelp = new TextView(this);
        if (btnNext == null) btnNext = new ImageView(this);
        if (btnBack == null) btnBack = new ImageView(this);

        btnHelp = findViewById(R.id.btnHelp);

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                final Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                // Hands HelpActivity the packageName and className fields inherited from
                // BaseActivity.
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                // finish() takes this screen off the back stack, so leaving Help does not come
                // back here through the stack.
                finish();
            }
        });

        // Next is hidden, so the Confirm button is the only forward path from this screen.
        btnNext.setVisibility(View.INVISIBLE);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                final Intent i = new Intent(getApplicationContext(), AddCameraGO360Step1Activity.class);
                startActivity(i);
                finish();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // The confirmed values are not put in the Intent; the next screen has to read them
                // from signupPrefs again.
                Guardzilla.appendLog("WiFi information confirmed from Step1, proceeding to configure and test the camera connection.");
                final Intent i = new Intent(getApplicationContext(), AddCameraGO360ScanActivity.class);
                startActivity(i);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed () {
        final Intent i = new Intent(getApplicationContext(), AddCameraGO360Step1Activity.class);
        startActivity(i);
        finish();
    }
}
