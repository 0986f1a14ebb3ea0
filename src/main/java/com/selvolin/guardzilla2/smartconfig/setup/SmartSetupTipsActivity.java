/*
 * Informational step in outdoor camera setup. Next opens SmartSetupActivateActivity, Back or the
 * system back key reopens SmartSetupTermsActivity, and Help opens HelpActivity with this screen's
 * package and class names. Each path finishes this activity, so it does not stay on the back
 * stack.
 */
package com.selvolin.guardzilla2.smartconfig.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;

/**
 * Tips to read before setting up an outdoor camera. Next goes on to SmartSetupActivateActivity,
 * Back returns to the terms.
 */
public class SmartSetupTipsActivity extends BaseActivity
{
	private View	btnNext;
	private View	btnBack;
	private View	btnHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(
				R.layout.v2_smart_setup_tips,
				"Setup Tips",
				true,
				"help");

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
				Intent i = new Intent(getApplicationContext(), SmartSetupActivateActivity.class);
				SmartSetupTipsActivity.this.startActivity(i);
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
	 * Back starts SmartSetupTermsActivity anew instead of just finishing. This way the terms
	 * screen appears even if nothing is left under this one on the back stack, and the system back
	 * key takes the same route.
	 */
	private void goBack()
	{
		Intent i = new Intent(getApplicationContext(), SmartSetupTermsActivity.class);
		SmartSetupTipsActivity.this.startActivity(i);
		finish();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

}
