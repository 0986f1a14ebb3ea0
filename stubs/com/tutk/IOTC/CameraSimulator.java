// Part of the stand-in for the TUTK IOTC SDK (not an SDK class): the set of simulated cameras
// that Camera, IOTCAPIs and the Cooee stand-in talk to, read from a settings file.
//
// The file is a Java properties file named by the system property "guardzilla.cameras" (no
// property or no file: no cameras). Each camera is a group of keys camera.<id>.*:
//   uid            the 20-character UID (required)
//   password       the camera's password (default "admin")
//   type           1..6, picks a model and firmware the app maps to that camera type:
//                  1 GZ502 2.1.0.5, 2 GZ521 0.5.0.1, 3 GZ100 0.2.1.1, 4 GZ360 2.1.0.4,
//                  5 GZ180 3.0.1.2, 6 GO360 2.0.1.3 (default 2)
//   model, firmware  override the model string and the "a.b.c.d" firmware version
//   vendor, name   manufacturer string (default "Guardzilla") and the camera's own name
//   mode           station (on a Wi-Fi network), smartconfig (waits for a Cooee broadcast) or
//                  ap (waits on its own access point); default station when wifi is set, else
//                  smartconfig
//   wifi, wifi.password, wifi.enc   the network it is on (enc 1..6, default 6 = WPA2-AES)
//   ap             its access point's SSID (default GUARDZILLA-<last 4 UID characters>)
//   online         true when its network reaches the internet, so the phone can reach it from
//                  elsewhere (default true)
//   armed, signal (0-100, default 80), battery (%, default 100), sdcard and sdcard.free (MB,
//   default 0 = no card), ip (default 192.168.1.<100+n>)
// Networks may be declared as network.<id>.ssid / .password / .enc / .signal; a camera only
// joins a declared network (or one another camera is on) with its password.
// Timing: connect.timeout.ms (unreachable connect reports failure after it, default 2000),
// join.ms (joining a network, default 2000), update.ms (firmware update, default 5000) and
// search.ms (LAN search time, default the caller's wait) and reply.ms (how long a camera takes to
// answer a request, default 20).
//
// The phone's network is the SSID Android's WifiManager reports (Robolectric's shadow in tests).
// A camera is reachable when it is on that network (LAN), or when it is in station mode, online,
// and the phone is not on a camera's access point (remote). State is kept per UID while the JVM
// runs; load() and reset() are for tests and the start.
package com.tutk.IOTC;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class CameraSimulator {

    public static final String SETTINGS_PROPERTY = "guardzilla.cameras";

    private static final String TAG = "CameraSimulator";

    private static final String[][] TYPE_MODELS = {
            {"GZ502", "2.1.0.5"},
            {"GZ521", "0.5.0.1"},
            {"GZ100", "0.2.1.1"},
            {"GZ360", "2.1.0.4"},
            {"GZ180", "3.0.1.2"},
            {"GO360", "2.0.1.3"}};

    private static Map<String, SimulatedCamera> sCameras;
    private static final Map<String, String[]> sNetworks = new LinkedHashMap<>();
    static volatile long sConnectTimeoutMs = 2000;
    static volatile long sJoinMs = 2000;
    static volatile long sUpdateMs = 5000;
    static volatile long sSearchMs = -1;
    static volatile long sReplyMs = 20;

    private static final ScheduledExecutorService sTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "CameraSimulator");
        thread.setDaemon(true);
        return thread;
    });

    private CameraSimulator() {
    }

    /** Reads the cameras from the given settings file, dropping all earlier state and sessions. */
    public static void load(String path) {
        Camera.uninit();
        apply(read(path));
    }

    /** Drops all state and reads the file the system property names again. */
    public static void reset() {
        load(System.getProperty(SETTINGS_PROPERTY));
    }

    /** The simulated camera with this UID, or null. */
    public static synchronized SimulatedCamera get(String uid) {
        if (sCameras == null) {
            apply(read(System.getProperty(SETTINGS_PROPERTY)));
        }
        return uid == null ? null : sCameras.get(uid.trim());
    }

    static synchronized List<SimulatedCamera> all() {
        if (sCameras == null) {
            apply(read(System.getProperty(SETTINGS_PROPERTY)));
        }
        return new ArrayList<>(sCameras.values());
    }

    private static Properties read(String path) {
        Properties settings = new Properties();
        if (path != null && !path.isEmpty()) {
            try (InputStream in = new FileInputStream(path)) {
                settings.load(in);
            } catch (IOException e) {
                Log.w(TAG, "No camera settings at " + path + ": " + e.getMessage());
            }
        }
        return settings;
    }

    private static synchronized void apply(Properties settings) {
        sCameras = new LinkedHashMap<>();
        sNetworks.clear();
        sConnectTimeoutMs = number(settings, "connect.timeout.ms", 2000);
        sJoinMs = number(settings, "join.ms", 2000);
        sUpdateMs = number(settings, "update.ms", 5000);
        sSearchMs = number(settings, "search.ms", -1);
        sReplyMs = number(settings, "reply.ms", 20);

        for (String id : ids(settings, "network.")) {
            String prefix = "network." + id + ".";
            String ssid = settings.getProperty(prefix + "ssid", "").trim();
            if (!ssid.isEmpty()) {
                sNetworks.put(ssid, new String[] {
                        settings.getProperty(prefix + "password", ""),
                        settings.getProperty(prefix + "enc", "6").trim(),
                        settings.getProperty(prefix + "signal", "60").trim()});
            }
        }

        int index = 0;
        for (String id : ids(settings, "camera.")) {
            String prefix = "camera." + id + ".";
            String uid = settings.getProperty(prefix + "uid", "").trim();
            if (uid.isEmpty()) {
                continue;
            }
            index++;
            int type = (int) number(settings, prefix + "type", 2);
            String[] model = TYPE_MODELS[Math.max(1, Math.min(6, type)) - 1];
            String wifi = settings.getProperty(prefix + "wifi", "").trim();
            String wifiPassword = settings.getProperty(prefix + "wifi.password", "");
            int wifiEnc = (int) number(settings, prefix + "wifi.enc", 6);
            SimulatedCamera camera = new SimulatedCamera(uid,
                    settings.getProperty(prefix + "password", "admin"),
                    settings.getProperty(prefix + "model", model[0]).trim(),
                    settings.getProperty(prefix + "firmware", model[1]).trim(),
                    settings.getProperty(prefix + "vendor", "Guardzilla").trim(),
                    settings.getProperty(prefix + "name", ""),
                    settings.getProperty(prefix + "mode", wifi.isEmpty() ? "smartconfig" : "station").trim(),
                    wifi, wifiPassword, wifiEnc,
                    settings.getProperty(prefix + "ap",
                            "GUARDZILLA-" + uid.substring(Math.max(0, uid.length() - 4)).toUpperCase()).trim(),
                    Boolean.parseBoolean(settings.getProperty(prefix + "online", "true").trim()),
                    Boolean.parseBoolean(settings.getProperty(prefix + "armed", "false").trim()),
                    (int) number(settings, prefix + "signal", 80),
                    (int) number(settings, prefix + "battery", 100),
                    (int) number(settings, prefix + "sdcard", 0),
                    (int) number(settings, prefix + "sdcard.free", number(settings, prefix + "sdcard", 0)),
                    settings.getProperty(prefix + "ip", "192.168.1." + (100 + index)).trim());
            sCameras.put(uid, camera);
            if (!wifi.isEmpty() && !sNetworks.containsKey(wifi)) {
                sNetworks.put(wifi, new String[] {wifiPassword, String.valueOf(wifiEnc), "60"});
            }
        }
        Log.i(TAG, "Simulating " + sCameras.size() + " camera(s)");
    }

    private static TreeSet<String> ids(Properties settings, String prefix) {
        TreeSet<String> ids = new TreeSet<>();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) > 0) {
                ids.add(key.substring(prefix.length(), key.indexOf('.', prefix.length())));
            }
        }
        return ids;
    }

    private static long number(Properties settings, String key, long fallback) {
        String value = settings.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        return Long.parseLong(value.trim());
    }

    /** Whether a camera joining this network with this password gets on it. */
    static synchronized boolean accepts(String ssid, String password) {
        String[] network = sNetworks.get(ssid);
        return network == null || network[0].equals(password);
    }

    /** Encryption type and signal strength of a known network, or null. */
    static synchronized int[] networkInfo(String ssid) {
        String[] network = sNetworks.get(ssid);
        if (network == null) {
            return null;
        }
        return new int[] {Integer.parseInt(network[1]), Integer.parseInt(network[2])};
    }

    static synchronized List<String> networks() {
        return new ArrayList<>(sNetworks.keySet());
    }

    /** The SSID the phone's Wi-Fi is connected to, or "" when none. */
    static String phoneNetwork() {
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            return "";
        }
        WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        return ssid.replace("\"", "");
    }

    /** A phone on a camera's access point has no internet, so it reaches no camera remotely. */
    static boolean reachesInternet(String phoneNetwork) {
        for (SimulatedCamera camera : all()) {
            if (camera.apName().equals(phoneNetwork)) {
                return false;
            }
        }
        return true;
    }

    /** A SmartConfig broadcast carrying this network: the waiting cameras go and join it. */
    public static void smartConfig(String ssid, String password) {
        for (SimulatedCamera camera : all()) {
            camera.heardSmartConfig(ssid, password);
        }
    }

    static void later(long delayMs, Runnable task) {
        sTimer.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }
}
