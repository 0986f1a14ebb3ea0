/*
 * After a failed add, asks whether the camera's LED is blinking or solid and routes on the answer.
 * Blinking opens SmartAddRetryActivity, and solid opens SmartAddManualActivity with a retry flag.
 * The next and back buttons are hidden and the system back key does nothing, so the only exits are
 * the two answer buttons and help. The stored camera type changes only the picture and the LED
 * prompt.
 */
package com.selvolin.guardzilla2.smartconfig.addcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;

public class SmartAddFailedActivity extends BaseActivity {
	private View btnNext;
	private View btnBack;
	private View btnBlinking;
	private View btnSolid;
	private View btnHelp;
	String camera_type;
	Activity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setupTemplateLayout(R.layout.v2_smart_addcamera_failed, "We're almost finished!", true, "help");
		returnToMain = false;
		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		btnBlinking = findViewById(R.id.btnBlinking);
		btnSolid = findViewById(R.id.btnSolid);
		btnNext.setVisibility(View.INVISIBLE);
		btnBack.setVisibility(View.INVISIBLE);

		// A missing preference counts as indoor. Only the exact string "outdoor" switches to the
		// front image and the blinking prompt; any other value keeps the layout's defaults.
		camera_type = application.signupPrefs.getString("camera_type", "indoor");
		if (camera_type.equals("outdoor")) {
			ImageView imgCamera = (ImageView) findViewById(R.id.imgCamera);
			TextView txtLED = (TextView) findViewById(R.id.txtLED);
			imgCamera.setImageDrawable(getResources().getDrawable(R.drawable.ioc_front));
			txtLED.setText(getString(R.string.is_led_blinking));
		}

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
		btnBlinking.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				completeStep(true);
			}

		});
		btnSolid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				completeStep(false);
			}

		});
	}

	/**
	 * reset is true for the blinking answer and false for solid. Only the solid path adds the
	 * "retry" extra, and both paths finish this screen so it cannot be returned to.
	 */
	private void completeStep(boolean reset) {
		Intent i;

		if (reset) {
			i = new Intent(getApplicationContext(), SmartAddRetryActivity.class);			
		} else {
			i = new Intent(getApplicationContext(), SmartAddManualActivity.class);
			i.putExtra("retry", true);
		}

		startActivity(i);
		finish();
	}

	// Don't use back on this screen
	@Override
	public void onBackPressed() {
	}
}
