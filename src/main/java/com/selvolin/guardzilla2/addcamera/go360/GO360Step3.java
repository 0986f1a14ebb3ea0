/*
 * Collects the Wi-Fi network name for camera setup and checks it against a fresh Wi-Fi scan before
 * moving on. When the screen opens, the name field is prefilled with the phone's connected SSID.
 * Pressing Next requests coarse location permission if it is missing, then starts a scan. The scan
 * receiver fills the shared wifiList and sets the 2.4 GHz and 5 GHz flags for the entered name,
 * and updateWifiInfo then decides on the UI thread whether to warn, block or proceed. nextStep
 * saves the name in the signup preferences, under keys that step 4 reads, and opens step 4.
 */
package com.selvolin.guardzilla2.addcamera.go360;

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

public class GO360Step3 extends BaseActivity {
    View btnNext;
    View btnBack;
    TextView btnHelp;
    EditText txtSSID;
    private WifiReceiver receiverWifi;
    private WifiManager wifiManager;
    private List<WifiNetwork> networks = null;
    private WifiNetwork selectedNetwork = null;
    private final ArrayList<WifiNetwork> wifiList = new ArrayList<>();
    /**
     * Set only by WifiReceiver, when a scan result's SSID matches the entered name ignoring case,
     * and reset before each scan so flags from an earlier Next press do not carry over.
     */
    private boolean is5GHZWifi = false;
    private boolean is2_4GHZWifi = false;
    /**
     * Progress dialog shown while a scan runs; updateWifiInfo dismisses it once results are
     * processed.
     */
    private ProgressDialog loading;
    private GO360Step3 activity = this;
    /**
     * SSID the phone was connected to when the screen opened, without quotes; it stays empty when
     * Wi-Fi is not connected, and then updateWifiInfo always ends in the wireless error dialog.
     */
    private String connectedWifi = "";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so that only this
     * request starts a scan.
     */
    private int WIFI_REQUEST_CODE = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_gz360_step3, "Step 3", false, "help");
        returnToMain = false;
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = (TextView)findViewById(R.id.btnHelp);
        txtSSID = (EditText)findViewById(R.id.txtSSID);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), GO360Step2.class);
                startActivity(i);
                finish();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scan results need coarse location permission; without it the user sees an
                // explanation, and the scan continues from onRequestPermissionsResult only if
                // permission is granted.
                if (application.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    getLocalWifiList();
                }
                else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle(getString(R.string.permission_needed))
                            .setMessage(getString(R.string.location_wifi_permission_reason))
                            .setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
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
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), GO360Wifi.class);
                startActivity(i);
                finish();
            }
        });
        // Runs once at creation, so connectedWifi reflects the network at screen open, not at the
        // moment Next is pressed.
        getConnectedWifi();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked because exactly one permission is requested; a denial
        // leaves the user on this screen with no scan.
        if (requestCode == WIFI_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("Guardzilla", "Permission: "+permissions[0]+ "was "+grantResults[0]);
            getLocalWifiList();
        }
    }
    private void nextStep()
    {
        // True when the entered name exactly matches the saved one (case-sensitive), and step 4
        // uses it to offer the stored password; for example, saved "HomeNet" and entered "homenet"
        // gives false.
        boolean useLastNetwork = application.signupPrefs.getString("network_ssid", "").equals(txtSSID.getText().toString());
        SharedPreferences.Editor edit = application.signupPrefs.edit();
        edit.putString("network_ssid", txtSSID.getText().toString());
        edit.putBoolean("last_network", useLastNetwork);
        // commit writes synchronously, so step 4 reads the new values when it starts.
        edit.commit();

        Intent i = new Intent(getApplicationContext(), GO360Step4.class);
        startActivity(i);
        finish();
    }

    private void getLocalWifiList() {

        // The dialog is built on the UI thread, and the scan setup below continues on the caller's
        // thread.
        this.activity.runOnUiThread(new Runnable() {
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
            // Turns Wi-Fi on so that startScan has a radio to use.
            wifiManager.setWifiEnabled(true);
        }
        is2_4GHZWifi = false;
        is5GHZWifi= false;
        // A new receiver is registered for each scan; it unregisters itself on its first call, so
        // each Next press is handled once.
        receiverWifi = new WifiReceiver();
        registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if(!wifiManager.startScan()) {
            // The scan did not start, so no broadcast will come; use the last cached results.
            receiverWifi.onReceive(getApplicationContext(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    private void updateWifiInfo() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loading != null) {
                    loading.dismiss();
                }

                // Picks the first listed network whose SSID matches the entered text ignoring
                // case; the list always holds at least the manual entry appended by the receiver.
                for (WifiNetwork network : networks) {
                    if (txtSSID.getText().toString().equalsIgnoreCase(network.SSID)) {
                        selectedNetwork = network;
                        break;
                    }
                }

                // Order of checks: a match only in the 5 GHz band warns, no match warns, and a 2.4
                // GHz match whose name is not exactly the connected SSID blocks; otherwise the
                // flow proceeds. For example, "Home" seen at 2412 and 5180 MHz sets both flags,
                // passes the first two checks and is then compared with connectedWifi.
                if (is5GHZWifi && !is2_4GHZWifi) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle("5 GHz Wifi Detected")
                            .setMessage("Guardzilla has detected that your wireless network may be 5 GHz.  Guardzilla requires a 2.4 GHz wireless network in order to operate.  Do you wish to continue?")
                            .setCancelable(true)
                            .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    nextStep();
                                    dialogInterface.dismiss();
                                }
                            })
                            .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();
                } else if (!is5GHZWifi && !is2_4GHZWifi) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle("Wifi network not found!")
                            .setMessage("Guardzilla could not locate the Wifi network entered. Do you wish to continue?")
                            .setCancelable(true)
                            .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    nextStep();
                                    dialogInterface.dismiss();
                                }
                            })
                            .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();

                }
                else if (connectedWifi.length() == 0 || !txtSSID.getText().toString().equals(connectedWifi)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle("Wireless Error!")
                            .setMessage("Please make sure that your phone is connected to the same wireless network that you are using for your Guardzilla!")
                            .setCancelable(true)
                            .setPositiveButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();
                }
                else {
                    nextStep();
                }

                // Logs the entered SSID whichever branch was taken above.
                Guardzilla.appendLog("ssid: "+txtSSID.getText().toString(), activity.getClass().getSimpleName());
            }
        });


    }

    /**
     * Reads the connected Wi-Fi SSID into the field and connectedWifi, and returns whether Wi-Fi
     * is connected.
     */
    private boolean getConnectedWifi() {
            boolean wifiConnected = false;
            ConnectivityManager conMan = (ConnectivityManager)
                    getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            Guardzilla.appendLog("connected: " + netInfo.isConnected(), activity.getClass().getSimpleName());
            if (netInfo.isConnected()) {
                wifiConnected = true;
                WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wm.getConnectionInfo();
                String ssid = info.getSSID();
                // Android wraps UTF-8 SSIDs in double quotes, so the first and last characters are
                // dropped; for example, "\"Home\"" becomes "Home".
                if (ssid.startsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }

                txtSSID.setText(ssid);
                connectedWifi = ssid;
            }

            return wifiConnected;
        }


    /**
     * Turns the current scan results into WifiNetwork entries and sets the band flags for the
     * entered name, then hands off to updateWifiInfo.
     */
    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            // Unregisters before any work so a later broadcast cannot process the same scan again;
            // this also holds when getLocalWifiList calls it directly after a failed startScan.
            unregisterReceiver(this);
            wifiList.clear();

            List<ScanResult> wifiScanList = wifiManager.getScanResults();
            for (int i = 0; i < wifiScanList.size(); i++) {
                ScanResult scan = wifiScanList.get(i);
                WifiNetwork wifi = new WifiNetwork();
                // Skips networks whose names begin with either camera-hotspot prefix, comparing
                // upper-cased forms.
                if (!scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla-".toUpperCase(Locale.getDefault())) &&
                    !scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla_".toUpperCase(Locale.getDefault()))) {
                    // Frequency is in MHz, so a value above 5000 counts as 5 GHz; such results
                    // only set the flag and are not listed. For example, 5180 sets the flag, while
                    // 2437 is listed.
                    if (scan.frequency > 5000) {
                        if (scan.SSID.equalsIgnoreCase(txtSSID.getText().toString())) {
                            is5GHZWifi = true;
                        }
                    } else {
                        wifi.SSID = scan.SSID;

                        if (scan.SSID.equalsIgnoreCase(txtSSID.getText().toString())) {
                            is2_4GHZWifi = true;
                        }

                        String mCapabilities = wifiScanList.get(i).capabilities;

                        // Cipher is checked in the order CCMP, TKIP, WEP (3, 2, 1, else 0), so a
                        // capabilities string that has both CCMP and TKIP gets 3.
                        byte security_type = (byte) (mCapabilities.contains("CCMP") ? 3 : mCapabilities.contains("TKIP") ? 2 : mCapabilities.contains("WEP") ? 1 : 0);

                        // WEP forces 0; otherwise WPA2 gives 3 and WPA gives 2. For example,
                        // "[WPA2-PSK-CCMP][ESS]" gives security 3 and enc 3, which the chain below
                        // maps to level 6, "WPA2-AES".
                        byte enc_type = (byte) (security_type == 1 ? 0 : mCapabilities.contains("WPA2") ? 3 : mCapabilities.contains("WPA") ? 2 : 0);
                        wifi.enc_type = enc_type;
                        wifi.security = security_type;

                        byte enc_level = 0;

                        // Pairs not matched below, such as WPA2 with no named cipher, keep
                        // enc_level 0 and leave network_type unset.
                        if (security_type == 0 && enc_type == 0) {
                            enc_level = 1;
                            wifi.network_type = "None";

                        } else if (security_type == 1 && enc_type == 0) {
                            enc_level = 2;
                            wifi.network_type = "WEP";
                        } else if (security_type == 2 && enc_type == 2) {
                            enc_level = 3;
                            wifi.network_type = "WPA-TKIP";
                        } else if (security_type == 3 && enc_type == 2) {
                            enc_level = 4;
                            wifi.network_type = "WPA-AES";
                        } else if (security_type == 2 && enc_type == 3) {
                            enc_level = 5;
                            wifi.network_type = "WPA2-TKIP";
                        } else if (security_type == 3 && enc_type == 3) {
                            enc_level = 6;
                            wifi.network_type = "WPA2-AES";
                        }

                        wifi.enc_level = enc_level;
                        System.out.println(wifiScanList.get(i).SSID);
                        wifiList.add(wifi);

                    }
                }
            }

            {
                // One manual entry is always appended after the scan results.
                WifiNetwork wifi = new WifiNetwork();
                wifi.SSID="Non Broadcast";
                wifi.network_type = "WPA2-AES";
                wifi.enc_level = 5;
                wifiList.add(wifi);
            }
            // networks refers to the same list object as wifiList, so the next scan's clear()
            // empties it too.
            networks = wifiList;

            updateWifiInfo();
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back key acts like the Back button and returns to step 2.
        btnBack.performClick();
    }

}
