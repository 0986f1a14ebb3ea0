/*
 * Builds one row per DeviceListItem showing the camera name, and paints the row green when its UID
 * matches the public selectedUID field. The field is read only while rows are bound, so after the
 * screen changes selectedUID the list has to be redrawn before the highlight moves.
 */
package com.selvolin.guardzilla2.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvolin.guardzilla2.R;

import java.util.List;

/**
 * Camera picker rows on the live view screens; the row whose UID is selectedUID is highlighted.
 */
public class MonitorDeviceAdapter extends ArrayAdapter<DeviceListItem> {

    private final int resource;
    Activity context;
    /**
     * Starts empty, so no row is highlighted until a UID is set; an item with a null UID never
     * matches.
     */
    public String selectedUID = "";

    public MonitorDeviceAdapter(Activity context, int textViewResourceId,
                                List<DeviceListItem> objects) {
        super(context, textViewResourceId, objects);
        resource = textViewResourceId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DeviceListItem device = getItem(position);
        LinearLayout deviceView;

        // A fresh row is inflated into a new LinearLayout wrapper, while a recycled one is reused
        // as it is.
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
        txtDeviceName.setText(device.Name);

        // Both states are set on every bind, so a recycled row never keeps an old highlight.
        if (device.UID != null && device.UID.equals(selectedUID)) {
            deviceView.setBackgroundResource(R.color.gz_green);
        } else {
            deviceView.setBackgroundResource(android.R.color.transparent);
        }

        return deviceView;
    }
}
