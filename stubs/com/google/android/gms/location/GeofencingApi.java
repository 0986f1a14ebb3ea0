// Stand-in for Google Play services' geofencing service (com.google.android.gms.location
// GeofencingApi, reached as LocationServices.GeofencingApi). It keeps the registered fences with
// their PendingIntent and follows the phone's location as the application's LocationManager
// reports it (the passive provider sees every fix of every provider). When a fix puts the phone on
// the other side of a fence's circle, the fence's PendingIntent is sent with the transition, which
// GeofencingEvent.fromIntent reads back. Fences stay registered after the client disconnects, as
// with the system service.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeofencingApi {
    private static final String TAG = "GeofencingApi";

    private static final class Registration {
        final Geofence fence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        final long expiresAt;
        // null until the phone's position relative to the circle is first known
        Boolean inside = null;

        Registration(Geofence fence, PendingIntent pendingIntent, int initialTrigger) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
            this.expiresAt = fence.expirationDuration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + fence.expirationDuration;
        }
    }

    private final List<Registration> mRegistrations = new ArrayList<>();
    private Context mContext = null;
    private LocationManager mLocationManager = null;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }
    };

    GeofencingApi() {
    }

    /**
     * Returns nothing and takes any number of fences, where Play services returns a
     * PendingResult<Status> and refuses more than 100 active fences per app.
     */
    public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        List<Registration> added = new ArrayList<>();
        for (Geofence fence : request.geofences) {
            removeById(fence.requestId);
            Registration registration = new Registration(fence, pendingIntent, request.initialTrigger);
            mRegistrations.add(registration);
            added.add(registration);
        }

        startListening(client.getContext().getApplicationContext());

        Location location = lastKnownLocation();
        if (location != null) {
            for (Registration registration : added) {
                update(registration, location);
            }
        }
    }

    /**
     * Returns nothing, where Play services returns a PendingResult<Status>.
     */
    public void removeGeofences(GoogleApiClient client, List<String> requestIds) {
        for (String requestId : requestIds) {
            removeById(requestId);
        }
        if (mRegistrations.isEmpty()) {
            stopListening();
        }
    }

    private void removeById(String requestId) {
        Iterator<Registration> iterator = mRegistrations.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().fence.requestId.equals(requestId)) {
                iterator.remove();
            }
        }
    }

    private void startListening(Context context) {
        if (mLocationManager != null) {
            return;
        }
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Fences only see fixes that something else already asked a provider for, since this stub
        // requests no location of its own, unlike the Play services geofencing service, which gets
        // location itself while fences are active.
        mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, mLocationListener, Looper.getMainLooper());
    }

    private void stopListening() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager = null;
        }
    }

    private Location lastKnownLocation() {
        Location newest = null;
        for (String provider : mLocationManager.getAllProviders()) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    private void onLocation(Location location) {
        long now = SystemClock.elapsedRealtime();
        for (Registration registration : new ArrayList<>(mRegistrations)) {
            if (now >= registration.expiresAt) {
                mRegistrations.remove(registration);
                continue;
            }
            update(registration, location);
        }
        if (mRegistrations.isEmpty()) {
            stopListening();
        }
    }

    private void update(Registration registration, Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                registration.fence.latitude, registration.fence.longitude, distance);
        boolean inside = distance[0] <= registration.fence.radius;

        Boolean before = registration.inside;
        registration.inside = inside;

        if (before == null) {
            // The first known position only reports ENTER, and only if the request asked for it.
            if (inside && (registration.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                send(registration, Geofence.GEOFENCE_TRANSITION_ENTER, location);
            }
        } else if (before != inside) {
            send(registration, inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT, location);
        }
    }

    /**
     * Each transition is sent in its own intent naming one fence, where Play services may report
     * several triggering fences in one event.
     */
    private void send(Registration registration, int transition, Location location) {
        if ((registration.fence.transitionTypes & transition) == 0) {
            return;
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fillIn.putExtra(GeofencingEvent.EXTRA_REQUEST_ID, registration.fence.requestId);
        fillIn.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        try {
            registration.pendingIntent.send(mContext, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent can never be delivered again, so its fence goes.
            Log.w(TAG, "Geofence " + registration.fence.requestId + " dropped: its PendingIntent was cancelled");
            mRegistrations.remove(registration);
        }
    }
}
