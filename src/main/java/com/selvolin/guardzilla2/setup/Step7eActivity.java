/*
 * Ends this branch of setup. Close and the back key both set signup_complete and connection_retry
 * to false in the signup preferences and restart at Step1Activity. Help opens HelpActivity with
 * this screen's packageName and className.
 */
package com.selvolin.guardzilla2.setup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;

public class Step7eActivity extends BaseActivity {
    private TextView btnClose;
    private TextView btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.step7e_layout);

        btnClose = (TextView) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeStep();
            }
        });
        btnHelp = (TextView) findViewById(R.id.btnHelp);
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
    }

    private void completeStep() {
        // commit writes both flags synchronously, so they are stored before Step1Activity starts.
        SharedPreferences.Editor edit = application.signupPrefs.edit();
        edit.putBoolean("signup_complete", false);
        edit.putBoolean("connection_retry", false);
        edit.commit();

        Intent i = new Intent(getApplicationContext(), Step1Activity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed(){
        // Back behaves the same as Close.
        completeStep();
    }
}
