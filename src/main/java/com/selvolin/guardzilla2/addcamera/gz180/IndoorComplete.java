/*
 * The last screen of the indoor camera add flow. It clears the saved add-camera progress keys,
 * registers the last added camera with the server on a background thread, and on Finish asks
 * whether to add another camera. The registration thread and the Finish handler share the
 * isRegistering flag. If Finish is tapped while that flag is true, a spinner shows and a second
 * thread polls the flag every 500 ms before offering the next choice. Answering no or pressing
 * back opens MainActivity with the "Messages" extra, and answering yes restarts at
 * SmartAddChooseActivity.
 */
package com.selvolin.guardzilla2.addcamera.gz180;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;
import com.selvolin.guardzilla2.utilities.RestHandler;

public class IndoorComplete extends BaseActivity {

    private ProgressDialog progress;
    /**
     * The registration thread sets this true for as long as it runs. The Finish handler and the
     * polling thread read it to decide whether to wait.
     */
    private boolean isRegistering = false;

    private TextView btnHelp;
    private View btnBack, btnFinish;

    /**
     * Holds this activity for use as a Context inside anonymous classes, where `this` would refer
     * to the inner class.
     */
    private IndoorComplete activity = this;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setupTemplateLayout(R.layout.v2_gz180_complete, "Setup Complete", false, "help");

        btnFinish = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setVisibility(View.INVISIBLE);

        btnHelp = ((TextView) this.findViewById(R.id.btnHelp));
        btnHelp.setVisibility(View.INVISIBLE);

        // Removes the stored add-camera step, parent, source and mode keys, so that wizard state
        // no longer exists once setup reaches this screen.
        application.getAlarmSettings().edit();
        application.getAlarmSettings().remove("add_camera_step");
        application.getAlarmSettings().remove("add_camera_parent");
        application.getAlarmSettings().remove("add_camera_source");
        application.getAlarmSettings().remove("add_camera_mode");
        application.getAlarmSettings().commit();

        // Registration calls the REST layer off the UI thread. The device is looked up by the
        // LAST_UID alarm setting and the signed-in UserID, which default to "" and 0 when absent.
        new Thread(new Runnable() {
            @Override
            public void run() {

                isRegistering = true;

                DeviceDataSource ds = new DeviceDataSource(activity);
                ds.open();
                Device d = ds.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""), application.signupPrefs.getInt("UserID", 0));
                ds.close();

                // If no local device row matches, nothing is registered and the flag is simply
                // cleared.
                if (d != null) {
                    RestHandler.registerCameraDevice(application.signupPrefs.getInt("UserID", 0), d, application.getTimezoneOffset());
                }

                isRegistering = false;
            }
        }).start();

        // This runs right after the thread starts, not after registration ends, so add_camera_uid
        // is gone even while registration is still in progress.
        SharedPreferences.Editor eSignup = application.signupPrefs.edit();
        eSignup.remove("add_camera_uid");
        eSignup.commit();

        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, tapping Finish one second after creation, while registration still
                // runs, shows the spinner. Tapping after it has ended goes straight to the dialog.
                if (isRegistering) {
                    // Any earlier spinner is dismissed first, so repeated taps replace the dialog
                    // instead of stacking new ones.
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                    progress = new ProgressDialog(activity);
                    progress.setTitle("Registering Camera");
                    progress.setMessage(getText(R.string.please_wait));
                    progress.setCancelable(false);
                    progress.setIndeterminate(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.show();

                    // Wait for the background registration to finish before asking to add another camera
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Checks the flag every 500 ms. An interrupt is only printed, and
                            // polling continues.
                            while (isRegistering) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Dialog work has to run on the UI thread, so dismissing the spinner
                            // and calling showAddAnother are posted back to it.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progress != null) {
                                        progress.dismiss();
                                        progress = null;
                                    }

                                    showAddAnother();
                                }
                            });


                        }
                    }).start();

                } else {
                    showAddAnother();
                }
            }
        });
    }

    /**
     * Both buttons start the next screen and then finish this activity, so it does not stay
     * beneath the new one.
     */
    private void showAddAnother() {

        new AlertDialog.Builder(activity)
                .setTitle("Add Another")
                .setMessage("Would you like to register another Guardzilla?")
                .setCancelable(true)
                .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The "Messages" extra is passed to MainActivity on this path and on a
                        // back press alike.
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);

                        i.putExtra("Messages", true);

                        startActivity(i);
                        finish();
                    }
                }).setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
                startActivity(i);
                finish();
            }
        }).show();
    }

    /**
     * Back skips the Finish prompt and behaves like answering no.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("Messages", true);
        startActivity(intent);
        finish();
    }
}
