// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient. The
// stand-in Play services run in-process, so connect() always succeeds; as with the real client,
// onConnected is delivered later on the main thread, never from inside connect().
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
        private final List<Api> mApis = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /**
         * Failure listeners stay in the Builder and never reach the client, so onConnectionFailed
         * is never called in this stub, whereas Play services calls it when a connection fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        /**
         * APIs are stored but never read, so build() gives the same client whatever was added.
         */
        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting = false;
    private boolean mConnected = false;

    private final Runnable mConnectTask = new Runnable() {
        @Override
        public void run() {
            if (!mConnecting) {
                return;
            }
            mConnecting = false;
            mConnected = true;
            for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) {
                callbacks.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = new ArrayList<>(builder.mCallbacks);
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(mConnectTask);
    }

    public void disconnect() {
        mHandler.removeCallbacks(mConnectTask);
        mConnecting = false;
        mConnected = false;
    }
}
