/*
 * Exercises the app's push handling under Robolectric, against a cloud and an account that TestEnv
 * sets up fresh for each test. One test signs in and runs the registration service until a mobile
 * device id is stored. Most tests feed pushes straight to the listener service, then check
 * notification 1 and the activity the open main screen starts. The last test sends broadcasts down
 * the older path, which starts GcmIntentService. The helpers share the app's preferences, its
 * notification manager and a faked task list, and they pass over the SubscriptionActivity start so
 * each assertion sees the push's own screen.
 */
package com.selvolin.guardzilla2;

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
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.selvolin.cloud.CloudServer;
import com.selvolin.guardzilla2.account.LoginActivity;
import com.selvolin.guardzilla2.account.SubscriptionActivity;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.database.EventDataSource;
import com.selvolin.guardzilla2.maas.MaaSCloudServicesActivity;
import com.selvolin.guardzilla2.maas.MaaSDevicesActivity;
import com.selvolin.guardzilla2.services.GcmIntentService;
import com.selvolin.guardzilla2.services.GuardzillaGcmListenerService;
import com.selvolin.guardzilla2.services.RegistrationIntentService;
import com.selvolin.guardzilla2.settings.CloudServicesActivity;
import com.selvolin.guardzilla2.settings.SMSCloudServicesActivity;
import com.selvolin.guardzilla2.utilities.RestHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Collections;
import java.util.Date;

/** Push jobs: registering this phone for pushes, each kind of push message, and the older GCM receiver path. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Upper bound handed to every TestEnv wait below, so a slow background step fails the
     * assertion instead of hanging the test.
     */
    private static final long WAIT = 20000;
    private static final String EMAIL = "pat@mail.example";
    /**
     * Camera uid used both when the camera is created and as the "uid" extra of pushes, so alarms
     * refer to a known device.
     */
    private static final String UID = "GZPUSH00000000000001";

    /**
     * Account id returned by createAccount, later compared with the stored UserID preference and
     * passed to remember and createDevice.
     */
    private int userId;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts with a fresh cloud and exactly one account.
        TestEnv.startCloud();
        userId = TestEnv.createAccount(EMAIL, "secret1", "5555550100");
    }

    @After
    public void tearDown() {
        // Stops what setUp started, so one test's cloud state cannot reach the next.
        TestEnv.stop();
    }

    // --- Job 1: push registration ---

    @Test
    public void registerForPushAfterSignIn() throws Exception {
        // A registered camera plus one reported alarm leave exactly one event for UID on the
        // cloud, which the activity log must later sync.
        addCamera(UID);
        CloudServer.reportAlarm(UID, "motion", null, null, 0);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtEmail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.txtPassword)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();
        Intent main = TestEnv.nextStarted(login, WAIT);
        // Signing in alone stores no mobile device id; registration only begins once the main
        // screen is launched.
        assertEquals(0, TestEnv.prefs().getInt("MobileDeviceID", 0));

        TestEnv.launch(main);
        // The main screen starts RegistrationIntentService, but Robolectric does not run started
        // services, so runService runs it by hand.
        Intent registration = shadowOf(TestEnv.app()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        runService(registration);

        // Registration completes in the background, so the test polls the preference instead of
        // asserting at once.
        assertTrue(TestEnv.waitFor(() -> TestEnv.prefs().getInt("MobileDeviceID", 0) > 0, WAIT));
        assertEquals(userId, TestEnv.prefs().getInt("UserID", 0));
        // with both ids the activity log syncs the account's events onto the phone's storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(ActivityLogActivity.class).setup();
        // Expects 1, the single alarm reported at the top of the test.
        assertTrue(TestEnv.waitFor(() -> eventCount(UID) == 1, WAIT));
    }

    // --- Job 2: push messages ---

    @Test
    public void alarmPushOpensMainScreenWithTheAlarm() throws Exception {
        Activity main = signedInAndInFront();

        // The alarm text is the value of the "alarm" key, and the camera is named by the "uid"
        // extra.
        push("alarm", "Motion at the front door", "uid", UID);

        assertEquals("Motion at the front door", notificationText());
        Intent started = started(main);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Motion at the front door", started.getStringExtra("Alarm_Message"));
        assertEquals(UID, started.getStringExtra("Alarm_UID"));
    }

    @Test
    public void alarmsWithin30SecondsOfTheLastAreDropped() throws Exception {
        signedInAndInFront();
        push("alarm", "First alarm", "uid", UID);
        assertEquals("First alarm", notificationText());

        // Arrives well within 30 seconds of the first, so the notification still shows the first
        // alarm's text.
        push("alarm", "Second alarm", "uid", UID);
        assertEquals("First alarm", notificationText());

        // Moving the last receive time 31000 ms (31 s) back puts it past the 30-second window, so
        // the third alarm is shown.
        TestEnv.app().setLastAlarmRecv(new Date(System.currentTimeMillis() - 31000));
        push("alarm", "Third alarm", "uid", UID);
        assertEquals("Third alarm", notificationText());
    }

    @Test
    public void pushesAreIgnoredWhenSignedOutOrEmpty() throws Exception {
        // With no arguments the intent carries only the "from" extra, and no notification follows.
        push();
        assertNull(notification());

        TestEnv.remember(EMAIL, "secret1", userId);
        // The account is remembered, but logged_in is false, which is enough for the alarm push to
        // be ignored.
        TestEnv.prefs().edit().putBoolean("logged_in", false).commit();
        push("alarm", "Motion at the front door", "uid", UID);
        assertNull(notification());
    }

    @Test
    public void monitoringAlarmPushIsNotedOnce() throws Exception {
        Activity main = signedInAndInFront();

        push("maas", "Monitoring alarm at home", "aid", "41");

        assertEquals("Monitoring alarm at home", notificationText());
        // The "aid" value is stored in the maas_alarms set, and that set is what makes a repeat
        // recognisable.
        assertEquals(Collections.singleton("41"), TestEnv.prefs().getStringSet("maas_alarms", null));
        Intent started = started(main);
        assertTrue(started.getBooleanExtra("maas_check", false));

        // Cancelling notification 1 lets the repeat push be judged by whether a notification
        // reappears.
        cancelNotification();
        // Same aid "41" as before, so no notification is posted and no screen is started.
        push("maas", "Monitoring alarm at home", "aid", "41");
        assertNull(notification());
        assertNull(started(main));
    }

    @Test
    public void monitoringArmPushOpensMonitoredCameras() throws Exception {
        Activity main = signedInAndInFront();

        push("maas-arm", "Arm your monitored cameras", "uid", UID);

        assertEquals("Arm your monitored cameras", notificationText());
        assertEquals(UID, TestEnv.prefs().getString("maas_arm", ""));
        assertEquals(MaaSDevicesActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void autoArmDisarmAndBatteryPushesOnlyNotify() throws Exception {
        Activity main = signedInAndInFront();

        // Each of the three kinds must post its text, point the notification's content intent at
        // MainActivity, and start nothing at once.
        for (String kind : new String[] {"auto-arm", "auto-disarm", "battery-status"}) {
            push(kind, "Message for " + kind);
            assertEquals("Message for " + kind, notificationText());
            assertEquals(MainActivity.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
            assertNull(started(main));
        }
    }

    @Test
    public void marketingPushShowsItsMessage() throws Exception {
        Activity main = signedInAndInFront();

        // The shown text comes from the "message" extra, not from the "marketing" value "1".
        push("marketing", "1", "message", "Half price cloud plans this week");

        assertEquals("Half price cloud plans this week", notificationText());
        assertEquals(MainActivity.class.getName(), started(main).getComponent().getClassName());

        // Opted out of marketing: the message is not shown. The main screen's refresh of the
        // account has ended first, so it doesn't overwrite the flag.
        assertTrue(TestEnv.waitFor(() -> TestEnv.prefs().contains("SubscriptionTitle"), 10000));
        TestEnv.prefs().edit().putBoolean("OptOut", true).commit();
        push("marketing", "1", "message", "Half price cloud plans next week");
        Notification shown = notification();
        // Notification 1 was not cancelled, so it may still hold the earlier message; the check
        // only requires that the new text is not shown.
        assertTrue(shown == null || !"Half price cloud plans next week".contentEquals(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertNull(started(main));
    }

    @Test
    public void monitoringMarketingPushOpensMonitoringStore() throws Exception {
        Activity main = signedInAndInFront();

        // Here the message is the value of the kind key itself, with no separate "message" extra.
        push("maas-marketing", "Try professional monitoring");

        assertEquals("Try professional monitoring", notificationText());
        Intent started = started(main);
        assertEquals(MaaSCloudServicesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("main", started.getStringExtra("source"));
    }

    @Test
    public void redirectPushAsksToViewThePage() throws Exception {
        Activity main = signedInAndInFront();

        push("redirect", "1", "url", "https://www.vendor.example/news", "message", "See what is new");

        assertEquals("See what is new", notificationText());
        // The started intent is launched as an activity, and that reopened screen shows the
        // redirect dialog.
        Activity reopened = TestEnv.launch(started(main));
        assertTrue(dialogShows("See what is new"));
        // Confirming the dialog must fire an implicit ACTION_VIEW whose data is the pushed url.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent view = nextStarted(reopened);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.vendor.example/news", view.getDataString());
    }

    @Test
    public void textLimitPushesWarnAndOfferMoreTexts() throws Exception {
        Activity main = signedInAndInFront();

        push("sms-limit", "You have used your text messages");
        assertEquals("You have used your text messages", notificationText());
        TestEnv.launch(started(main));
        assertTrue(dialogShows("You have used your text messages"));
        // The plain limit warning hides its positive button; only the "sms-limit-buy" variant
        // offers a purchase through it.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown());

        push("sms-limit-buy", "Buy more text messages");
        Activity offer = TestEnv.launch(started(main));
        assertTrue(dialogShows("Buy more text messages"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(SMSCloudServicesActivity.class.getName(), nextStarted(offer).getComponent().getClassName());
    }

    @Test
    public void buttonClickPushShowsOnTheOpenMainScreen() throws Exception {
        Activity main = signedInAndInFront();

        push("button-click", "Someone pressed the camera button");

        assertEquals("Someone pressed the camera button", notificationText());
        // On the open main screen this kind shows a dialog in place and starts no activity.
        assertTrue(dialogShows("Someone pressed the camera button"));
        assertNull(started(main));
    }

    @Test
    public void pushInTheBackgroundOnlyNotifies() throws Exception {
        Activity main = signedInAndInFront();
        // Making another package the top task makes the app count as in the background.
        setTopActivity("com.android.launcher");

        push("alarm", "Motion at the front door", "uid", UID);

        assertEquals("Motion at the front door", notificationText());
        assertNull(started(main));
    }

    // --- Job 3: the older push path ---

    @Test
    public void olderPushPathRegistersAndOpensPushedPages() throws Exception {
        Activity main = signedInAndInFront();
        // Dropping the stored id and the started-services list lets this path's own registration
        // and service start be seen.
        TestEnv.prefs().edit().remove("MobileDeviceID").commit();
        shadowOf(TestEnv.app()).clearStartedServices();

        // The registration broadcast carries a token, and its receiver should hand it to
        // GcmIntentService.
        TestEnv.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "legacy-token"));
        runService(wakefulServiceStarted());
        assertTrue(TestEnv.waitFor(() -> TestEnv.prefs().getInt("MobileDeviceID", 0) > 0, WAIT));

        // On this path the marketing text is the "marketing" extra; "source" and "message" are
        // passed on as marketingSource and marketingMessage.
        TestEnv.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("marketing", "Cloud plans on sale").putExtra("source", "7").putExtra("message", "Half price"));
        runService(wakefulServiceStarted());
        // GcmIntentService posts its notification in the background, so the test waits for it.
        assertTrue(TestEnv.waitFor(() -> notification() != null, WAIT));
        assertEquals("Cloud plans on sale", notificationText());
        Intent started = nextStarted(main);
        assertEquals(CloudServicesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("marketingSource"));
        assertEquals("Half price", started.getStringExtra("marketingMessage"));

        TestEnv.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alarm", "Motion").putExtra("uid", UID));
        runService(wakefulServiceStarted());
        started = nextStarted(main);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(UID, started.getStringExtra("Alarm_UID"));
    }

    // --- helpers ---

    /** A remembered account whose main screen is open and in front. */
    private Activity signedInAndInFront() {
        TestEnv.remember(EMAIL, "secret1", userId);
        // the app's news for this version has been seen, so no dialog of its own covers the pushed ones
        TestEnv.prefs().edit().putString("WhatsNewVersion", "1.0.0").commit();
        shadowOf(TestEnv.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Called after setup, so from here on pushes find the app's own package as the top task
        // and count as foreground.
        setTopActivity(TestEnv.app().getPackageName());
        // Drops the screens the main screen started while opening, so started() reports only what
        // a push causes.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** The next screen started, waiting for it; the plan offer the main screen makes a new account on opening is passed over. */
    private static Intent nextStarted(Activity activity) {
        Intent next;
        do {
            // Each call waits up to WAIT, and the loop repeats past every plan offer it meets.
            next = TestEnv.nextStarted(activity, WAIT);
        } while (isPlanOffer(next));
        return next;
    }

    /** The screen started so far, or null; the plan offer is passed over. */
    private static Intent started(Activity activity) {
        Intent next;
        do {
            // Takes intents from the shadow's queue; on an empty queue it returns null, and
            // because isPlanOffer(null) is false the loop then ends and null is returned.
            next = shadowOf(activity).getNextStartedActivity();
        } while (isPlanOffer(next));
        return next;
    }

    private static boolean isPlanOffer(Intent intent) {
        // A null intent, or an implicit one without a component such as ACTION_VIEW, is never
        // treated as the plan offer.
        return intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(SubscriptionActivity.class.getName());
    }

    /** Waits for a dialog showing the message. */
    private static boolean dialogShows(String message) {
        return TestEnv.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null dialog message into "null", so the comparison fails
            // instead of throwing.
            return dialog != null && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        }, WAIT);
    }

    private static void setTopActivity(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only the package varies between callers; the class part is built from it.
        task.topActivity = new ComponentName(packageName, packageName + ".Top");
        ActivityManager am = (ActivityManager) TestEnv.app().getSystemService(Context.ACTIVITY_SERVICE);
        // Replaces the shadow's task list with this single task, so whatever the app reads as the
        // top activity comes from it.
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** Delivers a push as Play services does and waits until the listener has handled it. */
    private static void push(String... keysAndValues) {
        // The same fixed "from" value goes into every delivered push.
        Intent intent = new Intent(TestEnv.app(), GuardzillaGcmListenerService.class).putExtra("from", "1234567890");
        // Arguments are read as key, value pairs, so an odd count makes keysAndValues[i + 1]
        // overrun the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Service service = Robolectric.buildService(GuardzillaGcmListenerService.class, intent).create().startCommand(0, 1).get();
        // Waiting for stopSelf means every assertion after push() sees the listener's finished
        // work.
        assertTrue(TestEnv.waitFor(() -> shadowOf(service).isStoppedBySelf(), WAIT));
    }

    /** Runs a service the app started, as the system would. */
    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) throws ClassNotFoundException {
        // The service class is looked up from the intent's component, so only explicit intents can
        // be run here.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Does not wait for the service to finish; callers poll the preferences the service
        // writes.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private static Intent wakefulServiceStarted() {
        // Idling the main looper delivers the pending broadcast, and its receiver then starts the
        // service checked below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent intent = shadowOf(TestEnv.app()).getNextStartedService();
        assertNotNull(intent);
        assertEquals(GcmIntentService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) TestEnv.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads id 1, the id every push here posts under, so a later post replaces an earlier one.
        return shadowOf(nm).getNotification(1);
    }

    private static void cancelNotification() {
        ((NotificationManager) TestEnv.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
    }

    private static String notificationText() {
        Notification notification = notification();
        assertNotNull(notification);
        // A notification without text yields the string "null" rather than null.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void addCamera(String uid) {
        DeviceDataSource ds = new DeviceDataSource(TestEnv.app());
        ds.open();
        // The password goes through TestEnv.encrypt before it is stored, and the local record is
        // opened and closed around the insert.
        Device device = ds.createDevice(uid, "Porch", TestEnv.encrypt("admin"), 2, userId, 0, "", "");
        ds.close();
        // Registers the local device record with the cloud for this account, so the alarm reported
        // for the uid belongs to it.
        RestHandler.registerCameraDevice(userId, device, 0);
    }

    private static int eventCount(String uid) {
        EventDataSource events = new EventDataSource(TestEnv.app());
        events.open();
        // Counts only events already stored on the phone, so this changes only after the activity
        // log has synced.
        int count = events.getEventsByUID(uid).size();
        events.close();
        return count;
    }
}
