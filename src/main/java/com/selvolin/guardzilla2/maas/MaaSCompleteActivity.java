/*
 * Final screen of the setup flow. It hides the Next button and wires the others to open the
 * registration screen, the tips screen or the main screen, closing this screen each time. The
 * support button instead opens a web page and leaves this screen open. Both the on-screen Back
 * button and the system back key lead to the registration screen.
 */
package com.selvolin.guardzilla2.maas;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.maas.introduction.SetupTipsActivity;

/**
 * The last step of the setup process.
 */
public class MaaSCompleteActivity extends BaseActivity {

    private View btnNext;
    private View btnBack;
    private View btnHelp;
    private View btnDone;
    private View btnSupport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_maas_complete, "Congratulations", false, "help");

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);
        btnDone = findViewById(R.id.btnDone);
        btnSupport = findViewById(R.id.btnSupport);

        // INVISIBLE hides the button but keeps its space in the layout, so the other buttons stay
        // where they are.
        btnNext.setVisibility(View.INVISIBLE);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent nextScreen = new Intent(getApplicationContext(), MaaSRegistrationActivity.class);
                startActivity(nextScreen);
                // Finishing here removes this screen, so leaving goes forward to registration
                // rather than popping back to whatever started it.
                finish();
            }
        });

        ((TextView)btnHelp).setText(getText(R.string.quick_tips));
        // This button is relabelled as quick tips just above, so it opens the tips screen instead
        // of a help page.
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextScreen = new Intent(getApplicationContext(), SetupTipsActivity.class);
                startActivity(nextScreen);
                finish();
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent nextScreen = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(nextScreen);
                finish();
            }
        });

        btnSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.vendor.example/support";
                // ACTION_VIEW with a web URI lets the system choose an app to show the page; this
                // activity is not finished, so the user returns here afterwards.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour so the system back key does the same as the
        // on-screen Back button.
        Intent nextScreen = new Intent(getApplicationContext(), MaaSRegistrationActivity.class);
        startActivity(nextScreen);
        finish();
    }
}
