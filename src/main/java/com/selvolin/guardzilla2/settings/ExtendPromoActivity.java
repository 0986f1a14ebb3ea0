package com.selvolin.guardzilla2.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;

/**
 * Store page shown when the free trial is about to end: the cloud services page, reached from the
 * main screen and going back to it. Once a purchase shows up as a subscription the user returns
 * to the main screen.
 */
public class ExtendPromoActivity extends CloudServicesActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must be set before super.onCreate runs, so the cloud services page sees the main
        // screen as where it came from.
        getIntent().putExtra("source", "MainActivity");
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.lblTitle)).setText("Extend Your FREE TRIAL");
    }

    @Override
    public void productUpdateComplete() {
        // The product list is refreshed after every purchase flow; only a purchase that went
        // through leaves a subscribed product.
        if (application.ShowingSubscription && application.isSubscribed()) {
            // With the flag cleared, a later product update fails the check above, so the main
            // screen is not started a second time.
            application.ShowingSubscription = false;
            application.setIABListener(null);
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(i);
            finish();
        }
    }
}
