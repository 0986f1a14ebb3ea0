/*
 * Fourth setup step, where the Wi-Fi password is entered. If GZ360Step3 marked the SSID as
 * unchanged from last time, a dialog offers to reuse the password stored in signupPrefs. Next
 * saves the field as network_pass and opens GO360Step5; Back and the system back key return to
 * GZ360Step3.
 */
package com.selvolin.guardzilla2.addcamera.gz360;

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
import com.selvolin.guardzilla2.addcamera.go360.GO360Step5;

public class GZ360Step4 extends BaseActivity {

    View btnBack;
    View btnNext;
    View btnHelp;
    EditText txtPassword;
    Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_gz360_step4, "Step 4", false, "help");
        returnToMain = false;

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        txtPassword = (EditText)findViewById(R.id.txtPassword);

        // last_network is written by GZ360Step3.nextStep and defaults to false when missing, so no
        // dialog appears on a first run.
        boolean useLastNetwork = application.signupPrefs.getBoolean("last_network", false);

        if(useLastNetwork) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Use Last Network?").setMessage("Would you like to use the previously entered network settings?").setCancelable(true).setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Yes fills the field with the stored password, or with an empty string if
                    // none was saved; No leaves the field as it was.
                    txtPassword.setText(application.signupPrefs.getString("network_pass", ""));
                    dialogInterface.dismiss();
                }
            })
                    .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), GZ360Step3.class);
                startActivity(i);
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The field is stored as typed, empty included, and replaces any earlier value.
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                edit.putString("network_pass", txtPassword.getText().toString());
                edit.commit();

                Intent i = new Intent(getApplicationContext(), GO360Step5.class);
                startActivity(i);
                finish();
            }
        });

        // INVISIBLE hides the help button but keeps its space in the layout.
        btnHelp.setVisibility(View.INVISIBLE);
    }

    /**
     * Routed through the Back button so both paths return to GZ360Step3.
     */
    public void onBackPressed() {
        btnBack.performClick();
    }
}
