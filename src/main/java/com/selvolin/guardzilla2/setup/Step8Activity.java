/*
 * Final setup screen: on creation it marks signup as complete in the signup preferences and, if a
 * camera object is held, restarts the camera connection on a background thread. Pressing finish
 * shows a blocking progress dialog and starts a worker thread. That thread gathers the carrier,
 * the country dialing code, the device model, the OS and the app version, reads the stored email,
 * password and phone, and registers the user through RestHandler. On a positive UserID it stores
 * the returned ids and uploads the last set-up camera, which it looks up under the previous
 * UserID. The result goes back to the UI thread, which dismisses the dialog and either shows an
 * error or opens MainActivity.
 */
package com.selvolin.guardzilla2.setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.Installation;
import com.selvolin.guardzilla2.utilities.MccTable;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Step8Activity extends BaseActivity {
	private View btnBack;
	private View btnFinish;
	private View btnHelp;
	/**
	 * Held so the anonymous listeners and runnables can reach the activity instead of their own
	 * this.
	 */
	private Step8Activity activity = this;
	/**
	 * A new dialog is created on each finish click and dismissed from the UI thread once the
	 * worker thread completes.
	 */
	private ProgressDialog registering;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_setup_step8, "Setup Complete", false, "help");
        
        btnFinish = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        // Hidden because this is the last step; the back key is sent to MainActivity by
        // onBackPressed.
        btnBack.setVisibility(View.INVISIBLE);
        SharedPreferences.Editor edit = application.signupPrefs.edit();
        edit.putBoolean("signup_complete", true);
        // show_password_msg is set only on the first setup path; other paths leave any earlier
        // value untouched.
        if (application.signupPrefs.getString("setup_path", "").equals("first")) {
        	edit.putBoolean("show_password_msg", true);
        }
        edit.putBoolean("connection_retry", false);
        // commit writes synchronously, so the flags are stored before the user can press finish.
        edit.commit();
        
        btnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				registering = new ProgressDialog(activity);
				registering.setTitle("Updating Account Information...");
				registering.setMessage("Please wait.");
    			// Not cancelable, so the user cannot leave the screen while registration runs.
    			registering.setCancelable(false);
    			registering.setIndeterminate(true);
    			registering.show();
				
    			// Network and lookup work runs off the UI thread; all UI changes afterwards go
    			// through runOnUiThread.
    			new Thread(new Runnable() { public void run() {
    				// /////////////////////////////////
        			// send device info to cloud
        			// /////////////////////////////////
        			TelephonyManager manager = 
        					(TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        			String carrierName = manager.getNetworkOperatorName();
        			String homeCountry = "";
                    // CDMA phones derive the country from the mobile country code in the home
                    // operator system property; other phones use the SIM's ISO country code.
                    if(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                        // Hack to get SystemProperties from system via reflection
                        try {
                            Class<?> c = Class.forName("android.os.SystemProperties");
                            Method get = c.getMethod("get", String.class);

                            String homeOperator = ((String) get.invoke(c, "ro.cdma.home.operator.numeric"));
                            // Keeps the first three digits; a missing or shorter value throws, is
                            // logged, and leaves homeCountry empty.
                            homeOperator = homeOperator.substring(0, 3);
                            homeCountry = MccTable.countryCodeForMcc(Integer.parseInt(homeOperator));
                        }
                        catch (Exception e) {
                            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                        }
                    }
                    else {
                        homeCountry = manager.getSimCountryIso();
                    }
        			
        			// The dialing code is read from an integer resource named after the
        			// upper-cased ISO code, so "us" looks up US. An empty country, a missing
        			// resource (identifier 0) or any lookup failure falls back to "1".
        			String countryCode = "1";
        			try {
	        			if (homeCountry.length() == 0)
	        				countryCode = "1";
	        			else {
	            			int resId = getResources().getIdentifier(homeCountry.toUpperCase(), "integer", packageName);
	            			countryCode = getResources().getString(resId);
	        			}
        			}
        			catch (Exception e) {
        				Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        				countryCode = "1"; // default to US
        			}
        			String manufacturer = android.os.Build.MANUFACTURER;
        			String model = android.os.Build.MODEL;
        			// Missing preference keys default to empty strings before they are decrypted.
        			String regEmail = RestHandler.decryptPostData(application.signupPrefs.getString("email", ""));
        	    	String regPass = RestHandler.decryptPostData(application.signupPrefs.getString("pass", ""));
        	    	String regPhone = RestHandler.decryptPostData(application.signupPrefs.getString("phone", ""));
        	    	
        			// Stays empty if the package lookup fails, and is then sent as an empty
        			// version.
        			String appVersion = "";
        	        try {
        	            PackageInfo pInfo = application.context.getPackageManager().getPackageInfo(getPackageName(), 0);
        	            appVersion = pInfo.versionName;
        	        } catch (PackageManager.NameNotFoundException e1) {
        	        	Guardzilla.appendLog(Arrays.toString(e1.getStackTrace()), activity.getClass().getSimpleName());
        	        }
        	        
        	        boolean registered = false;
        	        try {
							// The device string is manufacturer and model joined by a space, and
							// the OS string is codename plus release, for example "REL 10".
							JSONObject jObject = RestHandler.registerUser(
								0, regEmail, regPass, regPhone, 
								countryCode, "", manufacturer + " " + model, 
								android.os.Build.VERSION.CODENAME + " " + android.os.Build.VERSION.RELEASE, 
								carrierName, appVersion, Installation.id(activity));
							if (jObject.has("UserID")) {
								int loginId = jObject.getInt("UserID");
								// Only a positive UserID counts as success; a missing or
								// non-positive id leaves registered false, so the error dialog is
								// shown.
								if (loginId > 0) {
									// Step5 stored the camera under the UserID held before this registration
									int setupUserId = application.signupPrefs.getInt("UserID", 0);
									SharedPreferences.Editor editor = application.signupPrefs.edit();
						    		editor.putInt("UserID", jObject.getInt("UserID"));
						    		if (jObject.has("MobileDeviceID")) {
						    			int mobileDeviceID = jObject.getInt("MobileDeviceID");
						    			editor.putInt("MobileDeviceID", mobileDeviceID);
						    		}
						    		editor.commit();
						    		registered = true;
						    		
						    		// sync to cloud
						    		if (application.getAlarmSettings().getString("LAST_UID", "").length() != 0) {
					    	    		DeviceDataSource datasource = new DeviceDataSource(activity);
					    				datasource.open();
					    				Device camera = datasource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""), 
					    						setupUserId);
									datasource.close();
									// The upload uses the new UserID just committed, while the
									// camera row was found under the old one.
									RestHandler.addCameraDevice(
											application.signupPrefs.getInt("UserID", 0), 
											camera, 
											application.getTimezoneOffset());
					    	    	}
								}
							}
						} 
        	        	catch (JSONException e) { 
        	        		// Only JSON errors are caught. They are logged, and the error below is
        	        		// shown.
        	        		Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
        	        	}
        	        
        	        // The dialog is always dismissed; the user reaches MainActivity once registered.
        	        final boolean success = registered;
        	        // On failure the activity stays open, so pressing finish again repeats the
        	        // whole registration.
        	        activity.runOnUiThread(new Runnable() { public void run() {
        	        	registering.dismiss();
        	        	if (!success) {
        	        		new AlertDialog.Builder(activity)
        	        				.setTitle("Error!")
        	        				.setMessage("Unable to update account information. Please try again.")
        	        				.setNegativeButton("OK", null)
        	        				.show();
        	        		return;
        	        	}
				    	Intent i = new Intent(getApplicationContext(), MainActivity.class);
						startActivity(i);
		    			// finish removes this step from the back stack, so pressing back from
		    			// MainActivity does not return here.
		    			finish();
			    	}});
    			}}).start();
    			
			}
        });
        
        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				// finish closes this step when help opens.
				finish();
			}
        });
        
        // When a camera object is held, it is disconnected, uninitialised and initialised again,
        // in that order, on a background thread.
        if (application.getCamera() != null) {
        	new Thread(new Runnable() { public void run() {
			application.disconnectCamera();
			application.uninitCamera();
        	application.initCamera();
        	}}).start();
        }
	}

	@Override
	public void onBackPressed() {
		// Back skips registration and goes straight to MainActivity.
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(intent);
		finish();
	}
}
