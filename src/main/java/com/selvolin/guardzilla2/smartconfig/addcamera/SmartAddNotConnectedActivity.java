/*
 * Prompt in the add-camera flow. It reads which screen started the flow from the PARENT extra,
 * defaulting to "settings", and hands that value back to SmartAddChooseActivity when the user goes
 * back, so the chooser keeps its own origin. Next opens SmartAddStep1Activity without that value.
 * Help opens HelpActivity with this screen's package and class names, and every path finishes this
 * activity.
 */
package com.selvolin.guardzilla2.smartconfig.addcamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;

/**
 * Asks the user to put the phone on the home Wi-Fi before adding a camera. Next continues to
 * SmartAddStep1Activity; Back returns to the camera chooser.
 */
public class SmartAddNotConnectedActivity extends BaseActivity {

    private View btnConfirm;
    private View btnBack;
    private View btnHelp;
    private String parentActivityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_smart_addcamera_notconnected, "Connect Android to Home WiFi", false, "help");
        returnToMain = false;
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

        // A missing extra falls back to "settings"; a PARENT extra that is present but not a
        // String makes getString return null, and that null is passed on as it is.
        if (getIntent().hasExtra("PARENT"))
            parentActivityName = getIntent().getExtras().getString("PARENT");
        else
            parentActivityName = "settings";

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PARENT is not forwarded here; only the way back to the chooser carries it.
                Intent i = new Intent(getApplicationContext(), SmartAddStep1Activity.class);
                startActivity(i);
                finish();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    private void goBack() {
        Intent i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
        // Handing PARENT back lets the chooser still know its own back target after this round
        // trip; without it, the chooser would get no extra at all.
        i.putExtra("PARENT", parentActivityName);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }
}
