/*
 * Binds each LanDevice from a LAN search to a row built from the layout resource, filling one
 * label with the UID and another with the IP address. The adapter keeps the resource id itself
 * because it inflates rows into a fresh LinearLayout rather than letting ArrayAdapter build them.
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

import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;

import java.util.List;

/**
 * Cameras found by a LAN search, one row each with the UID and the address it answered from.
 */
public class LanDeviceAdapter extends ArrayAdapter<LanDevice> {

    private final int resource;
    Activity context;
    private Guardzilla application;

    public LanDeviceAdapter(Activity context, Guardzilla app, int textViewResourceId,
                            List<LanDevice> objects) {
        super(context, textViewResourceId, objects);
        resource = textViewResourceId;
        this.context = context;
        application = app;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LanDevice device = getItem(position);
        LinearLayout deviceView;

        // With no recycled row, the layout is inflated into a new LinearLayout with attachToRoot
        // true, so the row returned is that wrapper; a recycled row is cast back to LinearLayout,
        // which holds because the rows this adapter returns are built this way.
        if (convertView == null) {
            deviceView = new LinearLayout(getContext());
            final String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(resource, deviceView, true);
        } else {
            deviceView = (LinearLayout) convertView;
        }

        TextView txtDeviceUID = (TextView) deviceView.findViewById(R.id.lblDeviceUID);
        TextView txtDeviceIP = (TextView) deviceView.findViewById(R.id.lblDeviceIP);

        // String.format with %s writes the text "null" for a missing UID or IP rather than
        // failing.
        txtDeviceUID.setText(String.format("%s", device.UID));
        txtDeviceIP.setText(String.format("%s", device.IP));

        return deviceView;
    }
}
