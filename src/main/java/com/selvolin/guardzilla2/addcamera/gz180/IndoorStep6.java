/*
 * Guides the user onto the Wi-Fi network that application.isOnGuardzillaWifi() checks for. While
 * that check is false, Confirm opens the system Wi-Fi settings; once it is true, Next is shown
 * instead. After the first resume, each return to the screen starts a background poll that swaps
 * the buttons when the check succeeds. Next disconnects any current camera, runs Camera.uninit
 * then Camera.init, and opens IndoorStep7.
 */
package com.selvolin.guardzilla2.addcamera.gz180;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;
import com.tutk.IOTC.Camera;

public class IndoorStep6 extends BaseActivity {
    private String TAG = IndoorStep6.class.getSimpleName();
    /**
     * The first onResume comes straight after onCreate, which has already set the buttons, so only
     * later resumes start a poll.
     */
    boolean isFirst = true;
    View btnBack;
    View btnNext;
    View btnHelp;
    View btnConfirm;
    IndoorStep6 activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_indoor_step6, "Step 6", false, "help");
        returnToMain = false;

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        btnConfirm = findViewById(R.id.btnConfirm);

        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), IndoorStep5.class);
                startActivity(i);
                finish();
            }
        });

        // Initial button state; only one of Confirm and Next is visible at a time.
        if (application.isOnGuardzillaWifi()) {
            btnConfirm.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.VISIBLE);
        } else {
            btnConfirm.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.INVISIBLE);
        }

        btnConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is not finished here, so coming back from settings resumes it and
                // starts the poll.
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera is disconnected before Camera.uninit, and init follows uninit, before
                // IndoorStep7 starts.
                if (application.getCamera() != null)
                    application.disconnectCamera();
                Camera.uninit();
                Camera.init();

                Intent i = new Intent(getApplicationContext(), IndoorStep7.class);
                startActivity(i);
                finish();
            }
        });

        //hide help button
        btnHelp.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isFirst == true) {
            isFirst = false;
        } else {
            // Poll for a few seconds to see if the phone joined the Guardzilla network
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Up to 10 checks 500 ms apart, about 5 seconds; the loop stops at the first
                    // success. If none succeeds the buttons stay as they were until the next
                    // resume. An interrupt is only printed and the loop goes on.
                    for (int i = 0; i < 10; i++) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (application.isOnGuardzillaWifi()) {
                            // The visibility changes are posted to the UI thread because this loop
                            // runs on a background thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnConfirm.setVisibility(View.INVISIBLE);
                                    btnNext.setVisibility(View.VISIBLE);
                                }
                            });
                            break;
                        }
                    }


                }
            }).start();



        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The hardware back key goes through the Back button, which reopens IndoorStep5.
        btnBack.performClick();
    }
}
