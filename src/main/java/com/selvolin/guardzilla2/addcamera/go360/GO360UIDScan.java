/*
 * Lets the user scan the camera's QR code with the ZXing IntentIntegrator and passes the decoded
 * text as the "SCAN_UID" extra to GZ360Step6. Next and help are hidden, so scanning and Back are
 * the only ways off this screen; Back returns to step 5.
 */
package com.selvolin.guardzilla2.addcamera.go360;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.addcamera.gz360.GZ360Step6;

public class GO360UIDScan extends BaseActivity {
    View btnNext;
    View btnBack;
    View btnHelp;
    View btnScan;
    GO360UIDScan activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_go360_uidscan, "QR Code", false, "help");

        returnToMain = false;
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        btnScan = findViewById(R.id.btnScanQR);


        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), GO360Step5.class);
                startActivity(i);
                finish();

            }
        });

        btnNext.setVisibility(View.INVISIBLE);
        btnHelp.setVisibility(View.INVISIBLE);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentIntegrator integrator = new IntentIntegrator(activity);
                // Launches the scanner; its result comes back through onActivityResult.
                integrator.initiateScan();
            }
        });

    }

    @Override
    public void onBackPressed() {
        btnBack.performClick();
    }


    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results not started by the integrator, and the
        // contents are null when the scan is cancelled; in both cases the user stays here and can
        // scan again.
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scan != null && scan.getContents() != null) {
            String device_uid = scan.getContents();
            Intent next = new Intent(getApplicationContext(), GZ360Step6.class);
            next.putExtra("SCAN_UID", device_uid);
            startActivity(next);
            finish();
        }
    }

}
