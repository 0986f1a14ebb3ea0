/*
 * Final setup screen. It marks signup complete, registers the account with the REST backend when
 * Finish is tapped, and then either pushes a firmware update to the connected camera or restarts
 * the camera connection. Registration runs on a worker thread that gathers the dialing code,
 * device, carrier and app version, creates the account, stores the returned IDs, and registers the
 * last added camera. The result is posted back to the UI thread. The firmware path sends a control
 * request and shows a progress dialog driven by a 90-second timer thread; camera listener
 * callbacks poll the update status. mRunningUpdate is the shared flag: the timer runs while it is
 * set, and disconnects, timeouts, failures and completion clear it.
 */
package com.selvolin.guardzilla2.smartconfig.setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.Installation;
import com.selvolin.guardzilla2.utilities.MccTable;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartSetupCompleteActivity extends BaseActivity implements IRegisterIOTCListener {

	private View btnFinish;
	private View btnBack;
	private View btnHelp;
	private ImageView imgCamera;
	/**
	 * Firmware progress dialog. The timer thread sets it to null after dismissing it, and UI
	 * runnables check for null before using it.
	 */
	private ProgressDialog progress;
	private Thread mTimeoutThread;
	private ProgressDialog registering;

	private SmartSetupCompleteActivity activity = this;
	/**
	 * Cleared from the camera callbacks and read by the timer thread's loop.
	 */
	private Boolean mRunningUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(
				R.layout.v2_smart_setup_complete,
				"Setup Complete",
				false,
				"help");

		btnFinish = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);

		imgCamera = (ImageView) findViewById(R.id.imgCamera);

		btnBack.setVisibility(View.INVISIBLE);
		
    	// Outdoor cameras get a different image; indoor keeps the layout's default.
    	if (application.signupPrefs.getString("camera_type", "indoor").equals("outdoor"))
    		imgCamera.setImageResource(R.drawable.ioc_checkmark);
    	
    	// mark signup as complete
		SharedPreferences.Editor edit = application.signupPrefs.edit();
		edit.putBoolean("signup_complete", true);
		// show_password_msg is set only when setup_path is "first"; other paths leave it as it
		// was.
		if (application.signupPrefs.getString("setup_path", "").equals("first"))
			edit.putBoolean("show_password_msg", true);
		edit.putBoolean("connection_retry", false);
		edit.commit();

		btnFinish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/***************************************************
				 * register the account, then switch to main menu
				 ***************************************************/
				registering = new ProgressDialog(activity);
				registering.setTitle("Updating Account Information...");
				registering.setMessage("Please wait.");
				registering.setCancelable(false);
				registering.setIndeterminate(true);
				registering.show();

				final Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// get country code
						TelephonyManager manager = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
						String carrierName = manager.getNetworkOperatorName();

						String country = "";
						// For CDMA phones, reads the home operator property through reflection.
						// Its first three digits are the MCC, which MccTable maps to a country
						// code. Any failure, such as a missing property, a short string or a
						// non-numeric value, is logged and leaves country as "".
						if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
							try {
								Class<?> c = Class.forName("android.os.SystemProperties");
								@SuppressWarnings("unchecked") Method get = c.getMethod("get", new Class[]{String.class});
								String homeOperator = (String) get.invoke(c, "ro.cdma.home.operator.numeric");
								country = homeOperator.substring(0, 3); // first 3 chars of homeOperator are the MCC
								country = MccTable.countryCodeForMcc(Integer.parseInt(country));
							} catch (Exception e) {
								Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
							}
						} else { // assume GSM, get country via sim code
							country = manager.getSimCountryIso();
						}

						// The uppercased country code is used as the name of an integer resource
						// in this package; for example "us" looks up a resource named "US". An
						// empty country, or any exception during the lookup, falls back to "1".
						String code;
						try {
							if (country.length() == 0)
								code = "1";
							else {
								String countryName = country.toUpperCase();
								int id = getResources().getIdentifier(countryName, "integer", packageName);
								code = getResources().getString(id);
							}
						} catch (Exception e) {
							Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
							code = "1";
						}

						String manufacturer = Build.MANUFACTURER;
						String model = Build.MODEL;
						// Credentials are stored encrypted in the signup preferences and decrypted
						// here before sending.
						String email = RestHandler.decryptPostData(application.signupPrefs.getString("email",""));
						String pass = RestHandler.decryptPostData(application.signupPrefs.getString("pass", ""));
						String phone = RestHandler.decryptPostData(application.signupPrefs.getString("phone",""));

						String appVersion = "";
						try {
							PackageInfo pInfo = application.context.getPackageManager().getPackageInfo(getPackageName(), 0);
							appVersion = pInfo.versionName;
						} catch (PackageManager.NameNotFoundException e) {
							Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
						}

						// call register with ID = 0 to create the account
						boolean registered = false;
						// A user ID of 0 asks the backend to create the account. Success requires
						// a positive UserID; MobileDeviceID is saved only if it is present.
						try {
							JSONObject user = RestHandler.registerUser(0, email, pass, phone, code, "", manufacturer + " " + model, Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE, carrierName, appVersion, Installation.id(activity));
							if (user.has("UserID") && (user.getInt("UserID") > 0)) {
								SharedPreferences.Editor edit = application.signupPrefs.edit();
								int userID = user.getInt("UserID");
								edit.putInt("UserID", user.getInt("UserID"));

								if (user.has("MobileDeviceID")) {
									int mobileDeviceID = user.getInt("MobileDeviceID");
									edit.putInt("MobileDeviceID", mobileDeviceID);
								}

								edit.commit();
								registered = true;

								// If a camera UID was saved earlier, its record is loaded from the
								// local database and registered under the new UserID.
								if (application.getAlarmSettings().getString("LAST_UID", "").length() != 0) {
									/*************************************************
									 * register the last added device with the account
									 *************************************************/
									DeviceDataSource datasource = new DeviceDataSource(activity);
									datasource.open();
									Device camera = datasource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""), 0);
									datasource.close();

									RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), camera, application.getTimezoneOffset());
								}
							}
						} catch (JSONException je) {
							// Only JSONException is caught here; in that case registered stays
							// false and the error dialog appears.
							Guardzilla.appendLog(Arrays.toString(je.getStackTrace()), activity.getClass().getSimpleName());
						}

						// Copied into a final local so the UI runnable can capture it.
						final boolean success = registered;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								registering.dismiss();
								// On failure the user stays on this screen and can tap Finish
								// again.
								if (!success) {
									new AlertDialog.Builder(activity)
											.setTitle("Error!")
											.setMessage("Unable to update account information. Please try again.")
											.setNegativeButton("OK", null)
											.show();
									return;
								}
								Intent i = new Intent(getApplicationContext(), MainActivity.class);
								startActivity(i);
								finish();
							}
						});

					}
				});
				t.start();

			}
		});

		btnHelp = findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		});

		// Only camera type 3 takes the firmware path. Any other type just has its connection torn
		// down and re-initialised on a background thread.
		if (application.getCamera() != null) {
			if (application.getCamera().getCameraType() == 3) {
				application.getCamera().registerIOTCListener(activity);
				// 192-byte payload made of three 64-byte slots. The version bytes go at offset 0
				// and the URL bytes at offset 64; every unwritten byte stays zero.
				byte[] upgrade = new byte[64 * 3];
				byte[] version = "0.2.0.3".getBytes();
				byte[] url = "http://203.0.113.10/ioc_0_2_0_3.bin".getBytes();
				System.arraycopy(version, 0, upgrade, 0, version.length);
				System.arraycopy(url, 0, upgrade, 64, url.length);
				// firmware update request
				application.getCamera().sendIOCtrl(0,
						393358, upgrade);
				progress = new ProgressDialog(activity);
				progress.setTitle(getText(R.string.updating_camera));
				progress.setMessage(getText(R.string.please_wait));
				progress.setCancelable(false);
				progress.setIndeterminate(false);
				progress.setMax(100);
				progress.setProgress(0);
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.show();
				// Set before the timer starts, so its loop condition is true on the first check.
				mRunningUpdate = true;
				mTimeoutThread = new Thread(mTimeout);
				mTimeoutThread.start();
			} else {
				new Thread(new Runnable() {
					public void run() {
						application.disconnectCamera();
						application.uninitCamera();
						application.initCamera();
					}
				}).start();
			}

		}
	}

	/**
	 * Ticks once a second for at most 90 ticks, setting the progress bar to counter*100/90 (tick
	 * 45 gives 50, tick 90 gives 100). It stops early once mRunningUpdate is cleared, and always
	 * finishes by dismissing the dialog and setting it to null on the UI thread. An interrupt is
	 * printed only: that tick is not counted, and the loop keeps going.
	 */
	private Runnable mTimeout = new Runnable() {
		public void run() {
			int counter = 0;
			while (mRunningUpdate && counter < 90) {
				try {
					Thread.sleep(1000);
					counter++;
					int percentComplete = counter * 100 / 90;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (progress != null)
								progress.setProgress(percentComplete);
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (progress != null) {
						progress.dismiss();
						progress = null;
					}
				}
			});
		}
	};

	/**
	 * Frame callbacks are empty; only connection and control events matter on this screen.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate,
			int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) {

	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		// On a disconnect or timeout the timer is stopped, so the progress dialog closes.
		switch (resultCode) {
		case Camera.CONNECTION_STATE_DISCONNECTED:
		case Camera.CONNECTION_STATE_TIMEOUT:
			mRunningUpdate = false;
			break;
		default:
			break;
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int channelId,
			int avIOCtrlMsgType, byte[] data) {
		// firmware update response
		if (avIOCtrlMsgType == 393359) {
			int result = data[0];
			if (result == 0) {
				// request update status
				application.getCamera().sendIOCtrl(0,
						393360, new byte[4]);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(activity)
								.setTitle("Firmware Update")
								.setMessage(
										"Your Guardzilla is in the process of updating to the most recent version, this process will take approximately 2 minutes.")
								.setNegativeButton("OK",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}
				});
			} else {
				mRunningUpdate = false;
			}
		// update status response
		} else if (avIOCtrlMsgType == 393361) {
			int result = data[0];
			if (result == -1) {
				mRunningUpdate = false;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(activity)
								.setTitle("Error!")
								.setMessage("The update failed!")
								.setNegativeButton("OK",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();

					}
				});
			} else if (result >= 100) {
				mRunningUpdate = false;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The camera is checked again because it may have changed by the time this
						// runs on the UI thread.
						if (application.getCamera() != null) {
							new Thread(new Runnable() {
								public void run() {
									application.disconnectCamera();
									application.uninitCamera();
									application.initCamera();
								}
							}).start();
						}
					}
				});
			} else if (mRunningUpdate) {
				application.getCamera().sendIOCtrl(0,
						393360, new byte[4]);
			}
		}
	}

	@Override
	public void receiveChannelInfo(Camera camera, int channelId, int resultCode) {
		// A disconnect or timeout at the channel level stops the timer the same way as at session
		// level.
		switch (resultCode) {
		case Camera.CONNECTION_STATE_DISCONNECTED:
		case Camera.CONNECTION_STATE_TIMEOUT:
			mRunningUpdate = false;
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering keeps camera callbacks from reaching this activity after it is destroyed.
		if (application.getCamera() != null)
			application.getCamera().unregisterIOTCListener(activity);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back goes to the main screen rather than an earlier setup step.
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(intent);
		finish();
	}

}
