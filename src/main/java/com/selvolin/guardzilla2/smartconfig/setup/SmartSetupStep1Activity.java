/*
 * Collects the home Wi-Fi details for camera setup. On creation it reads the SSID and local IP of
 * the connected Wi-Fi, then, once location permission is held, scans nearby networks. A one-shot
 * receiver classifies each scan result by security type and picks the entry matching the connected
 * SSID as selectedNetwork. The Next handler checks the entered and confirmed passwords against
 * that selection, writes SSID, type, encryption level, IP and password into signupPrefs, and moves
 * to the confirm step. Until a scan finishes, selectedNetwork stays null and Next refuses to
 * continue; with no Wi-Fi connection the user is sent to NotConnectedActivity instead.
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
import com.selvolin.guardzilla2.settings.WifiNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SmartSetupStep1Activity extends BaseActivity {
    /**
     * Lets the anonymous listeners below reach the activity, since `this` inside them is the
     * listener.
     */
    private final SmartSetupStep1Activity activity = this;

    private View btnNext;
    private TextView btnHelp;
    private Switch btnShowPassword;
    private View btnBack;
    private TextView lblSSID;
    private EditText txtSSID;
    private EditText txtWifiPassword;
    private EditText txtConfirmPassword;

    private ProgressDialog loading;
    /**
     * Set by WifiReceiver to the same object as wifiList, not a copy, and null until the first
     * scan completes; updateWifiInfo iterates it.
     */
    private List<WifiNetwork> networks = null;
    /**
     * First scanned 2.4 GHz entry whose SSID equals the connected SSID, ignoring case; stays null
     * if the connected network was only seen on 5 GHz or not at all, which makes Next show "No
     * WiFi network is selected!".
     */
    private WifiNetwork selectedNetwork = null;
    private final ArrayList<WifiNetwork> wifiList = new ArrayList<>();
    /**
     * IPv4 address of this phone from WifiInfo.getIpAddress, saved as network_ip_address when Next
     * succeeds.
     */
    int mLocalIp;
    private WifiReceiver receiverWifi;
    private WifiManager wifiManager;
    /**
     * Set when the connected SSID is seen above 5000 MHz; together with is2_4GHZWifi it decides
     * whether the 5 GHz warning appears.
     */
    private boolean is5GHZWifi = false;
    private boolean is2_4GHZWifi = false;
    /**
     * Request code that onRequestPermissionsResult matches to resume the scan.
     */
    private int WIFI_REQUEST_CODE = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_smart_setup_step1, "Connect to WiFi", false, "help");

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = (TextView)findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start Help activity
                Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
                // Hands the inherited packageName and className to HelpActivity; this activity
                // finishes, so returning from help does not come back here.
                intent.putExtra("package", packageName);
                intent.putExtra("class", className);
                startActivity(intent);
                finish();
            }
        });
        btnShowPassword = (Switch)findViewById(R.id.btnShowPassword);

        lblSSID = (TextView)findViewById(R.id.lblSSID);
        txtWifiPassword = (EditText) findViewById(R.id.txtWifiPassword);
        txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);
        // The label starts empty and is filled only by getConnectedWifi, so an unconnected state
        // leaves the SSID empty.
        lblSSID.setText("");
        txtSSID = (EditText) findViewById(R.id.txtSSID);
        // Hidden field that holds the connected SSID for matching against scan results in the
        // receiver and updateWifiInfo.
        txtSSID.setVisibility(View.INVISIBLE);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor is opened up front but only committed on the fully valid path, so
                // failed checks write nothing.
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                String pass = txtWifiPassword.getText().toString().trim();
                String pass2 = txtConfirmPassword.getText().toString().trim();
                String ssid = lblSSID.getText().toString().trim();

                Guardzilla.appendLog(String.format("The user selected SSID [%s] as their home wifi.", ssid));
                if (ssid.length() == 0) {
                    Toast.makeText(activity, "Wifi Network SSID is required!", Toast.LENGTH_SHORT).show();
                } else if(selectedNetwork != null){
                    // Open networks (network_type "None") may have an empty password; every other
                    // type needs one.
                    if (pass.length() == 0 && !selectedNetwork.network_type.equals("None")) {
                        Toast.makeText(activity, "WiFi Password is required!", Toast.LENGTH_SHORT).show();
                    } else {

                        // Both entries were trimmed, so "abc " and "abc" count as a match and
                        // "abc" is what gets stored.
                        if (pass.equals(pass2)) {
                            edit.putString("network_ssid", selectedNetwork.SSID);
                            edit.putString("network_type", selectedNetwork.network_type);
                            edit.putInt("network_enc_level", selectedNetwork.enc_level);
                            edit.putInt("network_ip_address", mLocalIp);
                            // Any text typed for an open network is discarded so an empty password
                            // is saved.
                            if (selectedNetwork.network_type.equals("None")) {
                                pass = "";
                            }
                            edit.putString("network_pass", pass);
                            // commit writes synchronously, so SmartSetupStep1ConfirmActivity reads
                            // the new values when it starts.
                            edit.commit();

                            // Only the outdoor camera type triggers a LAN scan here.
                            if (application.signupPrefs.getString("camera_type", "").equals("outdoor")) {
                                application.scanLAN();
                            }

                            Intent intent = new Intent(getApplicationContext(), SmartSetupStep1ConfirmActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(activity, "WiFi Password does not match!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }else {
                    Toast.makeText(activity, "No WiFi network is selected!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SmartSetupActivateActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Set the initial state to visible passwords
        txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        // Fields start as plain text; the switch is toggled on to match before its listener is
        // attached, so this toggle does not fire the listener.
        txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        btnShowPassword.toggle();
        btnShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        // getConnectedWifi must run first: it fills txtSSID, which the scan uses to find the
        // selected network.
        if (getConnectedWifi()) {
            if(application.isPermissionGranted
                    (android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                getLocalWifiList();
            }else{
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(getString(R.string.permission_needed))
                        .setMessage(getString(R.string.location_wifi_permission_reason))
                        .setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The answer arrives in onRequestPermissionsResult, which starts
                                // the scan if granted.
                                ActivityCompat.requestPermissions(activity,new String[]
                                        {android.Manifest.permission.ACCESS_COARSE_LOCATION}, WIFI_REQUEST_CODE);
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        } else {
            // Without a Wi-Fi connection there is no SSID to offer, so setup leaves this step.
            Intent intent = new Intent(getApplicationContext(), NotConnectedActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On denial no scan runs, so Next keeps reporting that no network is selected.
        if(requestCode == WIFI_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("Guardzilla", "Permission: " + permissions[0] + "was " + grantResults[0]);
            //resume tasks needing this permission
            getLocalWifiList();
        }
    }

    /**
     * Returns whether Wi-Fi is connected and, if so, records the local IP and shows the connected
     * SSID with surrounding quotes removed.
     */
    private boolean getConnectedWifi() {
        boolean result = false;
        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        Guardzilla.appendLog("connected: " + networkInfo.isConnected(), activity.getClass().getSimpleName());

        if (networkInfo.isConnected()) {
            result = true;
            final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            mLocalIp = connectionInfo.getIpAddress();
            Guardzilla.appendLog(String.format("ip: 0x%x", mLocalIp), activity.getClass().getSimpleName());

            String ssid = connectionInfo.getSSID();
            // getSSID wraps UTF-8 names in double quotes; removing the first and last character
            // turns "\"HomeNet\"" into HomeNet.
            if(ssid.startsWith("\"")){
                ssid = ssid.substring(1, ssid.length()-1);
            }

            txtSSID.setText(ssid);
            lblSSID.setText(ssid);
        }

        return result;
    }

    /**
     * Called by the receiver once the list is built; work is posted to the UI thread because it
     * touches dialogs and views.
     */
    private void updateWifiInfo() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(loading != null){
                    loading.dismiss();
                }
                // The first case-insensitive match wins; if none matches, selectedNetwork keeps
                // its previous value, null on a first scan.
                for (WifiNetwork network: networks){
                    if (txtSSID.getText().toString().equalsIgnoreCase(network.SSID)){
                        selectedNetwork = network;
                        break;
                    }
                }
                // Warns only when the connected SSID appeared on 5 GHz and never on 2.4 GHz; a
                // dual-band network with both flags set shows no dialog.
                if (is5GHZWifi && !is2_4GHZWifi){
                    new AlertDialog.Builder(activity)
                            .setTitle("5 GHz Wifi Detected")
                            .setMessage("Guardzilla has detected that your wireless network may be 5 GHz.  Guardzilla requires a 2.4 GHz wireless network in order to operate.  Please confirm that your network supports 2.4 GHz before continuing.")
                            .setCancelable(true)
                            .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                Guardzilla.appendLog("ssid: " + txtSSID.getText().toString(), activity.getClass().getSimpleName());
            }
        });
    }

    /**
     * Shows a non-cancelable progress dialog, turns Wi-Fi on if off, registers WifiReceiver and
     * starts a scan; the dialog is closed by updateWifiInfo or onDestroy.
     */
    private void getLocalWifiList(){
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

        wifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        //make sure wifi is enabled
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        //register receiver
        receiverWifi = new WifiReceiver();
        // The receiver is registered before startScan so the results broadcast cannot arrive
        // unheard.
        registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        //start scan
        if(!wifiManager.startScan()) {
            // The scan did not start, so no broadcast will come; use the last cached results.
            receiverWifi.onReceive(getApplicationContext(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    /**
     * One-shot handler that turns scan results into WifiNetwork entries and hands them to
     * updateWifiInfo.
     */
    class WifiReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            // Unregistering first makes this run once per getLocalWifiList call; the direct call
            // from getLocalWifiList relies on the receiver still being registered at that point.
            unregisterReceiver(this);
            // Cleared because networks points at this same list, so stale entries would otherwise
            // remain.
            wifiList.clear();
            List<ScanResult> scanResults = wifiManager.getScanResults();
            // Build the list of 2.4 GHz networks, skipping the cameras' own access points
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult scan = scanResults.get(i);
                WifiNetwork wifi = new WifiNetwork();
                // Both sides are upper-cased with the default locale, so the prefixes match
                // regardless of case.
                if (scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla-".toUpperCase(Locale.getDefault())) ||
                    scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla_".toUpperCase(Locale.getDefault()))) {
                    continue;
                }
                // Frequency is in MHz; entries above 5000 are dropped from the list but still flag
                // the connected SSID as present on 5 GHz.
                if (scan.frequency > 5000){
                    if (scan.SSID.equalsIgnoreCase(txtSSID.getText().toString())){
                        is5GHZWifi = true;
                    }
                    continue;
                }
                wifi.SSID = scan.SSID;
                if (scan.SSID.equalsIgnoreCase(txtSSID.getText().toString())){
                    is2_4GHZWifi = true;
                }

                byte security = 0;
                byte enc_type = 0;
                String capabilities = scanResults.get(i).capabilities;

                // Which security do the enc_type uses.
                if (capabilities.contains("CCMP")){
                    security = 3;
                }else if(capabilities.contains("TKIP")){
                    security = 2;
                }else if(capabilities.contains("WEP")){
                    security = 1;
                }else{
                    security = 0;
                }

                if (security != 1){
                    // "WPA2" is tested before "WPA" because every WPA2 string also contains "WPA";
                    // WEP networks keep enc_type 0.
                    if (capabilities.contains("WPA2")){
                        enc_type = 3;
                    }else if(capabilities.contains("WPA")){
                        enc_type = 2;
                    }else{
                        enc_type = 0;
                    }
                }else{
                    enc_type = 0;
                }

                wifi.enc_type = enc_type;
                wifi.security = security;

                byte enc_level = 0;
                // Maps the cipher and protocol pair to enc_level 1 to 6; for example
                // "[WPA2-PSK-CCMP][ESS]" gives security 3 and enc_type 3, so enc_level 6 and
                // "WPA2-AES". Any other pair leaves enc_level 0 and network_type unset.
                if (security == 0 && enc_type == 0) { // No enc_level
                    enc_level = 1;
                    wifi.network_type = "None";
                }else if (security == 1 && enc_type == 0) { // WEP
                    enc_level = 2;
                    wifi.network_type = "WEP";
                }else if (security == 2 && enc_type == 2) { // WPA-TKIP
                    enc_level = 3;
                    wifi.network_type = "WPA-TKIP";
                }else if (security == 3 && enc_type == 2) { // WPA-AES
                    enc_level = 4;
                    wifi.network_type = "WPA-AES";
                }else if (security == 2 && enc_type == 3) { // WPA2-TKIP
                    enc_level = 5;
                    wifi.network_type = "WPA2-TKIP";
                }else if (security == 3 && enc_type == 3) { // WPA2-AES
                    enc_level = 6;
                    wifi.network_type = "WPA2-AES";
                }else{
                    enc_level = 0;
                }

                wifi.enc_level = enc_level;
                System.out.println(scanResults.get(i).SSID);

                wifiList.add(wifi);
            }

            // A "Non Broadcast" entry is always appended after the scanned networks, typed
            // WPA2-AES with enc_level 5.
            WifiNetwork wifi = new WifiNetwork();
            wifi.SSID = "Non Broadcast";
            wifi.network_type = "WPA2-AES";
            wifi.enc_level = 5;
            wifiList.add(wifi);

            networks = wifiList;
            updateWifiInfo();
        }
    }

    /**
     * Matches btnBack, returning to SmartSetupActivateActivity instead of the default back
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), SmartSetupActivateActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Dismissing here keeps the progress dialog's window from outliving the activity if it is
        // destroyed mid-scan.
        if(loading != null){
            loading.dismiss();
            loading = null;
        }
    }
}
