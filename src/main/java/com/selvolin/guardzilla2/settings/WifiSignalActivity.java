/*
 * Shows how strong the Wi-Fi signal is at the current camera, either from the settings screen or
 * as a step in adding a camera. The test button finds the device record, connects if needed,
 * registers this activity as the IOTC listener and sends a get-Wi-Fi request. Outdoor cameras
 * (type 3) go through reconnectForOutdoorCamera instead. Replies reach receiveIOCtrlData and are
 * posted to the handler: the GETWIFI reply stores the camera's SSID and asks for the access-point
 * list, and the LISTWIFIAP reply finds that SSID and maps its strength to a label and an icon. The
 * loading dialog, the watchdog thread and the session callback share the loading and isConnecting
 * fields.
 */
package com.selvolin.guardzilla2.settings;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.addcamera.indoor.IndoorFinalStep;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.FinalStepActivity;
import com.selvolin.guardzilla2.utilities.MyCamera;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

/**
 * Of the IOTC callbacks, only receiveSessionInfo, receiveChannelInfo and receiveIOCtrlData do any
 * work; the frame callbacks are empty.
 */
public class WifiSignalActivity extends BaseActivity implements IRegisterIOTCListener
{
	/**
	 * Lets the anonymous listeners and runnables below refer to the activity, since this inside
	 * them means the inner object.
	 */
	private WifiSignalActivity activity = this;
	private String parentClassName = null;
	private String parentPackageName = null;
	private TextView btnHelp;
	private Device currentDevice;
	private ImageView btnNext;
	private View btnTest;
	private ImageView btnBack;
	private TextView lblInfo;
	private ImageView imgOverallStrength;

	private String mSource;
	/**
	 * Set by the test button once a connection has been used or started; onDestroy unregisters the
	 * listener only when it is set.
	 */
	private boolean connected;
	private ProgressDialog loading = null;
	/**
	 * The watchdog loop runs while this is true; it is cleared by a session result of 2 or by the
	 * start of a new reconnect.
	 */
	private boolean isConnecting = false;
	/**
	 * Set before an outdoor reconnect so that receiveChannelInfo sends the Wi-Fi request once the
	 * channel reports 2.
	 */
	private boolean isReading = false;
	private boolean isWriting = false;
	/**
	 * SSID taken from the GETWIFI reply and matched against each entry of the access-point list.
	 */
	private String mSSID;
	/**
	 * Strength byte from the matching entry: 80 and up is good, 50 to 79 is ok, and anything lower
	 * is poor.
	 */
	private int mSignalStrength;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(R.layout.v2_wifi_signal_activity, "Wireless Signal", false, "help");

		parentClassName = getIntent().getStringExtra("class");
		parentPackageName = getIntent().getStringExtra("package");

		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnNext = (ImageView) findViewById(R.id.btnNext);
		btnHelp = (TextView) findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passes packageName and className from the base class, not the parent extras read
				// above, and closes this screen.
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		});
		btnTest = findViewById(R.id.btnTestCamera);
		lblInfo = (TextView) findViewById(R.id.lblSignalInfo);
		imgOverallStrength = (ImageView) findViewById(R.id.imgOverallStrength);

		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				backClick();
			}
		});

		btnTest.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The data source stays open for both lookup branches and is closed before any
				// request is sent.
				DeviceDataSource datasource = new DeviceDataSource(activity);
				datasource.open();

				if(application.getCamera()!=null)
				{
					// Looks up the record by the live camera's UID and the stored user ID (0 if
					// missing), and connects only when the session is not already connected.
					currentDevice = datasource.getDeviceByUID(application.getCamera().getUID(), application.signupPrefs.getInt("UserID", 0));
					if (!application.getCamera().isSessionConnected())
					{
						application.connectCamera(currentDevice);
					}

					application.getCamera().registerIOTCListener(activity);
					connected = true;
				}
				else
				{
					// With no camera object, falls back to the LAST_UID setting; if no record is
					// found, connected stays false and neither request below is sent.
					currentDevice = datasource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""), application.signupPrefs.getInt("UserID", 0));
					if (currentDevice != null)
					{
						application.connectCamera(currentDevice, activity);
						connected = true;
					}
				}

				datasource.close();

				// Cameras other than type 3 are asked for their Wi-Fi on channel 0 right away,
				// while type 3 is handled by the reconnect path below.
				if (connected && currentDevice != null && currentDevice.getType() != 3)
				{
					Guardzilla.appendLog("Getting the picture quality settings from the camera.");
					application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETWIFI_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetWifiReq.parseContent());
				}

				if(currentDevice != null && currentDevice.getType()==3)
				{
					Guardzilla.appendLog("Checking the camera connection status.");

					isReading = true;
					reconnectForOutdoorCamera();
				}
			}
		});

		// A missing source counts as settings, which shows Back and hides Next; any other value is
		// treated as part of the add-camera flow.
		if(getIntent().hasExtra("source"))
		{
			mSource = getIntent().getStringExtra("source");
		}
		else
		{
			mSource = "settings";
		}

		if(mSource.equals("settings"))
		{
			// Hide the next button
			btnNext.setVisibility(View.INVISIBLE);
			btnBack.setVisibility(View.VISIBLE);
		}
		else
		{
			btnNext.setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.INVISIBLE);

			btnNext.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent i;
					// "indoor" and "180" open their matching final step, any other source opens
					// FinalStepActivity, and the source is passed on.
					if (mSource.equals("indoor"))
					{
						i = new Intent(getApplicationContext(), IndoorFinalStep.class);
					}
					else if(mSource.equals("180"))
					{
						i = new Intent(getApplicationContext(), com.selvolin.guardzilla2.addcamera.gz180.IndoorFinalStep.class);
					}
					else
					{
						i = new Intent(getApplicationContext(), FinalStepActivity.class);
					}

					i.putExtra("source", mSource);
					startActivity(i);
					finish();
				}
			});
		}
	}

	private Thread iocConnectThread = null;
	/**
	 * Watchdog for the loading dialog: it checks isConnecting once a second and gives up after 60
	 * ticks, so a session that never reports 2 still has its dialog closed after about a minute.
	 * An interrupt only prints, and the tick still counts.
	 */
	private Runnable iocConnect = new Runnable()
	{
		@Override
		public void run()
		{
			int timeout = 0;
			while(isConnecting)
			{
				try
				{
					if(timeout>=60)  // don't let this thread hang out forever
					{
						break;
					}
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				timeout++;
			}

			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(loading!=null)
					{
						loading.dismiss();
						loading = null;
					}
				}
			});
		}
	};

	// For connecting to outdoor cameras
	private void reconnectForOutdoorCamera()
	{
		// For a type 3 camera whose session state is 0, 3, 8 or 10, the connection is torn down
		// and rebuilt for the LAST_UID device; in every other state the Wi-Fi request is sent at
		// once.
		if(application.getCamera()!=null)
		{
			int sessionState = application.getCamera().getSessionState();
			if (application.getCamera().getCameraType() == 3 && (sessionState == 3 || sessionState == 0 || sessionState == 8 || sessionState == 10))
			{
				// the outdoor camera session is not usable, reconnect
				Guardzilla.appendLog("Reconnecting to the IOC device.");
				// Disconnects first, then calls uninit before init on MyCamera, so the new
				// connection starts from a fresh library state.
				application.disconnectCamera();;
				MyCamera.uninit();
				MyCamera.init();

				String uid = application.getAlarmSettings().getString("LAST_UID", "");

				DeviceDataSource datasource = new DeviceDataSource(this);
				datasource.open();
				Guardzilla.appendLog("locating the default camera information!");
				Device camera = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
				datasource.close();

				if (camera != null)
				{
					// show the loading message
					if(loading !=null)
					{
						loading.dismiss();
						loading= null;
					}

					loading= new ProgressDialog(activity);
					loading.setTitle("Connecting to " + camera.getName() + ", please wait...");
					loading.setMessage(getText(R.string.please_wait));
					loading.setCancelable(false);
					loading.setIndeterminate(true);
					loading.show();

					// Stops an earlier watchdog by clearing its flag, then joins it; this can
					// block the calling thread for up to about one sleep of the old loop.
					if (iocConnectThread != null)
					{
						isConnecting = false;
						try
						{
							iocConnectThread.join();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						iocConnectThread = null;
					}
					// Set before the thread starts so the new loop does not exit on its first
					// check.
					isConnecting = true;
					iocConnectThread = new Thread(iocConnect);
					iocConnectThread.start();

					// Connect to the outdoor camera
					application.connectCamera(camera, this);

					// Also registers the device with the server using the user ID and the timezone
					// offset.
					RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), camera, application.getTimezoneOffset());

					Guardzilla.appendLog("updated the server configuration for the default camera!");
				}
				else
				{
					Guardzilla.appendLog(String.format("The camera [%s] was not located in the local database", uid), activity.getClass().getSimpleName());

					// The session mode goes into the report, or -1 when there is no camera object.
					int mode = -1;
					if (application.getCamera() != null)
					{
						mode = application.getCamera().getSessionMode();
					}
					application.addReportLog(String.format("Camera Not Found"), uid, mode);
				}
			}
			else
			{
				Guardzilla.appendLog("Getting the picture quality settings from the camera.");
				application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETWIFI_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetWifiReq.parseContent());
			}
		}
		else
		{
			// we are connected to nothing, lets try to connect to the default camera first.
			String uid = application.getAlarmSettings().getString("LAST_UID", "");

			DeviceDataSource datasource = new DeviceDataSource(this);
			datasource.open();
			Guardzilla.appendLog("locating the default camera information!");
			Device camera = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
			datasource.close();

			if (camera != null)
			{
				// Connect to the outdoor camera
				Guardzilla.appendLog("Reconnecting to the IOC device.");
				if(loading !=null)
				{
					loading.dismiss();
					loading= null;
				}

				// show the loading message
				loading= new ProgressDialog(activity);
				loading.setTitle("Connecting to " + camera.getName() + ", please wait...");
				loading.setMessage(getText(R.string.please_wait));
				loading.setCancelable(false);
				loading.setIndeterminate(true);
				loading.show();

				application.connectCamera(camera, this);
				RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), camera, application.getTimezoneOffset());
				Guardzilla.appendLog("updated the server configuration for the default camera!");
			}
			else
			{
				Guardzilla.appendLog(String.format("The camera [%s] was not located in the local database", uid), activity.getClass().getSimpleName());

				int mode = -1;
				if (application.getCamera() != null)
				{
					mode = application.getCamera().getSessionMode();
				}
				application.addReportLog(String.format("Camera Not Found"), uid, mode);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		backClick();
	}

	private void backClick()
	{
		// Back acts only in the settings flow; in the add-camera flows both the button and the
		// system back do nothing.
		if(mSource.equals("settings"))
		{
			// Go back to the settings activity
			if(application.getCamera() != null)
			{
				application.getCamera().unregisterIOTCListener(activity);
			}

			Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
			startActivity(i);
			finish();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		try
		{
			// Waits 500 ms so that the app's background check can settle, then disconnects and
			// uninitialises the camera when the app went to the background, unless an arm/disarm
			// is still running.
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						Thread.sleep(500);
					}
					catch (Exception ex)
					{
						Guardzilla.appendLog(ex.getMessage(), activity.getClass().getSimpleName());
					}
					if (application.isApplicationSentToBackground(activity))
					{
						// the app went to the background
						application.wentToBackground = true;
						// we went to the background, first check if we are disarming or arming, and let it finish before we kill the connection.
						if(!application.isArmDisarmRunning())
						{
							// disconnect
							application.disconnectCamera();
							application.uninitCamera();							
						}
					}
				}
			}).start();
		}
		catch (Exception e)
		{
			Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
		}
	}

	@Override
	protected void onDestroy()
	{
		if (connected && application.getCamera() != null)
		{
			application.getCamera().unregisterIOTCListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp)
	{

	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate)
	{

	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode)
	{
		// Result 2 stops the watchdog and closes the dialog; other codes are ignored.
		switch (resultCode)
		{
			case 2:
				isConnecting = false;
				activity.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						if(loading !=null)
						{
							loading.dismiss();
							loading= null;
						}
					}
				});
				break;
		}
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode)
	{
		switch (resultCode)
		{
			// When a read is pending, the request is sent just once and the flag is cleared so
			// later channel events don't send it again.
			case 2:

				// we can read/write immediately after the connection OR once it is connected.
				if(isReading)
				{
					isReading = false;
					application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETWIFI_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetWifiReq.parseContent());
				}
				break;
		}
	}

	/**
	 * Built without a Looper argument, so it binds to the thread that creates the activity, and
	 * messages are handled there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			switch (msg.what)
			{
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP:
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							if (loading != null) {
								loading.dismiss();
								loading = null;
							}
						}
					});

					Log.i("Guardzilla", "Got the Wifi List response");

					// The list reply holds a 4-byte little-endian count, then 36-byte entries with
					// the SSID in the first 32 bytes and the strength at byte 34 of each entry.
					if (data == null || data.length < 4) {
						break;
					}

					int count = Packet.byteArrayToInt_Little(data, 0);
					for (int loop = 0; loop < count; loop++) {
						// Stops on a short buffer: entry 1 reads index 74, and the check 1*36+39 =
						// 75 > length lets it through only when at least 75 bytes are present.
						if (loop * 36 + 4 + 35 > data.length) {
							break;
						}
						byte[] ssid = new byte[32];
						System.arraycopy(data, loop * 36 + 4, ssid, 0, 32);
						String szSSID = new String(ssid);
						int index = szSSID.indexOf("\0");
						String cameraSSID = null;
						// Entries whose NUL is at position 0 or missing are skipped.
						if (index > 0) {
							cameraSSID = szSSID.substring(0, index);
						}
						else
						{
							continue;
						}
						if (cameraSSID.equals(mSSID)) {
							// Java bytes are signed, so any stored value above 127 becomes
							// negative and falls into the poor band.
							mSignalStrength = (int) data[loop * 36 + 4 + 35 - 1];
							final int message_id;
							final int strength_id;
							if (mSignalStrength >= 80) {
								message_id = R.string.wifi_strength_good;
								strength_id = R.drawable.gz_conn_good;
							} else if (mSignalStrength >= 50) {
								message_id = R.string.wifi_strength_ok;
								strength_id = R.drawable.gz_conn_poor;
							} else {
								message_id = R.string.wifi_strength_poor;
								strength_id = R.drawable.gz_conn_bad;
							}
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									lblInfo.setText(message_id);
									imgOverallStrength.setImageResource(strength_id);
								}
							});
							// Ends the scan after the first matching SSID.
							loop = count;
						}
					}
					break;
				}
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETWIFI_RESP:
				{
					// the SSID the camera is connected to, then list the access points to find its strength
					if (data == null) {
						break;
					}
					byte[] ssid = new byte[32];
					// Copies up to 32 bytes, so a shorter payload leaves the rest as zeros.
					System.arraycopy(data, 0, ssid, 0, Math.min(32, data.length));
					String szSSID = new String(ssid);
					int index = szSSID.indexOf("\0");
					// If the NUL is at position 0 or absent, the whole decoded string is kept as
					// the SSID.
					if (index > 0)
					{
						mSSID = szSSID.substring(0, index);
					}
					else
					{
						mSSID = szSSID;
					}

					// The list request reuses the GetWifiReq payload.
					application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetWifiReq.parseContent());
					break;
				}
			}
		}
	};

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data)
	{
		// Only replies from the application's current camera are forwarded; the message type
		// becomes msg.what so the handler can switch on it.
		if (application.getCamera() == camera)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", 0);
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);

			handler.sendMessage(msg);
		}
	}
}
