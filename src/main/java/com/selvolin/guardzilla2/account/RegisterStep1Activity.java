/*
 * First step of a multi-screen sign-up. It asks for an email, validates it, stores it encrypted
 * and Base64-encoded under tmp_email in signupPrefs, and moves on to RegisterStep2Activity. When
 * the screen opens, any stored tmp_email is decrypted back into the field, so the entry survives
 * moving back and forth between steps.
 */
package com.selvolin.guardzilla2.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.utilities.RestHandler;

public class RegisterStep1Activity extends BaseActivity {

    View btnBack;
    View btnNext;
    View btnHelp;
    EditText txtEmail;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_account_register_step1, "Email Address", true, "help");

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        // The stored string is checked for emptiness before decrypting, so on a first visit the
        // field stays blank.
        if (  application.signupPrefs.getString("tmp_email", "").length() != 0 ) {
            String email = RestHandler.decryptPostData(application.signupPrefs.getString("tmp_email", ""));
            txtEmail.setText(email);
        }

        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Back leaves the sign-up steps for WelcomeActivity and finishes this screen.
                Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
                startActivity(i);
                finish();
            }
        });


        btnNext.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                String email = txtEmail.getText().toString().trim();
                // The empty check comes first so it gets its own message. isValidEmail also
                // rejects empty input.
                if (email.length() == 0) {
                	Toast.makeText(application.context, "Email is required!", Toast.LENGTH_SHORT).show();
                }
                else if (!isValidEmail(email))
                {
                    Toast.makeText(application.context, "Please enter a valid email address!", Toast.LENGTH_SHORT).show();
                }
                else {
                    // commit() writes tmp_email synchronously, before RegisterStep2Activity starts
                    // and finishes this screen.
                    SharedPreferences.Editor edit = application.signupPrefs.edit();
                    edit.putString("tmp_email", Base64.encodeToString(RestHandler.encryptPostData(email),Base64.DEFAULT));
                    edit.commit();

                    Intent i = new Intent(getApplicationContext(), RegisterStep2Activity.class);
                    startActivity(i);
                    finish();
                }
            }
        });

        // The template's help button is hidden. INVISIBLE keeps its space in the layout.
        btnHelp.setVisibility(View.INVISIBLE);
    }


    public boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }


    @Override
    public void onBackPressed() {
        // System back behaves the same as the on-screen Back button.
        btnBack.performClick();
    }
}
