/*
 * Asks for external storage write access and then coarse location, one after the other, before
 * moving on to MainActivity. Continue checks write access first and either records it in
 * Guardzilla.HasWritePermissions or requests it; the result callback then checks location and
 * requests it if needed. The location result leads to MainActivity whether or not it was granted,
 * and Back returns to RegisterStep3Activity.
 */
package com.selvolin.guardzilla2.account;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;

public class PermissionsActivity extends BaseActivity {

    PermissionsActivity activity = this;
    View btnBack;
    View btnNext;
    View btnHelp;
    View btnContinue;

    /**
     * Request codes let onRequestPermissionsResult tell the write prompt from the location prompt;
     * the two values only need to differ.
     */
    private int LOCATION_REQUEST_CODE = 200;
    private int WRITE_REQUEST_CODE = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_permissions_activity, "App Permissions", true, "help");

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        btnContinue = findViewById(R.id.btnContinue);

        // Next and Help from the template are hidden, so Continue drives this screen.
        btnNext.setVisibility(View.INVISIBLE);
        btnHelp.setVisibility(View.INVISIBLE);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), RegisterStep3Activity.class);
                startActivity(i);
                finish();
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean writeGranted = application.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (writeGranted) {
                    Guardzilla.HasWritePermissions = true;

                    boolean locationGranted = application.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (locationGranted) {
                        completeStep();
                    } else {
                        // Write access is already held here, so only location is requested.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST_CODE);
                    }
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_REQUEST_CODE);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // After the write reply the flow moves on to location whether or not write was granted;
        // HasWritePermissions is set only when it was, and an empty grantResults leaves it
        // unchanged.
        if (requestCode == WRITE_REQUEST_CODE) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Guardzilla.HasWritePermissions = true;
                Log.v("Guardzilla", "Permission: " + permissions[0] + "was " + grantResults[0]);
            }

            boolean locationGranted = application.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION);

            if(locationGranted) {
                completeStep();
            }
            else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST_CODE);
            }
        }
        else if (requestCode == LOCATION_REQUEST_CODE) {
            // A location denial does not stop the flow: the result is not inspected and the step
            // completes.
            completeStep();
        }
    }

    /**
     * finish keeps this screen out of the back stack once MainActivity starts.
     */
    private void completeStep(){
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(i);
        finish();
    }
}
