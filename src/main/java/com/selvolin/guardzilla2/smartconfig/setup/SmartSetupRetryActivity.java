/*
 * Shown when setup could not connect; it picks its layout and header by camera type and offers one
 * way forward, which restarts the camera library and opens SmartSetupStep1Activity. Outdoor
 * cameras get the retry_ioc layout with a reset header, while any other stored type, including the
 * indoor default, gets the plain retry layout. The back key opens Step1Activity from the general
 * setup package instead.
 */
package com.selvolin.guardzilla2.smartconfig.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.setup.Step1Activity;
import com.tutk.IOTC.Camera;

public class SmartSetupRetryActivity extends BaseActivity {

	private View btnBack;
	private View btnConfirm;
	private View btnHelp;
	View btnNext;
	private String camera_type;

	Activity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int template;
		String header = "Guardzilla could not connect";

		camera_type = application.signupPrefs.getString("camera_type", "indoor");

		if (camera_type.equals("outdoor")) {
			template = R.layout.v2_smart_setup_retry_ioc;
			header = "Reset your device";
		} else {
			template = R.layout.v2_smart_setup_retry;
		}
		setupTemplateLayout(template, header, false, "help");

		btnConfirm = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		// With the on-screen back button hidden, the only routes out are confirm, help and the
		// back key.
		btnBack.setVisibility(View.INVISIBLE);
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

				// The library is shut down and started again before setup starts over.
				Camera.uninit();
				Camera.init();

				Intent i;
				if (camera_type.equals("outdoor")) {
					i = new Intent(getApplicationContext(),
							SmartSetupStep1Activity.class);
				} else {
					i = new Intent(getApplicationContext(),
							SmartSetupStep1Activity.class);
				}
				startActivity(i);
				finish();
			}
		});

	} // end on create


	@Override
	public void onBackPressed() {
		// This is Step1Activity from com.selvolin.guardzilla2.setup, not SmartSetupStep1Activity.
		Intent i = new Intent(getApplicationContext(), Step1Activity.class);
		startActivity(i);
		finish();

	} // end on back pressed

} // end main class
