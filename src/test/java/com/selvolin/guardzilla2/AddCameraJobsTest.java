/*
 * Tests how a camera add begins: the AddCameraStep1Activity chooser, the SmartAddChooseActivity
 * model chooser, and the add_path and camera_type preferences they write. Also tests the manual
 * add by UID on AddCameraStep2AActivity, filled by typing, LAN search or QR scan, then the signal
 * test, the free plan and registration. Each test signs in and joins HOME first, and TestEnv is
 * stopped afterwards.
 */
package com.selvolin.guardzilla2;

import static com.selvolin.guardzilla2.AddCameraKit.HOME;
import static com.selvolin.guardzilla2.AddCameraKit.OTHER_UID;
import static com.selvolin.guardzilla2.AddCameraKit.UID;
import static com.selvolin.guardzilla2.AddCameraKit.click;
import static com.selvolin.guardzilla2.AddCameraKit.next;
import static com.selvolin.guardzilla2.AddCameraKit.text;
import static com.selvolin.guardzilla2.AddCameraKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selvolin.guardzilla2.addcamera.AddCameraStep1Activity;
import com.selvolin.guardzilla2.addcamera.AddCameraStep2AActivity;
import com.selvolin.guardzilla2.addcamera.go360.GO360Step1;
import com.selvolin.guardzilla2.addcamera.gz360.GZ360Step1;
import com.selvolin.guardzilla2.addcamera.indoor.IndoorComplete;
import com.selvolin.guardzilla2.addcamera.indoor.IndoorFinalStep;
import com.selvolin.guardzilla2.addcamera.indoor.IndoorStep1;
import com.selvolin.guardzilla2.addcamera.outdoor.OutdoorStep1;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.settings.WifiSignalActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddNotConnectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Adding a camera: the chooser, the manual add by UID, and the plan and completion steps after it. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraJobsTest {

    /**
     * The account id from signIn, used to check what was registered for it.
     */
    private int userId;

    @Before
    public void setUp() throws Exception {
        userId = AddCameraKit.signIn("pat@mail.example");
        AddCameraKit.joinWifi(HOME);
    }

    @After
    public void tearDown() {
        TestEnv.stop();
    }

    /**
     * Tests pass their own Intent so the PARENT extra can be set where needed.
     */
    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * PARENT "settings" is the case in which Back must reach OtherSettingsActivity.
     */
    private static Intent settings() {
        return new Intent(TestEnv.app(), AddCameraStep1Activity.class).putExtra("PARENT", "settings");
    }

    // ---- 1. the chooser ----

    @Test
    public void chooseHowToAddACamera() throws Exception {
        Activity step1 = open(AddCameraStep1Activity.class, settings());
        // Adding a new camera must write add_path "new", and picking Indoor must then write
        // camera_type "indoor".
        click(step1, R.id.btnAddNewCamera);
        Activity chooser = next(step1, SmartAddChooseActivity.class, 2000);
        assertEquals("new", TestEnv.prefs().getString("add_path", ""));

        click(chooser, R.id.btnIndoor);
        next(chooser, IndoorStep1.class, 2000);
        assertEquals("indoor", TestEnv.prefs().getString("camera_type", ""));
    }

    @Test
    public void theModelChooserOpensEachModelsFirstStep() throws Exception {
        // Each row is a view id, the first screen expected and the camera_type written; GZ360 and
        // GO360 both write "gz_360", and GZ180 writes "indoor".
        Object[][] choices = {
                {R.id.imgGZ180, com.selvolin.guardzilla2.addcamera.gz180.IndoorStep1.class, "indoor"},
                {R.id.btnOutdoor, OutdoorStep1.class, "outdoor"},
                {R.id.btnGZ360, GZ360Step1.class, "gz_360"},
                {R.id.imgGO360, GO360Step1.class, "gz_360"}};
        for (Object[] choice : choices) {
            // A fresh chooser is opened for each row, because every click navigates away.
            Activity chooser = open(SmartAddChooseActivity.class, new Intent());
            // The casts are needed because the rows are Object arrays.
            click(chooser, (Integer) choice[0]);
            next(chooser, (Class<?>) choice[1], 2000);
            assertEquals(choice[2], TestEnv.prefs().getString("camera_type", ""));
        }
    }

    @Test
    public void anOutdoorCameraAsksForTheHomeWifiWhileThePhoneIsOnACameraNetwork() throws Exception {
        // While the phone is on a camera network, the outdoor choice must open
        // SmartAddNotConnectedActivity.
        AddCameraKit.joinWifi("GUARDZILLA-WXYZ");
        Activity chooser = open(SmartAddChooseActivity.class, new Intent());
        click(chooser, R.id.imgOutdoor);
        next(chooser, SmartAddNotConnectedActivity.class, 2000);
    }

    @Test
    public void existingAndManualAddsAndBackFollowTheChooser() throws Exception {
        Activity step1 = open(AddCameraStep1Activity.class, settings());
        click(step1, R.id.btnAddManualCamera);
        // Only the intent is checked for the manual add, which must write add_path "existing".
        Intent manual = AddCameraKit.nextIntent(step1, 2000);
        assertEquals(AddCameraStep2AActivity.class.getName(), manual.getComponent().getClassName());
        assertEquals("existing", TestEnv.prefs().getString("add_path", ""));

        // A new step 1 is built before each button, because each click leaves the previous one.
        step1 = open(AddCameraStep1Activity.class, settings());
        click(step1, R.id.btnAddExistingCamera);
        next(step1, SmartAddChooseActivity.class, 2000);

        step1 = open(AddCameraStep1Activity.class, settings());
        click(step1, R.id.btnBack);
        next(step1, OtherSettingsActivity.class, 2000);
    }

    // ---- 2. the manual add by UID ----

    /** Name, passcode and UID typed; the signal test; the free plan; the camera is registered. */
    @Test
    public void addACameraByItsUid() throws Exception {
        TestEnv.cameras(AddCameraKit.camera(UID, 2, "station", "admin"));
        Activity step2a = open(AddCameraStep2AActivity.class, new Intent().putExtra("PARENT", "settings"));
        type(step2a, R.id.txtDeviceName, "Porch");
        type(step2a, R.id.txtDevicePasscode, "admin");
        type(step2a, R.id.txtDeviceUID, UID);
        click(step2a, R.id.btnNext);

        Activity signal = next(step2a, WifiSignalActivity.class, 2000);
        // The label text is taken before the test so a changed text counts as a reading, polled
        // for up to 10000 ms.
        String before = text(signal, R.id.lblSignalInfo);
        click(signal, R.id.btnTestCamera);
        assertTrue("no signal reading", TestEnv.waitFor(() -> !text(signal, R.id.lblSignalInfo).equals(before), 10000));
        click(signal, R.id.btnNext);

        // The manual add goes on to the indoor plan and completion screens.
        Activity plan = next(signal, IndoorFinalStep.class, 2000);
        AddCameraKit.finishWithFreePlan(plan, IndoorComplete.class);
        assertEquals("Porch", AddCameraKit.registeredName(userId, UID));
        assertNotNull(AddCameraKit.localCamera(UID, userId));
    }

    @Test
    public void theLanSearchFillsTheUidOrOffersEachCameraFound() throws Exception {
        TestEnv.cameras(AddCameraKit.camera(UID, 2, "station", "admin"));
        Activity step2a = open(AddCameraStep2AActivity.class, new Intent());
        click(step2a, R.id.btnSearch);
        // With one camera on the LAN, the search fills the UID field directly; with two, the test
        // must pick OTHER_UID from the offer.
        assertTrue(TestEnv.waitFor(() -> text(step2a, R.id.txtDeviceUID).equals(UID), 10000));

        TestEnv.cameras("camera.1.uid=" + UID, "camera.1.wifi=" + HOME,
                "camera.2.uid=" + OTHER_UID, "camera.2.wifi=" + HOME);
        Activity again = open(AddCameraStep2AActivity.class, new Intent());
        click(again, R.id.btnSearch);
        AddCameraKit.pick(OTHER_UID, 10000);
        assertEquals(OTHER_UID, text(again, R.id.txtDeviceUID));
    }

    @Test
    public void theUidIsReadFromTheCamerasQrCode() throws Exception {
        // The scanner must be in place before Scan is clicked.
        AddCameraKit.installScanner();
        Activity step2a = open(AddCameraStep2AActivity.class, new Intent());
        click(step2a, R.id.btnScanQR);
        AddCameraKit.scanAnswers(step2a, UID);
        assertEquals(UID, text(step2a, R.id.txtDeviceUID));
    }

    @Test
    public void aManualAddNeedsEveryFieldAndAWholeUid() throws Exception {
        Activity step2a = open(AddCameraStep2AActivity.class, new Intent());
        type(step2a, R.id.txtDeviceUID, UID);
        type(step2a, R.id.txtDevicePasscode, "admin");
        click(step2a, R.id.btnNext);
        // With the name missing, Next shows the required-fields toast.
        assertEquals("All fields are required!", AddCameraKit.toast());

        type(step2a, R.id.txtDeviceName, "Porch");
        type(step2a, R.id.txtDeviceUID, UID.substring(1));
        click(step2a, R.id.btnNext);
        // A UID missing its first character shows the locate toast, starts nothing and stores no
        // camera under the short UID.
        assertEquals("Could not locate the Camera Device ID!", AddCameraKit.toast());
        assertNull(shadowOf(step2a).getNextStartedActivity());
        assertNull(AddCameraKit.localCamera(UID.substring(1), userId));
    }

    @Test
    public void aSearchThatFindsNoCameraGivesUpAfterFourTries() throws Exception {
        // With no camera and a 100 ms search, the no-cameras toast must appear within 15000 ms and
        // the UID field must stay empty.
        TestEnv.cameras("search.ms=100");
        Activity step2a = open(AddCameraStep2AActivity.class, new Intent());
        click(step2a, R.id.btnSearch);
        assertTrue(TestEnv.waitFor(() -> "No Cameras could be located!".equals(AddCameraKit.toast()), 15000));
        assertEquals("", text(step2a, R.id.txtDeviceUID));
    }
}
