/*
 * Reads and writes a camera's network settings through IOTC control messages.
 * getNetworkInformation registers this activity as the camera listener, sends request 262199 and
 * shows a spinner. receiveIOCtrlData copies a type-262200 reply into networkInfo and the text
 * fields. Saving validates the fields, writes them into networkInfo at the same offsets and sends
 * it as type 262201, and a type-262208 reply reports the outcome. Both paths share the completed
 * flag: a handled reply sets it, and each 30-second timeout reports failure only while it is still
 * false.
 */
package com.selvolin.guardzilla2.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.util.regex.Matcher;

public class IPSettingsActivity extends BaseActivity implements IRegisterIOTCListener  {
	/**
	 * Set by either handled reply and read by the 30-second timeouts to decide whether to report
	 * failure; reset to false before each save.
	 */
	private boolean completed = false;
	private final IPSettingsActivity activity = this;
	/**
	 * Buffer sent on save. Each text field has a 16-byte slot: address at 16, mask at 32, gateway
	 * at 48, primary DNS at 84, secondary DNS at 100, and the mode flag at index 181 (length minus
	 * 3). Bytes outside these slots keep whatever the last reply carried, so a save returns them
	 * to the camera unchanged.
	 */
	private final byte[] networkInfo = new byte[184];
	private ProgressDialog progress;
	private View btnBackIPSettings,btnSaveIPSettings;
	private TextView btnCloseIPSettings;
	private EditText txtNetworkAddress, txtSubnetMask, txtGatewayAddress, txtPrimaryDNS,txtSecondaryDNS;
	private Switch btnDHCP;
	private View btnHelp,btnNext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(R.layout.v2_settings_ip_settings, "IP Settings", false, "help");
		btnBackIPSettings = findViewById(R.id.btnBack);
		btnCloseIPSettings = new TextView(this);
		btnSaveIPSettings = (View) findViewById(R.id.btnSaveSettings);
		btnNext=(View)findViewById(R.id.btnNext);
		btnNext.setVisibility(View.INVISIBLE);
		btnHelp = findViewById(R.id.btnHelp);
		btnHelp.setVisibility(View.INVISIBLE);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);	
				finish();
			}
		});
		btnDHCP=(Switch) findViewById(R.id.btnDHCP);
		txtNetworkAddress=(EditText) findViewById(R.id.txtNetworkAddress);
		txtSubnetMask=(EditText) findViewById(R.id.txtSubnetMask);
		txtGatewayAddress=(EditText) findViewById(R.id.txtGatewayAddress);
		txtPrimaryDNS=(EditText) findViewById(R.id.txtPrimaryDNS);
		txtSecondaryDNS=(EditText) findViewById(R.id.txtSecondaryDNS);
		btnSaveIPSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String ipAddr = txtNetworkAddress.getText().toString().trim();
				String netMask = txtSubnetMask.getText().toString().trim();
				String gwAddr = txtGatewayAddress.getText().toString().trim();
				String dns1 = txtPrimaryDNS.getText().toString().trim();
				String dns2 = txtSecondaryDNS.getText().toString().trim();
				// Secondary DNS is optional; the other four must be non-empty before any format
				// check runs.
				if(ipAddr.length()==0 || netMask.length()==0 || gwAddr.length()==0 || dns1.length()==0){
					Toast.makeText(activity, "Network Address, Subnet Mask, Gateway and Primary DNS are required!", Toast.LENGTH_SHORT).show();
					return;
				}
				// Checks run in field order and stop at the first failure, because each later
				// check runs only while errorMsg is still empty; only that one message is shown.
				String errorMsg = "";
				if(errorMsg.length()==0){
					final Matcher matcher = Patterns.IP_ADDRESS.matcher(ipAddr);
					if(!matcher.matches()){
						errorMsg = "Network Address is not valid!";
					}
				}
				if(errorMsg.length()==0){
					if(!Patterns.IP_ADDRESS.matcher(netMask).matches()){
						errorMsg = "Subnet Mask is not valid!";
					}
				}
				if(errorMsg.length()==0){
					if(!Patterns.IP_ADDRESS.matcher(gwAddr).matches()){
						errorMsg = "Gateway Address is not valid!";
					}
				}
				if(errorMsg.length()==0){
					if(!Patterns.IP_ADDRESS.matcher(dns1).matches()){
						errorMsg = "Primary DNS is not valid!";
					}
				}
				if(errorMsg.length()==0){
					if(dns2.length()!=0){
						if(!Patterns.IP_ADDRESS.matcher(dns2).matches()){
							errorMsg = "Secondary DNS is not valid!";
						}
					}
				}
				if(errorMsg.length()==0){
					completed = false;

					byte[] ip_addr = new byte[16];
					byte[] net_mask = new byte[16];
					byte[] gw_addr = new byte[16];
					byte[] dns1_addr = new byte[16];
					byte[] dns2_addr = new byte[16];

					System.arraycopy(ipAddr.getBytes(), 0, ip_addr, 0, ipAddr.getBytes().length);
					System.arraycopy(netMask.getBytes(), 0, net_mask, 0, netMask.getBytes().length);
					System.arraycopy(gwAddr.getBytes(), 0, gw_addr, 0, gwAddr.getBytes().length);
					System.arraycopy(dns1.getBytes(), 0, dns1_addr, 0, dns1.getBytes().length);
					System.arraycopy(dns2.getBytes(), 0, dns2_addr, 0, dns2.getBytes().length);

					// These offsets match the ones receiveIOCtrlData reads, so a loaded value
					// saved unchanged lands where it came from.
					System.arraycopy(ip_addr, 0, networkInfo, 16, 16);
					System.arraycopy(net_mask, 0, networkInfo, 32, 16);
					System.arraycopy(gw_addr, 0, networkInfo, 48, 16);
					System.arraycopy(dns1_addr, 0, networkInfo, 84, 16);
					System.arraycopy(dns2_addr, 0, networkInfo, 100, 16);
					// connection mode flag: 1 = DHCP, 0 = static
					if(btnDHCP.isChecked()){
						networkInfo[networkInfo.length-3]=1;
					}else{
						networkInfo[networkInfo.length-3]=0;
					}
					// The dialog is modal and cannot be cancelled; only the type-262208 reply or
					// the timeout below dismisses it.
					progress = new ProgressDialog(activity);
					progress.setTitle("Setting Network Details");
					progress.setMessage("Please wait...");
					progress.setIndeterminate(true);
					progress.setCancelable(false);
					progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progress.show();            
					// The Handler is created on the UI thread, so the timeout runs there after 30
					// seconds; it reports failure only if no reply has set completed and the
					// dialog is still showing.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							if(!completed){
								activity.runOnUiThread(new Runnable() {
									public void run() {
										if (progress.isShowing()) {
											progress.dismiss();
											Toast.makeText(application.context, "The Network Details could not be set!", Toast.LENGTH_SHORT).show();
										}
									}
								});

							}
						}
					}, 30000); //--time in ms
					// progress is assigned before this send, so the reply handler finds the save
					// dialog rather than the earlier loading one.
					application.getCamera().sendIOCtrl(0, 262201, networkInfo);
				}else{
					Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
				}
			}
		});
		btnCloseIPSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(activity.getApplicationContext(), OtherSettingsActivity.class);
				redirect(i);
			}
		});
		btnBackIPSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(activity.getApplicationContext(), OtherSettingsActivity.class);
				redirect(i);
			}
		});
		// Checking DHCP only disables the five fields; their values stay, and save still validates
		// and sends them.
		btnDHCP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
			            txtNetworkAddress.setEnabled(false);
			            txtSubnetMask.setEnabled(false);
			            txtGatewayAddress.setEnabled(false);
			            txtPrimaryDNS.setEnabled(false);
						txtSecondaryDNS.setEnabled(false);
					} else {
			            txtNetworkAddress.setEnabled(true);
			            txtSubnetMask.setEnabled(true);
			            txtGatewayAddress.setEnabled(true);
			            txtPrimaryDNS.setEnabled(true);
						txtSecondaryDNS.setEnabled(true);
					}
				}
			});
		// Runs after every listener is attached, so the reply can fill the fields and set the
		// switch.
		getNetworkInformation();
	}

	@Override
	public void onPause(){
		super.onPause();
		try{
			new Thread(new Runnable(){       
				public void run(){       
					try{       
						Thread.sleep(500);       
					}catch (Exception e) {
						Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
					}       
					if(application.isApplicationSentToBackground(activity)){
						application.wentToBackground = true;
						if(!application.isArmDisarmRunning()){
							application.disconnectCamera();
							application.uninitCamera();
						}
					}
				}       
			}).start();
		}catch (Exception e) {
			Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
		}
	}

	/**
	 * Unregisters first so later camera replies no longer reach this finishing activity's views; a
	 * failure there, such as a null camera, is logged and navigation still happens.
	 */
	private void redirect(Intent i){
		try {
			application.getCamera().unregisterIOTCListener(activity);
		} catch (Exception e) {
			Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
		}
		startActivity(i);
		finish();
	}
	/**
	 * The listener is registered before the request is sent, so the reply has a receiver. With no
	 * camera, the spinner is dismissed at once and no timeout is armed.
	 */
	private void getNetworkInformation(){
		progress = new ProgressDialog(this);
		progress.setTitle("Getting Network Details");
		progress.setMessage("Please wait...");
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();


		if(application.getCamera()!=null){
			application.getCamera().registerIOTCListener(this);
			application.getCamera().sendIOCtrl(0, 262199, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
			Handler handler = new Handler();
			// If no reply sets completed within 30 seconds, the spinner is dismissed with a
			// "Camera not available." toast and the fields stay as they were.
			handler.postDelayed(new Runnable() {
				public void run() {
					if(!completed){
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progress.isShowing()) {
									progress.dismiss();
									Toast.makeText(application.context, "Camera not available.", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			}, 30000); //--time in ms
		}else{
			progress.dismiss();
			Toast.makeText(application.context, "Camera not available.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Shorter replies are dropped and leave completed false, so the timeout still fires; 116
		// bytes covers the last field read, secondary DNS at 100 to 115.
		if(avIOCtrlMsgType == 262200){
			if(data == null || data.length < 116){
				return;
			}
			completed = true;
			if(progress.isShowing()){
				activity.runOnUiThread(new Runnable() {
					public void run() {
						progress.dismiss();
					}
				});        
			}
			// The reply, up to 184 bytes, is kept so a later save sends back the bytes this screen
			// does not edit.
			System.arraycopy(data, 0, networkInfo, 0, Math.min(data.length, networkInfo.length));
			byte[] ipByte=new byte[16];
			System.arraycopy(data, 16, ipByte, 0, 16);
			final String ipAddress=new String(ipByte);
			byte[] maskByte=new byte[16];
			System.arraycopy(data, 32, maskByte, 0, 16);
			final String subnetMask=new String(maskByte);
			byte[] gatewayByte=new byte[16];
			System.arraycopy(data, 48, gatewayByte, 0, 16);
			final String gatewayAddr=new String(gatewayByte);
			byte[] dns1Byte=new byte[16];
			System.arraycopy(data, 84, dns1Byte, 0, 16);
			final String dns1Addr=new String(dns1Byte);
			byte[] dns2Byte=new byte[16];
			System.arraycopy(data, 100, dns2Byte, 0, 16);
			final String dns2Addr=new String(dns2Byte);
			// Read from the reply's end: for a 184-byte reply this is index 181, the same byte the
			// save writes.
			final int connMode=data[data.length-3];
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtNetworkAddress.setText(ipAddress);
					txtSubnetMask.setText(subnetMask);
					txtGatewayAddress.setText(gatewayAddr);
					txtPrimaryDNS.setText(dns1Addr);
					txtSecondaryDNS.setText(dns2Addr);
					// Any value other than 1 enables the fields, and on that path the switch is
					// left as it is.
					if(connMode==1){
						// setChecked() sets the state outright, and a change fires the
						// checked-change listener.
						btnDHCP.setChecked(true);
						txtNetworkAddress.setEnabled(false);
						txtSubnetMask.setEnabled(false);
						txtGatewayAddress.setEnabled(false);
						txtPrimaryDNS.setEnabled(false);
						txtSecondaryDNS.setEnabled(false);
					}else{
						txtNetworkAddress.setEnabled(true);
						txtSubnetMask.setEnabled(true);
						txtGatewayAddress.setEnabled(true);
						txtPrimaryDNS.setEnabled(true);
						txtSecondaryDNS.setEnabled(true);
					}
				}
			});
		}else if(avIOCtrlMsgType==262208){
			if(data == null || data.length < 4){
				return;
			}
			completed=true;
			final int result = Packet.byteArrayToInt_Little(data, 0);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if(progress.isShowing()){
						activity.runOnUiThread(new Runnable() {
							public void run() {
								progress.dismiss();
							}
						});        
					}
					if(result==0){
						Toast.makeText(activity, "Saved Network Settings!", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(activity, "Network Settings could not be saved!", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate,
			int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) {
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}
	@Override
	public void onBackPressed() {
		// Back takes the back button's path, so the listener is unregistered before leaving.
		btnBackIPSettings.performClick();
	}
}
