/*
 * Shows and changes the night-vision and lamp settings of the active camera, and keeps the
 * controls in step with what the camera reports. onCreate finds the Device record for the live
 * camera, or for the UID saved as LAST_UID when no camera object exists. It connects if needed,
 * registers this activity as the IOTC listener and sends start-up requests chosen by device type.
 * Camera replies arrive in receiveIOCtrlData and are posted to handler, which fills videoDisplay,
 * the mode group and the four lamp toggles. User changes to those controls build byte arrays that
 * go back through sendIOCtrl. While reconnecting, a progress dialog stays up until
 * receiveSessionInfo reports code 2 or a 60-step waiter thread gives up.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.selvolin.guardzilla2.utilities.SegmentedRadioButtonGroup;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

//--------------------------------------------------------------------------------------------------
public class NightVisionGO360Activity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, IRegisterIOTCListener
{
    /**
     * Arrows and help label from the template layout; the next arrow is hidden in onCreate because
     * this screen has no following step.
     */
    private ImageView btnBack, btnNext;
    private TextView btnHelp;

    /**
     * Alias of the activity for anonymous classes and runnables, where a bare this would mean the
     * inner object.
     */
    private NightVisionGO360Activity activity = this;
    /**
     * Progress dialog for a reconnect; null means none is showing. It is dismissed on the UI
     * thread by iocConnect or by receiveSessionInfo, whichever runs first.
     */
    private ProgressDialog loading = null;
    /**
     * Polled once per second by iocConnect; clearing it, in receiveSessionInfo or before a waiter
     * is joined, ends that loop.
     */
    private boolean isConnecting = false;
    /**
     * Thread running iocConnect; reconnectForOutdoorCamera joins the old one before starting
     * another, so at most one waiter is started there at a time.
     */
    private Thread iocConnectThread = null;

    /**
     * Segmented selector for the light/dim mode; it is visible only for device types 4, 5 and 6.
     */
    private SegmentedRadioButtonGroup rgoNightVisionMode2;
    /**
     * Last settings buffer: a camera reply stored by handler, or a fresh 8-byte array built in
     * onCheckedChanged, which is then sent back.
     */
    private byte[] videoDisplay;
    /**
     * Set true in both branches of onCreate once a connection is requested; onDestroy checks it
     * before unregistering the listener.
     */
    private boolean connected;
    /**
     * Device row loaded by UID and user ID; its getType value decides which requests are sent and
     * which controls are shown.
     */
    private Device currentDevice;

    /**
     * One toggle per lamp; toggle n maps to byte n-1 of the lamp message.
     */
    private ToggleButton tbLamp1, tbLamp2, tbLamp3, tbLamp4;

    //----------------------------------------------------------------------------------------------
    //onCreate
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_settings_night_vision_go360, "Night Vision", false, "help");

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnNext = (ImageView) findViewById(R.id.btnNext);
        btnHelp = (TextView) findViewById(R.id.btnHelp);

        // Help opens HelpActivity with this screen's package and class names as extras, then
        // finishes this activity.
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });
        btnNext.setVisibility(View.INVISIBLE);

        // Unregisters the listener before leaving, so camera callbacks stop reaching a finished
        // activity; onBackPressed does the same.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (application.getCamera() != null)
                    application.getCamera().unregisterIOTCListener(activity);
                Intent i = new Intent(getApplicationContext(), OtherSettingsActivity .class);
                startActivity(i);
                finish();
            }
        });


        tbLamp1 = (ToggleButton) findViewById(R.id.tbLamp1);
        tbLamp2 = (ToggleButton) findViewById(R.id.tbLamp2);
        tbLamp3 = (ToggleButton) findViewById(R.id.tbLamp3);
        tbLamp4 = (ToggleButton) findViewById(R.id.tbLamp4);

        // All four toggles share mChangeListener, so any single change resends the state of every
        // lamp.
        tbLamp1.setOnCheckedChangeListener(mChangeListener);
        tbLamp2.setOnCheckedChangeListener(mChangeListener);
        tbLamp3.setOnCheckedChangeListener(mChangeListener);
        tbLamp4.setOnCheckedChangeListener(mChangeListener);


        // The database is opened only for the lookup below and is closed after both branches have
        // run.
        DeviceDataSource datasource = new DeviceDataSource(this);
        datasource.open();

        // With a live camera, the UID comes from it and the code reconnects only if the session
        // dropped. Without one, the Device saved under LAST_UID is used and connectCamera is given
        // this activity. A missing UserID preference falls back to 0.
        if(application.getCamera() != null){
            currentDevice = datasource.getDeviceByUID(application.getCamera().getUID(), application.signupPrefs.getInt("UserID", 0));
            if(!application.getCamera().isSessionConnected()){
                application.connectCamera(currentDevice);
            }

            // Registration makes the camera call receiveIOCtrlData and receiveSessionInfo on this
            // activity.
            application.getCamera().registerIOTCListener(this);
            connected = true;
        }else{
            currentDevice = datasource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""), application.signupPrefs.getInt("UserID", 0));
            application.connectCamera(currentDevice, this);
            connected = true;
        }

        datasource.close();

        rgoNightVisionMode2 = (SegmentedRadioButtonGroup) findViewById(R.id.rgoNightVisionMode2);
        rgoNightVisionMode2.setOnCheckedChangeListener(this);

        // Start-up request sent for every device type except 3; handler stores a 262148 reply in
        // videoDisplay.
        if(connected && currentDevice.getType() != 3)
            application.getCamera().sendIOCtrl(0, 262147, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));

        // GONE rather than INVISIBLE, so the hidden group takes no layout space on other types.
        if(currentDevice.getType() == 4 || currentDevice.getType() == 5 || currentDevice.getType() == 6) {
            rgoNightVisionMode2.setVisibility(View.VISIBLE);
        }else
            rgoNightVisionMode2.setVisibility(View.GONE);

        // Types 3, 4 and 6 may first reconnect, then send two more requests; handler refreshes the
        // mode group on 393223 and the lamps on 393237.
        if(currentDevice.getType() == 3 || currentDevice.getType() == 4 || currentDevice.getType() == 6) {
            reconnectForOutdoorCamera();

            application.getCamera().sendIOCtrl(0, 393222, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
            application.getCamera().sendIOCtrl(0, 393236, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
        }
    }

    //--------------------------------------------------------------------------
    private void reconnectForOutdoorCamera(){
        // With a camera object, the connection is rebuilt only when its camera type is 3 and its
        // session state is one of the listed values; otherwise nothing happens. With no camera
        // object, the device is loaded and connected without restarting MyCamera and without
        // starting a waiter. Both paths show a non-cancellable dialog, connect, and register the
        // device with the server.
        if(application.getCamera() != null) {
            int sessionState = application.getCamera().getSessionState();
            // Any session state not listed leaves the current connection as it is.
            if (application.getCamera().getCameraType() == 3 && (sessionState == 3 || sessionState == 0 || sessionState == 8 || sessionState == 10 || sessionState == 10)) {

                // Disconnects before MyCamera.uninit and init, so the library is re-initialised
                // with no open session.
                application.disconnectCamera();

                MyCamera.uninit();
                MyCamera.init();

                //get the correct device information from local database
                String uid = application.getAlarmSettings().getString("LAST_UID", "");
                DeviceDataSource datasource = new DeviceDataSource(this);
                datasource.open();
                Guardzilla.appendLog("locating the default camera information!");
                Device camera = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
                datasource.close();

                //initialize and connect to the default camera
                if (camera != null) {
                    // Dismisses any earlier dialog first, so only one is on screen and its
                    // reference is not lost.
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

                    // Clearing the flag lets the old waiter leave its loop after its current
                    // one-second sleep. join blocks the calling UI thread until then.
                    if (iocConnectThread != null) {
                        isConnecting = false;
                        try {
                            iocConnectThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        iocConnectThread = null;
                    }

                    // The flag is set before the thread starts so the new loop runs; a session
                    // callback with code 2 clears it.
                    isConnecting = true;
                    iocConnectThread = new Thread(iocConnect);
                    iocConnectThread.start();

                    // Connecting after the waiter starts means a session callback that arrives
                    // quickly still finds a running loop to stop.
                    application.connectCamera(camera, this);

                    // Sends the device to the server under the current user ID and timezone
                    // offset.
                    RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), camera, application.getTimezoneOffset());
                    Guardzilla.appendLog("updated the server configuration for the default camera!");
                } else {
                    // Unknown UID: it is logged, and a report entry records the session mode, or
                    // -1 when no camera object exists.
                    Guardzilla.appendLog(String.format("The camera [%s] was not located in the local database", uid), activity.getClass().getSimpleName());
                    int mode = -1;
                    if(application.getCamera() != null)
                        mode = application.getCamera().getSessionMode();

                    application.addReportLog("Camera Not Found", uid, mode);
                }
            }
        }else{
            //get the correct device information from local database
            String uid = application.getAlarmSettings().getString("LAST_UID", "");
            // No-camera path: the same lookup, dialog and connect, but with no teardown and no
            // waiter of its own.
            DeviceDataSource datasource = new DeviceDataSource(this);
            datasource.open();
            Guardzilla.appendLog("locating the default camera information!");
            Device camera = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
            datasource.close();

            //initialize and connect to the default camera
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
                // Same not-found handling as the restart path.
                Guardzilla.appendLog(String.format("The camera [%s] was not located in the local database", uid), activity.getClass().getSimpleName());
                int mode = -1;
                if(application.getCamera() != null)
                    mode = application.getCamera().getSessionMode();

                application.addReportLog("Camera Not Found", uid, mode);
            }
        }
    }

    //--------------------------------------------------------------------------
    // waits up to 60 seconds for the connection, then closes the progress dialog
    private Runnable iocConnect = new Runnable() {
        // Counts one-second sleeps and stops when isConnecting is cleared or step reaches 60. For
        // example, if the flag is cleared during the fifth sleep, the loop exits with step 5. The
        // dismissal runs on the UI thread, and the null check makes it harmless if
        // receiveSessionInfo already closed the dialog.
        public void run() {
            int step = 0;
            while (isConnecting) {
                if (step >= 60)
                    break;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                step = step + 1;
            }

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (loading != null) {
                        loading.dismiss();
                        loading = null;
                    }
                }
            });
        }
    };

    //--------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Same exit path as the back arrow: unregister, open OtherSettingsActivity, finish.
        if(application.getCamera() != null)
            application.getCamera().unregisterIOTCListener(activity);
        Intent i = new Intent(getApplicationContext(), OtherSettingsActivity .class);
        startActivity(i);
        finish();
    }

    //--------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();

        try{
            // After a 500 ms sleep on a worker thread, it checks whether the app went to the
            // background. If so, it marks wentToBackground and shuts the camera down.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Thread.sleep(500);
                    }catch (Exception ex){
                        Guardzilla.appendLog(ex.getMessage(), activity.getClass().getSimpleName());
                    }

                    if(application.isApplicationSentToBackground(activity)){
                        application.wentToBackground = true;
                        // The connection is kept while an arm/disarm operation is running.
                        if(!application.isArmDisarmRunning()){
                            application.disconnectCamera();
                            application.uninitCamera();
                        }
                    }
                }
            }).start();
        }catch (Exception ex){
            Guardzilla.appendLog(ex.getMessage(), this.getClass().getSimpleName());
        }
    }

    //----------------------------------------------------------------------------------------------
    // onDestroy
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {

        // Unregisters only when a connection was requested and a camera object still exists.
        if (connected && application.getCamera() != null) {
            // un-register IOTC listener
            application.getCamera().unregisterIOTCListener(this);
        }
        super.onDestroy();
    }
    
    //----------------------------------------------------------------------------------------------
    // onCheckedChanged
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Builds a new 8-byte buffer whose first four bytes hold the int from
        // Packet.intToByteArray_Little: 2 for the first button, 1 for the second. Any other
        // checked button leaves all eight bytes zero, matching handler, which maps statuses other
        // than 2 and 1 to the third child.
        if(group.getId() == R.id.rgoNightVisionMode2) {
            videoDisplay = new byte[8];

            if (videoDisplay != null) {
                switch (checkedId) {
                    case R.id.btnNightVisionMode2_1:
                        System.arraycopy(Packet.intToByteArray_Little(2), 0, videoDisplay, 0, 4); //light Mode
                        break;
                    case R.id.btnNightVisionMode2_2:
                        System.arraycopy(Packet.intToByteArray_Little(1), 0, videoDisplay, 0, 4); //Dim Mode
                        break;
                }

                // Sent as 393220 whatever the device type.
                application.getCamera().sendIOCtrl(0, 393220, videoDisplay);
            }
        }
        // Edits the existing buffer in place, so it needs a filled videoDisplay. Type 3 writes
        // byte 0 (1 for mode 1, 0 for mode 2); other types write byte 1 (0 for mode 1, 1 for mode
        // 2). Default acts as mode 1.
        if(group.getId() == R.id.rgoNightVisionMode) {
            if (videoDisplay != null) {
                switch (checkedId) {
                case R.id.btnNightVisionMode1:
                    if(currentDevice.getType() == 3)
                        videoDisplay[0] = (byte) 1;
                    else
                        videoDisplay[1] = (byte) 0;
                    break;

                case R.id.btnNightVisionMode2:
                    if(currentDevice.getType() == 3)
                        videoDisplay[0] = (byte) 0;
                    else
                        videoDisplay[1] = (byte) 1;
                    break;

                default:
                    if(currentDevice.getType() == 3)
                        videoDisplay[0] = (byte)1;
                    else
                        videoDisplay[1] = (byte)0;
                    break;
                }

                // Types 4 and 6 pass both checks, so they send 262149 and then, after a possible
                // reconnect, 393220 with the same buffer.
                if (connected && currentDevice.getType() != 3)
                    application.getCamera().sendIOCtrl(0, 262149, videoDisplay);

                if(currentDevice.getType() == 3 || currentDevice.getType() == 4 || currentDevice.getType() == 6) {
                    reconnectForOutdoorCamera();
                    application.getCamera().sendIOCtrl(0, 393220, videoDisplay);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // handler
    //----------------------------------------------------------------------------------------------
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Runs on the main thread, whose looper it took when the activity was built, so it can
        // touch views directly. The payload is read from the "data" key set in receiveIOCtrlData.
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");


            switch (msg.what) {
                // Keeps the whole reply as videoDisplay, so later mode changes edit and resend the
                // camera's own bytes.
                case 262148:
                    byte quality = data[1];

                    videoDisplay = data;
                    break;

                case 393223:
                    Guardzilla.appendLog("Got the IOTYPE_USER_IPCAM_GET_IR_STATUS_RESP");

                    // Byte 0 picks the child to check: 2 gives the first, 1 the second, any other
                    // value the third. The listener is removed around check() so this programmatic
                    // change sends nothing back to the camera.
                    if(currentDevice.getType() == 4 || currentDevice.getType() == 6) {
                        int irStatus = data[0];
                        videoDisplay = data;

                        RadioButton radio;

                        if (irStatus == 2) {
                            radio = (RadioButton) rgoNightVisionMode2.getChildAt(0);
                        } else if (irStatus == 1) {
                            radio = (RadioButton) rgoNightVisionMode2.getChildAt(1);
                        } else {
                            radio = (RadioButton) rgoNightVisionMode2.getChildAt(2);
                        }

                        rgoNightVisionMode2.setOnCheckedChangeListener(null);
                        rgoNightVisionMode2.check(radio.getId());
                        rgoNightVisionMode2.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener) application.context);
                    }
                    break;

                case 393237:

                    // Needs at least four bytes. A byte equal to 1 turns its lamp on and any other
                    // value turns it off; for example, 1,0,1,0 checks lamps 1 and 3.
                    if(data.length >= 4){
                        final int lamp1 = data[0];
                        final int lamp2 = data[1];
                        final int lamp3 = data[2];
                        final int lamp4 = data[3];

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Listeners are detached while setting, or each setChecked would
                                // send a 393238 message back to the camera.
                                tbLamp1.setOnCheckedChangeListener(null);
                                tbLamp2.setOnCheckedChangeListener(null);
                                tbLamp3.setOnCheckedChangeListener(null);
                                tbLamp4.setOnCheckedChangeListener(null);

                                tbLamp1.setChecked(lamp1 == 1);
                                tbLamp2.setChecked(lamp2 == 1);
                                tbLamp3.setChecked(lamp3 == 1);
                                tbLamp4.setChecked(lamp4 == 1);

                                tbLamp1.setOnCheckedChangeListener(mChangeListener);
                                tbLamp2.setOnCheckedChangeListener(mChangeListener);
                                tbLamp3.setOnCheckedChangeListener(mChangeListener);
                                tbLamp4.setOnCheckedChangeListener(mChangeListener);

                            }
                        });
                    }


                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends 393238 with bytes 0 to 3 taken from the four toggles (1 on, 0 off) and bytes 4 to 7
     * zero. The full set is sent whichever toggle changed; for example, turning on lamp 2 while
     * lamp 4 is on sends 0,1,0,1,0,0,0,0.
     */
    private CompoundButton.OnCheckedChangeListener mChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            byte[] ir_status = new byte[8];

            ir_status[0] = (byte)(tbLamp1.isChecked() ? 1 : 0);
            ir_status[1] = (byte)(tbLamp2.isChecked() ? 1 : 0);
            ir_status[2] = (byte)(tbLamp3.isChecked() ? 1 : 0);
            ir_status[3] = (byte)(tbLamp4.isChecked() ? 1 : 0);

            application.getCamera().sendIOCtrl(0, 393238, ir_status);
        }
    };

    //----------------------------------------------------------------------------------------------
    // update
    // registerIOTCListener - Camera
    //----------------------------------------------------------------------------------------------
    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Ignores callbacks from any camera other than the application's current one. It forwards
        // the message type as msg.what and the bytes in a Bundle, so handler processes them on the
        // main thread; the sessionChannel value is not read there.
        if (application.getCamera() == camera) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", 0);
            bundle.putByteArray("data", data);
            Message msg = new Message();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    //----------------------------------------------------------------------------------------------
    // update
    // registerIOTCListener - Camera
    //----------------------------------------------------------------------------------------------
    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        // Only code 2 is handled: it stops the iocConnect loop and closes the dialog on the UI
        // thread. Other codes change nothing.
        switch (resultCode) {

            case 2:
                isConnecting = false;

                activity.runOnUiThread(new Runnable() {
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

    //----------------------------------------------------------------------------------------------
    // update
    // registerIOTCListener - Camera
    //----------------------------------------------------------------------------------------------
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    /**
     * Required by IRegisterIOTCListener; frame and channel callbacks are not used by this screen.
     */
    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) {

    }

    //----------------------------------------------------------------------------------------------
    // update
    // registerIOTCListener - Camera
    //----------------------------------------------------------------------------------------------
    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

    }
}
