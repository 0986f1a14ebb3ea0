/*
 * Checks where SplashScreenActivity sends the user, based on what is stored in preferences and on
 * the cloud when it starts. Each test starts the cloud through TestEnv, seeds preferences or an
 * account, builds the splash screen and reads the class of the first activity it starts. Some
 * tests also check what the splash screen rewrote in preferences on the way.
 */
package com.selvolin.guardzilla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.selvolin.cloud.CloudServer;
import com.selvolin.guardzilla2.account.LoginActivity;
import com.selvolin.guardzilla2.account.WelcomeActivity;
import com.selvolin.guardzilla2.setup.Step1Activity;
import com.selvolin.guardzilla2.smartconfig.setup.SmartSetupChooseActivity;
import com.selvolin.guardzilla2.utilities.RestHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start job: SplashScreenActivity routes from the stored sign-in state. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.startCloud();
    }

    @After
    public void tearDown() {
        // Stops the cloud after every test so one test's accounts do not leak into the next.
        TestEnv.stop();
    }

    private String routeFromSplash() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash screen routes asynchronously, so up to 20000 is allowed for the next started
        // intent.
        Intent next = TestEnv.nextStarted(splash, 20000);
        return next.getComponent().getClassName();
    }

    @Test
    public void startWithNoAccountShowsWelcome() {
        assertEquals(WelcomeActivity.class.getName(), routeFromSplash());
    }

    @Test
    public void welcomeLeadsToCameraSetup() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Activity welcome = TestEnv.nextScreen(splash, WelcomeActivity.class, 20000);
        welcome.findViewById(R.id.btnSetup).performClick();
        Activity setup = TestEnv.nextScreen(welcome, Step1Activity.class, 1000);
        setup.findViewById(R.id.btnNewSetup).performClick();
        // New setup from the welcome path ends on the SmartConfig setup chooser.
        TestEnv.nextScreen(setup, SmartSetupChooseActivity.class, 1000);
    }

    @Test
    public void startWithRememberedAccountReachesMainAfterSync() throws Exception {
        int userId = TestEnv.createAccount("pat@mail.example", "secret1", "5555550100");
        TestEnv.remember("pat@mail.example", "secret1", userId);
        CloudServer.setPromo("pat@mail.example", 1700000000L, 1800000000L);

        // The route to MainActivity is taken only after the remembered account signs in and syncs.
        assertEquals(MainActivity.class.getName(), routeFromSplash());
        // syncDevices ran against the cloud replacement and stored the account's trial
        assertEquals(1800000000L, TestEnv.prefs().getLong("PromoEnd", 0));
    }

    @Test
    public void plainStoredCredentialsAreEncryptedOnceThenLoginOpens() {
        // Credentials are stored in plain text and without the secured flag.
        TestEnv.prefs().edit().putString("email", "pat@mail.example").putString("pass", "secret1").commit();

        assertEquals(LoginActivity.class.getName(), routeFromSplash());
        String stored = TestEnv.prefs().getString("email", "");
        assertNotEquals("pat@mail.example", stored);
        // The stored email no longer matches the plain text but decrypts back to it, so it was
        // encrypted, not replaced.
        assertEquals("pat@mail.example", RestHandler.decryptPostData(stored));
        assertEquals("secret1", RestHandler.decryptPostData(TestEnv.prefs().getString("pass", "")));
        assertTrue(TestEnv.prefs().getBoolean("secured", false));
    }

    @Test
    public void theResetAccountIsForgottenAndWelcomeOpens() {
        TestEnv.remember("Reset.User@mail.example", "secret1", 7);

        assertEquals(WelcomeActivity.class.getName(), routeFromSplash());
        assertFalse(TestEnv.prefs().contains("email"));
        // The default passed is true, so this assertion fails unless remember was written as
        // false.
        assertFalse(TestEnv.prefs().getBoolean("remember", true));
    }
}
