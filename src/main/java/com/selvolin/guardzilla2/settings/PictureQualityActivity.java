/*
 * Shows a camera's picture quality as five radio segments and writes the user's choice back to the
 * camera. onCreate finds the device from the app's connected camera, or else from the stored
 * LAST_UID with a fallback to the user's first device, then starts a connection. Non-type-3
 * devices are asked for their current value at once, while type 3 devices go through
 * reconnectForOutdoorCamera first. Camera replies arrive on the listener callback in
 * receiveIOCtrlData and are passed to the handler, which selects the matching segment on the UI
 * thread. During a reconnect, the iocConnect thread keeps a progress dialog up until
 * receiveSessionInfo reports a connection or about 60 seconds pass.
 */
package com.selvolin.guardzilla2.settings;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.utilities.MyCamera;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.selvolin.guardzilla2.utilities.SegmentedRadioButtonGroup;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.List;

/**
 * Handles screen for picture quality in preference activity.
 *
 */
public class PictureQualityActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener, IRegisterIOTCListener {

	private ImageView btnBack;
	private ImageView btnNext;
	private TextView btnHelp;

	private SegmentedRadioButtonGroup rgoPictureQuality;

	/**
	 * Lets the anonymous inner classes reach this activity as the listener to unregister and as
	 * the dialog context.
	 */
	private PictureQualityActivity activity = this;

	/**
	 * Set once a camera is present or a connection is started in onCreate; it gates sending
	 * requests and unregistering the listener, not proof that the session is up.
	 */
	private boolean connected;
	private Device currentDevice;
	/**
	 * While true, the iocConnect loop keeps waiting; receiveSessionInfo and the start of a newer
	 * timer clear it so the loop ends within about one second.
	 */
	private boolean isConnecting = false;
	private boolean isWriting = false;
	/**
	 * One-shot flag: the next channel connection reported to receiveChannelInfo sends a single
	 * read request and clears it.
	 */
	private boolean isReading = false;

	/**
	 * Holds at most one timer thread; an older one is stopped and joined before a new one is
	 * created.
	 */
	private Thread iocConnectThread = null;
	private ProgressDialog loading = null;

	
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@SuppressWarnings("incomplete-switch")
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			switch (msg.what) {
			// Type 801 is only logged and leaves the selection unchanged.
			case 801:
				Guardzilla.appendLog("The picture quality settings have been updated.");
				
				break;
			case 803:
				
		    	// Byte 4 of the reply holds the value; the cast keeps the sign, so a byte above
		    	// 127 becomes negative and falls through to the default.
		    	int qualitySetting = (int) data[4]; // quality value reported by the camera
		    	
		    	// Values 5 to 1 map to segments 0 to 4; for example, a reported 4 selects child 1.
		    	// Any other value leaves child 3 selected.
		    	int index = 3; // default selection
		    	
		    	switch(qualitySetting) {
		        case 5:
		        	index = 0;
		            break;
		        case 4:
		        	index = 1;
		            break;
		        case 3:
		        	index = 2;
		            break;
		        case 2:
		        	index = 3;
		            break;
		        case 1:
		        	index = 4;
		            break;
		    	}
		    
		    	if(rgoPictureQuality != null)
		    	{
		    		RadioButton currentRadioButton = (RadioButton) rgoPictureQuality.getChildAt(index);
		    		// Detaching the listener keeps this programmatic check from reaching
		    		// onCheckedChanged and sending the value back to the camera;
		    		// application.context must implement the listener or the cast throws.
		    		rgoPictureQuality.setOnCheckedChangeListener(null);
		    		rgoPictureQuality.check(currentRadioButton.getId());
		    		rgoPictureQuality.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener) application.context);    	
		    	}
		    break;
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setupTemplateLayout(R.layout.v2_settings_picture_quality, "Picture Quality", false, "help");
        
	    // Top bar components
        btnBack = (ImageView)findViewById(R.id.btnBack);
        btnNext = (ImageView)findViewById(R.id.btnNext);
        btnHelp = (TextView)findViewById(R.id.btnHelp);
        
        btnHelp.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View view) {
            	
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
            public void onClick(View view) {
            	
            	// Unregisters before leaving, so camera callbacks stop reaching this finishing
            	// activity.
            	if(application.getCamera() != null)
            		application.getCamera().unregisterIOTCListener(activity);
            	
            	Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
    		    startActivity(i);
    		    finish();
            }
        });
              
        DeviceDataSource datasource = new DeviceDataSource(this);
		datasource.open();
		
        if (application.getCamera() != null) {
			
			// Looks up the stored device that matches the live camera's UID and the saved UserID
			// (default 0).
			currentDevice = datasource.getDeviceByUID(application.getCamera().getUID(), application.signupPrefs.getInt("UserID", 0));
			
        	// Connects only when the session is not already up.
        	if(!application.getCamera().isSessionConnected()) {
				application.connectCamera(currentDevice);
			}
			
        	application.getCamera().registerIOTCListener(this);
        	connected = true;
		}
		else {
			
			// Without a live camera, it tries the last-used UID and then falls back to the first
			// device stored for this user.
			currentDevice = datasource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""), application.signupPrefs.getInt("UserID", 0));
			
			if(currentDevice == null)
			{
				List<Device> devices = datasource.getAllDevicesForUserID(application.signupPrefs.getInt("UserID", 0));
				if(devices.size() > 0)
					currentDevice = devices.get(0);
			}
			
			if(currentDevice != null)
			{
				application.connectCamera(currentDevice, this);
				connected = true;
			}
		}
        
        datasource.close();
    
		// Child 3 is pre-checked before the listener is attached, so this default triggers no
		// write.
		rgoPictureQuality = (SegmentedRadioButtonGroup) findViewById(R.id.rgoPictureQuality);
		RadioButton currentRadioButton = (RadioButton) rgoPictureQuality.getChildAt(3);
		rgoPictureQuality.check(currentRadioButton.getId());
		rgoPictureQuality.setOnCheckedChangeListener(this);
    
        if (connected) { 
        
        	if(currentDevice.getType() != 3) {
				Guardzilla.appendLog("Getting the picture quality settings from the camera.");
				// Reads the current stream setting; the reply reaches the handler through
				// receiveIOCtrlData.
				application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
			}
        }
               
        if(currentDevice != null && currentDevice.getType() == 3) {
        	
        	Guardzilla.appendLog("Checking the camera connection status.");
        	// The read for type 3 devices is sent either by reconnectForOutdoorCamera directly or,
        	// after a reconnect, by receiveChannelInfo once the channel connects.
        	isReading = true;
        	reconnectForOutdoorCamera();
        }
    }
	
	/**
	 * A type 3 camera whose session state is 3, 0, 8 or 10 gets a full reconnect; any other state
	 * or camera type gets a direct read request instead. With no camera at all it always takes the
	 * reconnect path. Reconnecting reloads the device for LAST_UID, shows the dialog, restarts the
	 * timer, connects and registers the camera with the server; a failed lookup logs and reports
	 * "Camera Not Found" with the session mode, or -1 without a camera.
	 */
	private void reconnectForOutdoorCamera() {
		
		if (application.getCamera() != null) {
			
			int sessionState = application.getCamera().getSessionState();
			
			boolean shouldReconnect = false;
			if(application.getCamera().getCameraType() == 3)
			{
				if((sessionState == 3) || (sessionState == 0) || (sessionState == 8) || (sessionState == 10))
				{
					shouldReconnect = true;
				}
			} 
			
			if(shouldReconnect) {
				
				Guardzilla.appendLog("Reconnecting to the IOC device.");
				
				// The session is disconnected before the camera library is uninitialized and
				// initialized again.
				application.disconnectCamera();
				MyCamera.uninit();
				MyCamera.init();
								
				String uid = application.getAlarmSettings().getString("LAST_UID", "");
				
				DeviceDataSource datasource = new DeviceDataSource(this);
				datasource.open();
				
				Guardzilla.appendLog("locating the default camera information!");
				Device camera = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
				datasource.close();
					
				if (camera != null) {
					
					// Any earlier dialog is dismissed first so that dialogs do not stack.
					if(loading != null) {
						loading.dismiss();
						loading = null;
					}
					
					loading = new ProgressDialog(activity);
					loading.setTitle("Connecting to " + camera.getName() + ", please wait...");
					loading.setMessage(getText(R.string.please_wait));
					loading.setCancelable(false);
					loading.setIndeterminate(true);
					loading.show();
						
					if(iocConnectThread != null) {
						
						// Clearing the flag lets the old loop exit, but join blocks the calling UI
						// thread for up to about one second.
						isConnecting = false;
						try {
							iocConnectThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						iocConnectThread = null;
					}
						
					// Set before start so the new loop does not exit on its first check.
					isConnecting = true;
					iocConnectThread = new Thread(iocConnect);
					iocConnectThread.start();
						
					application.connectCamera(camera, this);

					// Sends the device to the server with the user ID and the timezone offset.
					RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), camera, application.getTimezoneOffset());

					Guardzilla.appendLog("updated the server configuration for the default camera!");
				}
				else
				{
					Guardzilla.appendLog(String.format("The camera [%s] was not located in the local database", uid), activity.getClass().getSimpleName());
					int connectMode = -1;
					if(application.getCamera() != null)
						connectMode = application.getCamera().getSessionMode();
					application.addReportLog("Camera Not Found", uid, connectMode);
				}
			}
			else {
				Guardzilla.appendLog("Getting the picture quality settings from the camera.");
				application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
			}
		}
		else {
			
			// Same lookup and reconnect as above, used when the app holds no camera.
			String uid = application.getAlarmSettings().getString("LAST_UID", "");
			
			DeviceDataSource datasource = new DeviceDataSource(this);
			datasource.open();
			
			Guardzilla.appendLog("locating the default camera information!");
			Device camera = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
			datasource.close();
				
			if (camera != null) {
				
				Guardzilla.appendLog("Reconnecting to the IOC device.");
				
				if(loading != null) {
					loading.dismiss();
					loading = null;
				}
				
				loading = new ProgressDialog(activity);
				loading.setTitle("Connecting to " + camera.getName() + ", please wait...");
				loading.setMessage(getText(R.string.please_wait));
				loading.setCancelable(false);
				loading.setIndeterminate(true);
				loading.show();
				
				if(iocConnectThread != null) {
					
					isConnecting = false;
					try {
						iocConnectThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					iocConnectThread = null;
				}
				
				isConnecting = true;
				iocConnectThread = new Thread(iocConnect);
				iocConnectThread.start();
				
				application.connectCamera(camera, this);

				RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), camera, application.getTimezoneOffset());

				Guardzilla.appendLog("updated the server configuration for the default camera!");
			}
			else
			{
				Guardzilla.appendLog(String.format("The camera [%s] was not located in the local database", uid), activity.getClass().getSimpleName());
				int connectMode = -1;
				if(application.getCamera() != null)
					connectMode = application.getCamera().getSessionMode();
				application.addReportLog("Camera Not Found", uid, connectMode);
			}
		}
	}
    
    @Override
    public void onBackPressed() {
    	
    	// Same exit path as the back button.
    	if(application.getCamera() != null)
    		application.getCamera().unregisterIOTCListener(activity);
    	
    	Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
		startActivity(i);
		finish();
    }
    
    @Override
	public void onPause() {    	
	    // After a 500 ms wait on a separate thread, checks whether the app went to the background.
	    // If so, it sets wentToBackground and, unless an arm/disarm is running, disconnects and
	    // uninitializes the camera. onPause itself returns at once.
	    super.onPause();
	    try{
	    	
	    	Thread pauseThread = new Thread(new Runnable() {
    			
    			public void run() {
    				
    				try {
    					Thread.sleep(500);
    				}
    				catch (Exception e) {
    					Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
    				}
    				
    				if (application.isApplicationSentToBackground(activity)) {
    					
    					application.wentToBackground = true;
    					
    					if(!application.isArmDisarmRunning())
    					{
    						application.disconnectCamera();
    						application.uninitCamera();
    					}
    				}
    			}});
	    		
	    	pauseThread.start();
	    }
		catch (Exception e)
		{
			Guardzilla.appendLog(e.getMessage(), this.getClass().getSimpleName());
		}
	}
    
    @Override
    protected void onDestroy() {
    	
    	// Unregisters only when onCreate registered or connected.
    	if (connected) { 
    		
    		if(application.getCamera() != null)
    			application.getCamera().unregisterIOTCListener(this);
        }
    	
    	super.onDestroy();
    }

	/**
	 * Maps segments to values in the reverse order of the handler (btnPictureQuality2 sends 4); an
	 * unknown id leaves quality at 0.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		if (group.getId() == R.id.rgoPictureQuality) {
			
	        int quality = 0;
			
			switch(checkedId) {
		        case R.id.btnPictureQuality1:
		        	quality = 5;
		            break;
		        case R.id.btnPictureQuality2:
		        	quality = 4;
		            break;
		        case R.id.btnPictureQuality3:
		        	quality = 3;
		            break;
		        case R.id.btnPictureQuality4:
		        	quality = 2;
		            break;
		        case R.id.btnPictureQuality5:
		        	quality = 1;
		            break;
		    }
									
			if (connected) { 
				
				// Non-type-3 devices receive the write directly on the current session.
				if(currentDevice.getType() != 3) {
					
					Guardzilla.appendLog("Updating the picture quality settings.");
					
					application.getCamera().sendIOCtrl(
							0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ,
							AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte)quality));
				}
			}
			
			// For type 3, the write is sent right after reconnectForOutdoorCamera returns, without
			// waiting for the connection callback.
			if(currentDevice.getType() == 3) {
				
				Guardzilla.appendLog("Preparing to set the picture quality settings for IOC.");
				
				isWriting = true;
				reconnectForOutdoorCamera();
				
				Guardzilla.appendLog("Updating the picture quality settings for IOC.");
				
				application.getCamera().sendIOCtrl(
						0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ,
						AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte)quality));
			}
		}
	}
	
	/**
	 * IOC connection timer
	 */
	private Runnable iocConnect = new Runnable() {
		
		// Sleeps one second per pass for at most 60 passes while isConnecting stays true, then
		// dismisses the dialog.
		public void run() {
			
			int limit = 0;
			
			while ((isConnecting) && (limit < 60)) {
				
				try {
					Thread.sleep(1000);
				} 
				catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				limit++;
			}
			
			// The dismissal is posted to the UI thread because the loop runs on its own thread.
			activity.runOnUiThread(new Runnable() {
				
				public void run() {
					
					if(loading != null) {
						loading.dismiss();
						loading = null;
					}
				}
			});
		}
	};

	/**
	 * Ignored, since this screen shows no video.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel,
			Bitmap bmp) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel,
			long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount, int receivedFrameRate) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
		// Only result 2 ends the timer and closes the dialog early; any other code leaves it up
		// until the timer ends.
		switch (resultCode) {
		case 2: // CONNECTED
			isConnecting = false;
			activity.runOnUiThread(new Runnable() {
				
				public void run() {
					if(loading != null) {
						loading.dismiss();
						loading = null;
					}
				}
			});
			break;
		default:
			break; 
		}
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel,
			int resultCode) {
		
		switch (resultCode) {
		case 2: // CONNECTED
			// Clears the flag before sending so that a later reconnect does not repeat the read.
			if (isReading) {
				isReading = false;
				application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		
		// Ignores replies from any camera other than the app's current one. The bytes are wrapped
		// in a Message so that the handler, not this callback thread, updates the views.
		if (application.getCamera() == camera) {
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
