/*
 * Collects the Wi-Fi network a camera should join and later pushes that setting to the camera,
 * then checks whether the camera shows up on the local network. On start it checks the
 * coarse-location permission and then scans for access points. A one-shot WifiReceiver fills
 * wifiList, and wifiSearch turns that list into a popup menu. The Next button validates the choice
 * and saves SSID, type, level and password to signupPrefs before handing off to the confirm
 * screen. As an IOTC listener, a connected channel triggers doWifiSetup, which sends the saved
 * settings and starts a 50-second progress wait, while lanSearch polls for the stored UID. The
 * stopThreads flag, progressThread, searchThread and cameraFound are shared between the UI thread
 * and these worker threads, and they decide which screen comes next.
 */
package com.selvolin.guardzilla2.addcamera;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.settings.WifiListAdapter;
import com.selvolin.guardzilla2.settings.WifiNetwork;
import com.selvolin.guardzilla2.settings.WifiSignalActivity;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Of the IOTC callbacks, only receiveChannelInfo does any work; the frame, session and ioctl
 * callbacks are empty bodies that the interface requires.
 */
public class AddCameraStep3Activity extends BaseActivity implements IRegisterIOTCListener {

    /**
     * Gives anonymous listeners and runnables a handle to the activity, because inside them "this"
     * is the anonymous object.
     */
    private final AddCameraStep3Activity activity = this;
    private EditText txtSSID;
    private EditText txtEncryption;
    private EditText txtWifiPassword;
    private EditText txtConfirmPassword;
    private PopupMenu encryptionMenu;
    private TextView btnHelp;
    private TextView lblSSID;
    private View btnNext;
    private View btnBack;
    /**
     * Stays null until the user picks a scanned network or accepts the last one. For a hidden
     * network, Next builds it from the typed fields. Next refuses to continue while it is null.
     */
    private WifiNetwork selectedNetwork = null;
    /**
     * Filled only by WifiReceiver, and always ends with the "Non Broadcast" entry. The popup menu
     * and its click handler look networks up here by SSID.
     */
    private final ArrayList<WifiNetwork> wifiList = new ArrayList<>();
    /**
     * Keeps the network popup from being launched more than once. It is cleared after launching
     * the menu, or when the last network is accepted while the loading dialog is still open.
     */
    private boolean showWifiMenu = true;
    /**
     * The UID that lanSearch compares against each device found on the LAN.
     */
    private String device_uid;
    private Thread waitThread = null;
    private Thread searchThread = null;
    /**
     * lanSearch runs while retryCount is below 4, so at most four searches happen. The first waits
     * searchDelay = 45 s and each retry waits 5 s, for a total sleep of 45 + 3 × 5 = 60 s.
     */
    private int retryCount = 0;
    private int searchDelay = 45;
    private List<LanDevice> devices = null;
    /**
     * Written by the search thread and read on the UI thread once the wait bar fills, after
     * searchThread has been joined.
     */
    private boolean cameraFound = false;
    /**
     * Shared stop signal for the progress loops and the search. waitUpdate and progressUpdate
     * reset it to false when they start.
     */
    private boolean stopThreads = false;
    private Thread progressThread = null;
    private Switch btnShowPassword;
    private String parentActivityName;
    private String mode;
    private String sourceActivityName;
    private ProgressDialog progress;
    /**
     * waitThread adds one step every 250 ms, so a full bar of 200 steps takes about 200 × 0.25 =
     * 50 s.
     */
    private final int maxProgress = 200;
    /**
     * The indeterminate scanning dialog. It is closed by wifiSearch, by the "use last network" Yes
     * button, or in onDestroy.
     */
    private ProgressDialog loading;
    private WifiManager wifiManager;
    private WifiReceiver receiverWifi;

    private Date startSearch;
    boolean cameraConnected;

    WifiListAdapter wifiAdapter;

    /**
     * Matched in onRequestPermissionsResult to recognise the location request made in onCreate.
     */
    private int WIFI_REQUEST_CODE = 300;

    /**
     * Each call starts a fresh thread for lanSearch, which in turn creates and starts a new
     * searchThread. Retries call this again from inside the search thread, so searchThread always
     * refers to the latest attempt.
     */
    private void runSearch() {
        Thread t = new Thread(lanSearch);
        t.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_add_camera_step3, "Step 3: Connect to WiFi", false, "help");
        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = (TextView) findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help carries this screen's package and class names, and this activity finishes,
                // so it is gone from the back stack.
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });
        // The click listener is attached, but the button stays hidden, so help cannot be reached
        // from this screen as it stands.
        btnHelp.setVisibility(View.INVISIBLE);
        btnShowPassword = (Switch) findViewById(R.id.btnShowPassword);
        device_uid = application.signupPrefs.getString("device_uid", "");

        // Missing extras fall back to "settings", "Step1a" and "new". PARENT and MODE are passed
        // on to whichever screen comes next.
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
        application.getAlarmSettings().edit();
        // Records this step and its three routing values under add_camera_* keys in the alarm
        // settings, written together by the commit that follows.
        application.getAlarmSettings().putString("add_camera_step", "Step3");
        application.getAlarmSettings().putString("add_camera_parent", parentActivityName);
        application.getAlarmSettings().putString("add_camera_source", sourceActivityName);
        application.getAlarmSettings().putString("add_camera_mode", mode);
        application.getAlarmSettings().commit();

        lblSSID = (TextView) findViewById(R.id.lblSSID);
        txtWifiPassword = (EditText) findViewById(R.id.txtWifiPassword);
        txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);

        lblSSID.setText("");
        txtSSID = (EditText) findViewById(R.id.txtSSID);
        txtEncryption = (EditText) findViewById(R.id.txtEncryption);

        // The SSID and encryption fields are only for a hidden network and appear when "Non
        // Broadcast" is chosen. TYPE_NULL stops the soft keyboard from opening, so the encryption
        // value can only come from the popup menu.
        txtSSID.setVisibility(View.INVISIBLE);
        txtEncryption.setVisibility(View.GONE);
        txtEncryption.setInputType(InputType.TYPE_NULL);
        encryptionMenu = new PopupMenu(activity, txtEncryption);
        // These titles are exactly the strings that Next's switch maps to enc_level 6 down to 1,
        // so renaming one here would send it to the default level 6.
        encryptionMenu.getMenu().add("WPA2-AES");
        encryptionMenu.getMenu().add("WPA2-TKIP");
        encryptionMenu.getMenu().add("WPA-AES");
        encryptionMenu.getMenu().add("WPA-TKIP");
        encryptionMenu.getMenu().add("WEP");
        encryptionMenu.getMenu().add("None");
        encryptionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean showPassword = true;
                txtEncryption.setText(item.getTitle());
                // "None" hides the password fields and clears them, so Next finds an empty
                // password and does not demand one.
                if (txtEncryption.getText().toString().equals("None")) {
                    showPassword = false;
                }
                if (showPassword) {
                    btnShowPassword.setVisibility(View.VISIBLE);
                    txtWifiPassword.setVisibility(View.VISIBLE);
                    txtConfirmPassword.setVisibility(View.VISIBLE);
                } else {
                    btnShowPassword.setVisibility(View.INVISIBLE);
                    txtWifiPassword.setVisibility(View.INVISIBLE);
                    txtConfirmPassword.setVisibility(View.INVISIBLE);
                    txtWifiPassword.setText("");
                    txtConfirmPassword.setText("");
                }
                return true;
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ssid;
                String pass;
                String confirm;
                // The editor is created up front but committed only when every check passes;
                // rejected input leaves signupPrefs untouched.
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                // A visible SSID text field means manual entry. A new WifiNetwork is built from
                // the typed values and replaces any earlier selection. For example, "WPA-TKIP"
                // gives enc_level 3, and any text not listed falls to 6.
                if (txtSSID.getVisibility() == View.VISIBLE) {
                    ssid = txtSSID.getText().toString().trim();
                    String encryption = txtEncryption.getText().toString().trim();
                    selectedNetwork = new WifiNetwork();
                    selectedNetwork.SSID = ssid;
                    selectedNetwork.network_type = encryption;
                    switch (encryption) {
                        case "WPA2-AES":
                            selectedNetwork.enc_level = 6;
                            break;
                        case "WPA2-TKIP":
                            selectedNetwork.enc_level = 5;
                            break;
                        case "WPA-AES":
                            selectedNetwork.enc_level = 4;
                            break;
                        case "WPA-TKIP":
                            selectedNetwork.enc_level = 3;
                            break;
                        case "WEP":
                            selectedNetwork.enc_level = 2;
                            break;
                        case "None":
                            selectedNetwork.enc_level = 1;
                            break;
                        default:
                            selectedNetwork.enc_level = 6;
                            break;
                    }
                } else {
                    // Otherwise the SSID comes from the label, which the popup menu or the "use
                    // last network" choice has set.
                    ssid = lblSSID.getText().toString().trim();
                }
                pass = txtWifiPassword.getText().toString().trim();
                confirm = txtConfirmPassword.getText().toString().trim();

                // The checks run in this order: SSID present, a network selected, a password
                // unless the type is "None", then the password and its confirmation match after
                // trimming.
                if (ssid.length() == 0) {
                    Toast.makeText(activity, "Wifi Network SSID is required!", Toast.LENGTH_SHORT).show();
                } else {
                    if (selectedNetwork != null) {
                        //WPA2 Default, use password
                        if (pass.length() == 0 && !selectedNetwork.network_type.equals("None")) {
                            Toast.makeText(activity, "WiFi Password is required!", Toast.LENGTH_SHORT).show();
                        } else {
                            if (pass.equals(confirm)) {
                                //Save settings and proceed
                                edit.putString("network_ssid", ssid);
                                // These four keys are what doWifiSetup reads back later to build
                                // the set-WiFi command.
                                edit.putString("network_type", selectedNetwork.network_type);
                                edit.putInt("network_enc_level", selectedNetwork.enc_level);
                                // An open network always stores an empty password, whatever was
                                // typed.
                                if (selectedNetwork.network_type.equals("None")) {
                                    pass = "";
                                }
                                edit.putString("network_pass", pass);
                                edit.commit();
                                Intent i = new Intent(activity.getApplicationContext(), AddCameraStep3ConfirmActivity.class);
                                startActivity(i);
                                finish();
                            } else {
                                Toast.makeText(activity, "Password does not match!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(activity, "No WiFi network is selected!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unregistering first stops IOTC callbacks from reaching this activity after it
                // finishes.
                Intent i = new Intent(getApplicationContext(), AddCameraStep2Activity.class);
                i.putExtra("PARENT", parentActivityName);
                i.putExtra("MODE", mode);
                if (application.getCamera() != null) {
                    application.getCamera().unregisterIOTCListener(activity);
                }
                startActivity(i);
                finish();
            }
        });
        // Both fields start as plain text and the switch is toggled on before its listener is
        // attached. This way the first toggle fires no handler, and the checked state matches the
        // visible passwords.
        txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        btnShowPassword.toggle();
        btnShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    // Adding the password variation to the text class masks the characters; plain
                    // TYPE_CLASS_TEXT shows them.
                    txtWifiPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    txtConfirmPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
            }
        });

        // Wi-Fi scan results need coarse location. If it is not granted, a dialog explains why and
        // then requests it. The answer arrives in onRequestPermissionsResult, and a denial means
        // no scan and no network menu.
        boolean state = application.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (state) {
            getLocalWifiList();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(getString(R.string.permission_needed))
                    .setMessage(getString(R.string.location_wifi_permission_reason))
                    .setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, WIFI_REQUEST_CODE);
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == WIFI_REQUEST_CODE) {

            // Only one permission is requested, so only the first result is checked; a denial
            // simply does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.v("Guardzilla", "Permission: " + permissions[0] + "was " + grantResults[0]);
                getLocalWifiList();
            }
        }
    }

    /**
     * Shows the scanning dialog, makes sure Wi-Fi is on, registers a WifiReceiver for the
     * scan-results broadcast and asks for a scan. The receiver unregisters itself on its first
     * delivery, so each call yields one pass over the results.
     */
    private void getLocalWifiList() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = new ProgressDialog(activity);
                loading.setTitle("Scanning WiFi Networks...");
                loading.setMessage("Please wait.");
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();
            }
        });

        //Let's scan WiFi...
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Scanning needs the radio on, so Wi-Fi is switched on if it is off.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        receiverWifi = new WifiReceiver();
        registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if(!wifiManager.startScan()) {
            // The scan did not start, so no broadcast will come; use the last cached results.
            receiverWifi.onReceive(getApplicationContext(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    /**
     * Reads back the settings Next saved, sends them to the camera on channel 0, then shows a
     * horizontal progress dialog and starts waitUpdate. It is called on the UI thread from
     * receiveChannelInfo, so its 500 ms pause runs there.
     */
    private void doWifiSetup() {
      /* Setup the wireless channel using the current settings */
        String ssid = application.signupPrefs.getString("network_ssid", "");
        // Level 1 means "None", so the password is forced empty. A level that was never saved
        // reads as 0.
        int enc_level = application.signupPrefs.getInt("network_enc_level", 0);
        String pass = application.signupPrefs.getString("network_pass", "");
        if (enc_level == 1) pass = "";
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
        }
        // 834: set-WiFi request
        application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), pass.getBytes(), (byte) 0, (byte) enc_level));
        Guardzilla.appendLog("Sent the Wifi configuration command");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is created and given its maximum before waitUpdate starts, because
                // waitThread reads progress straight away.
                progress = new ProgressDialog(activity);
                progress.setTitle("Configuring WiFi...");
                progress.setMessage("Please wait.");
                progress.setCancelable(false);
                progress.setIndeterminate(false);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.show();
                progress.setMax(maxProgress);
                progress.setProgress(0);
                Thread t = new Thread(waitUpdate);
                t.start();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Same route as the Back button: return to step 2 with PARENT and MODE, after detaching
        // from camera callbacks.
        Intent i = new Intent(getApplicationContext(), AddCameraStep2Activity.class);
        i.putExtra("PARENT", parentActivityName);
        i.putExtra("MODE", mode);
        if (application.getCamera() != null) {
            application.getCamera().unregisterIOTCListener(activity);
        }
        startActivity(i);
        finish();
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
            int frameCount, int incompleteFrameCount, int receivedFrameRate) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    /**
     * Code 2 runs the whole hand-off on the UI thread: stop and join the progress thread, send the
     * Wi-Fi setup, pause, close the camera session, then start the LAN search. Code 5 shows an
     * invalid-password dialog. Any other code is ignored.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        // 2: connected
        if (resultCode == 2) {
            //When connected
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The stop flag is set and progressThread joined before doWifiSetup,
                        // because waitUpdate resets stopThreads to false for its own loop.
                        // Reversing the order would let the old loop keep running.
                        stopThreads = true;
                        if (progressThread != null) {
                            progressThread.join();
                        }
                        doWifiSetup();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                        }

                        // After the command is sent, the session is torn down and the camera is
                        // looked for afresh by lanSearch, which re-initialises the camera layer
                        // before every search.
                        application.disconnectCamera();
                        application.uninitCamera();

                        // Records when the search began, just before the first LAN search starts.
                        startSearch = new Date();
                        runSearch();
                    } catch (InterruptedException e) {
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                    }
                }
            });
        } else if (resultCode == 5) {
            // 5: wrong password
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle(getText(R.string.invalid_password))
                            .setMessage(getText(R.string.invalid_password_msg))
                            .setCancelable(true)
                            .setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {

    }

    /**
     * Closes the scanning dialog so it does not outlive the activity window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    /**
     * Runs on the thread started by doWifiSetup. It resets stopThreads and starts waitThread,
     * which fills the bar in about 50 s. The loop returns without navigating if stopThreads is
     * set, as lanSearch does when it finds the camera. If the bar fills, the outcome screen is
     * chosen on the UI thread.
     */
    private final Runnable waitUpdate = new Runnable() {
        @Override
        public void run() {
            stopThreads = false;
            waitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Increments are posted to the UI thread, so the value read here can trail
                    // what has been posted by a step or two; the loop ends once the bar reports
                    // 200.
                    while (progress.getProgress() < maxProgress) {
                        if (stopThreads) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.setProgress(progress.getProgress() + 1);
                            }
                        });
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Sets the stop flag, then joins both workers so cameraFound reflects
                            // the latest search before it is read. These joins block the UI thread
                            // until those threads finish.
                            stopThreads = true;
                            try {
                                progressThread.join();
                            } catch (InterruptedException e) {
                                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                            }
                            try {
                                searchThread.join();
                            } catch (InterruptedException e) {
                                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                            }

                            progress.dismiss();
                            Intent i;
                            // Found: clear the retry_add_camera flag and open the signal screen
                            // with source "indoor". Not found: open the connection-failed screen.
                            // Both routes carry PARENT and MODE.
                            if (cameraFound) {
                                application.getAlarmSettings().edit();
                                application.getAlarmSettings().remove("retry_add_camera");
                                application.getAlarmSettings().commit();
                                i = new Intent(getApplicationContext(), WifiSignalActivity.class);
                                i.putExtra("source", "indoor");
                                i.putExtra("package", packageName);
                                i.putExtra("class", className);
                            } else {
                                i = new Intent(getApplicationContext(), AddCameraConnectionFailedActivity.class);
                            }
                            if (application.getCamera() != null) {
                                application.getCamera().unregisterIOTCListener(activity);
                            }
                            i.putExtra("PARENT", parentActivityName);
                            i.putExtra("MODE", mode);
                            startActivity(i);
                            finish();
                        }
                    });
                }
            });
            waitThread.start();
        }
    };

    /**
     * A slower bar of one step per second that runs while stopThreads is false. receiveChannelInfo
     * and lanSearch end it through stopThreads and then join progressThread.
     */
    Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            stopThreads = false;
            progressThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (progress.getProgress() < maxProgress && !stopThreads) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.setProgress(progress.getProgress() + 1);
                            }
                        });
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                        }
                    }
                }
            });
            progressThread.start();
        }
    };

    /**
     * Closes the scanning dialog, then builds on the UI thread a popup anchored to the SSID label,
     * listing every scanned SSID followed by "Cancel". Duplicate SSIDs appear as separate items.
     */
    private final Runnable wifiSearch = new Runnable() {

        @Override
        public void run() {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (loading != null) {
                        loading.dismiss();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PopupMenu cameraMenu = new PopupMenu(activity, lblSSID);
                            for (int x = 0; x < wifiList.size(); x++) {
                                cameraMenu.getMenu().add(wifiList.get(x).SSID);
                            }
                            cameraMenu.getMenu().add("Cancel");
                            cameraMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // "Cancel" leaves the current selection and field visibility
                                    // as they were.
                                    if (!item.getTitle().equals("Cancel")) {
                                        // "Non Broadcast" switches to manual entry with WPA2-AES
                                        // preselected and leaves selectedNetwork alone; Next
                                        // builds the network from the typed fields instead.
                                        if (item.getTitle().equals("Non Broadcast")) {
                                            lblSSID.setVisibility(View.INVISIBLE);
                                            txtSSID.setVisibility(View.VISIBLE);
                                            txtEncryption.setVisibility(View.VISIBLE);
                                            txtEncryption.setText("WPA2-AES");
                                            txtEncryption.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    encryptionMenu.show();
                                                }
                                            });
                                        } else {
                                            lblSSID.setVisibility(View.VISIBLE);
                                            txtSSID.setVisibility(View.INVISIBLE);
                                            txtEncryption.setVisibility(View.GONE);
                                            // Takes the first entry whose SSID matches the chosen
                                            // title. When several access points share a name, the
                                            // first scanned one decides the security and whether a
                                            // password is asked for.
                                            for (int x = 0; x < wifiList.size(); x++) {
                                                if (wifiList.get(x).SSID.equals(item.getTitle())) {
                                                    selectedNetwork = wifiList.get(x);
                                                    lblSSID.setText(wifiList.get(x).SSID);
                                                    if (wifiList.get(x).network_type.equals("None")) {
                                                        txtWifiPassword.setVisibility(View.INVISIBLE);
                                                        txtConfirmPassword.setVisibility(View.INVISIBLE);
                                                        btnShowPassword.setVisibility(View.INVISIBLE);
                                                    } else {
                                                        txtWifiPassword.setVisibility(View.VISIBLE);
                                                        txtConfirmPassword.setVisibility(View.VISIBLE);
                                                        btnShowPassword.setVisibility(View.VISIBLE);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    return true;
                                }
                            });
                            cameraMenu.show();
                        }
                    });
                }
            });
            t.start();
        }
    };

    /**
     * The search thread sleeps searchDelay seconds, re-initialises the camera layer, searches the
     * LAN and looks for device_uid. A match stops the progress thread and opens the signal screen.
     * A miss bumps retryCount, drops the delay to 5 s and schedules another search through
     * runSearch.
     */
    private final Runnable lanSearch = new Runnable() {
        @Override
        public void run() {
            searchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Nothing happens once four attempts are used up or another path has set
                        // stopThreads. The outcome screen is then left to waitThread.
                        if (retryCount < 4 && !stopThreads) {
                            Thread.sleep(searchDelay * 1000);
                            application.uninitCamera();
                            application.initCamera();
                            devices = application.cameraSearch(true);
                            cameraFound = false;
                            if (devices.size() != 0) {
                                for (int i = 0; i < devices.size(); i++) {
                                    LanDevice device = devices.get(i);
                                    if (device.UID.equals(device_uid)) {
                                        cameraFound = true;
                                        break;
                                    }
                                }
                            }
                            else {
                                cameraFound = false;
                            }
                            if (cameraFound) {
                                // Stops the wait and progress loops, so waitThread returns without
                                // navigating and only this path opens the next screen.
                                stopThreads = true;
                                try {
                                    progressThread.join();
                                } catch (InterruptedException e) {
                                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent i;
                                        // Same destination rules and extras as the timeout path in
                                        // waitUpdate, except that the retry_add_camera flag is not
                                        // cleared here.
                                        if (cameraFound) {
                                            i = new Intent(getApplicationContext(), WifiSignalActivity.class);
                                            i.putExtra("source", "indoor");
                                            i.putExtra("package", packageName);
                                            i.putExtra("class", className);
                                        } else {
                                            i = new Intent(getApplicationContext(), AddCameraConnectionFailedActivity.class);
                                        }
                                        if (application.getCamera() != null) {
                                            application.getCamera().unregisterIOTCListener(activity);
                                        }
                                        i.putExtra("PARENT", parentActivityName);
                                        i.putExtra("MODE", mode);
                                        startActivity(i);
                                        finish();
                                    }
                                });
                            } else {
                                // Later attempts wait only 5 s, since the long first wait has
                                // already given the camera time.
                                retryCount++;
                                searchDelay = 5;
                                runSearch();
                            }
                        }
                    } catch (InterruptedException e) {
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                    }
                }
            });
            searchThread.start();
        }
    };

    /* receive scanning results */
    class WifiReceiver extends BroadcastReceiver {
        /**
         * Unregisters itself first, so each registration handles a single delivery; this is also
         * the case when getLocalWifiList calls it directly. It then rebuilds wifiList from the
         * scan, appends "Non Broadcast", and either offers the last network or opens the menu.
         */
        public void onReceive(Context c, Intent intent) {
            AddCameraStep3Activity.this.unregisterReceiver(this);
            wifiList.clear();
            List<ScanResult> scanResults = wifiManager.getScanResults();
            WifiNetwork previousNetwork = null;
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult scan = scanResults.get(i);
                WifiNetwork wifi = new WifiNetwork();
                //Camera's broadcast ssid matching is case-insensitive
                if (!scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla-".toUpperCase(Locale.getDefault()))) {
                    if (!scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla_".toUpperCase(Locale.getDefault()))) {
                        // ScanResult frequency is in MHz, so this keeps only networks at or below
                        // 5000 MHz, i.e. the 2.4 GHz band; 5 GHz networks never reach the list.
                        if (scan.frequency <= 5000) {
                            wifi.SSID = scan.SSID;
                            // enc_type: 0 none, 2 WPA, 3 WPA2; security: 0 none, 1 WEP, 2 TKIP, 3 AES
                            byte enc_type = 0;
                            byte security = 0;
                            byte enc_level = 0;
                            String capabilities = scanResults.get(i).capabilities;
                            // The cipher is tested strongest first. A mixed string such as
                            // "[WPA2-PSK-CCMP+TKIP]" counts as AES (3), and together with WPA2 (3)
                            // it becomes "WPA2-AES" at level 6.
                            if (capabilities.contains("CCMP")) {
                                security = 3;
                            } else if (capabilities.contains("TKIP")) {
                                security = 2;
                            } else if (capabilities.contains("WEP")) {
                                security = 1;
                            }
                            // WEP networks skip the WPA check, so they can only land on "WEP". For
                            // example, "[WPA-PSK-TKIP]" gives security 2 and type 2, which maps to
                            // "WPA-TKIP" at level 3.
                            if (security != 1) {
                                if (capabilities.contains("WPA2")) {
                                    enc_type = 3;
                                } else if (capabilities.contains("WPA")) {
                                    enc_type = 2;
                                }
                            }
                            wifi.enc_type = enc_type;
                            wifi.security = security;
                            // The pairs listed map to levels 1 to 6. Any other pair, such as a
                            // WPA2 tag with no recognised cipher (security 0, type 3), keeps level
                            // 0 and gets no network_type here.
                            if (security == 0 && enc_type == 0) {
                                enc_level = 1;
                                wifi.network_type = "None";
                            } else if (security == 1 && enc_type == 0) {
                                enc_level = 2;
                                wifi.network_type = "WEP";
                            } else if (security == 2 && enc_type == 2) {
                                enc_level = 3;
                                wifi.network_type = "WPA-TKIP";
                            } else if (security == 3 && enc_type == 2) {
                                enc_level = 4;
                                wifi.network_type = "WPA-AES";
                            } else if (security == 2 && enc_type == 3) {
                                enc_level = 5;
                                wifi.network_type = "WPA2-TKIP";
                            } else if (security == 3 && enc_type == 3) {
                                enc_level = 6;
                                wifi.network_type = "WPA2-AES";
                            }
                            wifi.enc_level = enc_level;
                            System.out.println(scanResults.get(i).SSID);
                            wifiList.add(wifi);
                            // Remembers the scanned entry matching the SSID saved last time; if
                            // several match, the last one in the scan wins.
                            if (application.signupPrefs.getString("network_ssid", "").equals(scan.SSID)) {
                                previousNetwork = wifi;
                            }
                        }
                    }
                }
            }
            //Add a non-broadcast option
            WifiNetwork wifi = new WifiNetwork();
            // Always appended last, so it sits just above "Cancel" in the menu. Choosing it
            // switches to manual entry rather than using these values.
            wifi.SSID = "Non Broadcast";
            wifi.network_type = "WPA2-AES";
            wifi.enc_level = 5;
            wifiList.add(wifi);
            // A Yes answer fills the label and both password fields from the saved settings, but
            // selectedNetwork comes from the current scan. A Cancel answer opens the network menu
            // if it has not been shown yet.
            if (previousNetwork != null) {
                final WifiNetwork lastNetwork = previousNetwork;
                new AlertDialog.Builder(activity)
                        .setTitle("Use Last Network?")
                        .setMessage("Would you like to use the previously entered network settings?")
                        .setCancelable(false)
                        .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The menu flag is cleared only while the scanning dialog is still
                                // open, and here that dialog is closed without going through
                                // wifiSearch.
                                if (loading != null) {
                                    loading.dismiss();
                                    loading = null;
                                    showWifiMenu = false;
                                }
                                lblSSID.setVisibility(View.VISIBLE);
                                txtSSID.setVisibility(View.INVISIBLE);
                                txtEncryption.setVisibility(View.GONE);
                                selectedNetwork = lastNetwork;
                                lblSSID.setText(selectedNetwork.SSID);
                                txtWifiPassword.setText(application.signupPrefs.getString("network_pass", ""));
                                txtConfirmPassword.setText(application.signupPrefs.getString("network_pass", ""));
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (showWifiMenu) {
                                    Thread t = new Thread(wifiSearch);
                                    t.start();
                                    showWifiMenu = false;
                                }
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else if (showWifiMenu) {
                //Let,s dump the list out AFTER closing the loading dialog
                Thread t = new Thread(wifiSearch);
                t.start();
                showWifiMenu = false;
            }
        }//End Receiver
    }//End Receiver Class
}
