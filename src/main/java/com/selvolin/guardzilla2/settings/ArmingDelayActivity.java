/*
 * Shows four arming-delay choices and stores the selection in the application's alarm settings as
 * soon as it changes, so the Next button is hidden. onCreate reads the stored "delay" value to
 * preselect a button before attaching the listener, and onCheckedChanged maps the chosen button
 * back to a value. Back, from the button or the key, returns to OtherSettingsActivity, and onPause
 * starts the same delayed background check as AddCameraActivity.
 */
package com.selvolin.guardzilla2.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.utilities.SegmentedRadioButtonGroup;

public class ArmingDelayActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener
{
    private ImageView btnBack;
    private ImageView btnNext;
    private TextView btnHelp;
    SegmentedRadioButtonGroup rgoArmingDelay;
    private final ArmingDelayActivity activity = this;

    @Override
    public void onCreate(Bundle savedInstanceState)	{
        super.onCreate(savedInstanceState);

        String title = "Arming Delay";

        setupTemplateLayout(R.layout.v2_settings_arming_delay, title, false, "help");
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnNext = (ImageView) findViewById(R.id.btnNext);
        btnHelp = (TextView) findViewById(R.id.btnHelp);

        btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Go to the help activity
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", ArmingDelayActivity.super.packageName);
                i.putExtra("class", ArmingDelayActivity.super.className);
                startActivity(i);
                finish();
            }
        });

        //we don't use the next button - we save when we pick the option.
        btnNext.setVisibility(View.INVISIBLE);

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //go back to the others settings activity
                Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
                startActivity(i);
                finish();
            }
        });

        SegmentedRadioButtonGroup rgoArmingDelay = (SegmentedRadioButtonGroup) findViewById(R.id.rgoArmingDelay);

        // When no delay has been saved yet, 1 is used, which preselects btnArmingDelay0.
        int delay =  application.getAlarmSettings().getInt("delay", 1);



        // Each stored value maps to one button: 1, 30, 60 and 120. An unknown value such as 45
        // selects btnArmingDelay1, the 30 button, without changing what is stored.
        switch (delay) {
            case 1:
                rgoArmingDelay.check(R.id.btnArmingDelay0);
                break;
            case 30:
                rgoArmingDelay.check(R.id.btnArmingDelay1);
                break;
            case 60:
                rgoArmingDelay.check(R.id.btnArmingDelay2);
                break;
            case 120:
                rgoArmingDelay.check(R.id.btnArmingDelay3);
                break;
            default:
                rgoArmingDelay.check(R.id.btnArmingDelay1);
                break;
        }

        // The listener is attached only after the preselection above, so the initial check() call
        // does not trigger a save.
        rgoArmingDelay.setOnCheckedChangeListener(this);
    }

    //pressing back key
    public void onBackPressed() {
        //go back to the others settings activity
        Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
        startActivity(i);
        finish();
    }


    @Override
    public void onPause(){
        super.onPause();
        try {
            // As in AddCameraActivity, the thread waits 500 ms and then disconnects and
            // uninitialises the camera only if the app is in the background and no arm/disarm is
            // running.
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

    public void onCheckedChanged(RadioGroup group, int checkedId) {
        //  save the radio button settings
        int delay;
        if (group.getId() == R.id.rgoArmingDelay) {
            // Maps the checked button back to its stored value. Any other id, including none
            // checked, gives 120.
            if (checkedId == R.id.btnArmingDelay0)
                delay = 1;
            else if (checkedId == R.id.btnArmingDelay1)
                delay = 30;
            else if (checkedId == R.id.btnArmingDelay2)
                delay = 60;
            else
                delay = 120;
            application.getAlarmSettings().edit();

            // The value goes under the same "delay" key that onCreate reads, so reopening the
            // screen preselects the last choice.
            application.getAlarmSettings().putInt("delay", delay);


            application.getAlarmSettings().commit();
        }
    }
}
