/*
 * First step of GZ360 setup. It plays a blinking blue LED GIF read from a raw resource. Back
 * returns to SmartAddChooseActivity and Next opens GZ360Step2, and both call finish(). The system
 * back key repeats the Back button click, and onDestroy stops the animation started in onCreate.
 */
package com.selvolin.guardzilla2.addcamera.gz360;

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

public class GZ360Step1 extends BaseActivity {

    View btnBack, btnNext, btnHelp;

    GifImageView imgBlinking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_gz360_step1, "Step 1", false, "help");
        returnToMain = false;

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);

        imgBlinking = findViewById(R.id.gifImageView);

        // Back button click
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
                GZ360Step1.this.startActivity(i);
                GZ360Step1.this.finish();

            }
        });

        // Next button click
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), GZ360Step2.class);
                GZ360Step1.this.startActivity(i);
                GZ360Step1.this.finish();

            }
        });


        // Starts as an empty array so setBytes still receives a non-null array if the resource
        // read throws.
        byte[] image = new byte[0];
        InputStream isInputStream = getApplicationContext().getResources().openRawResource(R.raw.gz360_blue_blink);
        try {
            // The buffer size comes from available(), and one read call fills it.
            image = new byte[isInputStream.available()];
            isInputStream.read(image);
        } catch (IOException e) {
            // On failure the stack is only logged, and the GIF view gets whatever bytes image
            // holds.
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        }

        // Load blue LED blinking animation
        imgBlinking.setBytes(image);
        imgBlinking.startAnimation();


        // hide Help button
        btnHelp.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onDestroy() {

        // Stopped before super.onDestroy() so the GIF does not keep animating once the activity is
        // being destroyed.
        imgBlinking.stopAnimation(); // stop GIF animation
        super.onDestroy();
    }

    /**
     * Sends the system back key through btnBack's listener, so both leave through the same
     * navigation.
     */
    @Override
    public void onBackPressed() {

        // Perform Back button click
        btnBack.performClick();
    }

}
