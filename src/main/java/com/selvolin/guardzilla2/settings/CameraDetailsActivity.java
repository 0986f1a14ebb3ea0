package com.selvolin.guardzilla2.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

public class CameraDetailsActivity extends BaseActivity implements IRegisterIOTCListener{
		
	private View btnClose;
	private View btnBack;
	private View btnNext;
	private TextView btnSupport;
	
	private View btnCheckForUpdates;

	private ProgressDialog progress;
	
	private TextView lblCameraName;
	private TextView lblDeviceType;
	private TextView lblDeviceManufacturer;
	private TextView lblFirmwareVersion;
    private TextView lblAppVersion;
    
    boolean querySucceeded;

    private View btnHelp;

    
    private boolean doUpgrade;
	
	private String parentActivityName;

	private byte[] firmware;
	private short uploadIndex = 0;
    private int uploadOffset = 0;
    private int uploadLength = 0;
    private final int UPLOAD_CHUNK_SIZE = 1000;
    
    private final CameraDetailsActivity activity = this;
	
	private boolean runningUpgrade = false;
    
    private final Runnable upgradeProcess = new Runnable() {
		@Override
		public void run() {
	    	new Thread(new Runnable() {
				@Override
				public void run() {
					int totalSegments = uploadLength/UPLOAD_CHUNK_SIZE;
			    	if((uploadLength % UPLOAD_CHUNK_SIZE) > 0) totalSegments++;
					
			    	while (uploadOffset < uploadLength) {
			            if (!progress.isShowing()) {
			                activity.runOnUiThread(new Runnable() {
			                	@Override
			                	public void run() {
					                progress.show();
			                	}
			                });
			            }
			            int uploadSize = 0;
			            short endFlag = 0;
			            if ((uploadLength - uploadOffset) > UPLOAD_CHUNK_SIZE) {
			            	uploadSize = UPLOAD_CHUNK_SIZE;
			            } else {
			            	uploadSize = uploadLength - uploadOffset;
			            }
			            if (uploadSize < UPLOAD_CHUNK_SIZE) {
			            	endFlag = 1;
			            }
			            byte[] uploadData = new byte[UPLOAD_CHUNK_SIZE];
			            byte[] fullLength = Packet.intToByteArray_Little(uploadLength);
			            byte[] segment = Packet.shortToByteArray_Little(uploadIndex);
			            byte[] segmentLength = Packet.intToByteArray_Little(uploadSize);
			            byte[] finalSeg = Packet.shortToByteArray_Little(endFlag);
			            System.arraycopy(firmware, uploadOffset, uploadData, 0, uploadSize);
			            byte[] sendData = new byte[16+UPLOAD_CHUNK_SIZE]; 
			            System.arraycopy(fullLength, 0, sendData, 0, 4);
			            System.arraycopy(segment, 0, sendData, 4, 2);
			            System.arraycopy(finalSeg, 0, sendData, 6, 2);
			            System.arraycopy(segmentLength, 0, sendData, 8, 4);
			            System.arraycopy(uploadData, 0, sendData, 16, uploadSize);
			            uploadOffset += uploadSize;
			            uploadIndex++;
			    
			            int percent = (int)(((float)(uploadIndex+1)/(float)totalSegments) * 100);
			            progress.setProgress(percent);
			            // firmware chunk upload
			            if (application.getCamera() != null)
			            	application.getCamera().sendIOCtrl(0, 262185, sendData);
			            // We don't want to flood the camera with packets, so we'll send 100 and then wait 
			            // for an ack before sending another 100.
			            if ((uploadIndex > 1) && (((uploadIndex-1) % 100) == 0)) {
			                break;
			            }
			            try {
			            	Thread.sleep(125);
			            } catch (InterruptedException e) {
							Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
			            }
					}
				}
	    	}).start();
		}
    };

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setupTemplateLayout(R.layout.v2_camera_details, "Camera Details", false, "help");
		
		btnNext = findViewById(R.id.btnNext);
		btnNext.setVisibility(View.INVISIBLE);
		
		btnBack = findViewById(R.id.btnBack);
		
		btnHelp = findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);		
				finish(); 
			}
		});
		
		try {
		
			btnClose = findViewById(R.id.btnClose);
			if (btnClose == null) btnClose = new TextView(this);
			btnCheckForUpdates = findViewById(R.id.btnUpdate);
			btnSupport = (TextView) findViewById(R.id.btnSupport);	
			if (btnSupport == null) btnSupport = new TextView(this);	
		    lblCameraName =  (TextView) findViewById(R.id.lblCameraName);
		    lblDeviceType =  (TextView) findViewById(R.id.lblDeviceType);
		    lblDeviceManufacturer = (TextView) findViewById(R.id.lblDeviceManufacturer);
		    lblFirmwareVersion = (TextView) findViewById(R.id.lblFirmwareVersion);
            lblAppVersion = (TextView) findViewById(R.id.lblAppVersion);

		    if (getIntent().hasExtra("PARENT")) {
				parentActivityName = getIntent().getExtras().getString("PARENT");
			} else {
				parentActivityName = "settings";
			}        
		        
		    if (application.getCamera() == null) {
		    	lblCameraName.setText(getText(R.string.not_available));
		    } else {
		    	lblCameraName.setText(application.getCamera().getName());
		    	application.getCamera().registerIOTCListener(this);
		    }
			lblDeviceType.setText(getText(R.string.not_available));
			lblDeviceManufacturer.setText(getText(R.string.not_available));
			lblFirmwareVersion.setText(getText(R.string.not_available));

            String appVersion = "";
            try {
                PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
            }
            lblAppVersion.setText(appVersion);
			
		    
		    btnCheckForUpdates.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			    	alertDialog.setTitle(getText(R.string.check_for_update))
			        .setMessage(getText(R.string.check_for_update_msg))
			        .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
			        .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {							
							if (doUpgrade) {
								progress = new ProgressDialog(activity);
								progress.setTitle(getText(R.string.updating_camera));
								progress.setMessage(getText(R.string.please_wait));
								progress.setCancelable(false);
								progress.setIndeterminate(false);
								progress.setMax(100);
								progress.setProgress(0);
								progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						    	progress.show();
						    	runningUpgrade = true;
						    	InputStream isInputStream = activity.getApplicationContext().getResources().openRawResource(R.raw.firmware_v2220);
						    	try {
									firmware = new byte[isInputStream.available()];
							    	uploadLength = firmware.length;
									isInputStream.read(firmware);
								} catch (IOException e) {
									Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
								}
						    	
								Runnable upgrade = new Runnable() {
									@Override
									public void run() {
										new Handler(Looper.getMainLooper()).post(upgradeProcess);
									}
								};
								new Thread(upgrade).start();
							}
							else {
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
						    	alertDialog.setTitle(getText(R.string.check_for_update))
						        .setMessage(getText(R.string.no_update_msg))
						        .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						        .show();
							}
						}
					})
			        .show();
				}
			});
		    
			btnClose.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	returnToParent();
	        		return;
	            } //onClick
	        }); //event listener	
			
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					returnToParent();
					return;					
				}
			});
			
			btnSupport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(btnSupport.getText().toString()));
					startActivity(intent);
				}
			});			
				
			if (application.getCamera() != null) {
				getCameraDetails();
			}
            
	    } 
	    catch (Exception e) {
	    	Guardzilla.appendLog(e.getMessage());
	    }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			new Thread(new Runnable() {
				public void run() {	
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
					}
					if(application.isApplicationSentToBackground(activity)) {
						application.wentToBackground = true;
						if (!application.isArmDisarmRunning()) {
							application.disconnectCamera();
							application.uninitCamera();
						}
					}
				}
			}).start();
		} catch(Exception e) {
			Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
		}
	}
	
	private void getCameraDetails() {
		try {
			progress = new ProgressDialog(activity);
			progress.setTitle(getText(R.string.getting_details));
			progress.setMessage(getText(R.string.please_wait));
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
			if (application.getCamera() != null) {
				// camera types 4 and 6 answer a different device info request
				if (
						(application.getCamera().getCameraType() == 4) ||
						(application.getCamera().getCameraType() == 6)) {
						
					application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
				} else {
					application.getCamera().sendIOCtrl(0, 262228, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
		    	}
				application.getCamera().sendIOCtrl(0, 393242, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
				application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
				new Handler().postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	if (!runningUpgrade) {
		            		boolean stillWaiting = progress.isShowing();
		            		progress.dismiss();
		            		if (stillWaiting) {
		            			Toast.makeText(application.context, "Camera not available.", Toast.LENGTH_SHORT).show();
		            		}
		            	}
		            }
		        }, 30000);
			}
		} catch(Exception e) {
			progress.dismiss();
			Guardzilla.appendLog(e.getMessage());
		}
	}
	
	
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount, int receivedFrameRate) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {

		try {
			// acknowledgement of uploaded firmware chunks
			if (avIOCtrlMsgType == 262192) {
				int result = Packet.byteArrayToInt_Little(data, 0);
	    		if ((result%100) == 0) {
	        		if (uploadOffset < uploadLength) {
	        			Runnable upgrade = new Runnable() {
	    					@Override
	    					public void run() {
	    						new Handler(Looper.getMainLooper()).post(upgradeProcess);
	    					}
	    				};
	    				new Thread(upgrade).start();
	        		} else {
	    	        	activity.runOnUiThread(new Runnable() {
			            	@Override
			            	public void run() {
			            		if (application.getCamera() != null) {
			            			application.getCamera().unregisterIOTCListener(activity);
			            			application.disconnectCamera();
			            		}
				    			progress.dismiss();
				    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(application.context);
				    	    	alertDialog.setTitle(getText(R.string.update_complete))
				    	        .setMessage(getText(R.string.update_complete_msg))
				    	        .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
				    				@Override
				    				public void onClick(DialogInterface dialog, int which) {											

				    					dialog.dismiss();
				    				}
				    			})
				    			.show();
				            } 
	    	        	});	
	        		}			
	    		}	
	    		else {
		        	activity.runOnUiThread(new Runnable() {
		            	@Override
		            	public void run() {
			    			progress.dismiss();
			    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			    	    	alertDialog.setTitle(getText(R.string.error))
			    	        .setMessage(getText(R.string.update_error_msg))
			    	        .setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener() {
			    				@Override
			    				public void onClick(DialogInterface dialog, int which) {											

			    					dialog.dismiss();
			    				}
			    			})
			    			.show();
			            } 
		        	});	
	    		}
			} else if (avIOCtrlMsgType == 262229) {
				byte[] deviceType = new byte[64];
				byte[] deviceManufacturer = new byte[64];
				System.arraycopy(data, 0, deviceType, 0, 64);
				System.arraycopy(data, 64, deviceManufacturer, 0, 64);
				String deviceTypeStr = new String(deviceType);
				String deviceManufacturerStr = new String(deviceManufacturer);
				if (deviceTypeStr.indexOf("\u0000") == 0) {
					deviceTypeStr = "";
				} else {
					deviceTypeStr = deviceTypeStr.substring(0,deviceTypeStr.indexOf("\u0000"));
				}
				final String deviceModel = deviceTypeStr;
				
				if (deviceManufacturerStr.indexOf("\u0000") == 0) {
					deviceManufacturerStr = "";
				} else {
					deviceManufacturerStr = deviceManufacturerStr.substring(0,deviceManufacturerStr.indexOf("\u0000"));
				}
				final String manufacturerName = deviceManufacturerStr;
				
				int ver4 = data[128] & 0xFF;
				int ver3 = data[129] & 0xFF;
				int ver2 = data[130] & 0xFF;
				int ver1 = data[131] & 0xFF;
				
				String firmwareVersion;
				long firmVerLong = 0;
				String firmVers = "";
				
				if (ver1 == 0) {
					if (ver2 == 0) {
						if (ver3 == 0) {
							firmVers = String.format("%02X%02X%02X%02X", ver4, 0, 0, 0);
							firmwareVersion = String.format(Locale.getDefault(),"%d.%d.%d", ver4, 0, 0);
						} else {
							firmVers = String.format("%02X%02X%02X%02X", ver3, ver4, 0, 0);
							firmwareVersion = String.format(Locale.getDefault(),"%d.%d.%d", ver3, ver4, 0);
						}
					} else {
						firmVers = String.format("%02X%02X%02X%02X", ver2, ver3, ver4, 0);
						firmwareVersion = String.format(Locale.getDefault(),"%d.%d.%d", ver2, ver3, ver4);
					}		
				} else {
					firmVers = String.format("%02X%02X%02X%02X", ver1, ver2, ver3, ver4);
					if (ver4 != 0) {
						firmwareVersion = String.format(Locale.getDefault(),"%d.%d.%d.%d", ver1, ver2, ver3, ver4);
					} else {
						firmwareVersion = String.format(Locale.getDefault(),"%d.%d.%d", ver1, ver2, ver3);
					}			
				}
				firmVerLong = Long.parseLong(firmVers, 16);				
				
				long updateVersion = Long.parseLong("02020200", 16);	
				
				boolean wifiSet = application.isOnGuardzillaWifi();
				
				if ((updateVersion > firmVerLong) && (wifiSet)) {
					activity.runOnUiThread(new Runnable() {
		            	@Override
		            	public void run() {
		    				btnCheckForUpdates.setVisibility(View.VISIBLE);
		            	}
		            });	        			
					doUpgrade = true;
				} else {
					activity.runOnUiThread(new Runnable() {
		            	@Override
		            	public void run() {
		    				btnCheckForUpdates.setVisibility(View.GONE);
		            	}
		            });	        			
					doUpgrade = false;
				}	

				activity.runOnUiThread(new Runnable() {
	            	@Override
	            	public void run() {
	            		progress.dismiss();
	    				lblDeviceType.setText(deviceModel + " (" + application.signupPrefs.getInt("network_enc_level", 0) + ")");
	    				lblDeviceManufacturer.setText(manufacturerName);
	    				lblFirmwareVersion.setText(firmwareVersion);
	            	}
	            });			
							
			} else if (avIOCtrlMsgType == 817) {
				byte[] deviceType = new byte[16];
				byte[] deviceManufacturer = new byte[16];
				System.arraycopy(data, 0, deviceType, 0, 16);
				System.arraycopy(data, 16, deviceManufacturer, 0, 16);
				String deviceModel = new String(deviceType);
				String deviceManufacturerStr = new String(deviceManufacturer);
							
				int ver4 = data[32] & 0xFF;
				int ver3 = data[33] & 0xFF;
				int ver2 = data[34] & 0xFF;
				int ver1 = data[35] & 0xFF;
				
				String firmwareVersion;
				int firmVerLong = 0;
				String firmVers = "";
				
				if (ver1 == 0) {
					if (ver2 == 0) {
						if (ver3 == 0) {
							firmVers = String.format("%02X%02X%02X%02X", ver4, 0, 0, 0);
							firmwareVersion = String.format(Locale.getDefault(),"%d.%d.%d", ver4, 0, 0);
						} else {
							firmVers = String.format("%02X%02X%02X%02X", ver3, ver4, 0, 0);
							firmwareVersion = String.format(Locale.getDefault(),"%d.%d.%d", ver3, ver4, 0);
						}
					} else {
						firmVers = String.format("%02X%02X%02X%02X", ver2, ver3, ver4, 0);
						firmwareVersion = String.format(Locale.getDefault(),"%d.%d.%d", ver2, ver3, ver4);
					}		
				} else {
					firmVers = String.format("%02X%02X%02X%02X", ver1, ver2, ver3, ver4);
					if (ver4 != 0) {
						firmwareVersion = String.format(Locale.getDefault(),"%d.%d.%d.%d", ver1, ver2, ver3, ver4);
					} else {
						firmwareVersion = String.format(Locale.getDefault(),"%d.%d.%d", ver1, ver2, ver3);
					}			
				}
				firmVerLong = Integer.parseInt(firmVers, 16);				
				
				int updateVersion = Integer.parseInt("02020200", 16);	
				
				boolean wifiSet = application.isOnGuardzillaWifi();
				
				if ((updateVersion > firmVerLong) && (wifiSet)) {
					activity.runOnUiThread(new Runnable() {
		            	@Override
		            	public void run() {
		    				btnCheckForUpdates.setVisibility(View.VISIBLE);
		            	}
		            });	        			
					doUpgrade = true;
				} else {
					activity.runOnUiThread(new Runnable() {
		            	@Override
		            	public void run() {
		    				btnCheckForUpdates.setVisibility(View.GONE);
		            	}
		            });	        			
					doUpgrade = false;
				}	
				
				activity.runOnUiThread(new Runnable() {
	            	@Override
	            	public void run() {
	    				progress.dismiss();
	    				lblDeviceType.setText(deviceModel + " (" + application.signupPrefs.getInt("network_enc_level", 0) + ")");
	    				lblDeviceManufacturer.setText(deviceManufacturerStr);
	    				lblFirmwareVersion.setText(firmwareVersion);
	            	}
	            });
			} else if (avIOCtrlMsgType == 262287) {
				final int result = data[0];
				if (result == 0) {
					application.getCamera().sendIOCtrl(0, 262288, new byte[4]);
				} else if (result == 1) {
					activity.runOnUiThread(new Runnable() {
		            	@Override
		            	public void run() {
		            		progress.hide();
			    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(application.context);
			    	    	alertDialog.setTitle(getText(R.string.no_update))
			    	        .setMessage(getText(R.string.no_update_msg))
			    	        .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
			    				@Override
			    				public void onClick(DialogInterface dialog, int which) {										
			    					dialog.dismiss();
			    				}
			    			})
			    			.show();
			    			
					
		            	}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
		            	@Override
		            	public void run() {
		            		progress.hide();
			    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(application.context);
			    	    	alertDialog.setTitle(getText(R.string.update_error))
			    	        .setMessage(getText(R.string.update_error_msg2))
			    	        .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
			    				@Override
			    				public void onClick(DialogInterface dialog, int which) {										
			    					dialog.dismiss();
			    				}
			    			})
			    			.show();
					
		            	}
					});
				}
			} else if (avIOCtrlMsgType == 262289) {
				int result = Packet.byteArrayToInt_Little(data, 0);
				if (result == -1) {
		        	activity.runOnUiThread(new Runnable() {
		            	@Override
		            	public void run() {
		            		progress.hide();
			    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(application.context);
			    	    	alertDialog.setTitle(getText(R.string.update_error))
			    	        .setMessage(getText(R.string.update_error_msg3))
			    	        .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
			    				@Override
			    				public void onClick(DialogInterface dialog, int which) {											
			    					dialog.dismiss();
			    				}
			    			})
			    			.show();
			    			
			            } 
		        	});
				} else {
					progress.setProgress(result);
					if (result >= 100) {
						activity.runOnUiThread(new Runnable() {
			            	@Override
			            	public void run() {
			            		if (application.getCamera() != null) {
			            			application.getCamera().unregisterIOTCListener(activity);
			            			application.disconnectCamera();
			            		}
				    			progress.dismiss();
				    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(application.context);
				    	    	alertDialog.setTitle(getText(R.string.update_complete))
				    	        .setMessage(getText(R.string.update_complete_msg))
				    	        .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
				    				@Override
				    				public void onClick(DialogInterface dialog, int which) {											

				    					dialog.dismiss();
				    				}
				    			})
				    			.show();
				            } 
			        	});	
					} else {
						application.getCamera().sendIOCtrl(0, 262288, new byte[4]);
					}
				}							
			} else if (avIOCtrlMsgType == 393243) {
				int batteryLevel = Packet.byteArrayToInt_Little(data, 0);
				Log.d("Details", String.format("Battery Level %d", batteryLevel));
				
			}

    	} catch (Exception ee) {
    		Guardzilla.appendLog(ee.getMessage());
		}
	}

	private void returnToParent() {
		Intent i;
		if (parentActivityName.equals("settings")) {
			i = new Intent(activity.getApplicationContext(), OtherSettingsActivity.class);
		} else {
			i = new Intent(activity.getApplicationContext(), MainActivity.class);
		}
		
		if (application.getCamera() != null) {
			application.getCamera().unregisterIOTCListener(activity);
		}
		
		startActivity(i);		
		finish();
	}
	
	@Override
	public void onBackPressed(){
		returnToParent();
	}	

}
