/*
 * Third walkthrough step: shows two GIFs from res/raw, the green and green_blinking animations,
 * and runs both only while the page is visible. Back opens Step2Activity, next opens
 * Step4Activity, and the help button, relabeled as setup tips, opens ResetActivity. Each button
 * starts its target and finishes this activity, and the device back key reuses the back button's
 * handler.
 */
package com.selvolin.guardzilla2.addcamera.walkthrough;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Step3Activity extends BaseActivity {

    private View btnNext;
    private View btnBack;
    private View btnHelp;

    private GifImageView gifImageView;
    /**
     * Bytes for the first GIF, read from R.raw.green and shown in gifImageView.
     */
    private byte [] image;

    private GifImageView gifImageView2;
    /**
     * Bytes for the second GIF, read from R.raw.green_blinking and shown in gifImageView2; each
     * stream has its own try block, so a failed read of one is logged without skipping the other.
     */
    private byte [] image2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_walkthrough_step3, "Setup", false, "help");
        returnToMain = false;

        // Supply buttons for navigation bar
        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);

        // get animated gif from res/raw
        InputStream isInputStream = getApplicationContext().getResources().openRawResource(R.raw.green);
        // The buffer is sized from available(), the byte count the stream reports as readable
        // without blocking, and then filled by one read call.
        try {
            // read bytes
            image = new byte[isInputStream.available()];
            isInputStream.read(image);
        } catch (IOException e) {
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        }

        // setup animated gif
        gifImageView = (GifImageView) findViewById(R.id.gifImageView);
        gifImageView.setBytes(image);

        // get animated gif from res/raw
        InputStream isInputStream2 = getApplicationContext().getResources().openRawResource(R.raw.green_blinking);
        try {
            // read bytes
            image2 = new byte[isInputStream2.available()];
            isInputStream2.read(image2);
        } catch (IOException e) {
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        }

        // setup animated gif
        gifImageView2 = (GifImageView) findViewById(R.id.gifImageView2);
        gifImageView2.setBytes(image2);

        // Relabeled as setup tips; the cast requires btnHelp to be a TextView in this layout.
        btnHelp = findViewById(R.id.btnHelp);

        ((TextView)btnHelp).setText(getText(R.string.setup_tips));

        btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // No cloud extra is added, so ResetActivity opens on its first slide, and its back
                // button leads back here.
                Intent i = new Intent (getApplicationContext(), ResetActivity.class);
                startActivity(i);
                Step3Activity.this.finish();
           }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent (getApplicationContext(), Step2Activity.class);
                startActivity(i);
                Step3Activity.this.finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Step4Activity plays the walkthrough video before the add-camera flow begins.
                Intent i = new Intent (getApplicationContext(), Step4Activity.class);
                startActivity(i);
                Step3Activity.this.finish();
            }
        });

    }

    @Override
    protected void onStart(){
        super.onStart();
        // Both animations start together on every onStart and stop together in onStop, so neither
        // keeps running while the screen is hidden.
        gifImageView.startAnimation();
        gifImageView2.startAnimation();
    }

    // stop the gif from continuing to run in background
    @Override
    protected void onStop(){
        super.onStop();
        gifImageView.stopAnimation();
        gifImageView2.stopAnimation();
    }

    @Override
    public void onBackPressed(){
        btnBack.performClick();
    }
}
