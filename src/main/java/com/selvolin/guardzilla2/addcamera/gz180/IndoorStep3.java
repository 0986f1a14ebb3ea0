/*
 * Collects the home Wi-Fi network name for camera setup and checks it against a Wi-Fi scan before
 * moving on. onCreate pre-fills the name field with the SSID the phone is connected to. Pressing
 * Next needs coarse location permission, then getLocalWifiList shows a progress dialog and starts
 * a scan. The one-shot WifiReceiver builds wifiList from the results and sets the two band flags
 * for the entered name, then updateWifiInfo either shows a dialog or calls nextStep, which saves
 * the name to signupPrefs and opens IndoorStep4. The flags and the list are fields written by the
 * receiver and read by updateWifiInfo on the UI thread.
 */
package com.selvolin.guardzilla2.addcamera.gz180;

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
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.settings.WifiNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IndoorStep3 extends BaseActivity {
	View btnBack;
	View btnNext;
	EditText txtSSID;
	TextView btnHelp;

	private WifiManager wifiManager;
	private ProgressDialog loading;
	private List<WifiNetwork> networks = null;
	private WifiNetwork selectedNetwork = null;
	private final ArrayList<WifiNetwork> wifiList = new ArrayList<WifiNetwork>();
	/**
	 * Set by WifiReceiver when a scan result with the entered name (ignoring case) is above 5000
	 * MHz (is5GHZWifi) or at or below it (is2_4GHZWifi); both are reset before each scan so an
	 * earlier press does not carry over.
	 */
	private boolean is5GHZWifi = false;
	private boolean is2_4GHZWifi = false;
	private IndoorStep3 activity = this;
	private WifiReceiver receiverWifi;
	/**
	 * SSID the phone was on when the screen opened, with quotes stripped; it stays empty when
	 * Wi-Fi was not connected, so the final check in updateWifiInfo cannot pass.
	 */
	private String connectedWifi = "";

	/**
	 * Request code sent with requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private int WIFI_REQUEST_CODE = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(R.layout.v2_gz180_step3, "Step 3", false, "help");
		returnToMain = false;

		btnBack = findViewById(R.id.btnBack);
		btnNext = findViewById(R.id.btnNext);
		btnHelp = (TextView) findViewById(R.id.btnHelp);
		txtSSID = (EditText) findViewById(R.id.txtSSID);

		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), IndoorStep2.class);
				startActivity(i);
				finish();
			}
		});

		// The scan only starts once coarse location is granted; otherwise the dialog explains why,
		// and the answer arrives in onRequestPermissionsResult, which starts the scan itself.
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (application.isPermissionGranted(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
					getLocalWifiList();
				} else {
					// Explain why the location permission is needed before requesting it
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
					alertDialog.setTitle(getString(R.string.permission_needed)).setMessage(getString(R.string.location_wifi_permission_reason)).
							setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, WIFI_REQUEST_CODE);
									dialog.dismiss();
								}
							}).show();
				}
			}
		});

		btnHelp.setText("Learn More");
		btnHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), IndoorWifi.class);
				startActivity(i);
				finish();
			}
		});

		// Pre-fills txtSSID with the connected network, so the user usually only has to press
		// Next.
		getConnectedWifi();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only this screen's request code is handled; on denial nothing happens and Next has to be
		// pressed again.
		if (requestCode == WIFI_REQUEST_CODE) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.v("Guardzilla", "Permission: " + permissions[0] + "was " + grantResults[0]);
				// We got permissions so now we can get the local WiFi List
				getLocalWifiList();
			}
		}
	}

	/**
	 * Stores the entered name under network_ssid and sets last_network to whether it equals the
	 * name saved by an earlier pass; IndoorStep4 reads that flag to offer the saved password.
	 * Example: saved "HomeNet", entered "HomeNet" gives true, entered "homenet" gives false
	 * because equals is case-sensitive.
	 */
	private void nextStep() {
		String lastSSID = application.signupPrefs.getString("network_ssid", "");
		boolean isLast = lastSSID.equals(txtSSID.getText().toString());

		SharedPreferences.Editor edit = application.signupPrefs.edit();
		edit.putString("network_ssid", txtSSID.getText().toString());
		edit.putBoolean("last_network", isLast);
		edit.commit();

		Intent i = new Intent(getApplicationContext(), IndoorStep4.class);
		startActivity(i);
		finish();
	}

	/**
	 * The progress dialog cannot be cancelled and is dismissed only in updateWifiInfo, so the
	 * screen stays blocked until the receiver runs.
	 */
	private void getLocalWifiList() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loading = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
				loading.setTitle("Scanning WiFi Networks...");
				loading.setMessage("Please wait.");
				loading.setCancelable(false);
				loading.setIndeterminate(true);
				loading.show();
			}
		});

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}

		// Reset before the scan because the receiver only ever sets these to true.
		is2_4GHZWifi = false;
		is5GHZWifi = false;

		// A new receiver is registered for each scan; it unregisters itself on its first call, so
		// it handles one result set.
		receiverWifi = new WifiReceiver();
		registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		if(!wifiManager.startScan()) {
			// The scan did not start, so no broadcast will come; use the last cached results.
			receiverWifi.onReceive(getApplicationContext(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
	}

	/**
	 * Runs on the UI thread after the receiver has filled networks. Only a 5 GHz match gives a
	 * warning with the option to continue; no match on either band gives a not-found warning with
	 * the same option; otherwise (a 2.4 GHz match, with or without 5 GHz too) setup continues only
	 * when the entered name equals connectedWifi, and an error dialog with just OK is shown if it
	 * does not.
	 */
	private void updateWifiInfo() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (loading != null) {
					loading.dismiss();
				}

				// First case-insensitive match wins; networks is non-null here because the
				// receiver assigns it just before calling this method.
				for (WifiNetwork wifi : networks) {
					if (txtSSID.getText().toString().equalsIgnoreCase(wifi.SSID)) {
						selectedNetwork = wifi;
						break;
					}
				}

				if (is5GHZWifi && !is2_4GHZWifi) {

					new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle).setTitle("5 GHz Wifi Detected")
							.setMessage(
							"Guardzilla has detected that your wireless network may be 5 GHz.  Guardzilla requires a 2.4 GHz wireless network in order to operate.  Do you wish to continue?").setCancelable(
							true).setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							nextStep();
							dialog.dismiss();
						}
					}).setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).show();


				} else if (!is5GHZWifi && !is2_4GHZWifi) {

					new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle).setTitle("Wifi network not found!").setMessage(
							"Guardzilla could not locate the Wifi network entered. Do you wish to continue?").setCancelable(true).setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							nextStep();
							dialog.dismiss();
						}
					}).setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).show();

				} else {
					// This comparison is exact, unlike the scan matching: entered "homenet" while
					// connected to "HomeNet" sets is2_4GHZWifi but still shows the error dialog.
					if (connectedWifi.length() != 0 && txtSSID.getText().toString().equals(connectedWifi)) {
						nextStep();
					} else {
						new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle).setTitle("Wireless Error!").setMessage(
								"Please make sure that your phone is connected to the same wireless network that you are using for your Guardzilla!").setCancelable(true).setPositiveButton(getText(R.string.ok_caps),
										new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).show();
					}
				}

				// Logged after whichever branch ran, so it records the name even when the user is
				// sent back.
				Guardzilla.appendLog("ssid: " + txtSSID.getText().toString(), activity.getClass().getSimpleName());
			}
		});
	}

	/**
	 * Reads the current Wi-Fi SSID, writes it to txtSSID and connectedWifi, and returns whether
	 * Wi-Fi was connected.
	 */
	private boolean getConnectedWifi() {
		boolean isConnected = false;

		ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		Guardzilla.appendLog("connected: " + networkInfo.isConnected(), activity.getClass().getSimpleName());

		if (networkInfo.isConnected()) {
			isConnected = true;
			WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			String ssid = wifiInfo.getSSID();
			// getSSID wraps names it can decode in double quotes; only the leading quote is
			// checked, and the first and last characters are dropped, so "\"HomeNet\"" becomes
			// "HomeNet".
			if (ssid.startsWith("\"")) {
				ssid = ssid.substring(1, ssid.length() - 1);
			}

			txtSSID.setText(ssid);
			connectedWifi = ssid;
		}

		return isConnected;
	}

	@Override
	public void onBackPressed() {
		btnBack.performClick();
	}

	/**
	 * Turns one set of scan results into wifiList entries and then hands control to
	 * updateWifiInfo.
	 */
	class WifiReceiver extends BroadcastReceiver {
		// Called when the WiFi scan results are available
		public void onReceive(Context c, Intent intent) {
			// Unregistering first means later scan broadcasts do not run this again; the direct
			// call from getLocalWifiList also goes through here.
			unregisterReceiver(this);
			// wifiList is final and reused across scans, and networks refers to the same list, so
			// it is emptied rather than replaced.
			wifiList.clear();

			List<ScanResult> scanResults = wifiManager.getScanResults();

			for (int i = 0; i < scanResults.size(); i++) {
				ScanResult scan = scanResults.get(i);
				WifiNetwork wifi = new WifiNetwork();

				// Names starting with "Guardzilla-" or "Guardzilla_" in any letter case are
				// skipped; both sides are upper-cased with the same locale before comparing.
				String uc = scan.SSID.toUpperCase(Locale.getDefault());
				if (uc.startsWith("Guardzilla-".toUpperCase(Locale.getDefault())) || uc.startsWith("Guardzilla_".toUpperCase(Locale.getDefault()))) {
					continue;
				}

				// Example: a result at 5180 MHz only counts toward is5GHZWifi and is left out of
				// the list, while one at 2437 MHz is kept.
				if (scan.frequency > 5000) {
					if (scan.SSID.equalsIgnoreCase(txtSSID.getText().toString())) {
						is5GHZWifi = true;
					}

					continue;
				}

				wifi.SSID = scan.SSID;

				if (scan.SSID.equalsIgnoreCase(txtSSID.getText().toString())) {
					is2_4GHZWifi = true;
				}

				String cap = scanResults.get(i).capabilities;
				byte security = 0;
				byte encryption = 0;
				byte encryptionLevel = 0;

				// The cipher is checked first: CCMP gives 3, TKIP 2, WEP 1, otherwise 0; the
				// WPA2/WPA check below is skipped when the cipher is WEP.
				if (cap.contains("CCMP")) {
					security = 3;
				} else if (cap.contains("TKIP")) {
					security = 2;
				} else if (cap.contains("WEP")) {
					security = 1;
				}

				if (security != 1) {
					if (cap.contains("WPA2")) {
						encryption = 3;
					} else if (cap.contains("WPA")) {
						encryption = 2;
					}
				}

				wifi.enc_type = encryption;
				wifi.security = security;

				// Maps the pair to a level and label. Example: "[WPA2-PSK-CCMP][ESS]" contains
				// CCMP and WPA2, giving 3 and 3, so level 6 and "WPA2-AES". Pairs not listed, such
				// as CCMP with no WPA text (3, 0), keep level 0 and leave network_type unset.
				if (security == 0 && encryption == 0) {
					encryptionLevel = 1;
					wifi.network_type = "None";
				} else if (security == 1 && encryption == 0) {
					encryptionLevel = 2;
					wifi.network_type = "WEP";
				} else if (security == 2 && encryption == 2) {
					encryptionLevel = 3;
					wifi.network_type = "WPA-TKIP";
				} else if (security == 3 && encryption == 2) {
					encryptionLevel = 4;
					wifi.network_type = "WPA-AES";
				} else if (security == 2 && encryption == 3) {
					encryptionLevel = 5;
					wifi.network_type = "WPA2-TKIP";
				} else if (security == 3 && encryption == 3) {
					encryptionLevel = 6;
					wifi.network_type = "WPA2-AES";
				}

				wifi.enc_level = encryptionLevel;
				System.out.println(scanResults.get(i).SSID);

				wifiList.add(wifi);
			}

			// One fixed entry is appended after the scanned ones, so the list has at least one
			// entry even when the scan returns nothing.
			WifiNetwork wifi = new WifiNetwork();
			wifi.SSID = "Non Broadcast";
			wifi.network_type = "WPA2-AES";
			wifi.enc_level = 5;
			wifiList.add(wifi);

			networks = wifiList;
			updateWifiInfo();
		}
	}
}
