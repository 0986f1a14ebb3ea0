/*
 * Lets the user pick a camera model and starts that model's setup flow. Each model has a button
 * and an image wired to the same run method. That method saves a camera_type in signupPrefs,
 * starts the model's first step and finishes this screen. Before any choice, onCreate clears
 * leftover add-camera state and sets the add path to "new". Back goes to DeviceListActivity.
 */
package com.selvolin.guardzilla2.smartconfig.addcamera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.addcamera.go360.GO360Step1;
import com.selvolin.guardzilla2.addcamera.gz360.GZ360Step1;
import com.selvolin.guardzilla2.addcamera.indoor.IndoorStep1;
import com.selvolin.guardzilla2.addcamera.outdoor.OutdoorStep1;
import com.selvolin.guardzilla2.settings.DeviceListActivity;

public class SmartAddChooseActivity extends BaseActivity {
    private View btnNext;
    private View btnBack;
    private TextView btnHelp;
    private TextView btnSmartConfig;
    private View btnIndoor;
    private View btnOutdoor;
    private View btnGZ360;
    private View btnGO360;
    private View btnGZ180;
    private View imgGZ360;
    private View imgGO360;
    private View imgGZ180;
    private View imgIndoor;
    private View imgOutdoor;
    /**
     * Taken from the PARENT extra, or "settings" when it is absent. It is passed on to help and to
     * the GZ360, GO360 and outdoor flows, but not to the indoor or GZ180 flows.
     */
    private String parentActivityName;
    private String source;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_smart_addcamera_choose, "Choose Your Guardzilla", false, "help");

        returnToMain = false;

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);

        btnNext.setVisibility(View.INVISIBLE);
        btnIndoor = findViewById(R.id.btnIndoor);
        btnOutdoor = findViewById(R.id.btnOutdoor);

        btnGZ360 = findViewById(R.id.btnGZ360);
        imgGZ360 = findViewById(R.id.imgGZ360);
        btnGO360 = findViewById(R.id.btnGO360);
        imgGO360 = findViewById(R.id.imgGO360);
        btnGZ180 = findViewById(R.id.btnGZ180);
        imgGZ180 = findViewById(R.id.imgGZ180);
        imgIndoor = findViewById(R.id.imgIndoor);
        imgOutdoor = findViewById(R.id.imgOutdoor);

        if (getIntent().hasExtra("PARENT")) {
            parentActivityName = getIntent().getExtras().getString("PARENT");
        } else {
            parentActivityName = "settings";
        }
        // Clears retry_add_camera from the alarm settings before a new add begins.
        application.getAlarmSettings().edit();
        application.getAlarmSettings().remove("retry_add_camera");
        application.getAlarmSettings().commit();

        // Removes show_add_camera and sets add_path to "new". commit writes synchronously, so both
        // values are saved before any setup step starts.
        SharedPreferences.Editor prefsEditor = application.signupPrefs.edit();
        prefsEditor.remove("show_add_camera");
        prefsEditor.putString("add_path", "new");
        prefsEditor.commit();

        btnHelp = (TextView) findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                i.putExtra("PARENT", parentActivityName);
                startActivity(i);
                finish();
            }
        });
        // Button and image share a handler, so tapping either one starts the same flow.
        btnGZ360.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runGZ360();
            }
        });
        imgGZ360.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runGZ360();
            }
        });
        btnGO360.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runGO360();
            }
        });
        imgGO360.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runGO360();
            }
        });
        btnGZ180.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runGZ180();
            }
        });
        imgGZ180.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runGZ180();
            }
        });
        btnIndoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runIndoor();
            }
        });
        imgIndoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runIndoor();
            }
        });
        btnOutdoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOutdoor();
            }
        });
        imgOutdoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOutdoor();
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * Saves "gz_360", drops any current camera connection and starts GZ360Step1 with PARENT.
     */
    private void runGZ360() {
        SharedPreferences.Editor edit = application.signupPrefs.edit();
        edit.putString("camera_type", "gz_360");
        edit.commit();
        if (application.getCamera() != null) {
            application.disconnectCamera();
        }
        Intent i = new Intent(getApplicationContext(), GZ360Step1.class);
        i.putExtra("PARENT", parentActivityName);
        startActivity(i);
        finish();
    }

    /**
     * Saves the same "gz_360" camera_type as runGZ360. The two flows differ only in the first step
     * started, here GO360Step1.
     */
    private void runGO360() {
        SharedPreferences.Editor edit = application.signupPrefs.edit();
        edit.putString("camera_type", "gz_360");
        edit.commit();
        if (application.getCamera() != null) {
            application.disconnectCamera();
        }
        Intent i = new Intent(getApplicationContext(), GO360Step1.class);
        i.putExtra("PARENT", parentActivityName);
        startActivity(i);
        finish();
    }

    /**
     * Saves "indoor" and starts the indoor flow. Unlike the 360 flows, it passes no PARENT and
     * leaves any camera connection in place.
     */
    private void runIndoor() {
        SharedPreferences.Editor edit = application.signupPrefs.edit();
        edit.putString("camera_type", "indoor");
        edit.commit();
        Intent i = new Intent(getApplicationContext(), IndoorStep1.class);
        startActivity(i);
        finish();
    }

    /**
     * Saves the same "indoor" camera_type as runIndoor but starts the gz180 package's IndoorStep1.
     * That class is fully qualified because the indoor package's IndoorStep1 is already imported.
     */
    private void runGZ180() {
        SharedPreferences.Editor edit = application.signupPrefs.edit();
        edit.putString("camera_type", "indoor");
        edit.commit();
        Intent i = new Intent(getApplicationContext(), com.selvolin.guardzilla2.addcamera.gz180.IndoorStep1.class);
        startActivity(i);
        finish();
    }

    /**
     * Saves "outdoor", then sends the user to SmartAddNotConnectedActivity while
     * isOnGuardzillaWifi returns true, or to OutdoorStep1 otherwise. PARENT goes to whichever
     * screen is started.
     */
    private void runOutdoor() {
        SharedPreferences.Editor edit = application.signupPrefs.edit();
        edit.putString("camera_type", "outdoor");
        edit.commit();
        Intent i;

        //Make sure we're NOT on Guardzilla wifi when we go for Outdoor presets
        if (application.isOnGuardzillaWifi()) {
            i = new Intent(getApplicationContext(), SmartAddNotConnectedActivity.class);
        } else {
            i = new Intent(getApplicationContext(), OutdoorStep1.class);
        }

        i.putExtra("PARENT", parentActivityName);
        startActivity(i);
        finish();
    }

    /**
     * Called by both the Back button and the system back key, so both always lead to the device
     * list and finish this screen.
     */
    private void goBack() {
        Intent i = new Intent(getApplicationContext(), DeviceListActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }
}
