/*
 * Shows the SSID and password that the previous Wi-Fi step saved in signupPrefs so the user can
 * check them. Confirm logs the SSID and moves on to SmartSetupStep2Activity. Back and the back key
 * return to SmartSetupStep1Activity, and Help opens HelpActivity.
 */
package com.selvolin.guardzilla2.smartconfig.setup;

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

public class SmartSetupStep1ConfirmActivity extends BaseActivity {
    private Activity activity = this;
    private View btnNext;
    private Button btnConfirm;
    private View btnHelp;
    private View btnBack;
    private TextView lblSSID;
    private TextView lblPassword;
    private String mPassword;
    private String mSSID;
    private int mLocalIp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_smart_setup_step1_confirm, "Confirm WiFi Data", false, "help");

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);

        btnConfirm = (Button)findViewById(R.id.btnConfirm);
        lblSSID = (TextView) findViewById(R.id.lblSSID);
        lblPassword = (TextView) findViewById(R.id.lblPassword);
        mSSID = application.signupPrefs.getString("network_ssid", "");
        mPassword = application.signupPrefs.getString("network_pass", "");
        mLocalIp = application.signupPrefs.getInt("network_ip_address", 0);
        lblSSID.setText(mSSID);
        // The saved password is shown as plain text for checking.
        lblPassword.setText(mPassword);

        if (btnHelp == null) {
            btnHelp = new TextView(this);
        }

        if (btnNext == null) {
            btnNext = new ImageView(this);
        }

        if (btnBack == null) {
            btnBack = new ImageView(this);
        }

        // Replaces the placeholder made above with the layout's view, so the listener goes on the
        // visible button.
        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
            intent.putExtra("package", packageName);
            intent.putExtra("class", className);
            startActivity(intent);
            finish();
        });
        // Next stays hidden, so Confirm is the only way forward from this screen.
        btnNext.setVisibility(View.INVISIBLE);
        btnBack.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), SmartSetupStep1Activity.class);
            startActivity(intent);
            finish();
        });

        btnConfirm.setOnClickListener(v -> {
            Guardzilla.appendLog(String.format("The user confirmed SSID [%s] as their home wifi", lblSSID.getText()));
            Intent intent = new Intent(getApplicationContext(), SmartSetupStep2Activity.class);
            startActivity(intent);
            finish();
        });
    }

    /**
     * The back key behaves like btnBack, reopening the Wi-Fi entry step rather than the previous
     * activity on the stack.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), SmartSetupStep1Activity.class);
        startActivity(intent);
        finish();
    }
}
