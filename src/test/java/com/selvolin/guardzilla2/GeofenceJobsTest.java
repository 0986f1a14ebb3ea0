/*
 * Checks geofence auto-arm end to end under Robolectric. Setup creates an account on the test
 * cloud, stores and registers one camera with auto-arm on, and saves the home point in alarm
 * settings. Each test feeds GPS fixes through the shadow LocationManager and starts the geofence
 * services by hand, as the system would. It then polls the cloud for the request queued for the
 * camera. The helpers share the application's started-service queue and pop from it in order, so
 * every move that fires the fence must be followed by exactly one runGeofenceService or
 * nextRequest before the next move.
 */
package com.selvolin.guardzilla2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.selvolin.cloud.CloudServer;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.services.GeofenceClientService;
import com.selvolin.guardzilla2.services.GeofenceIntentService;
import com.selvolin.guardzilla2.utilities.AlarmSettings;
import com.selvolin.guardzilla2.utilities.RestHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Geofence auto-arm: the cameras arm when the phone leaves home and disarm when it comes back. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceJobsTest {

    /**
     * Upper bound in milliseconds for the intent service to stop itself; runGeofenceService fails
     * its assertion if handling takes longer.
     */
    private static final long WAIT = 20000;
    private static final String UID = "GZFENCE0000000000001";
    /**
     * The action is broadcast by hand in one test to imitate a geofence event that carries no
     * transition data.
     */
    private static final String GEOFENCE_ACTION = "com.selvolin.guardzilla2.receivers.GeofenceBroadcastReceiver.ACTION_RECEIVE_GEOFENCE";
    /**
     * In the tests, a fix 0.01 degrees of latitude north (about 1.1 km) counts as away, and one
     * 0.001 degrees north (about 110 m) counts as home again.
     */
    private static final double HOME_LAT = 40.0;
    private static final double HOME_LON = -75.0;

    /**
     * The device is written to the local database first, then auto-arm is switched on and it is
     * registered with the cloud, which is where the tests later poll for its requests.
     */
    @Before
    public void setUp() throws Exception {
        TestEnv.startCloud();
        int userId = TestEnv.createAccount("pat@mail.example", "secret1", "5555550100");
        TestEnv.remember("pat@mail.example", "secret1", userId);
        DeviceDataSource ds = new DeviceDataSource(TestEnv.app());
        ds.open();
        Device device = ds.createDevice(UID, "Porch", TestEnv.encrypt("admin"), 2, userId, 0, "", "");
        ds.close();
        device.setAutoArm(1);
        RestHandler.registerCameraDevice(userId, device, 0);

        // The auto-arm flag and home point must be committed before any test starts the fence.
        AlarmSettings settings = TestEnv.app().getAlarmSettings();
        settings.edit();
        settings.putBoolean("autoarm", true);
        settings.putFloat("autoarm_latitude", (float) HOME_LAT);
        settings.putFloat("autoarm_longitude", (float) HOME_LON);
        settings.commit();
        shadowOf(TestEnv.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        TestEnv.stop();
    }

    /**
     * Traces a full cycle: starting at home queues a disarm, moving 0.01 degrees away queues an
     * arm carrying the saved sensitivity 7, siren on and 30 second duration, and coming back
     * within 0.001 degrees queues a disarm with sensitivity 0.
     */
    @Test
    public void autoArmWhenLeavingHomeAndDisarmOnReturn() throws Exception {
        // These are saved before the fence starts, so the arm request can carry them.
        AlarmSettings settings = TestEnv.app().getAlarmSettings();
        settings.edit();
        settings.putInt("md_sensitivity", 7);
        settings.putBoolean("siren", true);
        settings.putInt("siren_duration", 30);
        settings.commit();
        grantLocation();
        moveTo(HOME_LAT, HOME_LON);

        startFenceFromMainScreen();
        // Starting the fence while already at home yields an immediate disarm request, so the fix
        // at home must be reported before the fence starts.
        assertFalse(nextRequest().getBoolean("Armed"));

        moveTo(HOME_LAT + 0.01, HOME_LON);
        JSONObject arm = nextRequest();
        assertTrue(arm.getBoolean("Armed"));
        assertEquals(7, arm.getInt("Sensitivity"));
        assertTrue(arm.getBoolean("Siren"));
        assertEquals(30, arm.getInt("SirenDuration"));

        moveTo(HOME_LAT + 0.001, HOME_LON);
        JSONObject disarm = nextRequest();
        assertFalse(disarm.getBoolean("Armed"));
        assertEquals(0, disarm.getInt("Sensitivity"));
    }

    /**
     * With no md_sensitivity, siren or siren_duration saved, the arm request falls back to
     * sensitivity 5, siren off and 15 seconds.
     */
    @Test
    public void armingWithoutSavedSettingsUsesDefaults() throws Exception {
        grantLocation();
        moveTo(HOME_LAT + 0.01, HOME_LON);
        startFenceFromMainScreen();

        moveTo(HOME_LAT, HOME_LON);
        assertFalse(nextRequest().getBoolean("Armed"));
        moveTo(HOME_LAT + 0.01, HOME_LON);
        JSONObject arm = nextRequest();
        assertEquals(5, arm.getInt("Sensitivity"));
        assertFalse(arm.getBoolean("Siren"));
        assertEquals(15, arm.getInt("SirenDuration"));
    }

    /**
     * When autoArmInit is set, the first event is handled without queueing anything and the flag
     * is cleared; only the next transition arms.
     */
    @Test
    public void firstEventAfterAutoArmSetupIsSkipped() throws Exception {
        grantLocation();
        moveTo(HOME_LAT, HOME_LON);
        // saving the auto-arm location marks the fence as just set up
        TestEnv.app().autoArmInit = true;

        startFenceFromMainScreen();
        // The service still has to run and stop for the skipped event; Pending false shows that
        // the cloud holds no request for the camera.
        runGeofenceService();
        assertFalse(CloudServer.pollCamera(UID).getBoolean("Pending"));
        assertFalse(TestEnv.app().autoArmInit);

        moveTo(HOME_LAT + 0.01, HOME_LON);
        assertTrue(nextRequest().getBoolean("Armed"));
    }

    /**
     * Covers two ignored cases: a broadcast with no transition, and a transition while the autoarm
     * setting is false.
     */
    @Test
    public void eventsAreIgnoredWhenAutoArmIsOffOrUnreadable() throws Exception {
        grantLocation();
        moveTo(HOME_LAT + 0.01, HOME_LON);
        startFenceFromMainScreen();

        // a broadcast that carries no geofence transition
        TestEnv.app().sendBroadcast(new Intent(GEOFENCE_ACTION));
        // Even an ignored event starts the intent service, and it must still stop itself within
        // WAIT.
        runGeofenceService();
        assertFalse(CloudServer.pollCamera(UID).getBoolean("Pending"));

        AlarmSettings settings = TestEnv.app().getAlarmSettings();
        settings.edit();
        settings.putBoolean("autoarm", false);
        settings.commit();
        moveTo(HOME_LAT, HOME_LON);
        runGeofenceService();
        assertFalse(CloudServer.pollCamera(UID).getBoolean("Pending"));
    }

    /**
     * Without location permission, the main screen asks only for ACCESS_FINE_LOCATION and holds
     * back the fence service until the result comes back granted.
     */
    @Test
    public void mainScreenAsksForLocationBeforeStartingTheFence() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // startedServices drains the queue, so the check after the grant sees only services
        // started after this point.
        assertFalse(startedServices().contains(GeofenceClientService.class.getName()));

        grantLocation();
        // Robolectric shows no permission dialog, so the grant is made in the shadow and the
        // result is delivered to the activity by hand.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        assertTrue(startedServices().contains(GeofenceClientService.class.getName()));
    }

    // --- helpers ---

    private static void grantLocation() {
        shadowOf(TestEnv.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The phone reports a GPS fix at the given place. */
    private static void moveTo(double latitude, double longitude) {
        // Each fix claims 10 m accuracy and the current time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) TestEnv.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        // Idling the main looper runs the queued location callbacks, so the app has seen the fix
        // before moveTo returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the main screen, which starts the geofence service, and runs that service as the system would. */
    private static void startFenceFromMainScreen() throws Exception {
        // Robolectric records started services without running them. The loop drains the queue,
        // keeps the last GeofenceClientService intent and ignores others, then builds and starts
        // that service by hand.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent fence = null;
        for (Intent intent; (intent = shadowOf(TestEnv.app()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(GeofenceClientService.class.getName())) {
                fence = intent;
            }
        }
        assertNotNull(fence);
        Robolectric.buildService(GeofenceClientService.class, fence).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the geofence service the receiver started, as the system would, and waits until it has handled the event. */
    private static void runGeofenceService() {
        // Idling first lets a pending geofence broadcast reach its receiver, which is what puts
        // the intent service on the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(TestEnv.app()).getNextStartedService();
        assertNotNull(intent);
        assertEquals(GeofenceIntentService.class.getName(), intent.getComponent().getClassName());
        Service service = Robolectric.buildService(GeofenceIntentService.class, intent).create().startCommand(0, 1).get();
        // Stopping itself is the service's signal that the event has been handled on its worker
        // thread, so the cloud can be polled right after.
        assertTrue(TestEnv.waitFor(() -> shadowOf(service).isStoppedBySelf(), WAIT));
    }

    /** Runs the service for the geofence event just sent and returns the arm or disarm request the camera gets. */
    private static JSONObject nextRequest() throws Exception {
        runGeofenceService();
        JSONObject request = CloudServer.pollCamera(UID);
        // Pending true means a request is queued for the camera.
        assertTrue(request.getBoolean("Pending"));
        return request;
    }

    /**
     * Consumes every started-service intent recorded so far, in start order.
     */
    private static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(TestEnv.app()).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }
}
