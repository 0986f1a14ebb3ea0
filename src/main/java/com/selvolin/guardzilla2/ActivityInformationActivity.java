/*
 * Shows one stored event: its message, date and time, up to three snapshot images that can be
 * paged, and buttons for back, help and the live feed. onCreate reads the event by the "eventId"
 * extra, collects its non-empty snapshot paths into imageList, and picks the portrait or landscape
 * setup from the display rotation; onConfigurationChanged picks again on rotation. Both setups and
 * the paging clicks share intImageIndex, so the current snapshot survives a rebuild. onPause
 * checks on a thread whether the app went to the background, sets wentToBackground and may release
 * the camera; onResume then sends the user to MainActivity.
 */
package com.selvolin.guardzilla2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.database.DeviceEvent;
import com.selvolin.guardzilla2.database.EventDataSource;
import com.selvolin.guardzilla2.utilities.ImageViewZoom;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityInformationActivity extends Activity implements
		View.OnClickListener {
	private View btnNext;
	private View btnBack;
	/**
	 * Index into imageList of the snapshot on screen; it is not reset when a layout is rebuilt, so
	 * rotating keeps the same image.
	 */
	private int intImageIndex = 0;
	private DeviceEvent event;
	private TextView txtMessage;
	private TextView txtDate;
	private TextView txtTime;
	private View btnLiveFeed;
	private TextView btnNextSnap;
	private TextView btnPrev;
	private View btnHelp;

	private final ActivityInformationActivity activity = this;
	private Guardzilla application;
	private ImageViewZoom imgSnapshot;
	/**
	 * UID of the event's camera, compared with the connected camera when the live feed is opened.
	 */
	private String device_uid = "";
	/**
	 * Paths of the event's snapshot files, numbered 1 to 3, in that order, skipping null or empty
	 * ones; holds 0 to 3 entries.
	 */
	private ArrayList<String> imageList = new ArrayList<>();

	/**
	 * wentToBackground is set by onPause's check thread; when it is set, the flag is cleared and
	 * the user starts over at MainActivity.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		application = (Guardzilla) getApplication();
		RestHandler.setApplication(application);
		if(application.signupPrefs == null){
			application.signupPrefs = getSharedPreferences("SIGNUP_PREFS",
				MODE_PRIVATE);
		}
		application.setContext(activity);
		Guardzilla.appendLog("Got to onResume()",  this.getClass().getSimpleName());

		if (application.wentToBackground) {
			application.wentToBackground = false;
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(i);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		application = (Guardzilla) getApplication();
		RestHandler.setApplication(application);



        // For a portrait start this template is inflated again by setupViewInPortraitLayout, which
        // also rebinds btnHelp to onClick instead of the listener set below.
        setupTemplateLayout(R.layout.v2_activity_information, "Activity Information", false, "help");

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", activity.getPackageName());
                i.putExtra("class", activity.getClass().getName());
                startActivity(i);
                finish();
            }
        });

		// Help reopens this screen without "eventId"; a missing id reads as 0, which finds no event.
		EventDataSource datasource = new EventDataSource(this);
		datasource.open();
		event = datasource.getEventById(getIntent().getLongExtra("eventId", 0));
		datasource.close();

		// No stored event: show a toast and return to the activity log without building either
		// layout.
		if (event == null) {
			Toast.makeText(getApplicationContext(),
					"The Event information could not be located!",
					Toast.LENGTH_SHORT).show();
			Intent i = new Intent(getApplicationContext(),
					ActivityLogActivity.class);
			startActivity(i);
			finish();
		} else {
			device_uid = event.getUID();
			String file = null;
			// Event files are numbered from 1, hence x + 1.
			for (int x = 0; x < 3; x++) {
				file = event.getFile(x + 1);
				if (file != null && file.length() != 0) {
					imageList.add(file);
				}
			}
			if (imageList.size() == 0) {
				Toast.makeText(activity, "No snapshots were located for the event!", Toast.LENGTH_SHORT).show();
			}

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Rotations 1 and 3 (90 and 270 degrees) take the landscape branch.
			int orientation = display.getOrientation();
			if (orientation == 0 || orientation == 2) { // rotation 0 or 180: portrait mode
				setupViewInPortraitLayout();
			} else { // landscape mode
				setupViewInLandscapeLayout();
			}
		}
	}

    /**
     * Same template building as the monitor screen but with the unbranded template; a null
     * footerType would throw in the string switch.
     */
    private void setupTemplateLayout(int layoutId, String title, boolean branded, String footerType){

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout template = null;
        LinearLayout template_body = null;

        template = (LinearLayout) inflater.inflate(R.layout.v2_template_unbranded, null);

        template_body = (LinearLayout)template.findViewById(R.id.templateBody);

        RelativeLayout main = (RelativeLayout) inflater.inflate(
               layoutId, null);
        template_body.addView(main);

        setContentView(template);

        TextView lblTitle;
        lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblTitle.setText(title);

        RelativeLayout template_tips = (RelativeLayout)template.findViewById(R.id.templateTips);
        RelativeLayout footer;
        switch(footerType){
            case "quick":
                footer = (RelativeLayout)inflater.inflate(R.layout.v2_template_footer_quick, null);
				break;
            case "monitor":
                footer = (RelativeLayout)inflater.inflate(R.layout.v2_template_footer_monitor, null);
				break;
			default:
				footer = (RelativeLayout)inflater.inflate(R.layout.v2_template_footer_tips, null);
				break;
		}
        template_tips.addView(footer);
    }



	@Override
	public void onPause() {
		super.onPause();
		try {
			// The check runs on its own thread after a 500 ms wait so onPause itself returns at
			// once; if the sleep is interrupted the check still runs.
			Thread checkConnection = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (Exception ex) {
						Guardzilla.appendLog(ex.getMessage(), activity.getClass().getSimpleName());
					}
					// Once the app is in the background the camera is disconnected and
					// uninitialized, unless an arm/disarm operation is still running.
					if (application.isApplicationSentToBackground(activity)) {
						application.wentToBackground = true;
						/* release and disconnect from camera only if arm/disarm is not running */
						if(!application.isArmDisarmRunning()) {
							application.disconnectCamera();
							application.uninitCamera();
						}
					}
				}
			});
			checkConnection.start();
		} catch (Exception ex) {
			Guardzilla.appendLog(ex.getMessage(), this.getClass().getSimpleName());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reads the current resources configuration; any orientation other than landscape or
		// portrait leaves the layout as it is.
		Configuration cfg = getResources().getConfiguration();
		// checks if landscape orientation
		if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setupViewInLandscapeLayout();
		} else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setupViewInPortraitLayout();
		}
	}

	/**
	 * Rebuilds the full template and rebinds every view and listener, then shows the snapshot at
	 * intImageIndex. With three images, index 0 hides the previous button and shows next, while
	 * index 2 shows previous and hides next; a missing file hides the image view.
	 */
	private void setupViewInPortraitLayout() {
		// set up full screen mode
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow()
				.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        setupTemplateLayout(R.layout.v2_activity_information, "Activity Information", true, "help");

        btnNext = findViewById(R.id.btnNext);
        // The template's forward button has no use on this screen.
        btnNext.setVisibility(View.INVISIBLE);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(this);
        imgSnapshot = findViewById(R.id.imgInfoSnapshot);
		txtDate = findViewById(R.id.txtEventInfoDate);
		txtTime = findViewById(R.id.txtEventInfoTime);
		txtMessage = findViewById(R.id.txtEventInfoMessage);
		btnNextSnap = findViewById(R.id.btnNextSnap);
		btnPrev = findViewById(R.id.btnPrevSnap);
		btnLiveFeed = findViewById(R.id.btnLiveFeed);
		btnBack.setOnClickListener(this);
		btnNextSnap.setOnClickListener(this);
		btnPrev.setOnClickListener(this);
		btnLiveFeed.setOnClickListener(this);
		try {
			// Determines which image will be displayed initially, and
			// which buttons will be shown initially. If there are no images
			// to display, then both buttons will be hidden.

			if (imageList.size() > 0) {
				String file = imageList.get(intImageIndex);
				File imgFile = new File(file);
				if (imgFile.exists()) {
					Bitmap bmpFile = BitmapFactory.decodeFile(imgFile
							.getAbsolutePath());
					imgSnapshot.setImageBitmap(bmpFile);
				} else {
					imgSnapshot.setVisibility(View.INVISIBLE);
				}
				if (intImageIndex > 0) {
					btnPrev.setVisibility(View.VISIBLE);
				} else {
					btnPrev.setVisibility(View.INVISIBLE);
				}
				if (intImageIndex == imageList.size() - 1) {
					btnNextSnap.setVisibility(View.INVISIBLE);
				} else {
					btnNextSnap.setVisibility(View.VISIBLE);
				}

			} else {
				btnPrev.setVisibility(View.INVISIBLE);
				btnNextSnap.setVisibility(View.INVISIBLE);
			}
			// event is non-null here because onCreate only reaches the layout setup when an event
			// was found.
			txtMessage.setText(event.getEvent());
			txtDate.setText(event.getDate());
			txtTime.setText(event.getTime());
		} catch (Exception ex) {
			Guardzilla.appendLog(ex.getMessage(), this.getClass().getSimpleName());
		}
	}

	/**
	 * The landscape layout shows only the current snapshot; the text fields and paging buttons are
	 * not looked up from it.
	 */
	private void setupViewInLandscapeLayout() {
		// set up full screen mode
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow()
				.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.activity_activity_information_landscape);
		imgSnapshot = null;
		imgSnapshot = findViewById(R.id.imgInfoSnapshot);
		try {
			// show the current snapshot, or hide the image if there is none
			if (imageList.size() == 0) {
				imgSnapshot.setVisibility(View.INVISIBLE);

			} else {
				File imgFile = new File(
						imageList.get(intImageIndex));
				if (imgFile.exists()) {

					Bitmap bmpFile = BitmapFactory.decodeFile(imgFile
							.getAbsolutePath());

					imgSnapshot.setImageBitmap(bmpFile);
				} else {
					imgSnapshot.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception ex) {
			Guardzilla.appendLog(ex.getMessage(), this.getClass().getSimpleName());
		}
	}

	/**
	 * Linear search of the application's event list for the entry whose "id" equals eventId;
	 * returns the first match, or null when none matches or reading the list throws.
	 */
	public JSONObject getEventData(int eventId) {
		try {
			JSONArray events = application.getEventList();

			for (int x = 0; x < events.length(); x++) {
				JSONObject jsonObject = events.getJSONObject(x);
				if (jsonObject.getInt("id") == eventId) {
					return jsonObject;
				}
			}
		} catch (Exception ex) {
			Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
		}
		return null;
	}

	/**
	 * Back, help and live feed build an intent to leave; the two paging cases only change the
	 * shown snapshot.
	 */
	@Override
	public void onClick(View v) {
		Intent i = null;
		switch (v.getId()) {
		case R.id.btnBack:
			i = new Intent(this, ActivityLogActivity.class);
			break;
		case R.id.btnHelp:
			i = new Intent(getApplicationContext(), HelpActivity.class);
			i.putExtra("package", activity.getPackageName());
			i.putExtra("class", activity.getClass().getName());
			break;
		case R.id.btnLiveFeed:
			boolean connectCamera = false;
			// A new connection is needed when no camera is set or the connected camera's UID
			// differs from the event's.
			if (application.getCamera() == null) {
				connectCamera = true;
			} else {
				if (!application.getCamera().getUID().equals(device_uid)) {
					connectCamera = true;
				}
			}
			if (connectCamera) {
				/*
				 * if the current connection is not the same as the
				 * camera in event
				 */
				application.disconnectCamera();
				DeviceDataSource datasource = new DeviceDataSource(this);
				datasource.open();
				// A missing UserID reads as 0, which is also passed to RestHandler below.
				int userID = application.signupPrefs.getInt("UserID", 0);
				Device device = datasource.getDeviceByUID(device_uid, userID);
				datasource.close();
				/* Set last connected UID*/
				try {
					application.getAlarmSettings()
							.edit();
					application.getAlarmSettings().putString("LAST_UID",
							device.getUID());
					application.getAlarmSettings().commit();
				} catch (Exception ex) {
					Guardzilla.appendLog(ex.getMessage(), activity.getClass().getSimpleName());
				}
				/* Set current camera */
				RestHandler.addCameraDevice(
						application.signupPrefs.getInt("UserID", 0), device,
						application.getTimezoneOffset());
				application.connectCamera(device);
			}
			i = new Intent(this, SKLMonitorActivity.class);
			break;
		case R.id.btnNextSnap:
			// Next is kept only if another image follows: with three images, index 0→1 gives 3 > 2
			// and stays visible, and 1→2 gives 3 > 3, so it is removed.
			intImageIndex += 1;
			try {
				if (imageList.size() > intImageIndex + 1) {
					btnNextSnap.setVisibility(View.VISIBLE);
				} else {
					btnNextSnap.setVisibility(View.GONE);
				}

					File imgFile = new File(
							imageList.get(intImageIndex));
					if (imgFile.exists()) {

						Bitmap bmpFile = BitmapFactory
								.decodeFile(imgFile.getAbsolutePath());

						imgSnapshot.setImageBitmap(bmpFile);
					} else {
						imgSnapshot.setVisibility(View.INVISIBLE);
					}
					// Having moved forward, there is always an image behind the current one.
					btnPrev.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
			}
			break;
		case R.id.btnPrevSnap:
			// Going back to index 0 removes the previous button; next is shown again because a
			// later image now exists.
			intImageIndex -= 1;
			try {
				if (intImageIndex > 0) {
					btnPrev.setVisibility(View.VISIBLE);
				} else {
					btnPrev.setVisibility(View.GONE);
				}

					File imgFile = new File(
							imageList.get(intImageIndex));
					if (imgFile.exists()) {

						Bitmap bmpFile = BitmapFactory
								.decodeFile(imgFile.getAbsolutePath());

						imgSnapshot.setImageBitmap(bmpFile);
					} else {
						imgSnapshot.setVisibility(View.INVISIBLE);
					}
					btnNextSnap.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()),  activity.getClass().getSimpleName());
			}
			break;
		}

		// Only back, help and live feed set an intent. Paging stays on this screen.
		if (i != null) {
			startActivity(i);
			finish();
		}
	}

	/**
	 * The back key goes to the activity log, the same as the on-screen back button.
	 */
	@Override
	public void onBackPressed() {
		Intent i = new Intent(this, ActivityLogActivity.class);
		startActivity(i);
		finish();
	}

}
