/*
 * Asks the user to reset the outdoor camera; Next then restarts setup at OutdoorStep1 and finishes
 * this screen. Back and Help are hidden, and onBackPressed is not overridden, so the system back
 * key keeps BaseActivity's behaviour.
 */
package com.selvolin.guardzilla2.addcamera.outdoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class OutdoorReset extends BaseActivity {
	View btnBack, btnNext, btnHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupTemplateLayout(R.layout.v2_outdoor_reset, "Reset your device",false, "help");
		
		btnBack = findViewById(R.id.btnBack);
		btnNext = (View) findViewById(R.id.btnNext);
		btnHelp = (View) findViewById(R.id.btnHelp);
		
		btnBack.setVisibility(View.INVISIBLE);
		btnHelp.setVisibility(View.INVISIBLE);
		
		btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	Intent i = new Intent(getApplicationContext(), OutdoorStep1.class);
                startActivity(i);
                finish();
            }});
	}
	
    /**
     * Only delegates to the superclass, as onResume does.
     */
    @Override
    protected void onPause() { 
        super.onPause();
    }
    
    @Override
    protected void onResume() {  
        super.onResume();
    }
}
