/*
 * Second setup screen, which branches on the "setup_path" preference stored by Step1Activity. On a
 * first setup, Next goes straight to Step4Activity when the phone is already on the camera's WiFi,
 * and otherwise to Step3aActivity. On the add-phone path, Next runs a LAN camera search on worker
 * threads behind a modal progress dialog. It then goes to Step4Activity if any camera answers, or
 * to Step3bActivity if none do. The Back button and the back key both return to
 * SmartSetupTermsActivity.
 */
package com.selvolin.guardzilla2.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.smartconfig.setup.SmartSetupTermsActivity;
import com.selvolin.guardzilla2.utilities.LanDevice;

import java.util.List;

public class Step2Activity extends BaseActivity {
	
	private TextView btnHelp;
	private ImageView btnNext;
	private ImageView btnBack;
	boolean cameraFound;
	/**
	 * Result of the latest search; written on a worker thread and read on the UI thread once the
	 * search finishes.
	 */
	private List<LanDevice> devices = null;
	private ProgressDialog loading;
	/**
	 * Retries made after an empty search, capped at 3 and reset to 0 before each search that Next
	 * starts.
	 */
	private int searchRetry = 0;
	Activity activity = this;
	
	/**
	 * Shows a non-cancelable progress dialog on the UI thread and starts the search; only the
	 * search's completion callback dismisses the dialog.
	 */
	private void runSearch() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loading = new ProgressDialog(activity);
				loading.setTitle("Searching For Cameras...");
				loading.setMessage("Please wait.");
				loading.setCancelable(false);
				loading.setIndeterminate(true);
				loading.show();
			}
		});

		new Thread(lanSearch).start();
	}
	
	/**
	 * Runs the search on its own worker thread, keeping the blocking cameraSearch calls and sleeps
	 * off the UI thread.
	 */
	private Runnable lanSearch = new Runnable() {
		public void run() {	   	
			new Thread(new Runnable() {
				public void run() {	
					// At most four searches run: one first try plus three retries, each after a
					// camera re-init and a one-second pause. If the third search finds a camera,
					// searchRetry ends at 2.
					devices = application.cameraSearch(true);
					//Search for cameras and retry if none are found.
					while(devices.size() == 0 && searchRetry < 3) {
						if(searchRetry < 3) {
							searchRetry++;
						}
						//re-initialise the camera layer before searching again
						application.uninitCamera();
						application.initCamera();
						try {
							Thread.sleep(1000);
					    } catch (Exception e) {
					    	Guardzilla.appendLog(e.getMessage(),"TermsActivity");
					    }
						devices = application.cameraSearch(true);
					}
					
					// Dismissing the dialog and starting the next activity must happen on the UI
					// thread, so the result is handed back through runOnUiThread.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if(loading != null) {
								loading.dismiss();
							}
							
							if(devices.size() == 0) {
								//No Cameras Found
								Intent i = new Intent(activity.getApplicationContext(), Step3bActivity.class);
		 						startActivity(i);
		 						finish();
							} else {
								Intent i = new Intent(activity.getApplicationContext(), Step4Activity.class);
		 						startActivity(i);
		 						finish();
							}
						}
					});
				}      	    
			}).start();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupTemplateLayout(R.layout.v2_setup_step2, "Let's Get Started", true, "help");
		
		btnNext = (ImageView) findViewById(R.id.btnNext);
		btnBack = (ImageView) findViewById(R.id.btnBack);
		
		if (btnNext == null) {
			btnNext = new ImageView(this);
	    }
		if (btnBack == null) {
			btnBack = new ImageView(this);
	    }
		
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
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = null;
				SharedPreferences prefs = application.signupPrefs;
				// Defaults to "first" when Step1Activity never stored a path.
				String setupPath = prefs.getString("setup_path", "first");
				
				if (setupPath.equals("first")) {
					//first setup: skip to Step 4 when already on the camera's WiFi
					if(application.isOnGuardzillaWifi()) {
						i = new Intent(getApplicationContext(), Step4Activity.class);
					} else {
						i = new Intent(getApplicationContext(), Step3aActivity.class);
					}
				} else {
					//Starting Add Phone
					searchRetry = 0;
					// No intent is set on this branch, so the check below skips navigation and the
					// search callback opens the next screen instead.
					runSearch();
				}
				
				if(i != null) {
					startActivity(i);
					finish();
				}
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), SmartSetupTermsActivity.class);
 				startActivity(i);
 				finish();
			}
		});
	} 
	
	@Override
	public void onBackPressed() {
		// Mirrors the Back button, sending the user to the terms screen rather than to the
		// previous activity on the stack.
		Intent i = new Intent(getApplicationContext(), SmartSetupTermsActivity.class);
		startActivity(i);
		finish();
	}
}
