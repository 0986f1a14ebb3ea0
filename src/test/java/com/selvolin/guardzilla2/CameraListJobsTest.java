/*
 * Robolectric tests of the camera list screens, run against a simulated cloud and the phone's
 * device and event databases. setUp starts the cloud, creates an owner and a friend account and
 * remembers the owner, so the screens act for the owner unless a test remembers the friend
 * instead. Each test prepares cameras with addCamera or invitations with RestHandler, opens a list
 * screen and picks row menu items through chooseFromMenu. It then checks the list, the local
 * Device row, the server's camera list or the event rows. Server-side results are polled with
 * TestEnv.waitFor because they land after the screen has moved on.
 */
package com.selvolin.guardzilla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.database.EventDataSource;
import com.selvolin.guardzilla2.settings.AddCameraActivity;
import com.selvolin.guardzilla2.settings.DeviceListActivity;
import com.selvolin.guardzilla2.settings.DeviceListShareActivity;
import com.selvolin.guardzilla2.settings.DeviceListUninviteActivity;
import com.selvolin.guardzilla2.settings.InviteUserActivity;
import com.selvolin.guardzilla2.utilities.RestHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The camera list jobs: connect, edit, delete, reorder, invitations, sharing and uninviting. */
@RunWith(RobolectricTestRunner.class)
public class CameraListJobsTest {

    private static final String OWNER = "owner@mail.example";
    private static final String FRIEND = "friend@mail.example";
    /**
     * Two fixed camera UIDs; UID1 is the owner's camera in most tests, and UID2 is either a second
     * camera or the friend's.
     */
    private static final String UID1 = "GZCAMLIST00000000001";
    private static final String UID2 = "GZCAMLIST00000000002";

    /**
     * Account ids returned by the cloud, used as the owner column of local rows and in REST calls.
     */
    private int ownerId;
    private int friendId;

    @Before
    public void setUp() throws Exception {
        TestEnv.startCloud();
        ownerId = TestEnv.createAccount(OWNER, "secret1", "5555550100");
        friendId = TestEnv.createAccount(FRIEND, "secret2", "5555550101");
        // The owner becomes the signed-in account that every list screen loads for.
        TestEnv.remember(OWNER, "secret1", ownerId);
    }

    @After
    public void tearDown() {
        TestEnv.stop();
    }

    @Test
    public void connectCamera() throws Exception {
        addCamera(ownerId, UID1, "Porch");
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();

        // Connect starts MainActivity, saves the UID as LAST_UID and makes it the app's current
        // camera.
        chooseFromMenu(list, 0, "Connect");

        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(UID1, TestEnv.app().getAlarmSettings().getString("LAST_UID", ""));
        assertEquals(UID1, TestEnv.app().getCamera().getUID());
    }

    @Test
    public void editCameraName() throws Exception {
        addCamera(ownerId, UID1, "Porch");
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();

        chooseFromMenu(list, 0, "Edit");
        Intent next = shadowOf(list).getNextStartedActivity();
        // Edit opens AddCameraActivity with PARENT set to device_list.
        assertEquals("device_list", next.getStringExtra("PARENT"));
        // Launches the intent that was captured, so the edit screen opens the way the list asked
        // for it.
        AddCameraActivity edit = (AddCameraActivity) TestEnv.launch(next);
        ((EditText) edit.findViewById(R.id.txtAddCameraName)).setText("Back Door");
        edit.findViewById(R.id.btnAddCameraSave).performClick();

        // Saving returns to the device list and renames the local row at once; the server copy is
        // renamed later and is polled for up to 10 s.
        assertEquals(DeviceListActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Back Door", localDevice(ownerId, UID1).getName());
        assertTrue(TestEnv.waitFor(() -> "Back Door".equals(serverCamera(ownerId, UID1).optString("Name")), 10000));
    }

    @Test
    public void editCameraRefusesBlankName() throws Exception {
        addCamera(ownerId, UID1, "Porch");
        // Opens the edit screen directly, with extras for UID1 that include its encrypted
        // passcode.
        Intent intent = new Intent(TestEnv.app(), AddCameraActivity.class)
                .putExtra("DEVICE", true).putExtra("UID", UID1).putExtra("NAME", "Porch")
                .putExtra("PASS", TestEnv.encrypt("admin")).putExtra("PARENT", "device_list");
        AddCameraActivity edit = Robolectric.buildActivity(AddCameraActivity.class, intent).setup().get();

        ((EditText) edit.findViewById(R.id.txtAddCameraName)).setText("");
        edit.findViewById(R.id.btnAddCameraSave).performClick();

        // A blank name only shows a toast: no screen starts and the stored name stays Porch.
        assertEquals("Camera Name cannot be blank!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(edit).getNextStartedActivity());
        assertEquals("Porch", localDevice(ownerId, UID1).getName());
    }

    @Test
    public void deleteCamera() throws Exception {
        addCamera(ownerId, UID1, "Porch");
        EventDataSource events = new EventDataSource(TestEnv.app());
        events.open();
        // An event row for UID1, so the test can see that deleting the camera also removes its
        // events.
        events.createEvent(0, 0, 1700000000L, UID1, "01/01/2024", "10:00", "Motion", "", "", "", ownerId);
        events.close();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();

        chooseFromMenu(list, 0, "Delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure?", shadowOf(confirm).getTitle().toString());
        // Confirms the dialog and runs the main looper so the list refreshes before the checks.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Deleting empties the list at once, removes the local row and, within 10 s, the events
        // and the server copy.
        assertEquals(0, ((ListView) list.findViewById(R.id.lvDeviceList)).getAdapter().getCount());
        assertNull(localDevice(ownerId, UID1));
        assertTrue(TestEnv.waitFor(() -> eventCount(UID1) == 0, 10000));
        assertTrue(TestEnv.waitFor(() -> serverCamera(ownerId, UID1) == null, 10000));
    }

    @Test
    public void reorderCamerasByDragging() throws Exception {
        addCamera(ownerId, UID1, "Porch");
        addCamera(ownerId, UID2, "Garage");
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.lvDeviceList);

        // After Sort, a long press and a drag move a row within the list.
        chooseFromMenu(list, 0, "Sort");
        View first = lv.getChildAt(0);
        // Touches the centre of the first row.
        int x = first.getWidth() / 2;
        int y = first.getTop() + first.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // held past the long-press time: the row is lifted
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two row heights below the first row's centre, past the second row; with rows 100 px high
        // and the first at the top, y is 50 and below is 250.
        int below = y + 2 * first.getHeight();
        lv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, below, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, below, 0));

        // Dragging UID1 below UID2 gives UID1 order 1 and UID2 order 0, and the server list then
        // starts with UID2.
        assertTrue(TestEnv.waitFor(() -> localDevice(ownerId, UID1).getOrder() == 1, 10000));
        assertEquals(0, localDevice(ownerId, UID2).getOrder());
        assertTrue(TestEnv.waitFor(() -> UID2.equals(serverCameras(ownerId).optJSONObject(0).optString("UID")), 10000));
    }

    @Test
    public void acceptInvitation() throws Exception {
        // The camera belongs to the friend, who then invites the owner to it.
        addCamera(friendId, UID2, "Friend's Porch");
        RestHandler.sendInvitation(friendId, UID2, OWNER);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.lvDeviceList);
        assertTrue(TestEnv.waitFor(() -> lv.getChildCount() == 1, 10000));
        // A pending invitation row shows who shared the camera where the UID would normally
        // appear.
        assertEquals("Shared by " + FRIEND, ((TextView) lv.getChildAt(0).findViewById(R.id.lblDeviceUID)).getText().toString());

        chooseFromMenu(list, 0, "Accept");

        // Accepting creates a local row for the owner, and the row's label changes to "Shared: "
        // plus the UID.
        assertTrue(TestEnv.waitFor(() -> localDevice(ownerId, UID2) != null && lv.getChildCount() == 1
                && ((TextView) lv.getChildAt(0).findViewById(R.id.lblDeviceUID)).getText().toString().equals("Shared: " + UID2), 10000));
        // Both copies mark the camera as shared: 1 on the phone and IsShared on the server.
        assertEquals(1, localDevice(ownerId, UID2).getShared());
        assertTrue(serverCamera(ownerId, UID2).optBoolean("IsShared"));
    }

    @Test
    public void declineInvitation() throws Exception {
        addCamera(friendId, UID2, "Friend's Porch");
        RestHandler.sendInvitation(friendId, UID2, OWNER);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.lvDeviceList);
        assertTrue(TestEnv.waitFor(() -> lv.getChildCount() == 1, 10000));

        chooseFromMenu(list, 0, "Decline");

        // Declining removes the row at once; the invitation then disappears from the server within
        // 10 s, and neither the phone nor the server gains a camera.
        assertEquals(0, lv.getAdapter().getCount());
        assertTrue(TestEnv.waitFor(() -> RestHandler.getInvitationList(ownerId).optJSONArray("InviteList").length() == 0, 10000));
        assertNull(localDevice(ownerId, UID2));
        assertNull(serverCamera(ownerId, UID2));
    }

    @Test
    public void shareCameras() throws Exception {
        addCamera(ownerId, UID1, "Porch");
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        list.findViewById(R.id.btnDeviceListShareDevice).performClick();
        DeviceListShareActivity share = (DeviceListShareActivity) TestEnv.launch(shadowOf(list).getNextStartedActivity());
        ListView lv = share.findViewById(R.id.lvDeviceList);
        // Selects the only camera before moving on to the invite screen.
        lv.getChildAt(0).findViewById(R.id.ckbSelected).performClick();
        share.findViewById(R.id.btnInviteUser).performClick();
        InviteUserActivity invite = (InviteUserActivity) TestEnv.launch(shadowOf(share).getNextStartedActivity());

        // With no email yet the server refuses the invitation, and the screen stays to take one.
        invite.findViewById(R.id.btnInviteUser).performClick();
        assertTrue(TestEnv.waitFor(() -> "The invitation(s) could not be sent!".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertNull(shadowOf(invite).getNextStartedActivity());

        ((EditText) invite.findViewById(R.id.txtEmail)).setText(FRIEND);
        invite.findViewById(R.id.btnInviteUser).performClick();

        // Waits up to 10 s for the invite to be sent and the screen to return to the share list.
        Intent back = TestEnv.nextStarted(invite, 10000);
        assertEquals(DeviceListShareActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("Invitation(s) sent!", ShadowToast.getTextOfLatestToast());
        // the invited account sees the invitation in its camera list
        TestEnv.remember(FRIEND, "secret2", friendId);
        DeviceListActivity friendList = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView friendRows = friendList.findViewById(R.id.lvDeviceList);
        assertTrue(TestEnv.waitFor(() -> friendRows.getChildCount() == 1, 10000));
        assertEquals("Porch", ((TextView) friendRows.getChildAt(0).findViewById(R.id.lblDeviceName)).getText().toString());
        assertEquals("Shared by " + OWNER, ((TextView) friendRows.getChildAt(0).findViewById(R.id.lblDeviceUID)).getText().toString());
    }

    @Test
    public void shareListsOnlyOwnCamerasAndNeedsAChoice() throws Exception {
        addCamera(ownerId, UID1, "Porch");
        DeviceDataSource ds = new DeviceDataSource(TestEnv.app());
        ds.open();
        // This row differs from addCamera's rows only by 1 instead of 0 in the sixth argument, and
        // the share list leaves it out.
        ds.createDevice(UID2, "Friend's Porch", TestEnv.encrypt("admin"), 2, ownerId, 1, "", "");
        ds.close();
        DeviceListShareActivity share = Robolectric.buildActivity(DeviceListShareActivity.class).setup().get();

        ListView lv = share.findViewById(R.id.lvDeviceList);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Porch", ((TextView) lv.getChildAt(0).findViewById(R.id.lblDeviceName)).getText().toString());
        // With nothing selected, the invite button starts no screen.
        share.findViewById(R.id.btnInviteUser).performClick();
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void uninviteUser() throws Exception {
        addCamera(ownerId, UID1, "Porch");
        // The owner invites the friend, which gives the uninvite screen one row to show.
        RestHandler.sendInvitation(ownerId, UID1, FRIEND);
        DeviceListUninviteActivity uninvite = Robolectric.buildActivity(DeviceListUninviteActivity.class).setup().get();
        ListView lv = uninvite.findViewById(R.id.lvDeviceList);
        assertTrue(TestEnv.waitFor(() -> lv.getChildCount() == 1, 10000));
        assertEquals(FRIEND, ((TextView) lv.getChildAt(0).findViewById(R.id.lblInviteEmail)).getText().toString());

        chooseFromMenu(uninvite, 0, "Uninvite");

        // Uninviting removes the row, and the server's share list for UID1 becomes empty.
        assertTrue(TestEnv.waitFor(() -> lv.getAdapter().getCount() == 0, 10000));
        assertEquals(0, RestHandler.getShareList(ownerId, UID1).length());
    }

    /** Opens the row's menu the way a tap does and picks the item with the given title. */
    private static void chooseFromMenu(Activity screen, int position, String title) {
        ListView lv = screen.findViewById(R.id.lvDeviceList);
        // Rows can arrive late from the server, so the method waits up to 10 s for the row at this
        // position to exist.
        assertTrue(TestEnv.waitFor(() -> lv.getChildCount() > position, 10000));
        // Clicks the row through the ListView so its item-click listener runs, then runs the main
        // looper until the menu dialog is showing.
        lv.performItemClick(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        ListView items = menu.getListView();
        // Matches items by their string form against the title and clicks the first one that
        // matches.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (String.valueOf(items.getAdapter().getItem(i)).equals(title)) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing title fails the test and names the item that was asked for.
        throw new AssertionError("The menu has no " + title);
    }

    /** A camera of the account, stored on the phone and on the cloud as the add flows leave it. */
    private static void addCamera(int owner, String uid, String name) {
        DeviceDataSource ds = new DeviceDataSource(TestEnv.app());
        ds.open();
        // Stores the passcode admin in encrypted form, with type 2 and 0 in the sixth argument,
        // which gives a row of the account's own camera.
        Device device = ds.createDevice(uid, name, TestEnv.encrypt("admin"), 2, owner, 0, "", "");
        ds.close();
        // Registers the same row with the cloud, so local and server copies start out the same.
        RestHandler.registerCameraDevice(owner, device, 0);
    }

    /**
     * Returns null when the account has no row for the UID; several tests assert exactly that.
     */
    private static Device localDevice(int owner, String uid) {
        DeviceDataSource ds = new DeviceDataSource(TestEnv.app());
        ds.open();
        Device device = ds.getDeviceByUID(uid, owner);
        ds.close();
        return device;
    }

    /**
     * Counts the event rows for the UID, with no filter on account.
     */
    private static int eventCount(String uid) {
        EventDataSource events = new EventDataSource(TestEnv.app());
        events.open();
        int count = events.getEventsByUID(uid).size();
        events.close();
        return count;
    }

    private static JSONArray serverCameras(int owner) {
        // The CameraList array from the server's camera list for the account, in the server's
        // order.
        return RestHandler.getCameraList(owner).optJSONArray("CameraList");
    }

    /**
     * Returns the server's first entry whose UID matches, or null when none does.
     */
    private static JSONObject serverCamera(int owner, String uid) {
        JSONArray cameras = serverCameras(owner);
        for (int i = 0; i < cameras.length(); i++) {
            if (uid.equals(cameras.optJSONObject(i).optString("UID"))) {
                return cameras.optJSONObject(i);
            }
        }
        return null;
    }
}
