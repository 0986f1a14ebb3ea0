/*
 * Arms or disarms the user's cameras from geofence transitions delivered through a broadcast
 * receiver. When the auto-arm setting is on, exiting the fence arms with the stored motion
 * sensitivity and siren settings, and entering disarms with zero values. While autoArmInit is true
 * on the application, the next event only clears that flag. Errors are logged, and the receiver's
 * wake lock is released afterwards; a helper can also post a notification that opens MainActivity.
 */
package com.selvolin.guardzilla2.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.receivers.GeofenceBroadcastReceiver;
import com.selvolin.guardzilla2.utilities.RestHandler;

public class GeofenceIntentService extends IntentService
{
	private static final String GEOFENCE_INTENT_SERVICE = "GeofenceIntentService";
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

    public GeofenceIntentService()
    {
		super("GeofenceIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Guardzilla application = (Guardzilla) getApplication();

		// Any exception inside, including from the REST call, is logged by its message and does
		// not stop the wake-lock release below.
		try
		{
			Guardzilla.appendLog("Handling a Geofence Intent action");

			GeofencingEvent eventIntent = GeofencingEvent.fromIntent(intent);

			// An event with an error is only logged; no cameras are armed or disarmed.
			if (eventIntent.hasError())
			{
				Guardzilla.appendLog("Error in the intent!");
			}
			else
			{
				// Reloaded here so the UserID read below always comes from SIGNUP_PREFS.
				application.signupPrefs = getSharedPreferences("SIGNUP_PREFS", Context.MODE_PRIVATE);

				// A missing setting counts as disabled.
				boolean autoarm_flag = application.getAlarmSettings().getBoolean("autoarm",false);

				if (autoarm_flag == true)
				{
					// the first event after auto-arm is set up is skipped
					if (application.autoArmInit == true)
					{
						// Clearing the flag means exactly one event is swallowed each time it is
						// set; it lives on the shared application object.
						application.autoArmInit = false;
					}
					else
					{
						// Dwell and any other value match neither branch and do nothing;
						// GeofenceClientService registers only enter and exit.
						int geoFenceTransition = eventIntent.getGeofenceTransition();
						//Options are GEOFENCE_TRANSITION_ENTER GEOFENCE_TRANSITION_EXIT,GEOFENCE_TRANSITION_DWELL
						if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
						{
							Guardzilla.appendLog("entered a geofence!");
							Guardzilla.appendLog("disarming the camera!");

							// Disarm sends the user id (0 if unset), sensitivity 0, siren off and
							// duration 0.
							RestHandler.armDisarmCameras(application.signupPrefs.getInt("UserID", 0),
									0,
									false,
									0);
						}
						else if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
						{
							Guardzilla.appendLog("exited a geofence!");
							Guardzilla.appendLog("arming the camera!");

							// Arm uses the stored settings, defaulting to sensitivity 5, siren off
							// and duration 15 when they are missing.
							RestHandler.armDisarmCameras(application.signupPrefs.getInt("UserID", 0),
									application.getAlarmSettings().getInt("md_sensitivity", 5),
									application.getAlarmSettings().getBoolean("siren", false),
									application.getAlarmSettings().getInt("siren_duration", 15));
						}
					}
				}
				else
				{
					Guardzilla.appendLog("Autoarm is disabled, exiting.");
				}
			}
		}
		catch (Exception e)
		{
			Guardzilla.appendLog(e.getMessage());
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GeofenceBroadcastReceiver.completeWakefulIntent(intent);
	}



	// Put the message into a notification and post it.
	private void sendNotification(String msg, Intent intent)
	{
		long[] pattern=new long[0];

		mNotificationManager = (NotificationManager)	this.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent armActivityIntent = new Intent(this, MainActivity.class);
		// Tapping opens MainActivity; with flags 0 an existing PendingIntent matching this intent
		// and request code 0 is returned as it is.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, armActivityIntent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle("Guardzilla")
		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		.setAutoCancel(true)
		.setContentText(msg).setVibrate(pattern);

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(alarmSound);

		mBuilder.setContentIntent(contentIntent);
		// Id 1 matches the id used for push notifications, so either kind replaces the other.
		mNotificationManager.notify(1, mBuilder.build());
	}

}
