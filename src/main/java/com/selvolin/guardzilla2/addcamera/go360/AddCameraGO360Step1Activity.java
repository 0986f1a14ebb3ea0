/*
 * Lets the user pick the home WiFi network for a new camera and saves its SSID, security type,
 * encryption level, password and the phone's IP address in signupPrefs. onCreate first checks that
 * the phone is on WiFi, sending the user to the not-connected screen if it is not. It then reads
 * the current SSID and IP and, once coarse location permission is held, starts a WiFi scan.
 * WifiReceiver turns the scan results into WifiNetwork entries in wifiList, and updateWifiInfo, on
 * the UI thread, closes the progress dialog, picks selectedNetwork by SSID and warns about 5
 * GHz-only networks. Next validates the fields against selectedNetwork before saving and moving to
 * the confirm step.
 */
package com.selvolin.guardzilla2.addcamera.go360;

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
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddNotConnectedActivity;
import com.selvolin.guardzilla2.utilities.LanDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AddCameraGO360Step1Activity extends BaseActivity {


    private final AddCameraGO360Step1Activity activity=this;


    private View btnNext;

    private View btnBack;

    private TextView btnHelp;
    private Switch btnShowPassword;

    private TextView lblSSID;

    /**
     * Hidden field that keeps the connected SSID read in getConnectedWifi; the scan receiver and
     * updateWifiInfo match networks against its text, while Next validates lblSSID.
     */
    private EditText txtSSID;
    private EditText txtWifiPassword;

    private EditText txtConfirmPassword;

    /**
     * Set to wifiList once a scan has been processed and stays null until then; updateWifiInfo
     * iterates it.
     */
    private List<WifiNetwork> networks = null;

    /**
     * The scanned network whose SSID matches the connected one; it stays null until updateWifiInfo
     * finds a match, and Next refuses to continue while it is null.
     */
    private WifiNetwork selectedNetwork = null;


    WifiListAdapter wifiAdapter;

    /**
     * Rebuilt on each receiver call: it is cleared, refilled with 2.4 GHz networks, then given a
     * trailing "Non Broadcast" entry.
     */
    private final ArrayList<WifiNetwork> wifiList=new ArrayList<>();

    /**
     * Scan progress dialog, shown by getLocalWifiList and dismissed by updateWifiInfo or
     * onDestroy.
     */
    private ProgressDialog loading;

    private WifiManager wifiManager;

    private boolean showWifiMenu = true;

    private String device_uid;

    private Thread waitThread = null;
    private Thread searchThread = null;

    private int retryCount = 0;
    private int searchDelay = 45;
    private List<LanDevice> devices=null;

    private boolean cameraFound = false;

    private boolean stopThreads = false;

    private Thread progressThread = null;

    private final int maxProgress = 200;


    boolean cameraConnected;

    private ProgressDialog progress;

    private Date startSearch;

    private WifiReceiver receiverWifi;

    /**
     * Both flags are set only for scan entries whose SSID equals the connected SSID, ignoring
     * case; the warning in updateWifiInfo fires when only the 5 GHz flag is true.
     */
    private boolean is5GHZWifi = false;
    private boolean is2_4GHZWifi = false;

    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult.
     */
    private int WIFI_REQUEST_CODE = 300;

    /**
     * IPv4 address as the int returned by WifiInfo.getIpAddress; it is saved as network_ip_address
     * when Next succeeds.
     */
    private int mLocalIp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupTemplateLayout(
                R.layout.v2_smart_addcamera_step1,
                "Connect to WiFi",
                false,
                "help"
        );

        returnToMain=false;

        btnNext=findViewById(R.id.btnNext);
        btnBack=findViewById(R.id.btnBack);
        btnHelp=(TextView) findViewById(R.id.btnHelp);

        btnHelp.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i=new Intent(getApplicationContext(), HelpActivity.class);
                        i.putExtra("package",packageName);
                        i.putExtra("class",className);
                        startActivity(i);
                        finish();

                    }
                }
        );


        returnToMain = false;

        btnShowPassword =(Switch) findViewById(R.id.btnShowPassword);


        device_uid = application.signupPrefs.getString("device_uid", "");

        lblSSID = (TextView)findViewById(R.id.lblSSID);
        txtWifiPassword = (EditText)findViewById(R.id.txtWifiPassword);
        txtConfirmPassword=(EditText)findViewById(R.id.txtConfirmPassword);

        lblSSID.setText("");

        txtSSID=(EditText)findViewById(R.id.txtSSID);
        // Kept invisible because it only carries the connected SSID for matching.
        txtSSID.setVisibility(View.INVISIBLE);


        btnNext.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Both fields are trimmed, so a password made only of spaces counts as
                        // empty.
                        String pass=txtWifiPassword.getText().toString().trim();
                        String confirm=txtConfirmPassword.getText().toString().trim();

                        String ssid=lblSSID.getText().toString().trim();

                        // Checks run in this order: SSID present, network matched by the scan,
                        // password present unless the network is open, then password equal to its
                        // confirmation. The first check that fails shows a toast, and nothing is
                        // saved.
                        if(ssid.length()==0){
                            Toast.makeText(
                                    activity,
                                    "Wifi Network SSID is required!",
                                    Toast.LENGTH_SHORT
                            ).show();

                        }else if(selectedNetwork==null){
                            Toast.makeText(
                                    activity,
                                    "No WiFi network is selected!",
                                    Toast.LENGTH_SHORT
                            ).show();
                        }else if(pass.length()==0
                                && !selectedNetwork.network_type.equals("None")){
                            Toast.makeText(
                                    activity,
                                    "WiFi Password is required!",
                                    Toast.LENGTH_SHORT
                            ).show();

                        }else {
                            if (pass.equals(confirm)) {

                                SharedPreferences.Editor edit = application.signupPrefs.edit();
                                edit.putString("network_ssid", selectedNetwork.SSID);
                                edit.putString("network_type", selectedNetwork.network_type);
                                edit.putInt("network_enc_level", selectedNetwork.enc_level);


                                edit.putInt("network_ip_address",mLocalIp);


                                String newPass = pass;

                                // Open networks store an empty password even if one was typed; for
                                // example, a "None" network with "abc" in both fields saves "".
                                if (selectedNetwork.network_type.equals("None")) {
                                    newPass = "";
                                }
                                edit.putString("network_pass", newPass);
                                // commit writes synchronously, so the values are stored before
                                // this screen is left.
                                edit.commit();

                                String cameraType=application.signupPrefs.getString("camera_type","");

                                // Only the "outdoor" camera type calls application.scanLAN before
                                // moving on; other types go straight to the confirm screen.
                                if(cameraType.equals("outdoor")) {
                                    application.scanLAN();
                                }

                                Intent i = new Intent(getApplicationContext(), AddCameraGO360Step1ConfirmActivity.class);
                                startActivity(i);
                                finish();

                            } else {
                                Toast.makeText(
                                        activity,
                                        "WiFi Password does not match!",
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    }
                }
        );

        btnBack.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent i=new Intent(getApplicationContext(), AddCameraGO360ConnectActivity.class);
                        startActivity(i);
                        finish();

                    }
                }
        );


        // Both password fields start as plain visible text.
        txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);

        txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);

        // The toggle runs before the listener is attached, so it flips the switch without changing
        // the input types set above.
        btnShowPassword.toggle();

        btnShowPassword.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Checked shows the passwords as plain text; unchecked adds the password
                        // variation, which masks them.
                        if (isChecked) {
                            txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                            txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                        } else {
                            txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        }

                    }
                }
        );

        // getConnectedWifi also fills the SSID fields and mLocalIp, so it has to run before the
        // scan, whose results are matched against txtSSID.
        boolean connectedToWifi=getConnectedWifi();

        if(connectedToWifi){
            // Android returns scan results only with location permission. If it is missing, the
            // dialog requests it and the scan waits for onRequestPermissionsResult.
            if(!application.isPermissionGranted(
                    "android.permission.ACCESS_COARSE_LOCATION")) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(getString(R.string.permission_needed))
                        .setMessage(getString(R.string.location_wifi_permission_reason))
                        .setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(
                                        activity,
                                        new String[]{"android.permission.ACCESS_COARSE_LOCATION"},
                                        WIFI_REQUEST_CODE);
                                dialog.dismiss();
                            }
                        })
                        .show();
            }else {
                getLocalWifiList();
            }
        }
        else {
            // Not on WiFi: no scan starts and the user is sent to the not-connected screen.
            Intent i=new Intent(getApplicationContext(),SmartAddNotConnectedActivity.class);
            startActivity(i);
            finish();

        }
    }

    private boolean getConnectedWifi() {

        boolean result = false;

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // TYPE_WIFI reports on the WiFi interface only, so a phone that is on mobile data alone
        // gets false here.
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        Guardzilla.appendLog("connected: " +mWifi.isConnected(),this.getClass().getSimpleName());


        if (mWifi.isConnected()) {

            WifiManager wifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            mLocalIp = info.getIpAddress();

            Guardzilla.appendLog(String.format("ip: 0x%x",mLocalIp),this.getClass().getSimpleName());

            String ssid= info.getSSID();


            // getSSID wraps names that decode as UTF-8 in double quotes; for example,
            // "\"HomeNet\"" becomes HomeNet, while unquoted names are used as returned.
            if (ssid.startsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }

            txtSSID.setText(ssid);
            lblSSID.setText(ssid);

            if (!ssid.equals("")) {
                // When the connected SSID equals the one saved by an earlier Next, the dialog
                // offers to refill both password fields from signupPrefs; Cancel leaves them
                // empty.
                if (ssid.equals(application.signupPrefs.getString("network_ssid", ""))) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setTitle("Use Last Network?")
                            .setMessage("Would you like to use the previously entered network settings?")
                            .setCancelable(true)
                            .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    lblSSID.setText(application.signupPrefs.getString("network_ssid", ""));
                                    txtWifiPassword.setText(application.signupPrefs.getString("network_pass", ""));
                                    txtConfirmPassword.setText(application.signupPrefs.getString("network_pass", ""));

                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();


                }

            }
            // True means the phone is connected to WiFi, whether or not an SSID was read.
            result = true;
        }
        return result;

    }

    private void updateWifiInfo() {

        // Called from the receiver; runOnUiThread keeps the view and dialog updates on the main
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (loading != null) {
                    loading.dismiss();
                }

                // The first case-insensitive SSID match wins. A network seen only at 5 GHz never
                // enters networks, so selectedNetwork stays null and Next is blocked.
                for (WifiNetwork network : networks) {
                    if (txtSSID.getText().toString().equalsIgnoreCase(network.SSID)) {
                        selectedNetwork = network;
                        break;
                    }
                }

                // Example: if the connected SSID appears only above 5000 MHz, is5GHZWifi is true
                // and is2_4GHZWifi is false, so the warning shows; a dual-band network seen on
                // both bands sets both flags and shows nothing.
                if (is5GHZWifi && !is2_4GHZWifi) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setTitle("5 GHz Wifi Detected")
                            .setMessage("Guardzilla has detected that your wireless network may be 5 GHz.  Guardzilla " +
                                    "requires a 2.4 GHz wireless network in order to operate.  Please confirm that your network " +
                                    "supports 2.4 GHz before continuing.")
                            .setCancelable(true)
                            .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                }

                Guardzilla.appendLog("ssid: " + txtSSID.getText().toString(),activity.getClass().getSimpleName());
            }

        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == WIFI_REQUEST_CODE){
            // Only a grant starts the scan; after a denial no scan runs and selectedNetwork stays
            // null.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.v("Guardzilla", "Permission: "+permissions[0]+ "was "+grantResults[0]);
                //resume tasks needing this permission
                getLocalWifiList();
            }
        }
    }

    /**
     * Shows the progress dialog, turns WiFi on if it is off, registers a one-shot receiver for
     * scan results and asks for a scan.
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

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        receiverWifi = new WifiReceiver();
        // The receiver is registered before startScan so that a quick broadcast is not missed.
        registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if(!wifiManager.startScan()) {
            // The scan did not start, so no broadcast will come; use the last cached results.
            receiverWifi.onReceive(getApplicationContext(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    @Override
    public void onBackPressed() {
        Intent i=new Intent(getApplicationContext(), AddCameraGO360ConnectActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Dismissing the dialog here keeps it from outliving the activity's window.
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }


    /**
     * Builds the network list from WifiManager scan results. It adds one WifiNetwork for each 2.4
     * GHz entry whose SSID does not start with "Guardzilla-" or "Guardzilla_" in any letter case,
     * then the fixed "Non Broadcast" entry.
     */
    class WifiReceiver extends BroadcastReceiver {

        public void onReceive(Context c, Intent intents) {

            // Unregisters first so each registration handles one scan; getLocalWifiList registers
            // it again each time it runs.
            unregisterReceiver(this);

            wifiList.clear();
            List<ScanResult> scanResults = wifiManager.getScanResults();

            for (int i = 0; i < scanResults.size(); i++) {

                ScanResult scan = scanResults.get(i);

                WifiNetwork wifi=new WifiNetwork();

                // Entries caught by this case-insensitive prefix filter are neither listed nor
                // counted for the band flags.
                if (!scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla-".toUpperCase(Locale.getDefault())) &&
                        !scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla_".toUpperCase(Locale.getDefault()))) {

                    // Entries above 5000 MHz are left out of the list and only mark the connected
                    // network as seen on 5 GHz.
                    if (scan.frequency > 5000) {

                        if (scan.SSID.equalsIgnoreCase(txtSSID.getText().toString()))
                            is5GHZWifi = true;
                    } else {

                        wifi.SSID=scan.SSID;

                        if (scan.SSID.equalsIgnoreCase(txtSSID.getText().toString()))
                            is2_4GHZWifi = true;

                        byte securityLevel = 0x00;
                        byte encType = 0x00;
                        String cap = scanResults.get(i).capabilities;


                        // The cipher is taken from capabilities: CCMP gives 3, otherwise TKIP
                        // gives 2, otherwise WEP gives 1, and anything else leaves 0.
                        if (cap.contains("CCMP")) // AES
                            securityLevel = 0x3;
                        else if (cap.contains("TKIP")) // TKIP
                            securityLevel = 0x2;
                        else if (cap.contains("WEP")) // WEP
                            securityLevel = 0x1;

                        // encryption type
                        if (securityLevel != 0x01) {
                            // For anything but WEP, WPA2 gives 3 and otherwise WPA gives 2; WPA2
                            // is tested first because the text "WPA2" also contains "WPA".
                            if (cap.contains("WPA2")) // WPA2
                                encType = 0x03;
                            else if (cap.contains("WPA")) // WPA
                                encType = 0x02;
                        }

                        wifi.enc_type=encType;
                        wifi.security=securityLevel;
                        // The (securityLevel, encType) pair picks the level and type.
                        // "[WPA2-PSK-CCMP][ESS]" gives 3 and 3, so level 6 and "WPA2-AES";
                        // "[WPA-PSK-TKIP]" gives 2 and 2, so level 3; "[WEP]" gives 1 and 0, so
                        // level 2; "[ESS]" gives 0 and 0, so level 1 and "None". Pairs not listed,
                        // such as 3 with 0, keep level 0 and get no network_type here.
                        int levelCode=0;


// set encoding level
                        if (securityLevel == 0 && encType == 0) {
                            levelCode=1;
                            wifi.network_type="None";
                        } else if (securityLevel == 1 && encType == 0) {
                            levelCode=2;
                            wifi.network_type="WEP";
                        } else if (securityLevel == 2 && encType == 2) {
                            levelCode=3;
                            wifi.network_type="WPA-TKIP";
                        } else if (securityLevel == 3 && encType == 2) {
                            levelCode=4;
                            wifi.network_type="WPA-AES";
                        } else if (securityLevel == 2 && encType == 3) {
                            levelCode=5;
                            wifi.network_type="WPA2-TKIP";
                        } else if (securityLevel == 3 && encType == 3) {
                            levelCode=6;
                            wifi.network_type="WPA2-AES";
                        }

                        wifi.enc_level=levelCode;

                        System.out.println(scanResults.get(i).SSID);

                        wifiList.add(wifi);

                    }
                }
            }

            // Extra entry appended after the scanned networks, with fixed SSID, type and level
            // values.
            WifiNetwork wifi=new WifiNetwork();
            wifi.SSID="Non Broadcast";
            wifi.network_type="WPA2-AES";
            wifi.enc_level=5;

            wifiList.add(wifi);


            // networks refers to the same list object as wifiList, so the clear at the start of a
            // later scan also changes it.
            networks=wifiList;

            // updateWifiInfo iterates networks, so it runs only after networks has been assigned.
            updateWifiInfo();

        }
    }
}
