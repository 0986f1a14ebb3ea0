/*
 * Drives the camera's own settings screens under Robolectric against a simulated camera and a
 * local cloud started by TestEnv. It checks that choices made on each screen reach the camera, the
 * stored Device row or the cloud. Every test starts from the fresh account that setUp creates and
 * remembers. Most tests then call connectCamera, which describes the camera to the simulator,
 * stores it for that account and connects the app before any screen is built. Screens come from
 * Robolectric.buildActivity and their views are clicked directly; because camera and cloud replies
 * arrive asynchronously, results are polled with TestEnv.waitFor.
 */
package com.selvolin.guardzilla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.settings.AudioMotionDetectionActivity;
import com.selvolin.guardzilla2.settings.CallButtonActivity;
import com.selvolin.guardzilla2.settings.CallButtonContactActivity;
import com.selvolin.guardzilla2.settings.CameraDetailsActivity;
import com.selvolin.guardzilla2.settings.ChangeCameraPasswordActivity;
import com.selvolin.guardzilla2.utilities.MyCamera;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings of the camera itself: audio and motion detection, call-button contacts, details and
 * firmware, and its password.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraMenuJobsTest {

    /**
     * Credentials of the account made in setUp; the address is also expected as the first
     * call-button contact when no contacts have been saved.
     */
    private static final String EMAIL = "pat@mail.example";
    private static final String PASS = "secret1";
    /**
     * One UID serves both the simulator configuration and the stored Device, so the app's
     * connection and the simulator's record meet on it.
     */
    private static final String UID = "GZCAM00000000000ABCD";

    /**
     * Account id returned by TestEnv.createAccount; stored cameras, REST contact calls and Device
     * lookups are all keyed by it.
     */
    private int userId;

    @Before
    public void setUp() throws Exception {
        // The cloud is started first, then the account is created in it and remembered as the
        // signed-in user, so screens open already signed in.
        TestEnv.startCloud();
        userId = TestEnv.createAccount(EMAIL, PASS, "5555550100");
        TestEnv.remember(EMAIL, PASS, userId);
    }

    @After
    public void tearDown() {
        // The app's camera session is closed before the environment is stopped.
        TestEnv.app().disconnectCamera();
        TestEnv.stop();
    }

    // ---- audio and motion detection ----

    @Test
    public void audioAndMotionDetection() throws Exception {
        // A type-4 camera in station mode, the kind this test expects to show both sound and
        // motion controls.
        SimulatedCamera camera = connectCamera(4, "station");
        // Left at the lowest motion level on an earlier visit; the camera is at its highest.
        TestEnv.app().getAlarmSettings().edit();
        TestEnv.app().getAlarmSettings().putInt("md_sensitivity", 1);
        TestEnv.app().getAlarmSettings().commit();

        AudioMotionDetectionActivity screen = Robolectric.buildActivity(AudioMotionDetectionActivity.class).setup().get();
        RadioButton highest = screen.findViewById(R.id.btnMotionSensitivity5);
        // Level 5 can only come from the camera's reply, because the stored value is 1; the wait
        // covers the reply's round trip.
        assertTrue(TestEnv.waitFor(highest::isChecked, 10000));

        // Sound detection is turned on, then audio level 2 and motion level 3 are picked; the
        // stored Device is read right after, with no wait, so these clicks must save
        // synchronously.
        screen.findViewById(R.id.swSDetection).performClick();
        screen.findViewById(R.id.btnAudioSensitivity2).performClick();
        screen.findViewById(R.id.btnMotionSensitivity3).performClick();

        Device device = TestEnv.storedCamera(UID, userId);
        assertEquals(1, device.getSoundDetectionEnable());
        assertEquals(2, device.getSoundSensitivity());
        assertEquals(3, device.getMotionSensitivity());
        // Motion level 3 on the screen arrives at the camera as 79, so the screen's levels and the
        // camera's values are on different scales.
        assertTrue(TestEnv.waitFor(() -> camera.getMotionSensitivity() == 79, 10000));
        // Byte 1 of the alarm-argument reply carries the sound level, here 2.
        assertEquals(2, alarmArguments()[1]);
        // Sound detection turned off sends no sound level; turned on again, the level returns.
        screen.findViewById(R.id.swSDetection).performClick();
        // Turning sound detection off must zero byte 1; the wait covers the asynchronous send. The
        // next click turns detection back on before arming.
        assertTrue(TestEnv.waitFor(() -> alarmArguments()[1] == 0, 10000));
        screen.findViewById(R.id.swSDetection).performClick();

        // Arming sends the stored sound sensitivity again.
        TestEnv.app().sendArmDisarmCommand(true, false, false);
        // After arming, the sound level is 2 again and motion is still 79, so arming resends the
        // stored values rather than defaults.
        assertTrue(TestEnv.waitFor(camera::isArmed, 10000));
        assertEquals(2, alarmArguments()[1]);
        assertEquals(79, camera.getMotionSensitivity());
    }

    @Test
    public void audioSensitivityReopensAsSetAfterDisarming() throws Exception {
        SimulatedCamera camera = connectCamera(4, "station");
        AudioMotionDetectionActivity screen = Robolectric.buildActivity(AudioMotionDetectionActivity.class).setup().get();
        // The condition is never true, so this is a plain one-second pause that lets the screen's
        // first camera reply land before the clicks.
        TestEnv.waitFor(() -> false, 1000);
        screen.findViewById(R.id.swSDetection).performClick();
        screen.findViewById(R.id.btnAudioSensitivity2).performClick();
        // Back closes the screen once audio level 2 has been saved.
        screen.findViewById(R.id.btnBack).performClick();

        // Disarmed, the camera reports no sound sensitivity: the screen shows the stored level.
        TestEnv.app().sendArmDisarmCommand(true, false, false);
        assertTrue(TestEnv.waitFor(camera::isArmed, 10000));
        TestEnv.app().sendArmDisarmCommand(false, false, false);
        // The wait needs both the disarm and a zeroed sound byte, so the reopened screen cannot
        // pick up 2 from the camera.
        assertTrue(TestEnv.waitFor(() -> !camera.isArmed() && alarmArguments()[1] == 0, 10000));
        screen = Robolectric.buildActivity(AudioMotionDetectionActivity.class).setup().get();
        RadioButton level2 = screen.findViewById(R.id.btnAudioSensitivity2);
        // With the camera reporting 0, a checked level 2 can only come from the stored Device
        // value.
        assertTrue(TestEnv.waitFor(level2::isChecked, 10000));
    }

    // ---- call-button contacts ----

    @Test
    public void callButtonContacts() throws Exception {
        connectCamera(4, "station");
        // The cloud must know this camera for the user before the contact list is opened;
        // getCameraDevice is polled until it reports Success.
        assertTrue(TestEnv.waitFor(() -> RestHandler.getCameraDevice(userId, UID).optBoolean("Success"), 10000));

        // Nothing saved yet: the account's own address is the contact.
        CallButtonActivity list = openContacts(EMAIL);

        list.findViewById(R.id.btnAddContact).performClick();
        // nextStarted returns the intent the list screen started; index 1 is the slot after the
        // account's own address at 0.
        Intent add = TestEnv.nextStarted(list, 1000);
        assertEquals(1, add.getIntExtra("index", -1));
        saveContact(add, "sam@mail.example");
        // Reopening rebuilds the list from saved data, so both addresses must appear, in this
        // order.
        list = openContacts(EMAIL, "sam@mail.example");

        // Row 1 is the added contact; its Edit intent carries the address to change.
        choose(list, 1, "Edit");
        Intent edit = TestEnv.nextStarted(list, 1000);
        assertEquals("sam@mail.example", edit.getStringExtra("email"));
        saveContact(edit, "sam@work.example");
        list = openContacts(EMAIL, "sam@work.example");

        // Copied into a final local so the lambdas below can capture it.
        CallButtonActivity last = list;
        choose(last, 1, "Delete");
        // Deleting shows the same success toast as saving, after which the list falls back to just
        // the account address.
        assertTrue(TestEnv.waitFor(() -> last.getString(R.string.call_button_save_succeeded).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(TestEnv.waitFor(() -> contacts(last).equals(Arrays.asList(EMAIL)), 10000));
    }

    @Test
    public void atMostThreeContactsAndTheFirstIsNotDeleted() throws Exception {
        connectCamera(4, "station");
        assertTrue(TestEnv.waitFor(() -> RestHandler.getCameraDevice(userId, UID).optBoolean("Success"), 10000));
        // Three contacts are written straight through RestHandler at slots 1 to 3, which fills the
        // list before the screen opens.
        RestHandler.addDeviceContact(userId, UID, EMAIL, 1);
        RestHandler.addDeviceContact(userId, UID, "sam@mail.example", 2);
        RestHandler.addDeviceContact(userId, UID, "kim@mail.example", 3);

        CallButtonActivity list = openContacts(EMAIL, "sam@mail.example", "kim@mail.example");
        list.findViewById(R.id.btnAddContact).performClick();
        // A fourth contact is refused with a toast, and no screen is started within the 100 ms
        // that nextStarted waits.
        assertEquals("You cannot have more than 3 contacts set!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, TestEnv.nextStarted(list, 100));

        // Row 0, the first contact, offers only Edit; other rows also offer Delete.
        assertEquals(Arrays.asList("Edit"), menuOf(list, 0));
        assertEquals(Arrays.asList("Edit", "Delete"), menuOf(list, 2));
    }

    // ---- camera details and firmware ----

    @Test
    public void cameraDetailsAndFirmwareUpdate() throws Exception {
        // A GZ502 on 2.1.0.5, older than 2.2.2.0, with the phone on the camera's own network.
        TestEnv.onWifi("GUARDZILLA-ABCD");
        // Type 1 in ap mode; together with the network set by onWifi, this is the case where an
        // update is offered.
        connectCamera(1, "ap");
        CameraDetailsActivity screen = details();
        // details() has already waited for the camera's reply, so these labels hold camera data.
        assertEquals("GZ502 (0)", text(screen, R.id.lblDeviceType));
        assertEquals("Guardzilla", text(screen, R.id.lblDeviceManufacturer));
        View update = screen.findViewById(R.id.btnUpdate);
        assertEquals(View.VISIBLE, update.getVisibility());

        update.performClick();
        // The confirmation is the latest alert dialog; its positive button starts the update, and
        // idle runs the work that the tap posts.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.check_for_update), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        String complete = screen.getString(R.string.update_complete);
        // The first dialog is the confirmation, so the poll continues until a later dialog carries
        // the update_complete title.
        assertTrue(TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && complete.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000));
    }

    @Test
    public void updateOfferedOnlyForOldFirmwareOnTheCamerasOwnNetwork() throws Exception {
        // 2.2.2.0 on its own network: nothing to update.
        TestEnv.onWifi("GUARDZILLA-ABCD");
        // The simulator is configured by hand instead of through connectCamera so the firmware can
        // be set to 2.2.2.0.
        TestEnv.cameras("camera.1.uid=" + UID, "camera.1.type=1", "camera.1.firmware=2.2.2.0", "camera.1.mode=ap");
        assertNotNull(TestEnv.connect(TestEnv.storeCamera(UID, 1, userId)));
        CameraDetailsActivity screen = details();
        assertEquals("2.2.2", text(screen, R.id.lblFirmwareVersion));
        assertEquals(View.GONE, screen.findViewById(R.id.btnUpdate).getVisibility());
        // Disconnected so the same UID can be reconfigured and connected afresh below.
        TestEnv.app().disconnectCamera();

        // An older GZ360 reached over the home network: no update offered either.
        TestEnv.onWifi("HomeNet");
        // The same UID, now type 4 in station mode while the phone is on HomeNet.
        connectCamera(4, "station");
        screen = details();
        assertTrue(text(screen, R.id.lblDeviceType).startsWith("GZ360"));
        assertEquals("2.1.0.4", text(screen, R.id.lblFirmwareVersion));
        assertEquals(View.GONE, screen.findViewById(R.id.btnUpdate).getVisibility());
    }

    // ---- camera password ----

    @Test
    public void changeCameraPassword() throws Exception {
        // Type 2 in station mode. The new password is typed with a trailing space, and the screen
        // is expected to trim it.
        SimulatedCamera camera = connectCamera(2, "station");
        ChangeCameraPasswordActivity screen = Robolectric.buildActivity(ChangeCameraPasswordActivity.class).setup().get();
        // typed with the trailing space a keyboard leaves after a word
        ((EditText) screen.findViewById(R.id.txtNewPasscode)).setText("newpass1 ");
        ((EditText) screen.findViewById(R.id.txtConfirmPasscode)).setText("newpass1 ");
        screen.findViewById(R.id.btnSavePasscode).performClick();

        // A successful save starts MainActivity; the trimmed password must then be on the camera
        // and in the Device row.
        Intent next = TestEnv.nextStarted(screen, 10000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("newpass1", camera.getPassword());
        Device device = TestEnv.storedCamera(UID, userId);
        // The stored password is encrypted, so decryptPostData is needed to compare it.
        assertEquals("newpass1", RestHandler.decryptPostData(device.getPassword()));

        // The next connection opens with the new password.
        TestEnv.app().disconnectCamera();
        // Connecting again with the stored Device, which now holds the new password, must return a
        // session.
        assertNotNull(TestEnv.connect(device));
    }

    @Test
    public void passwordChangeNeedsBothFieldsMatchingAndAConnection() throws Exception {
        // The camera starts offline with a 200 ms connect timeout, so the first connection attempt
        // fails quickly.
        TestEnv.cameras("camera.1.uid=" + UID, "camera.1.type=2", "camera.1.wifi=HomeNet", "camera.1.online=false",
                "connect.timeout.ms=200");
        Device device = TestEnv.storeCamera(UID, 2, userId);
        // connectCamera is called without waiting, so the screen opens while the session is still
        // down.
        TestEnv.app().connectCamera(device);
        ChangeCameraPasswordActivity screen = Robolectric.buildActivity(ChangeCameraPasswordActivity.class).setup().get();
        EditText password = screen.findViewById(R.id.txtNewPasscode);
        EditText confirm = screen.findViewById(R.id.txtConfirmPasscode);
        View save = screen.findViewById(R.id.btnSavePasscode);

        // With only the new field filled, the screen refuses before any connection check.
        password.setText("newpass1");
        save.performClick();
        assertEquals("New and Confirm are required!", ShadowToast.getTextOfLatestToast());

        // The camera cannot be reached: the screen says so.
        confirm.setText("newpass2");
        save.performClick();
        // idle runs the posted work that shows the not-connected dialog.
        idle();
        assertEquals(screen.getString(R.string.camera_not_connected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Reachable again, the screen retries; a confirmation that differs is refused and nothing
        // is sent.
        SimulatedCamera camera = CameraSimulator.get(UID);
        camera.setOnline(true);
        String mismatch = "New password does not match confirmation!";
        assertTrue(TestEnv.waitFor(() -> mismatch.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The camera still holds admin, so the mismatched password was never sent.
        assertEquals("admin", camera.getPassword());
    }

    @Test
    public void aReconnectAloneChangesNoPassword() throws Exception {
        // Same offline start as the test above; both fields match, but Save is never tapped.
        TestEnv.cameras("camera.1.uid=" + UID, "camera.1.type=2", "camera.1.wifi=HomeNet", "camera.1.online=false",
                "connect.timeout.ms=200");
        TestEnv.app().connectCamera(TestEnv.storeCamera(UID, 2, userId));
        ChangeCameraPasswordActivity screen = Robolectric.buildActivity(ChangeCameraPasswordActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.txtNewPasscode)).setText("newpass1");
        ((EditText) screen.findViewById(R.id.txtConfirmPasscode)).setText("newpass1");

        // The camera comes back before Save is tapped.
        SimulatedCamera camera = CameraSimulator.get(UID);
        camera.setOnline(true);
        // The session comes up; a one-second pause follows so any send triggered by the reconnect
        // would have landed.
        assertTrue(TestEnv.waitFor(() -> TestEnv.app().getCamera().isSessionConnected(), 10000));
        TestEnv.waitFor(() -> false, 1000);
        // The password stays admin, so reconnecting alone sends nothing.
        assertEquals("admin", camera.getPassword());
    }

    // ---- helpers ----

    /** A simulated camera of this type, stored and connected as the current one. */
    private SimulatedCamera connectCamera(int type, String mode) throws Exception {
        // Camera 1 is described to the simulator with this UID, type and mode, and with HomeNet as
        // its home network and homepass1 as that network's password.
        TestEnv.cameras("camera.1.uid=" + UID, "camera.1.type=" + type, "camera.1.mode=" + mode,
                "camera.1.wifi=HomeNet", "camera.1.wifi.password=homepass1");
        // storeCamera saves the Device for userId, and connect must return non-null for the test
        // to continue.
        assertNotNull(TestEnv.connect(TestEnv.storeCamera(UID, type, userId)));
        // The simulator's instance for the UID, which tests read to see what the camera received.
        return CameraSimulator.get(UID);
    }

    /** The camera's alarm arguments, as it reports them. */
    private static byte[] alarmArguments() {
        // Sends request 262151 and returns the reply of type 262152 through TestEnv.ask; callers
        // read byte 1 as the sound level.
        return TestEnv.ask(262151, 262152);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as dialog and toast work posted by
        // clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CameraDetailsActivity details() {
        // Opened with PARENT set to settings, the route the details screen is reached by here.
        Intent intent = new Intent(TestEnv.app(), CameraDetailsActivity.class).putExtra("PARENT", "settings");
        CameraDetailsActivity screen = Robolectric.buildActivity(CameraDetailsActivity.class, intent).setup().get();
        String unknown = screen.getString(R.string.not_available);
        // The firmware label leaves not_available once the camera's details arrive; callers read
        // the labels only after that.
        assertTrue(TestEnv.waitFor(() -> !unknown.equals(text(screen, R.id.lblFirmwareVersion)), 10000));
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the contact list and waits until it shows these addresses. */
    private CallButtonActivity openContacts(String... expected) {
        CallButtonActivity list = Robolectric.buildActivity(CallButtonActivity.class).setup().get();
        assertTrue(TestEnv.waitFor(() -> contacts(list).equals(Arrays.asList(expected)), 10000));
        return list;
    }

    /**
     * Reads the email label of each row view currently attached to the ListView; rows without a
     * view are not counted.
     */
    private static List<String> contacts(CallButtonActivity list) {
        ListView rows = list.findViewById(R.id.lvContacts);
        List<String> emails = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            emails.add(((TextView) rows.getChildAt(i).findViewById(R.id.lblContactEmail)).getText().toString());
        }
        return emails;
    }

    /** Types the address on the contact screen the intent opens, saves it and goes back. */
    private void saveContact(Intent intent, String email) throws Exception {
        // The intent is launched as a real activity and must be the contact screen.
        Activity contact = TestEnv.launch(intent);
        assertEquals(CallButtonContactActivity.class, contact.getClass());
        ((EditText) contact.findViewById(R.id.txtEmail)).setText(email);
        contact.findViewById(R.id.btnSave).performClick();
        String saved = contact.getString(R.string.call_button_save_succeeded);
        // The success toast shows the save finished before Back is pressed.
        assertTrue(TestEnv.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()), 10000));
        contact.findViewById(R.id.btnBack).performClick();
        // Back from the contact screen must return to the contact list.
        assertEquals(CallButtonActivity.class.getName(), TestEnv.nextStarted(contact, 1000).getComponent().getClassName());
    }

    /** Taps a contact and picks an entry of the menu it opens. */
    private void choose(CallButtonActivity list, int row, String entry) {
        ListView rows = list.findViewById(R.id.lvContacts);
        // Tapping the row opens the menu, which is then fetched as the latest dialog.
        rows.performItemClick(rows.getChildAt(row), row, row);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entry.equals(entries.getAdapter().getItem(i).toString())) {
                // The matching entry is clicked with a view made by the adapter, then idle runs
                // the posted work; if the entry is absent the loop ends and the test fails.
                entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + entry);
    }

    /** The entries of the menu a tap on this contact opens. */
    private List<String> menuOf(CallButtonActivity list, int row) {
        ListView rows = list.findViewById(R.id.lvContacts);
        // Tapping the row opens its menu, which is read and then dismissed.
        rows.performItemClick(rows.getChildAt(row), row, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView entries = ((AlertDialog) dialog).getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            names.add(entries.getAdapter().getItem(i).toString());
        }
        // Dismissed so the menu does not stay open while the next row is tapped.
        dialog.dismiss();
        return names;
    }
}
