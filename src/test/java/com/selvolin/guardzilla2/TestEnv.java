package com.selvolin.guardzilla2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvolin.cloud.CloudServer;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.MyCamera;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraSimulator;
import com.tutk.IOTC.IRegisterIOTCListener;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared set-up for the tests and the start: the cloud replacement, the simulated cameras and bounded waits. */
public final class TestEnv {

    private TestEnv() {
    }

    /** Starts the cloud replacement on a free port of this machine and points RestHandler at it. */
    public static void startCloud() throws IOException {
        // Port 0 lets the system pick a free port; the returned address is set as the property
        // before any request is made.
        System.setProperty(CloudServer.API_PROPERTY, CloudServer.start(0));
    }

    /** Ends every simulated camera session and the cloud replacement. */
    public static void stop() {
        // Both are reset after every test so camera sessions and accounts do not carry into the
        // next one.
        CameraSimulator.reset();
        CloudServer.stop();
    }

    /** Loads the simulated cameras from settings lines (see README). */
    public static void cameras(String... lines) throws IOException {
        // The settings file is deleted when the JVM exits; the property keeps its path for later
        // loads, and load reads it now.
        File file = File.createTempFile("cameras", ".properties");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            for (String line : lines) {
                out.write(line + "\n");
            }
        }
        System.setProperty(CameraSimulator.SETTINGS_PROPERTY, file.getPath());
        CameraSimulator.load(file.getPath());
    }

    /** Puts the phone on the given Wi-Fi network. */
    public static void onWifi(String ssid) {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
    }

    public static Guardzilla app() {
        return (Guardzilla) RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        // The name must match the prefs file the app reads, or tests would write values the app
        // never sees.
        return app().getSharedPreferences("SIGNUP_PREFS", Context.MODE_PRIVATE);
    }

    public static String encrypt(String plain) {
        // Base64.DEFAULT inserts line breaks and a trailing newline, so stored values compared
        // with this output must be made the same way.
        return Base64.encodeToString(RestHandler.encryptPostData(plain), Base64.DEFAULT);
    }

    /** Makes an account on the cloud replacement, as sign-up does, and returns its UserID. */
    public static int createAccount(String email, String pass, String phone) throws Exception {
        // The install id is built from the email, so each account gets its own.
        JSONObject reply = RestHandler.registerUser(0, email, pass, phone, "1", "", "phone", "android", "", "1.0", "install-" + email);
        return reply.getInt("UserID");
    }

    /** Stores a signed-in, remembered account the way LoginActivity does. */
    public static void remember(String email, String pass, int userId) {
        // commit writes synchronously, so the values are in place before the splash is built and
        // reads them.
        prefs().edit()
                .putBoolean("secured", true)
                .putString("email", encrypt(email))
                .putString("pass", encrypt(pass))
                .putBoolean("signup_complete", true)
                .putBoolean("registered", true)
                .putBoolean("remember", true)
                .putBoolean("logged_in", true)
                .putInt("UserID", userId)
                .commit();
    }

    /** Idles the main looper until the condition holds or the time runs out. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // The looper is idled and the condition checked before the deadline test, so even with 0
        // ms there is one check, and one last check after time runs out. Polls every 20 ms.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent, or null. */
    public static Intent nextStarted(Activity activity, long millis) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the one taken is kept here;
        // a second call would return the next one.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, millis);
        return next[0];
    }

    /** Launches the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        // Works only for explicit intents: with no component, getComponent() is null and this
        // throws.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts a person sees on the screen, top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped with its whole subtree. Texts are trimmed, blank
        // ones dropped, in depth-first order of the view tree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    // ---- stored and connected cameras (settings jobs) ----

    /** Stores a camera for the user as the add flows do (password encrypted) and makes it the last used one. */
    public static Device storeCamera(String uid, int type, int userId) {
        DeviceDataSource datasource = new DeviceDataSource(app());
        datasource.open();
        Device device = datasource.createDevice(uid, "Front door", encrypt("admin"), type, userId, 0, "", "", 0);
        datasource.close();
        app().getAlarmSettings().edit();
        app().getAlarmSettings().putString("LAST_UID", uid);
        app().getAlarmSettings().commit();
        return device;
    }

    public static Device storedCamera(String uid, int userId) {
        DeviceDataSource datasource = new DeviceDataSource(app());
        datasource.open();
        Device device = datasource.getDeviceByUID(uid, userId);
        datasource.close();
        return device;
    }

    /** Connects the app to the stored camera as the current one; null unless its channel opens. */
    public static MyCamera connect(Device device) {
        app().connectCamera(device);
        MyCamera camera = app().getCamera();
        // Channel 0 must connect within 10 seconds, otherwise null.
        return waitFor(() -> camera.isChannelConnected(0), 10000) ? camera : null;
    }

    /** Sends a request to the current camera and returns its reply of the given type, or null. */
    public static byte[] ask(int request, int replyType) {
        // The array lets the listener hand back the reply. Registering before sending means a fast
        // reply is not missed; unregistering afterwards stops later replies being collected.
        byte[][] reply = new byte[1][];
        IRegisterIOTCListener listener = new IRegisterIOTCListener() {
            public void receiveFrameData(Camera camera, int channel, Bitmap bmp) {
            }

            public void receiveFrameInfo(Camera camera, int channel, long bitRate, int frameRate, int onlineNm,
                                         int frameCount, int incompleteFrameCount, int receivedFrameRate) {
            }

            public void receiveSessionInfo(Camera camera, int resultCode) {
            }

            public void receiveChannelInfo(Camera camera, int channel, int resultCode) {
            }

            public void receiveIOCtrlData(Camera camera, int channel, int type, byte[] data) {
                if (type == replyType) {
                    reply[0] = data;
                }
            }
        };
        MyCamera camera = app().getCamera();
        camera.registerIOTCListener(listener);
        // Sent on channel 0 with an 8-byte zeroed body.
        camera.sendIOCtrl(0, request, new byte[8]);
        waitFor(() -> reply[0] != null, 10000);
        camera.unregisterIOTCListener(listener);
        return reply[0];
    }

    // ---- Main screen and live view ----

    /** Registers a camera (password "admin") for the account on the cloud replacement, as adding a camera does. */
    public static void addCamera(int userId, String uid, String name, int type) {
        com.selvolin.guardzilla2.database.Device device = new com.selvolin.guardzilla2.database.Device();
        device.setUID(uid);
        device.setName(name);
        device.setPassword(encrypt("admin"));
        device.setType(type);
        RestHandler.registerCameraDevice(userId, device, 0);
    }

    /** Starts the app from SplashScreenActivity and returns the screen it routes to, or null. */
    public static Activity startApp() throws ClassNotFoundException {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = nextStarted(splash, 15000);
        // null when the splash starts nothing within 15 seconds.
        return next == null ? null : launch(next);
    }

    // ---- Wi-Fi and dialogs, for the setup and SmartConfig tests ----

    /** Puts the phone on a Wi-Fi network that Android reports as connected, with the location grant scans need. */
    public static void joinWifi(String ssid) {
        onWifi(ssid);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the Wi-Fi entry and the active network are set, since the app may ask either.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Sets what a Wi-Fi scan finds, each network as "ssid|capabilities|MHz". */
    public static void scanFinds(String... networks) {
        List<ScanResult> results = new ArrayList<>();
        for (String network : networks) {
            // split takes a regex, so the bar is escaped; "Home|[WPA2-PSK-CCMP]|2437" gives SSID
            // Home, those capabilities, 2437 MHz, level -50. Fewer than three parts throws.
            String[] part = network.split("\\|");
            // BSSIDs run 00:11:22:33:44:10, :11, and so on, one per network in order.
            results.add(ShadowScanResult.newInstance(part[0], "00:11:22:33:44:" + (10 + results.size()), part[1], -50,
                    Integer.parseInt(part[2])));
        }
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(results);
    }

    /** The latest dialog shown with this title, or null. */
    public static AlertDialog dialogTitled(String title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searching from the newest means the latest matching dialog wins; String.valueOf turns a
        // null title into "null" instead of throwing.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog
                    && title.equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getTitle()))) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /**
     * Waits for the screen to start the expected one and launches it. A repeated start of the
     * screen itself (a setup step whose camera reply arrived twice) is passed over.
     */
    public static Activity nextScreen(Activity from, Class<? extends Activity> expected, long millis) throws Exception {
        // One deadline covers every try; the remaining time is worked out each loop, floored at 0
        // so the looper is still idled once.
        long end = System.currentTimeMillis() + millis;
        Intent intent;
        do {
            intent = nextStarted(from, Math.max(0, end - System.currentTimeMillis()));
        } while (intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(from.getClass().getName()));
        // No intent, an implicit one, or the wrong screen all fail with the intent in the message.
        if (intent == null || intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " after " + from.getClass().getSimpleName()
                    + " but got " + intent);
        }
        return launch(intent);
    }
}
