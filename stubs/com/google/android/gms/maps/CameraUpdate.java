// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: where a camera move takes
// the map (made by CameraUpdateFactory, applied by GoogleMap.animateCamera).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
