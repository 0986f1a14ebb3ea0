/*
 * Binds DeviceListItem rows that pair a camera name and UID with a checkbox. The backing list is
 * the same object handed to ArrayAdapter, so the Selected flag the checkbox listener writes is
 * what the next getView for that position reads back. The activity keeps its own record of the
 * choice through AddSelected and RemoveSelected.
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
import com.selvolin.guardzilla2.maas.MaaSDevicesActivity;

import java.util.List;

/**
 * Device rows with a checkbox for the monitored site; a toggle tells the activity the UID and
 * stores the choice on the matching item, so reused rows show the right state.
 */
public class MaaSDeviceAdapter extends ArrayAdapter<DeviceListItem> {

    private final int resource;
    /**
     * The same list as the adapter's items, kept so the listener can search it by UID rather than
     * by position.
     */
    private List<DeviceListItem> deviceListItems;
    private MaaSDevicesActivity context;

    public MaaSDeviceAdapter(MaaSDevicesActivity context, int textViewResourceId,
                             List<DeviceListItem> objects) {
        super(context, textViewResourceId, objects);
        resource = textViewResourceId;
        this.context = context;
        this.deviceListItems = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DeviceListItem device = getItem(position);
        LinearLayout deviceView;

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

        // The old listener is removed before setChecked because, on a recycled row, it still holds
        // the previous item's UID and would otherwise report this programmatic change to the
        // activity as a user toggle of that other camera.
        ckbSelected.setOnCheckedChangeListener(null);
        ckbSelected.setChecked(device.Selected);
        txtDeviceName.setText(device.Name);
        txtDeviceUID.setText(String.format("%s", device.UID));
        final String uid = device.UID;

        ckbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    context.AddSelected(uid);
                    // The search stops at the first item with this UID, so if two items share a
                    // UID only the first one's flag changes; the unchecking branch below works the
                    // same way.
                    for(DeviceListItem device : deviceListItems)
                    {
                        if(device.UID.equals(uid))
                        {
                            device.Selected = true;
                            break;
                        }
                    }
                }
                else
                {
                    context.RemoveSelected(uid);
                    for(DeviceListItem device : deviceListItems)
                    {
                        if(device.UID.equals(uid))
                        {
                            device.Selected = false;
                            break;
                        }
                    }
                }
            }
        });

        return deviceView;
    }
}
