package com.selvolin.guardzilla2;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (not a test): runs the cloud replacement and the
 * simulated cameras, launches SplashScreenActivity, lets it route and prints the screen it reaches.
 * -Dstart.email / -Dstart.password start it for a remembered account; -Dguardzilla.cameras names
 * the camera settings file.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestEnv.startCloud();
        String cameras = System.getProperty("guardzilla.cameras");
        if (cameras != null) {
            // The simulated cameras are loaded before the splash starts, so any search the app
            // makes finds them.
            com.tutk.IOTC.CameraSimulator.load(cameras);
        }
        String email = System.getProperty("start.email");
        if (email != null) {
            String pass = System.getProperty("start.password", "");
            // Each run creates the account afresh and remembers it, so the splash sees a signed-in
            // user.
            TestEnv.remember(email, pass, TestEnv.createAccount(email, pass, "5555550100"));
        }

        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // This is null when the splash starts nothing within 60 s; the splash itself is then
        // printed.
        Intent next = TestEnv.nextStarted(screen, 60000);
        if (next != null) {
            screen = TestEnv.launch(next);
            // The condition is never true, so this only waits 2 s for the screen to settle.
            TestEnv.waitFor(() -> false, 2000);
        }
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : TestEnv.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
    }

    @After
    public void stop() {
        TestEnv.stop();
    }
}
