/*
 * Runs the final connection test of camera setup. A progress dialog fills over about 150 seconds
 * while, in parallel, a session opens to the camera whose UID is stored in the signup preferences.
 * The listener methods get the connection results and forward I/O-control replies to a main-thread
 * handler. When the 262229 reply arrives, the activity sends clock, name and stream-quality
 * settings. On the "first" path it then sends Wi-Fi settings, drops the session and polls the LAN
 * until the camera reappears; every next screen is opened through redirect.
 */
package com.selvolin.guardzilla2.setup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.selvolin.guardzilla2.utilities.MyCamera;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 *
 * Automatically runs a series of tests and moves to the appropriate next step
 *
 * - Waits until connection is established to the device
 * - If setup_path is "first" run all tests and send to Step 8 when done,
 * 	 otherwise skip the password and wifi configuration
 */

public class Step6TestActivity extends BaseActivity implements IRegisterIOTCListener
{
	/**
	 * Buttons from the shared template layout; onCreate hides all three so none can be tapped
	 * while the test runs.
	 */
	private View btnBack;
	private View btnNext;
	private View btnHelp;

	/**
	 * True until the first successful connection; cameraConnected uses it to tell the first
	 * connect, which requests the configuration, from a later reconnect, which ends the step.
	 */
	private boolean setupWifi = true;
	private boolean reconnect = false;
	private boolean cameraFound = false;
	/**
	 * Chooses Step7a over Step8 when a reconnect ends the step; the handler sets it false on both
	 * of its paths.
	 */
	private boolean doUpgrade = false;

	/**
	 * Gives the anonymous Runnables and dialog listeners a direct reference to this activity.
	 */
	private Step6TestActivity activity = this;

	/**
	 * Read from signup preferences in onCreate; only the value "first" sends Wi-Fi settings and
	 * starts the LAN search.
	 */
	private String setup_path = "";
	/**
	 * Result of the latest LAN search, replaced on each pass of lanSearch.
	 */
	private List<LanDevice> devices = null;

	int passwordRetry = 0;

	/**
	 * Ticks the progress dialog; it is created inside progressUpdate and joined, after stopThreads
	 * is set, by redirect, lanSearch, the handler and cameraConnected.
	 */
	private Thread progressThread = null;
	Thread searchThread = null;
	private Thread connectThread = null;

	/**
	 * Set before each join of progressThread so it returns at its next check instead of reaching
	 * 100 and redirecting to Step7d on its own.
	 */
	private boolean stopThreads = false;

	/**
	 * Seconds lanSearch sleeps before each pass; with 45 first and 5 afterwards, four passes wait
	 * 60 seconds plus search time.
	 */
	private int searchDelay = 45;
	/**
	 * Counts lanSearch passes; the loop gives up after four.
	 */
	private int retryCount = 0;

	/**
	 * Lets cameraConnected act only once per connectToCamera attempt, even if CONNECTED is
	 * reported more than once.
	 */
	private boolean connected = false;

	private Runnable progressUpdate = new Runnable(){
		public void run()
		{
			// The worker is kept in progressThread so other code can check isAlive and join it.
			progressThread = new Thread(new Runnable(){
				public void run(){
			        // One point every 1.5 seconds takes about 150 seconds from 0 to 100, which
			        // serves as the time limit for finding the camera.
			        while(progress.getProgress() < 100) {

			        	if (stopThreads) {
			        		return;
			        	}

			            activity.runOnUiThread(new Runnable() {
			                public void run() {
			                	// Reading and incrementing on the UI thread means a
			                	// setProgress(100) from elsewhere also ends this loop.
			                	progress.setProgress(progress.getProgress()+1);
			                }
			            });

			            try {
			                Thread.sleep(1500);
			            } catch (InterruptedException e) {
			            	Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
			            }
			        }

			        // Reached only when the bar fills; if stopThreads was set, the loop returned
			        // earlier and whoever set it does the redirect.
			        if (!cameraFound) {

				    	// Connection has not been made, so jump to the
						// next step of the process (camera not found)

						Intent i = new Intent(activity.getApplicationContext(), Step7dActivity.class);
				    	redirect(i);
			        }
				}
			});
	        progressThread.start();
		}
	};

	/**
	 * Moves lanSearch off the caller, which is the main-thread handler, so its long sleeps do not
	 * block the UI.
	 */
	private void runSearch() {
		new Thread(lanSearch).start();
	}

	private Runnable lanSearch = new Runnable(){
		public void run()
		{
			// Reset so that, if the progress bar fills during the search, the progress thread
			// treats the camera as not found.
			cameraFound = false;

			while ((cameraFound == false) && (retryCount < 4))
			{
				try {
					Thread.sleep(searchDelay * 1000);
				} catch (InterruptedException e) {
					Guardzilla.appendLog(e.getMessage(),"Step6TestActivity");
				}

				// The camera handler is restarted before every pass, so each search begins from a
				// freshly initialised handler.
				application.uninitCamera();
				application.initCamera();

				devices = application.cameraSearch(true);

				// A match needs a found UID to equal device_uid exactly; an empty list counts as a
				// miss for this pass.
				if (devices.size() != 0) {
					for(int i = 0; i < devices.size(); i++)
			        {
						LanDevice device = devices.get(i);
						if (device.UID.equals(device_uid)) {
							cameraFound = true;
							break;
						}
			        }
				} else {
					cameraFound = false;
				}

				// Only the first pass waits the long delay; retries come sooner.
				searchDelay = 5;

				retryCount++;
			}

			if (cameraFound)
			{
				// Stopping the progress thread first keeps it from also starting Step7d when it
				// hits 100.
				stopThreads = true;

				try {
					progressThread.join();
				} catch (InterruptedException e) {
					Guardzilla.appendLog(e.getMessage(),"Step6TestActivity");
				}

				activity.runOnUiThread(new Runnable() {
					public void run() {
						Guardzilla.appendLog("Completed the setup process");

						Intent i = new Intent(activity.getApplicationContext(), Step8Activity.class);
						redirect(i);
					}
				});
			} 
			else
			{
				// After four misses the camera is reported not found at once, without waiting for
				// the progress bar to fill.
				stopThreads = true;

				try {
					progressThread.join();
				} catch (InterruptedException e) {
					Guardzilla.appendLog(e.getMessage(),"Step6TestActivity");
				}
				
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Guardzilla.appendLog("The camera could not be located");

						Intent i = new Intent(activity.getApplicationContext(), Step7dActivity.class);
				    	redirect(i);
					}
				});
			}
		}
	};

	/**
	 * Returns at once; a worker looks up the saved device for the current user, restarts the
	 * camera handler and connects with this activity as listener, so the outcome is only seen
	 * through receiveChannelInfo and receiveIOCtrlData.
	 */
	private void connectToCamera() {

		Guardzilla.appendLog("Attempting to connect to the camera",activity.getClass().getSimpleName());

		// Cleared so the next CONNECTED callback from this attempt is handled.
		connected = false;

		new Thread(new Runnable(){
			public void run(){
				datasource = new DeviceDataSource(activity);
				datasource.open();
			   	
				// UserID falls back to 0 when none is stored; if no row matches, only a toast
				// appears and the progress bar times out to Step7d.
				Device device = datasource.getDeviceByUID(device_uid,application.signupPrefs.getInt("UserID", 0));

				if (device == null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, "Error adding the Camera!", Toast.LENGTH_SHORT).show();
						}
					});
				} else {

					// Uninitialize and then re-initialize the camera handler
					// in order to provide a clean starting point
					
					Guardzilla.appendLog("Uninitializing the Camera handler",activity.getClass().getSimpleName());

					// disconnectCamera is skipped when no camera object exists yet.
					if(application.getCamera() != null) {
						application.disconnectCamera();
					}

					application.uninitCamera();

					Guardzilla.appendLog("Re-initializing the Camera handler",activity.getClass().getSimpleName());

					application.initCamera();

					// Reconnect with the camera

					Guardzilla.appendLog("Connecting to the camera",activity.getClass().getSimpleName());

					application.connectCamera(device, activity);
				}

				datasource.close();

				Guardzilla.appendLog("Waiting to connect to the camera",activity.getClass().getSimpleName());
	    	}
		}).start();
	}

	/**
	 * Only spawns connectThread, which calls connectToCamera, which starts its own worker.
	 */
	private Runnable cameraConnect = new Runnable() {
		public void run()
		{
			Guardzilla.appendLog("Starting the connection thread",activity.getClass().getSimpleName());

			connectThread = new Thread(new Runnable(){
				public void run(){
					connectToCamera();
				}
			});
			connectThread.start();
		}
	};

	private DeviceDataSource datasource;
	private ProgressDialog progress;
	private String device_uid = "";
	/**
	 * Written into the time-setting packet from byte 4; it must stay within bytes 4 to 59 so byte
	 * 60 is free.
	 */
	private String NTP_SERVER_ADDRESS = "time.nist.gov";

	private Date startSearch;

	/**
	 * Built during construction on the main thread, so handleMessage runs there while the listener
	 * callbacks post to it from whatever thread calls them.
	 */
	@SuppressWarnings("unused")
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Session messages carry no data array, so data is null for them; only the 262229 case
			// reads it.
			byte[] data = msg.getData().getByteArray("data");

			switch(msg.what)
			{
				case 262229:	// IOTYPE_USER_IPCAM_GET_COMPANY_CONFIG_RESP

					Guardzilla.appendLog("Got the IOTYPE_USER_IPCAM_GET_COMPANY_CONFIG_RESP response");
					// The camera can be gone by the time a second reply (CameraConnector asks too) arrives.
					if (application.getCamera() == null) break;

					int ver4 = data[128] & 0xFF;
					int ver3 = data[129] & 0xFF;
					int ver2 = data[130] & 0xFF;
					int ver1 = data[131] & 0xFF;

					int dev_ver = 00000000;
					
					if (ver1 == 00) {
						if (ver2 == 00) {
							if (ver3 == 00) {
								dev_ver = Integer.parseInt(String.format("%02X%02X%02X%02X", ver4, 00, 00, 00),16);
							} else {
								dev_ver = Integer.parseInt(String.format("%02X%02X%02X%02X", ver3, ver4, 00, 00),16);
							}
						} else {
							dev_ver = Integer.parseInt(String.format("%02X%02X%02X%02X", ver2, ver3, ver4, 00),16);
						}
					} else {
						dev_ver = Integer.parseInt(String.format("%02X%02X%02X%02X", ver1, ver2, ver3, ver4),16);
					}

					int test_ver = Integer.parseInt("02020200", 16);

					dev_ver = test_ver;

					// Sends clock, name and quality over the current session before any Wi-Fi
					// change; it runs on the main thread.
					setTimeAndName();

					// On the "first" path the camera gets Wi-Fi settings, the session is dropped
					// and lanSearch waits for it on the LAN; any other path finishes at once.
					if (setup_path.equals("first"))
					{
						doUpgrade = false;

						Guardzilla.appendLog("Setting up the wifi configuration",activity.getClass().getSimpleName());

						doWifiSetup();

						try {
							// This pause sits between the Wi-Fi command and closing the session;
							// like the 500 ms wait inside doWifiSetup it runs on the main thread.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
						}

						application.disconnectCamera();
						application.uninitCamera();

						startSearch = new Date();

						runSearch();

					}
					else
					{
						doUpgrade = false;

						Guardzilla.appendLog("Skipping password and wifi configuration",activity.getClass().getSimpleName());

						// Stopped before redirecting so the progress thread cannot time out and
						// start Step7d as well.
						if (progressThread.isAlive()) {
							stopThreads = true;

							try {
								progressThread.join();
							} catch (InterruptedException e) {
								Guardzilla.appendLog(Arrays.toString(e.getStackTrace()),activity.getClass().getSimpleName());
							}
						}
						
						// Fills the bar before redirect, posted after it, dismisses the dialog.
						activity.runOnUiThread(new Runnable() {
							public void run() {
				               	int currentProgress = progress.getProgress();
				               	if (currentProgress < 100) {
					             	progress.setProgress(100);
				               	}
							}
						});

						Guardzilla.appendLog("Redirecting to the process complete screen",activity.getClass().getSimpleName());

						Intent i = new Intent(getApplicationContext(), Step8Activity.class);
						redirect(i);
					}	
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		

		super.onCreate(savedInstanceState);

		setupTemplateLayout(R.layout.v2_setup_step6_test,"Please Wait", false, "help");

		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		btnHelp = findViewById(R.id.btnHelp);

		btnNext.setVisibility(View.INVISIBLE);
		btnBack.setVisibility(View.INVISIBLE);
		btnHelp.setVisibility(View.INVISIBLE);

		setup_path = application.signupPrefs.getString("setup_path", "");

		device_uid = application.signupPrefs.getString("device_uid", "");
		
		progress = new ProgressDialog(activity);

		progress.setTitle("Waiting For Camera...");
		progress.setMessage("Please wait.");

		// Not cancelable, so the dialog closes only in redirect or the wrong-password branch.
		progress.setCancelable(false);
		progress.setIndeterminate(false);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		progress.show();

		// Max 100 matches the loop bound in progressUpdate, which counts single points.
		progress.setMax(100);
		progress.setProgress(0);

		// Both runnables start on plain threads that each spawn another, so onCreate returns while
		// progress and connection run in parallel.
		new Thread(progressUpdate).start();

		new Thread(cameraConnect).start();
	}

	/**
	 * Goes back by setup_path, to Step6Activity on the "first" path and Step5Activity otherwise,
	 * through redirect so the progress thread and listener are released.
	 */
	@Override
	public void onBackPressed() 
	{
		Intent i;

		if (application.signupPrefs.getString("setup_path","").equals("first"))
		{
			i = new Intent(getApplicationContext(), Step6Activity.class);
		}
		else
		{
			i = new Intent(getApplicationContext(), Step5Activity.class);
		}
		redirect(i);
	}

	/**
	 * Needs a live camera object; the handler calls it after its null check, and it sends three
	 * requests on channel 0.
	 */
	private void setTimeAndName() {
		
		byte[] ntpserver = NTP_SERVER_ADDRESS.getBytes();
		// The offset is shifted by 12, so a getTimezoneOffset of -5 is sent as 7, or 8 for camera
		// type 5.
		int offset = application.getTimezoneOffset() + 12;
		int ntpmode = 1;

		byte[] byteNtpMode = Packet.intToByteArray_Little(ntpmode);
		
		if (application.getCamera().getCameraType() == 5) {
			offset = offset + 1;
		}
		
		byte byteOffset = (byte)offset;
		
		// Bytes 0 to 3 hold mode 1 little-endian, the server name starts at byte 4 with zero
		// padding after it, and byte 60 holds the offset.
		byte[] ntpbuf = new byte[61];
		System.arraycopy(byteNtpMode, 0, ntpbuf, 0, byteNtpMode.length);
		System.arraycopy(ntpserver, 0, ntpbuf, 4, ntpserver.length);
		ntpbuf[60] = byteOffset;
		
		application.getCamera().sendIOCtrl(0, 262224, ntpbuf);

		Guardzilla.appendLog("Setting the NTP server information");

		// Set the device name, truncated to 24 characters and at most 24 encoded bytes
		byte[] setDeviceNameReq = new byte[28];
		String deviceNameInfo = application.getCamera().getName();

		// Cuts to 24 characters, then drops trailing characters until the default encoding fits 24
		// bytes: 24 characters including two 2-byte ones make 26 bytes, and dropping two
		// single-byte trailing characters gives 24; bytes 24 to 27 stay zero.
		if (deviceNameInfo.length() > 24) {
			deviceNameInfo = deviceNameInfo.substring(0,24);
		}

		byte[] bytes = deviceNameInfo.getBytes();
		while (bytes.length > 24) {
			deviceNameInfo = deviceNameInfo.substring(0, deviceNameInfo.length() - 1);
			bytes = deviceNameInfo.getBytes();
		}
		System.arraycopy(bytes, 0, setDeviceNameReq, 0, bytes.length);

		application.getCamera().sendIOCtrl(0, 262167, setDeviceNameReq);

		Guardzilla.appendLog("Setting the device name information");

		application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte) 3));

		Guardzilla.appendLog("Setting the default picture quality to Medium");
		
	}
	
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) { }
	
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) { }

	/**
	 * Repackages each IOCTL reply as a Message so handleMessage processes it instead of the
	 * calling thread; msg.what carries the IOCTL type the handler switches on.
	 */
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data)
	{
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", ((MyCamera)camera).getUUID());
		bundle.putInt("sessionChannel", avChannel);
		bundle.putByteArray("data", data);
		
		Message msg = handler.obtainMessage();
		msg.what = avIOCtrlMsgType;
		msg.setData(bundle);

		handler.sendMessage(msg);	
	}

	/**
	 * Only CONNECTED and WRONG_PASSWORD lead anywhere; CONNECTING is logged and other result codes
	 * are ignored.
	 */
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		switch (resultCode) {
			case Camera.CONNECTION_STATE_CONNECTING:
				Guardzilla.appendLog("Waiting on connection to the camera device",activity.getClass().getSimpleName());
				break;
			case Camera.CONNECTION_STATE_CONNECTED:
				cameraConnected();
				break;
			case Camera.CONNECTION_STATE_WRONG_PASSWORD:
				// The session is closed before the dialog appears; dismissing the dialog leads to
				// Step4 through redirect.
				if (application.getCamera() != null) {
					application.disconnectCamera();
				}

				activity.runOnUiThread(new Runnable() {
					public void run() {
						progress.dismiss();

						new AlertDialog.Builder(activity)
					    .setTitle("Invalid Password")
					    .setMessage("The password for the selected camera is invalid. Please check your settings to make sure that the correct password is entered.")
					    .setCancelable(true)
					    .setNegativeButton("Dismiss", new DialogInterface.OnClickListener(){
					    	public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							    Intent i = new Intent(activity.getApplicationContext(), Step4Activity.class);
							    redirect(i);
						    }
					    })
					    .show();
					}
				});
		}
	}
	
	/**
	 * Session result codes go through the same switch as IOCTL types, which handles only 262229.
	 */
	public void receiveSessionInfo(Camera camera, int resultCode) {
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", ((MyCamera)camera).getUUID());

		Message msg = handler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bundle);

		handler.sendMessage(msg);
	}
	
	/**
	 * Acts on the UI thread only when session and channel 0 are connected and this attempt is
	 * unhandled; a first connection requests the configuration, and any later one ends the step
	 * with Step7a or Step8 by doUpgrade.
	 */
	private void cameraConnected() {
		activity.runOnUiThread(new Runnable() {
			public void run() {

				if (application.getCamera() != null) {
					if (application.getCamera().isSessionConnected() && application.getCamera().isChannelConnected(0) && !connected) {

						connected = true;
						
						if (setupWifi) {
							
							setupWifi = false;

							Guardzilla.appendLog("Successfully connected with the camera device",activity.getClass().getSimpleName());

							// Request the company configuration from the device

							application.getCamera().sendIOCtrl(0, 262228, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());

							Guardzilla.appendLog("Sending the IOTYPE_USER_IPCAM_GET_COMPANY_CONFIG_REQ command", activity.getClass().getSimpleName());

						} else {

							Guardzilla.appendLog("Successfully reconnected with the camera device",activity.getClass().getSimpleName());

							// This code already runs on the UI thread, so the join holds it for up
							// to one 1.5-second sleep of the progress thread.
							if (progressThread.isAlive()) {
							
								Guardzilla.appendLog("Attempting to stop the Progress Update thread",activity.getClass().getSimpleName());
	
								stopThreads = true;
	
								try {
									progressThread.join();
									Guardzilla.appendLog("Succeeded in stopping the Progress Update thread",activity.getClass().getSimpleName());
								} catch (InterruptedException e) {
									Guardzilla.appendLog(Arrays.toString(e.getStackTrace()),activity.getClass().getSimpleName());
									Guardzilla.appendLog("Failed to stop the Progress Update thread",activity.getClass().getSimpleName());
								}
								
							} 
							
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Guardzilla.appendLog("Setting the progress meter to 100",activity.getClass().getSimpleName());
				               		progress.setProgress(100);
								}
							});

							reconnect = false;
							
							Intent i;
															
							if (doUpgrade) {
								Guardzilla.appendLog("Redirecting the user to the device update screen",activity.getClass().getSimpleName());

								i = new Intent(getApplicationContext(), Step7aActivity.class);
							} else {
								Guardzilla.appendLog("Redirecting the user to the process complete screen",activity.getClass().getSimpleName());

								i = new Intent(getApplicationContext(), Step8Activity.class);
							}

							redirect(i);
						}
					}
				}
			}
		});
	}
		
	/**
	 * Reads the saved network settings and sends them in one Wi-Fi request on channel 0; it needs
	 * a live camera, and when network_enc_level is 1 an empty password is sent in place of the
	 * stored one.
	 */
	private void doWifiSetup()
	{
		String ssid = application.signupPrefs.getString("network_ssid", "");
		int enc_level = application.signupPrefs.getInt("network_enc_level", 0);
		String pass = application.signupPrefs.getString("network_pass", "");

		if (enc_level == 1) {
			pass = "";
		}
		
		// Add in a slight delay before sending the command

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Guardzilla.appendLog(Arrays.toString(e.getStackTrace()),activity.getClass().getSimpleName());
		}
		
		application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), pass.getBytes(), (byte) 0, (byte) enc_level));

		Guardzilla.appendLog("Sent the Wifi configuration command");
	}
	
	/**
	 * Every next screen opens here: on the UI thread it stops the progress thread, closes the
	 * dialog and removes this activity as camera listener before starting the target and
	 * finishing.
	 */
	private void redirect(Intent i) {
		
		activity.runOnUiThread(new Runnable() {
			public void run() {

				// If the progress thread itself asked for this redirect, it is already past its
				// loop, so the join only waits for it to exit.
				if (progressThread.isAlive()) {
					stopThreads = true;

					try {
						progressThread.join();
					} catch (InterruptedException e) {
						Guardzilla.appendLog(Arrays.toString(e.getStackTrace()),activity.getClass().getSimpleName());
					}
				}

				progress.dismiss();

				if (application.getCamera() != null) {
					application.getCamera().unregisterIOTCListener(activity);
				}

				startActivity(i);
	
		        finish();
			}
		});
	}
}
