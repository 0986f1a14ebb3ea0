/*
 * Lists nearby WiFi networks so the user can pick one for the camera, then passes the chosen
 * network to WifiPasswordActivity. onCreate binds an adapter to wifiList and calls
 * getLocalWifiList, which turns WiFi on if needed, registers WifiReceiver and starts a scan. When
 * results arrive, the receiver rebuilds wifiList from them and adds a "Non Broadcast" entry at the
 * end. It works out a security label and an enc_level from 1 to 6 for each network, which
 * onItemClick passes on as the "ENC" extra. Back and the system back key both lead to
 * OtherSettingsActivity.
 */
package com.selvolin.guardzilla2.settings;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WifiListActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private WifiManager wifiManager;
	private WifiReceiver receiverWifi;
	List<WifiNetwork> networks = null;
	private WifiListAdapter wifiAdapter;
	private ArrayList<String> menuItems;
	private ArrayList<WifiNetwork> wifiList = new ArrayList<WifiNetwork>();
	private View btnBack;
	private ImageView btnNext;
	private TextView btnHelp;
	private ListView lvWifiList;
	ProgressDialog loading;

	/**
	 * Fixed reference to the activity, so the background thread in onPause can pass it to
	 * isApplicationSentToBackground and can name its class in the log.
	 */
	private final WifiListActivity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupTemplateLayout(R.layout.v2_settings_wifi_list, "WiFi Listing", false, "help");

		btnBack = findViewById(R.id.btnBack);
		btnNext = (ImageView) findViewById(R.id.btnNext);
		btnNext.setVisibility(View.INVISIBLE);
		btnHelp = (TextView) findViewById(R.id.btnHelp);
		btnHelp.setVisibility(View.INVISIBLE);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		});
		

		menuItems = new ArrayList<String>();
		menuItems.add("Connect");
		menuItems.add("Edit");
		menuItems.add("Delete");

		btnBack.setOnClickListener(this);

		lvWifiList = (ListView) findViewById(R.id.lvWifiList);

		// This first adapter wraps the still-empty wifiList, so the list is blank until
		// WifiReceiver replaces the adapter with a filled one.
		wifiAdapter = new WifiListAdapter(this, R.layout.wifi_network, wifiList);

		lvWifiList.setAdapter(wifiAdapter);
		lvWifiList.setOnItemClickListener(this);

		getLocalWifiList();
	}

	/**
	 * The background check runs on its own thread after a 500 ms sleep, so onPause does not block
	 * the UI thread. If the app has gone to the background, the camera is disconnected and
	 * uninitialised, unless an arm/disarm is still running.
	 */
	public void onPause() {
		super.onPause();
		try {
			Thread th = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						Guardzilla.appendLog(e.getMessage(),activity.getClass().getSimpleName());
					}
					if (application.isApplicationSentToBackground(activity)) {
						application.wentToBackground = true;
						// -----------------------------------------------------------
						// Disconnect camera if sending app to background
						// -----------------------------------------------------------
						if (!application.isArmDisarmRunning()) {
							application.disconnectCamera();
							application.uninitCamera();
						}
					}
				}
			});
			th.start();
		} catch (Exception e) {
			Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
		}

	}

	private void getLocalWifiList() {
		// The WifiManager is kept in a field because WifiReceiver later reads getScanResults from
		// it.
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {// If WIFI service is disabled , enable it
			wifiManager.setWifiEnabled(true);
		}

		// The receiver is registered before startScan, so a result broadcast sent as soon as the
		// scan finishes is not missed.
		receiverWifi = new WifiReceiver();
		// Register our receive to listen for WiFi scan results
		registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Start a scan; the results arrive in WifiReceiver
		wifiManager.startScan();

	}

	/**
	 * btnBack has no break and falls into the btnBackWifiList case, so both ids open
	 * OtherSettingsActivity. Any other id leaves intent null and the activity stays open.
	 */
	public void onClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
		case R.id.btnBack:

		case R.id.btnBackWifiList:
			intent = new Intent(getApplicationContext(), OtherSettingsActivity.class);

		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
			this.finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Guardzilla.appendLog("Clicked on a network!");

		// position indexes wifiList directly, which lines up with the rows because the adapter is
		// built over this same list.
		WifiNetwork network = wifiList.get(position);
		Guardzilla.appendLog(String.format("SSID: %s,  Type: %s, Encryption Type: %d, Encryption Level: %d", network.SSID, network.network_type,
				network.enc_type, network.enc_level));

		// Only SSID, the type label and enc_level are passed on; enc_type and security stay
		// behind. The enc_level values 1 to 6 match the encryption codes that WifiPasswordActivity
		// uses.
		Intent intent = new Intent(getApplicationContext(), WifiPasswordActivity.class);
		intent.putExtra("SSID", network.SSID);
		intent.putExtra("TYPE", network.network_type);
		intent.putExtra("ENC", network.enc_level);
		startActivity(intent);
		this.finish();

	}

	class WifiReceiver extends BroadcastReceiver {

		// Called when WiFi scan results are available
		public void onReceive(Context c, Intent intent) {

			// The receiver unregisters itself on the first result broadcast, so each scan fills
			// the list once.
			unregisterReceiver(this);

			// The list is cleared first so the rebuilt entries replace earlier ones instead of
			// adding to them.
			wifiList.clear();

			List<ScanResult> scanResults = wifiManager.getScanResults();

			for (int i = 0; i < scanResults.size(); i++) {
				ScanResult scan = scanResults.get(i);
				WifiNetwork wifi = new WifiNetwork();

				// Ignore Guardzilla networks and 5 GHz networks.

				if (!scan.SSID.toUpperCase(Locale.getDefault()).startsWith("Guardzilla-".toUpperCase(Locale.getDefault())) && scan.frequency <= 5000) {
					wifi.SSID = scan.SSID;
					String capabilities = scanResults.get(i).capabilities;
					byte pair = 0x00, group = 0x00;

					// group takes the strongest cipher named in the capabilities string: CCMP
					// gives 3, TKIP gives 2, WEP gives 1, and anything else gives 0.
					if (capabilities.contains("CCMP"))
					{
						group = 3;
					} else if (capabilities.contains("TKIP")) {
						group = 2;
					} else if (capabilities.contains("WEP")) {
						group = 1;
					} else
						group = 0;

					if (group != 1) {
						// WPA2 must be tested before WPA, because "WPA2" also contains "WPA". A
						// WEP network always gets pair 0.
						if (capabilities.contains("WPA2")) {
							pair = 3;
						} else if (capabilities.contains("WPA")) {

							pair = 2;
						} else
							pair = 0;
					} else
						pair = 0;

					wifi.enc_type = pair;
					wifi.security = group;

					// Example: "[WPA2-PSK-CCMP][ESS]" gives group 3 and pair 3, so it becomes
					// WPA2-AES with level 6. Pairs not in this table, such as group 0 with pair 3,
					// get enc_level 0 and keep a null network_type.
					if (group == 0 && pair == 0) {
						wifi.enc_level = 1;
						wifi.network_type = "None";
					} else if (group == 1 && pair == 0) {
						wifi.enc_level = 2;
						wifi.network_type = "WEP";
					} else if (group == 2 && pair == 2) {
						wifi.enc_level = 3;
						wifi.network_type = "WPA-TKIP";
					} else if (group == 3 && pair == 2) {
						wifi.enc_level = 4;
						wifi.network_type = "WPA-AES";
					} else if (group == 2 && pair == 3) {
						wifi.enc_level = 5;
						wifi.network_type = "WPA2-TKIP";
					} else if (group == 3 && pair == 3) {
						wifi.enc_level = 6;
						wifi.network_type = "WPA2-AES";
					} else
						wifi.enc_level = 0;

					System.out.println(scanResults.get(i).SSID);

					wifiList.add(wifi);
				}
			}
			
			// This entry is always appended after the scan results and defaults to WPA2-AES with
			// level 6. WifiPasswordActivity checks for this SSID to let the user type the SSID and
			// pick the security type.
			WifiNetwork wifi = new WifiNetwork();
			wifi.SSID = "Non Broadcast";
			wifi.network_type = "WPA2-AES";
			wifi.enc_level = 6;

			wifiList.add(wifi);

			System.out.println("out for, set adapter");
			// A new adapter is created and set each time, so the ListView shows the rebuilt
			// wifiList.
			wifiAdapter = new WifiListAdapter(WifiListActivity.this, R.layout.wifi_network, wifiList);
			lvWifiList.setAdapter(wifiAdapter);
		}

	}

	@Override
	public void onBackPressed() {
		// The system back key takes the same path as the on-screen back button, through onClick's
		// btnBack case.
		onClick(btnBack);
	}

}
