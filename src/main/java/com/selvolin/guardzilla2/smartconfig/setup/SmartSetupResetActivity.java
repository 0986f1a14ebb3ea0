/*
 * Shows a reset screen that either restarts the camera library and begins smart setup again, or
 * returns to the activation screen. Confirm calls Camera.uninit and then Camera.init before
 * opening SmartSetupStep1Activity. The back button and the back key both open
 * SmartSetupActivateActivity, and every path finishes this activity.
 */
package com.selvolin.guardzilla2.smartconfig.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.tutk.IOTC.Camera;

public class SmartSetupResetActivity extends BaseActivity {

	private View btnBack;
	private View btnConfirm;
	private View btnHelp;
	View btnNext;
	private String camera_type;

	Activity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		camera_type = application.signupPrefs.getString("camera_type", "indoor");

		setupTemplateLayout(R.layout.v2_smart_setup_retry_ioc,
					"Reset your device", false, "help");

		// The layout's next button serves as the confirm button.
		btnConfirm = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		btnHelp = findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		});

		// Get event listeners
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// uninit runs before init, so the camera library starts again from a fresh state
				// before step 1 opens.
				Camera.uninit();
				Camera.init();

				Intent i = new Intent(getApplicationContext(),
						SmartSetupStep1Activity.class);
				startActivity(i);
				finish();
			}
		});
		// Unlike on the retry screen, the back button stays visible here and leads to the
		// activation screen.
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplicationContext(),
						SmartSetupActivateActivity.class);
				startActivity(i);
				finish();
			}
		});

	} // end on create

	@Override
	public void onBackPressed() {

		Intent i = new Intent(getApplicationContext(),
				SmartSetupActivateActivity.class);
		startActivity(i);
		finish();

	} // end on back pressed

} // end main class
