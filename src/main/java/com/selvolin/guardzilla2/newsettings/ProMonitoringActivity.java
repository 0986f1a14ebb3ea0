/*
 * Shows the professional monitoring menu, whose address, contacts and cameras entries each open a
 * MaaS screen. Before opening one it writes a "settings|..." value under "MaaSEntry" in
 * signupPrefs, so the entry point and section are saved before the next screen starts. Every
 * navigation goes through redirect, which finishes this screen; the back button and the hardware
 * back key both lead to NewSettingsActivity. onPause runs the same delayed background check as the
 * other settings screens, which can disconnect the camera.
 */
package com.selvolin.guardzilla2.newsettings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.NewSettingsActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.maas.MaaSContactsActivity;
import com.selvolin.guardzilla2.maas.MaaSDevicesActivity;
import com.selvolin.guardzilla2.maas.MaaSLocationActivity;

public class ProMonitoringActivity extends BaseActivity {
	/**
	 * Lets the anonymous Runnable in onPause reach this activity instead of itself.
	 */
	private ProMonitoringActivity activity = this;

	private View btnBack, btnAddress, btnContacts, btnCameras, btnHelp, btnNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupTemplateLayout(R.layout.v2_pro_monitoring_activity,
				getString(R.string.professional_monitoring), false, "help");
		showGears(true);

		// hide next
		btnNext = (View) findViewById(R.id.btnNext);
		// INVISIBLE hides the button while keeping its layout space.
		btnNext.setVisibility(View.INVISIBLE);

		// back button
		btnBack = findViewById(R.id.btnBack);

		// button bindings
		btnAddress = (View) findViewById(R.id.vwAddress);
		btnContacts = (View) findViewById(R.id.vwContacts);
		btnCameras = (View) findViewById(R.id.vwCameras);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						NewSettingsActivity.class);
				// redirect finishes this screen, so NewSettingsActivity replaces it.
				redirect(i);
			}
		});


		// help button
		btnHelp = (View) findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						HelpActivity.class);
				i.putExtra("package", packageName);
				// packageName and className are inherited from BaseActivity and identify this
				// screen to HelpActivity.
				i.putExtra("class", className);
				redirect(i);
			}
		});

		btnAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor edit = application.signupPrefs.edit();
				edit.putString("MaaSEntry", "settings|location");
				// commit() writes the value synchronously, so it is stored before the MaaS screen
				// starts.
				edit.commit();
				Intent i = new Intent(getApplicationContext(),
						MaaSLocationActivity.class);
				redirect(i);
			}
		});

		btnContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor edit = application.signupPrefs.edit();
				// Same pattern as the address entry, with the "contacts" section.
				edit.putString("MaaSEntry", "settings|contacts");
				edit.commit();
				Intent i = new Intent(getApplicationContext(),
						MaaSContactsActivity.class);
				redirect(i);
			}
		});

		btnCameras.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor edit = application.signupPrefs.edit();
				// Same pattern, with the "devices" section for the cameras entry.
				edit.putString("MaaSEntry", "settings|devices");
				edit.commit();
				Intent i = new Intent(getApplicationContext(),
						MaaSDevicesActivity.class);
				redirect(i);
			}
		});
	}

	/**
	 * Redirect to a page
	 */
	private void redirect(Intent i) {
		// Starting the target before finish() replaces this screen instead of stacking on it.
		startActivity(i);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Sends the hardware back key through btnBack's handler.
		btnBack.performClick();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!application.ShowingSubscription) {
			try {
				// A new thread keeps the 500 ms sleep off the UI thread; the work is skipped while
				// ShowingSubscription is set.
				new Thread(new Runnable() {
					public void run() {
						try {
							// wait before checking whether the app went to background
							Thread.sleep(500);
						} catch (Exception e) {
							Guardzilla.appendLog(e.getMessage(), activity
									.getClass().getSimpleName());
						}
						// The camera is disconnected and uninitialised only if the app is in the
						// background and no arm/disarm is running.
						if (application
								.isApplicationSentToBackground(activity)) {
							application.wentToBackground = true;
							if (!application.isArmDisarmRunning()) {
								application.disconnectCamera();
								application.uninitCamera();
							}
						}
					}
				}).start();
			} catch (Exception e) {
				Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
			}
		}
	}

}
