/*
 * Shows and changes a camera's cloud recording mode and the recording duration. onCreate checks
 * the stored duration's button, then getAWSSettings makes sure the camera session is connected,
 * registers this activity as its listener and asks for the current mode with request 262282. The
 * camera's replies arrive in receiveIOCtrlData, are passed to the handler on the UI thread, and a
 * 262283 reply checks the matching mode button. A mode the user picks is sent to the camera at
 * once as 262284, while a picked duration is only stored under "rec_duration"; onDestroy removes
 * the listener registration.
 */
package com.selvolin.guardzilla2.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
import com.selvolin.guardzilla2.utilities.SegmentedRadioButtonGroup;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

public class AWSRecordingActivity extends BaseActivity 
	implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, IRegisterIOTCListener {
	
	private View btnClose, btnNext, btnBack, btnHelp;	
	private SegmentedRadioButtonGroup rgoMode, rgoDuration;
	/**
	 * Stays -100 until the user picks a mode, since only onCheckedChanged writes it.
	 */
	private int currentMode = -100;
	boolean checkMode = false;
	/**
	 * Keeps a reference to the activity so the anonymous thread and handler can use it, and cast
	 * it back to a listener.
	 */
	private final Activity activity = this;
    /**
     * Holds 30, 60, 120 or 240 once the user picks a button; before that it holds whatever was
     * stored, defaulting to 30.
     */
    int recordingDuration = 30;
    ProgressDialog progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setupTemplateLayout(R.layout.v2_settings_aws, "Cloud Recording", false, "help");
		
		btnNext = findViewById(R.id.btnNext);
		btnNext.setVisibility(View.INVISIBLE);
		btnBack = findViewById(R.id.btnBack);
		btnClose = new TextView(this);
		btnBack.setOnClickListener(this);
		
		btnHelp = findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName );
				i.putExtra("class", className );
				startActivity(i);
				// Finishing here makes the help screen replace this one instead of stacking on it.
				finish();
			}
		});	
		
		recordingDuration = application.getAlarmSettings().getInt("rec_duration",30);
		rgoMode = (SegmentedRadioButtonGroup) this.findViewById(R.id.rgoCloudMode);
		rgoDuration = (SegmentedRadioButtonGroup) this.findViewById(R.id.rgoRecordingDuration);
		int index;
		// Maps the stored duration to a button position: 30 to 0, 60 to 1, 120 to 2, 240 to 3. Any
		// other value, such as 45, checks the first button, while recordingDuration keeps 45 until
		// the user picks one.
		switch (recordingDuration)
        {
            case 30:
                index = 0;
                break;
            case 60:
            	index = 1;
                break;
            case 120:
                index = 2;
                break;
            case 240:
                index = 3;
                break;
            default:
                index = 0;
                break;
        }
	
	 if (rgoDuration.getChildCount() > 0) {
		 
		    // Assumes the group has at least index + 1 children and that each one is a
		    // RadioButton.
		    RadioButton child = (RadioButton) rgoDuration.getChildAt(index);
		    // The listener is removed so that checking the button in code does not run
		    // onCheckedChanged and rewrite "rec_duration".
		    rgoDuration.setOnCheckedChangeListener(null);
		    rgoDuration.check(child.getId());
		    rgoDuration.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener)activity);
	 	}
	
		 // Both listeners are set only after the initial selection, so from here on just user
		 // changes reach onCheckedChanged.
		 rgoMode.setOnCheckedChangeListener(this);
		 rgoDuration.setOnCheckedChangeListener(this);
		 
		// Runs last because the camera's reply is handled by code that uses rgoMode, which is
		// looked up above.
		getAWSSettings();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		
		// when this activity goes into the background, if there isn't an arm/disarm function running 
		// just disconnect the user from the camera until they come back
		try {
		
			// The wait runs on a new thread so that the sleep does not hold up the UI thread
			// during onPause.
			new Thread(new Runnable() {
		       public void run() {
		    	   
		    	   // wait half a second, and see if the user left the app
		    	   try {
		    		   Thread.sleep(500);
		    	   } catch(Exception e) {
		    		   
		    		   Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
		    	   }
		     
		    	   // check to see if the app went into the background
		    	   if( application.isApplicationSentToBackground(activity) ) {
		    		   
		    		   // Set on the shared application object whether or not the camera is then
		    		   // disconnected.
		    		   application.wentToBackground = true;
						
		    		   // if there is an arm/disarm function running, don't disconnect the user's video stream
			    	   if(!application.isArmDisarmRunning()) {
			    		   
		    			   // The camera is disconnected before it is uninitialised, and neither
		    			   // happens while an arm or disarm is running.
		    			   application.disconnectCamera();
				    	   application.uninitCamera();
			    	   }
		    	   }
		       }
			}).start();
		
		} catch(Exception e) {
			
			Guardzilla.appendLog(e.getMessage(), this.getClass().getSimpleName() );
		}
	}

	
	/**
	 * Does nothing when the application has no camera. Otherwise it asks the camera for its
	 * settings on channel 0 with a zeroed 4-byte payload, and the reply comes back through
	 * receiveIOCtrlData.
	 */
	private void getAWSSettings() {
		
		// if the camera is set, get any AWS settings
		if(application.getCamera() != null) {
			
			// if this app isn't connected to a device, do that now
			if(!application.getCamera().isSessionConnected() ) {
				
				DeviceDataSource datasource = new DeviceDataSource(this);
					datasource.open();
					// Finds the stored device by the camera's UID and the user ID, which is 0 when
					// none is saved, then reconnects by disconnecting and connecting again.
					Device device = datasource.getDeviceByUID(application.getCamera().getUID(), application.signupPrefs.getInt("UserID",0));
					datasource.close();
					application.disconnectCamera();
					application.connectCamera(device);
			}
			
			// register for any i/o control messages back from the camera
			application.getCamera().registerIOTCListener(this);
			
			// send a message asking for the current settings
			application.getCamera().sendIOCtrl(
					0, 
	        		262282, 
	        		new byte[4] );
		}
	}	
	
	public void onClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
			case R.id.btnBack:
			case R.id.btnBackRecording:
			case R.id.btnCloseRecording:
				// The two back buttons and the close button all lead to OtherSettingsActivity; any
				// other id does nothing.
				intent = new Intent(getApplicationContext(), OtherSettingsActivity.class);
				break;
		}
		if (intent != null) {
			startActivity(intent);
			finish();
		}
	}
	
	
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		int rgoId = group.getId();
		
		if (rgoId == R.id.rgoCloudMode)
        {
            // Button 1 gives -1, button 2 gives 0 and button 3 gives 1; an unknown id keeps -1.
            // The value goes in the first byte of the payload, so -1 is sent as 0xFF with the
            // other three bytes zero.
            int value = -1;
            
            switch (checkedId)
            {
                case R.id.btnCloudMode1:
                    value = -1;
                    break;
                case R.id.btnCloudMode2:
                    value = 0;
                    break;
                case R.id.btnCloudMode3:
                    value = 1;
                    break;
            }
            currentMode = value;
            // With no camera, only currentMode changes and nothing is sent.
            if (application.getCamera() != null) {
            	byte[] aws_settings = new byte[4];
            	aws_settings[0] = (byte) value;
            	application.getCamera().sendIOCtrl(0, 262284, aws_settings);
            }
        }
        else if (rgoId == R.id.rgoRecordingDuration)
        {
            // An unknown id falls back to 30, like the mapping in onCreate.
            switch (checkedId)
            {
                case R.id.btnRecordingDuration1:
                	recordingDuration = 30;
                    break;

                case R.id.btnRecordingDuration2:
                	recordingDuration = 60;
                    break;

                case R.id.btnRecordingDuration3:
                	recordingDuration = 120;
                    break;

                case R.id.btnRecordingDuration4:
                	recordingDuration = 240;
                    break;

                default:
                	recordingDuration = 30;
                    break;
            }
            application.getAlarmSettings().edit();
            // Uses the same key that onCreate reads, so the choice is shown again the next time
            // this screen opens.
            application.getAlarmSettings().putInt("rec_duration", recordingDuration);
            application.getAlarmSettings().commit();
            
        }
		
	}


	@Override
	public void receiveFrameData(Camera camera, int sessionChannel,
			Bitmap bmp) {
		
	}


	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel,
			long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount, int size1) {
	
	}


	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}


	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel,
			int resultCode) {
		
	}


	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {
			
		// make sure we are working with the same camera
		if(application.getCamera() == camera) {
			
			// Send the received data to the UI thread for processing
			Bundle bundle = new Bundle();
			// The handler reads only the data bytes and the message type, so the channel stored
			// here is never used.
			bundle.putInt("sessionChannel", 0);
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			// The handler was built on the UI thread with the activity, so handleMessage runs
			// there, where the radio buttons may be changed.
			handler.sendMessage(msg);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {

		public void handleMessage(Message msg) {
				
			// process i/o control messages received from the camera
			Bundle bundle = msg.getData();	
			byte[] data = bundle.getByteArray("data");
			
			switch(msg.what) {
				
				// current settings response from the camera
				case 262283:
					
					// Reverses the mapping in onCheckedChanged: 0 selects position 1, 1 selects
					// position 2, and anything else, such as -1, selects position 0.
					int aws_record_mode = data[0];
					int index = 0;
					switch (aws_record_mode)
		            {
		                case 0:
		                    index = 1;
		                    break;
		                case 1:
		                    index = 2;
		                    break;
		                default:
		                    index = 0;
		                    break;
		            }
					RadioButton child = (RadioButton) rgoMode.getChildAt(index);
				    // Without removing the listener, showing the camera's own mode would send it
				    // straight back as a 262284 request.
				    rgoMode.setOnCheckedChangeListener(null);
				    rgoMode.check(child.getId());
				    rgoMode.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener)activity);
					
		            break;
		            
		          //Setting response from camera
		            case 262285:
	
		            	int result = data[0];
		            	
		                break;     
			}
			
			
					
				}
		};

		
		@Override
		protected void onDestroy() {
			
			if(application.getCamera() != null) {
				// Stops the camera from calling back into this activity after it is destroyed.
				application.getCamera().unregisterIOTCListener(this);
			}
			super.onDestroy();
		}
		
		@Override
	    public void onBackPressed() {
			// The hardware back key takes the same route as the back button, to
			// OtherSettingsActivity.
			onClick(btnBack);
		 }
}
