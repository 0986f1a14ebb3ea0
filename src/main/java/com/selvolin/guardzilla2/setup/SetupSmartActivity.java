/*
 * Collects a home WiFi name and password on the phone, hands them to a camera, then watches the
 * LAN for that camera and opens a success or failure screen. On start it asks for coarse location
 * if needed and scans nearby networks through WifiReceiver. updateWifiInfo then fills the SSID
 * fields and the local IP from the current connection. The Next button broadcasts the entered
 * credentials with Cooee from configThread for 60 seconds, then returns to Step1Activity.
 * Separately, when the camera reports channel result 2, doWifiSetup sends the saved credentials
 * over IOTC, and waitUpdate and lanSearch race on background threads that share stopThreads,
 * cameraFound and resultShown, so only the first to finish opens the result screen.
 */
package com.selvolin.guardzilla2.setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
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

import com.broadcom.cooee.Cooee;
import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.addcamera.AddCameraCompleteActivity;
import com.selvolin.guardzilla2.addcamera.AddCameraConnectionFailedActivity;
import com.selvolin.guardzilla2.addcamera.AddCameraStep2Activity;
import com.selvolin.guardzilla2.settings.WifiListAdapter;
import com.selvolin.guardzilla2.settings.WifiNetwork;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SetupSmartActivity extends BaseActivity implements IRegisterIOTCListener {
    /**
     * Refers to the activity itself so the anonymous listeners and runnables below can pass it as
     * a Context or listener without qualifying this.
     */
    private final SetupSmartActivity activity = this;
    /**
     * Holds the scanned networks shown in the popup and matched against the connected SSID; null
     * until the first WifiReceiver callback, then the very same list object as wifiList, so a
     * later clear and refill of wifiList shows up here too.
     */
    private List<WifiNetwork> networks = null;
    /**
     * Holds the network chosen from the popup or matched to the current connection; while it is
     * null, the Next check always requires a password.
     */
    private WifiNetwork selectedNetwork = null;
    private final ArrayList<WifiNetwork> wifiList = new ArrayList<>();
    /**
     * Registered by getLocalWifiList and unregistered by itself on its first callback.
     */
    private WifiReceiver receiverWifi;
    WifiListAdapter wifiAdapter;
    private boolean showWifiMenu = true;
    private WifiManager wifiManager;
    private EditText txtSSID;
    private TextView lblSSID;
    private EditText txtWifiPassword;
    private EditText txtConfirmPassword;
    private TextView btnHelp;
    private View btnNext;
    private View btnBack;

    /**
     * Indeterminate dialog shared by the WiFi scan and the Next flow; updateWifiInfo, the Next
     * timer thread and onDestroy dismiss it.
     */
    private ProgressDialog loading;

    private Switch btnShowPassword;
    /**
     * Determinate bar built in doWifiSetup; waitThread and progressThread both step it by one and
     * stop at 200.
     */
    private ProgressDialog progress;
    private Thread waitThread = null;
    private Thread searchThread = null;

    private String device_uid;
    private String sourceActivityName;
    private String parentActivityName;
    private String mode;

    /**
     * Counts failed LAN searches; lanSearch makes no further attempt once it reaches 4.
     */
    private int retryCount = 0;
    /**
     * Wait before each LAN search: 45 before the first, after which lanSearch lowers it to 5, so
     * four failed tries sleep 45 + 5 + 5 + 5 = 60 seconds in total.
     */
    private int searchDelay = 45; // seconds

    private List<LanDevice> devices = null;
    private boolean cameraFound = false;
    /**
     * Stop flag shared by waitThread, progressThread and lanSearch; waitUpdate and progressUpdate
     * clear it when they start, and a found camera, a full bar or a channel result of 2 sets it.
     */
    private boolean stopThreads = false;
    // set on the UI thread once the next screen has been opened
    private boolean resultShown = false;
    /**
     * Thread started by progressUpdate; when set, it is joined before a result is shown or the
     * WiFi command is sent.
     */
    private Thread progressThread = null;
    /**
     * Maximum of the progress bar; the loops in waitUpdate and progressUpdate compare against the
     * literal 200, so the two values must stay equal.
     */
    private final int maxProgress = 200;
    /**
     * Time at which receiveChannelInfo started the LAN search.
     */
    private java.util.Date startSearch;

    // local IP address handed to the Cooee broadcast
    int mLocalIp;
    // this is to stop broadcasting
    boolean mStopConfig = false;

    /**
     * Runs lanSearch on a short-lived thread; lanSearch itself spawns a thread and stores it in
     * searchThread, so each call replaces the thread that waitThread later joins.
     */
    private void runSearch() {
        Thread t = new Thread(lanSearch);
        t.start();
    }

    /**
     * Builds the screen, resolves the extras, records wizard progress, wires the buttons and
     * starts the WiFi scan, first asking for coarse location when it hasn't been granted, since
     * Android withholds scan results without it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_setup_camera_smart, "Connect to WiFi", false, "help");
        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = (TextView) findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current package and class names to HelpActivity, then finishes this
                // screen.
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);

                startActivity(i);
                finish();
            }
        });

        btnShowPassword = (Switch) findViewById(R.id.btnShowPassword);
        // UID of the camera being added; lanSearch compares every device it finds against this
        // value.
        device_uid = application.signupPrefs.getString("device_uid", "");
        // Missing extras fall back to PARENT settings, SOURCE Step1a and MODE new.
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

        // Records that the add-camera flow is at Step3 together with its parent, source and mode;
        // the four values are committed together at the end.
        application.getAlarmSettings().edit();
        application.getAlarmSettings().putString("add_camera_step", "Step3");
        application.getAlarmSettings().putString("add_camera_parent", parentActivityName);
        application.getAlarmSettings().putString("add_camera_source", sourceActivityName);
        application.getAlarmSettings().putString("add_camera_mode", mode);
        application.getAlarmSettings().commit();

        lblSSID = (TextView) findViewById(R.id.lblSSID);
        txtWifiPassword = (EditText) findViewById(R.id.txtWifiPassword);
        txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);

        // The label starts empty and txtSSID starts hidden; updateWifiInfo or a popup choice fills
        // the label, and only the Non Broadcast choice reveals txtSSID.
        lblSSID.setText("");
        txtSSID = (EditText) findViewById(R.id.txtSSID);
        txtSSID.setVisibility(View.INVISIBLE);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SSID comes from the editable field only while it is visible, which happens
                // after Non Broadcast is chosen; otherwise the label is used.
                String ssid = "";
                if (txtSSID.getVisibility() == View.VISIBLE) {
                    ssid = txtSSID.getText().toString().trim();
                } else {
                    ssid = lblSSID.getText().toString().trim();
                }
                String pass = txtWifiPassword.getText().toString().trim();
                String confirm = txtConfirmPassword.getText().toString().trim();

                if (ssid.length() == 0) {
                    Toast.makeText(activity, "Wifi Network SSID is required!", Toast.LENGTH_SHORT).show();
                } else if (pass.length() == 0 && (selectedNetwork == null || !selectedNetwork.network_type.equals("None"))) {
                    Toast.makeText(activity, "WiFi Password is required!", Toast.LENGTH_SHORT).show();
                } else if (!pass.equals(confirm)) {
                    Toast.makeText(activity, "Password does not match!", Toast.LENGTH_SHORT).show();
                } else {

                    // onClick already runs on the UI thread, so the dialog is shown right away,
                    // before the broadcast starts.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            loading = new ProgressDialog(activity);
                            loading.setTitle("Updating Device WiFi Settings...");
                            loading.setMessage("Please wait.");
                            loading.setCancelable(false);
                            loading.setIndeterminate(true);
                            loading.show();
                        }
                    });
                    // Starts the Cooee broadcast, which repeats until mStopConfig is set; the
                    // timer thread below is the only code that sets it.
                    configThread.start();

                    // Timer thread: after 60 seconds it sets mStopConfig, waits for configThread
                    // to leave its send loop, then closes the dialog on the UI thread and returns
                    // to Step1Activity.
                    Thread kill = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(60000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            mStopConfig = true;
                            try {
                                // Joining after setting the flag lets the last Cooee.send finish
                                // before the screen changes.
                                configThread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    loading.dismiss();

                                    Intent i = new Intent(activity.getApplicationContext(), Step1Activity.class);
                                    startActivity(i);
                                    finish();
                                }
                            });


                        }
                    });
                    kill.start();

                }
            }
        });

        // The on-screen Back button goes to Step1Activity without extras, while the system back
        // key goes to AddCameraStep2Activity with PARENT and MODE; both first remove this listener
        // from the camera.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), Step1Activity.class);
                if (application.getCamera() != null) {
                    application.getCamera().unregisterIOTCListener(activity);
                }

                startActivity(i);
                finish();
            }
        });

        // Both fields start as plain text; toggle runs before the listener is attached, so it
        // flips the switch without changing the input types.
        txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);

        btnShowPassword.toggle();
        btnShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the passwords as plain text; unchecked adds the password variation
                // so they are masked.
                if (isChecked) {
                    txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
        // With the permission granted, the scan starts now; otherwise the dialog's OK button
        // requests it under WIFI_REQUEST_CODE, and onRequestPermissionsResult starts the scan once
        // it is granted.
        if (application.isPermissionGranted("android.permission.ACCESS_COARSE_LOCATION")) {
            getLocalWifiList();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(getString(R.string.permission_needed))
                    .setMessage(getString(R.string.location_wifi_permission_reason))
                    .setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, WIFI_REQUEST_CODE);
                            dialog.dismiss();
                        }

                    })
                    .show();
        }
    }

    /**
     * Starts the scan only for this screen's request code and only when the first result is
     * granted; a denial leaves the SSID label empty and networks null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((requestCode == WIFI_REQUEST_CODE) && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            Log.v("Guardzilla", "Permission: " + permissions[0] + "was " + grantResults[0]);
            getLocalWifiList();
        }
    }

    // shows the scanned networks in a popup menu
    private final Runnable wifiSearch = new Runnable() {
        // Lists every scanned SSID plus a trailing Cancel item under lblSSID; networks must
        // already be filled by WifiReceiver. The menu itself is built and shown on the UI thread,
        // posted from a helper thread.
        public void run() {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    if (loading != null)
                        loading.dismiss();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {

                            PopupMenu cameraMenu = new PopupMenu(activity, lblSSID);
                            for (int x = 0; x < networks.size(); x++)
                                cameraMenu.getMenu().add(networks.get(x).SSID);

                            cameraMenu.getMenu().add("Cancel");

                            cameraMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {

                                    // Cancel changes nothing. Non Broadcast swaps the label for
                                    // the editable SSID field. Any other title is matched by SSID
                                    // with the first match winning, and an open network hides both
                                    // password fields and the show-password switch.
                                    if (item.getTitle().equals("Cancel")) {

                                    } else if (item.getTitle().equals("Non Broadcast")) {
                                        lblSSID.setVisibility(View.INVISIBLE);
                                        txtSSID.setVisibility(View.VISIBLE);
                                    } else {
                                        lblSSID.setVisibility(View.VISIBLE);
                                        txtSSID.setVisibility(View.INVISIBLE);

                                        for (int x = 0; x < networks.size(); x++) {
                                            if (networks.get(x).SSID.equals(item.getTitle())) {

                                                selectedNetwork = networks.get(x);

                                                // write the result into the network selector
                                                lblSSID.setText(networks.get(x).SSID);
                                                if (networks.get(x).network_type.equals("None")) {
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
     * Main timeout after the WiFi command: waitThread steps the bar by 1 every 250 ms, so an empty
     * bar fills in about 200 × 0.25 = 50 seconds, and then it opens the result screen chosen by
     * cameraFound. It clears stopThreads as it starts and returns early without navigating if
     * stopThreads is set meanwhile, as happens when lanSearch finds the camera.
     */
    private final Runnable waitUpdate = new Runnable() {
        public void run() {
            stopThreads = false;
            waitThread = new Thread(new Runnable() {
                public void run() {
                    while (progress.getProgress() < 200) {

                        if (stopThreads) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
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
                    // Reached only when the bar fills without stopThreads being set. The joins
                    // run on this worker thread and skip threads that were never assigned.
                    stopThreads = true;

                    try {
                        if (progressThread != null) progressThread.join();
                    } catch (InterruptedException e) {
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                    }
                    try {
                        if (searchThread != null) searchThread.join();
                    } catch (InterruptedException e) {
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                    }
                    // resultShown is read and set only on the UI thread, so whichever of
                    // waitThread and lanSearch posts first navigates and the other returns.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (resultShown) return;
                            resultShown = true;

                            progress.dismiss();
                            Intent i;
                            if (cameraFound) {
                                // A found camera clears the retry_add_camera flag before the
                                // complete screen opens.
                                application.getAlarmSettings().edit();
                                application.getAlarmSettings().remove("retry_add_camera");
                                application.getAlarmSettings().commit();
                                i = new Intent(getApplicationContext(), AddCameraCompleteActivity.class);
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
     * Steps the bar by 1 each second until it reaches 200 or stopThreads is set; from empty that
     * takes 200 seconds. Its thread is stored in progressThread, which the search, wait and
     * channel paths join after setting stopThreads.
     */
    Runnable progressUpdate = new Runnable() {
        public void run() {
            stopThreads = false;
            progressThread = new Thread(new Runnable() {
                public void run() {
                    while ((progress.getProgress() < 200) && !stopThreads) {
                        activity.runOnUiThread(new Runnable() {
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
     * One LAN search attempt on searchThread: while fewer than 4 attempts have failed and
     * stopThreads is clear, it sleeps searchDelay seconds, restarts the camera library and
     * searches for a device whose UID equals device_uid. A miss bumps retryCount, shortens the
     * delay and schedules the next attempt through runSearch; a hit stops the other threads and
     * opens the complete screen. When the limit or stopThreads ends the chain, the thread exits
     * without navigating and leaves the outcome to waitThread.
     */
    private final Runnable lanSearch = new Runnable() {
        public void run() {
            searchThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        if (retryCount < 4 && !stopThreads) {
                            // The library is uninitialized and initialized again after the wait,
                            // so each search runs on a fresh init.
                            Thread.sleep(searchDelay * 1000);
                            application.uninitCamera();
                            application.initCamera();
                            devices = application.cameraSearch(true);
                            cameraFound = false;
                            // Looks for the first device with a matching UID; an empty result
                            // leaves cameraFound false.
                            if (devices.size() != 0) {
                                for (int i = 0; i < devices.size(); i++) {
                                    LanDevice device = devices.get(i);

                                    if (device.UID.equals(device_uid)) {
                                        cameraFound = true;
                                        break;
                                    }
                                }
                            } else {
                                cameraFound = false;
                            }

                            if (cameraFound) {
                                // Setting stopThreads makes waitThread return without navigating
                                // and ends progressThread's loop, which is joined before the
                                // screen changes.
                                stopThreads = true;

                                try {
                                    if (progressThread != null) progressThread.join();
                                } catch (InterruptedException e) {
                                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                                }
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (resultShown) return;
                                        resultShown = true;
                                        Intent i;
                                        if (cameraFound) {
                                            i = new Intent(getApplicationContext(), AddCameraCompleteActivity.class);
                                        } else {
                                            i = new Intent(getApplicationContext(), AddCameraConnectionFailedActivity.class);
                                        }

                                        if (application.getCamera() != null) {
                                            application.getCamera().unregisterIOTCListener(SetupSmartActivity.this.activity);
                                        }

                                        i.putExtra("PARENT", parentActivityName);
                                        i.putExtra("MODE", mode);
                                        startActivity(i);
                                        finish();
                                    }
                                });
                            } else {
                                // Example: with the first delay of 45 s, misses at retryCount 0, 1
                                // and 2 each retry after 5 s; the miss at retryCount 3 raises it
                                // to 4, and the next thread does nothing.
                                retryCount++;
                                searchDelay = 5; // try again sooner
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

    /**
     * Turns one scan broadcast into WifiNetwork entries. It unregisters itself first, so later
     * scans don't refill the list. It skips SSIDs starting with Guardzilla- or Guardzilla_
     * (case-insensitive) and any network above 5000 MHz, which excludes the 5 GHz band. Then it
     * appends a Non Broadcast entry and hands the list to updateWifiInfo.
     */
    class WifiReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            unregisterReceiver(this);

            wifiList.clear();
            List<ScanResult> scanResults = wifiManager.getScanResults();
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult scan = scanResults.get(i);
                WifiNetwork wifi = new WifiNetwork();
                if (!scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla-".toUpperCase(Locale.getDefault())) && !scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla_".toUpperCase(Locale.getDefault()))) {

                    if (scan.frequency <= 5000) {

                        wifi.SSID = scan.SSID;

                        String capabilities = scanResults.get(i).capabilities;

                        byte encryptionType = 0;
                        byte security = 0;
                        byte enc_level = 0;

                        // Cipher from the capabilities string: CCMP gives 3, TKIP 2, WEP 1, and
                        // none of them 0. CCMP is tested first, so a mixed CCMP+TKIP network
                        // counts as 3.
                        if (capabilities.contains("CCMP"))
                            security = 3;
                        else if (capabilities.contains("TKIP"))
                            security = 2;
                        else if (capabilities.contains("WEP"))
                            security = 1;


                        // not a wep, it's wpa/wpa2 with an encryption method
                        if (security != 1) {
                            // Protocol for non-WEP networks: WPA2 gives 3 and WPA gives 2; WPA2 is
                            // tested first because the text WPA2 also contains WPA.
                            if (capabilities.contains("WPA2"))
                                encryptionType = 3;
                            else if (capabilities.contains("WPA"))
                                encryptionType = 2;

                        }

                        wifi.enc_type = encryptionType;
                        wifi.security = security;

                        // Maps the pair to a level and a name. Example: [WPA2-PSK-CCMP][ESS] gives
                        // security 3 and encryptionType 3, so WPA2-AES with level 6; [ESS] alone
                        // gives None with level 1, the level doWifiSetup treats as open. Pairs not
                        // listed, such as a CCMP cipher with no WPA text, leave enc_level 0 and
                        // network_type unassigned here.
                        if (security == 0 && encryptionType == 0) {
                            enc_level = 1;
                            wifi.network_type = "None";
                        } else if (security == 1 && encryptionType == 0) {
                            enc_level = 2;
                            wifi.network_type = "WEP";
                        } else if (security == 2 && encryptionType == 2) {
                            enc_level = 3;
                            wifi.network_type = "WPA-TKIP";
                        } else if (security == 3 && encryptionType == 2) {
                            enc_level = 4;
                            wifi.network_type = "WPA-AES";
                        } else if (security == 2 && encryptionType == 3) {
                            enc_level = 5;
                            wifi.network_type = "WPA2-TKIP";
                        } else if (security == 3 && encryptionType == 3) {
                            enc_level = 6;
                            wifi.network_type = "WPA2-AES";
                        }

                        wifi.enc_level = enc_level;
                        System.out.println(scanResults.get(i).SSID);
                        wifiList.add(wifi);
                    }
                }
            }
            // Always appended last, so the popup offers the Non Broadcast choice that reveals the
            // manual SSID field even when the scan found nothing.
            WifiNetwork wifi = new WifiNetwork();
            wifi.SSID = "Non Broadcast";
            wifi.network_type = "WPA2-AES";
            wifi.enc_level = 5;
            wifiList.add(wifi);

            // networks now refers to wifiList itself, not to a copy.
            networks = wifiList;
            updateWifiInfo();
        }
    }

    /**
     * On the UI thread, closes the scan dialog and, only when WiFi is connected, stores the
     * phone's IPv4 address for Cooee, puts the current SSID into both SSID fields and selects the
     * matching scanned network. When WiFi is not connected, the fields stay empty and mLocalIp
     * keeps its previous value, which is 0 on the first run.
     */
    private void updateWifiInfo() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (loading != null)
                    loading.dismiss();
                // Same string as Context.CONNECTIVITY_SERVICE.
                final String CONNECTIVITY_SERVICE = "connectivity";

                ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                Guardzilla.appendLog("connected: " + networkInfo.isConnected(), activity.getClass().getSimpleName());
                if (networkInfo.isConnected()) {
                    final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    mLocalIp = connectionInfo.getIpAddress();
                    Guardzilla.appendLog(String.format("ip: 0x%x", mLocalIp), activity.getClass().getSimpleName());

                    //Get the current SSID
                    String ssid = connectionInfo.getSSID();

                    //Strip the quotes if they exist
                    if (ssid.startsWith("\"")) {
                        // Android reports the SSID in double quotes when it is valid UTF-8; for
                        // example, the quoted form of HomeNet becomes HomeNet. The last character
                        // is dropped as the closing quote.
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }

                    //set the selected network to appropriate network from list
                    for (WifiNetwork n : networks) {
                        // Compares case-insensitively and the first match wins; with no match,
                        // selectedNetwork keeps its previous value.
                        if (ssid.equalsIgnoreCase(n.SSID)) {
                            selectedNetwork = n;
                            break;
                        }
                    }
                    // Set the SSID
                    txtSSID.setText(ssid);
                    lblSSID.setText(ssid);
                    Guardzilla.appendLog("ssid: " + ssid, activity.getClass().getSimpleName());
                }
            }
        });
    }

    /**
     * Shows the scanning dialog, turns WiFi on if it is off and registers WifiReceiver before
     * calling startScan, so the result broadcast can't arrive unobserved; updateWifiInfo closes
     * the dialog once the results are processed.
     */
    private void getLocalWifiList() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                loading = new ProgressDialog(activity);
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
        registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    /**
     * Reads network_ssid, network_enc_level and network_pass from signupPrefs rather than from the
     * on-screen fields and sends them to the camera as a SETWIFI request on channel 0. It then
     * shows the 200-step progress dialog and starts waitUpdate. Level 1 is the open-network level
     * set by WifiReceiver, so its password is sent empty.
     */
    private void doWifiSetup() {
        int enc_level;
        String ssid, pass;

        ssid = application.signupPrefs.getString("network_ssid", "");
        enc_level = application.signupPrefs.getInt("network_enc_level", 0);
        pass = application.signupPrefs.getString("network_pass", "");
        if (enc_level == 1) {
            pass = "";
        }

        try {
            // This pause runs on the calling thread, which is the UI thread when
            // receiveChannelInfo calls it.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
        }

        // The SSID and password go as platform-default-charset bytes, followed by a 0 byte and the
        // encryption level.
        application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), pass.getBytes(), (byte) 0, (byte) enc_level));
        Guardzilla.appendLog("Sent the Wifi configuration command");

        activity.runOnUiThread(new Runnable() {
            public void run() {
                progress = new ProgressDialog(activity);
                progress.setTitle("Configuring WiFi...");
                progress.setMessage("Please wait.");
                progress.setCancelable(false);
                progress.setIndeterminate(false);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.show();
                progress.setMax(maxProgress);
                progress.setProgress(0);

                //launch the progress updater
                Thread t = new Thread(waitUpdate);
                t.start();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(), AddCameraStep2Activity.class);
        i.putExtra("PARENT", parentActivityName);
        i.putExtra("MODE", mode);

        if (application.getCamera() != null) {
            application.getCamera().unregisterIOTCListener(activity);
        }

        startActivity(i);
        finish();
    }

    /**
     * Of the IOTC listener callbacks, only receiveChannelInfo acts; the frame, session and IO
     * callbacks are empty.
     */
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
    }

    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) {
    }

    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    /**
     * Code 2 drives the setup on the UI thread: it stops and joins progressThread, sends the WiFi
     * settings through doWifiSetup, waits 500 ms, disconnects and uninitializes the camera, notes
     * startSearch and starts the LAN search. Code 5, marked invalid password, only shows a
     * dismissible alert. Any other code is ignored.
     */
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        if (resultCode == 2)
        {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Set before the join so progressThread's loop exits and the join can
                        // return.
                        stopThreads = true;

                        if (progressThread != null) progressThread.join();
                        doWifiSetup();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                        }
                        // lanSearch initializes the library again before each search, after this
                        // teardown.
                        application.disconnectCamera();
                        application.uninitCamera();
                        startSearch = new java.util.Date();
                        runSearch();
                    } catch (InterruptedException e) {
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                    }
                }
            });

        } else if (resultCode == 5) // invalid password
        {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SetupSmartActivity.this.activity);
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

    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }

    /**
     * Dismisses the shared indeterminate dialog so it is not left attached to a destroyed window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    // Broadcasts the WiFi credentials with Cooee until mStopConfig is set
    private final Thread configThread = new Thread(new Runnable() {

        // Reads the SSID field and the password when the thread starts, not when the field is
        // created, then sets the Cooee packet interval and sends repeatedly with mLocalIp until
        // the Next timer sets mStopConfig. The SSID field holds the connected SSID from
        // updateWifiInfo or the name typed after choosing Non Broadcast.
        public void run() {
            final String ssid = txtSSID.getText().toString();
            final String pass = txtWifiPassword.getText().toString();
            Cooee.SetPacketInterval(8);

            while (!mStopConfig) {
                Cooee.send(ssid, pass, mLocalIp);
            }
        }
    });

    /**
     * Request code matched in onRequestPermissionsResult; as an instance field, it is set when the
     * activity is constructed, before onCreate runs.
     */
    private int WIFI_REQUEST_CODE = 300;
}
