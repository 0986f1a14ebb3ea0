/*
 * Shows the 2.4 GHz Wi-Fi page of the outdoor camera setup with only a working back button; next
 * and help are hidden, and both the on-screen back button and the device back key open
 * OutdoorStep3 and close this page.
 */
package com.selvolin.guardzilla2.addcamera.outdoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class OutdoorWifi extends BaseActivity {

    View btnBack;
    View btnNext;
    View btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_outdoor_wifi,"2.4 GHz",false,"help");
        returnToMain = false;

        // Supply buttons for navigation bar
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), OutdoorStep3.class);
                startActivity(i);
                // Finishing here means going back from OutdoorStep3 does not land on this page
                // again.
                OutdoorWifi.this.finish();
            }
        });

        // hide the next button
        btnNext.setVisibility(View.INVISIBLE);

        // hide the help button
        btnHelp.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed(){
        btnBack.performClick();
    }

}
