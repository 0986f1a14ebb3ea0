/*
 * Drives the indoor, GZ180 and outdoor add-camera flows end to end under Robolectric, against
 * simulated cameras set up with TestEnv.cameras and a simulated phone Wi-Fi set with AddCameraKit.
 * Each test starts signed in, with location granted and the phone on HOME, and TestEnv is stopped
 * afterwards. homeWifiThenCameraWifi walks steps 1 to 7 of either indoor-type flow and returns the
 * naming step after Next is pressed. On the success and refusal paths, phoneBackHome must run
 * next, before waiting for the screen that follows. The tests then check the registered name, the
 * local camera's type, or the dialogs, toasts and intents of the failure paths.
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
import static com.selvolin.guardzilla2.AddCameraKit.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.selvolin.guardzilla2.addcamera.indoor.IndoorComplete;
import com.selvolin.guardzilla2.addcamera.indoor.IndoorError;
import com.selvolin.guardzilla2.addcamera.indoor.IndoorFinalStep;
import com.selvolin.guardzilla2.addcamera.indoor.IndoorReset;
import com.selvolin.guardzilla2.addcamera.indoor.IndoorStep1;
import com.selvolin.guardzilla2.addcamera.indoor.IndoorStep2;
import com.selvolin.guardzilla2.addcamera.indoor.IndoorStep3;
import com.selvolin.guardzilla2.addcamera.indoor.IndoorStep4;
import com.selvolin.guardzilla2.addcamera.indoor.IndoorStep5;
import com.selvolin.guardzilla2.addcamera.indoor.IndoorStep6;
import com.selvolin.guardzilla2.addcamera.indoor.IndoorStep7;
import com.selvolin.guardzilla2.addcamera.outdoor.OutdoorComplete;
import com.selvolin.guardzilla2.addcamera.outdoor.OutdoorFinalStep;
import com.selvolin.guardzilla2.addcamera.outdoor.OutdoorQRScan;
import com.selvolin.guardzilla2.addcamera.outdoor.OutdoorRetry;
import com.selvolin.guardzilla2.addcamera.outdoor.OutdoorStep1;
import com.selvolin.guardzilla2.addcamera.outdoor.OutdoorStep2;
import com.selvolin.guardzilla2.addcamera.outdoor.OutdoorStep3;
import com.selvolin.guardzilla2.addcamera.outdoor.OutdoorStep4;
import com.selvolin.guardzilla2.addcamera.outdoor.OutdoorStep5;
import com.selvolin.guardzilla2.addcamera.outdoor.OutdoorStep6;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Adding an indoor camera (type 2) or a GZ180 (type 5) through the camera's own Wi-Fi, and an
 * outdoor camera (type 3) by SmartConfig or its QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCameraIndoorOutdoorJobsTest {

    /**
     * The camera's own network name; scanSees lists it beside HOME, and the wrong-password test
     * checks that the camera is still on it.
     */
    private static final String CAMERA_WIFI = "GUARDZILLA-WXYZ";

    /**
     * The account id from signIn, used to look up the registered name and the local camera record
     * for this account.
     */
    private int userId;

    @Before
    public void setUp() throws Exception {
        // Order matters: the phone must already be on HOME, because step 3 shows the current
        // network name and the helpers assert it equals HOME.
        userId = AddCameraKit.signIn("pat@mail.example");
        AddCameraKit.grantLocation();
        AddCameraKit.joinWifi(HOME);
    }

    @After
    public void tearDown() {
        TestEnv.stop();
    }

    /**
     * Each screen is built with an empty Intent and taken through setup(), so it is resumed and
     * ready for clicks.
     */
    private static Activity open(Class<? extends Activity> screen) {
        return Robolectric.buildActivity(screen, new Intent()).setup().get();
    }

    /**
     * Steps 1-6 of an indoor-type flow: home Wi-Fi name (checked by a scan) and password, then
     * the phone joins the camera's network from the system settings. Returns the naming step.
     */
    private Activity homeWifiThenCameraWifi(Class<? extends Activity> step1Class, String password) throws Exception {
        // The scan result must be in place before the flow starts, because step 3 checks the typed
        // network name against it.
        AddCameraKit.scanSees(HOME, CAMERA_WIFI);
        Activity step1 = open(step1Class);
        click(step1, R.id.btnNext);
        // pkg resolves each step inside the package of step1Class, so the same walk serves both
        // the indoor and the GZ180 flows.
        Activity step2 = next(step1, pkg(step1Class, IndoorStep2.class), 2000);
        click(step2, R.id.btnNext);
        Activity step3 = next(step2, pkg(step1Class, IndoorStep3.class), 2000);
        assertEquals(HOME, text(step3, R.id.txtSSID));
        click(step3, R.id.btnNext);
        Activity step4 = next(step3, pkg(step1Class, IndoorStep4.class), 5000);
        type(step4, R.id.txtPassword, password);
        click(step4, R.id.btnNext);
        Activity step5 = next(step4, pkg(step1Class, IndoorStep5.class), 2000);
        assertEquals(HOME, text(step5, R.id.lblSSID));
        click(step5, R.id.btnConfirm);

        // A controller is kept, not just the activity, so the test can pause and resume step 6 as
        // if the user came back from system settings.
        ActivityController<Activity> step6 = AddCameraKit.nextController(step5, pkg(step1Class, IndoorStep6.class), 2000);
        click(step6.get(), R.id.btnConfirm);
        // Confirm must open the system Wi-Fi settings; the test then joins the camera network
        // itself and resumes step 6, after which btnNext has to appear within 5000 ms.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(step6.get()).getNextStartedActivity().getAction());
        AddCameraKit.joinWifi(CAMERA_WIFI);
        step6.pause().resume();
        assertTrue(TestEnv.waitFor(() -> visible(step6.get(), R.id.btnNext), 5000));
        click(step6.get(), R.id.btnNext);

        Activity step7 = next(step6.get(), pkg(step1Class, IndoorStep7.class), 2000);
        // Step 7 has found the camera once its UID label reads UID; the test allows it up to 15000
        // ms.
        assertTrue("camera not found", TestEnv.waitFor(() -> text(step7, R.id.lblDeviceUID).equals(UID), 15000));
        type(step7, R.id.txtDeviceName, "Den");
        click(step7, R.id.btnNext);
        return step7;
    }

    /** The same screen in the flow's own package (indoor or gz180). */
    private static Class<?> pkg(Class<?> flow, Class<?> indoorScreen) throws ClassNotFoundException {
        // Example: flow gz180.IndoorStep1 with IndoorStep2 gives
        // "com.selvolin.guardzilla2.addcamera.gz180.IndoorStep2"; for the indoor flow it yields
        // IndoorStep2 itself, and a missing name throws ClassNotFoundException.
        return Class.forName(flow.getPackage().getName() + "." + indoorScreen.getSimpleName());
    }

    /** Once the camera has taken the home Wi-Fi and left its own network, the phone is back home. */
    private static void phoneBackHome() {
        // The phone is put back on HOME only after the camera reports HOME, polled for up to 15000
        // ms.
        assertTrue("camera never joined", TestEnv.waitFor(() -> HOME.equals(AddCameraKit.network(UID)), 15000));
        AddCameraKit.joinWifi(HOME);
    }

    // ---- indoor, type 2 ----

    @Test
    public void addAnIndoorCamera() throws Exception {
        // The third argument differs by flow: "ap" for the camera-Wi-Fi flows here, "smartconfig"
        // or "station" in the outdoor tests.
        TestEnv.cameras(AddCameraKit.camera(UID, 2, "ap", "admin"));
        Activity step7 = homeWifiThenCameraWifi(IndoorStep1.class, HOME_PASS);
        phoneBackHome();
        // Up to 90000 ms is allowed for the plan screen after naming.
        Activity plan = next(step7, IndoorFinalStep.class, 90000);
        AddCameraKit.finishWithFreePlan(plan, IndoorComplete.class);
        assertEquals("Den", AddCameraKit.registeredName(userId, UID));
        assertEquals(2, AddCameraKit.localCamera(UID, userId).getType());
    }

    @Test
    public void anIndoorCameraOwnedByAnotherAccountIsRefusedAndForgotten() throws Exception {
        TestEnv.cameras(AddCameraKit.camera(UID, 2, "ap", "admin"));
        AddCameraKit.ownedByAnother(UID);
        Activity step7 = homeWifiThenCameraWifi(IndoorStep1.class, HOME_PASS);
        phoneBackHome();
        // Pressing the negative button must start exactly two activities: a VIEW intent first,
        // then IndoorStep1 to start over.
        press(dialog(TestEnv.app().getString(R.string.not_authorized), 90000), AlertDialog.BUTTON_NEGATIVE);
        List<Intent> started = AddCameraKit.started(step7);
        assertEquals(2, started.size());
        assertEquals(Intent.ACTION_VIEW, started.get(0).getAction());
        assertEquals(IndoorStep1.class.getName(), started.get(1).getComponent().getClassName());
        // The local record is polled for up to 10000 ms rather than checked once.
        assertTrue(TestEnv.waitFor(() -> AddCameraKit.localCamera(UID, userId) == null, 10000));
        assertNull(AddCameraKit.registeredName(userId, UID));
    }

    @Test
    public void anIndoorCameraNotFoundOnTheHomeWifiEndsInTheErrorScreen() throws Exception {
        TestEnv.cameras(AddCameraKit.camera(UID, 2, "ap", "admin"));
        // With a wrong password the camera cannot join HOME, so the test rejoins the phone by hand
        // and expects IndoorError while the camera stays on CAMERA_WIFI.
        Activity step7 = homeWifiThenCameraWifi(IndoorStep1.class, "wrongpass");
        dialog("Guardzilla is connecting to your home network...", 15000);
        AddCameraKit.joinWifi(HOME);
        Activity error = next(step7, IndoorError.class, 120000);
        assertEquals(CAMERA_WIFI, AddCameraKit.network(UID));
        // On the error screen, Blinking leads through IndoorReset back to step 1, and Solid, tried
        // on a fresh error screen, goes straight to the plan step.
        click(error, R.id.btnBlinking);
        Activity reset = next(error, IndoorReset.class, 2000);
        click(reset, R.id.btnNext);
        next(reset, IndoorStep1.class, 2000);

        Activity solid = open(IndoorError.class);
        click(solid, R.id.btnSolid);
        next(solid, IndoorFinalStep.class, 2000);
    }

    @Test
    public void theHomeWifiMustBeTheOneThePhoneIsOn() throws Exception {
        // "Neighbours" is in the scan but is not the phone's network, so it must raise "Wireless
        // Error!" and start nothing; "Elsewhere" is not in the scan, so its dialog can be accepted
        // and the name is saved as network_ssid.
        AddCameraKit.scanSees(HOME, "Neighbours");
        Activity step3 = open(IndoorStep3.class);
        type(step3, R.id.txtSSID, "Neighbours");
        click(step3, R.id.btnNext);
        dialog("Wireless Error!", 5000);
        assertNull(shadowOf(step3).getNextStartedActivity());

        type(step3, R.id.txtSSID, "Elsewhere");
        click(step3, R.id.btnNext);
        press(dialog("Wifi network not found!", 5000), AlertDialog.BUTTON_POSITIVE);
        next(step3, IndoorStep4.class, 2000);
        assertEquals("Elsewhere", TestEnv.prefs().getString("network_ssid", ""));
    }

    @Test
    public void theNamingStepNeedsAName() throws Exception {
        TestEnv.cameras(AddCameraKit.camera(UID, 2, "ap", "admin"));
        // Step 7 is opened on its own, with the phone already on the camera network, so only the
        // empty-name rule is tested.
        AddCameraKit.joinWifi(CAMERA_WIFI);
        Activity step7 = open(IndoorStep7.class);
        assertTrue(TestEnv.waitFor(() -> text(step7, R.id.lblDeviceUID).equals(UID), 15000));
        click(step7, R.id.btnNext);
        // Next with no name shows the required-fields toast and stores no local camera.
        assertEquals("All fields are required!", AddCameraKit.toast());
        assertNull(AddCameraKit.localCamera(UID, userId));
    }

    // ---- GZ180, type 5 ----

    @Test
    public void addAGz180Camera() throws Exception {
        TestEnv.cameras(AddCameraKit.camera(UID, 5, "ap", "admin"));
        // The GZ180 flow is reached through the gz180 package's IndoorStep1, and pkg routes steps
        // 2 to 7 to that package too.
        Activity step7 = homeWifiThenCameraWifi(com.selvolin.guardzilla2.addcamera.gz180.IndoorStep1.class, HOME_PASS);
        phoneBackHome();
        Activity plan = next(step7, com.selvolin.guardzilla2.addcamera.gz180.IndoorFinalStep.class, 90000);
        AddCameraKit.finishWithFreePlan(plan, com.selvolin.guardzilla2.addcamera.gz180.IndoorComplete.class);
        assertEquals("Den", AddCameraKit.registeredName(userId, UID));
        assertEquals(5, AddCameraKit.localCamera(UID, userId).getType());
    }

    // ---- outdoor, type 3 ----

    /** Steps 1-5 of the outdoor flow; Confirm opens step 6, which runs SmartConfig and the search. */
    private Activity outdoorUpToStep6() throws Exception {
        // Only HOME is in the scan; the outdoor flow never uses the camera's own network.
        AddCameraKit.scanSees(HOME);
        Activity step1 = open(OutdoorStep1.class);
        click(step1, R.id.btnNext);
        Activity step2 = next(step1, OutdoorStep2.class, 2000);
        click(step2, R.id.btnNext);
        Activity step3 = next(step2, OutdoorStep3.class, 2000);
        click(step3, R.id.btnNext);
        Activity step4 = next(step3, OutdoorStep4.class, 5000);
        type(step4, R.id.txtPassword, HOME_PASS);
        click(step4, R.id.btnNext);
        Activity step5 = next(step4, OutdoorStep5.class, 2000);
        click(step5, R.id.btnConfirm);
        // Step 6 is returned as soon as it opens, because it runs SmartConfig and the search
        // itself.
        return next(step5, OutdoorStep6.class, 2000);
    }

    @Test
    public void addAnOutdoorCameraBySmartConfig() throws Exception {
        TestEnv.cameras(AddCameraKit.camera(UID, 3, "smartconfig", "admin"));
        // These preferences are set the way the chooser sets them, since these tests skip the
        // chooser.
        TestEnv.prefs().edit().putString("add_path", "new").putString("camera_type", "outdoor").commit();
        Activity step6 = outdoorUpToStep6();
        // SmartConfig success means step 6 shows the UID within 60000 ms and the camera is already
        // on HOME.
        assertTrue("camera not found", TestEnv.waitFor(() -> text(step6, R.id.lblDeviceUID).equals(UID), 60000));
        assertEquals(HOME, AddCameraKit.network(UID));
        type(step6, R.id.txtDeviceName, "Yard");
        click(step6, R.id.btnNext);

        Activity plan = next(step6, OutdoorFinalStep.class, 30000);
        AddCameraKit.finishWithFreePlan(plan, OutdoorComplete.class);
        assertEquals("Yard", AddCameraKit.registeredName(userId, UID));
        assertEquals(3, AddCameraKit.localCamera(UID, userId).getType());
    }

    /** Nothing answers the SmartConfig broadcast; the camera's QR code gives its UID instead. */
    @Test
    public void anOutdoorCameraNotFoundIsAddedByItsQrCode() throws Exception {
        // No camera is set up, only a short search time and the home network, so the search fails
        // and OutdoorRetry must appear within 90000 ms.
        TestEnv.cameras("search.ms=100", "network.1.ssid=" + HOME, "network.1.password=" + HOME_PASS);
        TestEnv.prefs().edit().putString("add_path", "new").putString("camera_type", "outdoor").commit();
        Activity step6 = outdoorUpToStep6();
        Activity retry = next(step6, OutdoorRetry.class, 90000);
        // Solid on the retry screen leads to the QR scan screen.
        click(retry, R.id.btnSolid);
        Activity qr = next(retry, OutdoorQRScan.class, 2000);

        // The camera appears only now, in "station" mode, so it can be reached only through the
        // scanned UID.
        TestEnv.cameras(AddCameraKit.camera(UID, 3, "station", "admin"));
        AddCameraKit.installScanner();
        click(qr, R.id.btnScanQR);
        // The scanned UID reopens step 6 with that UID shown, and reaching the plan step stores it
        // as LAST_UID in the alarm settings.
        AddCameraKit.scanAnswers(qr, UID);
        Activity named = next(qr, OutdoorStep6.class, 2000);
        assertEquals(UID, text(named, R.id.lblDeviceUID));
        type(named, R.id.txtDeviceName, "Yard");
        click(named, R.id.btnNext);
        next(named, OutdoorFinalStep.class, 30000);
        assertEquals(UID, TestEnv.app().getAlarmSettings().getString("LAST_UID", ""));
    }

    @Test
    public void anOutdoorCameraOwnedByAnotherAccountIsRefusedAndForgotten() throws Exception {
        TestEnv.cameras(AddCameraKit.camera(UID, 3, "station", "admin"));
        AddCameraKit.ownedByAnother(UID);
        // The SCAN_UID extra starts step 6 with a known UID, skipping the search.
        Activity step6 = Robolectric.buildActivity(OutdoorStep6.class, new Intent().putExtra("SCAN_UID", UID)).setup().get();
        type(step6, R.id.txtDeviceName, "Yard");
        click(step6, R.id.btnNext);
        // Here the positive button dismisses the refusal; it must restart OutdoorStep1 with
        // support set true, remove the local record and leave LAST_UID unset to UID.
        press(dialog(TestEnv.app().getString(R.string.not_authorized), 30000), AlertDialog.BUTTON_POSITIVE);
        Intent back = AddCameraKit.nextIntent(step6, 2000);
        assertEquals(OutdoorStep1.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("support", false));
        assertTrue(TestEnv.waitFor(() -> AddCameraKit.localCamera(UID, userId) == null, 10000));
        assertNull(AddCameraKit.registeredName(userId, UID));
        assertFalse(TestEnv.app().getAlarmSettings().getString("LAST_UID", "").equals(UID));
    }
}
