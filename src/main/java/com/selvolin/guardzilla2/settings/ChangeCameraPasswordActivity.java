/*
 * Lets the user set a new camera password and keeps the local device record in step with it.
 * updatePasscode checks the two entries and, when the shared camera session is connected, sends
 * control message 818 built from the stored old password and the new one. receiveIOCtrlData
 * handles reply 819: it writes the encrypted new password to the database, passes the device to
 * RestHandler.addCameraDevice and opens MainActivity. When there is no connected session, a type 3
 * device is reconnected through reconnectForOutdoorCamera and receiveSessionInfo retries the
 * request; other devices get a dialog. The iocConnect watchdog thread, isConnecting and updating
 * are shared by the UI thread, the watchdog and the camera callbacks.
 */
package com.selvolin.guardzilla2.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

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
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

/**
 * Registers itself as the camera listener in onCreate so that session and control replies arrive
 * here. It unregisters on either back action and in onDestroy.
 */
public class ChangeCameraPasswordActivity extends BaseActivity implements IRegisterIOTCListener {

    /**
     * Anonymous listeners and runnables use this field because inside them this means the inner
     * object, not the activity.
     */
    private final ChangeCameraPasswordActivity activity = this;
    private ProgressDialog loading;
    private boolean fromMain = false;
    private Button btnSavePasscode;
    private Switch btnShowPassword;
    private EditText txtPassword, txtConfirm;
    private ImageView btnBack, btnNext;
    private TextView btnHelp;

    /**
     * Trimmed new password, kept between sending the request and handling reply 819. The reply
     * handler encrypts it for the database and sets it on the camera object.
     */
    private String newPassword;
    /**
     * device_uid is the key for every database lookup here, always paired with the UserID
     * preference, or 0 when that preference is missing.
     */
    private String device_uid, device_password;
    private boolean updating = false;
    /**
     * True only when a camera object existed in onCreate and this activity was registered on it;
     * onDestroy reads it to decide whether to unregister.
     */
    private boolean connected;

    /**
     * Written by the UI thread, the watchdog and the camera callbacks. It is set when a watchdog
     * starts or a reconnect is requested. It is cleared by reply 819, by session code 2, or just
     * before a new watchdog replaces the old one.
     */
    private boolean isConnecting = false;

    /**
     * The current watchdog. A new one is started only after the previous one has been told to stop
     * and joined, so at most one counts down at a time.
     */
    private Thread iocConnectThread = null;

    /**
     * Watchdog: polls isConnecting once a second for up to 60 checks. If reply 819 arrives after
     * 12 seconds, the loop ends on the next check, at about 13 seconds. Otherwise it ends after 60
     * seconds and closes whatever progress dialog is still up.
     */
    private Runnable iocConnect = new Runnable() {
        @Override
        public void run() {
            //wait for 60 seconds until we're done with this
            int count = 0;

            // Both limits end the wait: another thread clearing isConnecting, or count reaching
            // 60.
            while (isConnecting && count < 60) {
                try {
                    // An interrupt only cuts this sleep short; count still advances, so the
                    // 60-check limit holds.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                count++;
            }

            // Still waiting after 60 seconds, as when the camera never answers the password
            // request: the guard is cleared so Save can be tapped again.
            if (isConnecting) updating = false;

            //just in case the message is still displayed, close it!
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is closed on the UI thread and the field nulled, so the next
                    // dialog code does not dismiss it a second time.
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
        // Inflates the passcode layout into the shared template from BaseActivity; the help button
        // found below is part of that template.
        setupTemplateLayout(R.layout.v2_settings_change_passcode, "Change Camera Password", false, "help");

        //Determine where we came from
        if (getIntent().hasExtra("FROM_MAIN")) {
            fromMain = true;
        }

        // Back arrow and next arrow come from the template layout; the next arrow is hidden below
        // because this screen has no next step.
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnNext = (ImageView) findViewById(R.id.btnNext);

        btnHelp = (TextView) findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens help for this screen using the packageName and className fields inherited
                // from BaseActivity, then finishes this activity rather than leaving it behind the
                // help screen.
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
                return;
            }
        });

        btnNext.setVisibility(View.INVISIBLE);

        btnShowPassword = (Switch) findViewById(R.id.btnShowPassword);
        txtPassword = (EditText) findViewById(R.id.txtNewPasscode);
        txtConfirm = (EditText) findViewById(R.id.txtConfirmPasscode);

        // By default we set this to text instead of password
        txtPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        // Both fields start as plain visible text.
        txtConfirm.setInputType(InputType.TYPE_CLASS_TEXT);
        // The toggle runs before the change listener is attached, so it only flips the switch to
        // match the visible text; the input types set above stay as they are.
        btnShowPassword.toggle();

        // Checked shows the text; unchecked adds the password variation so characters are masked.
        // Both fields always change together.
        btnShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txtPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    txtConfirm.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    txtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    txtConfirm.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
            }
        });

        // Unregisters before leaving so this finishing activity stops getting camera callbacks,
        // then opens the other-settings screen.
        btnBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (application.getCamera() != null) {
                    application.getCamera().unregisterIOTCListener(activity);
                }
                Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
                startActivity(i);
                finish();
            }
        });

        // Retrieve the default device
        if (application.getCamera() != null) {
            // UID and password are read from the application's camera object, which other screens
            // share.
            device_uid = application.getCamera().getUID();
            device_password = application.getCamera().getPassword();
            // If the shared session is down, the device row is looked up by UID and user ID and a
            // connect is started. isConnecting is not set here, so a later session code 2 only
            // closes dialogs and does not retry a password change.
            if (!application.getCamera().isSessionConnected()) {
                DeviceDataSource datasource = new DeviceDataSource(this);
                datasource.open();
                Device device = datasource.getDeviceByUID(application.getCamera().getUID(),
                        application.signupPrefs.getInt("UserID", 0));
                datasource.close();
                application.connectCamera(device);
            }
            // Registered whether or not the session was already connected, so the reply to a later
            // request reaches receiveIOCtrlData.
            application.getCamera().registerIOTCListener(this);
            connected = true;
        } else {
            // Without a camera object the UID comes from the LAST_UID preference, and no listener
            // is registered, so connected stays false.
            device_uid = application.getAlarmSettings().getString("LAST_UID", "");
            connected = false;
        }

        btnSavePasscode = (Button) findViewById(R.id.btnSavePasscode);
        btnSavePasscode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap goes through updatePasscode, whose updating guard drops taps while a
                // request is pending.
                updatePasscode();
            }
        });

    }

    /**
     * The updating flag keeps repeated taps and the session callback from sending a second request
     * while one is pending. Every early exit clears it. After the request is sent it stays set
     * until receiveIOCtrlData handles the reply, or the watchdog gives up waiting for it.
     */
    private void updatePasscode() {

        // Validation
        if (updating == false) {
            updating = true;
        } else {
            return;
        }

        // Texts are compared untrimmed; only the new password is trimmed before sending. For
        // example, "abc " and "abc" do not match.
        String newPwd = txtPassword.getText().toString();
        String confirmPwd = txtConfirm.getText().toString();

        // Only emptiness is checked here; the match check happens on the connected path, after the
        // device row has been loaded.
        if (newPwd.length() == 0 || confirmPwd.length() == 0) {
            Toast.makeText(activity, "New and Confirm are required!", Toast.LENGTH_SHORT).show();
            updating = false;
            return;
        }

        Guardzilla.appendLog("Checking for if the camera object is set.", activity.getClass().getSimpleName());
        if (application.getCamera() != null) {

            // Update the password on the camera, since that is first and
            // foremost
            Guardzilla.appendLog("Checking for if the camera object is connected.",
                    activity.getClass().getSimpleName());
            // Only a connected session can carry the request. Otherwise the code below reconnects
            // or warns, and the retry comes from receiveSessionInfo.
            if (application.getCamera().isSessionConnected()) {

                Guardzilla.appendLog("Retrieving the camera information from the local database.",
                        activity.getClass().getSimpleName());
                // The stored row supplies the old password that the camera request needs. It is
                // stored encrypted and is decrypted when the message is built.
                DeviceDataSource datasource = new DeviceDataSource(getApplicationContext());
                datasource.open();
                Device device = datasource.getDeviceByUID(device_uid, application.signupPrefs.getInt("UserID", 0));
                datasource.close();

                // If the confirm password does not match the new password we
                // show the error
                if (!newPwd.equals(confirmPwd)) {
                    // Posted to the UI thread because this method can also run from a camera
                    // callback thread through receiveSessionInfo.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(application.context, "New password does not match confirmation!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    updating = false;

                    return;
                } else {
                    // Replaces any open dialog with a non-cancelable one; the user can only leave
                    // it through the reply, the session callback or the watchdog.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (loading != null) {
                                loading.dismiss();
                                loading = null;
                            }

                            loading = new ProgressDialog(activity);
                            loading.setTitle("Updating Password...");
                            loading.setMessage("Please wait.");
                            loading.setCancelable(false);
                            loading.setIndeterminate(true);
                            loading.show();
                        }
                    });

                    // The watchdog closes the dialog if the camera never answers; the reply
                    // ends it.
                    if (iocConnectThread != null) {
                        // Clearing the flag makes the running watchdog leave its loop within a
                        // second; join blocks the caller until then, which can take up to about a
                        // second.
                        isConnecting = false;
                        try {
                            iocConnectThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Set before the thread starts so the new watchdog's loop does not exit at
                    // once.
                    isConnecting = true;
                    iocConnectThread = new Thread(iocConnect);
                    iocConnectThread.start();

                    Guardzilla.appendLog("Sending the command to update the camera password.",
                            activity.getClass().getSimpleName());
                    // The trimmed value is what gets sent, stored and set on the camera, so
                    // surrounding spaces are dropped from all three.
                    newPassword = newPwd.trim();
                    // Sent on channel 0 as type 818; the payload pairs the decrypted stored
                    // password with the new one. The camera answers with type 819, handled in
                    // receiveIOCtrlData.
                    application.getCamera().sendIOCtrl(0, 818,
                            AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(RestHandler.decryptPostData(device.getPassword()), newPassword));
                }

            } else {
                // Cleared before reconnecting so the retry from receiveSessionInfo is not rejected
                // as a duplicate; isConnecting marks that retry as asked for. Type 3 devices
                // reconnect automatically; other types only get a dialog.
                updating = false;
                isConnecting = true;
                DeviceDataSource datasource = new DeviceDataSource(activity);
                datasource.open();
                Device currentDevice = datasource.getDeviceByUID(device_uid,
                        application.signupPrefs.getInt("UserID", 0));
                datasource.close();
                // The device type comes from the local row, not the camera object; a missing row
                // falls through to the dialog.
                if (currentDevice != null && currentDevice.getType() == 3) {
                    reconnectForOutdoorCamera();
                } else {
                    // Non-type-3 devices are not reconnected here; the dialog only informs, and
                    // isConnecting stays set until a session code 2 or another watchdog clears it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            alertDialog.setTitle(getText(R.string.camera_not_connected))
                                    .setMessage(getText(R.string.camera_not_connected_msg2)).setCancelable(true)
                                    .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    });
                }
            }

        } else {
            // No camera object at all: the guard is cleared and isConnecting is left as it was, so
            // a retry after reconnecting happens only if an earlier step had set it.
            updating = false;
            DeviceDataSource datasource = new DeviceDataSource(activity);
            datasource.open();
            Device currentDevice = datasource.getDeviceByUID(device_uid, application.signupPrefs.getInt("UserID", 0));
            datasource.close();
            // Same type check as the disconnected branch, so type 3 devices are reconnected
            // whether or not a camera object exists.
            if (currentDevice != null && currentDevice.getType() == 3) {
                reconnectForOutdoorCamera();
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle(getText(R.string.camera_not_connected))
                                .setMessage(getText(R.string.camera_not_connected_msg2)).setCancelable(true)
                                .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });
            }
        }
    }

    /**
     * Starts a fresh connection to the device row for device_uid. With an existing camera object
     * it acts only when the object's type is 3 and its session state is 3, 0, 8 or 10; for any
     * other state nothing happens and isConnecting keeps whatever value updatePasscode left.
     * Without a camera object it connects at once. Both paths show a connecting dialog, restart
     * the watchdog and pass the row to connectCamera and RestHandler.addCameraDevice.
     */
    private void reconnectForOutdoorCamera() {
        if (application.getCamera() != null) {
            int sessionState = application.getCamera().getSessionState();
            if (application.getCamera().getCameraType() == 3 && (sessionState == 3 || sessionState == 0 || sessionState == 8
                    || sessionState == 10)) {
                // Order used here: disconnect the session, then uninit and init MyCamera, and only
                // then connect the row again below.
                application.disconnectCamera();
                MyCamera.uninit();
                MyCamera.init(); // re-init is needed
                DeviceDataSource datasource = new DeviceDataSource(this);
                datasource.open();
                Guardzilla.appendLog("locating the default camera information!");
                Device camera = datasource.getDeviceByUID(device_uid, application.signupPrefs.getInt("UserID", 0));
                datasource.close();
                // A missing row means no connect is tried; the case is only logged and reported.
                if (camera != null) {
                    final String camera_name = camera.getName();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loading != null) {
                                loading.dismiss();
                                loading = null;
                            }

                            loading = new ProgressDialog(activity);
                            loading.setTitle("Connecting to " + camera_name + ", please wait...");
                            loading.setMessage(getText(R.string.please_wait));
                            loading.setCancelable(false);
                            loading.setIndeterminate(true);
                            loading.show();
                        }
                    });

                    // Stops and joins any running watchdog before starting the one for this
                    // connect, and nulls the reference once it has finished.
                    if (iocConnectThread != null) {
                        isConnecting = false;
                        try {
                            iocConnectThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        iocConnectThread = null;
                    }

                    // Besides arming the watchdog, this flag tells receiveSessionInfo that result
                    // code 2 should retry updatePasscode.
                    isConnecting = true;
                    iocConnectThread = new Thread(iocConnect);
                    iocConnectThread.start();

                    // This activity is passed to the connect call, so its session callbacks drive
                    // the retry.
                    application.connectCamera(camera, this);
                    RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), camera,
                            application.getTimezoneOffset());
                    Guardzilla.appendLog("updated the server configuration for the default camera!");
                } else {
                    Guardzilla.appendLog(
                            String.format("The camera [%s] was not located in the local database", device_uid),
                            activity.getClass().getSimpleName());
                    // The report gets the current session mode, or -1 when there is no camera
                    // object.
                    int mode = -1;
                    if (application.getCamera() != null) {
                        mode = application.getCamera().getSessionMode();
                    }
                    application.addReportLog("Camera Not Found", device_uid, mode);
                }
            }
        } else {
            DeviceDataSource datasource = new DeviceDataSource(this);
            datasource.open();
            Guardzilla.appendLog("locating the default camera information!");
            // Same sequence as the branch above, minus the type and state check and the MyCamera
            // re-init.
            final Device camera = datasource.getDeviceByUID(device_uid, application.signupPrefs.getInt("UserID", 0));
            datasource.close();
            if (camera != null) {
                final String camera_name = camera.getName();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loading != null) {
                            loading.dismiss();
                            loading = null;
                        }

                        loading = new ProgressDialog(activity);
                        loading.setTitle("Connecting to " + camera_name + ", please wait...");
                        loading.setMessage(getText(R.string.please_wait));
                        loading.setCancelable(false);
                        loading.setIndeterminate(true);
                        loading.show();
                    }
                });
                if (iocConnectThread != null) {
                    isConnecting = false;
                    try {
                        iocConnectThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    iocConnectThread = null;
                }

                isConnecting = true;
                iocConnectThread = new Thread(iocConnect);
                iocConnectThread.start();

                // Starts the connect with this activity passed in; the result comes back through
                // receiveSessionInfo.
                application.connectCamera(camera, this);
                RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), camera,
                        application.getTimezoneOffset());
                Guardzilla.appendLog("updated the server configuration for the default camera!");
            } else {
                Guardzilla.appendLog(String.format("The camera [%s] was not located in the local database", device_uid),
                        activity.getClass().getSimpleName());
                // With no camera object on this branch, the mode reported stays -1 unless one has
                // been set since the check above.
                int mode = -1;
                if (application.getCamera() != null) {
                    mode = application.getCamera().getSessionMode();
                }
                application.addReportLog("Camera Not Found", device_uid, mode);
            }
        }
    }

    //Fix for the hardware default back button
    @Override
    public void onBackPressed() {
        // Same steps as the on-screen back arrow, so both ways out unregister and open the
        // other-settings screen.
        if (application.getCamera() != null) {
            application.getCamera().unregisterIOTCListener(activity);
        }
        Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
        startActivity(i);
        finish();

        return;
    }

    @Override
    public void onPause() {
        // The background check runs on a separate thread after a 500 ms sleep, so onPause itself
        // returns at once.
        super.onPause();
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                    }
                    // When the app as a whole has gone to the background, the shared camera is
                    // disconnected and uninitialised, but not while an arm or disarm is running.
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
            Guardzilla.appendLog(e.getMessage(), this.getClass().getSimpleName());

        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters only if onCreate registered; a camera object created later was never given
        // this listener.
        if (connected) {
            if (application.getCamera() != null) {
                application.getCamera().unregisterIOTCListener(this);
            }
        }
        super.onDestroy();
    }

    /**
     * Video frames are not used on this screen; the empty body only meets the listener interface.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
    }

    /**
     * Frame statistics are ignored here.
     */
    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
            int frameCount, int incompleteFrameCount, int receivedFrameRate) {
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        // Only result code 2 is acted on. It ends the watchdog wait, retries the password change
        // when this screen started the reconnect, and closes the connecting dialog.
        switch (resultCode) {
            case 2: {
                // isConnecting is also true while a password request is waiting for its reply. In
                // that case updatePasscode returns at once because updating is still set, and
                // clearing the flag ends the watchdog early.
                if (isConnecting) {
                    isConnecting = false;

                    // Runs on the callback thread; updatePasscode posts its UI work with
                    // runOnUiThread.
                    updatePasscode();
                }

                //stops the 'connecting' notification off the screen and un-blocks the interface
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
            }
        }
    }

    /**
     * Channel events are ignored here.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, final int avIOCtrlMsgType, byte[] responseBytes) {

        // Only replies from the application's current camera object are handled; the check
        // compares object references.
        if (application.getCamera() == camera) {
            switch (avIOCtrlMsgType) {
                // response to the set password request
                case 819: {

                    Guardzilla.appendLog("Got the response from the camera from setting the password.",
                            activity.getClass().getSimpleName());
                    // Clearing the flag lets the watchdog finish within a second now that the
                    // reply has arrived.
                    isConnecting = false;

                    // Evaluate the response and update both the camera and the local database if successful
                    if (responseBytes[0] == 0) {

                        // Response was positive, update the local database
                        Guardzilla.appendLog("The password on the camera was updated successfully.",
                                activity.getClass().getSimpleName());
                        // The database is opened before either branch and closed once, after both,
                        // at the step that clears updating.
                        DeviceDataSource datasource = new DeviceDataSource(getApplicationContext());
                        datasource.open();

                        Guardzilla.appendLog("The password on the camera was updated successfully.",
                                activity.getClass().getSimpleName());

                        // The row is found by the camera object's UID rather than device_uid, so
                        // it matches the camera that sent the reply.
                        Device device = datasource.getDeviceByUID(application.getCamera().getUID(),
                                application.signupPrefs.getInt("UserID", 0));

                        if (device == null) {
                            Guardzilla.appendLog("The camera could not be located in the local database!",
                                    activity.getClass().getSimpleName());
                        } else {
                            Guardzilla.appendLog("Updating the password in the local database.",
                                    activity.getClass().getSimpleName());
                            // Stored as Base64 of the encrypted password, the stored form that
                            // updatePasscode passes to decryptPostData as the old password next
                            // time.
                            device.setPassword(Base64.encodeToString(RestHandler.encryptPostData(newPassword), Base64.DEFAULT));
                            // updateDevice returning 0 means no row was changed; the error dialog
                            // shows, yet the flow still goes on to MainActivity below.
                            if (datasource.updateDevice(device) == 0) {
                                //Something went wrong...
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                        alertDialog.setTitle(getText(R.string.error))
                                                .setMessage(getText(R.string.error_password_update_msg)).setCancelable(true)
                                                .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                    }
                                });
                            } else {
                                if (loading != null) {
                                    loading.dismiss();
                                }
                                // Only after a row was changed is the updated device passed to the
                                // server call and the success toast shown.
                                RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), device,
                                        application.getTimezoneOffset());
                                Guardzilla.appendLog("Updated the password!",
                                        activity.getClass().getSimpleName());

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast confirmation = Toast.makeText(activity,
                                                getText(R.string.password_updated),
                                                Toast.LENGTH_LONG);
                                        confirmation.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
                                        confirmation.show();
                                    }
                                });

                                // The in-memory camera object gets the new password too, so it
                                // matches the database row.
                                application.getCamera().setPassword(newPassword);

                            }
                        }
                        datasource.close();
                        // Guard cleared on the success path whatever the database result was,
                        // including a missing row, and the screen is then replaced by
                        // MainActivity.
                        updating = false;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(activity.getApplicationContext(), MainActivity.class);
                                startActivity(i);
                                finish();
                            }
                        });

                    } else {
                        // A nonzero first byte counts as failure: the guard is cleared so Save
                        // works again, and the user stays on this screen.
                        updating = false;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loading != null && loading.isShowing()) {
                                    loading.dismiss();
                                }
                                Toast confirmation = Toast.makeText(activity,
                                        "Password update failed!", Toast.LENGTH_LONG);
                                confirmation.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
                                confirmation.show();
                            }
                        });
                    }

                }
                break;
            }
        }
    }
}
