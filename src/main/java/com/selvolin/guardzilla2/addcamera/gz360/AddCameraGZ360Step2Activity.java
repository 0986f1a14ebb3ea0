/*
 * Lets the user pick a camera found on the local network, name it and store it as a local Device
 * record, then connects to it and moves on only after a successful connection and, in most cases,
 * a server-side permission check. On start it either scans wifi and joins the first open camera
 * network before running the LAN search (indoor type), or runs the LAN search directly. The search
 * fills the UID label, or offers a popup when several cameras answer. The Next button saves the
 * entries to signupPrefs, creates or updates the Device row on a background thread and starts a
 * connection with this activity as the listener. receiveChannelInfo then retries timeouts, deletes
 * the row on failure or redirects onward, while every path shares and dismisses the one `loading`
 * dialog.
 */
package com.selvolin.guardzilla2.addcamera.gz360;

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

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.settings.DeviceListActivity;
import com.selvolin.guardzilla2.settings.WifiNetwork;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddCompleteActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddFailedActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddRetryActivity;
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
 * Implements the camera listener so that connection results from connectCamera reach
 * receiveChannelInfo; receiveChannelInfo is the only listener method with a body, so frame,
 * session and I/O control callbacks are ignored.
 */
public class AddCameraGZ360Step2Activity extends BaseActivity implements IRegisterIOTCListener {

	/**
	 * Kept as a field so that anonymous runnables and listeners can reach this instance for
	 * toasts, dialogs, runOnUiThread and as the listener passed to connectCamera.
	 */
	private AddCameraGZ360Step2Activity activity = this;
	
	private View btnNext;
	private View btnBack;
	private View btnHelp;
	
	private EditText txtDeviceName;
	private EditText txtDevicePasscode;
	private TextView lblDeviceUID;

	/**
	 * Only one progress dialog exists at a time. Each path checks for null, dismisses and then
	 * clears it, because several threads and callbacks may each try to close it.
	 */
	private ProgressDialog loading;
	
	/**
	 * When add_path is "new", the passcode is fixed and hidden, Back returns to Step1, and outdoor
	 * searches drop UIDs that already have active records.
	 */
	private String add_path;
	private String camera_type;
	
	private DeviceDataSource datasource;
	private Device device;

	/**
	 * Written by the search thread and then read in the runOnUiThread block that it posts once the
	 * search loop has ended.
	 */
	private List<LanDevice> devices = null;
	
	private WifiReceiver receiverWifi;
	
	private WifiManager wifiManager;
	
	/**
	 * Counts LAN search attempts; lanSearch stops after three attempts or at the first attempt
	 * that yields a camera.
	 */
	private int searchRetry = 0;
	/**
	 * Taken from the "retry" intent extra; when no camera is found it chooses
	 * SmartAddRetryActivity over SmartAddFailedActivity.
	 */
	private boolean isRetry = false;
	
	public String smartSSID = "";
	public String smartPassword = "";
	
	/**
	 * Number of reconnects made after a timeout (case 6). Counts 0, 1 and 2 each lead to a
	 * reconnect, so the fourth timeout, seen with a count of 3, moves on to the permission check.
	 */
	private int connectionRetryCount = 0;
	
	/**
	 * Rebuilt by WifiReceiver.onReceive on each scan result and then read once by updateWifiInfo.
	 */
	private final ArrayList<WifiNetwork> wifiList = new ArrayList<WifiNetwork>();

	/**
	 * UID saved by an earlier press of Next (key "add_camera_uid"). It lets a stale row be deleted
	 * when a different camera is chosen, is passed to cameraSearch, and is kept when active
	 * devices are filtered out.
	 */
	private String lastAddedUID = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		returnToMain = false;
		
		// An empty add_path when the key is missing takes the non-new branches everywhere;
		// camera_type falls back to "gz_360".
		add_path = application.signupPrefs.getString("add_path", "");
		camera_type = application.signupPrefs.getString("camera_type", "gz_360");
		lastAddedUID = application.signupPrefs.getString("add_camera_uid", "");
		
		setupTemplateLayout(R.layout.v2_smart_addcamera_step2, "Name Your Guardzilla", false, "help");
		
		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		
		final ImageView imgCamera = (ImageView)findViewById(R.id.imgCamera);
		
		// Only "outdoor" swaps the image; other types keep the layout's default image.
		if (camera_type.equals("outdoor")) {
			imgCamera.setImageDrawable(getResources().getDrawable(R.drawable.ioc_front));
		}
		
		txtDeviceName = (EditText)findViewById(R.id.txtDeviceName);
		txtDevicePasscode = (EditText)findViewById(R.id.txtDevicePasscode);
		lblDeviceUID = (TextView)findViewById(R.id.lblDeviceUID);
		
		// Restores entries that the Help button saved before it finished this screen; Next removes
		// these keys, so they survive only a trip to Help.
		if (application.signupPrefs.contains("step2_name")) {
			txtDeviceName.setText(application.signupPrefs.getString("step2_name", ""));
			txtDevicePasscode.setText(application.signupPrefs.getString("step2_pass", ""));
			lblDeviceUID.setText(application.signupPrefs.getString("step2_uid", ""));
		}
		
		if (getIntent().hasExtra("retry")) {
			
			isRetry = getIntent().getBooleanExtra("retry", false);
			
		}

		btnHelp = findViewById(R.id.btnHelp);
		// Saves the three fields under step2_* keys and finishes, so onCreate can restore them
		// when HelpActivity sends the user back using the package and class extras. commit writes
		// synchronously, so the values are stored before finish runs.
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = txtDeviceName.getText().toString().trim();
				String uid = lblDeviceUID.getText().toString().trim();
				String pass = txtDevicePasscode.getText().toString().trim();
				SharedPreferences.Editor edit = application.signupPrefs.edit();
				edit.putString("step2_name", name);
				edit.putString("step2_uid", uid);
				edit.putString("step2_pass", pass);
				edit.commit();
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		});
		
		// New cameras get a preset passcode in a hidden field, so the empty-passcode check in Next
		// never fails on that path.
		if (add_path.equals("new")) {
			txtDevicePasscode.setText("888888");
			txtDevicePasscode.setVisibility(View.GONE);
		} else {
			txtDevicePasscode.setVisibility(View.VISIBLE);
		}
		
		// Validates the input, stores it, then creates or updates the Device row and starts the
		// connection on a worker thread; the outcome arrives later in receiveChannelInfo.
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				final String name = txtDeviceName.getText().toString().trim();
				final String uid = lblDeviceUID.getText().toString().trim();
				final String pass = txtDevicePasscode.getText().toString().trim();
				
				// The UID label stays empty until the search fills it or the user picks from the
				// popup. An empty label (length 0) therefore fails the 20-character check and
				// shows the device ID message.
				if (name.length() == 0 || pass.length() == 0) {
					
					Toast.makeText(activity, "All fields are required!", Toast.LENGTH_SHORT).show();
					
				} else if (uid.length() != 20) {
					
					Toast.makeText(activity, "Could not locate the Camera Device ID!", Toast.LENGTH_SHORT).show();
					
				}
				else {
					datasource = new DeviceDataSource(activity);
					datasource.open();
					device = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
					
					// remove the record previously created for a different camera uid
					if ((lastAddedUID.length() != 0) && (!uid.equals(lastAddedUID))) {
						Device oldDevice = datasource.getDeviceByUID(lastAddedUID, application.signupPrefs.getInt("UserID", 0));
						if (oldDevice != null) {
							datasource.deleteDevice(oldDevice);
						}
					}
					
					datasource.close();
					
					// add_camera_uid is the key that receiveChannelInfo later uses to find the row
					// to delete on failure or to store as LAST_UID on success; the step2_* keys
					// are cleared so a later visit starts empty.
					SharedPreferences.Editor edit = application.signupPrefs.edit();
					edit.putString("add_camera_uid", uid);
					edit.putString("device_name", name);
					edit.putString("device_uid", uid);
					edit.putString("device_pass", pass);
					edit.remove("step2_name");
					edit.remove("step2_pass");
					edit.remove("step2_uid");
					edit.commit();
					
					Guardzilla.appendLog("Set the device name in Step5, attempting to connect before proceeding to Step6");
					
					// This dialog stays up until a channel callback or the record-creation failure
					// below dismisses it.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loading = new ProgressDialog(activity);
							loading.setTitle(getText(R.string.updating_camera));
							loading.setMessage(getText(R.string.please_wait));
							loading.setCancelable(false);
							loading.setIndeterminate(true);
							loading.show();
						}
					});
					
					// Database work and camera setup run off the UI thread. connectCamera is given
					// this activity, so the result comes back through receiveChannelInfo rather
					// than from this thread.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							Guardzilla.appendLog(String.format("In the connection thread for camera uid [%s]", uid), activity.getClass().getSimpleName());
							
							// see if the camera device exists in the database
							datasource = new DeviceDataSource(activity);
							datasource.open();
							device = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
							
							if (device == null) {
								
								Guardzilla.appendLog(String.format("Device record NOT found for uid [%s]", uid), activity.getClass().getSimpleName());

								// Maps camera_type to the stored device type: "indoor" gives 1,
								// "gz_360" (also the default when the key is absent) gives 4, and
								// anything else, for example "outdoor", gives 3.
								int type;
								if (application.signupPrefs.getString("camera_type", "gz_360").equals("indoor")) {
									type = 1;
								} else if (application.signupPrefs.getString("camera_type", "gz_360").equals("gz_360")) {
									type = 4;
								} else {
									type = 3;
								}

								// create the camera device in the database
								device = datasource.createDevice(
									uid,
									name, 
									Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT), 
									type,
									application.signupPrefs.getInt("UserID", 0), 
									0,
									"",
									""
								);
								
								// No row means no connection is attempted; the dialog is closed
								// and the user stays on this screen to try again.
								if (device == null) {
									
									Guardzilla.appendLog(String.format("Failed to create the device record for uid [%s]", uid), activity.getClass().getSimpleName());
									
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (loading != null) {
												loading.dismiss();
												loading = null;
											}
											Toast.makeText(activity, "Error adding the Camera!", Toast.LENGTH_SHORT).show();
										}
									});

								} else {
									
									Guardzilla.appendLog(String.format("Created the device record for uid [%s]", uid), activity.getClass().getSimpleName());
									
									Guardzilla.appendLog(String.format("Created camera [%s] with name [%s]", uid, name), activity.getClass().getSimpleName());
									
									// The camera layer is reset with uninit then init before each
									// connect; the search loop and the timeout retry use the same
									// sequence.
									application.uninitCamera();
									application.initCamera();
									application.connectCamera(device, activity, false);
									
									Guardzilla.appendLog(String.format("Connecting to camera with uid [%s]", uid), activity.getClass().getSimpleName());
									
								}
								
							} else {
								
								Guardzilla.appendLog(String.format("Device record WAS found for uid [%s]", uid), activity.getClass().getSimpleName());
								
								// The type is derived the same way as for a new record, so an
								// existing row also takes the currently chosen camera_type.
								int type;
								if (application.signupPrefs.getString("camera_type", "gz_360").equals("indoor")) {
									type = 1;
								} else if (application.signupPrefs.getString("camera_type", "gz_360").equals("gz_360")) {
									type = 4;
								} else {
									type = 3;
								}
								// update the device name
								device.setName(name);
								// update the device password
								device.setPassword(Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));
								// update the type
								device.setType(type);
								// update the device in the database
								datasource.updateDevice(device);
								
								Guardzilla.appendLog(String.format("Updated name and password for camera with uid [%s]", uid), activity.getClass().getSimpleName());
								
								// The updated row, carrying the new name and password, is the one
								// handed to connectCamera.
								application.uninitCamera();
								application.initCamera();
								application.connectCamera(device, activity, false);
								
								Guardzilla.appendLog(String.format("Connecting to camera with uid [%s]", uid), activity.getClass().getSimpleName());
								
							}
							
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
		
		// indoor cameras first join an open camera wifi network, then the lan search runs
		if (camera_type.equals("indoor")) {
			scanWifi();
		} else {
			runSearch();
		}
		
	}
	
	/**
	 * The Back target depends on add_path. The listener is unregistered before leaving so
	 * connection callbacks no longer reach this screen.
	 */
	private void goBack() {
		Intent i = null;
		if (add_path.equals("new")) {
			i = new Intent(getApplicationContext(), AddCameraGZ360Step1Activity.class);
		} else {
			i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
		}
		if (application.getCamera() != null) {
			application.getCamera().unregisterIOTCListener(activity);
		}
		redirect(i);
	}
	
	/**
	 * Starts its own inner thread, so running it through runSearch gives a nested worker. It first
	 * polls application.ScanRunning every 500 ms so that it never begins while that flag is set.
	 */
	private Runnable lanSearch = new Runnable() {
		@Override
		public void run() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (application.ScanRunning) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					devices = new ArrayList<LanDevice>();
					// Up to three attempts, each resetting the camera layer before cameraSearch. A
					// one-second pause follows every attempt, including a successful one.
					int retryCount = 3;
					
					while ((devices.size() == 0) && (searchRetry < retryCount)) {
						application.uninitCamera();
						application.initCamera();
						
						devices = application.cameraSearch(false, lastAddedUID);
						
						if (searchRetry < retryCount) {
							searchRetry++;
						}
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
						}
						
						if (devices.size() != 0) {
							
							// Keying by UID collapses duplicate answers from the same camera; the
							// rebuilt list follows HashMap order rather than search order.
							Map<String, LanDevice> deviceMap = new HashMap<String, LanDevice>();
							for (LanDevice device : devices) {
								deviceMap.put(device.UID, device);
							}

							// For new outdoor cameras, UIDs in ActiveDevicesList are removed
							// except lastAddedUID, so a camera added on an earlier pass of this
							// screen stays selectable. If every found UID is removed, the list
							// ends up empty and the loop tries again while attempts remain.
							if (add_path.equals("new") && camera_type.equals("outdoor")) {
								
								// we're working with a new camera, skip cameras that already have active device records.
								if (application.ActiveDevicesList != null) {
									for (String uid : application.ActiveDevicesList) {
										if (deviceMap.containsKey(uid)) {
											if (!uid.equals(lastAddedUID)) {
												deviceMap.remove(uid);
											}
										}
									}
								}
							}
							
							devices.clear();
							for (String uid : deviceMap.keySet()) {
								devices.add(deviceMap.get(uid));
							}
						}
						
					}
					
					// With no camera found, the user goes to the Retry or Failed screen. With one,
					// the label is filled directly. With several, a popup lists each UID plus a
					// "Cancel" entry; cancelling leaves the label unchanged, so Next keeps
					// rejecting an empty one.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							if (loading != null) {
								loading.dismiss();
								loading = null;
							}
							if (devices.size() == 0) {
								Intent i = null;
								if (isRetry) {
									i = new Intent(getApplicationContext(), SmartAddRetryActivity.class);
								} else {
									i = new Intent(getApplicationContext(), SmartAddFailedActivity.class);
								}
								startActivity(i);
								finish();
							} else {
								if (devices.size() == 1) {
									lblDeviceUID.setText(devices.get(0).UID);
								} else {
									PopupMenu cameraMenu = new PopupMenu(activity, lblDeviceUID);
									for (int x = 0; x < devices.size(); x++) {
										cameraMenu.getMenu().add(devices.get(x).UID);
									}
									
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
			}).start();
		}
	};
	
	/**
	 * Runs the lan camera search operation
	 */
	private void runSearch() {
		// Replaces any dialog that scanWifi left open with a fresh one before the search thread
		// starts.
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
		new Thread(lanSearch).start();
	}

	/**
	 * Kicks off a wifi network scan; the results are handled by WifiReceiver
	 */
	private void scanWifi() {
		Guardzilla.appendLog("Starting wifi network scan...");
		// Stored in the field because WifiReceiver reads the scan results through it.
		wifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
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
		new Thread(new Runnable() {
			@Override
			public void run() {
				// enable the wifi if it's not on
				if (!wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(true);
				}
				// create and register the receiver
				receiverWifi = new WifiReceiver();
				registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				if(!wifiManager.startScan()) {
					// The scan did not start, so no broadcast will come; use the last cached results.
					receiverWifi.onReceive(getApplicationContext(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				}
			}
		}).start();
	}
	
	/**
	 * The wifi receiver that grabs the results of the wifi scan
	 */
	class WifiReceiver extends BroadcastReceiver {
		
		/**
		 * Unregisters itself first, so each registration handles exactly one result. This also
		 * holds when it is called directly after startScan fails.
		 */
		@Override
		public void onReceive(Context c, Intent intent) {
			Guardzilla.appendLog("Completed wifi network scan...");
			unregisterReceiver(this);
			wifiList.clear();
			List<ScanResult> scanResults = wifiManager.getScanResults();
			for(int i = 0; i < scanResults.size(); i++){
				ScanResult scan = scanResults.get(i);
				WifiNetwork wifi = new WifiNetwork();
				
				// Keeps only results at or below 5000 MHz. For example, 2412 MHz is kept and 5180
				// MHz is dropped, so only 2.4 GHz networks are considered.
				if (scan.frequency <= 5000) {
					
					wifi.SSID = scan.SSID;
					byte security = 0;
					byte enc_type = 0;
					byte enc_level = 0;
		
					// get the security type
					if (scanResults.get(i).capabilities.contains("CCMP")) {
						security = 3;
					} else if (scanResults.get(i).capabilities.contains("TKIP")) {
						security = 2;
					} else if (scanResults.get(i).capabilities.contains("WEP")) {
						security = 1;
					} else {
						security = 0;
					}
		
					if (security == 1) {
						enc_type = 0;
					} else {
						// "WPA2" must be tested before "WPA" because every WPA2 string also
						// contains "WPA".
						if (scanResults.get(i).capabilities.contains("WPA2")) {
							enc_type = 3;
						} else if (scanResults.get(i).capabilities.contains("WPA")) {
							enc_type = 2;
						} else {
							enc_type = 0;
						}
					}
		
					wifi.enc_type = enc_type;
					wifi.security = security;
					
					// For example, "[WPA2-PSK-CCMP][ESS]" gives security 3 and enc_type 3, so
					// level 6 "WPA2-AES", while "[ESS]" gives 0 and 0, so level 1 "None". Pairs
					// not listed here, such as security 3 with enc_type 0, keep enc_level 0 and
					// get no network_type.
					if ((security == 0) && (enc_type == 0)) {
						enc_level = 1;
						wifi.network_type = "None";
					} else if ((security == 1) && (enc_type == 0)) {
						enc_level = 2;
						wifi.network_type = "WEP";
					} else if ((security == 2) && (enc_type == 2)) {
						enc_level = 3;
						wifi.network_type = "WPA-TKIP";
					} else if ((security == 3) && (enc_type == 2)) {
						enc_level = 4;
						wifi.network_type = "WPA-AES";
					} else if ((security == 2) && (enc_type == 3)) {
						enc_level = 5;
						wifi.network_type = "WPA2-TKIP";
					} else if ((security == 3) && (enc_type == 3)) {
						enc_level = 6;
						wifi.network_type = "WPA2-AES";
					}
					
					wifi.enc_level = enc_level;
					
					System.out.println(scanResults.get(i).SSID);
					
					wifiList.add(wifi);
				}
				
			}
			// Runs after wifiList is complete, so updateWifiInfo sees the whole scan.
			updateWifiInfo();
		}
	}
	
	/**
	 * Connects to the first open Guardzilla camera network found by the scan, if any,
	 * then runs the lan camera search.
	 */
	private void updateWifiInfo() {
		// Matches SSIDs against both prefixes without regard to case, joins only the first match
		// whose type is "None" (open), and then runs the LAN search whether or not any network was
		// joined.
		for (WifiNetwork network : wifiList) {
			if (network.SSID.toUpperCase().startsWith("GUARDZILLA-") || network.SSID.toUpperCase().startsWith("GUARDZILLA_")) {
				if (network.network_type.equals("None")) {
					WifiConfiguration configuration = new WifiConfiguration();
					// WifiConfiguration expects an ASCII SSID wrapped in double quotes, and the
					// same quoted form is compared against the configured networks below.
					String ssid = String.format("\"%s\"", network.SSID);
					configuration.SSID = ssid;
					configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					wifiManager.addNetwork(configuration);
					List<WifiConfiguration> wifiConfig = wifiManager.getConfiguredNetworks();
					// addNetwork's result is not used; the networkId is found by searching the
					// configured networks for the quoted SSID. enableNetwork with true disables
					// the other networks, so the phone moves onto the camera's network.
					for( WifiConfiguration i : wifiConfig ) {
					    if(i.SSID != null && i.SSID.equals(ssid)) {
					        wifiManager.disconnect();
					        wifiManager.enableNetwork(i.networkId, true);
					        wifiManager.reconnect();               
					        break;
					    }           
					}
					wifiManager.setWifiEnabled(true);
					break;
				}
			}
		}
		runSearch();
	}

	/**
	 * Unregisters the listener before starting the next screen and finishing, so later connection
	 * callbacks do not act on this finished activity.
	 */
	private void redirect(Intent i) {
		if (application.getCamera() != null) {
			application.getCamera().unregisterIOTCListener(activity);
		}
		startActivity(i);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int rFPS) {}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {}

	/**
	 * Handles the connection status reported after connectCamera. UI work is posted with
	 * runOnUiThread, while the permission requests and retries run on the callback's own thread.
	 */
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		switch (resultCode) {
			case 5: //incorrect password
				Guardzilla.appendLog("Incorrect Password for camera", activity.getClass().getSimpleName());
				// Disconnects and deletes the pending row for add_camera_uid, so the next press of
				// Next creates it again with the newly entered passcode; the user stays on this
				// screen.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (loading != null) {
							loading.dismiss();
							loading = null;
						}
						application.disconnectCamera();
						
						DeviceDataSource dsAdmin = new DeviceDataSource(application);
						dsAdmin.open();
						Device device = dsAdmin.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));
						if (device != null) {
							dsAdmin.deleteDevice(device);
						}
						dsAdmin.close();
						

						AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
						alertDialog
							.setTitle(getText(R.string.invalid_password))
							.setMessage(getText(R.string.invalid_password_msg))
							.setCancelable(true)
							.setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
					}
				});
				break;
			case 8: //connect failed
				// Same cleanup as a wrong password: the connection is dropped and the pending row
				// deleted before a generic error dialog is shown.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (loading != null) {
							loading.dismiss();
							loading = null;
						}
						
						application.disconnectCamera();
						DeviceDataSource dsAdmin = new DeviceDataSource(application);
						dsAdmin.open();
						Device device = dsAdmin.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));
						if (device != null) {
							dsAdmin.deleteDevice(device);
						}
						dsAdmin.close();
						
						new AlertDialog.Builder(activity)
							.setTitle("Connection Error")
							.setMessage("There was an error connecting to the camera.  Please try again.")
							.setCancelable(true)
							.setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
					}
				});
				Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());
				break;
			case 6: //connect time out
				Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());

				if (connectionRetryCount >= 3) {
					
					// make sure the user has permission for this camera before moving forward
					
					JSONObject data = RestHandler.getCameraAuthorized(application.signupPrefs.getInt("UserID", 0), lblDeviceUID.getText().toString());
					boolean toNextActivity = false;
					if (data != null) {
						try {
							toNextActivity = data.getBoolean("HasCameraPermission");
							if (!toNextActivity) {
								if (!activity.isFinishing()) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (loading != null) {
												loading.dismiss();
												loading = null;
											}
											AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
											alertDialog
												.setTitle(getString(R.string.not_authorized))
												.setMessage(getString(R.string.not_authorized_msg))
												.setCancelable(true)
												.setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														Intent i = new Intent(activity.getApplicationContext(), DeviceListActivity.class);
														activity.startActivity(i);
														activity.finish();
														dialog.dismiss();
													}
												})
												.show();
										}
									});
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}						
					} else {
						toNextActivity = false;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (loading != null) {
									loading.dismiss();
									loading = null;
								}
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
								alertDialog
									.setTitle("Error!")
									.setMessage("An error occurred.  Please check your internet connection and try again.")
									.setCancelable(true)
									.setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									})
									.show();
							}
						});
					}
				
					if (toNextActivity) {
						
						application.getAlarmSettings().edit();
						// Records the added UID as LAST_UID and sets isAfterSmartConfig before the
						// completion screen opens.
						application.getAlarmSettings().putString("LAST_UID", application.signupPrefs.getString("add_camera_uid", ""));
						application.getAlarmSettings().commit();
						application.isAfterSmartConfig = true;

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (loading != null) {
									loading.dismiss();
									loading = null;
								}
								Intent i = new Intent(getApplicationContext(), SmartAddCompleteActivity.class);
								i.putExtra("source", "outdoor");
								i.putExtra("package", packageName);
								i.putExtra("class", className);
								redirect(i);
							}
						});
						
					} else {
						// Drops the connection, shows the error and deletes the pending row, so a
						// later attempt starts from a fresh record.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								application.disconnectCamera();
								if (loading != null) {
									loading.dismiss();
									loading = null;
								}
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
								alertDialog
									.setTitle("Error!")
									.setMessage("Guardzilla could not connect to your device!")
									.setCancelable(true)
									.setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									})
									.show();
								DeviceDataSource dsAdmin = new DeviceDataSource(application);
								dsAdmin.open();
								Device device = dsAdmin.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));
								if (device != null) {
									dsAdmin.deleteDevice(device);
								}
								dsAdmin.close();
							}
						});
					}
					
				} else {
					// Full reset, then the row is reloaded by add_camera_uid and connected again
					// with this activity as the listener, so the next status returns here.
					connectionRetryCount++;
					application.disconnectCamera();
					application.uninitCamera();
					application.initCamera();
					DeviceDataSource dsAdmin = new DeviceDataSource(application);
					dsAdmin.open();
					Device device = dsAdmin.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));
					dsAdmin.close();
					application.connectCamera(device, activity, false);
					Guardzilla.appendLog(String.format("Connecting to camera with uid [%s]", application.signupPrefs.getString("add_camera_uid", "")), activity.getClass().getSimpleName());
					}
				break;
			case 2: //connect success
				
				// Requests device information first; any reply goes to receiveIOCtrlData, which
				// ignores it.
				application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
				
				// On this branch the permission check is skipped and the completion screen opens
				// with no extras.
				if (application.isOnGuardzillaWifi()) {
				
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (loading != null) {
								loading.dismiss();
								loading = null;
							}
							Intent i = new Intent(activity.getApplicationContext(), SmartAddCompleteActivity.class);
							if (i != null) {
								redirect(i);
							}
						}
					});
				
				} else {

					// make sure the user has permission for this camera before moving forward
					
					JSONObject data = RestHandler.getCameraAuthorized(application.signupPrefs.getInt("UserID", 0), lblDeviceUID.getText().toString());
					boolean toNextActivity = false;
					if (data != null) {
						try {
							toNextActivity = data.getBoolean("HasCameraPermission");
							if (!toNextActivity) {
								if (!activity.isFinishing()) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (loading != null) {
												loading.dismiss();
												loading = null;
											}
											AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
											alertDialog
												.setTitle(getString(R.string.not_authorized))
												.setMessage(getString(R.string.not_authorized_msg))
												.setCancelable(true)
												.setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														Intent i = new Intent(activity.getApplicationContext(), DeviceListActivity.class);
														activity.startActivity(i);
														activity.finish();
														dialog.dismiss();
													}
												})
												.show();
										}
									});
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}						
					} else {
						toNextActivity = false;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (loading != null) {
									loading.dismiss();
									loading = null;
								}
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
								alertDialog
									.setTitle("Error!")
									.setMessage("An error occurred.  Please check your internet connection and try again.")
									.setCancelable(true)
									.setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									})
									.show();
							}
						});
					}
					
					if (toNextActivity) {
						
						application.getAlarmSettings().edit();
						application.getAlarmSettings().putString("LAST_UID", application.signupPrefs.getString("add_camera_uid", ""));
						application.getAlarmSettings().commit();
						application.isAfterSmartConfig = true;
						
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (loading != null) {
									loading.dismiss();
									loading = null;
								}
								Intent i = new Intent(getApplicationContext(), SmartAddCompleteActivity.class);
								i.putExtra("source", "outdoor");
								i.putExtra("package", packageName);
								i.putExtra("class", className);
								redirect(i);
							}
						});
					} else {

						// In session mode 2, an I/O control with an 8-byte zero payload is sent
						// and the thread then sleeps two seconds before the disconnect below.
						if (camera.getSessionMode() == 2) {
							application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 262165, new byte[8]);
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						// disconnect, reset the camera and remove the device from the database
	  					application.disconnectCamera();
	  					application.uninitCamera();
	  					application.initCamera();
	  					
	  					activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DeviceDataSource dsAdmin = new DeviceDataSource(application);
								dsAdmin.open();
								Device device = dsAdmin.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));
								if (device != null) {
									dsAdmin.deleteDevice(device);
								}
								dsAdmin.close();
							}
	  					});
					}
				}
				break;
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume, including the first, resets the camera layer on a background thread so the
		// UI thread is not blocked.
		new Thread(new Runnable() {
			@Override
			public void run() {
				application.uninitCamera();
				application.initCamera();
			}
		}).start();
	}

}
