// Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment, a support-library
// Fragment holding a GoogleMap. No map is drawn: its view is an empty frame. getMapAsync answers
// on the main thread once the fragment's view (and so the map) exists, never from inside the call.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private GoogleMap mMap = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap(getActivity());
        }
        for (OnMapReadyCallback callback : mPendingCallbacks) {
            deliver(callback);
        }
        mPendingCallbacks.clear();
        return new FrameLayout(getActivity());
    }

    /**
     * No main-thread check here, though Maps requires this call on the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap == null) {
            mPendingCallbacks.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
