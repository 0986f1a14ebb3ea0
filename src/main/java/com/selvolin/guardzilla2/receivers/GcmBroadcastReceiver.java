package com.selvolin.guardzilla2.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.selvolin.guardzilla2.services.GcmIntentService;

/**
 * Receives the GCM registration and message broadcasts and hands them to GcmIntentService, keeping
 * the device awake until the service calls completeWakefulIntent.
 **/
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * The service must call completeWakefulIntent with the intent it receives, or the wake lock
     * taken here stays held.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Explicitly specify that GcmIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent.setComponent(comp));
        // For an ordered broadcast this reports the message as handled to the sender and any later
        // receivers.
        setResultCode(Activity.RESULT_OK);
    }
}
