// Stand-in for Google Play services' com.google.android.gms.location.GeofencingRequest: the fences
// to add and whether a device already inside one gets an ENTER at once.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;

    public static final class Builder {
        private final List<Geofence> mGeofences = new ArrayList<>();
        /**
         * This starts at 0, so there is no initial ENTER. The real default is ENTER plus DWELL.
         */
        private int mInitialTrigger;

        public Builder setInitialTrigger(int initialTrigger) {
            mInitialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofence(Geofence geofence) {
            mGeofences.add(geofence);
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(this);
        }
    }

    final List<Geofence> geofences;
    final int initialTrigger;

    private GeofencingRequest(Builder builder) {
        geofences = new ArrayList<>(builder.mGeofences);
        initialTrigger = builder.mInitialTrigger;
    }
}
