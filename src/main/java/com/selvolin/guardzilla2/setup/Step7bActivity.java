/*
 * Portrait, title-less step in which OK opens Step7cActivity, Help opens HelpActivity and the back
 * key returns to Step7aActivity, with each choice finishing this screen.
 */
package com.selvolin.guardzilla2.setup;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;

public class Step7bActivity extends BaseActivity {
    private TextView btnOK;
    private TextView btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature is requested before setContentView, as Android requires.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.step7b_layout);

        btnOK = (TextView) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), Step7cActivity.class);
                startActivity(i);
                finish();
            }
        });
        btnHelp = (TextView) findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras give HelpActivity this screen's package and class, and finish()
                // removes this screen from the back stack.
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed(){
        // Back starts Step7aActivity anew instead of popping the stack, because each step finishes
        // itself when it leaves.
        Intent i = new Intent(getApplicationContext(), Step7aActivity.class);
        startActivity(i);
        finish();
    }
}
