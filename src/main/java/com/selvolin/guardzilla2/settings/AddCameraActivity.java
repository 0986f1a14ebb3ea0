/*
 * Lets the user confirm a camera's UID, name and password, then saves the camera both locally and
 * to the server. onCreate picks one of three modes from the launching intent: editing (DEVICE
 * extra), adding a camera found on the LAN (LANDEVICE extra), or, with neither extra, passing
 * straight on to LanSearchActivity. The PARENT extra is kept in parentActivityName and decides
 * where back, close and a successful save lead, with the settings screen as the default. Saving
 * checks the input, re-initialises the camera, writes the device row, registers the device through
 * RestHandler and then navigates away.
 */
package com.selvolin.guardzilla2.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.utilities.MyCamera;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;

public class AddCameraActivity extends BaseActivity implements View.OnClickListener {
    private final String NTP_SERVER_ADDRESS = "time.nist.gov";

    private DeviceDataSource datasource;

    private String parentActivityName;

    private EditText txtName;
    private TextView txtPass;
    private TextView lblStatus;
    private TextView btnClose;

    private View btnHelp;
    private View btnBack;
    private View btnSave;
    private View btnNext;

    private TextView lblUID;
    /**
     * Only redirectActivity reads this, to choose WifiListActivity. The save path sets it to false
     * just before redirecting, so a successful save returns to the parent screen.
     */
    private boolean doWifiSetup = false;
    private Device device;

    /**
     * True only when launched with the LANDEVICE extra. Editing and a plain launch leave it false.
     */
    private boolean addCameraMode = false;
    /**
     * Kept so the anonymous Runnable in onPause can refer to this activity, since inside the
     * Runnable "this" means the Runnable.
     */
    private final AddCameraActivity activity = this;
    private final String SETTINGS_ACTIVITY = "settings";
    private final String MAIN_ACTIVITY = "main";
    private final String DEVICE_LIST_ACTIVITY = "device_list";

    /**
     * Receives the scanner result started by btnAddCameraScan in onClick. parseActivityResult
     * returns null for request codes that are not the scanner's, so other results leave the UID
     * label unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            lblUID.setText(scanResult.getContents());
        }
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = "Device Information";
        setupTemplateLayout(R.layout.v2_add_camera, title, false, "help");

        btnNext = findViewById(R.id.btnNext);
        // Next is hidden on this screen; saving goes through btnSave instead.
        btnNext.setVisibility(View.INVISIBLE);
        btnBack = findViewById(R.id.btnBack);

        lblStatus = new TextView(this);
        btnClose = new TextView(this);


        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Go to the help activity
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                // Passes the package and class names held by BaseActivity to HelpActivity. This
                // screen then finishes, so it is not left underneath the help page.
                i.putExtra("package", AddCameraActivity.super.packageName);
                i.putExtra("class", AddCameraActivity.super.className);
                startActivity(i);
                finish();
            }
        });


        txtName = (EditText) findViewById(R.id.txtAddCameraName);
        lblUID = (TextView) findViewById(R.id.lblCameraUID);
        txtPass = (TextView) findViewById(R.id.txtAddCameraPass);
        btnSave = findViewById(R.id.btnAddCameraSave);

        // The password cannot be edited here. The value shown is the decrypted PASS extra, and
        // that same text is encrypted again on save.
        this.txtPass.setEnabled(false);
        this.btnBack.setOnClickListener(this);
        this.btnSave.setOnClickListener(this);
        this.btnClose.setOnClickListener(this);

        //keep track of who called us
        if (getIntent().hasExtra("PARENT")) {
            parentActivityName = getIntent().getExtras().getString("PARENT");

        } else {
            parentActivityName = SETTINGS_ACTIVITY;
        }

        // Edit mode: the fields are filled from the UID, NAME and PASS extras. PASS must be
        // present, or length() throws a NullPointerException.
        if (getIntent().hasExtra("DEVICE")) {
            //-----------------PROCESS EDIT EXISTING CAMERA---------------
            addCameraMode = false;
            lblStatus.setText(getText(R.string.edit_camera));
            lblUID.setText(getIntent().getExtras().getString("UID"));
            txtName.setText(getIntent().getExtras().getString("NAME"));
            String pass = getIntent().getExtras().getString("PASS");

            // An empty password is shown as empty and skips decryption. A stored password is
            // decrypted for display.
            if (pass.length() != 0) {
                pass = RestHandler.decryptPostData(pass);
            }
            txtPass.setText(pass);
            //-----------------PROCESS ADD NEW CAMERA---------------------
        } else if (getIntent().hasExtra("LANDEVICE")) {
            addCameraMode = true;
            lblStatus.setText(getText(R.string.add_camera));
            lblUID.setText(getIntent().getExtras().getString("UID"));
            txtName.setText(getIntent().getExtras().getString("NAME"));
            String pass = getIntent().getExtras().getString("PASS");

            if (pass.length() != 0) {
                pass = RestHandler.decryptPostData(pass);
            }
            txtPass.setText(pass);
            //-----------------PROCESS NORMAL LAUNCH---------------------
        } else {
            addCameraMode = false;
            txtPass.setText("");
            // FIND CAMERA THEN REDIRECT BACK
            Intent intent = new Intent(getApplicationContext(),
                    LanSearchActivity.class);
            intent.putExtra("PARENT", parentActivityName);
            startActivity(intent);
            finish();
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The background check runs on its own thread, so onPause returns at once while the
            // check waits 500 ms.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                    }
                    // check if this application send to background
                    if (application.isApplicationSentToBackground(activity)) {
                        application.wentToBackground = true;
                        if (!application.isArmDisarmRunning()) {
                            application.disconnectCamera();
                            application.uninitCamera();
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
        }

    }


    /**
     * Each button case either builds an intent, which is started at the end (finishing this
     * screen), or handles navigation itself. Save leaves intent null on every path.
     */
    public void onClick(View view) {

        Intent intent = null;
        // These locals hide the fields of the same names. The extra "device_list_add" is
        // recognised here but not in redirectActivity.
        String MAIN_ACTIVITY = "main";
        String SETTINGS_ACTIVITY = "settings";
        String DEVICE_LIST_ACTIVITY = "device_list";
        String DEVICE_LIST_ADD_ACTIVITY = "device_list_add";


        switch (view.getId()) {
            case R.id.btnAddCameraSearch:
                intent = new Intent(getApplicationContext(), LanSearchActivity.class);
                intent.putExtra("PARENT", parentActivityName);
                break;

            case R.id.btnBack:
            case R.id.btnBackAddCamera:
                // Back returns to the parent screen: settings, main, or the device list for either
                // device-list value. Any other value goes to MainActivity.
                if (parentActivityName.equals(SETTINGS_ACTIVITY)) {
                    intent = new Intent(getApplicationContext(),
                            OtherSettingsActivity.class);
                } else if (parentActivityName.equals(MAIN_ACTIVITY)) {
                    intent = new Intent(getApplicationContext(),
                            MainActivity.class);
                } else if (parentActivityName.equals(DEVICE_LIST_ACTIVITY) ||
                        parentActivityName.equals(DEVICE_LIST_ADD_ACTIVITY)) {
                    intent = new Intent(getApplicationContext(),
                            DeviceListActivity.class);
                } else {
                    intent = new Intent(getApplicationContext(),
                            MainActivity.class);
                }
                break;
            case R.id.btnAddCameraScan:
                (new IntentIntegrator(this)).initiateScan();
                break;
            case R.id.btnCloseAddCamera:
                // Close uses the same parent routing as Back.
                if (parentActivityName.equals(SETTINGS_ACTIVITY)) {
                    intent = new Intent(getApplicationContext(),
                            OtherSettingsActivity.class);
                } else if (parentActivityName.equals(MAIN_ACTIVITY)) {
                    intent = new Intent(getApplicationContext(),
                            MainActivity.class);
                } else if (parentActivityName.equals(DEVICE_LIST_ACTIVITY) ||
                        parentActivityName.equals(DEVICE_LIST_ADD_ACTIVITY)) {
                    intent = new Intent(getApplicationContext(),
                            DeviceListActivity.class);
                } else {
                    intent = new Intent(getApplicationContext(),
                            MainActivity.class);
                }
                break;
            case R.id.btnAddCameraSave:
                // A data source is opened for each save and closed after the if/else chain below,
                // whichever branch ran.
                datasource = new DeviceDataSource(this);
                datasource.open();
                device = null;


                //SAVE the device to the sqlite DB
                String uid = lblUID.getText().toString();
                String name = txtName.getText().toString();
                String pass = txtPass.getText().toString();
                // The UID must be exactly 20 characters long, so a 19- or 21-character value is
                // rejected before anything is written. The name is checked only after the UID
                // passes.
                if (uid.length() != 20) {
                    Toast.makeText(this, "Camera UID must be 20 characters!", Toast.LENGTH_SHORT).show();
                } else if (name.length() == 0) {
                    Toast.makeText(this, "Camera Name cannot be blank!", Toast.LENGTH_SHORT).show();
                } else {
                    Guardzilla.appendLog("Preparing to update the local password for camera: " + uid, activity.getClass().getSimpleName());
                    // The camera object is re-initialised before the device row is written.
                    this.application.uninitCamera();
                    this.application.initCamera();

                    // The password is stored as Base64 text of the encrypted bytes. The user id
                    // comes from signupPrefs and falls back to 0 when missing.
                    device = datasource.createDevice(uid, name, Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT), //PASS
                            1, this.application.signupPrefs.getInt("UserID", 0), 0, "", "");
                    if (device == null) {
                        Guardzilla.appendLog("The camera object could not be created/updated: " + uid, activity.getClass().getSimpleName());
                        Toast.makeText(this, "Error adding the Camera!", Toast.LENGTH_SHORT).show();
                    } else {
                        // The same UID, name and encoded password are set on the returned device
                        // and written again with updateDevice. A return of 0 is treated as a
                        // failed save.
                        device.setUID(uid);
                        device.setName(name);
                        device.setPassword(Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));
                        int results = datasource.updateDevice(device);

                        if (results == 0) {
                            Toast.makeText(activity, "The Camera details could not be saved!", Toast.LENGTH_SHORT).show();
                            Guardzilla.appendLog("Create/Update of the camera object failed! " + uid, activity.getClass().getSimpleName());
                        } else {
                            Guardzilla.appendLog("Created/updated the camera object: " + uid, activity.getClass().getSimpleName());
                            Guardzilla.appendLog("Connecting the camera object: " + uid, activity.getClass().getSimpleName());
                            // Only after the local update succeeds is the device sent to the
                            // server, together with the user id and the current time-zone offset.
                            RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), device, application.getTimezoneOffset());

                            Guardzilla.appendLog("updated the server configuration for the camera!");


                            Toast.makeText(this, "Camera updated!", Toast.LENGTH_SHORT).show();
                            doWifiSetup = false;
                            // redirectActivity starts the next screen and finishes this one;
                            // intent stays null, so the block at the end of onClick does not start
                            // a second activity.
                            redirectActivity(true);
                        }
                    }
                }


                // Closing here covers every save outcome: bad input, a failed create, a failed
                // update or success.
                datasource.close();
                break;
            default:
                break;
        }

        // Reached with a non-null intent only for search, back and close.
        if (intent != null) {
            startActivity(intent);
            finish();
        }

    }

    /**
     * Chooses the screen shown after a successful save. showPrompt allows at most one detour
     * through the default-password check.
     */
    private void redirectActivity(boolean showPrompt) {


        final String MAIN_ACTIVITY = "main";
        final String SETTINGS_ACTIVITY = "settings";
        final String DEVICE_LIST_ACTIVITY = "device_list";

        Intent intent = null;

        // A password equal to "admin" in any letter case sets show_password_msg in signupPrefs and
        // commits it. The method then calls itself with showPrompt false, so that second call
        // falls through to the navigation branches below.
        if (txtPass.getText().toString().equalsIgnoreCase("admin") && showPrompt) {
            SharedPreferences.Editor edit = application.signupPrefs.edit();
            edit.putBoolean("show_password_msg", true);
            edit.commit();
            redirectActivity(false);
        } else if (doWifiSetup) {
            intent = new Intent(getApplicationContext(), WifiListActivity.class);
        } else {
            // Switches on the parent name. "device_list_add" is not a case here, so after a save
            // it goes to MainActivity, while Back sends it to DeviceListActivity.
            switch (this.parentActivityName) {
                case MAIN_ACTIVITY:
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    break;
                case DEVICE_LIST_ACTIVITY:
                    intent = new Intent(getApplicationContext(), DeviceListActivity.class);
                    break;
                case SETTINGS_ACTIVITY:
                    intent = new Intent(getApplicationContext(), OtherSettingsActivity.class);
                    break;
                default:
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    break;
            }
        }
        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }

    private void configureCamera() {
        // Send the NTP server and time zone offset information.
        byte[] ntpServer = NTP_SERVER_ADDRESS.getBytes();
        int offset = 1 * (application.getTimezoneOffset() + 12);
        byte[] ntpMode = Packet.intToByteArray_Little(1);
        byte[] ntpOffset = new byte[]{(byte) offset};
        byte[] result = new byte[61];

        System.arraycopy(ntpMode, 0, result, 0, ntpMode.length);
        System.arraycopy(ntpServer, 0, result, 4, ntpServer.length);
        System.arraycopy(ntpOffset, 0, result, 60, 1); // [60] = Time Zone
        application.getCamera().sendIOCtrl(0, 262224, result);
        Guardzilla.appendLog("Setting the NTP server information");

        // Set the device name.
        result = new byte[28];
        String camName = application.getCamera().getName();
        if (camName.length() > 24) // the name is limited to 24 characters
        {
            camName = camName.substring(0, 24);
        }
        while (camName.getBytes().length > 28) // and its bytes to the 28-byte buffer
        {
            camName = camName.substring(0, camName.length() - 1);
        }

        byte[] camNameBytes = camName.getBytes();
        System.arraycopy(camNameBytes, 0, result, 0, camNameBytes.length);
        application.getCamera().sendIOCtrl(0, 262167, result);
        Guardzilla.appendLog("Setting the device name information");

        // Set the camera encoding quality to medium
        application.getCamera().sendIOCtrl(0,
                AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ,
                AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte) 0x03));
        Guardzilla.appendLog("Setting the default picture quality to Medium");

    }


    /**
     * Routes the hardware back key through the same parent-based navigation as the on-screen Back
     * button.
     */
    @Override
    public void onBackPressed() {
        onClick(btnBack);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private void quit() {
        finish();
        application.disconnectCamera();
        System.out.println("kill process");
        MyCamera.uninit();
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

}
