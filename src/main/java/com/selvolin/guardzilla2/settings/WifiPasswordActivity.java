/*
 * Collects the password for the network chosen in WifiListActivity and sends it to the connected
 * camera. For the "Non Broadcast" entry it also shows fields for the SSID and a popup menu for the
 * security type. The security codes 1 to 6 match WifiListActivity's enc_level: 1 means no password
 * is needed. After sending, it shows a spinner for 30 seconds and then opens MainActivity.
 * onDestroy cancels that delayed step if the activity goes away first.
 */
package com.selvolin.guardzilla2.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.tutk.IOTC.AVIOCTRLDEFs;

public class WifiPasswordActivity extends BaseActivity implements View.OnClickListener {

	private View btnBack;
	private View btnHelp;
	private TextView btnClose;
	private View btnNext;
	private TextView btnSave;
	private TextView lblSSID;
	private TextView lblNetworkType;
	private Switch btnShowPassword;
	private EditText txtPassword;
	/**
	 * Kept as a field so the inner listeners and the onPause thread can use the activity as their
	 * Context.
	 */
	private Activity activity = this;
	private String ssid;
	private String network;
	private int encryption;
	private EditText txtSSID;
	private EditText txtEncryption;
	private PopupMenu encryptionMenu;
	private ProgressDialog progress = null;
	/**
	 * Created when the activity is constructed on the main thread, so its delayed runnables also
	 * run on that thread. onDestroy clears it.
	 */
	private final Handler saveHandler = new Handler();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(R.layout.v2_settings_wifi_password, "WiFi Password", false, "help");

		btnBack = findViewById(R.id.btnBack);
		btnClose = new TextView(this);
		btnSave = (Button) findViewById(R.id.btnWifiPasswordSave);
		btnNext = findViewById(R.id.btnNext);
		btnNext.setVisibility(View.INVISIBLE);
		btnHelp = findViewById(R.id.btnHelp);
		btnHelp.setVisibility(View.INVISIBLE);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		});
		

		lblSSID = (TextView) findViewById(R.id.lblWifiPasswordSSID);
		lblNetworkType = (TextView) findViewById(R.id.lblWifiPasswordEncryption);
		txtPassword = (EditText) findViewById(R.id.txtWifiPassword);
		btnBack.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		
		


		btnShowPassword = (Switch) findViewById(R.id.btnShowPassword);

		// Setup encryption menu
		
		txtSSID = (EditText) findViewById(R.id.txtWifiSSID);
		txtEncryption = (EditText) findViewById(R.id.txtWifiEncryption);
		// TYPE_NULL keeps the soft keyboard from opening, so the field only acts as the anchor and
		// trigger for encryptionMenu.
		txtEncryption.setInputType(InputType.TYPE_NULL);
		
		encryptionMenu = new PopupMenu(activity, txtEncryption);
		encryptionMenu.getMenu().add("WPA2-AES");
		encryptionMenu.getMenu().add("WPA2-TKIP");
		encryptionMenu.getMenu().add("WPA-AES");
		encryptionMenu.getMenu().add("WPA-TKIP");
		encryptionMenu.getMenu().add("WEP");
		encryptionMenu.getMenu().add("None");
		// Maps the chosen title to the shared code, so picking "WPA-TKIP" sets encryption to 3.
		// Choosing "None" also hides the password field and the show-password switch and clears
		// any typed password.
		encryptionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				boolean showPassword = true;
				txtEncryption.setText(item.getTitle());
				
				if (item.getTitle().equals("WPA2-AES")) {
					encryption = 6;
				} else if (item.getTitle().equals("WPA2-TKIP")) {
					encryption = 5;
				} else if (item.getTitle().equals("WPA-AES")) {
					encryption = 4;
				} else if (item.getTitle().equals("WPA-TKIP")) {
					encryption = 3;
				} else if (item.getTitle().equals("WEP")) {
					encryption = 2;
				} else if (item.getTitle().equals("None")) {
					encryption = 1;
					showPassword = false; // Open networks need no password
				}

				if (showPassword) {
					btnShowPassword.setVisibility(View.VISIBLE);
					txtPassword.setVisibility(View.VISIBLE);
				} else {
					btnShowPassword.setVisibility(View.INVISIBLE);
					txtPassword.setVisibility(View.INVISIBLE);
					txtPassword.setText("");
				}
				return true;
			}
		});

		// All three extras must be present. Otherwise the defaults are empty strings and
		// encryption 0, which still requires a password on save.
		if (getIntent().hasExtra("SSID") && getIntent().hasExtra("TYPE") && getIntent().hasExtra("ENC")) {
			ssid = getIntent().getExtras().getString("SSID");
			network = getIntent().getExtras().getString("TYPE");
			encryption = getIntent().getExtras().getInt("ENC");
		} else {
			ssid = "";
			network = "";
			encryption = 0;
		}

		// Only the "Non Broadcast" entry shows the editable SSID and security fields. The security
		// field starts with the type passed in, and giving it focus opens the popup menu.
		if (ssid.equalsIgnoreCase("Non Broadcast")) {
			lblSSID.setVisibility(View.INVISIBLE);
			lblNetworkType.setVisibility(View.INVISIBLE);
			txtEncryption.setText(network);
			
			txtEncryption.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			    public void onFocusChange(View v, boolean hasFocus) {
			        if (hasFocus) {
			            encryptionMenu.show();
			        } else {
			        	encryptionMenu.dismiss();
			        }
			    }
			});
		} else {
			txtSSID.setVisibility(View.INVISIBLE);
			txtEncryption.setVisibility(View.INVISIBLE);
			lblSSID.setText(ssid);
			lblNetworkType.setText(network);
		}

		// For an open network (code 1) the password field and switch start hidden.
		if (encryption == 1) {
			txtPassword.setVisibility(View.INVISIBLE);
			btnShowPassword.setVisibility(View.INVISIBLE);
		}

		txtPassword.setInputType(InputType.TYPE_CLASS_TEXT);
		// toggle runs before the listener is attached, so this first flip does not change the
		// input type; the plain-text type set just above stays.
		btnShowPassword.toggle();
		btnShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows the password as plain text; unchecked masks it with the password
				// variation.
				if (isChecked)
					txtPassword.setInputType(InputType.TYPE_CLASS_TEXT);
				else
					txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		});
	}

	public void onPause() {

		super.onPause();
		try {
			Thread th = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						Guardzilla.appendLog(e.getMessage(),activity.getClass().getSimpleName());
					}
					if (application.isApplicationSentToBackground(activity)) {
						application.wentToBackground = true;
						// -----------------------------------------------------------
						// Disconnect camera if sending app to background
						// -----------------------------------------------------------
						if (!application.isArmDisarmRunning()) {
							application.disconnectCamera();
							application.uninitCamera();
						}
					}
				}
			});
			th.start();
		} catch (Exception e) {
			Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
		}

	}

	public void onClick(View v) {

		Intent intent = null;

		switch (v.getId()) {
		// btnBack falls into the next cases, so all three ids return to WifiListActivity.
		case R.id.btnBack:

		case R.id.btnBackWifiPassword:
		case R.id.btnCloseWifiPassword:
			intent = new Intent(getApplicationContext(), WifiListActivity.class);
			break;
		case R.id.btnWifiPasswordSave:
			String pass = txtPassword.getText().toString().trim();
			
			// txtSSID is visible only in the "Non Broadcast" case, so only there does the typed
			// SSID replace the one passed in.
			if (txtSSID.getVisibility() == View.VISIBLE) ssid = txtSSID.getText().toString();

			// break skips the camera request and leaves intent null, so the activity stays open
			// after the toast.
			if ((pass.length() == 0) && (encryption != 1)) {
				Toast.makeText(activity, "WiFi Password is required!", Toast.LENGTH_SHORT).show();
				break;
			}
			if (encryption == 1) pass = "";
			
			if (application.getCamera() == null) {
				Toast.makeText(activity, "Your camera is not connected!", Toast.LENGTH_SHORT).show();
			} else {
				// The SSID and password are converted with the platform default charset. The
				// encryption code is cast to a byte, so 6 goes out as 6.
				application.getCamera().sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(),
						pass.getBytes(), (byte) 0, (byte) encryption));

				// Wait while the camera switches to the new network.

				progress = new ProgressDialog(this);
				progress.setTitle("Waiting for Camera");
				progress.setMessage("Please wait...");
				progress.setIndeterminate(true);
				progress.setCancelable(false);
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.show();
				
				// A second request is sent right after the WiFi change, this time with the type
				// code 262199.
				application.getCamera().sendIOCtrl(0, 262199, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());


			    // After 30000 ms the spinner is dismissed and MainActivity opens. The handler
			    // already runs on the main thread, so runOnUiThread runs its runnable at once.
			    saveHandler.postDelayed(new Runnable() {
			      public void run() {
			    	activity.runOnUiThread(new Runnable() {
			    		public void run() {
				    		progress.dismiss();
				    		Intent i = new Intent(activity.getApplicationContext(), MainActivity.class);
							startActivity(i);
							WifiPasswordActivity.this.finish();
						}
					});
			      }
			    }, 30000);

			}
			break;
		}

		if (intent != null) {
			startActivity(intent);
			this.finish();
		}
	}

	@Override
	public void onBackPressed() {
		onClick(btnBack);
	}

	@Override
	protected void onDestroy() {
		// Removing every pending callback stops the delayed jump to MainActivity from firing after
		// the activity is destroyed. Dismissing the dialog closes its window along with the
		// activity.
		saveHandler.removeCallbacksAndMessages(null);
		if (progress != null && progress.isShowing()) progress.dismiss();
		super.onDestroy();
	}

}
