/*
 * Collects a monitored site's name, its first contact's name and its postal address as one step of
 * a setup flow, with the shared application.SiteInfo map holding the state between screens. On
 * create, a spinner is shown while a background thread fetches the user's site list, copies the
 * first site (with its devices and contacts) into SiteInfo, then fills the form on the UI thread.
 * Next checks the required fields and writes the form into SiteInfo. A worker thread then adds the
 * site when userlocationid is "-1" or updates it otherwise, and adds or updates the first contact
 * only once a site id exists. It always opens MaaSContactsActivity afterwards. Back, from the
 * button or the system, goes to a screen chosen from the "MaaSEntry" preference.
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
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.maas.introduction.SetupIntroActivity;
import com.selvolin.guardzilla2.newsettings.ProMonitoringActivity;
import com.selvolin.guardzilla2.utilities.GZHashMap;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaaSLocationActivity extends BaseActivity {

    /**
     * Compared in goBack with the second "|" segment of MaaSEntry to tell whether this step was
     * opened straight from settings.
     */
    private String mStepName = "location";

    EditText txtName;
    EditText txtFirstName;
    EditText txtLastName;
    EditText txtAddr1;
    EditText txtAddr2;
    EditText txtCity;
    EditText txtState;
    EditText txtZip;

    View btnBack;
    View btnNext;
    View btnHelp;

    /**
     * One dialog slot shared by the load and save paths; each path dismisses and clears any dialog
     * still held before creating its own, and the UI-thread callbacks dismiss it only when it is
     * non-null.
     */
    ProgressDialog progress;

    /**
     * Explicit reference to this screen for the anonymous classes, used as the dialog context and
     * to post results back with runOnUiThread from worker threads.
     */
    MaaSLocationActivity activity = this;

    Thread mUpdateThread;
    boolean mUpdateRunning = false;
    Runnable mUpdate = new Runnable() {
        @Override
        public void run() {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_maas_location, "Home Address", false, "help");

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);

        txtName = (EditText)findViewById(R.id.txtSiteName);
        txtFirstName = (EditText)findViewById(R.id.txtFirstName);
        txtLastName = (EditText)findViewById(R.id.txtLastName);
        txtAddr1 = (EditText)findViewById(R.id.txtSiteAddr1);
        txtAddr2 = (EditText)findViewById(R.id.txtSiteAddr2);
        txtCity = (EditText)findViewById(R.id.txtSiteCity);
        txtState = (EditText)findViewById(R.id.txtSiteState);
        txtZip = (EditText)findViewById(R.id.txtSiteZip);

        // Help passes the packageName and className values to HelpActivity, then finishes this
        // screen, so leaving help does not return to this form.
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                txtName.setBackgroundResource((txtName.getText().length() == 0) ? R.color.yellow : R.color.white);
                txtFirstName.setBackgroundResource((txtFirstName.getText().length() == 0) ? R.color.yellow : R.color.white);
                txtLastName.setBackgroundResource((txtLastName.getText().length() == 0) ? R.color.yellow : R.color.white);
                txtAddr1.setBackgroundResource((txtAddr1.getText().length() == 0) ? R.color.yellow : R.color.white);
                txtCity.setBackgroundResource((txtCity.getText().length() == 0) ? R.color.yellow : R.color.white);
                txtState.setBackgroundResource((txtState.getText().length() == 0) ? R.color.yellow : R.color.white);
                txtZip.setBackgroundResource((txtZip.getText().length() == 0) ? R.color.yellow : R.color.white);

                if ((txtName.getText().length() == 0) ||
                        (txtFirstName.getText().length() == 0) ||
                        (txtLastName.getText().length() == 0) ||
                        (txtAddr1.getText().length() == 0) ||
                        (txtCity.getText().length() == 0) ||
                        (txtZip.getText().length() == 0)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                            .setCancelable(false)
                            .setTitle("Incomplete Information")
                            .setMessage("Please enter all required fields.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    dialog.show();
                }
                else {
                    // Any dialog still showing is dismissed before the reference is replaced, so
                    // none is left on screen without a handle to close it.
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                    progress = new ProgressDialog(activity);
                    progress.setTitle(getText(R.string.please_wait));
                    progress.setMessage("Saving the location information...");
                    progress.setCancelable(false);
                    progress.setIndeterminate(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.show();

                    // The form goes into SiteInfo before the network calls because the site
                    // requests receive the whole map; phone and code are reset to empty strings
                    // here, replacing any values the loader copied from the server.
                    application.SiteInfo.put("name", txtName.getText().toString());
                    application.SiteInfo.put("phone", "");
                    application.SiteInfo.put("code", "");
                    application.SiteInfo.put("addr1", txtAddr1.getText().toString());
                    application.SiteInfo.put("addr2", txtAddr2.getText().toString());
                    application.SiteInfo.put("city", txtCity.getText().toString());
                    application.SiteInfo.put("state", txtState.getText().toString());
                    application.SiteInfo.put("zip", txtZip.getText().toString());

                    // Network work runs off the UI thread in two separate try blocks, so an
                    // exception while saving the site is logged and the contact step still runs.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // 1: Add or update the site on the server

                            try {

                                // "-1" marks a site with no server id: the loader sets it when the
                                // list is empty or the fetch throws, and it is the default when
                                // the key is absent. A new site's id is stored only when the reply
                                // has Success true; otherwise it stays "-1" and step 2 is skipped.
                                if (application.SiteInfo.get("userlocationid", "-1").equals("-1")) {

                                    JSONObject result = RestHandler.addMaaSSite(application.signupPrefs.getInt("UserID", 0), application.SiteInfo);
                                    if (result.has("Success")) {
                                        if (result.getBoolean("Success")) {
                                            application.SiteInfo.put("userlocationid", result.getString("UserLocationID"));
                                        }
                                    }
                                }
                                else {
                                    // For an existing site the reply from updateMaaSSite is not
                                    // checked.
                                    RestHandler.updateMaaSSite(application.signupPrefs.getInt("UserID", 0), application.SiteInfo);
                                }
                            }
                            catch (Exception e) {
                                // Errors are only logged as a stack trace; the flow goes on to the
                                // contact step and then to navigation.
                                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                            }

                            // 2: Add or update the contact on the server

                            try {

                                // A contact can only be attached to a site that has a server id.
                                if (!application.SiteInfo.get("userlocationid", "-1").equals("-1")) {

                                    boolean updateContact = false;

                                    // Holds the contacts from the loader or an earlier save, or an
                                    // empty list when the key is absent.
                                    List<GZHashMap<String, Object>> contacts = (ArrayList<GZHashMap<String, Object>>)application.SiteInfo.get("contacts", new ArrayList<GZHashMap<String,Object>>());
                                    GZHashMap<String, Object> contact;
                                    // Only the first contact is edited, and it is sent only if a
                                    // name changed. Example: loaded "Ann"/"Lee" with "Ann"/"Lee"
                                    // typed gives no request; typing "Anna" sets the flag.
                                    if (contacts.size() != 0) {
                                        // Edit this contact
                                        contact = contacts.get(0);
                                        if (!txtFirstName.getText().toString().equals(contact.get("first", "")) ||
                                                !txtLastName.getText().toString().equals(contact.get("last", ""))) {
                                            updateContact = true;
                                        }
                                        contact.put("first", txtFirstName.getText().toString());
                                        contact.put("last", txtLastName.getText().toString());
                                    }
                                    else {
                                        // Add a new contact
                                        updateContact = true;
                                        // A new contact carries "-1" ids, the phone decrypted from
                                        // the signup preferences and type "C", the same defaults
                                        // the loader uses when a contact has no phone.
                                        contact = new GZHashMap<>();
                                        contact.put("userlocationcontactid", "-1");
                                        contact.put("phoneid", "-1");
                                        contact.put("first", txtFirstName.getText().toString());
                                        contact.put("last", txtLastName.getText().toString());
                                        contact.put("phone", RestHandler.decryptPostData(application.signupPrefs.getString("phone", "")));
                                        contact.put("type", "C");
                                    }
                                    if (updateContact) {
                                        // addMaaSContact is called for both new and edited
                                        // contacts; the map carries its current ids, which are
                                        // "-1" for a new one.
                                        JSONObject result = RestHandler.addMaaSContact(application.signupPrefs.getInt("UserID", 0), (String)application.SiteInfo.get("userlocationid", "-1"), contact);
                                        if (result.has("Success")) {
                                            if (result.getBoolean("Success")) {
                                                // On success the server's contact and phone ids are
                                                // written back, the contact is put at index 0 (for
                                                // an edited contact it is the same object already
                                                // there), and the list is stored in SiteInfo so the
                                                // next screen sees the ids.
                                                contact.put("userlocationcontactid", result.getString("ContactID"));
                                                contact.put("phoneid", result.getString("PhoneID"));
                                                if (contacts.size() == 0) {
                                                    contacts.add(contact);
                                                }
                                                else {
                                                    contacts.set(0, contact);
                                                }
                                                application.SiteInfo.put("contacts", contacts);
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {
                                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                            }

                            // The spinner must be dismissed on the UI thread; navigation to the
                            // contacts screen happens whether or not either request succeeded.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (progress != null) {
                                        progress.dismiss();
                                        progress = null;
                                    }

                                    Intent i = new Intent(activity.getApplicationContext(), MaaSContactsActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            });

                        }
                    }).start();
                }
            }
        });

        // The loading spinner is not cancelable, so the form cannot be used until the fetch
        // callback dismisses it.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        progress = new ProgressDialog(activity);
        progress.setTitle(getText(R.string.please_wait));
        progress.setMessage("Getting the location information...");
        progress.setCancelable(false);
        progress.setIndeterminate(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        // Try to get the site, then fill the form from it.
        Thread mGetSite = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The site list is requested by the UserID saved at signup, with 0 when no id
                    // is stored.
                    JSONArray result = RestHandler.getMaaSSiteList(application.signupPrefs.getInt("UserID", 0));
                    // A null result leaves SiteInfo as it was, so the form is then filled from
                    // whatever it already held.
                    if (result != null) {

                        if (result.length() != 0) {
                            // Only the first site is used. A missing key makes getString throw and
                            // jump to the catch, which resets userlocationid to "-1" while fields
                            // already copied stay in SiteInfo.
                            JSONObject siteInfo = result.getJSONObject(0);
                            application.SiteInfo.put("userlocationid", siteInfo.getString("UserLocationID"));
                            application.SiteInfo.put("active", siteInfo.getString("Active"));
                            application.SiteInfo.put("name", siteInfo.getString("LocationName"));
                            application.SiteInfo.put("phone", siteInfo.getString("LocationPhone"));
                            application.SiteInfo.put("code", siteInfo.getString("Codeword"));
                            application.SiteInfo.put("addr1", siteInfo.getString("Address1"));
                            application.SiteInfo.put("addr2", siteInfo.getString("Address2"));
                            application.SiteInfo.put("city", siteInfo.getString("City"));
                            application.SiteInfo.put("state", siteInfo.getString("State"));
                            application.SiteInfo.put("zip", siteInfo.getString("Zip"));
                            // Devices are kept as a plain list of their UID strings.
                            List<String> devicelist = new ArrayList<>();
                            JSONArray devices = siteInfo.getJSONArray("Devices");
                            if (devices != null) {
                                for (int i = 0; i < devices.length(); i++) {
                                    devicelist.add(devices.getJSONObject(i).getString("UID"));
                                }
                            }
                            application.SiteInfo.put("devices", devicelist);
                            List<GZHashMap<String, Object>> contactlist = new ArrayList<>();
                            JSONArray contacts = siteInfo.getJSONArray("Contacts");
                            if (contacts != null) {
                                for (int i = 0; i < contacts.length(); i++) {
                                    GZHashMap<String, Object> contact = new GZHashMap<>();
                                    contact.put("userlocationcontactid", contacts.getJSONObject(i).getString("UserLocationContactID"));
                                    contact.put("first", contacts.getJSONObject(i).getString("FirstName"));
                                    contact.put("last", contacts.getJSONObject(i).getString("LastName"));
                                    contact.put("pin", contacts.getJSONObject(i).getString("Pin"));
                                    // optJSONObject gives null when Phone is absent or not an
                                    // object; then phoneid "-1", an empty phone and type "C" are
                                    // stored, the same defaults the save path gives a new contact.
                                    JSONObject phone = contacts.getJSONObject(i).optJSONObject("Phone");
                                    if (phone != null) {
                                        contact.put("phoneid", phone.getString("PhoneID"));
                                        contact.put("phone", phone.getString("PhoneNumber"));
                                        contact.put("type", phone.getString("PhoneType"));
                                    }
                                    else {
                                        contact.put("phoneid", "-1");
                                        contact.put("phone", "");
                                        contact.put("type", "C");
                                    }
                                    contactlist.add(contact);
                                }
                            }
                            application.SiteInfo.put("contacts", contactlist);
                        }
                        else {
                            // An empty list means the user has no site yet; "-1" makes Next add a
                            // site instead of updating one.
                            application.SiteInfo.put("userlocationid", "-1");
                        }
                    }
                }
                catch (Exception e) {
                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                    // Any failure while reading the list is treated like having no site, so Next
                    // will try to add a new one.
                    application.SiteInfo.put("userlocationid", "-1");
                }

                // Runs after every fetch outcome, so the spinner is always dismissed and the form
                // shows what SiteInfo holds.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (progress != null) {
                            progress.dismiss();
                            progress = null;
                        }

                        // Only the first contact's names are shown; with no contacts the name
                        // fields keep their current text.
                        List<GZHashMap<String, Object>> contactlist = (ArrayList<GZHashMap<String, Object>>)application.SiteInfo.get("contacts", new ArrayList<GZHashMap<String, Object>>());
                        if (contactlist.size() != 0) {
                            GZHashMap<String, Object> contact = contactlist.get(0);
                            txtFirstName.setText((String)contact.get("first", ""));
                            txtLastName.setText((String)contact.get("last", ""));
                        }

                        // Missing keys show as empty strings; the casts expect String values in
                        // SiteInfo.
                        txtName.setText((String)application.SiteInfo.get("name", ""));
                        txtAddr1.setText((String)application.SiteInfo.get("addr1", ""));
                        txtAddr2.setText((String)application.SiteInfo.get("addr2", ""));
                        txtCity.setText((String)application.SiteInfo.get("city", ""));
                        txtState.setText((String)application.SiteInfo.get("state", ""));
                        txtZip.setText((String)application.SiteInfo.get("zip", ""));
                    }
                });
            }
        });
        mGetSite.start();

    }

    /**
     * The system back key follows the same routing as the on-screen Back button.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * MaaSEntry holds "|"-separated segments whose first names the entry point. Example:
     * "settings|location" splits to ["settings", "location"], the second matches mStepName, so
     * ProMonitoringActivity opens; "intro|..." opens SetupIntroActivity; "settings|contacts"
     * matches neither branch and falls back to MainActivity.
     */
    private void goBack() {
        List<String> entry = Arrays.asList(application.signupPrefs.getString("MaaSEntry", "").split("\\|"));

        boolean bDone = false;
        Intent i = null;

        if (entry.size() == 0) {
            i = new Intent(this.getApplicationContext(), MainActivity.class);
            bDone = true;
        }
        else if (entry.get(0).equals("settings") && entry.get(1).equals(mStepName)) {
            i = new Intent(this.getApplicationContext(), ProMonitoringActivity.class);
            bDone = true;
        }
        else if (entry.get(0).equals("intro")) {
            i = new Intent(this.getApplicationContext(), SetupIntroActivity.class);
            bDone = true;
        }

        // Any entry not matched above returns to the main screen.
        if (bDone == false) {
            i = new Intent(this.getApplicationContext(), MainActivity.class);
        }

        // This screen finishes so it is not left on the back stack under the screen just opened.
        startActivity(i);
        finish();
    }
}
