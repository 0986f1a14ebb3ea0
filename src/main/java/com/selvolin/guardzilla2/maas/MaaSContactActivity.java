/*
 * Edit form for one entry in the site's contact list, which is kept in application.SiteInfo under
 * "contacts". The "index" extra picks the mode: an index of 0 or more loads that contact into the
 * fields, a negative index starts a new empty map, and a missing extra sends the user straight
 * back to the contacts list. Save checks that four fields are filled and copies them into
 * mContact. It then sends the contact to RestHandler.addMaaSContact on a worker thread. On success
 * it stores the returned ContactID and PhoneID, inserts or replaces the entry in the list and
 * returns to the list screen; on failure it shows an error dialog. The progress field is shared
 * between the UI thread and the worker's posted callbacks.
 */
package com.selvolin.guardzilla2.maas;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.utilities.GZHashMap;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.selvolin.guardzilla2.utilities.SegmentedRadioButtonGroup;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MaaSContactActivity extends BaseActivity {

    View btnBack;
    View btnNext;
    View btnHelp;
    View btnSaveContact;

    EditText txtFirstName;
    EditText txtLastName;
    EditText txtPhone;
    EditText txtPin;
    SegmentedRadioButtonGroup rgoPhoneType;

    /**
     * Kept so the anonymous listeners and runnables below can reach the activity as a Context and
     * call runOnUiThread on it.
     */
    MaaSContactActivity activity = this;

    ProgressDialog progress;

    /**
     * -1 means a new contact that will be appended; 0 or more is the list position to overwrite.
     * It is taken from the "index" extra.
     */
    int contactIndex = -1;

    /**
     * When editing, this holds the same object reference as the list element at contactIndex, not
     * a separate copy.
     */
    GZHashMap<String, Object> mContact;
    /**
     * Read from SiteInfo whenever the "index" extra is present, even for a new contact, because
     * saving appends to it.
     */
    List<GZHashMap<String, Object>> mContactList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_maas_contact, "Contact Information", false, "help");

        // Must be set before the index handling at the end of onCreate, which reads SiteInfo
        // through it.
        application = (Guardzilla)getApplication();

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);

        txtFirstName = (EditText)findViewById(R.id.txtFirstName);
        txtLastName = (EditText)findViewById(R.id.txtLastName);
        txtPhone = (EditText)findViewById(R.id.txtPhoneNumber);
        txtPin = (EditText)findViewById(R.id.txtPasscode);
        rgoPhoneType = (SegmentedRadioButtonGroup)findViewById(R.id.rgoPhoneType);
        btnSaveContact = findViewById(R.id.btnSave);
        //Disable the next button
        btnNext.setVisibility(View.INVISIBLE);

        //Setup the help button
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextScreen = new Intent(getApplicationContext(), HelpActivity.class);
                nextScreen.putExtra("package", packageName);
                nextScreen.putExtra("class", className);
                startActivity(nextScreen);
                finish();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent nextScreen = new Intent(activity.getApplicationContext(), MaaSContactsActivity.class);
                startActivity(nextScreen);
                finish();
            }
        });


        btnSaveContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields turn yellow and filled ones turn back to white, so marks from an
                // earlier failed attempt clear on retry.
                txtFirstName.setBackgroundResource( (txtFirstName.getText().length() == 0) ? R.color.yellow : R.color.white);
                txtLastName.setBackgroundResource( (txtLastName.getText().length() == 0) ? R.color.yellow : R.color.white);
                txtPhone.setBackgroundResource( (txtPhone.getText().length() == 0) ? R.color.yellow : R.color.white);
                txtPin.setBackgroundResource( (txtPin.getText().length() == 0) ? R.color.yellow : R.color.white);

                // Only the four text fields are required. If no phone type button is checked, the
                // switch below puts nothing, so "type" keeps its earlier value or stays absent for
                // a new contact.
                if( txtFirstName.getText().length() != 0 &&
                    txtLastName.getText().length() != 0 &&
                    txtPhone.getText().length() != 0 &&
                    txtPin.getText().length() != 0){

                    //update contact

                    mContact.put("first",txtFirstName.getText().toString());
                    mContact.put("last",txtLastName.getText().toString());
                    mContact.put("phone",txtPhone.getText().toString());
                    mContact.put("pin", txtPin.getText().toString());
                    switch (rgoPhoneType.getCheckedRadioButtonId()) {
                        case R.id.btnPhoneType1:
                            mContact.put("type", "C");
                            break;
                        case R.id.btnPhoneType2:
                            mContact.put("type", "H");
                            break;
                        case R.id.btnPhoneType3:
                            mContact.put("type", "W");
                            break;
                    }

                    // Dismisses any dialog left over from an earlier save before a new one is
                    // created, so only one is ever shown.
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }

                    progress = new ProgressDialog(activity);
                    progress.setTitle(getText(R.string.please_wait));
                    progress.setMessage("Saving the contact information...");
                    // Not cancelable, so the user cannot act on the form while the worker thread
                    // is still running.
                    progress.setCancelable(false);
                    progress.setIndeterminate(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.show();

                    // The network call runs off the main thread, because Android does not allow
                    // network access on the UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            JSONObject jsonObj = null;
                            boolean contactSaved = false;
                            try {
                                // If UserID is not stored, 0 is sent; if the site has no
                                // userlocationid, "-1" is sent.
                                jsonObj = RestHandler.addMaaSContact(application.signupPrefs.getInt("UserID", 0),
                                        (String) application.SiteInfo.get("userlocationid", "-1"),
                                        mContact);
                                // Only a response with "Success" set to true counts as saved. A
                                // null response, a missing key or false all lead to the error
                                // dialog, and so does any exception, which is logged.
                                if (jsonObj != null && jsonObj.has("Success") && jsonObj.getBoolean("Success")) {
                                    // If ContactID or PhoneID is missing, getString throws, the
                                    // catch logs it, and contactSaved stays false.
                                    mContact.put("userlocationcontactid", jsonObj.getString("ContactID"));
                                    mContact.put("phoneid", jsonObj.getString("PhoneID"));
                                    // For example, index -1 appends the contact to the end of the
                                    // list, while index 2 replaces the third entry.
                                    if(contactIndex < 0) {
                                        mContactList.add(mContact);
                                    }else{
                                        mContactList.set(contactIndex, mContact);
                                    }
                                    // Writes the list back under "contacts" so the contacts screen
                                    // sees the change.
                                    application.SiteInfo.put("contacts", mContactList);
                                    contactSaved = true;
                                }
                            } catch (Exception e) {
                                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                            }

                            if (contactSaved) {
                                // Dismissing the dialog and starting an activity must happen on
                                // the main thread, so both outcomes are posted with runOnUiThread.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (progress != null) {
                                            progress.dismiss();
                                            progress = null;
                                        }
                                        Intent nextScreen = new Intent(activity.getApplicationContext(), MaaSContactsActivity.class);
                                        startActivity(nextScreen);
                                        finish();
                                    }
                                });
                            }
                            else {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (progress != null) {
                                            progress.dismiss();
                                            progress = null;
                                        }
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                                                .setCancelable(false)
                                                .setTitle("Error")
                                                .setMessage("The contact information could not be saved!")
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                });
                                        dialog.show();
                                    }
                                });
                            }
                        }
                    }).start();


                }else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                            .setCancelable(false)
                            .setTitle("Incomplete Information")
                            .setMessage("Please enter all required fields.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    dialogInterface.dismiss();
                                }
                            });
                    dialog.show();
                }
            }
        });

        // With no extras, or extras without "index", the else branch returns to the list. If
        // SiteInfo has no "contacts" entry, mContactList is null, and saving a new contact throws
        // inside the try, which leads to the error dialog.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("index")){
            contactIndex = getIntent().getExtras().getInt("index", -1);
            mContactList = (List<GZHashMap<String, Object>>)application.SiteInfo.get("contacts");
            if(contactIndex >= 0){
                // Text fields fall back to "" when a key is absent, so a partial contact still
                // loads.
                mContact = mContactList.get(contactIndex);
                txtFirstName.setText((String)mContact.get("first", ""));
                txtLastName.setText((String)mContact.get("last", ""));
                txtPhone.setText((String)mContact.get("phone", ""));
                txtPin.setText((String)mContact.get("pin",""));

                // A missing type defaults to "C" and checks the first button. A value other than
                // C, H or W leaves the group as it is.
                if (mContact.get("type", "C").equals("C")) {
                    rgoPhoneType.check(R.id.btnPhoneType1);
                }
                else if (mContact.get("type", "C").equals("H")) {
                    rgoPhoneType.check(R.id.btnPhoneType2);
                }
                else if (mContact.get("type", "C").equals("W")) {
                    rgoPhoneType.check(R.id.btnPhoneType3);
                }
            }else{
                mContact = new GZHashMap<String, Object>();
            }
        }else{
            //leave
            Intent nextScreen = new Intent(activity.getApplicationContext(), MaaSContactsActivity.class);
            startActivity(nextScreen);
            finish();
        }
    }

    /** Back button handlers override this function to plug in their own functionality. */
    @Override
    public void onBackPressed() {
        // The system back key leaves without saving and goes to the contacts list, the same as the
        // on-screen Back button.
        Intent nextScreen = new Intent(activity.getApplicationContext(), MaaSContactsActivity.class);
        startActivity(nextScreen);
        finish();
    }
}
