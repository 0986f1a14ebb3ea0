/*
 * Drives the camera setup screens end to end under Robolectric, against a simulated cloud service
 * and simulated cameras set up through TestEnv and CameraSimulator. Each test configures the
 * cameras and the phone's Wi-Fi, builds a starting activity, clicks its buttons and waits with
 * TestEnv.nextScreen for the activity it expects next, checking toasts, shared preferences and the
 * cloud account along the way. Private helpers hold the shared steps: wifiStep and then
 * accountStep lead from the Wi-Fi screen to the account screen, nameCamera finishes the camera
 * search, agreeTo reports where the terms screen leads, and pick with find chooses popup menu
 * items. setUp starts the cloud and clears purchases before every test, and tearDown stops the
 * environment after it.
 */
package com.selvolin.guardzilla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.iap.util.IabHelper;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.setup.SetupHelpActivity;
import com.selvolin.guardzilla2.setup.ShowMeAdd;
import com.selvolin.guardzilla2.setup.ShowMeNew;
import com.selvolin.guardzilla2.setup.Step1Activity;
import com.selvolin.guardzilla2.setup.Step2Activity;
import com.selvolin.guardzilla2.setup.Step3aActivity;
import com.selvolin.guardzilla2.setup.Step3bActivity;
import com.selvolin.guardzilla2.setup.Step3cActivity;
import com.selvolin.guardzilla2.setup.Step4Activity;
import com.selvolin.guardzilla2.setup.Step5Activity;
import com.selvolin.guardzilla2.setup.Step6Activity;
import com.selvolin.guardzilla2.setup.Step6ConfirmActivity;
import com.selvolin.guardzilla2.setup.Step6TestActivity;
import com.selvolin.guardzilla2.setup.Step7aActivity;
import com.selvolin.guardzilla2.setup.Step7bActivity;
import com.selvolin.guardzilla2.setup.Step7cActivity;
import com.selvolin.guardzilla2.setup.Step7dActivity;
import com.selvolin.guardzilla2.setup.Step7eActivity;
import com.selvolin.guardzilla2.setup.Step8Activity;
import com.selvolin.guardzilla2.smartconfig.setup.NotConnectedActivity;
import com.selvolin.guardzilla2.smartconfig.setup.SmartSetupActivateActivity;
import com.selvolin.guardzilla2.smartconfig.setup.SmartSetupChooseActivity;
import com.selvolin.guardzilla2.smartconfig.setup.SmartSetupCompleteActivity;
import com.selvolin.guardzilla2.smartconfig.setup.SmartSetupFailedActivity;
import com.selvolin.guardzilla2.smartconfig.setup.SmartSetupManualActivity;
import com.selvolin.guardzilla2.smartconfig.setup.SmartSetupResetActivity;
import com.selvolin.guardzilla2.smartconfig.setup.SmartSetupRetryActivity;
import com.selvolin.guardzilla2.smartconfig.setup.SmartSetupStep1Activity;
import com.selvolin.guardzilla2.smartconfig.setup.SmartSetupStep1ConfirmActivity;
import com.selvolin.guardzilla2.smartconfig.setup.SmartSetupStep2Activity;
import com.selvolin.guardzilla2.smartconfig.setup.SmartSetupStep3Activity;
import com.selvolin.guardzilla2.smartconfig.setup.SmartSetupStep4Activity;
import com.selvolin.guardzilla2.smartconfig.setup.SmartSetupTermsActivity;
import com.selvolin.guardzilla2.smartconfig.setup.SmartSetupTipsActivity;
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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** First-time setup with sign-up (smartconfig/setup) and the legacy access-point setup (setup/). */
@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {

    /**
     * The one simulated camera's ID; the tests wait until a screen's device-ID label shows exactly
     * this string, and manualEntryGoesToCompletion drops its first character to get a 19-character
     * ID the app rejects.
     */
    private static final String UID = "GZSETUP0000000000001";
    /**
     * The home network's name and password, given as "key=value" lines to TestEnv.cameras;
     * "homepass1" is also the password wifiStep and the legacy Step 6 type in, so the simulated
     * camera and the typed entries agree.
     */
    private static final String HOME = "network.home.ssid=Home";
    private static final String HOME_PASSWORD = "network.home.password=homepass1";

    /**
     * Runs before each test so every test starts with the cloud running and no purchases recorded
     * from an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        TestEnv.startCloud();
        IabHelper.clearPurchases();
    }

    @After
    public void tearDown() {
        // Stops what setUp and the test started, so simulated cameras and the cloud do not carry
        // over into the next test.
        TestEnv.stop();
    }

    // ---- first-time setup with sign-up (smartconfig/setup) ----

    @Test
    public void firstTimeSetupWithSignUp() throws Exception {
        // One camera in smartconfig mode with UID, plus the home network settings; the camera is
        // found through the search step rather than through its own access point.
        TestEnv.cameras("search.ms=200", "join.ms=5000", HOME, HOME_PASSWORD,
                "camera.1.uid=" + UID, "camera.1.type=3", "camera.1.mode=smartconfig");
        // Gives the phone's Wi-Fi scan a single WPA2 network named Home, which the Wi-Fi step
        // shows in its SSID label.
        TestEnv.scanFinds("Home|[WPA2-PSK-CCMP][ESS]|2437");
        TestEnv.joinWifi("Home");

        // The welcome screen; its new-setup button starts the chain choose, terms, tips and
        // activate before the Wi-Fi step.
        Activity welcome = Robolectric.buildActivity(Step1Activity.class).setup().get();
        welcome.findViewById(R.id.btnNewSetup).performClick();
        Activity choose = TestEnv.nextScreen(welcome, SmartSetupChooseActivity.class, 1000);
        choose.findViewById(R.id.btnOutdoor).performClick();
        Activity terms = TestEnv.nextScreen(choose, SmartSetupTermsActivity.class, 1000);
        terms.findViewById(R.id.btnAgree).performClick();
        Activity tips = TestEnv.nextScreen(terms, SmartSetupTipsActivity.class, 1000);
        tips.findViewById(R.id.btnNext).performClick();
        Activity activate = TestEnv.nextScreen(tips, SmartSetupActivateActivity.class, 1000);
        // Choosing a blinking light leads straight to the Wi-Fi step, whereas a solid light goes
        // through the reset screen first, as solidLightGoesThroughReset shows.
        activate.findViewById(R.id.btnBlinking).performClick();
        // wifiStep fills and confirms the home Wi-Fi, and accountStep then waits for the sign-up
        // form that the confirmation opens.
        Activity account = accountStep(wifiStep(TestEnv.nextScreen(activate, SmartSetupStep1Activity.class, 1000)));

        ((EditText) account.findViewById(R.id.txtEmail)).setText("new@mail.example");
        ((EditText) account.findViewById(R.id.txtPassword)).setText("secret9");
        ((EditText) account.findViewById(R.id.txtConfirm)).setText("secret9");
        ((EditText) account.findViewById(R.id.txtPhone)).setText("5551230000");
        // Email, matching passwords and a ten-digit phone number pass every check that
        // accountStepChecksItsFields shows refusing a form.
        account.findViewById(R.id.btnNext).performClick();
        Activity step3 = TestEnv.nextScreen(account, SmartSetupStep3Activity.class, 1000);
        // For a smartconfig camera, naming it leads to the completion screen; the access-point
        // path in step4OnTheCameraNetwork gets Step 4 instead.
        Activity complete = nameCamera(step3, "Backyard", SmartSetupCompleteActivity.class);

        complete.findViewById(R.id.btnNext).performClick();
        // Up to 15 seconds, because finishing is expected to create the account on the cloud
        // before the main screen opens.
        TestEnv.nextScreen(complete, MainActivity.class, 15000);
        // A missing UserID reads as 0, so the check below that it is above 0 shows the sign-up
        // stored a real account ID.
        int userId = TestEnv.prefs().getInt("UserID", 0);
        assertTrue("account made", userId > 0);
        // Logging in with the same credentials against the cloud must give back the stored UserID,
        // tying the saved ID to the account just made.
        JSONObject login = RestHandler.userLogin("new@mail.example", "secret9");
        assertEquals(userId, login.getInt("UserID"));
        // Polls the cloud for up to 10 seconds, because the camera is added to the account after
        // the main screen can already be open.
        assertTrue("camera on the account", TestEnv.waitFor(() -> registered(userId, UID), 10000));
        // The default false means the test passes only if finishing setup stored the flag as true.
        assertTrue(TestEnv.prefs().getBoolean("signup_complete", false));
    }

    @Test
    public void setupOnTheCameraNetworkSendsItTheHomeWifi() throws Exception {
        // a build number above 127 in the camera's version
        Activity step4 = step4OnTheCameraNetwork("camera.1.firmware=0.2.1.200");
        // Waits up to 40 seconds: the camera has to join the home network and be found again there
        // before the completion screen opens.
        TestEnv.nextScreen(step4, SmartSetupCompleteActivity.class, 40000);
    }

    @Test
    public void backWhileTheCameraIsSoughtOpensNoLaterScreen() throws Exception {
        // Reaches Step 4 while the app is still looking for the camera on the home network.
        Activity step4 = step4OnTheCameraNetwork();
        // Back must stop that search: the test expects Step 3 to open, and then no other screen to
        // be started by the dropped search within 25 seconds.
        step4.onBackPressed();
        TestEnv.nextScreen(step4, SmartSetupStep3Activity.class, 2000);
        // The test expects nextStarted to give null when nothing more is started in that time.
        assertNull(TestEnv.nextStarted(step4, 25000));
    }

    /** Step 4 reached from the camera's own network; it has sent the camera the home Wi-Fi and named it. */
    private Activity step4OnTheCameraNetwork(String... settings) throws Exception {
        // The same camera, but in access-point mode, so setup must go through the camera's own
        // network; callers append extra lines such as a firmware version.
        List<String> lines = new ArrayList<>(Arrays.asList("search.ms=200", HOME, HOME_PASSWORD,
                "camera.1.uid=" + UID, "camera.1.type=3", "camera.1.mode=ap"));
        lines.addAll(Arrays.asList(settings));
        TestEnv.cameras(lines.toArray(new String[0]));
        TestEnv.scanFinds("Home|[WPA2-PSK-CCMP][ESS]|2437");
        TestEnv.joinWifi("Home");
        // Starting straight at the Wi-Fi step skips the choose and terms screens, so the path and
        // camera type those screens would store are written here first.
        TestEnv.prefs().edit().putString("setup_path", "first").putString("camera_type", "outdoor").commit();
        Activity account = accountStep(wifiStep(Robolectric.buildActivity(SmartSetupStep1Activity.class).setup().get()));
        ((EditText) account.findViewById(R.id.txtEmail)).setText("new@mail.example");
        ((EditText) account.findViewById(R.id.txtPassword)).setText("secret9");
        ((EditText) account.findViewById(R.id.txtConfirm)).setText("secret9");
        ((EditText) account.findViewById(R.id.txtPhone)).setText("5551230000");

        // the user then joins the camera's own network
        TestEnv.joinWifi("GUARDZILLA-0001");
        // Clicking Next while joined to the camera's network makes the app send the home Wi-Fi
        // details to the camera itself.
        account.findViewById(R.id.btnNext).performClick();
        Activity step3 = TestEnv.nextScreen(account, SmartSetupStep3Activity.class, 1000);
        // Unlike the first-time test, naming the camera here leads to Step 4, the screen that
        // waits for the camera to reappear on the home network.
        Activity step4 = nameCamera(step3, "Backyard", SmartSetupStep4Activity.class);

        SimulatedCamera camera = CameraSimulator.get(UID);
        // Waits up to 20 seconds for the simulated camera to report that it is on the network
        // named Home.
        assertTrue("camera joined the home network", TestEnv.waitFor(() -> "Home".equals(camera.getNetwork()), 20000));
        TestEnv.joinWifi("Home");    // its access point is gone, so the phone falls back to the home network
        // The name typed in Step 3 must have reached the camera itself, not just the app.
        assertEquals("Backyard", camera.getName());
        return step4;
    }

    @Test
    public void accountStepChecksItsFields() throws Exception {
        // No camera settings are passed, so only the form checks and the screen change are
        // exercised.
        TestEnv.cameras();
        // The add path and an outdoor camera; with these, Back from the account step goes to the
        // terms screen.
        TestEnv.prefs().edit().putString("setup_path", "add").putString("camera_type", "outdoor").commit();
        Activity account = Robolectric.buildActivity(SmartSetupStep2Activity.class).setup().get();
        EditText email = account.findViewById(R.id.txtEmail);
        EditText password = account.findViewById(R.id.txtPassword);
        EditText confirm = account.findViewById(R.id.txtConfirm);
        EditText phone = account.findViewById(R.id.txtPhone);

        // An empty form is refused on the email first.
        account.findViewById(R.id.btnNext).performClick();
        assertEquals("Email is required!", ShadowToast.getTextOfLatestToast());
        email.setText("new@mail.example");
        password.setText("secret9");
        // Passwords that differ by one character are refused with the mismatch message.
        confirm.setText("secret8");
        account.findViewById(R.id.btnNext).performClick();
        assertEquals("Password does not match!", ShadowToast.getTextOfLatestToast());
        confirm.setText("secret9");
        // A phone entry that is not ten digits is refused.
        phone.setText("call me");
        account.findViewById(R.id.btnNext).performClick();
        assertEquals("Valid 10 digit mobile number required!", ShadowToast.getTextOfLatestToast());
        // None of the three refused clicks may have started a screen.
        assertNull(shadowOf(account).getNextStartedActivity());

        phone.setText("5551230000");
        account.findViewById(R.id.btnNext).performClick();
        // Only the fully valid form opens the next screen.
        assertNotNull(shadowOf(account).getNextStartedActivity());
        // The email and password are stored encrypted in preferences; decrypting them must give
        // back exactly what was typed.
        assertEquals("new@mail.example", RestHandler.decryptPostData(TestEnv.prefs().getString("email", "")));
        assertEquals("secret9", RestHandler.decryptPostData(TestEnv.prefs().getString("pass", "")));
        // Back leads to the terms screen.
        account.findViewById(R.id.btnBack).performClick();
        TestEnv.nextScreen(account, SmartSetupTermsActivity.class, 1000);
    }

    @Test
    public void termsLeadOnByCameraAndPath() throws Exception {
        TestEnv.cameras();
        // The phone is on the camera's network, which is what sends the outdoor first-time path to
        // the not-connected screen.
        TestEnv.joinWifi("GUARDZILLA-0001");
        // Outdoor plus first-time setup goes to the not-connected screen, outdoor plus adding goes
        // to the sign-up form, and indoor plus adding goes to the legacy Step 2.
        assertEquals(NotConnectedActivity.class, agreeTo("outdoor", "first"));
        assertEquals(SmartSetupStep2Activity.class, agreeTo("outdoor", "add"));
        assertEquals(Step2Activity.class, agreeTo("indoor", "add"));
        assertEquals("first", TestEnv.prefs().getString("setup_path", ""));

        Activity notConnected = Robolectric.buildActivity(NotConnectedActivity.class).setup().get();
        // Opening the not-connected screen records "Step1b" as the add-camera step in the alarm
        // settings.
        assertEquals("Step1b", TestEnv.app().getAlarmSettings().getString("add_camera_step", ""));
        // Its Next button returns to the Wi-Fi step.
        notConnected.findViewById(R.id.btnNext).performClick();
        TestEnv.nextScreen(notConnected, SmartSetupStep1Activity.class, 1000);
    }

    @Test
    public void solidLightGoesThroughReset() throws Exception {
        TestEnv.cameras();
        Activity activate = Robolectric.buildActivity(SmartSetupActivateActivity.class).setup().get();
        // A solid light means the camera must first be reset, so the reset screen comes before the
        // Wi-Fi step.
        activate.findViewById(R.id.btnSolid).performClick();
        Activity reset = TestEnv.nextScreen(activate, SmartSetupResetActivity.class, 1000);
        reset.findViewById(R.id.btnNext).performClick();
        TestEnv.nextScreen(reset, SmartSetupStep1Activity.class, 1000);

        Activity tips = Robolectric.buildActivity(SmartSetupTipsActivity.class).setup().get();
        // Back on the tips screen returns to the terms.
        tips.findViewById(R.id.btnBack).performClick();
        TestEnv.nextScreen(tips, SmartSetupTermsActivity.class, 1000);
    }

    @Test
    public void aLanScanOnTheCamerasOwnWifiEndsAtOnce() throws Exception {
        // The phone is joined to the camera's own access point.
        TestEnv.onWifi("GUARDZILLA-0001");
        // On the camera's network the LAN scan is expected to be over already when scanLAN
        // returns, so ScanRunning reads false straight after the call.
        TestEnv.app().scanLAN();
        assertFalse(TestEnv.app().ScanRunning);
    }

    @Test
    public void noCameraFoundLeadsToRetry() throws Exception {
        // No camera is configured, only the home network, so the search in Step 3 can never find
        // one.
        TestEnv.cameras("search.ms=100", HOME, HOME_PASSWORD);
        TestEnv.joinWifi("Home");
        TestEnv.app().scanLAN();    // as the Wi-Fi step does for an outdoor camera
        // The preferences that the Wi-Fi step would have saved for the home network.
        TestEnv.prefs().edit().putString("setup_path", "first").putString("camera_type", "outdoor")
                .putString("network_ssid", "Home").putString("network_pass", "homepass1").commit();
        Activity step3 = Robolectric.buildActivity(SmartSetupStep3Activity.class).setup().get();
        // Up to 60 seconds, because the search has to run until the app gives up before the failed
        // screen opens.
        Activity failed = TestEnv.nextScreen(step3, SmartSetupFailedActivity.class, 60000);

        // A solid light restarts the search: Step 3 is started again with the boolean extra
        // "retry" set to true.
        failed.findViewById(R.id.btnSolid).performClick();
        Intent again = TestEnv.nextStarted(failed, 1000);
        assertEquals(SmartSetupStep3Activity.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getBooleanExtra("retry", false));

        // A fresh failed screen, since the first one has already started an activity; this one
        // tests the blinking-light button.
        failed = Robolectric.buildActivity(SmartSetupFailedActivity.class).setup().get();
        failed.findViewById(R.id.btnBlinking).performClick();
        // Blinking leads to the retry screen, whose Next returns to the Wi-Fi step.
        Activity retry = TestEnv.nextScreen(failed, SmartSetupRetryActivity.class, 1000);
        retry.findViewById(R.id.btnNext).performClick();
        TestEnv.nextScreen(retry, SmartSetupStep1Activity.class, 1000);
    }

    @Test
    public void manualEntryGoesToCompletion() throws Exception {
        // This camera is already configured for the home network, so manual entry needs no
        // access-point step.
        TestEnv.cameras(HOME, HOME_PASSWORD, "camera.1.uid=" + UID, "camera.1.type=2",
                "camera.1.wifi=Home", "camera.1.wifi.password=homepass1");
        TestEnv.joinWifi("Home");
        Activity manual = Robolectric.buildActivity(SmartSetupManualActivity.class).setup().get();
        ((EditText) manual.findViewById(R.id.txtDeviceName)).setText("Garage");
        ((EditText) manual.findViewById(R.id.txtDevicePasscode)).setText("admin");
        ((EditText) manual.findViewById(R.id.txtDeviceUID)).setText(UID.substring(1));
        manual.findViewById(R.id.btnNext).performClick();
        assertEquals("Could not locate the Camera Device ID!", ShadowToast.getTextOfLatestToast());

        ((EditText) manual.findViewById(R.id.txtDeviceUID)).setText(UID);
        // With the full UID the camera is found and completion opens.
        manual.findViewById(R.id.btnNext).performClick();
        TestEnv.nextScreen(manual, SmartSetupCompleteActivity.class, 1000);
        // The entered UID is stored as LAST_UID in the alarm settings.
        assertEquals(UID, TestEnv.app().getAlarmSettings().getString("LAST_UID", ""));
    }

    // ---- legacy access-point setup (setup/) ----

    @Test
    public void legacyAccessPointSetup() throws Exception {
        // An access-point camera with the legacy setup's type, reached through the indoor button.
        TestEnv.cameras("search.ms=200", HOME, HOME_PASSWORD,
                "camera.1.uid=" + UID, "camera.1.type=1", "camera.1.mode=ap");
        // The scan also lists the camera's access point as an open network next to the home
        // network.
        TestEnv.scanFinds("Home|[WPA2-PSK-CCMP][ESS]|2437", "GUARDZILLA-0001|[ESS]|2412");
        TestEnv.joinWifi("Home");
        // the account details a sign-up screen left behind
        TestEnv.prefs().edit()
                .putString("email", TestEnv.encrypt("lee@mail.example"))
                .putString("pass", TestEnv.encrypt("secret3"))
                .putString("phone", TestEnv.encrypt("5550001111"))
                .commit();

        Activity welcome = Robolectric.buildActivity(Step1Activity.class).setup().get();
        welcome.findViewById(R.id.btnNewSetup).performClick();
        Activity choose = TestEnv.nextScreen(welcome, SmartSetupChooseActivity.class, 1000);
        // Indoor leads from the terms to the legacy Step 2 rather than to the sign-up form.
        choose.findViewById(R.id.btnIndoor).performClick();
        Activity terms = TestEnv.nextScreen(choose, SmartSetupTermsActivity.class, 1000);
        terms.findViewById(R.id.btnAgree).performClick();
        Activity step2 = TestEnv.nextScreen(terms, Step2Activity.class, 1000);
        step2.findViewById(R.id.btnNext).performClick();
        Activity step3a = TestEnv.nextScreen(step2, Step3aActivity.class, 1000);
        // While the phone is still on the home network, Step 3a refuses to go on and asks for the
        // camera's Wi-Fi.
        step3a.findViewById(R.id.btnNext).performClick();
        assertEquals("Please connect to the GUARDZILLA WiFi network first!", ShadowToast.getTextOfLatestToast());

        // After joining the camera's network the same button leads on to Step 4.
        TestEnv.joinWifi("GUARDZILLA-0001");
        step3a.findViewById(R.id.btnNext).performClick();
        Activity step4 = TestEnv.nextScreen(step3a, Step4Activity.class, 1000);
        step4.findViewById(R.id.btnNext).performClick();
        Activity step5 = TestEnv.nextScreen(step4, Step5Activity.class, 1000);
        TextView uid = step5.findViewById(R.id.lblDeviceUID);
        // Waits up to 20 seconds for the search to show the camera's ID.
        assertTrue("camera found", TestEnv.waitFor(() -> UID.equals(uid.getText().toString()), 20000));
        ((EditText) step5.findViewById(R.id.txtDeviceName)).setText("Hallway");
        step5.findViewById(R.id.btnNext).performClick();
        // Naming the camera connects to it, which can take up to 15 seconds before Step 6 opens.
        Activity step6 = TestEnv.nextScreen(step5, Step6Activity.class, 15000);

        // Chooses the home network from the popup list Step 6 shows.
        pick(step6, "Home");
        ((EditText) step6.findViewById(R.id.txtWifiPassword)).setText("homepass1");
        ((EditText) step6.findViewById(R.id.txtConfirmPassword)).setText("homepass1");
        step6.findViewById(R.id.btnNext).performClick();
        Activity confirm = TestEnv.nextScreen(step6, Step6ConfirmActivity.class, 1000);
        // Confirming sends the Wi-Fi details to the camera and opens the Wi-Fi test screen.
        confirm.findViewById(R.id.btnConfirm).performClick();
        Activity test = TestEnv.nextScreen(confirm, Step6TestActivity.class, 1000);

        SimulatedCamera camera = CameraSimulator.get(UID);
        assertTrue("camera joined the home network", TestEnv.waitFor(() -> "Home".equals(camera.getNetwork()), 20000));
        TestEnv.joinWifi("Home");    // its access point is gone, so the phone falls back to the home network
        // Up to 80 seconds, because the test screen has to find the camera again on the home
        // network.
        Activity step8 = TestEnv.nextScreen(test, Step8Activity.class, 80000);
        step8.findViewById(R.id.btnNext).performClick();
        TestEnv.nextScreen(step8, MainActivity.class, 15000);
        // The account comes from the encrypted details stored above, so a new UserID is expected.
        int userId = TestEnv.prefs().getInt("UserID", 0);
        assertTrue("account made", userId > 0);
        assertTrue("camera on the account", TestEnv.waitFor(() -> registered(userId, UID), 10000));
    }

    @Test
    public void addThisPhoneToACameraOnTheHomeNetwork() throws Exception {
        // A camera already on the home network whose passcode is 4321, so the wrong-passcode case
        // can be checked.
        TestEnv.cameras("search.ms=200", HOME, HOME_PASSWORD, "camera.1.uid=" + UID, "camera.1.type=1",
                "camera.1.password=4321", "camera.1.wifi=Home", "camera.1.wifi.password=homepass1");
        // The account exists and is remembered on the phone before setup, so this path must reuse
        // it.
        int userId = TestEnv.createAccount("lee@mail.example", "secret3", "5550001111");
        TestEnv.remember("lee@mail.example", "secret3", userId);
        // The phone starts on a third network, neither the home one nor the camera's.
        TestEnv.joinWifi("Office");

        Activity welcome = Robolectric.buildActivity(Step1Activity.class).setup().get();
        welcome.findViewById(R.id.btnAddPhone).performClick();
        Activity choose = TestEnv.nextScreen(welcome, SmartSetupChooseActivity.class, 1000);
        choose.findViewById(R.id.btnIndoor).performClick();
        Activity terms = TestEnv.nextScreen(choose, SmartSetupTermsActivity.class, 1000);
        terms.findViewById(R.id.btnAgree).performClick();
        Activity step2 = TestEnv.nextScreen(terms, Step2Activity.class, 1000);
        step2.findViewById(R.id.btnNext).performClick();
        // Step 3b asks the user to join the home network; it may take up to 20 seconds to open.
        Activity step3b = TestEnv.nextScreen(step2, Step3bActivity.class, 20000);

        // Joining Home before Next lets the search find the camera on the same network.
        TestEnv.joinWifi("Home");
        step3b.findViewById(R.id.btnNext).performClick();
        Activity step4 = TestEnv.nextScreen(step3b, Step4Activity.class, 20000);
        step4.findViewById(R.id.btnNext).performClick();
        Activity step5 = TestEnv.nextScreen(step4, Step5Activity.class, 1000);
        TextView uid = step5.findViewById(R.id.lblDeviceUID);
        assertTrue("camera found", TestEnv.waitFor(() -> UID.equals(uid.getText().toString()), 20000));
        ((EditText) step5.findViewById(R.id.txtDeviceName)).setText("Hallway");
        ((EditText) step5.findViewById(R.id.txtDevicePasscode)).setText("1234");
        // The passcode 1234 does not match the camera's 4321, so the connection is refused and a
        // dialog titled with the invalid-password string is shown.
        step5.findViewById(R.id.btnNext).performClick();
        assertTrue("wrong passcode refused", TestEnv.waitFor(
                () -> TestEnv.dialogTitled(step5.getString(R.string.invalid_password)) != null, 15000));

        ((EditText) step5.findViewById(R.id.txtDevicePasscode)).setText("4321");
        // With the right passcode the camera is already on the home network, so the Wi-Fi entry
        // steps are skipped and the test screen opens directly.
        step5.findViewById(R.id.btnNext).performClick();
        Activity test = TestEnv.nextScreen(step5, Step6TestActivity.class, 15000);
        Activity step8 = TestEnv.nextScreen(test, Step8Activity.class, 15000);
        step8.findViewById(R.id.btnNext).performClick();
        TestEnv.nextScreen(step8, MainActivity.class, 15000);
        // The existing account's ID must still be the stored one, so no new account was made.
        assertEquals(userId, TestEnv.prefs().getInt("UserID", 0));
        assertTrue("camera on the account", TestEnv.waitFor(() -> registered(userId, UID), 10000));
    }

    @Test
    public void firmwareUploadInChunksThenTheCameraIsFoundAgain() throws Exception {
        TestEnv.cameras("search.ms=200", HOME, HOME_PASSWORD, "camera.1.uid=" + UID, "camera.1.type=1",
                "camera.1.wifi=Home", "camera.1.wifi.password=homepass1");
        TestEnv.joinWifi("Home");
        // the named camera, connected, as the Wi-Fi test step leaves it
        DeviceDataSource source = new DeviceDataSource(TestEnv.app());
        source.open();
        Device device = source.createDevice(UID, "Hallway", TestEnv.encrypt("admin"), 1, 0, 0, "", "");
        source.close();
        // The firmware steps read the camera to work on from the device_uid preference.
        TestEnv.prefs().edit().putString("device_uid", UID).commit();
        TestEnv.app().connectCamera(device);
        // Waits up to 10 seconds until channel 0 of the connection is open, since the upload needs
        // a live connection.
        assertTrue(TestEnv.waitFor(() -> TestEnv.app().getCamera().isChannelConnected(0), 10000));

        // The help screen returns to whichever step the PARENT extra names; here it is Step 7a.
        Activity help = Robolectric.buildActivity(SetupHelpActivity.class, new Intent().putExtra("PARENT", "Step7a")).setup().get();
        help.findViewById(R.id.btnBack).performClick();
        Activity step7a = TestEnv.nextScreen(help, Step7aActivity.class, 1000);
        step7a.findViewById(R.id.btnOK).performClick();
        // Step 7b can take up to 10 seconds to open after OK.
        Activity step7b = TestEnv.nextScreen(step7a, Step7bActivity.class, 10000);
        step7b.findViewById(R.id.btnOK).performClick();
        Activity step7c = TestEnv.nextScreen(step7b, Step7cActivity.class, 1000);
        // Step 7c moves on to Step 8 by itself, without a click, once the camera is found again,
        // within 20 seconds.
        TestEnv.nextScreen(step7c, Step8Activity.class, 20000);
    }

    @Test
    public void startingOverClearsTheFinishedSignUp() throws Exception {
        TestEnv.cameras();
        // Marks sign-up as finished so the test can see it cleared.
        TestEnv.prefs().edit().putBoolean("signup_complete", true).commit();
        Activity help = Robolectric.buildActivity(SetupHelpActivity.class, new Intent().putExtra("PARENT", "Step7e")).setup().get();
        help.findViewById(R.id.btnBack).performClick();
        Activity step7e = TestEnv.nextScreen(help, Step7eActivity.class, 1000);
        // Closing Step 7e goes back to the welcome screen.
        step7e.findViewById(R.id.btnClose).performClick();
        TestEnv.nextScreen(step7e, Step1Activity.class, 1000);
        // The default here is true, so the check passes only if the flag was stored as false.
        assertFalse(TestEnv.prefs().getBoolean("signup_complete", true));
    }

    @Test
    public void hiddenNetworkIsTypedWithItsEncryption() throws Exception {
        TestEnv.cameras();
        TestEnv.scanFinds("Home|[WPA2-PSK-CCMP][ESS]|2437");
        // Step 6 is used while the phone is on the camera's network, as in the legacy path.
        TestEnv.joinWifi("GUARDZILLA-0001");
        Activity step6 = Robolectric.buildActivity(Step6Activity.class).setup().get();
        // Choosing the non-broadcast entry lets the user type an SSID that the scan does not show.
        pick(step6, "Non Broadcast");
        ((EditText) step6.findViewById(R.id.txtSSID)).setText("Attic");
        // Clicking the encryption field opens a second popup from which the type is chosen.
        step6.findViewById(R.id.txtEncryption).performClick();
        pick(step6, "WPA-TKIP");
        ((EditText) step6.findViewById(R.id.txtWifiPassword)).setText("atticpass");
        ((EditText) step6.findViewById(R.id.txtConfirmPassword)).setText("atticpass");
        step6.findViewById(R.id.btnNext).performClick();
        TestEnv.nextScreen(step6, Step6ConfirmActivity.class, 1000);
        assertEquals("Attic", TestEnv.prefs().getString("network_ssid", ""));
        // The test expects the WPA-TKIP choice to be stored as encryption level 3 alongside the
        // typed SSID.
        assertEquals(3, TestEnv.prefs().getInt("network_enc_level", 0));
    }

    @Test
    public void showMeGuidesReturnToTheirSteps() throws Exception {
        TestEnv.cameras();
        Activity step3a = Robolectric.buildActivity(Step3aActivity.class).setup().get();
        step3a.findViewById(R.id.btnShowMe).performClick();
        // Show-me on Step 3a opens the new-setup guide.
        ShowMeNew guide = (ShowMeNew) TestEnv.nextScreen(step3a, ShowMeNew.class, 1000);
        android.support.v4.view.ViewPager pager = guide.findViewById(R.id.showMeNewPager);
        // ViewPager pages count from zero, so this is the guide's fourth page.
        pager.setCurrentItem(3);
        TestEnv.waitFor(() -> true, 0);
        // The fourth page's title asks the user to select the camera's Wi-Fi.
        assertEquals(guide.getString(R.string.select_guardzilla_wifi),
                ((TextView) guide.findViewById(R.id.lblTitle)).getText().toString());
        // Back from the guide returns to Step 3a, the step that opened it.
        guide.findViewById(R.id.btnBack).performClick();
        TestEnv.nextScreen(guide, Step3aActivity.class, 1000);

        Activity step3b = Robolectric.buildActivity(Step3bActivity.class).setup().get();
        step3b.findViewById(R.id.btnShowMe).performClick();
        // Step 3b opens a different guide, whose Back returns to Step 3b.
        Activity other = TestEnv.nextScreen(step3b, ShowMeAdd.class, 1000);
        other.findViewById(R.id.btnBack).performClick();
        TestEnv.nextScreen(other, Step3bActivity.class, 1000);
    }

    @Test
    public void undetectedCameraLeadsToResetOrCompletion() throws Exception {
        TestEnv.cameras();
        Activity step7d = Robolectric.buildActivity(Step7dActivity.class).setup().get();
        // A blinking light sends the user to Step 3c and from there back to the access-point step
        // 3a.
        step7d.findViewById(R.id.btnBlinking).performClick();
        Activity step3c = TestEnv.nextScreen(step7d, Step3cActivity.class, 1000);
        step3c.findViewById(R.id.btnNext).performClick();
        TestEnv.nextScreen(step3c, Step3aActivity.class, 1000);

        step7d = Robolectric.buildActivity(Step7dActivity.class).setup().get();
        // A solid light skips to the final Step 8.
        step7d.findViewById(R.id.btnSolid).performClick();
        TestEnv.nextScreen(step7d, Step8Activity.class, 1000);
    }

    /** Fills the home Wi-Fi step and confirms it; returns the screen after the confirmation. */
    private static Activity wifiStep(Activity step1) throws Exception {
        // The SSID label fills once the scan has found the home network, so waiting for it ensures
        // Next has a network to use.
        assertTrue("network scanned", TestEnv.waitFor(() -> ((TextView) step1.findViewById(R.id.lblSSID)).getText().length() > 0, 10000));
        ((EditText) step1.findViewById(R.id.txtWifiPassword)).setText("homepass1");
        ((EditText) step1.findViewById(R.id.txtConfirmPassword)).setText("homepass1");
        step1.findViewById(R.id.btnNext).performClick();
        Activity confirm = TestEnv.nextScreen(step1, SmartSetupStep1ConfirmActivity.class, 1000);
        // the user reads the confirmation while the app notes the cameras already on the network
        assertTrue(TestEnv.waitFor(() -> !TestEnv.app().ScanRunning, 20000));
        // Confirming is left until the scan is over, so the cameras already on the network are
        // known before the search begins.
        confirm.findViewById(R.id.btnConfirm).performClick();
        // Returns the confirmation screen itself, not the one it opens; accountStep then waits for
        // that next screen.
        return confirm;
    }

    private static Activity accountStep(Activity confirm) throws Exception {
        // The sign-up form must be started from the confirmation screen within one second.
        return TestEnv.nextScreen(confirm, SmartSetupStep2Activity.class, 1000);
    }

    /** Waits for the search to find the camera, names it and returns the screen its connection opens. */
    private static Activity nameCamera(Activity step3, String name, Class<? extends Activity> expected) throws Exception {
        // The search in Step 3 fills this label with the found camera's ID.
        TextView uid = step3.findViewById(R.id.lblDeviceUID);
        // Up to 40 seconds, long enough for an access-point camera to be found.
        assertTrue("camera found", TestEnv.waitFor(() -> UID.equals(uid.getText().toString()), 40000));
        ((EditText) step3.findViewById(R.id.txtDeviceName)).setText(name);
        step3.findViewById(R.id.btnNext).performClick();
        // The caller names the expected screen, since a smartconfig camera leads to completion and
        // an access-point camera to Step 4.
        return TestEnv.nextScreen(step3, expected, 15000);
    }

    /** Agrees to the terms for this camera type and setup path; returns the screen it opens. */
    private static Class<?> agreeTo(String cameraType, String path) throws Exception {
        // commit writes the preferences before the terms screen is built, so it reads this type
        // and path.
        TestEnv.prefs().edit().putString("camera_type", cameraType).putString("setup_path", path).commit();
        Activity terms = Robolectric.buildActivity(SmartSetupTermsActivity.class).setup().get();
        terms.findViewById(R.id.btnAgree).performClick();
        // The started intent gives only a class name; Class.forName turns it into a class so
        // callers can compare with class literals.
        return Class.forName(TestEnv.nextStarted(terms, 1000).getComponent().getClassName());
    }

    /** Picks the item with this title in the popup menu the screen shows. */
    private static void pick(Activity activity, String title) {
        // Polls up to 10 seconds, since the menu may be shown only after a scan; the menu counts
        // as shown only once it holds an item with this title.
        assertTrue("menu shown", TestEnv.waitFor(() -> ShadowPopupMenu.getLatestPopupMenu() != null
                && find(ShadowPopupMenu.getLatestPopupMenu(), title) != null, 10000));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's click listener directly with the found item, as a tap on that item
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(find(menu, title));
    }

    /**
     * Goes through the items in order and returns the first whose title matches, or null if none
     * does, which pick's wait treats as not yet shown.
     */
    private static MenuItem find(PopupMenu menu, String title) {
        for (int i = 0; i < menu.getMenu().size(); i++) {
            // contentEquals compares the characters whatever CharSequence type the title is.
            if (title.contentEquals(menu.getMenu().getItem(i).getTitle())) {
                return menu.getMenu().getItem(i);
            }
        }
        return null;
    }

    private static boolean registered(int userId, String uid) {
        // optBoolean gives false when "Success" is missing or not a boolean, so such a reply
        // counts as not registered and the callers' waits keep polling.
        return RestHandler.getCameraDevice(userId, uid).optBoolean("Success");
    }
}
