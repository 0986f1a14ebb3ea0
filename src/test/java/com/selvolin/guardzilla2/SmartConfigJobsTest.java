/*
 * Drives the camera-adding screens under Robolectric, clicking buttons on each Activity and
 * following the activity each click starts. Before each test, setUp starts the cloud through
 * TestEnv and creates and remembers a fresh account. Each test then calls TestEnv.cameras to fix
 * the simulated cameras, home network and timings before it builds its first screen. Camera
 * search, registration and firmware changes are not finished when a click returns, so their
 * results are polled with TestEnv.waitFor against a time allowance. The two private helpers at the
 * end fill the Wi-Fi step and preload its preferences, so a test can start partway through the
 * flow.
 */
package com.selvolin.guardzilla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.iap.util.IabHelper;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.settings.DeviceListActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.FinalStepActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddActivateActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddConnectActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddFailedActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddIntroActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddManualActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddResetActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddRetryActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddStep3Activity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddCompleteActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddNotConnectedActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddStep1Activity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddStep1ConfirmActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddStep2Activity;
import com.selvolin.guardzilla2.settings.WifiSignalActivity;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.CameraSimulator;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Adding a camera by SmartConfig (smartconfig/addcamera), from the chooser to the registered camera. */
@RunWith(RobolectricTestRunner.class)
public class SmartConfigJobsTest {

    /**
     * The camera UID handed to the simulator as camera.1.uid; tests expect this same string on the
     * found-camera label, in the cloud record and in the stored LAST_UID.
     */
    private static final String UID = "GZOUTDOOR00000000001";

    /**
     * Account id returned by createAccount in setUp; later used to look up the camera's cloud
     * registration and the local device record for this user.
     */
    private int userId;

    @Before
    public void setUp() throws Exception {
        // The cloud is started before the account is created and remembered, because createAccount
        // runs after it.
        TestEnv.startCloud();
        // Static call, so it clears purchase state that would otherwise carry over from an earlier
        // test in the same run.
        IabHelper.clearPurchases();
        userId = TestEnv.createAccount("pat@mail.example", "secret1", "5551234567");
        TestEnv.remember("pat@mail.example", "secret1", userId);
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so the cloud and simulated cameras from
        // one test do not leak into the next.
        TestEnv.stop();
    }

    @Test
    public void addCameraBySmartConfig() throws Exception {
        TestEnv.cameras("search.ms=200", "join.ms=5000", "update.ms=500",
                "network.home.ssid=Home", "network.home.password=homepass1",
                "camera.1.uid=" + UID, "camera.1.type=3", "camera.1.firmware=0.2.0.9", "camera.1.mode=smartconfig");
        TestEnv.scanFinds("Home|[WPA2-PSK-CCMP][ESS]|2437");
        // The phone starts on a network other than the scanned Home network, which is why the
        // outdoor button is expected to open the not-connected screen instead of the Wi-Fi step.
        TestEnv.joinWifi("GUARDZILLA-OLD1");

        Activity choose = Robolectric.buildActivity(SmartAddChooseActivity.class).setup().get();
        choose.findViewById(R.id.btnOutdoor).performClick();
        Activity notConnected = TestEnv.nextScreen(choose, SmartAddNotConnectedActivity.class, 1000);

        // Joining Home before pressing Next is what lets the not-connected screen move on to the
        // Wi-Fi step.
        TestEnv.joinWifi("Home");
        notConnected.findViewById(R.id.btnNext).performClick();
        Activity confirm = wifiStep(TestEnv.nextScreen(notConnected, SmartAddStep1Activity.class, 1000), "homepass1");
        // The confirmation screen must echo the joined network name and the password typed into
        // the Wi-Fi step.
        assertEquals("Home", ((TextView) confirm.findViewById(R.id.lblSSID)).getText().toString());
        assertEquals("homepass1", ((TextView) confirm.findViewById(R.id.lblPassword)).getText().toString());

        confirm.findViewById(R.id.btnConfirm).performClick();
        Activity step2 = TestEnv.nextScreen(confirm, SmartAddStep2Activity.class, 1000);
        TextView uid = step2.findViewById(R.id.lblDeviceUID);
        // The camera search runs in the background; the UID label only changes once the simulated
        // camera is found, so it is polled with a generous allowance.
        assertTrue("camera found", TestEnv.waitFor(() -> UID.equals(uid.getText().toString()), 40000));
        ((EditText) step2.findViewById(R.id.txtDeviceName)).setText("Driveway");
        step2.findViewById(R.id.btnNext).performClick();
        // Naming the camera and pressing Next leads to the signal screen; the longer allowance
        // covers the work done between the two screens.
        Activity signal = TestEnv.nextScreen(step2, WifiSignalActivity.class, 15000);

        signal.findViewById(R.id.btnNext).performClick();
        FinalStepActivity plan = (FinalStepActivity) TestEnv.nextScreen(signal, FinalStepActivity.class, 1000);
        // Choosing the free plan brings up the trial offer; pressing its negative button declines
        // it, and the completion screen should follow.
        plan.purchaseSubscription("free_basic_plan");
        AlertDialog trial = TestEnv.dialogTitled("Try a 30-day FREE trial of Enhanced Cloud Monitoring");
        trial.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity complete = TestEnv.nextScreen(plan, SmartAddCompleteActivity.class, 1000);

        // Registration on the cloud finishes after the screen change, so the cloud record's
        // Success flag is polled rather than read once.
        assertTrue("registered", TestEnv.waitFor(() -> RestHandler.getCameraDevice(userId, UID).optBoolean("Success"), 10000));
        SimulatedCamera camera = CameraSimulator.get(UID);
        // The camera reports the home network, which shows the SmartConfig step passed it the Home
        // credentials.
        assertEquals("Home", camera.getNetwork());
        assertTrue("firmware updated", TestEnv.waitFor(() -> "0.2.1.1".equals(camera.getFirmware()), 15000));
        complete.findViewById(R.id.btnNext).performClick();
        // The completion screen's Next ends the flow on MainActivity.
        assertEquals(MainActivity.class.getName(), TestEnv.nextStarted(complete, 10000).getComponent().getClassName());
    }

    @Test
    public void addCameraOnItsOwnNetworkSendsItTheHomeWifi() throws Exception {
        // Here the camera runs its own access point (mode ap), so the home credentials must reach
        // it over that network instead of by SmartConfig.
        TestEnv.cameras("search.ms=200",
                "network.home.ssid=Home", "network.home.password=homepass1",
                "camera.1.uid=" + UID, "camera.1.type=3", "camera.1.mode=ap");
        // The scan shows both the secured Home network and the camera's open network, which
        // carries only the ESS flag.
        TestEnv.scanFinds("Home|[WPA2-PSK-CCMP][ESS]|2437", "GUARDZILLA-0001|[ESS]|2412");
        TestEnv.joinWifi("GUARDZILLA-0001");
        // The phone starts on the camera's network, and the outdoor button should still open the
        // not-connected screen, as in the first test.
        Activity choose = Robolectric.buildActivity(SmartAddChooseActivity.class).setup().get();
        choose.findViewById(R.id.btnOutdoor).performClick();
        Activity notConnected = TestEnv.nextScreen(choose, SmartAddNotConnectedActivity.class, 1000);
        TestEnv.joinWifi("Home");
        notConnected.findViewById(R.id.btnNext).performClick();
        Activity confirm = wifiStep(TestEnv.nextScreen(notConnected, SmartAddStep1Activity.class, 1000), "homepass1");

        // the user then joins the camera's own network
        TestEnv.joinWifi("GUARDZILLA-0001");
        confirm.findViewById(R.id.btnConfirm).performClick();
        Activity step2 = TestEnv.nextScreen(confirm, SmartAddStep2Activity.class, 1000);
        TextView uid = step2.findViewById(R.id.lblDeviceUID);
        assertTrue("camera found", TestEnv.waitFor(() -> UID.equals(uid.getText().toString()), 40000));
        ((EditText) step2.findViewById(R.id.txtDeviceName)).setText("Driveway");
        step2.findViewById(R.id.btnNext).performClick();
        // With the camera reached on its own network, Next leads to SmartAddStep3Activity instead
        // of straight to the signal screen.
        Activity step3 = TestEnv.nextScreen(step2, SmartAddStep3Activity.class, 15000);

        SimulatedCamera camera = CameraSimulator.get(UID);
        // The camera leaves its access point and joins Home after receiving the credentials; this
        // is polled because it happens after the screen change.
        assertTrue("camera joined the home network", TestEnv.waitFor(() -> "Home".equals(camera.getNetwork()), 20000));
        TestEnv.joinWifi("Home");    // its access point is gone, so the phone falls back to the home network
        // The name typed on step 2 reaches the camera itself.
        assertEquals("Driveway", camera.getName());
        // Step 3 should move on to the signal screen once the phone is back on Home; it gets the
        // largest allowance in this class.
        TestEnv.nextScreen(step3, WifiSignalActivity.class, 80000);
    }

    @Test
    public void activateIntroAndConnectLeadToTheWifiStep() throws Exception {
        // No cameras or networks are configured; only the screen order is under test.
        TestEnv.cameras();
        Activity activate = Robolectric.buildActivity(SmartAddActivateActivity.class).setup().get();
        activate.findViewById(R.id.btnSolid).performClick();
        Activity reset = TestEnv.nextScreen(activate, SmartAddResetActivity.class, 1000);
        reset.findViewById(R.id.btnNext).performClick();
        Activity connect = TestEnv.nextScreen(reset, SmartAddConnectActivity.class, 1000);
        // Back on the connect screen leads to the intro video, not to the reset screen it came
        // from.
        connect.findViewById(R.id.btnBack).performClick();
        Activity intro = TestEnv.nextScreen(connect, SmartAddIntroActivity.class, 1000);

        View skip = intro.findViewById(R.id.btnNext);
        // The skip button starts hidden and only appears after the video finishes.
        assertEquals(View.INVISIBLE, skip.getVisibility());
        VideoView video = intro.findViewById(R.id.videoView);
        // Robolectric never plays the video, so its completion listener is fired by hand with a
        // null player.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        connect = TestEnv.nextScreen(intro, SmartAddConnectActivity.class, 1000);
        // Joining Home before Next lets the connect screen open the Wi-Fi step.
        TestEnv.joinWifi("Home");
        connect.findViewById(R.id.btnNext).performClick();
        TestEnv.nextScreen(connect, SmartAddStep1Activity.class, 1000);
    }

    @Test
    public void wifiStepChecksThePasswordsAndConfirmGoesBackToIt() throws Exception {
        TestEnv.cameras();
        // Two secured networks are scanned while the phone is on Home; the later assertion expects
        // encryption level 6 for the network the step picks.
        TestEnv.scanFinds("Home|[WPA2-PSK-CCMP][ESS]|2437", "Home5|[WPA2-PSK-CCMP][ESS]|5180");
        TestEnv.joinWifi("Home");
        Activity step1 = Robolectric.buildActivity(SmartAddStep1Activity.class).setup().get();
        ((EditText) step1.findViewById(R.id.txtWifiPassword)).setText("homepass1");
        ((EditText) step1.findViewById(R.id.txtConfirmPassword)).setText("homepass2");
        step1.findViewById(R.id.btnNext).performClick();
        assertEquals("WiFi Password does not match!", ShadowToast.getTextOfLatestToast());
        // After a mismatch the step stays put: a toast is shown and no activity is started.
        assertNull(shadowOf(step1).getNextStartedActivity());

        Activity confirm = wifiStep(step1, "homepass1");
        // Same value that prepareAdd stores alongside WPA2-AES, so the Wi-Fi step and the
        // preloaded preferences agree.
        assertEquals(6, TestEnv.prefs().getInt("network_enc_level", 0));
        // Back on the confirmation screen returns to the Wi-Fi step.
        confirm.findViewById(R.id.btnBack).performClick();
        TestEnv.nextScreen(confirm, SmartAddStep1Activity.class, 1000);
    }

    @Test
    public void wifiStepWithoutWifiAsksToJoinTheHomeNetwork() throws Exception {
        // No joinWifi call is made, so the phone has no Wi-Fi network when step 1 opens.
        TestEnv.cameras();
        Activity step1 = Robolectric.buildActivity(SmartAddStep1Activity.class).setup().get();
        // Step 1 redirects at once to the not-connected screen without any click.
        Activity notConnected = TestEnv.nextScreen(step1, SmartAddNotConnectedActivity.class, 1000);
        notConnected.findViewById(R.id.btnBack).performClick();
        TestEnv.nextScreen(notConnected, SmartAddChooseActivity.class, 1000);
    }

    @Test
    public void noCameraFoundLeadsToRetryOrManualEntry() throws Exception {
        // A home network is configured but no camera, so the search ends with nothing found.
        TestEnv.cameras("search.ms=100", "network.home.ssid=Home", "network.home.password=homepass1");
        TestEnv.joinWifi("Home");
        // Step 2 is built directly, so the preferences the earlier screens would have written are
        // preloaded first.
        prepareAdd("Home", "homepass1");
        Activity step2 = Robolectric.buildActivity(SmartAddStep2Activity.class).setup().get();
        // The failed screen appears only after the search gives up, hence the 60000 allowance.
        Activity failed = TestEnv.nextScreen(step2, SmartAddFailedActivity.class, 60000);

        failed.findViewById(R.id.btnBlinking).performClick();
        Activity retry = TestEnv.nextScreen(failed, SmartAddRetryActivity.class, 1000);
        retry.findViewById(R.id.btnNext).performClick();
        TestEnv.nextScreen(retry, SmartAddStep1Activity.class, 1000);

        // A fresh failed screen is built to test its other button, since the first one has already
        // moved on.
        failed = Robolectric.buildActivity(SmartAddFailedActivity.class).setup().get();
        failed.findViewById(R.id.btnSolid).performClick();
        TestEnv.nextScreen(failed, SmartAddManualActivity.class, 1000);
    }

    @Test
    public void addCameraManuallyByQrCode() throws Exception {
        // The camera is already on Home (camera.1.wifi), so the manual path needs no SmartConfig
        // step.
        TestEnv.cameras("network.home.ssid=Home", "network.home.password=homepass1",
                "camera.1.uid=" + UID, "camera.1.type=3", "camera.1.wifi=Home", "camera.1.wifi.password=homepass1");
        TestEnv.joinWifi("Home");
        prepareAdd("Home", "homepass1");
        // Robolectric's package manager resolves no activity for the scan action unless one is
        // registered, so a scanner activity is added for this intent.
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(TestEnv.app().getPackageManager()).addResolveInfoForIntent(scan, scanner);

        // The retry extra is set to true when this manual screen is opened.
        Activity manual = Robolectric.buildActivity(SmartAddManualActivity.class, new Intent().putExtra("retry", true)).setup().get();
        manual.findViewById(R.id.btnNext).performClick();
        // Pressing Next with empty UID and name fields only shows the toast.
        assertEquals("All fields are required!", ShadowToast.getTextOfLatestToast());

        manual.findViewById(R.id.btnScanQR).performClick();
        // The scan button starts the scanner for a result; its intent is taken so the result can
        // be delivered against it.
        Intent request = shadowOf(manual).getNextStartedActivityForResult().intent;
        shadowOf(manual).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        // A QR result carrying the UID is handed back as if the scanner had returned it.
        shadowOf(manual).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", UID).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // The scanned value is copied into the UID field.
        assertEquals(UID, ((EditText) manual.findViewById(R.id.txtDeviceUID)).getText().toString());
        ((EditText) manual.findViewById(R.id.txtDeviceName)).setText("Porch");
        manual.findViewById(R.id.btnNext).performClick();
        TestEnv.nextScreen(manual, WifiSignalActivity.class, 15000);
        // A successful manual add records the UID as LAST_UID in the app's alarm settings.
        assertEquals(UID, TestEnv.app().getAlarmSettings().getString("LAST_UID", ""));
    }

    @Test
    public void cameraOfAnotherAccountIsRefused() throws Exception {
        TestEnv.cameras("network.home.ssid=Home", "network.home.password=homepass1",
                "camera.1.uid=" + UID, "camera.1.type=3", "camera.1.wifi=Home", "camera.1.wifi.password=homepass1");
        // A second account is created and registers the same UID first, so this user's add must be
        // refused.
        int otherId = TestEnv.createAccount("sam@mail.example", "secret2", "5559876543");
        Device owned = new Device();
        owned.setUID(UID);
        owned.setName("Sam's camera");
        RestHandler.registerCameraDevice(otherId, owned, 0);
        TestEnv.joinWifi("Home");
        // The manual screen is built directly, so the add preferences are preloaded.
        prepareAdd("Home", "homepass1");

        Activity manual = Robolectric.buildActivity(SmartAddManualActivity.class).setup().get();
        ((EditText) manual.findViewById(R.id.txtDeviceUID)).setText(UID);
        ((EditText) manual.findViewById(R.id.txtDeviceName)).setText("Porch");
        manual.findViewById(R.id.btnNext).performClick();
        // The refusal arrives after a cloud round trip, so the dialog is polled for by its title.
        assertTrue("refused", TestEnv.waitFor(() -> TestEnv.dialogTitled(manual.getString(R.string.not_authorized)) != null, 15000));
        TestEnv.dialogTitled(manual.getString(R.string.not_authorized)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dismissing the refusal with the negative button leads to the device list.
        TestEnv.nextScreen(manual, DeviceListActivity.class, 1000);
        // The local record is removed off the main thread, so the lookup reopens the data source
        // and closes it on each poll; a null result for this user's id means it is gone.
        assertTrue("record removed", TestEnv.waitFor(() -> {
            DeviceDataSource source = new DeviceDataSource(TestEnv.app());
            source.open();
            Device kept = source.getDeviceByUID(UID, userId);
            source.close();
            return kept == null;
        }, 10000));
    }

    /** Fills the Wi-Fi step with the password and returns the confirmation screen it opens. */
    private static Activity wifiStep(Activity step1, String password) throws Exception {
        // The SSID label stays empty until the network scan fills it, and the passwords are only
        // typed after that.
        assertTrue("network scanned", TestEnv.waitFor(() -> ((TextView) step1.findViewById(R.id.lblSSID)).getText().length() > 0, 10000));
        ((EditText) step1.findViewById(R.id.txtWifiPassword)).setText(password);
        ((EditText) step1.findViewById(R.id.txtConfirmPassword)).setText(password);
        step1.findViewById(R.id.btnNext).performClick();
        Activity confirm = TestEnv.nextScreen(step1, SmartAddStep1ConfirmActivity.class, 1000);
        // the user reads the confirmation while the app notes the cameras already on the network
        assertTrue(TestEnv.waitFor(() -> !TestEnv.app().ScanRunning, 20000));
        return confirm;
    }

    /** The preferences the chooser and the Wi-Fi step leave for an outdoor camera on this network. */
    private static void prepareAdd(String ssid, String password) {
        // Stores the same keys and values the chooser and the Wi-Fi step write for an outdoor
        // camera; commit writes before returning, so a screen built right after reads them.
        TestEnv.prefs().edit()
                .putString("add_path", "new")
                .putString("camera_type", "outdoor")
                .putString("network_ssid", ssid)
                .putString("network_type", "WPA2-AES")
                .putInt("network_enc_level", 6)
                .putString("network_pass", password)
                .commit();
    }
}
