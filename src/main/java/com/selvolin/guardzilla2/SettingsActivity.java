/*
 * Shows the settings screen for the current camera. It has collapsible sections for notifications,
 * siren, auto-arm and other options, an optional MaaS menu, and a list of per-camera options that
 * each open another activity. onCreate finds the views, looks up the current Device in the local
 * database, builds both option lists, loads saved values into the switches and only then attaches
 * the switch listeners. The text, push and email switches write a 0/1 flag onto the device row and
 * send the device to the server through RestHandler, while siren, siren duration and auto-arm are
 * kept in the application's alarm settings. Most navigation starts the target activity and
 * finishes this one, and both the back button and the back key send the device to the server
 * before returning to MainActivity.
 */
package com.selvolin.guardzilla2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.selvolin.guardzilla2.addcamera.AddCameraStep1Activity;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.maas.MaaSContactsActivity;
import com.selvolin.guardzilla2.maas.MaaSDevicesActivity;
import com.selvolin.guardzilla2.maas.MaaSIntroActivity;
import com.selvolin.guardzilla2.maas.MaaSLocationActivity;
import com.selvolin.guardzilla2.services.GeofenceClientService;
import com.selvolin.guardzilla2.settings.AWSRecordingActivity;
import com.selvolin.guardzilla2.settings.ArmingDelayActivity;
import com.selvolin.guardzilla2.settings.AutoArmActivity;
import com.selvolin.guardzilla2.settings.AutoArmDeviceListActivity;
import com.selvolin.guardzilla2.settings.CameraDetailsActivity;
import com.selvolin.guardzilla2.settings.ChangeCameraPasswordActivity;
import com.selvolin.guardzilla2.settings.CloudServicesActivity;
import com.selvolin.guardzilla2.settings.DeviceListUninviteActivity;
import com.selvolin.guardzilla2.settings.IPSettingsActivity;
import com.selvolin.guardzilla2.settings.LEDIndicatorActivity;
import com.selvolin.guardzilla2.settings.ManageAccountActivity;
import com.selvolin.guardzilla2.settings.MotionSensitivityActivity;
import com.selvolin.guardzilla2.settings.NightVisionActivity;
import com.selvolin.guardzilla2.settings.PictureQualityActivity;
import com.selvolin.guardzilla2.settings.RecordingActivity;
import com.selvolin.guardzilla2.settings.TimezoneActivity;
import com.selvolin.guardzilla2.settings.WifiListActivity;
import com.selvolin.guardzilla2.settings.WifiSignalActivity;
import com.selvolin.guardzilla2.settings.automation.AutomationStartActivity;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.selvolin.guardzilla2.utilities.SegmentedRadioButtonGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is itself the click, touch, radio-group and item-click listener; onCreate registers
 * it as the item-click listener for both option lists, while the siren-duration group gets its own
 * anonymous listener.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {

    private View btnCloudServices;

    private View btnSettingsBack;
    /**
     * The template's next button is hidden on this screen in onCreate.
     */
    private View btnNext;
    /**
     * The receive, email, push, text, siren and auto-arm image fields are created in code in
     * onCreate, not looked up in the layout; onClick switches their images between on and off
     * drawables and clears the press tint that onTouch applies.
     */
    private ImageView btnSettingsReceive;
    private Switch btnEmail;
    private ImageView btnSettingsEmail;
    private Switch btnPush;
    private ImageView btnSettingsPush;
    private Switch btnText;
    private Switch btnSiren;
    private View btnSettingsMore;
    private RelativeLayout vwAutoArm;
    private Switch btnAutoArm;
    private ImageView btnSettingsText;
    private ImageView btnSettingsSiren;
    private ImageView btnSettingsAutoArm;
    private View btnSirenSettings;
    private View btnNotificationSettings;
    private View btnAutoArmSettings;
    private View btnOtherSettings;
    private View btnMaaS;
    private View btnSettingsAutomation;
    private View btnAutoArmSelectCameras;
    private View btnHelp;

    /**
     * Each switch listener ignores the new state and calls its handler, which reads isChecked
     * itself. The listeners are fields so code can detach and reattach the same instance when it
     * must change a switch without running the handler.
     */
    private CompoundButton.OnCheckedChangeListener textListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            btnText_click(null);
        }
    };

    private CompoundButton.OnCheckedChangeListener pushListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            btnPush_click(null);
        }
    };

    private CompoundButton.OnCheckedChangeListener emailListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            btnEmail_click(null);
        }
    };

    private CompoundButton.OnCheckedChangeListener sirenListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            btnSiren_click(null);
        }
    };

    /**
     * Detached and reattached around every programmatic change in btnAutoArm_click, so setting the
     * switch back after a dialog does not open a second dialog.
     */
    private CompoundButton.OnCheckedChangeListener autoArmListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            btnAutoArm_click(null);
        }
    };

    /**
     * Collapsible panels, all set to GONE at start and expanded by their section buttons.
     */
    private RelativeLayout vwMaaS, vwSiren, vwNotifications, vwOther;
    /**
     * Reference to the activity for use inside anonymous listeners and the onPause thread, where
     * this would refer to the inner object.
     */
    private SettingsActivity activity = this;
    /**
     * Device row for the camera being configured, looked up by UID and user id. It is null when no
     * row matches, and then the notification handlers, loadSettings' device part and the server
     * updates all do nothing.
     */
    private Device currentDevice;
    private ListView lvOptions;
    private ListView lvMaaSOptions;
    /**
     * Rows for lvOptions, one single-entry map per row with the label under the key "option";
     * initList clears and refills it.
     */
    private ArrayList<Map<String, String>> optionsList = new ArrayList<Map<String, String>>();
    /**
     * The three MaaS rows; onItemClick tells rows apart by these exact labels.
     */
    private ArrayList<Map<String, String>> maasList = new ArrayList<Map<String, String>>();
    /**
     * Bounds of the pressed view in its parent's coordinates, taken on ACTION_DOWN and tested on
     * ACTION_UP.
     */
    private Rect touchArea;
    /**
     * Five-choice siren duration group; child index 0 to 4 maps to 5, 15, 30, 60 and 120 seconds.
     */
    private SegmentedRadioButtonGroup rgoSirenDuration;
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_settings, "Settings", false, "help");


        Guardzilla.appendLog("Entered Settings", this.getClass().getSimpleName());

        // Initialize display settings.
        btnNext = findViewById(R.id.btnNext);
        btnNext.setVisibility(View.INVISIBLE);
        btnSettingsBack = findViewById(R.id.btnBack);
        btnCloudServices = findViewById(R.id.btnCloudServices);
        btnSettingsAutomation = findViewById(R.id.btnAutomation);

        btnMaaS = findViewById(R.id.btnMaaS);
        btnNotificationSettings = findViewById(R.id.btnNotifications);

        btnSirenSettings = findViewById(R.id.btnSiren);

        btnAutoArmSettings = findViewById(R.id.btnAutoArmSettings);
        btnOtherSettings = findViewById(R.id.btnOtherSettings);
        btnAutoArmSelectCameras = findViewById(R.id.btnAutoArmSelectCameras);
        btnHelp = findViewById(R.id.btnHelp);


        // Opens the help screen with this screen's package and class names as extras, then
        // finishes this activity.
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });

        vwMaaS = (RelativeLayout) findViewById(R.id.vwMaaS);
        vwNotifications = (RelativeLayout) findViewById(R.id.vwNotifications);
        vwSiren = (RelativeLayout) findViewById(R.id.vwSiren);
        vwAutoArm = (RelativeLayout) findViewById(R.id.vwAutoArm);
        vwOther = (RelativeLayout) findViewById(R.id.vwOtherSettings);
        // Every panel starts collapsed; the MaaS button hides all four other panels before
        // toggling its own, and each other section button hides only the three non-MaaS panels
        // besides itself.
        vwMaaS.setVisibility(View.GONE);
        vwNotifications.setVisibility(View.GONE);
        vwSiren.setVisibility(View.GONE);
        vwAutoArm.setVisibility(View.GONE);
        vwOther.setVisibility(View.GONE);



        // Opens the list for choosing which cameras auto-arm, replacing this screen.
        btnAutoArmSelectCameras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), AutoArmDeviceListActivity.class);
                startActivity(i);
                finish();
            }
        });

        btnCloudServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), CloudServicesActivity.class);
                startActivity(i);
                finish();
            }
        });

        // The automation entry is wired only when the AutomationEnabled flag in signup preferences
        // is true; otherwise the button is removed from the layout.
        if(application.signupPrefs.getBoolean("AutomationEnabled", false))
        {
            btnSettingsAutomation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getApplicationContext(), AutomationStartActivity.class);
                    startActivity(i);
                    finish();
                }
            });
        }
        else
        {
            btnSettingsAutomation.setVisibility(View.GONE);
        }

        //CHECK IF USER IS SUBSCRIBED TO MAAS
        if(application.hasMaaSSubscriptions())
        {
            // A subscribed user gets the MaaS button as a toggle for the inline MaaS options
            // panel, closing the other panels first.
            btnMaaS.setVisibility(View.VISIBLE);
            btnMaaS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vwNotifications.setVisibility(View.GONE);
                    vwSiren.setVisibility(View.GONE);
                    vwAutoArm.setVisibility(View.GONE);
                    vwOther.setVisibility(View.GONE);

                    if(vwMaaS.getVisibility() == View.VISIBLE)
                    {
                        vwMaaS.setVisibility(View.GONE);
                    }
                    else
                    {
                        vwMaaS.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        else if(application.isMaaSAvailable())
        {
            // MaaS is offered but not subscribed, so the button opens the MaaS intro screen
            // instead of the inline panel.
            btnMaaS.setVisibility(View.VISIBLE);
            btnMaaS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent i = new Intent(getApplicationContext(), MaaSIntroActivity.class);
                    startActivity(i);
                    finish();
                }
            });
        }
        else
        {
            // With neither a subscription nor availability, the MaaS entry is hidden.
            btnMaaS.setVisibility(View.GONE);
        }

        // Collapses the siren, auto-arm and other panels, then toggles the notifications panel, so
        // a second tap closes it again.
        btnNotificationSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vwSiren.setVisibility(View.GONE);
                vwAutoArm.setVisibility(View.GONE);
                vwOther.setVisibility(View.GONE);

                if(vwNotifications.getVisibility() == View.VISIBLE)
                {
                    vwNotifications.setVisibility(View.GONE);
                }
                else
                {
                    vwNotifications.setVisibility(View.VISIBLE);
                }
            }
        });

        // Same pattern for the siren panel: collapse the other non-MaaS panels, then toggle this
        // one.
        btnSirenSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vwNotifications.setVisibility(View.GONE);
                vwAutoArm.setVisibility(View.GONE);
                vwOther.setVisibility(View.GONE);

                if(vwSiren.getVisibility() == View.VISIBLE)
                {
                    vwSiren.setVisibility(View.GONE);
                }
                else
                {
                    vwSiren.setVisibility(View.VISIBLE);
                }
            }
        });

        // Same pattern for the auto-arm panel.
        btnAutoArmSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vwSiren.setVisibility(View.GONE);
                vwNotifications.setVisibility(View.GONE);
                vwOther.setVisibility(View.GONE);

                if(vwAutoArm.getVisibility() == View.VISIBLE)
                {
                    vwAutoArm.setVisibility(View.GONE);
                }
                else
                {
                    vwAutoArm.setVisibility(View.VISIBLE);
                }
            }
        });

        // Same pattern for the other-settings panel.
        btnOtherSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vwNotifications.setVisibility(View.GONE);
                vwSiren.setVisibility(View.GONE);
                vwAutoArm.setVisibility(View.GONE);

                if(vwOther.getVisibility() == View.VISIBLE)
                {
                    vwOther.setVisibility(View.GONE);
                }
                else
                {
                    vwOther.setVisibility(View.VISIBLE);
                }
            }
        });


        // The five real switches from the layout; their saved state is loaded by loadSettings
        // before any listener is attached.
        btnEmail = (Switch) findViewById(R.id.swSettingsEmail);
        btnPush = (Switch) findViewById(R.id.swSettingsPush);
        btnText = (Switch) findViewById(R.id.swSettingsText);
        btnSiren = (Switch) findViewById(R.id.swSettingsSiren);
        btnAutoArm = (Switch) findViewById(R.id.swSettingsAutoArm);

        // These views are never added to the layout. They exist so onClick and onTouch can set
        // images and colour filters on them without null checks.
        btnSettingsMore = new TextView(this);
        btnSettingsReceive = new ImageView(this);
        btnSettingsEmail = new ImageView(this);
        btnSettingsPush = new ImageView(this);
        btnSettingsText = new ImageView(this);
        btnSettingsSiren = new ImageView(this);
        btnSettingsAutoArm = new ImageView(this);

        lvOptions = (ListView) findViewById(R.id.lstSettingsOptions);
        lvMaaSOptions = (ListView) findViewById(R.id.lstMaaSOptions);

        // Determine the current device.
        DeviceDataSource datasource = new DeviceDataSource(this);
        datasource.open();
        // The UID comes from the connected camera when there is one, otherwise from the LAST_UID
        // value in the alarm settings (empty if absent). The user id defaults to 0 when none is
        // stored.
        if (application.getCamera() != null) {
            currentDevice = datasource.getDeviceByUID(application.getCamera().getUID(), application.signupPrefs.getInt("UserID", 0));
        }
        else {
            currentDevice = datasource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""), application.signupPrefs.getInt("UserID", 0));
        }
        datasource.close();

        // Devices of type 3 have no siren section, so both its button and its panel are hidden.
        if ((currentDevice != null) && (currentDevice.getType() == 3))
        {
            btnSirenSettings.setVisibility(View.GONE);
            vwSiren.setVisibility(View.GONE);
        }

        // The MaaS list is fixed and does not depend on the device.
        maasList = new ArrayList<Map<String, String>>();
        maasList.add(createOption("option", "Manage Address"));
        maasList.add(createOption("option", "Manage Contacts"));
        maasList.add(createOption("option", "Manage Cameras"));
        @SuppressWarnings("deprecation")
        SimpleAdapter maasAdapt = new SimpleAdapter(this, maasList, android.R.layout.simple_list_item_1, new String[]{"option"}, new int[]{android.R.id.text1});
        lvMaaSOptions.setAdapter(maasAdapt);
        lvMaaSOptions.setOnItemClickListener(this);

        // Must run after currentDevice is resolved, because initList reads the device's type and
        // shared flag to choose the rows.
        initList();
        @SuppressWarnings("deprecation")
        SimpleAdapter simpleAdapt = new SimpleAdapter(this, optionsList, android.R.layout.simple_list_item_1, new String[]{"option"}, new int[]{android.R.id.text1});
        lvOptions.setAdapter(simpleAdapt);
        lvOptions.setOnItemClickListener(this);

        rgoSirenDuration = (SegmentedRadioButtonGroup) findViewById(R.id.rgoSirenDuration);
        // Maps the checked radio id to seconds and stores it under siren_duration. For example,
        // checking btnSirenDuration4 stores 60, and an id outside the five buttons keeps the
        // default of 15.
        rgoSirenDuration.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (group.getId() == R.id.rgoSirenDuration) {
                    int duration = 15;
                    switch (checkedId) {
                        case (R.id.btnSirenDuration1): {
                            duration = 5;
                            break;
                        }
                        case (R.id.btnSirenDuration2): {
                            duration = 15;
                            break;
                        }
                        case (R.id.btnSirenDuration3): {
                            duration = 30;
                            break;
                        }
                        case (R.id.btnSirenDuration4): {
                            duration = 60;
                            break;
                        }
                        case (R.id.btnSirenDuration5): {
                            duration = 120;
                            break;
                        }
                    }
                    // The value goes into the application's alarm settings with the edit, put,
                    // commit sequence this class uses for every alarm setting.
                    application.getAlarmSettings().edit();
                    application.getAlarmSettings().putInt("siren_duration", duration);
                    application.getAlarmSettings().commit();
                }

            }
        });


        // Load settings.
        loadSettings();

        // Listen to device setting toggle changes.
        btnEmail.setOnCheckedChangeListener(emailListener);
        // These listeners, and the email listener just above, are attached only after loadSettings
        // has set the saved states. This way the initial setChecked calls do not run the handlers,
        // rewrite the database or post to the server.
        btnPush.setOnCheckedChangeListener(pushListener);
        btnText.setOnCheckedChangeListener(textListener);
        btnSiren.setOnCheckedChangeListener(sirenListener);
        btnAutoArm.setOnCheckedChangeListener(autoArmListener);

        // Before returning to MainActivity, sends the current device and the timezone offset to
        // the server, so notification flags changed on this screen reach the server on exit.
        btnSettingsBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                @SuppressWarnings("rawtypes")
                Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
                if (intent != null) {

                    // Update the camera on the server.
                    if (currentDevice != null) {
                        RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), currentDevice, application.getTimezoneOffset());
                    }

                    startActivity(intent);
                    finish();
                }
            }
        });


        // When started with SET_PASS true, opens the settings options screen with the same flag on
        // top of this one, without finishing this activity.
        if(getIntent().hasExtra("SET_PASS") && getIntent().getBooleanExtra("SET_PASS", false))
        {
            Intent i = new Intent(getApplicationContext(), SettingsOptionsActivity.class);
            i.putExtra("SET_PASS", true);
            startActivity(i);
        }

        Guardzilla.appendLog("Got to the end of onCreate", activity.getClass().getSimpleName());
    } // end onCreate

    /**
     * Stores the siren switch state in the alarm settings and sends the device to the server. This
     * runs on every change, because sirenListener calls it.
     */
    private void btnSiren_click(View v) {
        Guardzilla.appendLog("Siren switch clicked.", activity.getClass().getSimpleName());
        application.getAlarmSettings().edit();
        application.getAlarmSettings().putBoolean("siren", btnSiren.isChecked());
        application.getAlarmSettings().commit();
        updateSettings();
    }

    /**
     * Asks for confirmation before changing auto-arm. The dialog is chosen from the stored autoarm
     * value, not the switch state, so the branch reflects the setting before the tap.
     */
    private void btnAutoArm_click(View v) {
        Guardzilla.appendLog("Auto-Arm switch clicked.", activity.getClass().getSimpleName());
        boolean autoArm = application.getAlarmSettings().getBoolean("autoarm", false);
        // The builder uses the application's context field rather than this activity.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(application.context);
        if (autoArm) {

            alertDialog.setTitle(getText(R.string.disable_auto_arm))
                    .setMessage(getText(R.string.disable_auto_arm_msg))
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the disable dialog puts the switch back on with the
                            // listener detached, so the stored value and the switch agree again.
                            btnAutoArm.setOnCheckedChangeListener(null);
                            btnAutoArm.setChecked(true);
                            btnAutoArm.setOnCheckedChangeListener(autoArmListener);
                        }
                    })
                    .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            btnAutoArm.setOnCheckedChangeListener(null);
                            btnAutoArm.setChecked(true);
                            btnAutoArm.setOnCheckedChangeListener(autoArmListener);
                        }
                    })
                    .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Confirming the disable stores autoarm false, updates the image and
                            // switch without firing the handler, and stops the geofence client
                            // service if it is running.
                            application.getAlarmSettings().edit();
                            application.getAlarmSettings().putBoolean("autoarm", false);
                            application.getAlarmSettings().commit();
                            btnSettingsAutoArm.setImageResource(R.drawable.off_large);
                            btnAutoArm.setOnCheckedChangeListener(null);
                            btnAutoArm.setChecked(false);
                            btnAutoArm.setOnCheckedChangeListener(autoArmListener);

                            if(application.isGeoFenceServiceRunning())
                            {
                                // If the application holds no intent for the geofence service, one
                                // is built for GeofenceClientService, because stopService needs an
                                // intent that names the service.
                                if(application.geofenceService == null)
                                {
                                    application.geofenceService = new Intent(SettingsActivity.this, GeofenceClientService.class);
                                }
                                stopService(application.geofenceService);

                            }
                            dialog.dismiss();
                        }


                    })
                    .show();
        }
        else {
            // The enable branch mirrors the disable branch. Cancelling sets the switch back off,
            // and confirming stores autoarm true, then moves on to AutoArmActivity to configure
            // it.
            alertDialog.setTitle(getText(R.string.use_auto_arm))
                    .setMessage(getText(R.string.use_auto_arm_msg))
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Sets the switch back off with the listener detached, so no new
                            // dialog appears.
                            btnAutoArm.setOnCheckedChangeListener(null);
                            btnAutoArm.setChecked(false);
                            btnAutoArm.setOnCheckedChangeListener(autoArmListener);
                        }
                    })
                    .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            btnAutoArm.setOnCheckedChangeListener(null);
                            btnAutoArm.setChecked(false);
                            btnAutoArm.setOnCheckedChangeListener(autoArmListener);
                        }
                    })
                    .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // autoarm is stored as true before the configuration screen opens, so
                            // that screen and later visits here see it enabled.
                            application.getAlarmSettings().edit();
                            application.getAlarmSettings().putBoolean("autoarm", true);
                            application.getAlarmSettings().commit();


                            Intent i = new Intent(getApplicationContext(), AutoArmActivity.class);
                            startActivity(i);
                            finish();

                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    } // end btnAutoArm_click

    /**
     * Reloads the device row before writing, so the update starts from the stored columns rather
     * than the copy held since onCreate. It then stores the text flag as 1 or 0 and sends the
     * device to the server. The row is expected to still exist under the same UID and user.
     */
    public void btnText_click(View v) {
        Guardzilla.appendLog("Text switch clicked.", activity.getClass().getSimpleName());
        if (currentDevice != null) {
            DeviceDataSource dataSource = new DeviceDataSource(this);
            dataSource.open();
            currentDevice = dataSource.getDeviceByUID(currentDevice.getUID(), application.signupPrefs.getInt("UserID", 0));
            currentDevice.setText(btnText.isChecked() ? 1 : 0);
            dataSource.updateDevice(currentDevice);
            dataSource.close();
            updateSettings();
        }
    }

    /**
     * Same reload, set, save and send sequence as btnText_click, for the push flag.
     */
    public void btnPush_click(View v) {
        Guardzilla.appendLog("Push switch clicked.", activity.getClass().getSimpleName());
        if (currentDevice != null) {
            DeviceDataSource dataSource = new DeviceDataSource(this);
            dataSource.open();
            currentDevice = dataSource.getDeviceByUID(currentDevice.getUID(), application.signupPrefs.getInt("UserID", 0));
            currentDevice.setPush(btnPush.isChecked() ? 1 : 0);
            dataSource.updateDevice(currentDevice);
            dataSource.close();
            updateSettings();
        }
    }

    /**
     * Same sequence for the email flag.
     */
    public void btnEmail_click(View v) {
        Guardzilla.appendLog("Email switch clicked.", activity.getClass().getSimpleName());
        if (currentDevice != null) {
            DeviceDataSource dataSource = new DeviceDataSource(this);
            dataSource.open();
            currentDevice = dataSource.getDeviceByUID(currentDevice.getUID(), application.signupPrefs.getInt("UserID", 0));
            currentDevice.setEmail(btnEmail.isChecked() ? 1 : 0);
            dataSource.updateDevice(currentDevice);
            dataSource.close();
            updateSettings();
        }
    }

    /**
     * Unless a subscription screen is showing, starts a background thread that waits 500 ms and
     * then checks whether the whole app, not just this screen, has gone to the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        // if we are showing subscription we dont want to log ourselves out
        if (!application.ShowingSubscription) {
            try {
                // wait for .5 seconds and then see if we are coming from this app or another
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                        }

                        // When the app is in the background, the flag is recorded and the camera
                        // is disconnected and released, except while the arm/disarm screen is
                        // running.
                        if (application.isApplicationSentToBackground(activity)) {
                            application.wentToBackground = true;

                            //Only disconnect if the arm disarm activity is not running.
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
     * Rebuilds the per-camera option rows. A type 3 device gets a shorter list without Recording,
     * Arming Delay and LED Indicator, and a shared device loses Change Camera Passwords. For
     * example, an unshared type 3 device gets 4 + 7 = 11 rows, while a null or other-type unshared
     * device gets 4 + 10 = 14 rows.
     */
    private void initList() {
        optionsList.clear();

        // With no current device, shared stays false, so the password option is shown.
        boolean shared = false;
        if (currentDevice != null) {
            shared = (currentDevice.getShared() != 0);
        }

        optionsList.add(createOption("option", "Manage Your Account"));
        optionsList.add(createOption("option", "Manage Shared Devices"));
        optionsList.add(createOption("option", "Signal Strength"));
        optionsList.add(createOption("option", "Motion Sensitivity"));

        if ((currentDevice != null) && (currentDevice.getType() == 3)) {
            optionsList.add(createOption("option", "Picture Quality"));
            if (!shared)
                optionsList.add(createOption("option", "Change Camera Passwords"));
            optionsList.add(createOption("option", "Set Timezone"));
            optionsList.add(createOption("option", "Night Vision"));
            optionsList.add(createOption("option", "WiFi Setup"));
            optionsList.add(createOption("option", "Network Settings"));
            optionsList.add(createOption("option", "Camera Details"));
        } else {
            optionsList.add(createOption("option", "Recording"));
            optionsList.add(createOption("option", "Picture Quality"));
            if (!shared)
                optionsList.add(createOption("option", "Change Camera Passwords"));
            optionsList.add(createOption("option", "Arming Delay"));
            optionsList.add(createOption("option", "Set Timezone"));
            optionsList.add(createOption("option", "Night Vision"));
            optionsList.add(createOption("option", "LED Indicator"));
            optionsList.add(createOption("option", "WiFi Setup"));
            optionsList.add(createOption("option", "Network Settings"));
            optionsList.add(createOption("option", "Camera Details"));

        }
    }


    @SuppressWarnings("SameParameterValue")
    private HashMap<String, String> createOption(String key, String name) {
        HashMap<String, String> option = new HashMap<String, String>();
        option.put(key, name);
        return option;
    }

    /**
     * Sends the current device, the user id and the timezone offset to the server; nothing is sent
     * when no device was found.
     */
    private void updateSettings() {

        if (currentDevice != null) {
            RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), currentDevice, application.getTimezoneOffset());
        }
    }

    /**
     * Copies the saved state into the switches. Text, email and push come from the device row and
     * are on only when the stored value is exactly 1; siren and auto-arm come from the alarm
     * settings and default to off.
     */
    private void loadSettings() {

        if (currentDevice != null) {
            if (currentDevice.getText() == 1) {
                btnText.setChecked(true);

            } else {
                btnText.setChecked(false);
            }

            if (currentDevice.getEmail() == 1) {
                btnEmail.setChecked(true);
            } else {
                btnEmail.setChecked(false);
            }

            if (currentDevice.getPush() == 1) {
                btnPush.setChecked(true);

            } else {
                btnPush.setChecked(false);
            }
        }

        if (application.getAlarmSettings().getBoolean("siren", false)) {
            btnSiren.setChecked(true);

        } else {
            btnSiren.setChecked(false);
        }

        if (application.getAlarmSettings().getBoolean("autoarm", false)) {
            btnAutoArm.setChecked(true);

        } else {
            btnAutoArm.setChecked(false);
        }


        // The stored duration is turned into a radio index, with 30 seconds (index 2) used when
        // nothing is stored. A stored value outside the five known durations falls back to index
        // 1, the 15-second button.
        int duration = application.getAlarmSettings().getInt("siren_duration", 30);
        int index = 1;
        switch (duration) {
            case (5): {
                index = 0;
                break;
            }
            case (15): {
                index = 1;
                break;
            }
            case (30): {
                index = 2;
                break;
            }
            case (60): {
                index = 3;
                break;
            }
            case (120): {
                index = 4;
                break;
            }
        }
        // Selects the button by its child position, so the group's children must stay in the order
        // 5, 15, 30, 60, 120. Checking it runs the listener attached in onCreate, which writes the
        // mapped duration back.
        RadioButton radio = (RadioButton) rgoSirenDuration.getChildAt(index);
        rgoSirenDuration.check(radio.getId());
    }

    /**
     * Handles taps on the image-style toggles, the back button and the auto-arm image by view id.
     * After the switch it commits the alarm settings, sends the device to the server, and opens
     * MainActivity, finishing this screen.
     */
    public void onClick(View view) {
        @SuppressWarnings("rawtypes")
        Intent intent = null;

        boolean val = false;
        boolean notify = false;

        // An edit is opened before the switch and committed once after it, so the toggles in the
        // cases are saved together.
        application.getAlarmSettings().edit();
        switch (view.getId()) {



            case (R.id.btnBack): {
                intent = new Intent(getApplicationContext(), MainActivity.class);
                break;
            }

            // Inverts the stored email flag, then sets the image and the switch to the new value.
            // For example, stored false becomes true with the on image and the switch checked.
            case (R.id.btnSettingsEmail): {
                val = application.getAlarmSettings().getBoolean("email", false);
                application.getAlarmSettings().putBoolean("email", !(val));
                if (val) {
                    btnSettingsEmail.setImageResource(R.drawable.off_small);
                    // Because the switch listeners are attached by now, changing the switch state
                    // here also runs btnEmail_click, which writes the device row and sends it.
                    btnEmail.setChecked(false);
                } else {
                    btnSettingsEmail.setImageResource(R.drawable.on_small);
                    btnEmail.setChecked(true);
                }
                // notify marks the notification toggles, which also need the device sent and the
                // combined receive image refreshed after the switch.
                notify = true;
                break;
            }

            case (R.id.btnSettingsPush): {
                val = application.getAlarmSettings().getBoolean("push", false);
                application.getAlarmSettings().putBoolean("push", !(val));
                if (val) {
                    btnSettingsPush.setImageResource(R.drawable.off_small);
                    btnPush.setChecked(false);

                } else {
                    btnSettingsPush.setImageResource(R.drawable.on_small);
                    btnPush.setChecked(true);

                }
                notify = true;
                break;
            }


            // The siren toggle does not set notify, so only the alarm setting and the siren views
            // change.
            case (R.id.btnSettingsSiren): {
                val = application.getAlarmSettings().getBoolean("siren", false);
                application.getAlarmSettings().putBoolean("siren", !(val));
                if (val) {
                    btnSettingsSiren.setImageResource(R.drawable.off_large);
                    btnSiren.setChecked(false);
                } else {
                    btnSettingsSiren.setImageResource(R.drawable.on_large);
                    btnSiren.setChecked(true);
                }
                break;
            }

            case (R.id.btnSettingsText): {
                val = application.getAlarmSettings().getBoolean("text", false);
                application.getAlarmSettings().putBoolean("text", !(val));
                if (val) {
                    btnSettingsText.setImageResource(R.drawable.off_small);
                    btnText.setChecked(false);
                } else {
                    btnSettingsText.setImageResource(R.drawable.on_small);
                    btnText.setChecked(true);
                }

                notify = true;
                break;
            }

            // The auto-arm image shows the same confirm dialogs as btnAutoArm_click, chosen by the
            // stored value. Here the switch is changed with its listener attached.
            case (R.id.btnSettingsAutoArm): {
                val = application.getAlarmSettings().getBoolean("autoarm", false);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(application.context);
                if (val) {
                    alertDialog.setTitle(getText(R.string.disable_auto_arm))
                            .setMessage(getText(R.string.disable_auto_arm_msg))
                            .setCancelable(true)
                            .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    btnAutoArm.setChecked(true);
                                }
                            })
                            .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                                // Same disable steps as the switch dialog: store false, set the
                                // views, and stop the geofence service if it is running.
                                public void onClick(DialogInterface dialog, int id) {
                                    application.getAlarmSettings().edit();
                                    application.getAlarmSettings().putBoolean("autoarm", false);
                                    application.getAlarmSettings().commit();
                                    btnSettingsAutoArm.setImageResource(R.drawable.off_large);
                                    btnAutoArm.setChecked(false);


                                    if(application.isGeoFenceServiceRunning())
                                    {
                                        if(application.geofenceService == null)
                                        {
                                            application.geofenceService = new Intent(SettingsActivity.this, GeofenceClientService.class);
                                        }
                                        stopService(application.geofenceService);

                                    }
                                    dialog.dismiss();
                                }


                            })
                            .show();
                } else {
                    alertDialog.setTitle(getText(R.string.use_auto_arm))
                            .setMessage(getText(R.string.use_auto_arm_msg))
                            .setCancelable(true)
                            .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    btnAutoArm.setChecked(false);
                                }
                            })
                            .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {



                                    Intent i = new Intent(getApplicationContext(), AutoArmActivity.class);
                                    startActivity(i);
                                    finish();

                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                break;
            }

            default: {
                break;
            }

        } // end switch

        application.getAlarmSettings().commit();

        // The receive image is on when any of the email, text or push flags in the alarm settings
        // is true, and off only when all three are false.
        if (notify) {

            if (currentDevice != null) {
                RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), currentDevice, application.getTimezoneOffset());
            }

            if (application.getAlarmSettings().getBoolean("email", false)
                    || application.getAlarmSettings().getBoolean("text", false)
                    || application.getAlarmSettings().getBoolean("push", false)) {
                btnSettingsReceive.setImageResource(R.drawable.on_large);
            } else {
                btnSettingsReceive.setImageResource(R.drawable.off_large);
            }
        }

        // Removes the press tint that onTouch put on these images.
        btnSettingsText.getDrawable().clearColorFilter();
        btnSettingsEmail.getDrawable().clearColorFilter();
        btnSettingsPush.getDrawable().clearColorFilter();
        btnSettingsReceive.getDrawable().clearColorFilter();
        intent = new Intent(getApplicationContext(), MainActivity.class);
        if (intent != null) {

            if (currentDevice != null) {
                RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), currentDevice, application.getTimezoneOffset());
            }

            startActivity(intent);
            finish();
        }
    }

    @SuppressLint({"ClickableViewAccessibility", "NewApi"})
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Bounds are in the parent's coordinates, the same frame used for the UP test
                // below.
                touchArea = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                ImageView image = (ImageView) view;
                // Applies a tint over the drawable with SRC_ATOP, so only the image's drawn pixels
                // are darkened; invalidate redraws it.
                image.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                image.invalidate();

                break;
            // Event coordinates are relative to the view, so adding left and top moves them into
            // the parent's frame. For example, a view at left 100 and top 50 touched at (20, 10)
            // tests the point (120, 60).
            case MotionEvent.ACTION_UP:
                if (touchArea.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                    onClick(view);
                }
            // ACTION_UP has no break and falls through here, so the tint is cleared both after a
            // release and after a cancelled gesture.
            case MotionEvent.ACTION_CANCEL:
                image = (ImageView) view;
                image.getDrawable().clearColorFilter();
                view.invalidate();
                break;
            default:
                break;
        }
        // Returning true consumes every event, so this view receives the UP and CANCEL that follow
        // its DOWN.
        return true;
    }


    @SuppressWarnings("SameParameterValue")
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        if (group.getId() == R.id.rgoSirenDuration) {
            // An unmatched radio id stores 15 seconds.
            int duration = 15;
            switch (checkedId) {
                case (R.id.btnSirenDuration1): {
                    duration = 5;
                    break;
                }
                case (R.id.btnSirenDuration2): {
                    duration = 15;
                    break;
                }
                case (R.id.btnSirenDuration3): {
                    duration = 30;
                    break;
                }
                case (R.id.btnSirenDuration4): {
                    duration = 60;
                    break;
                }
                case (R.id.btnSirenDuration5): {
                    duration = 120;
                    break;
                }
            }
            application.getAlarmSettings().edit();
            application.getAlarmSettings().putInt("siren_duration", duration);
            application.getAlarmSettings().commit();
        }
    }

    @Override
    public void onBackPressed() {
        btnSettingsBack.performClick();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int row, long l) {
        Intent intent = null;
        //noinspection unchecked
        HashMap<String, String> data = (HashMap<String, String>) adapterView.getItemAtPosition(row);
        if (data.get("option").equals("Manage Address")) {
            // The MaaS screens get a MaaSEntry marker in signup preferences, committed before
            // launch, recording that they were entered from settings and for which part.
            SharedPreferences.Editor editor = application.signupPrefs.edit();
            editor.putString("MaaSEntry", "settings|location");
            editor.commit();
            intent = new Intent(getApplicationContext(), MaaSLocationActivity.class);
        }else if (data.get("option").equals("Manage Contacts")) {
            SharedPreferences.Editor editor = application.signupPrefs.edit();
            editor.putString("MaaSEntry", "settings|contacts");
            editor.commit();
            intent = new Intent(getApplicationContext(), MaaSContactsActivity.class);
        } else if (data.get("option").equals("Manage Cameras")) {
            SharedPreferences.Editor editor = application.signupPrefs.edit();
            editor.putString("MaaSEntry", "settings|devices");
            editor.commit();
            intent = new Intent(getApplicationContext(), MaaSDevicesActivity.class);
        } else if (data.get("option").equals("Motion Sensitivity")) {
            intent = new Intent(getApplicationContext(), MotionSensitivityActivity.class);
        } else if (data.get("option").equals("Manage Your Account")) {
            intent = new Intent(getApplicationContext(), ManageAccountActivity.class);
        } else if (data.get("option").equals("Manage Shared Devices")) {
            intent = new Intent(getApplicationContext(), DeviceListUninviteActivity.class);
        } else if (data.get("option").equals("Signal Strength")) {
            intent = new Intent(getApplicationContext(), WifiSignalActivity.class);
            // The signal strength screen is told it was opened from settings.
            intent.putExtra("source", "settings");
        } else if (data.get("option").equals("Cloud Services")) {
            intent = new Intent(getApplicationContext(), CloudServicesActivity.class);
        } else if (data.get("option").equals("Picture Quality")) {
            intent = new Intent(getApplicationContext(), PictureQualityActivity.class);
        } else if (data.get("option").equals("Night Vision")) {
            intent = new Intent(getApplicationContext(), NightVisionActivity.class);
        } else if (data.get("option").equals("LED Indicator")) {
            intent = new Intent(getApplicationContext(), LEDIndicatorActivity.class);
        } else if (data.get("option").equals("Change Camera Passwords")) {
            intent = new Intent(getApplicationContext(), ChangeCameraPasswordActivity.class);
        } else if (data.get("option").equals("Manage Subscription")) {
            // No screen is opened for this option.
        } else if (data.get("option").equals("Add Camera")) {
            intent = new Intent(getApplicationContext(), AddCameraStep1Activity.class);
            // The add-camera and camera-details screens receive PARENT set to settings.
            intent.putExtra("PARENT", "settings");
        } else if (data.get("option").equals("WiFi Setup")) {
            intent = new Intent(getApplicationContext(), WifiListActivity.class);
        } else if (data.get("option").equals("Arming Delay")) {
            intent = new Intent(getApplicationContext(), ArmingDelayActivity.class);
        } else if (data.get("option").equals("Recording")) {
            intent = new Intent(getApplicationContext(), RecordingActivity.class);
        } else if (data.get("option").equals("Cloud Recording")) {
            intent = new Intent(getApplicationContext(), AWSRecordingActivity.class);
        } else if (data.get("option").equals("Network Settings")) {
            intent = new Intent(getApplicationContext(), IPSettingsActivity.class);
        } else if (data.get("option").equals("Camera Details")) {
            intent = new Intent(getApplicationContext(), CameraDetailsActivity.class);
            intent.putExtra("PARENT", "settings");
        } else if (data.get("option").equals("Set Timezone")) {
            intent = new Intent(getApplicationContext(), TimezoneActivity.class);
        }
        // Nothing is launched when no label matched, and this screen then stays open.
        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }
}
