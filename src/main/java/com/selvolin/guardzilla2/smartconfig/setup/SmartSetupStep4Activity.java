/*
 * Runs the last waiting stage of smart setup. It connects to the camera saved under the stored UID
 * and sends it time, name and picture-quality settings. On the "first" setup path it also sends
 * the Wi-Fi credentials, rejoins that network and searches the LAN for the camera. Background
 * threads do the connecting, drive a progress bar of about 150 seconds and run the search, while
 * camera SDK callbacks are passed into a main-thread Handler. The shared stopThreads flag ends the
 * bar and the search, and redirect() leaves the screen for the complete, failed or step-3
 * activity.
 */
package com.selvolin.guardzilla2.smartconfig.setup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.selvolin.guardzilla2.utilities.MyCamera;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SmartSetupStep4Activity extends BaseActivity implements IRegisterIOTCListener {

    /**
     * Guards the settings request in cameraConnected() so it goes out once for this screen's
     * lifetime; unlike connected, it is never reset.
     */
    private boolean setupWifi = true;
    private boolean reconnect = false;
    /**
     * Set only by the LAN search; the progress thread reads it once the bar reaches 100 to decide
     * whether to jump to the failure screen.
     */
    private boolean cameraFound = false;
    private boolean doUpgrade = false;
    /**
     * Read from signupPrefs in onCreate(); used both to load the Device record and to match UIDs
     * in LAN search results.
     */
    private String device_uid = "";

    private Date startSearch;
    /**
     * Lets the anonymous Runnables and listeners below reach the activity without writing the
     * qualified SmartSetupStep4Activity.this.
     */
    private SmartSetupStep4Activity activity = this;
    /**
     * Only the value "first" takes the Wi-Fi setup and LAN search branch in the handler; anything
     * else, including the empty default, goes straight to the complete screen.
     */
    private String setup_path = "";
    private List<LanDevice> devices = null;
    int passwordRetry = 0;

    private View btnNext;
    private View btnBack;
    private View btnHelp;

    private ProgressDialog progress;
    private Thread progressThread = null;
    Thread searchThread = null;
    private Thread connectThread = null;

    /**
     * Shared stop signal for the progress and search loops. Once it is set, neither loop redirects
     * on its own; redirect() and the search set it before joining the progress thread.
     */
    private boolean stopThreads = false;

    private String NTP_SERVER_ADDRESS = "time.nist.gov";

    /**
     * Seconds to wait before each LAN search attempt. With retryCount capped at 8, the search
     * waits at least 8 × 15 = 120 s, which is under the 100 × 1.5 s = 150 s the bar needs.
     */
    private int searchDelay = 15;
    private int retryCount = 0;

    /**
     * Reset by connectToCamera() and set on the first full connect, so repeated channel callbacks
     * act only once per connection attempt.
     */
    private boolean connected = false;

    private DeviceDataSource datasource;

    /**
     * Runs on its own thread only to create and start progressThread, which is the thread that
     * redirect() and the search later join.
     */
    private Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            progressThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Adds one percent every 1.5 s. The increment is posted to the UI thread
                    // because ProgressDialog must be updated there.
                    while (progress.getProgress() < 100) {
                        if (stopThreads) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.setProgress(progress.getProgress() + 1);
                            }
                        });
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException ex) {
                            Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
                        }
                    }
                    // Reaching 100 without the search having found the camera counts as a timeout.
                    // On the non-"first" path the handler sets stopThreads first, so this loop
                    // returns early and never gets here.
                    if (!cameraFound) {
                        Intent i = new Intent(activity.getApplicationContext(), SmartSetupFailedActivity.class);
                        redirect(i);
                    }
                }
            });
            progressThread.start();
        }
    };

    private void runSearch() {
        new Thread(lanSearch).start();
    }

    private Runnable lanSearch = new Runnable() {
        @Override
        public void run() {
            cameraFound = false;
            // Each pass waits, resets the camera layer, then searches. The loop ends on a UID
            // match, after 8 attempts, or when another path sets stopThreads.
            while (!cameraFound && retryCount < 8 && !stopThreads) {
                try {
                    // Wait before each search attempt
                    Thread.sleep(searchDelay * 1000);
                } catch (InterruptedException ie) {
                    Guardzilla.appendLog(ie.getMessage(), "Step6TestActivity");
                }
                // Reset camera handler
                application.uninitCamera();
                application.initCamera();
                // Submit search for cameras
                devices = application.cameraSearch(true);
                if (devices.size() != 0) {
                    for (int i=0;i<devices.size();i++) {
                        LanDevice device = devices.get(i);
                        // Matches on exact UID equality against the value from signupPrefs; any
                        // other cameras on the LAN are ignored.
                        if (device.UID.equals(device_uid)) {
                            cameraFound = true;
                            break;
                        }
                    }
                } else {
                    cameraFound = false;
                }
                retryCount++;
            }
            // The screen has already moved on (Back, or the bar reached 100), so the search
            // redirects no more.
            if (stopThreads) return;
            if (cameraFound) {
                // The search stops the bar and waits for its thread to finish before redirecting,
                // so the bar cannot also send the user to the failure screen.
                stopThreads = true;
                try {
                    progressThread.join();
                } catch (InterruptedException ie) {
                    Guardzilla.appendLog(ie.getMessage(), "Step6TestActivity");
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Guardzilla.appendLog("Completed the setup process");
                        Intent i = new Intent(activity.getApplicationContext(), SmartSetupCompleteActivity.class);
                        redirect(i);
                    }
                });
            } else {
                stopThreads = true;
                try {
                    progressThread.join();
                } catch (InterruptedException ie) {
                    Guardzilla.appendLog(ie.getMessage(), "Step6TestActivity");
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Guardzilla.appendLog("The camera could not be located");
                        Intent i = new Intent(activity.getApplicationContext(), SmartSetupFailedActivity.class);
                        redirect(i);
                    }
                });
            }
        }
    };

    /**
     * Starts connectThread, which calls connectToCamera(); that method starts yet another thread
     * for the actual work, so connectThread ends almost at once.
     */
    private Runnable cameraConnect = new Runnable() {
        @Override
        public void run() {
            Guardzilla.appendLog("Starting the connection thread",activity.getClass().getSimpleName());
            connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    connectToCamera();
                }
            });
            connectThread.start();
        }
    };

    /**
     * Loads the Device for device_uid and restarts the camera layer before connecting, so a
     * connection left from an earlier step is dropped first. The activity is passed to
     * connectCamera and is later unregistered as IOTC listener in redirect().
     */
    private void connectToCamera() {
        Guardzilla.appendLog("Attempting to connect to the camera",activity.getClass().getSimpleName());
        connected = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                datasource = new DeviceDataSource(activity);
                datasource.open();
                Device device = datasource.getDeviceByUID(device_uid,0);
                // Without a stored record nothing connects, so the bar runs to 100 and the
                // progress thread then opens the failure screen.
                if (device == null) {
                    // Toasts must be shown from the UI thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Error adding the Camera!", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Guardzilla.appendLog("Uninitializing the Camera handler",activity.getClass().getSimpleName());
                    // The disconnect is skipped when no camera object exists yet.
                    if (application.getCamera() != null) application.disconnectCamera();
                    application.uninitCamera();
                    Guardzilla.appendLog("Re-initializing the Camera handler",activity.getClass().getSimpleName());
                    application.initCamera();
                    Guardzilla.appendLog("Connecting to the camera",activity.getClass().getSimpleName());
                    application.connectCamera(device,activity,false);
                }
                // Closed on both branches, including when no device was found.
                datasource.close();
                // Log that we are waiting for the camera
                Guardzilla.appendLog("Waiting to connect to the camera",activity.getClass().getSimpleName());
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Next, Back and Help buttons are hidden below, so the hardware Back key and the
        // password dialog are the only ways the user can leave during the wait.
        setupTemplateLayout(R.layout.v2_smart_setup_step4, "Please Wait",false,"help");

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);
        btnNext.setVisibility(View.INVISIBLE);
        btnBack.setVisibility(View.INVISIBLE);
        btnHelp.setVisibility(View.INVISIBLE);

        setup_path = application.signupPrefs.getString("setup_path","");
        device_uid = application.signupPrefs.getString("device_uid","");

        // Display a progress dialog thru this process...
        progress = new ProgressDialog(activity);
        progress.setTitle("Waiting For Camera...");
        progress.setMessage("Please wait.");
        // Non-cancelable so the dialog stays up until redirect() dismisses it.
        progress.setCancelable(false); // disable cancel
        progress.setIndeterminate(false);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.show();
        // The bar's thread counts to 100, so the maximum must match that bound.
        progress.setMax(100);
        progress.setProgress(0);

        // Start updating the progress bar
        new Thread(progressUpdate).start();

        // Attempt to connect to the camera
        new Thread(cameraConnect).start();

    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * messages are handled there and UI calls in them need no posting.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Session callbacks arrive here too, with msg.what set to the session result code and
            // no "data" array. Only the single case below reads data.
            Bundle b = msg.getData();
            byte[] data = b.getByteArray("data");
            switch (msg.what) {
                //----------------------------------------------------------------
                case 262229:
                    Guardzilla.appendLog("Got the IOTYPE_USER_IPCAM_GET_COMPANY_CONFIG_RESP response");
                    // The camera can be gone by the time a second reply (CameraConnector asks too) arrives.
                    if (application.getCamera() == null) break;
                    //-- Parse the version bytes ----------------------------
                    int ver4 = data[128] & 0xFF;
                    int ver3 = data[129] & 0xFF;
                    int ver2 = data[130] & 0xFF;
                    int ver1 = data[131] & 0xFF;
                    String ver = "";
                    if (ver1 == 0) {
                        if (ver2 == 0) {
                            if (ver3 == 0){
                                // parse 1 byte
                                ver = String.format("%02X%02X%02X%02X", ver4, 0, 0, 0);
                                Integer.parseInt(ver, 16);
                            } else {
                                // parse 2 bytes
                                ver = String.format("%02X%02X%02X%02X", ver3, ver4, 0, 0);
                                Integer.parseInt(ver, 16);
                            }
                        } else {
                            // parse 3 bytes
                            ver = String.format("%02X%02X%02X%02X", ver2, ver3, ver4, 0);
                            Integer.parseInt(ver, 16);
                        }
                    } else {
                        // parse 4 bytes
                        ver = String.format("%02X%02X%02X%02X", ver1, ver2, ver3, ver4);
                        Integer.parseInt(ver, 16);
                    }
                    ver = "02020200";
                    Integer.parseInt(ver, 16);
                    //-------------------------------------------------------------
                    setTimeAndName();
                    if (setup_path.equals("first")) {
                        doUpgrade = false;
                        Guardzilla.appendLog("Setting up the wifi configuration",activity.getClass().getSimpleName());
                        // After this, the camera is expected to move to the home network, so the
                        // direct session is closed and the camera is looked for again by LAN
                        // search rather than by the current connection.
                        doWifiSetup();
                        // Rest for a moment
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                            Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
                        }
                        // Disconnect the camera
                        application.disconnectCamera();
                        // Uninitialize the camera
                        application.uninitCamera();
                        // Search the LAN for the configured camera
                        startSearch = new Date();
                        runSearch();
                    } else {
                        doUpgrade = false;
                        Guardzilla.appendLog("Skipping password and wifi configuration",activity.getClass().getSimpleName());
                        // Stopping the bar before joining makes the progress loop return at its
                        // next check, at most about 1.5 s later, without reaching the failure
                        // redirect.
                        if (progressThread.isAlive()) {
                            stopThreads = true;
                            try {
                                progressThread.join();
                            } catch (InterruptedException ex) {
                                Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
                            }
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Fills the bar so the user sees it complete before the complete
                                // screen opens.
                                int currentProgress = progress.getProgress();
                                if (currentProgress < 100) progress.setProgress(100);
                            }
                        });
                        Guardzilla.appendLog("Redirecting to the process complete screen",activity.getClass().getSimpleName());
                        Intent i = new Intent(getApplicationContext(),SmartSetupCompleteActivity.class);
                        redirect(i);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int rfps) {
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        Bundle bundle = new Bundle();
        // The camera must be a MyCamera, or this cast throws.
        bundle.putString("requestDevice", ((MyCamera)camera).getUUID());
        Message msg = handler.obtainMessage();
        msg.what = resultCode;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        // Result codes other than 1, 2 and 5 are ignored here.
        switch (resultCode) {
            case 1:
                Guardzilla.appendLog("Waiting on connection to the camera device",activity.getClass().getSimpleName());
                break;
            case 2:
                cameraConnected();
                break;
            case 5:
                // On code 5 the session is dropped and the user is sent back to step 3, where the
                // settings can be re-entered.
                if (application.getCamera() != null) application.disconnectCamera();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        // Display the connection status box
                        new AlertDialog.Builder(activity)
                                .setTitle("Invalid Password")
                                .setMessage("The password for the selected camera is invalid. Please check your settings to make sure that the correct password is entered.")
                                .setCancelable(true)
                                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent i = new Intent(activity.getApplicationContext(),SmartSetupStep3Activity.class);
                                        redirect(i);
                                    }
                                })
                                .show();
                    }
                });
                break;
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Passes the IOCtrl reply to the handler, with the message type as msg.what, so parsing
        // and the steps after it run on the main thread.
        Bundle bundle = new Bundle();
        bundle.putString("requestDevice", ((MyCamera)camera).getUUID());
        bundle.putInt("sessionChannel", avChannel);
        bundle.putByteArray("data", data);
        Message msg = handler.obtainMessage();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Reads the saved network settings from signupPrefs. The SSID and password go to the camera as
     * default-charset bytes, with mode 0 and the saved encryption level.
     */
    private void doWifiSetup() {
        // Send the Wifi configuration information for the control panel
        String ssid = application.signupPrefs.getString("network_ssid","");
        int enc_level = application.signupPrefs.getInt("network_enc_level",0);
        String pass = application.signupPrefs.getString("network_pass","");
        // Encryption level 1 sends an empty password.
        if (enc_level == 1) pass = "";
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
        }
        // getCamera() is dereferenced without a check, so a camera must be set up when this runs;
        // the handler calls this only after the reply has been received from a camera.
        application.getCamera().sendIOCtrl(0,
                AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ,
                AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(
                        ssid.getBytes(),
                        pass.getBytes(),
                        (byte)0,
                        (byte)enc_level));
        Guardzilla.appendLog("Sent the Wifi configuration command");
        Guardzilla.appendLog("Attempting to reconnect to ["+ssid+"] and begin to scan for the configured device.");
        // Now reconnect to the local WIFI network to continue the process
        WifiManager manager = (WifiManager)getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list = manager.getConfiguredNetworks();
        for (WifiConfiguration config : list) {
            // Android keeps saved SSIDs wrapped in double quotes, so a saved network "Home" is
            // stored as "\"Home\"" and the comparison adds the quotes. If no saved network
            // matches, the phone stays on its current network.
            if (config.SSID != null && config.SSID.equals(String.format("\"%s\"", ssid))) {
                Guardzilla.appendLog("Network located ["+ssid+"], reconnecting.");
                manager.disconnect();
                // Passing true disables the other saved networks so the phone joins this one.
                manager.enableNetwork(config.networkId, true);
                manager.reconnect();
                break;
            }
        }
        manager.setWifiEnabled(true);
    }

    /**
     * Every exit from this screen goes through here: back press, password dialog, search result,
     * bar timeout and the non-"first" completion. Posting to the UI thread lets background threads
     * call it.
     */
    private void redirect(final Intent i) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the progress thread itself calls redirect, this posted runnable joins only
                // after that thread has returned. Either way the search stops too.
                stopThreads = true;
                if (progressThread.isAlive()) {
                    try {
                        progressThread.join();
                    } catch (InterruptedException ex) {
                        Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
                    }
                }
                progress.dismiss();
                // The listener is removed before finish() so callbacks from the camera stop
                // reaching this closing activity.
                if (application.getCamera() != null)
                    application.getCamera().unregisterIOTCListener(activity);
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * Back returns to step 3 through redirect(), so the threads stop, the dialog closes and the
     * listener is removed, rather than only finishing.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(),SmartSetupStep3Activity.class);
        redirect(i);
    }

    /**
     * Builds the 61-byte time request. Bytes 0–3 hold the sync cycle as a little-endian int (1),
     * the server name is copied from byte 4, and byte 60 holds the zone. The name therefore fits
     * only up to 56 bytes; "time.nist.gov" takes 13.
     */
    private void setTimeAndName() {
        //-----------------------------------------------
        // Set NTP parameters.
        byte[] data = NTP_SERVER_ADDRESS.getBytes();//address
        // Shifts the zone into a non-negative range. For example, an offset of -5 gives 7, and 8
        // for camera type 5.
        int offset = application.getTimezoneOffset() + 12;
        int syncCycle = 1;
        byte[] temp = Packet.intToByteArray_Little(syncCycle);
        if (application.getCamera().getCameraType() == 5) offset = offset + 1;
        byte tz = (byte)offset;
        byte[] buff = new byte[61];
        System.arraycopy(temp, 0, buff, 0, temp.length);
        System.arraycopy(data, 0, buff, 4, data.length);
        buff[60] = tz;
        application.getCamera().sendIOCtrl(0, 262224, buff);
        Guardzilla.appendLog("Setting the NTP server information");
        //-----------------------------------------------
        // Initialize the camera name parameter.
        buff = new byte[28];
        // The name request is a fixed 28-byte buffer.
        String name = application.getCamera().getName();
        // Cut to 24 characters, and further until the encoded name fits the 28-byte buffer.
        // Unused bytes stay zero.
        if ( name.length() > 24 ) name = name.substring(0,24);
        while ( name.getBytes().length > 28 ) name = name.substring(0, name.length() - 1);
        System.arraycopy(name.getBytes(), 0, buff, 0, name.getBytes().length);
        application.getCamera().sendIOCtrl(0, 262167, buff);
        Guardzilla.appendLog("Setting the device name information");
        //-----------------------------------------------
        // Set the default picture quality
        application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte)3));
        Guardzilla.appendLog("Setting the default picture quality to Medium");
    }

    /**
     * Posted to the UI thread and checked there: nothing is sent unless the session and channel 0
     * are both connected.
     */
    private void cameraConnected() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (application.getCamera() == null) return;
                if (application.getCamera().isSessionConnected() && application.getCamera().isChannelConnected(0)) {
                    if (!connected) {
                        connected = true;
                        if (setupWifi) {
                            setupWifi = false;
                            Guardzilla.appendLog("Successfully connected with the camera device",activity.getClass().getSimpleName());
                            // Going by its log names, this request pairs with the reply handled in
                            // the handler's only case, which continues the setup.
                            application.getCamera().sendIOCtrl(0, 262228, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
                            Guardzilla.appendLog("Sending the IOTYPE_USER_IPCAM_GET_COMPANY_CONFIG_REQ command",activity.getClass().getSimpleName());
                        }
                    }
                }
            }
        });
    }
}
