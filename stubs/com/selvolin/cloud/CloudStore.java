// Stands in for the vendor cloud's data and the work behind each call the app's RestHandler makes
// (accounts, cameras and their settings, sharing, call-button contacts, events and alarms,
// subscriptions, monitoring sites, firmware and help). Everything is kept in memory. Plain JDK
// code plus org.json; no Android classes.
package com.selvolin.cloud;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudStore {

    static final String NO_USER = "No matching user found.";
    static final String WRONG_PASSWORD = "The password does not match.";
    static final String EMAIL_IN_USE = "The email address is already in use.";
    static final String NOT_YOUR_CAMERA = "The camera is registered to another account.";
    static final String NO_CAMERA = "No matching camera found.";
    static final String NO_ALARM = "No matching alarm found.";
    static final String NO_SITE = "No matching location found.";

    /** Seconds a monitored alarm stays open for the owner to cancel it. */
    static final int MONITOR_WINDOW = 300;
    /** Most events one getVideoInformation reply carries. */
    static final int BATCH = 10;
    /** The automation services a login names, each as the key Automation<service>. */
    static final String[] AUTOMATION = {"Nest", "IFTTT", "Alexa", "Google", "Smart"};

    static final class Account {
        int id;
        String email;
        String password;
        String phone = "";
        String callingCode = "";
        long created;
        boolean optOut;
        boolean nestEnabled;
        boolean subscriptionPicked;
        String subscriptionTitle = "One Final Step...";
        String whatsNewDelay = "";
        boolean go360Promo;
        boolean automationEnabled;
        final Set<String> automation = new HashSet<>();
        long promoStart;
        long promoEnd;
        final Map<String, MobileDevice> mobiles = new LinkedHashMap<>();
        final Map<String, Purchase> purchases = new LinkedHashMap<>();
    }

    static final class MobileDevice {
        int id;
        String registrationId;
        String device;
        String os;
        String carrier;
        String appVersion;
    }

    static final class Purchase {
        String sku;
        String token;
        int source;
        long time;
    }

    static final class Camera {
        String uid;
        int ownerId;
        JSONObject settings = new JSONObject();
        final Set<Integer> sharedWith = new HashSet<>();
        String[] contacts;
        JSONObject armRequest;
    }

    static final class Invitation {
        String guid;
        String uid;
        int fromId;
        String email;
    }

    static final class Event {
        long id;
        String uid;
        String type;
        long time;
        String[] files = new String[3];
        int duration;
        byte[] video;
        boolean nest;
        boolean saved;
        boolean monitored;
        boolean cleared;
        final Set<Integer> deliveredTo = new HashSet<>();
    }

    static final class Site {
        int id;
        int ownerId;
        String name = "";
        String phone = "";
        String codeword = "";
        String addr1 = "";
        String addr2 = "";
        String city = "";
        String state = "";
        String zip = "";
        final List<String> devices = new ArrayList<>();
        final List<Contact> contacts = new ArrayList<>();
    }

    static final class Contact {
        int id;
        String first = "";
        String last = "";
        String pin = "";
        int phoneId;
        String phone = "";
        String type = "C";
    }

    final CloudCatalogue catalogue = new CloudCatalogue();
    final String baseUrl;

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Camera> cameras = new LinkedHashMap<>();
    private final List<Invitation> invitations = new ArrayList<>();
    private final List<Event> events = new ArrayList<>();
    private final List<Site> sites = new ArrayList<>();
    private final List<JSONObject> reportLog = new ArrayList<>();
    private final List<String> outbox = new ArrayList<>();

    private String anniversaryDelay = "";
    private String anniversaryUrl = "";

    private int nextAccountId = 1001;
    private int nextMobileId = 1;
    private long nextEventId = 50001;
    private int nextSiteId = 101;
    private int nextContactId = 1;
    private int nextPhoneId = 1;

    CloudStore(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Answers one call; null when there is no such call. */
    synchronized Object handle(String call, JSONObject in) throws JSONException {
        switch (call) {
            case "userLogin": return userLogin(in);
            case "registerUser": return registerUser(in);
            case "updateUser": return updateUser(in);
            case "sendForgotPassword": return sendForgotPassword(in);
            case "getCameraList": return getCameraList(in);
            case "getCameraDevice": return getCameraDevice(in);
            case "addCameraDevice": return saveCamera(in);
            case "registerCameraDevice": return saveCamera(in);
            case "deleteCamera": return deleteCamera(in);
            case "getCameraAuthorized": return getCameraAuthorized(in);
            case "getInvitationList": return getInvitationList(in);
            case "sendInvitation": return sendInvitation(in);
            case "acceptInvitation": return acceptInvitation(in);
            case "declineInvitation": return declineInvitation(in);
            case "getShareList": return getShareList(in);
            case "deleteShare": return deleteShare(in);
            case "addEventLog": return addEventLog(in);
            case "armDisarmCameras": return armDisarmCameras(in);
            case "getVideoInformation": return getVideoInformation(in);
            case "saveAlarmVideo": return saveAlarmVideo(in);
            case "getSignedVideoURL": return getSignedVideoURL(in);
            case "getAlarmInfo": return getAlarmInfo(in);
            case "acknowledgeAlarm": return acknowledgeAlarm(in);
            case "getFirmwareUpdate": return getFirmwareUpdate(in);
            case "getActiveSubscriptions": return getActiveSubscriptions(in);
            case "getPurchasedSubscriptions": return getPurchasedSubscriptions(in);
            case "addSubscription": return addSubscription(in);
            case "deleteSubscription": return deleteSubscription(in);
            case "addReportLog": return addReportLog(in);
            case "getMaaSSiteList": return getMaaSSiteList(in);
            case "addMaaSSite": return addMaaSSite(in);
            case "updateMaaSSite": return updateMaaSSite(in);
            case "addMaaSContact": return addMaaSContact(in);
            case "removeMaaSContact": return removeMaaSContact(in);
            case "addMaaSDevice": return addMaaSDevice(in);
            case "removeMaaSDevice": return removeMaaSDevice(in);
            case "getDeviceContactList": return getDeviceContactList(in);
            case "addDeviceContact": return addDeviceContact(in);
            case "getTilesJSON": return getTilesJSON();
            case "camera/alarm": return reportAlarm(in);
            case "camera/poll": return pollCamera(in);
            default: return null;
        }
    }

    /* Accounts */

    private Account account(JSONObject in) {
        return accounts.get(in.optInt("UserID", 0));
    }

    private Account accountByEmail(String email) {
        if (email == null) {
            return null;
        }
        String key = email.trim().toLowerCase();
        for (Account account : accounts.values()) {
            if (account.email.equals(key)) {
                return account;
            }
        }
        return null;
    }

    private boolean hasKind(Account account, String kind) {
        for (Purchase purchase : account.purchases.values()) {
            CloudCatalogue.Plan plan = catalogue.plan(purchase.sku);
            if (plan != null && plan.kind.equals(kind)) {
                return true;
            }
        }
        return false;
    }

    private int daysRetained(Account account) {
        int days = CloudCatalogue.DEFAULT_DAYS_RETAINED;
        for (Purchase purchase : account.purchases.values()) {
            CloudCatalogue.Plan plan = catalogue.plan(purchase.sku);
            if (plan != null && plan.daysRetained > days) {
                days = plan.daysRetained;
            }
        }
        return days;
    }

    private void putPromo(JSONObject out, Account account) throws JSONException {
        out.put("HasPromo", account.promoEnd != 0);
        out.put("StartDate", account.promoStart);
        out.put("EndDate", account.promoEnd);
    }

    private JSONObject userLogin(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = accountByEmail(in.optString("Email", ""));

        if (account == null) {
            out.put("UserID", -1);
            out.put("Phone", "");
            out.put("ErrorMsg", NO_USER);
            return out;
        }
        if (!account.password.equals(in.optString("Password", ""))) {
            out.put("UserID", -1);
            out.put("Phone", "");
            out.put("ErrorMsg", WRONG_PASSWORD);
            return out;
        }

        out.put("UserID", account.id);
        out.put("Phone", account.phone);
        out.put("ErrorMsg", "");
        out.put("HasCloud", hasKind(account, CloudCatalogue.KIND_CLOUD));
        out.put("HasMaaS", hasKind(account, CloudCatalogue.KIND_MAAS));
        putPromo(out, account);
        out.put("SubscriptionPicked", account.subscriptionPicked);
        out.put("SubscriptionTitle", account.subscriptionTitle);
        out.put("OptOut", account.optOut);
        out.put("NestEnabled", account.nestEnabled);
        out.put("GO360Promo", account.go360Promo);
        out.put("AutomationEnabled", account.automationEnabled);
        for (String service : AUTOMATION) {
            out.put("Automation" + service, account.automation.contains(service));
        }
        out.put("WhatsNewDelay", account.whatsNewDelay);
        out.put("DaysSinceSignup", (int) ((now() - account.created) / 86400L));
        if (anniversaryDelay.length() != 0) {
            out.put("AnniversaryDelay", anniversaryDelay);
            out.put("AnniversaryURL", anniversaryUrl);
        }
        if (catalogue.androidVersion != null) {
            out.put("AndroidVersion", catalogue.androidVersion);
        }
        return out;
    }

    private JSONObject registerUser(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        int userId = in.optInt("UserID", 0);
        String email = in.optString("Email", "").trim().toLowerCase();
        String password = in.optString("Password", "");
        Account byEmail = accountByEmail(email);
        Account account;

        if (userId > 0) {
            account = accounts.get(userId);
            if (account == null) {
                out.put("UserID", -1);
                out.put("ErrorMsg", NO_USER);
                return out;
            }
            if (byEmail != null && byEmail != account) {
                out.put("UserID", -1);
                out.put("ErrorMsg", EMAIL_IN_USE);
                return out;
            }
        } else if (byEmail != null) {
            if (!byEmail.password.equals(password)) {
                out.put("UserID", -1);
                out.put("ErrorMsg", EMAIL_IN_USE);
                return out;
            }
            account = byEmail;
        } else {
            if (email.length() == 0) {
                out.put("UserID", -1);
                out.put("ErrorMsg", "An email address is required.");
                return out;
            }
            account = new Account();
            account.id = nextAccountId++;
            account.created = now();
            accounts.put(account.id, account);
        }

        if (email.length() != 0) {
            account.email = email;
        }
        account.password = password;
        account.phone = in.optString("Phone", account.phone);
        account.callingCode = in.optString("CallingCode", account.callingCode);

        String installId = in.optString("InstallID", "");
        if (installId.length() == 0) {
            installId = in.optString("Device", "");
        }
        MobileDevice mobile = account.mobiles.get(installId);
        if (mobile == null) {
            mobile = new MobileDevice();
            mobile.id = nextMobileId++;
            account.mobiles.put(installId, mobile);
        }
        mobile.registrationId = in.optString("RegistrationID", "");
        mobile.device = in.optString("Device", "");
        mobile.os = in.optString("OS", "");
        mobile.carrier = in.optString("Carrier", "");
        mobile.appVersion = in.optString("AppVersion", "");

        out.put("UserID", account.id);
        out.put("MobileDeviceID", mobile.id);
        out.put("ErrorMsg", "");
        return out;
    }

    private JSONObject updateUser(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);

        if (account == null) {
            out.put("ErrorMsg", NO_USER);
            return out;
        }
        String email = in.optString("Email", "").trim().toLowerCase();
        Account byEmail = accountByEmail(email);
        if (byEmail != null && byEmail != account) {
            out.put("ErrorMsg", EMAIL_IN_USE);
            return out;
        }
        if (email.length() != 0) {
            account.email = email;
        }
        account.password = in.optString("Password", account.password);
        account.phone = in.optString("Phone", account.phone);
        account.callingCode = in.optString("CallingCode", account.callingCode);
        out.put("ErrorMsg", "");
        return out;
    }

    private JSONObject sendForgotPassword(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = accountByEmail(in.optString("Email", ""));

        if (account == null) {
            out.put("Success", false);
            out.put("ErrorMsg", NO_USER);
            return out;
        }
        String code = UUID.randomUUID().toString().substring(0, 8);
        mail(account.email, "Guardzilla password reset",
                "A password reset was requested for your Guardzilla account. Your reset code is " + code + ".");
        out.put("Success", true);
        return out;
    }

    private void mail(String to, String subject, String body) {
        outbox.add(to + "\n" + subject + "\n" + body);
    }

    synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    synchronized void setAnniversary(String delayHours, String url) {
        anniversaryDelay = delayHours;
        anniversaryUrl = url;
    }

    synchronized JSONObject profile(String email) {
        Account account = accountByEmail(email);
        if (account == null) {
            return null;
        }
        JSONObject out = new JSONObject();
        try {
            out.put("Email", account.email);
            out.put("Phone", account.phone);
            out.put("CallingCode", account.callingCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** The account a test or the start names; an unknown email is their mistake. */
    private Account knownAccount(String email) {
        Account account = accountByEmail(email);
        if (account == null) {
            throw new IllegalArgumentException(NO_USER + " " + email);
        }
        return account;
    }

    synchronized void setPromo(String email, long start, long end) {
        Account account = knownAccount(email);
        account.promoStart = start;
        account.promoEnd = end;
    }

    synchronized void setAutomation(String email, String... services) {
        Account account = knownAccount(email);
        account.automationEnabled = true;
        account.automation.addAll(List.of(services));
    }

    synchronized void setGO360Promo(String email) {
        Account account = knownAccount(email);
        account.go360Promo = true;
    }

    synchronized void setAppVersion(String version) {
        catalogue.androidVersion = version;
    }

    synchronized void setFirmware(int cameraType, String primary, String secondary) {
        catalogue.firmware.put(cameraType, new CloudCatalogue.Firmware(primary, secondary));
    }

    /* Cameras */

    private static boolean canSee(Account account, Camera camera) {
        return camera.ownerId == account.id || camera.sharedWith.contains(account.id);
    }

    private JSONObject cameraItem(Account account, Camera camera) throws JSONException {
        JSONObject item = new JSONObject();
        JSONObject s = camera.settings;
        boolean shared = camera.ownerId != account.id;
        item.put("UID", camera.uid);
        item.put("Name", s.optString("Name", camera.uid));
        item.put("Password", s.optString("Password", ""));
        item.put("IsShared", shared);
        item.put("HasInvites", !shared && (!camera.sharedWith.isEmpty() || hasInvitations(camera.uid)));
        item.put("PushEnabled", s.optBoolean("PushEnabled", false));
        item.put("TextEnabled", s.optBoolean("TextEnabled", false));
        item.put("EmailEnabled", s.optBoolean("EmailEnabled", false));
        item.put("AutoArmEnabled", s.optBoolean("AutoArmEnabled", false));
        item.put("CameraType", s.optInt("CameraType", 1));
        return item;
    }

    private JSONArray cameraList(Account account) throws JSONException {
        List<Camera> visible = new ArrayList<>();
        for (Camera camera : cameras.values()) {
            if (canSee(account, camera)) {
                visible.add(camera);
            }
        }
        visible.sort((a, b) -> Integer.compare(a.settings.optInt("SortOrder", 0), b.settings.optInt("SortOrder", 0)));
        JSONArray list = new JSONArray();
        for (Camera camera : visible) {
            list.put(cameraItem(account, camera));
        }
        return list;
    }

    private JSONObject getCameraList(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);

        if (account == null) {
            out.put("ErrorMsg", NO_USER);
            return out;
        }
        out.put("CameraList", cameraList(account));
        putPromo(out, account);
        return out;
    }

    private JSONObject getCameraDevice(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);
        Camera camera = cameras.get(in.optString("UID", ""));

        if (account == null || camera == null || !canSee(account, camera)) {
            out.put("Success", false);
            out.put("ErrorMsg", NO_CAMERA);
            return out;
        }
        out.put("Success", true);
        out.put("UID", camera.uid);
        out.put("PushEnabled", camera.settings.optBoolean("PushEnabled", false));
        out.put("TextEnabled", camera.settings.optBoolean("TextEnabled", false));
        out.put("EmailEnabled", camera.settings.optBoolean("EmailEnabled", false));
        out.put("AutoArmEnabled", camera.settings.optBoolean("AutoArmEnabled", false));
        return out;
    }

    /** addCameraDevice and registerCameraDevice: creates the camera for the caller, or stores the settings. */
    private JSONObject saveCamera(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);
        String uid = in.optString("UID", "");

        if (account == null) {
            out.put("Success", false);
            out.put("ErrorMsg", NO_USER);
            return out;
        }
        if (uid.length() == 0) {
            out.put("Success", false);
            out.put("ErrorMsg", NO_CAMERA);
            return out;
        }
        Camera camera = cameras.get(uid);
        if (camera == null) {
            camera = new Camera();
            camera.uid = uid;
            camera.ownerId = account.id;
            cameras.put(uid, camera);
        } else if (!canSee(account, camera)) {
            out.put("Success", false);
            out.put("ErrorMsg", NOT_YOUR_CAMERA);
            return out;
        }
        Iterator<String> keys = in.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("UserID")) {
                camera.settings.put(key, in.get(key));
            }
        }
        out.put("Success", true);
        return out;
    }

    private JSONObject deleteCamera(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);
        String uid = in.optString("UID", "");
        Camera camera = cameras.get(uid);

        if (account == null || camera == null || !canSee(account, camera)) {
            out.put("Success", false);
            out.put("ErrorMsg", NO_CAMERA);
            return out;
        }
        if (camera.ownerId == account.id) {
            cameras.remove(uid);
            invitations.removeIf(invitation -> invitation.uid.equals(uid));
            events.removeIf(event -> event.uid.equals(uid));
            for (Site site : sites) {
                site.devices.remove(uid);
            }
        } else {
            camera.sharedWith.remove(account.id);
        }
        out.put("Success", true);
        return out;
    }

    private JSONObject getCameraAuthorized(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);
        Camera camera = cameras.get(in.optString("UID", ""));

        out.put("HasCameraPermission", account != null && (camera == null || canSee(account, camera)));
        return out;
    }

    /* Sharing */

    private boolean hasInvitations(String uid) {
        for (Invitation invitation : invitations) {
            if (invitation.uid.equals(uid)) {
                return true;
            }
        }
        return false;
    }

    private JSONArray inviteList(Account account) throws JSONException {
        JSONArray list = new JSONArray();
        for (Invitation invitation : invitations) {
            Camera camera = cameras.get(invitation.uid);
            Account from = accounts.get(invitation.fromId);
            if (invitation.email.equals(account.email) && camera != null && from != null) {
                JSONObject item = new JSONObject();
                item.put("UID", invitation.uid);
                item.put("Name", camera.settings.optString("Name", camera.uid));
                item.put("InvitedByEmail", from.email);
                item.put("InvitationGUID", invitation.guid);
                list.put(item);
            }
        }
        return list;
    }

    private JSONObject getInvitationList(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);

        if (account == null) {
            out.put("ErrorMsg", NO_USER);
            return out;
        }
        out.put("InviteList", inviteList(account));
        return out;
    }

    private JSONObject sendInvitation(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);
        String uid = in.optString("UID", "");
        String email = in.optString("Email", "").trim().toLowerCase();
        Camera camera = cameras.get(uid);

        if (account == null || camera == null || camera.ownerId != account.id) {
            out.put("Success", false);
            out.put("ErrorMsg", NO_CAMERA);
            return out;
        }
        Account invitee = accountByEmail(email);
        if (email.length() == 0 || email.equals(account.email) || (invitee != null && camera.sharedWith.contains(invitee.id))) {
            out.put("Success", false);
            return out;
        }
        for (Invitation invitation : invitations) {
            if (invitation.uid.equals(uid) && invitation.email.equals(email)) {
                out.put("Success", true);
                out.put("InvitationGUID", invitation.guid);
                return out;
            }
        }
        Invitation invitation = new Invitation();
        invitation.guid = UUID.randomUUID().toString();
        invitation.uid = uid;
        invitation.fromId = account.id;
        invitation.email = email;
        invitations.add(invitation);
        mail(email, "Guardzilla camera invitation",
                account.email + " has shared the camera \"" + camera.settings.optString("Name", uid) + "\" with you.");
        out.put("Success", true);
        out.put("InvitationGUID", invitation.guid);
        return out;
    }

    private Invitation invitationFor(Account account, String guid) {
        for (Invitation invitation : invitations) {
            if (invitation.guid.equals(guid) && invitation.email.equals(account.email)) {
                return invitation;
            }
        }
        return null;
    }

    private JSONObject acceptInvitation(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);

        if (account == null) {
            out.put("Success", false);
            out.put("ErrorMsg", NO_USER);
            return out;
        }
        Invitation invitation = invitationFor(account, in.optString("InvitationGUID", ""));
        boolean accepted = false;
        if (invitation != null) {
            invitations.remove(invitation);
            Camera camera = cameras.get(invitation.uid);
            if (camera != null && camera.ownerId != account.id) {
                camera.sharedWith.add(account.id);
                accepted = true;
            }
        }
        out.put("Success", accepted);
        out.put("InviteList", inviteList(account));
        out.put("CameraList", cameraList(account));
        return out;
    }

    private JSONObject declineInvitation(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);
        Invitation invitation = account == null ? null : invitationFor(account, in.optString("InvitationGUID", ""));

        if (invitation != null) {
            invitations.remove(invitation);
        }
        out.put("Success", invitation != null);
        return out;
    }

    private JSONArray getShareList(JSONObject in) {
        JSONArray list = new JSONArray();
        Account account = account(in);
        String uid = in.optString("UID", "");
        Camera camera = cameras.get(uid);

        if (account == null || camera == null || camera.ownerId != account.id) {
            return list;
        }
        for (Integer id : camera.sharedWith) {
            Account shared = accounts.get(id);
            if (shared != null) {
                list.put(shared.email);
            }
        }
        for (Invitation invitation : invitations) {
            if (invitation.uid.equals(uid)) {
                list.put(invitation.email);
            }
        }
        return list;
    }

    private JSONObject deleteShare(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);
        String uid = in.optString("UID", "");
        String email = in.optString("Email", "").trim().toLowerCase();
        Camera camera = cameras.get(uid);

        if (account == null || camera == null || camera.ownerId != account.id) {
            out.put("Success", false);
            out.put("ErrorMsg", NO_CAMERA);
            return out;
        }
        boolean removed = invitations.removeIf(invitation -> invitation.uid.equals(uid) && invitation.email.equals(email));
        Account shared = accountByEmail(email);
        if (shared != null && camera.sharedWith.remove(shared.id)) {
            removed = true;
        }
        out.put("Success", removed);
        return out;
    }

    /* Call button contacts */

    private JSONObject getDeviceContactList(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);
        Camera camera = cameras.get(in.optString("UID", ""));
        boolean found = account != null && camera != null && canSee(account, camera) && camera.contacts != null;

        out.put("Success", found);
        for (int i = 0; i < 3; i++) {
            out.put("EmailAddress" + (i + 1), found ? camera.contacts[i] : "");
        }
        return out;
    }

    private JSONObject addDeviceContact(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);
        Camera camera = cameras.get(in.optString("UID", ""));
        int slot = in.optInt("Slot", 0);

        if (account == null || camera == null || !canSee(account, camera) || slot < 1 || slot > 3) {
            out.put("Success", false);
            return out;
        }
        if (camera.contacts == null) {
            // Until addresses are set the call button mails the camera's owner, whom the app
            // shows as the first contact: slot 1 starts with the owner's address.
            Account owner = accounts.get(camera.ownerId);
            camera.contacts = new String[] {owner == null ? "" : owner.email, "", ""};
        }
        camera.contacts[slot - 1] = in.optString("EmailAddress", "").trim();
        // A cleared slot closes up, so the n-th address the app lists is always in slot n.
        List<String> kept = new ArrayList<>();
        for (String contact : camera.contacts) {
            if (!contact.isEmpty()) {
                kept.add(contact);
            }
        }
        for (int i = 0; i < 3; i++) {
            camera.contacts[i] = i < kept.size() ? kept.get(i) : "";
        }
        out.put("Success", true);
        return out;
    }

    /* Events and alarms */

    private Event newEvent(String uid, String type) {
        Event event = new Event();
        event.id = nextEventId++;
        event.uid = uid;
        event.type = type;
        event.time = now();
        events.add(event);
        return event;
    }

    private JSONObject addEventLog(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);
        Camera camera = cameras.get(in.optString("UID", ""));

        if (account == null || camera == null || !canSee(account, camera)) {
            out.put("Success", false);
            out.put("ErrorMsg", NO_CAMERA);
            return out;
        }
        Event event = newEvent(camera.uid, in.optString("EventType", "arm"));
        event.nest = in.optBoolean("Nest", false);
        int mobileId = in.optInt("MobileDeviceID", 0);
        if (mobileId > 0) {
            event.deliveredTo.add(mobileId);
        }
        out.put("Success", true);
        out.put("EventHistoryLogID", event.id);
        return out;
    }

    private JSONObject armDisarmCameras(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);

        if (account == null) {
            out.put("Success", false);
            out.put("ErrorMsg", NO_USER);
            return out;
        }
        int sensitivity = in.optInt("Sensitivity", 0);
        int count = 0;
        for (Camera camera : cameras.values()) {
            if (canSee(account, camera) && camera.settings.optBoolean("AutoArmEnabled", false)) {
                JSONObject request = new JSONObject();
                request.put("Armed", sensitivity != 0);
                request.put("Sensitivity", sensitivity);
                request.put("Siren", in.optBoolean("Siren", false));
                request.put("SirenDuration", in.optInt("SirenDuration", 0));
                request.put("Time", now());
                camera.armRequest = request;
                newEvent(camera.uid, sensitivity != 0 ? "auto-arm" : "auto-disarm");
                count++;
            }
        }
        out.put("Success", true);
        out.put("Cameras", count);
        return out;
    }

    /** A camera (or a test acting as one) fetches the arm or disarm request waiting for it. */
    private JSONObject pollCamera(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Camera camera = cameras.get(in.optString("UID", ""));

        if (camera == null || camera.armRequest == null) {
            out.put("Pending", false);
            return out;
        }
        out = new JSONObject(camera.armRequest.toString());
        out.put("Pending", true);
        camera.armRequest = null;
        return out;
    }

    /** A camera reports an alarm: motion with up to three snapshots, or a video clip. */
    private JSONObject reportAlarm(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        String uid = in.optString("UID", "");

        if (uid.length() == 0) {
            out.put("Success", false);
            out.put("ErrorMsg", NO_CAMERA);
            return out;
        }
        Event event = newEvent(uid, in.optString("EventType", "motion"));
        for (int i = 0; i < 3; i++) {
            String file = in.optString("File" + (i + 1), "");
            event.files[i] = file.length() != 0 ? file : null;
        }
        String video = in.optString("Video", "");
        if (video.length() != 0) {
            event.video = Base64.getMimeDecoder().decode(video);
        }
        event.duration = in.optInt("Duration", 0);

        Camera camera = cameras.get(uid);
        if (camera != null) {
            Account owner = accounts.get(camera.ownerId);
            if (owner != null && hasKind(owner, CloudCatalogue.KIND_MAAS)) {
                for (Site site : sites) {
                    if (site.ownerId == owner.id && site.devices.contains(uid)) {
                        event.monitored = true;
                    }
                }
            }
        }
        out.put("Success", true);
        out.put("AlarmID", event.id);
        out.put("Monitored", event.monitored);
        return out;
    }

    private Event event(String id) {
        try {
            long eventId = Long.parseLong(id.trim());
            for (Event event : events) {
                if (event.id == eventId) {
                    return event;
                }
            }
        } catch (NumberFormatException e) {
            // not one of ours
        }
        return null;
    }

    private boolean canSee(Account account, Event event) {
        Camera camera = cameras.get(event.uid);
        return account != null && camera != null && canSee(account, camera);
    }

    private JSONObject getVideoInformation(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);

        if (account == null) {
            out.put("ErrorMsg", NO_USER);
            return out;
        }
        int mobileId = in.optInt("MobileDeviceID", 0);
        Set<String> uids = new HashSet<>();
        JSONArray list = in.optJSONArray("UIDs");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                uids.add(list.optString(i));
            }
        }
        int days = daysRetained(account);
        long oldest = now() - days * 86400L;

        JSONArray alarms = new JSONArray();
        for (Event event : events) {
            if (alarms.length() >= BATCH) {
                break;
            }
            if (!uids.contains(event.uid) || !canSee(account, event) || event.deliveredTo.contains(mobileId)) {
                continue;
            }
            if (event.time < oldest && !event.saved) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("DateTimeStamp", event.time);
            item.put("AlarmID", event.id);
            item.put("EventHistoryLogID", event.id);
            item.put("EventType", event.type);
            item.put("DeviceUID", event.uid);
            for (int i = 0; i < 3; i++) {
                if (event.files[i] != null) {
                    item.put("File" + (i + 1), event.files[i]);
                }
            }
            item.put("Duration", event.duration);
            alarms.put(item);
            event.deliveredTo.add(mobileId);
        }
        out.put("DaysRetained", days);
        out.put("Alarms", alarms);
        return out;
    }

    private JSONObject saveAlarmVideo(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Event event = event(in.optString("AlarmID", ""));
        boolean ok = event != null && event.video != null && canSee(account(in), event);

        if (ok) {
            event.saved = true;
        }
        out.put("Success", ok);
        return out;
    }

    private JSONObject getSignedVideoURL(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);
        Event event = event(in.optString("AlarmID", ""));

        if (event == null || !canSee(account, event)) {
            out.put("url", "");
            out.put("ErrorMsg", NO_ALARM);
            return out;
        }
        if (event.video == null) {
            // The camera has not uploaded the clip yet.
            out.put("url", "");
            return out;
        }
        JSONObject token = new JSONObject();
        token.put("UserID", "cloud");
        token.put("Password", "");
        token.put("uid", String.valueOf(account.id));
        out.put("url", baseUrl + "activitylog/" + event.id + ".mp4?token="
                + URLEncoder.encode(CloudCipher.encrypt(token.toString()), StandardCharsets.UTF_8));
        return out;
    }

    /** The clip of an alarm for the account named in the encrypted token, or null. */
    synchronized byte[] video(String alarmId, String token) {
        String plain = token == null ? null : CloudCipher.decrypt(token);
        if (plain == null) {
            return null;
        }
        try {
            Account account = accounts.get(Integer.parseInt(new JSONObject(plain).optString("uid", "0").trim()));
            Event event = event(alarmId);
            if (event != null && event.video != null && canSee(account, event)) {
                return event.video;
            }
        } catch (JSONException | NumberFormatException e) {
            // an unreadable token gets no video
        }
        return null;
    }

    private JSONObject getAlarmInfo(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Event event = event(in.optString("AlarmID", ""));

        if (event == null || !event.monitored) {
            out.put("Error", NO_ALARM);
            return out;
        }
        out.put("AlarmID", String.valueOf(event.id));
        out.put("UID", event.uid);
        out.put("Cleared", event.cleared);
        out.put("TimeRemaining", MONITOR_WINDOW - (int) (now() - event.time));
        return out;
    }

    private JSONObject acknowledgeAlarm(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Event event = event(in.optString("AlarmID", ""));
        boolean ok = event != null && canSee(account(in), event);

        if (ok) {
            event.cleared = true;
        }
        out.put("Success", ok);
        return out;
    }

    private JSONObject getFirmwareUpdate(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        CloudCatalogue.Firmware firmware = catalogue.firmware.get(in.optInt("CameraType", 0));

        if (firmware == null) {
            out.put("Success", false);
            return out;
        }
        out.put("Success", true);
        out.put("PrimaryVersion", firmware.primary);
        out.put("PrimaryVersionURL", firmwareURL(firmware.primary));
        out.put("PrimaryCode", CloudCatalogue.versionCode(firmware.primary));
        out.put("SecondaryVersion", firmware.secondary);
        out.put("SecondaryVersionURL", firmwareURL(firmware.secondary));
        out.put("SecondaryCode", CloudCatalogue.versionCode(firmware.secondary));
        return out;
    }

    private String firmwareURL(String version) {
        return baseUrl + "firmware/" + version.replace('.', '_') + ".bin";
    }

    /* Subscriptions */

    private JSONArray getActiveSubscriptions(JSONObject in) throws JSONException {
        JSONArray list = new JSONArray();
        for (CloudCatalogue.Plan plan : catalogue.plans) {
            if (!plan.kind.equals(CloudCatalogue.KIND_FREE)) {
                JSONObject item = new JSONObject();
                item.put("code", plan.code);
                // The app shows "text" as the description and "desc" as the name.
                item.put("text", plan.description);
                item.put("desc", plan.name);
                list.put(item);
            }
        }
        return list;
    }

    private JSONArray purchases(Account account) throws JSONException {
        JSONArray list = new JSONArray();
        if (account == null) {
            return list;
        }
        for (Purchase purchase : account.purchases.values()) {
            JSONObject item = new JSONObject();
            item.put("prod_code", purchase.sku);
            item.put("token", purchase.token);
            item.put("source", purchase.source);
            item.put("purchased", purchase.time);
            list.put(item);
        }
        return list;
    }

    private JSONArray getPurchasedSubscriptions(JSONObject in) throws JSONException {
        return purchases(account(in));
    }

    private JSONArray addSubscription(JSONObject in) throws JSONException {
        Account account = account(in);
        String sku = in.optString("Sku", "");

        if (account != null && catalogue.plan(sku) != null) {
            Purchase purchase = account.purchases.get(sku);
            if (purchase == null) {
                purchase = new Purchase();
                purchase.sku = sku;
                purchase.time = now();
                account.purchases.put(sku, purchase);
            }
            purchase.token = in.optString("Token", "");
            purchase.source = in.optInt("Source", 0);

            // The developer payload, when sent, is the app's encrypted purchase JSON.
            String payload = in.optString("Payload", "");
            if (payload.length() != 0) {
                String plain = CloudCipher.decrypt(java.net.URLDecoder.decode(payload, StandardCharsets.UTF_8));
                if (plain != null) {
                    purchase.source = new JSONObject(plain).optInt("source", purchase.source);
                }
            }
            account.subscriptionPicked = true;
        }
        return purchases(account);
    }

    private JSONObject deleteSubscription(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);

        out.put("Success", account != null && account.purchases.remove(in.optString("Sku", "")) != null);
        return out;
    }

    /* Diagnostics */

    private JSONObject addReportLog(JSONObject in) throws JSONException {
        JSONObject entry = new JSONObject(in.toString());
        entry.put("Time", now());
        reportLog.add(entry);

        JSONObject out = new JSONObject();
        out.put("Success", true);
        return out;
    }

    /* Professional monitoring */

    private Site site(Account account, String id) {
        if (account == null) {
            return null;
        }
        for (Site site : sites) {
            if (site.ownerId == account.id && String.valueOf(site.id).equals(id.trim())) {
                return site;
            }
        }
        return null;
    }

    private void readSite(Site site, JSONObject in) {
        site.name = in.optString("LocationName", site.name);
        site.phone = in.optString("LocationPhone", site.phone);
        site.codeword = in.optString("Codeword", site.codeword);
        site.addr1 = in.optString("Address1", site.addr1);
        site.addr2 = in.optString("Address2", site.addr2);
        site.city = in.optString("City", site.city);
        site.state = in.optString("State", site.state);
        site.zip = in.optString("Zip", site.zip);
    }

    private JSONArray getMaaSSiteList(JSONObject in) throws JSONException {
        JSONArray list = new JSONArray();
        Account account = account(in);

        if (account == null) {
            return list;
        }
        for (Site site : sites) {
            if (site.ownerId != account.id) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("UserLocationID", String.valueOf(site.id));
            item.put("Active", hasKind(account, CloudCatalogue.KIND_MAAS));
            item.put("LocationName", site.name);
            item.put("LocationPhone", site.phone);
            item.put("Codeword", site.codeword);
            item.put("Address1", site.addr1);
            item.put("Address2", site.addr2);
            item.put("City", site.city);
            item.put("State", site.state);
            item.put("Zip", site.zip);
            JSONArray devices = new JSONArray();
            for (String uid : site.devices) {
                JSONObject device = new JSONObject();
                device.put("UID", uid);
                devices.put(device);
            }
            item.put("Devices", devices);
            JSONArray contacts = new JSONArray();
            for (Contact contact : site.contacts) {
                JSONObject c = new JSONObject();
                c.put("UserLocationContactID", String.valueOf(contact.id));
                c.put("FirstName", contact.first);
                c.put("LastName", contact.last);
                c.put("Pin", contact.pin);
                JSONObject phone = new JSONObject();
                phone.put("PhoneID", String.valueOf(contact.phoneId));
                phone.put("PhoneNumber", contact.phone);
                phone.put("PhoneType", contact.type);
                c.put("Phone", phone);
                contacts.put(c);
            }
            item.put("Contacts", contacts);
            list.put(item);
        }
        return list;
    }

    private JSONObject addMaaSSite(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);

        if (account == null) {
            out.put("Success", false);
            out.put("ErrorMsg", NO_USER);
            return out;
        }
        Site site = new Site();
        site.id = nextSiteId++;
        site.ownerId = account.id;
        readSite(site, in);
        sites.add(site);
        out.put("Success", true);
        out.put("UserLocationID", String.valueOf(site.id));
        return out;
    }

    private JSONObject updateMaaSSite(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Site site = site(account(in), in.optString("UserLocationID", ""));

        if (site != null) {
            readSite(site, in);
        }
        out.put("Success", site != null);
        return out;
    }

    private static int id(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private JSONObject addMaaSContact(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Site site = site(account(in), in.optString("UserLocationID", ""));

        if (site == null) {
            out.put("Success", false);
            out.put("ErrorMsg", NO_SITE);
            return out;
        }
        int contactId = id(in.optString("UserLocationContactID", "-1"));
        Contact contact = null;
        for (Contact c : site.contacts) {
            if (c.id == contactId) {
                contact = c;
            }
        }
        if (contact == null) {
            contact = new Contact();
            contact.id = nextContactId++;
            site.contacts.add(contact);
        }
        if (contact.phoneId <= 0 || id(in.optString("PhoneID", "-1")) != contact.phoneId) {
            contact.phoneId = nextPhoneId++;
        }
        contact.first = in.optString("FirstName", contact.first);
        contact.last = in.optString("LastName", contact.last);
        contact.pin = in.optString("Pin", contact.pin);
        contact.phone = in.optString("PhoneNumber", contact.phone);
        contact.type = in.optString("PhoneType", contact.type);
        out.put("Success", true);
        out.put("ContactID", String.valueOf(contact.id));
        out.put("PhoneID", String.valueOf(contact.phoneId));
        return out;
    }

    private JSONObject removeMaaSContact(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);
        int contactId = id(in.optString("UserLocationContactID", "-1"));
        boolean removed = false;

        if (account != null) {
            for (Site site : sites) {
                if (site.ownerId == account.id && site.contacts.removeIf(contact -> contact.id == contactId)) {
                    removed = true;
                }
            }
        }
        out.put("Success", removed);
        return out;
    }

    private JSONObject addMaaSDevice(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Account account = account(in);
        Site site = site(account, in.optString("UserLocationID", ""));
        String uid = in.optString("UID", "");
        Camera camera = cameras.get(uid);
        boolean ok = site != null && camera != null && canSee(account, camera);

        if (ok && !site.devices.contains(uid)) {
            site.devices.add(uid);
        }
        out.put("Success", ok);
        return out;
    }

    private JSONObject removeMaaSDevice(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        Site site = site(account(in), in.optString("UserLocationID", ""));

        out.put("Success", site != null && site.devices.remove(in.optString("UID", "")));
        return out;
    }

    /* Help */

    private JSONObject getTilesJSON() throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray items = new JSONArray();
        for (CloudCatalogue.Tile tile : catalogue.tiles) {
            JSONObject item = new JSONObject();
            item.put("image", tile.image);
            item.put("video", tile.video);
            item.put("file", tile.file);
            item.put("desc", tile.description);
            items.put(item);
        }
        out.put("baseurl", baseUrl + "help/");
        out.put("itemlist", items);
        return out;
    }
}
