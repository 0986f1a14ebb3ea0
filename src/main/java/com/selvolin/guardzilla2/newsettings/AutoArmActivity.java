/*
 * Lets the user turn auto-arm on or off with one switch and confirms every toggle in a dialog
 * before the stored "autoarm" flag in the application's alarm settings changes. Turning it off
 * saves false and stops the geofence service if it is running. Turning it on saves true and opens
 * the settings-package AutoArmActivity, but first requests fine location when neither fine nor
 * coarse location is granted. If the user cancels a dialog or denies the permission, the switch is
 * reset from the stored flag with its listener detached, so the reset opens no new dialog. Back,
 * help and the camera list each start another screen and finish this one.
 */
package com.selvolin.guardzilla2.newsettings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.NewSettingsActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.services.GeofenceClientService;
import com.selvolin.guardzilla2.settings.AutoArmDeviceListActivity;

public class AutoArmActivity extends BaseActivity
{
    /**
     * Explicit reference to this instance for anonymous listeners and the background thread, where
     * this would mean the inner object.
     */
    private AutoArmActivity activity = this;
    private Switch btnAutoArm;
    private View btnNext;
    private View btnBack;
    private View btnHelp;
    private View btnSelectCameras;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results with any
     * other code are ignored there.
     */
    private int LOCATION_REQUEST_CODE = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_auto_arm_activity, getString(R.string.auto_arm), false, "help");
        showGears(true);

        btnAutoArm = (Switch) findViewById(R.id.swSettingsAutoArm);
        btnNext = findViewById(R.id.btnNext);
        // The template's Next button is hidden, so this screen is left through back, help or the
        // camera list.
        btnNext.setVisibility(View.INVISIBLE);

        btnBack = findViewById(R.id.btnBack);
        btnSelectCameras = findViewById(R.id.vwCameras);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), NewSettingsActivity.class);
                redirect(i);
            }
        });

        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                redirect(i);
            }
        });

        btnSelectCameras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), AutoArmDeviceListActivity.class);
                redirect(i);
            }
        });

        // The switch is set from the stored flag before the listener is attached, so this initial
        // setChecked opens no confirmation dialog.
        loadSettings();
        btnAutoArm.setOnCheckedChangeListener(autoArmListener);
    }

    /**
     * Starts the target and finishes this activity, so these settings screens replace one another
     * instead of stacking.
     */
    private void redirect(Intent i) {
        startActivity(i);
        finish();
    }


    @Override
    public void onBackPressed()
    {
        // Routes the system back key through the Back button, so both go to NewSettingsActivity
        // and finish this screen.
        btnBack.performClick();
    }


    @Override
    public void onPause() {
        super.onPause();

        // The background check is skipped entirely while the application's ShowingSubscription
        // flag is set.
        if (!application.ShowingSubscription) {
            try {
                // Waits briefly, then releases the camera if the app went to the background.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The 500 ms pause runs off the UI thread, so a following screen can
                            // start before the background check is made.
                            Thread.sleep(500);
                        } catch (Exception e) {
                            Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                        }

                        if (application.isApplicationSentToBackground(activity)) {
                            application.wentToBackground = true;

                            // The camera stays connected while an arm or disarm is in progress.
                            // Otherwise it is disconnected first and then uninitialised.
                            if (!application.isArmDisarmRunning()) {
                                application.disconnectCamera();
                                application.uninitCamera();
                            }
                        }
                    }
                });

                thread.start();
            } catch (Exception e) {
                Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
            }
        }
    }

    /**
     * Ignores isChecked. Any change, including a setChecked made while the listener is attached,
     * goes to btnAutoArm_click, which decides from the stored flag rather than from the switch
     * position.
     */
    private CompoundButton.OnCheckedChangeListener autoArmListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            btnAutoArm_click(null);
        }
    };



    /**
     * Picks the dialog from the stored flag, not the switch: stored true opens the disable dialog
     * and stored false opens the enable dialog. For example, with the flag false, the user flips
     * the switch on and the enable dialog opens, while the switch already shows on until the user
     * confirms or it is reset.
     */
    private void btnAutoArm_click(View v) {
        Guardzilla.appendLog("Auto-Arm switch clicked.", activity.getClass().getSimpleName());

        boolean autoArmOn = application.getAlarmSettings().getBoolean("autoarm", false);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(application.context);
        if (autoArmOn) { // Disable autoarm.
            alertDialog.setTitle(getText(R.string.disable_auto_arm))
                    .setMessage(getText(R.string.disable_auto_arm_msg))
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Back or a touch outside cancels the dialog, and the switch is reset
                            // to the stored value, which here is still true.
                            showStoredSwitchState();
                        }
                    })
                    .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            btnAutoArm.setOnCheckedChangeListener(null); // Remove listener.
                            btnAutoArm.setChecked(true); // Stay on.
                            btnAutoArm.setOnCheckedChangeListener(autoArmListener); // Set listener once again!
                        }
                    })
                    .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Save auto-arm setting into shared memory.
                            application.getAlarmSettings().edit();
                            application.getAlarmSettings().putBoolean("autoarm", false);
                            application.getAlarmSettings().commit();
                            // The listener is detached while the switch is set off, so the change
                            // does not reopen the dialog.
                            btnAutoArm.setOnCheckedChangeListener(null);
                            btnAutoArm.setChecked(false);
                            btnAutoArm.setOnCheckedChangeListener(autoArmListener);

                            // Stop service.
                            if (application.isGeoFenceServiceRunning()) {
                                // If no geofence intent is held, one is built for
                                // GeofenceClientService so that stopService has a target.
                                if (application.geofenceService == null)
                                    application.geofenceService = new Intent(AutoArmActivity.this, GeofenceClientService.class);
                                stopService(application.geofenceService);
                            }

                            // Auto Arm is now disabled.
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            alertDialog.setTitle(getText(R.string.use_auto_arm))
                    .setMessage(getText(R.string.use_auto_arm_msg))
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showStoredSwitchState();
                        }
                    })
                    .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            btnAutoArm.setOnCheckedChangeListener(null); // Remove listener.
                            btnAutoArm.setChecked(false); // Stay off.
                            btnAutoArm.setOnCheckedChangeListener(autoArmListener); // Set listener once again!
                        }
                    })
                    .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Check permissions for location upon setting auto-arm on.
                            if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                // Fine location is requested, as the geofence service needs it.
                                // Saving the flag and opening the map wait for the result in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
                            } else {
                                // Permission is already held, so the flag is saved and the map
                                // screen opens at once.
                                openGeofenceMap();
                            }

                            // The dialog is dismissed in both branches. While a permission request
                            // is pending, the switch shows on but the stored flag stays false
                            // until the result arrives.
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0], the fine-location grant requested above, is checked. An empty
        // result array falls through to the else branch and resets the switch.
        if (requestCode == LOCATION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
            Log.v("Guardzilla", "Permission: "+permissions[0]+ "was "+grantResults[0]);
            openGeofenceMap();
        } else if (requestCode == LOCATION_REQUEST_CODE) {
            // The request was denied or returned no result, so the stored flag is still false and
            // the switch goes back to off.
            showStoredSwitchState();
        }
    }

    /**
     * Saves autoarm as true, then opens com.selvolin.guardzilla2.settings.AutoArmActivity, a
     * different class that shares this one's simple name, and finishes this screen.
     */
    private void openGeofenceMap() {
        // Save auto-arm setting into shared memory.
        application.getAlarmSettings().edit();
        application.getAlarmSettings().putBoolean("autoarm", true);
        application.getAlarmSettings().commit();
        Intent i = new Intent(getApplicationContext(), com.selvolin.guardzilla2.settings.AutoArmActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Copies the stored flag onto the switch and defaults to off when nothing is saved. If the
     * listener is attached, this setChecked would start a dialog.
     */
    private void loadSettings() {
        boolean autoArmOn = application.getAlarmSettings().getBoolean("autoarm", false);

        if (autoArmOn) {
            btnAutoArm.setChecked(true);
        } else {
            btnAutoArm.setChecked(false);
        }
    }

    /**
     * Shows the stored state on the switch without opening a confirmation dialog.
     */
    private void showStoredSwitchState() {
        // The listener is reattached after loadSettings, so later user toggles still reach
        // btnAutoArm_click.
        btnAutoArm.setOnCheckedChangeListener(null);
        loadSettings();
        btnAutoArm.setOnCheckedChangeListener(autoArmListener);
    }
}
