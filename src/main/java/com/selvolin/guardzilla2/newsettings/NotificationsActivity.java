/*
 * Shows and edits three notification choices for one device (email, push and text), each stored as
 * 1 or 0 on a Device row in the local database. The device is found once in onCreate by the held
 * camera's UID, or by the saved LAST_UID when no camera is held, together with the stored user ID.
 * Each switch change re-reads that device, writes the changed flag back to the database, then
 * sends the whole device to the server through RestHandler. When no device is found, the switches
 * keep their layout state and toggling them does nothing.
 */
package com.selvolin.guardzilla2.newsettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.NewSettingsActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.RestHandler;

public class NotificationsActivity extends BaseActivity {
    /**
     * Explicit reference to this instance for use inside the anonymous listeners and the
     * background thread.
     */
    private NotificationsActivity activity = this;
    private Switch btnEmail;
    private Switch btnPush;
    private Switch btnText;
    private View btnNext;
    private View btnBack;
    private View btnHelp;
    /**
     * Device whose flags this screen edits. When it is null, every click handler and loadSettings
     * does nothing.
     */
    private Device currentDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_notifications_activity, getString(R.string.notification_title), false, "help");
        showGears(true);

        btnNext = findViewById(R.id.btnNext);
        // The template's Next button is hidden on this screen.
        btnNext.setVisibility(View.INVISIBLE);
        btnBack = findViewById(R.id.btnBack);
        btnEmail = (Switch) findViewById(R.id.swSettingsEmail);
        btnPush = (Switch) findViewById(R.id.swSettingsPush);
        btnText = (Switch) findViewById(R.id.swSettingsText);

        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                // Unlike Back, Help starts its screen directly and then finishes, passing the
                // packageName and className fields as extras.
                startActivity(i);
                finish();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), NewSettingsActivity.class);
                redirect(i);
            }
        });

        DeviceDataSource datasource = new DeviceDataSource(this);
        datasource.open();
        // UserID defaults to 0 when it was never saved, and LAST_UID defaults to an empty string.
        if (application.getCamera() != null) {
            currentDevice = datasource.getDeviceByUID(application.getCamera().getUID(), application.signupPrefs.getInt("UserID", 0));
        } else {
            currentDevice = datasource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""), application.signupPrefs.getInt("UserID", 0));
        }
        // The data source is closed right after the lookup, and each click handler opens its own.
        datasource.close();

        // Switches are filled before their listeners are attached, so these setChecked calls write
        // nothing to the database or server.
        loadSettings();
        btnEmail.setOnCheckedChangeListener(emailListener);
        btnPush.setOnCheckedChangeListener(pushListener);
        btnText.setOnCheckedChangeListener(textListener);
    }

    /**
     * Starts the target and finishes this activity, so it is not left on the back stack.
     */
    private void redirect(Intent i) {
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // The system back key behaves like the Back button.
        btnBack.performClick();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The background check is skipped while the application's ShowingSubscription flag is set.
        if (!application.ShowingSubscription) {
            try {
                // Waits briefly, then releases the camera if the app went to the background.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                        }

                        // Go to background.
                        if (application.isApplicationSentToBackground(activity)) {
                            application.wentToBackground = true;

                            // The camera stays connected during an arm or disarm. Otherwise it is
                            // disconnected, then uninitialised.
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
     * The three listeners ignore isChecked, and each click method reads its own switch's current
     * state instead.
     */
    private CompoundButton.OnCheckedChangeListener textListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            btnText_click(null);
        }
    };

    private CompoundButton.OnCheckedChangeListener pushListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            btnPush_click(null);
        }
    };

    private CompoundButton.OnCheckedChangeListener emailListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            btnEmail_click(null);
        }
    };

    /**
     * For example, turning the text switch on re-reads the device, sets text to 1, saves the row
     * locally, then posts the device with the user ID and timezone offset.
     */
    public void btnText_click(View v) {
        Guardzilla.appendLog("Text switch clicked.", activity.getClass().getSimpleName());

        if (currentDevice != null) {
            DeviceDataSource dataSource = new DeviceDataSource(this);
            dataSource.open();
            // The device is reloaded by UID before the flag changes, so the row written back
            // carries the database's current values for every other field.
            currentDevice = dataSource.getDeviceByUID(currentDevice.getUID(), application.signupPrefs.getInt("UserID", 0));
            currentDevice.setText(btnText.isChecked() ? 1 : 0);
            dataSource.updateDevice(currentDevice);
            dataSource.close();

            updateSettings();
        }
    }

    public void btnPush_click(View v) {
        Guardzilla.appendLog("Push switch clicked.", activity.getClass().getSimpleName());

        if (currentDevice != null) {
            DeviceDataSource dataSource = new DeviceDataSource(this);
            dataSource.open();
            currentDevice = dataSource.getDeviceByUID(currentDevice.getUID(), application.signupPrefs.getInt("UserID", 0));
            // Same flow as btnText_click, applied to the push flag: 1 when the switch is on, 0
            // when it is off.
            currentDevice.setPush(btnPush.isChecked() ? 1 : 0);
            dataSource.updateDevice(currentDevice);
            dataSource.close();

            updateSettings();
        }
    }

    public void btnEmail_click(View v) {
        Guardzilla.appendLog("Email switch clicked.", activity.getClass().getSimpleName());

        if (currentDevice != null) {
            DeviceDataSource dataSource = new DeviceDataSource(this);
            dataSource.open();
            currentDevice = dataSource.getDeviceByUID(currentDevice.getUID(), application.signupPrefs.getInt("UserID", 0));
            // Same flow again for the email flag, from the email switch's current state.
            currentDevice.setEmail(btnEmail.isChecked() ? 1 : 0);
            dataSource.updateDevice(currentDevice);
            dataSource.close();

            updateSettings();
        }
    }

    /**
     * Sends the whole current device, not only the changed flag, together with the stored user ID
     * and the application's timezone offset. Nothing is sent when no device was found.
     */
    private void updateSettings() {
        if (currentDevice != null) {
            RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), currentDevice, application.getTimezoneOffset());
        }
    }

    private void loadSettings() {
        if (currentDevice != null) {
            // Sets the switch to checked if the text option is 1.
            if (currentDevice.getText() == 1) {
                btnText.setChecked(true);
            } else {
                btnText.setChecked(false);
            }

            // Sets the switch to checked if the email option is 1.
            if (currentDevice.getEmail() == 1) {
                btnEmail.setChecked(true);
            } else {
                btnEmail.setChecked(false);
            }

            // Sets the switch to checked if the push option is 1.
            if (currentDevice.getPush() == 1) {
                btnPush.setChecked(true);
            } else {
                btnPush.setChecked(false);
            }
        }
    }
}
