/*
 * Shows the step where the user connects the phone to home Wi-Fi before adding a camera, and
 * offers three ways out. Help opens HelpActivity. Confirm closes any current camera connection,
 * restarts the Camera library and moves on to AddCameraGZ360Step1Activity. The Back button and the
 * system back key both return to SmartAddChooseActivity. Every route starts the next screen and
 * then calls finish(), so this screen never stays on the back stack under the one it opened.
 */
package com.selvolin.guardzilla2.addcamera.gz360;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;
import com.tutk.IOTC.Camera;

public class AddCameraGZ360ConnectActivity extends BaseActivity {
	private final Activity activity = this;
	
	private View btnConfirm;
	private View btnBack;
	private View btnHelp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(R.layout.v2_smart_addcamera_connect, "Connect Android to Home Wifi", false, "help");
		
		returnToMain = false;
		
		btnConfirm = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		btnHelp = findViewById(R.id.btnHelp);
		
		btnHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The help screen gets this screen's package and class names as extras.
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
				// Proceed
				
				if (application.getCamera() != null) {
					// The open connection is closed first, while the library that serves it is
					// still initialized.
					application.disconnectCamera();
				}
				
				// Calling uninit and then init gives the next step a freshly started Camera
				// library no matter what state earlier screens left it in.
				Camera.uninit();
				Camera.init();
				
				Intent i = new Intent(getApplicationContext(), AddCameraGZ360Step1Activity.class);
				startActivity(i);
				finish();
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back
	
				Intent i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
				startActivity(i);
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
		// Does the same as the Back button, so both routes end on the choose screen.
		Intent i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
		startActivity(i);
		finish();
	}
}
