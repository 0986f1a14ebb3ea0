/*
 * Lets the user pick a motion sensitivity for the current camera, save it in the alarm settings
 * and, when a camera object exists, send it to the camera as an IO control message. onCreate finds
 * the device, registers this activity as the camera's IOTC listener, shows the controls that fit
 * the device type, asks the camera for its current value and restores the saved choice. Camera
 * replies reach receiveIOCtrlData, go through the handler and select the matching radio button.
 * User picks go through onCheckedChanged, which saves them and, for some types, sends them. The
 * activity unregisters from the camera when it leaves by back or is destroyed.
 */
package com.selvolin.guardzilla2.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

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

public class MotionSensitivityActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, IRegisterIOTCListener {

	private TextView btnHelp;
	private ImageView btnBack;
	private ImageView btnNext;
	private TextView lblPetImmune;
	private TextView lblPetImmuneNote;
	private SegmentedRadioButtonGroup rgoMotionSensitivity;
	private SegmentedRadioButtonGroup rgoO360MotionSensitivity;
	private Switch btnPetImmunity;
	/**
	 * Last known level. It is 1..5 for the five-button group; the three-level path stores 1, 3 or
	 * 5 in settings and 1..3 from camera replies.
	 */
	private int mdSensitivity;
	private MotionSensitivityActivity activity = this;
	/**
	 * True when a camera object existed in onCreate and this listener was registered on it, even
	 * if connectCamera has only just been called and the session is not up yet.
	 */
	private boolean connected;
    private Device currentDevice=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_settings_motion_sensitivity, "Motion Sensitivity", false, "help");

        lblPetImmune=(TextView)findViewById(R.id.lblPetImmune);
        lblPetImmuneNote=(TextView)findViewById(R.id.lblPetImmuneNote);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnNext = (ImageView) findViewById(R.id.btnNext);
		btnHelp = (TextView) findViewById(R.id.btnHelp);

		btnHelp.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });

		// hide the next arrow
		btnNext.setVisibility(View.INVISIBLE);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(application.getCamera() != null) {
					application.getCamera().unregisterIOTCListener(activity);
				}
				Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
				startActivity(i);
				finish();
			}

		});

        //get the current device
        DeviceDataSource datasource = new DeviceDataSource(activity);
        datasource.open();
        // The last UID saved in the alarm settings picks the device; the empty-string default
        // falls back to the live camera's UID below.
        String uid = application.getAlarmSettings().getString("LAST_UID", "");

        //if it is empty
        if(uid.equals("") && application.getCamera() != null)
        {
            uid=application.getCamera().getUID();
        }

        // The lookup also uses the signed-in UserID, defaulting to 0 when none is stored;
        // currentDevice stays null if nothing matches, and then no type-specific setup is done.
        currentDevice = datasource.getDeviceByUID(uid,application.signupPrefs.getInt("UserID",0));
        datasource.close();

        //connect the camera
        if(application.getCamera() != null)
        {
            //if camera is not connected, connect it.
            if(!application.getCamera().isSessionConnected())
            {
                application.connectCamera(currentDevice);
            }

            // Registers before any query below so the camera's replies reach receiveIOCtrlData.
            application.getCamera().registerIOTCListener(this);
            connected = true;
        }
        else
        {
            connected=false;
        }
		btnPetImmunity = (Switch) this.findViewById(R.id.btnPetImmunity);
		rgoMotionSensitivity = (SegmentedRadioButtonGroup)this.findViewById(R.id.rgoMotionSensitivity);
		rgoO360MotionSensitivity = (SegmentedRadioButtonGroup)this.findViewById(R.id.rgoO360MotionSensitivity);

        //adjust the screen and query the camera depending on the device type
        if(currentDevice != null)
        {
            // Type 3 keeps the five-level group and hides the pet immunity controls, then asks the
            // camera with message type 393230.
            if(currentDevice.getType()==3)
            {
                lblPetImmune.setVisibility(View.INVISIBLE);
                lblPetImmuneNote.setVisibility(View.INVISIBLE);
                btnPetImmunity.setVisibility(View.INVISIBLE);

                if(connected)
                    application.getCamera().sendIOCtrl(0, 393230, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
            }
            else if(currentDevice.getType()==4 || currentDevice.getType() == 6)
            {
                lblPetImmune.setVisibility(View.INVISIBLE);
                lblPetImmuneNote.setVisibility(View.INVISIBLE);
                btnPetImmunity.setVisibility(View.INVISIBLE);

                // Types 4 and 6 swap the five-level group for the three-level one.
                rgoMotionSensitivity.setVisibility(View.INVISIBLE);
                rgoO360MotionSensitivity.setVisibility(View.VISIBLE);

                if(connected)
                {
                    application.getCamera().sendIOCtrl(0, 393230, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
                }

            }
            else if(currentDevice.getType()==2 || currentDevice.getType() == 5)
            {
                lblPetImmune.setVisibility(View.INVISIBLE);
                lblPetImmuneNote.setVisibility(View.INVISIBLE);
                btnPetImmunity.setVisibility(View.INVISIBLE);
            }
            else
            {
                // Other device types, beyond 2 through 6, show the pet immunity switch and push an
                // area setting to the camera whenever it changes.
                btnPetImmunity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // 79-byte area payload; byte 0 is set to 1 and the x, y, width and height
                        // values go at offsets 16, 20, 24 and 28.
                        byte [] area_setting = new byte [79];

                        application.getAlarmSettings().edit();
                        if(isChecked) {
                            // On: the area starts at 10,10 and is 90 wide by 75 high, leaving out
                            // part of the frame; off sets the full 0,0 by 100 by 100 area.
                            area_setting[0] = 0x01;

                            area_setting[16] = 10; // x
                            area_setting[20] = 10; // y
                            area_setting[24] = 90; // width
                            area_setting[28] = (byte)75; // height

                            application.getAlarmSettings().putBoolean("pet_immunity", true);
                        }
                        else {
                            area_setting[0] = 0x01;

                            area_setting[16] = 0; // x
                            area_setting[20] = 0; // y
                            area_setting[24] = 100; // width
                            area_setting[28] = (byte)100; // height

                            application.getAlarmSettings().putBoolean("pet_immunity", false);
                        }
                        // The preference is saved before the send, so it is kept even when no
                        // camera is connected.
                        application.getAlarmSettings().commit();
                        if(connected)
                            application.getCamera().sendIOCtrl(0, 262266, area_setting);
                    }
                });

                // The listener is set first, so if the stored value is true this call flips the
                // switch from its unchecked default and sends the area to the camera at once.
                btnPetImmunity.setChecked(application.getAlarmSettings().getBoolean("pet_immunity", false));

                if(connected)
                    application.getCamera().sendIOCtrl(0, 262264, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
            }
        }

		// Defaults to 5, the most sensitive button, when nothing is stored.
		mdSensitivity = application.getAlarmSettings().getInt("md_sensitivity", 5);

		RadioButton radio = null;
		// Levels 1..5 map to children 0..4 of the five-button group.
		radio = (RadioButton)rgoMotionSensitivity.getChildAt(mdSensitivity-1);

		rgoMotionSensitivity.check(radio.getId());
		// The listener is attached after the initial check so restoring the saved value does not
		// save or send it again.
		rgoMotionSensitivity.setOnCheckedChangeListener(this);

		int index=0;
		// Maps the stored level onto the three-level group: 1 and 2 to index 0, 3 and 4 to 1, 5 to
		// 2. The three-level handler stores 1, 3 or 5, which map back to indexes 0, 1 and 2; any
		// other value leaves index 0.
		switch(mdSensitivity){
			case 1:
				index=0;
				break;
			case 2:
				index=0;
				break;
			case 3:
				index=1;
				break;
			case 4:
				index=1;
				break;
			case 5:
				index=2;
				break;
		}
		radio = (RadioButton)rgoO360MotionSensitivity.getChildAt(index);
		rgoO360MotionSensitivity.check(radio.getId());
		rgoO360MotionSensitivity.setOnCheckedChangeListener(this);

    }

	@Override
	public void onBackPressed() {
		// Same exit as the back arrow: stop receiving camera data, then return to the other
		// settings screen.
		if(application.getCamera() != null) {
			application.getCamera().unregisterIOTCListener(activity);
		}
		Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
		startActivity(i);
		finish();
	}

    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            // Waits half a second on a worker thread before checking whether the whole app went to
            // the background, so moving to another screen of the app does not drop the camera.
            Thread t = new Thread(new Runnable() {
                public void run()
                {
                    try { Thread.sleep(500); } catch(Exception ex) { Guardzilla.appendLog(ex.getMessage(), activity.getClass().getSimpleName()); }

                    if(application.isApplicationSentToBackground(activity))
                    {
                        application.wentToBackground = true;
                        // The camera is kept while an arm/disarm operation is running.
                        if(!application.isArmDisarmRunning())
                        {
                            application.disconnectCamera();
                            application.uninitCamera();
                        }
                    }
                }
            });
            t.start();
        }
        catch(Exception ex)
        {
            Guardzilla.appendLog( ex.getMessage(), this.getClass().getSimpleName());
        }
    }

	@Override
	protected void onDestroy() {
		// Only unregisters when onCreate registered the listener.
		if(connected && application.getCamera() != null)
			application.getCamera().unregisterIOTCListener(this);
		super.onDestroy();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			Bundle bd = msg.getData();
			byte[] data = bd.getByteArray("data");
			switch(msg.what) {

				case 262152:
				{
					int temp = (int)data[1]; 

					// Maps the camera's raw value in data[1] to a button level: 6→1, 55→2, 79→3,
					// 85→4, 100→5, and any other value falls back to 4.
					mdSensitivity = 4;
					if(temp == 6)
						mdSensitivity = 1;
					else if(temp == 55)
						mdSensitivity = 2;
					else if(temp == 79)
						mdSensitivity = 3;
					else if(temp == 85)
						mdSensitivity = 4;
					else if(temp == 100)
						mdSensitivity = 5;
					else 
						mdSensitivity = 4;

					activity.runOnUiThread(new Runnable() {
						public void run() {
							RadioButton radio = null;
							radio = (RadioButton)rgoMotionSensitivity.getChildAt(mdSensitivity-1);
							rgoMotionSensitivity.check(radio.getId());
						}
					});
					break;
				}
				//PIR sensitivity response
				case 393231:
				{
					Guardzilla.appendLog("Got the IOTYPE_USER_IPCAM_GET_PIR_SENSITIVITY_RESP");
					// Reads the first four payload bytes as a little-endian int.
					int temp = Packet.byteArrayToInt_Little(data,0);

					//if the camera is a 360, which shows the three-level group
					if(application.getCamera().getCameraType() == 4 || application.getCamera().getCameraType() == 6)
					{
						mdSensitivity = temp;

						// Clamps to 3 because the three-level group has only three buttons; a
						// reply of 5 selects the third, index 2.
						if(mdSensitivity>3)
							mdSensitivity=3;

						activity.runOnUiThread(new Runnable() {
							public void run() {
								RadioButton radio = null;
								radio = (RadioButton)rgoO360MotionSensitivity.getChildAt(mdSensitivity-1);
								rgoO360MotionSensitivity.check(radio.getId());
							}
						});
					}
					else
					{
						// Same raw-to-level table as message 262152, applied to the four-byte
						// value.
						mdSensitivity = 4;

						if(temp == 6)
							mdSensitivity = 1;
						else if(temp == 55)
							mdSensitivity = 2;
						else if(temp == 79)
							mdSensitivity = 3;
						else if(temp == 85)
							mdSensitivity = 4;
						else if(temp == 100)
							mdSensitivity = 5;
						else
							mdSensitivity = 4;

						activity.runOnUiThread(new Runnable() {
							public void run() {
								RadioButton radio = null;
								radio = (RadioButton)rgoMotionSensitivity.getChildAt(mdSensitivity-1);
								rgoMotionSensitivity.check(radio.getId());
							}
						});
					}

					break;
				}
				default:
					break;
			}
			
		};
	};

	/**
	 * Handles both radio groups: it saves the choice under "md_sensitivity" and sends a four-byte
	 * little-endian value with message type 393228 when the device type calls for it.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(group.getId() == R.id.rgoMotionSensitivity) {
			int mdsens = 0;
			// Each five-level button pairs a level with the raw value sent to the camera, the
			// reverse of the handler's table; picking button 3 saves 3 and sends 79.
			int pir_sensitivity = 85;

			application.getAlarmSettings().edit();

			//select the MD sensitivity to send to the camera, based on the button the user selected
			switch(checkedId) {
				case R.id.btnMotionSensitivity1:
					mdsens = 1;
					pir_sensitivity = 6;
					break;

				case R.id.btnMotionSensitivity2:
					mdsens = 2;
					pir_sensitivity = 55;
					break;

				case R.id.btnMotionSensitivity3:
					mdsens = 3;
					pir_sensitivity = 79;
					break;

				case R.id.btnMotionSensitivity4:
					mdsens = 4;
					pir_sensitivity = 85;
					break;

				case R.id.btnMotionSensitivity5:
					mdsens = 5;
					pir_sensitivity = 100;
					break;

			}

			//put the sensitivity in the application settings file
			application.getAlarmSettings().putInt("md_sensitivity", mdsens);
			application.getAlarmSettings().commit();

			//for these device types, send the setting to the camera in addition to saving locally
			if(currentDevice != null && (currentDevice.getType()==3 || currentDevice.getType()==4 || currentDevice.getType() == 6))
			{
				// Nothing is sent without a camera, yet the setting was already saved above.
				if(connected) {
					byte [] b = Packet.intToByteArray_Little(pir_sensitivity);
					if(application.getCamera() != null)
						application.getCamera().sendIOCtrl(0, 393228, b);
				}
			}
		}
		else if(group.getId() == R.id.rgoO360MotionSensitivity)
		{
			int mdsens = 0;
			// Button 2 saves 3 in the settings but sends 2 to the camera; the saved 1, 3 or 5 is
			// what onCreate's switch maps back to index 0, 1 or 2.
			int pir_sensitivity = 0;

			application.getAlarmSettings().edit();

			//select the MD sensitivity to send to the camera, based on the button the user selected
			switch(checkedId) {
				case R.id.btnO360MotionSensitivity1:
					mdsens = 1;
					pir_sensitivity = 1;
					break;

				case R.id.btnO360MotionSensitivity2:
					mdsens = 2;
					pir_sensitivity = 3;
					break;

				case R.id.btnO360MotionSensitivity3:
					mdsens = 3;
					pir_sensitivity = 5;
					break;

			}

			//put the sensitivity in the application settings file
			application.getAlarmSettings().putInt("md_sensitivity", pir_sensitivity);
			application.getAlarmSettings().commit();

			// Only types 4 and 6 send the three-level value.
			if(currentDevice != null && (currentDevice.getType()==4 || currentDevice.getType()==6))
			{
				if(connected) {
					byte [] b = Packet.intToByteArray_Little(mdsens);
					if(application.getCamera() != null)
						application.getCamera().sendIOCtrl(0, 393228, b);
				}
			}
		}
	}

	//region IRegisterIOTCListener methods
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Ignores data from any camera other than the application's current one.
		if(application.getCamera() == camera) {
			Bundle bd = new Bundle();
			bd.putInt("sessionChannel", 0);
			bd.putByteArray("data", data);

			// Hands the payload to the handler so the reply is handled on the thread that owns the
			// handler instead of the camera's callback thread.
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bd);

			handler.sendMessage(msg);
		}
	}

	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) {
		
	}

	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		
	}
	//endregion
}
