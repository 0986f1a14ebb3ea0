/*
 * Scans the outdoor camera's QR code with the ZXing IntentIntegrator and passes the scanned text
 * to OutdoorStep6 as the SCAN_UID extra. Back, both the button and the system key, returns to
 * OutdoorRetry; Next and Help are hidden.
 */
package com.selvolin.guardzilla2.addcamera.outdoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class OutdoorQRScan extends BaseActivity {
	View btnBack, btnNext, btnScan, btnHelp;
	OutdoorQRScan activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupTemplateLayout(R.layout.v2_outdoor_qrscan, "QR Code",false, "help");
		returnToMain = false;
		
		btnBack = findViewById(R.id.btnBack);
		btnNext = (View) findViewById(R.id.btnNext);
		btnHelp = (View) findViewById(R.id.btnHelp);
		btnScan = (View) findViewById(R.id.btnScanQR);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent i = new Intent(getApplicationContext(), OutdoorRetry.class);
                startActivity(i);
                finish();
            }});
		
		btnNext.setVisibility(View.INVISIBLE);
		btnHelp.setVisibility(View.INVISIBLE);
		
        btnScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                IntentIntegrator integrator = new IntentIntegrator(activity);
                // Starts the scanner activity; its result comes back through onActivityResult.
                integrator.initiateScan();
            }
        });					
	}

	@Override
	public void onBackPressed() {
		btnBack.performClick();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	  // parseActivityResult returns null for request codes that are not the scanner's, so other
	  // results are ignored. A cancelled scan gives null contents, and the user stays on this
	  // screen.
	  IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	  if (scanResult != null && scanResult.getContents() != null) {
	    // The scanned text is forwarded unchanged as the camera UID, with no format check.
	    String device_uid = scanResult.getContents();
	    Intent i = new Intent(getApplicationContext(), OutdoorStep6.class);
	    i.putExtra("SCAN_UID", device_uid);
        startActivity(i);
        finish();
	  }
	}
}
