/*
 * Registers as an item-click listener for an adapter view but does nothing on click.
 */
package com.selvolin.guardzilla2.addcamera.go360;

import android.view.View;
import android.widget.AdapterView;

import com.selvolin.guardzilla2.BaseActivity;

public class AddCameraGO360ScanActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

}
