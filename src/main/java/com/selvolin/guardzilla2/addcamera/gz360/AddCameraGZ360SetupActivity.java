/*
 * An activity that adds nothing to the shared base activity.
 */
package com.selvolin.guardzilla2.addcamera.gz360;

import com.selvolin.guardzilla2.BaseActivity;

public class AddCameraGZ360SetupActivity extends BaseActivity {

	public AddCameraGZ360SetupActivity() {
	
	}
	
}
