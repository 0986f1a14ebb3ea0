/*
 * Shows a list of settings options for the current camera and opens the matching settings screen
 * when one is tapped. On creation it looks up the current device in the local device database, for
 * the signed-in user ID, by the live camera's UID if a camera is set, otherwise by the "LAST_UID"
 * stored in alarm settings. initList then fills optionsList from that device's type and shared
 * flag, and a SimpleAdapter shows each entry's "option" text as a row. onItemClick reads that same
 * text back and maps it to a target activity, so the label strings in initList and onItemClick
 * must match exactly. Every navigation goes through redirect, which finishes this screen, and
 * onPause runs a delayed background check that can disconnect the camera.
 */
package com.selvolin.guardzilla2.newsettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.NewSettingsActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.addcamera.AddCameraStep1Activity;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.settings.AWSRecordingActivity;
import com.selvolin.guardzilla2.settings.ArmingDelayActivity;
import com.selvolin.guardzilla2.settings.AudioMotionDetectionActivity;
import com.selvolin.guardzilla2.settings.CallButtonActivity;
import com.selvolin.guardzilla2.settings.CameraDetailsActivity;
import com.selvolin.guardzilla2.settings.ChangeCameraPasswordActivity;
import com.selvolin.guardzilla2.settings.CloudServicesActivity;
import com.selvolin.guardzilla2.settings.DeviceListUninviteActivity;
import com.selvolin.guardzilla2.settings.FCCComplianceActivity;
import com.selvolin.guardzilla2.settings.GO360LEDIndicatorActivity;
import com.selvolin.guardzilla2.settings.IPSettingsActivity;
import com.selvolin.guardzilla2.settings.LEDIndicatorActivity;
import com.selvolin.guardzilla2.settings.ManageAccountActivity;
import com.selvolin.guardzilla2.settings.MotionSensitivityActivity;
import com.selvolin.guardzilla2.settings.NightVisionActivity;
import com.selvolin.guardzilla2.settings.PictureQualityActivity;
import com.selvolin.guardzilla2.settings.RecordingActivity;
import com.selvolin.guardzilla2.settings.TimezoneActivity;
import com.selvolin.guardzilla2.settings.WifiListActivity;
import com.selvolin.guardzilla2.settings.WifiSignalActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OtherSettingsActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {
	private ListView lvOptions;
	/**
	 * Each entry is a one-key map from "option" to a label; the adapter displays the label and
	 * onItemClick compares it.
	 */
	private ArrayList<Map<String, String>> optionsList = new ArrayList<>();
	/**
	 * Lets the anonymous Runnable in onPause reach this activity, since "this" inside the Runnable
	 * means the Runnable itself.
	 */
	private OtherSettingsActivity activity = this;
	/**
	 * Stays null when no stored device matches the UID; initList then uses its default branch, no
	 * background image is set, and "LED Indicator" opens the standard screen.
	 */
	private Device currentDevice;

	private View btnBack, btnHelp, btnNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupTemplateLayout(R.layout.v2_other_settings_2,
				getString(R.string.other), false, "help");
		showGears(true);

		// hide next
		btnNext = (View) findViewById(R.id.btnNext);
		// INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
		btnNext.setVisibility(View.INVISIBLE);

		// back button
		btnBack = findViewById(R.id.btnBack);

		lvOptions = (ListView) findViewById(R.id.lstSettingsOptions);


		// The data source is opened only for the lookup and closed right after it.
		DeviceDataSource datasource = new DeviceDataSource(this);
		datasource.open();
		if(application.getCamera() != null){
			// A missing "UserID" preference reads as 0.
			currentDevice = datasource.getDeviceByUID(application.getCamera().getUID(), application.signupPrefs.getInt("UserID",0));
		}else{
			// Without a live camera object, the last UID saved in alarm settings is used instead.
			currentDevice = datasource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""),
					application.signupPrefs.getInt("UserID",0));
		}
		datasource.close();


		// Fills optionsList before the adapter is built, so the list shows every row when first
		// drawn.
		initList();

		// Binds each map's "option" value to the lblDeviceName view of the row layout.
		SimpleAdapter simpleAdapt = new SimpleAdapter(this, optionsList,
				R.layout.other_settings_item_layout, new String[] { "option" },
				new int[] { R.id.lblDeviceName });
		lvOptions.setAdapter(simpleAdapt);
		lvOptions.setOnItemClickListener(this);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						NewSettingsActivity.class);
				// redirect finishes this screen, so it is not left on the back stack under
				// NewSettingsActivity.
				redirect(i);
			}
		});

		// help button
		btnHelp = (View) findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						HelpActivity.class);
				// packageName and className are inherited from BaseActivity and tell HelpActivity
				// which screen it came from.
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				redirect(i);
			}
		});

		if (currentDevice != null) {
			setBackgroundImage(currentDevice.getUID());
		}
	}

	/**
	 * Redirect to a page
	 */
	private void redirect(Intent i) {
		// Starting the target before finish() replaces this screen instead of stacking on it.
		startActivity(i);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Routes the hardware back key through the back button, so it opens NewSettingsActivity
		// and finishes this screen.
		btnBack.performClick();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The background check is skipped while ShowingSubscription is set.
		if (!application.ShowingSubscription) {
			try {
				// Runs on a new thread so the sleep does not block the UI thread during onPause.
				new Thread(new Runnable() {
					public void run() {
						try {
							// wait before checking whether the app went to background
							Thread.sleep(500);
						} catch (Exception e) {
							// An interrupted sleep is only logged; the background check still
							// runs.
							Guardzilla.appendLog(e.getMessage(),
									activity.getClass().getSimpleName());
						}
						// After the delay, if the app is in the background it sets
						// wentToBackground, and it disconnects and uninitialises the camera only
						// when no arm/disarm is running.
						if (application
								.isApplicationSentToBackground(activity)) {
							application.wentToBackground = true;
							if (!application.isArmDisarmRunning()) {
								application.disconnectCamera();
								application.uninitCamera();
							}
						}
					}
				}).start();
			} catch (Exception e) {
				// Catches only failures in creating or starting the thread, not those inside
				// run().
				Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
		// getting values from selected HashMap
		Intent intent = null;
		// Items come from optionsList, built by createOption, so each is a HashMap with the
		// "option" key.
		HashMap<String, String> option = (HashMap<String, String>) parent
				.getItemAtPosition(position);

		// Matching is by exact English label text, so a label changed in initList must be changed
		// here too.
		if (option.get("option").equals("Motion Sensitivity")) {
			intent = new Intent(getApplicationContext(),
					MotionSensitivityActivity.class);
		} else if (option.get("option").equals("Audio and Motion Detection")) {
			intent = new Intent(getApplicationContext(),
					AudioMotionDetectionActivity.class);
		} else if (option.get("option").equals("Manage Your Account")) {
			intent = new Intent(getApplicationContext(),
					ManageAccountActivity.class);
		} else if (option.get("option").equals("Manage Shared Devices")) {
			intent = new Intent(getApplicationContext(),
					DeviceListUninviteActivity.class);
		} else if (option.get("option").equals("Signal Strength")) {
			intent = new Intent(getApplicationContext(),
					WifiSignalActivity.class);
			// Tells WifiSignalActivity it was opened from settings.
			intent.putExtra("source", "settings");
		} else if (option.get("option").equals("Cloud Services")) {
			intent = new Intent(getApplicationContext(),
					CloudServicesActivity.class);
		} else if (option.get("option").equals("Picture Quality")) {
			intent = new Intent(getApplicationContext(),
					PictureQualityActivity.class);
		} else if (option.get("option").equals("Night Vision")) {
			intent = new Intent(getApplicationContext(),
					NightVisionActivity.class);
		} else if (option.get("option").equals("LED Indicator")) {
			// A device of type 6 gets the GO360 variant; any other type, or no device, gets the
			// standard screen.
			if (currentDevice != null && currentDevice.getType() == 6) {
				intent = new Intent(getApplicationContext(),
						GO360LEDIndicatorActivity.class);
			} else {
				intent = new Intent(getApplicationContext(),
						LEDIndicatorActivity.class);
			}
		} else if (option.get("option").equals("Change Camera Passwords")) {
			intent = new Intent(getApplicationContext(),
					ChangeCameraPasswordActivity.class);
		} else if (option.get("option").equals("Manage Subscription")) {

		} else if (option.get("option").equals("Add Camera")) {
			intent = new Intent(getApplicationContext(),
					AddCameraStep1Activity.class);
			// Marks settings as the parent of the add-camera flow.
			intent.putExtra("PARENT", "settings");
		} else if (option.get("option").equals("WiFi Setup")) {
			intent = new Intent(getApplicationContext(),
					WifiListActivity.class);
		} else if (option.get("option").equals("Arming Delay")) {
			intent = new Intent(getApplicationContext(),
					ArmingDelayActivity.class);
		} else if (option.get("option").equals("Recording")) {
			intent = new Intent(getApplicationContext(), RecordingActivity.class);
		} else if (option.get("option").equals("Cloud Recording")) {
			intent = new Intent(getApplicationContext(),
					AWSRecordingActivity.class);
		} else if (option.get("option").equals("Network Settings")) {
			intent = new Intent(getApplicationContext(),
					IPSettingsActivity.class);
		} else if (option.get("option").equals("Camera Details")) {
			intent = new Intent(getApplicationContext(),
					CameraDetailsActivity.class);
			// Marks settings as the parent of the details screen.
			intent.putExtra("PARENT", "settings");
		} else if (option.get("option").equals("Set Timezone")) {
			intent = new Intent(getApplicationContext(),
					TimezoneActivity.class);

		} else if (option.get("option").equals("Call Button Contacts")) {
			intent = new Intent(getApplicationContext(),
					CallButtonActivity.class);

		} else if (option.get("option").equals("Legal and Compliance")) {
			intent = new Intent(getApplicationContext(),
					FCCComplianceActivity.class);
		}

		// A label with no target leaves intent null, so the tap does nothing and this screen stays
		// open.
		if (intent != null) {
			redirect(intent);
		}
	}

	/**
	 * Init options list depending on the camera type
	 */
	private void initList() {
		// Clearing first keeps a repeated call from adding the rows twice.
		optionsList.clear();
		// check if the camera is shared with the user
		boolean shared = false;
		// shared is true when getShared() is non-zero and stays false when there is no device.
		if (currentDevice != null) {
			if (currentDevice.getShared() != 0) {
				shared = true;
			} else {
				shared = false;
			}
		}

		// These two rows and "Legal and Compliance" are added for every device type.
		optionsList.add(createOption("option", "Manage Your Account"));
		optionsList.add(createOption("option", "Manage Shared Devices"));

		// Example for type 3, not shared: Manage Your Account, Manage Shared Devices, Signal
		// Strength, Motion Sensitivity, Picture Quality, Change Camera Passwords, Set Timezone,
		// Night Vision, Camera Details, Legal and Compliance, 10 rows; when shared, the password
		// row is left out, giving 9.
		if (currentDevice != null && currentDevice.getType() == 3) {
			optionsList.add(createOption("option", "Signal Strength"));
			optionsList.add(createOption("option", "Motion Sensitivity"));
			optionsList.add(createOption("option", "Picture Quality"));
			// Each branch shows "Change Camera Passwords" only when the device is not shared with
			// the user.
			if (!shared)
				optionsList.add(createOption("option", "Change Camera Passwords"));
			optionsList.add(createOption("option", "Set Timezone"));
			optionsList.add(createOption("option", "Night Vision"));
			optionsList.add(createOption("option", "Camera Details"));
		} else if (currentDevice != null && currentDevice.getType() == 4) {
			optionsList.add(createOption("option", "Audio and Motion Detection"));
			optionsList.add(createOption("option", "Picture Quality"));
			if (!shared)
				optionsList.add(createOption("option", "Change Camera Passwords"));
			optionsList.add(createOption("option", "Call Button Contacts"));
			optionsList.add(createOption("option", "Arming Delay"));
			optionsList.add(createOption("option", "Set Timezone"));
			optionsList.add(createOption("option", "Night Vision"));
			optionsList.add(createOption("option", "Camera Details"));
		} else if (currentDevice != null && currentDevice.getType() == 6) {
			optionsList.add(createOption("option", "Motion Sensitivity"));
			optionsList.add(createOption("option", "Picture Quality"));
			if (!shared)
				optionsList.add(createOption("option", "Change Camera Passwords"));
			optionsList.add(createOption("option", "Set Timezone"));
			optionsList.add(createOption("option", "Night Vision"));
			optionsList.add(createOption("option", "Camera Details"));
		} else {
			optionsList.add(createOption("option", "Signal Strength"));
			optionsList.add(createOption("option", "Motion Sensitivity"));
			optionsList.add(createOption("option", "Recording"));
			optionsList.add(createOption("option", "Picture Quality"));
			if (!shared)
				optionsList.add(createOption("option", "Change Camera Passwords"));
			optionsList.add(createOption("option", "Arming Delay"));
			optionsList.add(createOption("option", "Set Timezone"));
			optionsList.add(createOption("option", "Night Vision"));
			optionsList.add(createOption("option", "LED Indicator"));
			optionsList.add(createOption("option", "Camera Details"));
		}
		optionsList.add(createOption("option", "Legal and Compliance"));
	}

	/**
	 * Builds the single-entry map that one list row needs; every caller here passes "option" as
	 * the key.
	 */
	private HashMap<String, String> createOption(String key, String name) {
		HashMap<String, String> option = new HashMap<>();
		option.put(key, name);
		return option;
	}

}
