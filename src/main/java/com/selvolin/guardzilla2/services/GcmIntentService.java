/*
 * Handles push messages delivered through Google Cloud Messaging on the service's background
 * thread. A registration intent hands a non-empty registration id to the application, which
 * registers the user on a separate thread. A receive intent turns an alarm or marketing payload
 * into a notification. Alarms are throttled through the last-alarm time kept on the application
 * object, so an alarm within 30 seconds of the last accepted one is dropped. When this app's task
 * is on top, the target activity is also started at once, and afterwards the wake lock taken by
 * the broadcast receiver is released.
 */
package com.selvolin.guardzilla2.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.receivers.GcmBroadcastReceiver;
import com.selvolin.guardzilla2.settings.CloudServicesActivity;
import com.selvolin.guardzilla2.utilities.MyCamera;

import java.util.Date;
import java.util.List;

/**
 * As an IntentService it processes intents one at a time, so two alarms are never checked against
 * the last-alarm time at the same moment by this service.
 */
public class GcmIntentService extends IntentService
{
	public static final String TAG = "Guardzilla";
	int eventId;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	MyCamera camera = null;

	public GcmIntentService()
	{
		// The name passed to super names the worker thread.
		super("GcmIntentService");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		// An intent with no extras goes straight to releasing the wake lock.
		if (!extras.isEmpty())
		{  
			final Guardzilla application = (Guardzilla) getApplication();
			boolean ok_to_continue = false;

			// Only the registration and receive actions are handled; any other action falls
			// through to the wake-lock release.
			if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
			{
				// received the ID for gcm
				final String regId = extras.getString("registration_id");

				// registerUser runs on its own thread, so onHandleIntent returns without waiting
				// for sign-up to finish.
				if (regId != null && regId.equals("") == false)
				{
					application.signupPrefs.edit();
					new Thread(new Runnable() { public void run() { application.registerUser(regId); } } ).start();
				}				
			}
			else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
			{
				// Foreground state is sampled once, before any notification is posted, and used by
				// both the alarm and marketing branches.
				boolean isActive = getActiveStatus();
				Guardzilla.appendLog("Received a GCM notification!");

				// A missing key defaults to an empty string, so length 0 means absent; a message
				// carrying both keys is handled only as an alarm.
				if (extras.getString("alarm","").length()  != 0)
				{
					Date currentDate = new Date();
					Date lastAlarmRecv = application.getLastAlarmRecv();

					// ignore alarms arriving within 30 seconds of the previous one
					if (lastAlarmRecv == null)
					{
						Guardzilla.appendLog("Last received datetime is not set!");
						ok_to_continue = true;
					}
					else if (currentDate.getTime() - lastAlarmRecv.getTime() > 30000)
					{
						Guardzilla.appendLog("Last received datetime is more than 30 seconds in the past!");
						ok_to_continue = true;
					}

					if (ok_to_continue == true)
					{					
						Guardzilla.appendLog("Updating the last received datetime!");
						// Only accepted alarms update the time, so the 30 second window runs from
						// the last alarm that was shown, not from the last one received.
						application.setLastAlarmRecv(currentDate);

						// The same intent, carrying the message and uid, backs the notification
						// tap and the direct start below.
						Intent alarmIntentToActivity = new Intent(application.getApplicationContext(), MainActivity.class);
						alarmIntentToActivity.putExtra("Alarm_Message", extras.getString("alarm"));
						alarmIntentToActivity.putExtra("Alarm_UID", extras.getString("uid"));

						// The notification is posted even when the app is in the foreground.
						sendNotification(extras.getString("alarm"), false, false, alarmIntentToActivity);

						// if the app is in the foreground, open the activity right away
						if (isActive == true)
						{
							application.context.startActivity(alarmIntentToActivity);
						}
					}					
				}
				else if (extras.getString("marketing","").length() != 0 && !application.hasMarketingOptOut())
				{
					Intent marketingIntentToActivity = new Intent(application.getApplicationContext(), CloudServicesActivity.class);
					marketingIntentToActivity.putExtra("marketingSource", extras.getString("source"));
					marketingIntentToActivity.putExtra("marketingMessage", extras.getString("message"));

					sendNotification(extras.getString("marketing"), false, false, marketingIntentToActivity);

					if (isActive == true)
					{
						application.context.startActivity(marketingIntentToActivity);
					}

				}
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Returns true when the first entry of the running task list has a top activity from this
	 * app's package, compared ignoring case; an empty list gives false.
	 */
	private boolean getActiveStatus()
	{
		boolean isActivityFound = false;

		ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every task, though only index 0 is read.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);

		if (!tasks.isEmpty() && tasks.get(0).topActivity.getPackageName().equalsIgnoreCase(getApplicationContext().getPackageName()))
		{
			isActivityFound = true;
		}

		return isActivityFound;
	}


	// Put the message into a notification and post it.
	private void sendNotification(String msg, boolean cancelable, boolean clearable, Intent armActivityIntent)
	{
		// An empty pattern gives no vibration steps.
		long[] pattern=new long[0];

		mNotificationManager = (NotificationManager)	this.getSystemService(Context.NOTIFICATION_SERVICE);
		// With request code 0 and FLAG_UPDATE_CURRENT, alarm and marketing notifications share one
		// PendingIntent whose extras are replaced by the latest intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, armActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle("Guardzilla")
		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		.setAutoCancel(true)
		.setContentText(msg).setVibrate(pattern);

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(alarmSound);


		mBuilder.setContentIntent(contentIntent);

		// The fixed id 1 makes each new notification replace the previous one instead of stacking.
		mNotificationManager.notify(1, mBuilder.build());
	}

}
