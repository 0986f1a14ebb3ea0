// Stands in for the vendor's cloud API server (https://apps.vendor.example/api/), which cannot be
// had. A small working replacement on 127.0.0.1: every call the app's RestHandler makes is a POST
// of a JSON object to <base>/<call name>, answered from the in-memory CloudStore. Its own plain
// requests: <base>camera/alarm (a camera reports an alarm), <base>camera/poll (a camera fetches
// the arm or disarm request waiting for it), and GET <base>activitylog/<alarm>.mp4?token=... (the
// clip of an alarm, for the account named in the encrypted token), and GET <base>help/<name> (a help
// tile's preview, video or file: the placeholder of its type in help/).
//
// Tests and the start run it in-process: CloudServer.start(0) picks a free port, and the system
// property "guardzilla.api" set to CloudServer.url() points RestHandler at it.
package com.selvolin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class CloudServer {

    /** The system property RestHandler reads its base address from. */
    public static final String API_PROPERTY = "guardzilla.api";

    private static final String ROOT = "/api/";

    private static HttpServer sServer;
    private static ExecutorService sExecutor;
    private static CloudStore sStore;
    private static String sUrl;

    private CloudServer() {
    }

    /**
     * Starts a replacement with empty data on 127.0.0.1 (port 0 = any free port) and returns its
     * base address, which ends in "/api/". A running one is stopped first.
     */
    public static synchronized String start(int port) throws IOException {
        stop();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sUrl = "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
        sStore = new CloudStore(sUrl);
        sExecutor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "CloudServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(sExecutor);
        server.createContext(ROOT, CloudServer::serve);
        server.start();
        sServer = server;
        return sUrl;
    }

    /** The base address of the running replacement, or null. */
    public static synchronized String url() {
        return sUrl;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sExecutor.shutdownNow();
        }
        sServer = null;
        sExecutor = null;
        sStore = null;
        sUrl = null;
    }

    /**
     * Reports an alarm the way a camera does, through the camera/alarm request: "motion" with an
     * optional snapshot, or "video" with the clip and its length. Returns the alarm id.
     */
    public static long reportAlarm(String uid, String eventType, byte[] snapshot, byte[] video, int duration) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("UID", uid);
            body.put("EventType", eventType);
            if (snapshot != null) {
                body.put("File1", Base64.getEncoder().encodeToString(snapshot));
            }
            if (video != null) {
                body.put("Video", Base64.getEncoder().encodeToString(video));
            }
            body.put("Duration", duration);
            return new JSONObject(post(url() + "camera/alarm", body.toString())).getLong("AlarmID");
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Fetches the arm or disarm request waiting for a camera, as the camera does through the
     * camera/poll request: Armed, Sensitivity, Siren and SirenDuration with Pending true, or only
     * Pending false.
     */
    public static JSONObject pollCamera(String uid) throws IOException {
        try {
            return new JSONObject(post(url() + "camera/poll", new JSONObject().put("UID", uid).toString()));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /** Sets the firmware the replacement offers for a camera type. */
    public static void setFirmware(int cameraType, String primaryVersion, String secondaryVersion) {
        store().setFirmware(cameraType, primaryVersion, secondaryVersion);
    }

    /** Sets the newest app version the replacement announces at sign-in ("x.y.z"). */
    public static void setAppVersion(String version) {
        store().setAppVersion(version);
    }

    /** Gives the account a free-trial period (epoch seconds), as the vendor grants promotions. */
    public static void setPromo(String email, long startSeconds, long endSeconds) {
        store().setPromo(email, startSeconds, endSeconds);
    }

    /**
     * Turns automation on for the account, with the named services (Nest, IFTTT, Alexa, Google,
     * Smart) enabled; logins then carry AutomationEnabled and the Automation<service> keys.
     */
    public static void setAutomation(String email, String... services) {
        store().setAutomation(email, services);
    }

    /** Turns the GO360 promotion on for the account; logins then carry GO360Promo true. */
    public static void setGO360Promo(String email) {
        store().setGO360Promo(email);
    }

    /**
     * Runs the vendor's anniversary campaign: logins then carry AnniversaryDelay (hours; "0" now,
     * "-1" never) and AnniversaryURL.
     */
    public static void setAnniversary(String delayHours, String url) {
        store().setAnniversary(delayHours, url);
    }

    /** The profile kept for an account: Email, Phone, CallingCode; null for an unknown email. */
    public static JSONObject profile(String email) {
        return store().profile(email);
    }

    /** The mails the replacement has sent (invitations, password resets): "to\nsubject\nbody". */
    public static List<String> outbox() {
        return store().outbox();
    }

    private static synchronized CloudStore store() {
        if (sStore == null) {
            throw new IllegalStateException("The cloud replacement is not running.");
        }
        return sStore;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            CloudStore store;
            synchronized (CloudServer.class) {
                store = sStore;
            }
            String call = exchange.getRequestURI().getPath().substring(ROOT.length());

            if (store == null) {
                reply(exchange, 503, "text/plain", "stopped".getBytes(StandardCharsets.UTF_8));
            } else if (call.startsWith("activitylog/") && call.endsWith(".mp4")) {
                String alarmId = call.substring("activitylog/".length(), call.length() - ".mp4".length());
                byte[] video = store.video(alarmId, query(exchange, "token"));
                if (video == null) {
                    reply(exchange, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(exchange, 200, "video/mp4", video);
                }
            } else if (call.startsWith("help/") && "GET".equals(exchange.getRequestMethod())) {
                String file = store.catalogue.helpFile(call.substring("help/".length()));
                if (file == null) {
                    reply(exchange, 404, "text/plain", ("no such file: " + call).getBytes(StandardCharsets.UTF_8));
                } else {
                    try (InputStream in = CloudServer.class.getResourceAsStream(file)) {
                        reply(exchange, 200, URLConnection.guessContentTypeFromName(file), readAll(in));
                    }
                }
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            } else {
                String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
                Object result = store.handle(call, new JSONObject(text.length() == 0 ? "{}" : text));
                if (result == null) {
                    reply(exchange, 404, "text/plain", ("no such call: " + call).getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(exchange, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static String post(String address, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + address);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
