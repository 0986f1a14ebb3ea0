/*
 * Setup step that must not move on until the phone has joined the camera's own WiFi. Next checks
 * isOnGuardzillaWifi each time it is pressed and either opens Step4Activity or keeps the user here
 * with a short toast. Show Me opens ShowMeNew, Help opens HelpActivity with this screen's package
 * and class names, and Back or the system back key returns to Step2Activity. Every path finishes
 * this activity, so it does not stay on the back stack.
 */
package com.selvolin.guardzilla2.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;

/**
 * First setup: asks the user to join the camera's own GUARDZILLA-xxxx WiFi. Next goes on to Step4
 * only once the phone is on that network; Show Me opens the ShowMeNew guide.
 */
public class Step3aActivity extends BaseActivity {

	private View btnNext;
	private View btnBack;
	private View btnHelp;
	private View btnShowMe;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupTemplateLayout(R.layout.v2_setup_step3a, "Connect To Guardzilla", false, "help");

		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		btnShowMe = findViewById(R.id.btnShowMe);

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

		btnShowMe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), ShowMeNew.class);
				startActivity(i);
				finish();
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The network is checked on each click rather than once at creation, so the user
				// can switch WiFi in system settings and press Next again without reopening the
				// screen.
				if (application.isOnGuardzillaWifi()) {
					Intent i = new Intent(getApplicationContext(), Step4Activity.class);
					startActivity(i);
					finish();
				} else {
					Toast.makeText(Step3aActivity.this, "Please connect to the GUARDZILLA WiFi network first!", Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
	}

	/**
	 * Shared by the on-screen Back button and the system back key, so both always land on
	 * Step2Activity.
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
