/*
 * Shown when the camera was not detected during setup. The user says whether the camera light is
 * blinking or solid. The screen records step Step3, plus the parent and mode taken from the PARENT
 * and MODE extras (defaults "settings" and "new"), in alarm settings. Blinking drops any session
 * to the camera in device_uid, deletes its local record and restarts at AddCameraStep1AActivity
 * with retry_add_camera set. Solid clears that flag and opens WifiSignalActivity. System back
 * takes the restart path without the disconnect or the deletion.
 */
package com.selvolin.guardzilla2.addcamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.settings.WifiSignalActivity;

public class AddCameraConnectionFailedActivity extends BaseActivity {
    private final AddCameraConnectionFailedActivity activity = this;
    private String parentActivityName;
    private String mode;
    private View btnNext;
    private View btnBack;
    private View btnBlinking;
    private View btnSolid;
    private TextView btnHelp;
    String sourceActivityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_setup_step7d, "Oops...Camera was not detected", true, "help");

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnBlinking = findViewById(R.id.btnBlinking);
        btnSolid = findViewById(R.id.btnSolid);

        // Next and Back are hidden, so only the two light buttons, help and system back leave this
        // screen.
        btnNext.setVisibility(View.INVISIBLE);
        btnBack.setVisibility(View.INVISIBLE);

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

        // A missing PARENT falls back to "settings", and a missing MODE (below) falls back to
        // "new".
        if(getIntent().hasExtra("PARENT")) {
            parentActivityName = getIntent().getExtras().getString("PARENT");
        }
        else {
            parentActivityName = "settings";
        }

        if(getIntent().hasExtra("MODE")) {
            mode = getIntent().getExtras().getString("MODE");
        }
        else {
            mode = "new";
        }

        // The step, parent and mode are saved in one edit and commit, alongside the keys the other
        // wizard screens write.
        application.getAlarmSettings().edit();
        application.getAlarmSettings().putString("add_camera_step", "Step3");
        application.getAlarmSettings().putString("add_camera_parent", parentActivityName);
        application.getAlarmSettings().putString("add_camera_mode", mode);
        application.getAlarmSettings().commit();

        btnBlinking.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The UID of the camera being set up is read from signupPrefs, or an empty string
                // if none is stored.
                String device_uid = application.signupPrefs.getString("device_uid", "");

                // disconnect the camera if it is the one being set up
                if(application.getCamera() != null && application.getCamera().getUID().equals(device_uid)) {
                    application.disconnectCamera();
                }

                // remove the camera from the local database
                DeviceDataSource datasource = new DeviceDataSource(activity);
                datasource.open();
                Device device = datasource.getDeviceByUID(device_uid, application.signupPrefs.getInt("UserID", 0));
                // The device record for this UID and the current user is deleted from the local
                // database before the restart.
                datasource.deleteDevice(device);
                datasource.close();

                completeStep(true);
            }
        });

        btnSolid.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                completeStep(false);
            }
        });
    }

    /**
     * reset true goes back to step 1A, carries the parent and mode forward and sets
     * retry_add_camera, so step 1A shows its retry layout. reset false removes the flag and opens
     * WifiSignalActivity with source "indoor". Both branches commit before the next screen starts.
     */
    private void completeStep(boolean reset) {
        application.getAlarmSettings().edit();
        // start the new intent...
        Intent i;
        if(reset) {
            i = new Intent(getApplicationContext(), AddCameraStep1AActivity.class);
            i.putExtra("PARENT", parentActivityName);
            i.putExtra("MODE", mode);

            //add a flag in the settings for the reset camera
            application.getAlarmSettings().putBoolean("retry_add_camera", true);
        } else {
            application.getAlarmSettings().remove("retry_add_camera");

            i = new Intent(getApplicationContext(), WifiSignalActivity.class);
            i.putExtra("source", "indoor");
            i.putExtra("package", packageName);
            i.putExtra("class", className);
        }

        application.getAlarmSettings().commit();
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // System back restarts at step 1A like Blinking, but keeps the camera session and the
        // local device record.
        completeStep(true);
    }
}
