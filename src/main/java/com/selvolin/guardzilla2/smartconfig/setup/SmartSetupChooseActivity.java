/*
 * Lets the user pick an indoor or outdoor camera, saves the choice, and moves on to the terms
 * screen. For each type, the labelled button and its image call the same handler. That handler
 * writes "camera_type" into the signup preferences, which later screens read; the completion
 * screen uses it to choose its picture. Back, from the button or the hardware key, returns to the
 * general setup first step without a PARENT extra.
 */
package com.selvolin.guardzilla2.smartconfig.setup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.setup.Step1Activity;

public class SmartSetupChooseActivity extends BaseActivity {
	private View btnNext;
	private View btnBack;
	private View btnIndoor;
	private View btnOutdoor;
	private View imgIndoor;
	private View imgOutdoor;
	private TextView btnHelp;
	private TextView btnSmartConfig;

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
		setupTemplateLayout(
				R.layout.v2_smart_setup_choose,
				"Choose Your Guardzilla",
				true,
				"help");

		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		
		// Next is hidden because choosing a camera type is what advances the flow.
		btnNext.setVisibility(View.INVISIBLE);
		
		btnIndoor = findViewById(R.id.btnIndoor);
		btnOutdoor = findViewById(R.id.btnOutdoor);
		imgIndoor = findViewById(R.id.imgIndoor);
		imgOutdoor = findViewById(R.id.imgOutdoor);

		btnHelp = (TextView) findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package",packageName);
				i.putExtra("class",className);
				startActivity(i);
				finish();
			}
		});

		btnIndoor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				runIndoor();
			}
		});

		btnOutdoor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				runOutdoor();
			}
		});

		// The images accept taps too, so tapping a picture acts exactly like tapping its button.
		imgIndoor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				runIndoor();
			}
		});

		imgOutdoor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				runOutdoor();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), Step1Activity.class);
				SmartSetupChooseActivity.this.startActivity(i);
				finish();
			}
		});
	}


    /**
     * Commits "indoor" synchronously before starting the terms screen, so the value is saved
     * before the next screen opens. finish() drops this screen, so back from terms does not land
     * here.
     */
    private void runIndoor()
    {
		SharedPreferences.Editor edit = application.signupPrefs.edit();
		edit.putString("camera_type","indoor");
		edit.commit();

        Intent i;
        i = new Intent(getApplicationContext(), SmartSetupTermsActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Same as runIndoor except that it stores "outdoor".
     */
    private void runOutdoor()
    {
		SharedPreferences.Editor edit = application.signupPrefs.edit();
		edit.putString("camera_type","outdoor");
		edit.commit();

		Intent i;
		i = new Intent(getApplicationContext(), SmartSetupTermsActivity.class);
		startActivity(i);
		finish();
    }

	@Override
	public void onBackPressed() {
        // Unlike NotConnectedActivity, no PARENT extra is passed here.
        Intent i = new Intent(getApplicationContext(), Step1Activity.class);
        startActivity(i);
		finish();
    }

}
