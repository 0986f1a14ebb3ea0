/*
 * Shows which home automation services are enabled for this account. It reads five boolean flags
 * from signupPrefs once in onCreate and shows each service row only when its flag is true, with a
 * no-services label when none are set. Help opens HelpActivity with this screen's package and
 * class names, and Back or the system back key opens NewSettingsActivity; both finish this screen.
 * On pause, a new thread waits half a second, and if the app has left the foreground it marks that
 * and tears down the camera unless an arm/disarm is running.
 */
package com.selvolin.guardzilla2.settings.automation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.NewSettingsActivity;
import com.selvolin.guardzilla2.R;

/**
 * Lists the home automation services that work with this account. Each row is shown only when
 * the matching flag from the last login is set. Back returns to the settings.
 */
public class AutomationStartActivity extends BaseActivity {

    private View btnBack;
    private View btnNext;
    private View btnHelp;
    private View vwNest;
    private View vwIFTTT;
    private View vwAlexa;
    private View vwGoogle;
    private View vwSmart;
    private View lblNoServices;
    /**
     * Inside the anonymous Runnable, this refers to the Runnable, so the pause thread uses this
     * field to pass the activity and its class name.
     */
    private final AutomationStartActivity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_automation_start, "Automation", false, "help");

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        vwNest = findViewById(R.id.vwNest);
        vwIFTTT = findViewById(R.id.vwIFTTT);
        vwAlexa = findViewById(R.id.vwAlexa);
        vwGoogle = findViewById(R.id.vwGoogle);
        vwSmart = findViewById(R.id.vwSmart);
        lblNoServices = findViewById(R.id.lblNoServices);

        // Next has no listener on this screen and is hidden rather than left as a dead control.
        btnNext.setVisibility(View.INVISIBLE);

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                // packageName and className are sent under the keys package and class so
                // HelpActivity receives this screen's identity.
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), NewSettingsActivity.class);
                startActivity(i);
                finish();
            }
        });

        // Each flag defaults to false when its key is missing, so an empty preference store shows
        // no service rows and only the no-services label.
        boolean nest = application.signupPrefs.getBoolean("AutomationNest", false);
        boolean ifttt = application.signupPrefs.getBoolean("AutomationIFTTT", false);
        boolean alexa = application.signupPrefs.getBoolean("AutomationAlexa", false);
        boolean google = application.signupPrefs.getBoolean("AutomationGoogle", false);
        boolean smart = application.signupPrefs.getBoolean("AutomationSmart", false);

        // GONE rather than INVISIBLE removes hidden rows from the layout, so the visible rows
        // close up without gaps; for example, with only AutomationAlexa true, vwAlexa is the
        // single row shown.
        vwNest.setVisibility(nest ? View.VISIBLE : View.GONE);
        vwIFTTT.setVisibility(ifttt ? View.VISIBLE : View.GONE);
        vwAlexa.setVisibility(alexa ? View.VISIBLE : View.GONE);
        vwGoogle.setVisibility(google ? View.VISIBLE : View.GONE);
        vwSmart.setVisibility(smart ? View.VISIBLE : View.GONE);
        // The label appears only when all five flags are false; if nest alone is true, the OR is
        // true and the label is GONE.
        lblNoServices.setVisibility((nest || ifttt || alexa || google || smart) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        btnBack.performClick();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The pause is there so a screen started in that time is up before the
                        // background check; an interrupted sleep is only logged and the check
                        // still runs.
                        Thread.sleep(500);
                    } catch (Exception e) {
                        Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                    }
                    if (application.isApplicationSentToBackground(activity)) {
                        application.wentToBackground = true;
                        // Camera teardown is skipped while an arm/disarm is in progress, though
                        // wentToBackground is still set.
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
}
