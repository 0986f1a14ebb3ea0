/*
 * Second sign-up step, which takes an optional phone number. The number is encrypted,
 * Base64-encoded and stored as tmp_phone in signupPrefs, and then RegisterStep3Activity opens.
 * When the screen opens, any stored tmp_phone is restored into the field. Back returns to
 * RegisterStep1Activity.
 */
package com.selvolin.guardzilla2.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.utilities.RestHandler;

public class RegisterStep2Activity extends BaseActivity {

    View btnBack;
    View btnNext;
    View btnHelp;
    EditText txtPhoneNumber;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_account_register_step2, "Phone Number", true, "help");

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        txtPhoneNumber = (EditText) findViewById(R.id.txtPhoneNumber);
        // The stored string is checked for emptiness before decrypting, so a first visit shows an
        // empty field.
        if (  application.signupPrefs.getString("tmp_phone", "").length() != 0 ) {
            String phone = RestHandler.decryptPostData(application.signupPrefs.getString("tmp_phone", ""));
            txtPhoneNumber.setText(phone);
        }

        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), RegisterStep1Activity.class);
                startActivity(i);
                finish();
            }
        });


        btnNext.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                String phone = txtPhoneNumber.getText().toString().trim();
                // An empty number is accepted. Only a non-empty value that fails
                // PhoneNumberUtils.isGlobalPhoneNumber is rejected, so "+15551234" passes and
                // "12ab" fails.
                if (!PhoneNumberUtils.isGlobalPhoneNumber(phone) && (phone.length() != 0)){
                    Toast.makeText(application.context, "Please enter a valid phone number!", Toast.LENGTH_SHORT).show();
                }
                else {
                    SharedPreferences.Editor edit = application.signupPrefs.edit();
                    // The value is stored even when empty, replacing any earlier tmp_phone.
                    // commit() finishes before the next step starts.
                    edit.putString("tmp_phone", Base64.encodeToString(RestHandler.encryptPostData(phone),Base64.DEFAULT));
                    edit.commit();

                    Intent i = new Intent(getApplicationContext(), RegisterStep3Activity.class);
                    startActivity(i);
                    finish();
                }
            }
        });

        // The template's help button is hidden, and INVISIBLE keeps its space in the layout.
        btnHelp.setVisibility(View.INVISIBLE);
    }

}
