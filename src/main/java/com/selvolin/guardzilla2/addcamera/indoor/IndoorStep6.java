/*
 * Has the user switch the phone's WiFi until the application's network check passes, then leads on
 * to IndoorStep7. On creation the check decides whether Confirm, which opens the system WiFi
 * settings, or Next is shown. After each later resume a background thread repeats the check for
 * about five seconds and swaps the buttons once it passes. Next disconnects any current camera,
 * calls Camera.uninit and then Camera.init, and opens IndoorStep7.
 */
package com.selvolin.guardzilla2.addcamera.indoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;
import com.tutk.IOTC.Camera;

public class IndoorStep6 extends BaseActivity {
    View btnBack;
    View btnConfirm;
    View btnNext;
    View btnHelp;
    private String TAG = IndoorStep6.class.getSimpleName();

    /**
     * True until the first onResume, which follows onCreate and is skipped because onCreate has
     * just run the same check.
     */
    boolean isFirst = true;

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

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), IndoorStep5.class);
                startActivity(i);
                finish();
            }
        });

        // Exactly one of Confirm and Next is visible at any time.
        if(application.isOnGuardzillaWifi()){
            btnConfirm.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.VISIBLE);
        } else {
            btnConfirm.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.INVISIBLE);
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                // This activity is not finished here, so onResume runs again when the user returns
                // from settings.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disconnects only when a camera object exists.
                if(application.getCamera() != null)
                    application.disconnectCamera();

                // uninit comes before init, so IndoorStep7 starts after a fresh Camera.init.
                Camera.uninit();
                Camera.init();

                Intent i = new Intent(getApplicationContext(), IndoorStep7.class);
                startActivity(i);
                finish();
            }
        });

        btnHelp.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On returning from the WiFi settings, poll for the camera network
        if(isFirst){
            isFirst = false;
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Up to 10 checks spaced 500 ms apart, about 5 s in all, because joining a network
                // can take a moment after settings closes. If none passes, Confirm stays visible
                // and the user can open settings again.
                for(int i = 0; i < 10; i++){
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts one wait short; the loop keeps checking.
                        e.printStackTrace();
                    }

                    if(application.isOnGuardzillaWifi()){
                        // View changes must happen on the UI thread, not on this worker thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnConfirm.setVisibility(View.INVISIBLE);
                                btnNext.setVisibility(View.VISIBLE);
                            }
                        });
                        // Polling stops after the first successful check.
                        break;
                    }
                }

            }
        }).start();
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
    public void onBackPressed(){
        btnBack.performClick();
    }
}
