/*
 * Shows the 2.4 GHz Wi-Fi information screen in the indoor add-camera flow. Next and Help are
 * hidden, so the Back button, or the system back key routed to it, is the only way out, and it
 * returns to IndoorStep3.
 */
package com.selvolin.guardzilla2.addcamera.indoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class IndoorWifi extends BaseActivity {
	View btnBack, btnNext, btnHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupTemplateLayout(R.layout.v2_indoor_wifi, "2.4 GHz",false, "help");
		returnToMain = false;
        
		btnBack = findViewById(R.id.btnBack);
		btnNext = (View) findViewById(R.id.btnNext);
		btnHelp = (View) findViewById(R.id.btnHelp);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent i = new Intent(getApplicationContext(), IndoorStep3.class);
                startActivity(i);
                finish();
            }});
		
		btnNext.setVisibility(View.INVISIBLE);
		btnHelp.setVisibility(View.INVISIBLE);
		
	}

	@Override
	public void onBackPressed() {
		// Reuses the Back button's listener, so both exits start IndoorStep3 and finish this
		// screen the same way.
		btnBack.performClick();
	}
}
