/*
 * Lets the user name a newly found camera, saves it, then sends the home Wi-Fi settings to the
 * camera and waits for it to reappear on the LAN. On start, a LAN search fills lblDeviceUID. Next
 * saves the device and preferences, scans Wi-Fi to pick the encryption level for the saved
 * network_ssid, and connects to the camera with checkpermissions false. That first connection
 * callback sends the Wi-Fi request through doWifiSetup, starts the timed progress thread
 * waitUpdate, drops the camera session and starts findConfiguredDevice, which searches again until
 * the UID shows up. A hit reconnects with checkpermissions true, so the next callback checks
 * server-side permission and then either moves on or deletes the record; stopThreads, waitThread,
 * searchThread, loading and cameraFound are shared across these threads.
 */
package com.selvolin.guardzilla2.addcamera.gz180;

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
 * Registered as the camera listener through application.connectCamera(device, activity); only
 * receiveChannelInfo acts on callbacks, and the other listener methods are empty.
 */
public class IndoorStep7 extends BaseActivity implements IRegisterIOTCListener {
    /**
     * Self reference so anonymous runnables and listeners can pass the activity where an inner
     * this would be the anonymous object itself.
     */
    private final IndoorStep7 activity = this;
    /**
     * Result of the latest LAN search. Background threads write it and the UI thread reads it,
     * first to fill the UID picker and later to spot the configured camera.
     */
    private List<LanDevice> devices = null;
    /**
     * Counts repeated first-phase searches; with the cap of 3 in findConnectedDevice, the search
     * runs at most four times before the no-camera toast.
     */
    private int searchRetry = 0;
    private WifiManager wifiManager;
    private WifiReceiver receiverWifi;
    /**
     * Picks the branch receiveChannelInfo takes on a connection. False right after the Wi-Fi scan
     * means send the Wi-Fi settings; true after the camera is found again means check the user's
     * permission.
     */
    private boolean checkpermissions = false;
    private TextView btnHelp;
    private View btnNext;
    private View btnBack;
    private EditText txtDeviceName;
    private EditText txtDevicePasscode;
    private TextView lblDeviceUID;
    /**
     * The single progress dialog on screen. Each step dismisses and nulls it before replacing it,
     * and the waitUpdate loop stops once it becomes null.
     */
    private ProgressDialog loading;
    /**
     * UID saved by an earlier pass through this step, read from signupPrefs and empty when none.
     * It is passed to the first search and used to delete a stale record when the user picks
     * another UID.
     */
    private String lastAddedUID;
    /**
     * Progress ticks for the Wi-Fi wait; waitUpdate adds one every 500 ms, so a full bar takes
     * about 200 × 0.5 = 100 seconds.
     */
    private final int maxProgress = 200;
    /**
     * Shared stop signal for waitThread and searchThread, set true to end a loop or skip a search.
     * waitUpdate clears it, and so does findConfiguredDevice after it has stopped the progress
     * thread.
     */
    private boolean stopThreads = false;
    private Thread waitThread = null;
    private Thread searchThread = null;
    private Device device;
    private DeviceDataSource datasource;
    /**
     * Set by the configured-camera search and read by waitUpdate when the bar fills, to choose the
     * final step over the error screen.
     */
    private boolean cameraFound = false;
    /**
     * retryCount counts configured-camera searches that missed. searchDelay is the sleep in
     * seconds before the next search: 45 before the first and 5 after each miss.
     */
    private int retryCount = 0;
    private int searchDelay = 45;
    private boolean reconnect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_gz180_step7, "Name Your Guardzilla", false, "help");

        //Grab references to the navigation buttons for later use
        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        lastAddedUID = application.signupPrefs.getString("add_camera_uid", "");
        txtDeviceName = (EditText) findViewById(R.id.txtDeviceName);
        txtDevicePasscode = (EditText) findViewById(R.id.txtDevicePasscode);
        lblDeviceUID = (TextView) findViewById(R.id.lblDeviceUID);

        //Grab a reference to the help button and setup the click handler
        btnHelp = (TextView) findViewById(R.id.btnHelp);
        // Leaving for help unregisters the listener first, so later camera callbacks don't reach
        // this finished activity.
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                if (application.getCamera() != null) {
                    //Cleanup the camera instance here
                    application.getCamera().unregisterIOTCListener(activity);
                }
                startActivity(i);
                finish();
            }
        });
        btnHelp.setVisibility(View.INVISIBLE);

        //Setup any local variables and defaults
        txtDevicePasscode.setText("admin");  //Supply the default passcode automatically
        txtDevicePasscode.setVisibility(View.GONE);  //The passcode is not user selectable

        //Setup the navigation button handlers
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The UID comes from the label filled by the LAN search or the popup pick, not
                // from typing.
                String name = txtDeviceName.getText().toString().trim();
                String uid = lblDeviceUID.getText().toString().trim();
                String pass = txtDevicePasscode.getText().toString().trim();

                // An empty name fails first. The passcode is preset to admin, so it fails only if
                // that text is cleared. A UID is accepted only when it has exactly 20 characters,
                // so a label still blank after a failed search stops here.
                if (name.length() == 0 || pass.length() == 0) {
                    Toast.makeText(application.context, "All fields are required!", Toast.LENGTH_SHORT).show();
                } else if (uid.length() != 20) {
                    Toast.makeText(application.context, "Could not locate the Camera Device ID!", Toast.LENGTH_SHORT).show();
                } else {
                    //Open the Database
                    datasource = new DeviceDataSource(activity);
                    datasource.open();

                    //Look up the device, inserting it into the database if missing
                    device = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
                    // If the user earlier added a different UID in this flow, that record is
                    // removed, so only the camera chosen now stays stored for this UserID.
                    if (lastAddedUID.length() != 0 && !uid.equals(lastAddedUID)) {
                        Device oldDevice = datasource.getDeviceByUID(lastAddedUID, application.signupPrefs.getInt("UserID", 0));
                        if (oldDevice != null) {
                            datasource.deleteDevice(oldDevice);
                        }
                    }
                    // Stores the chosen name, UID and passcode for later steps; commit writes them
                    // synchronously before the scan begins.
                    SharedPreferences.Editor edit = application.signupPrefs.edit();
                    edit.putString("add_camera_uid", uid);
                    edit.putString("device_name", name);
                    edit.putString("device_uid", uid);
                    edit.putString("device_pass", pass);
                    edit.commit();
                    // Records the UID as LAST_UID in the alarm settings through their edit, put,
                    // commit sequence.
                    application.getAlarmSettings().edit();
                    application.getAlarmSettings().putString("LAST_UID", uid);
                    application.getAlarmSettings().commit();
                    // A new UID creates a record with the passcode encrypted by RestHandler and
                    // Base64 encoded; a null result means the insert failed, and the flow stops on
                    // a toast. A known UID updates name and password in place. Both success paths
                    // start the Wi-Fi scan, which continues asynchronously after the database
                    // closes.
                    if (device == null) {
                        device = datasource.createDevice(uid, name, Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT), 5, application.signupPrefs.getInt("UserID", 0), 0, "", "");
                        if (device == null) {
                            Toast.makeText(activity, "Error adding the Camera!", Toast.LENGTH_SHORT).show();
                        } else {
                            getLocalWifiList();
                        }
                    } else {
                        device.setName(name);
                        device.setPassword(Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));
                        datasource.updateDevice(device);
                        getLocalWifiList();
                    }

                    //Close the database
                    datasource.close();
                }
            }
        });
        // Returns to step 6 after unregistering the camera listener.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Move to the IndoorStep6 activity
                Intent i = new Intent(getApplicationContext(), IndoorStep6.class);
                if (application.getCamera() != null) {
                    //Cleanup the camera instance here
                    application.getCamera().unregisterIOTCListener(activity);
                }
                startActivity(i);
                finish();
            }
        });

        //Start the search
        searchRetry = 0;
        // The LAN search starts as soon as the screen is built, so the UID label can fill while
        // the user types a name.
        findConnectedDevice();
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through the same handler, so both paths unregister the
        // listener.
        btnBack.performClick();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Signals both worker loops to stop, then interrupts any sleep or join they are blocked
        // in. Each field is copied to a local first because workers replace or null these fields
        // from other threads.
        stopThreads = true;
        Thread runningWait = waitThread;
        if (runningWait != null) {
            runningWait.interrupt();
        }
        Thread runningSearch = searchThread;
        if (runningSearch != null) {
            runningSearch.interrupt();
        }
        // Dismisses the dialog so it isn't left attached to the destroyed window; later UI
        // runnables check for null before touching it.
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    //region Connection Support Methods
    private void findConnectedDevice() {
        // Shows an indeterminate dialog, then runs the blocking cameraSearch with lastAddedUID on
        // a new thread and hands the result to the findConnectedDevice runnable.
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
        new Thread(new Runnable() {
            @Override
            public void run() {
                devices = application.cameraSearch(true, lastAddedUID);

                // Chains to the runnable of the same name below, which posts the result handling
                // to the UI thread.
                new Thread(findConnectedDevice).start();
            }
        }).start();
    }

    /**
     * Handles a finished first search on the UI thread. No devices retries through
     * findConnectedDevice, one device fills the UID label directly, and several open a popup of
     * UIDs for the user to pick.
     */
    private final Runnable findConnectedDevice = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loading != null) {
                                loading.dismiss();
                                loading = null;
                            }
                            // Each retry calls findConnectedDevice, which shows a fresh dialog.
                            // After the fourth empty search searchRetry is 3, so only a toast
                            // remains and the label stays empty, which makes Next refuse to
                            // continue.
                            if (devices.size() == 0) {
                                if (searchRetry < 3) {
                                    searchRetry++;
                                    findConnectedDevice();
                                } else {
                                    Toast.makeText(application.context, "No Cameras could be located!", Toast.LENGTH_SHORT).show();
                                }
                            } else if (devices.size() == 1) {
                                (lblDeviceUID).setText(devices.get(0).UID);
                            } else {
                                final PopupMenu cameraMenu = new PopupMenu(activity, lblDeviceUID);
                                for (int x = 0; x < devices.size(); x++) {
                                    cameraMenu.getMenu().add(devices.get(x).UID);
                                }
                                // Cancel is a plain menu entry recognised by its title, so
                                // choosing it leaves the label unchanged.
                                cameraMenu.getMenu().add("Cancel");
                                cameraMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        if (!item.getTitle().equals("Cancel")) {
                                            (lblDeviceUID).setText(item.getTitle());
                                        }
                                        return true;
                                    }
                                });
                                cameraMenu.show();
                            }
                        }
                    });
                }
            }).start();
        }
    };
    //endregion

    //region Camera Support Methods
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        // resultCode selects the reaction: 2 proceeds with setup, 5 shows the invalid-password
        // dialog, 6 logs and toasts a timeout, and 8 only logs. UI work is posted with
        // runOnUiThread.
        switch (resultCode) {
            case 2:  //Connected
                // Second connection, made after the camera was found on the LAN again: ask the
                // server whether this UserID may use the UID before finishing.
                if (checkpermissions) {
                    //Verify the user's permissions for this camera
                    JSONObject result = RestHandler.getCameraAuthorized(application.signupPrefs.getInt("UserID", 0), lblDeviceUID.getText().toString().trim());
                    boolean okToContinue = false;
                    if (result != null) {
                        try {
                            // A false HasCameraPermission shows the not-authorized dialog, whose
                            // OK button opens a support page in the browser and restarts the flow
                            // at IndoorStep1. A JSONException leaves okToContinue false with no
                            // dialog.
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
                                        alertDialog
                                                .setTitle(getString(R.string.not_authorized))
                                                .setMessage(getString(R.string.not_authorized_msg))
                                                .setCancelable(true)
                                                .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/support"));
                                                        startActivity(browserIntent);
                                                        if (application.getCamera() != null) {
                                                            //Cleanup the camera instance here
                                                            application.getCamera().unregisterIOTCListener(activity);
                                                        }
                                                        //Move to the IndoorStep1 activity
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
                            e.printStackTrace();
                        }
                    } else {
                        // A null reply, such as when there is no internet, shows an error message
                        // and also counts as not allowed.
                        okToContinue = false;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loading != null) {
                                    loading.dismiss();
                                    loading = null;
                                }
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                                alertDialog
                                        .setTitle("Error!")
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
                    // If allowed, unregister and move to IndoorFinalStep. Any other outcome falls
                    // to the else branch, which tears the camera session down and deletes the
                    // database record, so a refused or failed camera isn't left stored.
                    if (okToContinue) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loading != null) {
                                    loading.dismiss();
                                    loading = null;
                                }
                                if (application.getCamera() != null) {
                                    //Cleanup the camera instance here
                                    application.getCamera().unregisterIOTCListener(activity);
                                }
                                //Move to the Final Step activity
                                Intent i = new Intent(getApplicationContext(), IndoorFinalStep.class);
                                startActivity(i);
                                finish();
                            }
                        });
                    } else {
                        // The control message is sent only for session mode 2, and the 2-second
                        // sleep comes before disconnectCamera closes the session.
                        if (application.getCamera().getSessionMode() == 2) {
                            application.getCamera().sendIOCtrl(0, 0x40015, new byte[8]);
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        application.disconnectCamera();
                        //Remove the Camera from the Database
                        DeviceDataSource source = new DeviceDataSource(application);
                        source.open();
                        // Looks the record up again by the label's UID, so the delete applies to
                        // the UID that was just checked.
                        Device device = source.getDeviceByUID(lblDeviceUID.getText().toString().trim(), application.signupPrefs.getInt("UserID", 0));
                        if (device != null) {
                            source.deleteDevice(device);
                        }
                        source.close();
                    }
                } else {
                    // First connection after the Wi-Fi scan: stop any earlier configured-camera
                    // search, send the Wi-Fi settings, then disconnect and uninit the camera
                    // before searching for it on the home network. The join and sleep run inside
                    // this UI runnable, so the screen waits until they end.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                stopThreads = true;
                                if (searchThread != null){
                                    searchThread.join();
                                    searchThread = null;
                                }
                                // doWifiSetup shows the progress bar and starts waitUpdate before
                                // it sends the request.
                                doWifiSetup();

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                                }

                                //Logout from camera
                                application.disconnectCamera();
                                application.uninitCamera();
                                // Starts findConfiguredDevice, whose first search waits
                                // searchDelay seconds while the camera joins the network.
                                findConfiguredCamera();
                            } catch (InterruptedException e) {
                                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                            }
                        }
                    });
                }
                break;
            case 5:  //Incorrect Password
                Guardzilla.appendLog("Incorrect Password for camera", activity.getClass().getSimpleName());
                // The dialog only dismisses and no retry starts from here; pressing Next again
                // repeats the scan and the connection.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loading != null) {
                            loading.dismiss();
                            loading = null;
                        }
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                        alertDialog
                                .setTitle(getText(R.string.invalid_password))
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
                Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());
                // A timeout closes the dialog and shows a toast; nothing is retried automatically.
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
            // Code 8 is logged with the same text but leaves the dialog and screen as they are.
            case 8:
                Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());
                break;
        }
    }

    /**
     * The remaining listener callbacks are required by IRegisterIOTCListener, but this step
     * ignores frames, I/O control replies and session info.
     */
    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) {
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
    }
    //endregion

    //region WiFi Support Methods
    class WifiReceiver extends BroadcastReceiver {
        /**
         * Turns one scan-results broadcast into selectedWifi, the encryption settings for the
         * saved network_ssid, and then opens the first camera connection.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters at once, so only one broadcast is handled per registration.
            // getLocalWifiList registers before each scan, and it also calls this method directly
            // when no scan starts.
            unregisterReceiver(this);

            //Fetch the scan results
            List<ScanResult> scanResults = wifiManager.getScanResults();

            //Review the scan results
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult scan = scanResults.get(i);

                //Skip Guardzilla & 5Ghz Networks
                if (scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla-".toUpperCase(Locale.getDefault())) || scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla_".toUpperCase(Locale.getDefault())) || scan.frequency > 5000) {
                    continue;
                }
                // Matching is exact on SSID; if several access points share it, the last match in
                // the list decides the settings.
                if (scan.SSID.equals(application.signupPrefs.getString("network_ssid", ""))) {
                    //found it
                    selectedWifi = new WifiNetwork();
                    selectedWifi.SSID = scan.SSID;
                    byte security = 0;
                    byte enc_level = 0;
                    byte enc_type = 0;

                    // security comes from the cipher (CCMP 3, TKIP 2, WEP 1, else 0). enc_type
                    // comes from the protocol (WPA2 3, WPA 2) and is checked only when the network
                    // is not WEP. CCMP is tested first, so a mixed CCMP+TKIP network counts as 3.
                    String capabilities = scanResults.get(i).capabilities;
                    if (capabilities.contains("CCMP")) {
                        security = 3;
                    } else if (capabilities.contains("TKIP")) {
                        security = 2;
                    } else if (capabilities.contains("WEP")) {
                        security = 1;
                    }

                    if (security != 1) {
                        if (capabilities.contains("WPA2")) {
                            enc_type = 3;
                        } else if (capabilities.contains("WPA")) {
                            enc_type = 2;
                        }
                    }
                    selectedWifi.enc_type = enc_type;
                    selectedWifi.security = security;
                    // The pair maps to the enc_level 1–6 sent to the camera. Example:
                    // [WPA2-PSK-CCMP][ESS] gives security 3, enc_type 3, enc_level 6, WPA2-AES,
                    // and [WPA-PSK-TKIP] gives 2, 2, level 3, WPA-TKIP. Pairs not listed keep
                    // enc_level 0 and no network_type.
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

            // When no match has set selectedWifi, assume WPA2-AES at enc_level 6 for the saved
            // SSID. A value left from an earlier scan in this activity is kept instead of this
            // default.
            if (selectedWifi == null) {
                selectedWifi = new WifiNetwork();
                selectedWifi.SSID = application.signupPrefs.getString("network_ssid", "");
                selectedWifi.network_type = "WPA2-AES";
                selectedWifi.enc_level = 6;
            }

            // Reuses the scan dialog when present, then connects with checkpermissions false so
            // receiveChannelInfo takes the Wi-Fi setup branch.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loading != null) {
                        loading.setTitle("Configuring Camera...");
                        loading.setMessage("Please wait...");
                    } else {
                        loading = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
                        loading.setTitle("Configuring Camera...");
                        loading.setMessage("Please wait...");
                        loading.setCancelable(false);
                        loading.setIndeterminate(true);
                        loading.show();
                    }
                    checkpermissions = false;
                    application.connectCamera(device, activity);
                }
            });
        }
    }

    /**
     * Shows the scan dialog, turns Wi-Fi on if needed, and requests a scan whose results broadcast
     * reaches WifiReceiver.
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
        receiverWifi = new WifiReceiver();
        // The receiver is registered before startScan, so a quick results broadcast isn't missed.
        registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if(!wifiManager.startScan()) {
            // The scan did not start, so no broadcast will come; use the last cached results.
            receiverWifi.onReceive(getApplicationContext(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    WifiNetwork selectedWifi = null;

    /**
     * Reads the saved SSID and password, blanks the password for an open network (enc_level 1),
     * and shows the 200-step progress bar and starts waitUpdate. It then sends the SETWIFI request
     * with that SSID, password and enc_level. It needs selectedWifi set by WifiReceiver and an
     * application camera that is still connected.
     */
    private void doWifiSetup() {
        String ssid = application.signupPrefs.getString("network_ssid", "");
        int enc_level = selectedWifi.enc_level;
        String pass = application.signupPrefs.getString("network_pass", "");
        if (enc_level == 1) {
            pass = "";
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped when the activity is finishing, so no dialog or progress thread starts
                // for a closing screen.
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
                    loading.setMax(maxProgress);
                    loading.setProgress(0);
                    new Thread(waitUpdate).start();
                }
            }
        });

        //Set Wifi
        application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), pass.getBytes(), (byte) 0, (byte) enc_level));
        Guardzilla.appendLog("Sent the Wifi configuration command");
        // Both strings were encoded with the platform default charset. The half-second pause comes
        // before the caller disconnects and uninits the camera.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
        }
    }

    /**
     * Clears stopThreads, then a waitThread adds one tick every 500 ms until the bar reaches
     * maxProgress. An early return on stopThreads or a null dialog leaves navigation to others;
     * only a full bar decides between the final step and IndoorError. findConfiguredDevice stops
     * this thread after its first sleep.
     */
    private final Runnable waitUpdate = new Runnable() {
        @Override
        public void run() {
            stopThreads = false;
            waitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        // Reads loading once into a local, since the UI thread may null the field
                        // between checks.
                        ProgressDialog dialog = loading;
                        if (stopThreads || dialog == null) {
                            return;
                        }
                        if (dialog.getProgress() >= maxProgress) {
                            break;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loading != null) {
                                    loading.setProgress(loading.getProgress() + 1);
                                }
                            }
                        });
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                        }
                    }
                    // On a full bar, stop the search thread and wait for it, so cameraFound is
                    // settled before it is read.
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
                            if (activity.isFinishing()) {
                                return;
                            }
                            Intent i;
                            // If found, clear retry_add_camera and open IndoorFinalStep with
                            // source 180 and the help package and class; otherwise open
                            // IndoorError.
                            if (cameraFound) {
                                //Clear the retry flag on success
                                application.getAlarmSettings().edit();
                                application.getAlarmSettings().remove("retry_add_camera");
                                application.getAlarmSettings().commit();
                                i = new Intent(getApplicationContext(), IndoorFinalStep.class);
                                i.putExtra("source", "180");
                                i.putExtra("package", packageName);
                                i.putExtra("class", className);
                            } else {
                                i = new Intent(getApplicationContext(), IndoorError.class);
                            }

                            if (application.getCamera() != null) {
                                application.getCamera().unregisterIOTCListener(activity);
                            }
                            startActivity(i);
                            finish();
                        }
                    });
                }
            });
            waitThread.start();
        }
    };
    //endregion

    //region Camera Find Methods
    private void findConfiguredCamera() {
        // Each call starts a fresh thread that creates searchThread; retries come back here from
        // the UI thread.
        new Thread(findConfiguredDevice).start();
    }

    /**
     * One configured-camera search per run: sleep searchDelay seconds, swap the progress bar for a
     * search dialog, reset the camera library and look for the device's UID on the LAN. A hit
     * reconnects with checkpermissions true; a miss bumps retryCount, sets the delay to 5 and
     * schedules another run. Trace: 45 s, then 5 s before each of three more searches, and the
     * fifth run finds retryCount at 4 and opens IndoorError.
     */
    private final Runnable findConfiguredDevice = new Runnable() {
        @Override
        public void run() {
            searchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If stopThreads is set while retries remain, the run ends without
                        // searching or scheduling another.
                        if (retryCount < 4 && !stopThreads) {
                            Thread.sleep(searchDelay * 1000); //Sleep before executing initial search

                            //Stop the progress thread and show the search dialog
                            if (waitThread != null) {
                                // Only the first run finds waitThread set. It stops the progress
                                // loop, waits for it to end, then clears stopThreads again so this
                                // search keeps going.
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

                            // Reinitialises the camera library before each search, since
                            // receiveChannelInfo uninit it after sending the Wi-Fi settings.
                            application.uninitCamera();
                            application.initCamera();

                            //Search for information on the Configured Camera
                            devices = application.cameraSearch(true);

                            // Compares every found UID with the stored device; an empty result
                            // counts as not found.
                            cameraFound = false;
                            if (devices.size() != 0) {
                                for (int i = 0; i < devices.size(); i++) {
                                    LanDevice dev = devices.get(i);
                                    if (dev.UID.equals(device.getUID())) {
                                        cameraFound = true;
                                        break;
                                    }
                                }
                            } else {
                                cameraFound = false;
                            }
                            if (cameraFound) {
                                // stopThreads halts a waitThread that may still be running. The UI
                                // thread then connects with checkpermissions true, so
                                // receiveChannelInfo checks permission.
                                stopThreads = true;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkpermissions = true;
                                        application.connectCamera(device, activity);
                                    }
                                });
                            } else {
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
                            //cancel and exit
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loading != null) {
                                        loading.dismiss();
                                        loading = null;
                                    }
                                    Intent i = new Intent(getApplicationContext(), IndoorError.class);
                                    if (application.getCamera() != null) {
                                        application.getCamera().unregisterIOTCListener(activity);
                                    }
                                    startActivity(i);
                                    finish();
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        // An interrupt, for example from onDestroy, ends this run without
                        // scheduling another.
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                    }
                }
            });
            searchThread.start();
        }
    };
    //endregion

}
