/*
 * Shows a camera's siren switch, siren type and siren duration, and saves every change to the
 * alarm preferences and the local device record. Camera types 4 and 6 also receive each change
 * over IOCtrl. Settings load from the device record when one matches the camera UID (or the last
 * stored UID) and the user ID, and otherwise from the alarm preferences. Listeners are attached
 * only after loading, so filling in the controls writes nothing. While the screen is visible it is
 * registered as the camera's IOTC listener, and a 0x40089 reply from the camera resets the radio
 * groups.
 */
package com.selvolin.guardzilla2.newsettings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.NewSettingsActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.selvolin.guardzilla2.utilities.SegmentedRadioButtonGroup;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

public class SirenActivity extends BaseActivity implements IRegisterIOTCListener {

	private View btnBack;
	private View btnNext;
	private Switch btnSiren;
	private View btnHelp;
	private SegmentedRadioButtonGroup rgoSirenDuration;
	private SegmentedRadioButtonGroup rgoSirenType;
	/**
	 * Lets the anonymous listeners and the background thread reach the activity.
	 */
	private SirenActivity activity = this;

	/**
	 * Sent as byte 0 of the alarm request; it is set to 5 here and never reassigned in this class.
	 */
	int mdSensitivity = 5;
	int sdSensitivity = 0;
	/**
	 * 0 means the siren is off; a value n above 0 selects the type button at index n-1.
	 */
	int sirenSetting = 0;
	/**
	 * Holds the duration choice: 5, 15, 30, 60 or 120 when picked in the UI, but values loaded
	 * from storage or the camera are kept as they are.
	 */
	int sirenDuration = 0;

	private Device currentDevice;

	private CompoundButton.OnCheckedChangeListener sirenListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			View radioButton;
			// Turning the switch off stores 0. Turning it on stores the checked type's index plus
			// one, so the second type button gives 2.
			if (isChecked == false) {
				sirenSetting = 0;
			} else {
				int radioButtonID = rgoSirenType
						.getCheckedRadioButtonId();
				radioButton = rgoSirenType
						.findViewById(radioButtonID);
				sirenSetting = rgoSirenType.indexOfChild(radioButton);
				sirenSetting++;
			}

			// The switch path also posts the device to the server, which the radio-group listeners
			// do not.
			btnSiren_click(null);
		}
	};

	private RadioGroup.OnCheckedChangeListener mSirenTypeChange = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// An unknown id maps to index 0, so the type is never left unset.
			sirenSetting = 0;
			switch (checkedId) {
			case R.id.btnSirenType0:
				sirenSetting = 0;
				break;
			case R.id.btnSirenType1:
				sirenSetting = 1;
				break;
			default:
				sirenSetting = 0;
			}
			// Saved in the switch's form: 0 while it is off, else the type's index plus one.
			sirenSetting = btnSiren.isChecked() ? sirenSetting + 1 : 0;

			if (application.getCamera() != null) {
				if (application.getCamera().getCameraType() == 4
						|| application.getCamera().getCameraType() == 6) {
					updateAlarmSettings();
				}

				saveDevice();
			}
		}

	};

	private RadioGroup.OnCheckedChangeListener mSirenDurationChange = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			if (group.getId() == R.id.rgoSirenDuration) {
				// An unmatched id keeps the 15 default.
				int vAlerts = 15;

				switch (checkedId) {
				case R.id.btnSirenDuration1:
					vAlerts = 5;
					break;
				case R.id.btnSirenDuration2:
					vAlerts = 15;
					break;
				case R.id.btnSirenDuration3:
					vAlerts = 30;
					break;
				case R.id.btnSirenDuration4:
					vAlerts = 60;
					break;
				case R.id.btnSirenDuration5:
					vAlerts = 120;
					break;
				}

				sirenDuration = vAlerts;
				// Preferences are written before the camera and device record, so the choice is
				// kept even when no camera is connected.
				application.getAlarmSettings().edit();
				application.getAlarmSettings().putInt("siren_duration",
						sirenDuration);
				application.getAlarmSettings().commit();
				// Camera types 4 and 6 also receive the duration over IOCtrl. The local device
				// record, which arming reads, is saved for any connected camera.
				if (application.getCamera() != null) {
					if (application.getCamera().getCameraType() == 4
							|| application.getCamera().getCameraType() == 6) {
						updateAlarmSettings();
					}
					saveDevice();
				}

			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Loads the layout with the title and help button; everything found below depends on this
		// step.
		setupTemplateLayout(R.layout.v2_siren_activity,
				getString(R.string.siren_title), false, "help");
		showGears(true);

		btnNext = findViewById(R.id.btnNext);
		// This screen is the end of the settings flow, so there is no Next step.
		btnNext.setVisibility(View.INVISIBLE);
		btnBack = findViewById(R.id.btnBack);
		btnSiren = (Switch) findViewById(R.id.swSettingsSiren);
		btnHelp = findViewById(R.id.btnHelp);

		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						HelpActivity.class);
				// Passes this screen's package and class so the help screen knows where it was
				// opened from.
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(),
						NewSettingsActivity.class);
				redirect(i);
			}
		});

		// The datasource is closed right after the lookup. saveDevice opens its own instance
		// later.
		DeviceDataSource datasource = new DeviceDataSource(this);
		datasource.open();
		// The device is looked up by camera UID and the stored user ID (default 0). With no
		// camera, it uses the "LAST_UID" preference, default empty. currentDevice stays null when
		// nothing matches.
		if (application.getCamera() != null) {
			currentDevice = datasource.getDeviceByUID(application.getCamera()
					.getUID(), application.signupPrefs
					.getInt("UserID", 0));
		} else {
			currentDevice = datasource.getDeviceByUID(application
					.getAlarmSettings().getString("LAST_UID", ""),
					application.signupPrefs
					.getInt("UserID", 0));
		}
		datasource.close();

		rgoSirenDuration = (SegmentedRadioButtonGroup) findViewById(R.id.rgoSirenDuration);
		rgoSirenType = (SegmentedRadioButtonGroup) findViewById(R.id.rgoSirenType);

		// Must run after the radio groups are found and currentDevice is resolved, because it
		// reads both.
		loadSettings();
		if (application.getCamera() != null) {
			application.getCamera().registerIOTCListener(this);
			if (application.getCamera().getCameraType() == 4
					|| application.getCamera().getCameraType() == 6) {
				// Type 4 and 6 cameras are asked for their siren state with a 4-byte zero payload;
				// receiveIOCtrlData applies replies of type 0x40089.
				application.getCamera().sendIOCtrl(0, 262280, new byte[4]);
			}
		}

		// The switch listener is attached only after loadSettings, so setting the switch's initial
		// state triggers no save or server update.
		rgoSirenDuration.setOnCheckedChangeListener(mSirenDurationChange);
		btnSiren.setOnCheckedChangeListener(sirenListener);
	}

	private void redirect(final Intent i) {
		startActivity(i);
		finish();
	}

	public void onBackPressed() {
	     // The system back key takes the same path as the on-screen Back button, which opens the
	     // settings list and finishes this screen.
	     btnBack.performClick();

	}

	@Override
	public void onResume() {
		super.onResume();
		if (application.getCamera() != null) {
			// Registering in onResume and unregistering in onPause means camera callbacks arrive
			// only while the screen is in the foreground.
			application.getCamera().registerIOTCListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (application.getCamera() != null) {
			application.getCamera().unregisterIOTCListener(this);
		}
		
		// While the subscription screen is showing, this skips the background check that could
		// drop the camera connection.
		if (!application.ShowingSubscription) {
			try {
				new Thread(new Runnable() {
					public void run() {
						try {
							// The 500 ms wait lets a following activity come to the front before
							// the app is tested for being in the background.
							Thread.sleep(500);
						} catch (Exception e) {
							Guardzilla.appendLog(e.getMessage(),
									activity.getClass().getSimpleName());
						}

						if (application.isApplicationSentToBackground(activity)) {
							application.wentToBackground = true;
							// An arm/disarm in progress keeps the camera connected, even when the
							// app has gone to the background.
							if (!application.isArmDisarmRunning()) {
								application.disconnectCamera();
								application.uninitCamera();
							}
						}
					}
				}).start();
			} catch (Exception ex) {
				Guardzilla.appendLog(ex.getMessage(), this.getClass()
						.getSimpleName());
			}
		}
	}

	private void loadSettings() {

		// Siren
		int siren = 0;
		if (currentDevice == null) {
			// With no device record, the boolean "siren" preference becomes 0 or 1, so type index
			// 0 is assumed.
			siren = (application.getAlarmSettings().getBoolean("siren", false) ? 1 : 0);
		} else {
			siren = currentDevice.getSirenEnabled();
		}

		sirenSetting = siren;

		// The switch follows the loaded siren setting; its listener is attached after loading.
		btnSiren.setChecked(sirenSetting > 0);

		// The listener is detached while check() runs, so the programmatic selection does not
		// persist or resend the setting. A setting above 0 is the type's index plus one.
		rgoSirenType.setOnCheckedChangeListener(null);
		RadioButton radio = (RadioButton) rgoSirenType
				.getChildAt(Math.max(0, sirenSetting - 1));
		rgoSirenType.check(radio.getId());
		rgoSirenType.setOnCheckedChangeListener(mSirenTypeChange);

		sirenDuration = (currentDevice == null ? application.getAlarmSettings()
				.getInt("siren_duration", 30) : currentDevice.getSirenDuration());

		// A stored duration outside the five options, such as 45, falls back to index 1, the 15
		// button.
		int index = 1;
		switch (sirenDuration) {
		case 5:
			index = 0;
			break;
		case 15:
			index = 1;
			break;
		case 30:
			index = 2;
			break;
		case 60:
			index = 3;
			break;
		case 120:
			index = 4;
			break;
		}

		rgoSirenDuration.setOnCheckedChangeListener(null);
		RadioButton radio1 = (RadioButton) rgoSirenDuration
				.getChildAt(index);
		rgoSirenDuration.check(radio1.getId());
		rgoSirenDuration.setOnCheckedChangeListener(mSirenDurationChange);
	}

	/**
	 * Invoked from sirenListener after sirenSetting is updated; the View argument is unused and
	 * null is passed.
	 */
	private void btnSiren_click(View v) {
		Guardzilla.appendLog("Siren switch clicked.",
				activity.getClass().getSimpleName());

		// The switch state is stored first, then sent to type 4 or 6 cameras and saved in the
		// local device record, then sent to the server.
		application.getAlarmSettings().edit();
		application.getAlarmSettings().putBoolean("siren",
				btnSiren.isChecked());
		application.getAlarmSettings().commit();
		
		if (application.getCamera() != null) {
			if (application.getCamera().getCameraType() == 4
					|| application.getCamera().getCameraType() == 6) {
				updateAlarmSettings();
			}
			// saveDevice runs only when a camera is connected. Without one, updateSettings sends
			// the device record with the siren values it was loaded with.
			saveDevice();
		}

		updateSettings();
	}

	private void saveDevice() {
		// With no device record, only the preferences hold the change.
		if (currentDevice == null) {
			return;
		}
		currentDevice.setSirenEnabled(sirenSetting);
		currentDevice.setSirenDuration(sirenDuration);
		DeviceDataSource datasource = new DeviceDataSource(activity);
		datasource.open();
		datasource.updateDevice(currentDevice);
		datasource.close();
	}

	/**
	 * Callers call this only after checking that a camera is connected and is type 4 or 6.
	 */
	private void updateAlarmSettings() {

		byte[] alertreq = new byte[14];		
		alertreq[0] = (byte) mdSensitivity;
		// Sound-detection sensitivity is sent only when the device record has sound detection set
		// to 1; otherwise it is 0.
		alertreq[1] = (byte) (currentDevice != null && currentDevice.getSoundDetectionEnable() == 1 ? sdSensitivity : 0);
		alertreq[2] = (byte) sirenSetting;
		alertreq[3] = 15;

		alertreq[4] = 0;
		// A byte holds values up to 127, so all five durations fit; 120 is sent as 120.
		alertreq[5] = (byte) sirenDuration;
		alertreq[6] = 1;
		alertreq[7] = 30;

		alertreq[8] = 0;
		alertreq[9] = 0;
		alertreq[10] = 0;
		alertreq[11] = 0;
		alertreq[12] = 0;
		alertreq[13] = 0;

		application.getCamera().sendIOCtrl(0, 0x40009, alertreq);

		// Uses the same layout the 0x40089 reply is read with: setting at offset 0, duration at
		// offset 4, other bytes left zero.
		byte[] buzzer_status = new byte[8];
		buzzer_status[0] = (byte) sirenSetting;
		buzzer_status[4] = (byte) sirenDuration;

		application.getCamera().sendIOCtrl(0, 0x40086, buzzer_status);
	}

	private void updateSettings() {
		if (currentDevice != null) {
			// The server update is skipped with no device record, and it sends the stored user ID
			// and the timezone offset.
			RestHandler.addCameraDevice(
					application.signupPrefs.getInt("UserID", 0),
					currentDevice, application.getTimezoneOffset());
		}
	}

	/**
	 * The frame, session and channel callbacks are not used on this screen and are left empty.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount, int receivedFrameRate) {

	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel,
			int avIOCtrlMsgType, byte[] data) {

		switch (avIOCtrlMsgType) {
		case 0x40089: {

			// Both values are little-endian ints read at offsets 0 and 4, and they overwrite the
			// fields before the UI is updated.
			sirenSetting = Packet.byteArrayToInt_Little(data, 0);
			sirenDuration = Packet.byteArrayToInt_Little(data, 4);

			// The views are changed on the UI thread, because this callback comes from the camera.
			activity.runOnUiThread(new Runnable() {
				public void run() {

					int index = 1;
					switch (sirenDuration) {
					case 5:
						index = 0;
						break;
					case 15:
						index = 1;
						break;
					case 30:
						index = 2;
						break;
					case 60:
						index = 3;
						break;
					case 120:
						index = 4;
						break;
					}

					RadioButton radio = (RadioButton) rgoSirenDuration
							.getChildAt(index);
					// Listeners are detached while check() runs, so values from the camera are not
					// saved or sent back to it.
					rgoSirenDuration
							.setOnCheckedChangeListener(null);
					rgoSirenDuration.check(radio.getId());
					rgoSirenDuration
							.setOnCheckedChangeListener(mSirenDurationChange);

					RadioButton radio1 = (RadioButton) rgoSirenType
							.getChildAt(Math.max(0, sirenSetting - 1));
					rgoSirenType.setOnCheckedChangeListener(null);
					rgoSirenType.check(radio1.getId());
					rgoSirenType
							.setOnCheckedChangeListener(mSirenTypeChange);

				}
			});

		}
		default:
			break;
		}
	}
}
