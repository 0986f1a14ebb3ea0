// Stand-in for Google Play services' com.google.android.gms.location.GeofencingEvent: reads back
// the transition that GeofencingApi put into the fence's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;

public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.GEOFENCE_TRANSITION";
    static final String EXTRA_REQUEST_ID = "com.google.android.gms.location.GEOFENCE_REQUEST_ID";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.GEOFENCE_LOCATION";

    private final int mTransition;

    private GeofencingEvent(int transition) {
        mTransition = transition;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1));
    }

    /**
     * An intent that did not come from a fence carries no transition and cannot be read.
     */
    public boolean hasError() {
        return mTransition == -1;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }
}
