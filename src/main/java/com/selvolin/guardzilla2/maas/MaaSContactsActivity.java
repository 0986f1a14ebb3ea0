/*
 * Shows the emergency contacts saved for the monitoring site and lets the user add, edit or delete
 * them as one step of the monitoring signup flow. onCreate binds the shared application.SiteInfo
 * "contacts" list to a ContactAdapter. A background thread then refetches the first site from the
 * server, rewrites the SiteInfo fields, and refills mContactList on the UI thread. Editing and
 * adding hand off to MaaSContactActivity with an "index" extra. Deleting calls the server on a
 * worker thread, then removes the row locally and stores the list back into SiteInfo. goBack reads
 * the pipe-separated "MaaSEntry" preference to choose between returning to settings and returning
 * to the location step.
 */
package com.selvolin.guardzilla2.maas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.newsettings.ProMonitoringActivity;
import com.selvolin.guardzilla2.utilities.ContactAdapter;
import com.selvolin.guardzilla2.utilities.GZHashMap;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaaSContactsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Step name matched against the second "|"-separated field of "MaaSEntry" in goBack, to tell
     * whether this screen was opened straight from settings.
     */
    private String mStepName = "contacts";

    ContactAdapter mContactAdapter;
    /**
     * The adapter renders this same list object, so every update mutates it in place (clear,
     * addAll, remove) and then calls notifyDataSetChanged. It starts as whatever SiteInfo holds
     * under "contacts", or an empty list.
     */
    List<GZHashMap<String, Object>> mContactList;

    // UI elements
    //
    View btnNext;
    View btnBack;
    View btnHelp;
    View btnAddContact;
    ListView lvContacts;

    // services
    //
    Guardzilla application;

    // misc objects
    //
    MaaSContactsActivity activity = this;

    /**
     * One spinner shared by the refresh and delete flows. Each flow dismisses any spinner already
     * showing before it creates its own, and its UI-thread callback dismisses the spinner and sets
     * this field to null.
     */
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_maas_contacts, "Emergency Contacts", false, "maas");

        application = (Guardzilla) getApplication();

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        btnAddContact = findViewById(R.id.btnAddContact);

        lvContacts = (ListView)findViewById(R.id.lvSiteContacts);

        // keep things looking right on the screen
        //
        btnHelp.setVisibility(View.INVISIBLE);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // finish() after startActivity keeps this screen off the back stack; Back navigation is
        // rebuilt explicitly in goBack instead.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go to next screen
                Intent i = new Intent(activity.getApplicationContext(), MaaSDevicesActivity.class);
                startActivity(i);
                finish();
            }
        });

        // load the contact array list
        //
        mContactList = (List<GZHashMap<String, Object>>)application.SiteInfo.get("contacts", new ArrayList<GZHashMap<String, Object>>());

        // bind contact list view to adapter
        //
        mContactAdapter = new ContactAdapter(this, R.layout.contact_layout,  mContactList);
        lvContacts.setAdapter(mContactAdapter);
        lvContacts.setOnItemClickListener(this);

        // The size is checked only once, at creation. With three or more contacts the Add button
        // gets no listener and does nothing, and a later refresh or deletion does not attach one.
        if (mContactList.size() < 3) {
            btnAddContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(activity.getApplicationContext(), MaaSContactActivity.class);
                    // Index -1 marks a new contact, as opposed to the row position that the Edit
                    // menu item passes.
                    i.putExtra("index", -1);
                    startActivity(i);
                    finish();
                }
            });
        }

        // refresh the site information from the server
        //
        if (progress != null) { progress.dismiss(); progress = null; }
        // The spinner is not cancelable, so it blocks the screen until the refresh thread's UI
        // callback dismisses it.
        progress = new ProgressDialog(activity);
        progress.setTitle(getText(R.string.please_wait));
        progress.setMessage("Getting the location information...");
        progress.setCancelable(false);
        progress.setIndeterminate(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        // The network call runs off the UI thread. SiteInfo is written from this worker thread,
        // and the list view is touched only inside runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // UserID falls back to 0 when the preference is missing. Only the first site
                    // in the returned array is read; any others are ignored.
                    JSONArray result = RestHandler.getMaaSSiteList(application.signupPrefs.getInt("UserID", 0));
                    if (result != null) {
                        if (result.length() != 0) {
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
                                    // optJSONObject gives null when "Phone" is absent or is not an
                                    // object. The else branch then stores placeholders: phoneid
                                    // "-1", an empty number and type "C".
                                    JSONObject phone = contacts.getJSONObject(i).optJSONObject("Phone");
                                    if (phone != null) {
                                        contact.put("phoneid", phone.getString("PhoneID"));
                                        contact.put("phone", phone.getString("PhoneNumber"));
                                        contact.put("type", phone.getString("PhoneType"));
                                    } else {
                                        contact.put("phoneid", "-1");
                                        contact.put("phone", "");
                                        contact.put("type", "C");
                                    }
                                    contactlist.add(contact);
                                }
                            }
                            // This stores a new list object under "contacts", so after a
                            // successful refresh SiteInfo and mContactList are separate lists
                            // until a delete puts mContactList back.
                            application.SiteInfo.put("contacts", contactlist);
                        } else {
                            application.SiteInfo.put("userlocationid", "-1");
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including a JSONException from getString on a missing key, is
                    // logged and marks the location as "-1". Keys written before the failure stay
                    // in SiteInfo.
                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                    application.SiteInfo.put("userlocationid", "-1");
                }

                // copy first: the cached list may be the same object as mContactList
                final List<GZHashMap<String, Object>> cachedContacts = new ArrayList<>((List<GZHashMap<String, Object>>)application.SiteInfo.get("contacts", new ArrayList<GZHashMap<String, Object>>()));

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) { progress.dismiss(); progress = null; }
                        // Clearing and refilling, instead of assigning a new list, keeps the
                        // object the adapter holds. This runs even when the fetch failed, in which
                        // case the rows are rebuilt from whatever "contacts" SiteInfo still has.
                        mContactList.clear();
                        mContactList.addAll(cachedContacts);
                        mContactAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();

        // Long-press opens the context menu, and onItemClick opens the same menu on a plain tap.
        registerForContextMenu(lvContacts);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.lvSiteContacts) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            GZHashMap<String, Object> contact = mContactList.get(acmi.position);
            menu.setHeaderTitle(String.format("%s %s", contact.get("first", ""), contact.get("last", "")));
            menu.add("Edit");
            // The first row gets no Delete entry, so the contact at position 0 can only be edited.
            if (acmi.position != 0) {
                menu.add("Delete");
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Intent intent = null;
        // Menu items are added without IDs, so the selection is matched by its title. These
        // strings must stay identical to those in onCreateContextMenu.
        if (item.getTitle().equals("Edit")) {
            intent = new Intent(activity.getApplicationContext(), MaaSContactActivity.class);
            intent.putExtra("index", info.position);
        } else if (item.getTitle().equals("Delete")) {

            // The position is captured as final so the dialog, worker thread and UI callback can
            // all use it.
            final int deleteIndex = info.position;

            new AlertDialog.Builder(activity)
                    .setTitle("Are you sure?")
                    .setMessage("This will delete the selected contact. Do you want to continue?")
                    .setCancelable(true)
                    .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }
                            progress = new ProgressDialog(activity);
                            progress.setTitle(getText(R.string.please_wait));
                            progress.setMessage("Deleting the contact information...");
                            progress.setCancelable(false);
                            progress.setIndeterminate(false);
                            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progress.show();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The server id is read on the worker thread just before the
                                    // request, with "-1" when the contact has none.
                                    String contactId = (String) mContactList.get(deleteIndex).get("userlocationcontactid", "-1");
                                    try {
                                        // A failed request is only logged. The UI callback below
                                        // still removes the row locally, whatever the server
                                        // answered.
                                        RestHandler.removeMaaSContact(application.signupPrefs.getInt("UserID", 0), contactId);
                                    } catch (Exception e) {
                                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                                    }

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progress != null) {
                                                progress.dismiss(); progress = null;
                                            }
                                            mContactList.remove(deleteIndex);
                                            // This puts mContactList itself back under "contacts",
                                            // so afterwards SiteInfo and the adapter share one
                                            // list object.
                                            application.SiteInfo.put("contacts", mContactList);
                                            mContactAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }).start();
                        }
                    })
                    .show();
        }
        // Only Edit sets an intent. Delete keeps the user on this screen, and true marks the
        // selection as handled in both cases.
        if (intent != null) {
            startActivity(intent);
            finish();
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        lvContacts.showContextMenuForChild(view);
    }

    /**
     * Chooses where Back leads. For example, "settings|contacts" returns to ProMonitoringActivity,
     * while "settings|devices" or any entry whose first field is not "settings" goes to
     * MaaSLocationActivity.
     */
    private void goBack() {
        // The pipe is escaped because String.split takes a regular expression, where an unescaped
        // "|" is the alternation operator.
        List<String> entry = Arrays.asList(application.signupPrefs.getString("MaaSEntry", "").split("\\|"));
        Intent i;
        if (entry.size() == 0) {
            i = new Intent(getApplicationContext(), MaaSLocationActivity.class);
        } else {
            if (entry.get(0).equals("settings") && entry.get(1).equals(mStepName)) {
                i = new Intent(getApplicationContext(), ProMonitoringActivity.class);
            } else {
                i = new Intent(getApplicationContext(), MaaSLocationActivity.class);
            }
        }
        startActivity(i);
        finish();
    }
}
