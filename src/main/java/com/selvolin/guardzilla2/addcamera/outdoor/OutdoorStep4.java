/*
 * Collects the Wi-Fi password for the SSID chosen in OutdoorStep3. If that step marked the SSID as
 * the one used last time and a password is already saved, a dialog offers to fill the field with
 * it. Next saves whatever is typed as "network_pass" and opens OutdoorStep5, which shows both
 * values. Back and help each open another screen and finish this one.
 */
package com.selvolin.guardzilla2.addcamera.outdoor;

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

public class OutdoorStep4 extends BaseActivity {

    Activity activity = this;
    View btnBack, btnNext;
    TextView btnHelp;
    EditText txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(
                R.layout.v2_outdoor_step4, "Step 4", false, "help");
        returnToMain = false;

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = (TextView)findViewById(R.id.btnHelp);
        txtPassword = (EditText)findViewById(R.id.txtPassword);

        // Written by OutdoorStep3.nextStep, true only when the typed SSID matched the saved one.
        // It defaults to false when nothing was saved before.
        boolean lastNetwork = application.signupPrefs.getBoolean("last_network", false);

        // Both conditions are needed: the same SSID with an empty saved password leaves nothing to
        // offer. Answering no leaves the field blank, but the saved password stays in prefs until
        // Next overwrites it.
        if(lastNetwork && application.signupPrefs.getString("network_pass", "").length() != 0){
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle("Use Last Network?")
                    .setMessage("Would you like to use the previously entered network settings?")
                    .setCancelable(true)
                    .setPositiveButton(getText(R.string.yes_caps),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    txtPassword.setText(application.signupPrefs.getString("network_pass", ""));
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(getText(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), OutdoorStep3.class);
                startActivity(i);
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Save & continue
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                // The field is saved exactly as typed, even when empty, and replaces any earlier
                // password. commit writes synchronously, before OutdoorStep5 reads it.
                edit.putString("network_pass", txtPassword.getText().toString());
                edit.commit();

                Intent i = new Intent(getApplicationContext(), OutdoorStep5.class);
                startActivity(i);
                finish();
            }
        });

        btnHelp.setText("Learn More");
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same OutdoorWifi screen as the help link in step 3, and finishes this
                // step.
                Intent i = new Intent(getApplicationContext(), OutdoorWifi.class);
                startActivity(i);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // System back follows btnBack to OutdoorStep3.
        btnBack.performClick();
    }
}
