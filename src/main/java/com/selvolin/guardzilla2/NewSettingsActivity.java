/*
 * Settings hub in which each row opens a sub-screen and finishes this one, and Back returns to
 * MainActivity. Whether a row is wired, hidden or moved depends on stored prefs: the automation
 * flag, days since signup, and MaaS subscription or availability. It also depends on the type of
 * the current device, which is looked up in the database by the camera's UID or the last stored
 * UID. onPause starts a short delayed check that disconnects the camera once the app has gone to
 * the background.
 */
package com.selvolin.guardzilla2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.maas.MaaSIntroActivity;
import com.selvolin.guardzilla2.newsettings.AutoArmActivity;
import com.selvolin.guardzilla2.newsettings.NotificationsActivity;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.newsettings.ProMonitoringActivity;
import com.selvolin.guardzilla2.newsettings.SirenActivity;
import com.selvolin.guardzilla2.settings.NewUserHelpActivity;
import com.selvolin.guardzilla2.settings.automation.AutomationStartActivity;

public class NewSettingsActivity extends BaseActivity {

  /**
   * Used from the background thread in onPause, where `this` is the Runnable.
   */
  private NewSettingsActivity activity = this;

  private View btnBack;
  private View btnNext;
  private View btnOtherSettings;
  private View btnMonitoring; 
  private View btnCloudServices;
  private View btnNotificationSettings;
  private View btnAutoArmSettings;
  private View btnAutomation;
  private View btnNewUser;
  private View btnSettingsAutomation;
  private LinearLayout vwSettings;
  private View btnSirenSettings;
  private Device currentDevice;
  private View btnHelp;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupTemplateLayout(R.layout.v2_new_settings_new_activity, getString(R.string.settings), false, "help");
    Guardzilla.appendLog("Entered Settings", getClass().getSimpleName());
    showGears(true);

    btnNext = findViewById(R.id.btnNext);
    btnNext.setVisibility(View.INVISIBLE);
    btnBack = findViewById(R.id.btnBack);
    btnCloudServices = findViewById(R.id.btnCloudServices);
    btnSettingsAutomation = findViewById(R.id.btnAutomation);
    btnMonitoring = findViewById(R.id.vwMonitoring);
    btnNotificationSettings = findViewById(R.id.vwNotifications);
    btnSirenSettings = findViewById(R.id.vwSiren);
    btnAutoArmSettings = findViewById(R.id.vwAutoArm);
    btnOtherSettings = findViewById(R.id.vwOtherSettings);
    vwSettings = (LinearLayout)findViewById(R.id.vwSettings);
    btnNewUser = findViewById(R.id.vwNewUser);
    btnAutomation = findViewById(R.id.vwAutomation);

    btnBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        redirect(i);
      }
    });

    // The flag is read only here, so a change takes effect the next time the screen is created.
    final boolean automationEnabled = application.signupPrefs.getBoolean("AutomationEnabled", false);

    if (automationEnabled) {
      //show automation option
      btnAutomation.setVisibility(View.VISIBLE);
      btnAutomation.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Intent i = new Intent(getApplicationContext(), AutomationStartActivity.class);
          startActivity(i);
          finish();
        }
      });
    } else {
      //move automation option to the end and hide it
      vwSettings.removeView(btnAutomation);
      vwSettings.addView(btnAutomation);
      btnAutomation.setVisibility(View.INVISIBLE);
    }

    btnAutoArmSettings.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = new Intent(getApplicationContext(), AutoArmActivity.class);
        redirect(i);
      }
    });

    btnMonitoring.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = null;
        // An active subscription wins over mere availability. If neither holds, the click does
        // nothing and this screen stays open.
        if (application.hasMaaSSubscriptions()) {
          i = new Intent(getApplicationContext(), ProMonitoringActivity.class);
        } else if (application.isMaaSAvailable()) {
          i = new Intent(getApplicationContext(), MaaSIntroActivity.class);
        }
        if (i != null)
          redirect(i);
      }
    });

    btnNotificationSettings.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = new Intent(getApplicationContext(), NotificationsActivity.class);
        redirect(i);
      }
    });

    btnOtherSettings.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
        redirect(i);
      }
    });

    // The database is open only for this one lookup. A missing UserID counts as 0.
    DeviceDataSource datasource = new DeviceDataSource(this);
    datasource.open();
    if (application.getCamera() != null) {
      // The UID of the connected camera is preferred. Without a camera, the stored "LAST_UID" is
      // used, defaulting to "".
      currentDevice = datasource.getDeviceByUID(application.getCamera().getUID(), application.signupPrefs.getInt("UserID", 0));
    } else {
      currentDevice = datasource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""), application.signupPrefs.getInt("UserID", 0));
    }
    datasource.close();

    // The siren row works when no device is found or the type is anything but 3. A type 3 device
    // gets the same move-to-end-and-hide handling as the automation row.
    if (currentDevice == null || currentDevice.getType() != 3)
    {
      btnSirenSettings.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick (View v){
          Intent i = new Intent(getApplicationContext(), SirenActivity.class);
          redirect(i);
        }
      });
    } else {
      vwSettings.removeView(btnSirenSettings);
      vwSettings.addView(btnSirenSettings);
      btnSirenSettings.setVisibility(View.INVISIBLE);
    }

    // For example, 59 days keeps the new-user row active, while 60 removes it. GONE, unlike
    // INVISIBLE above, frees its space. A missing value counts as 0, so the row shows.
    int DaysSinceSignup = application.signupPrefs.getInt("DaysSinceSignup", 0);
    if (DaysSinceSignup < 60) {
      btnNewUser.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent i = new Intent(getApplicationContext(), NewUserHelpActivity.class);
          startActivity(i);
          finish();
        }
      });
    } else {
      btnNewUser.setVisibility(View.GONE);
    }

    btnHelp = findViewById(R.id.btnHelp);
    btnHelp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View view){
        Intent i = new Intent(getApplicationContext(), HelpActivity.class);
        // This screen's own package and class are passed so HelpActivity's close returns here.
        i.putExtra("package", packageName);
        i.putExtra("class", className);
        redirect(i);
      }
    });

    // The background is set only when a device record was found.
    if (currentDevice != null) {
      setBackgroundImage(currentDevice.getUID());
    }

  }

  /**
   * Finishing removes this screen from the back stack, so returning means starting it again.
   */
  private void redirect (Intent i) {
    startActivity(i);
    finish();
  }

  @Override
  public void onBackPressed() {
    // The back key acts the same as the Back button and goes to MainActivity.
    btnBack.performClick();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The background check is skipped while ShowingSubscription is set.
    if (!application.ShowingSubscription) {
      try {
        new Thread(new Runnable() {
          public void run() {
            try {
              // The thread waits half a second before asking whether the app went to the
              // background. Only then does it set wentToBackground and, unless an arm or disarm is
              // running, disconnect and then uninit the camera.
              Thread.sleep(500);
            } catch (Exception e) {
              Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
            }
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
  }
}
