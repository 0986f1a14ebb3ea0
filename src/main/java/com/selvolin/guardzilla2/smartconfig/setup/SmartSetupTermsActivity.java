/*
 * Shows the setup terms-of-service screen, picking the indoor or outdoor layout from the stored
 * camera_type preference (default "indoor"). Agreeing sends the user to the next setup screen
 * based on camera_type and the stored setup_path, sometimes writing setup_path first. The back
 * arrow and the system back key both return to SmartSetupChooseActivity, help opens HelpActivity,
 * and tapping the terms label opens a web page. Every navigation except the terms link also
 * finishes this activity, so it is not left on the back stack.
 */
package com.selvolin.guardzilla2.smartconfig.setup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.setup.Step2Activity;
import com.selvolin.guardzilla2.utilities.LanDevice;

import java.util.List;

public class SmartSetupTermsActivity extends BaseActivity {
    private SmartSetupTermsActivity activity = this;

    private List<LanDevice> devices = null;
    private int searchRetry = 0;

    boolean cameraFound;

    private ImageView btnNext, btnBack;
    private Button btnAgree;
    private TextView lblTerms;
    private TextView btnHelp;

    private ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the exact, case-sensitive value "indoor" selects the indoor layout; anything else,
        // such as "Indoor" or "outdoor", gets the outdoor one.
        String cameraType = application.signupPrefs.getString("camera_type", "indoor");
        int resourceId;

        if (cameraType.equals("indoor")) {
            resourceId = R.layout.v2_setup_terms;
        } else {
            resourceId = R.layout.v2_setup_terms_outdoor;
        }

        setupTemplateLayout(resourceId, "Terms of Service", true, "help");

        btnNext = (ImageView) findViewById(R.id.btnNext);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnAgree = (Button) findViewById(R.id.btnAgree);
        lblTerms = (TextView) findViewById(R.id.lblTerms);
        btnHelp = (TextView) findViewById(R.id.btnHelp);

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
                intent.putExtra("package", packageName);
                intent.putExtra("class", className);
                startActivity(intent);
                // Finishing here means leaving the help screen does not return to this instance.
                finish();
            }
        });


        // These placeholder views stop the calls below from throwing NullPointerException when a
        // layout has no btnNext or btnBack; they are never attached to the screen, so they can
        // never be clicked.
        if (btnNext == null) btnNext = new ImageView(this);
        if (btnBack == null) btnBack = new ImageView(this);

        // The next arrow is hidden, so the only way forward is btnAgree.
        btnNext.setVisibility(View.INVISIBLE);

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),
                        SmartSetupChooseActivity.class);
                startActivity(intent);
                finish();
            }
        });

        btnAgree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent;

                // This is read again at click time rather than reused from onCreate, so the route
                // follows the preference as it stands when the user agrees.
                String cameraType = application.signupPrefs.getString("camera_type", "indoor");

                if (cameraType.equals("indoor")) {
                    // For indoor cameras every branch opens Step2Activity; the branches differ
                    // only in what they write. A stored "first" is kept, otherwise "first" is
                    // saved when the application's Wi-Fi check returns true and "add" when it
                    // returns false.
                    if (application.signupPrefs.getString("setup_path", "").equals("first")) {
                        intent = new Intent(getApplicationContext(), Step2Activity.class);
                    } else {
                        if (application.isOnGuardzillaWifi()) {
                            SharedPreferences.Editor edit = application.signupPrefs.edit();
                            edit.putString("setup_path", "first");
                            // commit() writes synchronously, so Step2Activity sees the new
                            // setup_path as soon as it starts.
                            edit.commit();

                            intent = new Intent(getApplicationContext(), Step2Activity.class);
                        } else {
                            SharedPreferences.Editor edit = application.signupPrefs.edit();
                            edit.putString("setup_path", "add");
                            edit.commit();


                            intent = new Intent(getApplicationContext(), Step2Activity.class);
                        }
                    }
                }

                else {
                    // For outdoor cameras with setup_path "first", a true Wi-Fi check leads to
                    // NotConnectedActivity and a false one to SmartSetupTipsActivity. Any other
                    // setup_path, including an unset one, goes to SmartSetupStep2Activity, and
                    // nothing is written to the preferences on this path.
                    if (application.signupPrefs.getString("setup_path", "").equals("first")) {
                        if (application.isOnGuardzillaWifi()) {
                            intent = new Intent(getApplicationContext(), NotConnectedActivity.class);
                        } else {
                            intent = new Intent(getApplicationContext(), SmartSetupTipsActivity.class);
                        }
                    } else {
                        intent = new Intent(getApplicationContext(), SmartSetupStep2Activity.class);
                    }
                }

                startActivity(intent);
                finish();
            }
        });

        lblTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity stays open behind whatever app handles the VIEW intent, so the
                // user comes back to this screen.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/legal/"));
                startActivity(browserIntent);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour, which would just pop the stack, so that back starts
        // the choose screen afresh, as btnBack does.
        Intent intent = new Intent(getApplicationContext(), SmartSetupChooseActivity.class);
        startActivity(intent);
        finish();
    }
}
