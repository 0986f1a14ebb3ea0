/*
 * Robolectric tests of the main screen, run against a simulated camera and cloud. setUp starts
 * TestEnv's cloud, calls onWifi("HomeNet") (the same network camera() gives the camera), creates
 * an account kept in userId and stores its login; tearDown stops TestEnv, so each test starts from
 * a fresh environment. A typical test calls camera() to describe a simulated camera and register
 * it for the account, then starts the app. It then polls the screen with TestEnv.waitFor until a
 * label, a dialog or a started activity appears. Results are also checked on the camera simulator,
 * in the cloud's alarm list through serverEvents() and in the local event table through
 * localEvents().
 */
package com.selvolin.guardzilla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selvolin.cloud.CloudServer;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.database.DeviceEvent;
import com.selvolin.guardzilla2.database.EventDataSource;
import com.selvolin.guardzilla2.settings.CloudServicesActivity;
import com.selvolin.guardzilla2.settings.DeviceListActivity;
import com.selvolin.guardzilla2.settings.ExtendPromoActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.CameraSimulator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * The single camera id shared by camera(), the simulator lookups and both event helpers; no
     * test here registers more than this one camera.
     */
    private static final String UID = "GZMAIN000000000000A1";
    private static final String EMAIL = "pat@mail.example";

    /**
     * Account id from setUp, needed by camera registration, subscriptions and the cloud and
     * database queries.
     */
    private int userId;

    @Before
    public void setUp() throws Exception {
        TestEnv.startCloud();
        TestEnv.onWifi("HomeNet");
        userId = TestEnv.createAccount(EMAIL, "secret1", "5555550100");
        TestEnv.remember(EMAIL, "secret1", userId);
    }

    @After
    public void tearDown() {
        TestEnv.stop();
    }

    // ---- jobs ----

    @Test
    public void cameraStatus() throws Exception {
        // The extra line presets the simulated camera as armed, so the screen must show the name
        // "Porch" given by camera() and then turn its status to armed within 10 s.
        camera(2, "camera.1.armed=true");
        MainActivity main = (MainActivity) TestEnv.startApp();

        assertEquals("Porch", text(main, R.id.lblCameraName));
        assertTrue(TestEnv.waitFor(() -> text(main, R.id.lblStatusMonitor).equals(main.getString(R.string.armed)), 10000));
    }

    @Test
    public void armAndDisarm() throws Exception {
        camera(2);
        // The first press happens only after the screen reports disarmed and connectedMain's pause
        // has passed.
        MainActivity main = connectedMain(R.string.disarmed);

        // Each press toggles: this one must arm the simulator, show armed and add an "arm" record
        // to the cloud's alarm list; the second press must reverse all three.
        main.findViewById(R.id.vwArmDisarm).performClick();
        assertTrue(TestEnv.waitFor(() -> CameraSimulator.get(UID).isArmed(), 10000));
        assertTrue(TestEnv.waitFor(() -> text(main, R.id.lblStatusMonitor).equals(main.getString(R.string.armed)), 10000));
        assertTrue(TestEnv.waitFor(() -> serverEvents().contains("arm"), 10000));

        main.findViewById(R.id.vwArmDisarm).performClick();
        assertTrue(TestEnv.waitFor(() -> !CameraSimulator.get(UID).isArmed(), 10000));
        assertTrue(TestEnv.waitFor(() -> text(main, R.id.lblStatusMonitor).equals(main.getString(R.string.disarmed)), 10000));
        assertTrue(TestEnv.waitFor(() -> serverEvents().contains("disarm"), 10000));
        // Both presses also write local events; they are checked once at the end, since the table
        // keeps both rows.
        assertTrue(localEvents().containsAll(List.of("Alarm Set", "Alarm Disarmed")));
    }

    @Test
    public void firmwareUpdateOnConnect() throws Exception {
        // The firmware for type 4 cameras is set before the camera is described, so an update is
        // pending as soon as the screen connects; update.ms and reply.ms go to the simulator as
        // configuration lines.
        CloudServer.setFirmware(4, "2.1.0.9", "2.1.0.9");
        camera(4, "update.ms=300", "reply.ms=1000");
        MainActivity main = (MainActivity) TestEnv.startApp();

        // The overlay may not exist yet, so the null check comes before the label lookup; 15 s
        // covers connecting plus installing.
        assertTrue(TestEnv.waitFor(() -> main.findViewById(R.id.vwOTAProgress) != null
                && text(main, R.id.txtOTAStatus).equals(main.getString(R.string.ota_status_installing)), 15000));
        // Once installing is shown, the progress label already reads 100 and the simulator reports
        // the new version.
        assertEquals("100", text(main, R.id.txtOTAProgress));
        assertEquals("2.1.0.9", CameraSimulator.get(UID).getFirmware());

        // The camera restarts; the main screen connects it again a minute later.
        assertTrue(TestEnv.waitFor(() -> "2.1.0.9".equals(storedFirmware()), 75000));
        // The firmware was read back from the local device table, so the reconnect saved it; the
        // app's camera session must also be connected again.
        assertTrue(TestEnv.app().getCamera().isSessionConnected());
    }

    @Test
    public void closeRemovesTheFirmwareOverlay() throws Exception {
        CloudServer.setFirmware(4, "2.1.0.9", "2.1.0.9");
        camera(4, "update.ms=300", "reply.ms=1000");
        MainActivity main = (MainActivity) TestEnv.startApp();
        // Same update setup as above; the close button is looked up twice because it may not exist
        // yet when polling starts.
        assertTrue(TestEnv.waitFor(() -> main.findViewById(R.id.btnOTAClose) != null
                && main.findViewById(R.id.btnOTAClose).getVisibility() == View.VISIBLE, 15000));

        // Closing must remove both the overlay and the button from the view tree, not just hide
        // them.
        main.findViewById(R.id.btnOTAClose).performClick();
        assertNull(main.findViewById(R.id.vwOTAProgress));
        assertNull(main.findViewById(R.id.btnOTAClose));
    }

    @Test
    public void whatsNewOnFirstVisit() throws Exception {
        camera(2);
        MainActivity main = (MainActivity) TestEnv.startApp();

        // No WhatsNewVersion is stored, so the what's-new dialog appears; Learn More must open
        // GO360SynopsisActivity with MainActivity's class name in the "class" extra.
        assertTrue(TestEnv.waitFor(() -> main.findViewById(R.id.vwWhatsNewDialog) != null, 10000));
        main.findViewById(R.id.btnLearnMore).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GO360SynopsisActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), next.getStringExtra("class"));
    }

    @Test
    public void updateAvailablePrompt() throws Exception {
        // The cloud reports app version 1.0.1 while the stored WhatsNewVersion is 1.0.0; with a
        // free plan on the account, the update prompt must show and the what's-new dialog must
        // not.
        CloudServer.setAppVersion("1.0.1");
        RestHandler.addSubscription(userId, "free_basic_plan", "", "", 0);
        TestEnv.prefs().edit().putString("WhatsNewVersion", "1.0.0").commit();
        camera(2);
        MainActivity main = (MainActivity) TestEnv.startApp();

        AlertDialog dialog = waitForDialog("Update Available!");
        assertNotNull(dialog);
        assertTrue(main.findViewById(R.id.vwWhatsNewDialog) == null);
    }

    @Test
    public void trialThankYouLeadsToCloudServices() throws Exception {
        // Promo times are in epoch seconds: this promo began 2 days (172800 s) ago and ends in 20
        // days, which must bring the thank-you dialog.
        long now = System.currentTimeMillis() / 1000;
        CloudServer.setPromo(EMAIL, now - 2 * 86400, now + 20 * 86400);
        camera(2);
        MainActivity main = (MainActivity) TestEnv.startApp();

        AlertDialog dialog = waitForDialog("Thanks!");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // nextStarted polls up to 10 s for the activity the positive button starts; its "source"
        // extra must name the main screen.
        Intent next = TestEnv.nextStarted(main, 10000);
        assertEquals(CloudServicesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("MainActivity", next.getStringExtra("source"));
    }

    @Test
    public void trialEndingLeadsToExtendPromo() throws Exception {
        // This trial started 28 days ago and ends in 2 days minus an hour, i.e. 47 h (169200 s)
        // from now, which must bring the expiring dialog.
        long now = System.currentTimeMillis() / 1000;
        CloudServer.setPromo(EMAIL, now - 28 * 86400, now + 2 * 86400 - 3600);
        camera(2);
        MainActivity main = (MainActivity) TestEnv.startApp();

        AlertDialog dialog = waitForDialog("FREE TRIAL Expiring!");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = TestEnv.nextStarted(main, 10000);
        assertEquals(ExtendPromoActivity.class.getName(), next.getComponent().getClassName());
        // promo_end_count is read with a default of 3, so the value 1 proves the app wrote it on
        // this path.
        assertEquals(1, TestEnv.prefs().getInt("promo_end_count", 3));
    }

    @Test
    public void marketingPromptLeadsToCloudServices() throws Exception {
        // With both flags set the marketing prompt shows; accepting it must open cloud services
        // and set show_marketing_third.
        TestEnv.prefs().edit().putBoolean("show_marketing_second", true).putBoolean("second_free", true).commit();
        camera(2);
        MainActivity main = (MainActivity) TestEnv.startApp();

        AlertDialog dialog = waitForDialog("Free Trial");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = TestEnv.nextStarted(main, 10000);
        assertEquals(CloudServicesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(TestEnv.prefs().getBoolean("show_marketing_third", false));
    }

    // ---- rules and error paths ----

    @Test
    public void unreachableCameraShowsOffline() throws Exception {
        // The camera is offline and on HomeNet while the phone is on CoffeeShop; the 100 ms
        // connect timeout makes the offline status and the unavailable dialog appear quickly.
        camera(2, "connect.timeout.ms=100", "camera.1.online=false");
        TestEnv.onWifi("CoffeeShop");
        MainActivity main = (MainActivity) TestEnv.startApp();

        assertTrue(TestEnv.waitFor(() -> text(main, R.id.lblStatusMonitor).equals(main.getString(R.string.offline)), 10000));
        assertNotNull(waitForDialog(main.getString(R.string.unavailable_failed_header)));

        // The screen keeps retrying; once the camera is back it connects again.
        CameraSimulator.get(UID).setOnline(true);
        // Bringing the camera online must lead to the disarmed status within 10 s without
        // restarting the screen.
        assertTrue(TestEnv.waitFor(() -> text(main, R.id.lblStatusMonitor).equals(main.getString(R.string.disarmed)), 10000));
        // A predicate that is never true turns waitFor into a 2.5 s pause, so the session is
        // checked only after the retries have settled.
        TestEnv.waitFor(() -> false, 2500);
        assertTrue(TestEnv.app().getCamera().isSessionConnected());
    }

    @Test
    public void wrongCameraPasswordShowsDialog() throws Exception {
        // The simulator's camera password differs from the registered one; the screen must show
        // the invalid password dialog and keep its locating label.
        camera(2, "camera.1.password=other99");
        MainActivity main = (MainActivity) TestEnv.startApp();

        assertNotNull(waitForDialog(main.getString(R.string.invalid_password)));
        assertEquals(main.getString(R.string.locating_camera), text(main, R.id.lblStatusMonitor));
    }

    @Test
    public void noCameraWarningLeadsToAddCamera() throws Exception {
        // camera() is not called, so the account has no cameras.
        MainActivity main = (MainActivity) TestEnv.startApp();

        assertEquals("Camera Not Found", text(main, R.id.lblStatusMonitor));
        AlertDialog dialog = waitForDialog(main.getString(R.string.no_cameras));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = TestEnv.nextStarted(main, 10000);
        assertEquals(SmartAddChooseActivity.class.getName(), next.getComponent().getClassName());
        // The add-camera screen receives "main" in its PARENT extra.
        assertEquals("main", next.getStringExtra("PARENT"));
    }

    @Test
    public void newAccountWithInvitationsGoesToCameraList() throws Exception {
        // The new-account flag plus pending invitations must send the user to the camera list and
        // remove show_add_camera from preferences.
        TestEnv.prefs().edit().putBoolean("show_add_camera", true).putBoolean("has_invites", true).commit();
        Activity main = TestEnv.startApp();

        Intent next = TestEnv.nextStarted(main, 10000);
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(TestEnv.prefs().contains("show_add_camera"));
    }

    @Test
    public void armingDelayCountsDownAndSecondPressCancels() throws Exception {
        camera(2);
        MainActivity main = connectedMain(R.string.disarmed);
        // Alarm settings are edited, given a 30 s delay and committed, in that order, before the
        // first press.
        TestEnv.app().getAlarmSettings().edit();
        TestEnv.app().getAlarmSettings().putInt("delay", 30);
        TestEnv.app().getAlarmSettings().commit();

        main.findViewById(R.id.vwArmDisarm).performClick();
        // With a 30 s delay, the label waited for is the countdown at 29, formatted from the
        // arm_countdown string.
        String counting = String.format(main.getString(R.string.arm_countdown), 29);
        assertTrue(TestEnv.waitFor(() -> text(main, R.id.lblStatusMonitor).equals(counting), 10000));

        // A press during the countdown cancels it, so the status returns to disarmed.
        main.findViewById(R.id.vwArmDisarm).performClick();
        assertTrue(TestEnv.waitFor(() -> text(main, R.id.lblStatusMonitor).equals(main.getString(R.string.disarmed)), 10000));
        // The 500 ms pause lets any late arm command land before checking that the camera stayed
        // disarmed and that no "Alarm Set" event was logged.
        TestEnv.waitFor(() -> false, 500);
        assertFalse(CameraSimulator.get(UID).isArmed());
        assertFalse(localEvents().contains("Alarm Set"));
    }

    @Test
    public void armOutdoorFamilyUsesTheArmFlag() throws Exception {
        // For a type 4 camera, a press must still arm the simulator and show armed.
        camera(4);
        MainActivity main = connectedMain(R.string.disarmed);

        main.findViewById(R.id.vwArmDisarm).performClick();
        assertTrue(TestEnv.waitFor(() -> CameraSimulator.get(UID).isArmed(), 10000));
        assertTrue(TestEnv.waitFor(() -> text(main, R.id.lblStatusMonitor).equals(main.getString(R.string.armed)), 10000));
    }

    // ---- helpers ----

    private void camera(int type, String... extra) throws Exception {
        // The fixed lines come first and extra lines are appended after them, so tests add keys
        // such as online, password or timeouts; the camera is always on HomeNet.
        List<String> lines = new ArrayList<>(List.of("camera.1.uid=" + UID, "camera.1.type=" + type, "camera.1.wifi=HomeNet"));
        Collections.addAll(lines, extra);
        TestEnv.cameras(lines.toArray(new String[0]));
        // The camera is also registered for userId under the name "Porch", with the same type.
        TestEnv.addCamera(userId, UID, "Porch", type);
    }

    private MainActivity connectedMain(int state) throws Exception {
        MainActivity main = (MainActivity) TestEnv.startApp();
        assertTrue(TestEnv.waitFor(() -> text(main, R.id.lblStatusMonitor).equals(main.getString(state)), 10000));
        // The connection asks for the arm state up to three times; a press before the last answer
        // is taken back by it, so let the answers in first.
        TestEnv.waitFor(() -> false, 1500);
        return main;
    }

    private static String text(Activity activity, int id) {
        // The id must name a TextView in the activity's current layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog waitForDialog(String title) {
        // A one-element array lets the lambda hand out the match; it stays null if no showing
        // AlertDialog with exactly this title appears within 10 s.
        AlertDialog[] found = new AlertDialog[1];
        TestEnv.waitFor(() -> {
            for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                // Only AlertDialogs still showing count, matched by the title text read from their
                // shadow.
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }

    private List<String> serverEvents() {
        List<String> types = new ArrayList<>();
        // Asks the cloud for UID's alarm records for userId and collects each EventType; a null
        // reply or a missing Alarms array gives an empty list.
        JSONObject reply = RestHandler.getVideoInformation(userId, 999, List.of(UID));
        JSONArray alarms = reply == null ? new JSONArray() : reply.optJSONArray("Alarms");
        for (int i = 0; alarms != null && i < alarms.length(); i++) {
            types.add(alarms.optJSONObject(i).optString("EventType"));
        }
        return types;
    }

    private String storedFirmware() {
        // A new data source is opened per call and closed after reading, so polling this from
        // waitFor leaves no source open.
        DeviceDataSource source = new DeviceDataSource(TestEnv.app());
        source.open();
        String firmware = source.getDeviceByUID(UID, userId).getFirmware();
        source.close();
        return firmware;
    }

    private List<String> localEvents() {
        // Collects the event text of every local row for UID; the source is closed before
        // returning.
        EventDataSource source = new EventDataSource(TestEnv.app());
        source.open();
        List<String> events = new ArrayList<>();
        for (DeviceEvent event : source.getEventsByUID(UID)) {
            events.add(event.getEvent());
        }
        source.close();
        return events;
    }
}
