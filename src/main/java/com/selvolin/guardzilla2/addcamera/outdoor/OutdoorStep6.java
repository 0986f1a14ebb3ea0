/*
 * Lets the user name an outdoor camera and connects to it while adding it to the account. Unless a
 * UID arrives in the SCAN_UID extra, onCreate starts two things: a smart-config broadcast of the
 * saved Wi-Fi SSID and password, and a LAN camera search that fills the UID label, offers a popup
 * choice, or moves to a retry or reset screen when nothing is found. Next saves the inputs to
 * signupPrefs, creates or updates the local Device record, and connects through the application's
 * camera library with a 45 s watchdog. IRegisterIOTCListener callbacks then check account
 * permission over REST and go on to the final step, or delete the record for add_camera_uid and
 * show an error. The shared fields mConfigRunning, mStopConfig, connected and timeoutThread
 * coordinate the background threads.
 */
package com.selvolin.guardzilla2.addcamera.outdoor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import com.selvolin.guardzilla2.settings.WifiNetwork;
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

public class OutdoorStep6 extends BaseActivity implements IRegisterIOTCListener
{
	/**
	 * Lets the anonymous Runnables and listeners reach the activity, since inside them this means
	 * the inner object.
	 */
	private OutdoorStep6 activity = this;
	private View btnNext;
	private View btnBack;
	private View btnHelp;
	private EditText txtDevicePasscode, txtDeviceName;
	private TextView lblDeviceUID;
	private ProgressDialog loading;
	/**
	 * Read from signupPrefs in onCreate, with defaults "" and "indoor". lanSearch hides already
	 * active cameras only when these are "new" and "outdoor".
	 */
	private String add_path, camera_type;
	/**
	 * Replaced by lanSearch with each pass's filtered results and read on the UI thread once the
	 * search ends. It is null until a search starts.
	 */
	private List<LanDevice> devices = null;
	/**
	 * Counts LAN search passes for the loop in lanSearch, which stops once this reaches 12 or 3.
	 */
	private int searchRetry = 0;
	/**
	 * Comes from the "retry" extra and only matters when the search finds nothing: true leads to
	 * OutdoorReset, false to OutdoorRetry.
	 */
	private boolean isRetry = false;

	// Vars for handling smartconfig
	int mLocalIp;

	/**
	 * True while the smart-config broadcast counts as active. runSmartConfig and configRunnable
	 * set it; the timer thread, configRunnable's end and lanSearch's end clear it. Its value when
	 * the search loop starts decides between 12 and 3 passes.
	 */
	private boolean mConfigRunning = false;
	/**
	 * Ends the Cooee send loop in configRunnable. lanSearch sets it when its search ends, and the
	 * timer thread in runSmartConfig sets it when its wait ends.
	 */
	boolean mStopConfig = false;
	/**
	 * Filled in runSmartConfig from the network_ssid and network_pass prefs, then broadcast by
	 * configRunnable.
	 */
	public String smartSSID = "";
	public String smartPassword = "";

	// for db connection
	private DeviceDataSource datasource;
	/**
	 * Record for the UID being added. The Next handler assigns it twice: once on the UI thread and
	 * again in the connection thread.
	 */
	private Device device = null;
	/**
	 * Identifies the current watchdog. Result codes 5 and final 6 set it to null, so a pending
	 * watchdog sees a mismatch when it wakes and does nothing. Each Next click replaces it, so
	 * only the newest watchdog can fire.
	 */
	private Thread timeoutThread;
	/**
	 * Counts reconnects after result code 6. For example, the first three code-6 results arrive
	 * with values 0, 1 and 2, and each one reconnects and increments the count. The fourth arrives
	 * with 3 and takes the final failure path.
	 */
	int connectionRetryCount = 0;
	/**
	 * Set only by channel result code 2. The watchdog reads it after its 45 s sleep to decide
	 * whether to fail.
	 */
	private boolean connected = false;

	private final ArrayList<WifiNetwork> wifiList = new ArrayList<WifiNetwork>();

	/**
	 * UID saved by an earlier pass through this step. The search keeps it in the list even when it
	 * is active. If Next is pressed with a different UID, the old record for this one is deleted.
	 */
	private String lastAddedUID = "";

	/**
	 * Watchdog started after each connect request from btnNext. It sleeps 45 s on its own thread.
	 * If nothing has set connected by then, it is still the current timeoutThread, and the activity
	 * is not finishing, it takes the same failure path as result codes 8 and 10. An interrupt only
	 * logs, so it ends the wait early and the check still runs.
	 */
	private Runnable connectionTimeout = new Runnable()
	{
		public void run()
		{
			try
			{
				Thread.sleep(45000); //Sleep for 45 seconds
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			//Check to see if we are still trying to connect
			if(connected == false && activity.isFinishing() == false && timeoutThread == Thread.currentThread())
			{
				handleFailedConnection();
			}
		}
	};

	/**
	 * Starts lanThread and returns, so the thread created in runSearch ends almost at once and the
	 * search runs on lanThread.
	 */
	private Runnable lanSearch = new Runnable()
	{
		public void run()
		{
			Thread lanThread = new Thread(new Runnable()
			{
				public void run()
				{
					// Polls every 500 ms, so a search never overlaps the app-wide Wi-Fi scan.
					while (application.ScanRunning) //wait until the global wifi scan is done
					{
						try
						{
							Thread.sleep(500);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}

					// Starts empty so the loop below runs at least once.
					devices = new ArrayList<LanDevice>();

					int searchRetryMax; //how many times we will check for the camera
					// Read once, after the scan wait. The smart-config sender sets mConfigRunning
					// before it starts, so a search begun alongside runSmartConfig gets 12 passes.
					// Each pass sleeps 1 s, so an empty search lasts at least about 12 s or 3 s.
					if (mConfigRunning)
					{
						searchRetryMax = 12;
					}
					else
					{
						searchRetryMax = 3;
					}

					// Ends on the first pass that leaves any camera after filtering, or at the
					// pass limit. A pass whose only cameras are filtered out counts as empty and
					// the loop goes on.
					while (devices.size() == 0 && searchRetry < searchRetryMax)
					{
						//Reinitialize the camera library before each LAN search
						application.uninitCamera();
						application.initCamera();
						devices = application.cameraSearch(true,lastAddedUID);

						if (searchRetry < searchRetryMax)
						{
							searchRetry++;
						}
						else if (mConfigRunning) //if smartconfig is still running, reset retry count to 0
						{
							searchRetry = 0;
						}

						try
						{
							Thread.sleep(1000);
						}
						catch (Exception e)
						{
							Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
						}

						//Filter the cameras that were found
						if (devices.size() != 0)
						{
							// Keying by UID drops duplicate search hits, with the later entry kept
							// for a repeated UID.
							Map<String, LanDevice> deviceList = new HashMap<String, LanDevice>();
							for (LanDevice device : devices)
							{
								deviceList.put(device.UID, device);
							}

							//When adding a new outdoor camera, hide cameras that are already active, except the last added one
							if (add_path.equals("new") && camera_type.equals("outdoor") && application.ActiveDevicesList != null)
							{
								for (String uid: application.ActiveDevicesList)
								{
									if (deviceList.containsKey(uid) && uid.equals(lastAddedUID) == false)
									{
										deviceList.remove(uid); //remove already active camera uid
									}
								}
							}

							//rebuild the list from the filtered cameras
							devices.clear();
							// HashMap key order, so the order of the rebuilt list and of the popup
							// does not follow the search order.
							for (String uid : deviceList.keySet())
							{
								devices.add(deviceList.get(uid));
							}
						}
					}

					// Runs whether or not a camera was found. Setting mStopConfig ends the Cooee
					// send loop, so the broadcast stops as soon as the search does.
					mConfigRunning = false;
					mStopConfig = true;

					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							// Closes the "searching" dialog that runSearch opened.
							if (loading != null)
							{
								loading.dismiss();
								loading = null;
							}

							if (devices.size() != 0) //lan search was good
							{
								// One camera fills the label directly. Several cameras get a popup
								// anchored on the label, and the chosen title becomes the UID.
								if (devices.size() == 1) //single device was found
								{
									lblDeviceUID.setText(devices.get(0).UID);
								}
								else
								{
									final PopupMenu cameraMenu = new PopupMenu(activity, lblDeviceUID);
									for (int x = 0; x < devices.size(); x++)
									{
										cameraMenu.getMenu().add(devices.get(x).UID);
									}
									// Choosing this item leaves the label as it was.
									cameraMenu.getMenu().add("Cancel");
									cameraMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										public boolean onMenuItemClick(MenuItem item)
										{
											if (!item.getTitle().equals("Cancel"))
											{
												lblDeviceUID.setText(item.getTitle());
											}

											return true;
										}
									});

									cameraMenu.show();
								}
							} else { // No lan devices were found

				                Intent i;
	
				                // No camera was found. The choice of screen depends on how this
				                // activity was started, and finish keeps this screen off the back
				                // stack.
				                if (isRetry) {
				                    i = new Intent(getApplicationContext(), OutdoorReset.class);
				                } else {
				                    i = new Intent(getApplicationContext(), OutdoorRetry.class);
				                }

				                startActivity(i);
				                finish();
				            }
						}
					});
				}
			});
			lanThread.start();
		}
	};

	private Thread configThread = null;
	/**
	 * Sets mConfigRunning, waits out the Wi-Fi scan in 250 ms polls, then repeats Cooee.send with
	 * the saved SSID, password and phone IP until mStopConfig becomes true, and finally clears
	 * mConfigRunning.
	 */
	private Runnable configRunnable = new Runnable()
	{
		public void run()
		{
			mConfigRunning = true;

			while (application.ScanRunning) //wait until the global wifi scan is done
			{
				try
				{
					Thread.sleep(250);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			Guardzilla.appendLog("Starting the smart config broadcast process...");
			Cooee.SetPacketInterval(8);

			// Nothing inside the loop pauses or checks anything else, so the broadcast only stops
			// when another thread sets mStopConfig.
			while (!mStopConfig)
			{
				Cooee.send(smartSSID, smartPassword, mLocalIp);
			}

			Guardzilla.appendLog("Completed the smart config broadcast process...");
			mConfigRunning = false;
		}
	};

	/**
	 * Reads the Wi-Fi credentials and the phone's current IP, starts the sender thread, and starts
	 * a timer thread that stops the sender after at most 180 one-second waits.
	 */
	private void runSmartConfig()
	{
		smartSSID = application.signupPrefs.getString("network_ssid", "");
		smartPassword = application.signupPrefs.getString("network_pass", "");

		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		// Android returns the address as a packed int, which is logged in hex and passed unchanged
		// to Cooee.send.
		mLocalIp = info.getIpAddress();	
		Guardzilla.appendLog(String.format("ip: 0x%x", mLocalIp));

		Guardzilla.appendLog("Starting the smart config broadcast process...", this.getClass().getSimpleName());

		if (configThread != null)
		{
			configThread = null;
		}

		configThread = new Thread(configRunnable);
		// Must be cleared before start. Otherwise a true value left by an earlier search would end
		// the send loop at once. mConfigRunning is set before start, so the wait below does not
		// end before the sender has begun.
		mStopConfig = false;
		mConfigRunning = true;
		configThread.start();

		// Polls once a second while mConfigRunning stays true, up to 180 times, which is about
		// three minutes. It stops earlier if lanSearch or the sender clears the flag. It then sets
		// mStopConfig and joins the sender, so configThread is cleared only after the send loop
		// has ended.
		new Thread(new Runnable()
		{
			public void run()
			{
				Guardzilla.appendLog("Running the Smart Config, sleeping for 60 seconds.");
				try {

					int counter = 0;
					while (mConfigRunning && counter < 180)
					{
						Thread.sleep(1000);
						counter++;
					}

					// Also clears the flag when the 180-pass limit, rather than another thread,
					// ended the wait.
					mConfigRunning = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Guardzilla.appendLog("Finished the Smart Config, stopping the process.");
				mStopConfig = true;

				try
				{
					if (configThread != null)
					{
						configThread.join();
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				configThread = null;

			}
		}).start();
	}

	/**
	 * Replaces any open dialog with a non-cancelable "searching" dialog on the UI thread, then
	 * runs lanSearch on a new thread. From onCreate this already runs on the UI thread, so the
	 * dialog is built before the search starts.
	 */
	private void runSearch()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (loading != null)
				{
					loading.dismiss();
					loading = null;
				}

				loading = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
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
	 * Reads the add-camera prefs, builds the layout, restores inputs saved by the help button,
	 * fixes the passcode, wires up the buttons, and finally either takes a scanned UID or starts
	 * smart config and the LAN search.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		returnToMain = false;

		add_path = application.signupPrefs.getString("add_path", "");
		camera_type = application.signupPrefs.getString("camera_type", "indoor");
		lastAddedUID = application.signupPrefs.getString("add_camera_uid", "");

		setupTemplateLayout(R.layout.v2_outdoor_step6, "Name Your Guardzilla", false, "help");

		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);

		ImageView imgCamera = (ImageView)findViewById(R.id.imgCamera);

		//Default image is indoor so swap in the outdoor one
		if (camera_type.equals("outdoor"))
			imgCamera.setImageDrawable(getResources().getDrawable(R.drawable.ioc_front));

		txtDeviceName = (EditText)findViewById(R.id.txtDeviceName);
		txtDevicePasscode = (EditText)findViewById(R.id.txtDevicePasscode);

		lblDeviceUID = (TextView)findViewById(R.id.lblDeviceUID);

		// The step2_* keys are written by the help button before leaving for HelpActivity and
		// restored here on return. The Next handler removes them once it accepts the inputs.
		if (application.signupPrefs.contains("step2_name"))
		{
			txtDeviceName.setText(application.signupPrefs.getString("step2_name", ""));
			txtDevicePasscode.setText(application.signupPrefs.getString("step2_pass", ""));
			lblDeviceUID.setText(application.signupPrefs.getString("step2_uid", ""));
		}

		if (getIntent().hasExtra("retry")) 
		{
	        isRetry = getIntent().getBooleanExtra("retry", false);
		}

		btnHelp = findViewById(R.id.btnHelp);
		// Saves the current name, UID and passcode with commit, which writes synchronously, before
		// starting HelpActivity and finishing. Returning then recreates this activity, and the
		// inputs are restored from prefs.
		btnHelp.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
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

		//Use the default password and hide the password field
		txtDevicePasscode.setText("admin");
		txtDevicePasscode.setVisibility(View.GONE);

		// Validates the inputs, cleans up the record for a UID that is no longer chosen, stores
		// the inputs in prefs, shows a progress dialog, and connects on a background thread.
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				final String name = txtDeviceName.getText().toString().trim();
				final String uid = lblDeviceUID.getText().toString().trim();
				final String pass = txtDevicePasscode.getText().toString().trim();

				// The passcode is set to admin above, after any restore, and hidden, so in
				// practice this check only rejects an empty name.
				if (name.length() == 0 || pass.length() == 0)
				{
					Toast.makeText(activity, "All fields are required!", Toast.LENGTH_SHORT).show();
				}
				else if (uid.length() != 20)
				{
					Toast.makeText(activity, "Could not locate the Camera Device ID!", Toast.LENGTH_SHORT).show();
				}
				else
				{
                    // The device found here is looked up again in the connection thread. This pass
                    // mainly deletes the record left by lastAddedUID when the user picked a
                    // different camera.
                    datasource = new DeviceDataSource(activity);
                    datasource.open();
                    device = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));

                    //Remove the previously added device record if a different camera was chosen
					if (lastAddedUID.length() != 0 && uid.equals(lastAddedUID) == false)
					{
						Device oldDevice = datasource.getDeviceByUID(lastAddedUID, application.signupPrefs.getInt("UserID", 0));
						if (oldDevice != null)
							datasource.deleteDevice(oldDevice);
					}

                    datasource.close();

					// add_camera_uid now holds the chosen UID. Every failure handler below looks
					// up and deletes the record by this key.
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

					//show the loading dialog
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							loading = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
							loading.setTitle(getText(R.string.updating_camera));
							loading.setMessage(getText(R.string.please_wait));
							loading.setCancelable(false);
							loading.setIndeterminate(true);
							loading.show();
						}
					});

					// Keeps the database work and the camera library restart off the UI thread.
					new Thread(new Runnable()
					{
						public void run()
						{
							Guardzilla.appendLog(String.format("In the connection thread for camera uid [%s]", uid), activity.getClass().getSimpleName());

							datasource = new DeviceDataSource(activity);
							datasource.open();
							device = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));

							if (device == null)
							{
								Guardzilla.appendLog(String.format("Device record NOT found for uid [%s]", uid), activity.getClass().getSimpleName());
								// A new record stores the password as Base64 of
								// RestHandler.encryptPostData(pass), with type 3 and the signed-in
								// UserID.
								device = datasource.createDevice(uid,
										name,
										Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT),
										3,
										application.signupPrefs.getInt("UserID", 0),
										0,
										"",
										"");

								// Only a toast is shown. The dialog stays up and the watchdog
								// below still starts, so after 45 s handleFailedConnection
								// dismisses it and moves on to the reset screen.
								if (device == null)
								{
									Guardzilla.appendLog(String.format("Failed to create the device record for uid [%s]", uid),activity.getClass().getSimpleName());
									activity.runOnUiThread(new Runnable()
									{
										public void run()
										{
											Toast.makeText(activity, "Error adding the Camera!", Toast.LENGTH_SHORT).show();
										}
									});
								}
								else
								{
									Guardzilla.appendLog(String.format("Created the device record for uid [%s]", uid), activity.getClass().getSimpleName());
									Guardzilla.appendLog(String.format("Created camera [%s] with name [%s]", uid, name), activity.getClass().getSimpleName());

									application.uninitCamera();
									application.initCamera();

									application.connectCamera(device, activity, false);
									Guardzilla.appendLog(String.format("Connecting to camera with uid [%s]", uid), activity.getClass().getSimpleName());
								}
							}
							else
							{
								Guardzilla.appendLog(String.format("Device record WAS found for uid [%s]", uid), activity.getClass().getSimpleName());
								// An existing record is updated in place with the new name, the
								// encrypted password and type 3, and its id is kept.
								device.setName(name);
								device.setPassword(Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));
								device.setType(3);
								datasource.updateDevice(device);
								Guardzilla.appendLog(String.format("Updated name and password for camera with uid [%s]",uid), activity.getClass().getSimpleName());

								application.uninitCamera();
								application.initCamera();

								application.connectCamera(device, activity, false);
								Guardzilla.appendLog(String.format("Connecting to camera with uid [%s]", uid), activity.getClass().getSimpleName());
							}

							datasource.close();

							// Starts only after connectCamera has been called, so the 45 s count
							// begins with the connection attempt.
							timeoutThread = new Thread(connectionTimeout);
							timeoutThread.start();
						}
					}).start();
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				goBack();

			}
		});

		if (getIntent().hasExtra("SCAN_UID"))
		{
			lblDeviceUID.setText(getIntent().getStringExtra("SCAN_UID"));
		}
		else
		{
			runSmartConfig();
			runSearch();
		}
	}

	/**
	 * Leads back to OutdoorStep5. redirect also unregisters the listener, so the call here only
	 * repeats that step.
	 */
	private void goBack()
	{
		Intent i = new Intent(getApplicationContext(), OutdoorStep5.class);
		if (application.getCamera() != null) application.getCamera().unregisterIOTCListener(activity);
		redirect(i);
	}

	/**
	 * Unregisters this activity from the camera's listeners before leaving, so later callbacks
	 * stop reaching a finishing screen.
	 */
	private void redirect(Intent i)
	{
		if (application.getCamera() != null)
		{
			application.getCamera().unregisterIOTCListener(activity);
		}
		startActivity(i);
		finish();
	}

	/**
	 * The system back key behaves the same as the on-screen back button.
	 */
	@Override
	public void onBackPressed()
	{
		goBack();
	}

	//IOTCamera callbacks
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp)
	{
	}

	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int rFPS)
	{
	}

	/**
	 * Session results 6, 8 and 10 all fail at once, and other codes are ignored. Unlike channel
	 * result 6, session result 6 is not retried.
	 */
	public void receiveSessionInfo(Camera camera, int resultCode)
	{
		switch (resultCode)
		{
			case 6:
			case 8:
			case 10:
			{
				handleFailedConnection();
			}
		}
	}

	/**
	 * Can be called from the watchdog or from library callbacks off the UI thread, so all UI and
	 * database work is posted to the UI thread. The log line therefore runs on the caller's thread
	 * first. Every caller logs "Connection timed out".
	 */
	private void handleFailedConnection()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (loading != null)
				{
					loading.dismiss();
					loading = null;
				}

				// Disconnects before the Device record for add_camera_uid is deleted, so no
				// session is left running for a removed record.
				application.disconnectCamera();

    			DeviceDataSource datasource = new DeviceDataSource(application);
    			datasource.open();
    			Device device = datasource.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));
    			if (device != null)
				{
					datasource.deleteDevice(device);
				}
    			datasource.close();
    			
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
				alertDialog.setTitle("Connection Error")
				.setMessage("There was an error connecting to the camera.  Please check your wifi name and password and try again.")
				.setCancelable(true)
				.setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener()
				{	
					public void onClick(DialogInterface dialog, int which)
					{
						// Only OK leads to OutdoorReset. The dialog is cancelable, so dismissing
						// it any other way leaves the user on this screen with the record already
						// deleted.
						Intent i = new Intent(activity.getApplicationContext(), OutdoorReset.class);
						activity.startActivity(i);
						activity.finish();
						dialog.dismiss();
					}
				}).show();
			}
		});

		Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());
		
	}
	
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data)
	{
	}

	/**
	 * Handles channel results 2, 5, 6, 8 and 10 and ignores all others. Result 2 checks permission
	 * and finishes or cleans up, 5 reports a wrong password, 6 retries up to three times before
	 * failing, and 8 and 10 fail at once.
	 */
	public void receiveChannelInfo(final Camera camera, int avChannel, int resultCode)
	{

		switch (resultCode)
		{
			case 2:
			{
				// Set first, so the watchdog skips its failure path if it wakes while the REST
				// call below is still running.
				connected = true;

				application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
				boolean okToContinue = false;
				// Runs a synchronous REST request on the callback thread with the UID from the
				// label. A null result counts as a network failure: the generic error dialog is
				// shown and okToContinue stays false.
				JSONObject result = RestHandler.getCameraAuthorized(application.signupPrefs.getInt("UserID", 0), lblDeviceUID.getText().toString());
				if (result != null)
				{
					try
					{
						// If the JSON lacks this key, the exception leaves okToContinue false and
						// no dialog appears, but the disconnect and record deletion below still
						// run.
						okToContinue = result.getBoolean("HasCameraPermission");

						// Shown only if the activity is not already finishing. OK leads to
						// OutdoorStep1 with the support extra set to true.
						if (!okToContinue)
						{
							if (!activity.isFinishing())
							{
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (loading != null) {
											loading.dismiss();
											loading = null;
										}

										AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
										alertDialog.setTitle(getString(R.string.not_authorized))
												.setMessage(getString(R.string.not_authorized_msg))
												.setCancelable(true)
												.setPositiveButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														Intent i = new Intent(activity.getApplicationContext(), OutdoorStep1.class);
														i.putExtra("support", true);
														activity.startActivity(i);
														activity.finish();
														dialog.dismiss();
													}
												}).show();
									}
								});
							}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (loading != null) {
								loading.dismiss();
								loading = null;
							}

							AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
							alertDialog.setTitle("Error!")
									.setMessage("An error occurred.  Please check your internet connection and try again.")
									.setCancelable(true)
									.setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
						}
					});
				}

				// On success, stores the UID as LAST_UID in the alarm settings, flags the
				// application as just after smart config, and goes to OutdoorFinalStep through
				// redirect, which unregisters this listener.
				if (okToContinue)
				{
					//save the last uid
					application.getAlarmSettings().edit();
					application.getAlarmSettings().putString("LAST_UID", application.signupPrefs.getString("add_camera_uid", ""));
					application.getAlarmSettings().commit();

					application.isAfterSmartConfig = true;

					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (loading != null)
							{
								loading.dismiss();
								loading = null;
							}

							Intent i = new Intent(getApplicationContext(), OutdoorFinalStep.class);
							i.putExtra("source", "outdoor");
							i.putExtra("package", packageName);
							i.putExtra("class", className);
							redirect(i);
						}
					});
				}
				else
				{
					//Make sure we are not streaming
					if (camera.getSessionMode() == 2)
					{
						application.getCamera().sendIOCtrl(0, 262165, new byte[8]);

						//sleep for 2 seconds just to make sure the thread has a chance
						try
						{
							Thread.sleep(2000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}

					// Covers both a denied permission and a failed or malformed REST reply. The
					// camera library is shut down and restarted before the record is deleted.
					application.disconnectCamera();
					application.uninitCamera();
					application.initCamera();

					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
			    			// Runs on the UI thread, after any error dialog posted above has been
			    			// queued.
			    			DeviceDataSource datasource = new DeviceDataSource(application);
			    			datasource.open();
			    			Device device = datasource.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));											
			    			if (device != null)
							{
								datasource.deleteDevice(device);
							}
			    			datasource.close();
						}
					});
				}

				break;
			}

			// Clearing timeoutThread stops the pending watchdog from showing a second error. The
			// record is deleted and the user stays on this screen with a dismiss-only dialog.
			case 5:
			{
				Guardzilla.appendLog("Incorrect Password for camera", activity.getClass().getSimpleName());
				timeoutThread = null;

				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						application.disconnectCamera();
						if (loading != null)
						{
							loading.dismiss();
							loading = null;
						}

						//need to remove the added device on wrong Password
		    			DeviceDataSource datasource = new DeviceDataSource(application);
		    			datasource.open();
		    			Device device = datasource.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));											
		    			if (device != null)
						{
							datasource.deleteDevice(device);
						}
		    			datasource.close();

		    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
						alertDialog.setTitle(getText(R.string.invalid_password))
							.setMessage(getText(R.string.invalid_password_msg))
							.setCancelable(true)
							.setNegativeButton(getText(R.string.dismiss), 
								new DialogInterface.OnClickListener()
								{	
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								}).show();
					}
				});

				break;
			}

			// Channel result 6 is retried until connectionRetryCount reaches 3. Only then does the
			// permission check and failure handling run.
			case 6:
			{
				Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());

				//Before we show the error, try reconnecting a few times since it sometimes fails a few times
				if (connectionRetryCount >= 3)
				{
					// From here the watchdog can no longer fire. This branch must show its own
					// outcome.
					timeoutThread = null;
					//check whether this user has access to the camera
					boolean okToContinue = false;
					// Same synchronous permission check as result 2. A camera that never connected
					// can still lead to the final step if the account already has permission.
					JSONObject result = RestHandler.getCameraAuthorized(application.signupPrefs.getInt("UserID", 0), lblDeviceUID.getText().toString());
					if (result != null)
					{
						try
						{
							okToContinue = result.getBoolean("HasCameraPermission");

							if (!okToContinue)
							{
								if (!activity.isFinishing())
								{
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (loading != null) {
												loading.dismiss();
												loading = null;
											}

											AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
											alertDialog.setTitle(getString(R.string.not_authorized))
													.setMessage(getString(R.string.not_authorized_msg))
													.setCancelable(true)
													.setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															Intent i = new Intent(activity.getApplicationContext(), OutdoorStep1.class);
															activity.startActivity(i);
															activity.finish();
															dialog.dismiss();
														}
													}).show();
										}
									});
								}
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (loading != null) {
									loading.dismiss();
									loading = null;
								}

								AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
								alertDialog.setTitle("Error!")
										.setMessage("An error occurred.  Please check your internet connection and try again.")
										.setCancelable(true)
										.setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).show();
							}
						});
					}

					// The return below is needed: without it, the "could not connect" dialog and
					// the record deletion would also run after the redirect.
					if (okToContinue)
					{
						application.getAlarmSettings().edit();
						application.getAlarmSettings().putString("LAST_UID", application.signupPrefs.getString("add_camera_uid", ""));
						application.getAlarmSettings().commit();

						application.isAfterSmartConfig = true;

						activity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								if (loading != null)
								{
									loading.dismiss();
									loading = null;
								}

								Intent i = new Intent(getApplicationContext(), OutdoorFinalStep.class);
								i.putExtra("source", "outdoor");
								i.putExtra("package", packageName);
								i.putExtra("class", className);
								redirect(i);
							}
						});

						return;
					}

					// Reached when permission is denied, the REST call fails, or the JSON is bad.
					// The dialog is shown and then the record for add_camera_uid is deleted.
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							application.disconnectCamera();
							if (loading != null)
							{
								loading.dismiss();
								loading = null;
							}

		        			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
							alertDialog.setTitle("Error!")
								.setMessage("Guardzilla could not connect to your device!")
								.setCancelable(true)
								.setNegativeButton(getText(R.string.ok_caps), 
									new DialogInterface.OnClickListener()
									{	
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									}).show();

			    			DeviceDataSource datasource = new DeviceDataSource(application);
			    			datasource.open();
			    			Device device = datasource.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));											
			    			if (device != null)
							{
								datasource.deleteDevice(device);
							}
			    			datasource.close();
						}
					});
				}
				else
				{
					// The retry restarts the library and reloads the record by add_camera_uid
					// before reconnecting. No new watchdog is started, so the first one's 45 s
					// keeps running from the first attempt.
					connectionRetryCount++;

					application.disconnectCamera();
					application.uninitCamera();
					application.initCamera();

	    			DeviceDataSource datasource = new DeviceDataSource(application);
	    			datasource.open();
	    			Device device = datasource.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));
	    			datasource.close();

					application.connectCamera(device, activity, false);
					Guardzilla.appendLog(String.format("Connecting to camera with uid [%s]", application.signupPrefs.getString("add_camera_uid", "")), activity.getClass().getSimpleName());
				}

				break;
			}

			// Same failure path as session results 8 and 10.
			case 8:
			case 10:
			{
				handleFailedConnection();
			}
		}
	}

    /**
     * Restarts the camera library on a short-lived thread on every resume, including the first one
     * right after onCreate.
     */
    @Override
	public void onResume()
	{
		super.onResume();

		new Thread(new Runnable()
		{
			public void run()
			{
				application.uninitCamera();
				application.initCamera();
			}
		}).start();
	}
}
