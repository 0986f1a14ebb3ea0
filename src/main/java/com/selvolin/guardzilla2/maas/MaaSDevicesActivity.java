/*
 * Lists the user's locally stored devices that are not shared and marks those whose UID is in the
 * site's "devices" selection, as the device step of the monitoring signup. loadDevices builds the
 * rows from DeviceDataSource and application.SiteInfo. When "MaaSEntry" ends with "devices",
 * onCreate first refetches the site from the server on a worker thread and then rebuilds the rows
 * on the UI thread. AddSelected and RemoveSelected change selectedList, write it back to SiteInfo
 * and send the change to the server behind a blocking spinner. Next leads to
 * MaaSRegistrationActivity, and Back goes to settings or the contacts step through goBack.
 */
package com.selvolin.guardzilla2.maas;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.newsettings.ProMonitoringActivity;
import com.selvolin.guardzilla2.utilities.DeviceListItem;
import com.selvolin.guardzilla2.utilities.GZHashMap;
import com.selvolin.guardzilla2.utilities.MaaSDeviceAdapter;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaaSDevicesActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Matched against the end of "MaaSEntry" in onCreate and against its second "|"-separated
     * field in goBack.
     */
    private String mStepName = "devices";

    private ListView lvDeviceList;
    private MaaSDeviceAdapter deviceAdapter;
    /**
     * Null until the first loadDevices call. After that, loadDevices clears and refills this same
     * object, so the adapter built in onCreate keeps seeing current rows.
     */
    private List<DeviceListItem> devices = null;

    private View btnNext;
    private View btnBack;
    private View btnHelp;

    private MaaSDevicesActivity activity = this;
    private DeviceDataSource datasource;
    /**
     * loadDevices replaces this with the list SiteInfo returns under "devices". AddSelected and
     * RemoveSelected mutate it and then store it back under that key.
     */
    private List<String> selectedList = new ArrayList<>();

    ProgressDialog loading;
    ProgressDialog progress;

    private Rect touchArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_maas_devices, "Device Selection", false, "maas");

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);

        lvDeviceList = (ListView)findViewById(R.id.lvSiteDevices);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //go to next screen
                Intent i = new Intent(getApplicationContext(), MaaSRegistrationActivity.class);
                startActivity(i);
                finish();
            }
        });

        // keep things looking right on the screen
        //
        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setVisibility(View.INVISIBLE);

        // load local Devices
        //
        loadDevices();

        // bind Devices list view to adapter
        //
        deviceAdapter = new MaaSDeviceAdapter(this, R.layout.device_layout_share, devices);
        // loadDevices must run before this line, because the adapter captures the devices list it
        // creates. Later refreshes reuse that object rather than replacing it.
        lvDeviceList.setAdapter(deviceAdapter);
        lvDeviceList.setOnItemClickListener(this);

        // if this comes from the settings, refresh the site information from the server
        // if this comes from normal onboarding, reuse the local cache
        //
        if (application.signupPrefs.getString("MaaSEntry", "").endsWith(mStepName)) {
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

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // UserID falls back to 0 when missing, and only the first site in the
                        // returned array is read.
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
                                // This local JSONArray of site devices is separate from the
                                // devices field that holds the list rows.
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
                                        // optJSONObject yields null for a missing or non-object
                                        // "Phone", which selects the placeholder values below.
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
                                application.SiteInfo.put("contacts", contactlist);
                            } else {
                                // An empty site list is recorded as userlocationid "-1", and a
                                // null result changes nothing.
                                application.SiteInfo.put("userlocationid", "-1");
                            }
                        }
                    } catch (Exception e) {
                        // On any exception, the keys written so far stay in SiteInfo and the
                        // location is marked "-1".
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                        application.SiteInfo.put("userlocationid", "-1");
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }
                            // Rebuilds the rows from the fresh "devices" list on the UI thread
                            // before the adapter is notified.
                            loadDevices();
                            deviceAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Opens the local database and reads every device for the saved UserID (0 if unset). It
     * refills devices in place, marks each row Selected when its UID is in SiteInfo's "devices"
     * list, then closes the database. A new DeviceDataSource is created on each call.
     */
    private void loadDevices() {
        // Create data source to get user devices
        datasource = new DeviceDataSource(this);
        datasource.open();

        // Get list of all devices for user ID
        List<Device> deviceList = datasource.getAllDevicesForUserID(application.signupPrefs.getInt("UserID", 0));
        if (devices == null) {
            devices = new ArrayList<>();
        } else {
            devices.clear();
        }

        selectedList = (List<String>)application.SiteInfo.get("devices", new ArrayList<String>());

        for (Device device: deviceList) {
            DeviceListItem item = new DeviceListItem();
            item.UID = device.getUID();
            item.Name = device.getName();
            // Any nonzero shared value counts as shared.
            item.Shared = device.getShared() != 0;
            item.Type = "local";
            item.Email = "";
            item.Guid = "";
            if (selectedList.contains(device.getUID())) {
                item.Selected = true;
            } else {
                item.Selected = false;
            }

            // Shared devices are left out of the list entirely, so only devices that are not
            // shared can be selected.
            if (!item.Shared) {
                devices.add(item);
            }
        }

        datasource.close();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        lvDeviceList.showContextMenuForChild(view);
        // The context menu opened here has no handler shown in this class, so the click is also
        // written to the app log.
        Guardzilla.appendLog("Clicked on a device!");
    }

    /**
     * Does nothing if the UID is already selected. Otherwise it updates the local selection first
     * and then notifies the server. A failed request is only logged and does not roll the
     * selection back.
     */
    public void AddSelected(final String uid) {
        if (!selectedList.contains(uid)) {
            if (progress != null) { progress.dismiss(); progress = null; }
            progress = new ProgressDialog(activity);
            progress.setTitle(getText(R.string.please_wait));
            progress.setMessage("Saving the contact information...");
            progress.setCancelable(false);
            progress.setIndeterminate(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.show();

            selectedList.add(uid);
            application.SiteInfo.put("devices", selectedList);
            //update device in the database
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The location id is read when the request runs and is "-1" if the site
                        // was never loaded or its fetch failed.
                        RestHandler.addMaaSDevice(application.signupPrefs.getInt("UserID", 0), (String)application.SiteInfo.get("userlocationid", "-1"), uid);
                    } catch (Exception e) {
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Mirrors AddSelected and does nothing if the UID is not selected. Because uid is a String,
     * remove(uid) uses List.remove(Object) and removes by value, not by index.
     */
    public void RemoveSelected(final String uid) {
        if (selectedList.contains(uid)) {
            if (progress != null) { progress.dismiss(); progress = null; }
            progress = new ProgressDialog(activity);
            progress.setTitle(getText(R.string.please_wait));
            progress.setMessage("Saving the contact information...");
            progress.setCancelable(false);
            progress.setIndeterminate(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.show();

            selectedList.remove(uid);
            application.SiteInfo.put("devices", selectedList);
            //update device in the database
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // As in AddSelected, a server failure is only logged, and the UID stays
                        // removed locally.
                        RestHandler.removeMaaSDevice(application.signupPrefs.getInt("UserID", 0), (String)application.SiteInfo.get("userlocationid", "-1"), uid);
                    } catch (Exception e) {
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Example: "settings|devices" returns to ProMonitoringActivity, while any other entry, such as
     * "settings|contacts", goes back to MaaSContactsActivity.
     */
    private void goBack() {
        // The escaped pipe is needed because split interprets its argument as a regular
        // expression.
        List<String> entry = Arrays.asList(application.signupPrefs.getString("MaaSEntry", "").split("\\|"));
        Intent i;
        if (entry.size() == 0) {
            i = new Intent(getApplicationContext(), MaaSContactsActivity.class);
        } else {
            if (entry.get(0).equals("settings") && entry.get(1).equals(mStepName)) {
                i = new Intent(getApplicationContext(), ProMonitoringActivity.class);
            } else {
                i = new Intent(getApplicationContext(), MaaSContactsActivity.class);
            }
        }
        startActivity(i);
        finish();
    }
}
