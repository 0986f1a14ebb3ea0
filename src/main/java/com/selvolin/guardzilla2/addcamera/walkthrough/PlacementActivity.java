/*
 * A guide screen whose only active control is Back: Next and Help are hidden, and both the
 * on-screen Back button and the system Back key start Step2Activity and close this screen.
 */
package com.selvolin.guardzilla2.addcamera.walkthrough;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

/**
 * Placement guide opened from the walkthrough's plug-in step. Back returns to Step2Activity.
 */
public class PlacementActivity extends BaseActivity {

    private View btnNext;
    private View btnBack;
    private View btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_walkthrough_placement, getString(R.string.placement_guide), false, "help");
        returnToMain = false;

        // Supply buttons for navigation bar
        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);

        // INVISIBLE, not GONE, keeps the two buttons' space in the navigation bar; they get no
        // click listeners here.
        btnNext.setVisibility(View.INVISIBLE);
        btnHelp.setVisibility(View.INVISIBLE);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent (getApplicationContext(), Step2Activity.class);
                startActivity(i);
                PlacementActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed(){
        // Sends the system Back key through the button's listener, so both exits behave the same.
        btnBack.performClick();
    }
}
