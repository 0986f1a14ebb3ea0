/*
 * Builds the rows of the device-sharing list, each with a name, a UID and a checkbox. Ticking or
 * clearing a box sets the row's item Selected flag and calls the activity's AddSelected or
 * RemoveSelected with its UID. The listener is detached while the box is loaded, so binding a
 * recycled row sends no false change.
 */
package com.selvolin.guardzilla2.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.settings.DeviceListShareActivity;

import java.util.List;

public class DeviceShareAdapter extends ArrayAdapter<DeviceListItem> {

    private final int resource;
    DeviceListShareActivity context;
    String response;

    public DeviceShareAdapter(DeviceListShareActivity context, int textViewResourceId,
                            List<DeviceListItem> objects) {
        super(context, textViewResourceId, objects);
        resource = textViewResourceId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DeviceListItem device = getItem(position);
        LinearLayout deviceView;

        // New rows get the layout inflated into a fresh LinearLayout; recycled rows are reused as
        // they are.
        if (convertView == null) {
            deviceView = new LinearLayout(getContext());
            final String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(resource, deviceView, true);
        } else {
            deviceView = (LinearLayout) convertView;
        }

        TextView txtDeviceName = (TextView) deviceView.findViewById(R.id.lblDeviceName);
        TextView txtDeviceUID = (TextView) deviceView.findViewById(R.id.lblDeviceUID);
        CheckBox ckbSelected = (CheckBox) deviceView.findViewById(R.id.ckbSelected);

        txtDeviceName.setText(device.Name);
        txtDeviceUID.setText(String.format("%s", device.UID));
        final String uid = device.UID;
        // Must come before setChecked; otherwise the handler left from the row's previous device
        // would fire and change that device's selection.
        ckbSelected.setOnCheckedChangeListener(null);
        ckbSelected.setChecked(device.Selected);
        ckbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Writes to the item captured for this row, so the flag survives scrolling and
                // recycling.
                device.Selected = isChecked;
                if(isChecked)
                {
                    context.AddSelected(uid);
                }
                else
                {
                    context.RemoveSelected(uid);
                }
            }
        });
        return deviceView;
    }
}
