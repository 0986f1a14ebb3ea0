/*
 * Shows the screen for a phone that is not on the home Wi-Fi, and sends the user onward or back in
 * the add-camera flow. On creation it saves this step in the alarm settings so the flow can resume
 * here. It then wires three buttons. Help opens the help screen. Confirm opens the smart setup
 * first step. Back returns to the general setup first step. The parent name taken from the
 * "PARENT" extra goes into every outgoing intent except the help one.
 */
package com.selvolin.guardzilla2.smartconfig.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.setup.Step1Activity;

public class NotConnectedActivity extends BaseActivity {

    private View btnConfirm;
    private View btnBack;
    private View btnHelp;
    /**
     * Screen that started the flow. It defaults to "settings" when no PARENT extra arrives, and
     * later steps receive it so they know where the flow began.
     */
    private String parentActivityName;

    @Override    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_smart_setup_notconnected, "Connect Android to Home WiFi", false, "help");
        btnConfirm = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                // Help receives this screen's package and class names so it knows who asked. This
                // activity then finishes, so it is not left on the back stack.
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });

        if (getIntent().hasExtra("PARENT"))
            parentActivityName = getIntent().getExtras().getString("PARENT");
        else
            parentActivityName = "settings";

        // Saves the step as "Step1b", stores the parent, and clears source and mode. The values
        // are committed synchronously, so they are saved before the user can leave.
        application.getAlarmSettings().edit();
        application.getAlarmSettings().putString("add_camera_step","Step1b");
        application.getAlarmSettings().putString("add_camera_parent",parentActivityName);
        application.getAlarmSettings().putString("add_camera_source","");
        application.getAlarmSettings().putString("add_camera_mode","");
        application.getAlarmSettings().commit();

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), SmartSetupStep1Activity.class);
                i.putExtra("PARENT", parentActivityName);
                // Tells the smart setup step that it was entered from this screen, in add mode.
                i.putExtra("SOURCE", "Step1b");
                i.putExtra("MODE","add");
                startActivity(i);
                finish();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Step1Activity.class);
                i.putExtra("PARENT", parentActivityName);
                startActivity(i);
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Hardware back does the same as the Back button: same target, same parent extra.
        Intent i = new Intent(getApplicationContext(), Step1Activity.class);
        i.putExtra("PARENT", parentActivityName);
        startActivity(i);
        finish();
    }

}
