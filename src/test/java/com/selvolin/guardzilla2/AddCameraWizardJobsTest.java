/*
 * Drives the legacy add-camera wizard under Robolectric against the simulated cameras and cloud
 * that TestEnv runs. Each test starts with a fresh signed-in owner who has location granted. It
 * sets the simulated cameras through TestEnv.cameras, puts the phone on a Wi-Fi network, and opens
 * a screen. The following screens are opened from the Intent each earlier screen started, through
 * AddCameraKit.next, so the path through the wizard is checked one hop at a time. Outcomes are
 * read from the server's camera list, the phone's device table, the simulated camera's network,
 * toasts and dialogs.
 */
package com.selvolin.guardzilla2;

import static com.selvolin.guardzilla2.AddCameraKit.HOME;
import static com.selvolin.guardzilla2.AddCameraKit.HOME_PASS;
import static com.selvolin.guardzilla2.AddCameraKit.UID;
import static com.selvolin.guardzilla2.AddCameraKit.click;
import static com.selvolin.guardzilla2.AddCameraKit.dialog;
import static com.selvolin.guardzilla2.AddCameraKit.next;
import static com.selvolin.guardzilla2.AddCameraKit.press;
import static com.selvolin.guardzilla2.AddCameraKit.text;
import static com.selvolin.guardzilla2.AddCameraKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.VideoView;

import com.selvolin.guardzilla2.addcamera.AddCameraCompleteActivity;
import com.selvolin.guardzilla2.addcamera.AddCameraConnectionFailedActivity;
import com.selvolin.guardzilla2.addcamera.AddCameraStep1AActivity;
import com.selvolin.guardzilla2.addcamera.AddCameraStep1BActivity;
import com.selvolin.guardzilla2.addcamera.AddCameraStep2Activity;
import com.selvolin.guardzilla2.addcamera.AddCameraStep3Activity;
import com.selvolin.guardzilla2.addcamera.AddCameraStep3ConfirmActivity;
import com.selvolin.guardzilla2.addcamera.indoor.IndoorComplete;
import com.selvolin.guardzilla2.addcamera.indoor.IndoorFinalStep;
import com.selvolin.guardzilla2.addcamera.walkthrough.PlacementActivity;
import com.selvolin.guardzilla2.addcamera.walkthrough.ResetActivity;
import com.selvolin.guardzilla2.addcamera.walkthrough.Step1Activity;
import com.selvolin.guardzilla2.addcamera.walkthrough.Step2Activity;
import com.selvolin.guardzilla2.addcamera.walkthrough.Step3Activity;
import com.selvolin.guardzilla2.addcamera.walkthrough.Step4Activity;
import com.selvolin.guardzilla2.settings.WifiSignalActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The legacy access-point wizard (AddCameraStep1A..Step3Confirm), its side screens, and the walkthrough before it. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraWizardJobsTest {

    /**
     * Starts with "GUARDZILLA", so AddCameraKit.scanSees lists it as an open network while HOME is
     * listed as WPA2.
     */
    private static final String CAMERA_WIFI = "GUARDZILLA-WXYZ";

    /**
     * Owner created by setUp; both the local device lookups and the server camera list are keyed
     * by it.
     */
    private int userId;

    /**
     * Runs before every test, so no test inherits another's account, purchases or cloud state.
     */
    @Before
    public void setUp() throws Exception {
        userId = AddCameraKit.signIn("pat@mail.example");
        AddCameraKit.grantLocation();
    }

    @After
    public void tearDown() {
        // Undoes the environment setUp built, so the next test's startCloud begins from nothing.
        TestEnv.stop();
    }

    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        // setup() drives create, start and resume, so views exist and clicks work; the activity is
        // left resumed.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The phone on the camera's own network: Step1A's Next leads to Step2, which finds and names the camera. */
    private Activity nameTheCameraOnItsOwnNetwork() throws Exception {
        // The phone must be on the camera's own network for Step1A to move on (see
        // theWizardStartsOnlyOnTheCamerasWifi); the scan also lists HOME so Step3 can offer it.
        AddCameraKit.joinWifi(CAMERA_WIFI);
        AddCameraKit.scanSees(HOME, CAMERA_WIFI);
        Activity step1a = open(AddCameraStep1AActivity.class, new Intent().putExtra("PARENT", "settings"));
        click(step1a, R.id.btnNext);
        Activity step2 = next(step1a, AddCameraStep2Activity.class, 2000);
        // The UID label fills in only once the simulated camera is found; the wait gives up after
        // 10 s and fails the test.
        assertTrue("camera not found", TestEnv.waitFor(() -> text(step2, R.id.lblDeviceUID).equals(UID), 10000));
        type(step2, R.id.txtDeviceName, "Den");
        // No passcode is typed on this path, unlike the Step1B tests that fill txtDevicePasscode.
        click(step2, R.id.btnNext);
        return next(step2, AddCameraStep3Activity.class, 10000);
    }

    /** Step3: the home network picked from the scan, its password twice; then Confirm sends it to the camera. */
    private Activity sendTheHomeWifi(Activity step3, String password) throws Exception {
        // The popup entry exists only because the scan set up in nameTheCameraOnItsOwnNetwork
        // listed HOME.
        AddCameraKit.pick(HOME, 5000);
        type(step3, R.id.txtWifiPassword, password);
        type(step3, R.id.txtConfirmPassword, password);
        click(step3, R.id.btnNext);
        Activity confirm = next(step3, AddCameraStep3ConfirmActivity.class, 2000);
        assertEquals(HOME, text(confirm, R.id.lblSSID));
        // Returns right after Confirm without waiting; each caller waits for its own outcome, a
        // camera join or a dialog.
        click(confirm, R.id.btnConfirm);
        return confirm;
    }

    @Test
    public void addAnIndoorCameraThroughItsOwnWifi() throws Exception {
        // One type-2 camera in access-point mode with passcode "admin"; AddCameraKit.camera also
        // sets join.ms=500 for the simulator.
        TestEnv.cameras(AddCameraKit.camera(UID, 2, "ap", "admin"));
        Activity confirm = sendTheHomeWifi(nameTheCameraOnItsOwnNetwork(), HOME_PASS);
        // The simulated camera reports HOME only after it received the matching HOME_PASS, and the
        // wait allows 15 s.
        assertTrue("camera never joined", TestEnv.waitFor(() -> HOME.equals(AddCameraKit.network(UID)), 15000));
        AddCameraKit.joinWifi(HOME);   // the camera's network is gone, the phone falls back to home

        // The wait is long because the signal screen follows only after the camera has moved to
        // the home network.
        Activity signal = next(confirm, WifiSignalActivity.class, 90000);
        click(signal, R.id.btnNext);
        AddCameraKit.finishWithFreePlan(next(signal, IndoorFinalStep.class, 2000), IndoorComplete.class);
        assertEquals("Den", AddCameraKit.registeredName(userId, UID));
        // Type 2 here is the type given to the simulator on the first line of the test, carried
        // through to the phone's record.
        assertEquals(2, AddCameraKit.localCamera(UID, userId).getType());
    }

    @Test
    public void aCameraThatNeverReachesTheHomeWifiEndsInConnectionFailed() throws Exception {
        TestEnv.cameras(AddCameraKit.camera(UID, 2, "ap", "admin"));
        // "wrongpass" differs from HOME_PASS, so the camera cannot join the home network.
        Activity confirm = sendTheHomeWifi(nameTheCameraOnItsOwnNetwork(), "wrongpass");
        // Waiting for this dialog ensures configuration has begun before the phone leaves the
        // camera's network.
        dialog("Configuring WiFi...", 15000);
        AddCameraKit.joinWifi(HOME);

        // Up to 150 s are allowed for the wizard to give up and open the failure screen.
        Activity failed = next(confirm, AddCameraConnectionFailedActivity.class, 150000);
        assertEquals(CAMERA_WIFI, AddCameraKit.network(UID));
        click(failed, R.id.btnBlinking);
        next(failed, AddCameraStep1AActivity.class, 2000);
        // Choosing the blinking light returns to Step1A and leaves retry_add_camera set, while no
        // camera record was saved.
        assertTrue(TestEnv.app().getAlarmSettings().contains("retry_add_camera"));
        assertNull(AddCameraKit.localCamera(UID, userId));
    }

    @Test
    public void theWizardStartsOnlyOnTheCamerasWifi() throws Exception {
        // The phone is on home Wi-Fi rather than the camera's network, so Step1A must refuse to
        // continue.
        AddCameraKit.joinWifi(HOME);
        Activity step1a = open(AddCameraStep1AActivity.class, new Intent());
        click(step1a, R.id.btnNext);
        dialog(TestEnv.app().getString(R.string.check_connection), 2000);
        // Null means no screen was started after the check_connection dialog.
        assertNull(shadowOf(step1a).getNextStartedActivity());
    }

    @Test
    public void theWifiStepNeedsMatchingPasswords() throws Exception {
        TestEnv.cameras(AddCameraKit.camera(UID, 2, "ap", "admin"));
        Activity step3 = nameTheCameraOnItsOwnNetwork();
        AddCameraKit.pick(HOME, 5000);
        type(step3, R.id.txtWifiPassword, HOME_PASS);
        // "homepass2" differs from HOME_PASS, so Step3 stops with a toast and starts nothing.
        type(step3, R.id.txtConfirmPassword, "homepass2");
        click(step3, R.id.btnNext);
        assertEquals("Password does not match!", AddCameraKit.toast());
        assertNull(shadowOf(step3).getNextStartedActivity());
    }

    /** From the home Wi-Fi (Step1B), the camera found on the LAN is checked with the server. */
    @Test
    public void aCameraOwnedByAnotherAccountIsRefusedAndForgotten() throws Exception {
        // In station mode the camera is already on the home network, so Step1B's path finds it on
        // the LAN.
        TestEnv.cameras(AddCameraKit.camera(UID, 2, "station", "admin"));
        // Registers the same UID to a second account before this owner tries, so the server check
        // refuses it.
        AddCameraKit.ownedByAnother(UID);
        AddCameraKit.joinWifi(HOME);
        Activity step1b = open(AddCameraStep1BActivity.class, new Intent());
        click(step1b, R.id.btnNext);
        Activity step2 = next(step1b, AddCameraStep2Activity.class, 2000);
        assertTrue(TestEnv.waitFor(() -> text(step2, R.id.lblDeviceUID).equals(UID), 10000));
        type(step2, R.id.txtDeviceName, "Den");
        type(step2, R.id.txtDevicePasscode, "admin");
        click(step2, R.id.btnNext);

        dialog(TestEnv.app().getString(R.string.not_authorized), 10000);
        // A local record may exist briefly; the test waits up to 10 s for it to be gone.
        assertTrue(TestEnv.waitFor(() -> AddCameraKit.localCamera(UID, userId) == null, 10000));
        assertNull(AddCameraKit.registeredName(userId, UID));
    }

    @Test
    public void aWrongPasscodeLeavesTheStepOpenToCorrectIt() throws Exception {
        TestEnv.cameras(AddCameraKit.camera(UID, 2, "station", "admin"));
        AddCameraKit.joinWifi(HOME);
        Activity step1b = open(AddCameraStep1BActivity.class, new Intent());
        click(step1b, R.id.btnNext);
        Activity step2 = next(step1b, AddCameraStep2Activity.class, 2000);
        assertTrue(TestEnv.waitFor(() -> text(step2, R.id.lblDeviceUID).equals(UID), 10000));
        type(step2, R.id.txtDeviceName, "Den");
        // "wrong" differs from the simulator's "admin" passcode.
        type(step2, R.id.txtDevicePasscode, "wrong");
        click(step2, R.id.btnNext);

        dialog(TestEnv.app().getString(R.string.invalid_password), 10000);
        // No progress dialog may still be showing, so the step stays usable for a second try.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void aCameraNotFoundOnTheLanCannotBeNamed() throws Exception {
        // No camera lines, only a 100 ms search time, so the LAN search ends empty.
        TestEnv.cameras("search.ms=100");
        AddCameraKit.joinWifi(HOME);
        // Step2 is opened directly with the extras Step1B would pass, skipping the earlier
        // screens.
        Activity step2 = open(AddCameraStep2Activity.class, new Intent().putExtra("SOURCE", "Step1b").putExtra("MODE", "add"));
        assertTrue(TestEnv.waitFor(() -> "No Cameras could be located!".equals(AddCameraKit.toast()), 15000));
        type(step2, R.id.txtDeviceName, "Den");
        type(step2, R.id.txtDevicePasscode, "admin");
        click(step2, R.id.btnNext);
        // Next is refused because no UID was found, even with a name and passcode entered.
        assertEquals("Could not locate the Camera Device ID!", AddCameraKit.toast());
        click(step2, R.id.btnBack);
        next(step2, AddCameraStep1BActivity.class, 2000);
    }

    @Test
    public void aSolidLightAfterAFailedSetupGoesOnToTheSignalTest() throws Exception {
        // Seeds the flag that a failed setup leaves, so the failure screen is opened as on a
        // retry.
        TestEnv.app().getAlarmSettings().edit();
        TestEnv.app().getAlarmSettings().putBoolean("retry_add_camera", true);
        TestEnv.app().getAlarmSettings().commit();
        Activity failed = open(AddCameraConnectionFailedActivity.class, new Intent());
        click(failed, R.id.btnSolid);
        Intent signal = AddCameraKit.nextIntent(failed, 2000);
        assertEquals(WifiSignalActivity.class.getName(), signal.getComponent().getClassName());
        assertEquals("indoor", signal.getStringExtra("source"));
        // The solid-light choice clears the retry flag as it moves on to the signal test.
        assertFalse(TestEnv.app().getAlarmSettings().contains("retry_add_camera"));
    }

    /** AddCameraCompleteActivity registers the last camera added and offers another add. */
    @Test
    public void theLegacyCompleteScreenRegistersTheCamera() throws Exception {
        // Type 1 record and LAST_UID stand for what an earlier add step leaves; the complete
        // screen registers that camera.
        AddCameraKit.storeCamera(UID, "Den", 1, userId);
        TestEnv.app().getAlarmSettings().edit();
        TestEnv.app().getAlarmSettings().putString("LAST_UID", UID);
        TestEnv.app().getAlarmSettings().commit();
        Activity done = open(AddCameraCompleteActivity.class, new Intent());
        click(done, R.id.btnNext);
        // The positive answer to "Add Another" starts a new add at SmartAddChooseActivity instead
        // of returning to the main screen.
        press(dialog("Add Another", 10000), AlertDialog.BUTTON_POSITIVE);
        next(done, SmartAddChooseActivity.class, 2000);
        assertEquals("Den", AddCameraKit.registeredName(userId, UID));
    }

    // ---- the walkthrough ----

    @Test
    public void walkThroughTheSetupBeforeAddingACamera() throws Exception {
        Activity step1 = open(Step1Activity.class, new Intent());
        click(step1, R.id.btnNext);
        Activity step2 = next(step1, Step2Activity.class, 2000);
        click(step2, R.id.btnNext);
        Activity step3 = next(step2, Step3Activity.class, 2000);
        click(step3, R.id.btnNext);
        Activity step4 = next(step3, Step4Activity.class, 2000);

        VideoView video = step4.findViewById(R.id.videoView);
        // Checks that this fixed resource id names a raw resource.
        assertEquals("raw", TestEnv.app().getResources().getResourceTypeName(2131427338));
        // Next stays hidden until the video finishes; calling the completion listener directly
        // stands in for playback ending.
        assertFalse(AddCameraKit.visible(step4, R.id.btnNext));
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(AddCameraKit.visible(step4, R.id.btnNext));
        click(step4, R.id.btnNext);
        next(step4, AddCameraStep1AActivity.class, 2000);
    }

    @Test
    public void theWalkthroughsGuidesReturnToTheirStep() throws Exception {
        Activity step2 = open(Step2Activity.class, new Intent());
        // Step2's help button is labelled as the placement guide.
        assertEquals(TestEnv.app().getString(R.string.placement_guide), text(step2, R.id.btnHelp));
        click(step2, R.id.btnHelp);
        Activity placement = next(step2, PlacementActivity.class, 2000);
        click(placement, R.id.btnBack);
        next(placement, Step2Activity.class, 2000);

        Activity step3 = open(Step3Activity.class, new Intent());
        click(step3, R.id.btnHelp);
        Activity tips = next(step3, ResetActivity.class, 2000);
        // The reset tips pager holds exactly two pages.
        assertEquals(2, ((ViewPager) tips.findViewById(R.id.showMeNewPager)).getAdapter().getCount());
        click(tips, R.id.btnBack);
        next(tips, Step3Activity.class, 2000);

        Activity step1a = open(AddCameraStep1AActivity.class, new Intent());
        // Back from Step1A leads to Step4, the walkthrough's last screen, and back from Step1
        // leaves the walkthrough for SmartAddChooseActivity.
        click(step1a, R.id.btnBack);
        next(step1a, Step4Activity.class, 2000);
        Activity step1 = open(Step1Activity.class, new Intent());
        click(step1, R.id.btnBack);
        next(step1, SmartAddChooseActivity.class, 2000);
    }
}
