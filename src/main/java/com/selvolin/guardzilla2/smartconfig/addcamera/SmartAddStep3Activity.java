/*
 * Runs the third add-camera step: it connects to the camera whose UID was stored earlier, waits
 * for the camera's version reply, sets the camera's clock and name, and then does one of two
 * things. For a new setup it sends the home wifi credentials and watches the LAN for the camera;
 * otherwise it goes straight to the signal screen. A progress dialog moves one step every 1.5
 * seconds on its own thread and opens the failure screen after 100 steps unless stopThreads halts
 * it or cameraFound is set. The reconnect flag separates two passes: the first asks for the
 * version, the second asks the REST service whether the user may keep the camera. Every exit goes
 * through redirect, which stops the progress thread, unregisters this listener and finishes the
 * activity.
 */
package com.selvolin.guardzilla2.smartconfig.addcamera;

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
import com.selvolin.guardzilla2.settings.WifiSignalActivity;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.selvolin.guardzilla2.utilities.MyCamera;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IRegisterIOTCListener it receives session, channel and I/O-control events; channel result
 * 2 calls cameraConnected, and I/O-control replies are posted to the handler field, which acts
 * only on message type 262229.
 */
public class SmartAddStep3Activity extends BaseActivity implements IRegisterIOTCListener {
    private View btnNext, btnBack, btnHelp;
    private DeviceDataSource datasource;
    /**
     * Makes sure cameraConnected sends the version request at most once in the life of this
     * activity, because it is cleared the first time that request goes out and never set again.
     */
    private boolean setupWifi = true;
    /**
     * Only lanSearch sets this to true, when a LAN device's UID equals device_uid; the progress
     * thread opens the failure screen when it finishes 100 steps while this is still false.
     */
    private boolean cameraFound = false;
    private boolean doUpgrade = false;
    /**
     * Read from signupPrefs in onCreate and used in three places: matching LanDevice.UID, the
     * device database lookup together with the stored UserID, and the REST permission check.
     */
    private String device_uid = "";
    private SmartAddStep3Activity activity = this;
    /**
     * Only the value "new" leads to wifi setup and the LAN search; any other value, including the
     * empty default, goes straight to WifiSignalActivity after the version reply.
     */
    private String setup_path = "";
    private List<LanDevice> devices = null;
    int passwordRetry = 0;
    private ProgressDialog progress;
    /**
     * Assigned inside progressUpdate's own thread, then joined by lanSearch, the handler and
     * redirect so that its ticking stops before they move on.
     */
    private Thread progressThread = null;
    Thread searchThread = null;
    private Thread connectThread = null;
    private Date startSearch;
    /**
     * Shared stop signal for the progress loop, which checks it once per 1.5-second tick and
     * returns without opening the failure screen when it is true.
     */
    private boolean stopThreads = false;
    /**
     * The host name is sent to the camera in setTimeAndName as the NTP server, in bytes 4 onward
     * of the 61-byte request.
     */
    private String NTP_SERVER_ADDRESS = "time.nist.gov";
    /**
     * Seconds lanSearch sleeps before each search; with the limit of 8 tries the search can run up
     * to 8 × 45 = 360 seconds.
     */
    private int searchDelay = 45;
    /**
     * Counts LAN search tries and is never reset, so a later runSearch in the same activity gets
     * only the tries that are left.
     */
    private int retryCount = 0;
    /**
     * Cleared by connectToCamera and set by the first connected callback, so repeated
     * channel-connected events in one pass send the version request only once.
     */
    private boolean connected = false;
    /**
     * False during the first connection; lanSearch sets it just before reconnecting, which makes
     * cameraConnected run the permission check instead of the version request.
     */
    boolean reconnect = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_smart_addcamera_step3, getText(R.string.please_wait).toString(), false, "help");
        // Turned off for this step, so the flag's effect in BaseActivity does not apply while the
        // camera is being set up.
        returnToMain = false;
        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);
        btnNext.setVisibility(View.INVISIBLE);
        btnBack.setVisibility(View.INVISIBLE);
        btnHelp.setVisibility(View.INVISIBLE);
        // The add path and the UID come from the shared signup preferences that earlier steps
        // wrote; both default to the empty string when missing.
        setup_path = application.signupPrefs.getString("add_path", "");
        device_uid = application.signupPrefs.getString("device_uid", "");
        progress = new ProgressDialog(activity);
        progress.setTitle("Waiting For Camera...");
        progress.setMessage("Please wait.");
        progress.setCancelable(false);
        progress.setIndeterminate(false);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog is shown first, then set to a 0–100 range; each step of the progress thread
        // adds one, so a full bar takes about 100 × 1.5 = 150 seconds.
        progress.show();
        progress.setMax(100);
        progress.setProgress(0);
        // Progress and connection start together, so the bar keeps moving while the camera
        // connects, and it acts as the overall timeout.
        new Thread(progressUpdate).start();

        // Start the "Connect Thread"
        new Thread(cameraConnect).start();
    }
    private Runnable progressUpdate = new Runnable(){
        @Override
        public void run(){
            // The loop runs until the bar reaches 100, checking stopThreads before each tick and
            // returning early when it is set, so the failure redirect below only happens on a
            // natural timeout.
            progressThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    /* Update the progress bar */
                    while(progress.getProgress() < 100){
                        if(stopThreads){
                            return;
                        }
                        /* Update status info */
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The increment is posted to the UI thread because the dialog
                                // belongs to that thread; the loop reads getProgress again on its
                                // next pass.
                                progress.setProgress(progress.getProgress() + 1);
                            }
                        });
                        try{
                            Thread.sleep(1500);
                        }catch(InterruptedException e){
                            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                        }
                    }
                    /* Check if the camera has already been found and added */
                    if(!cameraFound) {
                        Intent i = new Intent(activity.getApplicationContext(), SmartAddFailedActivity.class);
                        redirect(i);
                    }
                }
            });
            progressThread.start();
        }
    };
    private void runSearch(){
        // Each call starts a new search thread; the handler calls it after the wifi credentials
        // are sent and the hotspot session is torn down.
        new Thread(lanSearch).start();
    }
    private Runnable lanSearch = new Runnable(){
        @Override
        public void run(){
            /* Keep checking to see if the camera has been detected a few times */
            cameraFound = false;
            // Each try first sleeps searchDelay seconds, giving the camera time to join the home
            // network, then resets the camera handler and runs a LAN search; the loop ends on a
            // UID match or after 8 tries counted by retryCount.
            while(!cameraFound && retryCount < 8){
                try{
                    Thread.sleep(searchDelay * 1000);
                }catch(InterruptedException e){
                    Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                }
                // If the activity is already finishing, for example after a timeout or back press,
                // the search stops without touching the camera or moving to another screen.
                if(activity.isFinishing()){
                    return;
                }
                /* Uninitialize and re-initialize the Camera handler class */
                application.uninitCamera();
                // The handler is rebuilt before each search, since the handler path uninitialized
                // it after the wifi setup.
                application.initCamera();
                /* Perform LAN search */
                devices = application.cameraSearch(true);
                /* Check for camera */
                if(devices.size() != 0){
                    /* Loop through devices and find new one */
                    for(int i = 0; i < devices.size(); i++) {
                        LanDevice device = devices.get(i);
                        // Match is exact on UID; other cameras on the LAN are ignored, and an
                        // empty list clears cameraFound for this try.
                        if(device.UID.equals(device_uid)) {
                            cameraFound = true;
                            break;
                        }
                    }
                }else{
                    cameraFound = false;
                }
                retryCount++;
            }
            if(activity.isFinishing()){
                return;
            }
            if(cameraFound){
                // Both outcomes stop and join the progress thread first so it cannot open the
                // failure screen on its own while this thread decides.
                stopThreads = true;
                try{
                    progressThread.join();
                }catch(InterruptedException e){
                    Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                }
                // With reconnect set, the connected callback that follows runs the permission
                // check instead of asking for the version again.
                reconnect = true;
                connectToCamera();
            }else{
                stopThreads = true;
                try{
                    progressThread.join();
                }catch(InterruptedException e){
                    Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                }
                // Redirect runs on the UI thread to start the failure screen after the search used
                // up all its tries.
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        Guardzilla.appendLog("The camera could not be located");
                        Intent i = new Intent(activity.getApplicationContext(), SmartAddFailedActivity.class);
                        redirect(i);
                    }
                });
            }
        }
    };
    private Runnable cameraConnect = new Runnable(){
        @Override
        public void run(){
            /* Setup the thread for connecting to the camera */
            Guardzilla.appendLog("Starting the connection thread", activity.getClass().getSimpleName());
            // This thread only calls connectToCamera, which starts yet another thread for the real
            // work, so connectThread ends almost at once.
            connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    connectToCamera();
                }
            });
            connectThread.start();
        }
    };
    private void connectToCamera(){
        Guardzilla.appendLog("Attempting to connect to the camera", activity.getClass().getSimpleName());
        // Clearing connected lets the next channel-connected callback be the one that counts for
        // this connection attempt.
        connected = false;

        new Thread(new Runnable(){
            public void run(){
                /* Look up the device record in the device database */
                datasource = new DeviceDataSource(activity);
                datasource.open();
                // The record is looked up by UID and the stored UserID (0 when missing); it must
                // have been saved by an earlier step or the connection is not attempted.
                Device device = datasource.getDeviceByUID(device_uid, application.signupPrefs.getInt("UserID", 0));
                // With no record only a toast is shown; nothing else moves the flow on, so the
                // progress thread's timeout then leads to the failure screen.
                if(device == null){
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, "Error adding the Camera!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }else {
                    /* Reset the application in preparation for connecting to the camera */
                    Guardzilla.appendLog("Uninitializing the Camera handler", activity.getClass().getSimpleName());
                    // Any current session is disconnected, and the handler uninitialized and
                    // initialized again, before connecting, so no earlier session is left open on
                    // the shared camera object.
                    if(application.getCamera() != null){
                        application.disconnectCamera();
                    }
                    application.uninitCamera();
                    /* Re-initialize */
                    Guardzilla.appendLog("Re-initializing the Camera handler", activity.getClass().getSimpleName());
                    application.initCamera();

                    Guardzilla.appendLog("Connecting to the camera", activity.getClass().getSimpleName());
                    // This activity is passed as the listener argument; results come back later
                    // through receiveChannelInfo rather than from this call.
                    application.connectCamera(device, activity, false);
                }
                // Closed on both the found and not-found paths, after the connection request has
                // been issued.
                datasource.close();
                Guardzilla.appendLog("Waiting to connect to the camera", activity.getClass().getSimpleName());
            }
        }).start();

    }

    private void cameraConnected(){
        // The first pass (reconnect false) only sends the version request; the second pass, after
        // the LAN search, decides whether the camera stays on this account.
        if(reconnect){
            // The REST call runs on whatever thread delivered the channel callback, not on the UI
            // thread.
            JSONObject result = RestHandler.getCameraAuthorized(application.signupPrefs.getInt("UserID", 0), device_uid);
            boolean okToContinue = false;
            if(result != null) {
                try{
                    // HasCameraPermission decides the outcome; when it is false, or when the key
                    // is missing and a JSONException is caught, okToContinue stays false and the
                    // camera is cleaned up below.
                    boolean tmp = result.getBoolean("HasCameraPermission");
                    okToContinue = tmp;
                    if (!tmp) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The dialog is dismissed and nulled so that later code that
                                // checks for null skips it; stopThreads keeps the progress loop
                                // from opening the failure screen behind the alert.
                                if (progress != null) {
                                    progress.dismiss();
                                    progress = null;
                                }
                                stopThreads = true;
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setTitle(getString(R.string.not_authorized))
                                        .setMessage(getString(R.string.not_authorized_msg))
                                        .setCancelable(true)
                                        .setNegativeButton(getText(R.string.ok_caps),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                }).show();
                            }
                        });
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }else{
                // A null result from the REST call is treated the same as a refusal: an error
                // alert, then disconnect and deletion of the record.
                okToContinue = false;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (progress != null) {
                            progress.dismiss();
                            progress = null;
                        }
                        stopThreads = true;
                        new AlertDialog.Builder(activity).setTitle("Error!")
                                .setMessage("An error occurred.  Please check your internet connection and try again.")
                                .setCancelable(true)
                                .setNegativeButton(getText(R.string.ok_caps),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        }).show();
                    }
                });
            }
            // When permission is granted the flow ends on WifiSignalActivity with source
            // "outdoor", the same target and extras as the non-new path in the handler.
            if(okToContinue) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        /* Either we needed to authorize the camera or it has already been authorized */
                        Intent i = new Intent(getApplicationContext(), WifiSignalActivity.class);
                        i.putExtra("source", "outdoor");
                        i.putExtra("package", packageName);
                        i.putExtra("class", className);
                        redirect(i);
                    }
                });
            }else{
                // Only when the session mode is 2 is the 8-byte zeroed message 262165 sent,
                // followed by a two-second wait before disconnecting.
                if(application.getCamera().getSessionMode() == 2) {
                    /* Camera not authorized - send the command before disconnecting */
                    byte[] data = new byte[8];
                    application.getCamera().sendIOCtrl(0, 262165, data);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                application.disconnectCamera();
                /* Remove the device record */
                DeviceDataSource source = new DeviceDataSource(application);
                source.open();
                Device device = source.getDeviceByUID(device_uid, application.signupPrefs.getInt("UserID", 0));
                if(device != null){
                    source.deleteDevice(device);
                }
            }
        }else{
            activity.runOnUiThread(new Runnable() {
                public void run(){
                    // The version request is sent only when the session is up, channel 0 is
                    // connected, this pass has not yet counted as connected, and setupWifi is
                    // still true.
                    if(application.getCamera() != null) {
                        if (application.getCamera().isSessionConnected()) {
                            if (application.getCamera().isChannelConnected(0)) {
                                if(!connected){
                                    connected = true;
                                    if(setupWifi){
                                        setupWifi = false;
                                        Guardzilla.appendLog("Successfully connected with the camera device", activity.getClass().getSimpleName());
                                        /* Only proceed when connected if this is a new setup */
                                        application.getCamera().sendIOCtrl(0, 262228, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
                                        Guardzilla.appendLog("Sending the IOTYPE_USER_IPCAM_GET_COMPANY_CONFIG_REQ command", activity.getClass().getSimpleName());
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
        /* Nothing to do here. */
    }
    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
                                 int frameRate, int onlineNm, int frameCount,
                                 int incompleteFrameCount, int receivedFrameRate) {
        /* Nothing to do here. */
    }
    @Override
    public void receiveSessionInfo(final Camera camera, int errorCode) {
        Bundle bundle = new Bundle();
        bundle.putString("requestDevice", ((MyCamera)camera).getUUID());
        Message msg = handler.obtainMessage();
        msg.what = errorCode;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    @Override
    public void receiveChannelInfo(Camera camera, final int avChannel, final int resultCode) {
        switch(resultCode){
            // Channel result codes: 1 is only logged, 2 leads on to cameraConnected, 5 shows the
            // password error, and any other code is ignored.
            case 1:
                /* Camera server found, waiting on connection */
                Guardzilla.appendLog("Waiting on connection to the camera device", activity.getClass().getSimpleName());
                break;
            case 2:
                cameraConnected();
                return;
            case 5:
                /* Invalid password supplied for the current camera, display the password error dialog */
                if(application.getCamera() != null) {
                    // The session is dropped before the dialog so no further callbacks from this
                    // attempt arrive while the user reads it.
                    application.disconnectCamera();
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progress.dismiss();
                        new AlertDialog.Builder(activity)
                                .setTitle("Invalid Password")
                                .setMessage("The password for the selected camera is invalid. Please check your settings to make sure that the correct password is entered.")
                                .setCancelable(true)
                                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        // Dismissing the password error goes back to step 2
                                        // through redirect, which also finishes this activity.
                                        Intent intent = new Intent(activity.getApplicationContext(), SmartAddStep2Activity.class);
                                        redirect(intent);
                                    }
                                })
                                .show();
                    }
                });
                break;
            default:
                break;
        }
    }
    @Override
    public void receiveIOCtrlData(Camera camera, final int avChannel, final int avIOCtrlMsgType, final byte[] data) {
        // The callback's UID, channel and payload are put in a Bundle and posted to the handler,
        // so the reply is processed on the handler's thread in arrival order.
        Bundle bundle = new Bundle();
        bundle.putString("requestDevice", ((MyCamera)camera).getUUID());
        bundle.putInt("sessionChannel", avChannel);
        bundle.putByteArray("data", data);
        Message msg = handler.obtainMessage();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            byte[] data = msg.getData().getByteArray("data");
            int cameraVersion = 0;
            switch(msg.what){
                case 262229: {
                    /* Received the device version information */
                    Guardzilla.appendLog("Got the IOTYPE_USER_IPCAM_GET_COMPANY_CONFIG_RESP response");
                    // The camera can be gone by the time a second reply (CameraConnector asks too) arrives.
                    if (application.getCamera() == null) break;
                    // Offsets 128 to 131 are read below, so a payload shorter than 132 bytes is
                    // logged and dropped.
                    if (data == null || data.length < 132) {
                        Guardzilla.appendLog("The IOTYPE_USER_IPCAM_GET_COMPANY_CONFIG_RESP response is incomplete");
                        break;
                    }
                    int ver4 = data[128] & 0xFF;
                    int ver3 = data[129] & 0xFF;
                    int ver2 = data[130] & 0xFF;
                    int ver1 = data[131] & 0xFF;
                    /* Determine the camera version type */
                    if (ver1 == 0) {
                        if (ver2 == 0) {
                            if (ver3 == 0) {
                                // The four bytes at offsets 128 to 131 are packed into one int,
                                // with the highest non-zero byte placed first. For example,
                                // ver4=2, ver3=2, ver2=2, ver1=0 gives "02020200", which is
                                // 0x02020200. With only ver4=3 set, the result is 0x03000000.
                                cameraVersion = Integer.parseInt(String.format("%02X%02X%02X%02X", ver4, 0, 0, 0), 16);
                            } else {
                                // Here bytes 131 and 130 are zero, so byte 129 comes first; with
                                // ver3=1 and ver4=2 the string is "01020000", which is 0x01020000.
                                cameraVersion = Integer.parseInt(String.format("%02X%02X%02X%02X", ver3, ver4, 0, 0), 16);
                            }
                        } else {
                            // Only byte 131 is zero; with ver2=5, ver3=6 and ver4=7 the string is
                            // "05060700", which is 0x05060700.
                            cameraVersion = Integer.parseInt(String.format("%02X%02X%02X%02X", ver2, ver3, ver4, 0), 16);
                        }
                    } else {
                        // All four bytes are used with byte 131 first; ver1=1, ver2=2, ver3=3 and
                        // ver4=4 give "01020304".
                        cameraVersion = Integer.parseInt(String.format("%02X%02X%02X%02X", ver1, ver2, ver3, ver4), 16);
                    }
                    /* Set the device settings - Time and Name */
                    setTimeAndName();
                    int minimumVersion = Integer.parseInt("02020200", 16);
                    // Only a "new" camera gets the wifi credentials. It then drops the hotspot
                    // session, rebuilds nothing yet, and waits for the camera to appear on the
                    // home network through runSearch.
                    if (setup_path.equals("new")) {
                        doUpgrade = false;
                        Guardzilla.appendLog("Setting up the wifi configuration", activity.getClass().getSimpleName());
                        // doWifiSetup sends the credentials over the open session and then
                        // switches the phone back to the saved network, so the session must still
                        // be up at this point.
                        doWifiSetup();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                            Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
                        }
                        /* Disconnect from the camera and rebuild so its in a clean state for the next process */
                        application.disconnectCamera();
                        // The handler is uninitialized here, and lanSearch initializes it again
                        // before each search.
                        application.uninitCamera();
                        /* Restart the LAN search for the selected camera */
                        startSearch = new Date();
                        runSearch();
                    } else {
                        doUpgrade = false;
                        /* Not a new device setup, skip the wifi configuration and finish */
                        Guardzilla.appendLog("Skipping password and wifi configuration", activity.getClass().getSimpleName());
                        // The progress thread is joined before the bar is filled, so it cannot
                        // keep ticking or open the failure screen once the flow has moved on.
                        if (progressThread.isAlive()) {
                            stopThreads = true;
                            try {
                                progressThread.join();
                            } catch (InterruptedException ex) {
                                Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
                            }
                        }
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The bar is only raised to 100, never lowered.
                                int currentProgress = progress.getProgress();
                                if (currentProgress < 100) {
                                    progress.setProgress(100);
                                }
                            }
                        });

                        Guardzilla.appendLog("Redirecting to the process complete screen", activity.getClass().getSimpleName());
                        Intent intent = new Intent(getApplicationContext(), WifiSignalActivity.class);
                        intent.putExtra("source", "outdoor");
                        intent.putExtra("package", packageName);
                        intent.putExtra("class", className);
                        redirect(intent);
                    }
                }
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
    };

    private void doWifiSetup(){
        // Network details come from the signup preferences; missing values give an empty SSID,
        // encryption level 0 and an empty password.
        String ssid = application.signupPrefs.getString("network_ssid", "");
        int enc_level = application.signupPrefs.getInt("network_enc_level", 0);
        String pass = application.signupPrefs.getString("network_pass", "");
        // When the stored encryption level is 1, an empty password is sent in place of the stored
        // one.
        if(enc_level == 1){
            pass = "";
        }
        try{
            Thread.sleep(500);
        }catch(InterruptedException ex){
            Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
        }
        // The SSID and password are sent as default-charset bytes on channel 0, with the
        // encryption level cast to a byte; this needs an open camera session.
        application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), pass.getBytes(), (byte)0, (byte)enc_level));
        Guardzilla.appendLog("Sent the Wifi configuration command");
        new Thread(new Runnable(){
            public void run(){
            }
        }).start();
        /* Inform the user and disconnect from the hotspot */
        Guardzilla.appendLog("Attempting to reconnect to [" + ssid + "] and begin to scan for the configured device.");
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Android stores the SSID of a configured network in double quotes, so "Home" is matched
        // against "\"Home\""; the list is null when it cannot be read, and then the loop is
        // skipped.
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if(list != null){
            for(WifiConfiguration cfg : list){
                if(cfg.SSID != null && cfg.SSID.equals(String.format("\"%s\"", ssid))){
                    Guardzilla.appendLog("Network located [" + ssid + "], reconnecting.");
                    // Disconnecting first and then enabling the matched network with the second
                    // argument true, before reconnect, moves the phone from the camera hotspot
                    // back onto the home network.
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(cfg.networkId, true);
                    wifiManager.reconnect();
                    break;
                }
            }
        }
        // Wifi is turned on whether or not a saved network matched.
        wifiManager.setWifiEnabled(true);
    }
    private void redirect(final Intent i){
        /* Make sure the process progress bar is stopped */
        activity.runOnUiThread(new Runnable(){
            public void run() {
                // This runs on the UI thread, so the join waits there until the progress loop sees
                // stopThreads, which can take up to one 1.5-second sleep.
                if(progressThread.isAlive()){
                    stopThreads = true;
                    try {
						progressThread.join();
					} catch (InterruptedException ex) {
						Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
					}
                }
                if(progress != null) {
                    progress.dismiss();
                }
                if(application.getCamera() != null) {
                    // The listener is unregistered before leaving so that later camera events do
                    // not reach this finished activity; a null camera skips this step.
                    application.getCamera().unregisterIOTCListener(activity);
                }
                startActivity(i);
                // The activity is finished after the new one starts, so going back does not return
                // to this step.
                finish();
            }
        });
    }
    private void setTimeAndName(){
        byte[] ntp_id = NTP_SERVER_ADDRESS.getBytes();
        // The timezone offset is shifted by 12 into an unsigned-looking byte; an offset of -5
        // gives 7, and on camera type 5 the next line makes it 8.
        byte ntp_tz = (byte)(application.getTimezoneOffset() + 12);
        int ntp_en = 1;
        byte[] ntpen = Packet.intToByteArray_Little(ntp_en);
        if(application.getCamera().getCameraType() == 5){
            /* Camera type 5 uses a timezone offset one higher */
            ntp_tz += 1;
        }
        // Layout of the 61-byte request: the encoded enable value starts at byte 0, the NTP host
        // bytes start at byte 4, and the timezone is in byte 60; all other bytes stay zero.
        byte [] ntpRequest = new byte[61];
        System.arraycopy(ntpen, 0, ntpRequest, 0, ntpen.length);
        System.arraycopy(ntp_id, 0, ntpRequest, 4, ntp_id.length);
        ntpRequest[60] = ntp_tz;
        application.getCamera().sendIOCtrl(0, 262224, ntpRequest);
        Guardzilla.appendLog("Setting the NTP server information");
        // The name is cut to 24 characters, and further until its bytes fit, then copied into a
        // 28-byte buffer. The unused tail stays zero.
        byte[] setDeviceNameReq = new byte[28];
        String name = application.getCamera().getName();
        if(name.length() > 24){
            name = name.substring(0, 24);
        }
        // Byte length is checked in the default charset; a 24-character name of 3-byte characters
        // is 72 bytes and is trimmed one character at a time down to 9 characters, or 27 bytes.
        while(name.getBytes().length > 28){
            name = name.substring(0, name.length() - 1);
        }
        System.arraycopy(name.getBytes(), 0, setDeviceNameReq, 0, name.getBytes().length);
        application.getCamera().sendIOCtrl(0, 262167, setDeviceNameReq);
        Guardzilla.appendLog("Setting the device name information");
        /* Set default picture quality */
        application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte)3/*medium quality*/));
        Guardzilla.appendLog("Setting the default picture quality to Medium");
    }
    @Override
    public void onBackPressed(){
        // Back goes to step 2 through redirect, so the progress thread is stopped and the listener
        // removed before this activity finishes.
        Intent i = new Intent(getApplicationContext(), SmartAddStep2Activity.class);
        redirect(i);
    }
}
