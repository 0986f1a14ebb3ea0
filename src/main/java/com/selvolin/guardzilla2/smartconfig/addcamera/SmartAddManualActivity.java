/*
 * Lets the user identify a camera by name and 20-character UID, save it as a device record, and
 * connect to it to check that it can be added. The UID can be typed, scanned from a QR code
 * through ZXing's IntentIntegrator (result in onActivityResult), or picked from a LAN search
 * (runSearch then lanSearch). Pressing Next saves the entry to signupPrefs, then a worker thread
 * creates or updates the record and calls connectCamera with this activity. The listener callbacks
 * (receiveSessionInfo, receiveChannelInfo) then either move on to the next screen or delete the
 * record found through the "add_camera_uid" preference. The loading dialog is shared by the search
 * and connection flows, and WifiReceiver can join an open camera hotspot before a search.
 */
package com.selvolin.guardzilla2.smartconfig.addcamera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.settings.DeviceListActivity;
import com.selvolin.guardzilla2.settings.WifiNetwork;
import com.selvolin.guardzilla2.settings.WifiSignalActivity;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the camera listener interface, so the connection outcome for the camera started in
 * the Next handler is delivered to the receive* callbacks below, usually on a non-UI thread.
 */
public class SmartAddManualActivity extends BaseActivity implements IRegisterIOTCListener {
	/**
	 * Kept so anonymous Runnables and listeners can reach the activity, since inside them "this"
	 * refers to the inner object.
	 */
	private final SmartAddManualActivity activity = this;
	private View btnNext, btnBack, btnHelp;
	private TextView btnSearch, btnScan;
	private EditText txtDeviceName, txtDevicePasscode, txtDeviceUID;
	private String sourceActivityName, parentActivityName, mode;
	
	/**
	 * Reassigned on every Next press and again in the connection thread; each use opens it,
	 * queries or writes, and closes it again.
	 */
	private DeviceDataSource datasource;
	/**
	 * Shared by the search and connection flows. Most paths that end a flow dismiss it and set it
	 * to null, and onDestroy dismisses whatever is still showing.
	 */
	private ProgressDialog loading;
	/**
	 * Record for the UID being added. It is looked up on the UI thread, then looked up again (and
	 * created if missing) in the connection thread.
	 */
	private Device device;
	private WifiManager wifiManager;
	/**
	 * Stays null until runSearch assigns it. lanSearch reads its size, so lanSearch may only run
	 * after a search has stored a result.
	 */
	private List<LanDevice> devices = null;
	/**
	 * Counts automatic re-searches after an empty result. Nothing in this class resets it, so
	 * every search the activity runs draws on the same three retries.
	 */
	private int searchRetry = 0;
	/**
	 * Runs after a search result is stored in devices: it dismisses the progress dialog and then
	 * chooses, on the UI thread, what to do based on how many cameras were found.
	 */
	private final Runnable lanSearch = new Runnable() {
		public void run() {
			new Thread(new Runnable() {
				public void run() {
					if(loading != null) {
						loading.dismiss();
					}
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Example: the first search finds nothing, so searchRetry goes 0→1 and
							// runSearch repeats. Once searchRetry has reached 3, a further empty
							// result shows the "No Cameras" toast instead of searching again.
							if(devices.size() == 0) {
								if(searchRetry < 3) {
									searchRetry++;
									runSearch();
								}
								else {
									Toast.makeText(application.context,"No Cameras could be located!", Toast.LENGTH_SHORT).show();
								}
							}
							else if(devices.size() == 1) {
								// With exactly one camera, its UID is filled in without asking the
								// user.
								txtDeviceUID.setText(devices.get(0).UID);
							}
							else {
								// With two or more cameras, a popup anchored to the UID field
								// lists one entry per UID, plus a Cancel entry.
								PopupMenu cameraMenu = new PopupMenu(activity, txtDeviceUID);
								for(int x = 0; x < devices.size(); x++) {
									cameraMenu.getMenu().add(devices.get(x).UID);
								}
								cameraMenu.getMenu().add("Cancel");
								
								cameraMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
									public boolean onMenuItemClick(MenuItem item) {
										// Items are matched by title, so choosing Cancel leaves
										// the UID field as it was.
										if(!item.getTitle().equals("Cancel")) {
											txtDeviceUID.setText(item.getTitle());
										}
										return true;
									}
								});
								
								cameraMenu.show();
							}
						}						
					});
				}
			}).start();
		}
	};
	
	/**
	 * Shows a non-cancelable spinner on the UI thread, then runs the blocking cameraSearch on a
	 * background thread. That thread stores the result in devices before starting lanSearch, so
	 * lanSearch always sees the new list.
	 */
	private void runSearch() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				loading = new ProgressDialog(activity);
				loading.setTitle("Searching For Cameras...");
				loading.setMessage("Please wait.");
				loading.setCancelable(false);
				loading.setIndeterminate(true);
				loading.show();
			}
		});
		new Thread(new Runnable() {
			public void run() {
				devices = application.cameraSearch(false);
				new Thread(lanSearch).start();
			}
		}).start();
	}
	
	/**
	 * IntentIntegrator.parseActivityResult returns null for results that are not from its scanner,
	 * so other activity results are ignored. The scanned text is not checked here; the Next
	 * handler's length test rejects anything that is not 20 characters.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if(scan != null) {
			this.txtDeviceUID.setText(scan.getContents());
		}
	}

	/**
	 * UID saved by an earlier Next press, persisted under "add_camera_uid". If the user then
	 * enters a different UID, the Next handler uses it to delete the stale record.
	 */
	private String lastAddedUID = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(R.layout.v2_smart_addcamera_manual, "Name Your Guardzilla", false, "help");
		returnToMain = false;

		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		// Read once at creation, so it reflects an attempt saved before this activity started,
		// including one from an earlier session.
		lastAddedUID = application.signupPrefs.getString("add_camera_uid", "");
		txtDeviceName = (EditText)findViewById(R.id.txtDeviceName);
		txtDevicePasscode = (EditText)findViewById(R.id.txtDevicePasscode);
		txtDeviceUID = (EditText)findViewById(R.id.txtDeviceUID);
		btnSearch = (TextView)findViewById(R.id.btnSearch);
		btnScan = (TextView)findViewById(R.id.btnScanQR);
		
		//Bind the click event for the help button here
		btnHelp = findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes this screen's package and class names as extras and finishes this
				// activity.
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		});


		// The passcode field is hidden and fixed to "admin", so the user cannot edit it and the
		// empty-password check only ever rejects an empty name. The search button is hidden too,
		// although its click handler is still bound below.
		txtDevicePasscode.setText("");
		btnSearch.setVisibility(View.GONE);
		txtDevicePasscode.setVisibility(View.GONE);
		
		txtDevicePasscode.setText("admin");
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation happens in order: an empty name or password gives "All fields are
				// required"; otherwise a trimmed UID of any length other than 20 (for example 19)
				// gives the "Could not locate" toast. Only a full pass reaches the save path.
				final String name = txtDeviceName.getText().toString().trim();
				final String uid = txtDeviceUID.getText().toString().trim();
				final String pass = txtDevicePasscode.getText().toString().trim();
				if(name.length() == 0 || pass.length() == 0) {
					Toast.makeText(activity, "All fields are required!", Toast.LENGTH_SHORT).show();
				}
				else if(uid.length() != 20) {
					Toast.makeText(activity, "Could not locate the Camera Device ID!", Toast.LENGTH_SHORT).show();
				}
				else {
					// Example: a previous attempt saved UID A and the user now enters B. The
					// record for A under the current UserID is deleted, so an abandoned entry does
					// not linger. The device lookup here is repeated in the worker thread below.
					datasource = new DeviceDataSource(activity);
					datasource.open();
					device = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
					if(lastAddedUID.length() != 0 && !uid.equals(lastAddedUID)) {
						Device oldDevice = datasource.getDeviceByUID(lastAddedUID, application.signupPrefs.getInt("UserID", 0));
						if(oldDevice != null) {
							datasource.deleteDevice(oldDevice);
						}
					}
					datasource.close();				
					
					// Committed before the connection thread starts, so the failure callbacks,
					// which read "add_camera_uid", delete this UID's record. The step2_* keys are
					// cleared at the same time.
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
					
					// onClick already runs on the UI thread, where runOnUiThread executes the
					// Runnable immediately, so the dialog is shown before the worker starts.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							loading = new ProgressDialog(activity);
							loading.setTitle(getText(R.string.updating_camera));
							loading.setMessage(getText(R.string.please_wait));
							loading.setCancelable(false);
							loading.setIndeterminate(true);
							loading.show();  
						}
					});
					
					// Database access and camera setup run off the UI thread. Both branches end by
					// resetting the camera and calling connectCamera with this activity, so the
					// connection outcome reaches the receive* callbacks rather than this thread.
					new Thread(new Runnable() {
						public void run() {
							Guardzilla.appendLog(String.format("In the connection thread for camera uid [%s]", uid), activity.getClass().getSimpleName());
							datasource = new DeviceDataSource(activity);
							datasource.open();
							device = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
							if(device == null) {
								Guardzilla.appendLog(String.format("Device record NOT found for uid [%s]", uid), activity.getClass().getSimpleName());
								String cameraType = application.signupPrefs.getString("camera_type", "indoor");
								// Maps "camera_type" to a numeric type: "indoor" (also the default
								// when the key is missing) gives 1, and any other value gives 3.
								// The update branch below repeats this mapping.
								int type = 1;
								if(!cameraType.equals("indoor")) {
									type = 3;
								}
								//Device record wasn't found so create it
								device = datasource.createDevice(
									uid, 
									name, 
									Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT), 
									type, 
									application.signupPrefs.getInt("UserID", 0),
									0,
									"",
									"");
								// If the record cannot be created, no connection is attempted; the
								// user gets a toast and can press Next again.
								if(device == null) {
									Guardzilla.appendLog(String.format("Failed to create the device record for uid [%s]", uid), activity.getClass().getSimpleName());
									activity.runOnUiThread(new Runnable() {
										public void run() {
											if(loading != null) {
												loading.dismiss();
												loading = null;
											}
											Toast.makeText(activity, "Error adding the Camera!", Toast.LENGTH_SHORT).show();
										}
									});
								}
								else {
									Guardzilla.appendLog(String.format("Created the device record for uid [%s]", uid), activity.getClass().getSimpleName());
									Guardzilla.appendLog(String.format("Created camera [%s] with name [%s]", uid, name), activity.getClass().getSimpleName());
									
									// uninitCamera followed by initCamera resets the camera layer
									// before connecting to the new device; the same sequence runs
									// on resume and after a denied authorization.
									application.uninitCamera();
									application.initCamera();
									application.connectCamera(device, activity, false);
									Guardzilla.appendLog(String.format("Connecting to camera with uid [%s]", uid), activity.getClass().getSimpleName());
								}
							}
							else {
								Guardzilla.appendLog(String.format("Device record WAS found for uid [%s]", uid), activity.getClass().getSimpleName());
								// Device record was found so just update it and proceed to start the camera
								String cameraType = application.signupPrefs.getString("camera_type", "indoor");
								int type = 1;
								if(!cameraType.equals("indoor")) {
									type = 3;
								}
								// An existing record keeps its other fields; only name, encrypted
								// password and type are overwritten before connecting.
								device.setName(name);
								device.setPassword(Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));
								device.setType(type);								
								datasource.updateDevice(device);
								Guardzilla.appendLog(String.format("Updated name and password for camera with uid [%s]", uid), activity.getClass().getSimpleName());
								
								application.uninitCamera();
								application.initCamera();
								application.connectCamera(device, activity, false);
								Guardzilla.appendLog(String.format("Connecting to camera with uid [%s]", uid), activity.getClass().getSimpleName());
							}
							
							// Reached on every branch, after connectCamera has returned; the
							// connection result arrives later through the callbacks.
							datasource.close();
						}
					}).start();
				}
			}
		});		
		// Back leads to SmartAddFailedActivity, the same destination as the hardware back key.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), SmartAddFailedActivity.class);
				startActivity(i);
				finish();
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runSearch();
			}
		});
		// The scan result is delivered to onActivityResult, which fills the UID field.
		btnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentIntegrator intentIntegrator = new IntentIntegrator(activity);
				intentIntegrator.initiateScan();
			}
		});
	}
	
	/**
	 * The hardware back key does not return to the previous screen; it goes to
	 * SmartAddFailedActivity and finishes this one.
	 */
	public void onBackPressed() {
		Intent i = new Intent(getApplicationContext(), SmartAddFailedActivity.class);
		startActivity(i);
		finish();		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(loading != null) {
			loading.dismiss();
			loading = null;
		}
	}
	
	@Override
	public void receiveSessionInfo(final Camera camera, final int resultCode) {
    	switch(resultCode) {
	    	case 4:
	    	case 6:
	    	case 8:
	    	case 10:
	    		activity.runOnUiThread(new Runnable() {
					public void run() {
						if(loading != null) {
							loading.dismiss();
							loading = null;
						}
						application.disconnectCamera();
						// Opened with the application context; the lookup uses the
						// "add_camera_uid" value saved when Next was pressed, not the current
						// field contents.
						DeviceDataSource ds = new DeviceDataSource(application);
						ds.open();
			            Device d = ds.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));
			            if(d != null) {
			            	ds.deleteDevice(d);
			            }
			            ds.close();

				        Intent i = new Intent(getApplicationContext(), SmartAddRetryActivity.class);
				        startActivity(i);
				        finish();
					}
				});
	    		Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());
	    		break;
	    	default:
	    		break;
    	}
	}
	
	@Override
	public void receiveChannelInfo(final Camera camera, final int sessionChannel, final int resultCode) {
    	switch(resultCode) {
	    	// For codes 4 and 8 the user stays on this screen after the alert, so they can press
	    	// Next again and the record is recreated.
	    	case 4:
	    	case 8:
	    		activity.runOnUiThread(new Runnable() {
					public void run() {
						if(loading != null) {
							loading.dismiss();
							loading = null;
						}
						application.disconnectCamera();
						DeviceDataSource ds = new DeviceDataSource(application);
						ds.open();
			            Device d = ds.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));
			            if(d != null) {
			            	ds.deleteDevice(d);
			            }
			            ds.close();

						new AlertDialog.Builder(activity)
							.setTitle("Connection Error")
							.setMessage("There was an error connecting to the camera.  Please try again.")
							.setCancelable(true)
							.setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							})
							.show();
					}
				});
	    		Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());
	    		break;
	    	// Same cleanup as the other failures, but with no dialog and no redirect; only the
	    	// progress dialog disappears.
	    	case 6:
	    		//CONNECT_TIMEOUT
	    		Guardzilla.appendLog("Connection timed out", activity.getClass().getSimpleName());
	    		activity.runOnUiThread(new Runnable() {
					public void run() {
						if(loading != null) {
							loading.dismiss();
							loading = null;
						}
						application.disconnectCamera();
						DeviceDataSource ds = new DeviceDataSource(application);
						ds.open();
			            Device d = ds.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));
			            if(d != null) {
			            	ds.deleteDevice(d);
			            }
			            ds.close();
					}
				});
	    		break;
	    	// After this cleanup, pressing Next again recreates the record using the fixed "admin"
	    	// passcode.
	    	case 5:
    			//INVALID_PW
	    		Guardzilla.appendLog("Incorrect Password for camera", activity.getClass().getSimpleName());
    			activity.runOnUiThread(new Runnable() {
					public void run() {
						if(loading != null) {
							loading.dismiss();
							loading = null;
						}
						application.disconnectCamera();
						DeviceDataSource ds = new DeviceDataSource(application);
						ds.open();
			            Device d = ds.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));
			            if(d != null) {
			            	ds.deleteDevice(d);
			            }
			            ds.close();
			            
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
						alertDialog
							.setTitle(getText(R.string.invalid_password))
							.setMessage(getText(R.string.invalid_password_msg))
							.setCancelable(true)
							.setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.dismiss();
								}
							})
							.show();
					}
				});
	    		break;
	    	// On success the route depends on the network: on the camera's own Wi-Fi it goes
	    	// straight to SmartAddStep3Activity; otherwise the server is asked whether this user
	    	// may own the camera.
	    	case 2:
	    		//CONNECT_SUCCESSFUL
	    		activity.runOnUiThread(new Runnable() {
					public void run() {
						if(loading != null) {
							loading.dismiss();
							loading = null;
						}
					}
	    		});
	    		
	    		boolean okToContinue = false;
                if(application.isOnGuardzillaWifi()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Intent i = new Intent(activity.getApplicationContext(), SmartAddStep3Activity.class);
                            if(i != null) {
                                redirect(i);
                            }
                        }
                    });
                }
                else {
                    // A network call made on the callback thread, using the UID read from the text
                    // field and the stored UserID.
                    JSONObject result = RestHandler.getCameraAuthorized(application.signupPrefs.getInt("UserID", 0), txtDeviceUID.getText().toString());
                    if(result != null) {
                        try {
                            // If parsing throws, okToContinue stays false, so the flow takes the
                            // disconnect-and-delete branch below without showing a dialog.
                            okToContinue = result.getBoolean("HasCameraPermission");
                            // The dialog is only built while the activity is not finishing. Its
                            // button sends the user to DeviceListActivity and closes this screen.
                            if(!okToContinue && !activity.isFinishing()) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                        alertDialog
                                                .setTitle(getString(R.string.not_authorized))
                                                .setMessage(getString(R.string.not_authorized_msg))
                                                .setCancelable(true)
                                                .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        Intent i = new Intent(activity.getApplicationContext(), DeviceListActivity.class);
                                                        activity.startActivity(i);
                                                        activity.finish();
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        // A null response shows a connectivity error, and the
                        // disconnect-and-delete branch below still runs because okToContinue is
                        // false.
                        okToContinue = false;
                        //The authorization check failed, so show an error message
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (loading != null) {
                                    loading.dismiss();
                                    loading = null;
                                }
                                new AlertDialog.Builder(activity)
                                        .setTitle("Error!")
                                        .setMessage("An error occurred.  Please check your internet connection and try again.")
                                        .setCancelable(true)
                                        .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }


                    // Authorized: saves the UID as LAST_UID in the alarm settings, sets
                    // isAfterSmartConfig, and opens WifiSignalActivity with source "outdoor".
                    if(okToContinue) {
                        //User is authorized, so continue
                        application.getAlarmSettings().edit();
                        application.getAlarmSettings().putString("LAST_UID", application.signupPrefs.getString("add_camera_uid", ""));
                        application.getAlarmSettings().commit();
                        application.isAfterSmartConfig = true;

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (loading != null) {
                                    loading.dismiss();
                                    loading = null;
                                }
                                Intent i = new Intent(getApplicationContext(), WifiSignalActivity.class);
                                i.putExtra("source", "outdoor");
                                i.putExtra("package", packageName);
                                i.putExtra("class", className);
                                redirect(i);
                            }
                        });
                    }
                    else {
                        //User's not authorized, so disconnect from the camera
                        if(camera.getSessionMode() == 2) {
                            application.getCamera().sendIOCtrl(0, 262165, new byte[8]);
                            //Give it 2 seconds to process it
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {e.printStackTrace();}
                        }
                        // The camera layer is reset on this thread, while the record deletion is
                        // posted to the UI thread.
                        application.disconnectCamera();
                        application.uninitCamera();
                        application.initCamera();
                        //Delete this device from the datasource
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                DeviceDataSource ds = new DeviceDataSource(application);
                                ds.open();
                                Device d = ds.getDeviceByUID(application.signupPrefs.getString("add_camera_uid", ""), application.signupPrefs.getInt("UserID", 0));
                                if(d != null) {
                                    ds.deleteDevice(d);
                                }
                                ds.close();
                            }
                        });

                    }
                }
    			
    			break;
	    	default:
	    		break;
	    	}
	}
	
	@Override
	public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {
		//no-op
	}
	
	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int rFPS) {
		//no-op
	}
	
	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		//no-op
	}
	
	/**
	 * Handles one scan broadcast: it unregisters itself and rebuilds wifiList from the results,
	 * then calls updateWifiInfo, which also starts a LAN search.
	 */
	class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			Guardzilla.appendLog("Completed wifi network scan...");
			unregisterReceiver(this);
			wifiList.clear();
			List<ScanResult> scanResults = wifiManager.getScanResults();
			
			for (int i = 0; i < scanResults.size(); i++) {
				ScanResult scan = scanResults.get(i);
                WifiNetwork wifi = new WifiNetwork();
                // Frequencies are in MHz. Example: 2437 (2.4 GHz channel 6) is kept, while 5180 is
                // dropped.
                if (scan.frequency <= 5000) {
                //Skip 5 GHz networks
                    wifi.SSID = scan.SSID;
                    byte security = 0; // 0=none, 1=wep, 2=tkip, 3=aes
                    byte enc_type = 0; // 0=none, 2=wpa, 3=wpa2
                    String capabilities = (scanResults.get(i).capabilities);
                    // CCMP is checked before TKIP, so a mixed string such as
                    // "[WPA2-PSK-CCMP+TKIP]" gives security 3; it also contains "WPA2", so
                    // enc_type becomes 3 and the network is classed WPA2-AES with level 6.
                    if (capabilities.contains("CCMP")) {
                        security = 3;
                    } else if (capabilities.contains("TKIP")) {
                        security = 2;
                    } else if (capabilities.contains("WEP")) {
                        security = 1;
                    } else {
                        security = 0;
                    }

                    // For WEP networks, any WPA tag in the capabilities is ignored and enc_type
                    // stays 0.
                    if (security != 1) {
                        if (capabilities.contains("WPA2")) {
                            enc_type = 3;
                        } else if (capabilities.contains("WPA")) {
                            enc_type = 2;
                        } else {
                            enc_type = 0;
                        }
                    } else {
                        enc_type = 0;
                    }
                    wifi.enc_type = enc_type;
                    wifi.security = security;

                    // Only the six listed pairs set a level. Any other pair, such as security 0
                    // with enc_type 3, leaves enc_level at 0 and does not assign network_type
                    // here.
                    byte enc_level = 0;
                    if (security == 0 && enc_type == 0) {//Security Type - None
                        enc_level = 1;
                        wifi.network_type = "None";
                    }
                    if (security == 1 && enc_type == 0) {//Security Type - WEP
                        enc_level = 2;
                        wifi.network_type = "WEP";
                    }
                    if (security == 2 && enc_type == 2) {//Security Type - WPA-TKIP
                        enc_level = 3;
                        wifi.network_type = "WPA-TKIP";
                    }
                    if (security == 3 && enc_type == 2) {//Security Type - WPA-AES
                        enc_level = 4;
                        wifi.network_type = "WPA-AES";
                    }
                    if (security == 2 && enc_type == 3) {//Security Type - WPA2-TKIP
                        enc_level = 5;
                        wifi.network_type = "WPA2-TKIP";
                    }
                    if (security == 3 && enc_type == 3) {//Security Type - WPA2-AES
                        enc_level = 6;
                        wifi.network_type = "WPA2-AES";
                    }
                    wifi.enc_level = enc_level;
				        System.out.println(scanResults.get(i).SSID);
					    wifiList.add(wifi);
                }
			}
			updateWifiInfo();
		}
	}
	/**
	 * Joins the first open network whose SSID starts, ignoring case, with either of the two
	 * checked prefixes, then starts a LAN search whether or not such a network was found.
	 */
	private void updateWifiInfo() {
		for(WifiNetwork wifi : wifiList) {
			if((wifi.SSID.toUpperCase().startsWith("GUARDZILLA-") || wifi.SSID.toUpperCase().startsWith("GUARDZILLA_")) && wifi.network_type.equals("None")) { 
				WifiConfiguration wifiConfig = new WifiConfiguration();
	            // WifiConfiguration expects an ASCII SSID wrapped in double quotes, and the quoted
	            // form is also what the lookup below compares against.
	            wifiConfig.SSID = String.format("\"%s\"", wifi.SSID);
	            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

	            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	            wifiManager.addNetwork(wifiConfig);

	            // The network id is found by matching the quoted SSID among the configured
	            // networks. The loop then disconnects, enables that network exclusively and
	            // reconnects.
	            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
	            for( WifiConfiguration i : list ) {
	                if(i.SSID != null && i.SSID.equals(wifiConfig.SSID)) {
	                    wifiManager.disconnect();
	                    wifiManager.enableNetwork(i.networkId, true);
	                    wifiManager.reconnect();                       
	                    break;
	                }           
	            }			
	            wifiManager.setWifiEnabled(true);
				break;
			}
		}
		
		runSearch();
	}
	
	/**
	 * Filled by WifiReceiver and read by updateWifiInfo; it is final, so each scan clears the
	 * existing list instead of replacing it.
	 */
	private final ArrayList<WifiNetwork> wifiList = new ArrayList<WifiNetwork>();
	/**
	 * Detaches this activity as the camera's listener before leaving, so later connection
	 * callbacks no longer reach a finished screen. The null check covers the case where no camera
	 * exists.
	 */
	private void redirect(Intent i) {
		if(application.getCamera() != null) {
			application.getCamera().unregisterIOTCListener(activity);
		}
		startActivity(i);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		new Thread(new Runnable() {
			public void run() {
		    	application.uninitCamera();
		    	application.initCamera();
			}
		}).start();
	}
}
