/*
 * Keeps one geofence registered with the Play services location API around the saved auto-arm
 * location. onCreate builds the API client, starts its asynchronous connection and builds a 200 m
 * enter/exit fence from the stored latitude and longitude. Once connected, onConnected removes any
 * fence with the same id and adds the new one, with transitions sent as a broadcast. The service
 * is started rather than bound and asks to be restarted when killed.
 */
package com.selvolin.guardzilla2.services;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.selvolin.guardzilla2.Guardzilla;

import java.util.ArrayList;
import java.util.List;

public class GeofenceClientService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private Guardzilla application;
	/**
	 * The same request id is used to remove and add, so re-registration replaces the earlier fence
	 * rather than adding a second one.
	 */
	private final String GEOFENCE_ID = "GUARDZILLA_GEOFENCE";
    private GoogleApiClient googleApiClient;
    /**
     * Filled by onCreate; onConnected reads only element 0.
     */
    private final List<Geofence> mGeofenceLists= new ArrayList<>();

    public GeofenceClientService()
    {
	}
	
	@Override	
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and re-registers the fence.
		return START_STICKY;
	}
	
	
    @Override
    public void onCreate()
    {
        super.onCreate();

    	application = (Guardzilla) getApplication();
    	if (application == null) return;

		createGoogleApi();

        // connect only starts the connection; the fence is built and stored below, and onConnected
        // uses it later.
        googleApiClient.connect();

		// Replaces the application's signupPrefs with the private SIGNUP_PREFS file, as
		// GeofenceIntentService also does.
		application.signupPrefs = getSharedPreferences("SIGNUP_PREFS", Context.MODE_PRIVATE);

		// With no saved location both coordinates default to 0.
		float geofence_center_lat = application.getAlarmSettings().getFloat("autoarm_latitude", 0);
		float geofence_center_lon = application.getAlarmSettings().getFloat("autoarm_longitude", 0);

		// 200 m circle around the saved auto-arm location, never expiring
		Geofence geofence = new Geofence.Builder()
			.setRequestId(GEOFENCE_ID)
			.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
			.setCircularRegion(geofence_center_lat,geofence_center_lon, 200)
			.setExpirationDuration(-1)
			.build();
		
		// Each service instance starts with an empty list, so one onCreate leaves exactly one
		// fence in it.
		mGeofenceLists.add(geofence);
    }
    
    private void createGoogleApi()
	{
		// The client is built once per service instance.
		if ( googleApiClient == null ) {
			googleApiClient = new GoogleApiClient.Builder(this)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(LocationServices.API)
			.build();
			}
	}


	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}


	@Override
	public void onDestroy()
    {
        googleApiClient.disconnect();
		super.onDestroy();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult){}


	@Override
	public void onConnected(Bundle connectionHint)
	{
		List<String> geofenceList = new ArrayList<>();
		geofenceList.add(GEOFENCE_ID);
		
		// Removal and the add below are both asynchronous and their results are not checked.
		LocationServices.GeofencingApi.removeGeofences(googleApiClient,geofenceList);

		PendingIntent intent = getPendingIntent();
		
		// Without fine location permission the old fence is removed but no new one is added, so no
		// transitions arrive.
		if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
		{
			LocationServices.GeofencingApi.addGeofences(googleApiClient, createGeofenceRequest(mGeofenceLists.get(0)), intent);
		} 
	}

	private GeofencingRequest createGeofenceRequest(Geofence geofence) {
		// INITIAL_TRIGGER_ENTER fires an enter transition at once if the device is already inside
		// the fence when it is added.
		return new GeofencingRequest.Builder()
		.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
		.addGeofence(geofence)
		.build();
		}

	 private PendingIntent getPendingIntent()                          
	 {
		// Request code 0 with FLAG_UPDATE_CURRENT means repeated calls yield the same
		// PendingIntent for this broadcast action.
		Intent intent = new Intent("com.selvolin.guardzilla2.receivers.GeofenceBroadcastReceiver.ACTION_RECEIVE_GEOFENCE");
		
		return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	 }


	@Override
	public void onConnectionSuspended(int cause) {
		
	}
}
