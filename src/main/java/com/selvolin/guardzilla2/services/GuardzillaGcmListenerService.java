package com.selvolin.guardzilla2.services;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.maas.MaaSCloudServicesActivity;
import com.selvolin.guardzilla2.maas.MaaSDevicesActivity;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles pushed messages. The first non-empty key among alarm, maas, maas-arm, auto-arm,
 * auto-disarm, marketing, maas-marketing, redirect, sms-limit, sms-limit-buy, button-click and
 * battery-status picks the one branch that runs. Any other keys are read only as extras of that
 * branch.
 */
public class GuardzillaGcmListenerService extends GcmListenerService {
	 private NotificationManager mNotificationManager;
	 NotificationCompat.Builder builder;
	 
	 @Override
	 public void onMessageReceived(String from, Bundle data) {
		
		// An empty bundle is dropped without logging.
		if(!data.isEmpty()) {
			
			Guardzilla application = (Guardzilla)this.getApplication();
			// This is read once, before the branches. It decides whether an activity is also
			// started on top of the notification.
			boolean isActive = this.getActiveStatus();
			boolean okToContinue = false;
			
			Date currentDate;
	        Date lastReceivedDateTime;
			
			Guardzilla.appendLog("Received a GCM notification!");
			
			// make sure the user is logged in, otherwise there's no need to process any of the notifications
			if ( !application.signupPrefs.getBoolean("logged_in",false) ) {
				return;
			}
				
			// check for an alarm notification
			if (data.getString("alarm", "").length() != 0 ) {
				
				// check to make sure another alarm notification hasn't been 
		    	// received within the last 30 seconds
		    	currentDate = new Date();
		    	// Alarms are throttled to one per 30 seconds. A last alarm at 12:00:00 and a new
		    	// one at 12:00:20 differ by 20000 ms, so the new one is dropped. At exactly 30000
		    	// ms it is still dropped, because the test is strictly greater.
		    	lastReceivedDateTime = application.getLastAlarmRecv();
		    	
		    	if( lastReceivedDateTime == null ) {
		    		
		    		Guardzilla.appendLog("Last received datetime is not set!");
		    		okToContinue = true;
		    		
		    	} else if(currentDate.getTime() - lastReceivedDateTime.getTime() > 30000) {
		    		
		    		Guardzilla.appendLog("Last received datetime is more than 30 seconds in the past!");
		    		okToContinue = true;
		    	
		    	}
		    	
		    	// only send the notification along if no other alarm has been received 
		    	// in the last 30 seconds
		    	if(okToContinue) {
		    		
		    		Guardzilla.appendLog("Updating the last received datetime!");
		    		// The timestamp moves only for accepted alarms, so a burst of suppressed
		    		// alarms never stretches the window.
		    		application.setLastAlarmRecv(currentDate);
		    		
		        	Intent i = new Intent(application.getApplicationContext(), MainActivity.class);
		        	i.putExtra("Alarm_Message", data.getString("alarm"));
		        	i.putExtra("Alarm_UID", data.getString("uid"));
		        	// The same intent backs the notification and the direct start, so both open
		        	// with the same extras.
		        	this.sendNotification(data.getString("alarm"), false, false, i);
		        	
		        	// the app is open, so lets start the activity and display the message 
		        	if(isActive && application.context != null) {
		        		
		        		application.context.startActivity(i);
		        	
		        	}
		    	}
		    // check for a MaaS alarm
			} else if(data.getString("maas", "").length() != 0) {
				
				// when a maas alarm comes in, grab the stored list
				Set<String> maas_alarms = new HashSet<String>(application.signupPrefs.getStringSet("maas_alarms", new HashSet<String>()));
				
				// this may not be in the app at the moment, so if it is null, 
				// just create an empty set
				if(maas_alarms == null) {
					
					maas_alarms = new HashSet<String>();
				}
				
				// check to see if this alarm ID is already in the list
				String alarmId = data.getString("aid", "0");
				
				// A message without "aid" falls back to "0". Every such alarm shares that entry,
				// and only the first is notified.
				if( !maas_alarms.contains(alarmId) ) {
					
					// it hasn't been seen before; so add it to the list 
					// and save it to the app store
					maas_alarms.add(alarmId);
					SharedPreferences.Editor edit = application.signupPrefs.edit();
					edit.putStringSet("maas_alarms", maas_alarms);
					// commit writes synchronously before the notification goes out, so a duplicate
					// delivered right after already sees the id.
					edit.commit();
					
					// send a notification for the MaaS alarm
					Intent i = new Intent(application.getApplicationContext(), MainActivity.class);
					i.putExtra("maas_check", true);
					this.sendNotification(data.getString("maas"), false, false, i);
					
					// the app is open, so lets start the activity and display the message
					if(isActive && application.context != null) {
		        		
		        		application.context.startActivity(i);
		        	
		        	}
				}
			} else if (data.getString("maas-arm", "").length() != 0) {
				
				// A missing uid stores an empty string under "maas_arm".
				String uid = data.getString("uid", "");
				SharedPreferences.Editor edit = application.signupPrefs.edit();
				edit.putString("maas_arm", uid);
				edit.commit();
				
				Intent i = new Intent(application.getApplicationContext(), MaaSDevicesActivity.class);
				this.sendNotification(data.getString("maas-arm"), false, false, i);
				
				// the app is open, so lets start the activity and display the message
				if(isActive && application.context != null) {
	        		
	        		application.context.startActivity(i);
	        	
	        	}
			} else if (data.getString("auto-arm", "").length() != 0) {
				
				// Auto-arm and auto-disarm only post a notification. They never start an activity,
				// even in the foreground.
				Intent i = new Intent(application.getApplicationContext(), MainActivity.class);
	        	this.sendNotification(data.getString("auto-arm"), false, false, i);
	        	
			} else if (data.getString("auto-disarm", "").length() != 0) {
				
				Intent i = new Intent(application.getApplicationContext(), MainActivity.class);
	        	this.sendNotification(data.getString("auto-disarm"), false, false, i);
	        	
			} else if (data.getString("marketing", "").length() != 0) {
				
				
				// check the marketing opt-out setting
				if( application.hasMarketingOptOut() ) {
		    		
		    		Guardzilla.appendLog("Marketing opt-out is set, notification not shown.");
				
				} else {
					
					Intent i = new Intent(application.getApplicationContext(), MainActivity.class);
					// The shown text comes from "message", not from the "marketing" value that
					// selected this branch.
					this.sendNotification(data.getString("message"), false, false, i);
					
					if(isActive && application.context != null) {
		        		
		        		application.context.startActivity(i);
		        	
		        	}
				}
			} else if (data.getString("maas-marketing", "").length() != 0) {
				
				
				// if there was a maas marketing notification 
				// generate an intent for the maas cloud services page
				Intent i = new Intent(application.getApplicationContext(), MaaSCloudServicesActivity.class);
				// set the source to main so that a return from the 
				// maas cloud services page goes back to the main screen
				i.putExtra("source", "main");
	        	this.sendNotification(data.getString("maas-marketing"), false, false, i);
	        	
	            // the app is open, so lets start the activity and display the message 
	        	if(isActive && application.context != null) {
	        		
	        		application.context.startActivity(i);
	        	
	        	}
				
			} else if (data.getString("redirect", "").length() != 0) {
				
				Intent i = new Intent(application.getApplicationContext(), MainActivity.class);
				// "url" and "message" are put as read, and are null when absent.
				i.putExtra("redirectUrl", data.getString("url"));
				i.putExtra("redirectMessage", data.getString("message"));
	        	this.sendNotification(data.getString("message"), false, false, i);
	        	
	        	// the app is open, so lets start the activity and display the message 
	        	if(isActive && application.context != null) {
	        		
	        		application.context.startActivity(i);
	        	
	        	}
			} else if(data.getString("sms-limit", "").length() != 0) {
				
				Intent i = new Intent(application.getApplicationContext(), MainActivity.class);
				// Both sms branches use the "sms-limit" extra. Only "sms-buy" tells them apart.
				i.putExtra("sms-limit", data.getString("sms-limit"));
				i.putExtra("sms-buy", false);
				this.sendNotification(data.getString("sms-limit"), false, false, i);
				
				if(isActive && application.context != null) {
	        		
	        		application.context.startActivity(i);
	        	
	        	}
				
			} else if(data.getString("sms-limit-buy", "").length() != 0) {
				
				Intent i = new Intent(application.getApplicationContext(), MainActivity.class);
				i.putExtra("sms-limit", data.getString("sms-limit-buy"));
				i.putExtra("sms-buy", true);
				this.sendNotification(data.getString("sms-limit-buy"), false, false, i);
				
				if(isActive && application.context != null) {
	        		
	        		application.context.startActivity(i);
	        	
	        	}
				
			} else if (data.getString("button-click", "").length() != 0) {
				
				// handle button-click alerts
				Intent i = new Intent(application.getApplicationContext(), MainActivity.class);
				i.putExtra("Button_Message", data.getString("button-click"));
				this.sendNotification(data.getString("button-click"), false, false, i);
				
				if(isActive && application.context != null) {
					
					// check to see if the alarm receiver is in use
					if(application.HasAlarmReceiver) {
						
						Intent broadcastIntent = new Intent("com.selvolin.guardzilla2.RECEIVE_ALARM");
						broadcastIntent.putExtra("Button_Message", data.getString("button-click"));
						LocalBroadcastManager.getInstance(application).sendBroadcast(broadcastIntent);
						
					} else {
						
						// the app is open, so lets start the activity and display the message 
						application.context.startActivity(i);
					}
				
				}
				
            } else if (data.getString("battery-status", "").length() != 0) {
            	
            	// Battery status only posts a notification.
            	Intent i = new Intent(application.getApplicationContext(), MainActivity.class);
            	this.sendNotification(data.getString("battery-status"), false, false, i);
            		
            }
		}
		
	 }
	 
	 /**
	  * True only when the top activity of the first running task belongs to this package. Any
	  * exception, including an empty task list, yields false.
	  */
	 private boolean getActiveStatus() {
		 
		 boolean isActivityFound = false;
		 
		 try {
			 
			 ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			 List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
			
			 if( taskInfo.get(0).topActivity.getPackageName().equalsIgnoreCase( getApplicationContext().getPackageName() ) ) {
				 
				    isActivityFound = true;
				 }
		 
		 } catch(Exception e) {
			 
			 Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
		 }
		 
		 return isActivityFound;
	 }
	 
	 /**
	  * Every notification uses id 1, so each one replaces the previous one still showing. With
	  * request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent for an equal intent is
	  * reused with its extras replaced by the new ones.
	  */
	 private void sendNotification(String msg, boolean alarm, boolean vetted, Intent intent) {
		 long[] pattern = {};
	     
	     mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

	     PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	     NotificationCompat.Builder  	mBuilder = 
	    		 new NotificationCompat.Builder(this)
	    			.setSmallIcon(R.drawable.ic_launcher)
	    			.setContentTitle("Guardzilla")
	    			.setStyle(new NotificationCompat.BigTextStyle()
	    			.bigText(msg))
	    			.setAutoCancel(true)
	    			.setContentText(msg)
	    			.setVibrate(pattern);
	     
	     Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	     mBuilder.setSound(uri);
	     
	     mBuilder.setContentIntent(contentIntent);
	     mNotificationManager.notify(1, mBuilder.build());
	 }
}
