/*
 * Finishes the add-camera flow. It registers the newly added device with the server in the
 * background and, for cameras whose type is 3, checks for and pushes firmware updates before the
 * user returns to MainActivity. Registration runs on its own thread and clears isRegistering,
 * which the finish button polls before leaving. The firmware path asks RestHandler for target
 * versions, falling back to built-in defaults, and runLocalUpdate then sends an upgrade request
 * whose replies arrive through the IRegisterIOTCListener callbacks. Those callbacks and the
 * watchdog runnables mUpdateCheck, mTimeout and mReboot share the progress dialog and the flag
 * fields, and each watchdog ends on its flag or after 60 one-second waits.
 */
package com.selvolin.guardzilla2.smartconfig.addcamera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartAddCompleteActivity extends BaseActivity implements IRegisterIOTCListener {

    private View btnFinish;
    private TextView btnHelp;
    private View btnBack;

    private ImageView imgCamera;
    /**
     * Only one dialog is shown at a time: each place that shows a new one first dismisses and
     * nulls this field, and callbacks on other threads reach it only through runOnUiThread.
     */
    private ProgressDialog progress;

    /**
     * True while an upgrade request is in flight or being polled; it is the loop condition of
     * mTimeout and gates the next upgrade-state poll in receiveIOCtrlData.
     */
    private boolean mRunningUpdate = false;
    /**
     * Loop condition of mReboot; receiveChannelInfo clears it so the reboot wait ends before its
     * 60-second limit.
     */
    private boolean mRebootUpdate = false;
    private Thread mUpdateCheckThread;
    private Thread mTimeoutThread;
    private Thread mRebootThread;
    /**
     * Set and cleared by the registration thread started in onCreate; the finish button waits on
     * it before opening MainActivity.
     */
    private boolean isRegistering;
    /**
     * Lets the anonymous Runnable and listener classes below refer to the activity, where this
     * would name the inner object.
     */
    private SmartAddCompleteActivity activity = this;

    /**
     * Defaults used when the server query is skipped, fails or reports no update; a successful
     * query overwrites all four version and URL fields.
     */
    private String primaryVersion = "0.2.0.8";
    private String primaryURL = "";
    private String secondaryVersion = "0.2.1.1";
    private String secondaryURL = "";

    /**
     * Packs the version parts as two hex digits each and parses the result in base 16: "02000800"
     * gives 0x02000800 = 33556480, and the secondary "02010100" gives 33620224. runLocalUpdate
     * compares these codes with the camera's firmware code.
     */
    private long primaryVersionCode = Long.parseLong(String.format("%02X%02X%02X%02X", 0x2, 0x0, 0x8, 0x0), 16);
    private long secondaryVersionCode = Long.parseLong(String.format("%02X%02X%02X%02X", 0x2, 0x1, 0x1, 0x0), 16);

    /**
     * Marks which step of a possible two-step upgrade is active; the reply handlers use them to
     * pick the version string to log and the dialog text to show.
     */
    private boolean primaryUpdate;
    private boolean secondaryUpdate;
    /**
     * Cleared before each mUpdateCheck watchdog starts and set once an upgrade reply arrives,
     * which lets that watchdog end early.
     */
    private boolean mUpdateCheckComplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity supplies the title, the shared application object and the packageName and
        // className fields used by the help button.
        setupTemplateLayout(R.layout.v2_smart_addcamera_complete, "Setup Complete", false, "help");

        btnFinish = findViewById(R.id.btnNext);
        imgCamera = (ImageView) findViewById(R.id.imgCamera);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setVisibility(View.INVISIBLE);

        //Default firmware image locations, derived from the version strings
        primaryURL = String.format("http://203.0.113.10/ioc_%s.bin", primaryVersion.replace('.', '_'));
        secondaryURL = String.format("http://203.0.113.10/ioc_%s.bin", secondaryVersion.replace('.', '_'));

        // Picks the image from the camera type saved during signup; "indoor", the default, keeps
        // the layout's own image.
        String camera_type = application.signupPrefs.getString("camera_type", "indoor");
        if (camera_type.equals("outdoor"))
            imgCamera.setImageResource(R.drawable.ioc_checkmark);
        else if (camera_type.equals("gz_360")) {
            imgCamera.setImageResource(R.drawable.gz360);

        }

        btnHelp = (TextView) findViewById(R.id.btnHelp);

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                // Passes this screen's identity so HelpActivity can come back here; this screen
                // finishes either way.
                i.putExtra("package", SmartAddCompleteActivity.this.packageName);
                i.putExtra("class", SmartAddCompleteActivity.this.className);
                startActivity(i);
                finish();
            }
        });

        btnFinish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                // The pending UID is removed before leaving. mReboot looks the device up by this
                // key, so a reboot wait still running after this point finds no device.
                edit.remove("add_camera_uid");
                edit.commit();

                // If registration is still running, a blocking spinner is shown and a worker polls
                // every 500 ms until isRegistering clears, then opens MainActivity on the UI
                // thread.
                if (isRegistering) {
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }

                    progress = new ProgressDialog(activity);
                    progress.setTitle("Registering Camera");
                    progress.setMessage(getText(R.string.please_wait));
                    progress.setCancelable(false);
                    progress.setIndeterminate(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.show();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (isRegistering) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progress != null) {
                                        progress.dismiss();
                                        progress = null;
                                    }

                                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                    i.putExtra("Messages", true);
                                    startActivity(i);
                                    finish();
                                }
                            });
                        }
                    }).start();
                } else {
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    i.putExtra("Messages", true);
                    startActivity(i);
                    finish();
                }
            }
        });

        // Registers the new camera with the server off the UI thread, after looking it up in the
        // local database by the saved UID and user ID. The lookup uses an empty UID and user 0
        // when those preferences are missing, and registration is skipped when no device is found.
        new Thread(new Runnable() {
            @Override
            public void run() {
                isRegistering = true;

                DeviceDataSource source = new DeviceDataSource(activity);
                source.open();
                Device device = source.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));
                source.close();

                if (device != null)
                    RestHandler.registerCameraDevice(application.signupPrefs.getInt("UserID", 0), device, application.getTimezoneOffset());

                isRegistering = false;
            }
        }).start();

        String firmware;
        
        Guardzilla.appendLog("Starting check for if a firmware update is required");
        
        try {
        	// Only cameras whose type is 3 go through the firmware check; any other type, or no
        	// camera, leaves the screen as a plain completion page.
        	if (application.getCamera() != null && application.getCamera().getCameraType() == 3) {
        		firmware = application.getCamera().getFirmware();
        		// An empty firmware string or "0." means the camera has not yet reported its
        		// version, so the worker asks for device info and waits for it.
        		final boolean retry = firmware.length() == 0 || firmware.equals("0.");
        		
                Guardzilla.appendLog("Starting check for if a firmware update is required");
                
        		new Thread(new Runnable() {
        			@Override
        			public void run () {
        				try {
        					if (retry) {
        						Guardzilla.appendLog("Waiting for the firmware version to become available.");
        						//Request the device info so the firmware version gets filled in
	        					application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
	    		        		// Polls at most 30 times at 500 ms, so it gives up after about 15
	    		        		// seconds if the version never arrives.
	    		        		for (int i=0;application.getCamera().getFirmware().length() == 0 && i < 30;i++)
	    		        			Thread.sleep(500);
        					}
        					
    		        		String firmware = application.getCamera().getFirmware();
			        		// If the version is still unknown, the server query is skipped and
			        		// runLocalUpdate compares against the built-in defaults.
			        		if (firmware.length() != 0 && !firmware.equals("0.")) {
			        			application.addReportLog(String.format("Checking For Firmware Updates:%s", firmware), application.getCamera().getUID(), 0);
					            Guardzilla.appendLog(String.format("Checking For Firmware Updates UID=%s,Firwmare=%s", application.getCamera().getUID(), firmware), activity.getClass().getSimpleName());
			        			
			        			//Call the server query to see if an update is available for the firmware version currently running on the camera
			        			JSONObject result = RestHandler.getFirmwareUpdate(firmware, application.getCamera().getCameraType());
			        			
			        			//If a result was received, start parsing the JSON string for newer firmware location information if available
			        			if (result != null) {
							        Guardzilla.appendLog("Got a result from the firmware version query", activity.getClass().getSimpleName());
			        				try {
			        					// A reply whose Success flag is false leaves the default
			        					// versions in place, so runLocalUpdate may still upgrade
			        					// to them.
			        					if (result.getBoolean("Success")) {
			        						//If the result was a success, this means a newer or different firmware version was returned
									        Guardzilla.appendLog("Found an available update for the current firmware!", activity.getClass().getSimpleName());
			        						primaryVersion = result.getString("PrimaryVersion");
			        						primaryURL = result.getString("PrimaryVersionURL");
			        						secondaryVersion = result.getString("SecondaryVersion");
			        						secondaryURL = result.getString("SecondaryVersionURL");
			        						// The server codes are read as int and widened into
			        						// the long fields, and they replace the packed
			        						// defaults computed above.
			        						primaryVersionCode = result.getInt("PrimaryCode");
			        						secondaryVersionCode = result.getInt("SecondaryCode");
			        					} else {
									        Guardzilla.appendLog("There were no available updates for the current firmware!", activity.getClass().getSimpleName());
			        					}
			        				} catch (JSONException e) {
							            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
			        				}
			        			} else
							        Guardzilla.appendLog("The firmware version query experienced an error!", activity.getClass().getSimpleName());
			        		} else {
					            Guardzilla.appendLog("The firmware version could not be determined, running standard check.");
			        		}
        				} catch (Exception e) {
				            // Any failure in the query, including a missing JSON key that the
				            // inner catch does not take, is only logged, and runLocalUpdate still
				            // runs afterwards.
				            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        				}

	        			//Proceed with the local update now that the updated firmware information was (or wasn't) retrieved
	        			runLocalUpdate();
        			}
        		}).start();
		        
		        //Create the progress dialog to let the user know that the system needs to be checked for an update
		        activity.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		                if (progress != null) {
		                    progress.dismiss();
		                    progress = null;
		                }
		
		                // onCreate already runs on the UI thread, so this spinner appears at once
		                // while the worker above is still querying the server.
		                progress = new ProgressDialog(activity);
		                progress.setTitle(getText(R.string.updating_camera));
		                progress.setMessage("Checking for updates, please wait...");
		                progress.setCancelable(false);
		                progress.setIndeterminate(false);
		                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		                progress.show();
		
		                // Reset before the watchdog starts so that a value left from an earlier
		                // step cannot end the new wait at once.
		                mUpdateCheckComplete = false;
		
		                mUpdateCheckThread = new Thread(mUpdateCheck);
		                mUpdateCheckThread.start();
		            }
		        });
	        }
        } catch (Exception e) {
			// Catches failures such as a null firmware string from the camera; they are logged and
			// the screen stays usable.
			Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        }
    }
    
    /**
     * Runs on the query worker thread. It chooses the primary target if the camera's firmware code
     * is below primaryVersionCode, otherwise the secondary one, otherwise no update. An empty
     * version string, as the server may send, skips that step.
     */
    private void runLocalUpdate() {
        Guardzilla.appendLog("Checking the camera to see if it should be updated", activity.getClass().getSimpleName());
    	// With the defaults, a camera whose code is 33556000 is below 33556480, so the primary
    	// request is sent; at 33600000 only the secondary code 33620224 is higher, so the
    	// secondary request is sent instead.
    	if (application.getCamera().getFirmwareCode() < primaryVersionCode && primaryVersion.length() != 0) {
            Guardzilla.appendLog(String.format("Running the firmware update process for the primary version %s (%d)", primaryVersion, primaryVersionCode), activity.getClass().getSimpleName());
    		primaryUpdate = true;
    		mRunningUpdate = true;
    		// The listener must be registered before the request goes out, or the 393359 reply
    		// would not reach receiveIOCtrlData.
    		application.getCamera().registerIOTCListener(activity);
    		//Upgrade request: version at offset 0, download URL at offset 0x40
    		byte[] upgrade = new byte [0xC0];
    		byte[] version = primaryVersion.getBytes();
    		byte[] url = primaryURL.getBytes();
    		application.addReportLog(String.format("Firmware Update Request:%s", primaryVersion), application.getCamera().getUID(), 0);
    		System.arraycopy(version, 0, upgrade, 0, version.length);
    		System.arraycopy(url, 0, upgrade, 0x40, url.length);
    		application.getCamera().sendIOCtrl(0, 393358, upgrade);
    	} else if (application.getCamera().getFirmwareCode() < secondaryVersionCode && secondaryVersion.length() != 0) {
    		// Clearing primaryUpdate makes the reply handlers log and describe the secondary
    		// version.
    		primaryUpdate = false;
    		mRunningUpdate = true;
    		application.getCamera().registerIOTCListener(activity);
    		byte[] upgrade = new byte [0xC0];
    		byte[] version = secondaryVersion.getBytes();
    		byte[] url = secondaryURL.getBytes();
    		application.addReportLog(String.format("Firmware Update Request:%s", secondaryVersion), application.getCamera().getUID(), 0);
    		System.arraycopy(version, 0, upgrade, 0, version.length);
    		System.arraycopy(url, 0, upgrade, 0x40, url.length);
    		application.getCamera().sendIOCtrl(0, 393358, upgrade);
    	} else
    		mRunningUpdate = false;

    	// While a request is pending, a fresh spinner and a 60-second mUpdateCheck watchdog wait
    	// for the upgrade reply.
    	if (mRunningUpdate) {
	        activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                if (progress != null) {
	                    progress.dismiss();
	                    progress = null;
	                }
	
	                progress = new ProgressDialog(activity);
	                progress.setTitle(getText(R.string.updating_camera));
	                progress.setMessage("Checking for updates, please wait...");
	                progress.setCancelable(false);
	                progress.setIndeterminate(false);
	                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	                progress.show();
	
	                mUpdateCheckComplete = false;
	
	                mUpdateCheckThread = new Thread(mUpdateCheck);
	                mUpdateCheckThread.start();
	            }
	        });
    	} else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	if (progress != null) {
                		progress.dismiss();
                		progress = null;
                	}
                }
            });
            
            // With nothing to install, the camera connection is rebuilt by disconnect, uninit and
            // init in that order, off the UI thread.
            new Thread(new Runnable() {
            	@Override
            	public void run() {
    	            application.disconnectCamera();
    	            application.uninitCamera();
    	            application.initCamera();
            	}
            }).start();
    	}
    }

    @Override
    protected void onDestroy() {
        // The listener may have been registered by runLocalUpdate or receiveChannelInfo; it is
        // removed so the camera stops calling back into this finished activity.
        if(application.getCamera() != null) {
            application.getCamera().unregisterIOTCListener(activity);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always goes to MainActivity and, unlike the finish button, does not wait for the
        // registration thread.
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.putExtra("Messages", true);
        startActivity(i);
        finish();
    }

    /**
     * Watchdog for the first upgrade reply. It waits up to 60 one-second steps and dismisses the
     * spinner only if no reply set mUpdateCheckComplete in that time.
     */
    private Runnable mUpdateCheck = new Runnable() {
        @Override
        public void run() {
            int i;

            for (i = 0; !mUpdateCheckComplete && i < 60; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (!mUpdateCheckComplete) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) {
                            progress.dismiss();
                            progress = null;
                        }
                    }
                });
            }
        }
    };

    /**
     * Waits for the camera to come back after an upgrade: the loop ends when receiveChannelInfo
     * clears mRebootUpdate or after 60 seconds. It then reconnects to the device saved under
     * add_camera_uid, or just closes the dialog if that device is gone.
     */
    private Runnable mReboot = new Runnable() {
        @Override
        public void run() {
            int i = 0;

            // An interrupt only ends the current sleep without counting a step; the loop itself
            // stops on the flag or the counter.
            while (mRebootUpdate && i < 60) {
                try {
                    Thread.sleep(1000);
                    i++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            DeviceDataSource source = new DeviceDataSource(activity);
            source.open();

            Device device = source.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));
            source.close();

            if (device != null) {
                application.connectCamera(device, activity);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) {
                            progress.dismiss();
                            progress = null;
                        }
                    }
                });
            }
        }
    };

    /**
     * Drives the horizontal progress bar while an upgrade runs. It ends when mRunningUpdate clears
     * or after 60 seconds, then either starts the reboot wait or closes the dialog.
     */
    private Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            int i = 0;

            while (mRunningUpdate && i < 60) {
                try {
                    Thread.sleep(1000);
                    i++;
                    // Integer division maps seconds to percent, for example 30 seconds gives 30 *
                    // 100 / 60 = 50 and 59 gives 98.
                    final int percentComplete = i * 100 / 60;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null) {
                                progress.setProgress(percentComplete);
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // After an accepted request receiveIOCtrlData leaves at least one of these flags set,
            // so this branch normally shows the long-running spinner and starts mReboot.
            if (primaryUpdate || secondaryUpdate) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) {
                            progress.dismiss();
                            progress = null;
                        }

                        progress = new ProgressDialog(activity);
                        progress.setTitle(getText(R.string.updating_camera));
                        progress.setMessage("Updating your camera, this will take several minutes. Please do not close the app until the update has completed.");
                        progress.setCancelable(false);
                        progress.setIndeterminate(false);
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.show();
                        // Clearing the flag first makes any earlier mReboot loop exit; the
                        // interrupt only wakes it from its sleep. The flag is set again just
                        // before the new thread starts.
                        mRebootUpdate = false;

                        if (mRebootThread != null && mRebootThread.isAlive()) {
                            mRebootThread.interrupt();
                            mRebootThread = null;
                        }

                        mRebootThread = new Thread(mReboot);
                        mRebootUpdate = true;
                        mRebootThread.start();
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) {
                            progress.dismiss();
                            progress = null;
                        }
                    }
                });
            }
        }
    };

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) {
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        // Session results 3 and 6 clear mRunningUpdate, which ends the mTimeout loop early and
        // stops further upgrade-state polls.
        switch (resultCode) {
            case 3:
            case 6:
                mRunningUpdate = false;
                break;
        }
    }

    /**
     * Result 2 either chains to the secondary upgrade after a primary one or ends the update.
     * Results 3 and 6 only close the dialog, and any other value is ignored through the early
     * return.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        switch (resultCode) {
            case 2:
                // Starts the second step of a two-step upgrade with the same 192-byte layout as
                // runLocalUpdate, now marked as secondaryUpdate.
                if (primaryUpdate && secondaryVersion.length() != 0) {
                    primaryUpdate = false;
                    secondaryUpdate = true;
                    mRunningUpdate = true;
                    application.getCamera().registerIOTCListener(activity);
                    byte[] upgrade = new byte[0xC0];
                    byte[] version = secondaryVersion.getBytes();
                    byte[] url = secondaryURL.getBytes();
                    application.addReportLog(String.format("Firmware Update Request:%s", secondaryVersion), application.getCamera().getUID(), 0);
                    System.arraycopy(version, 0, upgrade, 0, version.length);
                    System.arraycopy(url, 0, upgrade, 0x40, url.length);
                    application.getCamera().sendIOCtrl(0, 393358, upgrade);
                    // This break leaves the switch, so the dismissal after the switch also runs
                    // for the chained request.
                    break;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) {
                            progress.dismiss();
                            progress = null;
                        }

                        mRunningUpdate = false;
                        mRebootUpdate = false;
                    }
                });
                break;

            case 3:
            case 6:
                break;

            default:
                return;
        }

        // Reached by results 2, 3 and 6; it closes the dialog and clears both loop flags on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }

                mRunningUpdate = false;
                mRebootUpdate = false;
            }
        });
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Handles the reply to the upgrade request and the replies to each upgrade-state poll.
        switch (avIOCtrlMsgType) {
            case 393359: //firmware upgrade response
                // data[0] is a signed byte. Here 0 means accepted, 1 is logged as not needed, and
                // any other value is logged as an error.
                int result = data[0];
                if (result == 0) {
                    //Start polling the upgrade state
                    application.getCamera().sendIOCtrl(0, 393360, new byte[0x04]);
                    application.addReportLog(String.format("Firmware Update Success:%s", primaryUpdate ? primaryVersion : secondaryVersion), application.getCamera().getUID(), 0);
                    Guardzilla.appendLog(String.format("Firmware Update Success UID=%s,Firmware=%s", application.getCamera().getUID(), primaryUpdate ? primaryVersion : secondaryVersion), activity.getClass().getSimpleName());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String message;
                            AlertDialog.Builder alertDialog = null;

                            // The dialog text depends on the step: a primary step with a secondary
                            // version pending announces a two-step update, a secondary step adds
                            // no alert, and any other case announces a single update.
                            if (primaryUpdate && secondaryVersion.length() != 0) {
                                message = "Updating your camera, this will take several minutes. Please do not close the app until the update has completed.";
                                alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setTitle("Firmware Update").setMessage("Your Guardzilla is in the process of a two-step update to the most recent version, this process will take approximately 4-5 minutes").setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            } else if (secondaryUpdate) {
                                message = "Updating your camera, this will take several minutes. Please do not close the app until the update has completed.";
                            } else {
                                message = "Updating camera, please wait...";
                                // Setting secondaryUpdate here makes mTimeout start the reboot
                                // wait once this single update ends.
                                secondaryUpdate = true;
                                alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setTitle("Firmware Update").setMessage("Your Guardzilla is in the process of updating to the most recent version, this process will take approximately 2 minutes.").setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            }

                            // Setting the flag and then joining makes the mUpdateCheck watchdog
                            // exit after its current one-second sleep, so its late dismissal
                            // cannot close the progress dialog created next. The join blocks the
                            // UI thread for at most about that second.
                            mUpdateCheckComplete = true;

                            if (mUpdateCheckThread != null) {
                                try {
                                    mUpdateCheckThread.join();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                mUpdateCheckThread = null;
                            }

                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }

                            progress = new ProgressDialog(activity);
                            progress.setTitle(getText(R.string.updating_camera));
                            progress.setMessage(message);
                            progress.setCancelable(false);
                            progress.setIndeterminate(false);
                            // Replaces the spinner with a 0 to 100 bar that mTimeout advances once
                            // a second.
                            progress.setMax(100);
                            progress.setProgress(0);
                            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progress.show();

                            mRunningUpdate = true;

                            // The interrupt only wakes the old timeout thread's sleep; that loop
                            // still runs until mRunningUpdate clears or its count reaches 60.
                            if (mTimeoutThread != null && mTimeoutThread.isAlive()) {
                                mTimeoutThread.interrupt();
                                mTimeoutThread = null;
                            }

                            mTimeoutThread = new Thread(mTimeout);
                            mTimeoutThread.start();

                            if (alertDialog != null)
                                alertDialog.show();
                        }
                    });
                } else {
                    if (result == 1) {
                        application.addReportLog(String.format("Firmware Update Not Needed:%s", primaryUpdate ? primaryVersion : secondaryVersion), application.getCamera().getUID(), 0);
                        Guardzilla.appendLog(String.format("Firmware Update Not Needed UID=%s,Firmware=%s", application.getCamera().getUID(), primaryUpdate ? primaryVersion : secondaryVersion), activity.getClass().getSimpleName());
                    } else {
                        application.addReportLog(String.format("Firmware Update Error:%s", primaryUpdate ? primaryVersion : secondaryVersion), application.getCamera().getUID(), 0);
                        Guardzilla.appendLog(String.format("Firmware Update Error UID=%s,Firmware=%s", application.getCamera().getUID(), primaryUpdate ? primaryVersion : secondaryVersion), activity.getClass().getSimpleName());
                    }
                    // A refused or failed request stops the update at once; no polling or timeout
                    // thread was started for it.
                    mRunningUpdate = false;

                    Guardzilla.appendLog("Closing the progress dialog", activity.getClass().getSimpleName());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }

                            Guardzilla.appendLog("Closed the progress dialog", activity.getClass().getSimpleName());
                        }
                    });
                }
                break;

            case 393361: //upgrade state response
                result = data[0];

                // -1 reports a failed upgrade. Both flags are set so that neither mTimeout nor
                // mUpdateCheck keeps the dialog open, and an error alert is shown.
                if (result == -1) {
                    mRunningUpdate = false;
                    mUpdateCheckComplete = true;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            alertDialog.setTitle("Error!").setMessage("The update failed!").setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    });
                } else if (result >= 100) {
                    // A state of 100 or more counts as finished: polling stops and the camera
                    // connection is rebuilt in the background if a camera still exists.
                    mRunningUpdate = false;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (application.getCamera() != null) {
                            	new Thread(new Runnable() {
                                	@Override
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
                    // Any other state re-polls at once while the update is marked running, so the
                    // poll rate follows the camera's reply rate.
                    application.getCamera().sendIOCtrl(0, 393360, new byte[0x04]);
                }
                break;
        }
    }
}
