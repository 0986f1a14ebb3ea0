/*
 * Entry screen of the add-camera wizard, offering a new camera, an existing camera or a manual
 * add. It records step Step1 and the parent in alarm settings, blanks source and mode, and removes
 * retry_add_camera so step 1A later shows its normal layout. The new and existing options write
 * add_path "new" or "existing" to signupPrefs and open SmartAddChooseActivity. The manual option
 * writes "existing" and opens AddCameraStep2AActivity. Every option passes PARENT forward, and
 * Back returns to the screen named by that parent.
 */
package com.selvolin.guardzilla2.addcamera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.settings.DeviceListActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;

public class AddCameraStep1Activity extends BaseActivity {
    /**
     * These are the PARENT values the back handler recognises. Because they are final and set from
     * literals, the switch can use them as case labels.
     */
    private final String SETTINGS_ACTIVITY = "settings";
    private final String MAIN_ACTIVITY = "main";
    private final String DEVICE_LIST_ACTIVITY = "device_list";
    private final String DEVICE_LIST_ADD_ACTIVITY = "device_list_add";
    private final Activity activity = this;
    private View btnNext;
    private View btnBack;
    private String parentActivityName;
    private View btnAddNewCamera;
    private View btnAddExistingCamera;
    private View btnAddManualCamera;
    private View btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_add_camera_step1, "Add Camera Wizard", false, "help");

        btnNext = findViewById(R.id.btnNext);
        // Next is hidden because the choice is made with one of the three add buttons.
        btnNext.setVisibility(View.INVISIBLE);
        btnBack = findViewById(R.id.btnBack);
        btnAddNewCamera = findViewById(R.id.btnAddNewCamera);
        btnAddExistingCamera = findViewById(R.id.btnAddExistingCamera);
        btnAddManualCamera = findViewById(R.id.btnAddManualCamera);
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

        // Without a PARENT extra the parent is "settings", so Back leads to OtherSettingsActivity.
        if(getIntent().hasExtra("PARENT")) {
            parentActivityName = getIntent().getExtras().getString("PARENT");
        }
        else {
            parentActivityName = SETTINGS_ACTIVITY;
        }

        application.getAlarmSettings().edit();
        application.getAlarmSettings().putString("add_camera_step", "Step1");
        application.getAlarmSettings().putString("add_camera_parent", parentActivityName);
        application.getAlarmSettings().putString("add_camera_source", "");
        application.getAlarmSettings().putString("add_camera_mode", "");
        // Removing the retry flag here means that a fresh pass through the wizard does not show
        // the retry layout on step 1A.
        application.getAlarmSettings().remove("retry_add_camera");
        application.getAlarmSettings().commit();

        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i;
                // Both device-list values map to DeviceListActivity. "main" and any unrecognised
                // value map to MainActivity. For example, "device_list_add" opens
                // DeviceListActivity, and a value such as "help" opens MainActivity.
                switch (parentActivityName) {
                    case SETTINGS_ACTIVITY:
                        i = new Intent(activity.getApplicationContext(), OtherSettingsActivity.class);
                        break;
                    case MAIN_ACTIVITY:
                        i = new Intent(activity.getApplicationContext(), MainActivity.class);
                        break;
                    case DEVICE_LIST_ACTIVITY:
                    case DEVICE_LIST_ADD_ACTIVITY:
                        i = new Intent(activity.getApplicationContext(), DeviceListActivity.class);
                        break;
                    default:
                        i = new Intent(activity.getApplicationContext(), MainActivity.class);
                        break;
                }

                startActivity(i);
                finish();
            }
        });

        btnAddNewCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // disconnect from any session still connected
                if(application.getCamera() != null) {
                    application.disconnectCamera();
                }

                SharedPreferences.Editor edit = application.signupPrefs.edit();
                // commit writes add_path before SmartAddChooseActivity starts.
                edit.putString("add_path", "new");
                edit.commit();

                Intent i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
                i.putExtra("PARENT", parentActivityName);
                startActivity(i);
                finish();
            }
        });

        btnAddExistingCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                edit.putString("add_path", "existing");
                edit.commit();

                Intent i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
                i.putExtra("PARENT", parentActivityName);
                startActivity(i);
                finish();
            }
        });

        btnAddManualCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                // The manual option stores the same add_path as the existing option and differs
                // only in the screen it opens.
                edit.putString("add_path", "existing");
                edit.commit();

                Intent i = new Intent(getApplicationContext(), AddCameraStep2AActivity.class);
                i.putExtra("PARENT", parentActivityName);
                startActivity(i);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // System back fires the Back button, so both follow the same parent routing.
        btnBack.performClick();
    }
}
