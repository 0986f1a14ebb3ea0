/*
 * First screen of indoor camera setup. It plays the green blinking-light GIF and lets the user
 * continue to IndoorStep2 or go back to the add-camera chooser. Each navigation starts the target
 * activity and finishes this one, and the back key is routed through the back button so both
 * behave the same. The GIF bytes are loaded from a raw resource in onCreate.
 */
package com.selvolin.guardzilla2.addcamera.indoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.felipecsl.gifimageview.library.GifImageView;
import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class IndoorStep1 extends BaseActivity {

    View btnNext, btnBack, btnHelp;
    GifImageView imgBlinking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_indoor_step1, "Step 1", false, "help");

        returnToMain = false;
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        imgBlinking = (GifImageView) findViewById(R.id.gifImageView);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
                startActivity(i);
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), IndoorStep2.class);
                startActivity(i);
                finish();
            }
        });

        InputStream isInputStream = getApplicationContext().getResources().openRawResource(R.raw.green_blinking);
        byte[] image = new byte[0];
        try {
            // available() is taken as the full resource size for a single read. If it throws, the
            // empty array from above reaches the view.
            image = new byte[isInputStream.available()];
            isInputStream.read(image);
        } catch (IOException e) {
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        }
        imgBlinking.setBytes(image);
        imgBlinking.startAnimation();
        btnHelp.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onDestroy() {
        // Stops the GIF before the activity is torn down. Unlike IndoorReset, the animation is not
        // paused when the screen only leaves the front.
        imgBlinking.stopAnimation();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        btnBack.performClick();
    }
}
