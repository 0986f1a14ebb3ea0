/*
 * Ends the add-camera wizard. On creation it clears the wizard's saved progress keys and the
 * pending add_camera_uid. It also starts a background thread that looks up the device stored under
 * LAST_UID for the current user and registers it through RestHandler. isRegistering is the only
 * link between that thread and the Finish button. If Finish is tapped while the flag is set, a
 * spinner is shown and a second thread polls until the flag clears, then asks on the UI thread
 * whether to add another camera. Back skips the question and goes straight to the main screen.
 */
package com.selvolin.guardzilla2.addcamera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;
import com.selvolin.guardzilla2.utilities.RestHandler;

public class AddCameraCompleteActivity extends BaseActivity {
    /**
     * Set to true by the registration thread when it starts and back to false when it ends. The
     * Finish handler reads it to decide whether to wait.
     */
    private boolean isRegistering = false;
    /**
     * Kept so that the anonymous listeners and runnables can use this activity as a Context.
     */
    private AddCameraCompleteActivity activity = this;
    private View btnFinish;
    private View btnBack;
    private TextView btnHelp;
    /**
     * Only one spinner is tracked at a time, and a new one replaces any that is still showing.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_add_camera_complete, "Setup Complete", false, "help");

        btnFinish = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setVisibility(View.INVISIBLE);
        btnHelp = (TextView)findViewById(R.id.btnHelp);

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });

        // This edit, remove and commit sequence clears the step, parent, source and mode keys that
        // earlier wizard screens wrote, so no wizard state outlives this screen.
        application.getAlarmSettings().edit();
        application.getAlarmSettings().remove("add_camera_step");
        application.getAlarmSettings().remove("add_camera_parent");
        application.getAlarmSettings().remove("add_camera_source");
        application.getAlarmSettings().remove("add_camera_mode");
        application.getAlarmSettings().commit();

        // register the device in the background.
        new Thread(new Runnable() {
            @Override
            public void run() {
                isRegistering = true;

                DeviceDataSource deviceDataSource = new DeviceDataSource(activity);
                deviceDataSource.open();
                // When LAST_UID or UserID is unset, the defaults are an empty string and 0. The
                // lookup then runs with those values, and if it returns null nothing is
                // registered.
                String lastUID = application.getAlarmSettings().getString("LAST_UID", "");
                Device device = deviceDataSource.getDeviceByUID(lastUID, application.signupPrefs.getInt("UserID", 0));
                // The data source is closed before the network call, so the database is not held
                // open during registration.
                deviceDataSource.close();

                if(device != null) {
                    // The outcome of the call is not checked here. The thread only clears the flag
                    // afterwards.
                    RestHandler.registerCameraDevice(application.signupPrefs.getInt("UserID", 0), device, application.getTimezoneOffset());
                }

                isRegistering = false;
            }
        }).start();

        // add_camera_uid is removed on the UI thread straight away, independent of the
        // registration thread, which reads LAST_UID instead.
        SharedPreferences.Editor edit2 = application.signupPrefs.edit();
        edit2.remove("add_camera_uid");
        edit2.commit();

        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // wait for the registration to finish before continuing
                if(isRegistering) {
                    // Any earlier spinner is dismissed first, so repeated taps do not stack
                    // dialogs.
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }

                    progress = new ProgressDialog(activity);
                    progress.setTitle("Registering Camera");
                    progress.setMessage(getText(R.string.please_wait));
                    // Not cancelable, so the user cannot leave the wait until the registration
                    // thread clears the flag.
                    progress.setCancelable(false);
                    progress.setIndeterminate(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.show();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Polls every 500 ms. An interrupt is only printed, and the loop keeps
                            // checking the flag.
                            while (isRegistering)
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            // The dialogs must be touched on the UI thread, so the dismissal and
                            // the prompt are posted there.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(progress != null) {
                                        progress.dismiss();
                                        progress = null;
                                    }
                                    showAddAnother();
                                }
                            });
                        }
                    }).start();
                } else {
                    // Registration has already ended, so the prompt appears at once.
                    showAddAnother();
                }
            }
        });
    }

    /**
     * No opens MainActivity with the Messages extra, and Yes restarts at SmartAddChooseActivity.
     * Either choice finishes this screen. Because the dialog is cancelable, dismissing it leaves
     * the user here.
     */
    private void showAddAnother() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Add Another")
                .setMessage("Would you like to register another Guardzilla?")
                .setCancelable(true)
                .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        i.putExtra("Messages", true);
                        startActivity(i);
                        finish();
                    }
                })
                .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
                        startActivity(i);
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        // Back neither waits for registration nor shows the prompt. The registration thread keeps
        // running on its own.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("Messages", true);
        startActivity(intent);
        finish();
    }
}
