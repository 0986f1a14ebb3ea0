/*
 * Validates the two fields on the UI thread, copies them into application.SiteInfo, then saves the
 * site on a background thread behind a spinner that cannot be cancelled. The worker adds a new
 * site or updates the existing one depending on SiteInfo's "userlocationid", and hands one saved
 * flag back through runOnUiThread, which removes the spinner and shows a retry alert or opens
 * MaaSCompleteActivity. SiteInfo and the UserID in signupPrefs are shared with the other signup
 * steps.
 */
package com.selvolin.guardzilla2.maas;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Registration step of the monitoring signup, between device selection and completion. It takes
 * the site's phone number and codeword, which the address step leaves empty, saves the site to
 * the server and moves on to MaaSCompleteActivity.
 */
public class MaaSRegistrationActivity extends BaseActivity {

    EditText txtPhone;
    EditText txtCodeword;

    View btnBack;
    View btnNext;
    View btnHelp;

    ProgressDialog progress;

    /**
     * Named reference for the listeners, dialog builders and worker thread, where this would mean
     * the anonymous class.
     */
    MaaSRegistrationActivity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_maas_registration, "Registration", false, "help");

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);

        txtPhone = (EditText)findViewById(R.id.txtSitePhone);
        txtCodeword = (EditText)findViewById(R.id.txtSiteCodeword);

        // Fields are refilled from SiteInfo, with "" given for a missing key; values typed here
        // reappear only if a Next press stored them.
        txtPhone.setText((String)application.SiteInfo.get("phone", ""));
        txtCodeword.setText((String)application.SiteInfo.get("code", ""));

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

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every press re-tints both fields, empty ones yellow and filled ones white, so a
                // field fixed since the last press loses its highlight.
                txtPhone.setBackgroundResource((txtPhone.getText().length() == 0) ? R.color.yellow : R.color.white);
                txtCodeword.setBackgroundResource((txtCodeword.getText().length() == 0) ? R.color.yellow : R.color.white);

                // Length zero is the only check; any non-empty text goes on to be saved as typed.
                if ((txtPhone.getText().length() == 0) ||
                        (txtCodeword.getText().length() == 0)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                            .setCancelable(false)
                            .setTitle("Incomplete Information")
                            .setMessage("Please enter all required fields.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    dialog.show();
                }
                else {
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                    progress = new ProgressDialog(activity);
                    progress.setTitle(getText(R.string.please_wait));
                    progress.setMessage("Saving the registration information...");
                    // Not cancelable, so Next cannot be pressed again while the worker runs; only
                    // the UI-thread callback dismisses it.
                    progress.setCancelable(false);
                    progress.setIndeterminate(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.show();

                    // Stored before the thread starts, so the request carries them and they stay
                    // in SiteInfo after a failed save.
                    application.SiteInfo.put("phone", txtPhone.getText().toString());
                    application.SiteInfo.put("code", txtCodeword.getText().toString());

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // One-element array so the worker and the inner UI-thread Runnable can
                            // share a result through an effectively final local.
                            final boolean[] saved = {false};

                            try {
                                // "-1" means the address step could not create the site, so it
                                // is added here with everything it holds.
                                if (application.SiteInfo.get("userlocationid", "-1").equals("-1")) {
                                    // saved turns true only when the reply has "Success" set to
                                    // true; then the returned UserLocationID replaces "-1", so a
                                    // later save of this site takes the update branch. Any other
                                    // reply leaves "-1" and the next press tries the add again.
                                    JSONObject result = RestHandler.addMaaSSite(application.signupPrefs.getInt("UserID", 0), application.SiteInfo);
                                    if (result.has("Success")) {
                                        if (result.getBoolean("Success")) {
                                            application.SiteInfo.put("userlocationid", result.getString("UserLocationID"));
                                            saved[0] = true;
                                        }
                                    }
                                }
                                else {
                                    // The update's reply is ignored: saved is true whenever the
                                    // call returns without throwing.
                                    RestHandler.updateMaaSSite(application.signupPrefs.getInt("UserID", 0), application.SiteInfo);
                                    saved[0] = true;
                                }
                            }
                            catch (Exception e) {
                                // Any exception, including a JSONException from a reply with
                                // Success but no UserLocationID, is logged and leaves saved false,
                                // which brings the retry alert.
                                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                            }

                            // Dialogs and starting activities belong on the UI thread, so the
                            // result is handed back here.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (progress != null) {
                                        progress.dismiss();
                                        progress = null;
                                    }

                                    if (!saved[0]) {
                                        new AlertDialog.Builder(activity)
                                                .setCancelable(false)
                                                .setTitle("Registration Not Saved")
                                                .setMessage("The registration information could not be saved. Please try again.")
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                })
                                                .show();
                                        // The screen stays with the typed values still in the
                                        // fields and SiteInfo, so the user can press Next again.
                                        return;
                                    }

                                    Intent i = new Intent(activity.getApplicationContext(), MaaSCompleteActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            });
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Back always opens device selection and does not copy the fields into SiteInfo; edits made
     * since the last Next press are dropped.
     */
    private void goBack() {
        Intent i = new Intent(getApplicationContext(), MaaSDevicesActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }
}
