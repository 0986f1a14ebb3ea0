/*
 * Lets the user view and change the account email, phone and password held in
 * application.signupPrefs. Stored values pass through RestHandler.decryptPostData before display.
 * Save shows a blocking dialog and works on a worker thread: if the email changed, it first
 * confirms through RestHandler.userLogin that no account uses it. It then derives a calling-code
 * country, calls RestHandler.updateUser, and reports the outcome by toast on the UI thread. Sign
 * out, after confirmation, removes stored login keys, releases the camera and opens LoginActivity.
 * A welcome dialog appears once, tracked by account_msg_shown. The onPause background check is
 * skipped while application.ShowingSubscription is true.
 */
package com.selvolin.guardzilla2.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.account.LoginActivity;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.utilities.MccTable;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageAccountActivity extends BaseActivity {
	EditText txtEmail, txtPhone, txtPass;
	View btnSave, btnSignOut, btnBack, btnHelp, btnNext;
	private Switch btnShowPassword;
	ProgressDialog loading;
	/**
	 * Gives anonymous listeners and Runnables a reference to this activity, where `this` would
	 * mean the inner object.
	 */
	ManageAccountActivity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(R.layout.v2_settings_manage_account_activity,
				"Account Settings", false, "help");

		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtPhone = (EditText) findViewById(R.id.txtPhone);
		txtPass = (EditText) findViewById(R.id.txtPassword);
		btnShowPassword = (Switch) findViewById(R.id.btnShowPassword);

		txtEmail.setText(RestHandler.decryptPostData(application.signupPrefs
				.getString("email", "")));

		txtPhone.setText(RestHandler.decryptPostData(application.signupPrefs
				.getString("phone", "")));

		txtPass.setText(RestHandler.decryptPostData(application.signupPrefs
				.getString("pass", "")));

		btnSave = findViewById(R.id.btnSave);
		btnSignOut = findViewById(R.id.btnSignOut);
		btnBack = findViewById(R.id.btnBack);
		btnHelp = findViewById(R.id.btnHelp);
		btnNext = findViewById(R.id.btnNext);
		btnNext.setVisibility(View.INVISIBLE);

		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new dialog is made for each tap. It is not cancellable, so it blocks further
				// taps until the worker's UI callback dismisses it.
				loading = new ProgressDialog(activity);
				loading.setTitle("Updating information, please wait...");
				loading.setMessage(getText(R.string.please_wait));
				loading.setCancelable(false);
				loading.setIndeterminate(true);
				loading.show();
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						boolean okToContinue = false;
						String email = txtEmail.getText().toString();
						String pass = txtPass.getText().toString();
						String phone = txtPhone.getText().toString();
						// Stays empty when the ErrorMsg lookup in the email check throws, because
						// that branch sets neither message nor okToContinue.
						String message = "";
						
						// see if they are trying to change their email address
						// if so, make sure new email address is not already used
						if (email.equals(RestHandler.decryptPostData(application.signupPrefs.getString("email", "")))){
							okToContinue = true;
						} else {
							// need to see if new email address is in use
							JSONObject userData = RestHandler.userLogin(email, pass);
							// userLogin is tried with the new email and the entered password. Only
							// ErrorMsg exactly "No matching user found." lets the save go on; any
							// other text, even an empty one, is treated as the email being taken.
							if (userData == null){
								message = "An error occurred while validating your account information!";
							} else {
								try {
									// getString throws if ErrorMsg is absent. The catch only logs,
									// so okToContinue stays false.
									String errorMessage = userData.getString("ErrorMsg");
									if (errorMessage.equals("No matching user found.")){
										okToContinue = true;
									} else {
										message = "The email address entered is already associated with a Guardzilla account!";
									}
								} catch (JSONException e1) {
									Guardzilla.appendLog(Arrays.toString(e1.getStackTrace()));
								}
							}
						}
						
						// When false, the update is skipped and the toast below shows whatever
						// message the email check left.
						if (okToContinue){
							// determine the phone's country calling code
							TelephonyManager telephonyMgr = (TelephonyManager) getApplicationContext()
									.getSystemService(TELEPHONY_SERVICE);
							String countryCode = "";

							// CDMA phones read the operator numeric system property through
							// reflection on android.os.SystemProperties.get. Its first three
							// characters are parsed and mapped by MccTable.countryCodeForMcc. A
							// value shorter than three characters or with non-digits throws; the
							// exception is logged and countryCode keeps what it held before the
							// throw.
							if (telephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
								try {
									Class<?> c = Class.forName("android.os.SystemProperties");
									// get is static, so the receiver passed to invoke is ignored.
									Method get = c.getMethod("get", String.class);
									final String home_operator = ((String) get.invoke(c, "ro.cdma.home.operator.numeric"));
									countryCode = home_operator.substring(0, 3);
									countryCode = MccTable.countryCodeForMcc(Integer.parseInt(countryCode));
								} catch (Exception e) {
									Guardzilla.appendLog(Arrays.toString(e
											.getStackTrace()));
								}
							} else {
								// Other phone types use the SIM's ISO country code directly.
								countryCode = telephonyMgr.getSimCountryIso();
							}
							String country = "1";

							try {
								if (countryCode.length() == 0) {
									country = "1";
								} else {
									// The code is upper-cased and looked up as an integer resource
									// name; for example "gb" looks for a resource named GB. If
									// none exists, getIdentifier gives 0 and getString(0) throws
									// Resources.NotFoundException. The catch below then sets
									// country back to "1".
									int countryID = getResources()
											.getIdentifier(
													countryCode
															.toUpperCase(),
													"integer", packageName);
									country = getResources().getString(
											countryID);
								}
							} catch (Exception e) {
								// Any failure here, including a null countryCode reaching
								// length(), falls back to country "1".
								Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
								country = "1";
							}

							// A missing UserID is sent as 0.
							JSONObject result = RestHandler.updateUser(
									application.signupPrefs.getInt("UserID", 0), email, pass,
									phone, country);

							// The save counts as done only when ErrorMsg is present and empty. A
							// null result reports the save as failed.
							if (result == null) {
								message = "An error occurred while saving the account information!";
							}
							if (result != null) {
								if (result.has("ErrorMsg")) {
									String errorMessage;
									try {
										errorMessage = result.getString("ErrorMsg");
										if (errorMessage.equals("")) {
											// no error encountered
											message = "Account information saved!";
										} else {
											message = "An error occurred while saving the account information!";
										}
									} catch (JSONException e) {
										message = "An error occurred while saving the account information!";
										Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
									}
								} else {
									message = "An error occurred while saving the account information!";
								}
							}
						} 
						
						// this must be declared final for the thread call below
	                    final String toast_text = message;
	                    
	                    // The dialog and toast must be used on the UI thread; loading still holds
	                    // the dialog shown by this tap.
	                    activity.runOnUiThread(new Runnable() {
	                        public void run() {
	                        	loading.dismiss();
	                        	Toast.makeText(activity, toast_text, Toast.LENGTH_SHORT).show();
	                        }
	                    });
					}
				}).start();
			}
		});

		btnSignOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(activity)
					    .setTitle("Are you sure?")
					    .setMessage("Are you sure you want to sign out? You will need your email address and password to sign back into the app.")
					    .setCancelable(true)
					    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int id) {				        	
					            dialog.dismiss();				            
					        }
					    })
					    .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {						   
					        public void onClick(DialogInterface dialog, int id) {
					        	// clear saved credentials
					        	SharedPreferences.Editor editor = application.signupPrefs
										.edit();
					        	// Only these keys change. Email, phone and UserID stay in
					        	// signupPrefs, and remember is stored as false rather than
					        	// removed.
					        	editor.putBoolean("remember", false);
								editor.remove("pass");
								editor.remove("logged_in");
								editor.remove("VersionCheck");
								editor.remove("360Tutorial");
								// commit writes synchronously, so the cleared keys are stored
								// before LoginActivity starts.
								editor.commit();
								
								// disconnect camera
								application.disconnectCamera();
								// The camera is released in the same order as the background
								// cleanup: disconnect, then uninit.
								application.uninitCamera();

								Intent i = new Intent(activity,
										LoginActivity.class);
								startActivity(i);
								finish();
					            dialog.dismiss();
					        }
					    }).show();
			}
		});

		btnShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        // TYPE_CLASS_TEXT alone shows plain characters; adding
		        // TYPE_TEXT_VARIATION_PASSWORD masks them.
		        if (isChecked){
		        	// show plain text
		        	txtPass.setInputType(InputType.TYPE_CLASS_TEXT);
		        } else {
		        	// show dots
		        	txtPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		        }
		    }
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		btnHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				ManageAccountActivity.this.startActivity(i);
				ManageAccountActivity.this.finish();
			}
		});

        // Only the key's presence is checked, so any stored value suppresses the dialog. The flag
        // is written before the dialog shows, so it appears once even if the user leaves without
        // tapping OK.
        if (!application.signupPrefs
                .contains("account_msg_shown")) {
            // need to show message only once
            SharedPreferences.Editor editor = application.signupPrefs
                    .edit();
            editor.putBoolean("account_msg_shown", true);
            editor.commit();
            
			new AlertDialog.Builder(activity)
			  .setTitle("Important!")
			  .setMessage("Welcome to your Guardzilla Account Management page. You will need your email address and password to login to the app if you sign out. Please review the information on this page for accuracy and if you make any changes please be sure to hit the Save Settings button.")
			  .setCancelable(true)
			  .setNegativeButton("OK", new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int id) {				        	
			          dialog.dismiss();				            
			      }
			  }).show();
        }
	}

	/**
	 * Shared by the back arrow and the hardware back key so both land on OtherSettingsActivity and
	 * finish this screen.
	 */
	private void goBack() {
		Intent intent = new Intent(getApplicationContext(),
				OtherSettingsActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void onPause() {
		super.onPause();

		// While ShowingSubscription is true, the background check is skipped entirely and the
		// camera stays connected.
		if(!application.ShowingSubscription){
			try {
				Thread checkGoneToBackground = new Thread(new Runnable() {
	
		            @Override
		            public void run() {
		                try {
		                    Thread.sleep(500); // sleep, since the acitivty onStop() generally occurs after we've advanced to another activity
		                                        
		                } catch (Exception e) {
		                	Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
		                }
		                
		                // Determine if we're still in the app. If not, then the user has gone to some other app (e.g. they pressed the home key)
		                if (application.isApplicationSentToBackground(activity)){
		                    // The flag is set whenever the app is in the background; the camera
		                    // cleanup below also depends on arm/disarm not running.
		                    application.wentToBackground = true;
		                    
		                    // do cleanup, gone to background, unless arm/disarm is running
		                    if (!application.isArmDisarmRunning()){
		                    	application.disconnectCamera();
		            			application.uninitCamera();
		                    }
		                }
		            }
		        });
		        checkGoneToBackground.start();
			} catch (Exception e){
				Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
			}
		}
	}

}
