// Stand-in for Google Play services' com.google.android.gms.location.Geofence: a circular region
// with the transitions it reports. Built with Geofence.Builder and registered through
// LocationServices.GeofencingApi.
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    public static final class Builder {
        private String mRequestId;
        private int mTransitionTypes;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mExpirationDuration;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        /**
         * A negative duration means the fence never expires.
         */
        public Builder setExpirationDuration(long durationMillis) {
            mExpirationDuration = durationMillis;
            return this;
        }

        /**
         * This stub builds even with the request ID, transition types, region or expiration left
         * unset (null or zero), unlike Play services, whose build() throws
         * IllegalArgumentException when any of these is missing.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }

    final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;
    final long expirationDuration;

    private Geofence(Builder builder) {
        requestId = builder.mRequestId;
        transitionTypes = builder.mTransitionTypes;
        latitude = builder.mLatitude;
        longitude = builder.mLongitude;
        radius = builder.mRadius;
        expirationDuration = builder.mExpirationDuration;
    }
}
