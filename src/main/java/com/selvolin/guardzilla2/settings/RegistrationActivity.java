/*
 * Runs a multi-step signup flow inside one activity by swapping layouts: account details, camera
 * registration, WiFi setup for the camera, then a completion screen. Each step's Next handler
 * checks its fields, saves them to application.signupPrefs and calls loadView with the next step's
 * name, which rebuilds the views and listeners. The camera UID comes from a barcode scan result or
 * from a LAN search run on a background thread. WiFi networks come from a one-shot system scan
 * whose receiver fills wifiList and opens an SSID popup. The shared loading dialog field is
 * dismissed by whichever popup or complete step runs next.
 */
package com.selvolin.guardzilla2.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.SettingsOptionsActivity;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own touch and click listener for the scan and search images; onTouch forwards a
 * release inside the image to onClick, which branches on the view id.
 */
public class RegistrationActivity extends Activity implements OnItemClickListener, OnClickListener, OnTouchListener {

    /**
     * Kept so anonymous listeners and runnables can reach the activity, since this inside them
     * refers to the inner object.
     */
    private final Activity activity = this;
    private Guardzilla application;
    private ProgressDialog loading;
    private TextView btnNext, btnFinish, btnSkip, lblSSID, lblEncryption;
    private EditText txtEmail, txtPassword, txtConfirm, txtPhone, txtDeviceName, txtDeviceUID, txtDevicePassword, txtWifiPassword;
    private ImageView btnScan, btnSearch;
    /**
     * Filled by the LAN search thread in onClick and read by lanSearch on the UI side to build the
     * UID popup.
     */
    private List<LanDevice> devices = null;
    /**
     * Bounds of the touched image in its parent's coordinates, captured on ACTION_DOWN and tested
     * on ACTION_UP.
     */
    private Rect touchArea;
    private DeviceDataSource datasource;
    /**
     * Stays null until createDevice succeeds, so later Next presses on the register step do not
     * create another row.
     */
    private Device device;

    /**
     * True until the first scan result arrives; the receiver then shows the SSID popup once and
     * sets this to false, and nothing in this class sets it back.
     */
    private boolean showWifiMenu = true;
    /**
     * Refers to the same list object as wifiList once the first scan completes; it is null before
     * that.
     */
    private List<WifiNetwork> networks = null;

    // WiFi Variables
    private WifiManager wifiManager;
    /**
     * Registered in getLocalWifiList and unregistered by itself on its first broadcast.
     */
    private WifiReceiver receiverWifi;
    private ArrayList<WifiNetwork> wifiList = new ArrayList<WifiNetwork>();
    WifiListAdapter wifiAdapter;
    ArrayList<String> menuItems;

    /**
     * Receives the result of the barcode scan started from the scan image; parseActivityResult
     * returns null for other requests, and the scanned contents go straight into the UID field.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            txtDeviceUID.setText(result.getContents());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which is why it comes
        // first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.signup_layout);

        application = (Guardzilla) getApplication();
        // Toasts in this flow are shown through application.context, so this activity is set as
        // that context here.
        application.setContext(this);

        // Set variables for layout
        btnNext = (TextView) findViewById(R.id.btnSignupNext);
        txtEmail = (EditText) findViewById(R.id.txtSignupEmail);
        txtPassword = (EditText) findViewById(R.id.txtSignupPassword);
        txtConfirm = (EditText) findViewById(R.id.txtSignupConfirm);
        txtPhone = (EditText) findViewById(R.id.txtSignupPhone);

        // Prefills the account step from an earlier attempt; stored values are Base64 text of
        // encryptPostData output and are passed back through decryptPostData. Both password boxes
        // are filled from the single pass key.
        txtEmail.setText(RestHandler.decryptPostData(application.signupPrefs.getString("email", "")));
        txtPassword.setText(RestHandler.decryptPostData(application.signupPrefs.getString("pass", "")));
        txtConfirm.setText(RestHandler.decryptPostData(application.signupPrefs.getString("pass", "")));
        txtPhone.setText(RestHandler.decryptPostData(application.signupPrefs.getString("phone", "")));

        btnNext.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String email = txtEmail.getText().toString().trim();
                String pass = txtPassword.getText().toString().trim();
                String confirm = txtConfirm.getText().toString().trim();
                String phone = txtPhone.getText().toString().trim();

                // Checks run in order: email present, both passwords present, then equality, and
                // only the first failing check shows a toast. Phone is not checked and may be
                // empty.
                if (email.length() == 0) {
                    Toast.makeText(application.context, "Email is required!", Toast.LENGTH_SHORT).show();
                } else {
                    if (pass.length() == 0 || confirm.length() == 0) {
                        Toast.makeText(application.context, "Password is required!", Toast.LENGTH_SHORT).show();
                    } else {
                        if (pass.equals(confirm)) {
                            // commit writes synchronously, so the saved values are in place before
                            // the next step loads.
                            SharedPreferences.Editor edit = application.signupPrefs.edit();
                            edit.putString("email", Base64.encodeToString(RestHandler.encryptPostData(email), Base64.DEFAULT));
                            edit.putString("pass", Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));
                            edit.putString("phone", Base64.encodeToString(RestHandler.encryptPostData(phone), Base64.DEFAULT));
                            edit.commit();
                            loadView("register");
                        } else {
                            Toast.makeText(application.context, "Password does not match!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }
        });
    }

    /**
     * Replaces the whole content view with the named step and rebinds the fields and listeners,
     * because the views of the previous layout are gone after setContentView. An unknown name
     * matches no case and leaves the screen unchanged.
     */
    private void loadView(String viewName) {
        switch (viewName) {
            case "register":
                setContentView(R.layout.register_layout);
                btnNext = (TextView) findViewById(R.id.btnSignupNext);
                txtDeviceName = (EditText) findViewById(R.id.txtSignupDeviceName);
                txtDeviceUID = (EditText) findViewById(R.id.txtSignupUID);
                txtDevicePassword = (EditText) findViewById(R.id.txtSignupDevicePassword);

                // Device fields are stored as plain text, unlike the account fields; the password
                // box falls back to a fixed default when nothing was saved.
                txtDeviceName.setText(application.signupPrefs.getString("device_name", ""));
                txtDeviceUID.setText(application.signupPrefs.getString("device_uid", ""));
                txtDevicePassword.setText(application.signupPrefs.getString("device_pass", "888888"));

                btnScan = (ImageView) findViewById(R.id.btnSignupScan);
                btnSearch = (ImageView) findViewById(R.id.btnSignupSearch);

                // Touch listeners are used instead of click listeners so onTouch can tint the
                // image while it is pressed.
                btnScan.setOnTouchListener(this);
                btnSearch.setOnTouchListener(this);

                btnNext.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        String name = txtDeviceName.getText().toString().trim();
                        String uid = txtDeviceUID.getText().toString().trim();
                        String pass = txtDevicePassword.getText().toString().trim();

                        // Rejects any empty field first, then requires the trimmed UID to be
                        // exactly 20 characters; a 19- or 21-character entry shows the length
                        // toast and saves nothing.
                        if (name.length() == 0 || uid.length() == 0 || pass.length() == 0) {
                            Toast.makeText(application.context, "All fields are required!", Toast.LENGTH_SHORT).show();
                        } else {
                            if (uid.length() != 20) {
                                Toast.makeText(application.context, "Device identifier must be 20 characters!", Toast.LENGTH_SHORT).show();
                            } else {
                                SharedPreferences.Editor edit = application.signupPrefs.edit();
                                edit.putString("device_name", name);
                                edit.putString("device_uid", uid);
                                edit.putString("device_pass", pass);
                                edit.commit();

                                // The data source is opened and closed around this single insert.
                                datasource = new DeviceDataSource(activity);
                                datasource.open();

                                if (device == null) {
                                    // The device password is stored in the same
                                    // Base64-of-encryptPostData form as the account fields; the
                                    // user id comes from signupPrefs, with 0 when it is absent.
                                    device = datasource.createDevice(uid, name, Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT), 1, application.signupPrefs.getInt("UserID", 0), 0, "", "");
                                    // On failure the device stays null and a toast is shown, but
                                    // the flow still moves on to the wifi step; connectCamera runs
                                    // only on success.
                                    if (device == null) {
                                        Toast.makeText(activity, "Error adding the Camera!", Toast.LENGTH_SHORT).show();
                                    } else {
                                        application.connectCamera(device);
                                    }
                                }

                                datasource.close();

                                loadView("wifi");
                            }
                        }

                    }
                });
                break;
            case "wifi":
                setContentView(R.layout.signup_wifi_setup);
                btnNext = (TextView) findViewById(R.id.btnSignupNext);
                btnSkip = (TextView) findViewById(R.id.btnSignupSkip);
                lblSSID = (TextView) findViewById(R.id.lblWifiPasswordSSID);
                lblEncryption = (TextView) findViewById(R.id.lblWifiPasswordEncryption);
                txtWifiPassword = (EditText) findViewById(R.id.txtWifiPassword);

                // The SSID label starts empty, and Next refuses to continue until a network is
                // picked from the scan popup, which fills it.
                lblSSID.setText("");
                lblEncryption.setText("");

                btnNext.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        SharedPreferences.Editor edit = application.signupPrefs.edit();
                        String ssid = lblSSID.getText().toString().trim();
                        String pass = txtWifiPassword.getText().toString().trim();
                        if (ssid.length() == 0) {
                            Toast.makeText(activity, "Wifi Network SSID is required!", Toast.LENGTH_SHORT).show();
                        } else {
                            // Looks up the chosen SSID among the scanned networks; a password is
                            // required unless that network's type is None. If no network matches,
                            // the click does nothing.
                            for (int x = 0; x < networks.size(); x++) {
                                if (ssid.equals(networks.get(x).SSID)) {
                                    if (pass.length() == 0 && !"None".equals(networks.get(x).network_type)) {
                                        Toast.makeText(activity, "Wifi Password is required!", Toast.LENGTH_SHORT).show();
                                    } else {
                                        loading = new ProgressDialog(activity);
                                        loading.setTitle("Submitting...");
                                        loading.setMessage("Please wait.");
                                        loading.setCancelable(false);
                                        loading.setIndeterminate(true);
                                        loading.show();

                                        // Saves the choice so that the posted runnable below reads
                                        // it back from signupPrefs.
                                        edit.putString("network_ssid", ssid);
                                        edit.putString("network_type", networks.get(x).network_type);
                                        edit.putInt("network_enc_level", networks.get(x).enc_level);
                                        edit.putString("network_pass", pass);
                                        edit.commit();

                                        // Posted to the main looper, so the request, the 1500 ms
                                        // pause and the switch to the complete step all run on the
                                        // main thread after this click handler returns.
                                        new Handler(getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                String ssid = application.signupPrefs.getString("network_ssid", "");
                                                int enc_level = application.signupPrefs.getInt("network_enc_level", 0);
                                                String pass = application.signupPrefs.getString("network_pass", "");

                                                // Sends the set-wifi request to the connected
                                                // camera, packing the SSID bytes, the password
                                                // bytes, a zero byte and the enc_level computed
                                                // during the scan, for example 6 for a WPA2-AES
                                                // network.
                                                application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ,
                                                        AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(),
                                                                pass.getBytes(), (byte) 0, (byte) enc_level));

                                                try {Thread.sleep(1500);} catch (InterruptedException e) {Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());}
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        loadView("complete");
                                                    }
                                                });
                                            }
                                        });
                                        // Returns after the first matching SSID, so repeated SSIDs
                                        // in the scan list do not send the request twice.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                });
                // Skip removes any saved network choice, so no earlier settings remain, and then
                // finishes signup without sending WiFi settings to the camera.
                btnSkip.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loading = new ProgressDialog(activity);
                        loading.setTitle("Submitting...");
                        loading.setMessage("Please wait.");
                        loading.setCancelable(false);
                        loading.setIndeterminate(true);
                        loading.show();
                        SharedPreferences.Editor edit = application.signupPrefs.edit();
                        edit.remove("network_ssid");
                        edit.remove("network_type");
                        edit.remove("network_enc_level");
                        edit.remove("network_pass");

                        edit.commit();
                        loadView("complete");
                    }
                });
                // This dialog stays up until the scan receiver posts wifiSearch, which dismisses
                // it.
                loading = new ProgressDialog(this);
                loading.setTitle("Searching...");
                loading.setMessage("Please wait.");
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();
                // Starts the asynchronous scan; its results arrive in WifiReceiver.
                getLocalWifiList();
                break;
            case "complete":
                // Reached after either wifi Next or Skip; marks signup as finished and dismisses
                // the dialog those paths opened.
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                setContentView(R.layout.signup_complete_layout);
                btnFinish = (TextView) findViewById(R.id.btnSignupNext);

                btnFinish.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // finish removes the signup screen, so going back from the main screen
                        // does not return here.
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

                // Runs as soon as the complete screen appears, before the user presses Finish.
                application.registerUser("");

                edit.putBoolean("signup_complete", true);
                edit.commit();

                if (loading != null) {
                    loading.dismiss();
                }
                break;
        }
    }

    /**
     * Handles clicks forwarded from onTouch by view id. Only the back-button case sets an intent,
     * which then starts SettingsOptionsActivity and closes this activity.
     */
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.btnBackWifiList: {
                intent = new Intent(getApplicationContext(), SettingsOptionsActivity.class);
                break;
            }
            case R.id.btnSignupScan: {
                // The scan result comes back through onActivityResult, which writes it into the
                // UID field.
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.initiateScan();
                break;
            }
            case R.id.btnSignupSearch: {
                loading = new ProgressDialog(this);
                loading.setTitle("Searching...");
                loading.setMessage("Please wait.");
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();

                // cameraSearch runs off the main thread, and its result is stored in devices
                // before lanSearch is posted, so the popup sees the finished list.
                Runnable searching = new Runnable() {
                    public void run() {
                        devices = application.cameraSearch(false);
                        new Handler(Looper.getMainLooper()).post(lanSearch);
                    }
                };
                new Thread(searching).start();
                break;
            }
        }

        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }

    /**
     * Dismisses the search dialog on a worker thread, then builds a popup on the UI thread
     * anchored at the search image, with one item per found UID plus Cancel. Picking a UID fills
     * the UID field; Cancel only closes the menu.
     */
    private Runnable lanSearch = new Runnable() {
        public void run() {
            new Thread(new Runnable() {
                public void run() {
                    if (loading != null) {
                        loading.dismiss();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PopupMenu cameraMenu = new PopupMenu(activity, btnSearch);
                            for (int x = 0; x < devices.size(); x++) {
                                cameraMenu.getMenu().add(devices.get(x).UID);
                            }
                            cameraMenu.getMenu().add("Cancel");
                            cameraMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (!item.getTitle().equals("Cancel")) {
                                        txtDeviceUID.setText(item.getTitle());
                                    }
                                    return true;
                                }
                            });
                            cameraMenu.show();
                        }
                    });
                }
            }).start();
        }
    };

    /**
     * Works like lanSearch but for networks: items are SSIDs in scan order, and picking one finds
     * the first network with that SSID to fill the SSID and encryption labels that the wifi Next
     * handler reads.
     */
    private Runnable wifiSearch = new Runnable() {
        public void run() {
            new Thread(new Runnable() {
                public void run() {
                    if (loading != null) {
                        loading.dismiss();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PopupMenu cameraMenu = new PopupMenu(activity, lblSSID);
                            for (int x = 0; x < networks.size(); x++) {
                                cameraMenu.getMenu().add(networks.get(x).SSID);
                            }
                            cameraMenu.getMenu().add("Cancel");
                            cameraMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (!item.getTitle().equals("Cancel")) {
                                        for (int x = 0; x < networks.size(); x++) {
                                            if (networks.get(x).SSID.equals(item.getTitle())) {
                                                lblSSID.setText(networks.get(x).SSID);
                                                lblEncryption.setText(networks.get(x).network_type);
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
            }).start();
        }
    };

    /**
     * Maps the clicked row to wifiList by position and passes its SSID, type and enc_level to
     * WifiPasswordActivity, then closes this activity.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Guardzilla.appendLog("Clicked on a network!");
        WifiNetwork network = wifiList.get(position);

        Intent intent = new Intent(getApplicationContext(), WifiPasswordActivity.class);
        intent.putExtra("SSID", network.SSID);
        intent.putExtra("TYPE", network.network_type);
        intent.putExtra("ENC", network.enc_level);
        startActivity(intent);
        finish();
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Captured in parent coordinates, the same space that getLeft and getTop use.
                touchArea = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                ImageView image = (ImageView) view;
                // Darkens the image with a translucent black filter while it is pressed.
                image.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                image.invalidate();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // getX and getY are relative to the view, so adding its left and top converts them
                // to parent coordinates; a release outside the original bounds does not click.
                // There is no break, so ACTION_UP falls into ACTION_CANCEL to clear the tint.
                if (touchArea.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    onClick(view);
                }
            }
            case MotionEvent.ACTION_CANCEL: {
                ImageView image = (ImageView) view;
                image.getDrawable().clearColorFilter();
                view.invalidate();
                break;
            }
        }
        // Returning true consumes every event, so the view keeps receiving the gesture through
        // ACTION_UP.
        return true;
    }

    private void getLocalWifiList() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        // WiFi is switched on if it is off, so that the scan can run.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        // Store scanned results
        receiverWifi = new WifiReceiver();
        // Registered before startScan so the results broadcast is not missed.
        registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        wifiManager.startScan();
    }

    /**
     * Turns scan results into WifiNetwork entries carrying a cipher rank, a protocol rank and the
     * enc_level that the camera's set-wifi request uses.
     */
    class WifiReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            // Unregistering first makes the receiver one-shot, so only the first results broadcast
            // after getLocalWifiList is handled.
            unregisterReceiver(this);
            // Clearing this also empties networks when it already refers to the same list.
            wifiList.clear();

            List<ScanResult> scanResults = wifiManager.getScanResults();

            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult scan = scanResults.get(i);
                WifiNetwork wifi = new WifiNetwork();
                wifi.SSID = scan.SSID;

                byte security;
                byte enctype = 0;
                // Cipher rank: CCMP gives 3, otherwise TKIP gives 2, otherwise WEP gives 1,
                // otherwise 0.
                if (scanResults.get(i).capabilities.contains("CCMP")) {
                    security = 3;
                } else {
                    if (scanResults.get(i).capabilities.contains("TKIP")) {
                        security = 2;
                    } else {
                        security = (byte) (scanResults.get(i).capabilities.contains("WEP") ? 1 : 0);
                    }
                }
                // WEP networks skip the protocol check, so their enctype stays 0; otherwise WPA2
                // gives 3 and plain WPA gives 2, with WPA2 tested first because its text also
                // contains WPA.
                if (security != 1) {
                    if (scanResults.get(i).capabilities.contains("WPA2")) {
                        enctype = 3;
                    } else {
                        if (scanResults.get(i).capabilities.contains("WPA")) {
                            enctype = 2;
                        }
                    }
                }

                wifi.security = wifi.enc_type = security;
                byte enc_level = 0;
                // Open WiFi AP
                if (security == 0 && enctype == 0) {
                    enc_level = 1;
                    wifi.network_type = "None";
                } else if (security == 1 && enctype == 0) {
                    enc_level = 2;
                    wifi.network_type = "WEP";
                } else if (security == 2 && enctype == 2) {
                    enc_level = 3;
                    wifi.network_type = "WPA-TKIP";
                } else if (security == 3 && enctype == 2) {
                    enc_level = 4;
                    wifi.network_type = "WPA-AES";
                } else if (security == 2 && enctype == 3) {
                    enc_level = 5;
                    wifi.network_type = "WPA2-TKIP";
                } else if (security == 3 && enctype == 3) {
                    enc_level = 6;
                    wifi.network_type = "WPA2-AES";
                }
                wifi.enc_level = enc_level;

                System.out.println(scanResults.get(i).SSID);
                wifiList.add(wifi);
            }

            // Only the first processed scan opens the SSID popup.
            if (showWifiMenu) {
                networks = wifiList;
                new Handler(getMainLooper()).post(wifiSearch);
                showWifiMenu = false;
            }
        }
    }
}
