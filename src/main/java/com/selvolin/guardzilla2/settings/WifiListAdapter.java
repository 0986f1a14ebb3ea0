/*
 * Builds the rows of a list of WifiNetwork items. For each position it either inflates the layout
 * given to the constructor into a new LinearLayout or reuses a recycled row, then fills the SSID
 * and security-type labels from that item.
 */
package com.selvolin.guardzilla2.settings;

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
 * Scanned Wi-Fi networks, one row each with the SSID and its security type.
 */
public class WifiListAdapter extends ArrayAdapter<WifiNetwork> {

    private final int resource;
    Context context;

    public WifiListAdapter(Context context, int textViewResourceId,
                           List<WifiNetwork> objects) {
        super(context, textViewResourceId, objects);
        // The id passed as the text view resource is kept to inflate whole rows in getView, not
        // treated as a single TextView.
        resource = textViewResourceId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final WifiNetwork network = getItem(position);
        LinearLayout networkView;

        // A null convertView means no recycled row. The layout is inflated with attachToRoot true
        // so its views become children of the new LinearLayout. A recycled row is cast back to
        // LinearLayout, which relies on it being a row this method built.
        if (convertView == null) {
            networkView = new LinearLayout(getContext());
            final String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(resource, networkView, true);
        } else {
            networkView = (LinearLayout) convertView;
        }

        TextView txtSSID = (TextView) networkView.findViewById(R.id.lblSSID);
        TextView txtNetworkType = (TextView) networkView.findViewById(R.id.lblNetworkType);

        txtSSID.setText(network.SSID);
        // An unmatched encryption pairing leaves network_type null, which shows as an empty line.
        txtNetworkType.setText(network.network_type);

        return networkView;
    }
}
