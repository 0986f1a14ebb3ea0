/*
 * Manages the LED indicator setting, shown as a single switch. The switch starts from the
 * led_enable entry of application.getAlarmSettings(), and each tap writes 1 or 0 back to that
 * entry. The on-screen back arrow and the hardware back key both open OtherSettingsActivity and
 * finish this screen. On pause, a worker thread waits briefly and then checks whether the whole
 * app has left the foreground; if so, it releases the camera unless an arm/disarm is running.
 */
package com.selvolin.guardzilla2.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.utilities.SegmentedRadioButtonGroup;

public class LEDIndicatorActivity extends BaseActivity {
	/**
	 * Lets the anonymous Runnable in onPause refer to this activity, since inside it `this` is the
	 * Runnable.
	 */
	private final LEDIndicatorActivity activity = this;

	private ImageView btnBack, btnNext;
	private TextView btnHelp;
	boolean connected;
	SegmentedRadioButtonGroup rgoPictureQuality;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(R.layout.v2_settings_led_indicator,
				"LED Indicator", false, "help");

		// Assign the view objects by ID
		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnNext = (ImageView) findViewById(R.id.btnNext);
		btnHelp = (TextView) findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				LEDIndicatorActivity.this.startActivity(i);
				// Finishing means this screen is no longer on the back stack behind the help
				// screen.
				LEDIndicatorActivity.this.finish();
			}
		});

		// The template's next arrow is hidden because nothing on this screen listens for it.
		btnNext.setVisibility(View.INVISIBLE);

		// Set the onClick listener for the back button
		btnBack.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
				startActivity(i);
				finish();
			}
		});

		Switch ledSwitch = (Switch) findViewById(R.id.btnLEDSwitch);
		// A missing key reads as 1, so the switch shows on until the user turns it off.
		int led_enable = application.getAlarmSettings().getInt("led_enable", 1);
		if (led_enable == 1) {
			ledSwitch.setChecked(true);
		} else {
			ledSwitch.setChecked(false);
		}
		// A click listener fires only on user taps, so the setChecked calls above write nothing.
		// By the time onClick runs, the Switch has already toggled, so isChecked is the new state.
		ledSwitch.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View view) {
				application.getAlarmSettings().edit();

				if (((Switch) view).isChecked()) {
					application.getAlarmSettings().putInt("led_enable", 1);
				} else {
					application.getAlarmSettings().putInt("led_enable", 0);
				}

				// Runs after the put, so the value just written is the one committed.
				application.getAlarmSettings().commit();
			}
		});
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();				
		try {
			// The check runs off the main thread because it sleeps for half a second before
			// deciding.
			Thread checkGoneToBackground = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(500); // sleep, since the acitivty onStop()
											// generally occurs after we've
											// advanced to another activity
					} catch (Exception e) {
						Guardzilla.appendLog(e.getMessage(), activity.getClass()
								.getSimpleName());
					}

					// Determine if we're still in the app. If not, then the
					// user has gone to some other app (e.g. they pressed the
					// home key)
					if (application.isApplicationSentToBackground(activity)) {
						// This flag is set whenever the app is found in the background, even when
						// the camera is kept connected below.
						application.wentToBackground = true;
						// While an arm/disarm operation is running, the camera is left connected
						// so that operation is not cut off.
						if (!application.isArmDisarmRunning()) {
							application.disconnectCamera();
							application.uninitCamera();
						}
					}
				}
			});
			checkGoneToBackground.start();
		} catch (Exception e) {
			Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
