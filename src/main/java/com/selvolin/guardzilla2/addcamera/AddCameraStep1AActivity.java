/*
 * First connection step of the add-camera wizard. It asks the user to join the phone to the
 * camera's Wi-Fi and shows a retry layout when retry_add_camera is present. It saves its step, the
 * parent, an empty source and mode, and an add_camera_step1 marker in alarm settings. Confirm
 * checks isOnGuardzillaWifi. When that is true, it clears the marker, drops any camera session,
 * resets the Camera library and opens AddCameraStep2Activity. Otherwise it shows a
 * check-connection dialog. The Back button and system back both go to walkthrough Step4Activity.
 */
package com.selvolin.guardzilla2.addcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.addcamera.walkthrough.Step4Activity;
import com.tutk.IOTC.Camera;

public class AddCameraStep1AActivity extends BaseActivity {
    private final Activity activity = this;
    private View btnConfirm;
    private View btnBack;
    private View btnHelp;
    private String parentActivityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int resId;
        // contains only checks that the key is present, so any stored value selects the retry
        // layout. For example, Blinking on the failure screen sets it, and it shows here.
        // AddCameraStep1Activity removes it, and the normal layout shows instead.
        if(application.getAlarmSettings().contains("retry_add_camera")) {
            resId = R.layout.v2_add_camera_step1_retry;
        } else {
            resId = R.layout.v2_add_camera_step1_a;
        }

        setupTemplateLayout(resId, "Connect Android to Guardzilla", false, "help");

        btnConfirm = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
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

        // A missing PARENT falls back to "settings", which is then passed on to step 2 or
        // Step4Activity.
        if(getIntent().hasExtra("PARENT")) {
            parentActivityName = getIntent().getExtras().getString("PARENT");
        }
        else {
            parentActivityName = "settings";
        }

        application.getAlarmSettings().edit();
        application.getAlarmSettings().putString("add_camera_step", "Step1a");
        application.getAlarmSettings().putString("add_camera_parent", parentActivityName);
        // Source and mode are stored as empty strings, which overwrites any values from an earlier
        // pass.
        application.getAlarmSettings().putString("add_camera_source", "");
        application.getAlarmSettings().putString("add_camera_mode", "");
        // The marker stays set while this screen is open. It is removed on a successful Confirm or
        // a tap of the Back button, but not on system back.
        application.getAlarmSettings().putBoolean("add_camera_step1", true);
        application.getAlarmSettings().commit();

        btnConfirm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The Wi-Fi check runs once per tap. If it fails, the user must tap again after
                // switching networks.
                boolean wifiSet = application.isOnGuardzillaWifi();

                if(wifiSet) {
                    application.getAlarmSettings().edit();;
                    application.getAlarmSettings().remove("add_camera_step1");
                    application.getAlarmSettings().commit();

                    // disconnect the camera just in case
                    if(application.getCamera() != null) {
                        application.disconnectCamera();
                    }

                    // reset the camera environment
                    Camera.uninit();
                    Camera.init();

                    Intent i = new Intent(getApplicationContext(), AddCameraStep2Activity.class);
                    i.putExtra("PARENT", parentActivityName);
                    i.putExtra("SOURCE", "Step1a");
                    // Step 2 always receives SOURCE "Step1a" and MODE "new" from this screen,
                    // whatever mode an earlier pass used.
                    i.putExtra("MODE", "new");
                    startActivity(i);
                    finish();
                }
                else {
                    // onClick already runs on the UI thread, so runOnUiThread runs the dialog code
                    // immediately.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            alertDialog
                                    .setTitle(getText(R.string.check_connection))
                                    .setMessage(getText(R.string.check_connection_msg))
                                    .setCancelable(true)
                                    .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            }
        });


        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                application.getAlarmSettings().edit();;
                application.getAlarmSettings().remove("add_camera_step1");
                application.getAlarmSettings().commit();

                Intent i = new Intent(getApplicationContext(), Step4Activity.class);
                i.putExtra("PARENT", parentActivityName);
                startActivity(i);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Unlike the Back button, system back leaves the add_camera_step1 marker in place.
        Intent i = new Intent(getApplicationContext(), Step4Activity.class);
        i.putExtra("PARENT", parentActivityName);
        startActivity(i);
        finish();
    }
}
