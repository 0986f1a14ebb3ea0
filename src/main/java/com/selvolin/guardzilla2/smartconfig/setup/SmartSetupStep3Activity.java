/*
 * Guides the user through naming a newly found camera and attaching it to the app. Indoor cameras
 * are found by joining an open camera access point and then searching the LAN. For other cameras,
 * Cooee broadcasts the home network's credentials while the LAN search runs. The Next button saves
 * the entered values, creates or updates the device record and connects. The camera library's
 * channel status callback then closes the progress dialog and picks the next screen. The broadcast
 * thread, its 180-second timer and the search thread coordinate through the shared flags
 * mConfigRunning and mStopConfig, and every stage replaces the single loading dialog.
 */
package com.selvolin.guardzilla2.smartconfig.setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.broadcom.cooee.Cooee;
import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.settings.WifiListAdapter;
import com.selvolin.guardzilla2.settings.WifiNetwork;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as the camera listener through connectCamera and removed in redirect and the back
 * button. Of the listener callbacks, only receiveChannelInfo does anything; the frame, session and
 * IO control callbacks are empty.
 */
public class SmartSetupStep3Activity extends BaseActivity implements IRegisterIOTCListener {
    private View btnBack;
    private View btnNext;
    private View btnHelp;
    /**
     * Anonymous runnables and listeners use this reference as their Context and as the listener
     * handed to the camera code.
     */
    private SmartSetupStep3Activity activity = this;
    private EditText txtDeviceName;
    private EditText txtDevicePasscode;
    private TextView lblDeviceUID;
    /**
     * Replaced on the search thread with each cameraSearch result, then read on the UI thread once
     * the search ends; null until the first search starts.
     */
    private List<LanDevice> devices = null;
    /**
     * Counts search passes against max_retry; it is a field, so it starts at 0 when the activity
     * is created.
     */
    private int searchRetry = 0;
    /**
     * Taken from the "retry" intent extra; when no camera is found it picks the retry screen
     * instead of the failed screen.
     */
    private boolean isRetry = false;
    /**
     * True while the credential broadcast is meant to run; it doubles the search pass limit and
     * keeps the 180-second timer looping.
     */
    private boolean mConfigRunning = false;
    /**
     * Setting this true ends the send loop in configRunnable; runSmartConfig clears it before each
     * new broadcast thread.
     */
    boolean mStopConfig = false;
    private DeviceDataSource datasource;
    private Device device;
    /**
     * Filled from the signup preferences in runSmartConfig and sent on every Cooee.send call.
     */
    public String smartSSID = "";
    public String smartPassword = "";
    /**
     * "first" hides the passcode field (fixed to "admin") and filters out cameras already in
     * ActiveDevicesList during an outdoor search.
     */
    private String setup_path;
    private String camera_type;
    /**
     * The single progress dialog shared by every stage; each UI runnable dismisses it and sets it
     * to null before showing another or moving on, so no dialog is left orphaned.
     */
    private ProgressDialog loading;

    /**
     * Shows the search dialog on the UI thread, then starts lanSearch on a new thread (which
     * starts one more). The old dialog is dismissed first because on the indoor path scanWifi has
     * already shown one when updateWifiInfo calls this.
     */
    private void runSearch() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loading != null) {
                    loading.dismiss();
                    loading = null;
                }
                loading = new ProgressDialog(activity);
                loading.setTitle(getText(R.string.searching_for_camera));
                loading.setMessage(getText(R.string.please_wait));
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();
            }
        });
        new Thread(this.lanSearch).start();
    }

    /**
     * Reads the setup choices, binds the views, restores values left by the help button, wires the
     * buttons, then starts either the access point scan or the broadcast plus search.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setup_path = this.application.signupPrefs.getString("setup_path", "");
        // With no stored value the camera is treated as indoor, which selects the access point
        // scan below.
        this.camera_type = this.application.signupPrefs.getString("camera_type", "indoor");

        this.setupTemplateLayout(R.layout.v2_smart_setup_step3, "Name Your Guardzilla", false, "help");

        this.btnNext = findViewById(R.id.btnNext);
        this.btnBack = findViewById(R.id.btnBack);

        ImageView imgCamera = (ImageView) this.findViewById(R.id.imgCamera);
        if (camera_type.equals("outdoor")) {
            imgCamera.setImageDrawable(getResources().getDrawable(R.drawable.ioc_front));
        }

        this.txtDeviceName = (EditText) this.findViewById(R.id.txtDeviceName);
        this.txtDevicePasscode = (EditText) this.findViewById(R.id.txtDevicePasscode);
        this.lblDeviceUID = (TextView) this.findViewById(R.id.lblDeviceUID);

        // The step5_* keys are written by the help button just before it leaves and removed by
        // Next on success, so returning from help brings the typed name and the found UID back.
        // The passcode set here is replaced a few lines below by "admin" or device_pass.
        if (this.application.signupPrefs.contains("step5_name")) {
            this.txtDeviceName.setText(this.application.signupPrefs.getString("step5_name", ""));
            this.txtDevicePasscode.setText(this.application.signupPrefs.getString("step5_pass", ""));
            this.lblDeviceUID.setText(this.application.signupPrefs.getString("step5_uid", ""));
        }

        if (getIntent().hasExtra("retry")) {
            this.isRetry = getIntent().getBooleanExtra("retry", false);
        }

        this.btnHelp = this.findViewById(R.id.btnHelp);
        // Saves the current name, UID and passcode under step5_* and finishes, so a later start of
        // this step can refill the form from them.
        this.btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //launch the help activity
                String name = txtDeviceName.getText().toString().trim();
                String uid = lblDeviceUID.getText().toString().trim();
                String pass = txtDevicePasscode.getText().toString().trim();

                //store the values in the signup shared preferences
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

        // On the first setup path the passcode is fixed and hidden, so Next's non-empty check
        // always passes for it.
        if (setup_path.equals("first")) {
            this.txtDevicePasscode.setText("admin");
            this.txtDevicePasscode.setVisibility(View.GONE);
        } else {
            this.txtDevicePasscode.setText(this.application.signupPrefs.getString("device_pass", ""));
            this.txtDevicePasscode.setVisibility(View.VISIBLE);
        }
        // Validates the form, saves it, then creates or updates the device record and starts a
        // connection on a background thread. The progress dialog stays up until receiveChannelInfo
        // or a failure path dismisses it.
        this.btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String name = txtDeviceName.getText().toString().trim();
                final String uid = lblDeviceUID.getText().toString().trim();
                final String pass = txtDevicePasscode.getText().toString().trim();

                // Example: name "Kitchen" with an empty label fails the UID check, because length
                // 0 is not 20; a label filled from the search with a 20-character UID passes.
                if (name.length() == 0 || pass.length() == 0) {
                    Toast.makeText(activity, "All fields are required!", Toast.LENGTH_SHORT).show();
                } else if (uid.length() != 20) {
                    Toast.makeText(activity, "Could not locate the Camera Device ID!", Toast.LENGTH_SHORT).show();
                } else {

                    //store the values in the signup shared preferences
                    SharedPreferences.Editor edit = application.signupPrefs.edit();
                    // device_* keys are the values later steps read; the step5_* copies are
                    // removed so they can no longer refill the form.
                    edit.putString("device_name", name);
                    edit.putString("device_uid", uid);
                    edit.putString("device_pass", pass);
                    edit.remove("step5_name");
                    edit.remove("step5_pass");
                    edit.remove("step5_uid");
                    edit.commit();

                    //remember the last uid in the alarm settings
                    application.getAlarmSettings().edit();
                    // Stores this UID as LAST_UID in the alarm settings, then commits.
                    application.getAlarmSettings().putString("LAST_UID", uid);
                    application.getAlarmSettings().commit();

                    Guardzilla.appendLog("The Guardzilla device information has been entered, moving on to configuring the device.");

                    //have to update the user interface
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            loading = new ProgressDialog(activity);
                            loading.setTitle(getText(R.string.updating_camera));
                            loading.setMessage(getText(R.string.please_wait));
                            loading.setCancelable(false);
                            loading.setIndeterminate(true);
                            loading.show();
                        }
                    });

                    //kick off a new thread to connect back to the camera and update the password
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Guardzilla.appendLog(String.format("In the connection thread for camera uid [%s]", uid), activity.getClass().getSimpleName());

                            //open our datasource
                            datasource = new DeviceDataSource(activity);
                            datasource.open();

                            //retrieve a local object of the device from the database
                            device = datasource.getDeviceByUID(uid, 0);

                            //if the device was NOT found
                            if (device == null) {
                                Guardzilla.appendLog(String.format("Device record NOT found for uid [%s]", uid), activity.getClass().getSimpleName());

                                //determine the device type based on the camera_type of the guardzilla
                                int device_type;
                                // Indoor maps to type 1; any other camera_type maps to type 3. The
                                // same rule is repeated in the update branch.
                                if (application.signupPrefs.getString("camera_type", "indoor").equals("indoor")) {
                                    device_type = 1;
                                } else {
                                    device_type = 3;
                                }

                                //the device doesnt already exist so lets try and create it
                                device = datasource.createDevice(uid, name, Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT), device_type, 0, 0, "", "");

                                //if we were not successful
                                if (device == null) {
                                    // On failure no connection is attempted; the dialog is closed
                                    // and a toast shown, leaving the user free to press Next
                                    // again.
                                    Guardzilla.appendLog(String.format("Failed to create the device record for uid [%s]", uid), activity.getClass().getSimpleName());
                                    final String error_txt = "Error adding the Camera!";
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (loading != null) {
                                                loading.dismiss();
                                                loading = null;
                                            }
                                            Toast.makeText(activity, error_txt, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    Guardzilla.appendLog(String.format("Created the device record for uid [%s]", uid), activity.getClass().getSimpleName());
                                    Guardzilla.appendLog(String.format("Created camera [%s] with name [%s]", uid, name), activity.getClass().getSimpleName());

                                    //the device was successfully created so lets try and connect to it
                                    application.uninitCamera();
                                    application.initCamera();
                                    application.connectCamera(device, activity, false);
                                    Guardzilla.appendLog(String.format("Connecting to camera with uid [%s]", uid), activity.getClass().getSimpleName());
                                }
                            } else {
                                Guardzilla.appendLog(String.format("Device record WAS found for uid [%s]", uid), activity.getClass().getSimpleName());

                                //determine the device type based on the camera_type of the guardzilla
                                int device_type;
                                if (application.signupPrefs.getString("camera_type", "indoor").equals("indoor")) {
                                    device_type = 1;
                                } else {
                                    device_type = 3;
                                }

                                //device already exists, so update the password and name
                                device.setName(name);
                                device.setPassword(Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));
                                device.setType(device_type);
                                datasource.updateDevice(device);
                                Guardzilla.appendLog(String.format("Updated name and password for camera with uid [%s]", uid), activity.getClass().getSimpleName());

                                //kick off the connection process
                                application.uninitCamera();
                                application.initCamera();
                                application.connectCamera(device, activity, false);
                                Guardzilla.appendLog(String.format("Connecting to camera with uid [%s]", uid), activity.getClass().getSimpleName());
                            }

                            //close our datasources
                            datasource.close();
                        }
                    });
                    t.start();
                }
            }
        });

        // The listener is removed before leaving so later camera callbacks do not reach this
        // finished activity; onBackPressed does the same through redirect.
        this.btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Navigate to the previous step
                Intent i = new Intent(getApplicationContext(), SmartSetupStep2Activity.class);
                if (application.getCamera() != null) {
                    application.getCamera().unregisterIOTCListener(activity);
                }
                startActivity(i);
                finish();
            }
        });

        // If the camera type is indoor, then we have to run through AP mode
        if (camera_type.equals("indoor")) {
            // Indoor path: scanWifi leads to WifiReceiver, then updateWifiInfo, then runSearch.
            Guardzilla.appendLog("Beginning a WiFi network scan for Guardzilla cameras in AP mode");
            this.application.isAfterSmartConfig = false;
            this.scanWifi();
        } else {
            // Outdoor path: the broadcast starts first so mConfigRunning is already true when
            // lanSearch reads it, giving that search 12 passes instead of 6.
            this.application.isAfterSmartConfig = true;
            this.runSmartConfig();
            this.runSearch();
        }
    }

    /**
     * Runs on the thread started by runSearch and starts a further thread that performs the search
     * loop and then posts the result to the UI.
     */
    private Runnable lanSearch = new Runnable() {
        public void run() {
            // Starts a thread to begin the LAN search for the newly added camera...
            Thread th = new Thread(new Runnable() {
                public void run() {
                    devices = new ArrayList<LanDevice>();
                    Guardzilla.appendLog("Beginning the search for available Guardzilla devices");
                    // mConfigRunning is read once, here. Each pass sleeps 1 s after searching, so
                    // the limit means at least 6 s of waiting, or 12 s while the broadcast runs,
                    // before giving up.
                    int max_retry = 6;
                    if (mConfigRunning) {
                        max_retry = 12;
                    }
                    //  keep searching until a camera is found or the retries run out
                    while ((devices.size() == 0 && searchRetry < max_retry)) {
                        //  reset the camera session before each search
                        application.uninitCamera();
                        application.initCamera();

                        //  we must refresh the list every time
                        devices = application.cameraSearch(true);

                        if (searchRetry < max_retry) {
                            searchRetry++;
                        } else if (mConfigRunning) {
                            searchRetry = 0;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                        }

                        // On a first time outdoor setup, exclude cameras that are already in the active devices list
                        if (setup_path.equals("first")) {
                            if (camera_type.equals("outdoor") && devices.size() != 0) {
                                Map<String, LanDevice> tempDevices = new HashMap<String, LanDevice>();
                                for (LanDevice dev : devices) {
                                    tempDevices.put(dev.UID, dev);
                                }
                                for (String uid : application.ActiveDevicesList) {
                                    if (tempDevices.containsKey(uid)) {
                                        tempDevices.remove(uid);
                                    }
                                }
                                devices.clear();
                                for (String uid : tempDevices.keySet()) {
                                    devices.add(tempDevices.get(uid));
                                }
                            }
                        }
                    }
                    Guardzilla.appendLog(String.format("Located %d Guardzilla devices during the search process", devices.size()));
                    // Ending the search also ends the broadcast: mStopConfig stops the send loop,
                    // and mConfigRunning false lets the 180-second timer exit within about a
                    // second.
                    mConfigRunning = false;
                    mStopConfig = true;

                    activity.runOnUiThread(new Runnable() {
                        public void run() {

                            if (loading != null) {
                                loading.dismiss();
                                loading = null;
                            }

                            //  if we found devices, lets display them in a popup menu for the user to select one
                            if (devices.size() != 0) {
                                // A single result fills the label directly. Several results open a
                                // popup anchored on the label, and choosing "Cancel" leaves the
                                // label unchanged, so Next keeps rejecting an empty UID.
                                if (devices.size() == 1) {
                                    Guardzilla.appendLog(String.format("One Guardzilla device [%s] was located", devices.get(0).UID));
                                    lblDeviceUID.setText(devices.get(0).UID);
                                } else {
                                    Guardzilla.appendLog(String.format("Multiple Guardzilla devices [%d] were located", devices.size()));
                                    PopupMenu cameraMenu = new PopupMenu(activity, lblDeviceUID);
                                    for (int x = 0; x < devices.size(); x++) {
                                        cameraMenu.getMenu().add(devices.get(x).UID);
                                    }
                                    cameraMenu.getMenu().add("Cancel");
                                    cameraMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            if (!item.getTitle().equals("Cancel")) {
                                                // Update the label with the selected UID
                                                lblDeviceUID.setText(item.getTitle());
                                            }
                                            return true;
                                        }
                                    });
                                    cameraMenu.show();
                                }
                            } else {
                                // With nothing found the user leaves this step; isRetry picks
                                // which screen follows.
                                Guardzilla.appendLog("No available Guardzilla devices were located.");
                                Intent i;
                                if (isRetry) {
                                    i = new Intent(getApplicationContext(), SmartSetupRetryActivity.class);
                                } else {
                                    i = new Intent(getApplicationContext(), SmartSetupFailedActivity.class);
                                }

                                startActivity(i);
                                finish();
                            }
                        }
                    });
                }
            });
            th.start();
        }
    };

    private Thread configThread = null;
    /**
     * Calls Cooee.send back to back with the saved SSID, password and local IP until mStopConfig
     * becomes true, then clears mConfigRunning.
     */
    private Runnable configRunnable = new Runnable() {

        @Override
        public void run() {

            mConfigRunning = true;

            Guardzilla.appendLog("Starting the smart config broadcast process...");
            while (!mStopConfig) {
                Cooee.send(smartSSID, smartPassword, mLocalIp);
            }
            Guardzilla.appendLog("Completed the smart config broadcast process...");

            mConfigRunning = false;
        }
    };

    /**
     * Loads the home network credentials and the phone's current IP, starts the broadcast thread,
     * then starts a timer thread that stops it.
     */
    private void runSmartConfig() {
        smartSSID = this.application.signupPrefs.getString("network_ssid", "");
        smartPassword = this.application.signupPrefs.getString("network_pass", "");

        WifiManager wifiMan = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        // WifiInfo gives the IPv4 address as an int; it is logged in hex and passed unchanged to
        // Cooee.send.
        mLocalIp = wifiInfo.getIpAddress();
        Guardzilla.appendLog(String.format("ip: 0x%x", mLocalIp));

        Guardzilla.appendLog("Starting the smart config broadcast process...", this.getClass().getSimpleName());
        if (configThread != null) {
            configThread = null;
        }

        Cooee.SetPacketInterval(8);
        configThread = new Thread(configRunnable);
        // Cleared before the thread starts, because an earlier stop leaves it true and the loop
        // would then end at once. mConfigRunning is set here too, so the timer and the search
        // below see the broadcast running even before its thread has begun.
        mStopConfig = false;
        mConfigRunning = true;
        configThread.start();


        // Runs up to 180 one-second sleeps while mConfigRunning stays true. Example: lanSearch
        // finds a camera after 20 s and clears the flag, so this loop stops near 21 s instead of
        // 180 s. It then sets mStopConfig and joins the broadcast thread before clearing
        // configThread.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                Guardzilla.appendLog("Running the Smart Config, sleeping for 180 seconds.");
                int count = 0;
                try {
                    while (mConfigRunning && count < 180) {
                        Thread.sleep(1000);
                        count++;
                    }
                    // Skipped when the sleep is interrupted, but mStopConfig is still set below,
                    // so the broadcast stops either way.
                    mConfigRunning = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Guardzilla.appendLog("Finished the Smart Config, stopping the process.");
                mStopConfig = true;
                try {
                    if (configThread != null)
                        configThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                configThread = null;
            }
        });
        t.start();
    }

    private WifiManager wifiManager;
    private final ArrayList<WifiNetwork> wifiList = new ArrayList<WifiNetwork>();
    WifiListAdapter wifiAdapter;
    private List<WifiNetwork> networks = null;
    private WifiNetwork selectedNetwork = null;
    /**
     * Set in runSmartConfig from the current Wi-Fi connection and read by configRunnable on each
     * send.
     */
    int mLocalIp;

    /**
     * Shows the search dialog, then on a worker thread turns Wi-Fi on if needed, registers the
     * scan receiver and requests a scan. The result arrives in WifiReceiver.onReceive, which hands
     * off to updateWifiInfo.
     */
    public void scanWifi() {

        Guardzilla.appendLog("Starting wifi network scan...");

        // Get WiFi status
        wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Display an indeterminate progress indicator
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                loading = new ProgressDialog(activity);
                loading.setTitle(getText(R.string.searching_for_camera));
                loading.setMessage(getText(R.string.please_wait));
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();
            }
        });

        new Thread(new Runnable() {
            public void run() {
                // If WiFi is not enabled...
                if (!wifiManager.isWifiEnabled()) {
                    // If WiFi state is disabled, then enable it
                    wifiManager.setWifiEnabled(true);
                }

                // Registered before startScan so a results broadcast delivered straight after the
                // request is not missed.
                receiverWifi = new WifiReceiver();
                registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                Guardzilla.appendLog("Scanning for local WiFi networks");
                if(!wifiManager.startScan()) {
                    // The scan did not start, so no broadcast will come; use the last cached
                    // results.
                    receiverWifi.onReceive(getApplicationContext(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                }
            }
        }).start();
    }

    private WifiReceiver receiverWifi;

    /**
     * Receives one set of scan results, converts each 2.4 GHz entry into a WifiNetwork with
     * security, encryption and a friendly type, then calls updateWifiInfo.
     */
    class WifiReceiver extends BroadcastReceiver {

        /**
         * Method: onReceive
         * Purpose: Updates the wifi list and checks it for Guardzilla access points
         */
        public void onReceive(Context c, Intent intent) {
            byte enc_type, enc_level, security;

            // The receiver unregisters itself before processing, so each registration handles one
            // batch of results and later scan broadcasts do not start another search.
            Guardzilla.appendLog("Completed wifi network scan...");

            // Unregister the receiver object
            unregisterReceiver(this);

            // Clear the wifi list
            wifiList.clear();

            // Get a list of scan results
            List<android.net.wifi.ScanResult> results = wifiManager.getScanResults();

            // Iterate the list of results, extracting each wifi result
            for (int x = 0; x < results.size(); x++) {
                // Get the scan result object
                ScanResult r = results.get(x);

                // Create a WifiNetwork object
                WifiNetwork w = new WifiNetwork();

                // If the frequency is greater than 5000, skip this result
                if (r.frequency > 5000) {
                    // Skip this result
                    continue;
                } else // If the frequency is 2.4GHz, add the network to the list of networks found
                {
                    // Set the ssid
                    w.SSID = r.SSID;

                    // Get the capabilities of this network
                    String encryptionString = results.get(x).capabilities;

                    // Determine the security setting for this network
                    if (encryptionString.contains("CCMP")) {
                        // CCMP is checked first, so a network advertising both CCMP and TKIP is
                        // ranked 3.
                        security = 3;
                    } else if (encryptionString.contains("TKIP")) {
                        security = 2;
                    } else if (encryptionString.contains("WEP")) {
                        security = 1;
                    } else {
                        security = 0;
                    }

                    // Determine the encryption method
                    if (security == 1) {
                        // WEP forces encryption type 0. "WPA2" is tested before "WPA" because
                        // every WPA2 string also contains "WPA". Example: "[WPA-PSK-TKIP]" gives
                        // security 2 and type 2.
                        enc_type = 0;
                    } else if (encryptionString.contains("WPA2")) {
                        enc_type = 3;
                    } else if (encryptionString.contains("WPA")) {
                        enc_type = 2;
                    } else // Unsecured network
                    {
                        enc_type = 0;
                    }

                    // Set the encryption type and security in the wifi network object
                    w.enc_type = enc_type;
                    w.security = security;

                    // Set the encryption level based on the encryption type and security
                    // AND set the friendly network_type name
                    if (security == 0 && enc_type == 0) {
                        // The pair maps to levels 1 to 6. Example: "[WPA2-PSK-CCMP][ESS]" gives 3
                        // and 3, so "WPA2-AES" at level 6, and "[ESS]" gives 0 and 0, so "None" at
                        // level 1. Pairs not listed, such as security 0 with type 2, get level 0
                        // and no name here.
                        enc_level = 1;
                        w.network_type = "None";
                    } else if (security == 1 && enc_type == 0) {
                        enc_level = 2;
                        w.network_type = "WEP";
                    } else if (security == 2 && enc_type == 2) {
                        enc_level = 3;
                        w.network_type = "WPA-TKIP";
                    } else if (security == 3 && enc_type == 2) {
                        enc_level = 4;
                        w.network_type = "WPA-AES";
                    } else if (security == 2 && enc_type == 3) {
                        enc_level = 5;
                        w.network_type = "WPA2-TKIP";
                    } else if (security == 3 && enc_type == 3) {
                        enc_level = 6;
                        w.network_type = "WPA2-AES";
                    } else {
                        // Unknown combination, no friendly name
                        enc_level = 0;
                    }

                    // Set the encryption level
                    w.enc_level = enc_level;

                    // Add the wifi network to the network list
                    System.out.println(results.get(x).SSID);
                    // Networks with frequency above 5000 MHz were skipped above, so only 2.4 GHz
                    // entries reach the list.
                    wifiList.add(w);
                }
            }

            // Update the wifi information table
            updateWifiInfo();
        }
    }

    /**
     * Finds the first open network whose upper-cased SSID starts with "GUARDZILLA-" or
     * "GUARDZILLA_" (e.g. "Guardzilla-12AB") and switches the phone to it. The LAN search then
     * runs whether or not a match was found.
     */
    private void updateWifiInfo() {
        for (WifiNetwork wifi_network : this.wifiList) {
            if ((wifi_network.SSID.toUpperCase().startsWith("GUARDZILLA-") || wifi_network.SSID.toUpperCase().startsWith("GUARDZILLA_")) && wifi_network.network_type.equals("None")) {
                Guardzilla.appendLog(String.format("Found an open Guardzilla in AP mode [%s]", wifi_network.SSID));

                WifiConfiguration conf;

                conf = new WifiConfiguration();
                // WifiConfiguration expects the SSID in double quotes, and the configured list is
                // compared against this quoted form.
                String SSIDName = String.format("\"%s\"", wifi_network.SSID);
                conf.SSID = SSIDName;
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                WifiManager wifiMang = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiMang.addNetwork(conf);
                Guardzilla.appendLog("Creating and adding a network configuration profile for the Guardzilla AP");
                List<WifiConfiguration> list = wifiMang.getConfiguredNetworks();
                // The profile just added is looked up again by its quoted SSID to get a network id
                // for enableNetwork.
                for (WifiConfiguration i : list) {
                    if (i.SSID != null && i.SSID.equals(SSIDName)) {
                        Guardzilla.appendLog("The network configuration profile WAS located.  Activating the wifi connection.");
                        wifiMang.disconnect();
                        wifiMang.enableNetwork(i.networkId, true);
                        wifiMang.reconnect();
                        break;
                    }
                }
                WifiManager wifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifi.setWifiEnabled(true);
                // Only the first matching access point is joined.
                break;
            }
        }

        // Connecting to the access point is asynchronous, so the name logged here can still be the
        // previous network.
        Guardzilla.appendLog(String.format("Searching the wifi network [%s] for a connected Guardzilla device.", this.getConnectedWifi()));
        this.runSearch();
    }


    /**
     * Returns "" when Wi-Fi is not connected, otherwise the SSID with surrounding quotes removed;
     * e.g. "\"HomeNet\"" becomes HomeNet.
     */
    private String getConnectedWifi() {
        boolean connected;
        String SSID;

        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        Guardzilla.appendLog("connected: " + mWifi.isConnected(), this.activity.getClass().getSimpleName());
        connected = mWifi.isConnected();
        if (!connected) {
            return "";
        }
        WifiManager wifiManager = (WifiManager) this.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        SSID = wifiInfo.getSSID();
        if (SSID.startsWith("\"")) {
            SSID = SSID.substring(1, SSID.length() - 1);
        }
        return SSID;
    }

    /**
     * Removes this activity as camera listener before starting the next screen and finishing, so
     * callbacks stop arriving here.
     */
    private void redirect(Intent i) {
        if (application.getCamera() != null) {
            application.getCamera().unregisterIOTCListener(activity);
        }
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(), SmartSetupStep2Activity.class);
        redirect(i);
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bitmap) {
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int rFPS) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    /**
     * This is called back from the camera library, so UI work is posted to the UI thread. Status 2
     * moves on. Status 5 is logged as a wrong password, closes the progress dialog and shows a
     * dialog. Status 6 is logged and closes the progress dialog. Statuses 8 and 10 close the
     * progress dialog and show an error.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int status) {
        // Status values not listed here are ignored, and any progress dialog stays on screen.
        switch (status) {
            case 2:
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (loading != null) {
                            loading.dismiss();
                            loading = null;
                        }

                        Intent i = null;
                        // While the phone is still on a camera's Wi-Fi the flow continues to step
                        // 4; otherwise setup goes straight to the complete screen.
                        if (application.isOnGuardzillaWifi()) {
                            i = new Intent(activity.getApplicationContext(), SmartSetupStep4Activity.class);
                        } else {
                            i = new Intent(activity.getApplicationContext(), SmartSetupCompleteActivity.class);
                        }
                        if (i != null) {
                            redirect(i);
                        }
                    }
                });
                break;
            case 5:
                Guardzilla.appendLog("Incorrect Password for camera", activity.getClass().getSimpleName());
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (loading != null) {
                            loading.dismiss();
                            loading = null;
                        }
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle(getText(R.string.invalid_password))
                                .setMessage(getText(R.string.invalid_password_msg))
                                .setCancelable(true)
                                .setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });
                break;
            case 6:
                Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (loading != null) {
                            loading.dismiss();
                            loading = null;
                        }
                    }
                });
                break;
            // Statuses 8 and 10 are handled alike; the log line is written on the callback thread
            // and can come before the dialog appears.
            case 8:
            case 10:
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (loading != null) {
                            loading.dismiss();
                            loading = null;
                        }

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle("Connection Error")
                                .setMessage("There was an error connecting to the camera.  Please try again.")
                                .setCancelable(true)
                                .setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });
                Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());
                break;
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }

    /**
     * Resets the camera session on its own thread at every resume, including the first one after
     * onCreate. Its order relative to the search passes, which also reset the session, is not
     * fixed.
     */
    @Override
    public void onResume() {
        super.onResume();
        new Thread(new Runnable() {
            public void run() {
                application.uninitCamera();
                application.initCamera();
            }
        }).start();
    }
}
