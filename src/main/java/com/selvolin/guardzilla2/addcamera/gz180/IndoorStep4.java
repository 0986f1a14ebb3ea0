/*
 * Asks for the Wi-Fi password for the network chosen in IndoorStep3, stores it under network_pass
 * in signupPrefs, then opens IndoorStep5. On open, when IndoorStep3 set last_network (same name as
 * last time) and a password is saved, a dialog offers to fill the field with it. Back returns to
 * IndoorStep3, and Learn More opens IndoorWifi.
 */
package com.selvolin.guardzilla2.addcamera.gz180;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class IndoorStep4 extends BaseActivity {
	View btnBack;
	View btnNext;
	EditText txtPassword;
	TextView btnHelp;
	Activity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(R.layout.v2_indoor_step4, "Step 4", false, "help");
		returnToMain = false;

		btnBack = findViewById(R.id.btnBack);
		btnNext = findViewById(R.id.btnNext);
		btnHelp = (TextView) findViewById(R.id.btnHelp);
		txtPassword = (EditText) findViewById(R.id.txtPassword);

		// The dialog needs both: the name matched the previous pass and a non-empty password was
		// saved, so a first pass shows no dialog.
		boolean isLastNetwork = application.signupPrefs.getBoolean("last_network", false);
		String password = application.signupPrefs.getString("network_pass", "");

		if (isLastNetwork && password.length() != 0) {
			new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle).setTitle("Use Last Network?").setMessage(
					"Would you like to use the previously entered network settings?").setCancelable(true).setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					// Reads the preference again rather than using password; the key and default
					// are the same, so the value is too.
					txtPassword.setText(application.signupPrefs.getString("network_pass", ""));

					dialog.dismiss();
				}
			}).setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).show();
		}

		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), IndoorStep3.class);
				startActivity(i);
				finish();
			}
		});

		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves whatever was typed, an empty string included, replacing the earlier value;
				// commit writes it before IndoorStep5 reads it.
				SharedPreferences.Editor edit = application.signupPrefs.edit();
				edit.putString("network_pass", txtPassword.getText().toString());
				edit.commit();

				Intent i = new Intent(getApplicationContext(), IndoorStep5.class);
				startActivity(i);
				finish();
			}
		});

		btnHelp.setText("Learn More");
		btnHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), IndoorWifi.class);
				startActivity(i);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The hardware back key goes through the Back button, which reopens IndoorStep3.
		btnBack.performClick();
	}
}
