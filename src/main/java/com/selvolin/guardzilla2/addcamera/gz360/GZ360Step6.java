/*
 * Lets the user name a camera being added, settle its 20-character UID, then create or update its
 * local record and connect to it. On start the UID comes from a SCAN_UID extra, from a LAN search,
 * or, for the indoor type, from a Wi-Fi scan that first joins an open camera network and then
 * searches. The Next button saves the entries to signupPrefs, writes the device record on a worker
 * thread and calls connectCamera with this activity; receiveChannelInfo then handles the channel
 * result. On the connected and timeout paths it may check server authorization and move on to
 * GO360Complete; otherwise it deletes the record and shows an error. The fields loading, devices,
 * searchRetry and connectionRetryCount are shared between the UI thread and these worker threads,
 * and goBack and the success paths leave through redirect, which unregisters this activity from
 * the camera first.
 */
package com.selvolin.guardzilla2.addcamera.gz360;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.addcamera.go360.GO360Complete;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.settings.DeviceListActivity;
import com.selvolin.guardzilla2.settings.WifiNetwork;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IRegisterIOTCListener; of its callbacks only receiveChannelInfo does any work, while
 * the frame, frame-info, session and IO-control callbacks are left empty.
 */
public class GZ360Step6 extends BaseActivity implements IRegisterIOTCListener
{
    public String smartSSID = "";
    public String smartPassword = "";

    /**
     * Holds this instance so the many anonymous Runnable and listener classes below can reach the
     * activity; inside them a bare this would refer to the anonymous object instead.
     */
    private GZ360Step6 activity = this;
    private View btnNext;
    private View btnBack;
    private View btnHelp;
    private EditText txtDeviceName;
    private EditText txtDevicePasscode;
    private TextView lblDeviceUID;

    /**
     * The one progress dialog used for searching and connecting. Each place that closes it also
     * sets it to null, so the null checks elsewhere skip a dialog that another path has already
     * closed.
     */
    private ProgressDialog loading;
    private WifiReceiver receiverWifi;
    /**
     * Set in scanWifi before the receiver is registered; WifiReceiver.onReceive reads this field
     * to fetch the scan results, so the receiver must not run before scanWifi has assigned it.
     */
    private WifiManager wifiManager;
    private DeviceDataSource datasource;
    private Device device;

    /**
     * Result of the LAN search; it is replaced on the search thread in lanSearch and read on the
     * UI thread once the search loop has ended.
     */
    private List<LanDevice> devices = null;
    /**
     * Counts search attempts toward the limit of six in lanSearch. It is a field and nothing shown
     * resets it, so attempts made by an earlier runSearch on the same instance count against later
     * ones.
     */
    private int searchRetry = 0;

    /**
     * Read from signupPrefs in onCreate. An add_path of new hides the passcode, sends Back to
     * GZ360Step1 and enables the active-device filter in lanSearch, while camera_type picks the
     * image, the start-up search mode and the type written to a new record.
     */
    private String add_path;
    private String camera_type;

    /**
     * Number of reconnects made after CONNECTION_STATE_TIMEOUT; once it reaches three, the next
     * timeout falls through to the server authorization check instead of reconnecting.
     */
    int connectionRetryCount = 0;

    /**
     * Rebuilt from each scan in WifiReceiver and read by updateWifiInfo; final, so the same list
     * object is cleared and refilled rather than replaced.
     */
    private final ArrayList<WifiNetwork> wifiList = new ArrayList<>();

    /**
     * UID stored under add_camera_uid by an earlier pass through this screen. The Next handler
     * deletes that record when a different UID is chosen, and lanSearch keeps it through the
     * active-device filter.
     */
    private String lastAddedUID = "";

    /**
     * Restores any saved step2 entries, wires the buttons and then fills the UID label in one of
     * three ways: from the SCAN_UID extra without searching, through scanWifi for the indoor type,
     * or through runSearch for every other type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        returnToMain = false;

        add_path = application.signupPrefs.getString("add_path", "");
        // Defaults to gz_360 when no type was stored, which selects runSearch below and device
        // type 4 for a new record in the Next handler.
        camera_type = application.signupPrefs.getString("camera_type", "gz_360");
        lastAddedUID = application.signupPrefs.getString("add_camera_uid", "");

        setupTemplateLayout(R.layout.v2_gz360_step6, "Name Your Guardzilla", false, "help");

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);

        ImageView imgCamera = (ImageView) findViewById(R.id.imgCamera);

        // Only the outdoor type swaps the picture; every other type keeps the drawable set by the
        // layout.
        if(camera_type.equals("outdoor"))
        {
            imgCamera.setImageDrawable(getResources().getDrawable(R.drawable.ioc_front));
        }

        txtDeviceName = (EditText) findViewById(R.id.txtDeviceName);
        txtDevicePasscode = (EditText) findViewById(R.id.txtDevicePasscode);

        lblDeviceUID = (TextView) findViewById(R.id.lblDeviceUID);

        // The Next handler removes the step2_name, step2_pass and step2_uid keys once its checks
        // pass, so they are restored only when they exist and no valid submit has consumed them
        // yet.
        if(application.signupPrefs.contains("step2_name"))
        {
            txtDeviceName.setText(application.signupPrefs.getString("step2_name", ""));
            txtDevicePasscode.setText(application.signupPrefs.getString("step2_pass", ""));
            lblDeviceUID.setText(application.signupPrefs.getString("step2_uid", ""));
        }

        btnHelp = findViewById(R.id.btnHelp);
        // INVISIBLE rather than GONE keeps the space the help button takes in the layout.
        btnHelp.setVisibility(View.INVISIBLE);

        // On the new path the passcode is set after the step2 restore, so the fixed value replaces
        // any restored passcode, and the hidden field means the nonempty check in Next always
        // passes for it.
        if(add_path.equals("new"))
        {
            txtDevicePasscode.setText("888888");
            txtDevicePasscode.setVisibility(View.GONE);
        }
        else
        {
            txtDevicePasscode.setVisibility(View.VISIBLE);
        }

        // Validates the form, removes a stale record, saves the entries to signupPrefs, then
        // writes the device record and starts the connection on a worker thread; connectCamera
        // receives this activity, and the channel result is handled in receiveChannelInfo.
        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String name = txtDeviceName.getText().toString().trim();
                final String uid = lblDeviceUID.getText().toString().trim();
                final String pass = txtDevicePasscode.getText().toString().trim();

                // Name and passcode must both be nonempty after trimming; otherwise only the
                // fields-required toast appears and nothing is saved.
                if(name.length() != 0 && pass.length() != 0)
                {
                    // The UID must be exactly 20 characters. An empty label, as when no search
                    // result was picked, fails here; so does a 19-character UID, which shows the
                    // toast and saves nothing.
                    if(uid.length() != 20)
                    {
                        Toast.makeText(activity, "Could not locate the Camera Device ID!", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        datasource = new DeviceDataSource(activity);
                        datasource.open();

                        // The worker thread repeats this lookup and overwrites device before using
                        // it, so here the open database mainly serves the stale-record cleanup
                        // below.
                        device = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));

                        // When an earlier pass left a record for a different UID, that record is
                        // deleted. Example: lastAddedUID A and chosen uid B deletes A's record;
                        // choosing A again keeps it, and an empty lastAddedUID skips the check.
                        if(lastAddedUID.length() != 0 && !uid.equals(lastAddedUID))
                        {
                            Device oldDevice = datasource.getDeviceByUID(lastAddedUID, application.signupPrefs.getInt("UserID", 0));

                            if(oldDevice != null)
                            {
                                datasource.deleteDevice(oldDevice);
                            }
                        }

                        datasource.close();

                        // commit writes synchronously, so the worker thread and the later
                        // callbacks, which read add_camera_uid back, see the new UID; dropping the
                        // step2 keys stops onCreate from restoring them next time.
                        SharedPreferences.Editor edit = application.signupPrefs.edit();
                        edit.putString("add_camera_uid", uid);
                        edit.putString("device_name", name);
                        edit.putString("device_uid", uid);
                        edit.putString("device_pass", pass);
                        edit.remove("step2_name");
                        edit.remove("step2_pass");
                        edit.remove("step2_uid");
                        edit.commit();

                        Guardzilla.appendLog("Set the device name in Step5, attempting to connect before proceeding to Step6");

                        // onClick already runs on the UI thread, so this Runnable runs at once and
                        // the dialog is showing before the worker thread below starts.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loading = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
                                loading.setTitle(getText(R.string.updating_camera));
                                loading.setMessage(getText(R.string.please_wait));
                                loading.setCancelable(false);
                                loading.setIndeterminate(true);
                                loading.show();
                            }
                        });

                        // Runs the database writes and the camera reconnect off the UI thread; it
                        // opens its own DeviceDataSource, stored in the same datasource field the
                        // click handler used.
                        Thread addDevice = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Guardzilla.appendLog(String.format("In the connection thread for camera uid [%s]", uid), activity.getClass().getSimpleName());
                                datasource = new DeviceDataSource(activity);
                                datasource.open();

                                // A new record takes its type from camera_type: indoor gives 1,
                                // gz_360 gives 4 and any other value, such as outdoor, gives 3;
                                // the starting value of 1 is always replaced in that branch.
                                int type = 1;

                                device = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));

                                if(device == null)
                                {
                                    Guardzilla.appendLog(String.format("Device record NOT found for uid [%s]", uid), activity.getClass().getSimpleName());

                                    if(application.signupPrefs.getString("camera_type", "gz_360").equals("indoor"))
                                    {
                                        type = 1;
                                    }
                                    else if(application.signupPrefs.getString("camera_type", "gz_360").equals("gz_360"))
                                    {
                                        type = 4;
                                    }
                                    else
                                    {
                                        type = 3;
                                    }

                                    // The passcode is stored after RestHandler.encryptPostData and
                                    // Base64 encoding; the record is tied to the UserID from
                                    // signupPrefs, with 0 if none is stored.
                                    device = datasource.createDevice(uid, name, Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT), type, application.signupPrefs.getInt("UserID", 0), 0, "", "");

                                    // A null result means no record was created, so the dialog is
                                    // closed, a toast is shown and no connection is started for
                                    // this attempt.
                                    if(device == null)
                                    {
                                        Guardzilla.appendLog(String.format("Failed to create the device record for uid [%s]", uid), activity.getClass().getSimpleName());
                                        activity.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if(loading != null)
                                                {
                                                    loading.dismiss();
                                                    loading = null;
                                                }

                                                Toast.makeText(activity, "Error adding the Camera!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                    else
                                    {
                                        Guardzilla.appendLog(String.format("Created the device record for uid [%s]", uid), activity.getClass().getSimpleName());
                                        Guardzilla.appendLog(String.format("Created camera [%s] with name [%s]", uid, name), activity.getClass().getSimpleName());
                                        // The camera layer is torn down and initialised again
                                        // before connecting, so the connection does not reuse the
                                        // state left by the search.
                                        application.uninitCamera();
                                        application.initCamera();
                                        application.connectCamera(device, activity, false);

                                        Guardzilla.appendLog(String.format("Connecting to camera with uid [%s]", uid), activity.getClass().getSimpleName());
                                    }
                                }
                                else
                                {
                                    Guardzilla.appendLog(String.format("Device record WAS found for uid [%s]", uid), activity.getClass().getSimpleName());
                                    // An existing record keeps its row but gets the new name and
                                    // the newly encrypted passcode; its type is set to 4 whatever
                                    // camera_type holds, unlike the create branch above.
                                    device.setName(name);
                                    device.setPassword(Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));
                                    device.setType(4);
                                    datasource.updateDevice(device);

                                    Guardzilla.appendLog(String.format("Updated name and password for camera with uid [%s]", uid), activity.getClass().getSimpleName());
                                    application.uninitCamera();
                                    application.initCamera();
                                    application.connectCamera(device, activity, false);

                                    Guardzilla.appendLog(String.format("Connecting to camera with uid [%s]", uid), activity.getClass().getSimpleName());
                                }

                                datasource.close();
                            }
                        });
                        addDevice.start();
                    }
                }
                else
                {
                    Toast.makeText(activity, "All fields are required!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });

        // A SCAN_UID extra supplies the UID directly and no search runs; otherwise indoor cameras
        // first go through the Wi-Fi scan, which ends in runSearch, and all other types search the
        // LAN at once.
        if(getIntent().hasExtra("SCAN_UID"))
        {
            lblDeviceUID.setText(getIntent().getStringExtra("SCAN_UID"));
        }
        else
        {
            if(camera_type.equals("indoor"))
            {
                scanWifi();
            }
            else
            {
                runSearch();
            }
        }
    }

    /**
     * Returns to GZ360Step1 on the new path and to SmartAddChooseActivity otherwise; the listener
     * is unregistered here and again inside redirect, each time guarded by the null check on
     * getCamera().
     */
    private void goBack()
    {
        Intent i;

        if(add_path.equals("new"))
        {
            i = new Intent(getApplicationContext(), GZ360Step1.class);
        }
        else
        {
            i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
        }

        if(application.getCamera() != null)
        {
            application.getCamera().unregisterIOTCListener(activity);
        }

        redirect(i);
    }

    /**
     * Turns Wi-Fi on if needed, scans, and hands the results to WifiReceiver, which calls
     * updateWifiInfo and then runSearch; runSearch replaces the progress dialog shown here with
     * its own.
     */
    public void scanWifi()
    {
        Guardzilla.appendLog("Starting wifi network scan...");

        // Assigned before the thread starts because WifiReceiver.onReceive reads this field to get
        // the scan results.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                loading = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
                loading.setTitle(getText(R.string.searching_for_camera));
                loading.setMessage(getText(R.string.please_wait));
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();
            }
        });

        Thread scan = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Wi-Fi has to be on for startScan to succeed; if the scan still does not start,
                // the branch below falls back to the cached results.
                if(!wifiManager.isWifiEnabled())
                {
                    wifiManager.setWifiEnabled(true);
                }

                receiverWifi = new WifiReceiver();
                // The receiver is registered before startScan so that a results broadcast arriving
                // right after the scan starts is not missed.
                registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                if(!wifiManager.startScan()) {
                    // The scan did not start, so no broadcast will come; use the last cached
                    // results.
                    receiverWifi.onReceive(getApplicationContext(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                }
            }
        });
        scan.start();
    }

    /**
     * Joins the first open network in wifiList whose upper-cased SSID starts with one of the two
     * prefixes checked, then runs the LAN search whether or not such a network was found. Example:
     * an open network with the dash prefix in lower case still matches after toUpperCase, while a
     * WPA2-AES network with the same name is skipped.
     */
    private void updateWifiInfo()
    {
        for(WifiNetwork network : wifiList)
        {
            if((network.SSID.toUpperCase().startsWith("GUARDZILLA-") || network.SSID.toUpperCase().startsWith("GUARDZILLA_")) && network.network_type.equals("None"))
            {
                WifiConfiguration configuration = new WifiConfiguration();
                // WifiConfiguration expects the SSID wrapped in double quotes; the same quoted
                // string is used below to find the entry again in the configured list.
                String ssid = String.format("\"%s\"", network.SSID);
                configuration.SSID = ssid;
                // KeyMgmt.NONE with no key set describes an open network, matching the None type
                // required by the condition above.
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                // Add the new wifi network
                manager.addNetwork(configuration);

                // Find the added network and connect to it
                List<WifiConfiguration> list = manager.getConfiguredNetworks();

                // The return value of addNetwork is not used; the network id is taken from the
                // configured list instead, by matching the quoted SSID, and disconnect,
                // enableNetwork with true and reconnect switch the phone to it.
                for(WifiConfiguration config : list)
                {
                    if(config.SSID != null && config.SSID.equals(ssid))
                    {
                        manager.disconnect();
                        manager.enableNetwork(config.networkId, true);
                        manager.reconnect();
                        break;
                    }
                }

                manager.setWifiEnabled(true);
                // Only the first matching network is joined.
                break;
            }
        }

        // runSearch starts straight away; nothing here waits for the new Wi-Fi connection to
        // complete.
        runSearch();
    }

    /**
     * Handles one scan: it unregisters itself first, so later scan broadcasts are ignored, and
     * scanWifi also calls it directly when startScan fails. It turns each scan result into a
     * WifiNetwork with numeric security codes and a network type name, then calls updateWifiInfo.
     */
    class WifiReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            Guardzilla.appendLog("Completed wifi network scan...");

            // Unregistering here also covers the direct call made after a failed startScan,
            // because the receiver was registered just before that call.
            unregisterReceiver(this);

            // Results from an earlier scan are dropped so that wifiList holds only this scan.
            wifiList.clear();

            List<ScanResult> scanResults = wifiManager.getScanResults();

            for(int i = 0; i < scanResults.size(); i++)
            {
                ScanResult scan = scanResults.get(i);
                WifiNetwork wifi = new WifiNetwork();

                // ScanResult.frequency is in MHz, so this keeps 2.4 GHz networks and drops 5 GHz
                // ones; dropped entries never reach wifiList.
                if(scan.frequency <= 5000)
                {
                    wifi.SSID = scan.SSID;

                    String capabilities = scanResults.get(i).capabilities;
                    byte security;
                    byte enc_type;
                    byte enc_level;

                    // The cipher is judged by substring, and CCMP is tested first, so it wins when
                    // both ciphers appear. Example: [WPA2-PSK-TKIP+CCMP] gives security 3.
                    if(capabilities.contains("CCMP"))
                    {
                        security = 3; // AES
                    }
                    else if(capabilities.contains("TKIP"))
                    {
                        security = 2; // TKIP
                    }
                    else if(capabilities.contains("WEP"))
                    {
                        security = 1; // WEP
                    }
                    else
                    {
                        security = 0;
                    }

                    // For WEP the protocol test is skipped and enc_type stays 0; otherwise WPA2 is
                    // tested before WPA because the text WPA2 also contains WPA. Example:
                    // [WPA2-PSK-CCMP] gives enc_type 3 and [WPA-PSK-TKIP] gives 2.
                    if(security != 1)
                    {
                        if(capabilities.contains("WPA2"))
                        {
                            enc_type = 3;
                        }
                        else if(capabilities.contains("WPA"))
                        {
                            enc_type = 2;
                        }
                        else
                        {
                            enc_type = 0; // NONE
                        }
                    }
                    else
                    {
                        enc_type = 0;
                    }

                    wifi.enc_type = enc_type;
                    wifi.security = security;


                    // Maps the security and enc_type pair to a level and a type name. Examples:
                    // [ESS] gives 0 and 0, level 1, None; [WEP] gives 1 and 0, level 2, WEP;
                    // [WPA2-PSK-CCMP] gives 3 and 3, level 6, WPA2-AES. Any other pair gets level
                    // 0 and no network_type assignment here.
                    if(security == 0 && enc_type == 0)
                    {
                        enc_level = 1;
                        wifi.network_type = "None";
                    }
                    else if(security == 1 && enc_type == 0)
                    {
                        enc_level = 2;
                        wifi.network_type = "WEP";
                    }
                    else if(security == 2 && enc_type == 2)
                    {
                        enc_level = 3;
                        wifi.network_type = "WPA-TKIP";
                    }
                    else if(security == 3 && enc_type == 2)
                    {
                        enc_level = 4;
                        wifi.network_type = "WPA-AES";
                    }
                    else if(security == 2 && enc_type == 3)
                    {
                        enc_level = 5;
                        wifi.network_type = "WPA2-TKIP";
                    }
                    else if(security == 3 && enc_type == 3)
                    {
                        enc_level = 6;
                        wifi.network_type = "WPA2-AES";
                    }
                    else
                    {
                        enc_level = 0;
                    }

                    wifi.enc_level = enc_level;

                    System.out.println(scanResults.get(i).SSID);
                    wifiList.add(wifi);
                }
            }

            // Called only after every result has been converted, so updateWifiInfo sees the
            // complete list.
            updateWifiInfo();
        }
    }

    /**
     * Starts its own search thread, so the Thread that runSearch wraps around it only launches
     * that thread and ends. The search waits while application.ScanRunning is true, then makes up
     * to six attempts a second apart to find cameras, filters the result and reports it on the UI
     * thread.
     */
    private Runnable lanSearch = new Runnable()
    {
        public void run()
        {
            Thread search = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Polls every 500 ms while ScanRunning is true; an interrupt is only printed,
                    // and the loop keeps waiting.
                    while(application.ScanRunning)
                    {
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch(InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // A fresh empty list makes the loop below run even when an earlier search
                    // found devices.
                    devices = new ArrayList<>();
                    int count = 6;

                    // Stops at the first attempt that leaves devices nonempty, or when searchRetry
                    // reaches six. Example: starting from 0 with no camera present, six attempts
                    // run with about six seconds of sleeps, and devices ends up empty.
                    while(devices.size() == 0 && searchRetry < count)
                    {
                        // Each attempt initialises the camera layer again before calling
                        // cameraSearch, passing lastAddedUID along.
                        application.uninitCamera();
                        application.initCamera();

                        devices = application.cameraSearch(false, lastAddedUID);

                        if(searchRetry < count)
                        {
                            searchRetry += 1;
                        }

                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch(Exception e)
                        {
                            Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                        }

                        // Keying a map by UID drops duplicate UIDs from the search result.
                        if(devices.size() != 0)
                        {
                            Map<String, LanDevice> deviceMap = new HashMap<>();

                            for(LanDevice device : devices)
                            {
                                deviceMap.put(device.UID, device);
                            }

                            // On the new path for gz_360, UIDs already in
                            // application.ActiveDevicesList are removed unless they equal
                            // lastAddedUID. Example: A and B found, active list holds A,
                            // lastAddedUID empty: only B remains. If every UID found is removed,
                            // devices becomes empty and the loop searches again while attempts
                            // remain.
                            if(add_path.equals("new") && camera_type.equals("gz_360") && application.ActiveDevicesList != null)
                            {
                                for(String uid : application.ActiveDevicesList)
                                {
                                    if(deviceMap.containsKey(uid) && !uid.equals(lastAddedUID))
                                    {
                                        deviceMap.remove(uid);
                                    }
                                }
                            }

                            // The list is rebuilt from the map, so its order follows HashMap
                            // iteration rather than the search order.
                            devices.clear();

                            for(String uid : deviceMap.keySet())
                            {
                                devices.add(deviceMap.get(uid));
                            }
                        }
                    }

                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(loading != null)
                            {
                                loading.dismiss();
                                loading = null;
                            }

                            // One camera fills the label directly; several open a popup of UIDs
                            // plus Cancel anchored to the label, which is set only when a UID is
                            // chosen; none shows the not-found dialog.
                            if(devices.size() != 0)
                            {
                                if(devices.size() == 1)
                                {
                                    lblDeviceUID.setText(devices.get(0).UID);
                                }
                                else
                                {
                                    PopupMenu cameraMenu = new PopupMenu(activity, lblDeviceUID);

                                    for(int x = 0; x < devices.size(); x++)
                                    {
                                        cameraMenu.getMenu().add(devices.get(x).UID);
                                    }

                                    cameraMenu.getMenu().add("Cancel");

                                    cameraMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                                    {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item)
                                        {
                                            // Cancel is recognised by its title and leaves the
                                            // label as it was, which may still be empty.
                                            if(!item.getTitle().equals("Cancel"))
                                            {
                                                lblDeviceUID.setText(item.getTitle());
                                            }

                                            return true;
                                        }
                                    });

                                    cameraMenu.show();
                                }
                            }
                            else
                            {
                                // camera not found, ask the user about the camera light
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);

                                // The later setCancelable(false) overrides the earlier true, so
                                // the dialog must be answered. No goes to GZ360Retry and Yes to
                                // GZ360UIDScan, and both finish this activity directly without
                                // going through redirect.
                                alertDialog.setTitle("Camera Not Found!")
                                        .setMessage("Your Guardzilla could not be located on the network.  Does your camera have a solid green light around the top?")
                                        .setCancelable(true)
                                        .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                Intent i = new Intent(getApplicationContext(), GZ360Retry.class);
                                                startActivity(i);
                                                finish();
                                            }
                                        })
                                        .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                Intent i = new Intent(getApplicationContext(), GZ360UIDScan.class);
                                                startActivity(i);
                                                finish();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            }
                        }
                    });
                }
            });

            search.start();
        }
    };

    /**
     * Closes any open progress dialog, such as the one from scanWifi, and opens a new one before
     * the search starts; the search thread dismisses this dialog when it reports its result.
     */
    private void runSearch()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(loading != null)
                {
                    loading.dismiss();
                    loading = null;
                }

                loading = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
                loading.setTitle(getText(R.string.searching_for_camera));
                loading.setMessage(getText(R.string.please_wait));
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();
            }
        });

        new Thread(lanSearch).start();
    }

    /**
     * Unregisters this activity as the camera's listener, when a camera exists, before starting
     * the target and finishing; receiveChannelInfo always posts its calls here to the UI thread.
     */
    private void redirect(Intent i)
    {
        if(application.getCamera() != null)
        {
            application.getCamera().unregisterIOTCListener(activity);
        }

        startActivity(i);
        finish();
    }

    /**
     * Replaces the default back action with goBack, so the back key leads to the earlier step
     * chosen by add_path instead of just finishing.
     */
    @Override
    public void onBackPressed()
    {
        goBack();
    }


    /**
     * The frame, frame-info and session callbacks do nothing on this screen.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) { }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int rFPS) { }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) { }

    /**
     * Acts on the channel result code. Connected sends a device-info request, then either moves on
     * at once when isOnGuardzillaWifi() is true or asks the server whether the user may use this
     * UID. Connect failed and wrong password drop the record and show an error. Timeout reconnects
     * up to three times, then uses the same server check. UI work is posted with runOnUiThread,
     * while the server calls and the two-second wait run on the calling thread.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode)
    {
        switch(resultCode)
        {
            case Camera.CONNECTION_STATE_CONNECTED:

                // The device-info request is sent before the branch, so the camera receives it on
                // both paths.
                application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ,
                        AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());

                if(application.isOnGuardzillaWifi())
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(loading != null)
                            {
                                loading.dismiss();
                                loading = null;
                            }

                            Intent i = new Intent(activity.getApplicationContext(), GO360Complete.class);

                            if(i != null)
                            {
                                redirect(i);
                            }
                        }
                    });
                }
                else
                {
                    // The UID is read from the label, which the Next handler also saved under
                    // add_camera_uid; the record deletions below use that saved key.
                    JSONObject result = RestHandler.getCameraAuthorized(application.signupPrefs.getInt("UserID", 0), lblDeviceUID.getText().toString());

                    // okToContinue stays false when the response is null, lacks
                    // HasCameraPermission or holds false; a JSONException from getBoolean is only
                    // printed and also leaves it false.
                    boolean okToContinue = false;

                    if(result != null)
                    {
                        try
                        {
                            okToContinue = result.getBoolean("HasCameraPermission");

                            if(!okToContinue)
                            {
                                // The not-authorized dialog is skipped when the activity is
                                // already finishing, but the record cleanup further down still
                                // runs.
                                if(!activity.isFinishing())
                                {
                                    activity.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if(loading != null)
                                            {
                                                loading.dismiss();
                                                loading = null;
                                            }

                                            // set up the not authorized alert dialog
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);

                                            alertDialog.setTitle(getString(R.string.not_authorized))
                                                    .setMessage(getString(R.string.not_authorized_msg))
                                                    .setCancelable(true)
                                                    .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            // OK leaves for DeviceListActivity directly, without
                                                            // going through redirect.
                                                            Intent i = new Intent(activity.getApplicationContext(), DeviceListActivity.class);
                                                            activity.startActivity(i);
                                                            activity.finish();
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .show();
                                        }
                                    });
                                }
                            }
                        }
                        catch(JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // With no response the error dialog is posted and the flow continues into
                        // the cleanup branch below.
                        okToContinue = false;
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(loading != null)
                                {
                                    loading.dismiss();
                                    loading = null;
                                }

                                new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                                        .setTitle("Error!")
                                        .setMessage("An error occurred.  Please check your internet connection and try again.")
                                        .setCancelable(true)
                                        .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }

                    // When authorized, LAST_UID in the alarm settings is set to the added UID,
                    // isAfterSmartConfig is cleared and the screen moves to GO360Complete through
                    // redirect on the UI thread.
                    if(okToContinue)
                    {
                        application.getAlarmSettings().edit();
                        application.getAlarmSettings().putString("LAST_UID", application.signupPrefs.getString("add_camera_uid", ""));
                        application.getAlarmSettings().commit();

                        application.isAfterSmartConfig = false;

                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(loading != null)
                                {
                                    loading.dismiss();
                                    loading = null;
                                }

                                Intent i = new Intent(getApplicationContext(), GO360Complete.class);

                                redirect(i);
                            }
                        });
                    }
                    else
                    {
                        // When getSessionMode() returns 2, the command code shown is sent with an
                        // 8-byte zero payload, followed by a two-second pause on the calling
                        // thread before the disconnect.
                        if(camera.getSessionMode() == 2)
                        {
                            // send a reset request to the camera
                            application.getCamera().sendIOCtrl(0, 262165, new byte[8]);

                            try
                            {
                                Thread.sleep(2000);
                            }
                            catch(InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // The camera layer is reset, then the record saved under add_camera_uid is
                        // deleted on the UI thread, so an unauthorized or unchecked camera does
                        // not remain in the local list.
                        application.disconnectCamera();
                        application.uninitCamera();
                        application.initCamera();

                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                DeviceDataSource source = new DeviceDataSource(application);
                                source.open();

                                Device device = source.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));

                                if(device != null)
                                {
                                    source.deleteDevice(device);
                                }

                                source.close();
                            }
                        });
                    }
                }
                break;

            // The dialog is closed, the camera disconnected and the record deleted on the UI
            // thread before the error dialog appears; the log line below is written on the calling
            // thread, possibly before that posted work runs.
            case Camera.CONNECTION_STATE_CONNECT_FAILED:
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(loading != null)
                        {
                            loading.dismiss();
                            loading = null;
                        }

                        application.disconnectCamera();

                        DeviceDataSource source = new DeviceDataSource(application);
                        source.open();

                        Device device = source.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));

                        if(device != null)
                        {
                            source.deleteDevice(device);
                        }

                        source.close();

                        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                                .setTitle("Connection Error")
                                .setMessage("There was an error connecting to the camera.  Please try again.")
                                .setCancelable(true)
                                .setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });

                Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());
                break;

            // Same cleanup as a failed connection, with the invalid-password message; a later Next
            // finds no record for the UID and therefore creates it again with the passcode then
            // entered.
            case Camera.CONNECTION_STATE_WRONG_PASSWORD:
                Guardzilla.appendLog("Incorrect Password for camera", activity.getClass().getSimpleName());
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(loading != null)
                        {
                            loading.dismiss();
                            loading = null;
                        }

                        application.disconnectCamera();
                        DeviceDataSource source = new DeviceDataSource(application);
                        source.open();

                        Device device = source.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));

                        if(device != null)
                        {
                            source.deleteDevice(device);
                        }

                        source.close();

                        // set up the alert dialog invalid password message
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);

                        alertDialog.setTitle(getText(R.string.invalid_password))
                                .setMessage(getText(R.string.invalid_password_msg))
                                .setCancelable(true)
                                .setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });
                break;

            // Reconnects after each of the first three timeouts. Example: with the counter at 0, 1
            // and 2, retries 1 to 3 run; the fourth timeout, with the counter at 3, goes to the
            // server check. The record is looked up again by add_camera_uid and passed to
            // connectCamera with this activity.
            case Camera.CONNECTION_STATE_TIMEOUT:
                Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());

                if(connectionRetryCount < 3)
                {
                    connectionRetryCount += 1;

                    // Disconnect and re-initialisation run on the calling thread here, unlike the
                    // failure branches above, which post their cleanup to the UI thread.
                    application.disconnectCamera();
                    application.uninitCamera();
                    application.initCamera();

                    DeviceDataSource source = new DeviceDataSource(application);
                    source.open();

                    Device device = source.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));

                    source.close();
                    application.connectCamera(device, activity, false);

                    Guardzilla.appendLog(String.format("Connecting to camera with uid [%s]", application.signupPrefs.getString("add_camera_uid", "")), activity.getClass().getSimpleName());
                }
                else
                {
                    // After the retries, the server check can still complete the flow: if the user
                    // holds permission for the UID, the screen moves to GO360Complete even though
                    // the channel timed out.
                    JSONObject result = RestHandler.getCameraAuthorized(application.signupPrefs.getInt("UserID", 0), lblDeviceUID.getText().toString());

                    boolean okToContinue = false;

                    if(result != null)
                    {
                        try
                        {
                            okToContinue = result.getBoolean("HasCameraPermission");

                            if(!okToContinue)
                            {
                                if(!activity.isFinishing())
                                {
                                    activity.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if(loading != null)
                                            {
                                                loading.dismiss();
                                                loading = null;
                                            }

                                            // set up the not authorized alert dialog
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);

                                            alertDialog.setTitle(getString(R.string.not_authorized))
                                                    .setMessage(getString(R.string.not_authorized_msg))
                                                    .setCancelable(true)
                                                    .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            Intent i = new Intent(activity.getApplicationContext(), DeviceListActivity.class);
                                                            activity.startActivity(i);
                                                            activity.finish();
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .show();
                                        }
                                    });
                                }
                            }
                        }
                        catch(JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        okToContinue = false;
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(loading != null)
                                {
                                    loading.dismiss();
                                    loading = null;
                                }

                                new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                                        .setTitle("Error!")
                                        .setMessage("An error occurred.  Please check your internet connection and try again.")
                                        .setCancelable(true)
                                        .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }

                    if(okToContinue)
                    {
                        application.getAlarmSettings().edit();
                        application.getAlarmSettings().putString("LAST_UID", application.signupPrefs.getString("add_camera_uid", ""));
                        application.getAlarmSettings().commit();

                        application.isAfterSmartConfig = false;

                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(loading != null)
                                {
                                    loading.dismiss();
                                    loading = null;
                                }

                                Intent i = new Intent(getApplicationContext(), GO360Complete.class);

                                redirect(i);
                            }
                        });
                    }
                    else
                    {
                        // Otherwise the camera is disconnected, a could-not-connect dialog is
                        // shown and the record deleted; the null-response and not-authorized cases
                        // have already posted their own dialog above, so in those cases two
                        // dialogs are posted.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                application.disconnectCamera();
                                if(loading != null)
                                {
                                    loading.dismiss();
                                    loading = null;
                                }

                                new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                                        .setTitle("Error!")
                                        .setMessage("Guardzilla could not connect to your device!")
                                        .setCancelable(true)
                                        .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();

                                DeviceDataSource source = new DeviceDataSource(application);
                                source.open();

                                Device device = source.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));

                                if(device != null)
                                {
                                    source.deleteDevice(device);
                                }

                                source.close();
                            }
                        });
                    }
                }
                break;
        }

    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) { }

    /**
     * Resets the camera layer on a background thread each time the screen resumes, including the
     * first time after onCreate; that thread is not ordered against the search thread or the Next
     * worker, which also call uninitCamera and initCamera.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        Thread resetCamera = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                application.uninitCamera();
                application.initCamera();
            }
        });
        resetCamera.start();
    }
}
