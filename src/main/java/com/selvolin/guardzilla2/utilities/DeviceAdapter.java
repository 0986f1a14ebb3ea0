/*
 * Shows the device list with IDs that stay with each device's UID, so rows keep their identity
 * when the list is reordered by drag and drop. mIDMap maps each UID to an ID and is filled when
 * the adapter is built and as new UIDs appear. getView switches the menu icon between a drag
 * handle and the original drawable by DragNDropEnable. It shows either the device's UID or the
 * email of whoever shared it, by Type.
 */
package com.selvolin.guardzilla2.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.settings.DeviceListActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DeviceAdapter extends ArrayAdapter<DeviceListItem> {

	String response;
	Context context;
	private final int resource;
	final int INVALID_ID = -1;

    /**
     * For an initial list [A, B], A maps to 0 and B to 1; a later device C gets 2 no matter where
     * it sits in the list.
     */
    HashMap<String, Integer> mIDMap = new HashMap<String, Integer>();

	public DeviceAdapter(Context context, int textViewResourceId, List<DeviceListItem> objects) {
		super(context, textViewResourceId, objects);
		for (int i = 0; i < objects.size(); ++i) {
			mIDMap.put(objects.get(i).UID, i);
		}
		this.context = context;
		this.resource = textViewResourceId;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public long getItemId(int position) {
		long itemId;
		// Positions outside the list return -1 instead of throwing.
		if (position < 0 || position >= getCount()) {
			itemId = INVALID_ID;
		} else {
			DeviceListItem item = getItem(position);
			if(!mIDMap.containsKey(item.UID))
			{
				// A new UID gets the current map size as its ID; this stays unique only as long as
				// no entries are removed from the map.
				mIDMap.put(item.UID, mIDMap.size());
			}

			// Should the lookup throw, the error is logged and -1 is returned.
			try {
                itemId = mIDMap.get(item.UID);
            } catch (Exception e) {
                itemId = INVALID_ID;
                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
            }
		}

		return itemId;
	}
	DeviceListActivity ParentActivity = null;

	public void setParent(DeviceListActivity parentActivity)
	{
		ParentActivity = parentActivity;
	}

	public boolean DragNDropEnable = false;
	Drawable androidMenu = null;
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
		deviceView.setFocusable(false);
		deviceView.setFocusableInTouchMode(false);
		TextView txtDeviceName = (TextView) deviceView.findViewById(R.id.lblDeviceName);
		TextView txtDeviceUID = (TextView) deviceView.findViewById(R.id.lblDeviceUID);
		ImageView btnMenu = (ImageView) deviceView.findViewById(R.id.btnDeviceMenu);

		// Keeps the first drawable found in the layout, so it can be restored when drag mode is
		// turned off on a recycled row.
		if (androidMenu == null)
		{
			androidMenu = btnMenu.getDrawable();
		}

		if (DragNDropEnable)
		{
			btnMenu.setImageResource(R.drawable.menu_bar);
		}
		else
		{
			btnMenu.setImageDrawable(androidMenu);
		}

		txtDeviceName.setText(device.Name);
		// Local devices show their UID, wrapped in the shared format when Shared is set; any other
		// type shows the sharer's email instead.
		if (device.Type.equals("local")) {
			if (device.Shared) {
				txtDeviceUID.setText(String.format(context.getString(R.string.shared_format), device.UID));
			} else {
				txtDeviceUID.setText(String.format("%s", device.UID));
			}
		} else {
			txtDeviceUID.setText(String.format(context.getString(R.string.shared_by_format), device.Email));
		}
		return deviceView;
	}
}
