package com.selvolin.guardzilla2.receivers;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.services.GeofenceIntentService;

/**
 * This wakeful broadcast receiver makes sure device remains active while service is processed
 **/
public class GeofenceBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String GEOFENCE_INTENT_SERVICE = "GeofenceIntentService";
    private NotificationManager mNotificationManager;
    Context m_context;
    android.support.v4.app.NotificationCompat.Builder builder;
    Intent m_intent;

    /**
     * Forwards the received intent to the geofence service.
     *
     * @param context the context
     * @param intent  the intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Both are kept so sendNotification can use them, so a notification can only be posted
        // after onReceive has run on this instance. startWakefulService holds a wake lock until
        // the service calls completeWakefulIntent with the same intent.
        m_context = context;
        m_intent = intent;

        // Explicitly specify that GeofenceIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GeofenceIntentService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent.setComponent(comp));
        // Reports success to the sender when the broadcast is ordered.
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Post a notification to the notification bar in response to a transition.
     *
     * @param aMessage A String representing the message body of the notification.
     * @param aIntent  Content Intent for the notification.
     */
    private void sendNotification(String aMessage, Intent aIntent) {

        // The empty pattern has no on/off timings, so it adds no vibration.
        long[] mVibratePattern = {};
        /*
        ***** Do the notification **************************
         */
        mNotificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(m_context, MainActivity.class);

        // Request code 0 and flags 0 return the same PendingIntent each time for this MainActivity
        // intent.
        PendingIntent contentIntent = PendingIntent.getActivity(m_context, 0, intent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(m_context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Guardzilla")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(aMessage))
                .setAutoCancel(true)
                .setContentText(aMessage)
                .setVibrate(mVibratePattern);

        // Uses the user's default notification sound rather than a bundled one.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(notification);

        mBuilder.setContentIntent(contentIntent);
        // The fixed id 1 makes each new notification replace the one shown before instead of
        // stacking.
        mNotificationManager.notify(1, mBuilder.build());
    }

}
