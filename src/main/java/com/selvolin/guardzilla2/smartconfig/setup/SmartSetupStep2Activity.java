/*
 * Collects the sign-up email, password and phone number for the smart setup flow, and stores them
 * in the application's signupPrefs so they survive moving between screens. onCreate fills the
 * fields from earlier saved values and wires four controls: help, show-password, next and back.
 * Help and next each save the trimmed fields before leaving this screen, but only next validates
 * them first. Back, whether from the button or the system key, picks the previous screen from the
 * stored setup_path value.
 */
package com.selvolin.guardzilla2.smartconfig.setup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.utilities.RestHandler;

public class SmartSetupStep2Activity extends BaseActivity {

    private View btnNext;

    private View btnBack;

    private EditText txtEmail;

    private EditText txtPassword;

    private EditText txtConfirm;

    private EditText txtPhone;

    private Switch btnShowPassword;

    private View btnHelp;

    ProgressDialog loading;

    private String setup_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_smart_setup_step2, "Create an Account", false, "help");

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);

        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtConfirm = (EditText) findViewById(R.id.txtConfirm);

        txtPhone = (EditText) findViewById(R.id.txtPhone);

        // Saved values are stored as the Base64 of encryptPostData output and read back through
        // decryptPostData, so they match what the help and next handlers write. A missing key
        // falls back to an empty string before decoding.
        String email = RestHandler.decryptPostData(application.signupPrefs.getString("email", ""));
        String pass = RestHandler.decryptPostData(application.signupPrefs.getString("pass", ""));
        String phone = RestHandler.decryptPostData(application.signupPrefs.getString("phone", ""));

        txtEmail.setText(email);
        txtPassword.setText(pass);
        // The confirm field gets the saved password too, because only one password is stored; a
        // returning user starts with matching fields.
        txtConfirm.setText(pass);
        txtPhone.setText(phone);

        btnHelp = findViewById(R.id.btnHelp);

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                String email = txtEmail.getText().toString().trim();
                String pass = txtPassword.getText().toString().trim();
                String phone = txtPhone.getText().toString().trim();

                // Saves the fields without validation so the entries are restored when the user
                // comes back from the help screen, since this activity finishes below.
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                edit.putString("email", Base64.encodeToString(RestHandler.encryptPostData(email),Base64.DEFAULT));
                edit.putString("pass", Base64.encodeToString(RestHandler.encryptPostData(pass),Base64.DEFAULT));
                edit.putString("phone", Base64.encodeToString(RestHandler.encryptPostData(phone),Base64.DEFAULT));
                // commit writes synchronously, so the values are on disk before the next activity
                // starts and reads them.
                edit.commit();

                Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
                // The package and class extras are given to HelpActivity alongside the launch.
                intent.putExtra("package", packageName);
                intent.putExtra("class", className);
                startActivity(intent);
                finish();
            }
        });

        // Both fields start as plain visible text, matching the switch's checked state after the
        // toggle below.
        txtPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        txtConfirm.setInputType(InputType.TYPE_CLASS_TEXT);

        btnShowPassword = (Switch) findViewById(R.id.btnShowPassword);
        // The toggle runs before the listener is attached, so it flips only the switch and does
        // not call onCheckedChanged.
        btnShowPassword.toggle();
        btnShowPassword
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Checked shows the password as plain text. Unchecked adds the password
                        // variation so both fields are masked together.
                        if (isChecked) {
                            txtPassword
                                    .setInputType(InputType.TYPE_CLASS_TEXT);
                            txtConfirm
                                    .setInputType(InputType.TYPE_CLASS_TEXT);
                        } else {
                            txtPassword
                                    .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            txtConfirm
                                    .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        }

                    }
                });


        setup_path = application.signupPrefs.getString("setup_path", "");
        txtPassword.setHint("password");
        txtConfirm.setVisibility(View.VISIBLE);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                String email = txtEmail.getText().toString().trim();
                String pass = txtPassword.getText().toString().trim();
                String confirm = txtConfirm.getText().toString().trim();
                String phone = txtPhone.getText().toString().trim();


                if (email.length() == 0) {
                    Toast.makeText(application.context, "Email is required!", Toast.LENGTH_SHORT).show();
                } else if (pass.length() == 0 || confirm.length() == 0) {
                    Toast.makeText(application.context, "Password is required!", Toast.LENGTH_SHORT).show();
                } else if (!pass.equals(confirm)) {
                    Toast.makeText(application.context, "Password does not match!", Toast.LENGTH_SHORT).show();
                } else if(!PhoneNumberUtils.isGlobalPhoneNumber(phone)){
                    Toast.makeText(application.context, "Valid 10 digit mobile number required!", Toast.LENGTH_SHORT).show();
                } else {

                    // Uses the same Base64 and encryptPostData encoding as the help handler, so
                    // onCreate can read the values back either way.
                    SharedPreferences.Editor edit = application.signupPrefs.edit();
                    edit.putString("email", Base64.encodeToString(RestHandler.encryptPostData(email),Base64.DEFAULT));
                    edit.putString("pass", Base64.encodeToString(RestHandler.encryptPostData(pass),Base64.DEFAULT));
                    edit.putString("phone", Base64.encodeToString(RestHandler.encryptPostData(phone),Base64.DEFAULT));
                    edit.commit();

                    Guardzilla.appendLog("The user entered their account information");

                    // This screen is finished after starting step 3, so it is not left under step
                    // 3 in the back stack.
                    Intent intent = new Intent(getApplicationContext(), SmartSetupStep3Activity.class);
                    startActivity(intent);
                    finish();
                }

            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                goBack();
            }
        });

    }

    /**
     * Reads setup_path fresh from the preferences. Only the exact value "first" leads to
     * SmartSetupStep1ConfirmActivity. Every other value, including the empty default, leads to
     * SmartSetupTermsActivity.
     */
    private void goBack() {

        Intent intent;

        String setup = application.signupPrefs.getString("setup_path", "");

        if (setup.equals("first")) {
            intent = new Intent(getApplicationContext(), SmartSetupStep1ConfirmActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), SmartSetupTermsActivity.class);
        }

        startActivity(intent);
        finish();
    }

    /**
     * Sends the system back key through goBack, so it goes to the same screen as the on-screen
     * back button.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }
}
