/*
 * Searches the local network for cameras and lets the user pick one to add. A progress dialog that
 * cannot be cancelled stays up while a worker thread calls application.cameraSearch(false). The
 * result replaces the devices list, and loadDeviceList is then posted to the main looper to close
 * the dialog and bind a new adapter. Tapping a row, or choosing "Add Device" from its context
 * menu, opens AddCameraActivity with that row's UID, an empty name and password, and the PARENT
 * value. PARENT defaults to "settings" and also decides where back goes. On pause it runs the same
 * delayed background check as the other settings screens.
 */
package com.selvolin.guardzilla2.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.selvolin.guardzilla2.utilities.LanDeviceAdapter;

import java.util.ArrayList;
import java.util.List;

public class LanSearchActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * The search result replaces this list rather than filling it. The adapter built in onCreate
     * therefore keeps the original empty list, and loadDeviceList has to build a new one.
     */
    private List<LanDevice> devices = null;
    private LanDeviceAdapter deviceAdapter;
    private final LanSearchActivity activity = this;
    private View btnBackLanDeviceList, btnNext;
    private ListView lvLanDeviceList;
    /**
     * Taken from the PARENT extra, or "settings" when absent. It is forwarded to AddCameraActivity
     * and chooses the back target in onClick.
     */
    private String parentActivityName ;
    /**
     * These must stay final with literal values: onClick uses them as switch case labels, which
     * only accept compile-time constants.
     */
    private final String SETTINGS_ACTIVITY = "settings";
    private final String MAIN_ACTIVITY = "main";
    private final String DEVICE_LIST_ACTIVITY = "device_list";
    private final String DEVICE_LIST_ADD_ACTIVITY = "device_list_add";

    private ProgressDialog loading;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_lan_search,
                "Device Listing", false, "help");

        btnNext = findViewById(R.id.btnNext);
        btnNext.setVisibility(View.INVISIBLE);
        btnBackLanDeviceList = findViewById(R.id.btnBack);
        lvLanDeviceList = (ListView) findViewById(R.id.lvLanDeviceList);

        btnBackLanDeviceList.setOnClickListener(this);

        // Gives the list view an empty adapter so it has something to show while the search runs.
        devices = new ArrayList<LanDevice>();
        deviceAdapter = new LanDeviceAdapter(this, application,
                R.layout.lan_device_layout, devices);
        lvLanDeviceList.setAdapter(deviceAdapter);

        lvLanDeviceList.setOnItemClickListener(this);
        
        if (getIntent().hasExtra("PARENT")) {
            // getExtras() is non-null here because hasExtra just returned true.
            parentActivityName = getIntent().getExtras().getString("PARENT");
        } else {
            parentActivityName = SETTINGS_ACTIVITY;
        }

        loading = new ProgressDialog(this);
        loading.setTitle("Searching...");
        loading.setMessage("Please wait.");
        // The user cannot dismiss the dialog; only loadDeviceList closes it once the search
        // returns.
        loading.setCancelable(false);
        loading.setIndeterminate(true);
        loading.show();

        // search in the background, then fill the list on the UI thread
        Runnable searching = new Runnable() {
            @Override
            public void run() {
                // The field is written on the worker thread and read by loadDeviceList after the
                // post below.
                devices = application.cameraSearch(false);
                // The post goes to the main looper because the dialog and list view may only be
                // touched on the UI thread.
                Handler popUIThread = new Handler(Looper.getMainLooper());
                popUIThread.post(loadDeviceList);
            }
        };
        Thread t = new Thread(searching);
        t.start();
    }

    /**
     * Although it appears after onCreate, this field initializer runs at construction. It is
     * therefore set before onCreate starts the search thread that posts it.
     */
    private final Runnable loadDeviceList = new Runnable() {
        @Override
        public void run() {
            if (loading != null){
                loading.dismiss();
            }
            // A new adapter is needed because devices now refers to the search result, not the
            // list the first adapter holds.
            deviceAdapter = new LanDeviceAdapter(LanSearchActivity.this,
                    application, R.layout.lan_device_layout, devices);
            lvLanDeviceList.setAdapter(deviceAdapter);
        }
    };
    
    @Override
    public void onPause() {
        // The background check after this call matches the one in the other settings screens: wait
        // 500 ms, then release the camera if the app left the foreground and no arm/disarm is
        // running.
        super.onPause();

        try {
            Thread checkGoneToBackground = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(500); // sleep, since the activity
                                           // onStop() generally occurs after
                                           // we've advanced to another activity
                    } catch (Exception e) {
                        Guardzilla.appendLog(e.getMessage(), activity
                                .getClass().getSimpleName());
                    }

                    // Determine if we're still in the app. If not, then the
                    // user has gone to some other app (e.g. they pressed the
                    // home key)
                    if (application.isApplicationSentToBackground(activity)) {
                        application.wentToBackground = true;
                        if (!application.isArmDisarmRunning()) {
                            application.disconnectCamera();
                            application.uninitCamera();
                        }
                    }
                }
            });
            checkGoneToBackground.start();
        } catch (Exception e) {
            Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        // Only rows of the device list get a menu. acmi.position indexes devices, which is the
        // list the current adapter was built from.
        if (v.getId() == R.id.lvLanDeviceList) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            LanDevice ld = devices.get(acmi.position);
            menu.setHeaderTitle(ld.UID);
            menu.add("Add Device");
            menu.add("Cancel");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // The position comes from the menu info and indexes the same devices list used to build
        // the menu.
        LanDevice device = devices.get(info.position);

        // Items are matched by title text, so this string must equal the one added in
        // onCreateContextMenu. "Cancel" and anything else just return true, closing the menu with
        // no action.
        if (item.getTitle().equals("Add Device")) {
            Intent intent = new Intent(getApplicationContext(),
                    AddCameraActivity.class);
            intent.putExtra("LANDEVICE", true);
            intent.putExtra("UID", device.UID);
            // Name and password are passed empty for a device found on the LAN; only its UID is
            // known.
            intent.putExtra("NAME", "");
            intent.putExtra("PASS", "");
            intent.putExtra("PARENT", parentActivityName);
            startActivity(intent);
            finish();
        }

        return true;
    }

    @Override
    public void onClick(View view) {

        Intent intent = null;
        // Only the back button is registered with this listener, so any other id leaves intent
        // null and nothing happens.
        switch (view.getId()) {
        case R.id.btnBack:
            // Example: PARENT "device_list_add" falls through to DeviceListActivity. An unlisted
            // value such as "other" reaches default and opens MainActivity.
            switch (parentActivityName) {
              case SETTINGS_ACTIVITY:
                  intent = new Intent(getApplicationContext(),
                  OtherSettingsActivity.class);
                  break;
              case MAIN_ACTIVITY:
                  intent = new Intent(getApplicationContext(), MainActivity.class);
                  break;
              case DEVICE_LIST_ACTIVITY:
              case DEVICE_LIST_ADD_ACTIVITY:
                  intent = new Intent(getApplicationContext(), DeviceListActivity.class);
                  break;
              default:
                  intent = new Intent(getApplicationContext(), MainActivity.class);
                  break;
            }
            break;
        }

        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Guardzilla.appendLog("Clicked on a LAN device!");

        // Builds the same intent as the "Add Device" menu item, so both paths hand
        // AddCameraActivity identical extras.
        LanDevice device = devices.get(position);
        Intent intent = new Intent(getApplicationContext(),
                AddCameraActivity.class);
        intent.putExtra("LANDEVICE", true);
        intent.putExtra("UID", device.UID);
        intent.putExtra("NAME", "");
        intent.putExtra("PASS", "");
        intent.putExtra("PARENT", parentActivityName);
        startActivity(intent);
        finish();
    }
}
