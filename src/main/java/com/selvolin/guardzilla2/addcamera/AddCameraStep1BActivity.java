/*
 * Shows the add-camera step that asks the user to put the phone on the home WiFi, records this
 * step in the alarm settings, and routes onward. onCreate reads the PARENT extra and writes the
 * step, parent, source and mode, then wires the buttons. Next opens AddCameraStep2Activity with
 * PARENT, SOURCE "Step1b" and MODE "add". Back and the system back key both return to
 * AddCameraStep1Activity with PARENT. Each of these navigations finishes this activity.
 */
package com.selvolin.guardzilla2.addcamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;

public class AddCameraStep1BActivity extends BaseActivity {
    private View btnConfirm;
    private View btnBack;
    private View btnHelp;
    /**
     * Defaults to "settings" when the launching intent has no PARENT, and is passed both forward
     * and back so every step keeps the same origin.
     */
    private String parentActivityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup the default template settings
        setupTemplateLayout(R.layout.v2_add_camera_step1_b, "Connect Android to Home WiFi", false, "help");
        btnConfirm = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Passes the inherited packageName and className to HelpActivity and finishes this
                // screen.
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });
        // The listener is wired, but the button is hidden, so help cannot be tapped from this step
        // while it stays INVISIBLE.
        btnHelp.setVisibility(View.INVISIBLE);
        if (getIntent().hasExtra("PARENT")) {
            parentActivityName = getIntent().getExtras().getString("PARENT");
        } else {
            parentActivityName = "settings";
        }
        //**
        //** - Store the last settings into the preferences
        //**
        application.getAlarmSettings().edit();
        // Records "Step1b" as the current step and writes empty strings for source and mode, so
        // values saved by an earlier pass through the flow are replaced.
        application.getAlarmSettings().putString("add_camera_step", "Step1b");
        application.getAlarmSettings().putString("add_camera_parent", parentActivityName);
        application.getAlarmSettings().putString("add_camera_source", "");
        application.getAlarmSettings().putString("add_camera_mode", "");
        application.getAlarmSettings().commit();
        //**
        //** - Move to next step on click
        //**
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(getApplicationContext(), AddCameraStep2Activity.class);
                i.putExtra("PARENT", parentActivityName);
                i.putExtra("SOURCE", "Step1b");
                i.putExtra("MODE", "add");
                startActivity(i);
                finish();
            }
        });
        //**
        //** - Cancel returning to original activity
        //**
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(getApplicationContext(), AddCameraStep1Activity.class);
                i.putExtra("PARENT", parentActivityName);
                startActivity(i);
                finish();
            }
        });
    }
    /**
     * Mirrors the Back button, so the hardware back key also goes to step 1 with the same PARENT
     * instead of popping the back stack.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(), AddCameraStep1Activity.class);
        i.putExtra("PARENT", parentActivityName);
        startActivity(i);
        finish();
    }
}
