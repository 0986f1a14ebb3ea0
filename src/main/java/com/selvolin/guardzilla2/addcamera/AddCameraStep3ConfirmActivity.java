/*
 * Drives the last step of adding a camera. It shows the stored WiFi name and password, and on
 * confirmation connects to the camera with the stored UID, sends it the WiFi settings, then
 * searches the local network until the camera shows up again. The activity registers itself as the
 * camera's IOTC listener, and receiveChannelInfo is the hub: the first channel result sends the
 * WiFi setup and starts the LAN search, and the reconnect after the camera is found asks the REST
 * service whether the user may use it. Background threads advance progress dialogs and coordinate
 * through the shared stopThreads flag and joins. The flow ends on the WiFi signal screen, on the
 * connection-failed screen or in an alert.
 */
package com.selvolin.guardzilla2.addcamera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.settings.WifiSignalActivity;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCameraStep3ConfirmActivity extends BaseActivity implements IRegisterIOTCListener {

    /**
     * The progress dialog now showing. doWifiSetup replaces it, and the progress and wait threads
     * read this field on every tick, so they always act on whichever dialog is current.
     */
    private ProgressDialog progress;
    private Thread progressThread = null;
    /**
     * Shared maximum for both dialogs. At one tick per second the connection dialog spans 200
     * seconds; at one tick per half second the WiFi dialog spans 100 seconds.
     */
    private final int maxProgress = 200;
    /**
     * Stop signal shared across threads and checked by the progress, wait and search loops.
     * Whichever path finishes first sets it, and each progress runnable resets it to false when it
     * starts.
     */
    private boolean stopThreads = false;
    private View btnNext;
    private View btnBack;
    private Button btnConfirm;
    private View btnHelp;
    private TextView lblSSID;
    private TextView lblPassword;
    private Thread waitThread = null;
    /**
     * Lets the anonymous listeners and runnables refer to the activity rather than to themselves.
     */
    private final AddCameraStep3ConfirmActivity activity = this;
    private Thread searchThread = null;
    private String device_uid;
    /**
     * Set by the LAN search when the stored UID appears. The wait thread reads it at timeout to
     * choose between the WiFi signal screen and the connection-failed screen.
     */
    private boolean cameraFound = false;
    private Date startSearch;
    /**
     * Seconds to wait before a LAN search: 45 for the first attempt, then 5 for each retry.
     */
    private int searchDelay = 45;
    private List<LanDevice> devices = null;
    /**
     * Number of failed LAN searches; no further search runs once it reaches 4.
     */
    private int retryCount = 0;
    /**
     * False for the first camera connection, whose channel result triggers WiFi setup. True for
     * the reconnect after the camera is found, whose result triggers the authorization check
     * instead.
     */
    private boolean reconnect = false;
    boolean cameraConnected;

    /**
     * Reads the stored SSID, password and UID from the signup preferences, shows the first two and
     * wires the buttons. Only Confirm starts the connection flow; help and next are hidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_add_camera_step3_confirm, "Confirm WiFi Data",
                false, "help");

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnConfirm = (Button)findViewById(R.id.btnConfirm);
        lblSSID = (TextView)findViewById(R.id.lblSSID);
        lblPassword = (TextView)findViewById(R.id.lblPassword);

        // get the network settings and the deviceId.
        String ssid = application.signupPrefs.getString("network_ssid", "");
        String pass = application.signupPrefs.getString("network_pass", "");
        device_uid = application.signupPrefs.getString("device_uid", "");

		/* display the network settings */
        lblSSID.setText(ssid);
        lblPassword.setText(pass);

        if (null == btnHelp)
            btnHelp = new TextView(this);
        // If the layout lacks the next or back view, these placeholders stand in, so the later
        // setVisibility and setOnClickListener calls on them still have an object.
        if (null == btnNext)
            btnNext = new ImageView(this);
        if (null == btnBack)
            btnBack = new ImageView(this);

        btnHelp = findViewById(R.id.btnHelp);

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

        btnHelp.setVisibility(View.INVISIBLE);
        btnNext.setVisibility(View.INVISIBLE);

        // Both this button and the system back button return to the previous setup step and close
        // this screen.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), AddCameraStep3Activity.class);
                startActivity(i);
                finish();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Guardzilla.appendLog("WiFi information confirmed from Step3, proceeding to configure and test the camera connection.");
                // Opens the connection dialog and starts its ticker before connecting, so progress
                // is visible while waiting for the first channel result in receiveChannelInfo.
                progress = new ProgressDialog(activity);

                progress.setTitle("Waiting For Camera...");
                progress.setMessage("Please wait.");
                progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                progress.setIndeterminate(false);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.show();

                progress.setMax(maxProgress);
                progress.setProgress(0);

                // Thread p only runs progressUpdate, which starts progressThread; progressThread
                // is the thread that other paths later join.
                Thread p = new Thread(progressUpdate);
                p.start();

                connectToCamera();
            }
        });

    }

    /*
     * We override onBackPressed() so that when the user clicks "Back"
     * on the Android navigation bar, they are shown the previous activity.
     *
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(), AddCameraStep3Activity.class);
        startActivity(i);
        finish();
    }

    /**
     * Looks up the stored device by the saved UID and user ID (0 when no user ID is stored),
     * connects it and registers this activity for callbacks. It runs once on Confirm and again,
     * with reconnect set, after the LAN search finds the camera. If no record exists, it only
     * shows a toast and registers no listener.
     */
    private void connectToCamera() {
        DeviceDataSource datasource  = new DeviceDataSource(activity);
        datasource.open();

        Device device = datasource.getDeviceByUID(device_uid, application.signupPrefs.getInt("UserID", 0));

        if (device == null) {
            Toast.makeText(activity, "Error adding the Camera!", Toast.LENGTH_SHORT).show();
        } else {
            application.connectCamera(device);
            application.getCamera().registerIOTCListener(this);
        }

        datasource.close();
    }

    // open a thread that advances the progress bar once a second while the camera connects.
    private Runnable progressUpdate = new Runnable() {
        public void run() {

            // Cleared here so that a stop set earlier by another path does not end this new ticker
            // at once.
            stopThreads = false;

            progressThread = new Thread(new Runnable() {
                public void run() {

                    // Ends after 200 one-second ticks or as soon as another path sets stopThreads.
                    // Each tick runs on the UI thread because the dialog is a view.
                    while (progress.getProgress() < maxProgress && !stopThreads) {

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                progress.setProgress(progress.getProgress() + 1);
                            }
                        });
                        try {
                            Thread.sleep(1000); // sleep a second
                        } catch (InterruptedException e) {
                            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                        }
                    }

                }
            });
            progressThread.start();
        }
    };

    /**
     * Sends the stored WiFi credentials to the connected camera, then swaps the connection dialog
     * for a WiFi configuration dialog with its own ticker. receiveChannelInfo calls it on the UI
     * thread, so its half-second sleep also blocks the UI thread.
     */
    private void doWifiSetup() {

        // get the network settings and attempt to configure the camera with the
        // user's credentials

        String ssid = application.signupPrefs.getString("network_ssid", "");
        int enc_level = application.signupPrefs.getInt("network_enc_level", 0);
        String pass = application.signupPrefs.getString("network_pass", "");

        // For stored encryption level 1 an empty password is sent instead of the saved one. The
        // level itself is still passed to the camera as the last byte.
        if (enc_level == 1) {
            pass = "";
        }

        // delay this thread for a half second so the camera can catch up :)
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
        }

        // 834: set WiFi request
        application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ,
                AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), pass.getBytes(), (byte) 0, (byte) enc_level));

        Guardzilla.appendLog("Sent the Wifi configuration command");

        activity.runOnUiThread(new Runnable() {
            public void run() {

                // Skips the new dialog and the wait thread when the activity is already closing,
                // so no dialog opens over a finished activity.
                if (!activity.isFinishing()) {

                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    progress = new ProgressDialog(activity);

                    progress.setTitle("Configuring WiFi...");
                    progress.setMessage("Please wait.");
                    progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                    progress.setIndeterminate(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progress.show();

                    progress.setMax(maxProgress);
                    progress.setProgress(0);

                    // start a thread to wait the feed intervals.
                    Thread t = new Thread(waitUpdate);
                    t.start();
                }
            }
        });
    }

    /**
     * Runs the WiFi dialog countdown: 200 half-second ticks, about 100 seconds, unless stopThreads
     * is set first. It resets stopThreads, which receiveChannelInfo set just before calling
     * doWifiSetup, so the LAN search started shortly after is not blocked by that leftover value.
     */
    private Runnable waitUpdate = new Runnable() {
        public void run() {

            stopThreads = false;

            waitThread = new Thread(new Runnable() {
                public void run() {

                    while (progress.getProgress() < maxProgress) {

                        // An early return means the LAN search found the camera and took over, so
                        // this thread neither joins nor navigates.
                        if (stopThreads) {
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                progress.setProgress(progress.getProgress() + 1);
                            }
                        });

                        try {
                            Thread.sleep(500); // sleep a half second
                        } catch (InterruptedException e) {
                            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                        }
                    }

                    // Reached only on timeout. It stops the other loops, waits for the progress
                    // and search threads to end, then leaves the screen on the UI thread.
                    stopThreads = true;

                    try {
                        progressThread.join();
                    } catch (InterruptedException e) {
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                    }

                    try {
                        // Joins only the latest search thread, because each retry overwrites
                        // searchThread.
                        searchThread.join();
                    } catch (InterruptedException e) {
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                    }

                    // the timeout has expired, so go to the WiFi Signal Activity if the camera
                    // was found, otherwise to the connection failed screen.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Intent i;
                            progress.dismiss();

                            // When the camera was found, removes the retry_add_camera entry from
                            // the alarm settings, then opens the WiFi signal screen with the same
                            // extras as the success path in receiveChannelInfo.
                            if (cameraFound) {
                                application.getAlarmSettings().edit();
                                application.getAlarmSettings().remove("retry_add_camera");
                                application.getAlarmSettings().commit();
                                i = new Intent(getApplicationContext(), WifiSignalActivity.class);
                                i.putExtra("source", "indoor");
                                i.putExtra("package", packageName);
                                i.putExtra("class", className);
                            } else {
                                i = new Intent(getApplicationContext(), AddCameraConnectionFailedActivity.class);
                            }

                            // Drops the listener before leaving so camera callbacks no longer
                            // reach the finished activity.
                            if (application.getCamera() != null) {
                                application.getCamera().unregisterIOTCListener(activity);
                            }

                            startActivity(i);
                            finish();
                        }
                    });

                }
            });
            waitThread.start();
        }
    };

    /**
     * Makes one search attempt on its own thread: wait searchDelay seconds, reinitialise the
     * camera layer, list LAN devices and look for the stored UID. With retryCount starting at 0,
     * the attempts wait 45, 5, 5 and 5 seconds. After the fourth miss runSearch is called once
     * more, but the guard fails and the chain ends, leaving the wait thread's timeout to decide.
     */
    private Runnable lanSearch = new Runnable() {
        public void run() {
            searchThread = new Thread(new Runnable() {
                public void run() {
                    // wait for the camera to get on the configured AP, then
                    // try to locate it on the network; retry a limited number of times.
                    try {
                        // Also skips the attempt when another path has already set stopThreads,
                        // such as the wait thread timing out.
                        if (retryCount < 4 && !stopThreads) {
                            Thread.sleep((searchDelay * 1000));

                            application.uninitCamera();
                            application.initCamera();

                            // cameraSearch is called with true, and only the UID of each result is
                            // compared with the stored one.
                            devices = application.cameraSearch(true);
                            cameraFound = false;

                            if (devices.size() != 0) {
                                for (int i = 0; i < devices.size(); i++) {
                                    LanDevice device = devices.get(i);
                                    if (device.UID.equals(device_uid)) {
                                        cameraFound = true;
                                        break;
                                    }
                                }
                            } else {
                                cameraFound = false;
                            }

                            if (cameraFound) {

                                // Setting the flag ends both the connection ticker and the wait
                                // thread. The wait thread then returns without navigating, so this
                                // path owns the next step.
                                stopThreads = true;

                                try {
                                    progressThread.join();
                                } catch (InterruptedException e) {
                                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                                }

                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Reads the shared field again on the UI thread. True sets
                                        // reconnect and reconnects, which sends the next channel
                                        // result down the authorization path of
                                        // receiveChannelInfo.
                                        if (cameraFound) {
                                            // the camera was found!  Attempt a reconnect so we can
                                            // do the AV channel check as well.
                                            reconnect = true;
                                            connectToCamera();
                                        } else {
                                            Intent i = new Intent(getApplicationContext(), AddCameraConnectionFailedActivity.class);

                                            if (application.getCamera() != null) {
                                                application.getCamera().unregisterIOTCListener(activity);
                                            }
                                            startActivity(i);
                                            finish();
                                        }
                                    }
                                });

                            } else {
                                // A miss schedules the next attempt from the UI thread with the
                                // shorter 5-second delay.
                                retryCount++;
                                searchDelay = 5;

                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        runSearch();
                                    }
                                });
                            }
                        }
                    } catch (InterruptedException e) {
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                    }
                }
            });
            searchThread.start();
        }
    };

    /**
     * Starts lanSearch on a new thread, which in turn starts the actual search thread and stores
     * it in searchThread.
     */
    private void runSearch() {
        Thread t = new Thread(lanSearch);
        t.start();
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    /**
     * Called by the camera library with the channel result. Code 2 drives the main flow, split by
     * reconnect: the first connection sends the WiFi settings and starts searching, and the
     * reconnect runs the authorization check. Code 5 stops the ticker and alerts the user. Other
     * codes are ignored.
     */
    @Override
    public void receiveChannelInfo(final Camera camera, int avChannel, int resultCode) {

        if (resultCode == 2) {

            if (reconnect) {
                // do an authorization check

                boolean okToContinue = false;
                // The REST reply decides the outcome. HasCameraPermission true goes on and false
                // shows the not-authorized alert. A null reply, or a field that is missing or not
                // a boolean, leaves result null and shows the generic error alert.
                JSONObject result = RestHandler.getCameraAuthorized(application.signupPrefs.getInt("UserID", 0), device_uid);
                if (result != null) {
                    try {
                        okToContinue = result.getBoolean("HasCameraPermission");
                        if (!okToContinue) {
                            // tell the user that they are not authorized to access the camera, instead of going to the wifi signal activity
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (progress != null) {
                                        progress.dismiss();
                                        progress = null;
                                    }

                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

                                    alertDialog.setTitle(getString(R.string.not_authorized))
                                            .setMessage(getString(R.string.not_authorized_msg))
                                            .setCancelable(true)
                                            .setNegativeButton(getText(R.string.ok_caps),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).show();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = null;
                    }
                }
                if (result == null) {
                    // an error occurred, inform the user and proceed from there
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }

                            android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(activity);

                            alertDialog.setTitle("Error!")
                                    .setMessage("An error occurred.  Please check your internet connection and try again.")
                                    .setCancelable(true)
                                    .setNegativeButton(getText(com.selvolin.guardzilla2.R.string.ok_caps),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                        }
                    });
                }

                // okToContinue stays false on both the refusal path and the error path, so either
                // one also disconnects the camera and deletes its stored record below.
                if (okToContinue) {
                    // camera could connect so proceed to the WIFI signal screen for the data channel test.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Intent i = new Intent(getApplicationContext(), WifiSignalActivity.class);
                            i.putExtra("source", "indoor");
                            i.putExtra("package", packageName);
                            i.putExtra("class", className);
                            startActivity(i);
                            finish();
                        }
                    });
                } else {
                    // stop the av feed before disconnecting
                    if (camera.getSessionMode() == 2) {
                        application.getCamera().sendIOCtrl(0, 262165, new byte[8]);
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // the camera cannot be used, so remove it
                    application.disconnectCamera();

                    DeviceDataSource source = new DeviceDataSource(application);
                    source.open();
                    // The device is looked up again by UID and user ID and is deleted only if a
                    // record exists.
                    Device d = source.getDeviceByUID(device_uid, application.signupPrefs.getInt("UserID", 0));
                    if (d != null) {
                        source.deleteDevice(d);
                    }
                    source.close();
                }
            } else {
                // Runs the WiFi step on the UI thread in this order: stop and join the ticker,
                // send the settings, pause, disconnect and uninitialise the camera, then start the
                // first LAN search, which reinitialises the camera layer itself.
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        try {
                            stopThreads = true;
                            // The join waits on the UI thread until the ticker's current
                            // one-second sleep ends and its loop sees the flag.
                            progressThread.join();

                            // send the WiFi configuration to the camera.
                            doWifiSetup();

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                            }

                            application.disconnectCamera();

                            application.uninitCamera();

                            startSearch = new java.util.Date();

                            runSearch();

                        } catch (InterruptedException e) {
                            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                        }
                    }
                });
            }
        } else if (resultCode == 5) {
            /*
             * resultCode == 5, in this case, it means that the password
			 * entered to connect to the camera is not valid. Proceed to
			 * notify the user
			 */
            activity.runOnUiThread(new Runnable() {
                public void run() {

                    // The ticker is stopped and joined before its dialog is dismissed, so its loop
                    // sees the flag and ends before the alert is shown.
                    try {
                        stopThreads = true;
                        progressThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (progress != null) {
                        progress.dismiss();
                    }

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

                    alertDialog.setTitle(getText(R.string.invalid_password))
                            .setMessage(getText(R.string.invalid_password_msg)).setCancelable(true)
                            .setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing but close the dialog
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {

    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount,
                                 int incompleteFrameCount, int receivedFrameRate) {

    }
}
