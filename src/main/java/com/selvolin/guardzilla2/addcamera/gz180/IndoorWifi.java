/*
 * Help screen with the "2.4 GHz" title, opened from the Learn More buttons of IndoorStep3 and
 * IndoorStep4; only its Back button is shown.
 */
package com.selvolin.guardzilla2.addcamera.gz180;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class IndoorWifi extends BaseActivity {
	View btnBack;
	View btnNext;
	View btnHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(R.layout.v2_gz180_wifi, "2.4 GHz", false, "help");
		returnToMain = false;

		btnBack = findViewById(R.id.btnBack);
		btnNext = findViewById(R.id.btnNext);
		btnHelp = findViewById(R.id.btnHelp);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back always opens IndoorStep3, even when the screen was opened from IndoorStep4,
				// because both Learn More handlers finish their own activity.
				Intent i = new Intent(getApplicationContext(), IndoorStep3.class);
				startActivity(i);
				finish();
			}
		});

		// Next and help are hidden, so Back and the back key are the only ways to leave.
		btnNext.setVisibility(View.INVISIBLE);
		btnHelp.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onBackPressed() {
		btnBack.performClick();
	}
}
