/*
 * Presents a list of camera and alarm settings and opens each entry either as a sub-screen that
 * replaces this activity's content view or as a separate activity. Local choices such as motion
 * sensitivity, LED, arming delay and timezone are written to the application's alarm settings.
 * Camera-side values are requested with sendIOCtrl, and the replies come back through
 * receiveIOCtrlData on the IOTC listener. They are forwarded to the handler, which updates the
 * visible radio groups and switches. The fields parentName and optionsVisible decide where Back
 * and Close lead, and connected gates every request sent to the camera.
 */
package com.selvolin.guardzilla2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.addcamera.AddCameraStep1Activity;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.settings.CameraDetailsActivity;
import com.selvolin.guardzilla2.settings.IPSettingsActivity;
import com.selvolin.guardzilla2.settings.RecordingActivity;
import com.selvolin.guardzilla2.settings.WifiListActivity;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.selvolin.guardzilla2.utilities.SegmentedRadioButtonGroup;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@SuppressLint("InlinedApi")
public class SettingsOptionsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, IRegisterIOTCListener {

    private ListView lvOptions;
    private ArrayList<Map<String, String>> optionsList = new ArrayList<Map<String, String>>();
    private View btnBackOptions;
    private View btnClose;
    /**
     * True while a sub-screen built by onItemClick is showing, so onBackPressed knows to rebuild
     * the option list instead of leaving the activity.
     */
    private boolean optionsVisible = false;
    private SegmentedRadioButtonGroup rgoMotionSensitivity;
    private SegmentedRadioButtonGroup rgoPictureQuality;
    private SegmentedRadioButtonGroup rgoNightVisionMode, rgoVideoQuality;
    private Spinner spnTimezone;
    private ArrayAdapter<CharSequence> tzAdapter;
    /**
     * Either "main" or "settings"; it picks the activity that Back and Close return to. It becomes
     * "main" only when the activity is started with SET_PASS set to true.
     */
    private String parentName = "settings";
    private Switch btnDST;
    private Switch btnPetImmunity;
    /**
     * Set while the handler sets the pet immunity switch from a camera reply, so the switch
     * listener does not send that value straight back to the camera.
     */
    private boolean petImmunityLoading;
    /**
     * Set once in onCreate when a camera object exists; every sendIOCtrl call in this class checks
     * it first.
     */
    private boolean connected;
    /**
     * Holds the new passcode until the camera's reply to the set-password request arrives, because
     * only a successful reply stores it in the local database.
     */
    private String newPassword;
    /**
     * The last reply received for the 262147 request. Night vision changes edit byte 1 of this
     * array and send the whole array back, so nothing is sent before a reply has arrived.
     */
    private byte[] videoDisplay;
    private Activity activity = this;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");

            // msg.what carries the IOCtrl message type of the camera reply, and data is the raw
            // reply payload.
            switch (msg.what) {
                case 803:

                    // Byte 4 holds the camera's quality level, and it maps in reverse to the child
                    // index. For example, level 0x02 selects child 3 and level 0x05 selects child
                    // 0. Any other value leaves index 0.
                    int videoQuality = data[4];
                    int videoIndex = 0;

                    switch (videoQuality) {
                        case 0x01:
                            videoIndex = 4;
                            break;
                        case 0x02:
                            videoIndex = 3;
                            break;
                        case 0x03:
                            videoIndex = 2;
                            break;
                        case 0x04:
                            videoIndex = 1;
                            break;
                        case 0x05:
                            videoIndex = 0;
                            break;
                        default:
                            break;
                    }

                    if (rgoPictureQuality != null) {
                        RadioButton qualityButton = (RadioButton) rgoPictureQuality.getChildAt(videoIndex);
                        // The listener is detached while the reply is shown, so the programmatic
                        // check does not fire onCheckedChanged and send a set request. It is then
                        // restored from application.context.
                        rgoPictureQuality.setOnCheckedChangeListener(null);
                        rgoPictureQuality.check(qualityButton.getId());
                        rgoPictureQuality.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener) application.context);
                    }

                    break;

                case 262265:

                    int[] headerValues = new int[]{data[0], data[4], data[8], data[12]};
                    int[] areaDimensions = new int[]{4, 4};
                    int[][] areas = (int[][]) Array.newInstance(Integer.TYPE, areaDimensions);

                    // The sixteen area values are read as one byte every four bytes from offset
                    // 16. Area [x][y] comes from data[16 + 4*(4*x + y)], so [0][0] is byte 16 and
                    // [0][3] is byte 28, the same bytes the pet immunity switch writes.
                    int index = 16;
                    for (int x = 0; x < 4; x++) {
                        for (int y = 0; y < 4; y++) {
                            areas[x][y] = data[index];
                            index += 4;
                        }
                    }

                    // The switch shows on whenever the first area's value is above zero. The on
                    // setting writes 10 there and the off setting writes 0, so a written value
                    // reads back the same way.
                    petImmunityLoading = true;
                    if (areas[0][0] > 0) {
                        btnPetImmunity.setChecked(true);
                    } else {
                        btnPetImmunity.setChecked(false);
                    }
                    petImmunityLoading = false;

                    break;

                case 819:

                    // A first byte of zero counts as success. Any other value leaves both the UI
                    // and the stored password unchanged.
                    if (data[0] == 0x00) {
                        Toast confirmation = Toast.makeText(SettingsOptionsActivity.this, "Password updated!", Toast.LENGTH_SHORT);
                        confirmation.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        confirmation.show();

                        // The stored device password is replaced by the encrypted, Base64-encoded
                        // form of newPassword. The passcode screen later decrypts that stored
                        // value and sends it as the old password.
                        DeviceDataSource datasource = new DeviceDataSource(getApplicationContext());
                        datasource.open();

                        Device device = datasource.getDeviceByUID(application.getCamera().getUID(), application.signupPrefs.getInt("UserID", 0));
                        device.setPassword(Base64.encodeToString(RestHandler.encryptPostData(newPassword), Base64.DEFAULT));

                        datasource.updateDevice(device);
                        datasource.close();
                    }

                    break;

                case 262148:

                    // Byte 1 selects the second night vision button when it equals 1 and the first
                    // button for any other value.
                    int ir = data[1];
                    videoDisplay = data;

                    RadioButton radio;
                    if (ir == 1) {
                        radio = (RadioButton) rgoNightVisionMode.getChildAt(1);
                    } else {
                        radio = (RadioButton) rgoNightVisionMode.getChildAt(0);
                    }

                    rgoNightVisionMode.setOnCheckedChangeListener(null);
                    rgoNightVisionMode.check(radio.getId());
                    rgoNightVisionMode.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener) application.context);

                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_options);

        setupScreen();

        // When a camera object exists but its session is down, the device record for this user is
        // reloaded and the camera is reconnected with this activity as listener. Otherwise the
        // activity only registers as listener on the live session.
        if (application.getCamera() != null) {
            if (!application.getCamera().isSessionConnected()) {
                DeviceDataSource datasource = new DeviceDataSource(this);
                datasource.open();

                Device device = datasource.getDeviceByUID(application.getCamera().getUID(), application.signupPrefs.getInt("UserID", 0));
                datasource.close();

                application.disconnectCamera();
                application.connectCamera(device, this);
            } else {
                application.getCamera().registerIOTCListener(this);
            }

            // Marked connected as soon as a camera object exists, including while a reconnect is
            // still under way.
            connected = true;
        } else {
            connected = false;
        }

        if (getIntent().hasExtra("SET_PASS")) {
            if (getIntent().getBooleanExtra("SET_PASS", false)) {
                parentName = "main";
                // Simulates a tap on position 4, which is "Change Passcode" in initList's order.
                // Reordering that list changes which screen opens.
                lvOptions.performItemClick(lvOptions.getAdapter().getView(4, null, null),
                        4, lvOptions.getAdapter().getItemId(4));
            } else {
                parentName = "settings";
            }
        } else {
            parentName = "settings";
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The background check runs on a new thread after a 500 ms pause, which gives the next
            // activity time to come to the front before isApplicationSentToBackground is asked.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        Guardzilla.appendLog(ex.getMessage(), activity.getClass().getSimpleName());
                    }

                    if (application.isApplicationSentToBackground(activity)) {
                        application.wentToBackground = true;
                        // The camera is disconnected and uninitialised on going to the background
                        // unless an arm or disarm operation is running.
                        if (!application.isArmDisarmRunning()) {
                            application.disconnectCamera();
                            application.uninitCamera();
                        }
                    }
                }
            });
            t.start();
        } catch (Exception ex) {
            Guardzilla.appendLog(ex.getMessage(), getClass().getSimpleName());
        }
    }

    /**
     * Has to run again after every setContentView back to the list layout, because that call
     * replaces the views found and wired here.
     */
    private void setupScreen() {
        btnBackOptions = findViewById(R.id.btnBackOptions);
        lvOptions = (ListView) findViewById(R.id.lstSettingsOptions);

        btnBackOptions.setOnClickListener(this);

        initList();
        SimpleAdapter simpleAdapt = new SimpleAdapter(this, optionsList, android.R.layout.simple_list_item_1,
                new String[]{"option"}, new int[]{android.R.id.text1});

        lvOptions.setAdapter(simpleAdapt);
        lvOptions.setOnItemClickListener(this);
    }

    /**
     * Clears first, so repeated calls do not duplicate entries. The labels must equal the strings
     * onItemClick compares, and position 4 must stay "Change Passcode" for the SET_PASS path in
     * onCreate.
     */
    private void initList() {
        optionsList.clear();
        optionsList.add(createOption("option", "Motion Sensitivity"));
        optionsList.add(createOption("option", "Picture Quality"));
        optionsList.add(createOption("option", "Night Vision"));
        optionsList.add(createOption("option", "LED Indicator"));
        optionsList.add(createOption("option", "Change Passcode"));
        optionsList.add(createOption("option", "Set Timezone"));
        optionsList.add(createOption("option", "Add Camera"));
        optionsList.add(createOption("option", "Arming Delay"));
        optionsList.add(createOption("option", "WiFi Setup"));
        optionsList.add(createOption("option", "Recording"));
        optionsList.add(createOption("option", "Network Settings"));
        optionsList.add(createOption("option", "Camera Details"));
    }

    /**
     * Each row is a one-entry map; SimpleAdapter reads the "option" key into text1.
     */
    private HashMap<String, String> createOption(String key, String name) {
        HashMap<String, String> option = new HashMap<String, String>();
        option.put(key, name);
        return option;
    }

    @Override
    public void onClick(View view) {
        Intent i = null;

        // Only the Back and Close paths set an Intent. The LED switch only writes its setting and
        // stays on the current screen.
        switch (view.getId()) {
            case R.id.btnBackOptions:
                if (parentName.equals("main")) {
                    i = new Intent(this, MainActivity.class);
                } else {
                    i = new Intent(this, SettingsActivity.class);
                }
                break;

            case R.id.btnCloseOption:
                if (parentName.equals("main")) {
                    i = new Intent(this, MainActivity.class);
                } else {
                    // Close on a sub-screen reached from the settings list rebuilds the list in
                    // place rather than leaving the activity.
                    setContentView(R.layout.activity_settings_options);
                    setupScreen();
                }
                break;

            case R.id.btnLEDSwitch:
                // led_enable stores 1 for on and 0 for off, matching what the LED screen reads
                // when it opens.
                application.getAlarmSettings().edit();

                if (((Switch) view).isChecked()) {
                    application.getAlarmSettings().putInt("led_enable", 1);
                } else {
                    application.getAlarmSettings().putInt("led_enable", 0);
                }

                application.getAlarmSettings().commit();
                break;

            default:
                break;
        }

        // The IOTC listener is removed before leaving, so later camera replies no longer reach
        // this activity's handler.
        if (i != null) {
            if (application.getCamera() != null) {
                application.getCamera().unregisterIOTCListener(this);
            }

            startActivity(i);
            finish();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;
        // The entry is dispatched by its label text, so every branch below must match a label
        // built in initList exactly.
        Map<String, String> option = (HashMap<String, String>) parent.getItemAtPosition(position);

        // Action to perform
        if (option.get("option").equals("Motion Sensitivity")) {
            setContentView(R.layout.motion_sensitivity_layout);

            btnPetImmunity = (Switch) findViewById(R.id.btnPetImmunity);
            btnPetImmunity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (petImmunityLoading) {
                        return;
                    }
                    // The 79-byte request sets byte 0 to 1 and fills the first four area values at
                    // offsets 16, 20, 24 and 28, the layout the 262265 reply is parsed with. On
                    // sends 10, 10, 90, 75 and off sends 0, 0, 100, 100.
                    byte[] area_setting = new byte[79];

                    if (isChecked) {
                        area_setting[0] = 0x01;

                        area_setting[16] = (byte) 10; // [0][0]
                        area_setting[20] = (byte) 10; // [0][1]

                        area_setting[24] = (byte) 90; // [0][2]
                        area_setting[28] = (byte) 75; // [0][3]
                    } else {
                        area_setting[0] = 0x01;

                        area_setting[16] = (byte) 0x00; // [0][0]
                        area_setting[20] = (byte) 0x00; // [0][1]

                        area_setting[24] = (byte) 100; // [0][2]
                        area_setting[28] = (byte) 100; // [0][3]
                    }

                    if (connected) {
                        application.getCamera().sendIOCtrl(0, 262266, area_setting);
                    }
                }
            });

            rgoMotionSensitivity = (SegmentedRadioButtonGroup) findViewById(R.id.rgoMotionSensitivity);

            // The stored sensitivity, from 1 to 5 with a default of 5, selects child index
            // sensitivity - 1, so the default checks child 4.
            int mdSensitivity = application.getAlarmSettings().getInt("md_sensitivity", 5);

            RadioButton radio = (RadioButton) rgoMotionSensitivity.getChildAt(mdSensitivity - 1);
            rgoMotionSensitivity.check(radio.getId());

            // Attached after the initial check, so showing the stored value does not write it
            // back.
            rgoMotionSensitivity.setOnCheckedChangeListener(this);

            if (connected) {
                // First get the current motion detection settings.
                application.getCamera().sendIOCtrl(0, 262264,
                        AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
            }
        } else if (option.get("option").equals("Picture Quality")) {
            setContentView(R.layout.picture_quality_layout);

            rgoPictureQuality = (SegmentedRadioButtonGroup) findViewById(R.id.rgoPictureQuality);
            rgoPictureQuality.setOnCheckedChangeListener(this);

            if (connected) {
                // Get current video quality setting.
                application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
            }
        } else if (option.get("option").equals("Night Vision")) {
            setContentView(R.layout.night_vision_layout);

            rgoNightVisionMode = (SegmentedRadioButtonGroup) findViewById(R.id.rgoNightVisionMode);
            rgoNightVisionMode.setOnCheckedChangeListener(this);

            if (connected) {
                application.getCamera().sendIOCtrl(0, 262147, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
            }
        } else if (option.get("option").equals("LED Indicator")) {
            setContentView(R.layout.led_indicator_layout);

            Switch ledSwitch = (Switch) findViewById(R.id.btnLEDSwitch);

            // led_enable defaults to 1, so the switch shows on when nothing has been saved.
            if (application.getAlarmSettings().getInt("led_enable", 1) == 1) {
                ledSwitch.setChecked(true);
            } else {
                ledSwitch.setChecked(false);
            }

            ledSwitch.setOnClickListener(this);
        } else if (option.get("option").equals("Change Passcode")) {
            setContentView(R.layout.change_passcode_layout);

            TextView btnSavePasscode = (TextView) findViewById(R.id.btnSavePasscode);

            btnSavePasscode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText newPass, confirmPass;

                    newPass = (EditText) findViewById(R.id.txtNewPasscode);
                    confirmPass = (EditText) findViewById(R.id.txtConfirmPasscode);

                    String newPwd = newPass.getText().toString();
                    String confirmPwd = confirmPass.getText().toString();

                    // Both fields must be non-empty before the comparison runs. Without a camera
                    // object, nothing is sent and no message is shown.
                    if (newPwd.length() != 0 && confirmPwd.length() != 0) {
                        if (application.getCamera() != null) {
                            DeviceDataSource datasource = new DeviceDataSource(getApplicationContext());
                            datasource.open();

                            Device device = datasource.getDeviceByUID(application.getCamera().getUID(), application.signupPrefs.getInt("UserID", 0));
                            datasource.close();

                            // The request carries the stored password, decrypted, as the old one and
                            // the new one. The comparison ignores case.
                            if (!newPwd.equalsIgnoreCase(confirmPwd)) {
                                Toast.makeText(application.context, "New password does not match confirmation!", Toast.LENGTH_SHORT).show();
                            } else {
                                newPassword = newPwd;
                                byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(RestHandler.decryptPostData(device.getPassword()), newPwd);
                                application.getCamera().sendIOCtrl(0, 818, data);
                            }
                        }
                    } else {
                        Toast.makeText(activity, "New and Confirm are required!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (option.get("option").equals("Manage Subscription")) {
            setContentView(R.layout.manage_subscription_layout);
        } else if (option.get("option").equals("Add Camera")) {
            intent = new Intent(getApplicationContext(), AddCameraStep1Activity.class);
            intent.putExtra("PARENT", "settings");
        } else if (option.get("option").equals("WiFi Setup")) {
            intent = new Intent(getApplicationContext(), WifiListActivity.class);
        } else if (option.get("option").equals("Arming Delay")) {
            setContentView(R.layout.arming_delay_layout);

            SegmentedRadioButtonGroup rgoArmingDelay = (SegmentedRadioButtonGroup) findViewById(R.id.rgoArmingDelay);

            // The stored delay maps to buttons 0 to 3 as 1, 30, 60, or anything else. With nothing
            // saved it is 1, which selects the first button.
            if (application.getAlarmSettings().getInt("delay", 1) == 1) {
                rgoArmingDelay.check(R.id.btnArmingDelay0);
            } else if (application.getAlarmSettings().getInt("delay", 1) == 30) {
                rgoArmingDelay.check(R.id.btnArmingDelay1);
            } else if (application.getAlarmSettings().getInt("delay", 1) == 60) {
                rgoArmingDelay.check(R.id.btnArmingDelay2);
            } else {
                rgoArmingDelay.check(R.id.btnArmingDelay3);
            }

            rgoArmingDelay.setOnCheckedChangeListener(this);
        } else if (option.get("option").equals("Recording")) {
            intent = new Intent(getApplicationContext(), RecordingActivity.class);
        } else if (option.get("option").equals("Network Settings")) {
            intent = new Intent(getApplicationContext(), IPSettingsActivity.class);
        } else if (option.get("option").equals("Camera Details")) {
            intent = new Intent(getApplicationContext(), CameraDetailsActivity.class);
            intent.putExtra("PARENT", "settings");
        } else if (option.get("option").equals("Set Timezone")) {
            setContentView(R.layout.timezone_layout);

            btnDST = (Switch) findViewById(R.id.btnDST);
            btnDST.setChecked(application.getAlarmSettings().getBoolean("use_dst", true));

            TextView btnSave = (TextView) findViewById(R.id.btnSaveTZ);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    String timezoneID;
                    String timezoneName;

                    // The spinner holds display names, so the ID is found by comparing each
                    // available zone's display name in the default locale. The first match wins,
                    // and if none matches an empty ID is stored.
                    timezoneName = spnTimezone.getSelectedItem().toString();
                    String[] ids = TimeZone.getAvailableIDs();
                    TimeZone timezone;
                    timezoneID = "";

                    for (String tzID : ids) {
                        timezone = TimeZone.getTimeZone(tzID);
                        if (timezone.getDisplayName().equals(timezoneName)) {
                            timezoneID = tzID;
                            break;
                        }
                    }

                    // The timezone and the DST switch are saved locally whether or not a camera is
                    // connected. Both branches show the same confirmation.
                    application.getAlarmSettings().edit();

                    application.getAlarmSettings().putString("timezone", timezoneID);
                    boolean useDST = btnDST.isChecked();

                    application.getAlarmSettings().putBoolean("use_dst", useDST);

                    application.getAlarmSettings().commit();

                    if (connected) {
                        String NTP_SERVER_ADDRESS = "time.nist.gov";
                        byte[] ntpServer = NTP_SERVER_ADDRESS.getBytes();

                        // ==============================================
                        // Update the camera's timezone information.
                        // ==============================================
                        int offset = application.getTimezoneOffset() + 12;
                        // The 4-byte little-endian mode 1 fills bytes 0 to 3 of the request. The
                        // offset is the application's timezone offset plus 12, so for example -6
                        // becomes 6.
                        int mode = 1;
                        byte[] ntpMode = Packet.intToByteArray_Little(mode);

                        // Cameras whose type is 5 get one more, so the example offset of -6
                        // becomes 7 for them.
                        if (application.getCamera().getCameraType() == 5) {
                            offset += 1;
                        }

                        byte ntpOffset = (byte) offset;

                        // The 61-byte request holds the mode at bytes 0 to 3, the server name's
                        // bytes from byte 4, and the offset in the last byte, byte 60. The rest
                        // stays zero.
                        byte[] result = new byte[61];
                        System.arraycopy(ntpMode, 0, result, 0, ntpMode.length);
                        System.arraycopy(ntpServer, 0, result, 4, ntpServer.length);

                        result[60] = ntpOffset;

                        application.getCamera().sendIOCtrl(0, 262224, result);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, "Timezone information updated.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, "Timezone information updated.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });

            // The spinner lists six fixed display names, and the save handler resolves the chosen
            // name back to an ID.
            tzAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
            tzAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ArrayList<String> TZ1 = new ArrayList<String>();

            TZ1.add("Eastern Standard Time");
            TZ1.add("Central Standard Time");
            TZ1.add("Mountain Standard Time");
            TZ1.add("Pacific Standard Time");
            TZ1.add("Alaska Standard Time");
            TZ1.add("Hawaii-Aleutian Standard Time");

            tzAdapter.addAll(TZ1);

            spnTimezone = (Spinner) findViewById(R.id.spnTimezone);
            spnTimezone.setAdapter(tzAdapter);

            TimeZone timezone;
            // A saved ID is preferred, with America/Chicago used only if the key exists but the
            // read falls back. Without a saved ID, the device's default zone is used.
            if (application.getAlarmSettings().contains("timezone")) {
                timezone = TimeZone.getTimeZone(application.getAlarmSettings().getString("timezone", "America/Chicago"));
            } else {
                timezone = TimeZone.getDefault();
            }

            // The spinner is preselected only when that zone's display name is one of the six
            // listed. Otherwise it stays on its first entry.
            if (TZ1.contains(timezone.getDisplayName())) {
                spnTimezone.setSelection(TZ1.indexOf(timezone.getDisplayName()));
            }
        }

        // No intent means the content view was swapped to a sub-screen, which needs its own Back
        // and Close wiring. The branches that build an intent hand off to another activity and
        // finish this one.
        if (intent == null) {
            optionsVisible = true;

            // The sub-screen's back button is looked up again because the old reference belonged
            // to the replaced list layout.
            btnBackOptions = findViewById(R.id.btnBackOptions);
            if (btnBackOptions != null) {
                btnBackOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (parentName.equals("main")) {
                            Intent i = new Intent(getApplicationContext(), MainActivity.class);

                            if (application.getCamera() != null) {
                                application.getCamera().unregisterIOTCListener((IRegisterIOTCListener) activity);
                            }
                            startActivity(i);
                            finish();
                        } else {
                            optionsVisible = false;

                            setContentView(R.layout.activity_settings_options);
                            setupScreen();
                        }
                    }
                });
            }

            btnClose = findViewById(R.id.btnCloseOption);
            btnClose.setOnClickListener(this);
        } else {
            optionsVisible = false;
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each group's branch only adds values to the alarm settings or sends a request, and the
        // commit at the end saves all of them.
        application.getAlarmSettings().edit();

        if (group.getId() == R.id.rgoMotionSensitivity) {
            int sensitivity = 0;
            // The button maps straight to a level from 1 to 5. An unknown ID stores 0.
            switch (checkedId) {
                case R.id.btnMotionSensitivity1:
                    sensitivity = 1;
                    break;
                case R.id.btnMotionSensitivity2:
                    sensitivity = 2;
                    break;
                case R.id.btnMotionSensitivity3:
                    sensitivity = 3;
                    break;
                case R.id.btnMotionSensitivity4:
                    sensitivity = 4;
                    break;
                case R.id.btnMotionSensitivity5:
                    sensitivity = 5;
                    break;
                default:
                    break;
            }

            application.getAlarmSettings().putInt("md_sensitivity", sensitivity);
        } else if (group.getId() == R.id.rgoPictureQuality) {
            int quality = 0;
            // The buttons map in reverse to the camera level, the inverse of the handler's
            // mapping. For example, button 2 sends 4 and button 5 sends 1, while an unknown ID
            // sends 0.
            switch (checkedId) {
                case R.id.btnPictureQuality1:
                    quality = 5;
                    break;
                case R.id.btnPictureQuality2:
                    quality = 4;
                    break;
                case R.id.btnPictureQuality3:
                    quality = 3;
                    break;
                case R.id.btnPictureQuality4:
                    quality = 2;
                    break;
                case R.id.btnPictureQuality5:
                    quality = 1;
                    break;
                default:
                    break;
            }

            if (connected) {
                application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ,
                        AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte) quality));
            }
        } else if (group.getId() == R.id.rgoNightVisionMode) {
            // Only byte 1 of the last 262147 reply is changed; the first button writes 0 and the
            // second writes 1. The rest of the reply is sent back unchanged.
            if (videoDisplay != null) {
                switch (checkedId) {
                    case R.id.btnNightVisionMode1:
                        videoDisplay[1] = 0x00;
                        break;
                    case R.id.btnNightVisionMode2:
                        videoDisplay[1] = 0x01;
                        break;
                    default:
                        videoDisplay[1] = 0x00;
                        break;
                }

                if (connected) {
                    application.getCamera().sendIOCtrl(0, 262149, videoDisplay);
                }
            }
        } else if (group.getId() == R.id.rgoArmingDelay) {
            // The four buttons store 1, 30, 60 and 120, the values the arming delay screen reads
            // when it opens.
            if (checkedId == R.id.btnArmingDelay0) {
                application.getAlarmSettings().putInt("delay", 1);
            } else if (checkedId == R.id.btnArmingDelay1) {
                application.getAlarmSettings().putInt("delay", 30);
            } else if (checkedId == R.id.btnArmingDelay2) {
                application.getAlarmSettings().putInt("delay", 60);
            } else {
                application.getAlarmSettings().putInt("delay", 120);
            }
        }

        application.getAlarmSettings().commit();
    }

    @Override
    protected void onDestroy() {
        // Unregisters only when onCreate found a camera object, the same condition that set
        // connected.
        if (connected) {
            application.getCamera().unregisterIOTCListener(this);
        }

        super.onDestroy();
    }

    /**
     * These callbacks are required by the listener interface; this screen uses only IOCtrl
     * replies.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bitmap) {}

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) {}

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {}

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {}

    @Override
    public void receiveIOCtrlData(final Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Replies from any camera other than the application's current one are dropped. Each
        // accepted reply is passed to the handler with its type as msg.what.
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

    @Override
    public void onBackPressed() {
        // Back leads to the main activity when opened from there, and from a sub-screen it
        // rebuilds the option list. Otherwise it acts like a tap on the list's back button, which
        // goes to the settings activity.
        if (parentName.equals("main")) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);

            if (application.getCamera() != null) {
                application.getCamera().unregisterIOTCListener((IRegisterIOTCListener) activity);
            }
            startActivity(i);
            finish();
        } else if (optionsVisible) {
            optionsVisible = false;

            setContentView(R.layout.activity_settings_options);
            setupScreen();
        } else {
            View view = findViewById(R.id.btnBackOptions);
            this.onClick(view);
        }
    }
}
