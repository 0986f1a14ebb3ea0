/*
 * Asks the user to activate the camera for setup again. On confirm, it runs the Camera uninit/init
 * pair before opening SmartAddConnectActivity. Back and the system back key both return to
 * SmartAddActivateActivity, and help finishes this screen after opening HelpActivity.
 */
package com.selvolin.guardzilla2.smartconfig.addcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.tutk.IOTC.Camera;

public class SmartAddResetActivity extends BaseActivity {
	private View btnConfirm;
	View btnNext;
	private View btnBack;
	private View btnHelp;
	private String camera_type;
	Activity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the layout is set, but the retry_ioc layout and the activation title are
		// used whatever type is stored.
		camera_type = application.signupPrefs.getString("camera_type", "indoor");

		this.setupTemplateLayout(R.layout.v2_smart_addcamera_retry_ioc, "Activate your device for setup", false, "help");
		returnToMain = false;
		btnConfirm = findViewById(R.id.btnNext); 
		btnBack = findViewById(R.id.btnBack);
		btnHelp = findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
			
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the connect screen, no held camera is disconnected first. uninit runs
				// straight before init on every press, and this screen is finished once Connect
				// opens.
				Camera.uninit();
				Camera.init();
				 Intent i = new Intent(getApplicationContext(),
				 SmartAddConnectActivity.class);
				 startActivity(i);
				 finish();
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), SmartAddActivateActivity.class);
				startActivity(i);
				finish();			
			}
		});
		
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent(getApplicationContext(), SmartAddActivateActivity.class);
		startActivity(i);
		finish();
	}
}
