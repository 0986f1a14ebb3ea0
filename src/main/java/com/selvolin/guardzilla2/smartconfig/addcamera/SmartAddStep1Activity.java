/*
 * Collects the Wi-Fi name and password that the camera will be given, and stores them in
 * signupPrefs for the next setup screen. onCreate first checks through getConnectedWifi that the
 * phone is on Wi-Fi, which also fills in the SSID and mLocalIp; if it is not, it sends the user to
 * a not-connected screen. Once coarse location permission is held, getLocalWifiList runs a scan.
 * WifiReceiver turns the results into WifiNetwork entries and sets the band flags, then
 * updateWifiInfo picks selectedNetwork and may warn about 5 GHz. The Next handler checks the
 * entries and saves them before moving to SmartAddStep1ConfirmActivity.
 */
package com.selvolin.guardzilla2.smartconfig.addcamera;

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
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.settings.WifiListAdapter;
import com.selvolin.guardzilla2.settings.WifiNetwork;
import com.selvolin.guardzilla2.utilities.LanDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SmartAddStep1Activity extends BaseActivity {

    /**
     * Lets the anonymous listeners and runnables below pass the activity itself, where a bare this
     * would mean the inner object.
     */
    private final SmartAddStep1Activity activity = this;

    /**
     * Stays null until the first scan result arrives; WifiReceiver then points it at the same list
     * object as wifiList rather than a copy.
     */
    private List<WifiNetwork> networks = null;
    /**
     * Set only by updateWifiInfo, to the scanned entry whose SSID matches txtSSID ignoring case.
     * While it is null, Next refuses to continue.
     */
    private WifiNetwork selectedNetwork = null;
    private final ArrayList<WifiNetwork> wifiList = new ArrayList<>();
    WifiListAdapter wifiAdapter;
    private WifiManager wifiManager;
    private WifiReceiver receiverWifi;

    private ProgressDialog loading;

    private EditText txtSSID;
    private TextView lblSSID;
    private EditText txtWifiPassword;
    private EditText txtConfirmPassword;
    private TextView btnHelp;
    private View btnNext;
    private View btnBack;
    private Switch btnShowPassword;

    private ProgressDialog progress;

    private String device_uid;
    private Date startSearch;
    /**
     * Raw IPv4 int from WifiInfo.getIpAddress, filled by getConnectedWifi and saved by Next as
     * network_ip_address.
     */
    int mLocalIp;
    boolean cameraConnected;

    private boolean showWifiMenu = true;
    private Thread waitThread = null;
    private Thread searchThread = null;
    private int retryCount = 0;
    private int searchDelay = 45;
    private List<LanDevice> devices = null;
    private boolean cameraFound = false;
    private boolean stopThreads = false;
    private Thread progressThread = null;

    private final int maxProgress = 200;  // 100 * 2
    /**
     * WifiReceiver sets these two flags when the connected SSID shows up on the 5 GHz or the 2.4
     * GHz band. They are never cleared, so they add up over repeated scans; updateWifiInfo warns
     * only when the SSID was seen on 5 GHz alone.
     */
    private boolean is5GHZWifi = false;
    private boolean is2_4GHZWifi = false;

    /******************************************************************************/
    /*********************************** LOADERS **********************************/
    /******************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_smart_addcamera_step1, "Connect to WiFi", false, "help");
        returnToMain = false;
        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });
        returnToMain = false;
        btnShowPassword = findViewById(R.id.btnShowPassword);
        device_uid = application.signupPrefs.getString("device_uid", "");

        lblSSID = findViewById(R.id.lblSSID);
        txtWifiPassword = findViewById(R.id.txtWifiPassword);
        txtConfirmPassword = findViewById(R.id.txtConfirmPassword);
        lblSSID.setText("");
        txtSSID = findViewById(R.id.txtSSID);
        // txtSSID is hidden, but it holds the name that scan results are matched against, while
        // lblSSID is what the user sees and what Next checks for emptiness.
        txtSSID.setVisibility(View.INVISIBLE);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String wifi_pass = txtWifiPassword.getText().toString().trim();
                String confirmPass = txtConfirmPassword.getText().toString().trim();
                String ssid = lblSSID.getText().toString().trim();

                // Checks run in this order: SSID present, a scanned network selected, password
                // present unless the network is open, then password equals confirmation. For an
                // open network ("None") with both boxes empty, the two empty strings match and it
                // proceeds.
                if (ssid.length() == 0) {
                    Toast.makeText(activity, "Wifi Network SSID is required!", Toast.LENGTH_SHORT).show();
                } else if (selectedNetwork != null) {
                    if (wifi_pass.length() == 0 && !selectedNetwork.network_type.equals("None")) {
                        Toast.makeText(activity, "WiFi Password is required!", Toast.LENGTH_SHORT).show();
                    } else if (wifi_pass.equals(confirmPass)) {
                        SharedPreferences.Editor edit = application.signupPrefs.edit();
                        edit.putString("network_ssid", selectedNetwork.SSID);
                        edit.putString("network_type", selectedNetwork.network_type);
                        edit.putInt("network_enc_level", selectedNetwork.enc_level);
                        edit.putInt("network_ip_address", mLocalIp);
                        // For an open network, any typed password is dropped only after the match
                        // check has passed, so mismatched text still blocks Next.
                        if (selectedNetwork.network_type.equals("None"))
                            wifi_pass = "";
                        edit.putString("network_pass", wifi_pass);
                        // commit writes synchronously, so the confirm screen started just below
                        // reads the new values.
                        edit.commit();

                        String camType = application.signupPrefs.getString("camera_type", "");
                        // For an outdoor camera the LAN scan is started now, so it can run in the
                        // background during the later steps.
                        if (camType.equals("outdoor"))
                            application.scanLAN();  // Go ahead and start network scan for camera

                        Intent i = new Intent(getApplicationContext(), SmartAddStep1ConfirmActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        Toast.makeText(activity, "WiFi Password does not match!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, "No WiFi network is selected!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), SmartAddConnectActivity.class);
                startActivity(i);
                finish();
            }
        });
        // Both fields start as visible plain text. The toggle flips the switch before its listener
        // is attached, so that flip does not change the input types.
        txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        btnShowPassword.toggle();
        btnShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (isChecked) {
                    txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    // Unchecked means masked: adding TYPE_TEXT_VARIATION_PASSWORD hides the
                    // characters in both fields.
                    txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
        // New Permission Check for Location/Wifi (Marshmallow and later)
        // See if user gave us permission to use Wifi or Location already
        if(!getConnectedWifi()) {
            // The phone is not on Wi-Fi, so no SSID or IP is known and the scan is skipped in
            // favour of the not-connected screen.
            Intent i = new Intent(getApplicationContext(), SmartAddNotConnectedActivity.class);
            startActivity(i);
            finish();
        }
        else if (application.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Permission was granted earlier, so scanning can start at once.
            getLocalWifiList();
        } else {
            // Lets make sure the user knows why it necessary
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(getString(R.string.permission_needed)).setMessage(getString(R.string.location_wifi_permission_reason)).setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    // The answer comes back through onRequestPermissionsResult with this code. If
                    // the user denies it, no scan runs, selectedNetwork stays null, and Next only
                    // shows the "No WiFi network is selected!" toast.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, WIFI_REQUEST_CODE);
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /******************************************************************************/
    /******************************* PERMISSIONS **********************************/
    /******************************************************************************/

    private int WIFI_REQUEST_CODE = 300;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only one permission is requested, so only the first grant result is inspected; an empty
        // array (a cancelled request) skips the scan.
        if (requestCode == WIFI_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Permission Granted!
                Log.v("Guardzilla", "Permission: " + permissions[0] + "was " + grantResults[0]);
                getLocalWifiList();
            }
        }
    }

    /******************************************************************************/
    /**************************** METHODS AND HANDLING ****************************/
    /******************************************************************************/

    private boolean getConnectedWifi() {
        // Returns true only when the Wi-Fi NetworkInfo reports a connection. Along the way it
        // stores mLocalIp, fills both SSID views and may offer the saved settings.
        boolean state = false;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        Guardzilla.appendLog("connected: " + networkInfo.isConnected(), activity.getClass().getSimpleName());
        if (networkInfo.isConnected()) {
            WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm.getConnectionInfo();
            mLocalIp = wifiInfo.getIpAddress();
            Guardzilla.appendLog(String.format("ip: 0x%x", mLocalIp), activity.getClass().getSimpleName());
            String ssid = wifiInfo.getSSID();
            // getSSID returns the name wrapped in double quotes when it can be read as text. The
            // first and last characters are cut off, so "\"Home\"" becomes "Home".
            if (ssid.startsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }

            txtSSID.setText(ssid);
            lblSSID.setText(ssid);

            if (!ssid.equals("")) {
                // If the current network is the one saved last time, a dialog offers to refill the
                // fields. Yes copies the stored SSID and password into both password boxes; Cancel
                // leaves them empty.
                if (ssid.equals(application.signupPrefs.getString("network_ssid", ""))) {
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setTitle("Use Last Network?")
                            .setMessage("Would you like to use the previously entered network settings?")
                            .setCancelable(true)
                            .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog2, int id) {
                                    // get settings from app settings
                                    txtSSID.setText(application.signupPrefs.getString("network_ssid", ""));
                                    lblSSID.setText(application.signupPrefs.getString("network_ssid", ""));
                                    txtWifiPassword.setText(application.signupPrefs.getString("network_pass", ""));
                                    txtConfirmPassword.setText(application.signupPrefs.getString("network_pass", ""));
                                    dialog2.dismiss();
                                }
                            })
                            .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog2, int id) {
                                    dialog2.dismiss();
                                }
                            })
                            .show();
                }
            }

            state = true;
        }
        return state;
    }

    /**
     * Runs its work through runOnUiThread, so dismissing the dialog, picking the network and
     * building the alert all happen on the UI thread, whichever thread calls it.
     */
    private void updateWifiInfo() {
        // Run this in UI thread, so we can update the UI.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Closing all the Dialogs

                if (loading != null) {
                    // Closes the scanning dialog that getLocalWifiList opened. It cannot be
                    // cancelled by the user, so this dismiss or onDestroy is what removes it.
                    loading.dismiss();
                }

                // Match the textbox SSID against the scanned networks.
                // If textbox entry does not match a broadcasted SSID, then it will not be found in networks list.

                for (WifiNetwork net : networks) {
                    // The first case-insensitive match wins. Entries on 5 GHz were never added, so
                    // an SSID seen only on 5 GHz is not found, and selectedNetwork keeps its
                    // previous value.
                    if (txtSSID.getText().toString().equalsIgnoreCase(net.SSID)) {
                        selectedNetwork = net;
                        break;
                    }
                }

                // If selected 5 ghz by mistake, lets popup an alert to notify the user

                if (is5GHZWifi && !is2_4GHZWifi) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle("5 GHz Wifi Detected").setMessage("Guardzilla has detected that your wireless network may be 5 GHz.  Guardzilla requires a 2.4 GHz wireless network in order to operate.  Please confirm that your network supports 2.4 GHz before continuing.").setCancelable(true).setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
                Guardzilla.appendLog("ssid: " + txtSSID.getText().toString(), activity.getClass().getSimpleName());
            }
        });

    }

    // In order for getLocalWifiList to work with Android Marshmallow and beyond
    // ACCESS_COARSE_LOCATION permission is needed.
    // Also, it must have permission granted by user, so this is done in the onCreate.
    private void getLocalWifiList() {

        // Create a dialog to let them know we are looking for Wifi Networks
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Opens a dialog that cannot be cancelled while the scan runs. It is stored in
                // loading, so updateWifiInfo or onDestroy can close it.
                loading = new ProgressDialog(SmartAddStep1Activity.this.activity);
                loading.setTitle("Scanning WiFi Networks...");
                loading.setMessage("Please wait.");
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();
            }
        });

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A scan needs Wi-Fi turned on, so the code turns it on if it is off.
        if (wifiManager.isWifiEnabled() == false) {
            wifiManager.setWifiEnabled(true);
        }

        // Start the Wifi scan
        receiverWifi = new WifiReceiver();
        // The receiver is registered before startScan so the results broadcast is not missed.
        // onReceive unregisters it the first time, so each call to getLocalWifiList gives one
        // update.
        registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if(!wifiManager.startScan()) {
            // The scan did not start, so no broadcast will come; use the last cached results.
            receiverWifi.onReceive(getApplicationContext(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    @Override
    public void onBackPressed() {
        // System back goes to SmartAddChooseActivity, while the on-screen Back button goes to
        // SmartAddConnectActivity.
        Intent i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a scanning dialog that is still open when the activity goes away, so it does not
        // outlive its window.
        if(loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    /**
     * Handles one batch of scan results. It drops the camera's own hotspots and every result above
     * 5000 MHz, sorts each remaining result into a security level, adds a Non Broadcast entry, and
     * hands the list to updateWifiInfo.
     */
    class WifiReceiver extends BroadcastReceiver {

        public void onReceive(Context c, Intent intent) {
            // Unregistering comes first, which makes the receiver one-shot. This also works on the
            // direct call from getLocalWifiList, because the receiver is still registered then.
            unregisterReceiver(this);
            // The list is reused and cleared, and networks points at it, so both see the new
            // contents.
            wifiList.clear();
            List<ScanResult> results = wifiManager.getScanResults();
            for (int i = 0; i < results.size(); i++) {
                ScanResult result = results.get(i);
                WifiNetwork wifi = new WifiNetwork();
                // SSIDs beginning with "Guardzilla-" or "Guardzilla_" are skipped, compared in
                // upper case under the default locale.
                if (!(result.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla-".toUpperCase(Locale.getDefault()))) &&
                        !(result.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla_".toUpperCase(Locale.getDefault())))) { // skip Guardzilla
                    // ScanResult.frequency is in MHz, so 5180 counts as 5 GHz and 2412 does not. A
                    // 5 GHz result is only noted when its SSID matches, and it is never listed.
                    if (result.frequency > 5000) {
                        if (result.SSID.equalsIgnoreCase(txtSSID.getText().toString()))
                            is5GHZWifi = true;
                        continue;   // dont add it if its a 5ghz network
                    }
                    wifi.SSID = result.SSID;
                    if (result.SSID.equalsIgnoreCase(txtSSID.getText().toString()))
                        is2_4GHZWifi = true;
                    String capabilities = results.get(i).capabilities;

                    byte securityType;
                    // The cipher is checked strongest first. CCMP gives 3, TKIP 2, WEP 1 and
                    // anything else 0, so a mixed "CCMP+TKIP" network counts as 3.
                    if (capabilities.contains("CCMP")) {
                        securityType = 3;
                    } else if (capabilities.contains("TKIP")) {
                        securityType = 2;
                    } else if (capabilities.contains("WEP"))
                        securityType = 1;
                    else
                        securityType = 0;
                    // "WPA2" is tested before "WPA" because every WPA2 string also contains "WPA".
                    // WEP is forced to 0 whatever else the string holds.
                    byte encryptionType;
                    if (securityType == 1) // WEP
                        encryptionType = 0;
                    else if (capabilities.contains("WPA2"))
                        encryptionType = 3;
                    else if (capabilities.contains("WPA"))
                        encryptionType = 2;
                    else
                        encryptionType = 0;

                    wifi.enc_type = encryptionType;
                    wifi.security = securityType;

                    // Six (security, encryption) pairs map to levels 1 through 6. For example,
                    // "[WPA2-PSK-CCMP][ESS]" gives security 3 and encryption 3, which is level 6,
                    // "WPA2-AES". Any other pair, such as "[WPA-PSK]" with no cipher (security 0,
                    // encryption 2), keeps level 0 and gets no network_type here.
                    byte enc_level = 0;
                    if (securityType == 0 && encryptionType == 0) {
                        enc_level = 1;
                        wifi.network_type = "None";
                    } else if (securityType == 1 && encryptionType == 0) {
                        enc_level = 2;
                        wifi.network_type = "WEP";
                    } else if (securityType == 2 && encryptionType == 2) {
                        enc_level = 3;
                        wifi.network_type = "WPA-TKIP";
                    } else if (securityType == 3 && encryptionType == 2) {
                        enc_level = 4;
                        wifi.network_type = "WPA-AES";
                    } else if (securityType == 2 && encryptionType == 3) {
                        enc_level = 5;
                        wifi.network_type = "WPA2-TKIP";
                    } else if (securityType == 3 && encryptionType == 3) {
                        enc_level = 6;
                        wifi.network_type = "WPA2-AES";
                    }

                    wifi.enc_level = enc_level;

                    System.out.println(results.get(i).SSID);
                    wifiList.add(wifi);
                }
            }

            // Lets add a non_broadcast item, and make it WPA2-AES always
            WifiNetwork wifiNB = new WifiNetwork();
            wifiNB.SSID = "Non Broadcast";
            wifiNB.network_type = "WPA2-AES";
            wifiNB.enc_level = 5;
            wifiList.add(wifiNB);

            // networks is published before updateWifiInfo runs, because that method loops over it.
            networks = wifiList;
            updateWifiInfo();

        }
    }
}
