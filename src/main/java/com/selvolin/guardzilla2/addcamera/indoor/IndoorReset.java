/*
 * Shows an animated reset instruction and sends the user back to IndoorStep1 to run the indoor
 * setup again. The GIF is read whole from a raw resource into a byte array and handed to the
 * GifImageView. The animation is stopped in onPause and restarted in onResume, so it plays only
 * while the screen is in front.
 */
package com.selvolin.guardzilla2.addcamera.indoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.felipecsl.gifimageview.library.GifImageView;
import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class IndoorReset extends BaseActivity {

    GifImageView imgReset;
    View btnBack, btnNext, btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_indoor_reset, "Retry", false, "help");
        imgReset = (GifImageView) findViewById(R.id.gifImageView);
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        btnBack.setVisibility(View.INVISIBLE);
        btnHelp.setVisibility(View.INVISIBLE);
        // Next restarts the flow at step one and finishes this screen.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), IndoorStep1.class);
                startActivity(i);
                finish();
            }
        });

        InputStream isInputStream = getApplicationContext().getResources().openRawResource(R.raw.reset);
        byte[] image = new byte[0];
        try {
            // available() is taken as the full resource size and a single read fills the array. If
            // available() throws, the empty array from above is passed to the view.
            image = new byte[isInputStream.available()];
            isInputStream.read(image);
        } catch (IOException e) {
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        }
        imgReset.setBytes(image);
        imgReset.startAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (imgReset != null) {
            imgReset.stopAnimation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (imgReset != null) {
            imgReset.startAnimation();
        }
    }
}
