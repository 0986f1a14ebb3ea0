/*
 * Asks the user, after a failed smart setup attempt, which LED state the camera shows, and routes
 * to the next screen from that answer. onCreate hides the template's next and back buttons. For
 * outdoor cameras, read from signupPrefs with indoor as the default, it swaps in the front image
 * and the blinking-LED question. It then wires the two answer buttons to completeStep.
 * completeStep(true), which the back key also uses, opens SmartSetupRetryActivity, while
 * completeStep(false) reopens SmartSetupStep3Activity with a retry extra; each path finishes this
 * activity.
 */
package com.selvolin.guardzilla2.smartconfig.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;

public class SmartSetupFailedActivity extends BaseActivity {

    private View btnNext;
    private View btnBack;
    private View btnHelp;
    private View btnBlinking;
    private View btnSolid;

    String camera_type;

    Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_smart_setup_failed, "We're almost finished!", true, "help");

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnBlinking = findViewById(R.id.btnBlinking);
        btnSolid = findViewById(R.id.btnSolid);

        // Only the two LED answer buttons and help lead onward, so the template's navigation
        // buttons are hidden; INVISIBLE still keeps their layout space.
        btnNext.setVisibility(View.INVISIBLE);

        btnBack.setVisibility(View.INVISIBLE);

        camera_type = application.signupPrefs.getString("camera_type","indoor");

        // Any other stored value, including the indoor default, keeps the image and text that the
        // layout already defines.
        if (camera_type.equals("outdoor"))  {
            ImageView imgCamera = (ImageView) findViewById(R.id.imgCamera);
            TextView txtLED = (TextView) findViewById(R.id.txtLED);

            imgCamera.setImageDrawable(getResources().getDrawable(R.drawable.ioc_front));
            txtLED.setText(getString(R.string.is_led_blinking));
        }

        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package",packageName);
                i.putExtra("class",className);
                startActivity(i);
                finish();
            }
        });

        btnBlinking.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                completeStep(true);
            }
        });

        btnSolid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                completeStep(false);
            }
        });

    } // end on create

    /**
     * reset true opens the retry screen with no extras; false goes back to step 3 with retry set
     * to true, and in both cases this activity is finished so it leaves the back stack.
     */
    private void completeStep(boolean reset) {

        Intent i;

        if (reset) {
            i = new Intent(getApplicationContext(), SmartSetupRetryActivity.class);
        } else {
            i = new Intent(getApplicationContext(), SmartSetupStep3Activity.class);
            i.putExtra("retry",true);
        }

        startActivity(i);

        finish();
    }

    @Override
    public void onBackPressed() {

        completeStep(true);

    } // end on back pressed

} // end main class
