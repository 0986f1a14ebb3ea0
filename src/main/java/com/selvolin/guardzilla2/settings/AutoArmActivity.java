/*
 * Lets the user fix an auto-arm point at their current position on a map. On OK it writes an
 * "autoarm" flag and the latitude and longitude to the application's alarm settings, then replaces
 * any running geofence service. GPS fixes arrive through a listener that recenters the map, but
 * the map itself only arrives later in onMapReady. The OK handler, the listener, complete() and
 * onPause all assume it has arrived. complete() stops location tracking, then routes to the device
 * list when the stored flag is true, or otherwise to the newsettings AutoArmActivity.
 */
package com.selvolin.guardzilla2.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.services.GeofenceClientService;

import java.util.List;

public class AutoArmActivity extends FragmentActivity implements OnMapReadyCallback
{
    private Location currentLocation = null; // built-in class--has latitude and longitude!
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;
    /**
     * Holds this so anonymous listeners can pass the activity where a Context is expected.
     */
    private AutoArmActivity activity = this;
    /**
     * Assigned in onMapReady and set back to null by complete() and by onPause when the app goes
     * to the background.
     */
    private GoogleMap myMap;
    private TextView btnOK;
    private TextView btnCancel;
    /**
     * Shared application object; it owns the alarm settings, the geofence service intent and the
     * autoArmInit flag used below.
     */
    private Guardzilla application;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestFeature must run before setContentView, or the window rejects it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_auto_arm);

        application = (Guardzilla) getApplication();

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Each GPS fix is stored and the camera animates to it at zoom 16; this needs myMap, which
        // onMapReady sets.
        locationListener = new LocationListener()
        {
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}

            @Override
            public void onLocationChanged(Location location)
            {
                // Called when a new location is found by the GPS provider
                currentLocation = location;

                if(currentLocation != null)
                {
                    myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(),
                            currentLocation.getLongitude()), 16));
                }
            }
        };

        // Updates are requested only when either location permission is held; minTime and
        // minDistance of 0 ask for every fix.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }


        btnOK = (TextView) findViewById(R.id.btnOK);
        btnCancel = (TextView) findViewById(R.id.btnCancel);

        // getMapAsync returns at once; onMapReady is called later with the map.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.autoArmMap);
        mapFragment.getMapAsync(this);

        btnOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Prefers the map's own location layer and falls back to the GPS provider's last
                // fix; without either permission it returns before complete(), so the screen stays
                // open.
                Location currentLocation = myMap.getMyLocation();

                if(currentLocation == null)
                {
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        return;
                    }

                    currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                if(currentLocation != null)
                {
                    // The flag and both coordinates are written between edit() and commit(); the
                    // coordinates are narrowed from double to float.
                    application.getAlarmSettings().edit();
                    application.getAlarmSettings().putBoolean("autoarm", true);
                    application.getAlarmSettings().putFloat("autoarm_latitude", (float) currentLocation.getLatitude());
                    application.getAlarmSettings().putFloat("autoarm_longitude", (float) currentLocation.getLongitude());
                    application.getAlarmSettings().commit();

                    // stop any geofence service that may exist--don't care at this point if it exists
                    if(application.geofenceService == null)
                    {
                        application.geofenceService = new Intent(AutoArmActivity.this, GeofenceClientService.class);
                    }
                    else
                    {
                        // The previously stored intent is stopped before being replaced, so at
                        // most one service is started from this screen.
                        stopService(application.geofenceService);
                        application.geofenceService = new Intent(AutoArmActivity.this, GeofenceClientService.class);
                    }

                    // if cannot start our own geofence service, for now--just log error
                    if(application.geofenceService == null)
                    {
                        Log.e("GuardzillaReceiver", "The GPS Geofence Service could not be started!");
                    }
                    else
                    {
                        // The flag is raised just before the service is started.
                        application.autoArmInit = true;
                        startService(application.geofenceService);
                    }
                }

                // Reached even when no location was found; then nothing is written, and complete()
                // routes on whatever "autoarm" value was stored before.
                complete();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the flag makes complete() route to the newsettings AutoArmActivity
                // instead of the device list.
                application.getAlarmSettings().edit();
                application.getAlarmSettings().putBoolean("autoarm", false);
                application.getAlarmSettings().commit();
                complete();
            }
        });

        // Shown on every create; its only button just dismisses it.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(getText(R.string.determine_location)).setMessage(getText(R.string.determine_location_msg))
                .setPositiveButton(getText(R.string.continue_txt), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Needs myMap and locationManager to be non-null, so it may run only after onMapReady and only
     * once.
     */
    private void complete()
    {
        Intent i;

        // Without either location permission the flag is forced to false, so the next screen is
        // always the newsettings one.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            application.getAlarmSettings().edit();
            application.getAlarmSettings().putBoolean("autoarm", false);
            application.getAlarmSettings().commit();
        }

        // The location layer is turned off before the map reference is dropped, and updates are
        // removed before the listener is nulled.
        myMap.setMyLocationEnabled(false);
        myMap = null;
        locationManager.removeUpdates(locationListener);
        locationManager = null;
        locationListener = null;

        // E.g. after OK with a fix the flag is true, so the device list opens; after Cancel it is
        // false, so the newsettings screen opens.
        if(application.getAlarmSettings().getBoolean("autoarm", false))
        {
            i = new Intent(getApplicationContext(), AutoArmDeviceListActivity.class);
        }
        else
        {
            i = new Intent(getApplicationContext(), com.selvolin.guardzilla2.newsettings.AutoArmActivity.class);
        }

        startActivity(i);
        finish();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Teardown and redirect happen only when the whole app goes to the background, not when
        // this activity merely pauses.
        if (application.isApplicationSentToBackground(this))
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                application.getAlarmSettings().edit();
                application.getAlarmSettings().putBoolean("autoarm", false);
                application.getAlarmSettings().commit();
            }

            myMap.setMyLocationEnabled(false);
            myMap = null;
            locationManager.removeUpdates(locationListener);
            locationManager = null;
            locationListener = null;

            // we're not re-launching this activity, we will go back to main activity
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back counts as accepting auto-arm: the flag is set true and complete() opens the device
        // list, unless permission is missing and complete() resets the flag.
        application.getAlarmSettings().edit();
        application.getAlarmSettings().putBoolean("autoarm", true);
        application.getAlarmSettings().commit();

        complete();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // complete() or onPause may already have removed updates and nulled these fields, hence
        // the null checks.
        if(locationManager != null)
        {
            if(locationListener != null)
            {
                locationManager.removeUpdates(locationListener);
            }

            locationManager = null;
            locationListener = null;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        myMap = googleMap;

        // Rotation and tilt are turned off so the map stays flat and north-up; the my-location
        // button lets the user recenter.
        UiSettings uiSettings = myMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setCompassEnabled(true);

        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            myMap.setMyLocationEnabled(true);

            // The application is fetched again and handed this activity as its context.
            application = (Guardzilla) getApplication();
            application.setContext(this);

            currentLocation = myMap.getMyLocation();

            if(currentLocation == null)
            {
                // Only enabled providers are tried, in list order, and the first non-null
                // last-known fix wins.
                List<String> providers = locationManager.getProviders(true);
                for(int i = 0; i < providers.size(); i++)
                {
                    // Permission is checked again before each getLastKnownLocation call; if it is
                    // gone the method returns and the camera is not moved.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        return;
                    }
                    currentLocation = locationManager.getLastKnownLocation(providers.get(i));

                    if(currentLocation != null)
                    {
                        break;
                    }
                }
            }

            if(currentLocation != null)
            {
                myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(),
                        currentLocation.getLongitude()), 16));
            }
        }
    }
}
