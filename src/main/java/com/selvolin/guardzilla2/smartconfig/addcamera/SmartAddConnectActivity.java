/*
 * Walks the user through joining the phone to home Wi-Fi before camera setup continues. Confirm is
 * the only way forward: it drops any camera the application holds, runs the Camera uninit/init
 * pair and opens SmartAddStep1Activity. The back button and the system back key both return to
 * SmartAddIntroActivity. Every navigation finishes this screen, so earlier steps do not pile up on
 * the back stack.
 */
package com.selvolin.guardzilla2.smartconfig.addcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.tutk.IOTC.Camera;

public class SmartAddConnectActivity extends BaseActivity {
	private View btnConfirm;
	private View btnBack;
	private View btnHelp;
	private final Activity activity = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setupTemplateLayout(R.layout.v2_smart_addcamera_connect, "Connect Android to Home Wifi", false, "help");
		returnToMain = false;
		btnConfirm = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		btnHelp = findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Help receives this screen's package and class names, and this screen is finished
				// rather than left underneath it.
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disconnect only when a camera is held, then call uninit before init so Step 1
				// starts after a fresh init call, even on the first pass.
				if (application.getCamera() != null) {
					application.disconnectCamera();
				}
				Camera.uninit();
				Camera.init();

				Intent i = new Intent(getApplicationContext(), SmartAddStep1Activity.class);
				startActivity(i);
				finish();
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), SmartAddIntroActivity.class);
				startActivity(i);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent(getApplicationContext(), SmartAddIntroActivity.class);
		startActivity(i);
		finish();
	}
}
