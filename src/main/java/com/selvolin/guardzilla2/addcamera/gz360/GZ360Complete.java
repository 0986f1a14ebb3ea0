/*
 * Finishes adding a camera: it registers the new device with the backend on a background thread
 * and, for camera type 3, checks whether the firmware needs an update and runs that update over
 * the camera's IO-control channel. onCreate starts the registration thread and the firmware check.
 * runLocalUpdate picks a primary or secondary target and sends the request, the listener callbacks
 * react to the camera's replies, and three Runnables act as timers for the check, the update
 * progress and the reconnect. Boolean fields carry state between these threads, the camera
 * callbacks and the UI thread, and dialog changes made from background work are posted through
 * runOnUiThread.
 */
package com.selvolin.guardzilla2.addcamera.gz360;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the camera's listener only when an update request is sent from
 * runLocalUpdate or receiveChannelInfo, and unregisters in onDestroy.
 */
public class GZ360Complete extends BaseActivity implements IRegisterIOTCListener {

    private View btnBack;
    private View btnFinish;
    private ProgressDialog progress;
    /**
     * True while the registration thread runs; the Finish button polls it every 500 ms and leaves
     * the screen only after it turns false.
     */
    private boolean isRegistering;
    private TextView btnHelp;
    private Thread mUpdateCheckThread;
    private Thread mRebootThread;
    private Thread mTimeoutThread;
    /**
     * True from the moment an update request is sent until a result, error or session callback
     * clears it; mTimeout loops on it, and poll replies that are still in progress are answered
     * with another poll only while it is set.
     */
    private boolean mRunningUpdate = false;
    /**
     * Keeps mReboot waiting; it is set just before mReboot starts and cleared by channel results
     * 2, 3 and 6.
     */
    private boolean mRebootUpdate = false;
    /**
     * Records which target the current request is for; log and report lines pick primaryVersion or
     * secondaryVersion from it, and it decides whether a second step follows.
     */
    private boolean primaryUpdate;
    private boolean secondaryUpdate;
	private GZ360Complete activity = this;
    /**
     * Default targets, used unless the firmware query answers with Success true and replaces all
     * of them.
     */
    private String primaryVersion = "0.2.0.8";
    private String primaryURL = "";
    private String secondaryVersion = "0.2.1.1";
    private String secondaryURL = "";
    /**
     * The four values are printed as two-digit hex and parsed back as one number, so (2, 0, 8, 0)
     * becomes "02000800", which is 0x02000800 = 33556480, and (2, 1, 1, 0) becomes 0x02010100 =
     * 33620224; runLocalUpdate compares the camera's firmware code against these.
     */
    private long primaryVersionCode = Long.parseLong(String.format("%02X%02X%02X%02X", 2, 0, 8, 0), 16);
    private long secondaryVersionCode = Long.parseLong(String.format("%02X%02X%02X%02X", 2, 1, 1, 0), 16);

    /**
     * Set once an update reply arrives or fails; mUpdateCheck stops waiting when it is true and
     * otherwise dismisses the dialog after 60 seconds.
     */
    private boolean mUpdateCheckComplete = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_gz360_complete, "Setup Complete", false, "help");

        btnFinish = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);

        btnBack.setVisibility(View.INVISIBLE);

        this.primaryURL = String.format("http://203.0.113.10/ioc_%s.bin",this.primaryVersion.replace('.','_'));
        this.secondaryURL = String.format("http://203.0.113.10/ioc_%s.bin",this.secondaryVersion.replace('.','_'));

        String cameraType = application.signupPrefs.getString("camera_type", "gz_360");

        btnHelp = (TextView)findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }

        });

        btnFinish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The pending UID is removed before leaving, so later lookups by add_camera_uid,
                // such as the one in mReboot, fall back to the empty string.
                SharedPreferences.Editor editor = application.signupPrefs.edit();
                editor.remove("add_camera_uid");
                editor.commit();

                // While registration is still running, a non-cancelable spinner blocks the screen
                // and a helper thread waits for it to finish before moving to the main screen.
                if(isRegistering) {
                    if(progress != null) {
                        progress.dismiss();
                        progress = null;
                    }

                    progress = new ProgressDialog(activity,R.style.AppCompatAlertDialogStyle);
                    progress.setTitle("Registering Camera");
                    progress.setMessage(getText(R.string.please_wait));
                    progress.setCancelable(false);
                    progress.setIndeterminate(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.show();

                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Polls the flag every 500 ms; an interrupt is only printed and the
                            // wait continues.
                            while(isRegistering) {
                                try {
                                    Thread.sleep(500);
                                } catch(InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Navigation and dialog dismissal must run on the UI thread, so the
                            // waiting thread posts them.
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if(progress != null) {
                                        progress.dismiss();
                                        progress = null;
                                    }

                                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                    i.putExtra("Messages", true);
                                    startActivity(i);
                                    finish();
                                }

                            });
                        }

                    });
                    t.start();
                } else {
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    i.putExtra("Messages", true);
                    startActivity(i);
                    finish();
                }
            }

        });

        // Looks up the device row by the pending UID and user id (0 when unset), then posts it
        // with the timezone offset. The call is skipped when no row matches, but isRegistering is
        // cleared either way, so the Finish button never waits forever on a missing device.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                isRegistering = true;
                DeviceDataSource dataSource = new DeviceDataSource(activity);
                dataSource.open();
                Device device = dataSource.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));
                dataSource.close();

                if(device != null) {
                    RestHandler.registerCameraDevice(application.signupPrefs.getInt("UserID", 0), device, application.getTimezoneOffset());
                }

                isRegistering = false;
            }

        });
        t.start();

        Guardzilla.appendLog("Starting check for if a firmware update is required");
        try {
            // The firmware check runs only when a camera object exists and reports type 3;
            // otherwise the screen only registers.
            if(application.getCamera() != null) {
                if(application.getCamera().getCameraType() == 3) {

                    String firmwareVersion = application.getCamera().getFirmware();

                    // An empty string or "0." means the version has not been reported yet, so the
                    // worker first asks the camera for device info and waits.
                    boolean retry = firmwareVersion.length() == 0 || firmwareVersion.equals("0.");

                    Guardzilla.appendLog("Starting check for if a firmware update is required");

                    Thread updateCheckThread = new Thread(new Runnable(){
                        @Override
                        public void run(){
                            try{

                                if(retry) {
                                    Guardzilla.appendLog("Waiting for the firmware version to become available.");

                                    //request for frmware
                                    application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());

                                    //wait up to a total of 15 seconds
                                    int retryCount = 0;
                                    // The loop ends as soon as any firmware string appears; if
                                    // none does, the code still goes on to the second check below.
                                    while(application.getCamera().getFirmware().length() == 0 && retryCount < 30) {
                                        retryCount++;
                                        Thread.sleep(500);
                                    }

                                }

                                String firmwareVersion = application.getCamera().getFirmware();

                                // If the version is still unknown after waiting, the server query
                                // is skipped and the default targets stay in place.
                                if(firmwareVersion.length() == 0 || firmwareVersion.equals("0.")) {
                                    Guardzilla.appendLog("The firmware version could not be determined, running standard check.");
                                } else {
                                    application.addReportLog(String.format("Checking For Firmware Updates:%s", firmwareVersion), application.getCamera().getUID(),0);
                                    Guardzilla.appendLog(String.format("Checking For Firmware Updates UID=%s,Firwmare=%s", application.getCamera().getUID(), firmwareVersion), activity.getClass().getSimpleName());
                                    // The query is keyed by the reported firmware string and the
                                    // camera type; a null result means the request failed.
                                    JSONObject jObj = RestHandler.getFirmwareUpdate(firmwareVersion,application.getCamera().getCameraType());

                                    if(jObj != null) {
                                        Guardzilla.appendLog("Got a result from the firmware version query", activity.getClass().getSimpleName());
                                        try {

                                            // On Success all six targets are replaced in order; if
                                            // a key is missing, the JSONException leaves the
                                            // earlier fields replaced and the later ones at their
                                            // defaults. The codes come back through getInt and are
                                            // widened to long.
                                            if (jObj.getBoolean("Success")) {

                                                Guardzilla.appendLog("Found an available update for the current firmware!",activity.getClass().getSimpleName());

                                                primaryVersion = jObj.getString("PrimaryVersion");
                                                primaryURL = jObj.getString("PrimaryVersionURL");
                                                secondaryVersion = jObj.getString("SecondaryVersion");
                                                secondaryURL = jObj.getString("SecondaryVersionURL");
                                                primaryVersionCode = jObj.getInt("PrimaryCode");
                                                secondaryVersionCode = jObj.getInt("SecondaryCode");

                                            } else {
                                                Guardzilla.appendLog("There were no available updates for the current firmware!",activity.getClass().getSimpleName());
                                            }

                                        } catch (JSONException e) {
                                            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                                        }
                                    } else {
                                        Guardzilla.appendLog("The firmware version query experienced an error!",activity.getClass().getSimpleName());

                                    }
                                }

                            }catch(Exception e){
                                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                            }

                            // Runs after every outcome, including errors and caught exceptions,
                            // using whichever targets are current at that point.
                            runLocalUpdate();
                        }
                    });
                    updateCheckThread.start();

                    // Posted right after the worker starts, so the spinner appears while the query
                    // is still in flight, and the mUpdateCheck watchdog begins its 60-second wait.
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            if(progress != null) {
                                progress.dismiss();
                                progress = null;
                            }

                            progress = new ProgressDialog(activity,R.style.AppCompatAlertDialogStyle);
                            progress.setTitle(getText(R.string.updating_camera));
                            progress.setMessage("Checking for updates, please wait...");
                            progress.setCancelable(false);
                            progress.setIndeterminate(false);
                            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progress.show();
                            mUpdateCheckComplete = false;
                            mUpdateCheckThread = new Thread(mUpdateCheck);
                            mUpdateCheckThread.start();
                        }
                    });
                }

            }
        } catch (Exception e) {
            // Failures while setting up the check are only logged; the registration thread is
            // unaffected.
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        }

    }

    /**
     * Chooses a target by comparing the camera's firmware code: below primaryVersionCode sends the
     * primary request first; otherwise, below secondaryVersionCode sends the secondary. For
     * example, a code of 0x02000700 = 33556224 is below 33556480 and takes the primary path. If
     * the camera is at or above both codes, or the matching version string is empty, no update
     * runs and the camera is reconnected instead.
     */
    private void runLocalUpdate() {
        Guardzilla.appendLog("Checking the camera to see if it should be updated", activity.getClass().getSimpleName());
        if(application.getCamera().getFirmwareCode() < primaryVersionCode && primaryVersion.length() != 0) {
            Guardzilla.appendLog(String.format("Running the firmware update process for the primary version %s (%d)",primaryVersion,primaryVersionCode), activity.getClass().getSimpleName());

            primaryUpdate = true;
            mRunningUpdate = true;
            // The listener must be registered before the request is sent so the reply reaches
            // receiveIOCtrlData.
            application.getCamera().registerIOTCListener(activity);

            // The request is a 192-byte buffer with the version string at offset 0 and the URL at
            // offset 64; unused bytes stay zero.
            byte[] data = new byte[192];
            byte[] version = primaryVersion.getBytes();
            byte[] value = primaryURL.getBytes();

            application.addReportLog(String.format("Firmware Update Request:%s", primaryVersion),application.getCamera().getUID(),0);

            System.arraycopy(version, 0, data, 0, version.length);
            System.arraycopy(value, 0, data, 64, value.length);

            // The camera answers this request with message type 393359, handled in
            // receiveIOCtrlData.
            application.getCamera().sendIOCtrl(0, 393358, data);
        } else if(application.getCamera().getFirmwareCode() < secondaryVersionCode && secondaryVersion.length() != 0) {
            primaryUpdate = false;
            mRunningUpdate = true;
            application.getCamera().registerIOTCListener(activity);

            byte[] data = new byte[192];
            byte[] version = secondaryVersion.getBytes();
            byte[] value = secondaryURL.getBytes();

            application.addReportLog(String.format("Firmware Update Request:%s", secondaryVersion),application.getCamera().getUID(),0);

            System.arraycopy(version, 0, data, 0, version.length);
            System.arraycopy(value, 0, data, 64, value.length);

            application.getCamera().sendIOCtrl(0, 393358, data);
        } else {
            mRunningUpdate = false;
        }

        // When an update started, the spinner and watchdog are recreated so the 60-second wait
        // restarts from the request.
        if(mRunningUpdate) {
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    if(progress != null) {
                        progress.dismiss();
                        progress = null;
                    }

                    progress = new ProgressDialog(activity,R.style.AppCompatAlertDialogStyle);
                    progress.setTitle(getText(R.string.updating_camera));
                    progress.setMessage("Checking for updates, please wait...");
                    progress.setCancelable(false);
                    progress.setIndeterminate(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.show();
                    mUpdateCheckComplete = false;
                    mUpdateCheckThread = new Thread(mUpdateCheck);
                    mUpdateCheckThread.start();
                }
            });
        } else {
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    if(progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                }
            });

            // With no update to run, the camera is torn down and started again off the UI thread,
            // in the order disconnect, uninit, then init.
            Thread connect = new Thread(new Runnable() {
                @Override
                public void run() {
                    application.disconnectCamera();
                    application.uninitCamera();

                    // Initialize and connect the camera.
                    application.initCamera();
                }
            });
            connect.start();
        }
    }

	@Override
	public void onBackPressed(){
		// Back leads to the main screen with the Messages extra, the same destination as Finish,
		// and it does not wait for registration.
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		i.putExtra("Messages", true);
		startActivity(i);
		finish();
	}

    @Override
    protected void onDestroy() {
        // Guards against the application having no camera by the time the screen closes.
        if(application.getCamera() != null) {
            application.getCamera().unregisterIOTCListener(activity);
        }
        super.onDestroy();
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        // Result 2 after a primary update that has a secondary target sends the second-step
        // request. Results 2, 3 and 6 all dismiss the dialog and clear both the running and reboot
        // flags, which ends the mTimeout and mReboot waits.
        switch(resultCode) {
            case 2:
                if (primaryUpdate && secondaryVersion.length() != 0) {
                    primaryUpdate = false;
                    secondaryUpdate = true;
                    mRunningUpdate = true;
                    application.getCamera().registerIOTCListener(activity);

                    byte[] data = new byte[192];
                    byte[] version = secondaryVersion.getBytes();
                    byte[] value = secondaryURL.getBytes();

                    application.addReportLog(String.format("Firmware Update Request:%s", secondaryVersion), application.getCamera().getUID(), 0);

                    System.arraycopy(version, 0, data, 0, version.length);
                    System.arraycopy(value, 0, data, 64, value.length);

                    application.getCamera().sendIOCtrl(0, 393358, data);
                }
            // Case 2 has no break, so after sending the secondary request it always falls through
            // into the shared cleanup below.
            case 3:
            case 6:
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        if(progress != null) {
                            progress.dismiss();
                            progress = null;
                        }
                        mRunningUpdate = false;
                        mRebootUpdate = false;
                    }
                });
                break;
        }
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        // A session result of 3 or 6 clears mRunningUpdate, so mTimeout leaves its loop on its
        // next one-second tick.
        switch(resultCode) {
            case 3:
            case 6:
                mRunningUpdate = false;
                break;
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        if(avIOCtrlMsgType == 393359) {
            // The first byte of the reply is the result code, read as a signed byte: 0 means
            // accepted, 1 means the camera already has the version, and anything else is an error.
            int result = data[0];

            if(result == 0) {
                // Starts polling for progress with a four-byte zero payload; the camera replies
                // with type 393361, handled further down.
                application.getCamera().sendIOCtrl(0, 393360, new byte[4]);

                application.addReportLog(String.format("Firmware Update Success:%s", primaryUpdate ? primaryVersion : secondaryVersion), application.getCamera().getUID(),0);
                Guardzilla.appendLog(String.format("Firmware Update Success UID=%s,Firmware=%s", application.getCamera().getUID(),primaryUpdate ? primaryVersion : secondaryVersion),activity.getClass().getSimpleName());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alertDialog = null;
                        String message;
                        // Three cases: a primary step with a secondary still to come shows a
                        // two-step notice; a secondary already in progress shows no alert;
                        // anything else is a single update, which sets secondaryUpdate so that
                        // mTimeout later takes the reconnect path.
                        if (primaryUpdate && secondaryVersion.length() != 0) {

                            message = "Updating your camera, this will take several minutes. Please do not close the app until the update has completed.";

                            alertDialog = new AlertDialog.Builder(activity,R.style.AppCompatAlertDialogStyle);
                            alertDialog.setTitle("Firmware Update")
                                    .setMessage("Your Guardzilla is in the process of a two-step update to the most recent version, this process will take approximately 4-5 minutes")
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else if (secondaryUpdate) {
                            message = "Updating your camera, this will take several minutes. Please do not close the app until the update has completed.";
                        } else {
                            secondaryUpdate = true;

                            message = "Updating camera, please wait...";

                            alertDialog = new AlertDialog.Builder(activity,R.style.AppCompatAlertDialogStyle);
                            alertDialog.setTitle("Firmware Update").setMessage("Your Guardzilla is in the process of updating to the most recent version, this process will take approximately 2 minutes.")
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        }

                        // Setting the flag first lets the watchdog leave its loop within one
                        // second of sleep, so the join on the UI thread waits at most about that
                        // long.
                        mUpdateCheckComplete = true;
                        if(mUpdateCheckThread != null) {
                            try {
                                mUpdateCheckThread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mUpdateCheckThread = null;
                        }


                        if(progress != null) {
                            progress.dismiss();
                            progress = null;
                        }

                        // A horizontal bar from 0 to 100 replaces the spinner; mTimeout advances
                        // it once per second.
                        progress = new ProgressDialog(activity,R.style.AppCompatAlertDialogStyle);
                        progress.setTitle(getText(R.string.updating_camera));
                        progress.setMessage(message);
                        progress.setCancelable(false);
                        progress.setIndeterminate(false);
                        progress.setMax(100);
                        progress.setProgress(0);
                        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progress.show();

                        //wait up to a minute for the update to finish
                        mRunningUpdate = true;
                        // A timeout thread still running from an earlier step is interrupted and
                        // replaced, so one timer drives the bar.
                        if(mTimeoutThread != null && mTimeoutThread.isAlive()) {
                            mTimeoutThread.interrupt();
                            mTimeoutThread = null;
                        }

                        mTimeoutThread = new Thread(mTimeout);
                        mTimeoutThread.start();

                        // The alert is shown after the progress dialog, so it appears on top of
                        // it.
                        if(alertDialog != null) {
                            alertDialog.show();
                        }
                    }

                });
            } else if(result == 1) {//the camera already has the requested version
                // No second step or reconnect follows; the running flag is cleared and the dialog
                // closed.
                application.addReportLog(String.format("Firmware Update Not Needed:%s", primaryUpdate ? primaryVersion : secondaryVersion), application.getCamera().getUID(),0);
                Guardzilla.appendLog(String.format("Firmware Update Not Needed UID=%s,Firmware=%s", application.getCamera().getUID(),primaryUpdate ? primaryVersion : secondaryVersion),activity.getClass().getSimpleName());
                mRunningUpdate = false;
                Guardzilla.appendLog("Closing the progress dialog", activity.getClass().getSimpleName());
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        if(progress != null) {
                            progress.dismiss();
                            progress = null;
                        }
                        Guardzilla.appendLog("Closed the progress dialog", activity.getClass().getSimpleName());
                    }
                });
            } else {
                // Covers every result other than 0 and 1; it ends the same way as result 1, with
                // only the log and report wording differing.
                application.addReportLog(String.format("Firmware Update Error:%s", primaryUpdate ? primaryVersion : secondaryVersion), application.getCamera().getUID(),0);
                Guardzilla.appendLog(String.format("Firmware Update Error UID=%s,Firmware=%s", application.getCamera().getUID(),primaryUpdate ? primaryVersion : secondaryVersion),activity.getClass().getSimpleName());
                mRunningUpdate = false;
                Guardzilla.appendLog("Closing the progress dialog", activity.getClass().getSimpleName());
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        if(progress != null) {
                            progress.dismiss();
                            progress = null;
                        }
                        Guardzilla.appendLog("Closed the progress dialog", activity.getClass().getSimpleName());
                    }
                });
            }
        } else if(avIOCtrlMsgType == 393361) {
            // The first byte of a poll reply is the progress, read as a signed byte.
            int result = data[0];

            if(result == -1) {
                // Both flags are set so that mTimeout and mUpdateCheck leave their loops, and the
                // failure alert replaces the progress dialog.
                mRunningUpdate = false;
                mUpdateCheckComplete = true;

                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        if(progress != null) {
                            progress.dismiss();
                            progress = null;
                        }

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity,R.style.AppCompatAlertDialogStyle);
                        alertDialog.setTitle("Error!").setMessage("The update failed!")
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                });
            } else if(result>=100) {
                // A value of 100 or more counts as finished; clearing the flag ends mTimeout, and
                // the camera connection is rebuilt on a background thread.
                mRunningUpdate = false;
                //reconnect to the camera
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        if(application.getCamera() != null) {
                            //disconnect
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    application.disconnectCamera();
                                    application.uninitCamera();

                                    // Initialize and connect the camera.
                                    application.initCamera();
                                }
                            });
                            t.start();
                        }
                    }
                });
            } else if(mRunningUpdate){
                // A value between 0 and 99 while an update is running triggers another poll, so
                // progress polling is driven by each reply rather than by a timer.
                application.getCamera().sendIOCtrl(0, 393360, new byte[4]);
            }
        }
    }

    /**
     * Both frame callbacks have empty bodies: no video is shown on this screen.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {}

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) { }

    /**
     * Waits for the camera to come back after an update, then reconnects to the pending device or
     * just closes the dialog when no row matches.
     */
    private Runnable mReboot = new Runnable(){
        @Override
        public void run() {
            int counter = 0;
            // Waits one second at a time until mRebootUpdate is cleared by a channel result or 60
            // seconds pass, and then continues either way.
            while (mRebootUpdate && counter < 60) {
                try {
                    Thread.sleep(1000);
                    counter++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            DeviceDataSource dataSource = new DeviceDataSource(activity);
            dataSource.open();
            Device device = dataSource.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));
            dataSource.close();

            if (device != null) {
                // Passes this activity to connectCamera so the connection reports back to the same
                // listener methods.
                application.connectCamera(device, activity);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) {
                            progress.dismiss();
                            progress = null;
                        }
                    }
                });
            }
        }
    };

    /**
     * Counts up to 60 seconds while mRunningUpdate stays true and feeds the horizontal bar, then
     * hands off to mReboot if an update was in progress.
     */
    private Runnable mTimeout = new Runnable(){

        @Override
        public void run() {
            int counter = 0;
            while(mRunningUpdate && counter < 60) {
                try {
                    Thread.sleep(1000);
                    counter++;

                    // Integer percent of a 60-second window, for example counter 30 gives 3000 /
                    // 60 = 50 and counter 45 gives 75.
                    final int percentComplete = (counter*100)/60;

                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            if(progress != null) {
                                progress.setProgress(percentComplete);
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Either flag means an update was sent, so the bar is replaced by a spinner and
            // mReboot is started; otherwise the dialog is simply closed.
            if(primaryUpdate || secondaryUpdate) {
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        if(progress != null) {
                            progress.dismiss();
                            progress = null;
                        }

                        progress = new ProgressDialog(activity,R.style.AppCompatAlertDialogStyle);
                        progress.setTitle(getText(R.string.updating_camera));
                        progress.setMessage("Updating your camera, this will take several minutes. Please do not close the app until the update has completed.");
                        progress.setCancelable(false);
                        progress.setIndeterminate(false);
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.show();

                        // The flag is cleared before an older reboot thread is interrupted so that
                        // thread leaves its loop; it is set again before the new thread starts so
                        // the new one waits.
                        mRebootUpdate = false;
                        if(mRebootThread != null && mRebootThread.isAlive()) {
                            mRebootThread.interrupt();
                            mRebootThread = null;
                        }

                        mRebootThread = new Thread(mReboot);
                        mRebootUpdate = true;
                        mRebootThread.start();
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        if(progress != null) {
                            progress.dismiss();
                            progress = null;
                        }

                    }
                });
            }
        }

    };

    /**
     * Acts as a watchdog for the spinner shown during the firmware check: if no reply sets
     * mUpdateCheckComplete within 60 one-second ticks, the dialog is dismissed.
     */
    private Runnable mUpdateCheck = new Runnable(){

        @Override
        public void run() {
            int counter = 0;
            while(mUpdateCheckComplete == false && counter < 60) {
                try {
                    Thread.sleep(1000);
                    counter++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // When the flag was set by a reply, the watchdog exits without touching the dialog,
            // which then belongs to the update flow.
            if(mUpdateCheckComplete == false) {
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        if(progress != null) {
                            progress.dismiss();
                            progress = null;
                        }

                    }
                });
            }
        }

    };
	

}
