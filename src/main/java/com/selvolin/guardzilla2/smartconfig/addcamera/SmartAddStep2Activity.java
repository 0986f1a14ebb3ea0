/*
 * Drives the step where a camera found on the local network gets a name and passcode, is saved as
 * a device record, and is connected to. For outdoor cameras, onCreate starts a Cooee broadcast of
 * the saved Wi-Fi SSID, password and phone IP, and runs a LAN search at the same time. For indoor
 * cameras, it first scans Wi-Fi, joins the first open network with one of the checked SSID
 * prefixes, and then searches. The search thread fills the UID label or offers a popup of found
 * UIDs, and the shared flags mConfigRunning and mStopConfig let the search end the broadcast. The
 * Next button writes the record and connects on a background thread, and receiveChannelInfo then
 * routes to the next screen, or deletes the record and shows an error, depending on the result
 * code and a server permission check.
 */
package com.selvolin.guardzilla2.smartconfig.addcamera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.broadcom.cooee.Cooee;
import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.settings.DeviceListActivity;
import com.selvolin.guardzilla2.settings.WifiListAdapter;
import com.selvolin.guardzilla2.settings.WifiNetwork;
import com.selvolin.guardzilla2.settings.WifiSignalActivity;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IRegisterIOTCListener; only receiveChannelInfo acts on the callbacks, and the other
 * callback methods are empty.
 */
public class SmartAddStep2Activity extends BaseActivity implements IRegisterIOTCListener {
	private View btnNext;
	private View btnBack;
	private View btnHelp;
	private TextView lblDeviceUID;
	private EditText txtDeviceName;
	private EditText txtDevicePasscode;

	private Device device;
	private DeviceDataSource datasource;

	/**
	 * Self reference used by the anonymous runnables and listeners, where a bare this would mean
	 * the inner object.
	 */
	private SmartAddStep2Activity activity = this;

	/**
	 * Replaced, not appended, by each search pass; written on the search thread and read on the UI
	 * thread after the loop ends.
	 */
	private List<LanDevice> devices = null;
	/**
	 * Read from signupPrefs in onCreate. The value "new" hides the passcode field, filters already
	 * active outdoor UIDs in the search, and sends Back to step 1.
	 */
	private String add_path;
	private String camera_type;
	/**
	 * Counts search passes. It is a field and is not reset here, so a later search run in the same
	 * activity starts from the count the previous one reached.
	 */
	private int searchRetry = 0;
	/**
	 * Set from the "retry" intent extra; decides whether an empty search opens the retry screen or
	 * the failed screen.
	 */
	private boolean isRetry = false;

	/**
	 * Shared by the broadcast thread, its watchdog and the search thread. It is true while the
	 * broadcast should continue, and it is read when the search starts to pick 12 rather than 3
	 * passes.
	 */
	private boolean mConfigRunning = false;
	/**
	 * Setting this to true ends the send loop in configRunnable; runSmartConfig clears it before
	 * the sender starts.
	 */
	boolean mStopConfig = false;
	public String smartSSID = "";
	public String smartPassword = "";
	/**
	 * The phone's Wi-Fi IPv4 address as returned by WifiInfo.getIpAddress, passed unchanged to
	 * every Cooee.send call.
	 */
	int mLocalIp;

	/**
	 * Single progress dialog shared by the search, connection and result handlers. Each path that
	 * ends a wait dismisses and nulls it on the UI thread.
	 */
	private ProgressDialog loading;
	/**
	 * UID from an earlier pass through this step, kept in signupPrefs as add_camera_uid. It is
	 * passed to cameraSearch, and its record is deleted when Next is pressed with a different UID.
	 */
	private String lastAddedUID = "";

	private Runnable lanSearch = new Runnable() {
		@Override
		public void run() {
			// The search runs on its own thread because the retry loop sleeps and calls the camera
			// search repeatedly.
			Thread t = new Thread(new Runnable() {
				public void run() {
					// Polls every 500 ms until the application's ScanRunning flag clears, so this
					// search does not start while that flag is set.
					while (application.ScanRunning) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					devices = new ArrayList<LanDevice>();
					// Chosen once, when the wait ends. With the broadcast still running the search
					// allows 12 passes, each followed by a 1 second sleep; otherwise it allows 3.
					int retryCount = (mConfigRunning ? 12 : 3);

					// The loop ends on the first pass that finds at least one device, or when
					// searchRetry reaches retryCount.
					while (devices.size() == 0
							&& searchRetry < retryCount) {
						// The camera layer is reset before every search pass.
						application.uninitCamera();
						application.initCamera();

						devices = application.cameraSearch(false, lastAddedUID);
						// Inside the loop searchRetry is below retryCount, so every pass
						// increments it. For example, with retryCount 3 the passes run at 0, 1 and
						// 2, and the loop stops at 3.
						if (searchRetry < retryCount) {
							searchRetry++;
						}
						else if (mConfigRunning){
							searchRetry = 0;
						}

						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							Guardzilla.appendLog(e.getMessage(), activity
									.getClass().getSimpleName());
						}

						if (devices.size() != 0) {
							// Keying by UID drops duplicate entries for the same camera; the
							// rebuilt list follows HashMap order, not search order.
							Map<String, LanDevice> deviceMap = new HashMap<String, LanDevice>();

							for (LanDevice device : devices) {
								deviceMap.put(device.UID, device);
							}

							// Only for a new outdoor camera are UIDs already in ActiveDevicesList
							// removed. lastAddedUID is kept, so the camera from an earlier attempt
							// can still be picked.
							if (add_path.equals("new") && camera_type.equals("outdoor") && application.ActiveDevicesList != null) {
								for (String uid : application.ActiveDevicesList) {
									if (deviceMap.containsKey(uid) && !uid.equals(lastAddedUID)) {
										deviceMap.remove(uid);
									}
								}
							}

							devices.clear();
							for (String uid : deviceMap.keySet()) {
								devices.add(deviceMap.get(uid));
							}
						}
					}

					// Reaching here, with or without results, ends the broadcast: the send loop
					// exits on mStopConfig and the watchdog loop exits on mConfigRunning.
					mConfigRunning = false;
					mStopConfig = true;

					// The label, popup and dialog may only be touched on the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (loading != null) {
								loading.dismiss();
								loading = null;
							}

							// With no camera found, this activity finishes and hands over to the
							// retry or failed screen chosen by isRetry.
							if (devices.size() == 0) {
								//Camera not found
								Intent i;
								if (isRetry) {
									i = new Intent(getApplicationContext(), SmartAddRetryActivity.class);
								} else {
									i = new Intent(getApplicationContext(), SmartAddFailedActivity.class);
								}
								startActivity(i);
								finish();
							} else {
								// A single result fills the label directly; several results open a
								// popup anchored on the label so the user can pick one.
								if (devices.size() == 1) {
									lblDeviceUID.setText(devices.get(0).UID);
								} else {
									//Camera devices found on the network
									PopupMenu cameraMenu = new PopupMenu(activity, lblDeviceUID);

									for (int x = 0; x < devices.size(); x++) {
										cameraMenu.getMenu().add(devices.get(x).UID);
									}
									// Cancel is matched by its title, so choosing it leaves the
									// label unchanged.
									cameraMenu.getMenu().add("Cancel");

									cameraMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
										@Override
										public boolean onMenuItemClick(MenuItem item) {
											if (!item.getTitle().equals("Cancel")) {
												lblDeviceUID.setText(item.getTitle());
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
			});
			t.start();
		}
	};

	private Thread configThread = null;
	/**
	 * Sends the SSID, password and IP in a tight loop until mStopConfig is set, either by the
	 * watchdog in runSmartConfig or by the end of the LAN search.
	 */
	private Runnable configRunnable = new Runnable() {
		@Override
		public void run() {
			mConfigRunning = true;
			Guardzilla.appendLog("Starting the smart config broadcast process...");
			Cooee.SetPacketInterval(8);
			while (!mStopConfig) {
				Cooee.send(smartSSID, smartPassword, mLocalIp);
			}
			Guardzilla.appendLog("Completed the smart config broadcast process...");
			mConfigRunning = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.returnToMain = false;
		this.add_path = this.application.signupPrefs.getString("add_path", "");
		this.camera_type = this.application.signupPrefs.getString("camera_type", "indoor");
		// Loaded here, before runSearch starts at the end of onCreate, because the search thread
		// passes it to cameraSearch.
		this.lastAddedUID = this.application.signupPrefs.getString("add_camera_uid", "");

		setupTemplateLayout(R.layout.v2_smart_addcamera_step2, "Name Your Guardzilla", false, "help");
		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);

		// setting imageview
		ImageView imgCamera = (ImageView) findViewById(R.id.imgCamera);
		if (camera_type.equals("outdoor")) {
			imgCamera.setImageDrawable(getResources().getDrawable(R.drawable.ioc_front));
		}

		txtDeviceName = (EditText) findViewById(R.id.txtDeviceName);
		txtDevicePasscode = (EditText) findViewById(R.id.txtDevicePasscode);
		lblDeviceUID = (TextView) findViewById(R.id.lblDeviceUID);

		//Restoring values saved before opening help
		if (application.signupPrefs.contains("step2_name")) {
			// These keys exist only after the help button saved them; the Next button removes them
			// once the values are accepted.
			txtDeviceName.setText(application.signupPrefs.getString("step2_name", ""));
			txtDevicePasscode.setText(application.signupPrefs.getString("step2_pass", ""));
			lblDeviceUID.setText(application.signupPrefs.getString("step2_uid", ""));
		}

		// Without the extra, isRetry stays false and an empty search leads to the failed screen.
		if (getIntent().hasExtra("retry")) {
			isRetry = getIntent().getBooleanExtra("retry", false);
		}

		btnHelp = findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Storing data entered so far in case we need to start over.
				String txtName = txtDeviceName.getText().toString().trim();
				String lblUID = lblDeviceUID.getText().toString().trim();
				String txtPass = txtDevicePasscode.getText().toString().trim();

				// Written with commit before this activity finishes and help opens, so the restore
				// block in onCreate finds them.
				SharedPreferences.Editor editor = application.signupPrefs.edit();
				editor.putString("step2_name", txtName);
				editor.putString("step2_uid", lblUID);
				editor.putString("step2_pass", txtPass);
				editor.commit();

				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				// The activity finishes here, so the restore block above is what brings the fields
				// back when it starts again.
				finish();
			}
		});

		// for a new camera, use the default passcode and hide the passcode textfield
		if (add_path.equals("new")) {
			// New cameras always get the passcode admin. The field is hidden but still read by the
			// Next button, so it passes the empty check.
			txtDevicePasscode.setText("admin");
			txtDevicePasscode.setVisibility(View.GONE);
		} else {
			txtDevicePasscode.setVisibility(View.VISIBLE);
		}

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String name = txtDeviceName.getText().toString().trim();
				final String uid = lblDeviceUID.getText().toString().trim();
				final String pass = txtDevicePasscode.getText().toString().trim();

				// Checks run in order: name and passcode must be non-empty after trimming, then
				// the UID must have exactly 20 characters, which an empty label fails.
				if (name.length() == 0 || pass.length() == 0) {
					Toast.makeText(activity, "All fields are required!", Toast.LENGTH_SHORT).show();
				} else if (uid.length() != 20) {
					Toast.makeText(activity, "Could not locate the Camera Device ID!",
							Toast.LENGTH_SHORT).show();
				}
				else {
					// This lookup feeds only the stale-record cleanup below; the connection thread
					// looks the device up again.
					datasource = new DeviceDataSource(activity);
					datasource.open();
					device = datasource.getDeviceByUID(uid,
							application.signupPrefs.getInt("UserID", 0));

					// If an earlier attempt stored a different UID, its record is deleted, so only
					// the camera now chosen keeps one.
					if (lastAddedUID.length() != 0 && !uid.equals(lastAddedUID)) {
						Device oldDevice = datasource.getDeviceByUID(lastAddedUID,
								application.signupPrefs.getInt("UserID", 0));
						if (oldDevice != null) {
							datasource.deleteDevice(oldDevice);
						}
					}

					datasource.close();

					// add_camera_uid now holds the chosen UID; receiveChannelInfo uses this key to
					// find and delete the record on failure.
					SharedPreferences.Editor editor = application.signupPrefs.edit();
					editor.putString("add_camera_uid", uid);
					editor.putString("device_name", name);
					editor.putString("device_uid", uid);
					editor.putString("device_pass", pass);
					editor.remove("step2_name");
					editor.remove("step2_pass");
					editor.remove("step2_uid");
					editor.commit();

					Guardzilla.appendLog("Set the device name in Step5, attempting to connect before proceeding to Step6");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The dialog stays up until receiveChannelInfo or the record-creation
							// failure path dismisses it.
							loading = new ProgressDialog(activity);
							loading.setTitle(getText(R.string.updating_camera));
							loading.setMessage(getText(R.string.please_wait));
							loading.setCancelable(false);
							loading.setIndeterminate(true);
							loading.show();
						}
					});

					// Connecting for naming w/pass and connect at the same time.
					new Thread(new Runnable() {
						// The database writes and the camera reset and connect run off the UI
						// thread.
						public void run() {
							Guardzilla.appendLog(String.format("In the connection thread for camera uid [%s]", uid),
									activity.getClass().getSimpleName());

							datasource = new DeviceDataSource(activity);
							datasource.open();

							device = datasource.getDeviceByUID(uid,
									application.signupPrefs.getInt("UserID", 0));

							// With no record yet, one is created with the name, a type from
							// camera_type, and the passcode run through
							// RestHandler.encryptPostData and then Base64-encoded.
							if (device == null) {
								Guardzilla.appendLog(String.format("Device record NOT found for uid [%s]", uid),
										activity.getClass().getSimpleName());
								int type = 0;

								// A missing camera_type counts as indoor and gives type 1; any
								// other value gives type 3.
								if (application.signupPrefs.getString("camera_type", "indoor")
										.equals("indoor")) {
									type = 1; // indoor
								} else {
									type = 3; // outdoor
								}

								device = datasource.createDevice(uid, name,
										Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT),
										type, application.signupPrefs.getInt("UserID", 0),
										0, "", "");

								// If creation fails, the dialog is dismissed and no connection is
								// attempted.
								if (device == null) {
									Guardzilla.appendLog(String.format("Failed to create the device record for uid [%s]", uid),
											activity.getClass().getSimpleName());
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (loading != null) {
												loading.dismiss();
												loading = null;
											}
											Toast.makeText(activity, "Error adding the Camera!",
													Toast.LENGTH_SHORT).show();
										}
									});
								} else {
									Guardzilla.appendLog(String.format("Created the device record for uid [%s]", uid),
											activity.getClass().getSimpleName());

									Guardzilla.appendLog(String.format("Created camera [%s] with name [%s]", uid, name),
											activity.getClass().getSimpleName());

									// Reset then connect, in the same order as the other connect
									// paths in this activity; the connection outcome is handled in
									// receiveChannelInfo.
									application.uninitCamera();
									application.initCamera();

									application.connectCamera(device, activity, false);
									Guardzilla.appendLog(String.format("Connecting to camera with uid [%s]", uid),
											activity.getClass().getSimpleName());
								}
							} else {
								Guardzilla.appendLog(String.format("Device record WAS found for uid [%s]", uid),
										activity.getClass().getSimpleName());
								int type = 0;

								if (application.signupPrefs.getString("camera_type", "indoor")
										.equals("indoor")) {
									type = 1; // indoor
								} else {
									type = 3; // outdoor
								}

								// An existing record keeps its UID and gets the entered name, the
								// re-encoded passcode and the current type.
								device.setName(name);
								device.setPassword(Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));
								device.setType(type);
								datasource.updateDevice(device);

								Guardzilla.appendLog(String.format("Updated name and password for camera with uid [%s]", uid),
									activity.getClass().getSimpleName());

								application.uninitCamera();
								application.initCamera();

								application.connectCamera(device, activity, false);
								Guardzilla.appendLog(String.format("Connecting to camera with uid [%s]", uid),
										activity.getClass().getSimpleName());
							}

							// Closed only after the connect call; the callbacks open their own
							// DeviceDataSource.
							datasource.close();


						}
					}).start();
				}

			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		// Indoor cameras go through scanWifi, whose receiver ends in runSearch. Outdoor cameras
		// start the broadcast and the search together.
		if (this.camera_type.equals("indoor")) {
			scanWifi();
		} else {
			runSmartConfig();
			runSearch();
		}
	}

	/**
	 * Back goes to step 1 on the new path and to the choose screen otherwise, after the camera
	 * listener is removed.
	 */
	private void goBack() {
		Intent i;
		if (this.add_path.equals("new")) {
			i = new Intent(getApplicationContext(), SmartAddStep1Activity.class);
		} else {
			i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
		}

		if (this.application.getCamera() != null) {
			this.application.getCamera().unregisterIOTCListener(this.activity);
		}
		redirect(i);
	}

	/**
	 * Starts the Cooee sender thread plus a watchdog that stops it after at most 180 one-second
	 * sleeps, or earlier once mConfigRunning goes false.
	 */
	@SuppressWarnings("deprecation")
	private void runSmartConfig() {
		// Credentials come from signupPrefs; empty strings are sent if the keys are missing.
		smartSSID = application.signupPrefs.getString("network_ssid", "");
		smartPassword = application.signupPrefs.getString("network_pass", "");

		//this phone's ip is sent along with the smart config broadcast
		WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiInfo wifiinfo = manager.getConnectionInfo();
		// getIpAddress returns the address as an int; it is logged in hex and passed to Cooee.send
		// unchanged.
		int ip = wifiinfo.getIpAddress();
		mLocalIp = ip;
		Guardzilla.appendLog(String.format("ip: 0x%x", ip));

		Guardzilla.appendLog("Starting the smart config broadcast process...", this.getClass().getSimpleName());

		if (configThread != null) {
			configThread = null;
		}

		configThread = new Thread(configRunnable);
		// Must be cleared before the thread starts, or the send loop would exit immediately after
		// an earlier stop. mConfigRunning is set before start, so the watchdog does not end the
		// broadcast before the send thread has begun.
		mStopConfig = false;
		mConfigRunning = true;
		configThread.start();

		new Thread(new Runnable() {
			public void run() {

				Guardzilla.appendLog("Running the Smart Config, sleeping for 60 seconds.");
				int counter = 0;
				try {
					// Exits after 180 iterations, about three minutes, or as soon as the search
					// thread clears mConfigRunning.
					while (mConfigRunning && counter < 180) {
						Thread.sleep(1000);
						counter++;
					}

					mConfigRunning = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Guardzilla.appendLog("Finished the Smart Config, stopping the process.");
				// This runs whether or not the sleep was interrupted, so the send loop is always
				// told to stop from this thread.
				mStopConfig = true;
				try {
					if( configThread != null ){
						// Waits for the send loop to return from its current Cooee.send before the
						// reference is dropped.
						configThread.join();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				configThread = null;
			}
		}).start();
	}

	private void runSearch() {
		// Any dialog still showing is replaced by the searching dialog.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loading != null) {
					loading.dismiss();
					loading = null;
				}
				loading = new ProgressDialog(activity);
				loading.setTitle(getText(R.string.searching_for_camera));
				loading.setMessage(getText(R.string.please_wait));
				loading.setCancelable(false);
				loading.setIndeterminate(true);
				loading.show();
			}
		});

		// lanSearch starts its own worker thread, so this thread only launches it and ends.
		Thread lanSearchThread = new Thread(lanSearch);
		lanSearchThread.start();
	}

	/*
	 * Scan for nearest wifi access points
	 */
	private WifiReceiver receiverWifi;
	WifiListAdapter wifiAdapter;
	private WifiManager wifiManager;
	private List<WifiNetwork> networks = null;
	private WifiNetwork selectedNetwork = null;
	/**
	 * Rebuilt on each received scan and read by updateWifiInfo.
	 */
	private final ArrayList<WifiNetwork> wifiList = new ArrayList<WifiNetwork>();

	/**
	 * Handles one scan result broadcast: it unregisters itself, rebuilds wifiList from
	 * getScanResults, and passes control to updateWifiInfo.
	 */
	class WifiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {
			Guardzilla.appendLog("Completed wifi network scan...");
			// Unregistering first means only the first broadcast after registration is handled;
			// the direct call from scanWifi also unregisters here.
			activity.unregisterReceiver(this);
			wifiList.clear();

			List<ScanResult> scanResults = wifiManager.getScanResults();

			for (int i = 0; i < scanResults.size(); i++) {
				// ScanResult.frequency is in MHz and the 5 GHz channels lie above 5000, so only
				// lower frequencies are kept.
				ScanResult scan = scanResults.get(i);
				WifiNetwork wifi = new WifiNetwork();

				// only 2.4 GHz networks
				if (scan.frequency <= 5000) {
					wifi.SSID = scan.SSID;

					byte security = 0;// 0-none; 1=wep; 2=tkip; 3=aes;
					byte enc_type = 0;// 0-none; 2=wpa; 3=wpa2;

					String capabilities = scanResults.get(i).capabilities;

					// The cipher is taken from the capabilities text with CCMP checked first, so a
					// mixed entry such as [WPA2-PSK-CCMP+TKIP] counts as AES.
					if (capabilities.contains("CCMP")) {
						security = 3;// AES
					} else if (capabilities.contains("TKIP")) {
						security = 2;// TKIP
					} else if (capabilities.contains("WEP")) {
						security = 1;// WEP
					} else {
						security = 0;// NONE
					}

					if (security != 1) {
						// WPA2 is checked before WPA because the text WPA2 also contains WPA.
						if (capabilities.contains("WPA2")) {
							enc_type = 3;// WPA2
						} else if (capabilities.contains("WPA")) {
							enc_type = 2;// WPA
						} else {
							enc_type = 0;// NONE
						}
					} else {
						enc_type = 0;// keeping encryption none for wep
					}

					wifi.enc_type = enc_type;
					wifi.security = security;

					// Worked example: [WPA2-PSK-CCMP] gives security 3 and enc_type 3, so
					// enc_level 6 and WPA2-AES. [WPA-PSK-TKIP] gives 2 and 2, so enc_level 3 and
					// WPA-TKIP.
					byte enc_level = 0;// 1=None; 2=WEP; 3=WPA/TKIP; 4=WPA/AES;
										// 5=RSN/TKIP; 6=RSN/AES

					if (security == 0 && enc_type == 0) {
						enc_level = 1;
						wifi.network_type = "None";
					} else if (security == 1 && enc_type == 0) {
						enc_level = 2;
						wifi.network_type = "WEP";
					} else if (security == 2 && enc_type == 2) {
						enc_level = 3;
						wifi.network_type = "WPA-TKIP";
					} else if (security == 3 && enc_type == 2) {
						enc_level = 4;
						wifi.network_type = "WPA-AES";
					} else if (security == 2 && enc_type == 3) {
						enc_level = 5;
						wifi.network_type = "WPA2-TKIP";
					} else if (security == 3 && enc_type == 3) {
						enc_level = 6;
						wifi.network_type = "WPA2-AES";
					} else {
						// Other pairs, such as [WPA-PSK] with no cipher named (security 0,
						// enc_type 2), get enc_level 0 and leave network_type unassigned here.
						enc_level = 0;
					}

					wifi.enc_level = enc_level;

					System.out.println(scanResults.get(i).SSID);
					wifiList.add(wifi);
				}
			}

			updateWifiInfo();
		}
	}

	/**
	 * Looks for the first open network whose upper-cased SSID starts with one of the two prefixes,
	 * then adds and joins it. It calls runSearch afterwards whether or not one was found.
	 */
	private void updateWifiInfo() {
		for (WifiNetwork wifi : wifiList) {
			if (wifi.SSID.toUpperCase().startsWith("GUARDZILLA-") || wifi.SSID.toUpperCase().startsWith("GUARDZILLA_")) {
				if (wifi.network_type.equals("None")) {
					WifiConfiguration config = new WifiConfiguration();
					// WifiConfiguration expects a text SSID wrapped in double quotes; the same
					// quoted form is used to find the entry in getConfiguredNetworks.
					String ssid = "\"" + wifi.SSID + "\"";

					config.SSID = ssid;
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

					WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
					wifiManager.addNetwork(config);
					List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
					for (WifiConfiguration i : list) {
						if (i.SSID != null && i.SSID.equals(ssid)) {
							wifiManager.disconnect();
							// Passing true disables the other configured networks, so the phone
							// joins this one.
							wifiManager.enableNetwork(i.networkId, true);
							wifiManager.reconnect();

							break;
						}
					}

					wifiManager.setWifiEnabled(true);

					// Only the first matching open network is joined.
					break;
				}


			}
		}

		// runSearch is called without waiting for the join to complete.
		runSearch();
	}

	/**
	 * Shows the searching dialog, then on a worker thread turns Wi-Fi on if needed, registers
	 * WifiReceiver and starts a scan.
	 */
	public void scanWifi() {
		Guardzilla.appendLog("Starting wifi network scan...");

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loading = new ProgressDialog(activity);
				loading.setTitle(getText(R.string.searching_for_camera));
				loading.setMessage(getText(R.string.please_wait));
				loading.setCancelable(false);
				loading.setIndeterminate(true);
				loading.show();

			}
		});

		// starting thread to scan wifi
		Thread trd = new Thread(new Runnable() {
			public void run() {
				// if wifi is disabled
				if (!wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(true);
				}

				// The receiver is registered before startScan so the results broadcast arrives at
				// a listener that is already in place.
				receiverWifi = new WifiReceiver();
				activity.registerReceiver(receiverWifi, new IntentFilter(
						WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				if(!wifiManager.startScan()) {
					// The scan did not start, so no broadcast will come; use the last cached results.
					receiverWifi.onReceive(getApplicationContext(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				}
			}
		});
		trd.start();
	}

	/**
	 * Exits to another screen go through here, so this activity stops getting camera callbacks
	 * before it finishes.
	 */
	private void redirect(Intent i) {
		if (this.application.getCamera() != null) {
			this.application.getCamera().unregisterIOTCListener(this.activity);
		}
		startActivity(i);
		finish();
	}

	/**
	 * Counts reconnects after result 6 in receiveChannelInfo; after 3 the permission check runs
	 * instead. It is not reset in this activity.
	 */
	int connectionRetryCount = 0;

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {}

	/**
	 * Reacts to the connection result for the camera connected from Next; result codes other than
	 * 2, 5, 6, 8 and 10 are ignored.
	 */
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		switch(resultCode){
			case 2:
			{
				// On result 2 the device info request is sent before anything else is decided.
				this.application.getCamera().sendIOCtrl(0,
						AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ,
						AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());

				// If we connected to the camera wifi, go directly to step 3
				if (this.application.isOnGuardzillaWifi()) {
					// On the camera's own Wi-Fi no server check is made and the flow jumps to step
					// 3.
					this.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (loading != null) {
								loading.dismiss();
								loading = null;
							}

							Intent i = new Intent(activity.getApplicationContext(), SmartAddStep3Activity.class);

							if (i != null) {
								redirect(i);
							}
						}
					});

					break;
				}

				// If not connected to the camera wifi, we need to verify approval by the owner of the device
				JSONObject result = RestHandler.getCameraAuthorized(
						this.application.signupPrefs.getInt("UserID", 0),
						lblDeviceUID.getText().toString());
				// The server answer decides the outcome. HasCameraPermission true continues.
				// False, a missing key or a null response all lead to the failure branch below,
				// but only false and null show a dialog.
				boolean okToContinue = false;

				if (result != null) {
					try {
						okToContinue = result.getBoolean("HasCameraPermission");

						// The dialog is skipped when the activity is already finishing; its OK
						// button leads to the device list.
						if (!okToContinue && !this.activity.isFinishing()) {
							// Dismiss the loading dialog and show the not authorized message
							this.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (loading != null) {
										loading.dismiss();
										loading = null;
									}

									AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
									alertDialog.setTitle(getString(R.string.not_authorized))
											.setMessage(getString(R.string.not_authorized_msg))
											.setCancelable(true)
											.setNegativeButton(getText(R.string.ok_caps),
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															Intent i = new Intent(activity.getApplicationContext(), DeviceListActivity.class);
															activity.startActivity(i);
															activity.finish();
															dialog.dismiss();
														}
													}
											).show();
								}
							});
						}
					} catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}
				} else {
					okToContinue = false;
					this.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (loading != null) {
								loading.dismiss();
								loading = null;
							}

							new AlertDialog.Builder(activity)
							.setTitle("Error!")
							.setMessage("An error occurred.  Please check your internet connection and try again.")
							.setCancelable(true)
							.setNegativeButton(getText(R.string.ok_caps),
											   new DialogInterface.OnClickListener() {
												   public void onClick(DialogInterface dialog, int id) {
													   dialog.dismiss();
												   }})
							.show();
						}
					});
				}

				// On success the UID is stored under LAST_UID, isAfterSmartConfig is set, and the
				// flow moves to the Wi-Fi signal screen with source outdoor.
				if (okToContinue) {
					this.application.getAlarmSettings().edit();
					this.application.getAlarmSettings().putString("LAST_UID",
							this.application.signupPrefs.getString("add_camera_uid", ""));
					this.application.getAlarmSettings().commit();
					this.application.isAfterSmartConfig = true;

					this.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (loading != null) {
								loading.dismiss();
								loading = null;
							}

							Intent i = new Intent(getApplicationContext(), WifiSignalActivity.class);
							i.putExtra("source", "outdoor");
							i.putExtra("package", packageName);
							i.putExtra("class", className);
							redirect(i);
						}
					});
				} else {
					// In session mode 2, an IO control with eight zero bytes is sent and given two
					// seconds before the disconnect.
					if ( camera.getSessionMode() == 2 ){
						this.application.getCamera().sendIOCtrl(0, 0x40015,
								new byte[8]);
						try {
							Thread.sleep(2 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The connection is torn down and the camera layer reset before the record is
					// removed.
					this.application.disconnectCamera();
					this.application.uninitCamera();
					this.application.initCamera();

					// Delete the device record associated with this camera
					this.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The record found under add_camera_uid is deleted, so a refused
							// camera is not left in the local database.
							DeviceDataSource ds = new DeviceDataSource(application);
							ds.open();
							Device d = ds.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""),
									application.signupPrefs.getInt("UserID", 0));
							if (d != null) {
								ds.deleteDevice(d);
							}
							ds.close();
						}
					});
				}
				break;
			}
			// Result 5 is handled as a wrong passcode: disconnect, delete the record and show the
			// invalid password dialog.
			case 5:
				Guardzilla.appendLog("Incorrect Password for camera",
						this.activity.getClass().getSimpleName());

				this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (loading != null) {
							loading.dismiss();
							loading = null;
						}

						// Kill the connection
						application.disconnectCamera();

						DeviceDataSource ds = new DeviceDataSource(application);
						ds.open();
						Device d = ds.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""),
								application.signupPrefs.getInt("UserID", 0));
						if (d != null) {
							ds.deleteDevice(d);
						}
						ds.close();

						AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
						alertDialog.setTitle(getText(R.string.invalid_password))
								   .setMessage(getText(R.string.invalid_password_msg))
								   .setCancelable(true)
								   .setNegativeButton(getText(R.string.dismiss),
										   new DialogInterface.OnClickListener() {
											   public void onClick(DialogInterface dialog, int id) {
												   dialog.dismiss();
											   }})
								   .show();
					}
				});

				break;
			// Result 6 allows up to three reconnects, each rereading the record by add_camera_uid.
			// For example, the fourth timeout finds connectionRetryCount at 3 and falls through to
			// the permission check.
			case 6:
				Guardzilla.appendLog("Connection timed out", this.activity
						.getClass().getSimpleName());
				if(this.connectionRetryCount < 3){
					this.connectionRetryCount++;
					this.application.disconnectCamera();
					this.application.uninitCamera();
					this.application.initCamera();
					DeviceDataSource datasource = new DeviceDataSource(
							this.application);
					datasource.open();
					Device device = datasource.getDeviceByUID(
							this.application.signupPrefs.getString("add_camera_uid",
									""),
							this.application.signupPrefs.getInt("UserID", 0));
					datasource.close();
					this.application.connectCamera(device, this.activity, false);
					Guardzilla.appendLog(String.format(
							"Connecting to camera with uid [%s]",
							this.application.signupPrefs.getString("add_camera_uid",
									"")), this.activity.getClass()
							.getSimpleName());
				}
				else{
					// This is the same check as for result 2, except the failure branch here also
					// disconnects and shows a could-not-connect dialog, in addition to any
					// not-authorized or network error dialog.
					JSONObject result = RestHandler.getCameraAuthorized(
							this.application.signupPrefs.getInt("UserID", 0),
							lblDeviceUID.getText().toString());
					boolean okToContinue = false;

					if (result != null) {
						try {
							okToContinue = result.getBoolean("HasCameraPermission");

							if (!okToContinue && !this.activity.isFinishing()) {
								// Dismiss the loading dialog and show the not authorized message
								this.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (loading != null) {
											loading.dismiss();
											loading = null;
										}

										AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
										alertDialog.setTitle(getString(R.string.not_authorized))
												.setMessage(getString(R.string.not_authorized_msg))
												.setCancelable(true)
												.setNegativeButton(getText(R.string.ok_caps),
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int id) {
																Intent i = new Intent(activity.getApplicationContext(), DeviceListActivity.class);
																activity.startActivity(i);
																activity.finish();
																dialog.dismiss();
															}
														}
												).show();
									}
								});
							}
						} catch (JSONException jsonException) {
							jsonException.printStackTrace();
						}
					} else {
						okToContinue = false;
						this.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (loading != null) {
									loading.dismiss();
									loading = null;
								}

								new AlertDialog.Builder(activity)
										.setTitle("Error!")
										.setMessage("An error occurred.  Please check your internet connection and try again.")
										.setCancelable(true)
										.setNegativeButton(getText(R.string.ok_caps),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.dismiss();
													}})
										.show();
							}
						});
					}

					if (okToContinue) {
						this.application.getAlarmSettings().edit();
						this.application.getAlarmSettings().putString("LAST_UID",
								this.application.signupPrefs.getString("add_camera_uid", ""));
						this.application.getAlarmSettings().commit();
						this.application.isAfterSmartConfig = true;

						this.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (loading != null) {
									loading.dismiss();
									loading = null;
								}

								Intent i = new Intent(getApplicationContext(), WifiSignalActivity.class);
								i.putExtra("source", "outdoor");
								i.putExtra("package", packageName);
								i.putExtra("class", className);
								redirect(i);
							}
						});
					} else {
						// On failure after the retries: disconnect, dismiss the wait dialog, show
						// the error and delete the record under add_camera_uid.
						this.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Kill the connection and dismiss the loading dialog
								application.disconnectCamera();

								if (loading != null) {
									loading.dismiss();
									loading = null;
								}

								new AlertDialog.Builder(activity)
										.setTitle("Error!")
										.setMessage("Guardzilla could not connect to your device!")
										.setCancelable(true)
										.setNegativeButton(getText(R.string.ok_caps),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.dismiss();
													}})
										.show();

								DeviceDataSource ds = new DeviceDataSource(application);
								ds.open();
								Device d = ds.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""),
										application.signupPrefs.getInt("UserID", 0));
								if (d != null) {
									ds.deleteDevice(d);
								}
								ds.close();
							}
						});
					}
				}

			break;
			// Results 8 and 10 share one path: disconnect, delete the record and show a connection
			// error.
			case 8:
			case 10:
				this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (loading != null) {
							loading.dismiss();
							loading = null;
						}

						// Kill the connection
						application.disconnectCamera();

						DeviceDataSource ds = new DeviceDataSource(application);
						ds.open();
						Device d = ds.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""),
								application.signupPrefs.getInt("UserID", 0));
						if (d != null) {
							ds.deleteDevice(d);
						}
						ds.close();

						new AlertDialog.Builder(activity)
								.setTitle("Connection Error")
								.setMessage("There was an error connecting to the camera.  Please try again.")
								.setCancelable(true)
								.setNegativeButton(getText(R.string.dismiss),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}})
								.show();
					}
				});
				Guardzilla.appendLog("Connection timed out", this.activity
						.getClass().getSimpleName());
			break;
		}
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
								 int frameRate, int onlineNm, int frameCount,
								 int incompleteFrameCount, int reSend) {}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,byte[] data) {}

	/**
	 * The hardware back key follows the same route as the back button.
	 */
	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * Each resume, including the first one after onCreate, resets the camera layer on a background
	 * thread.
	 */
	@Override
	public void onResume() {
		super.onResume();
		new Thread(new Runnable() {
			public void run() {
				activity.application.uninitCamera();
				activity.application.initCamera();
			}
		}).start();
	}
}
