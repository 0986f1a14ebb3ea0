/*
 * Fills each contact row with a full name and a phone number, read from a GZHashMap under the keys
 * "first", "last" and "phone". A recycled row is reused and a new one is inflated from the given
 * layout resource.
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

import java.util.List;

public class ContactAdapter extends ArrayAdapter<GZHashMap<String, Object>> {

    Context context;
    private final int resource;

    public ContactAdapter(Context context, int textViewResourceId,
                          List<GZHashMap<String, Object>> objects) {
        super(context, textViewResourceId, objects);
        this.resource = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GZHashMap<String, Object> contact = getItem(position);
        LinearLayout contactView;

        // With no view to recycle, a LinearLayout is created and the layout resource is inflated
        // into it.
        if (convertView == null) {
            contactView = new LinearLayout(getContext());
            final String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(resource, contactView, true);
        } else {
            contactView = (LinearLayout) convertView;
        }
        TextView txtContactName = (TextView) contactView.findViewById(R.id.lblContactName);
        TextView txtContactPhone = (TextView) contactView.findViewById(R.id.lblContactPhone);

        // "first" falls back to an empty string, but "last" uses the plain get, so a missing last
        // name shows as the text null.
        txtContactName.setText(String.format("%s %s",  contact.get("first", ""), contact.get("last")));
        // A missing phone number shows as an empty field.
        txtContactPhone.setText(String.format("%s", contact.get("phone", "")));

        return contactView;
    }
}
