/*
 * Collects an email, password, confirmation and phone number for a new account, validates them on
 * the UI thread, then runs registration on a background thread. The validated values are
 * encrypted, Base64-encoded and written to signupPrefs, and the worker reads them back from there
 * and decrypts them. The worker first tries a login to make sure the email is unused. It then
 * gathers carrier, country dialing code and app version, calls registerUser, and on a positive
 * UserID stores the account flags and refreshes application data. Results go back to the UI
 * thread, which dismisses the progress dialog and either shows an error toast or opens
 * MainActivity.
 */
package com.selvolin.guardzilla2.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.utilities.Installation;
import com.selvolin.guardzilla2.utilities.MccTable;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAccountActivity extends BaseActivity {

    /**
     * Holds this instance so the anonymous listeners and the worker thread can reach the activity
     * for the dialog, runOnUiThread and Installation.id.
     */
    private RegisterAccountActivity activity = this;
    private Switch btnShowPassword;
    private View btnCancel;
    private View btnSignup;
    private EditText txtEmail;
    private EditText txtPassword;
    private EditText txtConfirm;
    private EditText txtPhone;
    /**
     * Progress dialog shared between threads: the sign-up click handler creates and shows it, and
     * the worker thread's runOnUiThread callbacks dismiss it.
     */
    ProgressDialog loading;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_account_register_activity, "Account Registration", true, "none");

        btnCancel = findViewById(R.id.btnCancel);
        btnSignup = findViewById(R.id.btnSignup);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtConfirm = (EditText) findViewById(R.id.txtConfirm);
        txtPhone = (EditText) findViewById(R.id.txtPhone);

        // Both password fields start as plain text, so the password is visible until the switch is
        // turned off.
        txtPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        txtConfirm.setInputType(InputType.TYPE_CLASS_TEXT);
        
        btnShowPassword = (Switch) findViewById(R.id.btnShowPassword);
       

        // toggle() runs before the listener is attached, so it flips the switch's checked state
        // without changing the input types set above.
        btnShowPassword.toggle();

        btnShowPassword.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows both fields as plain text. Unchecked adds the password variation,
                // so the characters in both fields are masked.
                if (isChecked) {
                    txtPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    txtConfirm.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                else {
                    txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    txtConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        txtPassword.setHint("password");
        txtConfirm.setVisibility(View.VISIBLE);
       
        
        btnSignup.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // All inputs are trimmed, so leading or trailing spaces in a password are dropped
                // before it is compared, stored and sent.
                String email = txtEmail.getText().toString().trim();
                String pass = txtPassword.getText().toString().trim();
                String confirm = txtConfirm.getText().toString().trim();
                String phone = txtPhone.getText().toString().trim();

                // The checks run in order and only the first failing one shows a toast. The phone
                // check comes last, and PhoneNumberUtils.isGlobalPhoneNumber returns false for an
                // empty string, so a phone number is required on this screen.
                if (email.length() == 0) {
                	Toast.makeText(application.context, "Email is required!", Toast.LENGTH_SHORT).show();
                }
                else if (!isValidEmail(email))
                {
                    Toast.makeText(application.context, "Please enter a valid email address!", Toast.LENGTH_SHORT).show();
                }
                else if ((pass.length() == 0) || (confirm.length() == 0))
                {
                	Toast.makeText(application.context, "Password is required!", Toast.LENGTH_SHORT).show();
                }
                else if (!pass.equals(confirm))
                {
                	Toast.makeText(application.context, "Password does not match!", Toast.LENGTH_SHORT).show();
                }
                else if (!PhoneNumberUtils.isGlobalPhoneNumber(phone))
                {
                    Toast.makeText(application.context, "Valid 10 digit mobile number required!", Toast.LENGTH_SHORT).show();
                }
                else {
                	// Each value is encrypted with RestHandler.encryptPostData and Base64-encoded
                	// before storage. commit() writes synchronously, so the worker thread started
                	// below reads these new values.
                	SharedPreferences.Editor edit = application.signupPrefs.edit();
                    edit.putString("email", Base64.encodeToString(RestHandler.encryptPostData(email),Base64.DEFAULT));
                    edit.putString("pass", Base64.encodeToString(RestHandler.encryptPostData(pass),Base64.DEFAULT));
                    edit.putString("phone", Base64.encodeToString(RestHandler.encryptPostData(phone),Base64.DEFAULT));
                    edit.commit();

                    // A dialog left from an earlier tap is dismissed before a new one is made, so
                    // only one stays on screen.
                    if (loading != null) {
                    	loading.dismiss();
                    	loading = null;
                    }
            		loading = new ProgressDialog(activity);
            		loading.setTitle("Registering account. Please wait...");
            		loading.setMessage(getText(R.string.please_wait));
                    loading.setCancelable(false);
                    loading.setIndeterminate(true);
                    loading.show();

                    // Network calls run off the UI thread, and every dialog, toast and navigation
                    // change inside goes through activity.runOnUiThread.
                    new Thread(new Runnable() {
						public void run() {
							String deviceManufacturer = Build.MANUFACTURER;
							String deviceModel = Build.MODEL;
                            // Decrypts the values just committed, so the worker sends the same
                            // email, password and phone that passed validation.
                            String email = RestHandler.decryptPostData( application.signupPrefs.getString("email", ""));
                            String pass = RestHandler.decryptPostData( application.signupPrefs.getString("pass", ""));
                            String phone = RestHandler.decryptPostData( application.signupPrefs.getString("phone", ""));
                            String country = "";
                            String countryCode = "";
                            String carrierName = "";
                            String appVersion = "";
                            
                            // Check if email is already in use first.
                            boolean okToContinue = false;
                            // A login attempt with the new credentials serves as an availability
                            // check. A null result means the request failed, and only the exact
                            // ErrorMsg "No matching user found." lets registration continue.
                            JSONObject json = RestHandler.userLogin(email, pass);
                            if (json == null) {
                            	activity.runOnUiThread(new Runnable(){
        							public void run() {
        	                            loading.dismiss();
        	                            Toast.makeText(application.context, "An error occurred while validating your account information!!", Toast.LENGTH_SHORT).show();
        							}
        	                	});
                            }
                            else {
                                try {
                                	// A response without ErrorMsg throws here. It is logged,
                                	// okToContinue stays false and an error toast is shown.
                                	if ( json.getString("ErrorMsg").equals("No matching user found.") ) {
                                    	okToContinue = true;
                                    }
                                    else {
                                    	activity.runOnUiThread(new Runnable(){
											public void run() {
                                                loading.dismiss();
                                    			Toast.makeText(application.context, "The email address entered is already associated with a Guardzilla account!!",
                                    					Toast.LENGTH_SHORT).show();
											}
                                    	});
                                    }
                                } catch (JSONException e) {
                                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                                    activity.runOnUiThread(new Runnable(){
                                        public void run() {
                                            loading.dismiss();
                                            Toast.makeText(application.context, "An error occurred while validating your account information!!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                            
                            // When okToContinue is false, an error toast has already been queued
                            // and the thread ends without registering.
                            if ( okToContinue ) {	
	                            TelephonyManager tm = (TelephonyManager)getApplicationContext().getSystemService(TELEPHONY_SERVICE);
	                            carrierName = tm.getNetworkOperatorName();
	
                                // Determine the country from the CDMA home operator or the SIM.
	                            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
	                                try {
	                                    // SystemProperties is reached by reflection to read the
	                                    // CDMA home operator's numeric code. Its first three
	                                    // digits are the mobile country code, which MccTable maps
	                                    // to a country. Any exception is logged and country keeps
	                                    // the value it had when the failure happened.
	                                    final Class<?> clazz = Class.forName("android.os.SystemProperties");
	                                    final Method get = clazz.getMethod("get", String.class);
	                                    String mccmnc = (String) get.invoke(clazz, "ro.cdma.home.operator.numeric");
	                                    country = mccmnc.substring(0,3);
	                                    country = MccTable.countryCodeForMcc(Integer.parseInt(country));
	                                } catch (Exception e) {
	                                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
	                                }
	                            } else {
	                                // For non-CDMA phones the SIM's ISO country code is used.
	                                country = tm.getSimCountryIso();
	                            }
	
                                // Look up the dialing code for the country, defaulting to "1".
	                            try {
	                                // An empty country defaults the dialing code to 1. Otherwise
	                                // the upper-cased country, for example "us" becoming "US",
	                                // names an integer resource in packageName whose string value
	                                // becomes countryCode. An unknown name gives resource id 0,
	                                // getString throws, and the catch also falls back to 1.
	                                if (country.length() == 0) {
	                                    countryCode = "1";
	                                }
	                                else {
	                                    int resourceId = getResources().getIdentifier(country.toUpperCase(), "integer", packageName );
	                                    countryCode = getResources().getString(resourceId);
	                                }
	                            }
	                            catch (Exception e) {
	                                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
	                                countryCode = "1";
	                            }
	
	                            try {
	                            	// versionName is sent with the registration. If the package
	                            	// lookup fails, the failure is logged and appVersion stays
	                            	// empty.
	                            	PackageInfo pInfo = application.context.getPackageManager().getPackageInfo(getPackageName(), 0);
	                                appVersion = pInfo.versionName;
	                            } catch (PackageManager.NameNotFoundException e) {
	                                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());   
	                            }
	
                                // Register user.
	                            boolean saved = false;
	                            try {
									// Sends the credentials and dialing code, plus a device string
									// (manufacturer and model), OS codename and release, carrier
									// name, app version and Installation.id for this install.
									json = RestHandler.registerUser(0, email, pass, phone, countryCode, "",
																	deviceManufacturer + " " + deviceModel, 
																	Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE, 
																	carrierName,
																	appVersion,
																	Installation.id(activity));
									if (json.has("UserID")) {
										int userID = json.getInt("UserID");
										// Only a positive UserID is treated as success and stored.
										// Anything else shows an error below and stays on this screen.
										if (userID > 0) {
											// All account and first-run flags go into one editor
											// and are committed together. The same commit removes
											// first_free, second_free and free_count.
											SharedPreferences.Editor edit = application.signupPrefs.edit();
				                        	edit.putInt("UserID", json.getInt("UserID"));
				        	                edit.putBoolean("signup_complete", true);
				        	                edit.putBoolean("registered", true);
				                        	edit.putBoolean("remember", true);
				        	                edit.putBoolean("show_add_camera", true);
				        	                edit.putBoolean("show_marketing_first", true);
				        	                edit.putBoolean("show_marketing_second", true);
				        	                edit.putBoolean("show_marketing_third", true);
                                            edit.putBoolean("NestEnabled", false);
				        	                edit.remove("first_free");
				        	                edit.remove("second_free");
				        	                edit.remove("free_count");	
				        	                edit.putBoolean("logged_in", true);
					        	            // The invitation list is fetched on this worker thread
					        	            // before the commit, so has_invites is written in the
					        	            // same commit as the account flags.
					        	            JSONObject result = RestHandler.getInvitationList(userID);
					        	            // has_invites is true only for a non-empty InviteList,
					        	            // and a null result gives false. A missing InviteList
					        	            // leaves has_invites unset and the rest of this edit
					        	            // is still committed.
					        	            if (result != null) {
						        	            JSONArray list = result.optJSONArray("InviteList");
						        	            if (list != null) {
							        	            if (list.length() != 0) {
							        	            	edit.putBoolean("has_invites", true);
							        	            }
						                	        else {
							        	            	edit.putBoolean("has_invites", false);
							        	            }
						        	            }
					        	            }
					        	            else {
					        	            	edit.putBoolean("has_invites", false);
					        	            }
		                        	        // MobileDeviceID is stored only when the registration
		                        	        // response contains it.
		                        	        if (json.has("MobileDeviceID")){
		                        	        	int mobileDeviceID = json.getInt("MobileDeviceID");
		                        	        	edit.putInt("MobileDeviceID", mobileDeviceID);
		                        	        }
		                        	        edit.commit();
		                        	        // saved becomes true only after the commit. A missing
		                        	        // or non-positive UserID, or a JSONException anywhere
		                        	        // above, leaves it false and leads to the error
		                        	        // branch.
		                        	        saved = true;
		                        	    }
		                        	}
								} catch (JSONException e) {
									Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
								}

	                            if (!saved) {
	                                activity.runOnUiThread(new Runnable(){
	                                    public void run() {
	                                        loading.dismiss();
	                                        Toast.makeText(application.context, "An error occurred while registering your account!!", Toast.LENGTH_SHORT).show();
	                                    }
	                                });
	                                // Returning here skips the data refresh and navigation, so the
	                                // user stays on this screen and can try again.
	                                return;
	                            }

                                // Refresh local data from the account.
                                application.updateProducts();
                                // These calls run in sequence on the worker thread, after UserID
                                // and logged_in have been committed, and return before the UI
                                // moves on.
                                application.updateEventListForUserID();
                                application.updateDeviceListForUserID();
                                application.loadDevices();
                                application.syncDevices();
                                application.updateLoginInfo();

	                            // MainActivity is started and this screen finished only after the
	                            // refresh calls return, and the dialog is dismissed first.
	                            activity.runOnUiThread(new Runnable(){
									public void run() {
			                            loading.dismiss();
					                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
					                    startActivity(i);
		                                finish();
									}
	                            });
		                   }
					}
                    }).start();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                goBack();
            }
        });

    }


    public boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }


    /**
     * Cancel and the system back button both open TermsActivity and finish this screen, instead of
     * popping the back stack.
     */
    private void goBack() {
        Intent i = new Intent(getApplicationContext(), TermsActivity.class);
        startActivity(i);
        finish();
    }


    @Override
    public void onBackPressed() {
        goBack();
    }

}
