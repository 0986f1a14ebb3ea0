package com.selvolin.guardzilla2.utilities;

import android.os.Handler;
import android.os.Looper;

import com.selvolin.guardzilla2.Guardzilla;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Probes for a working internet connection on a worker thread and hands the answer to the
 * consumer on the main thread. The probe asks a page that answers an empty 204 when the internet
 * is reachable; anything else (no network, a captive portal, a timeout) counts as offline.
 */
public class InternetCheck {

    public interface Consumer {
        void accept(boolean internet);
    }

    private static final String PROBE_URL = "http://clients3.google.com/generate_204";
    /**
     * The 1500 ms applies separately to connecting and to reading. A stalled probe can therefore
     * take about 3 s before it reports offline.
     */
    private static final int TIMEOUT_MS = 1500;

    /**
     * The probe starts as soon as the object is built. The consumer is called exactly once, on the
     * main thread.
     */
    public InternetCheck(final Consumer consumer) {
        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean internet = probe();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        consumer.accept(internet);
                    }
                });
            }
        }).start();
    }

    private static boolean probe() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(PROBE_URL).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            // Redirects are not followed. A portal that redirects gets a 3xx status rather than
            // 204, so it reads as offline.
            connection.setInstanceFollowRedirects(false);
            return connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT;
        } catch (IOException e) {
            Guardzilla.appendLog("Internet check failed: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
