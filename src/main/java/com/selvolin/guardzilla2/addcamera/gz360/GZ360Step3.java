/*
 * Third step of the camera setup wizard, where the user names the Wi-Fi network the camera should
 * join. On creation the SSID field is filled with the network the phone is currently connected to.
 * Pressing Next first makes sure coarse location permission is granted, then turns Wi-Fi on,
 * registers a one-shot WifiReceiver and starts a scan. The receiver builds the network list and
 * records whether the entered SSID was seen on the 5 GHz band, the 2.4 GHz band or neither, then
 * calls updateWifiInfo. That method either warns the user or calls nextStep, which saves the SSID
 * to signupPrefs and opens GZ360Step4.
 */
package com.selvolin.guardzilla2.addcamera.gz360;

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

public class GZ360Step3 extends BaseActivity {

    View btnBack;
    View btnNext;
    EditText txtSSID;
    TextView btnHelp;
    private WifiManager wifiManager;
    private ProgressDialog loading;
    /**
     * Stays null until the receiver runs once, then refers to the same list object as wifiList.
     */
    private List<WifiNetwork> networks = null;
    private WifiNetwork selectedNetwork = null;
    private WifiReceiver receiverWifi;
    private final ArrayList<WifiNetwork> wifiList = new ArrayList<>();

    /**
     * Both flags are reset before each scan and set only by WifiReceiver when a scan entry's SSID
     * matches the entered text, ignoring case.
     */
    private boolean is5GHZWifi = false;
    private boolean is2_4GHZWifi = false;

    private GZ360Step3 activity = this;
    /**
     * Stays empty when the phone is not on Wi-Fi, and updateWifiInfo treats empty as a mismatch.
     */
    private String connectedWifi = "";
    /**
     * The same value is passed to requestPermissions and checked in onRequestPermissionsResult,
     * which ties the answer to this request.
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
                Intent i = new Intent(getApplicationContext(), GZ360Step2.class);
                startActivity(i);
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission, an explanation dialog is shown and the permission is
                // requested from its OK button. Scanning resumes only in
                // onRequestPermissionsResult and only on a grant, so a denial leaves the screen
                // waiting for another tap.
                if(application.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    getLocalWifiList();
                }
                else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle(getString(R.string.permission_needed)).setMessage(getString(R.string.location_wifi_permission_reason)).setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, WIFI_REQUEST_CODE);
                            dialogInterface.dismiss();
                        }
                    }).show();
                }
            }
        });

        btnHelp.setText("Learn More");
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), GZ360Wifi.class);
                startActivity(i);
                finish();
            }
        });

        // Runs after the views are bound because it writes into txtSSID; the result is available
        // as connectedWifi for the later check in updateWifiInfo.
        getConnectedWifi();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == WIFI_REQUEST_CODE) {
            // Only the first result is checked because the request names a single permission.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //permission granted
                Log.v("Guardzilla", "Permission: " + permissions[0]+ "was " + grantResults[0]);
                getLocalWifiList();
            }
        }
    }

    private void nextStep() {
        // The stored SSID is compared before it is overwritten: with "Home" stored and "Home"
        // entered, last_network becomes true, and GZ360Step4 then offers the saved password.
        boolean useLastNetwork = application.signupPrefs.getString("network_ssid", "").equals(txtSSID.getText().toString());
        SharedPreferences.Editor edit = application.signupPrefs.edit();
        edit.putString("network_ssid", txtSSID.getText().toString());
        edit.putBoolean("last_network", useLastNetwork);
        // commit writes synchronously, so the values are in place before GZ360Step4 reads them.
        edit.commit();

        Intent i = new Intent(getApplicationContext(), GZ360Step4.class);
        startActivity(i);
        finish();
    }

    private void getLocalWifiList() {

        // The dialog is built on the UI thread and dismissed in updateWifiInfo once results
        // arrive.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                loading = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
                loading.setTitle("Scanning WiFi Networks...");
                loading.setMessage("Please wait.");
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();
            }
        });



        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // A scan needs Wi-Fi on, so it is switched on if it is off.
        if(!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        // Cleared here so that a match from an earlier scan does not carry over into this one.
        is2_4GHZWifi = false;
        is5GHZWifi = false;


        // A new receiver is created on every call; it unregisters itself on its first broadcast,
        // so each registration handles exactly one result set.
        receiverWifi = new WifiReceiver();
        registerReceiver(receiverWifi, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if(!wifiManager.startScan()) {
            // The scan did not start, so no broadcast will come; use the last cached results.
            receiverWifi.onReceive(getApplicationContext(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    /**
     * Checks the entered network against the scan results, then moves on or warns the user.
     */
    private void updateWifiInfo() {

        // With a 5 GHz match only, the user is warned but may continue. With no match, a not-found
        // warning is shown and the user may still continue. Otherwise a 2.4 GHz match exists,
        // including when the same SSID is on both bands, and the user proceeds only if the text
        // equals connectedWifi exactly. Example: entered "home", phone on "Home", scan shows
        // "Home" at 2437 MHz. The scan match ignores case, so the 2.4 GHz flag is set, but the
        // case-sensitive comparison fails and an error dialog with only OK appears.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                if(loading != null) {
                    loading.dismiss();
                }
                // The first case-insensitive match wins; the appended "Non Broadcast" entry is
                // part of the list and can be matched too.
                for (WifiNetwork network : networks) {
                    if (txtSSID.getText().toString().equalsIgnoreCase(network.SSID)) {
                        selectedNetwork = network;
                        break;
                    }
                }

                if (is5GHZWifi && !is2_4GHZWifi) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("5 GHz Wifi Detected").setMessage("Guardzilla has detected that your wireless network may be 5 GHz.  Guardzilla requires a 2.4 GHz wireless network in order to operate.  Do you wish to continue?").setCancelable(true).setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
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
                            }).show();
                } else if (!is5GHZWifi && !is2_4GHZWifi) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle("Wifi network not found!").setMessage("Guardzilla could not locate the Wifi network entered. Do you wish to continue?").setCancelable(true).setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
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
                            }).show();
                }
                else {
                    if (connectedWifi.length() == 0 || !txtSSID.getText().toString().equals(connectedWifi)) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle("Wireless Error!").setMessage("Please make sure that your phone is connected to the same wireless network that you are using for your Guardzilla!").setCancelable(true).setPositiveButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).show();
                    }
                    else {
                        nextStep();
                    }
                }
                // Logged after every decision, whichever dialog or step was chosen.
                Guardzilla.appendLog("ssid: " + txtSSID.getText().toString(), activity.getClass().getSimpleName());
            }
        });

    }

    private boolean getConnectedWifi() {

        boolean connected = true;
        ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        Guardzilla.appendLog("connected: " + mWifi.isConnected(), activity.getClass().getSimpleName());

        // The SSID field is left as the layout set it when the Wi-Fi network is not connected.
        if(!mWifi.isConnected()) {
            connected = false;
        }
        else {
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            String ssid = info.getSSID();

            // WifiInfo.getSSID wraps UTF-8 names in double quotes, so "\"Home\"" becomes "Home";
            // only the leading quote is tested and the last character is dropped on that basis.
            if(ssid.startsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }

            txtSSID.setText(ssid);
            connectedWifi = ssid;
        }

        return connected;

    }

    @Override
    public void onBackPressed() {
        // The system back key is routed through the Back button, so both return to GZ360Step2.
        btnBack.performClick();
    }

    class WifiReceiver extends BroadcastReceiver {

        // Called when the wifi scan results are available
        @Override
        public void onReceive(Context c, Intent intent) {

            // Unregistering first limits this receiver to one broadcast, including when
            // getLocalWifiList calls it directly after a failed startScan.
            unregisterReceiver(this);

            // Cleared because the same list is reused across scans and networks points to it.
            wifiList.clear();

            List<ScanResult> scanResults = wifiManager.getScanResults();
            int size = scanResults.size();

            for(int i = 0; i < size; i++) {
                ScanResult scan = scanResults.get(i);
                WifiNetwork wifi = new WifiNetwork();

                // SSIDs beginning with "Guardzilla-" or "Guardzilla_", in any letter case, are
                // skipped entirely, so they neither enter the list nor set a band flag.
                if(scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla-".toUpperCase(Locale.getDefault())) || scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla_".toUpperCase(Locale.getDefault()))) {
                    continue;
                }

                // ScanResult.frequency is in MHz. 5180 counts as 5 GHz and only sets the flag,
                // while 2437 falls through and is added to the list.
                if(scan.frequency > 5000) {
                    if(scan.SSID.equalsIgnoreCase(txtSSID.getText().toString())) {
                        is5GHZWifi = true;
                    }
                    continue;
                }

                wifi.SSID = scan.SSID;
                if(scan.SSID.equalsIgnoreCase(txtSSID.getText().toString())) {
                    is2_4GHZWifi = true;
                }

                // The cipher code picks the first match in this order: CCMP 3, TKIP 2, WEP 1,
                // otherwise 0. For "[WPA2-PSK-CCMP][ESS]" the cipher is 3 and the protocol below
                // is 3.
                String cap = scanResults.get(i).capabilities;
                byte enc_type = 0;
                byte sec_type = 0;

                //Get Encryption Type
                if(cap.contains("CCMP")) {
                    enc_type = 3;
                }
                else if(cap.contains("TKIP")) {
                    enc_type = 2;
                }
                else if(cap.contains("WEP")) {
                    enc_type = 1;
                }
                else {
                    enc_type = 0;
                }

                //Get Security type
                if(enc_type != 1) {
                    if(cap.contains("WPA2")) {
                        sec_type = 3;
                    }
                    else if(cap.contains("WPA")) {
                        sec_type = 2;
                    }
                    else {
                        sec_type = 0;
                    }
                }
                else {
                    sec_type = 0;
                }

                wifi.enc_type = sec_type;
                wifi.security = enc_type;

                //Calculated based on encryption
                byte enc_level = 0;
                String network_type = wifi.network_type;

                // Each listed pair maps to a level and a name, so cipher 3 with protocol 3 gives
                // level 6, "WPA2-AES". Pairs not listed, such as cipher 3 with protocol 0, keep
                // level 0 and the WifiNetwork's existing network_type.
                if(enc_type == 0 && sec_type == 0) {
                    enc_level = 1;
                    network_type = "None";
                }
                else if(enc_type == 1 && sec_type == 0){
                    enc_level = 2;
                    network_type = "WEP";
                }
                else if(enc_type == 2 && sec_type == 2) {
                    enc_level = 3;
                    network_type = "WPA-TKIP";
                }
                else if(enc_type == 3 && sec_type == 2) {
                    enc_level = 4;
                    network_type = "WPA-AES";
                }
                else if(enc_type == 2 && sec_type == 3) {
                    enc_level = 5;
                    network_type = "WPA2-TKIP";
                }
                else if(enc_type == 3 && sec_type == 3) {
                    enc_level = 6;
                    network_type = "WPA2-AES";
                }

                wifi.enc_level = enc_level;
                wifi.network_type = network_type;

                System.out.println(scanResults.get(i).SSID);

                wifiList.add(wifi);
            }

            // A fixed "Non Broadcast" entry is always appended, so networks holds at least one
            // element even when the scan returned nothing.
            WifiNetwork wifi = new WifiNetwork();
            wifi.SSID = "Non Broadcast";
            wifi.network_type = "WPA2-AES";
            wifi.enc_level = 5;

            wifiList.add(wifi);

            networks = wifiList;

            // updateWifiInfo posts its work to the UI thread, so it can be called from this
            // callback.
            updateWifiInfo();
        }
    }
}
