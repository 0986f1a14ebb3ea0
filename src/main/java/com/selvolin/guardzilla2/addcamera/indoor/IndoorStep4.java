/*
 * Collects the WiFi password for the SSID chosen in IndoorStep3 and stores it in signupPrefs under
 * network_pass before opening IndoorStep5. If IndoorStep3 found the SSID unchanged from last time
 * and a password was saved before, a dialog offers to fill the field with it. Back returns to
 * IndoorStep3 and Learn More opens IndoorWifi; each navigation finishes this activity.
 */
package com.selvolin.guardzilla2.addcamera.indoor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class IndoorStep4 extends BaseActivity {
    Activity activity = this;
    View btnBack;
    View btnNext;
    TextView btnHelp;
    EditText txtPassword;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_indoor_step4, "Step 4", false, "help");
        returnToMain = false;
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = (TextView) findViewById(R.id.btnHelp);
        txtPassword = (EditText) findViewById(R.id.txtPassword);

        // Both conditions are required: last_network is true only when the typed SSID matched the
        // saved one, and an empty saved password leaves nothing to offer.
        if(application.signupPrefs.getBoolean("last_network", false) && application.signupPrefs.getString("network_pass", "").length() != 0){

            new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                    .setTitle("Use Last Network?")
                    .setMessage("Would you like to use the previously entered network settings?")
                    .setCancelable(true)
                    .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only fills the field; nothing is saved until Next is pressed.
                            txtPassword.setText(application.signupPrefs.getString("network_pass", ""));
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), IndoorStep3.class);
                startActivity(i);
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences.Editor edit = application.signupPrefs.edit();
                // Saved even when empty, replacing any earlier password; commit writes
                // synchronously, so IndoorStep5 reads the new value.
                edit.putString("network_pass", txtPassword.getText().toString());
                edit.commit();

                Intent i = new Intent(getApplicationContext(), IndoorStep5.class);
                startActivity(i);
                finish();
            }
        });

        btnHelp.setText("Learn More");
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), IndoorWifi.class);
                startActivity(i);
                // Finishing removes this screen from the back stack, so it is rebuilt from scratch
                // if the user comes back to it.
                finish();
            }
        });
    }

    @Override
    public void onBackPressed(){
        btnBack.performClick();
    }
}
