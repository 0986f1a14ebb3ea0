/*
 * Shows the "Connect Android to Home Wifi" screen at the start of the GO360 add-camera flow. Next
 * drops any current camera connection, resets the IOTC Camera library and opens the WiFi selection
 * step. Back and the system back key both return to SmartAddChooseActivity, and Help opens
 * HelpActivity. Every one of these actions also finishes this activity.
 */
package com.selvolin.guardzilla2.addcamera.go360;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;
import com.tutk.IOTC.Camera;

public class AddCameraGO360ConnectActivity extends BaseActivity {


    private final Activity activity=this;

    private View btnConfirm;


    private View btnBack;
    private View btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setupTemplateLayout(
                R.layout.v2_smart_addcamera_connect,
                "Connect Android to Home Wifi",
                false,
                "help"
        );

        returnToMain=false;

        btnConfirm=findViewById(R.id.btnNext);

        btnBack=findViewById(R.id.btnBack);

        btnHelp=findViewById(R.id.btnHelp);


        btnHelp.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The help screen receives this screen's packageName and className as
                        // extras.
                        Intent i=new Intent(getApplicationContext(), HelpActivity.class);
                        i.putExtra("package",packageName);
                        i.putExtra("class",className);
                        startActivity(i);
                        finish();

                    }
                }
        );


        btnConfirm.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The current camera is disconnected before Camera.uninit and Camera.init
                        // run, so the library is reset with no live connection; the null check
                        // skips disconnecting when no camera is held.
                        if(application.getCamera()!=null){
                            application.disconnectCamera();
                        }
                        Camera.uninit();
                        Camera.init();

                        Intent i=new Intent(getApplicationContext(),
                                AddCameraGO360Step1Activity.class);
                        startActivity(i);
                        finish();
                    }
                }
        );

        btnBack.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent i=new Intent(getApplicationContext(),
                                SmartAddChooseActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
        );
    }



    @Override
    public void onBackPressed() {
        // Mirrors the Back button without calling super, so the system back key opens the choose
        // screen instead of doing the default back action.
        Intent i=new Intent(getApplicationContext(),
                SmartAddChooseActivity.class);
        startActivity(i);
        finish();
    }


}
