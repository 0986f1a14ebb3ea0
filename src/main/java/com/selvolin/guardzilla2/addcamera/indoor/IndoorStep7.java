/*
 * Runs the camera-naming step of adding an indoor camera, then sends the home Wi-Fi settings to it
 * and waits for it to come back on the LAN. On start it searches the LAN and fills the device ID
 * label, or offers a popup when several cameras answer. Next checks the name and the 20-character
 * ID, saves the device record and signup preferences, then scans Wi-Fi to find the encryption
 * level of the saved network and connects to the camera. Each connection result reaches
 * receiveChannelInfo. With checkpermissions false, it sends the Wi-Fi command and starts a timed
 * LAN search. With it true, it asks the server whether the user may add the camera. The background
 * threads coordinate through stopThreads, waitThread, searchThread, cameraFound, retryCount and
 * searchDelay.
 */
package com.selvolin.guardzilla2.addcamera.indoor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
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
import com.selvolin.guardzilla2.settings.WifiNetwork;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as the listener to connectCamera, so connection results for this screen come back through
 * receiveChannelInfo. Every path that leaves the screen unregisters it from the current camera
 * first.
 */
public class IndoorStep7 extends BaseActivity implements IRegisterIOTCListener {

    /**
     * Gives the anonymous Runnables and listeners a reference to the activity, since this inside
     * them means the inner object.
     */
    private final IndoorStep7 activity = this;
    private WifiManager wifiManager;
    private WifiReceiver receiverWifi;
    private View btnBack;
    private View btnNext;

    private DeviceDataSource datasource;
    private Device device;

    private EditText txtDeviceName;
    private EditText txtDevicePasscode;
    private TextView lblDeviceUID;

    private ProgressDialog loading;
    /**
     * Replaced by each cameraSearch call on a background thread and read on the UI thread; null
     * until the first search returns.
     */
    private List<LanDevice> devices = null;
    /**
     * Counts repeat LAN searches at start-up. onCreate resets it to 0, and the limit of 3 allows
     * at most four searches before the failure toast.
     */
    private int searchRetry = 0;
    /**
     * Holds the UID saved under add_camera_uid by an earlier pass through this step, or an empty
     * string if there was none. It is handed to the start-up search and used to find a stale
     * record to delete.
     */
    private String lastAddedUID;
    private TextView btnHelp;
    /**
     * Selects the branch receiveChannelInfo takes for result code 2. It is false for the
     * connection made after the Wi-Fi scan, which sends the Wi-Fi command. It is true for the
     * connection made once the camera reappears on the LAN, which runs the server permission
     * check.
     */
    private boolean checkpermissions = false;

    /**
     * Number of progress-bar steps; at 500 ms per step, a full bar takes about 100 seconds.
     */
    private final int maxProgress = 200;
    /**
     * Shared stop flag. The ticker thread returns when it sees the flag, and the search thread
     * skips its work. It is set when the camera is found, when the bar fills and before a new
     * Wi-Fi setup; waitUpdate clears it when a new ticker starts.
     */
    private boolean stopThreads = false;
    /**
     * Holds the progress ticker started by waitUpdate. The first search pass joins it and clears
     * it, then swaps the bar for an indeterminate dialog.
     */
    private Thread waitThread = null;
    private Thread searchThread = null;
    /**
     * Set by the search thread when the configured UID shows up on the LAN. The ticker reads it
     * when the bar fills, to choose between the final step and the error screen.
     */
    private boolean cameraFound = false;
    /**
     * Counts search passes that missed the camera; once it reaches 4, the next pass opens the
     * error screen instead of searching.
     */
    private int retryCount = 0;
    /**
     * Seconds to wait before the next search pass: 45 for the first, 5 after each miss. The four
     * passes start at about 45, 50, 55 and 60 seconds, plus the time each search takes.
     */
    private int searchDelay = 45;
    private boolean reconnect = false;
    /**
     * Built by WifiReceiver from the scan results. doWifiSetup reads only its enc_level.
     */
    WifiNetwork selectedWifi = null;

    /**
     * Handles a start-up search result. It runs on a new thread that only posts to the UI thread,
     * where it closes the dialog. An empty list retries the search, one camera fills the label
     * directly, and several cameras give a popup to choose from.
     */
    private final Runnable findConnectedDevice = new Runnable() {
        @Override
        public void run() {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loading != null) {
                                loading.dismiss();
                                loading = null;
                            }
                            // Retries happen while searchRetry goes 0→1→2→3. The fourth empty
                            // result shows the toast and leaves the label unchanged, so Next will
                            // reject the ID.
                            if (devices.size() == 0) {
                                if(searchRetry < 3){
                                    searchRetry++;
                                    findConnectedDevice();
                                }else{
                                    Toast.makeText(application.context, "No Cameras could be located!", Toast.LENGTH_SHORT).show();
                                }
                            } else if (devices.size() == 1) {
                                lblDeviceUID.setText((devices.get(0)).UID);
                            } else {
                                PopupMenu cameraMenu = new PopupMenu(activity, lblDeviceUID);
                                for (int x = 0; x < devices.size(); x++) {
                                    cameraMenu.getMenu().add((devices.get(x)).UID);
                                }
                                // Cancel is added after the UIDs. Choosing it leaves the label as
                                // it was; any other item writes its title into the label.
                                cameraMenu.getMenu().add("Cancel");
                                cameraMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        if (!item.getTitle().equals("Cancel"))
                                            lblDeviceUID.setText(item.getTitle());
                                        return true;
                                    }
                                });
                                cameraMenu.show();

                            }
                        }
                    });
                }
            });
            thread.start();
        }
    };

    /**
     * Repeatedly looks on the LAN for the camera just configured. Each pass sleeps searchDelay
     * seconds, re-initialises the camera module and searches. A hit connects again with
     * checkpermissions true, and a miss schedules another pass through findConfiguredCamera. After
     * four misses it goes to the error screen.
     */
    private final Runnable findConfiguredDevice = new Runnable() {
        @Override
        public void run() {
            searchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If stopThreads is set while retryCount is under 4, neither branch runs
                        // and the thread ends without scheduling anything.
                        if (retryCount < 4 && !stopThreads) {
                            Thread.sleep(searchDelay * 1000);
                            // On the first pass the ticker is still running. Setting the flag
                            // makes it return, and the join waits until it has. The flag is then
                            // cleared so this search can go on, and the horizontal bar is replaced
                            // by a spinner.
                            if (waitThread != null) {
                                stopThreads = true;
                                waitThread.join();
                                waitThread = null;
                                stopThreads = false;

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loading != null) {
                                            loading.dismiss();
                                            loading = null;
                                        }

                                        loading = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
                                        loading.setTitle("Searching For Cameras...");
                                        loading.setMessage("Please wait.");
                                        loading.setCancelable(false);
                                        loading.setIndeterminate(true);
                                        loading.show();
                                    }
                                });
                            }
                            // The camera module is torn down and initialised again before every
                            // search pass.
                            application.uninitCamera();
                            application.initCamera();
                            // Each pass replaces devices and clears cameraFound before checking
                            // for the UID of the record saved on Next.
                            devices = application.cameraSearch(true);
                            cameraFound = false;
                            if (devices.size() != 0) {
                                for (int i = 0; i < devices.size(); i++) {
                                    LanDevice dev = (devices.get(i));
                                    if (dev.UID.equals(device.getUID())) {
                                        cameraFound = true;
                                        break;
                                    }
                                }
                            } else {
                                cameraFound = false;
                            }

                            // On a hit the flag stops further passes. checkpermissions is set to
                            // true before connecting, so the next code-2 result goes to the server
                            // permission check.
                            if (cameraFound) {
                                stopThreads = true;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkpermissions = true;
                                        application.connectCamera(device, activity);

                                    }
                                });
                            } else {
                                // On a miss the count goes up and the delay drops to 5 s. The next
                                // pass is started from the UI thread through findConfiguredCamera,
                                // which runs this Runnable on a new thread.
                                retryCount++;
                                searchDelay = 5;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        findConfiguredCamera();
                                    }
                                });

                            }
                        } else if (retryCount >= 4) {
                            // Reached on the pass after the fourth miss: the dialog is closed, the
                            // listener is unregistered and the error screen replaces this one.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loading != null) {
                                        loading.dismiss();
                                        loading = null;
                                    }

                                    Intent i = new Intent(getApplicationContext(), IndoorError.class);
                                    if (application.getCamera() != null)
                                        application.getCamera().unregisterIOTCListener(activity);

                                    startActivity(i);
                                    finish();
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        // An interrupted sleep or join is only logged, and this pass ends without
                        // scheduling another.
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                    }
                }
            });

            searchThread.start();
        }
    };

    /**
     * Starts a short-lived thread whose only work is running findConfiguredDevice, which in turn
     * starts and stores the real searchThread.
     */
    private void findConfiguredCamera() {
        Thread findThread = new Thread(findConfiguredDevice);
        findThread.start();
    }

    /**
     * Shows the search spinner, runs cameraSearch with lastAddedUID on a background thread, then
     * hands the result to the findConnectedDevice Runnable field on yet another thread.
     */
    private void findConnectedDevice() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
                loading.setTitle("Searching For Cameras...");
                loading.setMessage("Please wait.");
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();
            }
        });

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The Runnable field of the same name is started only after devices has been
                // replaced, so it always reads this search's result.
                devices = application.cameraSearch(true, lastAddedUID);
                Thread thread = new Thread(findConnectedDevice);
                thread.start();
            }
        });
        thread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the shared template layout with this screen's layout and title, before the views
        // below are looked up.
        setupTemplateLayout(R.layout.v2_indoor_step7, "Name Your Guardzilla", false, "help");
        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        // Falls back to an empty string when no earlier pass stored a UID.
        lastAddedUID = application.signupPrefs.getString("add_camera_uid", "");
        txtDeviceName = (EditText) findViewById(R.id.txtDeviceName);
        txtDevicePasscode = (EditText) findViewById(R.id.txtDevicePasscode);
        lblDeviceUID = (TextView) findViewById(R.id.lblDeviceUID);
        btnHelp = (TextView) findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                if (application.getCamera() != null)
                    application.getCamera().unregisterIOTCListener(activity);

                startActivity(i);
                finish();
            }
        });
        btnHelp.setVisibility(View.INVISIBLE);

        // The hidden field supplies a fixed passcode, which is checked, encrypted and stored like
        // typed input.
        txtDevicePasscode.setText("admin");
        txtDevicePasscode.setVisibility(View.GONE);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three values are trimmed before they are checked and saved.
                String name = txtDeviceName.getText().toString().trim();
                String uid = lblDeviceUID.getText().toString().trim();
                String pass = txtDevicePasscode.getText().toString().trim();

                // The checks run in order. An empty name gives the first toast. An ID of any
                // length other than 20, such as the empty label left after a failed search, gives
                // the second. Only a passing input touches the database.
                if (name.length() == 0 || pass.length() == 0) {
                    Toast.makeText(application.context, "All fields are required!", Toast.LENGTH_SHORT).show();
                } else if (uid.length() != 20) {
                    Toast.makeText(application.context, "Could not locate the Camera Device ID!", Toast.LENGTH_SHORT).show();
                } else {
                    datasource = new DeviceDataSource(activity);
                    datasource.open();
                    // Lookup uses the stored UserID, or 0 if none is saved. The earlier record is
                    // deleted only when lastAddedUID is non-empty and differs from the chosen UID;
                    // choosing the same camera again updates its record below.
                    device = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
                    //Delete Guardzilla in DB if they are trying to overwrite it
                    if (lastAddedUID.length() != 0 && !uid.equals(lastAddedUID)) {
                        Device oldDevice = datasource.getDeviceByUID(lastAddedUID, application.signupPrefs.getInt("UserID", 0));
                        if (oldDevice != null) {
                            datasource.deleteDevice(oldDevice);
                        }
                    }

                    // add_camera_uid is read back as lastAddedUID the next time this screen opens.
                    SharedPreferences.Editor edit = application.signupPrefs.edit();
                    edit.putString("add_camera_uid", uid);
                    edit.putString("device_name", name);
                    edit.putString("device_uid", uid);
                    edit.putString("device_pass", pass);
                    edit.commit();

                    // Records the chosen UID as LAST_UID in the alarm settings.
                    application.getAlarmSettings().edit();
                    application.getAlarmSettings().putString("LAST_UID", uid);
                    application.getAlarmSettings().commit();

                    // The password is stored as Base64 text of the RestHandler.encryptPostData
                    // output. If createDevice returns null, only a toast appears and the Wi-Fi
                    // scan is not started.
                    if (device == null) {
                        device = datasource.createDevice(uid, name, Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT), 2, application.signupPrefs.getInt("UserID", 0), 0, "", "");
                        if (device == null) {
                            Toast.makeText(activity, "Error adding the Camera!", Toast.LENGTH_SHORT).show();
                        } else {
                            getLocalWifiList();
                        }
                    } else {
                        // An existing record keeps its other fields; only the name and the
                        // encrypted password are replaced.
                        device.setName(name);
                        device.setPassword(Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));
                        datasource.updateDevice(device);
                        getLocalWifiList();
                    }
                    // The data source is closed here, but the device field keeps the record for
                    // the later connect and search steps.
                    datasource.close();
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns to step 6 and unregisters the listener so this finishing activity
                // gets no more callbacks.
                Intent i = new Intent(getApplicationContext(), IndoorStep6.class);
                if (application.getCamera() != null)
                    application.getCamera().unregisterIOTCListener(activity);

                startActivity(i);
                finish();
            }
        });

        searchRetry = 0;
        findConnectedDevice();
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the on-screen back button.
        btnBack.performClick();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A dialog still showing when the activity is destroyed is dismissed and dropped.
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    /**
     * Only result codes 2, 5, 6 and 8 are acted on, and UI work is posted through runOnUiThread.
     * Code 2 is the connection result the Wi-Fi setup and permission flows wait for.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        boolean okToContinue;
        switch (resultCode) {
            case 2:
                if (checkpermissions) {
                    okToContinue = false;
                    // The permission query uses the stored UserID and the UID currently shown in
                    // the label. A null reply takes the internet-error branch.
                    JSONObject result = RestHandler.getCameraAuthorized(application.signupPrefs.getInt("UserID", 0), lblDeviceUID.getText().toString().trim());
                    if (result != null) {
                        try {
                            // A false value shows the not-authorized dialog. Its button opens a
                            // support page in the browser and restarts the flow at step 1.
                            okToContinue = result.getBoolean("HasCameraPermission");
                            if (!okToContinue) {

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loading != null) {
                                            loading.dismiss();
                                            loading = null;
                                        }
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                                        alertDialog.setTitle(getString(R.string.not_authorized))
                                                .setMessage(getString(R.string.not_authorized_msg))
                                                .setCancelable(true)
                                                .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                        Intent actionView = new Intent(Intent.ACTION_VIEW);
                                                        actionView.setData(Uri.parse("https://www.vendor.example/support"));
                                                        startActivity(actionView);
                                                        if (application.getCamera() != null)
                                                            application.getCamera().unregisterIOTCListener(activity);

                                                        Intent i = new Intent(getApplicationContext(), IndoorStep1.class);
                                                        startActivity(i);
                                                        finish();
                                                    }
                                                })
                                                .show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // If the reply lacks the boolean, okToContinue stays false, so the
                            // camera is disconnected and its record deleted below without any
                            // dialog.
                            e.printStackTrace();
                        }
                    } else {
                        okToContinue = false;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loading != null) {
                                    loading.dismiss();
                                    loading = null;
                                }
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                                alertDialog.setTitle("Error!")
                                        .setMessage("An error occurred.  Please check your internet connection and try again.")
                                        .setCancelable(true)
                                        .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                    // Permission granted: the dialog closes, the listener is unregistered and the
                    // final step opens.
                    if (okToContinue) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loading != null) {
                                    loading.dismiss();
                                    loading = null;
                                }

                                    if (application.getCamera() != null)
                                        application.getCamera().unregisterIOTCListener(activity);

                                    Intent i = new Intent(getApplicationContext(), IndoorFinalStep.class);
                                    startActivity(i);
                                    finish();
                                }
                        });
                    } else {
                        // Reached for every refused or failed check. In session mode 2, an 8-byte
                        // zeroed control message is sent and the code waits 2 seconds before
                        // disconnecting. Then the record for the shown UID is deleted.
                        if(application.getCamera().getSessionMode() == 2) {
                            application.getCamera().sendIOCtrl(0, 262165, new byte[8]);
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        application.disconnectCamera();
                        DeviceDataSource source = new DeviceDataSource(application);
                        source.open();
                        Device device = source.getDeviceByUID(lblDeviceUID.getText().toString().trim(), application.signupPrefs.getInt("UserID", 0));
                        if(device != null)
                            source.deleteDevice(device);
                        source.close();
                    }
                } else {
                    // First code-2 result after the Wi-Fi scan. It stops and joins any earlier
                    // search thread, then sends the Wi-Fi settings and starts the progress bar.
                    // After a 500 ms pause it disconnects and uninitialises the camera module,
                    // then starts the LAN search loop.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The flag makes an earlier search thread skip its work before the
                                // join. waitUpdate clears it again when the new ticker starts.
                                stopThreads = true;
                                if (searchThread != null) {
                                    searchThread.join();
                                    searchThread = null;
                                }
                                doWifiSetup();

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                                }

                                application.disconnectCamera();
                                application.uninitCamera();

                                findConfiguredCamera();

                            } catch (InterruptedException e) {
                                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                            }
                        }
                    });
                }
                break;

            // The code logs code 5 as a wrong password and shows a dialog. Codes 6 and 8 are
            // logged as timeouts, 6 also closes the progress dialog, and any other code is ignored.
            case 5:
                // Logs the failure, then shows a dismissable dialog after closing any progress
                // dialog.
                Guardzilla.appendLog("Incorrect Password for camera", activity.getClass().getSimpleName());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loading != null) {
                            loading.dismiss();
                            loading = null;
                        }

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                        alertDialog.setTitle(getText(R.string.invalid_password))
                                .setMessage(getText(R.string.invalid_password_msg))
                                .setCancelable(true)
                                .setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });
                break;
            case 6:
                // Logs the timeout, closes any progress dialog and shows a toast.
                Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loading != null) {
                            loading.dismiss();
                            loading = null;
                        }
                        Toast.makeText(application.context, "Connection timed out", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case 8:
                // This code is logged only; no dialog or navigation follows.
                Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());
                break;
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {

    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }


    /**
     * Shows a scanning spinner, turns Wi-Fi on if it is off, registers a fresh WifiReceiver for
     * scan results and requests a scan.
     */
    private void getLocalWifiList() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
                loading.setTitle("Scanning WiFi Networks...");
                loading.setMessage("Please wait.");
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();
            }
        });

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        // Each call registers a new receiver, and it unregisters itself on its first delivery, so
        // it handles a single scan.
        receiverWifi = new WifiReceiver();
        registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if(!wifiManager.startScan()) {
            // The scan did not start, so no broadcast will come; use the last cached results.
            receiverWifi.onReceive(getApplicationContext(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    /**
     * Picks the scan entry whose SSID equals the saved network_ssid and converts its capabilities
     * string into the enc_level sent to the camera. Then it connects with checkpermissions false.
     */
    class WifiReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            // Unregistering first limits the receiver to one delivery. The direct call made when
            // startScan fails also relies on it having been registered.
            unregisterReceiver(this);

            byte security;
            byte enc_level;
            byte enc_type;

            // The loop reads this scan result list through the shared wifiManager.
            List<ScanResult> scanResults = wifiManager.getScanResults();

            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult scan = scanResults.get(i);

                // Entries named with either skipped prefix are ignored, compared
                // case-insensitively in the default locale.
                if (scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla-".toUpperCase(Locale.getDefault())))
                    continue;

                if (scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla_".toUpperCase(Locale.getDefault())))
                    continue;

                // Frequency is in MHz, so any entry above 5000, such as a 5 GHz channel, is
                // skipped.
                if (scan.frequency > 5000)
                    continue;

                // selectedWifi is overwritten on each match, so when several entries share the
                // SSID, the last one in the list wins.
                if(scan.SSID.equals(application.signupPrefs.getString("network_ssid", ""))){
                    selectedWifi = new WifiNetwork();
                    selectedWifi.SSID = scan.SSID;
                    String capabilities = scanResults.get(i).capabilities;

                    // CCMP is checked before TKIP, so a mixed string such as
                    // "[WPA2-PSK-TKIP+CCMP]" gives security 3.
                    if (capabilities.contains("CCMP")) {
                        security = 3;
                    } else if (capabilities.contains("TKIP")) {
                        security = 2;
                    } else if (capabilities.contains("WEP")) {
                        security = 1;
                    } else {
                        security = 0;  //None
                    }

                    // Combined with the checks below: "[WPA2-PSK-CCMP][ESS]" gives security 3 and
                    // enc_type 3, so enc_level 6, WPA2-AES. A WEP entry forces enc_type 0 and
                    // gives level 2. An open entry gives level 1.
                    if (security == 1) {
                        enc_type = 0;
                    } else if (capabilities.contains("WPA2")) {
                        enc_type = 3;
                    } else if (capabilities.contains("WPA")) {
                        enc_type = 2;
                    } else {
                        enc_type = 0;
                    }

                    // A combination not listed below keeps enc_level 0 and leaves network_type
                    // unset, as with a string that contains WPA but none of CCMP, TKIP or WEP.
                    enc_level = 0;
                    if (security == 0 && enc_type == 0) {
                        enc_level = 1;
                        selectedWifi.network_type = "None";
                    } else if (security == 1 && enc_type == 0) {
                        enc_level = 2;
                        selectedWifi.network_type = "WEP";
                    } else if (security == 2 && enc_type == 2) {
                        enc_level = 3;
                        selectedWifi.network_type = "WPA-TKIP";
                    } else if (security == 3 && enc_type == 2) {
                        enc_level = 4;
                        selectedWifi.network_type = "WPA-AES";
                    } else if (security == 2 && enc_type == 3) {
                        enc_level = 5;
                        selectedWifi.network_type = "WPA2-TKIP";
                    } else if (security == 3 && enc_type == 3) {
                        enc_level = 6;
                        selectedWifi.network_type = "WPA2-AES";
                    }
                    selectedWifi.enc_level = enc_level;
                }
            }

            // Runs only when selectedWifi is still null. The saved SSID is then assumed to be
            // WPA2-AES at level 6. selectedWifi is not cleared before the loop, so a value from an
            // earlier scan on this screen stays when nothing matches.
            if(selectedWifi == null) {
                selectedWifi = new WifiNetwork();
                selectedWifi.SSID = application.signupPrefs.getString("network_ssid", "");
                selectedWifi.network_type = "WPA2-AES";
                selectedWifi.enc_level = 6;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The scanning dialog is reused with new text if it is still open; otherwise a
                    // new one is shown.
                    if(loading != null){
                        loading.setTitle("Configuring Camera...");
                        loading.setMessage("Please wait...");
                    }
                    else {
                        loading = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
                        loading.setTitle("Configuring Camera...");
                        loading.setMessage("Please wait...");
                        loading.setCancelable(false);
                        loading.setIndeterminate(true);
                        loading.show();
                    }

                    // Cleared before connecting, so the next code-2 result sends the Wi-Fi
                    // settings instead of running the permission check.
                    checkpermissions = false;
                    application.connectCamera(device, activity);
                }
            });
        }
    }

    /**
     * Sends the saved network's SSID and password with selectedWifi's enc_level to the camera, and
     * shows a horizontal progress bar whose ticker decides where to go if it fills. It runs on the
     * UI thread from receiveChannelInfo.
     */
    private void doWifiSetup(){
        // The SSID comes from preferences, not from selectedWifi, so the default built for an
        // unmatched scan sends the same name.
        String ssid = application.signupPrefs.getString("network_ssid", "");
        int enc_level = selectedWifi.enc_level;
        String pass = application.signupPrefs.getString("network_pass", "");
        // Level 1 is the open-network case, so an empty password is sent whatever was saved.
        if(enc_level == 1)
            pass = "";

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity gets no bar and no ticker, but the command below is still
                // sent.
                if (!activity.isFinishing()) {
                    if (loading != null) {
                        loading.dismiss();
                        loading = null;
                    }

                    loading = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
                    loading.setTitle("Guardzilla is connecting to your home network...");
                    loading.setMessage("Once connected the camera LED will change to solid green.");
                    loading.setCancelable(false);
                    loading.setIndeterminate(false);
                    loading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    loading.show();
                    // The maximum is set after show(), and progress starts at 0 out of 200.
                    loading.setMax(maxProgress);
                    loading.setProgress(0);
                    // This thread runs waitUpdate, which clears stopThreads and starts the ticker
                    // it stores in the waitThread field.
                    Thread waitThread = new Thread(waitUpdate);
                    waitThread.start();
                }
            }
        });

        // String.getBytes uses the platform default charset. The third byte is sent as 0 and the
        // fourth is the enc_level computed from the scan.
        application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ,
                AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), pass.getBytes(), (byte) 0, (byte) enc_level));

        Guardzilla.appendLog("Sent the Wifi configuration command");
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
        }
    }

    /**
     * Clears stopThreads and starts the ticker thread that advances the bar one step every 500 ms.
     * If the bar fills, the ticker stops the search loop and decides the next screen.
     */
    private final Runnable waitUpdate = new Runnable() {
        @Override
        public void run() {
            stopThreads = false;
            waitThread = new Thread(new Runnable() {

                public void run() {
                    // 200 steps of 500 ms each gives about 100 seconds before the bar is full. The
                    // loop returns early, without navigating, as soon as stopThreads is set
                    // elsewhere or the dialog is gone.
                    while (true) {
                        ProgressDialog bar = loading;
                        if (stopThreads || bar == null)
                            return;
                        if (bar.getProgress() >= maxProgress)
                            break;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loading != null)
                                    loading.setProgress(loading.getProgress() + 1);
                            }
                        });
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                        }
                    }

                    // Reached only when the bar is full. The flag makes the search thread skip any
                    // further pass, and the join waits for the current pass to end, so cameraFound
                    // is final before it is read.
                    stopThreads = true;
                    try {

                        if (searchThread != null) {
                            searchThread.join();
                            searchThread = null;
                        }
                    } catch (InterruptedException e) {
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loading != null) {
                                loading.dismiss();
                                loading = null;
                            }
                            Intent i;

                            // Found: retry_add_camera is removed from the alarm settings and the
                            // final step opens with the source, package and class extras. Not
                            // found: the error screen opens.
                            if(cameraFound) {
                                application.getAlarmSettings().edit();
                                application.getAlarmSettings().remove("retry_add_camera");
                                application.getAlarmSettings().commit();
                                i = new Intent(getApplicationContext(), IndoorFinalStep.class);
                                i.putExtra("source", "180");
                                i.putExtra("package", packageName);
                                i.putExtra("class", className);
                            }else {
                                i = new Intent(getApplicationContext(), IndoorError.class);
                            }

                            // The listener is unregistered before navigating, and this activity
                            // then finishes.
                            if (application.getCamera() != null)
                                application.getCamera().unregisterIOTCListener(activity);

                            startActivity(i);
                            finish();
                        }
                    });
                }
            });

            waitThread.start();
        }
    };
}
