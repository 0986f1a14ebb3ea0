/*
 * Lists the current user's cameras from the local device database, each marked selected when its
 * stored auto-arm value is nonzero. The list is built once in onCreate, and the database is closed
 * once the rows are copied into list items. AddSelected and RemoveSelected set a device's auto-arm
 * value to 1 or 0, save it locally and send the updated device through RestHandler. Back leads to
 * the newsettings AutoArmActivity, and a background pause shuts the camera down and ends the
 * process.
 */
package com.selvolin.guardzilla2.settings;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.AutoArmAdapter;
import com.selvolin.guardzilla2.utilities.DeviceListItem;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.util.ArrayList;
import java.util.List;

public class AutoArmDeviceListActivity extends BaseActivity implements OnItemClickListener, OnTouchListener, OnClickListener {

    ProgressDialog loading;
    private List<DeviceListItem> devices = null;
    private AutoArmDeviceListActivity activity = this;
    private DeviceDataSource datasource;
    private AutoArmAdapter deviceAdapter;
    /**
     * Bounds of the view at ACTION_DOWN, checked again at ACTION_UP to decide whether the touch
     * counts as a click.
     */
    private Rect touchArea;
    private View btnNext;
    private View btnHelp;
    private View btnBackDeviceList;
    private ListView lvDeviceList;
    /**
     * Read only by the invite branch of onClick, which starts nothing while the list is empty.
     */
    private List<String> selectedList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_autoarm_device_list, "Auto Arm Cameras", false, "help");

        btnNext = findViewById(R.id.btnNext);
        // Next stays hidden on this screen.
        btnNext.setVisibility(View.INVISIBLE);
        btnBackDeviceList = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);

        btnHelp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                // Passes the base activity's package and class names so the help screen knows
                // where it was opened from.
                finish();
            }
        });

        lvDeviceList = (ListView) this.findViewById(R.id.lvDeviceList);

        // setup back button
        btnBackDeviceList.setOnClickListener(this);

        // Setup Device Listview
        datasource = new DeviceDataSource(this);
        datasource.open();

        // A missing UserID falls back to 0.
        List<Device> deviceList = datasource.getAllDevicesForUserID(application.signupPrefs.getInt("UserID", 0));

        devices = new ArrayList<>();

        for (Device device : deviceList) {
            DeviceListItem item = new DeviceListItem();

            item.UID = device.getUID();
            item.Name = device.getName();
            // Any nonzero stored value counts as selected, e.g. 1 gives true and 0 gives false.
            item.Selected = device.getAutoArm() != 0;
            // Every row is marked local, with empty email and guid.
            item.Type = "local";
            item.Email = "";
            item.Guid = "";

            devices.add(item);
        }

        // Closed right after copying, so the adapter works only from the in-memory list.
        datasource.close();

        // populate listview
        deviceAdapter = new AutoArmAdapter(this, R.layout.device_layout_share, devices);
        lvDeviceList.setAdapter(deviceAdapter);
        lvDeviceList.setOnItemClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Leaving the app disconnects and uninitializes the camera, then ends the process; any
            // exception is only logged.
            if (application.isApplicationSentToBackground(this)) {
                application.disconnectCamera();
                application.uninitCamera();
                System.exit(0);
            }
        } catch (Exception e) {
            Guardzilla.appendLog(e.getMessage(), this.getClass().getSimpleName());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ImageView image;

        // Pressed feedback: DOWN tints the image with a color filter, and UP or CANCEL clears it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchArea = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                image = (ImageView) view;
                image.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                image.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // event.getX/getY are relative to the view, so left and top are added to compare
                // with the parent-coordinate rect, e.g. left 100 plus x 20 gives 120.
                if (touchArea.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY()))
                    onClick(view);
            // ACTION_UP has no break and falls through here, so the tint is cleared after a
            // release as well as after a cancel.
            case MotionEvent.ACTION_CANCEL:
                image = (ImageView) view;
                image.getDrawable().clearColorFilter();
                view.invalidate();
                break;
        }
        // Every event is consumed, so later MOVE and UP events keep coming to this listener.
        return true;
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {

            // Both back ids lead to the same settings screen.
            case R.id.btnBack:
            case R.id.btnBackDeviceList:
                intent = new Intent(getApplicationContext(), com.selvolin.guardzilla2.newsettings.AutoArmActivity.class);
                break;

            case R.id.btnInviteUser:
                if (selectedList.size() != 0) {
                    intent = new Intent(getApplicationContext(), InviteUserActivity.class);
                    // The cast holds because selectedList was created as an ArrayList.
                    intent.putStringArrayListExtra("selected", (ArrayList<String>) selectedList);
                }
                break;
        }
        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back goes through the same path as the on-screen back button.
        onClick(btnBackDeviceList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the list's context menu for the tapped row.
        lvDeviceList.showContextMenuForChild(view);
        Guardzilla.appendLog("Clicked on a device!");
    }

    /**
     * Opens a new data source on each call, saves auto-arm 1 for the UID under the current user,
     * then sends the updated device to the server.
     */
    public void AddSelected(String uid) {
        datasource = new DeviceDataSource(this);
        datasource.open();

        Device device = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
        device.setAutoArm(1);
        datasource.updateDevice(device);
        datasource.close();

        RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), device, application.getTimezoneOffset());
    }

    /**
     * Same steps as AddSelected but stores 0; the same addCameraDevice call carries the cleared
     * value.
     */
    public void RemoveSelected(String uid) {
        datasource = new DeviceDataSource(this);
        datasource.open();

        Device device = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
        device.setAutoArm(0);
        datasource.updateDevice(device);
        datasource.close();

        RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), device, application.getTimezoneOffset());
    }
}
