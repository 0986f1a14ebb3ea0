package com.selvolin.guardzilla2.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.utilities.LanDevice;

import java.util.List;

/**
 * Add-phone path when no camera answered on the LAN: asks the user to join the home WiFi the
 * camera is on. Next searches again and goes to Step4 once a camera is found; Show Me opens the
 * ShowMeAdd guide.
 */
public class Step3bActivity extends BaseActivity {

	private View btnNext;
	private View btnBack;
	private View btnHelp;
	private View btnShowMe;
	private List<LanDevice> devices = null;
	private ProgressDialog loading;
	/**
	 * This is reset to 0 on every Next press, so each press gets the full three retries.
	 */
	private int searchRetry = 0;
	Activity activity = this;

	/**
	 * The dialog is built on the UI thread and the search runs on a new thread, so the UI is never
	 * blocked by the search.
	 */
	private void runSearch() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loading = new ProgressDialog(activity);
				loading.setTitle(getText(R.string.searching_for_camera));
				loading.setMessage(getText(R.string.please_wait));
				// The dialog cannot be cancelled, so it stays up until the search result dismisses
				// it.
				loading.setCancelable(false);
				loading.setIndeterminate(true);
				loading.show();
			}
		});

		new Thread(lanSearch).start();
	}

	/**
	 * The same search as Step2: one search and up to three retries, each after a camera reinit
	 * and a one-second pause.
	 */
	private Runnable lanSearch = new Runnable() {
		public void run() {
			devices = application.cameraSearch(true);
			// The loop stops at the first non-empty result. At worst that means four searches with
			// three 1 s pauses between them, plus the search time.
			while (devices.size() == 0 && searchRetry < 3) {
				searchRetry++;
				// The camera layer is reinitialised before each retry.
				application.uninitCamera();
				application.initCamera();
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					Guardzilla.appendLog(e.getMessage(), "Step3bActivity");
				}
				devices = application.cameraSearch(true);
			}

			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (loading != null) {
						loading.dismiss();
					}

					// Any camera found is enough to move on. The device list itself is not passed
					// to Step4.
					if (devices.size() != 0) {
						Intent i = new Intent(activity.getApplicationContext(), Step4Activity.class);
						startActivity(i);
						finish();
					} else {
						// Still nothing on this network, so the user stays here to check the
						// phone's WiFi and try again.
						new AlertDialog.Builder(activity)
								.setTitle(getText(R.string.check_connection))
								.setMessage(getText(R.string.check_connection_msg2))
								.setCancelable(true)
								.setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupTemplateLayout(R.layout.v2_setup_step3b, "Connect To Home WiFi", false, "help");

		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		btnShowMe = findViewById(R.id.btnShowMe);

		btnHelp = findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		});

		btnShowMe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), ShowMeAdd.class);
				startActivity(i);
				finish();
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the counter here lets a repeated press search as fully as the first
				// one.
				searchRetry = 0;
				runSearch();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
	}

	private void goBack() {
		Intent i = new Intent(getApplicationContext(), Step2Activity.class);
		startActivity(i);
		finish();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}
}
