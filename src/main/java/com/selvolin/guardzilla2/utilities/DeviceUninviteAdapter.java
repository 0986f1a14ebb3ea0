/*
 * Turns invitation items into list rows. Each row shows the item's Name in lblDeviceName and its
 * Email in lblInviteEmail. A new row is the given layout inflated inside a fresh LinearLayout, and
 * a row passed back by the list is refilled in place.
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
 * One row per invitation: the shared camera's name and the email it was shared with.
 */
public class DeviceUninviteAdapter extends ArrayAdapter<InviteListItem> {

    private final int resource;
    Activity context;

    public DeviceUninviteAdapter(Activity context, int textViewResourceId,
                                 List<InviteListItem> objects) {
        super(context, textViewResourceId, objects);
        // Kept so getView can inflate this layout for each new row. The layout must hold both
        // labels that getView looks up.
        resource = textViewResourceId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final InviteListItem invite = getItem(position);
        LinearLayout inviteView;

        if (convertView == null) {
            inviteView = new LinearLayout(getContext());
            final String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            // attachToRoot true places the inflated layout inside the wrapper, so the wrapper is
            // what the list gets and what comes back as convertView.
            vi.inflate(resource, inviteView, true);
        } else {
            // Only rows made above come back here, so the cast to LinearLayout holds.
            inviteView = (LinearLayout) convertView;
        }

        TextView txtDeviceName = (TextView) inviteView.findViewById(R.id.lblDeviceName);
        TextView txtInviteEmail = (TextView) inviteView.findViewById(R.id.lblInviteEmail);

        txtDeviceName.setText(invite.Name);
        // Formatting with %s turns a null Email into the text "null" rather than passing null to
        // setText.
        txtInviteEmail.setText(String.format("%s", invite.Email));

        return inviteView;
    }
}
