/*
 * Landing screen for professional-monitoring registration. Each of its three active buttons starts
 * one other activity and finishes this one, so it does not remain on the back stack. Register
 * first clears the stored MaaS entry from the signup preferences and then opens the location step.
 * Help and Back lead to HelpActivity and MainActivity.
 */
package com.selvolin.guardzilla2.maas;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;

public class MaaSBetaActivity extends BaseActivity {
		
	private View btnRegister, btnNext, btnBack, btnHelp;
	/**
	 * Gives the anonymous listeners a reference to the activity, since this inside them refers to
	 * the listener.
	 */
	private MaaSBetaActivity activity = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);		
		setupTemplateLayout(R.layout.v2_maas_beta, "Professional Monitoring", false, "help");
		
		// The register listener reads signupPrefs through this field.
		application = (Guardzilla)getApplication();
		
		// Buttons
		btnRegister = findViewById(R.id.btnRegister);
		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		btnHelp = findViewById(R.id.btnHelp);
		
		// INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
		btnNext.setVisibility(View.INVISIBLE);
		
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class); 
				// packageName and className tell HelpActivity which screen called it. This
				// activity is finished, so backing out of help does not return here.
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Discard any previous MaaS entry before starting registration
				SharedPreferences.Editor edit = application.signupPrefs.edit();
				edit.remove("MaaSEntry");
				// commit writes synchronously, so the removal is stored before
				// MaaSLocationActivity starts.
				edit.commit();
				
				Intent i = new Intent(activity.getApplicationContext(), MaaSLocationActivity.class);
				startActivity(i);
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Mirrors btnBack: the system back key opens MainActivity instead of just closing this
		// screen.
		Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
		startActivity(intent);
		finish();
	}
}
