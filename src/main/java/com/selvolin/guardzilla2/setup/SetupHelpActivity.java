/*
 * Shows a help screen for one step of the setup wizard and returns to that step when it is
 * dismissed. The caller names itself in the "PARENT" extra. onCreate uses that name to pick one of
 * five help layouts, and close() uses the same stored name to choose which activity to relaunch
 * before finishing this one. Both the on-screen back button and the system back key go through
 * close(), so both exits lead to the same screen.
 */
package com.selvolin.guardzilla2.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class SetupHelpActivity extends BaseActivity {
	
	private View btnNext;
	private View btnBack;
	private View btnHelp;
	/**
	 * Caller's step name from the "PARENT" extra, or "Step1" when the extra is absent; onCreate
	 * and close() both read it, so it is set before any back action can fire.
	 */
	private String parentActivityName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only names that have a dedicated layout select one. Any other name, such as "Step2",
		// gets the generic help layout but is still kept for the return trip.
		if(getIntent().hasExtra("PARENT")) {
			parentActivityName = getIntent().getExtras().getString("PARENT");
		} else {
			parentActivityName = "Step1";
		}
		
		int resId;
		
		switch(parentActivityName) {
			case "Step1":
				resId = R.layout.v2_setup_step1_help;
				break;
			case "Step4":
				resId = R.layout.v2_setup_step4_help;
				break;
			case "Step5b":
				resId = R.layout.v2_setup_step5b_help;
				break;
			case "Step6":
				resId = R.layout.v2_setup_step6_help;
				break;
			default:
				resId = R.layout.v2_setup_help;
		}
		
		setupTemplateLayout(resId, "Tips & Help", false, "help");
		
		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		btnHelp = findViewById(R.id.btnHelp);
		
		// Next and help are hidden, which leaves back as the only way off this screen.
		btnNext.setVisibility(View.INVISIBLE);
		btnHelp.setVisibility(View.INVISIBLE);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
	}
	
	/**
	 * Maps the stored parent name to its activity class, starts it and finishes this activity so
	 * the help page does not stay on the back stack. Example: a parent of "Step5b" returns to
	 * Step5Activity, the same screen as "Step5".
	 */
	private void close() {
		Intent intent = null;
		
		switch(parentActivityName) {
			case "Terms":
				intent = new Intent(getApplicationContext(), TermsActivity.class);
				break;
			case "Step1":
				intent = new Intent(getApplicationContext(), Step1Activity.class);
				break;	
			case "Step2":
				intent = new Intent(getApplicationContext(), Step2Activity.class);
				break;
			case "Step3a":
				intent = new Intent(getApplicationContext(), Step3aActivity.class);	
				break;
			case "ShowMeNew":
				intent = new Intent(getApplicationContext(), ShowMeNew.class);
				break;	
			case "ShowMeAdd":
				intent = new Intent(getApplicationContext(), ShowMeAdd.class);
				break;
			case "Step3b":
				intent = new Intent(getApplicationContext(), Step3bActivity.class);
				break;
			case "Step3c":
				intent = new Intent(getApplicationContext(), Step3cActivity.class);
				break;	
			case "Step4":
				intent = new Intent(getApplicationContext(), Step4Activity.class);
				break;
			case "Step5":
				intent = new Intent(getApplicationContext(), Step5Activity.class);	
				break;
			case "Step5b":
				intent = new Intent(getApplicationContext(), Step5Activity.class);
				break;
			case "Step6":
				intent = new Intent(getApplicationContext(), Step6Activity.class);
				break;
			case "Step7a":
				intent = new Intent(getApplicationContext(), Step7aActivity.class);	
				break;
			case "Step7b":
				intent = new Intent(getApplicationContext(), Step7bActivity.class);
				break;
			case "Step7c":
				intent = new Intent(getApplicationContext(), Step7cActivity.class);
				break;
			case "Step7d":
				intent = new Intent(getApplicationContext(), Step7dActivity.class);	
				break;	
			case "Step7e":
				intent = new Intent(getApplicationContext(), Step7eActivity.class);
				break;
			case "Step8":
				intent = new Intent(getApplicationContext(), Step8Activity.class);
				break;
			default:
				
		}
		
		startActivity(intent);
		finish();
	}
	
	/**
	 * Routes the hardware back key through close() instead of a plain finish, so the user lands on
	 * the step that opened help.
	 */
	@Override
	public void onBackPressed() {
		close();
	}
}
