/*
 * Asks whether the camera light is blinking or solid and branches the outdoor setup flow on the
 * answer. Blinking leads to OutdoorReset, and solid leads to OutdoorQRScan.
 */
package com.selvolin.guardzilla2.addcamera.outdoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class OutdoorRetry extends BaseActivity {
	private View btnBack, btnBlinking, btnSolid, btnNext, btnHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupTemplateLayout(R.layout.v2_outdoor_error, "Almost finished...",true, "help");
		returnToMain = false;
		
		btnNext = (View) findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		btnBlinking = (View) findViewById(R.id.btnBlinking);
		btnSolid = (View) findViewById(R.id.btnSolid);

		btnNext.setVisibility(View.INVISIBLE);
		btnBack.setVisibility(View.INVISIBLE);
		btnHelp =  findViewById(R.id.btnHelp);
		btnHelp.setVisibility(View.INVISIBLE);
		
		btnBlinking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				completeStep(true);
			}
		});
		
		btnSolid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				completeStep(false);	
			}
		});	
	}

	/**
	 * Example: completeStep(true) from Blinking opens OutdoorReset, and completeStep(false) from
	 * Solid opens OutdoorQRScan; both finish this screen.
	 */
	private void completeStep(boolean reset)
	{
		Intent i;
		if(reset){
			i = new Intent(getApplicationContext(), OutdoorReset.class);
		} 
		else{
			i = new Intent(getApplicationContext(), OutdoorQRScan.class);							    						
		}
		startActivity(i);
		finish();
	}
	
	/**
	 * Back is ignored, so the two light buttons are the only ways out, since Next, Back and Help
	 * are hidden.
	 */
	@Override
	public void onBackPressed() {
		// No going back from here...
	}
}
