/*
 * Offers another setup attempt after a failed connect, picking the layout and title from the
 * stored camera type. Confirm runs the Camera uninit/init pair and opens SmartAddStep1Activity.
 * The back button is hidden and the system back key is ignored, so confirm and help are the only
 * exits.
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

public class SmartAddRetryActivity extends BaseActivity {
	private View btnConfirm;
	View btnNext;
	private View btnBack;
	private View btnHelp;
	private String camera_type;
	Activity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default title for any type other than "outdoor"; a missing preference reads as indoor
		// and keeps this title.
		String title = "Guardzilla could not connect";
		camera_type = application.signupPrefs.getString("camera_type", "indoor");
		int resId;

		if (camera_type.equals("outdoor")) {
			title = "Activate your device for setup";
			resId = R.layout.v2_smart_addcamera_retry_ioc;
		} else {
			resId = R.layout.v2_smart_addcamera_retry;
		}
		this.setupTemplateLayout(resId, title, false, "help");
		returnToMain = false;
		btnConfirm = findViewById(R.id.btnNext); 
		btnBack = findViewById(R.id.btnBack);
		btnBack.setVisibility(View.INVISIBLE);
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
				// uninit runs before init on each press, and then Step 1 opens for whichever
				// camera type is stored.
				Camera.uninit();
				Camera.init();
				Intent i;
				if (camera_type.equals("outdoor")) {
					i = new Intent(getApplicationContext(), SmartAddStep1Activity.class);
				} else {
					i = new Intent(getApplicationContext(), SmartAddStep1Activity.class);
				}
				startActivity(i);
				finish();
			}
		});
	}

	// Don't use back on this screen
	@Override
	public void onBackPressed() {
	}
}
