/*
 * Collects a camera's name, passcode and 20-character UID, then saves the camera and moves on to
 * the completion screen. The UID can be typed, found by a LAN search or read from a QR scan.
 * onCreate reads the PARENT, SOURCE and MODE extras with defaults, records them in the alarm
 * settings, and starts a search at once when a SCAN extra is present. runSearch shows a blocking
 * progress dialog, calls application.cameraSearch on a worker thread and then runs lanSearch,
 * which fills the UID field on the UI thread. The next button stores the entries, creates or
 * updates the Device row for the current user, connects to it and opens
 * SmartSetupCompleteActivity.
 */
package com.selvolin.guardzilla2.smartconfig.setup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.util.List;

public class SmartSetupManualActivity extends BaseActivity {

    private EditText txtDeviceName;
    private EditText txtDevicePasscode;
    private EditText txtDeviceUID;
    private TextView btnSearch;
    private TextView btnScan;

    private View btnNext;
    private View btnBack;
    private View btnHelp;

    private DeviceDataSource datasource;
    private Device device;

    private String parentActivityName;
    private String sourceActivityName;
    private String mode;

    private final SmartSetupManualActivity activity = this;

    /**
     * Dialog of the search in flight; runSearch replaces it each time, and lanSearch or onDestroy
     * dismisses it.
     */
    private ProgressDialog loading;

    /**
     * Latest result of cameraSearch, written by the search worker thread and read by lanSearch
     * only after that call has returned.
     */
    private List<LanDevice> devices = null;

    /**
     * Counts automatic re-searches after empty results and is never reset, so across this
     * activity's life at most three extra searches run in total, even when a later search is
     * started by hand.
     */
    private int searchRetry = 0;

    // Shows the LAN search results, searching again when nothing was found
    private final Runnable lanSearch = new Runnable() {
        public void run() {

            new Thread(new Runnable() {
                public void run() {

                    if (loading != null) {
                        loading.dismiss();
                    }

                    activity.runOnUiThread(new Runnable() {

                        public void run() {

                            // With no cameras found, the search reruns while searchRetry is 0, 1
                            // or 2, each time raising it by one; on the fourth empty result only
                            // the toast is shown.
                            if (devices.size() == 0) {

                                if (searchRetry < 3) {
                                    searchRetry++;

                                    runSearch();
                                } else {
                                    Toast.makeText(application.context, "No Cameras could be located!", Toast.LENGTH_SHORT).show();
                                }
                            } else if (devices.size() == 1) {

                                // A single camera is filled in directly without asking the user.
                                txtDeviceUID.setText(devices.get(0).UID);
                            } else {

                                // Several cameras: each UID is offered in a popup anchored at the
                                // UID field, plus a Cancel entry.
                                PopupMenu cameraMenu = new PopupMenu(activity, txtDeviceUID);

                                for (int x = 0; x < devices.size(); x++) {

                                    cameraMenu.getMenu().add(devices.get(x).UID);
                                }

                                cameraMenu.getMenu().add("Cancel");

                                cameraMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                                    public boolean onMenuItemClick(MenuItem item) {

                                        // Items are told apart only by their title text, so
                                        // choosing Cancel leaves the UID field unchanged.
                                        if (!item.getTitle().equals("Cancel")) {

                                            txtDeviceUID.setText(item.getTitle());
                                        }

                                        return true;
                                    }
                                });

                                cameraMenu.show();
                            } // end else
                        }
                    });

                } // end run
            }).start();
        }
    };  // end lan search runner

    /**
     * The dialog is posted to the UI thread, while the search itself runs on its own thread so the
     * UI thread is not blocked while it waits.
     */
    private void runSearch() {

        activity.runOnUiThread(new Runnable() {
            public void run() {

                loading = new ProgressDialog(activity);
                loading.setTitle("Searching For Cameras...");
                loading.setMessage("Please wait.");
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();
            }
        });

        new Thread(new Runnable() {
            public void run() {

                // Blocks this worker thread until the search returns, so lanSearch, started next,
                // sees the new list.
                devices = application.cameraSearch(false);

                (new Thread(lanSearch)).start();

            } // end run
        }).start();

    } // end run search method

    @Override
    public void onActivityResult(int request, int result, Intent i) {

        // parseActivityResult returns null for results that did not come from the scanner, so
        // other activity results leave the UID field untouched.
        IntentResult scan = IntentIntegrator.parseActivityResult(request, result, i);

        if (scan != null) {

            txtDeviceUID.setText(scan.getContents());
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_smart_setup_manual, "Name Your Guardzilla", false, "help");


        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);

        txtDeviceName = (EditText) findViewById(R.id.txtDeviceName);
        txtDevicePasscode = (EditText) findViewById(R.id.txtDevicePasscode);
        txtDeviceUID = (EditText) findViewById(R.id.txtDeviceUID);
        btnSearch = (TextView) findViewById(R.id.btnSearch);
        btnScan = (TextView) findViewById(R.id.btnScanQR);

        btnHelp = findViewById(R.id.btnHelp);

        // Get event listeners
        btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });

        // Missing extras fall back to settings, Step1a and new, so the values saved and forwarded
        // below are never left unset.
        if (getIntent().hasExtra("PARENT")) {

            parentActivityName = getIntent().getExtras().getString("PARENT");

        } else {

            parentActivityName = "settings";
        }

        if (getIntent().hasExtra("SOURCE")) {

            sourceActivityName = getIntent().getExtras().getString("SOURCE");

        } else {

            sourceActivityName = "Step1a";
        }

        if (getIntent().hasExtra("MODE")) {

            mode = getIntent().getExtras().getString("MODE");

        } else {

            mode = "new";
        }

        // Only the presence of SCAN matters; its value is not read.
        if (getIntent().hasExtra("SCAN")) {

            runSearch();
        }

        // Records that the add-camera flow is at Step2a, together with its parent, source and
        // mode.
        application.getAlarmSettings().edit();
        application.getAlarmSettings().putString("add_camera_step", "Step2a");
        application.getAlarmSettings().putString("add_camera_parent", parentActivityName);
        application.getAlarmSettings().putString("add_camera_source", sourceActivityName);
        application.getAlarmSettings().putString("add_camera_mode", mode);
        application.getAlarmSettings().commit();

        // The passcode field is cleared on every create.
        txtDevicePasscode.setText("");


            btnNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    String name = txtDeviceName.getText().toString().trim();
                    String uid = txtDeviceUID.getText().toString().trim();
                    String pass = txtDevicePasscode.getText().toString().trim();

                    // Name and passcode must be non-empty after trimming; the UID must then be
                    // exactly 20 characters, so a 19-character entry shows the locate error
                    // instead.
                    if (name.length() == 0 || pass.length() == 0) {

                        Toast.makeText(application.context, "All fields are required!", Toast.LENGTH_SHORT).show();
                    } else if (uid.length() != 20) {

                        Toast.makeText(application.context, "Could not locate the Camera Device ID!", Toast.LENGTH_SHORT).show();
                    } else {

                        // Store the device details in shared preferences
                        SharedPreferences.Editor edit = application.signupPrefs.edit();
                        edit.putString("device_name", name);
                        edit.putString("device_uid", uid);
                        edit.putString("device_pass", pass);
                        edit.commit();

                        application.getAlarmSettings().edit();
                        application.getAlarmSettings().putString("LAST_UID", uid);
                        application.getAlarmSettings().commit();

                        datasource = new DeviceDataSource(activity);
                        datasource.open();

                        // The lookup keys on UID and user ID, using 0 when no UserID is stored; an
                        // existing row is updated rather than duplicated.
                        device = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));

                        // For a new row, the passcode is encrypted by RestHandler.encryptPostData
                        // and Base64-encoded, then stored with type 3 and the current user ID.
                        if (device == null) {

                            // Store the camera in the device data source
                            device = datasource.createDevice(
                                    uid,
                                    name,
                                    Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT),
                                    3,
                                    application.signupPrefs.getInt("UserID", 0),
                                    0,
                                    "", "");

                            // When createDevice returns null, only a toast is shown and no
                            // connection is made; the code below still moves on to the completion
                            // screen.
                            if (device == null) {

                                Toast.makeText(activity, "Error adding the Camera!", Toast.LENGTH_SHORT).show();
                            } else {

                                application.connectCamera(device);
                            }

                        } else {

                            // An existing row keeps its UID and owner but takes the new name, the
                            // encrypted passcode and type 3.
                            device.setName(name);
                            device.setPassword(Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));
                            device.setType(3);

                            datasource.updateDevice(device);

                            application.connectCamera(device);
                        }

                        // Closed on every branch before leaving the screen.
                        datasource.close();

                        // Only PARENT and MODE are forwarded; SOURCE is not passed on.
                        Intent i = new Intent(getApplicationContext(), SmartSetupCompleteActivity.class);
                        i.putExtra("PARENT", parentActivityName);
                        i.putExtra("MODE", mode);
                        startActivity(i);
                        finish();
                    } // end validation
                } // end on click listener
            }); // end on next listener

        // Returns to SmartSetupStep2Activity with the same PARENT and MODE, just as onBackPressed
        // does.
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), SmartSetupStep2Activity.class);
                i.putExtra("PARENT", parentActivityName);
                i.putExtra("MODE", mode);
                startActivity(i);
                finish();
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                runSearch();
            }
        });

        // Starts the ZXing scanner; its result arrives in onActivityResult.
        btnScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                (new IntentIntegrator(activity)).initiateScan();
            }
        });
    } // end on create

    @Override
    public void onBackPressed() {

        Intent i = new Intent(getApplicationContext(), SmartSetupStep2Activity.class);
        i.putExtra("PARENT", parentActivityName);
        i.putExtra("MODE", mode);
        startActivity(i);
        finish();
    }

    /**
     * Dismisses a still-open search dialog and clears the field so the dialog does not outlive
     * this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loading != null) {

            loading.dismiss();
            loading = null;
        }
    } // end on destroy

} // end main class
