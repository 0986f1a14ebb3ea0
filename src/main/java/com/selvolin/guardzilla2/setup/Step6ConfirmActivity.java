/*
 * Shows the SSID and password that Step6Activity saved in signupPrefs, so the user can check them
 * before camera setup goes on. Confirm logs the step and opens Step6TestActivity, while Back and
 * the system back key reopen Step6Activity; each of these finishes this screen. The Next arrow is
 * hidden, leaving Confirm as the only way forward.
 */
package com.selvolin.guardzilla2.setup;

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

public class Step6ConfirmActivity extends BaseActivity {

    private View btnNext;
    private View btnBack;
    private View btnHelp;
    private TextView lblSSID;
    private TextView lblPassword;
    private Button btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_setup_step6_confirm, "Confirm WiFi Data", false, "help");


        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnConfirm = (Button) findViewById(R.id.btnConfirm);

        lblSSID = (TextView) findViewById(R.id.lblSSID);
        lblPassword = (TextView) findViewById(R.id.lblPassword);

        // The empty defaults make the labels blank if these keys were never saved.
        String ssid = application.signupPrefs.getString("network_ssid", "");
        String pass = application.signupPrefs.getString("network_pass", "");

        lblSSID.setText(ssid);
        lblPassword.setText(pass);

        if (btnHelp == null )btnHelp = new TextView(this);
        // If the template layout has no such id, a detached view is created so the setVisibility
        // and listener calls below still have a target.
        if (btnNext == null )btnNext = new ImageView(this);
        if (btnBack == null )btnBack = new ImageView(this);

        // btnHelp is always looked up here, replacing any view created just above.
        btnHelp = findViewById(R.id.btnHelp);

        btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });

        btnNext.setVisibility(View.INVISIBLE);

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Step6Activity.class);
                startActivity(i);
                finish();
            }
        });

        // Only this button moves setup forward; the log line records that the WiFi data was
        // accepted.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Guardzilla.appendLog("WiFi information confirmed from Step6, proceeding to configure and test the camera connection.");
                Intent i = new Intent(getApplicationContext(), Step6TestActivity.class);
                startActivity(i);
                finish();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Reopening Step6Activity starts its scan and an empty form again; the saved values stay
        // in signupPrefs, but that form does not read them back.
        Intent i = new Intent(getApplicationContext(), Step6Activity.class);
        startActivity(i);
        finish();
    }
}
