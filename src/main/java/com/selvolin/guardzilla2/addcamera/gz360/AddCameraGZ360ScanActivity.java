/*
 * An activity on the shared base class that also registers as an item-click listener for adapter
 * views, with no behaviour of its own.
 */
package com.selvolin.guardzilla2.addcamera.gz360;

import android.view.View;
import android.widget.AdapterView;

import com.selvolin.guardzilla2.BaseActivity;

public class AddCameraGZ360ScanActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	
	public AddCameraGZ360ScanActivity() {
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		
	}

	

	
}
