/*
 * Terms step of setup, where agreeing decides the next screen. On the first setup path it opens
 * Step4Activity when isOnGuardzillaWifi reports true, and Step3aActivity otherwise. On any other
 * path it shows a blocking dialog and searches the LAN for cameras, retrying with a camera reinit
 * and a one-second pause. It then opens Step4Activity if any camera was found and Step3bActivity
 * if none was. The back button and the back key both return to Step2Activity.
 */
package com.selvolin.guardzilla2.setup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.utilities.LanDevice;

import java.util.List;

public class TermsActivity extends BaseActivity {
	private ImageView btnNext;
	private ImageView btnBack;
	private Button btnAgree;
	private TextView lblTerms;
	private TextView btnHelp;
	private ProgressDialog loading;
	/**
	 * Written by the search thread and read on the UI thread after the search finishes.
	 */
	private List<LanDevice> devices = null;
	boolean cameraFound;
	/**
	 * Counts extra search attempts; it is reset to 0 before each search, so at most four searches
	 * run.
	 */
	private int searchRetry = 0;
	private TermsActivity activity = this;
	
	private void runSearch() {
		// The dialog setup is posted to the UI thread while the search thread starts right away
		// without waiting for it.
		activity.runOnUiThread(new Runnable() { public void run() {
    		loading = new ProgressDialog(activity);
    		loading.setTitle("Searching For Cameras...");
    		loading.setMessage("Please wait.");
			loading.setCancelable(false);
			loading.setIndeterminate(true);
			loading.show();
	     }});
		 new Thread(lanSearch).start();
	}
	
	private Runnable lanSearch = new Runnable() {
		public void run() {
			// Starts a second thread, so the search runs on its own thread and the outer one ends
			// at once.
			new Thread(new Runnable() { public void run() {
			devices = application.cameraSearch(true);
			// With nothing found, searchRetry goes 1, 2, 3, giving four searches in all and about
			// three seconds of pauses.
			while (devices.size() == 0 && searchRetry < 3) {
				if (searchRetry < 3) {
					searchRetry += 1;
				}
				
				// The camera layer is reinitialised before each retry, followed by a one-second
				// pause before the next search.
				application.uninitCamera();
	        	application.initCamera();
	        	
	        	try {
	        		Thread.sleep(1000);
	        	}
	        	catch (Exception ex) { Guardzilla.appendLog(ex.getMessage(), "TermsActivity"); } 
	        	
				devices = application.cameraSearch(true);
			}
				
			activity.runOnUiThread(new Runnable() { public void run() {
				// Guards against dismissing a dialog that was never created.
				if (loading != null) {
					loading.dismiss();
				}
				
				Intent i;
				
				if (devices.size() != 0) {
					// found cameras on LAN
					i = new Intent(activity.getApplicationContext(), Step4Activity.class);
					startActivity(i);
					finish();
					
				}
				else {
					// no devices found
					i = new Intent(activity.getApplicationContext(), Step3bActivity.class);
					startActivity(i);
		        	finish();
				}
				
			}});
			}}).start();
		}
	};
	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_setup_terms, "Terms of Service", true, "help");
        
        btnNext = (ImageView)findViewById(R.id.btnNext);
        btnBack = (ImageView)findViewById(R.id.btnBack);
        btnAgree = (Button)findViewById(R.id.btnAgree);
        lblTerms = (TextView)findViewById(R.id.lblTerms);
        btnHelp = (TextView)findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
        });
        
        // When the layout has no such view, an unattached ImageView is used so the visibility and
        // listener calls below still work.
        if (btnNext == null) {
        	btnNext = new ImageView(this);
        }
        if (btnBack == null) {
        	btnBack = new ImageView(this);
        }

        // Next is hidden, so the agree button is the only way forward.
        btnNext.setVisibility(View.INVISIBLE);
        
        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), Step2Activity.class);
				startActivity(i);
				finish();
			}
        });
        

        btnAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = null;
				
				// A missing setup_path counts as the first path here, because the default is
				// "first".
				if (application.signupPrefs.getString("setup_path", "first").equals("first")) {
					if (application.isOnGuardzillaWifi()) {
				    	i = new Intent(getApplicationContext(), Step4Activity.class);
					}
					else {
						i = new Intent(getApplicationContext(), Step3aActivity.class);
					}
			    	
				}
				else {
					// Reset so that each press of agree gets the full set of retries.
					searchRetry = 0;
					runSearch();
				}
		    	
		    	// i stays null on the search path, where the search thread starts the next screen
		    	// itself.
		    	if (i != null) {
		    		startActivity(i);
		    		finish();
		    	}
			}
        });
        
        lblTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the legal terms page in a browser while this activity stays open.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.camera-vendor.example/legal/"));
				startActivity(browserIntent);
			}
        });
	}

	@Override
	public void onBackPressed() {
		// Same target as the back button.
		Intent i = new Intent(getApplicationContext(), Step2Activity.class);
		startActivity(i);
		finish();
	}
}
