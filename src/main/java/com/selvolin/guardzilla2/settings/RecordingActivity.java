/*
 * Shows the camera's SD card size and free space, lets the user format the card, and lets the user
 * pick a recording mode and a recording duration. On creation the screen restores the saved
 * duration, disables every control and sends a batch of IO control requests over the application's
 * shared camera. Replies arrive in receiveIOCtrlData and are turned into Messages for handler. The
 * handler fills the labels and enables or disables the controls according to hasSDCard. It also
 * re-checks radio buttons with their listener detached, so that a change made by code sends
 * nothing back to the camera. User selections go through onCheckedChanged, and a mode change is
 * read back from the camera and compared with currentMode.
 */
package com.selvolin.guardzilla2.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.utilities.SegmentedRadioButtonGroup;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

	public class RecordingActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, IRegisterIOTCListener {

		private TextView lblSize;
		private TextView lblFree;
		private TextView btnFormat;
		private View btnBack;
		private View btnClose;
		private View btnHelp;
		private View btnNext;
		private Button btnInstructions;
		private SegmentedRadioButtonGroup rgoMode;
		private SegmentedRadioButtonGroup rgoDuration;
		private ProgressDialog progress;
		/**
		 * Negative sentinel meaning no mode is known yet, so the first 787 reply adopts the
		 * camera's mode instead of comparing against it.
		 */
		private int currentMode = -100;
		/**
		 * Set by the 785 reply; once true it stays true, so every later 787 reply is checked
		 * against the user's choice.
		 */
		private boolean checkMode = false;
		/**
		 * Lets the anonymous Runnables and the handler refer to the activity and cast it to the
		 * radio listener type.
		 */
		private Activity activity = this;
		/**
		 * Used when no duration has been saved; overwritten from the saved setting or the user's
		 * selection.
		 */
		private int duration = 30;

		/**
		 * Starts false and changes only in the 262229 and 817 replies; it decides whether the
		 * format button and both radio groups are enabled.
		 */
		private boolean hasSDCard = false;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			
	        super.onCreate(savedInstanceState);
	        
			setupTemplateLayout(R.layout.v2_recording, "Recording", false, "help");

			btnNext = findViewById(R.id.btnNext);
			// The shared template layout includes a next button, which this screen hides.
			btnNext.setVisibility(View.INVISIBLE);
			
			btnBack = findViewById(R.id.btnBack);
			// Created in code rather than found in the layout, so this view is not part of what is
			// displayed.
			btnClose = new TextView(this);
			btnHelp = findViewById(R.id.btnHelp);
			btnHelp.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
					intent.putExtra("package", packageName);
					intent.putExtra("class", className);
					startActivity(intent);
					// Closing this screen means returning from help does not land back here.
					finish();
				}
			});
			
			btnInstructions = (Button) findViewById(R.id.btnInstructions);
			btnInstructions.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), SDCardInstructions.class);
					startActivity(intent);
					finish();
				}
			});

			rgoMode = (SegmentedRadioButtonGroup) findViewById(R.id.rgoRecordingMode);
			rgoDuration = (SegmentedRadioButtonGroup) findViewById(R.id.rgoRecordingDuration);
			
			// If the layout lacks the duration group, an unattached empty group stands in; its
			// child count is 0, so the later loops and listener calls do nothing harmful.
			if(rgoDuration == null)
			{
				rgoDuration = new SegmentedRadioButtonGroup(this);
			}
			else
			{
				// A stored 0 means nothing was saved. For example, 120 maps to button index 2,
				// while an unlisted value such as 90 selects index 0 (30 s) but still stays in
				// duration.
				if(application.getAlarmSettings().getInt("rec_duration", 0) != 0)
				{
					duration = application.getAlarmSettings().getInt("rec_duration", 0);
					int toggle = 0;
					switch(duration)
					{
					case 30: toggle = 0; break;
					case 60: toggle = 1; break;
					case 120: toggle = 2; break;
					case 240: toggle = 3; break;
					default: toggle = 0; break;
					}
					
					if(rgoDuration.getChildCount() > 0)
					{
						RadioButton radioDuration = (RadioButton) rgoDuration.getChildAt(toggle);
						// The listener is detached while checking so that restoring the saved
						// value does not resend the duration to the camera.
						rgoDuration.setOnCheckedChangeListener(null);
						rgoDuration.check(radioDuration.getId());
						rgoDuration.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener) activity);
						
						for(int i = 0; i < rgoDuration.getChildCount();i++)
						{
							// hasSDCard is still false at this point, so every duration button
							// starts disabled.
							rgoDuration.getChildAt(i).setEnabled(hasSDCard);
						}
						
					}
					
				}
				rgoDuration.setOnCheckedChangeListener(this);

			}
	        lblSize = (TextView) findViewById(R.id.lblSDCardSize);
	        lblFree = (TextView) findViewById(R.id.lblSDCardFree);
	        btnFormat = (TextView) findViewById(R.id.btnRecordingFormat);

			rgoMode.setOnCheckedChangeListener(this);
			btnFormat.setOnClickListener(this);
			btnClose.setOnClickListener(this);
			btnBack.setOnClickListener(this);
			
			// A non-cancelable spinner shown when the user confirms formatting; only the 897 reply
			// hides it.
			progress = new ProgressDialog(this);
			progress.setTitle("Formatting SD Card");
			progress.setMessage("Please wait...");
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			// Must run after the labels and the format button are looked up, because it writes to
			// them.
			getSDCardSettings();
			
		}

		
		@Override
		public void onPause() {
			super.onPause();
			
			try
			{
				// The 500 ms delay gives a following activity time to come forward before the
				// background check. The camera is released only when the app is in the background
				// and no arm/disarm operation is running.
				Thread aws = new Thread(new Runnable() {
					@Override
					public void run() {
						try{Thread.sleep(500);}catch(Exception e){Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());}
						
						if(application.isApplicationSentToBackground(activity))
						{
							application.wentToBackground = true;
							if(!application.isArmDisarmRunning())
							{
								application.disconnectCamera();
								application.uninitCamera();
							}
						}
					}
				});
				aws.start();
			}
			catch(Exception e)
			{
				Guardzilla.appendLog(e.getMessage(), this.getClass().getSimpleName());
			}
		}

		/**
		 * Without a live session, the stored Device is looked up by the camera's UID and the saved
		 * user ID, and the camera is reconnected with this activity passed in. With a live
		 * session, the activity only registers itself as a listener. Either way the four requests
		 * are sent straight after. If there is no camera, nothing is sent and the controls stay
		 * disabled.
		 */
		private void getSDCardSettings() {
			if(application.getCamera() != null)
			{
				if(!application.getCamera().isSessionConnected())
				{
					DeviceDataSource datasource = new DeviceDataSource(this);
					datasource.open();
					Device device = datasource.getDeviceByUID(application.getCamera().getUID(), application.signupPrefs.getInt("UserID", 0));
					datasource.close();
					
					application.disconnectCamera();
					
					application.connectCamera(device, this);						
				}
				else
				{
					application.getCamera().registerIOTCListener(this);
				}
			    
			    application.getCamera().sendIOCtrl(0, 262282, new byte[4]);
			    application.getCamera().sendIOCtrl(0, 262228, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
				application.getCamera().sendIOCtrl(0, 786, AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(0));
				application.getCamera().sendIOCtrl(0, 790, AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(0));				
			}
			
			// The handler belongs to the main thread and cannot run until this method returns, so
			// disabling and the "unknown" labels always come before any reply is handled.
			for(int i = 0; i < rgoMode.getChildCount();i++)
			{
				rgoMode.getChildAt(i).setEnabled(false);
			}
			
			for(int i = 0; i < rgoDuration.getChildCount();i++)
			{
				rgoDuration.getChildAt(i).setEnabled(false);
			}
			
			lblSize.setText(getText(R.string.unknown));
			lblFree.setText(getText(R.string.unknown));
			btnFormat.setEnabled(false);
		}

		@Override
		public void onClick(View view) {
			
			// All three back/close ids lead to the other-settings screen and finish this one. The
			// format id asks for confirmation first, and on yes it shows the spinner and sends
			// request 896 for channel 0.
			int id = view.getId();
			Intent intent = null;
			
			switch(id)
			{
			case R.id.btnBack:
			case R.id.btnBackRecording:
			case R.id.btnCloseRecording:	
				intent = new Intent(this.getApplicationContext(), OtherSettingsActivity.class);
				break;
			case R.id.btnRecordingFormat:
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog	.setTitle(getText(R.string.format_sd))
							.setMessage(getText(R.string.format_sd_msg))
							.setCancelable(true)
							.setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									progress.show();
									application.getCamera().sendIOCtrl(0, 896, AVIOCTRLDEFs.SMsgAVIoctrlFormatExtStorageReq.parseContent(0));
									dialog.dismiss();
								}
							})
							.show();
				
				break;
			}
			if(intent != null)
			{
				startActivity(intent);
				finish();
			}
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			// An unlisted checked id leaves the defaults, mode 0 or 30 seconds.
			int recordingMode = 0;
			int recordingDuration = 30;
			int id = group.getId();
			
			if(id == R.id.rgoRecordingMode)
			{
				switch(checkedId)
				{
				case R.id.btnRecordingMode1: recordingMode = 0; break;
				case R.id.btnRecordingMode2: recordingMode = 1; break; 
				case R.id.btnRecordingMode3: recordingMode = 2; break;
				}
				
				// Stored before the camera answers so that the 787 read-back after 785 can be
				// compared with the user's choice.
				currentMode = recordingMode;
				
				if(application.getCamera() != null)
				{
					byte[] aws_settings = new byte[4];
					// The first byte is the mode minus one, so modes 0, 1 and 2 become -1, 0 and
					// 1; the other three bytes stay zero.
					aws_settings[0] = (byte) (recordingMode - 1);					
					application.getCamera().sendIOCtrl(0, 262284, aws_settings);
					application.getCamera().sendIOCtrl(0, 784, AVIOCTRLDEFs.SMsgAVIoctrlSetRecordReq.parseContent(0, recordingMode));
				}
			}
			else if(id == R.id.rgoRecordingDuration)
			{
				switch(checkedId)
				{
				case R.id.btnRecordingDuration1: recordingDuration = 30; break;
				case R.id.btnRecordingDuration2: recordingDuration = 60; break; 
				case R.id.btnRecordingDuration3: recordingDuration = 120; break;
				case R.id.btnRecordingDuration4: recordingDuration = 240; break;
				}
				
				duration = recordingDuration;
				
				// The choice is saved so that onCreate can preselect it on the next visit.
				application.getAlarmSettings().edit();
				application.getAlarmSettings().putInt("rec_duration", recordingDuration);
				application.getAlarmSettings().commit();
				
				// channel, pre-record seconds, record seconds
				byte[] data = new byte[12];
				byte[] channel = Packet.intToByteArray_Little(0);
				System.arraycopy(channel, 0, data, 0, 4);
				byte[] presecond = Packet.intToByteArray_Little(5);
				System.arraycopy(presecond, 0, data, 4, 4);
				byte[] second = Packet.intToByteArray_Little(recordingDuration);
				System.arraycopy(second, 0, data, 8, 4);
				application.getCamera().sendIOCtrl(0, 788, data);
			}
		}
		

		
		/**
		 * A no-argument Handler binds to the Looper of the thread that creates the activity, so
		 * every reply below is handled on the UI thread and may touch views directly.
		 */
		@SuppressLint("HandlerLeak")
		private Handler handler = new Handler() {
	        public void handleMessage(Message msg){
	        	
	            Bundle bundle = msg.getData();
	            byte[] data = bundle.getByteArray("data");
	            
	    		int aws_result = 0;
	    		int aws_record_mode = 0;
	    		
	    		final byte[] bytModel = new byte[16];
	    		final byte[] bytVender = new byte[16];

	    		switch(msg.what)
	    		{
	            
	    		case 262283:
	    			aws_record_mode = data[0];
	    			break;
	    		case 262285:
	            	aws_result = data[0];
	    			break;
	    		// SD card format response
	    		case 897:
	    			progress.hide();
	    			// Any non-negative result counts as success, -1 means unsupported, and any
	    			// other negative value means failure.
	    			int format_result = Packet.byteArrayToInt_Little(data, 0);
	    			if(format_result >= 0)
	    				Toast.makeText(RecordingActivity.this, "The SD Card has been formatted!", Toast.LENGTH_SHORT).show();
	    			else if(format_result == -1)
	    				Toast.makeText(RecordingActivity.this, "Formatting the SD card is not supported!", Toast.LENGTH_SHORT).show();
	    			else
	    				Toast.makeText(RecordingActivity.this, "Formatting the SD card failed!", Toast.LENGTH_SHORT).show();
	    			break;
	    		case 262229:
	    			Guardzilla.appendLog("Got the IOTYPE_USER_IPCAM_GET_COMPANY_CONFIG_RESP response");
		            
	    			// Total and free sizes are read at byte offsets 136 and 140 and shown in MB. A
	    			// total of -1 still counts as a card of unknown size; 0 or any other negative
	    			// value means no card.
	    			int all = Packet.byteArrayToInt_Little(data, 136);
	    			int free = Packet.byteArrayToInt_Little(data, 140);
	    			
		            if(all > 0)
		            {
		            	hasSDCard = true;
		            	lblFree.setText(String.valueOf(free) + " MB");
		            	lblSize.setText(String.valueOf(all) + " MB");
		            }
		            else if(all == -1)
		            {
		            	hasSDCard = true;
		            	lblFree.setText((getText(R.string.unknown)));
		            	lblSize.setText((getText(R.string.unknown)));
		            }
		            else
		            {
		            	hasSDCard = false;
		            	lblFree.setText((getText(R.string.not_available)));
		            	lblSize.setText((getText(R.string.not_available)));
		            }
		            btnFormat.setEnabled(hasSDCard);

		 			for(int i = 0; i < rgoMode.getChildCount();i++)
					{
						rgoMode.getChildAt(i).setEnabled(hasSDCard);
					}
					
					for(int i = 0; i < rgoDuration.getChildCount();i++)
					{
						rgoDuration.getChildAt(i).setEnabled(hasSDCard);
					}
					break;

	    		// device info response: model, vendor, SD card size and free space
	    		case 817:
	    			// Total is read at offset 40 and free at offset 44. Unlike the 262229 reply,
	    			// the numbers are shown as they are and only a positive total counts as a
	    			// card, so -1 disables the controls.
	    			System.arraycopy(data, 0, bytModel, 0, 16);
					System.arraycopy(data, 16, bytVender, 0, 16);
					free = Packet.byteArrayToInt_Little(data, 44);
					all = Packet.byteArrayToInt_Little(data, 40);
					lblFree.setText(String.valueOf(free) + " MB");
					lblSize.setText(String.valueOf(all) + " MB");
			 		hasSDCard = all > 0;
					btnFormat.setEnabled(hasSDCard);
			 		for(int i = 0; i < rgoMode.getChildCount();i++)
					{
						rgoMode.getChildAt(i).setEnabled(hasSDCard);
					}
					
					for(int i = 0; i < rgoDuration.getChildCount();i++)
					{
						rgoDuration.getChildAt(i).setEnabled(hasSDCard);
					}
					break;
	    		
				case 789:
					// Any non-zero result is reported as a failed duration change.
					aws_result = Packet.byteArrayToInt_Little(data, 0);
					
					if(aws_result != 0)
					{
						Toast.makeText(RecordingActivity.this, "Setting the Record Duration failed!", Toast.LENGTH_SHORT).show();
					}
					break;
				// record mode was set: read it back to verify
				case 785:
					// The result is not checked here; instead checkMode is set and the mode is
					// requested again, so the 787 reply decides success.
					aws_result = Packet.byteArrayToInt_Little(data, 0);
					
					checkMode = true;
					application.getCamera().sendIOCtrl(0, 786, AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(0));
					break;
	    		case 787:
	    				// The mode is read at offset 4 and clamped to 0 when outside 0–2, which
	    				// keeps getChildAt below in range. On a mismatch during a check,
	    				// currentMode keeps the user's choice, but the radio still moves to the
	    				// camera's reported mode.
	    				int motionDetect = Packet.byteArrayToInt_Little(data, 4);
	    				if(motionDetect < 0 || motionDetect > 2)
	    				{
	    					motionDetect = 0;
	    				}
	    				if(currentMode  < 0)
	    				{
	    					currentMode = motionDetect;
	    				}
	    				else if(checkMode)
	    				{
		    				if(currentMode != motionDetect)
		    					Toast.makeText(RecordingActivity.this, "Setting the Record Mode failed!", Toast.LENGTH_SHORT).show();
	    				}
	    				else
	    				{
	    					currentMode = motionDetect;
	    				}
	    				
						final int returnMode = motionDetect;
						
						activity.runOnUiThread(new Runnable() {
							
							@SuppressLint("NewApi")
							@Override
							public void run() {
								int mode = returnMode;
    				
				        		RadioButton radio = (RadioButton) rgoMode.getChildAt(mode);
					 			
								rgoMode.setOnCheckedChangeListener(null);
								rgoMode.check(radio.getId());
								// The listener put back is application.context cast to the
								// listener type, not this activity directly.
								rgoMode.setOnCheckedChangeListener(((RadioGroup.OnCheckedChangeListener)application.context));
								
								for(int i = 0; i < rgoMode.getChildCount();i++)
								{
									rgoMode.getChildAt(i).setEnabled(hasSDCard);
								}
								
							}
						});
	    				
	    			break;
	    		// record duration response
	    		case 791:
				{
					
					// Record seconds are read at offset 8, the same slot the set request writes.
					// The same 30/60/120/240 mapping as in onCreate applies, so an unlisted value
					// checks the first button. Neither duration nor the saved setting is updated.
					int second = Packet.byteArrayToInt_Little(data, 8);
					
					int toggle = 0;
					switch(second)
					{
					case 30: toggle = 0; break;
					case 60: toggle = 1; break;
					case 120: toggle = 2; break;
					case 240: toggle = 3; break;
					default: toggle = 0; break;
					}

		 			if(rgoDuration.getChildCount() > 0)
					{
		 				RadioButton radioDuration = (RadioButton) rgoDuration.getChildAt(toggle);
											
						rgoDuration.setOnCheckedChangeListener(null);
						rgoDuration.check(radioDuration.getId());
						rgoDuration.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener) activity);
						
						for(int i = 0; i < rgoDuration.getChildCount();i++)
						{
							rgoDuration.getChildAt(i).setEnabled(hasSDCard);
						}
					}
					break;
				}

	    		default:
	        }
	        	
	        }
		};

		/**
		 * Session, channel and frame callbacks are left empty; this screen uses only IO control
		 * replies.
		 */
		@Override
		public void receiveSessionInfo(Camera camera, int resultCode) {}

		@Override
		public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {}

		@Override
		public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
			
			// Replies from any camera other than the application's current one are dropped. Each
			// accepted reply is packed with its type as msg.what; the "sessionChannel" entry is
			// not read by the handler.
			if(application.getCamera() == camera)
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

		@Override
		public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {}

		@Override
		public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) {}
		
		@Override
		protected void onDestroy() {

		    // Only the application's current camera is unregistered, and only if one exists.
		    if(application.getCamera()!=null){
		    	application.getCamera().unregisterIOTCListener(this);
		    }
		    super.onDestroy();
		}

		@Override
	       public void onBackPressed() {
				// Routes back through the button handler, so system back opens the other-settings
				// screen and finishes this one.
				onClick(btnBack);

	    }

	}
