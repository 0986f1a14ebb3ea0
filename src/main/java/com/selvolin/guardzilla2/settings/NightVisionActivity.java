/*
 * Lets the user pick a night-vision mode for the current camera and sends that choice to the
 * camera as an IOTC control message. onCreate finds the Device in the local database by camera UID
 * or the saved LAST_UID, makes sure a session exists, registers this activity as an IOTC listener
 * and asks the camera for its current setting. The device type decides which of the two segmented
 * groups is shown and which message codes are used. Replies reach receiveIOCtrlData on a camera
 * thread and are passed to the Handler, which stores the payload in videoDisplay and checks the
 * matching button. User choices go through onCheckedChanged, which edits or builds videoDisplay
 * and sends it back.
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
import com.tutk.IOTC.Packet;

@SuppressLint("HandlerLeak")
public class NightVisionActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, IRegisterIOTCListener {
    /**
     * Lets the anonymous listeners and background threads refer to the activity for runOnUiThread
     * and unregisterIOTCListener.
     */
    private NightVisionActivity activity = this;
	
	private SegmentedRadioButtonGroup rgoNightVisionMode = null;
	private SegmentedRadioButtonGroup rgoNightVisionMode2 = null;
	/**
	 * Holds the payload of the last settings reply and is reused as the outgoing payload. It stays
	 * null until the handler stores a reply, so changes in rgoNightVisionMode before then send
	 * nothing. Changes in rgoNightVisionMode2 replace it with a fresh 8-byte array.
	 */
	private byte[] videoDisplay;

	private ImageView btnBack;
	private ImageView btnNext;
	private TextView btnHelp;
	
	private Device currentDevice;
	
	/**
	 * Set true in both branches of onCreate once a session was found or started. It gates the
	 * type-dependent requests and the unregister in onDestroy.
	 */
	private boolean connected;
	
    /**
     * Dialog shown during a reconnect. It is closed by the watcher thread, by session result 2, or
     * just before a later reconnect creates a new one.
     */
    private ProgressDialog loading = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupTemplateLayout(R.layout.v2_settings_night_vision, "Night Vision", false, "help");
		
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
				// This screen is finished, so it is not left under the help screen.
				finish();
			}
		});
		
		btnNext.setVisibility(View.INVISIBLE);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Unregisters before leaving, so replies stop going to a finishing activity.
		        if (application.getCamera() != null) {
		            application.getCamera().unregisterIOTCListener(activity);
		        }
				Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
				startActivity(i);
				finish();
			}
		});		
		
		final DeviceDataSource datasource = new DeviceDataSource(this);
		datasource.open();
		// With a camera already held, the device is looked up by that camera's UID and the stored
		// UserID (0 if none). The session is reconnected only if it is down. Otherwise the device
		// comes from LAST_UID, and connectCamera is given this activity.
		if (application.getCamera() != null) {
			currentDevice = datasource.getDeviceByUID(application.getCamera().getUID(),
					application.signupPrefs.getInt("UserID", 0));
			
			if (!application.getCamera().isSessionConnected()) {
				application.connectCamera(currentDevice);
			} 
		    application.getCamera().registerIOTCListener(this);
			connected = true;
		} else {
			currentDevice = datasource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""),
					application.signupPrefs.getInt("UserID", 0));
			application.connectCamera(currentDevice, this);
			connected = true;
		}      
		datasource.close();
		
		rgoNightVisionMode = (SegmentedRadioButtonGroup) findViewById(R.id.rgoNightVisionMode);
		rgoNightVisionMode2 = (SegmentedRadioButtonGroup) findViewById(R.id.rgoNightVisionMode2);
		
		rgoNightVisionMode.setOnCheckedChangeListener(this);
		rgoNightVisionMode2.setOnCheckedChangeListener(this);

		// Type 3 devices skip this request and get 393222 below instead. Example: type 1 sends
		// only 262147, while type 4 sends 262147 and then 393222 after the reconnect check.
		if (connected && currentDevice.getType() != 3) {
			application.getCamera().sendIOCtrl(0, 262147,
					AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
		}

		// Types 4, 5 and 6 use the second group and hide the first. Every other type shows the
		// first group.
		if (currentDevice.getType() != 4 && currentDevice.getType() != 5 && currentDevice.getType() != 6) {
			rgoNightVisionMode.setVisibility(View.VISIBLE);
			rgoNightVisionMode2.setVisibility(View.GONE);
		}
		else {
			rgoNightVisionMode.setVisibility(View.GONE);
			rgoNightVisionMode2.setVisibility(View.VISIBLE);
		}

		// reconnectForOutdoorCamera runs first, so the 393222 request goes to whatever camera that
		// method leaves in place.
		if (currentDevice.getType() == 3 || currentDevice.getType() == 4 || currentDevice.getType() == 5 || currentDevice.getType() == 6) {
			reconnectForOutdoorCamera();
			application.getCamera().sendIOCtrl(0, 393222,
                    AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
		}
	}

    /**
     * Shared between the UI thread and the watcher thread. It is cleared by session result 2, or
     * before joining an older watcher.
     */
    private boolean isConnecting = false;
    private Thread iocConnectThread = null;
    // Waits up to 60 seconds for the connection, then dismisses the progress dialog
    private Runnable iocConnect = new Runnable() {
        @Override
        public void run() {
            // The flag is checked only between one-second sleeps, so clearing it can take up to a
            // second to end the loop.
            int count = 0;
            while (isConnecting && count < 60) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count++;
            }
            // The dialog belongs to the UI thread, so dismissal is posted there. If result 2
            // already closed it, loading is null and nothing happens.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loading != null) {
                        loading.dismiss();
                        loading = null;
                    }
                }
            });
        }
    };
    /**
     * With a camera held, this acts only when the camera type is 3 and the session state is one of
     * the listed values. It then tears down the connection and reinitialises MyCamera before
     * connecting to the LAST_UID device. Without a camera it connects directly, with no watcher
     * thread. In both paths a device missing from the database is logged and reported.
     */
    private void reconnectForOutdoorCamera() {

        if (application.getCamera() != null) {
            int status = application.getCamera().getSessionState();
            // Example: a type 3 camera in state 0 gets a full reconnect, while the same camera in
            // state 2 is left alone and the method returns.
            if (application.getCamera().getCameraType() == 3 && (status == 3 || status == 0 || status == 8 || status == 10 || status == 10)) {
                application.disconnectCamera();
                MyCamera.uninit();

                MyCamera.init();

                String uid = application.getAlarmSettings().getString("LAST_UID", "");
                final DeviceDataSource datasource = new DeviceDataSource(this);
                datasource.open();
                Guardzilla.appendLog("locating the default camera information!");
                Device camera = datasource.getDeviceByUID(uid,
                        application.signupPrefs.getInt("UserID", 0));
                datasource.close();
                if (camera != null) {

                    if (loading != null) {
                        loading.dismiss();
                        loading = null;
                    }
                    loading = new ProgressDialog(activity);
                    loading.setTitle("Connecting to " + camera.getName() + ", please wait...");
                    loading.setMessage(getText(R.string.please_wait));
                    loading.setCancelable(false);
                    loading.setIndeterminate(true);
                    loading.show();
                    // An earlier watcher is stopped and joined before a new one starts, so only
                    // one thread waits on the flag. The join blocks the UI thread for up to about
                    // one sleep period.
                    if (iocConnectThread != null) {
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
                    // After the connect call has started, the device is also registered through
                    // RestHandler with the user id and timezone offset.
                    RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), camera,
                            application.getTimezoneOffset());
                    Guardzilla.appendLog("updated the server configuration for the default camera!");
                } else {
                    Guardzilla.appendLog(String.format("The camera [%s] was not located in the local database", uid)
                            , activity.getClass().getSimpleName());
                    // Reports -1 as the session mode when the application holds no camera.
                    int mode = -1;
                    if (application.getCamera() != null) {
                        mode = application.getCamera().getSessionMode();
                    }
                    application.addReportLog("Camera Not Found", uid, mode);
                }
            }
        } else {
            // No camera object exists here, so there is nothing to tear down. This dialog has no
            // watcher and closes only on session result 2 or a later reconnect.
            String uid = application.getAlarmSettings().getString("LAST_UID", "");
            final DeviceDataSource datasource = new DeviceDataSource(this);
            datasource.open();
            Guardzilla.appendLog("locating the default camera information!");
            Device camera = datasource.getDeviceByUID(uid,
                    application.signupPrefs.getInt("UserID", 0));
            datasource.close();
            if (camera != null) {

                if (loading != null) {
                    loading.dismiss();
                    loading = null;
                }
                loading = new ProgressDialog(activity);
                loading.setTitle("Connecting to " + camera.getName() + ", please wait...");
                loading.setMessage(getText(R.string.please_wait));
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();
                application.connectCamera(camera, this);
                RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), camera,
                        application.getTimezoneOffset());
                Guardzilla.appendLog("updated the server configuration for the default camera!");
            } else {
                Guardzilla.appendLog(String.format("The camera [%s] was not located in the local database", uid)
                        , activity.getClass().getSimpleName());
                int mode = -1;
                if (application.getCamera() != null) {
                    mode = application.getCamera().getSessionMode();
                }
                application.addReportLog("Camera Not Found", uid, mode);
            }
        }
    }
	
	@Override
	public void onBackPressed() {
        // Same exit path as the back button, including the listener removal.
        if (application.getCamera() != null) {
            application.getCamera().unregisterIOTCListener(activity);
        }
		Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
		startActivity(i);
		finish();
	} 
    
	@Override
	public void onPause() {
        super.onPause();
        try {
            // Waits 500 ms off the UI thread before asking whether the app went to the background.
            // The camera is disconnected and uninitialised only when no arm/disarm is running.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                    }
                    if (application.isApplicationSentToBackground(activity)) {
                        application.wentToBackground = true;
                        if (!application.isArmDisarmRunning()) {
                            application.disconnectCamera();
                            application.uninitCamera();
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
        }
	}
    
    @Override
    protected void onDestroy() {
        // Unregisters only when onCreate registered this activity and a camera still exists.
        if (connected && application.getCamera() != null) {
            application.getCamera().unregisterIOTCListener(this);
        }
        super.onDestroy();
    }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Builds a fresh 8-byte payload with the mode as a little-endian int in bytes 0–3: button
		// 1 gives 2, button 2 gives 1, and any other button leaves 0. Example:
		// btnNightVisionMode2_1 yields 02 00 00 00 00 00 00 00, sent with 393220. This matches the
		// handler, which maps 2, 1 and other values to children 0, 1 and 2.
		if (group.getId() == R.id.rgoNightVisionMode2) {
            videoDisplay = new byte[8];
            if (videoDisplay != null) {
                switch (checkedId) {
                    case R.id.btnNightVisionMode2_1:
                        System.arraycopy(Packet.intToByteArray_Little(2), 0, videoDisplay, 0, 4);
                        break;
                    case R.id.btnNightVisionMode2_2:
                        System.arraycopy(Packet.intToByteArray_Little(1), 0, videoDisplay, 0, 4);
                        break;
                    default:
                        break;
                }
                application.getCamera().sendIOCtrl(0, 393220, videoDisplay);
            }
        } else if (group.getId() == R.id.rgoNightVisionMode) {
			// Edits the last reply in place. Type 3 uses byte 0, where the first button gives 1
			// and the second gives 0. Other types use byte 1, where the first button gives 0 and
			// the second gives 1. These values mirror how the handler reads replies back.
			if (videoDisplay != null) {
				switch (checkedId) {
					case R.id.btnNightVisionMode1:
						if (currentDevice.getType() == 3)
							videoDisplay[0] = 1;
						else
							videoDisplay[1] = 0;
						break;
					case R.id.btnNightVisionMode2:
						if (currentDevice.getType() == 3)
							videoDisplay[0] = 0;
						else
							videoDisplay[1] = 1;
						break;
					default:
						if (currentDevice.getType() == 3)
							videoDisplay[0] = 1;
						else
							videoDisplay[1] = 0;
						break;
				}
				
				// Example: type 1 sends only with 262149, while type 3 goes through the reconnect
				// check and sends only with 393220.
				if (connected && currentDevice.getType() != 3) {
					application.getCamera().sendIOCtrl(0, 262149, videoDisplay);
				}
				if (currentDevice.getType() == 3 || currentDevice.getType() == 4 || currentDevice.getType() == 6) {
					reconnectForOutdoorCamera();
					application.getCamera().sendIOCtrl(0, 393220, videoDisplay);
				}
			}
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNum, int frameCount, int incompleteFrameCount, int receivedFrameRate) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		// Only result 2 is handled: it ends the watcher loop and closes the dialog. Other results
		// are ignored.
		switch (resultCode) {
			case 2:
		        isConnecting = false;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
		                if (loading != null) {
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
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Only replies from the camera the application currently holds are forwarded. The payload
		// and message type are packed into a Message so the Handler can apply them on the thread
		// it was created on.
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
	
	/**
	 * Each case picks a button from the reply and detaches the listener while checking it, so the
	 * programmatic check does not send the value back. It then attaches application.context, cast
	 * to a listener.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		    Bundle bundle = msg.getData();
		    byte[] data = bundle.getByteArray("data");
				
			switch (msg.what) {
				// Byte 1 decides the button: 1 checks the second button, and any other value
				// checks the first. The reply is kept for later in-place edits.
				case 262148: {
					byte mode = data[1];
					videoDisplay = data;
					RadioButton rdo;
				  
					if (mode == 1) {
						rdo = (RadioButton) rgoNightVisionMode.getChildAt(1);	
					} else {
						rdo = (RadioButton) rgoNightVisionMode.getChildAt(0);
					}
						
					rgoNightVisionMode.setOnCheckedChangeListener(null);
					rgoNightVisionMode.check(rdo.getId());
					rgoNightVisionMode.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener) application.context);
					
				} break;
                // Types 4–6 read byte 0: 2 checks the first button, 1 the second, and anything
                // else the third of group 2. Other types read bytes 0–3 as a little-endian int.
                // For example, 00 00 00 00 gives 0 and checks the second button; any non-zero
                // value checks the first.
                case 393223: {
                    Guardzilla.appendLog("Got the IOTYPE_USER_IPCAM_GET_IR_STATUS_RESP");
                    if (currentDevice.getType() == 4 || currentDevice.getType() == 5 || currentDevice.getType() == 6) {
                        int mode = data[0];
                        videoDisplay = data;
                        RadioButton rdo;

                        if (mode == 2) {
                            rdo = (RadioButton) rgoNightVisionMode2.getChildAt(0);
                        } else if (mode == 1) {
                            rdo = (RadioButton) rgoNightVisionMode2.getChildAt(1);
                        } else {
                            rdo = (RadioButton) rgoNightVisionMode2.getChildAt(2);
                        }
                        rgoNightVisionMode2.setOnCheckedChangeListener(null);
                        rgoNightVisionMode2.check(rdo.getId());
                        rgoNightVisionMode2.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener) application.context);
                    } else {
                        int mode = Packet.byteArrayToInt_Little(data, 0);
                        videoDisplay = data;
                        RadioButton rdo;
                        if (mode == 0) {
                            rdo = (RadioButton) rgoNightVisionMode.getChildAt(1);
                        } else {
                            rdo = (RadioButton) rgoNightVisionMode.getChildAt(0);
                        }
                        rgoNightVisionMode.setOnCheckedChangeListener(null);
                        rgoNightVisionMode.check(rdo.getId());
                        rgoNightVisionMode.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener) application.context);
                    }
                } break;
                default:
                    break;
			}
		}
	};
}
