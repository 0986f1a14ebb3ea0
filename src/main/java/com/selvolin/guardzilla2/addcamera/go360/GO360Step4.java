/*
 * Collects the Wi-Fi password for the network entered in step 3 and stores it under "network_pass"
 * in the signup preferences before opening step 5. If step 3 recorded that the same network name
 * was entered again, the screen first offers to fill the field with the previously stored
 * password. Back, and the hardware back key, reopen step 3.
 */
package com.selvolin.guardzilla2.addcamera.go360;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class GO360Step4 extends BaseActivity {
    View btnNext;
    View btnBack;
    View btnHelp;
    Activity activity = this;

    EditText txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_gz360_step4, "Step 4", false, "help");
        returnToMain = false;
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        txtPassword = (EditText)findViewById(R.id.txtPassword);


        // "last_network" is written by step 3 and is true when the entered SSID equals the one
        // saved before; Yes fills the stored password and No leaves the field empty.
        if (application.signupPrefs.getBoolean("last_network",false)) {
            new AlertDialog.Builder(activity)
                    .setTitle("Use Last Network?")
                    .setMessage("Would you like to use the previously entered network settings?")
                    .setCancelable(true)
                    .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            txtPassword.setText(application.signupPrefs.getString("network_pass", ""));
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
        }


        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), GO360Step3.class);
                startActivity(i);
                finish();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                // An empty field is stored as an empty string, and commit finishes before step 5
                // starts.
                edit.putString("network_pass", txtPassword.getText().toString());
                edit.commit();

                Intent i = new Intent(getApplicationContext(), GO360Step5.class);
                startActivity(i);
                finish();
            }
        });

        // This screen has no help page, so the help control is hidden.
        btnHelp.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        btnBack.performClick();
    }
}
