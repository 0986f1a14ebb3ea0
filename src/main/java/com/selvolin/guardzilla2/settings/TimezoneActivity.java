/*
 * Lets the user pick a timezone and a daylight-saving flag and stores both in the app's alarm
 * settings. When a camera was present at creation, it also sends the camera an NTP settings packet
 * built from the app's timezone offset. onCreate reconnects the shared camera if its session is
 * down, registers this activity as its IOTC listener, fills the spinner from a fixed list of
 * display names and preselects the stored or device zone. Leaving by the back arrow, the back key
 * or destruction unregisters the listener, and pausing may disconnect the camera once the app is
 * in the background.
 */
package com.selvolin.guardzilla2.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class TimezoneActivity extends BaseActivity implements IRegisterIOTCListener {
	private TimezoneActivity activity = this;
	private ImageView btnBack;
	private ImageView btnNext;
	private TextView btnHelp;
	private Switch btnDST;
	private Spinner spnTimezone;
	private ArrayAdapter<CharSequence> tzAdapter;
	/**
	 * True when a camera object existed at creation and this activity registered as its listener;
	 * it does not record whether the session actually connected.
	 */
	private boolean connected;
	HashMap<String, String> tzMap = new HashMap<String, String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(R.layout.v2_settings_timezone, "Set Timezone", false, "help");
		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnNext = (ImageView) findViewById(R.id.btnNext);		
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
		
		btnNext.setVisibility(View.INVISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unregisters first so the camera no longer holds this finishing activity as a
				// listener.
				if(application.getCamera() != null)
					application.getCamera().unregisterIOTCListener(activity);
				Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
				startActivity(i);
				finish();				
			}
		});		
		if(application.getCamera() != null) {
			if (!application.getCamera().isSessionConnected()) {
				// A dropped session is reopened from the stored device record, found by the camera
				// UID and the saved user ID, which falls back to 0 when none is saved.
				DeviceDataSource datasource = new DeviceDataSource(this);
				datasource.open();
				Device device = datasource.getDeviceByUID(
						application.getCamera().getUID(),
						application.signupPrefs.getInt("UserID", 0));
				datasource.close();
				
				application.connectCamera(device);
			}
			application.getCamera().registerIOTCListener(this);
			connected = true;
		} else {
			connected = false;
		}
		btnDST = (Switch) findViewById(R.id.btnDST);
		// DST is on by default when no value has been saved yet.
		btnDST.setChecked(application.getAlarmSettings().getBoolean("use_dst", true));
		
		Button btnSave = (Button) findViewById(R.id.btnSaveTZ);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lookup id based on timezone
				String timezoneName = spnTimezone.getSelectedItem().toString();
				String timezoneID = "";
				// Maps the chosen display name back to a zone ID by taking the first available ID
				// whose default-locale display name matches. If none matches, the empty ID is what
				// gets stored.
				for (String tzID : TimeZone.getAvailableIDs()) {
					TimeZone timezone = TimeZone.getTimeZone(tzID);
					if (timezone.getDisplayName().equals(timezoneName)) {
						timezoneID = tzID;
						break;
					}
				}
				//Save timezone
				application.getAlarmSettings().edit();
				application.getAlarmSettings().putString("timezone", timezoneID);
				boolean useDST = btnDST.isChecked();
				application.getAlarmSettings().putBoolean("use_dst", useDST);
				application.getAlarmSettings().commit();
				if (connected) {
					// NTP settings packet: 4-byte mode, server address from byte 4,
					// timezone offset (shifted by +12) in the last byte
					String NTP_SERVER_ADDRESS = "time.nist.gov";
					byte [] tempAddress = NTP_SERVER_ADDRESS.getBytes();
					// With the +12 shift, an offset of -12 becomes 0 and +12 becomes 24. For
					// example, -6 gives 6, or 7 when the camera type is 5, which adds one more.
					int offsetValue = application.getTimezoneOffset() + 12;
					int ntpVal = 1;
					// Mode value 1 fills bytes 0-3 in little-endian order.
					byte [] timeSrvPri = Packet.intToByteArray_Little(ntpVal);
					if (application.getCamera().getCameraType() == 5) {
						offsetValue++;
					}
					byte [] timeZoneOffset = {(byte)offsetValue};
				
					// Bytes after the server name stay zero. The name must stay under 57 bytes so
					// that it neither runs past the array nor reaches byte 60, which holds the
					// offset.
					byte [] ntpSettings = new byte[61];
					System.arraycopy(timeSrvPri, 0, ntpSettings, 0, timeSrvPri.length);
					System.arraycopy(tempAddress, 0, ntpSettings, 4, tempAddress.length);
					ntpSettings[60] = timeZoneOffset[0];
					// Sent on channel 0 with a fixed IO control message type.
					application.getCamera().sendIOCtrl(0, 262224, ntpSettings);
					// Both branches show the same confirmation; without a camera, only the local
					// settings change.
					activity.runOnUiThread(new Runnable() {	
						@Override
						public void run() {
							Toast.makeText(activity, "Timezone information updated.", Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {	
						@Override
						public void run() {
							Toast.makeText(activity, "Timezone information updated.", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
		
		// Create array of timezones we will support
		tzAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		tzAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		
		// These display names serve as spinner entries and as keys for both preselection and the
		// lookup on save.
		ArrayList<String> TZ1 = new ArrayList<String>();
		TZ1.add("Eastern Standard Time");
		TZ1.add("Central Standard Time");
		TZ1.add("Mountain Standard Time");
		TZ1.add("Pacific Standard Time");
		TZ1.add("Alaska Standard Time");
		TZ1.add("Hawaii-Aleutian Standard Time");
		TZ1.add("Newfoundland Standard Time");
		TZ1.add("Atlantic Standard Time");

		TZ1.add("GMT+12:00");
		TZ1.add("GMT+11:00");
		TZ1.add("GMT+10:00");
		TZ1.add("GMT+09:00");
		TZ1.add("GMT+08:00");
		TZ1.add("GMT+07:00");
		TZ1.add("GMT+06:00");
		TZ1.add("GMT+05:00");
		TZ1.add("GMT+04:00");
		TZ1.add("GMT+03:00");
		TZ1.add("GMT+02:00");
		TZ1.add("GMT+01:00");
		TZ1.add("GMT+00:00");
		TZ1.add("GMT-01:00");
		TZ1.add("GMT-02:00");
		TZ1.add("GMT-03:00");
		TZ1.add("GMT-04:00");
		TZ1.add("GMT-05:00");
		TZ1.add("GMT-06:00");
		TZ1.add("GMT-07:00");
		TZ1.add("GMT-08:00");
		TZ1.add("GMT-09:00");
		TZ1.add("GMT-10:00");
		TZ1.add("GMT-11:00");
		TZ1.add("GMT-12:00");

		TZ1.add("GMT+5");
		TZ1.add("GMT+7");
	
		tzAdapter.addAll(TZ1);
		spnTimezone = (Spinner) findViewById(R.id.spnTimezone);
		spnTimezone.setAdapter(tzAdapter);
		
		// Set timezone spinner default to current selected timezone
		TimeZone timezone;
		// A stored zone ID takes precedence; otherwise the device's default zone is used.
		if (application.getAlarmSettings().contains("timezone")) {
			timezone = TimeZone.getTimeZone(application.getAlarmSettings().getString("timezone", "America/Chicago"));
		} else {
			timezone = TimeZone.getDefault();
		}
		// If the zone's display name is not in the list, the spinner keeps its first entry,
		// "Eastern Standard Time". For example, a zone shown as "Pacific Standard Time" selects
		// index 3.
		if (TZ1.contains(timezone.getDisplayName())) {
			int selIndex = TZ1.indexOf(timezone.getDisplayName());
			spnTimezone.setSelection(selIndex);
		}
	}
	
	@Override
	public void onBackPressed() {
		if(application.getCamera() != null)
			application.getCamera().unregisterIOTCListener(activity);
		Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
		startActivity(i);
		finish();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			// Half a second after pausing, a background thread checks whether the whole app is in
			// the background. If so, it sets wentToBackground and, unless an arm/disarm is in
			// progress, disconnects and uninitializes the shared camera.
			Thread t = new Thread(new Runnable() {	
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
					}
					if(application.isApplicationSentToBackground(activity)) {
						application.wentToBackground = true;
						if (!application.isArmDisarmRunning()) {
							application.disconnectCamera();
							application.uninitCamera();
						}
					}
				}
			});
			t.start();
		} catch(Exception ex) {
			Guardzilla.appendLog(ex.getMessage(), getClass().getSimpleName());
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters only when onCreate registered, then asks the application to refresh its
		// camera through updateCamera.
		if(connected)
			if(application.getCamera() != null)
				application.getCamera().unregisterIOTCListener(activity);
		((Guardzilla)activity.getApplicationContext()).updateCamera();
		super.onDestroy();
	}
	
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate,
			int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}
}
