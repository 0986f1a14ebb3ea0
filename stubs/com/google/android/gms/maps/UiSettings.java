// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: the map's gesture and control
// switches, kept as set (no map is drawn).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mRotateGesturesEnabled = true;
    private boolean mTiltGesturesEnabled = true;
    private boolean mMyLocationButtonEnabled = true;
    private boolean mCompassEnabled = true;

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        mTiltGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }
}
