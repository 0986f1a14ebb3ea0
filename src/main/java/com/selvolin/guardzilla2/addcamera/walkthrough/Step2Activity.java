/*
 * Second walkthrough step: shows the plug GIF from res/raw and animates it only while the page is
 * visible. Back opens Step1Activity, next opens Step3Activity, and the help button, relabeled as
 * the placement guide, opens PlacementActivity. Each button starts its target and finishes this
 * activity, and the device back key reuses the back button's handler.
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

public class Step2Activity extends BaseActivity {

    private View btnNext;
    private View btnBack;
    private View btnHelp;
    private GifImageView gifImageView;
    /**
     * Raw GIF bytes loaded once in onCreate and handed to gifImageView.
     */
    private byte [] image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_walkthrough_step2, "Setup", false, "help");
        returnToMain = false;

        // Supply buttons for navigation bar
        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);

        // get animated gif from res/raw
        InputStream isInputStream = getApplicationContext().getResources().openRawResource(R.raw.plug);
        // The buffer is sized from available(), the byte count the stream reports as readable
        // without blocking, and then filled by one read call.
        try {
            // read bytes
            image = new byte[isInputStream.available()];
            isInputStream.read(image);
        } catch (IOException e) {
            // On failure the stack trace goes to the app log through Guardzilla.appendLog.
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        }

        // setup animated gif
        gifImageView = (GifImageView) findViewById(R.id.gifImageView);
        gifImageView.setBytes(image);

        // The shared help button is reused as a text link, so the cast below requires it to be a
        // TextView in this layout.
        btnHelp = findViewById(R.id.btnHelp);

        ((TextView)btnHelp).setText(getText(R.string.placement_guide));

        btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent i = new Intent (getApplicationContext(), PlacementActivity.class);
                startActivity(i);
                Step2Activity.this.finish();
           }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent (getApplicationContext(), Step1Activity.class);
                startActivity(i);
                Step2Activity.this.finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent (getApplicationContext(), Step3Activity.class);
                startActivity(i);
                Step2Activity.this.finish();
            }
        });
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Animation runs only between onStart and onStop, so returning to the screen starts it
        // again.
        gifImageView.startAnimation();
    }

    // stop the gif from continuing to run in background
    @Override
    protected void onStop(){
        super.onStop();
        gifImageView.stopAnimation();
    }

    @Override
    public void onBackPressed(){
        btnBack.performClick();
    }
}
