package com.selvolin.guardzilla2.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.selvolin.guardzilla2.Guardzilla;

import java.util.Arrays;

/**
 * Gets this install's push token from Google Play services and registers it with the Guardzilla
 * server, which answers with the UserID and MobileDeviceID stored by Guardzilla.registerUser.
 */
public class RegistrationIntentService extends IntentService
{
	public RegistrationIntentService()
	{
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Guardzilla application = (Guardzilla) getApplication();

		try
		{
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// register blocks until Google Play services answers. That is allowed here because
			// onHandleIntent runs on the service's worker thread, not the UI thread.
			String token = gcm.register(Guardzilla.SENDER_ID);

			Guardzilla.appendLog("Received the GCM registration token");

			application.registerUser(token);
		}
		catch (Exception e)
		{
			// Any failure, such as no Play services, no network or a server error, is only logged.
			// No token is stored and nothing here tries again.
			Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), "RegistrationIntentService");
		}
	}
}
