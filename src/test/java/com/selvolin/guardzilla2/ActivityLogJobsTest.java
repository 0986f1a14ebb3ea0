/*
 * Drives the activity log and its detail screens under Robolectric against the test cloud. setUp
 * makes an account, stores its sign-in and registers the phone for pushes, waiting until
 * MobileDeviceID is set, which the log's sync relies on. Tests put cameras into the local device
 * table and register them with the cloud, then report alarms through CloudServer or the camera's
 * own request, or write events straight into the event table. After that they open
 * ActivityLogActivity and use shows to wait until the sync has ended and the list matches the
 * stored events. playFromCloud makes the media player prepare only clips that the cloud serves.
 * Every database helper opens and closes its own data source.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.selvolin.cloud.CloudServer;
import com.iap.util.IabHelper;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.database.DeviceEvent;
import com.selvolin.guardzilla2.database.EventDataSource;
import com.selvolin.guardzilla2.maas.MaaSIntroActivity;
import com.selvolin.guardzilla2.newsettings.ProMonitoringActivity;
import com.selvolin.guardzilla2.settings.CloudServicesActivity;
import com.selvolin.guardzilla2.utilities.EventAdapter;
import com.selvolin.guardzilla2.utilities.EventItem;
import com.selvolin.guardzilla2.utilities.RestHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs of the activity log: sync, delete, event details, inline and 360 video, marketing rows. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLogJobsTest {

    /**
     * UID of the camera used by every test; storeEvent also files its events under it.
     */
    private static final String UID = "GZLOGCAMERA000000001";
    private static final String EMAIL = "log.user@mail.example";

    /**
     * Set in setUp from the created account; camera, stored and storeEvent file their rows under
     * it.
     */
    private int userId;

    @Before
    public void setUp() throws Exception {
        TestEnv.startCloud();
        // The tests check snapshot files on disk, so external storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        userId = TestEnv.createAccount(EMAIL, "secret1", "5555550100");
        TestEnv.remember(EMAIL, "secret1", userId);
        // The phone registers for pushes as RegistrationIntentService does, which stores MobileDeviceID.
        TestEnv.app().registerUser("push-token");
        // Sync needs a registered phone (see syncWaitsForThePhoneToBeRegistered), so the test
        // waits until the id is stored.
        assertTrue(TestEnv.waitFor(() -> TestEnv.prefs().getInt("MobileDeviceID", 0) > 0, 10000));
    }

    @After
    public void tearDown() {
        // inlineVideoNeedsAPurchaseOrAnActivePromo and the marketing tests depend on no purchase
        // carrying over, so recorded purchases are cleared after each test.
        IabHelper.clearPurchases();
        TestEnv.stop();
    }

    @Test
    public void syncFetchesAlarmsStoresSnapshotsAndDropsExpiredEvents() throws Exception {
        camera(UID, "Porch", 2);
        // Three days back, in seconds: now/1000 - 3 * 86400 = now/1000 - 259200.
        long old = System.currentTimeMillis() / 1000L - 3 * 86400L;
        long expired = storeEvent(old, "Motion Detected");
        // reportAlarm returns the cloud's alarm id, which the synced event must keep as its
        // AlarmId.
        long motion = CloudServer.reportAlarm(UID, "motion", jpeg(), null, 0);

        ActivityLogActivity log = Robolectric.buildActivity(ActivityLogActivity.class).setup().get();
        EventAdapter adapter = adapter(log);
        assertTrue(shows(adapter, 1));
        assertEquals("Motion Detected", adapter.getItem(0).Message);
        assertEquals("Porch", adapter.getItem(0).Name);
        DeviceEvent stored = event(adapter.getItem(0).EventId);
        assertEquals(motion, stored.getAlarmId());
        // The motion alarm's one snapshot is saved to a file whose path is kept in slot 1.
        assertTrue(new File(stored.getFile(1)).exists());
        // The three-day-old event is gone after the sync, while the fresh alarm is kept.
        assertNull(event(expired));

        long video = CloudServer.reportAlarm(UID, "video", jpeg(), new byte[] {1, 2, 3}, 12);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) log.findViewById(R.id.srlSwipeRefresh);
        // The refresh listener is called directly, as releasing a pull on the list would call it.
        refreshListener(refresh).onRefresh();
        assertTrue(shows(adapter, 2));
        // For a video event, slot 2 holds the alarm id as text instead of a file path.
        assertEquals(String.valueOf(video), event(adapter.getItem(row(adapter, "Video Received")).EventId).getFile(2));
    }

    @Test
    public void deleteOneEventFromItsContextMenu() throws Exception {
        camera(UID, "Porch", 2);
        // Three snapshots, so all three file slots of the motion event are filled.
        reportMotion(UID, 3);
        CloudServer.reportAlarm(UID, "video", jpeg(), new byte[] {1, 2, 3}, 12);
        ActivityLogActivity log = Robolectric.buildActivity(ActivityLogActivity.class).setup().get();
        EventAdapter adapter = adapter(log);
        assertTrue(shows(adapter, 2));
        int row = row(adapter, "Motion Detected");
        DeviceEvent motion = event(adapter.getItem(row).EventId);
        assertTrue(new File(motion.getFile(3)).exists());

        ListView list = (ListView) log.findViewById(R.id.lvEventLog);
        // A long press on the row opens the context menu dialog; its first item deletes that one
        // event.
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);

        assertTrue(shows(adapter, 1));
        assertEquals("Video Received", adapter.getItem(0).Message);
        assertNull(event(motion.getId()));
        // Deleting removes all three snapshot files along with the database row.
        for (int slot = 1; slot <= 3; slot++) {
            assertFalse(new File(motion.getFile(slot)).exists());
        }
    }

    @Test
    public void deleteAllEventsAfterConfirming() throws Exception {
        camera(UID, "Porch", 2);
        reportMotion(UID, 3);
        CloudServer.reportAlarm(UID, "video", jpeg(), new byte[] {1, 2, 3}, 12);
        ActivityLogActivity log = Robolectric.buildActivity(ActivityLogActivity.class).setup().get();
        EventAdapter adapter = adapter(log);
        assertTrue(shows(adapter, 2));
        List<File> snapshots = new ArrayList<>();
        for (DeviceEvent event : stored()) {
            for (int slot = 1; slot <= 3; slot++) {
                // Only slots ending in .jpg are files: the video event's slot 2 holds an alarm id,
                // and unused slots are skipped.
                if (event.getFile(slot).endsWith(".jpg")) {
                    snapshots.add(new File(event.getFile(slot)));
                }
            }
        }
        // 3 snapshots from the motion alarm plus 1 from the video alarm.
        assertEquals(4, snapshots.size());
        View btnHeaderDelete = log.findViewById(R.id.btnHeaderDelete);

        // "No" keeps the log as it is.
        btnHeaderDelete.performClick();
        // The negative answer leaves both events in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(shows(adapter, 2));

        btnHeaderDelete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shows(adapter, 0));
        // With no events left, the header delete button is hidden.
        assertEquals(View.GONE, btnHeaderDelete.getVisibility());
        for (File snapshot : snapshots) {
            assertFalse(snapshot.exists());
        }
    }

    @Test
    public void eventDetailsPageThroughSnapshotsAndOpenLiveFeed() throws Exception {
        camera(UID, "Porch", 2);
        reportMotion(UID, 3);
        ActivityLogActivity log = Robolectric.buildActivity(ActivityLogActivity.class).setup().get();
        EventAdapter adapter = adapter(log);
        assertTrue(shows(adapter, 1));
        DeviceEvent motion = event(adapter.getItem(0).EventId);

        ListView list = (ListView) log.findViewById(R.id.lvEventLog);
        // Clicking a type 2 camera's row opens ActivityInformationActivity for that event.
        list.performItemClick(list.getChildAt(0), 0, adapter.getItemId(0));
        Intent next = TestEnv.nextStarted(log, 10000);
        assertEquals(ActivityInformationActivity.class.getName(), next.getComponent().getClassName());
        ActivityInformationActivity info = (ActivityInformationActivity) TestEnv.launch(next);

        List<String> texts = TestEnv.visibleTexts(info);
        assertTrue(texts.contains("Motion Detected"));
        assertTrue(texts.contains(motion.getDate()));
        assertTrue(texts.contains(motion.getTime()));
        View btnNextSnap = info.findViewById(R.id.btnNextSnap);
        View btnPrevSnap = info.findViewById(R.id.btnPrevSnap);
        ImageView imgInfoSnapshot = (ImageView) info.findViewById(R.id.imgInfoSnapshot);
        // reportMotion made snapshots 8, 16 and 24 pixels wide, so the shown width tells which one
        // is on screen: the first one, with no previous button.
        assertEquals(8, shownWidth(imgInfoSnapshot));
        assertEquals(View.INVISIBLE, btnPrevSnap.getVisibility());
        btnNextSnap.performClick();
        assertEquals(16, shownWidth(imgInfoSnapshot));
        btnNextSnap.performClick();
        assertEquals(24, shownWidth(imgInfoSnapshot));
        // On the last snapshot the next button is gone rather than invisible; stepping back shows
        // it again.
        assertEquals(View.GONE, btnNextSnap.getVisibility());
        btnPrevSnap.performClick();
        assertEquals(16, shownWidth(imgInfoSnapshot));
        assertEquals(View.VISIBLE, btnNextSnap.getVisibility());

        info.findViewById(R.id.btnLiveFeed).performClick();
        next = TestEnv.nextStarted(info, 10000);
        assertEquals(SKLMonitorActivity.class.getName(), next.getComponent().getClassName());
        // The live feed button stores the event's camera as LAST_UID and makes it the app's
        // current camera before SKLMonitorActivity starts.
        assertEquals(UID, TestEnv.app().getAlarmSettings().getString("LAST_UID", ""));
        assertEquals(UID, TestEnv.app().getCamera().getUID());
    }

    @Test
    public void eventDetails360PlaysTheClipAndSavesIt() throws Exception {
        camera(UID, "Living Room", 4);
        // A video alarm without a snapshot.
        long video = CloudServer.reportAlarm(UID, "video", null, new byte[] {5, 6, 7, 8}, 12);
        List<String> played = playFromCloud();
        ActivityLogActivity log = Robolectric.buildActivity(ActivityLogActivity.class).setup().get();
        EventAdapter adapter = adapter(log);
        assertTrue(shows(adapter, 1));
        long eventId = adapter.getItem(0).EventId;

        ListView list = (ListView) log.findViewById(R.id.lvEventLog);
        list.performItemClick(list.getChildAt(0), 0, eventId);
        Intent next = TestEnv.nextStarted(log, 10000);
        assertEquals(ActivityInformationSKL360Activity.class.getName(), next.getComponent().getClassName());
        ActivityInformationSKL360Activity info = (ActivityInformationSKL360Activity) TestEnv.launch(next);
        assertTrue(TestEnv.visibleTexts(info).contains("Video Received"));

        // The clip address names the alarm and carries the user's token; the player plays it.
        assertTrue(TestEnv.waitFor(info::isPlaying, 10000));
        // Exactly one address was handed to the player, and the provider found that the cloud
        // served it.
        assertEquals(1, played.size());
        assertTrue(played.get(0).startsWith("https://apps.vendor.example/api/activitylog/" + video + ".mp4?token="));

        info.findViewById(R.id.btnSave).performClick();
        assertTrue(TestEnv.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals("Your video has been saved to your cloud account and will no longer expire.", ShadowToast.getTextOfLatestToast());
        // Saving marks the stored event as saved as well as showing the toast.
        assertEquals(1, event(eventId).getVideoSaved());

        // Help works after the layout is rebuilt; leaving Help reopens this screen without the
        // event, which returns to the log.
        info.findViewById(R.id.btnHelp).performClick();
        next = TestEnv.nextStarted(info, 10000);
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
        Activity help = TestEnv.launch(next);
        help.onBackPressed();
        // The screen that Help's back press starts is launched, and it in turn starts the log,
        // because it has no event.
        Activity reopened = TestEnv.launch(TestEnv.nextStarted(help, 10000));
        assertEquals(ActivityLogActivity.class.getName(), TestEnv.nextStarted(reopened, 10000).getComponent().getClassName());
    }

    @Test
    public void promoUserPlaysVideoClipInline() throws Exception {
        camera(UID, "Porch", 2);
        long now = System.currentTimeMillis() / 1000L;
        // A promo that began an hour ago and ends a day from now is active.
        promo(now - 3600, now + 86400);
        long video = CloudServer.reportAlarm(UID, "video", jpeg(), new byte[] {5, 6, 7, 8}, 12);
        List<String> played = playFromCloud();
        ActivityLogActivity log = Robolectric.buildActivity(ActivityLogActivity.class).setup().get();
        EventAdapter adapter = adapter(log);
        assertTrue(shows(adapter, 1));

        ListView list = (ListView) log.findViewById(R.id.lvEventLog);
        list.performItemClick(list.getChildAt(0), 0, adapter.getItemId(0));
        // The clip plays inside the adapter's row; no details screen is started.
        assertTrue(TestEnv.waitFor(() -> adapter.mMediaPlayer != null && adapter.isPlaying(), 10000));
        assertNull(shadowOf(log).getNextStartedActivity());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.rlEventVideo).getVisibility());
        assertTrue(played.get(0).startsWith("https://apps.vendor.example/api/activitylog/" + video + ".mp4?token="));
    }

    @Test
    public void inlineVideoNeedsAPurchaseOrAnActivePromo() throws Exception {
        camera(UID, "Porch", 2);
        long now = System.currentTimeMillis() / 1000L;
        // This promo ended three days ago.
        promo(now - 10 * 86400, now - 3 * 86400);
        CloudServer.reportAlarm(UID, "video", jpeg(), new byte[] {5, 6, 7, 8}, 12);
        playFromCloud();
        ActivityLogActivity log = Robolectric.buildActivity(ActivityLogActivity.class).setup().get();
        EventAdapter adapter = adapter(log);
        assertTrue(shows(adapter, 1));

        // The promo has ended: the row is chosen but nothing plays.
        ListView list = (ListView) log.findViewById(R.id.lvEventLog);
        list.performItemClick(list.getChildAt(0), 0, adapter.getItemId(0));
        // Nothing plays within the short wait, although the row is still marked as selected.
        assertFalse(TestEnv.waitFor(() -> adapter.mMediaPlayer != null, 300));
        assertEquals(0, adapter.selectedItem);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.rlEventVideo).getVisibility());

        // A cloud plan bought in the store makes the user subscribed.
        IabHelper.recordPurchase("7_day_cloud_storage_30", 0);
        // Products are reloaded so the app sees the recorded purchase and counts the user as
        // subscribed.
        TestEnv.app().updateProducts();
        assertTrue(TestEnv.waitFor(() -> TestEnv.app().isSubscribed(), 10000));
        // A new log screen is built, so its adapter starts with the subscribed state.
        ActivityLogActivity again = Robolectric.buildActivity(ActivityLogActivity.class).setup().get();
        EventAdapter subscribed = adapter(again);
        assertTrue(shows(subscribed, 1));
        list = (ListView) again.findViewById(R.id.lvEventLog);
        list.performItemClick(list.getChildAt(0), 0, subscribed.getItemId(0));
        assertTrue(TestEnv.waitFor(() -> subscribed.mMediaPlayer != null && subscribed.isPlaying(), 10000));
    }

    @Test
    public void marketingRowsOpenCloudStoreMonitoringAnd360Page() throws Exception {
        camera(UID, "Porch", 2);
        long now = System.currentTimeMillis() / 1000L;
        for (int i = 0; i < 5; i++) {
            storeEvent(now - 60 * i, "Motion Detected");
        }
        // The marketing checks are run with the SIM country "us".
        shadowOf((TelephonyManager) TestEnv.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        ActivityLogActivity log = Robolectric.buildActivity(ActivityLogActivity.class).setup().get();
        EventAdapter adapter = adapter(log);
        // 5 events plus 1 marketing row; shows cannot be used here because it demands as many rows
        // as stored events, and the marketing row is not stored.
        assertTrue(TestEnv.waitFor(() -> adapter.getCount() == 6 && !TestEnv.app().isSyncRunning(), 15000));

        // A marketing row follows every fifth event and shows its bundled page.
        EventItem marketing = adapter.getItem(5);
        assertEquals("marketing", marketing.Message);
        // A marketing row keeps the name of its bundled page in UID, built from its Name.
        assertEquals("event_history_" + marketing.Name + ".html", marketing.UID);
        ListView list = (ListView) log.findViewById(R.id.lvEventLog);
        WebView page = (WebView) adapter.getView(5, null, list).findViewById(R.id.wvEventMarketing);
        assertEquals("file:///android_asset/" + marketing.UID, shadowOf(page).getLastLoadedUrl());
        // Opening the asset fails if the page is not bundled with the app.
        log.getAssets().open(marketing.UID).close();
        ActivityLogActivity guardzilla = (ActivityLogActivity) shadowOf(page).getJavascriptInterface("Guardzilla");
        // The page's script object is the log activity itself, so the calls below reach its
        // methods.
        assertEquals(log, guardzilla);
        // Tapping the row itself opens nothing.
        list.performItemClick(adapter.getView(5, null, list), 5, adapter.getItemId(5));
        assertNull(shadowOf(log).getNextStartedActivity());

        // The pages' buttons, as their scripts call them.
        guardzilla.openCloud();
        Intent next = shadowOf(log).getNextStartedActivity();
        assertEquals(CloudServicesActivity.class.getName(), next.getComponent().getClassName());
        // The cloud screen is told the log is its source through the "source" extra.
        assertEquals("ActivityLog", next.getStringExtra("source"));
        guardzilla.openMonitoring();
        assertEquals(MaaSIntroActivity.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
        TestEnv.prefs().edit().putBoolean("HasMaaS", true).commit();
        // Without HasMaaS the monitoring button opens the intro; with it, the monitoring screen.
        guardzilla.openMonitoring();
        assertEquals(ProMonitoringActivity.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
        guardzilla.openGZ360();
        next = shadowOf(log).getNextStartedActivity();
        // The 360 button opens the store page in a browser through a view Intent.
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://store.example/buy/", next.getDataString());
    }

    @Test
    public void noMarketingRowsWhenOptedOutOrOnBothPlans() throws Exception {
        camera(UID, "Porch", 2);
        long now = System.currentTimeMillis() / 1000L;
        for (int i = 0; i < 5; i++) {
            storeEvent(now - 60 * i, "Motion Detected");
        }
        TestEnv.prefs().edit().putBoolean("OptOut", true).commit();
        // With OptOut set, the five events show with no marketing row.
        assertTrue(shows(adapter(Robolectric.buildActivity(ActivityLogActivity.class).setup().get()), 5));
        TestEnv.prefs().edit().putBoolean("OptOut", false).putBoolean("HasCloud", true).putBoolean("HasMaaS", true).commit();
        // Having both HasCloud and HasMaaS also removes the marketing row.
        assertTrue(shows(adapter(Robolectric.buildActivity(ActivityLogActivity.class).setup().get()), 5));
    }

    @Test
    public void videoLogPlaysTheEventClip() throws Exception {
        camera(UID, "Porch", 2);
        long video = CloudServer.reportAlarm(UID, "video", jpeg(), new byte[] {5, 6, 7, 8}, 12);
        ActivityLogActivity log = Robolectric.buildActivity(ActivityLogActivity.class).setup().get();
        assertTrue(shows(adapter(log), 1));
        DeviceEvent event = event(adapter(log).getItem(0).EventId);

        Intent intent = new Intent(TestEnv.app(), VideoLogActivity.class).putExtra("eventId", event.getId());
        VideoLogActivity screen = Robolectric.buildActivity(VideoLogActivity.class, intent).setup().get();
        List<String> texts = TestEnv.visibleTexts(screen);
        assertTrue(texts.contains("Video Received"));
        assertTrue(texts.contains(event.getDate()));
        assertTrue(texts.contains(event.getTime()));
        ShadowVideoView player = shadowOf((VideoView) screen.findViewById(R.id.videoView));
        // The video view is given the cloud clip address for the event's alarm, and its state is
        // START.
        assertTrue(player.getVideoURIString().endsWith("/api/activitylog/" + video + ".mp4"));
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        screen.findViewById(R.id.btnLiveFeed).performClick();
        assertEquals(SKLMonitorActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(UID, TestEnv.app().getCamera().getUID());
    }

    @Test
    public void syncWaitsForThePhoneToBeRegistered() throws Exception {
        camera(UID, "Porch", 2);
        // Setting MobileDeviceID back to 0 makes the phone count as unregistered.
        TestEnv.prefs().edit().putInt("MobileDeviceID", 0).commit();
        CloudServer.reportAlarm(UID, "motion", jpeg(), null, 0);
        ActivityLogActivity log = Robolectric.buildActivity(ActivityLogActivity.class).setup().get();
        EventAdapter adapter = adapter(log);
        // Sync ends without fetching, so the progress bar hides and the list stays empty.
        assertTrue(TestEnv.waitFor(() -> log.findViewById(R.id.syncStatus).getVisibility() == View.GONE, 10000));
        assertEquals(0, adapter.getCount());

        // Once the phone is registered, the next refresh gets the alarm that was kept for it.
        TestEnv.app().registerUser("push-token");
        assertTrue(TestEnv.waitFor(() -> TestEnv.prefs().getInt("MobileDeviceID", 0) > 0, 10000));
        refreshListener((SwipeRefreshLayout) log.findViewById(R.id.srlSwipeRefresh)).onRefresh();
        assertTrue(shows(adapter, 1));
        assertEquals("Motion Detected", adapter.getItem(0).Message);
    }

    @Test
    public void detailScreensOfAMissingEventReturnToTheLog() throws Exception {
        // No event with this id exists in the fresh database.
        Intent intent = new Intent().putExtra("eventId", 4242L);
        Class<?>[] screens = {ActivityInformationActivity.class, ActivityInformationSKL360Activity.class, VideoLogActivity.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity shown = Robolectric.buildActivity((Class<? extends Activity>) screen, intent).setup().get();
            assertEquals("The Event information could not be located!", ShadowToast.getTextOfLatestToast());
            // Each screen shows the toast, starts the log and finishes itself.
            assertEquals(ActivityLogActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
            assertTrue(shown.isFinishing());
        }
    }

    /* Helpers */

    /** A free-trial period, as the sign-in stores it. */
    private static void promo(long start, long end) {
        // Stores the flag and the start and end, both in seconds, that the inline-video check
        // reads.
        TestEnv.prefs().edit().putBoolean("HasPromo", true).putLong("PromoStart", start).putLong("PromoEnd", end).commit();
    }

    /**
     * The media player streams clips from the vendor's address; here the cloud replacement, which
     * serves the same path, answers for it. A clip it refuses never becomes ready. Returns the
     * addresses played.
     */
    private static List<String> playFromCloud() {
        // Collects every address handed to the player; the same list object is returned, so the
        // test sees later additions.
        List<String> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // Robolectric's DataSource keeps the address in a private field, so it is read
                // through reflection.
                Field field = DataSource.class.getDeclaredField("dataSource");
                field.setAccessible(true);
                String address = (String) field.get(source);
                played.add(address);
                // Keeps everything after "/api/", so ".../api/activitylog/7.mp4?token=t" becomes
                // "activitylog/7.mp4?token=t", which is requested from the cloud's own base URL.
                String path = address.substring(address.indexOf("/api/") + "/api/".length());
                HttpURLConnection connection = (HttpURLConnection) new URL(CloudServer.url() + path).openConnection();
                int status = connection.getResponseCode();
                connection.disconnect();
                // A 200 reply gives a 12000 ms clip with no preparation delay; any other status
                // gives -1, which Robolectric takes as never getting ready.
                return new ShadowMediaPlayer.MediaInfo(12000, status == 200 ? 0 : -1);
            } catch (Exception e) {
                // A failed lookup also never gets ready, so playback waits fail instead of
                // throwing.
                return new ShadowMediaPlayer.MediaInfo(0, -1);
            }
        });
        return played;
    }

    private static int shownWidth(ImageView view) {
        // The drawable must be a BitmapDrawable; its width identifies the snapshot shown.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    private static int row(EventAdapter adapter, String message) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (message.equals(adapter.getItem(i).Message)) {
                return i;
            }
        }
        // Returns the first row with this message, or -1 if none has it.
        return -1;
    }

    /** A camera reports a motion alarm with this many snapshots, through its own camera/alarm request. */
    private static void reportMotion(String uid, int snapshots) throws Exception {
        JSONObject body = new JSONObject();
        body.put("UID", uid);
        body.put("EventType", "motion");
        for (int i = 1; i <= snapshots; i++) {
            // Snapshot i is a JPEG i * 8 pixels square, sent as Base64 under File1, File2 and so
            // on.
            body.put("File" + i, java.util.Base64.getEncoder().encodeToString(jpeg(8 * i)));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(CloudServer.url() + "camera/alarm").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The camera request must be accepted before the test goes on.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /**
     * Waits until the sync and its progress bar have ended and the list shows exactly the user's
     * stored events, and stays so while the last reloads settle.
     */
    private boolean shows(EventAdapter adapter, int rows) {
        View syncStatus = adapter.ParentListView.getRootView().findViewById(R.id.syncStatus);
        BooleanSupplier shown = () -> {
            // The check fails while the sync runs, while the progress bar shows, or while the row
            // count differs.
            if (TestEnv.app().isSyncRunning() || syncStatus.getVisibility() != View.GONE || adapter.getCount() != rows) {
                return false;
            }
            List<DeviceEvent> stored = stored();
            for (int i = 0; i < rows; i++) {
                // Rows must match the stored events one for one, in the same order, by event id.
                if (stored.size() != rows || adapter.getItem(i).EventId != stored.get(i).getId()) {
                    return false;
                }
            }
            return true;
        };
        // First waits up to 15000 for the state, then fails if it is lost within the next 300, so
        // a late reload cannot slip in after the check.
        return TestEnv.waitFor(shown, 15000) && !TestEnv.waitFor(() -> !shown.getAsBoolean(), 300);
    }

    private static EventAdapter adapter(ActivityLogActivity log) {
        return (EventAdapter) ((ListView) log.findViewById(R.id.lvEventLog)).getAdapter();
    }

    /** The listener a pull on the list reaches when the spinner is released. */
    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout refresh) throws Exception {
        // SwipeRefreshLayout has no getter for its listener, so the private mListener field is
        // read.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) field.get(refresh);
    }

    private Device camera(String uid, String name, int type) {
        DeviceDataSource devices = new DeviceDataSource(TestEnv.app());
        devices.open();
        // The local row is made first, then the camera is registered in the cloud for this user,
        // so alarms for its UID come back in the user's sync.
        Device device = devices.createDevice(uid, name, TestEnv.encrypt("admin"), type, userId, 0, "", "");
        devices.close();
        RestHandler.registerCameraDevice(userId, device, 0);
        return device;
    }

    private List<DeviceEvent> stored() {
        EventDataSource events = new EventDataSource(TestEnv.app());
        events.open();
        // Events for this user with the first argument "0", in the order the list must show them,
        // as checked by shows.
        List<DeviceEvent> stored = events.getAllEventsByUserID("0", userId);
        events.close();
        return stored;
    }

    /** An event already in the log, as an earlier sync stored it. */
    private long storeEvent(long time, String message) {
        EventDataSource events = new EventDataSource(TestEnv.app());
        events.open();
        // The date and time texts are fixed; the time argument is the one the expiry and ordering
        // checks depend on.
        long id = events.createEvent(0, 0, time, UID, "May 1, 2020", "10:00 AM", message, "", "", "", userId).getId();
        events.close();
        return id;
    }

    private static DeviceEvent event(long id) {
        EventDataSource events = new EventDataSource(TestEnv.app());
        events.open();
        // Returns null when no event has the id, which the deletion and expiry checks assert.
        DeviceEvent event = events.getEventById(id);
        events.close();
        return event;
    }

    private static byte[] jpeg() {
        return jpeg(8);
    }

    private static byte[] jpeg(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank square ARGB bitmap, JPEG-compressed, whose width equals size.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
