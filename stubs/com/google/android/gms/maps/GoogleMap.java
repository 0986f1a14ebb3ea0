// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap. No map is drawn: it keeps its
// settings and camera position, and its my-location layer reads the phone's position from
// Android's LocationManager (the newest last known fix of the enabled providers).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
    private final Context mContext;
    private final UiSettings mUiSettings = new UiSettings();
    private boolean mMyLocationEnabled = false;
    private LatLng mCameraTarget = new LatLng(0, 0);
    private float mCameraZoom = 2;

    GoogleMap(Context context) {
        mContext = context;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * No location permission is checked here, though the Maps method throws SecurityException
     * without one.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    /**
     * Null while the my-location layer is off or no provider has a fix yet.
     */
    public Location getMyLocation() {
        if (!mMyLocationEnabled) {
            return null;
        }
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    public void animateCamera(CameraUpdate update) {
        mCameraTarget = update.target;
        mCameraZoom = update.zoom;
    }
}
