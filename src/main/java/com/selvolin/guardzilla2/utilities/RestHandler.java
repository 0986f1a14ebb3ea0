/*
 * Each public method builds a JSONObject body with put and passes it to postObject or postArray.
 * Those call post, which picks the thread, and post calls send, which performs the HTTP POST and
 * returns the reply text. A reply other than HTTP 200, a network error or JSON that cannot be
 * parsed is logged and becomes null, and a few methods replace that null with an empty object or
 * array. Three methods that return nothing queue their request on a single background thread and
 * return at once. The class also holds the AES routines, and deviceBody uses the decrypting one to
 * turn the stored camera password back into text before upload.
 */
package com.selvolin.guardzilla2.utilities;

import android.os.Looper;
import android.util.Base64;

import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.database.Device;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's client for the cloud API. Every call is one POST of a JSON object to the API base
 * address plus the call's name, and answers with the reply parsed as JSON, or null when the
 * request fails. The base address is the system property "guardzilla.api".
 */
public class RestHandler {

    /**
     * Read on every send, so setting the system property changes the server for later requests
     * without a restart; DEFAULT_API applies while the property is unset.
     */
    public static final String API_PROPERTY = "guardzilla.api";
    public static final String DEFAULT_API = "https://apps.vendor.example/api/";

    /**
     * Sixteen UTF-8 bytes, which makes this an AES-128 key; the same key is used to encrypt and to
     * decrypt.
     */
    private static final byte[] POST_KEY = "Gz2CloudPostKey!".getBytes(StandardCharsets.UTF_8);
    private static final String POST_CIPHER = "AES/CBC/PKCS5Padding";
    /**
     * One AES block; encryptPostData puts a fresh random IV of this size in front of the
     * ciphertext, and decryptPostData reads it back from the same place.
     */
    private static final int IV_LENGTH = 16;

    /**
     * In milliseconds: 15 seconds to connect and 30 seconds for each read.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Set by setApplication; addEventLog falls back to it when no application is passed in.
     */
    private static Guardzilla mApplication;

    // Calls whose result nobody waits for run here, one after another, so the server sees them in
    // the order the app made them.
    private static final ExecutorService mBackground = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "RestHandler");
            // A daemon thread, so a queued or running request never keeps the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });

    // Calls made on the UI thread that need their result run here while the caller waits.
    private static final ExecutorService mForeground = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "RestHandler-call");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void setApplication(Guardzilla application) {
        mApplication = application;
    }

    /**
     * Returns the IV followed by the ciphertext as raw bytes; decryptPostData expects the same
     * layout, Base64-encoded. PKCS5 padding rounds the text up to whole 16-byte blocks, so a
     * 20-byte string gives 16 + 32 = 48 bytes.
     */
    public static byte[] encryptPostData(String data) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on every call means the same text encrypts to different bytes each time.
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance(POST_CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(POST_KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return result;
        } catch (Exception e) {
            // Only the stack frames are logged, not the message, and the caller receives an empty
            // array, so a zero length has to be treated as failure.
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), RestHandler.class.getSimpleName());
            return new byte[0];
        }
    }

    public static String decryptPostData(String data) {
        try {
            // Null, empty, undecodable and too-short input all give an empty string rather than an
            // exception, so callers cannot tell a missing value from a failure.
            if (data == null || data.length() == 0) {
                return "";
            }

            byte[] bytes = Base64.decode(data, Base64.DEFAULT);

            // The input must hold the 16-byte IV plus at least one ciphertext block, so 16 bytes
            // or fewer cannot be valid.
            if (bytes.length <= IV_LENGTH) {
                return "";
            }

            Cipher cipher = Cipher.getInstance(POST_CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(POST_KEY, "AES"), new IvParameterSpec(bytes, 0, IV_LENGTH));
            // The first 16 bytes are the IV and the rest is decrypted; a wrong key or damaged data
            // usually fails the padding check and ends up in the catch.
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Guardzilla.appendLog("The stored value could not be decrypted: " + e.getMessage(), RestHandler.class.getSimpleName());
            return "";
        }
    }

    /* Accounts */

    public static JSONObject userLogin(String email, String pass) {
        JSONObject body = new JSONObject();
        put(body, "Email", email);
        put(body, "Password", pass);
        return postObject("userLogin", body);
    }

    public static JSONObject registerUser(int userID, String email, String pass, String phone, String callingCode, String regId,
                                          String device, String os, String carrier, String appVersion, String installId) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "Email", email);
        put(body, "Password", pass);
        put(body, "Phone", phone);
        put(body, "CallingCode", callingCode);
        put(body, "RegistrationID", regId);
        put(body, "Device", device);
        put(body, "OS", os);
        put(body, "Carrier", carrier);
        put(body, "AppVersion", appVersion);
        put(body, "InstallID", installId);

        JSONObject result = postObject("registerUser", body);
        // Never null: a failed request gives an empty object, so callers must check its fields
        // rather than test for null.
        return result != null ? result : new JSONObject();
    }

    public static JSONObject updateUser(int userID, String email, String pass, String phone, String callingCode) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "Email", email);
        put(body, "Password", pass);
        put(body, "Phone", phone);
        put(body, "CallingCode", callingCode);
        return postObject("updateUser", body);
    }

    public static JSONObject sendForgotPassword(String email) {
        JSONObject body = new JSONObject();
        put(body, "Email", email);
        return postObject("sendForgotPassword", body);
    }

    /* Cameras */

    public static JSONObject getCameraList(int userID) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        return postObject("getCameraList", body);
    }

    public static JSONObject getCameraDevice(int userID, String uid) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "UID", uid);
        return postObject("getCameraDevice", body);
    }

    /**
     * Uploads the camera's settings without waiting; callers make this call on the UI thread.
     */
    public static void addCameraDevice(int userID, Device device, int timeZoneHours) {
        final JSONObject body;

        try {
            // The body is built before the request is queued, so the Device is read on the
            // caller's thread; if building fails, the error is logged and nothing is sent.
            body = deviceBody(userID, device, timeZoneHours);
        } catch (Exception e) {
            Guardzilla.appendLog("The camera could not be sent to the server: " + e, RestHandler.class.getSimpleName());
            return;
        }

        // Queued behind any earlier background calls and run after them; the reply is thrown away,
        // so a server error shows up only in the log.
        mBackground.execute(new Runnable() {
            @Override
            public void run() {
                postObject("addCameraDevice", body);
            }
        });
    }

    public static JSONObject registerCameraDevice(int userID, Device device, int timeZoneHours) {
        // Uses the same body as addCameraDevice, but the request is sent while the caller waits
        // and the parsed reply is returned.
        return postObject("registerCameraDevice", deviceBody(userID, device, timeZoneHours));
    }

    public static JSONObject deleteCamera(int userID, String uid) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "UID", uid);
        return postObject("deleteCamera", body);
    }

    public static JSONObject getCameraAuthorized(int userID, String uid) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "UID", uid);
        return postObject("getCameraAuthorized", body);
    }

    /**
     * Collects the camera's full settings for both upload calls by reading every getter on the
     * Device, so a null Device throws here; addCameraDevice catches that.
     */
    private static JSONObject deviceBody(int userID, Device device, int timeZoneHours) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "UID", device.getUID());
        put(body, "Name", device.getName());
        // The stored password is decrypted first, so the server receives it as plain text; if
        // decryption fails, an empty string is sent.
        put(body, "Password", decryptPostData(device.getPassword()));
        put(body, "CameraType", device.getType());
        // The device keeps these switches as numbers, and any nonzero value is sent as true.
        put(body, "PushEnabled", device.getPush() != 0);
        put(body, "TextEnabled", device.getText() != 0);
        put(body, "EmailEnabled", device.getEmail() != 0);
        put(body, "AutoArmEnabled", device.getAutoArm() != 0);
        put(body, "SortOrder", device.getOrder());
        put(body, "Firmware", device.getFirmware());
        put(body, "Model", device.getModel());
        put(body, "Orientation", device.getOrientation());
        put(body, "HomeAngle", (double) device.getAngle());
        put(body, "SoundDetectionEnabled", device.getSoundDetectionEnable());
        put(body, "SoundSensitivity", device.getSoundSensitivity());
        put(body, "MotionSensitivity", device.getMotionSensitivity());
        put(body, "VideoQuality", device.getVideoQuality());
        put(body, "SirenEnabled", device.getSirenEnabled() != 0);
        put(body, "SirenDuration", device.getSirenDuration());
        // The offset is sent in whole hours, as the caller passed it.
        put(body, "TimeZone", timeZoneHours);
        return body;
    }

    /* Sharing */

    public static JSONObject getInvitationList(int userID) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        return postObject("getInvitationList", body);
    }

    public static JSONObject sendInvitation(int userID, String uid, String email) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "UID", uid);
        put(body, "Email", email);
        return postObject("sendInvitation", body);
    }

    public static JSONObject acceptInvitation(int userID, String guid) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        // The invitation is identified by its GUID, not by the camera UID.
        put(body, "InvitationGUID", guid);
        return postObject("acceptInvitation", body);
    }

    public static JSONObject declineInvitation(int userID, String guid) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "InvitationGUID", guid);
        return postObject("declineInvitation", body);
    }

    public static JSONArray getShareList(int userID, String uid) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "UID", uid);
        // The reply to this call is a JSON array, so it goes through postArray; a reply that is a
        // JSON object counts as unreadable and gives null.
        return postArray("getShareList", body);
    }

    public static JSONObject deleteShare(int userID, String email, String uid) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "Email", email);
        put(body, "UID", uid);
        return postObject("deleteShare", body);
    }

    /* Events and alarms */

    /**
     * Logs an arm or disarm without waiting; callers make this call on the UI thread. The phone
     * that made the change already shows it, so the server is told which phone that was.
     */
    public static void addEventLog(int userID, String uid, String event, boolean nest, Guardzilla application) {
        final JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "UID", uid);
        put(body, "EventType", event);
        put(body, "Nest", nest);

        // An application passed in explicitly wins; otherwise the one from setApplication is used,
        // and with neither, MobileDeviceID is left out of the body.
        Guardzilla app = application != null ? application : mApplication;

        if (app != null && app.signupPrefs != null) {
            // Zero is sent when the preference was never stored.
            put(body, "MobileDeviceID", app.signupPrefs.getInt("MobileDeviceID", 0));
        }

        mBackground.execute(new Runnable() {
            @Override
            public void run() {
                postObject("addEventLog", body);
            }
        });
    }

    /**
     * No UID is sent; the body carries only the user and these settings.
     */
    public static JSONObject armDisarmCameras(int userID, int sensitivity, boolean siren, int sirenDuration) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "Sensitivity", sensitivity);
        put(body, "Siren", siren);
        put(body, "SirenDuration", sirenDuration);
        return postObject("armDisarmCameras", body);
    }

    public static JSONObject getVideoInformation(int userID, int mobileDeviceID, List<String> uids) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "MobileDeviceID", mobileDeviceID);
        // The list becomes a JSON array of strings in the same order.
        put(body, "UIDs", new JSONArray(uids));
        return postObject("getVideoInformation", body);
    }

    public static JSONObject saveAlarmVideo(int userID, String alarmId) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "AlarmID", alarmId);
        return postObject("saveAlarmVideo", body);
    }

    public static JSONObject getSignedVideoURL(int userID, String alarmId) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "AlarmID", alarmId);
        return postObject("getSignedVideoURL", body);
    }

    /**
     * The only alarm call without UserID; the alarm is named by its id alone.
     */
    public static JSONObject getAlarmInfo(String alarmId) {
        JSONObject body = new JSONObject();
        put(body, "AlarmID", alarmId);
        return postObject("getAlarmInfo", body);
    }

    public static JSONObject acknowledgeAlarm(int userID, String alarmId) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "AlarmID", alarmId);
        return postObject("acknowledgeAlarm", body);
    }

    /**
     * The request carries only the firmware string and the camera type, with no user or camera
     * UID.
     */
    public static JSONObject getFirmwareUpdate(String firmware, int cameraType) {
        JSONObject body = new JSONObject();
        put(body, "Firmware", firmware);
        put(body, "CameraType", cameraType);
        return postObject("getFirmwareUpdate", body);
    }

    /* Subscriptions */

    public static JSONArray getActiveSubscriptions(int userID) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        // Unlike getPurchasedSubscriptions, a failure here returns null.
        return postArray("getActiveSubscriptions", body);
    }

    public static JSONArray getPurchasedSubscriptions(int userID) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);

        JSONArray result = postArray("getPurchasedSubscriptions", body);
        // An empty array stands in for a failure, so callers can iterate without a null check but
        // cannot tell "no purchases" from a failed request.
        return result != null ? result : new JSONArray();
    }

    public static JSONArray addSubscription(int userID, String sku, String token, String payload, int source) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "Sku", sku);
        put(body, "Token", token);
        put(body, "Payload", payload);
        put(body, "Source", source);

        JSONArray result = postArray("addSubscription", body);
        // As in getPurchasedSubscriptions, a failure comes back as an empty array rather than
        // null.
        return result != null ? result : new JSONArray();
    }

    /**
     * Removes a cancelled or refunded purchase without waiting; the billing listener that calls
     * this runs on the UI thread.
     */
    public static void deleteSubscription(int userID, String sku) {
        final JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "Sku", sku);

        // The billing listener is not kept waiting on the network, and the request joins the same
        // ordered queue as the event logs.
        mBackground.execute(new Runnable() {
            @Override
            public void run() {
                postObject("deleteSubscription", body);
            }
        });
    }

    /* Diagnostics */

    public static JSONObject addReportLog(int userID, int mobileDeviceID, String uid, int mode, String ip, String ssid, String message) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "MobileDeviceID", mobileDeviceID);
        put(body, "UID", uid);
        put(body, "Mode", mode);
        put(body, "IP", ip);
        put(body, "SSID", ssid);
        put(body, "Message", message);
        return postObject("addReportLog", body);
    }

    /* Professional monitoring */

    public static JSONArray getMaaSSiteList(int userID) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        return postArray("getMaaSSiteList", body);
    }

    public static JSONObject addMaaSSite(int userID, GZHashMap<String, Object> site) {
        // A failed request becomes an empty object, so callers never get null here.
        JSONObject body = siteBody(userID, site);
        JSONObject result = postObject("addMaaSSite", body);
        return result != null ? result : new JSONObject();
    }

    public static JSONObject updateMaaSSite(int userID, GZHashMap<String, Object> site) {
        return postObject("updateMaaSSite", siteBody(userID, site));
    }

    public static JSONObject addMaaSContact(int userID, String locationId, GZHashMap<String, Object> contact) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "UserLocationID", locationId);
        put(body, "UserLocationContactID", contact.get("userlocationcontactid", "-1"));
        put(body, "FirstName", contact.get("first", ""));
        put(body, "LastName", contact.get("last", ""));
        put(body, "Pin", contact.get("pin", ""));
        put(body, "PhoneID", contact.get("phoneid", "-1"));
        put(body, "PhoneNumber", contact.get("phone", ""));
        put(body, "PhoneType", contact.get("type", "C"));

        JSONObject result = postObject("addMaaSContact", body);
        return result != null ? result : new JSONObject();
    }

    public static JSONObject removeMaaSContact(int userID, String contactId) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "UserLocationContactID", contactId);
        return postObject("removeMaaSContact", body);
    }

    public static JSONObject addMaaSDevice(int userID, String locationId, String uid) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "UserLocationID", locationId);
        put(body, "UID", uid);
        return postObject("addMaaSDevice", body);
    }

    public static JSONObject removeMaaSDevice(int userID, String locationId, String uid) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "UserLocationID", locationId);
        put(body, "UID", uid);
        return postObject("removeMaaSDevice", body);
    }

    /**
     * Shared by addMaaSSite and updateMaaSSite; it maps the site map's short keys to the server's
     * field names, and each key is read with a fallback value.
     */
    private static JSONObject siteBody(int userID, GZHashMap<String, Object> site) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "UserLocationID", site.get("userlocationid", "-1"));
        put(body, "Active", site.get("active", ""));
        put(body, "LocationName", site.get("name", ""));
        put(body, "LocationPhone", site.get("phone", ""));
        put(body, "Codeword", site.get("code", ""));
        put(body, "Address1", site.get("addr1", ""));
        put(body, "Address2", site.get("addr2", ""));
        put(body, "City", site.get("city", ""));
        put(body, "State", site.get("state", ""));
        put(body, "Zip", site.get("zip", ""));
        return body;
    }

    /* Call button contacts */

    public static JSONObject getDeviceContactList(int userID, String uid) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "UID", uid);
        return postObject("getDeviceContactList", body);
    }

    public static JSONObject addDeviceContact(int userID, String uid, String email, int slot) {
        JSONObject body = new JSONObject();
        put(body, "UserID", userID);
        put(body, "UID", uid);
        put(body, "EmailAddress", email);
        put(body, "Slot", slot);
        return postObject("addDeviceContact", body);
    }

    /* Help */

    public static JSONObject getTilesJSON() {
        // Sends an empty JSON object, since this call takes no parameters.
        return postObject("getTilesJSON", new JSONObject());
    }

    /* Transport */

    private static void put(JSONObject body, String key, Object value) {
        try {
            body.put(key, value);
        } catch (JSONException e) {
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), RestHandler.class.getSimpleName());
        }
    }

    /**
     * A null from post passes straight through; otherwise the reply must be a JSON object, so an
     * array or plain text is logged and gives null.
     */
    private static JSONObject postObject(String call, JSONObject body) {
        String reply = post(call, body);

        if (reply == null) {
            return null;
        }

        try {
            return new JSONObject(reply);
        } catch (JSONException e) {
            Guardzilla.appendLog(String.format("The reply to %s could not be read: %s", call, e.getMessage()), RestHandler.class.getSimpleName());
            return null;
        }
    }

    /**
     * Does the same as postObject for calls whose reply is a top-level JSON array.
     */
    private static JSONArray postArray(String call, JSONObject body) {
        String reply = post(call, body);

        if (reply == null) {
            return null;
        }

        try {
            return new JSONArray(reply);
        } catch (JSONException e) {
            Guardzilla.appendLog(String.format("The reply to %s could not be read: %s", call, e.getMessage()), RestHandler.class.getSimpleName());
            return null;
        }
    }

    /**
     * Sends the request and returns the reply text, or null on any failure. On the UI thread the
     * request runs on a worker while the caller waits, as the network may not be used there.
     */
    private static String post(final String call, final JSONObject body) {
        Looper mainLooper = Looper.getMainLooper();

        // Android forbids network use on the main thread, so a call made there goes to
        // mForeground. The main thread then blocks in get, so it has at most one request in that
        // pool at a time, and a slow server stalls the UI until send ends, limited only by the
        // connect and read timeouts.
        if (mainLooper != null && mainLooper.getThread() == Thread.currentThread()) {
            try {
                return mForeground.submit(new Callable<String>() {
                    @Override
                    public String call() {
                        return send(call, body);
                    }
                }).get();
            } catch (Exception e) {
                // get can also throw ExecutionException, but send catches its own exceptions and
                // returns null, so this path mainly means the wait was interrupted.
                Guardzilla.appendLog(String.format("The %s request was interrupted: %s", call, e), RestHandler.class.getSimpleName());
                return null;
            }
        }

        return send(call, body);
    }

    /**
     * Performs one blocking HTTP POST on the current thread and returns the body of a 200 reply as
     * UTF-8 text; every other outcome is logged and returns null.
     */
    private static String send(String call, JSONObject body) {
        HttpURLConnection connection = null;

        try {
            // The call name is appended to the base exactly as given, so the base must end with a
            // slash; "userLogin" becomes base plus "userLogin".
            URL url = new URL(System.getProperty(API_PROPERTY, DEFAULT_API) + call);
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // Fixed-length streaming sends a Content-Length equal to the exact UTF-8 byte count
            // instead of chunking, which is why the body is encoded before connecting.
            connection.setFixedLengthStreamingMode(data.length);

            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();

            // getResponseCode waits for the server's answer; only 200 counts as success, so even a
            // 201 or 204 returns null.
            int status = connection.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK) {
                Guardzilla.appendLog(String.format("The %s request failed with HTTP %d.", call, status), RestHandler.class.getSimpleName());
                return null;
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;

            // Reads the whole reply into memory in 4 KB chunks until the end of the stream.
            while ((count = in.read(buffer)) != -1) {
                reply.write(buffer, 0, count);
            }
            in.close();

            // The reply bytes are decoded as UTF-8, whatever charset the server declares.
            return new String(reply.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Guardzilla.appendLog(String.format("The %s request failed: %s", call, e), RestHandler.class.getSimpleName());
            return null;
        } finally {
            // Runs on every path, including the early return for a status other than 200.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
