/*
 * Collects the Wi-Fi SSID the camera should join and checks it against a live scan before moving
 * on. onCreate fills the field with the phone's current SSID. Next requires coarse location
 * permission and asks for it if missing; then getLocalWifiList turns Wi-Fi on, registers
 * WifiReceiver and starts a scan. The receiver builds WifiNetwork entries and sets two band flags
 * for the typed SSID. updateWifiInfo then decides on the UI thread whether to warn, block or call
 * nextStep, which stores the SSID in signupPrefs for OutdoorStep4.
 */
package com.selvolin.guardzilla2.addcamera.outdoor;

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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.settings.WifiNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OutdoorStep3 extends BaseActivity {

    View btnBack, btnNext;
    TextView btnHelp;
    EditText txtSSID;
    /**
     * Set by WifiReceiver to the very same list object as wifiList after each scan; null until the
     * first scan completes.
     */
    private List<WifiNetwork> networks = null;
    /**
     * Holds the first scanned network whose SSID matches the typed one, ignoring case. If nothing
     * matches, it keeps its earlier value.
     */
    private WifiNetwork selectedNetwork = null;
    private final ArrayList<WifiNetwork> wifiList = new ArrayList<WifiNetwork>();
    private WifiManager wifiManager;
    private WifiReceiver receiverWifi;
    /**
     * Band flags for the typed SSID, cleared before every scan. WifiReceiver sets is5GHZWifi when
     * the SSID is seen above 5000 MHz and is2_4GHZWifi when it is seen at or below that. Both can
     * be true when one name is broadcast on both bands.
     */
    private boolean is5GHZWifi = false;
    private boolean is2_4GHZWifi = false;
    private OutdoorStep3 activity = this;
    /**
     * Stays empty unless getConnectedWifi finds a connected Wi-Fi network. updateWifiInfo treats
     * empty as the phone not being on Wi-Fi.
     */
    private String connectedWifi = "";
    private ProgressDialog loading;
    /**
     * Matched in onRequestPermissionsResult to pick out this screen's location request from any
     * other.
     */
    private int WIFI_REQUEST_CODE = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(
                R.layout.v2_outdoor_step3, "Step 3", false, "help");
        returnToMain = false;

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = (TextView)findViewById(R.id.btnHelp);
        txtSSID = (EditText)findViewById(R.id.txtSSID);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), OutdoorStep2.class);
                startActivity(i);
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Android only returns Wi-Fi scan results to apps holding location permission, so
                // the scan is not started without it. The dialog explains the reason before the
                // system prompt, and a grant is picked up in onRequestPermissionsResult.
                if (application.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    getLocalWifiList();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                    alertDialog.setTitle(getString(R.string.permission_needed))
                            .setMessage(getString(R.string.location_wifi_permission_reason))
                            .setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, WIFI_REQUEST_CODE);
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });

        btnHelp.setText("Learn More");
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), OutdoorWifi.class);
                startActivity(i);
                finish();
            }
        });

        //Get it if its there
        getConnectedWifi();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant of this screen's own request starts the scan. A denial, or a cancelled
        // request with empty arrays, does nothing and leaves the user on this screen to tap Next
        // again.
        if (requestCode == WIFI_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("Guardzilla", "Permission: " + permissions[0] + "was " + grantResults[0]);
            getLocalWifiList();
        }
    }

    private void nextStep(){
        // "last_network" is true only when the SSID typed now equals the one saved earlier, e.g.
        // saved "Home" and typed "Home". OutdoorStep4 reads it to offer the saved password. The
        // comparison must run before the new SSID is written below, or it would always match.
        boolean useLastNetwork = application.signupPrefs.getString("network_ssid",  "").equals(txtSSID.getText().toString());

        SharedPreferences.Editor edit = application.signupPrefs.edit();
        edit.putString("network_ssid", txtSSID.getText().toString());
        edit.putBoolean("last_network", useLastNetwork);
        // commit writes synchronously, so both values are stored before OutdoorStep4 starts and
        // reads them.
        edit.commit();

        Intent i = new Intent(getApplicationContext(), OutdoorStep4.class);
        startActivity(i);
        finish();
    }

    private void getLocalWifiList(){
        //Waiting Dialog
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Kept in a field so updateWifiInfo can dismiss it when results arrive. It cannot
                // be cancelled, so the user waits for the scan outcome.
                loading = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
                loading.setTitle("Scanning WiFi Networks...");
                loading.setMessage("Please wait.");
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();
            }
        });

        // A scan cannot run with Wi-Fi off, so it is switched on first.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // check for wifi is disabled
        if (wifiManager.isWifiEnabled() == false)
        {
            // If wifi disabled then enable it
            wifiManager.setWifiEnabled(true);
        }
        // Reset so flags from an earlier scan do not leak into this scan's verdict.
        is2_4GHZWifi = false;
        is5GHZWifi = false;

        // wifi scaned value broadcast receiver
        receiverWifi = new WifiReceiver();
        // Register broadcast receiver
        // Broadcast receiver is called when scan results are available
        registerReceiver(receiverWifi, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // On the direct-call path, onReceive still unregisters the receiver registered above,
        // because that is its first step. It then goes on to updateWifiInfo, so the progress
        // dialog is dismissed on this path as well.
        if(!wifiManager.startScan()) {
            // The scan did not start, so no broadcast will come; use the last cached results.
            receiverWifi.onReceive(getApplicationContext(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    //Check the scan results against the entered SSID
    private void updateWifiInfo()
    {
        // Order of checks after the dialog closes. If the typed SSID was seen only on 5 GHz, warn
        // and let the user continue. If it was not seen at all, warn and let the user continue. If
        // it was seen on 2.4 GHz but the phone is not connected to exactly that SSID, show an
        // error with only OK. Otherwise advance. Example: the user typed "home" while connected to
        // "Home". The scan match ignores case but the connected check does not, so the error is
        // shown.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                //Dismiss dialog update the details
                if (loading != null) {
                    loading.dismiss();
                }

                // Linear search; the first case-insensitive match wins.
                for (WifiNetwork network : networks) {
                    if (txtSSID.getText().toString().equalsIgnoreCase(network.SSID)) {
                        selectedNetwork = network;
                        break;
                    }
                }

                //Check to see if the SSID was detected
                if (is5GHZWifi && !is2_4GHZWifi) {
                    new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle).setTitle("5 GHz Wifi Detected")
                            .setMessage("Guardzilla has detected that your wireless network may be 5 GHz.  Guardzilla requires a 2.4 GHz wireless network in order to operate.  Do you wish to continue?")
                            .setCancelable(true)
                            .setPositiveButton(getText(R.string.yes_caps),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            nextStep();
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(getText(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                } else if (!is5GHZWifi && !is2_4GHZWifi) {
                    new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle).setTitle("Wifi network not found!")
                            .setMessage("Guardzilla could not locate the Wifi network entered. Do you wish to continue?")
                            .setCancelable(true)
                            .setPositiveButton(getText(R.string.yes_caps),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            nextStep();
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(getText(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    }).show();

                } else if ((connectedWifi.length() == 0) || !txtSSID.getText().toString().equals(connectedWifi)) {
                    new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle).setTitle("Wireless Error!")
                            .setMessage("Please make sure that your phone is connected to the same wireless network that you are using for your Guardzilla!")
                            .setCancelable(true)
                            .setPositiveButton(getText(R.string.ok_caps),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                } else {
                    nextStep();
                }
                // Logs the typed SSID after whichever branch ran, including the ones that keep the
                // user on this screen.
                Guardzilla.appendLog("ssid: " + txtSSID.getText().toString(), activity.getClass().getSimpleName());
            }
        });
    }

    //////////////////////////////////////////////////////
    // Wifi Scan Stuff
    //////////////////////////////////////////////////////

    class WifiReceiver extends BroadcastReceiver {

        /**
         * Runs once per scan. It unregisters itself first, so later broadcasts are ignored until
         * getLocalWifiList registers a new receiver. It then rebuilds wifiList from
         * getScanResults, appends a fixed "Non Broadcast" entry and hands off to updateWifiInfo.
         */
        public void onReceive(Context c, Intent intent) {
            // Unregister receive
            unregisterReceiver(this);
            // add all scanned wifi into list
            wifiList.clear();
            // wifiList is emptied and refilled in place. Because networks is the same object, the
            // previous scan's entries are gone from both.
            List<ScanResult> scanResults = wifiManager.getScanResults();
            for (int i = 0; i < scanResults.size(); i++) {
                byte enctype = 0;
                byte encLevel = 0;
                ScanResult scan = scanResults.get(i);
                WifiNetwork wifi = new WifiNetwork();
                // Skip networks named with the camera SSID prefixes
                if (scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla-".toUpperCase(Locale.getDefault())) || scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla_".toUpperCase(Locale.getDefault()))) {
                    // Names starting with either prefix, compared upper-cased, are dropped before
                    // any flag is set. They never count as the typed SSID or as list entries.
                    continue;
                }
                // 5 GHz networks are only noted, not added to the list
                if (scan.frequency > 5000) {
                    // A frequency above 5000 MHz counts as 5 GHz. A match there only sets
                    // is5GHZWifi, so a network seen only on 5 GHz never appears in networks.
                    if (scan.SSID.equalsIgnoreCase(txtSSID.getText().toString())) {
                        is5GHZWifi = true;
                    }
                } else {

                    wifi.SSID = scan.SSID;

                    if (scan.SSID.equalsIgnoreCase(txtSSID.getText().toString())) {
                        is2_4GHZWifi = true;
                    }

                    // The capabilities string is checked for CCMP first, then TKIP, then WEP, and
                    // the first hit sets enctype to 3, 2 or 1. With none of them, enctype stays 0.
                    if (scanResults.get(i).capabilities.contains("CCMP"))
                        enctype = 3;
                    else if (scanResults.get(i).capabilities.contains("TKIP"))
                        enctype = 2;
                    else if (scanResults.get(i).capabilities.contains("WEP"))
                        enctype = 1;

                    // The WPA level is skipped for WEP. WPA2 is tested before WPA because "WPA2"
                    // also contains "WPA". Example: "[WPA2-PSK-CCMP][ESS]" gives enctype 3 and
                    // encLevel 3.
                    if (enctype != 1) {
                        if (scanResults.get(i).capabilities.contains("WPA2"))
                            encLevel = 3;
                        else if (scanResults.get(i).capabilities.contains("WPA"))
                            encLevel = 2;
                    }

                    wifi.enc_type = encLevel;
                    wifi.security = enctype;


                    // Each pair maps to an enc_level from 1 to 6 and a type name. Continuing the
                    // example, (3,3) becomes 6, "WPA2-AES". Any other pair, such as CCMP with no
                    // WPA tag (3,0), gets enc_level 0 and leaves network_type as constructed.
                    if (enctype == 0 && encLevel == 0) {
                        wifi.enc_level = 1;
                        wifi.network_type = "None";
                    } else if (enctype == 1 && encLevel == 0) {
                        wifi.enc_level = 2;
                        wifi.network_type = "WEP";
                    } else if (enctype == 2 && encLevel == 2) {
                        wifi.enc_level = 3;
                        wifi.network_type = "WPA-TKIP";
                    } else if (enctype == 3 && encLevel == 2) {
                        wifi.enc_level = 4;
                        wifi.network_type = "WPA-AES";
                    } else if (enctype == 2 && encLevel == 3) {
                        wifi.enc_level = 5;
                        wifi.network_type = "WPA2-TKIP";
                    } else if (enctype == 3 && encLevel == 3) {
                        wifi.enc_level = 6;
                        wifi.network_type = "WPA2-AES";
                    } else {
                        wifi.enc_level = 0;
                    }
                    System.out.println(scanResults.get(i).SSID);

                    wifiList.add(wifi);
                }
            }

            //Add non broadcast option
            WifiNetwork wifi = new WifiNetwork();
            // Appended after every scan, so networks always has at least this entry, even when the
            // scan found nothing.
            wifi.SSID = "Non Broadcast";
            wifi.enc_level = 5;
            wifi.network_type = "WPA2-AES";
            wifiList.add(wifi);
            networks = wifiList;

            updateWifiInfo();
        }
    }

    /*
     * Used to show the ssid that the phone is currently connected
     */
    private boolean getConnectedWifi(){
        boolean connected = false;
        ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only the Wi-Fi network type is queried. A phone on mobile data counts as not connected,
        // so the field and connectedWifi stay empty.
        connected = mWifi.isConnected();

        Guardzilla.appendLog("connected: " + mWifi.isConnected(), activity.getClass().getSimpleName());

        if (connected) {
            WifiManager wifiMgr = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            String name = wifiInfo.getSSID();

            // WifiInfo wraps SSIDs in double quotes when they decode as UTF-8, so "Home" with
            // quotes becomes Home. The stripped name both fills the field and becomes the
            // reference updateWifiInfo checks against.
            if (name.startsWith("\"")) {
                name = name.substring(1, name.length()-1);
            }

            txtSSID.setText(name);
            connectedWifi = name;
        }

        return connected;
    }

    @Override
    public void onBackPressed() {
        // System back follows btnBack to OutdoorStep2.
        btnBack.performClick();
    }
}
