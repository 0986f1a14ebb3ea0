/*
 * Shows three toggles that switch a camera's red, green and blue LEDs, and keeps them in step with
 * the camera. onCreate looks up the device record for the active or last-used camera UID, connects
 * if needed and registers this activity as the IOTC listener. For device types 3, 4 and 6 it also
 * runs a reconnect step and sends a request. Camera replies reach receiveIOCtrlData, pass through
 * the main-thread handler and update the toggles, and any toggle change sends all three LED states
 * back. The progress dialog, the watchdog thread and the isConnecting flag are shared by
 * reconnectForOutdoorCamera, the watchdog and receiveSessionInfo.
 */
package com.selvolin.guardzilla2.settings;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.utilities.MyCamera;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

/**
 * Implements IRegisterIOTCListener so the camera can call back into this screen; the listener is
 * registered in onCreate or passed to connectCamera, and removed in onDestroy.
 */
public class GO360LEDIndicatorActivity extends BaseActivity implements IRegisterIOTCListener {
    /**
     * Held so the anonymous runnables, handler and dialogs can reach the outer activity for
     * runOnUiThread and as a dialog context.
     */
    private final GO360LEDIndicatorActivity activity = this;
    boolean connected;
    private ImageView btnBack, btnNext;
    private TextView btnHelp;
    private Device currentDevice;
    private ToggleButton tbRed, tbGreen, tbBlue;

    /**
     * A null value means no dialog is showing; every place that dismisses it also sets it back to
     * null.
     */
    private ProgressDialog loading = null;
    /**
     * Written on the UI thread and on callback threads, and read by the watchdog loop: clearing it
     * ends that loop early.
     */
    private boolean isConnecting = false;
    private Thread iocConnectThread = null;
    /**
     * Watchdog for the connect dialog. It polls once per second for at most 60 rounds, so the
     * dialog closes about 60 seconds after starting even if no session callback arrives.
     */
    private Runnable iocConnect = new Runnable() {
        @Override
        public void run() {
            int count = 0;
            while (isConnecting && count < 60) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count++;
            }

            // Dialogs must be touched on the main thread, so the dismissal is posted there from
            // the worker thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (loading != null) {
                        loading.dismiss();
                        loading = null;
                    }
                }

            });

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_settings_go360_led_indicator, "LED Indicator", false, "help");

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnNext = (ImageView) findViewById(R.id.btnNext);
        btnHelp = (TextView) findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                // finish() takes this screen off the back stack, so it is not left underneath the
                // help screen.
                finish();
            }
        });

        tbRed = (ToggleButton) findViewById(R.id.tbRed);
        tbGreen = (ToggleButton) findViewById(R.id.tbGreen);
        tbBlue = (ToggleButton) findViewById(R.id.tbBlue);
        // All three toggles share one listener because every change resends the full three-colour
        // state.
        tbRed.setOnCheckedChangeListener(mChangeListener);
        tbGreen.setOnCheckedChangeListener(mChangeListener);
        tbBlue.setOnCheckedChangeListener(mChangeListener);

        btnNext.setVisibility(View.INVISIBLE);

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
                startActivity(i);
                finish();
            }
        });

        // The data source stays open through both branches below and is closed once the device
        // lookup is done.
        DeviceDataSource datasource = new DeviceDataSource(this);
        datasource.open();

        // check if the application.getCamera() is not null
        if (application.getCamera() != null) {
            // Records are keyed by camera UID together with the stored UserID, which defaults to 0
            // when it is missing.
            currentDevice = datasource.getDeviceByUID(application.getCamera().getUID(),
                    application.signupPrefs.getInt("UserID", 0));

            // Connects only when the session is down and a local record exists; with no record the
            // existing camera is left as it is.
            if (!application.getCamera().isSessionConnected() && currentDevice != null) {
                application.connectCamera(currentDevice);
            }

            // Registering here lets receiveSessionInfo and receiveIOCtrlData fire for the already
            // existing camera.
            application.getCamera().registerIOTCListener(this);
            connected = true;
        } else {
            // else, we have to connect to the application.getCamera()
            currentDevice = datasource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""),
                    application.signupPrefs.getInt("UserID", 0));
            if (currentDevice != null) {
                // In this branch the listener is passed to connectCamera instead of being
                // registered directly.
                application.connectCamera(currentDevice, this);
            }
            connected = true;
        }

        datasource.close();

        // Only device types 3, 4 and 6 take this path; the handler below updates the toggles only
        // for types 4 and 6.
        if (currentDevice != null && (currentDevice.getType() == 3 ||
                currentDevice.getType() == 4 ||
                currentDevice.getType() == 6)) {

            reconnectForOutdoorCamera();
            application.getCamera().sendIOCtrl(0, 262276, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
        }
    }


    /**
     * Two paths exist. If a camera object exists, is of type 3 and is in one of the listed session
     * states, the library is reset and the LAST_UID device is reconnected with the watchdog
     * running. If no camera object exists, the LAST_UID device is reconnected without a watchdog.
     * In any other case nothing happens.
     */
    private void reconnectForOutdoorCamera() {
        if (application.getCamera() != null) {
            int sessionState = application.getCamera().getSessionState();

            if (application.getCamera().getCameraType() == 3) {
                if (sessionState == 3 || sessionState == 0 || sessionState == 8 || sessionState == 10 || sessionState == 10) {
                    application.disconnectCamera();
                    // The camera library is shut down and started again, so the new connection
                    // below begins from a fresh state.
                    MyCamera.uninit();
                    MyCamera.init();

                    // Reconnect to a default camera
                    String uid = application.getAlarmSettings().getString("LAST_UID", "");
                    DeviceDataSource datasource = new DeviceDataSource(this);
                    datasource.open();
                    Guardzilla.appendLog("locating the default camera information!");
                    Device camera = datasource.getDeviceByUID(uid,
                            application.signupPrefs.getInt("UserID", 0));
                    datasource.close();

                    if (camera != null) {
                        // Any earlier dialog is closed first, so only one is ever shown.
                        if (loading != null) {
                            loading.dismiss();
                            loading = null;
                        }

                        loading = new ProgressDialog(activity);
                        loading.setTitle("Connecting to " + camera.getName() + ", please wait...");
                        loading.setMessage(getText(R.string.please_wait));
                        // Not cancelable: only the watchdog or a session callback with result code
                        // 2 can close it.
                        loading.setCancelable(false);
                        loading.setIndeterminate(true);
                        loading.show();

                        // An earlier watchdog is stopped by clearing the flag and joining it.
                        // Because it sleeps in one-second steps, the join can block for up to
                        // about a second.
                        if (iocConnectThread != null) {
                            isConnecting = false;
                            try {
                                iocConnectThread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            iocConnectThread = null;
                        }

                        // The flag must be set before the thread starts, or the loop would end at
                        // once.
                        isConnecting = true;
                        iocConnectThread = new Thread(iocConnect);
                        iocConnectThread.start();

                        application.connectCamera(camera, this);

                        // Sends the device to the server along with the user ID and the timezone
                        // offset.
                        RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), camera, application.getTimezoneOffset());
                        Guardzilla.appendLog("updated the server configuration for the default camera!");
                    } else {
                        Guardzilla.appendLog(
                                String.format("The camera [%s] was not located in the local database", uid),
                                activity.getClass().getSimpleName());

                        // The report uses -1 as the mode when no camera object exists.
                        int mode = -1;
                        if (application.getCamera() != null) {
                            mode = application.getCamera().getSessionMode();
                        }

                        application.addReportLog(
                                "Camera Not Found",
                                uid,
                                mode);
                    }
                }
            }
        } else {
            // Reconnect to a default camera
            String uid = application.getAlarmSettings().getString("LAST_UID", "");
            DeviceDataSource datasource = new DeviceDataSource(this);
            datasource.open();
            Guardzilla.appendLog("locating the default camera information!");
            Device camera = datasource.getDeviceByUID(uid,
                    application.signupPrefs.getInt("UserID", 0));
            datasource.close();

            // Unlike the type-3 path, no watchdog is started here, so this dialog closes only when
            // receiveSessionInfo gets result code 2.
            if (camera != null) {
                if (loading != null) {
                    loading.dismiss();
                    loading = null;
                }

                loading = new ProgressDialog(activity);
                loading.setTitle("Connecting to " + camera.getName() + ", please wait...");
                loading.setMessage(getText(R.string.please_wait));
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();

                application.connectCamera(camera, this);

                RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), camera, application.getTimezoneOffset());
                Guardzilla.appendLog("updated the server configuration for the default camera!");
            } else {
                Guardzilla.appendLog(
                        String.format("The camera [%s] was not located in the local database", uid),
                        activity.getClass().getSimpleName());

                int mode = -1;
                if (application.getCamera() != null) {
                    mode = application.getCamera().getSessionMode();
                }

                application.addReportLog(
                        "Camera Not Found",
                        uid,
                        mode);
            }
        }
    }

    private CompoundButton.OnCheckedChangeListener mChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Bytes 0 to 2 hold red, green and blue as 1 or 0, and the remaining five stay zero.
            // For example, red and blue on gives {1,0,1,0,0,0,0,0}.
            byte[] led_status = new byte[8];
            led_status[0] = (byte) (tbRed.isChecked() ? 1 : 0);
            led_status[1] = (byte) (tbGreen.isChecked() ? 1 : 0);
            led_status[2] = (byte) (tbBlue.isChecked() ? 1 : 0);
            // The full state is sent whichever button changed, on channel 0.
            application.getCamera().sendIOCtrl(0, 262274, led_status);
        }
    };

    @Override
    public void onBackPressed() {
        // Leads to the same screen as the on-screen back button.
        Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Frame data and frame statistics are not used on this screen.
     */
    @Override
    public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate,
                                 int frameRate, int onlineNm, int frameCount,
                                 int incompleteFrameCount, int lastFrmError) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        // Only result code 2 is acted on: it stops the watchdog loop and closes the connect
        // dialog.
        switch (resultCode) {
            case 2:
                isConnecting = false;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loading != null) {
                            loading.dismiss();
                            loading = null;
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {

    }

    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType,
                                  byte[] data) {
        // Compares by identity, so data from any other camera object is dropped.
        if (application.getCamera() == camera) {
            Bundle bundle = new Bundle();
            // The channel is always stored as 0, whatever sessionChannel was passed in.
            bundle.putInt("sessionChannel", 0);
            bundle.putByteArray("data", data);
            Message msg = new Message();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            // The handler was created on the main thread, so handleMessage runs there and not on
            // the camera's callback thread.
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The background check runs on a new thread after a 500 ms sleep, so onPause itself
            // does not block.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Thread.sleep(500);
                    } catch (Exception e) {
                        Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                    }

                    // If the application was sent to background, disconnect the cameras
                    // to save resources. If not, don't remove the cameras.

                    if (application.isApplicationSentToBackground(activity)) {
                        application.wentToBackground = true;

                        // The camera is left connected while an arm or disarm is still running.
                        if(application.isArmDisarmRunning() == false) {
                            application.disconnectCamera();
                            application.uninitCamera();
                        }
                    }
                }
            }).start();

        } catch(Exception e) {
            Guardzilla.appendLog(e.getMessage(), this.getClass().getSimpleName());
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");

            switch (msg.what) {
                case 262277:
                    Guardzilla
                            .appendLog("Got the IOTYPE_USER_IPCAM_GET_LED_STATUS_RESP");

                    // The reply is used only for types 4 and 6, and only when it has at least five
                    // bytes, even though just the first three are read.
                    if (currentDevice.getType() == 4 || currentDevice.getType() == 6) {
                        if (data.length > 4) {
                            final int red = data[0];
                            final int green = data[1];
                            final int blue = data[2];
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The listeners are detached so that setChecked does not fire
                                    // mChangeListener and send the received state straight back to
                                    // the camera.
                                    tbRed.setOnCheckedChangeListener(null);
                                    tbGreen.setOnCheckedChangeListener(null);
                                    tbBlue.setOnCheckedChangeListener(null);
                                    // Only a byte value of exactly 1 counts as on; any other value
                                    // turns the toggle off.
                                    tbRed.setChecked((red == 1));
                                    tbGreen.setChecked((green == 1));
                                    tbBlue.setChecked((blue == 1));
                                    tbRed.setOnCheckedChangeListener(mChangeListener);
                                    tbGreen.setOnCheckedChangeListener(mChangeListener);
                                    tbBlue.setOnCheckedChangeListener(mChangeListener);
                                }
                            });
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The listener is removed before super.onDestroy so the camera stops calling back into
        // this finished activity.
        if (application.getCamera() != null) {
            application.getCamera().unregisterIOTCListener(this);
        }
        super.onDestroy();
    }
}
