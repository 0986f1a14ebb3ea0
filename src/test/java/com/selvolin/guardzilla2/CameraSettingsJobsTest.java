/*
 * Exercises each camera settings screen under Robolectric against a simulated camera. In each test
 * a screen is opened and a control clicked, and the change is confirmed on the simulator, in the
 * app's alarm settings or by asking the camera directly. Every test calls connected first: it
 * configures the simulator, signs in an account, stores and connects the camera and fills the
 * shared camera field. Screens are reached directly through open, through the per-camera menu with
 * fromMenu, or as panels swapped into the legacy options list with choose. Camera replies are
 * asynchronous, so results are polled with TestEnv.waitFor, and ask uses a temporary listener to
 * read one reply type.
 */
package com.selvolin.guardzilla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selvolin.guardzilla2.addcamera.indoor.IndoorFinalStep;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.settings.AWSRecordingActivity;
import com.selvolin.guardzilla2.settings.GO360LEDIndicatorActivity;
import com.selvolin.guardzilla2.settings.IPSettingsActivity;
import com.selvolin.guardzilla2.settings.LEDIndicatorActivity;
import com.selvolin.guardzilla2.settings.MotionSensitivityActivity;
import com.selvolin.guardzilla2.settings.NightVisionActivity;
import com.selvolin.guardzilla2.settings.NightVisionGO360Activity;
import com.selvolin.guardzilla2.settings.PictureQualityActivity;
import com.selvolin.guardzilla2.settings.RecordingActivity;
import com.selvolin.guardzilla2.settings.SDCardInstructions;
import com.selvolin.guardzilla2.settings.TimezoneActivity;
import com.selvolin.guardzilla2.settings.WifiPasswordActivity;
import com.selvolin.guardzilla2.settings.WifiSignalActivity;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraSimulator;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs of the camera settings screens: each reads the camera's value and sends the change. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsJobsTest {

    /**
     * UID used for both the simulator's camera 1 and the Device row that connected creates.
     */
    private static final String UID = "GZSIMCAM00000000A001";

    /**
     * Application object taken from TestEnv in setUp, used for alarm settings, intents and the
     * camera session.
     */
    private Guardzilla app;
    /**
     * Set by connected; tests read from it what the simulated camera received.
     */
    private SimulatedCamera camera;

    @Before
    public void setUp() throws Exception {
        // Only the cloud is started here; camera, account and Wi-Fi are set per test by connected.
        TestEnv.startCloud();
        app = TestEnv.app();
    }

    @After
    public void tearDown() {
        TestEnv.stop();
    }

    // ---- motion sensitivity ----

    @Test
    public void motionSensitivity() throws Exception {
        // Type 6 uses the rgoO360MotionSensitivity group, and the camera's starting level shows as
        // index 2.
        connected(6);
        Activity screen = fromMenu("Motion Sensitivity");
        RadioGroup levels = screen.findViewById(R.id.rgoO360MotionSensitivity);
        assertTrue(TestEnv.waitFor(() -> checked(levels) == 2, 10000));
        // The condition is never true, so this is a one-second pause that keeps a late reply from
        // overwriting the click below.
        TestEnv.waitFor(() -> false, 1000);

        // Index 0 reaches the camera as 1.
        click(levels, 0);
        assertTrue(TestEnv.waitFor(() -> camera.getMotionSensitivity() == 1, 10000));

        // The screen is reopened twice; each time it must show index 0, and the camera must still
        // hold 1 afterwards, so opening the screen does not change the level.
        for (int reopen = 0; reopen < 2; reopen++) {
            RadioGroup again = open(MotionSensitivityActivity.class).findViewById(R.id.rgoO360MotionSensitivity);
            TestEnv.waitFor(() -> false, 300);
            assertEquals(0, checked(again));
        }
        assertEquals(1, camera.getMotionSensitivity());
        // The choice is also kept in alarm settings as md_sensitivity, with index 0 saved as 1.
        assertEquals(1, app.getAlarmSettings().getInt("md_sensitivity", 0));
    }

    @Test
    public void motionSensitivityOfTheGz360IsSentAndShownInItsThreeLevels() throws Exception {
        // Type 4 shares the same three-level group; index 0 is sent as 1 and shown as index 0
        // again on reopening.
        connected(4);
        RadioGroup levels = open(MotionSensitivityActivity.class).findViewById(R.id.rgoO360MotionSensitivity);
        TestEnv.waitFor(() -> false, 1000);

        click(levels, 0);
        assertTrue(TestEnv.waitFor(() -> camera.getMotionSensitivity() == 1, 10000));
        RadioGroup again = open(MotionSensitivityActivity.class).findViewById(R.id.rgoO360MotionSensitivity);
        TestEnv.waitFor(() -> false, 1000);
        assertEquals(0, checked(again));
        assertEquals(1, camera.getMotionSensitivity());
    }

    @Test
    public void motionSensitivityOfTheOutdoorCameraUsesPirValues() throws Exception {
        connected(3);
        Activity screen = open(MotionSensitivityActivity.class);
        RadioGroup levels = screen.findViewById(R.id.rgoMotionSensitivity);
        // For type 3 the other group is hidden, and rgoMotionSensitivity carries the levels
        // instead.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.rgoO360MotionSensitivity).getVisibility());
        TestEnv.waitFor(() -> false, 300);

        click(levels, 1);
        // For this type, index 1 reaches the camera as 55, and reopening shows index 1 again.
        assertTrue(TestEnv.waitFor(() -> camera.getMotionSensitivity() == 55, 10000));
        RadioGroup again = open(MotionSensitivityActivity.class).findViewById(R.id.rgoMotionSensitivity);
        assertTrue(TestEnv.waitFor(() -> checked(again) == 1, 10000));
    }

    @Test
    public void petImmunityNarrowsTheMotionArea() throws Exception {
        connected(1);
        Activity screen = open(MotionSensitivityActivity.class);
        Switch pet = screen.findViewById(R.id.btnPetImmunity);
        // For type 1 the pet-immunity switch is visible on this screen.
        assertEquals(View.VISIBLE, pet.getVisibility());

        // the screen's motion-area reply sets the switch; let it land before the click
        TestEnv.waitFor(() -> false, 1000);
        pet.performClick();
        // ask reads the motion-area reply; with pet immunity on, byte 16 must become 10 and byte
        // 28 must be 75.
        assertTrue(TestEnv.waitFor(() -> ask(262264, 262265)[16] == 10, 10000));
        assertEquals(75, ask(262264, 262265)[28]);
        Switch reopened = open(MotionSensitivityActivity.class).findViewById(R.id.btnPetImmunity);
        // The reopened screen reads the area back and shows the switch on.
        assertTrue(TestEnv.waitFor(reopened::isChecked, 10000));
    }

    @Test
    public void legacyMotionPanelShowsPetImmunityWithoutRewritingTheArea() throws Exception {
        connected(2);
        // The current area is read, byte 16 is set to 5 and byte 24 to 40, and the area is written
        // back with request 262266.
        byte[] area = ask(262264, 262265);
        area[16] = 5;
        area[24] = 40;
        app.getCamera().sendIOCtrl(0, 262266, area);
        Activity screen = open(SettingsOptionsActivity.class);
        choose(screen, "Motion Sensitivity");
        Switch pet = screen.findViewById(R.id.btnPetImmunity);
        // The legacy panel shows pet immunity on for this written area.
        assertTrue(TestEnv.waitFor(pet::isChecked, 10000));
        TestEnv.waitFor(() -> false, 500);
        // After a half-second pause, byte 24 is still 40, so opening the panel did not rewrite the
        // area.
        assertEquals(40, ask(262264, 262265)[24]);
    }

    // ---- night vision ----

    @Test
    public void nightVision() throws Exception {
        connected(2);
        Activity screen = fromMenu("Night Vision");
        RadioGroup modes = screen.findViewById(R.id.rgoNightVisionMode);
        // Type 2 uses rgoNightVisionMode and starts at index 0; the half-second pause lets the
        // reply settle before the click.
        assertTrue(TestEnv.waitFor(() -> checked(modes) == 0, 10000));
        TestEnv.waitFor(() -> false, 500);

        click(modes, 1);
        // Byte 1 of the 262148 reply follows the chosen index, here 1, and is set back to 0 by the
        // second click.
        assertTrue(TestEnv.waitFor(() -> ask(262147, 262148)[1] == 1, 10000));
        RadioGroup again = open(NightVisionActivity.class).findViewById(R.id.rgoNightVisionMode);
        assertTrue(TestEnv.waitFor(() -> checked(again) == 1, 10000));

        click(again, 0);
        assertTrue(TestEnv.waitFor(() -> ask(262147, 262148)[1] == 0, 10000));
    }

    @Test
    public void nightVisionOf360CamerasHasLightDimAndOff() throws Exception {
        connected(6);
        // Type 6 uses rgoNightVisionMode2; index 2 reaches the camera as 0 and index 1 as 1.
        RadioGroup modes = open(NightVisionActivity.class).findViewById(R.id.rgoNightVisionMode2);
        assertTrue(TestEnv.waitFor(() -> checked(modes) == 0, 10000));

        click(modes, 2);
        assertTrue(TestEnv.waitFor(() -> camera.getNightVision() == 0, 10000));
        RadioGroup again = open(NightVisionActivity.class).findViewById(R.id.rgoNightVisionMode2);
        assertTrue(TestEnv.waitFor(() -> checked(again) == 2, 10000));
        click(again, 1);
        assertTrue(TestEnv.waitFor(() -> camera.getNightVision() == 1, 10000));
    }

    @Test
    public void nightVisionOfTheGZ180ShowsTheModeItSets() throws Exception {
        connected(5);
        // Type 5 also shows rgoNightVisionMode2, and index 1 is stored as 1 and shown again after
        // reopening.
        RadioGroup modes = open(NightVisionActivity.class).findViewById(R.id.rgoNightVisionMode2);
        assertEquals(View.VISIBLE, modes.getVisibility());

        click(modes, 1);
        assertTrue(TestEnv.waitFor(() -> camera.getNightVision() == 1, 10000));
        RadioGroup again = open(NightVisionActivity.class).findViewById(R.id.rgoNightVisionMode2);
        assertTrue(TestEnv.waitFor(() -> checked(again) == 1, 10000));
    }

    @Test
    public void nightVisionOfTheOutdoorCameraIsOnOrAuto() throws Exception {
        connected(3);
        // For type 3, index 1 reaches the camera as 0, the reverse of type 2, and reopening still
        // shows index 1.
        RadioGroup modes = open(NightVisionActivity.class).findViewById(R.id.rgoNightVisionMode);
        assertTrue(TestEnv.waitFor(() -> checked(modes) == 0, 10000));

        click(modes, 1);
        assertTrue(TestEnv.waitFor(() -> camera.getNightVision() == 0, 10000));
        RadioGroup again = open(NightVisionActivity.class).findViewById(R.id.rgoNightVisionMode);
        assertTrue(TestEnv.waitFor(() -> checked(again) == 1, 10000));
    }

    @Test
    public void go360Lamps() throws Exception {
        connected(6);
        Activity screen = open(NightVisionGO360Activity.class);
        ToggleButton lamp2 = screen.findViewById(R.id.tbLamp2);
        // A 300 ms pause for the screen's first reply, after which lamp 2 is expected off.
        TestEnv.waitFor(() -> false, 300);
        assertFalse(lamp2.isChecked());

        lamp2.performClick();
        // Byte 1 of the 393237 reply becomes 1 when lamp 2 is on; on reopening, lamp 2 is on and
        // lamp 1 stays off.
        assertTrue(TestEnv.waitFor(() -> ask(393236, 393237)[1] == 1, 10000));
        Activity again = open(NightVisionGO360Activity.class);
        assertTrue(TestEnv.waitFor(() -> again.<ToggleButton>findViewById(R.id.tbLamp2).isChecked(), 10000));
        assertFalse(again.<ToggleButton>findViewById(R.id.tbLamp1).isChecked());
    }

    // ---- picture quality ----

    @Test
    public void pictureQuality() throws Exception {
        connected(2);
        Activity screen = fromMenu("Picture Quality");
        RadioGroup levels = screen.findViewById(R.id.rgoPictureQuality);
        // Quality buttons run in reverse: the checked index is 5 minus the camera's quality, so
        // quality 5 is index 0 and index 4 sends 1.
        int shown = 5 - camera.getQuality();
        assertTrue(TestEnv.waitFor(() -> checked(levels) == shown, 10000));

        click(levels, 0);
        assertTrue(TestEnv.waitFor(() -> camera.getQuality() == 5, 10000));
        RadioGroup again = open(PictureQualityActivity.class).findViewById(R.id.rgoPictureQuality);
        assertTrue(TestEnv.waitFor(() -> checked(again) == 0, 10000));
        click(again, 4);
        assertTrue(TestEnv.waitFor(() -> camera.getQuality() == 1, 10000));
    }

    // ---- SD-card recording ----

    @Test
    public void sdCardRecording() throws Exception {
        // The extra lines give the simulated card 8000 MB in total and 6000 MB free.
        connected(2, "camera.1.sdcard=8000", "camera.1.sdcard.free=6000");
        Activity screen = fromMenu("Recording");
        RadioGroup modes = screen.findViewById(R.id.rgoRecordingMode);
        TextView size = screen.findViewById(R.id.lblSDCardSize);
        // Both the size label and an enabled third mode are needed before the card reply counts as
        // applied.
        assertTrue(TestEnv.waitFor(() -> "8000 MB".contentEquals(size.getText()) && modes.getChildAt(2).isEnabled(), 10000));
        assertEquals("6000 MB", screen.<TextView>findViewById(R.id.lblSDCardFree).getText().toString());

        // Mode index 2 and duration index 2 are picked; the camera's record mode must become 2.
        click(modes, 2);
        click(screen.findViewById(R.id.rgoRecordingDuration), 2);
        assertTrue(TestEnv.waitFor(() -> camera.getRecordMode() == 2, 10000));
        // Duration index 2 reads back as 120, a little-endian int at offset 8 of the 791 reply,
        // and is also saved as rec_duration.
        assertEquals(120, Packet.byteArrayToInt_Little(ask(790, 791), 8));
        assertEquals(120, app.getAlarmSettings().getInt("rec_duration", 0));
        // No failure toast may appear for the mode change.
        assertFalse(ShadowToast.showedToast("Setting the Record Mode failed!"));

        Activity again = open(RecordingActivity.class);
        assertTrue(TestEnv.waitFor(() -> checked(again.findViewById(R.id.rgoRecordingMode)) == 2, 10000));
        assertEquals(2, checked(again.findViewById(R.id.rgoRecordingDuration)));
    }

    @Test
    public void formattingTheSdCardIsConfirmedFirst() throws Exception {
        connected(2, "camera.1.sdcard=8000", "camera.1.sdcard.free=6000");
        Activity screen = open(RecordingActivity.class);
        View format = screen.findViewById(R.id.btnRecordingFormat);
        // Format is enabled only once the card has been reported.
        assertTrue(TestEnv.waitFor(format::isEnabled, 10000));

        format.performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the confirmation leaves the free space at 6000 after a 300 ms pause.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestEnv.waitFor(() -> false, 300);
        assertEquals(6000, camera.getSdCardFree());

        format.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestEnv.waitFor(() -> ShadowToast.showedToast("The SD Card has been formatted!"), 10000));
        // Confirming shows the formatted toast, and free space returns to the full 8000.
        assertEquals(8000, camera.getSdCardFree());
    }

    @Test
    public void recordingWithoutAnSdCardOffersNothing() throws Exception {
        // Without sdcard lines the camera reports no card, so the size shows not_available and
        // format and mode 0 are disabled.
        connected(2);
        Activity screen = open(RecordingActivity.class);
        TextView size = screen.findViewById(R.id.lblSDCardSize);
        String none = screen.getString(R.string.not_available);
        assertTrue(TestEnv.waitFor(() -> none.contentEquals(size.getText()), 10000));
        assertFalse(screen.findViewById(R.id.btnRecordingFormat).isEnabled());
        assertFalse(((RadioGroup) screen.findViewById(R.id.rgoRecordingMode)).getChildAt(0).isEnabled());

        screen.findViewById(R.id.btnInstructions).performClick();
        // The instructions button starts SDCardInstructions, whose Back returns to
        // RecordingActivity.
        Activity instructions = TestEnv.launch(TestEnv.nextStarted(screen, 1000));
        assertTrue(instructions instanceof SDCardInstructions);
        instructions.findViewById(R.id.btnBack).performClick();
        assertEquals(RecordingActivity.class.getName(), TestEnv.nextStarted(instructions, 1000).getComponent().getClassName());
    }

    // ---- timezone ----

    @Test
    public void cameraTimezone() throws Exception {
        connected(2);
        Activity screen = fromMenu("Set Timezone");
        Spinner zones = screen.findViewById(R.id.spnTimezone);
        // Pacific Standard Time with DST off reaches the camera as offset -8, and the reopened
        // spinner shows the same zone.
        zones.setSelection(indexOf(zones, "Pacific Standard Time"));
        screen.<Switch>findViewById(R.id.btnDST).setChecked(false);
        screen.findViewById(R.id.btnSaveTZ).performClick();

        assertTrue(TestEnv.waitFor(() -> camera.getTimezoneOffset() == -8, 10000));
        assertTrue(ShadowToast.showedToast("Timezone information updated."));
        Spinner again = open(TimezoneActivity.class).findViewById(R.id.spnTimezone);
        assertEquals("Pacific Standard Time", again.getSelectedItem().toString());
    }

    @Test
    public void timezoneOfTheGZ180IsSentOneHourHigher() throws Exception {
        connected(5);
        Activity screen = open(TimezoneActivity.class);
        Spinner zones = screen.findViewById(R.id.spnTimezone);
        // With DST checked, Eastern Standard Time must arrive at a type-5 camera as -4.
        zones.setSelection(indexOf(zones, "Eastern Standard Time"));
        screen.<Switch>findViewById(R.id.btnDST).setChecked(true);
        screen.findViewById(R.id.btnSaveTZ).performClick();

        assertTrue(TestEnv.waitFor(() -> camera.getTimezoneOffset() == -4, 10000));
    }

    // ---- the camera's Wi-Fi ----

    @Test
    public void changeTheCamerasWifi() throws Exception {
        // The network.2 lines describe a second network named Garage, with its password and
        // encryption 6.
        connected(2, "network.2.ssid=Garage", "network.2.password=garage123", "network.2.enc=6");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The scan holds the camera's own network and Garage; both are listed, with Garage at
        // position 0.
        shadowOf(wifi).setScanResults(scan("GUARDZILLA-A001", "Garage"));
        Activity list = TestEnv.launch(new Intent(app, com.selvolin.guardzilla2.settings.WifiListActivity.class));
        ListView networks = list.findViewById(R.id.lvWifiList);
        assertTrue(TestEnv.waitFor(() -> networks.getCount() == 2, 10000));
        assertEquals("Garage", ((com.selvolin.guardzilla2.settings.WifiNetwork) networks.getItemAtPosition(0)).SSID);

        // Tapping row 0 with a null view starts the password screen, whose intent must carry ENC
        // 6.
        networks.performItemClick(null, 0, 0);
        Intent next = TestEnv.nextStarted(list, 1000);
        assertEquals(6, next.getIntExtra("ENC", 0));
        Activity password = TestEnv.launch(next);
        password.<EditText>findViewById(R.id.txtWifiPassword).setText("garage123");
        password.findViewById(R.id.btnWifiPasswordSave).performClick();

        // The camera must move to Garage once the password is saved.
        assertTrue(TestEnv.waitFor(() -> "Garage".equals(camera.getNetwork()), 10000));
        // The main looper is advanced 30 seconds so delayed work after the change runs, after
        // which MainActivity must have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(MainActivity.class.getName(), TestEnv.nextStarted(password, 1000).getComponent().getClassName());
    }

    @Test
    public void hiddenNetworkByNameAndEncryption() throws Exception {
        connected(2, "network.2.ssid=Attic", "network.2.password=attic1234", "network.2.enc=4");
        // SSID Non Broadcast makes the name field visible so a hidden network can be typed.
        Intent intent = new Intent(app, WifiPasswordActivity.class)
                .putExtra("SSID", "Non Broadcast").putExtra("TYPE", "WPA2-AES").putExtra("ENC", 6);
        Activity screen = TestEnv.launch(intent);
        EditText name = screen.findViewById(R.id.txtWifiSSID);
        assertEquals(View.VISIBLE, name.getVisibility());
        name.setText("Attic");
        // Focusing the encryption field opens a popup menu; item 2 sets WPA-AES, replacing the
        // WPA2-AES from the intent.
        screen.findViewById(R.id.txtWifiEncryption).requestFocus();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
        assertEquals("WPA-AES", screen.<EditText>findViewById(R.id.txtWifiEncryption).getText().toString());

        // Saving with no password is refused with a toast; after the password is filled in, the
        // camera moves to Attic.
        screen.findViewById(R.id.btnWifiPasswordSave).performClick();
        assertTrue(ShadowToast.showedToast("WiFi Password is required!"));
        screen.<EditText>findViewById(R.id.txtWifiPassword).setText("attic1234");
        screen.findViewById(R.id.btnWifiPasswordSave).performClick();
        assertTrue(TestEnv.waitFor(() -> "Attic".equals(camera.getNetwork()), 10000));
    }

    // ---- Wi-Fi signal ----

    @Test
    public void wifiSignalTest() throws Exception {
        // A signal of 85 is reported as good; the test is run from the Signal Strength menu row.
        connected(2, "camera.1.signal=85");
        Activity screen = fromMenu("Signal Strength");
        TextView info = screen.findViewById(R.id.lblSignalInfo);
        screen.findViewById(R.id.btnTestCamera).performClick();

        String good = screen.getString(R.string.wifi_strength_good);
        assertTrue(TestEnv.waitFor(() -> good.contentEquals(info.getText()), 10000));
        screen.findViewById(R.id.btnBack).performClick();
        // Reached from settings, Back returns to OtherSettingsActivity.
        assertEquals(OtherSettingsActivity.class.getName(), TestEnv.nextStarted(screen, 1000).getComponent().getClassName());
    }

    @Test
    public void wifiSignalBelowFiftyIsPoor() throws Exception {
        // A signal of 30 is reported as poor.
        connected(2, "camera.1.signal=30");
        Activity screen = TestEnv.launch(new Intent(app, WifiSignalActivity.class).putExtra("source", "settings"));
        TextView info = screen.findViewById(R.id.lblSignalInfo);
        screen.findViewById(R.id.btnTestCamera).performClick();

        String poor = screen.getString(R.string.wifi_strength_poor);
        assertTrue(TestEnv.waitFor(() -> poor.contentEquals(info.getText()), 10000));
    }

    @Test
    public void wifiSignalFromTheAddFlowGoesOnWithNext() throws Exception {
        // A signal of 60 is reported as ok; the source extra indoor puts the screen in the
        // add-camera flow.
        connected(2, "camera.1.signal=60");
        Activity screen = TestEnv.launch(new Intent(app, WifiSignalActivity.class).putExtra("source", "indoor"));
        TextView info = screen.findViewById(R.id.lblSignalInfo);
        screen.findViewById(R.id.btnTestCamera).performClick();
        String ok = screen.getString(R.string.wifi_strength_ok);
        assertTrue(TestEnv.waitFor(() -> ok.contentEquals(info.getText()), 10000));

        // In the add flow, Back starts nothing; only Next moves on to IndoorFinalStep.
        screen.onBackPressed();
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.btnNext).performClick();
        assertEquals(IndoorFinalStep.class.getName(), TestEnv.nextStarted(screen, 1000).getComponent().getClassName());
    }

    // ---- LED ----

    @Test
    public void ledIndicatorOffAtTheNextArm() throws Exception {
        connected(2);
        Activity screen = fromMenu("LED Indicator");
        Switch led = screen.findViewById(R.id.btnLEDSwitch);
        // The LED switch starts on; turning it off is saved as led_enable 0 at once, with no wait.
        assertTrue(led.isChecked());
        led.performClick();
        assertEquals(0, app.getAlarmSettings().getInt("led_enable", 1));

        // Arming sends the LED setting, and the camera's led bytes 0 and 2 become 0; the reopened
        // screen shows the switch off.
        app.sendArmDisarmCommand(true, false, false);
        assertTrue(TestEnv.waitFor(() -> camera.getLed()[0] == 0 && camera.getLed()[2] == 0, 10000));
        assertFalse(open(LEDIndicatorActivity.class).<Switch>findViewById(R.id.btnLEDSwitch).isChecked());
    }

    @Test
    public void go360LedColours() throws Exception {
        connected(6);
        Activity screen = open(GO360LEDIndicatorActivity.class);
        ToggleButton green = screen.findViewById(R.id.tbGreen);
        // Green is on at first; turning it off clears led byte 1 and leaves byte 0 at 1.
        assertTrue(TestEnv.waitFor(green::isChecked, 10000));

        green.performClick();
        assertTrue(TestEnv.waitFor(() -> camera.getLed()[1] == 0, 10000));
        assertEquals(1, camera.getLed()[0]);
        Activity again = open(GO360LEDIndicatorActivity.class);
        // Reopened, the screen shows red on and green off.
        assertTrue(TestEnv.waitFor(() -> again.<ToggleButton>findViewById(R.id.tbRed).isChecked(), 10000));
        assertFalse(again.<ToggleButton>findViewById(R.id.tbGreen).isChecked());
    }

    // ---- IP settings ----

    @Test
    public void ipSettings() throws Exception {
        connected(2, "camera.1.ip=192.168.1.120");
        Activity screen = open(IPSettingsActivity.class);
        Switch dhcp = screen.findViewById(R.id.btnDHCP);
        EditText address = screen.findViewById(R.id.txtNetworkAddress);
        assertTrue(TestEnv.waitFor(dhcp::isChecked, 10000));
        // trim allows for padding the screen may add around the address.
        assertEquals("192.168.1.120", address.getText().toString().trim());
        assertFalse(address.isEnabled());

        // Turning DHCP off opens the fields; the address and secondary DNS are changed and saved.
        dhcp.performClick();
        address.setText("192.168.1.50");
        screen.<EditText>findViewById(R.id.txtSecondaryDNS).setText("9.9.9.9");
        screen.findViewById(R.id.btnSaveSettings).performClick();
        assertTrue(TestEnv.waitFor(() -> ShadowToast.showedToast("Saved Network Settings!"), 10000));
        assertFalse(ShadowToast.showedToast("Network Settings could not be saved!"));
        // The save toast and the camera's new IP must both appear, with no failure toast.
        assertEquals("192.168.1.50", camera.getIp());

        Activity again = open(IPSettingsActivity.class);
        // Reopened, the screen shows the static address with DHCP off and keeps the secondary DNS.
        assertTrue(TestEnv.waitFor(() -> again.<EditText>findViewById(R.id.txtNetworkAddress).getText().toString().trim().equals("192.168.1.50"), 10000));
        assertFalse(again.<Switch>findViewById(R.id.btnDHCP).isChecked());
        assertEquals("9.9.9.9", again.<EditText>findViewById(R.id.txtSecondaryDNS).getText().toString().trim());
    }

    @Test
    public void ipSettingsAreCheckedBeforeSending() throws Exception {
        connected(2);
        Activity screen = open(IPSettingsActivity.class);
        Switch dhcp = screen.findViewById(R.id.btnDHCP);
        assertTrue(TestEnv.waitFor(dhcp::isChecked, 10000));
        dhcp.performClick();
        EditText address = screen.findViewById(R.id.txtNetworkAddress);
        String before = camera.getIp();

        // An empty address fails the required-fields check.
        address.setText("");
        screen.findViewById(R.id.btnSaveSettings).performClick();
        assertEquals("Network Address, Subnet Mask, Gateway and Primary DNS are required!", ShadowToast.getTextOfLatestToast());
        // 300 is out of range for an octet, so the address is refused.
        address.setText("192.168.1.300");
        screen.findViewById(R.id.btnSaveSettings).performClick();
        assertEquals("Network Address is not valid!", ShadowToast.getTextOfLatestToast());
        // With a valid address, a gateway of plain text is refused; address errors are reported
        // before gateway errors.
        screen.<EditText>findViewById(R.id.txtGatewayAddress).setText("gateway");
        address.setText("192.168.1.30");
        screen.findViewById(R.id.btnSaveSettings).performClick();
        assertEquals("Gateway Address is not valid!", ShadowToast.getTextOfLatestToast());
        TestEnv.waitFor(() -> false, 300);
        // After a 300 ms pause the camera's IP is unchanged, so none of the refused saves was
        // sent.
        assertEquals(before, camera.getIp());
    }

    // ---- cloud recording ----

    @Test
    public void cloudRecording() throws Exception {
        connected(2);
        Activity screen = open(AWSRecordingActivity.class);
        RadioGroup modes = screen.findViewById(R.id.rgoCloudMode);
        // Cloud mode starts at index 1; index 2 sets byte 0 of the 262283 reply to 1.
        assertTrue(TestEnv.waitFor(() -> checked(modes) == 1, 10000));

        click(modes, 2);
        assertTrue(TestEnv.waitFor(() -> ask(262282, 262283)[0] == 1, 10000));
        // Duration index 3 is saved as rec_duration 240.
        click(screen.findViewById(R.id.rgoRecordingDuration), 3);
        assertEquals(240, app.getAlarmSettings().getInt("rec_duration", 0));

        Activity again = open(AWSRecordingActivity.class);
        assertTrue(TestEnv.waitFor(() -> checked(again.findViewById(R.id.rgoCloudMode)) == 2, 10000));
        assertEquals(3, checked(again.findViewById(R.id.rgoRecordingDuration)));
        // Index 0 sets the same byte to -1.
        click(again.findViewById(R.id.rgoCloudMode), 0);
        assertTrue(TestEnv.waitFor(() -> ask(262282, 262283)[0] == -1, 10000));
    }

    // ---- legacy settings ----

    @Test
    public void legacySettingsOpenTheSameScreens() throws Exception {
        connected(2);
        Activity settings = open(SettingsActivity.class);
        // The siren section is opened; the switch and duration index 3 save siren true and
        // siren_duration 60.
        settings.findViewById(R.id.btnSiren).performClick();
        settings.<Switch>findViewById(R.id.swSettingsSiren).performClick();
        click(settings.findViewById(R.id.rgoSirenDuration), 3);
        assertTrue(app.getAlarmSettings().getBoolean("siren", false));
        assertEquals(60, app.getAlarmSettings().getInt("siren_duration", 0));

        // The other-settings section is shown, and its Network Settings row starts
        // IPSettingsActivity.
        settings.findViewById(R.id.btnOtherSettings).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.vwOtherSettings).getVisibility());
        ListView options = settings.findViewById(R.id.lstSettingsOptions);
        options.performItemClick(null, rowOf(options, "Network Settings"), 0);
        assertEquals(IPSettingsActivity.class.getName(), TestEnv.nextStarted(settings, 1000).getComponent().getClassName());

        // With SET_PASS true, SettingsActivity starts SettingsOptionsActivity, whose screen holds
        // the passcode save button.
        Activity withPass = TestEnv.launch(new Intent(app, SettingsActivity.class).putExtra("SET_PASS", true));
        Activity passOptions = TestEnv.launch(TestEnv.nextStarted(withPass, 1000));
        assertTrue(passOptions instanceof SettingsOptionsActivity);
        assertNotNull(passOptions.findViewById(R.id.btnSavePasscode));

        Activity list = open(SettingsOptionsActivity.class);
        // Back from the options list returns to SettingsActivity.
        list.findViewById(R.id.btnBackOptions).performClick();
        assertEquals(SettingsActivity.class.getName(), TestEnv.nextStarted(list, 1000).getComponent().getClassName());
    }

    @Test
    public void legacyCameraPanels() throws Exception {
        connected(2);
        Activity screen = open(SettingsOptionsActivity.class);
        choose(screen, "Picture Quality");
        RadioGroup quality = screen.findViewById(R.id.rgoPictureQuality);
        // The same reverse mapping as the full screen: index 1 sends quality 4.
        int shown = 5 - camera.getQuality();
        assertTrue(TestEnv.waitFor(() -> checked(quality) == shown, 10000));
        click(quality, 1);
        assertTrue(TestEnv.waitFor(() -> camera.getQuality() == 4, 10000));

        // btnCloseOption closes the current panel before the next row is chosen.
        screen.findViewById(R.id.btnCloseOption).performClick();
        choose(screen, "Night Vision");
        RadioGroup night = screen.findViewById(R.id.rgoNightVisionMode);
        assertTrue(TestEnv.waitFor(() -> checked(night) == 0, 10000));
        click(night, 1);
        assertTrue(TestEnv.waitFor(() -> ask(262147, 262148)[1] == 1, 10000));

        screen.findViewById(R.id.btnCloseOption).performClick();
        choose(screen, "Motion Sensitivity");
        // Motion index 2 is saved as md_sensitivity 3, one more than the index.
        click(screen.findViewById(R.id.rgoMotionSensitivity), 2);
        assertEquals(3, app.getAlarmSettings().getInt("md_sensitivity", 0));
        // the panel's motion-area reply sets the switch; let it land before the click
        TestEnv.waitFor(() -> false, 1500);
        screen.<Switch>findViewById(R.id.btnPetImmunity).performClick();
        // Turning pet immunity on sets byte 16 of the motion area to 10.
        assertTrue(TestEnv.waitFor(() -> ask(262264, 262265)[16] == 10, 10000));
    }

    @Test
    public void legacyLedAndTimezonePanels() throws Exception {
        connected(2);
        Activity screen = open(SettingsOptionsActivity.class);
        choose(screen, "LED Indicator");
        Switch led = screen.findViewById(R.id.btnLEDSwitch);
        // Turning the LED off is saved as led_enable 0 at once.
        led.performClick();
        assertEquals(0, app.getAlarmSettings().getInt("led_enable", 1));

        screen.findViewById(R.id.btnCloseOption).performClick();
        choose(screen, "Set Timezone");
        Spinner zones = screen.findViewById(R.id.spnTimezone);
        // Mountain Standard Time with DST off reaches the camera as -7.
        zones.setSelection(indexOf(zones, "Mountain Standard Time"));
        screen.<Switch>findViewById(R.id.btnDST).setChecked(false);
        screen.findViewById(R.id.btnSaveTZ).performClick();
        assertTrue(TestEnv.waitFor(() -> camera.getTimezoneOffset() == -7, 10000));
    }

    @Test
    public void legacyPasscodePanelChangesTheCameraPassword() throws Exception {
        connected(2);
        Activity screen = open(SettingsOptionsActivity.class);
        choose(screen, "Change Passcode");
        // Saving with both fields empty is refused before anything is sent.
        screen.findViewById(R.id.btnSavePasscode).performClick();
        assertEquals("New and Confirm are required!", ShadowToast.getTextOfLatestToast());

        screen.<EditText>findViewById(R.id.txtNewPasscode).setText("porch42");
        screen.<EditText>findViewById(R.id.txtConfirmPasscode).setText("porch42");
        screen.findViewById(R.id.btnSavePasscode).performClick();
        // The new passcode must reach the camera and the stored Device, where it is kept
        // encrypted.
        assertTrue(TestEnv.waitFor(() -> ShadowToast.showedToast("Password updated!"), 10000));
        assertEquals("porch42", camera.getPassword());
        Device stored = stored();
        assertEquals("porch42", RestHandler.decryptPostData(stored.getPassword()));

        // Reconnecting with the stored Device, now holding porch42, must bring channel 0 up.
        app.connectCamera(stored);
        assertTrue(TestEnv.waitFor(() -> app.getCamera().isChannelConnected(0), 10000));
    }

    // ---- helpers ----

    /** A signed-in account with one camera of this type on the phone's Wi-Fi, connected as the main screen leaves it. */
    private void connected(int type, String... settings) throws Exception {
        // The config starts with the UID, the type, the home network and its password, and
        // join.ms=200; the extra lines follow, so tests can add card, signal, IP or network
        // entries.
        List<String> lines = new ArrayList<>();
        lines.add("camera.1.uid=" + UID);
        lines.add("camera.1.type=" + type);
        lines.add("camera.1.wifi=HomeNet");
        lines.add("camera.1.wifi.password=homepass1");
        lines.add("join.ms=200");
        for (String line : settings) {
            lines.add(line);
        }
        TestEnv.cameras(lines.toArray(new String[0]));
        // The phone is put on the same HomeNet that the camera is set to join.
        TestEnv.onWifi("HomeNet");
        int user = TestEnv.createAccount("pat@mail.example", "secret1", "5555550100");
        TestEnv.remember("pat@mail.example", "secret1", user);
        DeviceDataSource source = new DeviceDataSource(app);
        source.open();
        // The Device row is written directly through DeviceDataSource with the name Porch and
        // admin encrypted as its password, opening the source before and closing it after.
        Device device = source.createDevice(UID, "Porch", TestEnv.encrypt("admin"), type, user, 0, "", "");
        source.close();
        app.getAlarmSettings().edit();
        // LAST_UID is saved as the current camera's UID.
        app.getAlarmSettings().putString("LAST_UID", UID);
        app.getAlarmSettings().commit();
        app.connectCamera(device);
        // The wait is for channel 0, then 300 ms more so the replies to the connection settle
        // before camera is set.
        assertTrue(TestEnv.waitFor(() -> app.getCamera().isChannelConnected(0), 10000));
        TestEnv.waitFor(() -> false, 300);
        camera = CameraSimulator.get(UID);
    }

    private Device stored() {
        DeviceDataSource source = new DeviceDataSource(app);
        source.open();
        // Looks the Device up by UID and the UserID saved in prefs, using 0 if none is saved.
        Device device = source.getDeviceByUID(UID, TestEnv.prefs().getInt("UserID", 0));
        source.close();
        return device;
    }

    private static Activity open(Class<? extends Activity> screen) {
        // Builds the screen through its full start-up sequence and returns it.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Opens the per-camera settings menu and taps the row with this label. */
    private Activity fromMenu(String label) throws Exception {
        // OtherSettingsActivity is opened, the labelled row tapped, and the started intent
        // launched; the new screen is returned.
        Activity menu = open(OtherSettingsActivity.class);
        ListView options = menu.findViewById(R.id.lstSettingsOptions);
        options.performItemClick(null, rowOf(options, label), 0);
        return TestEnv.launch(TestEnv.nextStarted(menu, 1000));
    }

    /** Taps a row of the legacy options list, which swaps its panel in place. */
    private static void choose(Activity screen, String label) {
        // Tapping a row here swaps the panel in place, so the test then reads the panel's views
        // from the same screen.
        ListView options = screen.findViewById(R.id.lstSettingsOptions);
        options.performItemClick(null, rowOf(options, label), 0);
    }

    private static int rowOf(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is a map whose option key holds the label; an absent label fails the test.
            if (label.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("option"))) {
                return i;
            }
        }
        throw new AssertionError("No row " + label);
    }

    private static int indexOf(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Matches the label against each item's toString; an absent label fails the test.
            if (label.equals(spinner.getItemAtPosition(i).toString())) {
                return i;
            }
        }
        throw new AssertionError("No entry " + label);
    }

    private static void click(RadioGroup group, int index) {
        // The click is followed by an idle so that listener work posted by it runs before results
        // are read.
        group.getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int checked(RadioGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // Returns the index of the first checked child, or -1 if none; every child is cast to
            // RadioButton.
            if (((RadioButton) group.getChildAt(i)).isChecked()) {
                return i;
            }
        }
        return -1;
    }

    private static List<ScanResult> scan(String... names) {
        List<ScanResult> results = new ArrayList<>();
        for (String name : names) {
            ScanResult result = new ScanResult();
            result.SSID = name;
            // Each scan result gets a WPA2-PSK capability string and a 2437 MHz frequency.
            result.capabilities = "[WPA2-PSK-CCMP][ESS]";
            result.frequency = 2437;
            results.add(result);
        }
        return results;
    }

    /** Asks the camera through the app's session and returns its reply. */
    private byte[] ask(int request, int replyType) {
        // A one-element array lets the anonymous listener hand the reply back to this method.
        byte[][] reply = new byte[1][];
        IRegisterIOTCListener listener = new IRegisterIOTCListener() {
            @Override
            public void receiveIOCtrlData(Camera c, int channel, int type, byte[] data) {
                // Only the wanted reply type is kept; if several arrive before the poll sees one,
                // the last one is returned.
                if (type == replyType) {
                    reply[0] = data;
                }
            }

            @Override
            public void receiveFrameData(Camera c, int channel, Bitmap bmp) {
            }

            @Override
            public void receiveFrameInfo(Camera c, int channel, long bitRate, int frameRate, int onlineNm,
                                         int frameCount, int incompleteFrameCount, int receivedFrameRate) {
            }

            @Override
            public void receiveSessionInfo(Camera c, int resultCode) {
            }

            @Override
            public void receiveChannelInfo(Camera c, int channel, int resultCode) {
            }
        };
        app.getCamera().registerIOTCListener(listener);
        // The request goes on channel 0 with an 8-byte payload of zeros.
        app.getCamera().sendIOCtrl(0, request, new byte[8]);
        // Fails if no reply comes within ten seconds; the listener is removed once the reply is
        // in.
        assertTrue(TestEnv.waitFor(() -> reply[0] != null, 10000));
        app.getCamera().unregisterIOTCListener(listener);
        return reply[0];
    }
}
