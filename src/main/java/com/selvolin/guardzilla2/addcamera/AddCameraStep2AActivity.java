/*
 * Collects a camera's name, 20-character ID and passcode, stores the camera as a device record for
 * the current user, and moves on to a WiFi signal test. The ID can be typed, filled from a barcode
 * scan through onActivityResult, or filled from a LAN search. runSearch shows a progress dialog
 * and calls application.cameraSearch on a worker thread, leaving the list in devices. lanSearch
 * then dismisses the dialog and, on the UI thread, fills the field from one result, offers a popup
 * for several, or searches again. onCreate reads the PARENT, SOURCE and MODE extras with defaults
 * and records them with the step name in the alarm settings.
 */
package com.selvolin.guardzilla2.addcamera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.settings.WifiSignalActivity;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.util.List;

/*
 * The Add Camera - Step 2 Activity
 */

public class AddCameraStep2AActivity extends BaseActivity {
	/**
	 * Holds this so the anonymous listeners and runnables can pass the activity as a Context.
	 */
	private final AddCameraStep2AActivity activity = this;
	private View btnNext;
	private View btnBack;
	private View btnHelp;
	private TextView btnSearch;
	private TextView btnScan;
	private EditText txtDeviceName;
	private EditText txtDeviceUID;
	private EditText txtDevicePasscode;
	private DeviceDataSource datasource;
	private Device device;
	private String parentActivityName;
	private String sourceActivityName;
	private String mode;
	/**
	 * Replaced by each runSearch and dismissed by lanSearch or onDestroy.
	 */
	private ProgressDialog loading;
	/**
	 * Written by the search worker thread and read by lanSearch; stays null until a search has
	 * returned.
	 */
	private List<LanDevice> devices = null;
	/**
	 * Counts automatic re-searches after empty results and is never reset, so one screen gets at
	 * most three retries in total.
	 */
	private int searchRetry = 0;

	/**
	 * parseActivityResult gives null for results that did not come from the scanner, leaving the
	 * field unchanged. A scanned value still has to pass the 20-character check on Next.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		IntentResult scan = IntentIntegrator.parseActivityResult(requestCode,
				resultCode, data);
		if (scan != null) {
			txtDeviceUID.setText(scan.getContents());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup the default template settings
		setupTemplateLayout(R.layout.v2_add_camera_step2_a,
				"Setup Device Information", false, "help");
		// **
		// ** - Initialize all of the views and buttons
		// **
		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		txtDeviceName = (EditText) findViewById(R.id.txtDeviceName);
		txtDevicePasscode = (EditText) findViewById(R.id.txtDevicePasscode);
		txtDeviceUID = (EditText) findViewById(R.id.txtDeviceUID);
		btnSearch = (TextView) findViewById(R.id.btnSearch);
		btnScan = (TextView) findViewById(R.id.btnScanQR);
		btnHelp = findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(getApplicationContext(),
						HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		});
		// **
		// ** - Get the Command Used to Launch This Activity Including the
		// Parent If Any
		// **
		if (getIntent().hasExtra("PARENT")) {
			parentActivityName = getIntent().getExtras().getString("PARENT");
		} else {
			parentActivityName = "settings";
		}
		if (getIntent().hasExtra("SOURCE")) {
			sourceActivityName = getIntent().getExtras().getString("SOURCE");
		} else {
			sourceActivityName = "Step1a";
		}
		if (getIntent().hasExtra("MODE")) {
			mode = getIntent().getExtras().getString("MODE");
		} else {
			mode = "new";
		}
		// Only the presence of SCAN matters; its value is never read.
		if (getIntent().hasExtra("SCAN")) {
			runSearch();
		}
		// **
		// ** - Store the last settings into the preferences
		// **
		application.getAlarmSettings().edit();
		application.getAlarmSettings().putString("add_camera_step", "Step2a");
		application.getAlarmSettings().putString("add_camera_parent",
				parentActivityName);
		application.getAlarmSettings().putString("add_camera_source",
				sourceActivityName);
		application.getAlarmSettings().putString("add_camera_mode", mode);
		application.getAlarmSettings().commit();
		// **
		// ** - Clear out the password field
		// **
		txtDevicePasscode.setText("");
		// **
		// ** - Move to next step on click
		// **
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String name = txtDeviceName.getText().toString().trim();
				String uid = txtDeviceUID.getText().toString().trim();
				String pass = txtDevicePasscode.getText().toString().trim();
				// **
				// ** - Make sure all of the fields are filled out
				// **
				if (name.length() == 0 || pass.length() == 0) {
					Toast.makeText(application.context,
							"All fields are required!", Toast.LENGTH_SHORT)
							.show();
				} else {
					// **
					// ** - Make sure the UID is exactly 20 characters
					// **
					if (uid.length() != 20) {
						Toast.makeText(application.context,
								"Could not locate the Camera Device ID!",
								Toast.LENGTH_SHORT).show();
					} else {
						//**
						//** - Store the parameters the user has set in the preferences
						//**
						SharedPreferences.Editor edit = application.signupPrefs.edit();
						edit.putString("device_name", name);
						edit.putString("device_uid", uid);
						edit.putString("device_pass", pass);
						edit.commit();
						application.getAlarmSettings().edit();
						application.getAlarmSettings().putString("LAST_UID", uid);
						application.getAlarmSettings().commit();
						//**
						//** - Find the device in the datasource or create it
						//**
						datasource = new DeviceDataSource(activity);
						datasource.open();
						// The lookup is scoped to the UserID stored in signupPrefs, or 0 when none
						// is stored, so one UID can map to different records for different users.
						device = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
						if (device == null) {
							// The passcode is stored encrypted with RestHandler.encryptPostData
							// and then Base64-encoded. application.connectCamera runs only when
							// createDevice returns a record.
							device = datasource.createDevice(uid, name,
									Base64.encodeToString(
											RestHandler.encryptPostData(pass),
											Base64.DEFAULT), 1,
									application.signupPrefs.getInt("UserID",
											0), 0, "", "");
							if(device == null) {
								Toast.makeText(activity, 
										"Error adding the Camera!",
										Toast.LENGTH_SHORT).show();
							} else {
								application.connectCamera(device);
							}
						} else {
							// An existing record keeps its other fields; only the name and the
							// encrypted, encoded password are replaced before the update and
							// connect.
							device.setName(name);
							device.setPassword(Base64.encodeToString(
											RestHandler.encryptPostData(pass),
											Base64.DEFAULT));
							datasource.updateDevice(device);
							application.connectCamera(device);
						}
						//**
						//** - Close the datasource
						//**
						datasource.close();
						//**
						//** - Test the wifi signal of the indoor camera
						//**
						Intent i = new Intent(getApplicationContext(), WifiSignalActivity.class);
						i.putExtra("source", "indoor");
						i.putExtra("package", packageName);
						i.putExtra("class", className);
						startActivity(i);
						finish();
					}
				}
			}
		});
		// **
		// ** - Cancel returning to original activity
		// **
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getApplicationContext(),
						AddCameraStep1Activity.class);
				i.putExtra("PARENT", parentActivityName);
				i.putExtra("MODE", mode);
				startActivity(i);
				finish();
			}
		});
		// **
		// ** - Perform the ip scan to find the device id
		// **
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				runSearch();
			}
		});
		// **
		// ** - Launch the barcode scanner
		// **
		btnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new IntentIntegrator(activity).initiateScan();
			}
		});
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent(getApplicationContext(),
				AddCameraStep1Activity.class);
		i.putExtra("PARENT", parentActivityName);
		i.putExtra("MODE", mode);
		startActivity(i);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog still showing from a search, so it is not left attached to a
		// destroyed activity.
		if (loading != null) {
			loading.dismiss();
			loading = null;
		}
	}
	
	/*
	 * The runnable to finalize the LAN search results
	 */
	final private Runnable lanSearch = new Runnable() {
		// Runs after runSearch's worker has filled devices. It dismisses the dialog on a new
		// thread, then posts the result handling to the UI thread, where views may be touched.
		public void run() {
			new Thread(new Runnable() {
				public void run() {
					if (loading != null) {
						loading.dismiss();
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// With an empty list, counts 0, 1 and 2 each trigger another search;
							// at 3 the "No Cameras" toast is shown instead.
							if (devices.size() == 0) {
								if (searchRetry < 3) {
									searchRetry++;
									runSearch();
								} else {
									Toast.makeText(application.context,
											"No Cameras could be located!",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								// A single result is filled in directly. Several results open a
								// popup anchored to the UID field, listing each UID plus a
								// "Cancel" entry.
								if (devices.size() == 1) {
									txtDeviceUID.setText(devices.get(0).UID);
								} else {
									PopupMenu cameraMenu = new PopupMenu(
											activity, txtDeviceUID);
									for (int x = 0; x < devices.size(); x++) {
										cameraMenu.getMenu().add(
												devices.get(x).UID);
									}
									cameraMenu.getMenu().add("Cancel");
									cameraMenu
											.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
												public boolean onMenuItemClick(
														MenuItem item) {
													// Any title other than "Cancel" is copied into the
													// UID field, and returning true marks the click as
													// handled.
													if (!item.getTitle()
															.equals("Cancel")) {
														txtDeviceUID.setText(item
																.getTitle());
													}
													return true;
												}
											});
									cameraMenu.show();
								}
							}
						}
					});
				}
			}).start();
		}
	};

	/**
	 * The dialog is created through runOnUiThread because runSearch is called both from onCreate
	 * and from lanSearch. The search itself blocks, so it runs on its own thread and starts
	 * lanSearch only after devices has been assigned.
	 */
	private void runSearch() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loading = new ProgressDialog(activity);
				loading.setTitle("Searching For Cameras...");
				loading.setMessage("Please wait.");
				loading.setCancelable(false);
				loading.setIndeterminate(true);
				loading.show();
			}
		});
		new Thread(new Runnable() {
			public void run() {
				devices = application.cameraSearch(false);
				new Thread(lanSearch).start();
			}
		}).start();
	}

}
