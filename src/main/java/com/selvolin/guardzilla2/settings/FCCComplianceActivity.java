/*
 * Shows a fixed regulatory page where only the Back control works: it reopens
 * OtherSettingsActivity and finishes this screen, and the system back key goes through that same
 * button. Each time the screen pauses, a new background thread waits half a second and then asks
 * the application whether the whole app has left the foreground. If it has, the thread marks the
 * app as backgrounded and, unless an arm/disarm operation is running, disconnects and
 * uninitialises the camera.
 */
package com.selvolin.guardzilla2.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;

/**
 * Regulatory statement for the cameras and this app. Back returns to Other Settings.
 */
public class FCCComplianceActivity extends BaseActivity {
	private ImageView btnBack;
	private ImageView btnNext;
	private TextView btnHelp;
	private final FCCComplianceActivity activity = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(R.layout.v2_settings_fcc_compliance, "Legal and Compliance",
				false, "help");

		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnNext = (ImageView) findViewById(R.id.btnNext);
		btnHelp = (TextView) findViewById(R.id.btnHelp);
		// Next and Help stay in the layout but are hidden, so Back is the only way off this page.
		btnNext.setVisibility(View.INVISIBLE);
		btnHelp.setVisibility(View.INVISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
				startActivity(i);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Going through the button keeps the system back key and the on-screen arrow on one
		// navigation path.
		btnBack.performClick();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The check runs half a second after the pause, so a screen started in
						// that time is already up when it looks; an interrupted sleep is only
						// logged and the check still runs.
						Thread.sleep(500);
					} catch (Exception e) {
						Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
					}
					if(application.isApplicationSentToBackground(activity)) {
						application.wentToBackground = true;
						// Teardown is skipped during an arm/disarm, but wentToBackground has
						// already been set either way.
						if (!application.isArmDisarmRunning()) {
							application.disconnectCamera();
							application.uninitCamera();
						}
					}
				}
			});
			t.start();
		} catch(Exception ex) {
			Guardzilla.appendLog(ex.getMessage(), getClass().getSimpleName());
		}
	}
}
