package com.selvolin.guardzilla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.iap.util.IabHelper;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.CameraSimulator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** What the add-camera tests share: the signed-in owner, the phone's Wi-Fi, and reading the outcome. */
final class AddCameraKit {

    /**
     * Both UIDs are 20 characters (2 + 10 + 4 + 4); tests drop the first to get a 19-character UID
     * that must be refused.
     */
    static final String HOME = "HomeNet";
    static final String HOME_PASS = "homepass1";
    static final String UID = "GZ1234567890ABCDWXYZ";
    static final String OTHER_UID = "GZ0000000000ABCD5678";

    private AddCameraKit() {
    }

    /** Starts the cloud with no purchases, signs in a fresh owner and returns the UserID. */
    static int signIn(String email) throws Exception {
        TestEnv.startCloud();
        IabHelper.clearPurchases();
        int userId = TestEnv.createAccount(email, "secret1", "5555550100");
        TestEnv.remember(email, "secret1", userId);
        // Points the app's signupPrefs at the store the tests read through TestEnv.prefs().
        TestEnv.app().signupPrefs = TestEnv.prefs();
        return userId;
    }

    /** The camera settings lines for one camera and the home network. */
    static String[] camera(String uid, int type, String mode, String password) {
        List<String> lines = new ArrayList<>();
        lines.add("network.1.ssid=" + HOME);
        lines.add("network.1.password=" + HOME_PASS);
        lines.add("camera.1.uid=" + uid);
        lines.add("camera.1.type=" + type);
        lines.add("camera.1.password=" + password);
        lines.add("camera.1.mode=" + mode);
        if (mode.equals("station")) {
            lines.add("camera.1.wifi=" + HOME);
            lines.add("camera.1.wifi.password=" + HOME_PASS);
        }
        lines.add("join.ms=500");
        return lines.toArray(new String[0]);
    }

    /** Puts the phone on a Wi-Fi network, connected, as Android reports it. */
    static void joinWifi(String ssid) {
        TestEnv.onWifi(ssid);
        ConnectivityManager cm = (ConnectivityManager) TestEnv.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected and available, with subtype 0. It is set as both the Wi-Fi entry and the
        // active network, so either lookup finds Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** The networks a Wi-Fi scan sees, all on 2.4 GHz: camera networks open, the others WPA2. */
    static void scanSees(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // Camera networks are told apart by the GUARDZILLA prefix alone.
            boolean open = ssid.startsWith("GUARDZILLA");
            // The BSSID ends in 10 for the first network, 11 for the second, and so on. Each is at
            // -50 dBm on 2437 MHz, which is channel 6.
            results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:" + (10 + results.size()),
                    open ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]", -50, 2437));
        }
        WifiManager wifi = (WifiManager) TestEnv.app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(results);
    }

    static void grant(String... permissions) {
        shadowOf(TestEnv.app()).grantPermissions(permissions);
    }

    static void grantLocation() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        TestEnv.waitFor(() -> true, 0);
    }

    /** Waits for the screen to open the next one, and opens it as the system would. */
    static Activity next(Activity activity, Class<?> expected, long millis) throws Exception {
        Intent intent = nextIntent(activity, millis);
        assertNotNull("no screen followed " + activity.getClass().getSimpleName(), intent);
        // Compared by full class name, so a screen of the same simple name in another package
        // fails here.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Launched through TestEnv, so the test does not drive its lifecycle; use nextController
        // when it must.
        return TestEnv.launch(intent);
    }

    /** Waits for the screen to open the next one, and opens it, keeping its lifecycle in the test's hands. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> nextController(Activity activity, Class<?> expected, long millis) throws Exception {
        Intent intent = nextIntent(activity, millis);
        assertNotNull("no screen followed " + activity.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // expected must be an Activity subclass, and the cast is unchecked.
        return (ActivityController<Activity>) Robolectric.buildActivity((Class<Activity>) expected, intent).setup();
    }

    /**
     * On the plan page, picks the free plan and declines the trial (as the page's script would);
     * the completion screen registers the camera, and Finish, "Add Another?" No leads to the main screen.
     */
    static void finishWithFreePlan(Activity plan, Class<? extends Activity> complete) throws Exception {
        // getMethod finds only public methods, so purchaseSubscription(String) must be public on
        // the plan screen.
        plan.getClass().getMethod("purchaseSubscription", String.class).invoke(plan, "free_basic_plan");
        // Declines the trial offer.
        press(dialog("Try a 30-day FREE trial of Enhanced Cloud Monitoring", 2000), AlertDialog.BUTTON_NEGATIVE);
        Activity done = next(plan, complete, 2000);
        click(done, R.id.btnNext);
        // No to "Add Another" leads to the main screen instead of a new add.
        press(dialog("Add Another", 10000), AlertDialog.BUTTON_NEGATIVE);
        Intent main = nextIntent(done, 2000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is opened with "Messages" set.
        assertTrue(main.getBooleanExtra("Messages", false));
    }

    /** Makes zxing's scanner findable, as when Barcode Scanner is installed. */
    static void installScanner() {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        shadowOf(TestEnv.app().getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        // Android adds CATEGORY_DEFAULT to implicit intents passed to startActivity, so the filter
        // needs it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(TestEnv.app().getPackageManager()).addIntentFilterForActivity(scanner, filter);
    }

    /** Answers the scan the screen asked for with the code's contents, as the scanner would. */
    static void scanAnswers(Activity activity, String contents) {
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no scan was started", scan);
        // The for-result start is also in the plain list; taking it off keeps it out of the next
        // nextIntent or started.
        shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // SCAN_RESULT is the extra zxing puts the code's contents in.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        TestEnv.waitFor(() -> true, 0);
    }

    /** The screen started last (not opened); the ones started before it are dropped. */
    static Intent nextIntent(Activity activity, long millis) {
        Intent intent = TestEnv.nextStarted(activity, millis);
        // Drains the rest, so the next look starts from an empty list.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // older starts, already passed
        }
        return intent;
    }

    /** Every activity the screens started since the last look, oldest first. */
    static List<Intent> started(Activity activity) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity()) {
            // Each call returns the newest remaining start, so inserting at the front gives oldest
            // first.
            intents.add(0, intent);
        }
        return intents;
    }

    /** Waits for an alert dialog with this title and returns it. */
    static AlertDialog dialog(String title, long millis) {
        // A one-element array is used because the lambda cannot assign a local variable.
        AlertDialog[] found = new AlertDialog[1];
        TestEnv.waitFor(() -> {
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        }, millis);
        // Fails, naming the title, if no such dialog showed in time.
        assertNotNull("no dialog \"" + title + "\"", found[0]);
        return found[0];
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        TestEnv.waitFor(() -> true, 0);
    }

    /** Picks an entry of the latest popup menu by its title. */
    static void pick(String title, long millis) {
        PopupMenu[] menu = new PopupMenu[1];
        // The condition itself stores the latest popup menu in menu[0].
        TestEnv.waitFor(() -> (menu[0] = ShadowPopupMenu.getLatestPopupMenu()) != null, millis);
        assertNotNull("no popup menu", menu[0]);
        for (int i = 0; i < menu[0].getMenu().size(); i++) {
            MenuItem item = menu[0].getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                // Calls the menu's item listener directly, as a tap on the entry would.
                shadowOf(menu[0]).getOnMenuItemClickListener().onMenuItemClick(item);
                TestEnv.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The camera's record on this phone, or null. */
    static Device localCamera(String uid, int userId) {
        DeviceDataSource source = new DeviceDataSource(TestEnv.app());
        // The data source is opened and closed around each lookup.
        source.open();
        Device device = source.getDeviceByUID(uid, userId);
        source.close();
        return device;
    }

    /** A camera record on this phone, as an earlier add step leaves it. */
    static Device storeCamera(String uid, String name, int type, int userId) {
        DeviceDataSource source = new DeviceDataSource(TestEnv.app());
        source.open();
        Device device = source.createDevice(uid, name, TestEnv.encrypt("admin"), type, userId, 0, "", "");
        source.close();
        return device;
    }

    /** The camera's name in the account's camera list on the server, or null when it is not there. */
    static String registeredName(int userId, String uid) throws Exception {
        JSONObject reply = RestHandler.getCameraList(userId);
        // optJSONArray gives null when CameraList is absent, and the loop then finds nothing.
        JSONArray list = reply.optJSONArray("CameraList");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (uid.equals(list.getJSONObject(i).optString("UID"))) {
                // optString gives "" when Name is absent, so a listed camera never returns null
                // here.
                return list.getJSONObject(i).optString("Name");
            }
        }
        return null;
    }

    /** Another account takes the camera first. */
    static void ownedByAnother(String uid) throws Exception {
        int other = TestEnv.createAccount("other@mail.example", "secret2", "5555550199");
        Device device = new Device();
        device.setUID(uid);
        device.setName("Theirs");
        device.setPassword(TestEnv.encrypt("admin"));
        // Registered as type 2 even when the test's camera is another type.
        device.setType(2);
        RestHandler.registerCameraDevice(other, device, 0);
    }

    static String network(String uid) {
        return CameraSimulator.get(uid).getNetwork();
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
