/*
 * Collects the home Wi-Fi network and password that a new camera will use. onCreate first calls
 * getConnectedWifi, which fills the SSID fields and the local IP. If Wi-Fi is not connected, the
 * flow goes to SmartAddNotConnectedActivity. If it is connected, the coarse-location permission is
 * checked or requested before getLocalWifiList starts a scan. WifiReceiver turns the scan results
 * into a list of 2.4 GHz networks with an encryption class and sets band flags. updateWifiInfo
 * then picks selectedNetwork. Next checks the input, saves it to signupPrefs and opens
 * AddCameraGZ360Step1ConfirmActivity.
 */
package com.selvolin.guardzilla2.addcamera.gz360;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.settings.WifiListAdapter;
import com.selvolin.guardzilla2.settings.WifiNetwork;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddNotConnectedActivity;
import com.selvolin.guardzilla2.utilities.LanDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AddCameraGZ360Step1Activity extends BaseActivity {
	private final AddCameraGZ360Step1Activity activity = this;

	private View btnNext;
	private View btnBack;
	private TextView btnHelp;
	private Switch btnShowPassword;

	private String device_uid;

	private TextView lblSSID;
	private EditText txtSSID;
	private EditText txtWifiPassword;
	private EditText txtConfirmPassword;

	boolean cameraConnected;
	WifiListAdapter wifiAdapter;

	/**
	 * Stays null until the first scan result arrives, then refers to wifiList itself, not a copy.
	 */
	private List<WifiNetwork> networks = null;
	/**
	 * Set only when a scanned 2.4 GHz entry matches the connected SSID. While it is null, Next
	 * refuses to continue.
	 */
	private WifiNetwork selectedNetwork = null;
	/**
	 * Reused for each scan: the receiver clears it before refilling it.
	 */
	private final ArrayList<WifiNetwork> wifiList = new ArrayList<WifiNetwork>();
	@SuppressWarnings("unused")
	private boolean showWifiMenu = true;

	private Thread waitThread = null;

	private Thread searchThread = null;
	private int retryCount = 0;
	private int searchDelay = 45;

	private List<LanDevice> devices = null;
	@SuppressWarnings("unused")
	private boolean cameraFound = false;

	private WifiReceiver receiverWifi;
	private WifiManager wifiManager;

	private boolean stopThreads = false;

	private ProgressDialog progress;
	private Thread progressThread = null;

	private Date startSearch;

	private final int maxProgress = 200;
	/**
	 * The two band flags are set only when the connected SSID shows up on that band, and nothing
	 * here resets them to false.
	 */
	private boolean is5GHZWifi = false;
	private boolean is2_4GHZWifi = false;

	/**
	 * The connected IPv4 address as WifiInfo reports it, an int. It is logged in hex and saved as
	 * network_ip_address.
	 */
	private int mLocalIp;

	private ProgressDialog loading;

	/**
	 * The same code is sent with the permission request and checked in onRequestPermissionsResult.
	 */
	private int WIFI_REQUEST_CODE = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(R.layout.v2_smart_addcamera_step1,
				"Connect to WiFi", false, "help");

		returnToMain = false;

		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		btnHelp = (TextView) findViewById(R.id.btnHelp);

		btnHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();

			}
		});

		returnToMain = false;

		btnShowPassword = (Switch) findViewById(R.id.btnShowPassword);

		device_uid = application.signupPrefs.getString("device_uid", "");

		lblSSID = (TextView) findViewById(R.id.lblSSID);
		txtWifiPassword = (EditText) findViewById(R.id.txtWifiPassword);
		txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);

		// Starts empty, so Next rejects the form until getConnectedWifi or the saved-settings
		// dialog fills it.
		lblSSID.setText("");

		txtSSID = (EditText) findViewById(R.id.txtSSID);
		// The hidden field keeps the connected SSID for matching scan results, while lblSSID shows
		// it to the user and can be replaced by the saved SSID.
		txtSSID.setVisibility(View.INVISIBLE);

		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String pass = txtWifiPassword.getText().toString().trim();
				String confirm = txtConfirmPassword.getText().toString().trim();
				String ssid = lblSSID.getText().toString().trim();

				// Checks run in this order: SSID present, a network selected, a password unless
				// the network type is "None", then password and confirmation equal.
				if (ssid.length() == 0) {

					Toast.makeText(activity, "Wifi Network SSID is required!", Toast.LENGTH_SHORT).show();

				} else {

					if (selectedNetwork != null) {
						// An open network, type "None", may go on with an empty password.
						if (pass.length() == 0 && !selectedNetwork.network_type.equals("None")) {
							Toast.makeText(activity, "WiFi Password is required!", Toast.LENGTH_SHORT).show();
						} else if (pass.equals(confirm)) {
							SharedPreferences.Editor edit = application.signupPrefs.edit();
							edit.putString("network_ssid",
									selectedNetwork.SSID);
							edit.putString("network_type",
									selectedNetwork.network_type);
							edit.putInt("network_enc_level",
									selectedNetwork.enc_level);
							edit.putInt("network_ip_address", mLocalIp);

							// For open networks the stored password is forced empty, even if the
							// user typed one.
							if (selectedNetwork.network_type.equals("None")) {
								pass = "";
							}
							edit.putString("network_pass", pass);
							// commit writes synchronously, so the values are stored before scanLAN
							// runs and the next screen starts.
							edit.commit();

							// Outdoor cameras need a LAN device scan
							if (application.signupPrefs.getString("camera_type", "").equals("outdoor")) {
								// The LAN scan is started only when camera_type is "outdoor".
								application.scanLAN();
							}
							
							
							Intent i = new Intent(getApplicationContext(), AddCameraGZ360Step1ConfirmActivity.class);
							
							startActivity(i);
							finish();
						} else {
							Toast.makeText(activity, "WiFi Password does not match!", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(activity, "No WiFi network is selected!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back

				Intent i = new Intent(getApplicationContext(),
						AddCameraGZ360ConnectActivity.class);
				startActivity(i);
				finish();
			}
		});

		// Both fields start as plain visible text. The toggle below runs before the listener is
		// attached, so it does not fire onCheckedChanged and leaves these input types in place.
		txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);
		txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);

		btnShowPassword.toggle();
		btnShowPassword
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// When checked the passwords are shown. When unchecked the password
						// variation is added, which masks the text.
						if (isChecked) {
							txtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);
							txtConfirmPassword
									.setInputType(InputType.TYPE_CLASS_TEXT);
						} else {
							txtWifiPassword
									.setInputType(InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_VARIATION_PASSWORD);
							txtConfirmPassword
									.setInputType(InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}
					}
				});

		// A scan is tried only while Wi-Fi is connected; otherwise the flow goes to the
		// not-connected screen.
		if (getConnectedWifi()) {
			if (application
					.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Android returns Wi-Fi scan results only when location permission is granted, so
				// the scan waits for it.
				getLocalWifiList();
			} else {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						activity);

				alertDialog
						.setTitle(getString(R.string.permission_needed))
						.setMessage(
								getString(R.string.location_wifi_permission_reason))
						.setPositiveButton(getString(R.string.ok_caps),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The answer comes back in onRequestPermissionsResult
										// under WIFI_REQUEST_CODE.
										ActivityCompat.requestPermissions(
												activity,
												new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
												WIFI_REQUEST_CODE);
										dialog.dismiss();
									}
								}).show();
			}
		} else {

			Intent i = new Intent(getApplicationContext(),
					SmartAddNotConnectedActivity.class);
			startActivity(i);
			finish();
		}
	}

	private boolean getConnectedWifi() {
		boolean result = false;

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		Guardzilla.appendLog("connected: " + mWifi.isConnected(), activity
				.getClass().getSimpleName());

		if (mWifi.isConnected()) {
			WifiManager wifi = (WifiManager) activity.getApplicationContext()
					.getSystemService(WIFI_SERVICE);
			WifiInfo connectionInfo = wifi.getConnectionInfo();

			mLocalIp = connectionInfo.getIpAddress();
			Guardzilla.appendLog(String.format("ip: 0x%x", mLocalIp), activity
					.getClass().getSimpleName());

			String ssid = connectionInfo.getSSID();
			// getSSID wraps a UTF-8 name in double quotes, so the first and last characters are
			// removed, e.g. "\"Home\"" becomes "Home".
			if (ssid.startsWith("\"")) {
				ssid = ssid.substring(1, ssid.length() - 1);
			}

			txtSSID.setText(ssid);
			lblSSID.setText(ssid);

			// Saved settings are offered only when the connected SSID is non-empty and equals the
			// stored network_ssid. Yes fills the label and both password fields; Cancel leaves
			// them as they are.
			if (!ssid.equals("")
					&& ssid.equals(application.signupPrefs.getString(
							"network_ssid", ""))) {
				new AlertDialog.Builder(activity)
						.setTitle("Use Last Network?")
						.setMessage(
								"Would you like to use the previously entered network settings?")
						.setCancelable(true)
						.setPositiveButton(getText(R.string.yes_caps),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {

										lblSSID.setText(application.signupPrefs
												.getString("network_ssid", ""));

										txtWifiPassword
												.setText(application.signupPrefs
														.getString(
																"network_pass",
																""));

										txtConfirmPassword
												.setText(application.signupPrefs
														.getString(
																"network_pass",
																""));
										dialogInterface.dismiss();
									}
								})
						.setNegativeButton(getText(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {

										dialogInterface.dismiss();
									}
								}).show();
			}

			// Returns true as soon as Wi-Fi is connected, even while the dialog is still waiting
			// for an answer.
			result = true;
		}

		return result;
	}

	private void updateWifiInfo() {
		// runOnUiThread runs the work at once when the caller is already on the UI thread, and
		// posts it there otherwise.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loading != null) {
					loading.dismiss();
				}

				// The match is case-insensitive against the hidden connected SSID, not the label,
				// and the first match wins. For example, scanned "home" matches connected "Home".
				for (WifiNetwork network : networks) {
					if (txtSSID.getText().toString()
							.equalsIgnoreCase(network.SSID)) {
						selectedNetwork = network;
						break;
					}
				}

				// Warn when the host network was only seen on 5 GHz.
				if (is5GHZWifi && !is2_4GHZWifi) {

					new AlertDialog.Builder(activity)
							.setTitle("5 GHz Wifi Detected")
							.setMessage(
									"Guardzilla has detected that your wireless network may be 5 GHz.  Guardzilla requires a 2.4 GHz wireless network in order to operate.  Please confirm that your network supports 2.4 GHz before continuing.")
							.setCancelable(true)
							.setNegativeButton(getText(R.string.ok_caps),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {

											dialogInterface.dismiss();
										}
									}).show();
				}

				Guardzilla.appendLog(
						"ssid: " + txtSSID.getText().toString(),
						activity.getClass().getSimpleName());

			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == WIFI_REQUEST_CODE) {
			// Only a granted first result starts the scan. After a denial no network is ever
			// selected, so Next shows "No WiFi network is selected!".
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.v("Guardzilla", "Permission: " + permissions[0]
						+ "was " + grantResults[0]);
				getLocalWifiList();
			}
		}
	}

	private void getLocalWifiList() {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog cannot be cancelled by the user. updateWifiInfo or onDestroy
				// dismisses it.
				loading = new ProgressDialog(activity);

				loading.setTitle("Scanning WiFi Networks...");
				loading.setMessage("Please wait.");
				loading.setCancelable(false);
				loading.setIndeterminate(true);
				loading.show();
			}
		});

		// Look for available Wifi Networks
		wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		// Turns Wi-Fi on if it is off, so a scan can run.
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}

		receiverWifi = new WifiReceiver();

		// The receiver is registered before startScan, so a result broadcast sent right after the
		// scan starts is not missed.
		registerReceiver(receiverWifi, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		if(!wifiManager.startScan()) {
			// The scan did not start, so no broadcast will come; use the last cached results.
			receiverWifi.onReceive(getApplicationContext(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}

	}

	class WifiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {
			// Unregisters first, making the receiver one-shot, so later scan broadcasts do not
			// rebuild the list.
			unregisterReceiver(this);

			wifiList.clear();
			List<ScanResult> scanResults = wifiManager.getScanResults();

			for (int index = 0; index < scanResults.size(); index++) {
				ScanResult scan = scanResults.get(index);

				WifiNetwork wifi = new WifiNetwork();

				// Filter out the Guardzilla Access points for other cameras
				if (scan.SSID.toUpperCase(Locale.getDefault()).startsWith(
						"Guardzilla-".toUpperCase(Locale.getDefault()))
						|| scan.SSID.toUpperCase(Locale.getDefault())
								.startsWith(
										"Guardzilla_"
												.toUpperCase(Locale
														.getDefault()))) {
					// Both sides are uppercased in the default locale, so the prefix test ignores
					// case. For example, "guardzilla_ab12" is skipped.
					continue;
				}

				// Determine if the host network is 2.4 or 5 ghz
				if (scan.frequency > 5000) {
					// Frequency is in MHz, so anything above 5000 counts as 5 GHz and is never
					// added to the list. A 2437 MHz entry is treated as 2.4 GHz.
					if (scan.SSID.equalsIgnoreCase(txtSSID.getText()
							.toString())) {
						is5GHZWifi = true;
					}
				} else {
					// If the network is in the 2.4 ghz range, add it to the
					// list.
					wifi.SSID = scan.SSID;

					if (scan.SSID.equalsIgnoreCase(txtSSID.getText()
							.toString())) {
						is2_4GHZWifi = true;
					}

					// Determine Encryption Type
					Byte security = 0;
					Byte enc_type = 0;
					Byte enc_level = 0;

					String descr = scanResults.get(index).capabilities;
					// The first matching cipher wins: CCMP gives 3, TKIP gives 2, WEP gives 1, and
					// none gives 0. For example, "[WPA2-PSK-CCMP+TKIP]" gives 3.
					if (descr.contains("CCMP"))
						security = 3;
					else if (descr.contains("TKIP"))
						security = 2;
					else if (descr.contains("WEP"))
						security = 1;

					// WPA2 is tested before WPA because "WPA2" also contains "WPA". WEP networks
					// keep enc_type 0.
					if (security != 1) {
						if (descr.contains("WPA2"))
							enc_type = 3;
						else if (descr.contains("WPA"))
							enc_type = 2;
					}

					wifi.enc_type = enc_type;
					wifi.security = security;

					// Determine Encryption mode based on type and strength.
					if (security == 0 && enc_type == 0) {
						// Known pairs map to levels 1 to 6, e.g. security 3 with enc_type 3 gives
						// level 6, "WPA2-AES". Pairs not listed keep enc_level 0 and get no
						// network_type here.
						enc_level = 1;
						wifi.network_type = "None";
					}
					if (security == 1 && enc_type == 0) {
						enc_level = 2;
						wifi.network_type = "WEP";
					}
					if (security == 2 && enc_type == 2) {
						enc_level = 3;
						wifi.network_type = "WPA-TKIP";
					}
					if (security == 3 && enc_type == 2) {
						enc_level = 4;
						wifi.network_type = "WPA-AES";
					}
					if (security == 2 && enc_type == 3) {
						enc_level = 5;
						wifi.network_type = "WPA2-TKIP";
					}
					if (security == 3 && enc_type == 3) {
						enc_level = 6;
						wifi.network_type = "WPA2-AES";
					}

					wifi.enc_level = enc_level;

					System.out.println(scanResults.get(index).SSID);
					wifiList.add(wifi);
				}

			}

			// A fixed "Non Broadcast" entry is always added last, after the scanned networks.
			WifiNetwork wifi = new WifiNetwork();
			wifi.SSID = "Non Broadcast";
			wifi.network_type = "WPA2-AES";
			wifi.enc_level = (byte) 5;
			wifiList.add(wifi);

			// Shares the list object. updateWifiInfo runs only after this assignment, so networks
			// is non-null when it loops.
			networks = wifiList;
			updateWifiInfo();
		}
	}

	@Override
	public void onBackPressed() {
		// The system back key goes to the connect screen, the same as the Back button.
		Intent i = new Intent(getApplicationContext(),
				AddCameraGZ360ConnectActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses a loading dialog that may still be open if the activity is destroyed before
		// scan results arrive.
		if (loading != null) {
			loading.dismiss();
			loading = null;
		}
	}

}
