/*
 * Registers a default-network callback once, in the constructor, on the application context, and
 * turns each onAvailable or onLost into one delegate call posted to the main looper. The delegate
 * is read when the posted task runs, so a delegate set after construction still receives later
 * changes, and with a null delegate the event is dropped without notice.
 */
package com.selvolin.guardzilla2.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import com.selvolin.guardzilla2.Guardzilla;

/**
 * Watches the phone's default network and tells its delegate, on the main thread, each time a
 * network becomes available or is lost.
 */
public class ReachabilityMonitor {

    public interface ReachabilityMonitorDelegate {
        void reachabilityMonitorDidChangeReachability(ReachabilityMonitor monitor);
    }

    private ReachabilityMonitorDelegate mDelegate = null;
    /**
     * Bound to the main looper so the delegate runs on the UI thread, even though connectivity
     * callbacks arrive on a different thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ReachabilityMonitor(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Guardzilla.appendLog("Network available");
                notifyDelegate();
            }

            @Override
            public void onLost(Network network) {
                Guardzilla.appendLog("Network lost");
                notifyDelegate();
            }
        });
    }

    public void setDelegate(ReachabilityMonitorDelegate delegate) {
        mDelegate = delegate;
    }

    private void notifyDelegate() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDelegate != null) {
                    mDelegate.reachabilityMonitorDidChangeReachability(ReachabilityMonitor.this);
                }
            }
        });
    }
}
