/*
 * Shows the splash layout, waits on a worker thread, then on the UI thread prepares the camera and
 * REST helpers, rewrites stored sign-up preferences and routes to the welcome, login or main
 * screen before finishing itself. The static isFirstLaunch flag is read on that worker thread and
 * cleared in onCreate right after the thread is started. When the user is remembered or still
 * logged in from the background, a second worker thread refreshes events and devices. The main
 * screen is then started with at most one of the what's-new, anniversary or survey extras, chosen
 * in that priority order.
 */
package com.selvolin.guardzilla2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import com.selvolin.guardzilla2.account.LoginActivity;
import com.selvolin.guardzilla2.account.WelcomeActivity;
import com.selvolin.guardzilla2.utilities.MyCamera;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.util.Arrays;
import java.util.Date;

public class SplashScreenActivity extends BaseActivity {

    // Duration of the splash screen on first launch, in milliseconds
    private static final int SPLASH_DISPLAY_TIME = 2000;

    /**
     * Held so the anonymous Runnables below can reach the activity; inside them a plain this would
     * be the Runnable.
     */
    private SplashScreenActivity activity = this;

    // Static var so the longer splash delay only applies the first time the app is opened
    private static boolean isFirstLaunch = true;

    private boolean isForceLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        returnToMain = false;

        // Returns as soon as the worker thread is started; routing happens later on the UI thread.
        performStartup();

        // Runs right after the worker thread has started, so later opens in the same process take
        // the 500 ms wait.
        isFirstLaunch = false;
    }

    /**
     * Sleeps off the UI thread, then posts all preference work and routing back to the UI thread;
     * every route ends in startActivity followed by finish.
     */
    private void performStartup() {
        getIntent();
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (isFirstLaunch) {
                        Thread.sleep(SPLASH_DISPLAY_TIME);
                    } else {
                        Thread.sleep(500);
                    }

                } catch (InterruptedException e) {

                    // An interrupted sleep is only logged; the routing below still runs.
                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                }

                // Everything from here runs on the UI thread, including the synchronous commit
                // calls.
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        // Runs before the credential steps below, which call RestHandler.
                        MyCamera.init();
                        RestHandler.setApplication(application);

                        // Check if we need to scramble credentials
                        if (!application.signupPrefs.getBoolean("secured", false)) {
                            // One-time migration: each non-empty stored value is replaced by the
                            // Base64 text of the bytes from RestHandler.encryptPostData. Empty
                            // values are left as they are. The secured flag is written even when
                            // all three are empty, so this block runs at most once per preferences
                            // file.
                            SharedPreferences.Editor e = application.signupPrefs.edit();
                            String email = application.signupPrefs.getString("email", StringControls.EMPTY_STRING);
                            String pass = application.signupPrefs.getString("pass", StringControls.EMPTY_STRING);
                            String phone = application.signupPrefs.getString("phone", StringControls.EMPTY_STRING);

                            if (email.length() > 0) {
                                e.putString("email", Base64.encodeToString(RestHandler.encryptPostData(email), Base64.DEFAULT));
                            }
                            if (pass.length() > 0) {
                                e.putString("pass", Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));
                            }
                            if (phone.length() > 0) {
                                e.putString("phone", Base64.encodeToString(RestHandler.encryptPostData(phone), Base64.DEFAULT));
                            }
                            e.putBoolean("secured", true);
                            // commit writes before returning, so the reads below see the scrambled
                            // values.
                            e.commit();
                        }

                        // Mark users who completed signup as registered and remembered
                        if (application.signupPrefs.getBoolean("signup_complete", false) && !application.signupPrefs.contains("registered")) {
                            // The contains check means an account whose registered key was ever
                            // written, true or false, is not touched here again.
                            SharedPreferences.Editor e = application.signupPrefs.edit();
                            e.putBoolean("registered", true);
                            e.putBoolean("remember", true);
                            e.commit();
                        }

                        // Clear stored credentials for one specific account
                        String email = application.signupPrefs.getString("email", "");
                        // The stored email is decrypted first, because the migration above keeps
                        // it scrambled; an absent key is passed in as the empty string.
                        email = RestHandler.decryptPostData(email);
                        // Both sides are lowered, so the match ignores case. On a match, remember
                        // becomes false and email is removed, which makes the check below take the
                        // welcome-screen branch.
                        if (email.toLowerCase().equals("reset.user@mail.example".toLowerCase())) {
                            SharedPreferences.Editor e = application.signupPrefs.edit();
                            e.putBoolean("remember", false);
                            e.remove("email");
                            e.remove("pass");
                            e.remove("logged_in");
                            e.remove("VersionCheck");
                            e.commit();
                        }

                        // Check for previous sign-in
                        if (!application.signupPrefs.getBoolean("remember", false) &&
                                (!application.signupPrefs.getBoolean("logged_in", false)
                                        || !application.wentToBackground || isFirstLaunch)) {
                            // The outer test is reached only when remember is false, and then
                            // needs logged_in false, wentToBackground false or isFirstLaunch true.
                            // Example: remember false, logged_in true, wentToBackground true and
                            // isFirstLaunch false go to the main-screen branch. Inside, an empty
                            // stored email picks Welcome and anything else picks Login.
                            if (application.signupPrefs.getString("email", StringControls.EMPTY_STRING).equals(StringControls.EMPTY_STRING)) {
                                // Signin and Signup buttons
                                Intent i = new Intent(activity, WelcomeActivity.class);
                                // Finishing removes the splash screen from the back stack.
                                activity.startActivity(i);

                                // close this activity
                                activity.finish();
                            } else {
                                // show login screen with pre-populated data
                                Intent i = new Intent(activity, LoginActivity.class);
                                activity.startActivity(i);

                                // close this activity
                                activity.finish();
                            }
                        } else {
                            // The refresh calls run on a second worker thread, and only the final
                            // navigation is posted back to the UI thread.
                            new Thread(new Runnable() {
                                public void run() {
                                    application.updateEventListForUserID();
                                    application.updateDeviceListForUserID();

                                    // Loading, syncing and the login update are skipped whenever
                                    // isOnGuardzillaWifi returns true; the two update calls above
                                    // always run.
                                    if (!application.isOnGuardzillaWifi()) {
                                        application.loadDevices();
                                        application.syncDevices();
                                        application.updateLoginInfo();
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Intent i = new Intent(activity, MainActivity.class);

                                            // If the package lookup fails, appVersion stays empty,
                                            // and the version comparisons below then compare
                                            // against the empty string.
                                            String appVersion = StringControls.EMPTY_STRING;
                                            try {
                                                PackageInfo pInfo = application.getPackageManager().getPackageInfo(getPackageName(), 0);
                                                appVersion = pInfo.versionName;
                                            } catch (PackageManager.NameNotFoundException e1) {
                                                Guardzilla.appendLog(Arrays.toString(e1.getStackTrace()), getClass().getSimpleName());
                                            }

                                            boolean showWhatsNew = false;
                                            boolean showAnniversary = false;
                                            // What's-new is due when the stored version differs
                                            // from appVersion and ShowWhatsNew holds a positive
                                            // time already passed. Example: ShowWhatsNew 5000 with
                                            // now 6000 shows it; the -1000 default never does.
                                            if (!application.signupPrefs.getString("WhatsNewVersion", StringControls.EMPTY_STRING).equalsIgnoreCase(appVersion)) {
                                                long current = System.currentTimeMillis();
                                                long showTime = application.signupPrefs.getLong("ShowWhatsNew", -1000);
                                                if (current > showTime && showTime > 0) {
                                                    showWhatsNew = true;
                                                }
                                            }
                                            // The same rule as above, using the anniversary keys.
                                            if (!application.signupPrefs.getString("AnniversaryVersion", StringControls.EMPTY_STRING).equalsIgnoreCase(appVersion)) {
                                                long current = System.currentTimeMillis();
                                                long showTime = application.signupPrefs.getLong("ShowAnniversary", -1000);
                                                if (current > showTime && showTime > 0) {
                                                    showAnniversary = true;
                                                }
                                            }
                                            // Showing a notice records the current version and
                                            // resets its time to -1000, so it stays hidden until
                                            // some other code stores a new positive time.
                                            if (showWhatsNew) {
                                                SharedPreferences.Editor e = application.signupPrefs.edit();
                                                e.putString("WhatsNewVersion", appVersion);
                                                e.putLong("ShowWhatsNew", -1000);
                                                e.commit();

                                                i.putExtra("WhatsNew", true);
                                            } else if (showAnniversary) {
                                                SharedPreferences.Editor e = application.signupPrefs.edit();
                                                e.putString("AnniversaryVersion", appVersion);
                                                e.putLong("ShowAnniversary", -1000);
                                                e.commit();

                                                i.putExtra("Anniversary", true);
                                            } else if (!application.signupPrefs.getBoolean("survey_shown", false)) {
                                                long date = application.signupPrefs.getLong("survey_date", 0);
                                                if (date == 0) {
                                                    SharedPreferences.Editor e = application.signupPrefs.edit();
                                                    e.putLong("survey_date", new Date().getTime());
                                                    e.commit();
                                                } else {
                                                    Date current = new Date();
                                                    Date surveyDate = new Date(date);
                                                    long seconds = (current.getTime() - surveyDate.getTime()) / 1000;
                                                    if (seconds >= 60 * 60 * 24 * 4) {
                                                        i.putExtra("survey", true);
                                                    }
                                                }
                                            } else if (!application.signupPrefs.getString("survey_version", StringControls.EMPTY_STRING).equalsIgnoreCase(appVersion)) {
                                                SharedPreferences.Editor e = application.signupPrefs.edit();
                                                e.putBoolean("survey_shown", false);
                                                e.putString("survey_version", appVersion);
                                                e.putLong("survey_date", new Date().getTime());
                                                e.commit();
                                            }


                                            // The intent carries whichever extra was added above,
                                            // or none.
                                            activity.startActivity(i);

                                            // close this activity
                                            activity.finish();
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                });
            }
        }).start();
    }
}
