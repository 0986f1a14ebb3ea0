/*
 * Second step of adding a camera: it searches the local network for cameras, lets the user pick or
 * confirm a camera ID, saves it under a name and passcode, then connects and waits for the
 * camera's channel result. `onCreate` starts `runSearch`, which fills `devices` on a worker thread
 * and then runs `lanSearch` to update the UI. The Next handler writes the device record and
 * preferences and calls `connectCamera` with this activity as the listener. `receiveChannelInfo`
 * then advances, shows an error, or removes the record. The `mode` extra ("new" or otherwise)
 * decides whether the passcode is fixed, whether permissions are checked and which screen follows.
 */
package com.selvolin.guardzilla2.addcamera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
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
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCameraStep2Activity extends BaseActivity implements IRegisterIOTCListener {

    private EditText txtDeviceName;
    private EditText txtDevicePasscode;
    private View btnNext;
    private View btnBack;
    private TextView lblDeviceUID;
    /**
     * UID saved by an earlier pass through this screen under "add_camera_uid", or "" if there is
     * none. It is passed to the search and used to drop a stale record when the user picks a
     * different camera.
     */
    private String lastAddedUID;
    private ProgressDialog loading;
    /**
     * Lets the anonymous listeners and runnables below reach this activity as a context and
     * callback target.
     */
    private final AddCameraStep2Activity activity = this;
    private String parentActivityName;
    private String mode;
    private DeviceDataSource datasource;
    private Device device;
    private String sourceActivityName;
    private TextView btnHelp;
    /**
     * Written by the search worker thread in `runSearch`, then read on the UI thread by
     * `lanSearch` after the search returns.
     */
    private List<LanDevice> devices = null;
    /**
     * Counts empty searches that were retried. It is never reset while this activity lives, so at
     * most three retries follow the first search.
     */
    private int searchRetry = 0;
    /**
     * Set by the Next handler and read in `receiveChannelInfo`. It is true only when `mode` is not
     * "new", and it selects the server permission check before moving on.
     */
    private boolean checkpermissions = false;

    /**
     * Does the same as the Back button: it returns to the step 1 screen recorded in
     * `sourceActivityName`, carrying PARENT and MODE, and finishes this one.
     */
    @Override
    public void onBackPressed() {

        Intent i;
        // Only the exact value "Step1a" goes back to step 1A. Any other source, including one from
        // another caller, goes to step 1B.
        if (sourceActivityName.equals("Step1a"))
            i = new Intent(this.getApplicationContext(), AddCameraStep1AActivity.class);
        else
            i = new Intent(this.getApplicationContext(), AddCameraStep1BActivity.class);

        i.putExtra("PARENT", parentActivityName);
        i.putExtra("MODE", mode);
        startActivity(i);

        finish();
    }

    /**
     * Show a progress spinner and search the LAN for cameras.
     */
    private void runSearch() {

        // The dialog is built on the UI thread because `runSearch` is also called again from
        // `lanSearch`. Each call makes a new dialog and overwrites the `loading` field.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                loading =  new ProgressDialog(activity);
                loading.setTitle("Searching For Cameras...");
                loading.setMessage("Please wait.");
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();
            }
        });

        // The blocking camera search runs off the UI thread. When it returns, `lanSearch` is
        // started on a further thread, which posts its work back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Replaces the whole result list on each search. `lastAddedUID` is handed to the
                // search together with the flag `true`.
                devices = application.cameraSearch(true, lastAddedUID);
                (new Thread(lanSearch)).start();
            }
        }).start();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Dismissing here keeps an open progress dialog from outliving the destroyed activity's
        // window.
        if(loading != null)
        {
            loading.dismiss();
            loading = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout and title come from the shared template set up by `BaseActivity`.
        setupTemplateLayout(R.layout.v2_add_camera_step2, "Name Your Guardzilla", false, "help");
        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        lastAddedUID = application.signupPrefs.getString("add_camera_uid", "");

        txtDeviceName = (EditText) findViewById(R.id.txtDeviceName);
        txtDevicePasscode = (EditText) findViewById(R.id.txtDevicePasscode);
        lblDeviceUID = (TextView) findViewById(R.id.lblDeviceUID);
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
        // The help link is wired up but hidden, so it cannot be tapped as the screen stands.
        btnHelp.setVisibility(View.INVISIBLE);

        // Extras that are missing fall back to PARENT "settings", SOURCE "Step1a" and MODE "new".
        // These values drive navigation for the rest of the screen.
        if(getIntent().hasExtra("PARENT"))
            parentActivityName = getIntent().getExtras().getString("PARENT");
        else
            parentActivityName = "settings";

        if(getIntent().hasExtra("SOURCE"))
            sourceActivityName = getIntent().getExtras().getString("SOURCE");
        else
            sourceActivityName = "Step1a";

        if(getIntent().hasExtra("MODE"))
            mode = getIntent().getExtras().getString("MODE");
        else
            mode = "new";

        // Records that the flow reached Step2, with its parent, source and mode, under the
        // add_camera_* keys.
        application.getAlarmSettings().edit();
        application.getAlarmSettings().putString("add_camera_step", "Step2");
        application.getAlarmSettings().putString("add_camera_parent", parentActivityName);
        application.getAlarmSettings().putString("add_camera_source", sourceActivityName);
        application.getAlarmSettings().putString("add_camera_mode", mode);
        application.getAlarmSettings().commit();

        // In "new" mode the passcode is fixed to "admin" and hidden, so only the name must be
        // typed. In any other mode the field starts empty and the user has to enter it.
        if(mode.equals("new")) {
            txtDevicePasscode.setText("admin");
            txtDevicePasscode.setVisibility(View.GONE);
        }
        else {
            txtDevicePasscode.setText("");
            txtDevicePasscode.setVisibility(View.VISIBLE);
        }

        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String name = txtDeviceName.getText().toString().trim();
                String uid = lblDeviceUID.getText().toString().trim();
                String pass = txtDevicePasscode.getText().toString().trim();

                // Trimmed values are checked, so a name of only spaces counts as empty.
                if(name.length() == 0 || pass.length() == 0)
                    Toast.makeText(application.context, "All fields are required!", Toast.LENGTH_SHORT).show();

                else if(uid.length() != 20)
                    Toast.makeText(application.context, "Could not locate the Camera Device ID!", Toast.LENGTH_SHORT).show();

                else
                {
                    // Open the database for queries
                    datasource = new DeviceDataSource(activity);
                    // The data source stays open through lookup, delete, create or update, and is
                    // closed at the end of this branch.
                    datasource.open();

                    // Check the database for the camera
                    device = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));

                    // If we changed cameras, then delete the old one from the database
                    if(lastAddedUID.length() != 0 && !uid.equals(lastAddedUID))
                    {
                        Device oldDevice = datasource.getDeviceByUID(lastAddedUID, application.signupPrefs.getInt("UserID", 0));
                        if(oldDevice != null)
                            datasource.deleteDevice(oldDevice);
                    }

                    // Stores the choice for later steps. "add_camera_uid" becomes the
                    // `lastAddedUID` the next time this screen opens.
                    SharedPreferences.Editor edit = application.signupPrefs.edit();
                    edit.putString("add_camera_uid", uid);
                    edit.putString("device_name", name);
                    edit.putString("device_uid", uid);
                    edit.putString("device_pass", pass);
                    edit.commit();

                    application.getAlarmSettings().edit();
                    application.getAlarmSettings().putString("LAST_UID", uid);
                    application.getAlarmSettings().commit();

                    // A new record gets the passcode encrypted by `RestHandler` and
                    // Base64-encoded, never the plain text. The connection starts only if the
                    // insert returned a device.
                    if(device == null)
                    {
                        device = datasource.createDevice(
                                uid,
                                name,
                                Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT),
                                1,
                                application.signupPrefs.getInt("UserID", 0),
                                0,
                                "",
                                "");

                        if(device == null)
                           Toast.makeText(activity, "Error adding the Camera!", Toast.LENGTH_SHORT).show();
                        else
                            application.connectCamera(device, activity);
                    }
                    else
                    {
                        // An existing record for this UID and user is renamed and re-keyed in
                        // place. This is how a second Next after a wrong password takes the
                        // corrected passcode.
                        device.setName(name);
                        device.setPassword(Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));
                        datasource.updateDevice(device);
                        application.connectCamera(device, activity);
                    }

                    // Animate a loading indicator
                    if (loading != null) {
                        loading.dismiss();
                        loading = null;
                    }
                    loading = new ProgressDialog(activity);
                    loading.setMessage("Please wait...");
                    loading.setCancelable(false);
                    loading.setIndeterminate(true);
                    loading.show();

                    // `checkpermissions` is set here, after `connectCamera` has already been
                    // called. The callback reads it once the channel reports in.
                    if(mode.equals("new")) {
                        checkpermissions = false;
                        loading.setTitle("Configuring Camera...");
                    }
                    else {
                        checkpermissions = true;
                        loading.setTitle("Checking Camera Permissions...");
                    }

                    // Close the database
                    datasource.close();
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i;
                if(sourceActivityName.equals("Step1a"))
                    i = new Intent(getApplicationContext(), AddCameraStep1AActivity.class);
                else
                    i = new Intent(getApplicationContext(), AddCameraStep1BActivity.class);

                i.putExtra("PARENT", parentActivityName);
                i.putExtra("MODE", mode);
                startActivity(i);

                finish();
            }
        });

        // The search starts only after every listener is attached, so a result can be acted on at
        // once.
        runSearch();
    }

    /**
     * Runs on the UI thread once the search list is ready: it closes the spinner, then retries,
     * fills the ID, or offers a choice.
     */
    private final Runnable lanSearch = new Runnable() {
        @Override
        public void run() {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {

                            if(loading != null)
                                loading.dismiss();

                            // Example: four empty searches in a row raise `searchRetry` to 1, 2
                            // and 3 and run three more searches. The fourth empty result shows the
                            // "No Cameras" toast.
                            if(devices.size() == 0)
                            {
                                if(searchRetry < 3)
                                {
                                    searchRetry++;
                                    runSearch();
                                }
                                else
                                    Toast.makeText(application.context, "No Cameras could be located!", Toast.LENGTH_SHORT).show();
                            }
                            else if(devices.size() == 1)
                            {
                                // With exactly one camera found, its UID is filled in with no
                                // prompt.
                                lblDeviceUID.setText(devices.get(0).UID);
                            }
                            else {

                                // With several cameras, a popup anchored on the ID label lists
                                // each UID plus "Cancel". Picking a UID copies that item's title
                                // into the label.
                                PopupMenu cameraMenu = new PopupMenu(activity, lblDeviceUID);
                                for(int x = 0; x < devices.size(); x++)
                                    cameraMenu.getMenu().add(devices.get(x).UID);

                                cameraMenu.getMenu().add("Cancel");
                                cameraMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {

                                        // Choosing "Cancel" leaves the label as it was, which may
                                        // still be empty and so fail the 20-character check on
                                        // Next.
                                        if(!item.getTitle().equals("Cancel"))
                                            lblDeviceUID.setText(item.getTitle());

                                        return true;
                                    }
                                });
                                cameraMenu.show();
                            }
                        }
                    });
                }
            }).start();
        }
    };

    /**
     * Frame, session and IO control callbacks are left empty; only channel results drive this
     * screen.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate,
                                 int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) {
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

        // Only codes 2, 5, 6 and 8 are handled. Any other result code is ignored, so the spinner
        // stays open.
        switch(resultCode) {

            // Connected
            case 2:
                if(checkpermissions) {
                    // Asks the server whether this user may use the camera whose UID is in the
                    // label. The call runs on whatever thread delivers this callback.
                    JSONObject result = RestHandler.getCameraAuthorized(application.signupPrefs.getInt("UserID", 0), lblDeviceUID.getText().toString().trim());
                    boolean okToContinue = false;
                    if (result != null) {

                        try {
                            // If "HasCameraPermission" is absent, the `JSONException` leaves
                            // `okToContinue` false without showing either dialog.
                            okToContinue = result.getBoolean("HasCameraPermission");

                            if (!okToContinue) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (loading != null) {
                                            loading.dismiss();
                                            loading = null;
                                        }

                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                        alertDialog.setTitle(getString(R.string.not_authorized))
                                                .setMessage(getString(R.string.not_authorized_msg))
                                                .setCancelable(true)
                                                .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, final int id) {

                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {

                        // A null reply is treated as a network failure: the check fails and a
                        // generic error dialog is shown.
                        okToContinue = false;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (loading != null) {
                                    loading.dismiss();
                                    loading = null;
                                }

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setTitle("Error!")
                                        .setMessage("An error occurred.  Please check your internet connection and try again.")
                                        .setCancelable(true)
                                        .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int id) {

                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }

                    // Permission granted: close the spinner and go on to step 3 in "new" mode, or
                    // to the Wi-Fi signal screen otherwise. PARENT and MODE are passed along.
                    if(okToContinue) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (loading != null) {
                                    loading.dismiss();
                                    loading = null;
                                }

                                Intent i;
                                if (mode.equals("new")) {
                                    i = new Intent(getApplicationContext(), AddCameraStep3Activity.class);
                                } else {
                                    i = new Intent(getApplicationContext(), WifiSignalActivity.class);
                                    i.putExtra("source", "indoor");
                                    i.putExtra("package", packageName);
                                    i.putExtra("class", className);
                                }

                                i.putExtra("PARENT", parentActivityName);
                                i.putExtra("MODE", mode);
                                startActivity(i);

                                finish();
                            }
                        });
                    }
                    else {

                        // Before disconnecting, and only when the session mode is 2 and mode is
                        // "new", an IO control with an 8-byte zero payload is sent. The thread
                        // then waits two seconds before the disconnect.
                        if (application.getCamera().getSessionMode() == 2 && mode.equals("new")) {
                            application.getCamera().sendIOCtrl(
                                    0, 262165, new byte[8]);
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // On a failed check the camera is disconnected and its record for this
                        // user is deleted. A later Next therefore creates a fresh record.
                        application.disconnectCamera();

                        DeviceDataSource source = new DeviceDataSource(application);
                        source.open();
                        // This local `device` shadows the field of the same name. It is found
                        // again by the label's UID and the user ID.
                        Device device = source.getDeviceByUID(lblDeviceUID.getText().toString().trim(), application.signupPrefs.getInt("UserID", 0));
                        if(device != null)
                            source.deleteDevice(device);
                        source.close();
                    }
                }
                else {
                    // With no permission check, a connected channel moves on at once, along the
                    // same routes as the granted case.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent i;
                            if (mode.equals("new")) {
                                i = new Intent(getApplicationContext(), AddCameraStep3Activity.class);
                            } else {
                                i = new Intent(getApplicationContext(), WifiSignalActivity.class);
                                i.putExtra("source", "indoor");
                                i.putExtra("package", packageName);
                                i.putExtra("class", className);
                            }

                            i.putExtra("PARENT", parentActivityName);
                            i.putExtra("MODE", mode);
                            startActivity(i);

                            finish();
                        }
                    });
                }
                break;

            // Wrong password
            case 5:
                // The spinner closes and a dialog follows. The device record stays, so a second
                // Next with a corrected passcode updates it in place.
                Guardzilla.appendLog("Incorrect Password for camera", activity.getClass().getSimpleName());

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (loading != null) {
                            loading.dismiss();
                            loading = null;
                        }

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle(getText(R.string.invalid_password))
                                .setMessage(getText(R.string.invalid_password_msg))
                                .setCancelable(true)
                                .setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {

                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });

                break;

            // Codes 6 and 8 are logged with the same message. Code 6 also closes the spinner and
            // shows a toast.
            case 6:
                // The toast goes through the application context, while the dismiss runs on the UI
                // thread.
                Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (loading != null) {
                            loading.dismiss();
                            loading = null;
                        }

                        Toast.makeText(application.context, "Connection timed out", Toast.LENGTH_SHORT).show();
                    }
                });
                break;

            case 8:
                // Code 8 is only logged. The spinner opened by Next stays up.
                Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());
                break;

            default:
                break;
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }

}
