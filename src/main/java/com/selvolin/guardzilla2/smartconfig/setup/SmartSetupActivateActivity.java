/*
 * Asks whether the device's light is blinking or solid, and branches the setup flow on the answer.
 * Blinking goes on to the smart setup first step. Solid goes to the reset screen with a retry
 * flag. Back, from the button or the hardware key, returns to the tips screen. Every navigation
 * here finishes this activity, so it never stays on the back stack.
 */
package com.selvolin.guardzilla2.smartconfig.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;

public class SmartSetupActivateActivity extends BaseActivity
{
	private View	btnNext;
	private View	btnBack;
	private View	btnBlinking;
	private View	btnSolid;
	private View	btnHelp;

	String camera_type;

	Activity	activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(
				R.layout.v2_smart_setup_activate,
				"Activate your device for setup",
				true,
				"help");

		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		
		btnBlinking = findViewById(R.id.btnBlinking);
		btnSolid = findViewById(R.id.btnSolid);
		
		// Next is hidden because the two light-state buttons advance the flow themselves.
		btnNext.setVisibility(View.INVISIBLE);
		
		// get camera type
		camera_type = application.signupPrefs.getString("camera_type", "indoor");

		btnHelp = findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		});

		btnBlinking.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				completeStep(true);
			}
		});

		btnSolid.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				completeStep(false);
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), SmartSetupTipsActivity.class);
				SmartSetupActivateActivity.this.startActivity(i);
				finish();
			}
		});

	}
	
	/**
	 * Picks the next screen from the answer. true goes to SmartSetupStep1Activity with no extras.
	 * false goes to SmartSetupResetActivity with "retry" set to true. Either way this screen is
	 * then finished.
	 */
	private void completeStep(boolean blinking)
	{
		Intent i;
		if (blinking) {
			i = new Intent(getApplicationContext(), SmartSetupStep1Activity.class);
		} else {
			i = new Intent(getApplicationContext(), SmartSetupResetActivity.class);
			i.putExtra("retry",true);
		}

		SmartSetupActivateActivity.this.startActivity(i);
		finish();
	}

	@Override
	public void onBackPressed() {

		// Same target as the Back button, with no extras passed.
		Intent i = new Intent(getApplicationContext(), SmartSetupTipsActivity.class);
		SmartSetupActivateActivity.this.startActivity(i);
		finish();
	}

}
