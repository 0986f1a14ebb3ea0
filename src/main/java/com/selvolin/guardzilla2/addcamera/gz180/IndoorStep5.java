/*
 * Shows the network name and password saved by IndoorStep3 and IndoorStep4 so the user can check
 * them. Confirm goes on to IndoorStep6, Back to IndoorStep4, and the Next and help buttons are
 * hidden.
 */
package com.selvolin.guardzilla2.addcamera.gz180;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class IndoorStep5 extends BaseActivity {
	TextView lblSSID;
	TextView lblPassword;
	View btnBack;
	View btnNext;
	View btnHelp;
	View btnConfirm;

	private String TAG = IndoorStep5.class.getSimpleName();
	private String mSSID;
	private String mPassword;
	IndoorStep5 activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(R.layout.v2_indoor_step5, "Step 5", false, "help");
		returnToMain = false;

		btnBack = findViewById(R.id.btnBack);
		btnNext = findViewById(R.id.btnNext);
		btnHelp = findViewById(R.id.btnHelp);
		lblSSID = (TextView) findViewById(R.id.lblSSID);
		lblPassword = (TextView) findViewById(R.id.lblPassword);
		btnConfirm = findViewById(R.id.btnConfirm);

		// Both keys default to "" when the earlier steps did not save them; the labels below read
		// the same keys again.
		mSSID = application.signupPrefs.getString("network_ssid", "");
		mPassword = application.signupPrefs.getString("network_pass", "");

		lblSSID.setText(application.signupPrefs.getString("network_ssid", ""));
		lblPassword.setText(application.signupPrefs.getString("network_pass", ""));

		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), IndoorStep4.class);
				startActivity(i);
				finish();
			}
		});

		// hidden; btnConfirm is used instead
		btnNext.setVisibility(View.INVISIBLE);

		// Confirm is the only way forward, and it moves on without checking the shown values.
		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), IndoorStep6.class);
				startActivity(i);
				finish();
			}
		});

		//hide help button
		btnHelp.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The hardware back key goes through the Back button, which reopens IndoorStep4.
		btnBack.performClick();
	}
}
