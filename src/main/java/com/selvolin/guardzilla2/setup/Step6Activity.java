/*
 * Lets the user choose the WiFi network and password the camera setup will use, then saves them to
 * signupPrefs and opens the confirm step. On create it wires the buttons and, once coarse location
 * permission is held or granted, starts a WiFi scan. WifiReceiver turns the scan into a
 * WifiNetwork list, and wifiSearch shows that list as a popup on lblSSID. Picking a listed network
 * sets selectedNetwork, while the Non Broadcast entry switches to a typed SSID and an encryption
 * picker, from which Next builds selectedNetwork. showWifiMenu makes the network menu open at most
 * once per activity.
 */
package com.selvolin.guardzilla2.setup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.settings.WifiListAdapter;
import com.selvolin.guardzilla2.settings.WifiNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Step6Activity extends BaseActivity {

    private final Activity activity = this;
    /**
     * Set to the same list object as wifiList when the first scan is handled; the network menu and
     * its click handler read names and types from it.
     */
    private List<WifiNetwork> networks = null;
    private View btnNext;
    private View btnBack;
    private View btnHelp;
    private Switch btnShowPassword;
    private TextView lblSSID;
    TextView lblPassword;
    private EditText txtSSID;
    private EditText txtEncryption;
    private EditText txtWifiPassword;
    private EditText txtConfirmPassword;
    /**
     * Stays null until a listed network is picked or Next builds one from the typed fields; Next
     * refuses to save while it is null.
     */
    private WifiNetwork selectedNetwork = null;
    private PopupMenu encryptionMenu;
    private ArrayList<WifiNetwork> wifiList = new ArrayList<>();
    /**
     * Cleared after the first scan is handled, so later broadcasts or cancelling the progress
     * dialog never open a second network menu.
     */
    private boolean showWifiMenu = true;
    private WifiManager wifiManager;
    private WifiReceiver receiverWifi;
    private ProgressDialog loading;
    WifiListAdapter wifiAdapter;

    TextView  lblWarning;

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise
     * this request.
     */
    private int WIFI_REQUEST_CODE=300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.step6_layout);

        setupTemplateLayout(R.layout.v2_setup_step6, "Connect to WiFi", false, "help");

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnShowPassword = (Switch) findViewById(R.id.btnShowPassword);
        btnHelp = findViewById(R.id.btnHelp);

        // Hands this screen's packageName and className to HelpActivity and finishes this
        // activity, so anything typed here is not kept.
        btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });


        lblSSID = (TextView) findViewById(R.id.lblSSID);
        txtWifiPassword = (EditText) findViewById(R.id.txtWifiPassword);
        txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);

        // With an empty label, Next reports a missing SSID until a listed network has been picked.
        lblSSID.setText("");


        txtSSID = (EditText) findViewById(R.id.txtSSID);
        txtEncryption = (EditText) findViewById(R.id.txtEncryption);
        // TYPE_NULL keeps the keyboard from opening, so the field works only as a picker:
        // tapping it opens encryptionMenu.
        txtEncryption.setInputType(InputType.TYPE_NULL);
        encryptionMenu = new PopupMenu(activity, txtEncryption);

        // These titles are the exact strings Next maps to enc_level 6 down to 1, so renaming one
        // makes it fall through to the default level 6.
        encryptionMenu.getMenu().add("WPA2-AES");
        encryptionMenu.getMenu().add("WPA2-TKIP");
        encryptionMenu.getMenu().add("WPA-AES");
        encryptionMenu.getMenu().add("WPA-TKIP");
        encryptionMenu.getMenu().add("WEP");
        encryptionMenu.getMenu().add("None");

        encryptionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                txtEncryption.setText(item.getTitle());

                // Choosing None hides and clears both password fields, so Next saves an empty
                // password and skips the required-password check.
                boolean showPassword = true;
                if (txtEncryption.getText().toString().equals("None"))
                    showPassword = false;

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
            // Checks run in order: empty SSID, no network, empty password unless the type is None,
            // then mismatch; only the first failing check shows a toast. Both passwords are
            // trimmed before comparing and saving.
            btnNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String SSID;
                    SharedPreferences.Editor edit = application.signupPrefs.edit();
                    // txtSSID is made visible only by the Non Broadcast menu entry; in that mode a
                    // new WifiNetwork is built from the typed SSID and encryption, replacing any
                    // earlier pick.
                    if (txtSSID.getVisibility() == View.VISIBLE) {
                        SSID = txtSSID.getText().toString().trim();
                        String encryption = txtEncryption.getText().toString().trim();
                        selectedNetwork = new WifiNetwork();
                        selectedNetwork.SSID = SSID;

                        selectedNetwork.network_type = txtEncryption.getText().toString().trim();


                        // Maps the picker title to enc_level, e.g. WPA-TKIP gives 3; any text not
                        // in the list, such as an empty field, falls to the default of 6.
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
                        SSID = lblSSID.getText().toString().trim();
                    }

                    String pass = txtWifiPassword.getText().toString().trim();
                    String confirm = txtConfirmPassword.getText().toString().trim();

                    if (SSID.length() == 0) {
                        Toast.makeText(activity, "Wifi Network SSID is required!", Toast.LENGTH_SHORT).show();
                    }
                    else if (selectedNetwork == null) {
                        Toast.makeText(activity, "No WiFi network is selected!", Toast.LENGTH_SHORT).show();
                    }

                    else if (pass.length() == 0 && !selectedNetwork.network_type.equals("None")) {
                        Toast.makeText(activity, "WiFi Password is required!", Toast.LENGTH_SHORT).show();
                    } else if (!pass.equals(confirm)) {
                        Toast.makeText(activity, "WiFi Password does not match!", Toast.LENGTH_SHORT).show();
                    } else {
                        edit.putString("network_ssid", SSID);
                        edit.putString("network_type", selectedNetwork.network_type);
                        edit.putInt("network_enc_level", selectedNetwork.enc_level);
                        // Open networks store an empty network_pass, whatever the fields held.
                        if (selectedNetwork.network_type.equals("None"))
                            pass = "";
                        edit.putString("network_pass", pass);
                        // commit writes synchronously, so the values are in place before
                        // Step6ConfirmActivity starts and reads them.
                        edit.commit();

                        Intent i = new Intent(getApplicationContext(), Step6ConfirmActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
            });

        // Starts Step5Activity explicitly and finishes, rather than relying on the back stack;
        // onBackPressed does the same.
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Step5Activity.class);
                startActivity(i);
                finish();
            }
        });

        // Both fields start as visible text; toggle runs before the listener is attached, so it
        // changes the switch state without firing the listener.
        txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);

        btnShowPassword.toggle();
        btnShowPassword.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked shows the password as plain text; unchecked adds the password variation
                // so the characters are masked.
                if (isChecked) {
                    txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });


        // The scan starts only once coarse location is held; otherwise a dialog explains why, its
        // OK button makes the system request, and onRequestPermissionsResult starts the scan if
        // granted.
        if (application.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            getLocalWifiList();
        }else{
            final AlertDialog.Builder alertDialog=new AlertDialog.Builder(activity);
            alertDialog.setTitle(getString(R.string.permission_needed))
                    .setMessage(getString(R.string.location_wifi_permission_reason))
                    .setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},WIFI_REQUEST_CODE);
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == WIFI_REQUEST_CODE) {
                // A denied or empty result leaves the screen with no scan and no network menu.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Log.v("Guardzilla", "Permission: "+permissions[0]+ "was "+grantResults[0]);
                    //resume tasks needing this permission
                    getLocalWifiList();
                }
        }
    }


    /**
     * Shows a progress dialog, turns WiFi on if it is off, and starts a scan. The
     * results arrive later in WifiReceiver.
     */
    private void getLocalWifiList() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    // wifiSearch dismisses this dialog once scan results have been delivered.
                    // Cancelling it builds the menu from the last known results instead.
                    loading = new ProgressDialog(activity);
                    loading.setTitle("Scanning WiFi Networks...");
                    loading.setMessage("Please wait.");
                    loading.setCancelable(true);
                    // Calling onReceive directly builds the menu from whatever getScanResults
                    // returns at that moment; the null intent is never read.
                    loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (showWifiMenu)
                                receiverWifi.onReceive(activity, null);
                        }
                    });
                    loading.setIndeterminate(true);
                    loading.show();
                }
        });

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Scanning needs WiFi on, so it is switched on before the receiver is registered and the
        // scan started.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        receiverWifi = new WifiReceiver();
        // Registered before startScan so the results broadcast is not missed; WifiReceiver
        // unregisters itself on its first delivery.
        registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();


    }

    /**
     * Turns the current scan results into WifiNetwork entries for the menu, then appends a Non
     * Broadcast entry for networks that must be typed in by hand.
     */
    class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {
            // Unregistering first makes this a one-shot handler for the scan started in
            // getLocalWifiList.
            unregisterReceiver(this);
                // wifiList is rebuilt from scratch on each call, and networks points at the same
                // list, so both see the new contents.
                wifiList.clear();
                List<ScanResult> scanResults;
                scanResults = wifiManager.getScanResults();

            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult scan = scanResults.get(i);
                WifiNetwork wifi = new WifiNetwork();
                // Exclude wifi networks that start with "Guardzilla-" OR have a frequency greater than 5000 MHz
                if (scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla-".toUpperCase(Locale.getDefault())) == false &&
                        scan.frequency <= 5000) {
                    wifi.SSID = scan.SSID;
                    String capabilities = scanResults.get(i).capabilities;
                    byte security = 0;
                    byte enc = 0;

                    // security records the cipher: 3 for CCMP, 2 for TKIP, 1 for WEP and 0 when
                    // none appear; CCMP wins when several are present.
                    if (capabilities.contains("CCMP"))
                        security = 3;
                    else if (capabilities.contains("TKIP"))
                        security = 2;
                    else if (capabilities.contains("WEP"))
                        security = 1;

                    // WEP networks keep enc at 0; others get 3 for WPA2 and 2 for plain WPA,
                    // checked in that order because a WPA2 capability string also contains WPA.
                    if (security != 1) {
                        if (capabilities.contains("WPA2"))
                            enc = 3;
                        else if (capabilities.contains("WPA"))
                            enc = 2;
                    }

                    wifi.enc_type = enc;
                    wifi.security = security;

                    byte enc_level = 0;

                    // Example: capabilities [WPA2-PSK-CCMP][ESS] give security 3 and enc 3, so
                    // enc_level 6 and WPA2-AES, while [WEP][ESS] gives security 1 and enc 0, so
                    // level 2. Combinations not listed, such as CCMP without a WPA tag, leave
                    // enc_level 0 and network_type unassigned here.
                    if (security == 0 && enc == 0) {
                        enc_level = 1;
                        wifi.network_type = "None";
                    } else if (security == 1 && enc == 0) {
                        enc_level = 2;
                        wifi.network_type = "WEP";
                    } else if (security == 2 && enc == 2) {
                        enc_level = 3;
                        wifi.network_type = "WPA-TKIP";
                    } else if (security == 3 && enc == 2) {
                        enc_level = 4;
                        wifi.network_type = "WPA-AES";
                    } else if (security == 2 && enc == 3) {
                        enc_level = 5;
                        wifi.network_type = "WPA2-TKIP";
                    } else if (security == 3 && enc == 3) {
                        enc_level = 6;
                        wifi.network_type = "WPA2-AES";
                    }
                    wifi.enc_level = enc_level;

                    System.out.println(scanResults.get(i).SSID);

                    wifiList.add(wifi);
                }

            }
            // Always appended last, so the menu offers it after the scanned networks; choosing it
            // switches the screen to a typed SSID and encryption.
            WifiNetwork wifi = new WifiNetwork();
            wifi.SSID = "Non Broadcast";
            wifi.network_type = "WPA2-AES";
            wifi.enc_level = 5;

            wifiList.add(wifi);

            // Only the first delivery opens the menu; the flag is cleared right after, so later
            // calls only refresh wifiList.
            if (showWifiMenu) {
                networks = wifiList;
                new Thread(wifiSearch).start();
                showWifiMenu = false;
            }
        }
    }

    /**
     * Passes through two background threads, but all of its work runs on the UI thread via
     * runOnUiThread, where it closes the progress dialog and shows the network menu anchored to
     * lblSSID.
     */
    private Runnable wifiSearch = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {   //Run new thread to run the UI Thread and control it.
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                                // Guarded because loading is assigned only inside
                                // getLocalWifiList.
                                if (loading != null)
                                    loading.dismiss();
                                PopupMenu networkMenu = new PopupMenu(activity, lblSSID);

                                // Menu items carry only the SSID text, so the click handler finds
                                // the network again by comparing titles; with duplicate SSIDs the
                                // first match wins.
                                for (int x = 0; x < networks.size(); x++) {
                                    networkMenu.getMenu().add(networks.get(x).SSID);
                                }
                                networkMenu.getMenu().add("Cancel");
                                networkMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // Cancel leaves the current selection and fields
                                        // untouched.
                                        if (!item.getTitle().equals("Cancel")) {
                                            if (item.getTitle().equals("Non Broadcast")) {
                                                lblSSID.setVisibility(View.INVISIBLE);
                                                txtSSID.setVisibility(View.VISIBLE);
                                                txtEncryption.setVisibility(View.VISIBLE);
                                                txtEncryption.setText("WPA2-AES");

                                                // The picker listener is attached only here, so
                                                // tapping the encryption field opens encryptionMenu
                                                // only after Non Broadcast has been chosen.
                                                txtEncryption.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        encryptionMenu.show();
                                                    }
                                                });
                                            } else {
                                                lblSSID.setVisibility(View.VISIBLE);
                                                txtSSID.setVisibility(View.INVISIBLE);
                                                // GONE removes the encryption field from the layout
                                                // for listed networks, whose type comes from the
                                                // scan instead.
                                                txtEncryption.setVisibility(View.GONE);

                                                for (int x = 0; x < networks.size(); x++) {
                                                    if (networks.get(x).SSID.equals(item.getTitle())) {
                                                        selectedNetwork = networks.get(x);
                                                        lblSSID.setText(networks.get(x).SSID);
                                                        // Open networks hide the password fields, and Next
                                                        // skips the required-password check for them.
                                                        if (networks.get(x).network_type.equals("None")) {
                                                            txtWifiPassword.setVisibility(View.INVISIBLE);
                                                            txtConfirmPassword.setVisibility(View.INVISIBLE);
                                                            btnShowPassword.setVisibility(View.INVISIBLE);
                                                        } else {
                                                            txtWifiPassword.setVisibility(View.VISIBLE);
                                                            txtConfirmPassword.setVisibility(View.VISIBLE);
                                                            btnShowPassword.setVisibility(View.VISIBLE);
                                                            txtWifiPassword.requestFocus();
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        return true;
                                    }
                                });
                                networkMenu.show();
                            }
                    });
                }
            }).start();
        }
    };

    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(), Step5Activity.class);
        startActivity(i);
        finish();
    }
}
