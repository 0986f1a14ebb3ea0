/*
 * Shows a QR code built from the saved WiFi name and password, beside a looping GIF loaded from a
 * raw resource. onCreate reads the GIF bytes, starts the animation, wires the buttons and then
 * draws the code from generateQRCode. Next opens GZ360Step6, and Back (the button or the system
 * key) opens GO360Step5; both call finish(). onDestroy stops the animation that onCreate started.
 */
package com.selvolin.guardzilla2.addcamera.gz360;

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
import com.selvolin.guardzilla2.addcamera.go360.GO360Step5;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GZ360QRScan extends BaseActivity {

    View btnBack, btnNext, btnHelp;
    ImageView imgQRCode;
    GifImageView imgAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_gz360_qrscan, "Scan QR Code", false, "help");
        returnToMain = false;

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        imgQRCode = findViewById(R.id.imgQRCode);
        imgAnimation = findViewById(R.id.gifImageView);
        // Starts as an empty array so setBytes still gets a non-null array if reading the resource
        // fails.
        byte[] image = new byte[0];

        InputStream isInputStream = getApplicationContext().getResources().openRawResource(R.raw.gz360_qrcode_hand);
        try {
            // The buffer size comes from available(), and one read call fills it.
            image = new byte[isInputStream.available()];
            isInputStream.read(image);
        } catch (IOException e) {
            // On failure the stack is only logged, and the animation gets whatever bytes image
            // holds at that point.
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        }

        // Load QR Code animation
        imgAnimation.setBytes(image);
        imgAnimation.startAnimation();


        // hide Help button
        btnHelp.setVisibility(View.INVISIBLE);

        // Handle Back button click
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), GO360Step5.class);
                GZ360QRScan.this.startActivity(i);
                GZ360QRScan.this.finish();

            }
        });

        // Handle Next button click
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), GZ360Step6.class);
                GZ360QRScan.this.startActivity(i);
                GZ360QRScan.this.finish();

            }
        });

        // Generate QR Code
        imgQRCode.setImageBitmap(generateQRCode());
    }

    /**
     * Sends the system back key through the same handler as the on-screen Back button.
     */
    @Override
    public void onBackPressed() {

        // Perform Back button click
        btnBack.performClick();
    }


    @Override
    public void onDestroy() {

        // The GIF started in onCreate is stopped before super.onDestroy() tears down the activity.
        imgAnimation.stopAnimation(); // stop animation using gif

        super.onDestroy();
    }


    /**
     * Builds the text wifi:S:<ssid>;P:<password>;; from signupPrefs and encodes it as a 512x512 QR
     * matrix. Each module is copied into a bitmap as a black or white pixel. For example, SSID
     * Home with password abc encodes as wifi:S:Home;P:abc;;. Any encoding exception is printed and
     * null is returned, which leaves imgQRCode showing no code.
     */
    private Bitmap generateQRCode() {

        String ssid = application.signupPrefs.getString("network_ssid", "");
        String password = application.signupPrefs.getString("network_pass", "");

        String wifiInfo = String.format("wifi:S:%s;P:%s;;", ssid, password);

        Bitmap bitmap = null;

        Map<EncodeHintType, ErrorCorrectionLevel> hintMap = new HashMap<EncodeHintType, ErrorCorrectionLevel>();
        // Level H is the highest QR error-correction level and lets roughly 30% of the code be
        // damaged and still read, at the cost of a denser code.
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = qrCodeWriter.encode(wifiInfo, BarcodeFormat.QR_CODE, 512, 512, hintMap);
            // The size is read back from the matrix rather than assumed to be 512 in each
            // direction.
            int height = bitMatrix.getHeight();
            int width = bitMatrix.getWidth();
            // RGB_565 has no alpha channel and uses 2 bytes per pixel, so a 512x512 bitmap takes
            // 524,288 bytes. That is enough for pure black and white.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++){
                for (int y = 0; y < height; y++){
                    // One setPixel call per pixel, so 262,144 calls for a 512x512 matrix.
                    bitmap.setPixel(x, y, bitMatrix.get(x,y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }
}
