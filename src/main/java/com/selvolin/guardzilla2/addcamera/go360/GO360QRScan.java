/*
 * Displays a QR code built from the saved WiFi name and password, next to an animated hint read
 * from a raw resource. onCreate loads the GIF bytes into the GifImageView and starts it. It wires
 * Back to GO360Step5 and Next to GZ360Step6, then renders the code through generateQRCode.
 * onDestroy stops the animation started here.
 */
package com.selvolin.guardzilla2.addcamera.go360;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.addcamera.gz360.GZ360Step6;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GO360QRScan extends BaseActivity {
    View btnBack;
    View btnNext;
    View btnHelp;

    GifImageView imgAnimation;
    ImageView imgQRCode;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_go360_qrscan, "Scan QR Code", false, "help");

        returnToMain = false;

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        imgQRCode = (ImageView) findViewById(R.id.imgQRCode);

        imgAnimation = (GifImageView) findViewById(R.id.gifImageView);
        InputStream isInputStream;
        byte[] image = new byte[0];

        // The resource is read into one array sized by available(). If reading throws, the stack
        // trace is logged and the animation gets whatever the array holds, which may be the empty
        // initial one.
        isInputStream = getApplicationContext().getResources().openRawResource(R.raw.go360_qrcode_hand);

        try {
            image = new byte[isInputStream.available()];
            isInputStream.read(image);
        } catch (IOException e) {
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        }
        imgAnimation.setBytes(image);
        imgAnimation.startAnimation();

        btnHelp.setVisibility(View.INVISIBLE);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                final Intent i = new Intent(getApplicationContext(), GO360Step5.class);
                startActivity(i);
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                final Intent i = new Intent(getApplicationContext(), GZ360Step6.class);
                startActivity(i);
                finish();
            }
        });

        // If encoding fails, generateQRCode returns null, which leaves the image view empty.
        imgQRCode.setImageBitmap(generateQRCode());
    }

    /**
     * Builds a black-on-white bitmap of the QR code for the current credentials, or returns null
     * if encoding throws.
     */
    private Bitmap generateQRCode () {

        // Get WiFi parameters
        String ssid = application.signupPrefs.getString("network_ssid", "");
        String password = application.signupPrefs.getString("network_pass", "");

        // Generate WiFi credentials string
        String wifiInfo = String.format("wifi:S:%s;P:%s;;", ssid, password);

        Bitmap bitmap;
        Map<EncodeHintType, ErrorCorrectionLevel> hints = new HashMap<>();
        // Level H is the highest QR error correction level. It lets the code survive about 30%
        // damage but needs more modules.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

        QRCodeWriter qrCodeWriter = new QRCodeWriter();

        try {
            // 512 by 512 is only the requested size, so the loop below reads the width and height
            // back from the matrix.
            BitMatrix bitMatrix = qrCodeWriter.encode(wifiInfo, BarcodeFormat.QR_CODE, 512, 512, hints);
            int height = bitMatrix.getHeight();
            int width = bitMatrix.getWidth();

            // RGB_565 has no alpha channel, which is enough for pure black and white pixels.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Each set matrix cell becomes one black pixel and each clear cell one white
                    // pixel.
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    @Override
    public void onBackPressed () {
        // Sends the system back key through the Back button, so both lead to GO360Step5.
        btnBack.performClick();
    }

    @Override
    public void onDestroy () {
        imgAnimation.stopAnimation();
        super.onDestroy();
    }
}
