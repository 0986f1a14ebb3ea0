/*
 * Welcome screen of the setup wizard, offering two ways in: adding this phone to an existing setup
 * or starting a first setup. Either button records its choice as "setup_path" in the application's
 * signup preferences and moves on to SmartSetupChooseActivity. Later steps such as Step2Activity
 * read that value to decide their branch.
 */
package com.selvolin.guardzilla2.setup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.smartconfig.setup.SmartSetupChooseActivity;

public class Step1Activity extends BaseActivity {
	
	private TextView btnSmartConfig;
	private View btnNext;
	private View btnBack;
	private TextView btnHelp;
	private TextView btnAddPhone;
	private TextView btnNewSetup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupTemplateLayout(R.layout.v2_setup_step1, "Welcome!", true, "help");
		
		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		
		btnNext.setVisibility(View.INVISIBLE);
		btnBack.setVisibility(View.INVISIBLE);
		
		btnSmartConfig = (TextView) findViewById(R.id.btnSmartConfig);
		// The smart-config button is hidden, which leaves the add-phone and new-setup buttons as
		// the ways forward.
		btnSmartConfig.setVisibility(View.GONE);
		btnAddPhone = (TextView) findViewById(R.id.btnAddPhone);
    	btnNewSetup = (TextView) findViewById(R.id.btnNewSetup);
    	
    	if (btnHelp == null) {
			btnHelp = new TextView(this);
        }
		// Help opens the shared help screen with this activity's package and class names and
		// closes the welcome screen.
		btnHelp = (TextView) findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		});
    	
    	btnAddPhone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// commit() writes synchronously, so the value is stored before the next screen
				// starts; "add" later sends Step2Activity into its camera search.
				SharedPreferences.Editor edit = application.signupPrefs.edit();
				edit.putString("setup_path", "add");
				edit.commit();
				
				Intent i = new Intent(getApplicationContext(), SmartSetupChooseActivity.class);
				startActivity(i);
				finish();
			}
		});
    	
    	btnNewSetup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// "first" is also the value Step2Activity assumes when the key was never written.
				SharedPreferences.Editor edit = application.signupPrefs.edit();
				edit.putString("setup_path", "first");
				edit.commit();
				
				Intent i = new Intent(getApplicationContext(), SmartSetupChooseActivity.class);
				startActivity(i);
				finish();
			}
		});
	}
	
	/**
	 * Back on the welcome screen finishes the activity and then ends the whole process with
	 * System.exit instead of returning to an earlier screen.
	 */
	@Override
	public void onBackPressed() {
		finish();
		System.exit(0);
	}
	
}
