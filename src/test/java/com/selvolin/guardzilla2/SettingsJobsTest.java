/*
 * Drives the app's settings screens under Robolectric against a local test cloud and simulated
 * cameras, and checks what each tap stores, sends and opens. Before every test, setUp starts the
 * cloud, creates an account and remembers its credentials. The resulting userId keys every stored
 * camera record and every cloud lookup. Most tests build a screen, tap a view and read the next
 * started Intent through TestEnv.nextStarted. Camera tests connect a SimulatedCamera first, and
 * tearDown drops that connection before stopping the environment.
 */
package com.selvolin.guardzilla2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.selvolin.cloud.CloudServer;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.maas.MaaSIntroActivity;
import com.selvolin.guardzilla2.newsettings.NotificationsActivity;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.newsettings.ProMonitoringActivity;
import com.selvolin.guardzilla2.newsettings.SirenActivity;
import com.selvolin.guardzilla2.services.GeofenceClientService;
import com.selvolin.guardzilla2.settings.ArmingDelayActivity;
import com.selvolin.guardzilla2.settings.AudioMotionDetectionActivity;
import com.selvolin.guardzilla2.settings.AutoArmDeviceListActivity;
import com.selvolin.guardzilla2.settings.CallButtonActivity;
import com.selvolin.guardzilla2.settings.CameraDetailsActivity;
import com.selvolin.guardzilla2.settings.ChangeCameraPasswordActivity;
import com.selvolin.guardzilla2.settings.DeviceListUninviteActivity;
import com.selvolin.guardzilla2.settings.FCCComplianceActivity;
import com.selvolin.guardzilla2.settings.LEDIndicatorActivity;
import com.selvolin.guardzilla2.settings.ManageAccountActivity;
import com.selvolin.guardzilla2.settings.NightVisionActivity;
import com.selvolin.guardzilla2.settings.PictureQualityActivity;
import com.selvolin.guardzilla2.settings.RecordingActivity;
import com.selvolin.guardzilla2.settings.TimezoneActivity;
import com.selvolin.guardzilla2.settings.NewUserHelpActivity;
import com.selvolin.guardzilla2.settings.automation.AutomationStartActivity;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.CameraSimulator;
import com.tutk.IOTC.SimulatedCamera;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The settings hub and the settings reached from it: alerts, siren, auto-arm, the per-camera menu
 * and the arming delay.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Account credentials handed to TestEnv.createAccount and TestEnv.remember in setUp for each
     * test.
     */
    private static final String EMAIL = "pat@mail.example";
    private static final String PASS = "secret1";
    /**
     * UID is the camera used by default in storeCamera calls, connectCamera and the one-argument
     * cloudFlag. UID2 and UID3 add a second and third camera for the list and menu tests.
     */
    private static final String UID = "GZSET0000000000000A1";
    private static final String UID2 = "GZSET0000000000000A2";
    private static final String UID3 = "GZSET0000000000000A3";

    /**
     * Reassigned in every setUp from the id createAccount returns, so each test works on its own
     * fresh account.
     */
    private int userId;

    /**
     * The cloud is started before the account is created, and the returned id is kept for the
     * camera and cloud lookups that follow.
     */
    @Before
    public void setUp() throws Exception {
        TestEnv.startCloud();
        userId = TestEnv.createAccount(EMAIL, PASS, "5555550100");
        TestEnv.remember(EMAIL, PASS, userId);
    }

    /**
     * The camera connection is dropped before the environment stops, so a test that connected one
     * does not leave it open when the next test starts.
     */
    @After
    public void tearDown() {
        TestEnv.app().disconnectCamera();
        TestEnv.stop();
    }

    // ---- settings hub ----

    @Test
    public void settingsHub() throws Exception {
        // A type 2 camera plus the HasMaaS flag makes every hub row lead somewhere. Without a
        // plan, the monitoring row opens nothing or the intro screen, as
        // monitoringRowDependsOnPlanAndCountry shows.
        storeCamera(UID, 2);
        TestEnv.prefs().edit().putBoolean("HasMaaS", true).commit();

        assertEquals(NotificationsActivity.class.getName(), openFromHub(R.id.vwNotifications));
        assertEquals(SirenActivity.class.getName(), openFromHub(R.id.vwSiren));
        assertEquals(com.selvolin.guardzilla2.newsettings.AutoArmActivity.class.getName(), openFromHub(R.id.vwAutoArm));
        assertEquals(OtherSettingsActivity.class.getName(), openFromHub(R.id.vwOtherSettings));
        assertEquals(NewUserHelpActivity.class.getName(), openFromHub(R.id.vwNewUser));
        assertEquals(ProMonitoringActivity.class.getName(), openFromHub(R.id.vwMonitoring));
        // Besides the class returned here, openFromHub also asserts for every row that the hub
        // finishes itself once it starts the next screen.
        assertEquals(MainActivity.class.getName(), openFromHub(R.id.btnBack));
    }

    @Test
    public void hubRowsFollowTheAccountFlagsAndCameraType() throws Exception {
        // With no flags set and no camera stored, the automation row starts invisible and the
        // new-user help row is visible.
        NewSettingsActivity hub = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        assertEquals(View.INVISIBLE, hub.findViewById(R.id.vwAutomation).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.vwNewUser).getVisibility());

        // AutomationEnabled plus 60 days since signup flips both rows. A new hub is built after
        // the preferences change because the rows are checked on a freshly created screen.
        TestEnv.prefs().edit().putBoolean("AutomationEnabled", true).putInt("DaysSinceSignup", 60).commit();
        storeCamera(UID, 3);
        hub = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.vwAutomation).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.vwNewUser).getVisibility());
        // An outdoor camera (type 3) has no siren: its row is hidden and does nothing.
        assertEquals(View.INVISIBLE, hub.findViewById(R.id.vwSiren).getVisibility());
        // nextStarted with a 100 ms wait returns null when the tap started nothing, which is how
        // an inert row is detected.
        hub.findViewById(R.id.vwSiren).performClick();
        assertNull(TestEnv.nextStarted(hub, 100));

        // openFromHub builds its own hub, which reads the same preferences, so the automation row
        // now opens the automation start screen.
        assertEquals(AutomationStartActivity.class.getName(), openFromHub(R.id.vwAutomation));
    }

    @Test
    public void automationTurnedOnInTheCloudShowsItsServices() throws Exception {
        // Automation is switched on in the cloud rather than in preferences, so the hub's row only
        // appears if the app picks the setting up while starting through MainActivity.
        CloudServer.setAutomation(EMAIL, "Nest", "Alexa");
        MainActivity main = (MainActivity) TestEnv.startApp();
        main.findViewById(R.id.vwSettings).performClick();
        NewSettingsActivity hub = (NewSettingsActivity) TestEnv.launch(TestEnv.nextStarted(main, 1000));
        assertEquals(View.VISIBLE, hub.findViewById(R.id.vwAutomation).getVisibility());

        hub.findViewById(R.id.vwAutomation).performClick();
        AutomationStartActivity automation = (AutomationStartActivity) TestEnv.launch(TestEnv.nextStarted(hub, 1000));
        // Only the two services named to the cloud are shown. IFTTT, which was not named, is gone,
        // and the no-services label is hidden because at least one service exists.
        assertEquals(View.VISIBLE, automation.findViewById(R.id.vwNest).getVisibility());
        assertEquals(View.VISIBLE, automation.findViewById(R.id.vwAlexa).getVisibility());
        assertEquals(View.GONE, automation.findViewById(R.id.vwIFTTT).getVisibility());
        assertEquals(View.GONE, automation.findViewById(R.id.lblNoServices).getVisibility());
        automation.findViewById(R.id.btnBack).performClick();
        // Back from the automation screen starts the hub again rather than just finishing.
        assertEquals(NewSettingsActivity.class.getName(), TestEnv.nextStarted(automation, 1000).getComponent().getClassName());
    }

    /**
     * The fixed 411x891 dp screen gives the list room to lay out every row. The test then requires
     * the number of child views to equal the adapter count, so every option has a visible row.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void cameraMenuFromTheStartShowsEachOptionInItsRow() throws Exception {
        TestEnv.addCamera(userId, UID, "Hall", 2);
        MainActivity main = (MainActivity) TestEnv.startApp();
        main.findViewById(R.id.vwSettings).performClick();
        NewSettingsActivity hub = (NewSettingsActivity) TestEnv.launch(TestEnv.nextStarted(main, 1000));
        hub.findViewById(R.id.vwOtherSettings).performClick();
        OtherSettingsActivity menu = (OtherSettingsActivity) TestEnv.launch(TestEnv.nextStarted(hub, 1000));
        ListView rows = menu.findViewById(R.id.lstSettingsOptions);
        assertTrue(rows.getCount() > 1);
        assertEquals(rows.getCount(), rows.getChildCount());
        // Each laid-out row must show the same text as its adapter entry's "option" value and be
        // at least 48 pixels tall.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.lblDeviceName);
            assertEquals(((Map<?, ?>) rows.getItemAtPosition(i)).get("option"), label.getText().toString());
            assertTrue(label.isShown() && label.getHeight() >= 48);
        }
    }

    @Test
    public void monitoringRowDependsOnPlanAndCountry() throws Exception {
        // Neither a monitoring plan nor a US SIM: the row does nothing.
        NewSettingsActivity hub = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        hub.findViewById(R.id.vwMonitoring).performClick();
        assertNull(TestEnv.nextStarted(hub, 100));

        // Setting the shadowed SIM country to "us" is enough, with no monitoring plan stored, for
        // the row to open the monitoring intro screen.
        TelephonyManager telephony = (TelephonyManager) TestEnv.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("us");
        assertEquals(MaaSIntroActivity.class.getName(), openFromHub(R.id.vwMonitoring));
    }

    // ---- text, e-mail and push alerts ----

    @Test
    public void alertsPerCamera() throws Exception {
        // A newly stored camera starts with all three alert switches off.
        storeCamera(UID, 2);
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        Switch email = screen.findViewById(R.id.swSettingsEmail);
        Switch push = screen.findViewById(R.id.swSettingsPush);
        Switch text = screen.findViewById(R.id.swSettingsText);
        assertFalse(email.isChecked() || push.isChecked() || text.isChecked());

        email.performClick();
        push.performClick();

        // Each tapped switch is stored on the camera record as 1 and each untouched one as 0. The
        // cloud copy updates asynchronously, hence the wait of up to 10 seconds for both flags,
        // while TextEnabled stays false.
        Device device = storedCamera(UID);
        assertEquals(1, device.getEmail());
        assertEquals(1, device.getPush());
        assertEquals(0, device.getText());
        assertTrue(TestEnv.waitFor(() -> cloudFlag("EmailEnabled") && cloudFlag("PushEnabled"), 10000));
        assertFalse(cloudFlag("TextEnabled"));

        // A new screen must read the stored values back: e-mail and push on, text off.
        screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        assertTrue(((Switch) screen.findViewById(R.id.swSettingsEmail)).isChecked());
        assertTrue(((Switch) screen.findViewById(R.id.swSettingsPush)).isChecked());
        assertFalse(((Switch) screen.findViewById(R.id.swSettingsText)).isChecked());
    }

    // ---- siren ----

    @Test
    public void sirenOnOffTypeAndDuration() throws Exception {
        // A waitFor whose condition is never true simply lets a second pass, giving the new screen
        // time to receive the camera's replies before the taps.
        SimulatedCamera camera = connectCamera(4);
        SirenActivity screen = Robolectric.buildActivity(SirenActivity.class).setup().get();
        TestEnv.waitFor(() -> false, 1000);

        // The second type first, then the switch on, then a minute.
        screen.findViewById(R.id.btnSirenType1).performClick();
        screen.findViewById(R.id.swSettingsSiren).performClick();
        // On this type 4 camera, switching the siren on makes the simulated camera sound it within
        // 10 seconds.
        assertTrue(TestEnv.waitFor(camera::isSirenSounding, 10000));
        screen.findViewById(R.id.btnSirenDuration4).performClick();

        // Reopened, the screen loads the record, then shows what the camera reports (a minute).
        screen = Robolectric.buildActivity(SirenActivity.class).setup().get();
        RadioButton minute = screen.findViewById(R.id.btnSirenDuration4);
        assertTrue(TestEnv.waitFor(minute::isChecked, 10000));
        assertTrue(((RadioButton) screen.findViewById(R.id.btnSirenType1)).isChecked());
        assertTrue(((Switch) screen.findViewById(R.id.swSettingsSiren)).isChecked());
    }

    @Test
    public void sirenOfOtherCamerasIsKeptOnTheDeviceRecord() throws Exception {
        // On a type 2 camera the same taps only change the stored record. The camera is not told
        // to sound, as the isSirenSounding check below shows.
        SimulatedCamera camera = connectCamera(2);
        SirenActivity screen = Robolectric.buildActivity(SirenActivity.class).setup().get();

        screen.findViewById(R.id.btnSirenType1).performClick();
        screen.findViewById(R.id.swSettingsSiren).performClick();
        screen.findViewById(R.id.btnSirenDuration5).performClick();

        Device device = storedCamera(UID);
        // Choosing btnSirenType1 and then switching on stores sirenEnabled as 2, and
        // btnSirenDuration5 stores 120.
        assertEquals(2, device.getSirenEnabled());
        assertEquals(120, device.getSirenDuration());
        assertFalse(camera.isSirenSounding());

        screen = Robolectric.buildActivity(SirenActivity.class).setup().get();
        assertTrue(((RadioButton) screen.findViewById(R.id.btnSirenType1)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.btnSirenDuration5)).isChecked());
        assertTrue(((Switch) screen.findViewById(R.id.swSettingsSiren)).isChecked());

        // The switch follows this camera's record, not the siren last set on another camera.
        TestEnv.app().getAlarmSettings().edit();
        TestEnv.app().getAlarmSettings().putBoolean("siren", false);
        TestEnv.app().getAlarmSettings().commit();
        screen = Robolectric.buildActivity(SirenActivity.class).setup().get();
        assertTrue(((Switch) screen.findViewById(R.id.swSettingsSiren)).isChecked());

        // Arming hands the camera the siren and its duration from the record.
        byte[] alarm = armedAlarm(camera);
        assertEquals(1, alarm[2]);
        assertEquals(120, alarm[5]);
    }

    @Test
    public void sirenChosenOnAGz360IsSentWhenArming() throws Exception {
        // The type 4 camera gets the same check: a siren chosen on the screen must reach the
        // camera in the arm command's arguments.
        SimulatedCamera camera = connectCamera(4);
        SirenActivity screen = Robolectric.buildActivity(SirenActivity.class).setup().get();
        TestEnv.waitFor(() -> false, 1000);
        screen.findViewById(R.id.btnSirenType1).performClick();
        screen.findViewById(R.id.swSettingsSiren).performClick();
        screen.findViewById(R.id.btnSirenDuration5).performClick();

        byte[] alarm = armedAlarm(camera);
        assertEquals(1, alarm[2]);
        assertEquals(120, alarm[5]);

        // Switched off, the next arm sends the siren off.
        screen.findViewById(R.id.swSettingsSiren).performClick();
        TestEnv.app().sendArmDisarmCommand(false, false, false);
        assertTrue(TestEnv.waitFor(() -> !camera.isArmed(), 10000));
        // Byte 2 of the new arm arguments drops to 0 once the siren is off.
        assertEquals(0, armedAlarm(camera)[2]);
    }

    // ---- auto-arm ----

    @Test
    public void autoArm() throws Exception {
        // The stored GPS fix at 40.0, -75.0 is what the map screen saves when OK is tapped.
        storeCamera(UID, 2);
        putLocation(40.0, -75.0);
        com.selvolin.guardzilla2.newsettings.AutoArmActivity screen =
                Robolectric.buildActivity(com.selvolin.guardzilla2.newsettings.AutoArmActivity.class).setup().get();

        screen.findViewById(R.id.swSettingsAutoArm).performClick();
        // Turning the switch on first asks for confirmation under the use_auto_arm title. idle()
        // then runs the work the positive button posted to the main looper.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.use_auto_arm), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The screen asks for the permission the geofence service needs.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Anything started before the permission answer is drained, so nextStarted below sees only
        // what the grant itself starts.
        shadowOf(screen).getNextStartedActivity();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // The permission is granted on the shadow application, and the result is delivered by hand
        // because Robolectric does not call onRequestPermissionsResult on its own.
        shadowOf(TestEnv.app()).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent next = TestEnv.nextStarted(screen, 1000);
        // The granted permission leads to the map screen in the settings package, a different
        // class from the newsettings screen with the same simple name.
        assertEquals(com.selvolin.guardzilla2.settings.AutoArmActivity.class.getName(), next.getComponent().getClassName());

        Activity map = TestEnv.launch(next);
        idle();
        // OK stores the flag and the fix as floats, hence the 0.001 tolerance, and moves on to the
        // camera list.
        map.findViewById(R.id.btnOK).performClick();
        assertTrue(TestEnv.app().getAlarmSettings().getBoolean("autoarm", false));
        assertEquals(40.0, TestEnv.app().getAlarmSettings().getFloat("autoarm_latitude", 0), 0.001);
        assertEquals(-75.0, TestEnv.app().getAlarmSettings().getFloat("autoarm_longitude", 0), 0.001);
        assertEquals(AutoArmDeviceListActivity.class.getName(), TestEnv.nextStarted(map, 1000).getComponent().getClassName());

        // The system runs the started service; it puts a fence round the saved place, and the
        // phone, being there, is reported inside it.
        Intent service = shadowOf(TestEnv.app()).getNextStartedService();
        assertEquals(GeofenceClientService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(GeofenceClientService.class, service).create().startCommand(0, 1);
        // Success is at least one broadcast with the geofence action, counted by
        // geofenceBroadcasts over every broadcast sent so far.
        assertTrue(TestEnv.waitFor(() -> geofenceBroadcasts() > 0, 10000));
    }

    @Test
    public void autoArmStaysOffWhenCancelledOrDenied() throws Exception {
        // No camera or location is stored here, and three refusals are checked in turn on one
        // screen.
        com.selvolin.guardzilla2.newsettings.AutoArmActivity screen =
                Robolectric.buildActivity(com.selvolin.guardzilla2.newsettings.AutoArmActivity.class).setup().get();
        Switch autoArm = screen.findViewById(R.id.swSettingsAutoArm);

        autoArm.performClick();
        // The negative button leaves the switch off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(autoArm.isChecked());

        // Closed with Back, the prompt also leaves the switch off.
        autoArm.performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertFalse(autoArm.isChecked());

        autoArm.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Any started activity is drained before the denial, so a null from nextStarted means the
        // denial itself started nothing.
        shadowOf(screen).getNextStartedActivity();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denied permission opens no map, stores no autoarm flag and turns the switch back off.
        assertNull(TestEnv.nextStarted(screen, 100));
        assertFalse(TestEnv.app().getAlarmSettings().getBoolean("autoarm", false));
        assertFalse(autoArm.isChecked());
    }

    @Test
    public void turningAutoArmOffStopsTheGeofenceService() throws Exception {
        // The stored autoarm flag and an ActivityManager that lists GeofenceClientService as
        // running make the screen open with the switch already on.
        TestEnv.app().getAlarmSettings().edit();
        TestEnv.app().getAlarmSettings().putBoolean("autoarm", true);
        TestEnv.app().getAlarmSettings().commit();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(TestEnv.app(), GeofenceClientService.class);
        ActivityManager manager = (ActivityManager) TestEnv.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(Collections.singletonList(running));

        com.selvolin.guardzilla2.newsettings.AutoArmActivity screen =
                Robolectric.buildActivity(com.selvolin.guardzilla2.newsettings.AutoArmActivity.class).setup().get();
        Switch autoArm = screen.findViewById(R.id.swSettingsAutoArm);
        assertTrue(autoArm.isChecked());

        autoArm.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Turning the switch off asks under the disable_auto_arm title. Confirming it clears the
        // switch and the stored flag, and stops the service.
        assertEquals(screen.getString(R.string.disable_auto_arm), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(autoArm.isChecked());
        assertFalse(TestEnv.app().getAlarmSettings().getBoolean("autoarm", true));
        // The shadow application records stopService calls, and the next one must name
        // GeofenceClientService.
        assertEquals(GeofenceClientService.class.getName(),
                shadowOf(TestEnv.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void autoArmCameras() throws Exception {
        // Two cameras, of types 2 and 4, give the list two rows. The second row belongs to UID2,
        // as the stored autoArm values below confirm.
        storeCamera(UID, 2);
        storeCamera(UID2, 4);
        com.selvolin.guardzilla2.newsettings.AutoArmActivity settings =
                Robolectric.buildActivity(com.selvolin.guardzilla2.newsettings.AutoArmActivity.class).setup().get();
        settings.findViewById(R.id.vwCameras).performClick();
        Activity list = TestEnv.launch(TestEnv.nextStarted(settings, 1000));
        idle();

        ListView rows = list.findViewById(R.id.lvDeviceList);
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).findViewById(R.id.ckbSelected).performClick();

        // Ticking one row changes only that camera: UID2 is stored as 1 and UID stays 0. The cloud
        // flag for UID2 is polled because it updates asynchronously.
        assertEquals(0, storedCamera(UID).getAutoArm());
        assertEquals(1, storedCamera(UID2).getAutoArm());
        assertTrue(TestEnv.waitFor(() -> cloudFlag(UID2, "AutoArmEnabled"), 10000));

        list.findViewById(R.id.btnBack).performClick();
        // Back from the camera list returns to the newsettings auto-arm screen.
        assertEquals(com.selvolin.guardzilla2.newsettings.AutoArmActivity.class.getName(),
                TestEnv.nextStarted(list, 1000).getComponent().getClassName());
    }

    // ---- per-camera menu ----

    @Test
    public void perCameraMenu() throws Exception {
        // For a type 4 camera owned by this user, the menu holds these eleven rows in this order.
        storeCamera(UID, 4);
        assertEquals(Arrays.asList("Manage Your Account", "Manage Shared Devices", "Audio and Motion Detection",
                "Picture Quality", "Change Camera Passwords", "Call Button Contacts", "Arming Delay", "Set Timezone",
                "Night Vision", "Camera Details", "Legal and Compliance"), menuRows());

        assertEquals(ManageAccountActivity.class.getName(), openFromMenu("Manage Your Account").getComponent().getClassName());
        assertEquals(DeviceListUninviteActivity.class.getName(), openFromMenu("Manage Shared Devices").getComponent().getClassName());
        assertEquals(AudioMotionDetectionActivity.class.getName(), openFromMenu("Audio and Motion Detection").getComponent().getClassName());
        assertEquals(PictureQualityActivity.class.getName(), openFromMenu("Picture Quality").getComponent().getClassName());
        assertEquals(ChangeCameraPasswordActivity.class.getName(), openFromMenu("Change Camera Passwords").getComponent().getClassName());
        assertEquals(CallButtonActivity.class.getName(), openFromMenu("Call Button Contacts").getComponent().getClassName());
        assertEquals(ArmingDelayActivity.class.getName(), openFromMenu("Arming Delay").getComponent().getClassName());
        assertEquals(TimezoneActivity.class.getName(), openFromMenu("Set Timezone").getComponent().getClassName());
        assertEquals(NightVisionActivity.class.getName(), openFromMenu("Night Vision").getComponent().getClassName());
        Intent details = openFromMenu("Camera Details");
        assertEquals(CameraDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Camera Details is the one row whose Intent is checked for an extra: PARENT is
        // "settings".
        assertEquals("settings", details.getStringExtra("PARENT"));
        assertEquals(FCCComplianceActivity.class.getName(), openFromMenu("Legal and Compliance").getComponent().getClassName());
    }

    @Test
    public void menuRowsFollowTheCameraTypeAndSharing() throws Exception {
        // A type 3 camera adds Signal Strength and Motion Sensitivity, and drops audio and motion
        // detection, call button and arming delay.
        storeCamera(UID, 3);
        assertEquals(Arrays.asList("Manage Your Account", "Manage Shared Devices", "Signal Strength", "Motion Sensitivity",
                "Picture Quality", "Change Camera Passwords", "Set Timezone", "Night Vision", "Camera Details",
                "Legal and Compliance"), menuRows());
        // Signal Strength is opened with the extra source set to "settings".
        assertEquals("settings", openFromMenu("Signal Strength").getStringExtra("source"));

        // After another camera is stored, menuRows reflects the newly stored type 6 camera. That
        // camera drops Signal Strength but keeps Motion Sensitivity.
        storeCamera(UID3, 6);
        assertEquals(Arrays.asList("Manage Your Account", "Manage Shared Devices", "Motion Sensitivity", "Picture Quality",
                "Change Camera Passwords", "Set Timezone", "Night Vision", "Camera Details", "Legal and Compliance"), menuRows());

        // A camera shared with this user offers no password change.
        Device shared = storeCamera(UID2, 2);
        shared.setShared(1);
        DeviceDataSource datasource = new DeviceDataSource(TestEnv.app());
        datasource.open();
        datasource.updateDevice(shared);
        datasource.close();
        // This shared type 2 camera loses the password and call-button rows, and gains Recording
        // and LED Indicator.
        assertEquals(Arrays.asList("Manage Your Account", "Manage Shared Devices", "Signal Strength", "Motion Sensitivity",
                "Recording", "Picture Quality", "Arming Delay", "Set Timezone", "Night Vision", "LED Indicator",
                "Camera Details", "Legal and Compliance"), menuRows());
        assertEquals(RecordingActivity.class.getName(), openFromMenu("Recording").getComponent().getClassName());
        assertEquals(LEDIndicatorActivity.class.getName(), openFromMenu("LED Indicator").getComponent().getClassName());
    }

    // ---- arming delay ----

    @Test
    public void armingDelay() throws Exception {
        // A connected type 2 camera is needed so the main screen below can arm it.
        connectCamera(2);
        ArmingDelayActivity screen = Robolectric.buildActivity(ArmingDelayActivity.class).setup().get();
        // The first delay option is selected by default, and picking the second stores 30 under
        // "delay". The default of 1 passed to getInt keeps a missing value from passing.
        assertTrue(((RadioButton) screen.findViewById(R.id.btnArmingDelay0)).isChecked());
        screen.findViewById(R.id.btnArmingDelay1).performClick();
        assertEquals(30, TestEnv.app().getAlarmSettings().getInt("delay", 1));

        // The next arm counts down from the chosen delay.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.lblStatusMonitor);
        String countdown = main.getString(R.string.arm_countdown, 30);
        TestEnv.waitFor(() -> false, 1500); // the connection's arm-state answers come in first
        // The arm button is driven by a raw down and up touch at (1, 1) rather than performClick.
        main.findViewById(R.id.btnArmDisarm).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        main.findViewById(R.id.btnArmDisarm).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // stopArmDisarm runs even when the assertion fails, so the countdown is ended before
        // tearDown.
        try {
            assertTrue(TestEnv.waitFor(() -> countdown.equals(status.getText().toString()), 10000));
        } finally {
            TestEnv.app().stopArmDisarm();
        }
    }

    // ---- helpers ----

    /** Opens the hub, taps the view and returns the class of the screen it starts. */
    private String openFromHub(int viewId) {
        NewSettingsActivity hub = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        hub.findViewById(viewId).performClick();
        Intent next = TestEnv.nextStarted(hub, 1000);
        assertNotNull("nothing started", next);
        assertTrue(hub.isFinishing());
        return next.getComponent().getClassName();
    }

    /**
     * Stores a camera of the given type under this test's account and returns its record. The most
     * recently stored camera is the one the menu and settings screens then show.
     */
    private Device storeCamera(String uid, int type) {
        return TestEnv.storeCamera(uid, type, userId);
    }

    private Device storedCamera(String uid) {
        return TestEnv.storedCamera(uid, userId);
    }

    /**
     * Reads a flag from the cloud's copy of the default camera UID.
     */
    private boolean cloudFlag(String name) {
        return cloudFlag(UID, name);
    }

    private boolean cloudFlag(String uid, String name) {
        // Returns false both when the cloud has no record for the camera and when the key is
        // missing, so waitFor can keep polling until it turns true.
        JSONObject camera = RestHandler.getCameraDevice(userId, uid);
        return camera != null && camera.optBoolean(name, false);
    }

    /** The rows the per-camera menu offers for the current camera. */
    private List<String> menuRows() {
        OtherSettingsActivity menu = Robolectric.buildActivity(OtherSettingsActivity.class).setup().get();
        ListView rows = menu.findViewById(R.id.lstSettingsOptions);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            labels.add(((Map<?, ?>) rows.getAdapter().getItem(i)).get("option").toString());
        }
        return labels;
    }

    /** Opens the per-camera menu, taps the row with this label and returns what it starts. */
    private Intent openFromMenu(String label) {
        // Builds a new menu each time and clicks the first row whose "option" equals the label.
        // Its view comes from the adapter and its position doubles as the row id, and an unknown
        // label throws AssertionError.
        OtherSettingsActivity menu = Robolectric.buildActivity(OtherSettingsActivity.class).setup().get();
        ListView rows = menu.findViewById(R.id.lstSettingsOptions);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (label.equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("option"))) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                Intent next = TestEnv.nextStarted(menu, 1000);
                assertNotNull(label, next);
                return next;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** A simulated camera of this type on the home network, stored and connected as the current one. */
    private SimulatedCamera connectCamera(int type) throws Exception {
        // Configures simulator camera 1 with the UID, type and home Wi-Fi, then stores and
        // connects it. A null connection fails the test before the simulator is looked up by UID.
        TestEnv.cameras("camera.1.uid=" + UID, "camera.1.type=" + type, "camera.1.wifi=HomeNet",
                "camera.1.wifi.password=homepass1");
        assertNotNull(TestEnv.connect(storeCamera(UID, type)));
        return CameraSimulator.get(UID);
    }

    /** Arms the camera and, once the earlier replies are in, returns the alarm arguments it holds. */
    private static byte[] armedAlarm(SimulatedCamera camera) {
        TestEnv.app().sendArmDisarmCommand(true, false, false);
        assertTrue(TestEnv.waitFor(camera::isArmed, 10000));
        TestEnv.waitFor(() -> false, 1000);
        return TestEnv.ask(262151, 262152);
    }

    /** The phone's last GPS fix. */
    private void putLocation(double latitude, double longitude) {
        // The fix is timestamped now and the GPS provider is enabled, so it reads as the current
        // last known location.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) TestEnv.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Runs everything queued on the main looper, such as work posted by dialog buttons, before the
     * test checks the results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts every broadcast sent so far with the geofence receiver's action, returning 0 when
     * none has been sent.
     */
    private int geofenceBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(TestEnv.app()).getBroadcastIntents()) {
            if ("com.selvolin.guardzilla2.receivers.GeofenceBroadcastReceiver.ACTION_RECEIVE_GEOFENCE".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
