/*
 * Finds cameras on the local network, lets the user name one and enter its passcode, then saves a
 * device record and connects to that camera before moving on. onCreate fills the form, restoring a
 * draft that the help button saved in signupPrefs, wires the buttons and calls runSearch.
 * runSearch shows a blocking progress dialog and starts lanSearch, whose result fills the UID
 * label or offers a popup to pick one. Next checks the form, stores it, and on a worker thread
 * creates or updates the Device record and calls connectCamera with this activity.
 * receiveChannelInfo then opens the next screen or reports a wrong password, and setup_path, read
 * once in onCreate, picks layouts, messages and the next screen.
 */
package com.selvolin.guardzilla2.setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.Arrays;
import java.util.List;

/**
 * Of the camera listener callbacks, only receiveChannelInfo does any work; it drives what happens
 * after a connection attempt started by the Next button.
 */
public class Step5Activity extends BaseActivity implements IRegisterIOTCListener {
    /**
     * Holds this activity so the anonymous runnables and listeners below can use it as a Context
     * and as the listener argument.
     */
    private Step5Activity activity = this;
    private String setup_path;
    private Device device;
    private DeviceDataSource datasource;
    private View btnNext, btnBack, btnHelp;
    private TextView lblDeviceUID;
    private EditText txtDeviceName, txtDevicePasscode;
    private ProgressDialog loading;
    /**
     * Stays null until the first scan in lanSearch returns; the worker thread writes it, and the
     * UI runnable it posts afterwards reads it.
     */
    private List<LanDevice> devices = null;
    /**
     * Counts rescans after an empty result, capping them at three.
     */
    private int searchRetry = 0;

    /**
     * The scan and its retries run on a worker thread; the result is handled in a runnable posted
     * to the UI thread, because views and dialogs may only be touched there.
     */
    private Runnable lanSearch = new Runnable() {
        public void run() {
            new Thread(new Runnable() {
                public void run() {
                    devices = application.cameraSearch(true);

                    // Each empty result makes the loop re-initialise the camera layer, wait one
                    // second and scan again. For example, if nothing is ever found, searchRetry
                    // goes 1, 2, 3 and the loop exits after four scans in all. The loop expects
                    // cameraSearch to return a list rather than null.
                    while (devices.size() == 0 && searchRetry < 3) {
                        if (searchRetry < 3)
                            searchRetry++;
                        application.uninitCamera();
                        application.initCamera();
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            Guardzilla.appendLog(e.getMessage(), "TermsActivity");
                        }
                        devices = application.cameraSearch(true);
                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Dismissing a dialog whose window is already detached, for example
                            // after the activity has finished, throws IllegalArgumentException; it
                            // is logged so the result handling below still runs.
                            if (loading != null) {
                                try {
                                    loading.dismiss();
                                } catch (IllegalArgumentException e) {
                                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                                }
                            }
                            if (devices.size() != 0) {
                                // With exactly one camera the UID is filled in directly; with two
                                // or more, a popup anchored to the UID label lists every UID.
                                if (devices.size() == 1) {
                                    lblDeviceUID.setText(devices.get(0).UID);
                                } else {
                                    // Create a popup menu to choose UID
                                    PopupMenu cameraMenu = new PopupMenu(activity, lblDeviceUID);
                                    for (int x = 0; x < devices.size(); x++)
                                        cameraMenu.getMenu().add(devices.get(x).UID);
                                    // A trailing Cancel item closes the menu without changing the
                                    // label, so the label keeps any restored UID or stays empty,
                                    // and Next rejects it unless it is 20 characters long.
                                    cameraMenu.getMenu().add("Cancel");
                                    cameraMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        public boolean onMenuItemClick(MenuItem item) {
                                            if (!item.getTitle().equals("Cancel"))
                                                lblDeviceUID.setText(item.getTitle());
                                            return true;
                                        }
                                    });
                                    cameraMenu.show();
                                }
                            } else {
                                String message;
                                // No camera was found even after the retries, so a dialog is shown
                                // whose message depends on the setup path; the user can only
                                // dismiss it, because no new search is started here.
                                if (setup_path.equals("first")) {
                                    message = getText(R.string.check_connection_msg).toString();
                                } else {
                                    message = getText(R.string.check_connection_msg2).toString();
                                }
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setTitle(getText(R.string.check_connection)).setMessage(message).setCancelable(true)
                                        .setNegativeButton(getText(R.string.dismiss),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                            }
                        }
                    });

                }
            }).start();
        }
    };

    /**
     * Called from onCreate on the UI thread, where runOnUiThread runs its runnable at once, so
     * loading exists before the search thread starts and can be dismissed when the search ends.
     */
    private void runSearch() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                loading = new ProgressDialog(activity);
                loading.setTitle(getText(R.string.searching_for_camera));
                loading.setMessage(getText(R.string.please_wait));
                // The dialog cannot be cancelled, so the form is blocked until lanSearch dismisses
                // it.
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();
            }
        });
        new Thread(lanSearch).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to an empty string, so any path other than "first" takes the second branch of
        // every setup_path check in this class.
        setup_path = application.signupPrefs.getString("setup_path", "");

        if (setup_path.equals("first")) {
            this.setupTemplateLayout(R.layout.v2_setup_step5, "Name Your Guardzilla", false, "help");
        } else {
            this.setupTemplateLayout(R.layout.v2_setup_step5_a, "Name Your Guardzilla", false, "help");
        }

        btnNext = findViewById(R.id.btnNext);

        btnBack = findViewById(R.id.btnBack);

        txtDeviceName = (EditText) findViewById(R.id.txtDeviceName);
        txtDevicePasscode = (EditText) findViewById(R.id.txtDevicePasscode);
        lblDeviceUID = (TextView) findViewById(R.id.lblDeviceUID);

        // Restores the draft saved by the help button. Only step5_name is checked; the UID and
        // passcode fall back to empty strings if absent.
        if (application.signupPrefs.contains("step5_name")) {
            txtDeviceName.setText(application.signupPrefs.getString("step5_name", ""));
            txtDevicePasscode.setText(application.signupPrefs.getString("step5_pass", ""));
            lblDeviceUID.setText(application.signupPrefs.getString("step5_uid", ""));
        }

        btnHelp = findViewById(R.id.btnHelp);
        // Saves the current entries as a draft, so this step can restore them when reopened, then
        // leaves for the help screen and finishes.
        btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String name = txtDeviceName.getText().toString().trim();
                String uid = lblDeviceUID.getText().toString().trim();
                String pass = txtDevicePasscode.getText().toString().trim();
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                edit.putString("step5_name", name);
                edit.putString("step5_uid", uid);
                edit.putString("step5_pass", pass);
                edit.commit();
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                i.putExtra("path", setup_path);
                startActivity(i);
                finish();
            }
        });
        // On the "first" path the default password is used and the field is hidden
        if (setup_path.equals("first")) {
            txtDevicePasscode.setText("admin");
            txtDevicePasscode.setVisibility(View.GONE);
        } else {
            txtDevicePasscode.setText(application.signupPrefs.getString("device_pass", ""));
            txtDevicePasscode.setVisibility(View.VISIBLE);
        }


        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String name = txtDeviceName.getText().toString().trim();
                final String uid = lblDeviceUID.getText().toString().trim();
                final String pass = txtDevicePasscode.getText().toString().trim();

                // Checks run in order: an empty name or passcode first, then a UID that is not
                // exactly 20 characters. For example, an empty label or a 19-character UID shows
                // the second toast, and nothing is saved.
                if (name.length() == 0 || pass.length() == 0) {
                    Toast.makeText(activity, "All fields are required!", Toast.LENGTH_SHORT).show();
                } else if (uid.length() != 20) {
                    Toast.makeText(activity, "Could not locate the Camera Device ID!", Toast.LENGTH_SHORT).show();
                } else {
                    // Stores the final values and removes the step5 draft keys, so a later visit
                    // does not bring back stale entries.
                    SharedPreferences.Editor edit = application.signupPrefs.edit();
                    edit.putString("device_name", name);
                    edit.putString("device_uid", uid);
                    edit.putString("device_pass", pass);
                    edit.remove("step5_name");
                    edit.remove("step5_pass");
                    edit.remove("step5_uid");
                    edit.commit();
                    // Records the chosen UID as LAST_UID in the alarm settings through the
                    // application's edit, putString and commit calls, in that order.
                    application.getAlarmSettings().edit();
                    application.getAlarmSettings().putString("LAST_UID", uid);
                    application.getAlarmSettings().commit();

                    // Here we create the Device record, and connect to the camera
                    Guardzilla.appendLog("Set the device name in Step5, attempting to connect before proceeding to Step6");
                    // Database work and the connection attempt run off the UI thread, and the one
                    // toast here is posted back to the UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            Guardzilla.appendLog(String.format("In the connection thread for camera uid [%s]", uid), activity.getClass().getSimpleName());

                            DeviceDataSource datasource = new DeviceDataSource(activity);
                            datasource.open();

                            // Looks up the record by UID and the stored UserID, using 0 when no
                            // UserID has been saved.
                            Device device = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
                            if (device == null) {
                                Guardzilla.appendLog(String.format("Device record NOT found for uid [%s]", uid), activity.getClass().getSimpleName());
                                // A new record stores the passcode encrypted by
                                // RestHandler.encryptPostData and then Base64-encoded, and uses
                                // the same UserID as the lookup above.
                                device = datasource.createDevice(
                                        uid,
                                        name,
                                        Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT),
                                        1,
                                        application.signupPrefs.getInt("UserID", 0),
                                        0,
                                        "",
                                        ""
                                );
                                // If creation fails, a toast is shown, no connection is attempted
                                // and the user stays on this screen to try again.
                                if (device == null) {
                                    Guardzilla.appendLog(String.format("Failed to create the device record for uid [%s]", uid), activity.getClass().getSimpleName());
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(activity, "Error adding the Camera!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    Guardzilla.appendLog(String.format("Created the device record for uid [%s]", uid), activity.getClass().getSimpleName());
                                    Guardzilla.appendLog(String.format("Created camera [%s] with name [%s]", uid, name), activity.getClass().getSimpleName());
                                    // Only on this new-record path is the current camera
                                    // disconnected before the camera layer is re-initialised; the
                                    // existing-record path below only re-initialises it.
                                    application.disconnectCamera();
                                    application.uninitCamera();
                                    application.initCamera();

                                    Guardzilla.appendLog(String.format("Connecting to camera with uid [%s]", uid), activity.getClass().getSimpleName());
                                    // This activity is passed in as the IRegisterIOTCListener, and
                                    // its receiveChannelInfo decides what happens next.
                                    application.connectCamera(device, activity);
                                }
                            } else {
                                Guardzilla.appendLog(String.format("Device record WAS found for uid [%s]", uid), activity.getClass().getSimpleName());
                                // For an existing record only the name and encrypted passcode
                                // change, and the other stored fields stay as they were.
                                device.setName(name);
                                device.setPassword(Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));
                                datasource.updateDevice(device);
                                Guardzilla.appendLog(String.format("Updated name and password for camera with uid [%s]", uid), activity.getClass().getSimpleName());

                                application.uninitCamera();
                                application.initCamera();

                                Guardzilla.appendLog(String.format("Connecting to camera with uid [%s]", uid), activity.getClass().getSimpleName());
                                application.connectCamera(device, activity);
                            }
                            // Runs after connectCamera returns on both branches, including when
                            // the record could not be created.
                            datasource.close();
                        }
                    }).start();
                }
            }
        });

        // Goes back to step 4 and unregisters this activity first, so this finished activity stops
        // getting channel results and cannot open step 6.
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Step4Activity.class);
                if (application.getCamera() != null) {
                    application.getCamera().unregisterIOTCListener(activity);
                }
                startActivity(i);
                finish();
            }
        });

        runSearch();
    }

    @Override
    public void onBackPressed() {
        // Does the same as the Back button: unregisters the listener, opens step 4 and finishes.
        Intent i = new Intent(getApplicationContext(), Step4Activity.class);
        if (application.getCamera() != null) {
            application.getCamera().unregisterIOTCListener(activity);
        }
        startActivity(i);
        finish();
    }

    /**
     * Left empty, because this step reacts only to channel results.
     */
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
    }

    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) {
    }

    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    /**
     * The UI work in this method is posted with runOnUiThread, because the callback is not assumed
     * to arrive on the UI thread. Codes 6, 8 and 10 are only logged, with no message to the user,
     * and any other code is ignored.
     */
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        switch (resultCode) {
            // Channel connected: continue to the next setup step
            case 2:
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Intent i;
                        // The "first" path continues to Step6Activity and every other path to
                        // Step6TestActivity. The listener is removed before leaving, so later
                        // channel results do not reach this finished activity.
                        if (setup_path.equals("first")) {
                            i = new Intent(activity.getApplicationContext(), Step6Activity.class);
                        } else {
                            i = new Intent(activity.getApplicationContext(), Step6TestActivity.class);
                        }
                        if (application.getCamera() != null) {
                            application.getCamera().unregisterIOTCListener(activity);
                        }
                        startActivity(i);
                        finish();
                    }
                });
                break;
            // Wrong camera password
            case 5:
                Guardzilla.appendLog("Incorrect Password for camera", activity.getClass().getSimpleName());
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The user can only dismiss this dialog and stays on the form to correct
                        // the passcode and press Next again.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle(getText(R.string.invalid_password))
                                .setMessage(getText(R.string.invalid_password_msg)).setCancelable(true)
                                .setNegativeButton(getText(R.string.dismiss),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                    }
                });
                break;
            case 6:
                Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());
                break;
            case 8:
            case 10:
                Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());
                break;
            default:
                break;
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-initialises the camera layer on a worker thread only when the application holds no
        // camera; it does not start a new search.
        if (application.getCamera() == null) {
            new Thread(new Runnable() {
                public void run() {
                    application.uninitCamera();
                    application.initCamera();
                }
            }).start();
        }
    }
}
