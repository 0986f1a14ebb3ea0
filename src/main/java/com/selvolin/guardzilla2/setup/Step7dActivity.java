/*
 * Appears when the camera was not detected. It fills the setup template with that title and hides
 * the template's next and back buttons, leaving the user to report what the camera shows. Blinking
 * and the back key lead to Step3cActivity, Solid continues to Step8Activity, and Help opens
 * HelpActivity. Every choice finishes this screen.
 */
package com.selvolin.guardzilla2.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;

public class Step7dActivity extends BaseActivity {
    private View btnBlinking;
    private View btnSolid;
    private View btnNext;
    private View btnBack;
    private View btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before the findViewById lookups below, which read their views from this layout.
        setupTemplateLayout(R.layout.v2_setup_step7d, "Oops...Camera was not detected", true, "help");

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnBlinking = findViewById(R.id.btnBlinking);
        btnSolid = findViewById(R.id.btnSolid);

        // On this screen we want the next and back button to be invisible, we only need the footer
        btnNext.setVisibility(View.INVISIBLE);
        btnBack.setVisibility(View.INVISIBLE);

        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });
        btnBlinking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeStep(true);
            }
        });
        btnSolid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeStep(false);
            }
        });
    }

    /**
     * reset true picks Step3cActivity and false picks Step8Activity; this screen is finished
     * either way.
     */
    private void completeStep(boolean reset) {
        Intent i;
        if (reset) {
            i = new Intent(getApplicationContext(), Step3cActivity.class);
        } else {
            i = new Intent(getApplicationContext(), Step8Activity.class);
        }

        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed(){
        // Back acts like Blinking and returns to Step3cActivity.
        completeStep(true);
    }
}
