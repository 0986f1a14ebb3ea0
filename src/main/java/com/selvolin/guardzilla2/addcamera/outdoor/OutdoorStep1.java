/*
 * Shows the first screen of a linear setup wizard. It plays a looping GIF loaded from a raw
 * resource, goes back to SmartAddChooseActivity and forward to OutdoorStep2, and opens the support
 * web page when started with a "support" extra. Each navigation starts the target screen and
 * finishes this one, so wizard steps do not pile up on the back stack.
 */
package com.selvolin.guardzilla2.addcamera.outdoor;

import android.content.Intent;
import android.net.Uri;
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

public class OutdoorStep1 extends BaseActivity {

    View btnBack, btnNext, btnHelp;
    GifImageView imgBlinking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(
                R.layout.v2_outdoor_step1, "Step 1", false, "help");
        returnToMain = false;

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        imgBlinking = (GifImageView)findViewById(R.id.gifImageView);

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
                Intent i = new Intent(getApplicationContext(), OutdoorStep2.class);
                startActivity(i);
                finish();
            }
        });

        //view the gif
        byte[] image = new byte[0];
        // The raw GIF is read into memory because GifImageView is given bytes here, not a stream.
        // The array is sized from available() before a single read. If that throws, the failure is
        // logged and image keeps the zero-length array above, which is then passed to setBytes.
        InputStream isInputStream = this.getApplicationContext().getResources().openRawResource(R.raw.ioc_blinking);

        try {
            image = new byte[isInputStream.available()];
            isInputStream.read(image);
        } catch (IOException e) {
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        }

        imgBlinking.setBytes(image);
        imgBlinking.startAnimation();

        // The help control is hidden on this step. The "support" extra instead fires an
        // ACTION_VIEW intent, which the system hands to a browser or other handler for the URL, on
        // top of this screen.
        btnHelp.setVisibility(View.INVISIBLE);
        if(getIntent().hasExtra("support")){
            Intent actionView = new Intent(Intent.ACTION_VIEW);
            actionView.setData(Uri.parse("https://www.camera-vendor.example/support"));
            startActivity(actionView);
        }
    }

    @Override
    public void onDestroy() {
        // Stopping playback here ends the GIF animation once the screen is destroyed.
        imgBlinking.stopAnimation();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // System back is sent through btnBack, so it reopens the chooser and finishes this screen
        // instead of just popping it.
        btnBack.performClick();
    }
}
