/*
 * Setup screen that reads the camera UID from a QR code. The scan button launches the ZXing
 * IntentIntegrator scanner, and its result returns through onActivityResult. When the scan yields
 * text, it is passed as the SCAN_UID extra to GZ360Step6 and this screen closes. Back returns to
 * GO360Step5.
 */
package com.selvolin.guardzilla2.addcamera.gz360;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.addcamera.go360.GO360Step5;

public class GZ360UIDScan extends BaseActivity {

    View btnBack;
    View btnNext;
    View btnHelp;
    View btnScan;
    GZ360UIDScan activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_gz360_uidscan, "QR Code", false, "help");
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

        // Next is hidden, so a successful scan is the only way forward from this screen.
        btnNext.setVisibility(View.INVISIBLE);
        btnHelp.setVisibility(View.INVISIBLE);

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // initiateScan starts the scanner activity for a result, which comes back through
                // onActivityResult below.
                IntentIntegrator scan = new IntentIntegrator(activity);
                scan.initiateScan();
            }
        });
    }

    public void onBackPressed() {
        btnBack.performClick();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult gives null for request codes that are not its own, and the contents
        // are null when the scan is cancelled. In either case the user stays on this screen.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(scanningResult != null && scanningResult.getContents() != null) {
            String uid = scanningResult.getContents();

            Intent next = new Intent(getApplicationContext(), GZ360Step6.class);
            next.putExtra("SCAN_UID", uid);
            startActivity(next);
            finish();
        }
    }
}
