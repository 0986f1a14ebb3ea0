/*
 * Signs a user in with an email and password, saves the server's account data and feature flags in
 * the shared signup preferences, and then opens the main screen; it can also ask for a
 * password-reset email or go back to the welcome screen. onCreate fills in the saved email and
 * wires the three buttons. Login and ForgotPassword each show a modal progress dialog, run their
 * network call on a new background thread, and post back with runOnUiThread to dismiss the dialog
 * held in the shared loading field and show a result. On success, Login commits the preferences,
 * refreshes application data, and then decides on the UI thread whether the intent that starts
 * MainActivity should flag a What's New or Anniversary screen.
 */
package com.selvolin.guardzilla2.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    EditText txtEmail;
    EditText txtPassword;
    TextView btnBack;
    Switch btnRemember;
    TextView btnLogin;
    TextView btnForgot;
    /**
     * The UI thread and the worker's posted runnables share this field; each path dismisses and
     * nulls it, so a new dialog replaces an earlier one instead of stacking on top of it.
     */
    ProgressDialog loading;
    /**
     * Used by the anonymous listeners and runnables, where this would name the inner class instead
     * of the activity.
     */
    LoginActivity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_account_login_activity, "Sign In", true, "none");

        txtEmail = findViewById(R.id.txtEmail);
        txtPassword = findViewById(R.id.txtPassword);
        btnRemember = findViewById(R.id.btnRemember);
        btnLogin = findViewById(R.id.btnLogin);
        btnForgot = findViewById(R.id.btnForgotPassword);
        btnBack = findViewById(R.id.btnBack);

        // Fills in the email saved by an earlier successful login, which Login stores as Base64
        // text of encryptPostData output, by passing it through decryptPostData.
        txtEmail.setText(RestHandler.decryptPostData(application.signupPrefs.getString("email", "")));

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Login();
            }
        });

        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ForgotPassword();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

    }

    /**
     * Checks that an email was entered, calls RestHandler.userLogin off the UI thread, and turns
     * the JSON reply into stored preferences plus either navigation or an error dialog.
     */
    private void Login(){

        // Dismisses any leftover dialog so that an earlier one is not left showing once the field
        // is replaced.
        if(loading != null) {
            loading.dismiss();
            loading = null;
        }
        loading = new ProgressDialog(activity);
        loading.setTitle("Logging in...");
        loading.setMessage(getText(R.string.please_wait));
        // The dialog is not cancelable, so the screen stays blocked until one of the worker's
        // posted runnables dismisses it.
        loading.setCancelable(false);
        loading.setIndeterminate(true);
        loading.show();

        // The login request and the preference writes run on a plain thread because they block;
        // dialogs and navigation are posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Both values are trimmed, so a password with leading or trailing spaces is sent
                // without them.
                String email = txtEmail.getText().toString().trim();
                String pass = txtPassword.getText().toString().trim();

                // These defaults stand when the reply has no promo data or the request fails.
                boolean success = false;
                String message = "";
                long startDate = 0;
                long endDate = 0;
                boolean hasPromo = false;

                // An empty email skips the request and shows the "Email Not Set!" dialog; an empty
                // password is still sent.
                if (email.length() != 0) {

                    // A null reply gets the generic error; a non-null reply is then checked for a
                    // negative UserID.
                    JSONObject response = RestHandler.userLogin(email, pass);

                    if(response == null){
                        success = false;
                        message = "An error occurred while logging in, please try again!";
                    }
                    else {

                        try {

                            // UserID and Phone are required: if either key is missing, getInt or
                            // getString throws JSONException and the catch below reports the
                            // generic error.
                            int userId = response.getInt("UserID");
                            String phone = response.getString("Phone");

                            // StartDate and EndDate are read only when HasPromo is present, and in
                            // that case they are required too.
                            if (response.has("HasPromo")){
                                hasPromo = response.getBoolean("HasPromo");
                                startDate = response.getLong("StartDate");
                                endDate = response.getLong("EndDate");
                            }

                            // Only a negative UserID counts as rejected credentials; zero and
                            // above count as a successful login.
                            if (userId < 0) {
                                message = "The email or password combination could not be located!";
                                success = false;
                            } else {

                                success = true;

                                // All account data goes into one editor and is written by the
                                // single commit at the end, so a JSONException thrown partway
                                // through drops every staged edit and leaves stored preferences
                                // unchanged.
                                SharedPreferences.Editor edit = application.signupPrefs.edit();
                                // Email, password and phone are stored as Base64 text of
                                // encryptPostData output; onCreate reverses the email with
                                // decryptPostData.
                                edit.putString("email", Base64.encodeToString(RestHandler.encryptPostData(email), Base64.DEFAULT));
                                edit.putString("pass", Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));
                                edit.putString("phone", Base64.encodeToString(RestHandler.encryptPostData(phone), Base64.DEFAULT));
                                // These sign-in flags and the UserID are written only on this
                                // success path.
                                edit.putBoolean("signup_complete", true);
                                edit.putBoolean("registered", true);
                                // The Remember switch is only recorded here; nothing in this
                                // activity reads it back.
                                edit.putBoolean("remember", btnRemember.isChecked());
                                edit.putBoolean("HasPromo", hasPromo);
                                edit.putLong("PromoStart", startDate);
                                edit.putLong("PromoEnd", endDate);
                                edit.putInt("UserID", userId);
                                edit.putBoolean("logged_in", true);

                                String delayHours = "";
                                String delay2Hours = "";
                                String anniversaryURL = "";

                                // When absent from the reply, GO360Promo, NestEnabled and
                                // DaysSinceSignup keep any value stored earlier, while the
                                // Automation and Subscription keys below are reset to false or to
                                // a default title.
                                if (response.has("GO360Promo")){
                                    edit.putBoolean("GO360Promo", response.getBoolean("GO360Promo"));
                                }

                                if (response.has("NestEnabled")){
                                    edit.putBoolean("NestEnabled", response.getBoolean("NestEnabled"));
                                }

                                if (response.has("AutomationEnabled")){
                                    edit.putBoolean("AutomationEnabled", response.getBoolean("AutomationEnabled"));
                                }
                                else {
                                    edit.putBoolean("AutomationEnabled", false);
                                }

                                if (response.has("AutomationNest")){
                                    edit.putBoolean("AutomationNest", response.getBoolean("AutomationNest"));
                                }
                                else {
                                    edit.putBoolean("AutomationNest", false);
                                }

                                if (response.has("AutomationIFTTT")){
                                    edit.putBoolean("AutomationIFTTT", response.getBoolean("AutomationIFTTT"));
                                }
                                else {
                                    edit.putBoolean("AutomationIFTTT", false);
                                }

                                if (response.has("AutomationAlexa")){
                                    edit.putBoolean("AutomationAlexa", response.getBoolean("AutomationAlexa"));
                                }
                                else {
                                    edit.putBoolean("AutomationAlexa", false);
                                }

                                if (response.has("AutomationGoogle")){
                                    edit.putBoolean("AutomationGoogle", response.getBoolean("AutomationGoogle"));
                                }
                                else {
                                    edit.putBoolean("AutomationGoogle", false);
                                }

                                if (response.has("AutomationSmart")){
                                    edit.putBoolean("AutomationSmart", response.getBoolean("AutomationSmart"));
                                }
                                else {
                                    edit.putBoolean("AutomationSmart", false);
                                }

                                if (response.has("SubscriptionPicked")){
                                    edit.putBoolean("SubscriptionPicked", response.getBoolean("SubscriptionPicked"));
                                }
                                else {
                                    edit.putBoolean("SubscriptionPicked", false);
                                }

                                // Default title used when the server sends none.
                                if (response.has("SubscriptionTitle")){
                                    edit.putString("SubscriptionTitle", response.getString("SubscriptionTitle"));
                                }
                                else {
                                    edit.putString("SubscriptionTitle", "One Final Step...");
                                }

                                // The two delay strings stay empty when their keys are absent, and
                                // an empty string skips its scheduling block further down.
                                if (response.has("WhatsNewDelay")){
                                    delayHours = response.getString("WhatsNewDelay");
                                }

                                if (response.has("AnniversaryDelay")){
                                    delay2Hours = response.getString("AnniversaryDelay");
                                }

                                if (response.has("AnniversaryURL")){
                                    anniversaryURL = response.getString("AnniversaryURL");
                                }

                                if (response.has("DaysSinceSignup")){
                                    edit.putInt("DaysSinceSignup", response.getInt("DaysSinceSignup"));
                                }

                                // The installed versionName is compared with the version that last
                                // showed each screen, so a screen already shown for this version
                                // is not scheduled again.
                                String versionName = "";
                                try {
                                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                } catch (PackageManager.NameNotFoundException e) {
                                    // If the lookup fails, the error is only logged and
                                    // versionName stays empty.
                                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), getClass().getSimpleName());
                                }

                                // "0" shows right away, "-1" disables, otherwise the value is a delay in hours
                                if (!delayHours.equals("") && !application.signupPrefs.getString("WhatsNewVersion", "").equalsIgnoreCase(versionName)) {
                                    if (delayHours.equalsIgnoreCase("0")) {
                                        edit.putLong("ShowWhatsNew", System.currentTimeMillis());
                                    } else if (delayHours.equalsIgnoreCase("-1")) {
                                        // -1000 is not positive, so the showAt > 0 test on the UI
                                        // thread treats it as disabled.
                                        edit.putLong("ShowWhatsNew", -1000);
                                    }
                                    else {
                                        int hours = Integer.parseInt(delayHours);
                                        // For example, "24" stores now plus 24*60*60*1000 =
                                        // 86,400,000 ms, so the screen becomes due a day after
                                        // this login.
                                        edit.putLong("ShowWhatsNew", System.currentTimeMillis() + (hours * 60 * 60 * 1000));
                                    }
                                }

                                if (!delay2Hours.equals("") && !application.signupPrefs.getString("AnniversaryVersion", "").equalsIgnoreCase(versionName)) {
                                    // The anniversary URL is stored only when an anniversary delay
                                    // is scheduled.
                                    edit.putString("AnniversaryURL", anniversaryURL);
                                    if (delay2Hours.equalsIgnoreCase("0")) {
                                        edit.putLong("ShowAnniversary", System.currentTimeMillis());
                                    } else if (delay2Hours.equalsIgnoreCase("-1")) {
                                        edit.putLong("ShowAnniversary", -1000);
                                    }
                                    else {
                                        int hours = Integer.parseInt(delay2Hours);
                                        // Uses the same arithmetic as What's New: "2" gives now
                                        // plus 7,200,000 ms.
                                        edit.putLong("ShowAnniversary", System.currentTimeMillis() + (hours * 60 * 60 * 1000));
                                    }
                                }

                                // commit writes before it returns, so the UI-thread check below
                                // reads the new ShowWhatsNew and ShowAnniversary values.
                                edit.commit();
                            }
                        } catch (JSONException e) {
                            // A missing or mistyped field lands here, even after a valid UserID
                            // was read, and the staged edits are dropped.
                            success = false;
                            message = "An error occurred while logging in, please try again!";
                        }
                    }

                    if(success) {

                        // These application refreshes run on the worker thread in this order,
                        // after the commit and before navigation.
                        application.updateProducts();
                        application.updateEventListForUserID();
                        application.updateDeviceListForUserID();
                        application.loadDevices();
                        application.syncDevices();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if(loading != null) {
                                    loading.dismiss();
                                    loading = null;
                                }

                                // The intent is built first so that the checks below can add a
                                // screen flag as an extra.
                                Intent i = new Intent(activity.getApplicationContext(), MainActivity.class);
                                String versionName = "";
                                try {
                                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                    versionName = pInfo.versionName;
                                } catch (PackageManager.NameNotFoundException e) {
                                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), getClass().getSimpleName());
                                }
                                boolean ShowWhatsNew = false;
                                boolean ShowAnniversary = false;

                                // A screen is due when its version has not been recorded yet and
                                // its stored time is both positive and already past; the -1000
                                // default means an unset time is never due.
                                if (!application.signupPrefs.getString("WhatsNewVersion", "").equalsIgnoreCase(versionName)) {
                                    long now = System.currentTimeMillis();
                                    long showAt = application.signupPrefs.getLong("ShowWhatsNew", -1000);
                                    // For example, with ShowWhatsNew set to now plus 3,600,000 ms,
                                    // a login more than an hour later passes this test.
                                    if (now > showAt && showAt > 0) {
                                        ShowWhatsNew = true;
                                    }
                                }

                                if (!application.signupPrefs.getString("AnniversaryVersion", "").equalsIgnoreCase(versionName)) {
                                    long now = System.currentTimeMillis();
                                    long showAt = application.signupPrefs.getLong("ShowAnniversary", -1000);
                                    if (now > showAt && showAt > 0) {
                                        ShowAnniversary = true;
                                    }
                                }

                                // At most one screen is flagged per login, and What's New comes
                                // first; its version is recorded and its time reset to -1000 so it
                                // does not come up again for this version, while a due anniversary
                                // waits for a later login.
                                if (ShowWhatsNew) {
                                    SharedPreferences.Editor edit = application.signupPrefs.edit();
                                    edit.putString("WhatsNewVersion", versionName);
                                    edit.putLong("ShowWhatsNew", -1000);
                                    edit.commit();
                                    i.putExtra("WhatsNew", true);
                                } else if (ShowAnniversary) {
                                    SharedPreferences.Editor edit = application.signupPrefs.edit();
                                    edit.putString("AnniversaryVersion", versionName);
                                    edit.putLong("ShowAnniversary", -1000);
                                    edit.commit();
                                    i.putExtra("Anniversary", true);
                                }

                                // finish removes the login screen, so Back from MainActivity does
                                // not return here.
                                startActivity(i);
                                finish();
                            }
                        });
                    }
                    else {

                        // Copied into a final local so the anonymous runnable can capture it.
                        final String error = message;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if(loading != null) {
                                    loading.dismiss();
                                    loading = null;
                                }

                                // Shows the message chosen above: the generic error for a null
                                // reply or bad JSON, or the credentials message for a negative
                                // UserID.
                                new AlertDialog.Builder(activity).setTitle("Login Failed!")
                                        .setMessage(error)
                                        .setCancelable(true)
                                        .setNegativeButton(getText(R.string.dismiss),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                        .show();
                            }
                        });
                    }
                } else {

                    // Reached only with an empty email, when no request was made.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if(loading != null) {
                                loading.dismiss();
                                loading = null;
                            }

                            new AlertDialog.Builder(activity).setTitle("Email Not Set!")
                                    .setMessage("Please enter your email address and try again.")
                                    .setCancelable(true)
                                    .setNegativeButton(getText(R.string.ok_caps),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();

                                                }
                                            })
                                    .show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Asks RestHandler.sendForgotPassword to send password information for the entered address,
     * using the same dialog and thread pattern as Login.
     */
    private void ForgotPassword(){

        if(loading != null) {
            loading.dismiss();
            loading = null;
        }
        loading = new ProgressDialog(activity);
        loading.setTitle("Please Wait...");
        loading.setMessage(getText(R.string.please_wait));
        loading.setCancelable(false);
        loading.setIndeterminate(true);
        loading.show();

        new Thread(new Runnable() {
            @Override
            public void run() {

                String email = txtEmail.getText().toString().trim();

                if (email.length() != 0) {

                    // The confirmation below appears after this call returns, whatever its
                    // outcome, as long as an email was entered.
                    RestHandler.sendForgotPassword(email);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if(loading != null) {
                                loading.dismiss();
                                loading = null;
                            }

                            new AlertDialog.Builder(activity).setTitle("Email Sent!")
                                    .setMessage("Your password information has been sent.  Please check your spam folder if the email has not arrived within a few minutes.")
                                    .setCancelable(true)
                                    .setNegativeButton(getText(R.string.ok_caps),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();

                                                }
                                            })
                                    .show();
                        }
                    });
                }
                else {
                    // Empty email: no request is sent, and the same prompt as in Login is shown.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if(loading != null) {
                                loading.dismiss();
                                loading = null;
                            }

                            new AlertDialog.Builder(activity).setTitle("Email Not Set!")
                                    .setMessage("Please enter your email address and try again.")
                                    .setCancelable(true)
                                    .setNegativeButton(getText(R.string.ok_caps),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();

                                                }
                                            })
                                    .show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Goes to WelcomeActivity and finishes this one, so this screen leaves the back stack.
     */
    private void goBack() {
        Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * The system Back key follows goBack instead of simply closing the activity.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }
}
