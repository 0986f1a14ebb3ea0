/*
 * Collects the new account's password, stores it encrypted as a temporary signup value, and then
 * runs registration on a worker thread. That thread reads back the temporary email, password and
 * phone, and tries a login to confirm the email is not yet in use. It then works out a calling
 * code and the app version, and registers the account. On success the temporary values move to
 * permanent preference keys, a set of signup and prompt flags is written, application data is
 * refreshed, and the permissions screen opens. Every failure path dismisses the progress dialog
 * and shows a toast on the UI thread, so earlier signup steps must already have stored tmp_email
 * and tmp_phone in application.signupPrefs.
 */
package com.selvolin.guardzilla2.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.utilities.Installation;
import com.selvolin.guardzilla2.utilities.MccTable;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final registration step: the user chooses a password for the new account. The email, phone and
 * password stored as "tmp" values during signup are checked against existing accounts, the account
 * is registered, and the user is taken to the permissions screen.
 */

public class RegisterStep3Activity extends BaseActivity {

    Switch btnShowPassword;
    View btnSignup, btnNext, btnHelp, btnBack;
    EditText txtPassword;

    /**
     * Anonymous listeners and runnables below use this reference because `this` inside them would
     * mean the listener or runnable, not the activity.
     */
    final RegisterStep3Activity activity = this;

    /**
     * Only one progress dialog is tracked at a time; every exit path of the registration thread
     * dismisses it through this field.
     */
    ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_account_register_step3, "Choose Your Password", true, "help");

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        btnSignup = findViewById(R.id.btnSignup);
        txtPassword = (EditText) findViewById(R.id.txtPassword);

        // password visibility toggle
        btnShowPassword = (Switch) findViewById(R.id.btnShowPassword);
        // The switch is flipped from its layout default before the listener is attached, so this
        // toggle does not fire the listener and the password field keeps the input type the layout
        // gave it until the user flips the switch.
        btnShowPassword.toggle();
        btnShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text; unchecked adds the password variation
                // so the characters are masked.
                if (isChecked) {
                    txtPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        // go back
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning to step 2 finishes this activity so it is not left on the back stack
                // behind it.
                Intent i = new Intent(getApplicationContext(), RegisterStep2Activity.class);
                startActivity(i);
                finish();
            }
        });

        // With Next and Help hidden, the signup button is the only way forward from this screen.
        btnNext.setVisibility(View.INVISIBLE);
        btnHelp.setVisibility(View.INVISIBLE);

        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trimming means a password of only spaces counts as empty, and leading or
                // trailing spaces are never stored.
                String pass = txtPassword.getText().toString().trim();

                if (pass.length() == 0)
                    Toast.makeText(application.context, "Password is required!", Toast.LENGTH_SHORT).show();

                else  {

                    // set pass as tmp value
                    SharedPreferences.Editor edit = application.signupPrefs.edit();
                    // The password is kept in the same encrypted, Base64-encoded form as the other
                    // tmp values, which the worker thread reads back through decryptPostData;
                    // commit writes before the thread below is started.
                    edit.putString("tmp_pass",  Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));
                    edit.commit();

                    // show loading
                    if (loading != null) {
                        loading.dismiss();
                        loading = null;
                    }

                    loading = new ProgressDialog(activity);
                    loading.setTitle("Registering account. Please wait...");
                    loading.setMessage(getText(R.string.please_wait));
                    // Not cancelable, so the user cannot close it while requests run; only the
                    // thread's UI-thread callbacks dismiss it.
                    loading.setCancelable(false);
                    loading.setIndeterminate(true);
                    loading.show();

                    // register user
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String manufacturer = android.os.Build.MANUFACTURER;
                            String model = android.os.Build.MODEL;
                            // Missing tmp keys are read as empty strings and passed to
                            // decryptPostData as they are.
                            String email = RestHandler.decryptPostData(application.signupPrefs.getString("tmp_email", ""));
                            String pass = RestHandler.decryptPostData(application.signupPrefs.getString("tmp_pass", ""));
                            String phone = RestHandler.decryptPostData(application.signupPrefs.getString("tmp_phone", ""));
                            JSONObject result;
                            String res = "";
                            boolean okToContinue = false;

                            // check if the email already exists by attempting to login
                            result = RestHandler.userLogin(email, pass);
                            // A null result is treated as a failed request; okToContinue stays
                            // false, so after the toast the thread does nothing more.
                            if (result == null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loading.dismiss();

                                        Toast.makeText(application.context, "An error occurred while validating your account information!!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                try {
                                    res = result.getString("ErrorMsg");
                                    if (res.equals("No matching user found.")) {
                                        okToContinue = true;

                                    } else {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loading.dismiss();

                                                Toast.makeText(application.context, "The email address entered is already associated with a Guardzilla account!!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loading.dismiss();

                                            Toast.makeText(application.context, "An error occurred while validating your account information!!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                            // Reached with okToContinue true only after the "No matching user
                            // found." case; every other branch has already queued its error toast.
                            if (okToContinue) {

                                // get country code.
                                TelephonyManager tm = (TelephonyManager)RegisterStep3Activity.this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                                String operatorName = tm.getNetworkOperatorName();
                                String simcountry = "";
                                // On CDMA phones the home operator number is read through
                                // reflection on android.os.SystemProperties, which is not in the
                                // public SDK. Its first three digits are the mobile country code:
                                // "310004" gives "310", then 310, which MccTable maps to an ISO
                                // country code. Any failure is logged and leaves simcountry empty.
                                if (tm.getPhoneType()== TelephonyManager.PHONE_TYPE_CDMA) {
                                    // device is a CDMA phone
                                    try
                                    {
                                        Class<?> c = Class.forName("android.os.SystemProperties");
                                        Method get = c.getMethod("get", String.class);
                                        String Numeric = (String) (get.invoke(c, "ro.cdma.home.operator.numeric"));
                                        simcountry = Numeric.substring(0, 3);
                                        simcountry = MccTable.countryCodeForMcc(Integer.parseInt(simcountry));
                                    } catch(Exception ex ) {
                                        Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                                    }
                                } else {
                                    // device is a GSM phone
                                    simcountry = tm.getSimCountryIso();
                                }

                                // translate the simcountry to a country code we can use to register the account.
                                String countryCode = "";
                                // Passed to registerUser as an empty string; nothing below assigns
                                // it.
                                String country = "";
                                try {
                                    // An empty country falls back to "1". Otherwise the
                                    // upper-cased code, such as "US", is looked up as an integer
                                    // resource of that name in this package, and its text becomes
                                    // the calling code. An unknown name gives id 0, getString then
                                    // throws, and the catch also sets "1".
                                    if (simcountry.length() == 0) {
                                        countryCode = "1";
                                    } else {
                                        int code = getResources().getIdentifier(simcountry.toUpperCase(), "integer", packageName);
                                        countryCode = getResources().getString(code);
                                    }
                                }
                                catch (Exception e) {
                                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                                    countryCode = "1";
                                }

                                // get the version name for this app, to send to the server
                                String versionName = "";
                                try {
                                    PackageInfo pInfo = activity.application.context.getPackageManager().getPackageInfo(getPackageName(), 0);
                                    versionName = pInfo.versionName;
                                } catch (PackageManager.NameNotFoundException e) {
                                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                                }

                                // Set true only after the preferences are committed, so a missing
                                // UserID, a UserID of zero or less, or a JSONException all lead to
                                // the error toast below.
                                boolean registered = false;
                                try {
                                    // Registration sends the account details with a device
                                    // description, the OS codename and release, the network
                                    // operator name, the app version and the installation id.
                                    JSONObject subResult = RestHandler.registerUser(0, email, pass, phone, countryCode, country,
                                            manufacturer + " " + model, android.os.Build.VERSION.CODENAME +
                                                    " " + android.os.Build.VERSION.RELEASE, operatorName, versionName, Installation.id(activity));

                                    if (subResult.has("UserID")) {
                                        int userId = subResult.getInt("UserID");
                                        if (userId > 0) {

                                            // set -real- prefs values for this new user
                                            SharedPreferences.Editor edit = application.signupPrefs.edit();
                                            // The permanent keys use the same encrypt-then-Base64
                                            // format as the tmp keys they replace.
                                            edit.putString("email", Base64.encodeToString(RestHandler.encryptPostData(email), Base64.DEFAULT));
                                            edit.putString("phone", Base64.encodeToString(RestHandler.encryptPostData(phone), Base64.DEFAULT));
                                            edit.putString("pass", Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));

                                            // remove -tmp- values, as they are no longer needed
                                            edit.remove("tmp_email");
                                            edit.remove("tmp_phone");
                                            edit.remove("tmp_pass");

                                            edit.putInt("UserID", subResult.getInt("UserID"));

                                            // the signup process has been completed
                                            edit.putBoolean("signup_complete", true);

                                            // user is now -registered-
                                            edit.putBoolean("registered", true);

                                            // remember them next time
                                            edit.putBoolean("remember", true);

                                            // show the add camera prompt
                                            edit.putBoolean("show_add_camera", true);

                                            // reset the marketing prompts for the new user
                                            edit.putBoolean("show_marketing_first", true);
                                            edit.putBoolean("show_marketing_second", true);
                                            edit.putBoolean("show_marketing_third", true);

                                            // reset the nest notification
                                            edit.putBoolean("NestEnabled", false);

                                            // clear the free-use flags
                                            edit.remove("first_free");
                                            edit.remove("second_free");
                                            edit.remove("free_count");

                                            // set as logged in
                                            edit.putBoolean("logged_in", true);

                                            // does new user have any outstanding invites?
                                            JSONObject invites = RestHandler.getInvitationList(userId);
                                            if (invites != null) {
                                                JSONArray inviteList = invites.optJSONArray("InviteList");
                                                if (inviteList != null) {
                                                    if (inviteList.length() != 0) {
                                                        edit.putBoolean("has_invites", true);
                                                    } else {
                                                        edit.putBoolean("has_invites", false);
                                                    }
                                                }
                                            } else {
                                                edit.putBoolean("has_invites", false);
                                            }

                                            // add mobile device ID
                                            if (subResult.has("MobileDeviceID")) {
                                                int deviceID = subResult.getInt("MobileDeviceID");
                                                edit.putInt("MobileDeviceID",  deviceID);
                                            }

                                            // All changes on this editor are written together
                                            // here, including the tmp key removals queued above.
                                            edit.commit();
                                            registered = true;
                                        }
                                    }

                                } catch (JSONException e) {
                                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                                }

                                // Returning here ends the thread without refreshing application
                                // data or leaving the screen.
                                if (!registered) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loading.dismiss();

                                            Toast.makeText(application.context, "An error occurred while registering your account!!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    return;
                                }

                                // refresh products, events, devices and login info
                                application.updateProducts();
                                application.updateEventListForUserID();
                                application.updateDeviceListForUserID();
                                application.loadDevices();
                                application.syncDevices();
                                application.updateLoginInfo();

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loading.dismiss();

                                        // go to the permissions screen
                                        Intent i = new Intent(getApplicationContext(), PermissionsActivity.class);
                                        startActivity(i);
                                        finish();
                                    }
                                });
                            }
                        }
                    });
                    // onClick returns at once; the dialog stays up until the thread dismisses it.
                    t.start();
                }
            }
        });
    }
}
