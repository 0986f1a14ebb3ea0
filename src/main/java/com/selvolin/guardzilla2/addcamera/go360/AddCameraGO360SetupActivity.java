/*
 * Activity that adds nothing to the base activity it extends.
 */
package com.selvolin.guardzilla2.addcamera.go360;

import com.selvolin.guardzilla2.BaseActivity;

public class AddCameraGO360SetupActivity extends BaseActivity {

}
