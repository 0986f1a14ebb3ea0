/*
 * Drives the live-view screens against simulated cameras. Each test writes a camera configuration,
 * adds the camera to the account and opens the main screen until it shows armed or disarmed. It
 * then taps into SKLMonitorActivity and waits until buffering ends and the controls are enabled.
 * Results are read from the simulator's camera state, the local device and event tables, toasts,
 * dialogs and the next started intent. The stream and the camera commands finish asynchronously,
 * so nearly every check polls with TestEnv.waitFor. openLiveView keeps the activity controller in
 * a field so tearDown can pause the screen before the environment is stopped.
 */
package com.selvolin.guardzilla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltania.vrcore.RenderView;
import com.raltania.vrcore.jni.ShadowSurfaceRenderImpl;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.database.DeviceEvent;
import com.selvolin.guardzilla2.database.EventDataSource;
import com.tutk.IOTC.CameraSimulator;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The media scanner shadow applies to every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class LiveViewJobsTest {

    /**
     * UID is the camera every test adds as "Porch". OTHER_UID is added only by switchCamera, as
     * "Garage".
     */
    private static final String UID = "GZLIVE000000000000A1";
    private static final String OTHER_UID = "GZLIVE000000000000B2";

    private int userId;
    /**
     * Set by openLiveView and left null by tests that build their screens directly.
     */
    private org.robolectric.android.controller.ActivityController<SKLMonitorActivity> liveView;

    @Before
    public void setUp() throws Exception {
        TestEnv.startCloud();
        TestEnv.onWifi("HomeNet");
        userId = TestEnv.createAccount("lee@mail.example", "secret1", "5555550101");
        TestEnv.remember("lee@mail.example", "secret1", userId);
    }

    @After
    public void tearDown() {
        if (liveView != null) {
            // The pause runs before TestEnv.stop, while the cloud and simulated cameras still
            // exist.
            liveView.pause();
        }
        TestEnv.stop();
    }

    // ---- jobs ----

    @Test
    public void liveView() throws Exception {
        // With one type 2 camera, the live view shows its name, ends buffering with a decoded
        // frame and hides the camera list. Back starts the main screen.
        camera(2);
        SKLMonitorActivity live = openLiveView();

        assertEquals("Porch", ((TextView) live.findViewById(R.id.lblTitle)).getText().toString());
        assertTrue(TestEnv.waitFor(() -> live.findViewById(R.id.rlBuffering).getVisibility() == View.GONE, 10000));
        assertNotNull(((Monitor) live.findViewById(R.id.monitor)).getLastFrame());
        assertEquals(View.GONE, live.findViewById(R.id.lvCameraList).getVisibility());

        live.onBackPressed();
        assertEquals(MainActivity.class.getName(), TestEnv.nextStarted(live, 10000).getComponent().getClassName());
    }

    @Test
    public void switchCamera() throws Exception {
        // The extra lines describe a second camera on the same Wi-Fi. Its account entry has to be
        // added separately.
        camera(2, "camera.2.uid=" + OTHER_UID, "camera.2.type=2", "camera.2.wifi=HomeNet");
        TestEnv.addCamera(userId, OTHER_UID, "Garage", 2);
        SKLMonitorActivity live = streaming(openLiveView());

        ListView list = live.findViewById(R.id.lvCameraList);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // No row view is passed. Position 1 is the second camera, which the wait below identifies
        // by OTHER_UID.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));

        // The current camera, the title and the end of buffering are checked together, so a
        // half-finished switch does not pass. The chosen UID must also be saved as LAST_UID.
        assertTrue(TestEnv.waitFor(() -> TestEnv.app().getCamera() != null
                && OTHER_UID.equals(TestEnv.app().getCamera().getUID())
                && "Garage".equals(((TextView) live.findViewById(R.id.lblTitle)).getText().toString())
                && live.findViewById(R.id.rlBuffering).getVisibility() == View.GONE, 15000));
        assertEquals(OTHER_UID, TestEnv.app().getAlarmSettings().getString("LAST_UID", ""));
    }

    @Test
    public void listenAndTalk() throws Exception {
        camera(2);
        SKLMonitorActivity live = streaming(openLiveView());
        SimulatedCamera camera = CameraSimulator.get(UID);

        live.findViewById(R.id.btnStartListening).performClick();
        assertTrue(TestEnv.waitFor(camera::isListening, 10000));

        live.findViewById(R.id.btnStartSpeaking).performClick();
        AlertDialog ask = waitForDialog(live.getString(R.string.permission_needed));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A condition that never holds turns waitFor into a fixed 200 ms pause, giving the
        // permission request time to be recorded. Its false result is ignored.
        TestEnv.waitFor(() -> false, 200);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(live).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(camera.isSpeaking());

        shadowOf(TestEnv.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        live.findViewById(R.id.btnStartSpeaking).performClick();
        assertTrue(TestEnv.waitFor(camera::isSpeaking, 10000));
        assertFalse(camera.isListening());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void snapshot() throws Exception {
        // The snapshot is looked for under the external storage directory, which the shadow
        // reports as mounted from here on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        camera(2);
        SKLMonitorActivity live = streaming(openLiveView());
        for (int id : new int[] {R.id.monitor, R.id.btnStartListening, R.id.btnStartSpeaking, R.id.btnPanic, R.id.btnTakeSnapshot}) {
            View view = live.findViewById(id);
            Rect shown = new Rect();
            // A visible height equal to the view's own height means the view is not clipped by the
            // screen edge.
            assertTrue(view.isShown() && view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight() && shown.height() > 0);
        }

        // A real touch goes through the window's hit-testing, which only reaches the button
        // because the loop above proved it is on screen.
        tap(live, live.findViewById(R.id.btnTakeSnapshot));

        assertTrue(TestEnv.waitFor(() -> imageTaken() != null, 10000));
        File folder = new File(Environment.getExternalStorageDirectory(), "Snapshot/Guardzilla");
        File[] pictures = folder.listFiles();
        assertEquals(1, pictures.length);
        // Exactly one picture must be saved. Its name is IMG_, eight digits, an underscore, six
        // digits and .jpg, and it must decode as an image.
        assertTrue(pictures[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertNotNull(BitmapFactory.decodeFile(pictures[0].getPath()));
        // The stored "Image Taken" event must record the same absolute path as its file 1, and a
        // toast confirms the save.
        assertEquals(pictures[0].getAbsolutePath(), imageTaken().getFile(1));
        assertEquals("Snapshot saved!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void panicSiren() throws Exception {
        camera(2);
        SKLMonitorActivity live = streaming(openLiveView());

        live.findViewById(R.id.btnPanic).performClick();
        AlertDialog confirm = waitForDialog(live.getString(R.string.panic_alert));
        // The siren must wait for the confirmation, not sound on the first press.
        assertFalse(CameraSimulator.get(UID).isSirenSounding());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(TestEnv.waitFor(() -> CameraSimulator.get(UID).isSirenSounding(), 10000));
    }

    @Test
    public void volumeBrightnessAndContrast() throws Exception {
        // Type 4 camera. The sliders first show volume 50, brightness 2 and contrast 2 read from
        // the camera. After the drags, volume reaches the camera unchanged as 80. Brightness and
        // contrast run opposite to their sliders: progress 4 gives camera brightness 1, and
        // progress 0 gives contrast 5.
        camera(4);
        SKLMonitorActivity live = streaming(openLiveView());
        SeekBar volume = live.findViewById(R.id.sbVolume);
        SeekBar brightness = live.findViewById(R.id.sbBrightness);
        SeekBar contrast = live.findViewById(R.id.sbContrast);
        assertTrue(TestEnv.waitFor(() -> volume.getProgress() == 50 && brightness.getProgress() == 2 && contrast.getProgress() == 2, 10000));

        drag(volume, 80);
        drag(brightness, 4);
        drag(contrast, 0);

        SimulatedCamera camera = CameraSimulator.get(UID);
        assertTrue(TestEnv.waitFor(() -> camera.getVolume() == 80 && camera.getBrightness() == 1 && camera.getContrast() == 5, 10000));
    }

    @Test
    public void pointOfViewAndMountFor360() throws Exception {
        camera(4);
        SKLMonitorActivity live = streaming(openLiveView());
        assertTrue(TestEnv.waitFor(() -> live.mSurfaceRenderImpl != null, 10000));
        ViewGroup container = live.findViewById(R.id.monitor_container);
        View view360 = null;
        // If the container holds more than one RenderView, the last one is used.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof RenderView) {
                view360 = container.getChildAt(i);
            }
        }

        swipe(view360);
        // Index 1 of the orientation is the angle compared against the stored angle.
        float home = live.mSurfaceRenderImpl.getOrientation()[1];
        assertNotEquals(0f, home, 0.01f);
        live.findViewById(R.id.btnSetPOV).performClick();
        assertEquals(live.getString(R.string.home_view_set), ShadowToast.getTextOfLatestToast());
        assertEquals(home, storedDevice(UID).getAngle(), 0.01f);

        swipe(view360);
        assertNotEquals(home, live.mSurfaceRenderImpl.getOrientation()[1], 0.01f);
        live.findViewById(R.id.btnShowPOV).performClick();
        assertEquals(home, live.mSurfaceRenderImpl.getOrientation()[1], 0.01f);

        int mount = storedDevice(UID).getOrientation();
        live.findViewById(R.id.btnCeiling).performClick();
        // The mount cycles modulo 3, so for example a stored 2 becomes 0.
        assertEquals((mount + 1) % 3, storedDevice(UID).getOrientation());
        // The field is reread and null-checked on every poll, so the wait passes only once a
        // renderer exists whose fish-eye position shows the new mount.
        assertTrue(TestEnv.waitFor(() -> live.mSurfaceRenderImpl != null
                && ((ShadowSurfaceRenderImpl) Shadow.extract(live.mSurfaceRenderImpl)).getFishEyePosition() == (mount + 1) % 3, 10000));
    }

    @Test
    public void monitorActivityOpensOnLastCamera() throws Exception {
        camera(2);
        // The splash screen runs first and must start a next screen within 15 seconds.
        // MonitorActivity is then built directly and must stream the only camera, Porch, and make
        // it the app's current camera.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertNotNull(TestEnv.nextStarted(splash, 15000));

        MonitorActivity monitor = Robolectric.buildActivity(MonitorActivity.class).setup().get();
        assertTrue(TestEnv.waitFor(() -> monitor.findViewById(R.id.rlBuffering).getVisibility() == View.GONE, 10000));
        assertTrue(TestEnv.waitFor(() -> ((Monitor) monitor.findViewById(R.id.monitor)).getLastFrame() != null, 10000));
        assertEquals("Porch", ((TextView) monitor.findViewById(R.id.lblTitle)).getText().toString());
        assertEquals(UID, TestEnv.app().getCamera().getUID());
    }

    @Test
    public void aoniMonitorStreamsTheCamera() throws Exception {
        camera(2);
        connectedMain();

        // A non-null snapshot from channel 0 shows frames reached the app's camera object.
        Robolectric.buildActivity(AONIMonitorActivity.class).setup();
        assertTrue(TestEnv.waitFor(() -> TestEnv.app().getCamera().Snapshot(0) != null, 10000));
    }

    // ---- rules and error paths ----

    @Test
    public void lostConnectionShowsDialogBackToMain() throws Exception {
        // The 200 ms connect timeout is set in the camera configuration. The phone is moved to a
        // Wi-Fi other than the camera's before the live view opens. Taking the camera offline must
        // then bring up the connection-failed dialog, whose positive button starts the main
        // screen.
        camera(2, "connect.timeout.ms=200");
        TestEnv.onWifi("CoffeeShop");
        SKLMonitorActivity live = streaming(openLiveView());

        CameraSimulator.get(UID).setOnline(false);
        AlertDialog failed = waitForDialog(live.getString(R.string.connection_failed));
        assertNotNull(failed);
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = TestEnv.nextStarted(live, 10000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void panicWhenArmedDisarmsSoundsAndRearms() throws Exception {
        // The camera starts armed. Confirming panic must disarm it and sound the siren, then arm
        // it again within 40 seconds.
        camera(2, "camera.1.armed=true");
        SKLMonitorActivity live = streaming(openLiveView());
        assertTrue(CameraSimulator.get(UID).isArmed());

        live.findViewById(R.id.btnPanic).performClick();
        waitForDialog(live.getString(R.string.panic_alert)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        SimulatedCamera camera = CameraSimulator.get(UID);
        assertTrue(TestEnv.waitFor(() -> !camera.isArmed() && camera.isSirenSounding(), 10000));
        assertTrue(TestEnv.waitFor(camera::isArmed, 40000));
    }

    // ---- helpers ----

    private void camera(int type, String... extra) throws Exception {
        // Camera 1 always gets UID, the given type and the HomeNet Wi-Fi. The extra lines are
        // appended after it and may describe a second camera, a connection timeout or an armed
        // start.
        List<String> lines = new ArrayList<>(List.of("camera.1.uid=" + UID, "camera.1.type=" + type, "camera.1.wifi=HomeNet"));
        Collections.addAll(lines, extra);
        TestEnv.cameras(lines.toArray(new String[0]));
        TestEnv.addCamera(userId, UID, "Porch", type);
    }

    private MainActivity connectedMain() throws Exception {
        MainActivity main = (MainActivity) TestEnv.startApp();
        TextView status = main.findViewById(R.id.lblStatusMonitor);
        // Either armed or disarmed in the status label means the main screen has reached the
        // camera, so the live view can be opened.
        assertTrue(TestEnv.waitFor(() -> status.getText().toString().equals(main.getString(R.string.disarmed))
                || status.getText().toString().equals(main.getString(R.string.armed)), 10000));
        return main;
    }

    private SKLMonitorActivity openLiveView() throws Exception {
        MainActivity main = connectedMain();
        main.findViewById(R.id.vwMonitor).performClick();
        // The tap on the monitor tile must start SKLMonitorActivity, which is then built with that
        // exact intent so it sees the same extras.
        Intent next = TestEnv.nextStarted(main, 10000);
        assertEquals(SKLMonitorActivity.class.getName(), next.getComponent().getClassName());
        liveView = Robolectric.buildActivity(SKLMonitorActivity.class, next).setup();
        return liveView.get();
    }

    private static SKLMonitorActivity streaming(SKLMonitorActivity live) {
        // Buffering gone alone is not enough: the listen button is also enabled before the stream
        // counts as ready.
        assertTrue(TestEnv.waitFor(() -> live.findViewById(R.id.rlBuffering).getVisibility() == View.GONE
                && live.findViewById(R.id.btnStartListening).isEnabled(), 10000));
        return live;
    }

    /** A finger down and up at the view's centre, as the window delivers it. */
    private static void tap(Activity activity, View view) {
        // The centre is the view's window position plus half its size. Down and up go 50 ms apart
        // through the activity, followed by a 100 ms pause so the click can be handled.
        long now = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestEnv.waitFor(() -> false, 100);
    }

    private static void swipe(View view) {
        // Drags horizontally along the middle row, from x 20 to x 170. Ten moves go 15 px every 20
        // ms, so the tenth move is at 20 + 15 × 10 = 170, and the finger lifts there at 220 ms.
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, 20 + 15 * i, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, 170, y, 0));
        TestEnv.waitFor(() -> false, 100);
    }

    private static void drag(SeekBar bar, int progress) {
        // The listener sees a start and a stop around the new progress, as a user drag would
        // produce, so code acting on either callback runs.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    /** The newest dialog showing with this title. */
    private static AlertDialog waitForDialog(String title) {
        // The one-element array lets the lambda hand the match back. If no dialog appears within
        // 10 seconds the result is null, because waitFor's result is ignored.
        AlertDialog[] found = new AlertDialog[1];
        TestEnv.waitFor(() -> {
            List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
            // Scanning from the end finds the newest match first, and dialogs already dismissed
            // are skipped.
            for (int i = shown.size() - 1; i >= 0; i--) {
                android.app.Dialog dialog = shown.get(i);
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

    private Device storedDevice(String uid) {
        // The record is reread from the database on each call, so values just written by the
        // activity are seen.
        DeviceDataSource source = new DeviceDataSource(TestEnv.app());
        source.open();
        Device device = source.getDeviceByUID(uid, userId);
        source.close();
        return device;
    }

    /** The "Image Taken" event stored for the camera, or null. */
    private DeviceEvent imageTaken() {
        EventDataSource source = new EventDataSource(TestEnv.app());
        source.open();
        DeviceEvent found = null;
        // When several events match, the last one in list order wins, and null means none was
        // stored yet.
        for (DeviceEvent event : source.getEventsByUID(UID)) {
            if (event.getEvent().equals("Image Taken")) {
                found = event;
            }
        }
        source.close();
        return found;
    }
}
