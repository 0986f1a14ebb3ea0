/*
 * Setup screen that only navigates. Next opens Step5Activity, Help opens HelpActivity with this
 * screen's package and class names, and Back or the system back key returns to Step2Activity. Each
 * path finishes this activity.
 */
package com.selvolin.guardzilla2.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;

/**
 * The phone can reach the camera, on its own WiFi or on the home network. Next continues to
 * Step5, which finds the camera and names it.
 */
public class Step4Activity extends BaseActivity {

	private View btnNext;
	private View btnBack;
	private View btnHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupTemplateLayout(R.layout.v2_setup_step4, "Guardzilla Found!", false, "help");

		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);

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

		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), Step5Activity.class);
				startActivity(i);
				finish();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
	}

	/**
	 * Back always goes to Step2Activity, not to the step that led here; both Step3a and Step3b
	 * lead here, and each of them also returns to Step2.
	 */
	private void goBack() {
		Intent i = new Intent(getApplicationContext(), Step2Activity.class);
		startActivity(i);
		finish();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}
}
