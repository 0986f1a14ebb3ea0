/*
 * Collects the home WiFi SSID and checks it against a fresh WiFi scan before moving on to the
 * password step. onCreate fills the SSID field from the phone's current WiFi connection and
 * records that name in connectedWifi. Next first makes sure coarse location permission is granted,
 * asking with request code 300 if needed. getLocalWifiList then shows a progress dialog, registers
 * a WifiReceiver and starts a scan. The receiver builds wifiList and sets the band flags, and
 * updateWifiInfo on the UI thread either shows a dialog or calls nextStep, which saves the SSID to
 * signupPrefs and opens IndoorStep4.
 */
package com.selvolin.guardzilla2.addcamera.indoor;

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

public class IndoorStep3 extends BaseActivity{
    View btnBack;
    View btnNext;
    TextView btnHelp;
    EditText txtSSID;
    private WifiManager wifiManager;
    private ProgressDialog loading;
    private WifiReceiver receiverWifi;

    /**
     * Null until the first scan is processed, then set to wifiList itself; updateWifiInfo iterates
     * it.
     */
    private List<WifiNetwork> networks = null;
    /**
     * First scanned network whose SSID matches the typed SSID, ignoring case; written by
     * updateWifiInfo.
     */
    private WifiNetwork selectedNetwork = null;
    /**
     * Reused for every scan: the receiver clears it before refilling it, so networks and this list
     * are the same object.
     */
    private final ArrayList<WifiNetwork> wifiList = new ArrayList<WifiNetwork>();

    /**
     * Scan flags for the typed SSID. is5GHZWifi is set by a matching result above 5000 MHz and
     * is2_4GHZWifi by one at or below it. Both are reset before each scan, and a router
     * broadcasting the same name on both bands sets both.
     */
    private boolean is5GHZWifi = false;
    private boolean is2_4GHZWifi = false;

    /**
     * Kept so anonymous listeners can reach the activity, where this would refer to the listener.
     */
    private IndoorStep3 activity = this;
    /**
     * Unquoted SSID of the phone's WiFi connection at creation, or empty if the phone was not on
     * WiFi; it must equal the typed SSID before the step can advance.
     */
    private String connectedWifi = "";

    /**
     * Request code for the location prompt; onRequestPermissionsResult only scans for this code.
     */
    private int WIFI_REQUEST_CODE = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_indoor_step3, "Step 3", false, "help");
        returnToMain = false;
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = (TextView) findViewById(R.id.btnHelp);
        txtSSID = (EditText) findViewById(R.id.txtSSID);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), IndoorStep2.class);
                startActivity(i);
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Android only returns WiFi scan results with location permission, so the scan
                // starts only once ACCESS_COARSE_LOCATION is granted; otherwise an explanation
                // dialog comes first.
                if(application.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)){
                    getLocalWifiList();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle(getString(R.string.permission_needed))
                            .setMessage(getString(R.string.location_wifi_permission_reason))
                            .setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The answer arrives later in onRequestPermissionsResult,
                                    // which starts the scan if permission was granted.
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, WIFI_REQUEST_CODE);
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });

        btnHelp.setText("Learn More");
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), IndoorWifi.class);
                startActivity(i);
                finish();
            }
        });

        // Runs once at creation, so the field shows the current network by default and
        // connectedWifi is set before any scan.
        getConnectedWifi();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode){
            case 300:
                // A denied or cancelled request (empty grantResults) does nothing; the user stays
                // here and Next asks again.
                if (requestCode==WIFI_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v("Guardzilla","Permission: " + permissions[0]+ "was " + grantResults[0]);
                    // permission was granted, scan for networks
                    getLocalWifiList();
                }
                break;

        }
    }

    private void nextStep(){
        // True when the typed SSID equals the one saved on an earlier pass, compared
        // case-sensitively. IndoorStep4 reads last_network to decide whether to offer the saved
        // password.
        boolean useLastNetwork = (application.signupPrefs.getString("network_ssid", "").equals(txtSSID.getText().toString())) ? true : false;

        SharedPreferences.Editor edit = application.signupPrefs.edit();
        edit.putString("network_ssid", txtSSID.getText().toString());
        edit.putBoolean("last_network", useLastNetwork);
        // commit writes synchronously, so IndoorStep4 sees both values when it starts.
        edit.commit();

        Intent i = new Intent(getApplicationContext(), IndoorStep4.class);
        startActivity(i);
        finish();
    }

    /**
     * Handles one scan-results broadcast: it filters and classifies the results, then passes them
     * to updateWifiInfo.
     */
    class WifiReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            // Unregisters on the first delivery, so each getLocalWifiList call gets a single
            // callback; a new receiver is registered for every scan.
            unregisterReceiver(this);
            wifiList.clear();
            final List<ScanResult> scanResults = wifiManager.getScanResults();

            for (int i = 0; i < scanResults.size(); i++) {
                // Each result takes one of three paths. An SSID starting with the camera prefix
                // (dash or underscore, case-insensitive) is skipped. A frequency above 5000 MHz
                // only updates is5GHZWifi. Everything else is classified and added to the list.
                ScanResult scan = scanResults.get(i);
                WifiNetwork wifi = new WifiNetwork();

                // DO NOT ADD CAMERA NETWORKS
                if(scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla-".toUpperCase(Locale.getDefault())) || scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla_".toUpperCase(Locale.getDefault()))) {

                }
                // CHECK FOR 5GHZ NETWORK
                else if(scan.frequency > 5000) {
                    // 5 GHz results are never listed; a match only records that the typed network
                    // exists on that band.
                    if(scan.SSID.equalsIgnoreCase(txtSSID.getText().toString()))
                        is5GHZWifi = true;
                }

                // ADD TO LIST
                else {
                    wifi.SSID = scan.SSID;

                    // Case-insensitive match: typing home marks a scanned Home as found on 2.4
                    // GHz.
                    if(scan.SSID.equalsIgnoreCase(txtSSID.getText().toString()))
                        is2_4GHZWifi = true;

                    String capabilities = scanResults.get(i).capabilities;
                    // security: 0 none, 1 WEP, 2 TKIP, 3 CCMP
                    byte security = 0;
                    // enc_type: 0 none, 2 WPA, 3 WPA2
                    byte enc_type = 0;

                    // Order matters: a capabilities string such as [WPA2-PSK-CCMP+TKIP] contains
                    // both ciphers and is scored as CCMP, which is 3.
                    if (capabilities.contains("CCMP"))
                        security = 3;
                    else if (capabilities.contains("TKIP"))
                        security = 2;
                    else if (capabilities.contains("WEP"))
                        security = 1;

                    // WPA2 is tested before WPA because any string containing WPA2 also contains
                    // WPA; [WPA2-PSK-CCMP] gives enc_type 3. WEP networks keep enc_type 0.
                    if (security != 1) {
                        if (capabilities.contains("WPA2"))
                            enc_type = 3;
                        else if (capabilities.contains("WPA"))
                            enc_type = 2;
                    }

                    wifi.enc_type = enc_type;
                    wifi.security = security;

                    byte enc_level = 0;
                    // Maps the pair to a level from 1 to 6 and a label; for example, security 3
                    // with enc_type 3 gives level 6, WPA2-AES. A pair not listed, such as a cipher
                    // with no WPA marker, leaves enc_level 0 and network_type unset.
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
                }
            }

            // A fixed extra entry is appended after every scan, labelled WPA2-AES with level 5, so
            // the list is never empty even when no network was found.
            WifiNetwork wifi = new WifiNetwork();
            wifi.SSID = "Non Broadcast";
            wifi.network_type = "WPA2-AES";
            wifi.enc_level = 5;

            wifiList.add(wifi);

            // networks refers to wifiList itself; nothing is copied.
            networks = wifiList;
            // Runs on the receiver's thread; updateWifiInfo moves its own work onto the UI thread.
            updateWifiInfo();
        }
    }

    /**
     * Starts one scan cycle; the progress dialog shown here stays up until updateWifiInfo
     * dismisses it.
     */
    private void getLocalWifiList(){

        activity.runOnUiThread(new Runnable() {
            public void run() {
                loading = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
                loading.setTitle("Scanning WiFi Networks...");
                loading.setMessage("Please wait.");
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();
            }
        });

        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Turns WiFi on if it is off, so that a scan can run.
        if(!wifiManager.isWifiEnabled()){
            wifiManager.setWifiEnabled(true);
        }

        // Cleared so flags from an earlier scan cannot decide this one.
        is2_4GHZWifi = false;
        is5GHZWifi = false;

        receiverWifi = new WifiReceiver();
        // Registered before startScan, so a broadcast that arrives quickly is not missed.
        registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if(!wifiManager.startScan()) {
            // The scan did not start, so no broadcast will come; use the last cached results.
            receiverWifi.onReceive(getApplicationContext(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    /**
     * Acts on the scan in a fixed order: dismiss the progress dialog, remember the matching
     * network, then choose an outcome from the two band flags.
     */
    private void updateWifiInfo(){
        activity.runOnUiThread(new Runnable() {
            public void run() {

                if (loading != null)
                    loading.dismiss();

                for (WifiNetwork network : networks) {
                    if (txtSSID.getText().toString().equalsIgnoreCase(network.SSID)) {
                        selectedNetwork = network;
                        break;
                    }
                }

                // Seen only on 5 GHz: the user is warned, and Yes still continues to the next
                // step.
                if (is5GHZWifi && !is2_4GHZWifi) {
                    new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                            .setTitle("5 GHz Wifi Detected")
                            .setMessage("Guardzilla has detected that your wireless network may be 5 GHz.  Guardzilla requires a 2.4 GHz wireless network in order to operate.  Do you wish to continue?")
                            .setCancelable(true)
                            .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    nextStep();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                } else if (!is5GHZWifi && !is2_4GHZWifi) {
                    // Seen on neither band: Yes still continues, No stays on this screen.
                    new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                            .setTitle("Wifi network not found!")
                            .setMessage("Guardzilla could not locate the Wifi network entered. Do you wish to continue?")
                            .setCancelable(true)
                            .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    nextStep();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();


                } else {


                    // Seen on 2.4 GHz: the step advances only if the phone is on that same
                    // network, compared case-sensitively. An empty connectedWifi, meaning the
                    // phone was off WiFi at creation, always shows this error.
                    if(connectedWifi.length() == 0 || !txtSSID.getText().toString().equals(connectedWifi)){

                        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                                .setTitle("Wireless Error!")
                                .setMessage("Please make sure that your phone is connected to the same wireless network that you are using for your Guardzilla!")
                                .setCancelable(true)
                                .setPositiveButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                       dialog.dismiss();
                                    }
                                })
                                .show();
                    } else {

                        nextStep();

                    }
                }
                // Logs the typed SSID for every outcome, including those that show a dialog.
                Guardzilla.appendLog("ssid: " + txtSSID.getText().toString(), activity.getClass().getSimpleName());

            }
        });
    }

    /**
     * Reads the phone's WiFi connection. If it is connected, fills the SSID field and
     * connectedWifi; either way it returns whether WiFi is connected.
     */
    private boolean getConnectedWifi(){

        boolean isConnected = true;
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        Guardzilla.appendLog("connected: " + mWifi.isConnected(), activity.getClass().getSimpleName());

        if (!mWifi.isConnected()) {
            isConnected = false;
        } else {
            WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // strip the surrounding quotes from the SSID
            String ssid = wifiInfo.getSSID();
            // getSSID wraps a UTF-8 name in double quotes, so "Home" becomes Home; a name without
            // a leading quote is kept as it is.
            if(ssid.startsWith("\"")) ssid = ssid.substring(1,ssid.length()-1);

            txtSSID.setText(ssid);
            // Captured only here, at creation, so joining another network later does not change
            // what updateWifiInfo compares against.
            connectedWifi = ssid;
        }
        return isConnected;
    }

    @Override
    public void onBackPressed(){
        btnBack.performClick();
    }
}
