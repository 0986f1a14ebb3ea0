/*
 * Turns a list of email strings into list rows. Each new row is a LinearLayout holding the
 * inflated layout, and its lblContactEmail label gets the string. Rows the list hands back for
 * reuse are relabelled instead of rebuilt.
 */
package com.selvolin.guardzilla2.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.settings.CallButtonActivity;

import java.util.List;

/**
 * Shows each call-button contact, an email address, as one line.
 */
public class ContactButtonAdapter extends ArrayAdapter<String> {

    private final int resource;
    CallButtonActivity context;

    public ContactButtonAdapter(CallButtonActivity context, int textViewResourceId,
                                List<String> objects) {
        super(context, textViewResourceId, objects);
        // Kept so getView can inflate the same layout for every new row. That layout must contain
        // lblContactEmail.
        resource = textViewResourceId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String email = getItem(position);
        LinearLayout contactView;

        if (convertView == null) {
            contactView = new LinearLayout(getContext());
            final String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            // With attachToRoot true, the layout goes inside the new LinearLayout, so the row
            // returned is that wrapper, not the layout's own root.
            vi.inflate(resource, contactView, true);
        } else {
            // A reused row was built by this method, so it is one of these LinearLayout wrappers
            // and the cast holds.
            contactView = (LinearLayout) convertView;
        }

        TextView txtContactEmail = (TextView) contactView.findViewById(R.id.lblContactEmail);
        txtContactEmail.setText(email);

        return contactView;
    }
}
