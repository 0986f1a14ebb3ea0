/*
 * Shows the WiFi name and password saved in signupPrefs so the user can check them before camera
 * setup goes on. Confirm logs the step and opens AddCameraGZ360ScanActivity. The Back button and
 * the system back key both reopen AddCameraGZ360Step1Activity, and Help opens HelpActivity. Each
 * of these paths calls finish(), so this screen does not stay under the next one.
 */
package com.selvolin.guardzilla2.addcamera.gz360;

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

public class AddCameraGZ360Step1ConfirmActivity extends BaseActivity {

    private View btnBack, btnHelp, btnNext;
    private Button btnConfirm;
    private TextView lblSSID, lblPassword;
    /**
     * Both values default to an empty string, so the labels show blank when no network was saved
     * earlier.
     */
    private String mSSID, mPassword;
    /**
     * Read under network_ip_address and defaults to 0 when nothing was stored.
     */
    private int mLocalIp;

    private Activity activity = this;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_smart_addcamera_step1_confirm, "Confirm WiFi Data", false, "help");
        returnToMain = false;

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);

        btnConfirm = (Button)findViewById(R.id.btnConfirm);
        lblSSID = (TextView)findViewById(R.id.lblSSID);
        lblPassword = (TextView)findViewById(R.id.lblPassword);

        mSSID = application.signupPrefs.getString("network_ssid", "");
        mPassword = application.signupPrefs.getString("network_pass", "");
        mLocalIp = application.signupPrefs.getInt("network_ip_address", 0);

        lblSSID.setText(mSSID);
        lblPassword.setText(mPassword);


        // If the layout has no btnNext or btnBack, a detached placeholder view is created so the
        // setVisibility and setOnClickListener calls below do not hit null.
        if (btnHelp == null)
            btnHelp = new TextView(this);
        if (btnNext == null)
            btnNext = new ImageView(this);
        if (btnBack == null)
            btnBack = new ImageView(this);

        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                // finish() makes HelpActivity replace this screen instead of sitting above it.
                finish();

            }
        });

        // Next is hidden, so Confirm is the only way forward from this screen.
        btnNext.setVisibility(View.INVISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), AddCameraGZ360Step1Activity.class);
                startActivity(i);
                finish();

            }
        });


        btnConfirm.setOnClickListener(v -> {

            Guardzilla.appendLog("WiFi information confirmed from Step1, proceeding to configure and test the camera connection.");
            // Start the next activity - camera scan
            Intent i = new Intent(getApplicationContext(), AddCameraGZ360ScanActivity.class);
            startActivity(i);
            finish();
        });


    }

    /**
     * Matches the Back button, so the system key also rebuilds the previous step instead of simply
     * popping this activity.
     */
    @Override
    public void onBackPressed() {

        Intent i = new Intent(getApplicationContext(), AddCameraGZ360Step1Activity.class);
        startActivity(i);
        finish();
    }


}
