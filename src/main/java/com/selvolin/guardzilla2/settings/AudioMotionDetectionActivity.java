/*
 * Shows and edits a camera's sound-detection switch, its sound sensitivity and its motion (PIR)
 * sensitivity, and keeps each choice in the app's alarm settings, the local device database and
 * the camera itself. onCreate loads the device by UID, registers this activity as the camera's
 * IOCtrl listener and asks the camera for its current values. receiveIOCtrlData passes each reply
 * into the handler, which decodes it and moves the segmented buttons. User changes arrive through
 * onCheckedChanged and the switch listener, which save locally and then send a set request. Levels
 * 1 to 5 map onto the five buttons, so every button lookup uses the level minus one.
 */
package com.selvolin.guardzilla2.settings;

import android.annotation.SuppressLint;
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
import android.widget.Switch;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.utilities.SegmentedRadioButtonGroup;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

public class AudioMotionDetectionActivity extends BaseActivity implements
        RadioGroup.OnCheckedChangeListener, IRegisterIOTCListener {
    /**
     * Reference to this instance, used by the anonymous listeners and runnables as the context and
     * as the radio-group listener.
     */
    private AudioMotionDetectionActivity activity = this;
    /**
     * True only if a camera object existed during onCreate; it gates every request sent and the
     * unregister in onDestroy.
     */
    private boolean connected;

    private Switch swSDetection;

    private Device currentDevice = null;

    private SegmentedRadioButtonGroup rgoAudioSensitivity;
    private SegmentedRadioButtonGroup rgoMotionSensitivity;

    /**
     * Sensitivity levels 1 to 5, each the position of the checked button plus one.
     */
    private int sdSensitivity;
    private int mdSensitivity;
    // Siren settings
    private int sirenSetting;
    /**
     * Taken from the alarm-settings reply and written back unchanged by updateSettings; both stay
     * 0 until a reply arrives.
     */
    private int sirenDuration;


    private ImageView btnBack;
    private ImageView btnNext;
    private TextView btnHelp;

    /**
     * Receives the camera replies that receiveIOCtrlData posts, with msg.what set to the IOCtrl
     * message type.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();
            // The raw reply payload that receiveIOCtrlData stored under the "data" key.
            byte[] byteData = data.getByteArray("data");

            switch (msg.what) {
                case 262152: // sound detection alarm settings response
                    // Reply layout: byte 1 is the sound sensitivity, byte 2 the siren setting and
                    // byte 5 the siren duration, the same positions updateSettings writes.
                    int sensitivity = byteData[1];
                    sirenSetting = byteData[2];
                    sirenDuration=byteData[5];
                    // Values 1..5 map straight onto the five buttons. Anything else falls back to
                    // the stored device value.
                    if (sensitivity == 1) {
                        sdSensitivity = 1;
                    } else if (sensitivity == 2) {
                        sdSensitivity = 2;
                    } else if (sensitivity == 3) {
                        sdSensitivity = 3;
                    } else if (sensitivity == 4) {

                        sdSensitivity = 4;
                    } else if (sensitivity == 5) {

                        sdSensitivity = 5;
                    } else {
                        // For example, a reply sensitivity of 0 keeps the level stored for the
                        // device, so the buttons still show the last level while detection is off.
                        sdSensitivity = currentDevice.getSoundSensitivity();
                    }
                    // A sensitivity of 0 means sound detection is off. When setChecked changes the
                    // switch state it fires the switch listener, which stores the flag and calls
                    // updateSettings.
                    if (sensitivity == 0) {
                        swSDetection.setChecked(false);
                    } else {
                        swSDetection.setChecked(true);
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The listener is detached during the programmatic check so that
                            // onCheckedChanged does not run and save or resend the value the
                            // camera just reported.
                            rgoAudioSensitivity.setOnCheckedChangeListener(null);
                            RadioButton radio = (RadioButton) rgoAudioSensitivity.getChildAt(sdSensitivity - 1);
                            rgoAudioSensitivity.check(radio.getId());
                            rgoAudioSensitivity.setOnCheckedChangeListener(activity);
                        }
                    });

                    break;
                case 393231: // PIR sensitivity response
                    Guardzilla.appendLog("Got the IOTYPE_USER_IPCAM_GET_PIR_SENSITIVITY_RESP");
                    // The PIR value is a four-byte little-endian int at offset 0. The raw values
                    // 6, 55, 79, 85 and 100 map to levels 1 to 5, and any other value becomes
                    // level 4.
                    int pir_sensitivity = Packet.byteArrayToInt_Little(byteData, 0);
                    mdSensitivity = 4;
                    if (pir_sensitivity == 6) {
                        mdSensitivity = 1;
                    } else if (pir_sensitivity == 55) {
                        mdSensitivity = 2;
                    } else if (pir_sensitivity == 79) {
                        mdSensitivity = 3;
                    } else if (pir_sensitivity == 85) {
                        mdSensitivity = 4;
                    } else if (pir_sensitivity == 100) {
                        mdSensitivity = 5;
                    } else {
                        mdSensitivity = 4;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rgoMotionSensitivity.setOnCheckedChangeListener(null);
                            // For example, a PIR value of 79 gives level 3, which checks child
                            // index 2.
                            RadioButton radio = (RadioButton) rgoMotionSensitivity.getChildAt(mdSensitivity - 1);
                            rgoMotionSensitivity.check(radio.getId());
                            rgoMotionSensitivity.setOnCheckedChangeListener(activity);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The actual layout for this activity is supplied here, which
        // will be inserted into the base activity
        setupTemplateLayout(R.layout.v2_settings_audio_motion_detection, "Audio and Motion Detection", false, "help");

        btnBack = this.findViewById(R.id.btnBack);
        btnNext = this.findViewById(R.id.btnNext);
        btnHelp = this.findViewById(R.id.btnHelp);

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes packageName and className from the base activity so the help screen can
                // tell which screen asked. This screen then closes.
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });

        btnNext.setVisibility(View.INVISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unregisters before leaving so that this finished activity stops receiving camera
                // replies.
                if (application.getCamera() != null) {
                    application.getCamera().unregisterIOTCListener(activity);
                }
                Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
                startActivity(i);
                finish(); //android close the activity now
            }

        });

        // Get the device for this camera from the database
        DeviceDataSource datasource = new DeviceDataSource(activity);
        datasource.open();

        // Uses the last UID stored in alarm settings. If that is empty, it falls back to the UID
        // of the current camera.
        String uid = application.getAlarmSettings().getString("LAST_UID", "");
        if(uid.equals("") && application.getCamera() != null) {
          uid = application.getCamera().getUID();
        }

        // The device is looked up by UID and by the signed-up user ID, with 0 used when no ID is
        // stored.
        currentDevice = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID",0));
        datasource.close();

        if (application.getCamera() != null) {

            // Connects only if there is no live session, but registers the listener either way so
            // replies reach receiveIOCtrlData.
            if (!application.getCamera().isSessionConnected())
                application.connectCamera(currentDevice);

            application.getCamera().registerIOTCListener(this);
            connected = true;
        } else {
            connected = false;
        }


        if (currentDevice != null) {
            // Type 3 asks only for the PIR sensitivity. Types 4 and 6 also ask for the alarm
            // arguments. Types 2 and 5 send no query, so their buttons keep the stored preference
            // values.
            if (currentDevice.getType() == 3) {
                // Query the camera's current settings
                if (connected) {
                    application.getCamera().sendIOCtrl(
                            0, 393230,
                            AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
                }
            } else if (currentDevice.getType() == 4
                    || currentDevice.getType() == 6) {
                if (connected) {
                    application.getCamera().sendIOCtrl(
                            0, 393230,
                            AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
                    application.getCamera().sendIOCtrl(
                            0, 262151, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());
                }
            } else if (currentDevice.getType() == 2) {

            } else if (currentDevice.getType() == 5
                    && currentDevice != null) {

            }
        }


        rgoMotionSensitivity = (SegmentedRadioButtonGroup) this.findViewById(R.id.rgoMotionSensitivity);
        swSDetection = (Switch) this.findViewById(R.id.swSDetection);
        // Each toggle stores the enable flag in the database and then calls updateSettings, which
        // sends only for types 4 and 6.
        swSDetection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DeviceDataSource dataSource = new DeviceDataSource(activity);
                dataSource.open();
                currentDevice.setSoundDetectionEnable(isChecked ? 1 : 0);
                dataSource.updateDevice(currentDevice);
                dataSource.close();
                updateSettings();
            }
        });
        rgoAudioSensitivity = (SegmentedRadioButtonGroup) this.findViewById(R.id.rgoAudioSensitivity);


        // Initial levels come from the stored preferences and default to 5, which checks child
        // index 4. The listeners are attached only after check so that this setup does not save or
        // send anything.
        mdSensitivity = application.getAlarmSettings().getInt("md_sensitivity", 5);
        RadioButton radio = (RadioButton) rgoMotionSensitivity.getChildAt(mdSensitivity - 1);
        rgoMotionSensitivity.check(radio.getId());
        rgoMotionSensitivity.setOnCheckedChangeListener(this);

        sdSensitivity = application.getAlarmSettings().getInt("sd_sensitivity", 5);
        RadioButton sdRadio = (RadioButton) rgoAudioSensitivity.getChildAt(sdSensitivity - 1);
        rgoAudioSensitivity.check(sdRadio.getId());
        rgoAudioSensitivity.setOnCheckedChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        if (application.getCamera() != null) {
            application.getCamera().unregisterIOTCListener(activity);
        }
        // Returns to the other-settings screen rather than to whatever screen came before it.
        Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
        startActivity(i);
        finish(); //android close the activity now
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Runs the background check on its own thread, after a 500 ms sleep, so that onPause
            // returns at once.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                    }

                    // If the app has gone to the background, the camera is disconnected and
                    // uninitialised, unless an arm/disarm operation is still running.
                    if (application.isApplicationSentToBackground(activity)) {
                        application.wentToBackground = true;

                        if (!application.isArmDisarmRunning()) {
                            application.disconnectCamera();
                            application.uninitCamera();
                        }
                    }
                }
            });

            thread.start();
        } catch (Exception e) {
            Guardzilla.appendLog(e.getMessage(), this.getClass().getSimpleName());
        }
    }

    @Override
    protected void onDestroy() {
        // Relies on connected, which is set only when a camera existed during onCreate.
        if (connected) {
            application.getCamera().unregisterIOTCListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == R.id.rgoMotionSensitivity) {
            // Update the application settings
            application.getAlarmSettings().edit();
            // If an unknown button id arrives, sensitivity stays 0 and the PIR value stays 85.
            int sensitivity = 0;
            int pir_sensitivity = 85;
            switch (checkedId) {
                case R.id.btnMotionSensitivity1: //lowest
                    sensitivity = 1;
                    pir_sensitivity = 6;
                    break;
                case R.id.btnMotionSensitivity2: // low
                    sensitivity = 2;
                    pir_sensitivity = 55;
                    break;
                case R.id.btnMotionSensitivity3: // medium
                    sensitivity = 3;
                    pir_sensitivity = 79;
                    break;
                case R.id.btnMotionSensitivity4: // high
                    sensitivity = 4;
                    pir_sensitivity = 85;
                    break;
                case R.id.btnMotionSensitivity5: // highest
                    sensitivity = 5;
                    pir_sensitivity = 100;
                    break;
                default:
                    break;
            }
            // The level is saved both in the alarm preferences and on the device row, so later
            // screens and later visits read the same value.
            application.getAlarmSettings().putInt("md_sensitivity", sensitivity);
            application.getAlarmSettings().commit();

            DeviceDataSource dataSource = new DeviceDataSource(this);
            dataSource.open();
            currentDevice.setMotionSensitivity(sensitivity);
            dataSource.updateDevice(currentDevice);
            dataSource.close();

            // The PIR value goes to types 3, 4 and 6, the same types that query it in onCreate.
            if (currentDevice.getType() == 3
                    || currentDevice.getType() == 4
                    || currentDevice.getType() == 6) {
                if (connected) {
                    // For example, the medium button gives PIR 79, packed as a four-byte
                    // little-endian int for the set request.
                    byte[] pir_sensitivity_req = Packet.intToByteArray_Little(pir_sensitivity);
                    if (application.getCamera() != null) {
                        application.getCamera().sendIOCtrl(0, 393228,
                                pir_sensitivity_req);
                    }
                }
            }
        } else if (group.getId() == R.id.rgoAudioSensitivity) {
            // Update the application settings
            application.getAlarmSettings()
                    .edit();
            // Unlike the motion branch, this branch updates the sdSensitivity field itself,
            // because updateSettings reads that field.
            switch (checkedId) {
                case R.id.btnAudioSensitivity1: //lowest
                    sdSensitivity = 1;
                    break;
                case R.id.btnAudioSensitivity2: // low
                    sdSensitivity = 2;
                    break;
                case R.id.btnAudioSensitivity3: // medium
                    sdSensitivity = 3;
                    break;
                case R.id.btnAudioSensitivity4: // high
                    sdSensitivity = 4;
                    break;
                case R.id.btnAudioSensitivity5: // highest
                    sdSensitivity = 5;
                    break;
                default:
                    break;
            }


            application.getAlarmSettings().putInt("sd_sensitivity", sdSensitivity);
            application.getAlarmSettings().commit();

            DeviceDataSource dataSource = new DeviceDataSource(this);
            dataSource.open();
            currentDevice.setSoundSensitivity(sdSensitivity);
            dataSource.updateDevice(currentDevice);
            dataSource.close();

            // Sends the full alarm-argument block, which includes the new sound level.
            updateSettings();
        }
    }

    /**
     * Sends one alarm-argument set request built from the current fields. It sends nothing unless
     * the device is type 4 or 6 and a camera was present at startup.
     */
    private void updateSettings() {
        if (currentDevice.getType() == 4
                || currentDevice.getType() == 6) {
            if (connected) {

                // Byte 0 is mdSensitivity. Byte 1 is the sound level, or 0 when the switch is off,
                // matching the reply where 0 means disabled. Bytes 2 and 5 echo the siren values
                // last read. The remaining bytes are fixed.
                byte[] alertreq = new byte[]{(byte) mdSensitivity, (byte) (swSDetection.isChecked() ? sdSensitivity : 0), (byte) sirenSetting, (byte) 180, (byte) 15, (byte) sirenDuration, (byte) 1, (byte) 0x1e, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                        (byte) 0, (byte) 0};

                application.getCamera().sendIOCtrl(0, 262153, alertreq);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.tutk.IOTC.IRegisterIOTCListener#receiveFrameData(com.tutk.IOTC.Camera, int, android.graphics.Bitmap)
     */
    @Override
    public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {

    }

    /* (non-Javadoc)
     * @see com.tutk.IOTC.IRegisterIOTCListener#receiveFrameInfo(com.tutk.IOTC.Camera, int, long, int, int, int, int, int)
     */
    @Override
    public void receiveFrameInfo(Camera camera, int sessionChannel,
                                 long bitRate, int frameRate, int onlineNm, int frameCount,
                                 int incompleteFrameCount, int totalFrameCount) {

    }

    /* (non-Javadoc)
     * @see com.tutk.IOTC.IRegisterIOTCListener#receiveSessionInfo(com.tutk.IOTC.Camera, int)
     */
    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    /* (non-Javadoc)
     * @see com.tutk.IOTC.IRegisterIOTCListener#receiveChannelInfo(com.tutk.IOTC.Camera, int, int)
     */
    @Override
    public void receiveChannelInfo(Camera camera, int sessionChannel,
                                   int resultCode) {

    }

    /* (non-Javadoc)
     * @see com.tutk.IOTC.IRegisterIOTCListener#receiveIOCtrlData(com.tutk.IOTC.Camera, int, int, byte[])
     */
    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel,
                                  int avIOCtrlMsgType, byte[] data) {

        // Ignores callbacks from any camera object other than the application's current one.
        if (application.getCamera() == camera) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", 0);
            bundle.putByteArray("data", data);
            Message msg = new Message();
            // The message type becomes msg.what, so the switch in handleMessage selects the
            // decoder. Types without a case are dropped.
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

}
