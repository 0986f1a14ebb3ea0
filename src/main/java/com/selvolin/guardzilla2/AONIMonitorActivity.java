/*
 * Shows a live video stream from the camera held by the application object, inside a templated
 * screen whose header and footer hide in landscape. onCreate builds the layout, registers this
 * activity as a camera listener, and on a background thread sends a fixed series of IO-control
 * requests on channel 0 around startShow; with no camera set it returns to MainActivity instead.
 * onPause stops the stream and detaches the listeners, setting mShowStopped, which onResume checks
 * before registering again and restarting the stream. onConfigurationChanged switches fullscreen
 * mode and resizes the video container through setVideoSize.
 */
package com.selvolin.guardzilla2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.Arrays;

@SuppressLint("ClickableViewAccessibility")
public class AONIMonitorActivity extends Activity implements View.OnClickListener, IRegisterIOTCListener {
	View btnBack, btnNext, btnHelp;
    RelativeLayout rlMonitorContainer;
	private Guardzilla application;

	/**
	 * Points at this instance from the start; onCreate assigns the same value again, and it is the
	 * listener passed to register and unregister calls.
	 */
	private AONIMonitorActivity activity = this;

	/**
	 * Filled by setVideoSize from the display size; in portrait mHeight is replaced by a 4:3
	 * height derived from mWidth.
	 */
	int mWidth = 0;
	int mHeight = 0;
	/**
	 * True only between an onPause that stopped the stream and the next onResume, so the first
	 * onResume after onCreate does not start a second show while onCreate's thread is starting
	 * one.
	 */
	private boolean mShowStopped = false;
	
    /**
     * Builds the screen: the monitor template wraps the given layout in its body, the title goes
     * into lblTitle, and a footer is chosen by footerType ("quick", "monitor", otherwise tips, so
     * "help" gets the tips footer); footerType must not be null because equals is called on it.
     */
    private void setupTemplateLayout(int layoutId, String title, boolean branded, String footerType) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout template = null;
        LinearLayout template_body = null;

        template = (LinearLayout)inflater.inflate(R.layout.v2_template_unbranded_monitor, null);

        template_body = (LinearLayout)template.findViewById(R.id.templateBody);

        RelativeLayout main = (RelativeLayout)inflater.inflate(
                layoutId, null);
        template_body.addView(main);

        // Must run before the findViewById below, since the activity's lookup searches only the
        // current content view.
        setContentView(template);

        TextView lblTitle;
        lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblTitle.setText(title);

        RelativeLayout template_tips = (RelativeLayout)template.findViewById(R.id.templateTips);
        RelativeLayout footer = null;
        if (footerType.equals("quick")){
            footer = (RelativeLayout)inflater.inflate(R.layout.v2_template_footer_quick, null);
        }
        else if (footerType.equals("monitor")){
            footer = (RelativeLayout)inflater.inflate(R.layout.v2_template_footer_monitor, null);
        }
        else{
            footer = (RelativeLayout)inflater.inflate(R.layout.v2_template_footer_tips, null);
        }
        template_tips.addView(footer);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to come before setContentView, which setupTemplateLayout calls; Android rejects
        // window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Any exception from here on is only logged, so the screen stays open in whatever state it
		// reached.
		try {

        setupTemplateLayout(R.layout.v2_monitor_stats_aoni, "Guardzilla", false, "help");

        application = (Guardzilla) getApplication();
        activity = this;

		Guardzilla.appendLog("Got to onCreate()", this.getClass().getSimpleName());

		application.signupPrefs = getSharedPreferences("SIGNUP_PREFS",
				MODE_PRIVATE);

        application.setContext(activity);

		btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        btnNext.setVisibility(View.GONE);
        btnHelp.setVisibility(View.GONE);
        // The back button is the only way off this screen, because onBackPressed is empty.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
                finish();
            }
        });

		rlMonitorContainer = (RelativeLayout) findViewById(R.id.monitor_container);

		Guardzilla.appendLog("Beginning camera connection check.", this.getClass().getSimpleName());

		/* start the stream only if a camera is set, otherwise go back to the main screen */
		if (application.getCamera() != null) {
            application.getCamera().registerIOTCListener(activity);
            Guardzilla.appendLog("Starting the video stream.", this.getClass().getSimpleName());

			// The IO-control requests and startShow run off the UI thread; failures inside are
			// caught and logged, so a bad request also skips every request after it.
			Thread startShowThread = new Thread(new Runnable() {
				public void run() {
					try {
						if (application.getCamera() != null) {
                            try {

								application.getCamera().sendIOCtrl(
										0,
										AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_REQ,
										AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq
												.parseContent());

                                application.getCamera().sendIOCtrl(
										0,
										AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ,
										AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq
												.parseContent());

                                application.getCamera().sendIOCtrl(
										0,
										810,
										AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq
												.parseContent());

                                application.getCamera().sendIOCtrl(
										0,
										AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ,
										AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq
												.parseContent(0));

                                application.getCamera().sendIOCtrl(
										0,
										393364,
										AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq
												.parseContent(0));

								// Starts the stream on channel 0 after the first five requests;
								// the requests below follow it.
								application.getCamera().startShow(
										0);

								// extra requests for camera types 4 and 6
								if (application.getCamera().getCameraType() == 4
										|| application.getCamera()
												.getCameraType() == 6) {

									application
											.getCamera()
											.sendIOCtrl(
													0,
													1538,
													AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq
															.parseContent(0));

									application
											.getCamera()
											.sendIOCtrl(
													0,
													1542,
													AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq
															.parseContent(0));

									if (application.getCamera()
											.getCameraType() == 6) {

										application
												.getCamera()
												.sendIOCtrl(
														0,
														393242,
														AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq
																.parseContent());
									}
								}

								// Sent for every camera type, last in the sequence.
								application
										.getCamera()
										.sendIOCtrl(
												0,
												960,
												AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq
														.parseContent(0));
							} catch (Exception e) {
								Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
							}
						}
                    } catch (Exception exception) {
						Guardzilla.appendLog(Arrays.toString(exception.getStackTrace()));
					}
				}
			});
			startShowThread.start();
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getOrientation();
			Point size = new Point();
			display.getSize(size);
            }
            else
            {
                // Without a camera there is nothing to show, so control goes back to MainActivity
                // and this activity finishes.
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
                finish();
            }
		} catch (Exception ex) {
			Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Puts audio back to normal mode with the speakerphone off, then releases the camera's
		// drawing surfaces if a camera is still set.
		AudioManager aManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		aManager.setMode(AudioManager.MODE_NORMAL);
		aManager.setSpeakerphoneOn(false);

		if (application.getCamera() != null) {
			application.getCamera().clearSurfaces();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("Monitor", "onConfigurationChanged " + newConfig.orientation);

		// Landscape keeps the screen on, goes fullscreen and hides the header and tips so the
		// video can take the whole window; portrait reverses the fullscreen flags and shows both
		// again.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			/* set up full screen mode */
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			this.getWindow()
					.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			findViewById(R.id.layoutHeader).setVisibility(View.GONE);
            findViewById(R.id.templateTips).setVisibility(View.GONE);

		} else {

			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			findViewById(R.id.layoutHeader).setVisibility(View.VISIBLE);
            findViewById(R.id.templateTips).setVisibility(View.VISIBLE);

		}
		// Runs after the visibility changes so the container size matches the new orientation.
		setVideoSize();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * In portrait the container is made as wide as the display and 3/4 as tall; in landscape its
	 * layout params are set to fill the parent. Errors are logged and ignored.
	 */
	private void setVideoSize() {
		try {
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
			Log.d("AONI", "size " + size + " width " + String.valueOf(size.x) + " height " + size.y);

			mWidth = size.x;
			mHeight = size.y;
			Log.d("AONI", "setVideoSize mWidth " + mWidth);
			boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

			if (isPortrait) {
				RelativeLayout.LayoutParams bgParams = (RelativeLayout.LayoutParams) rlMonitorContainer.getLayoutParams();
				// Divides before multiplying, so the width is rounded down to a multiple of 4
				// first: 1080 gives 270*3 = 810, and 1081 also gives 810.
				mHeight = (mWidth/4*3);
				bgParams.width = mWidth;
				bgParams.height = mHeight;
				rlMonitorContainer.setLayoutParams(bgParams);

			}else {
				RelativeLayout.LayoutParams bgParams = (RelativeLayout.LayoutParams) rlMonitorContainer.getLayoutParams();
				bgParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
				bgParams.height = RelativeLayout.LayoutParams.FILL_PARENT;
				
			}
		}
		catch(Exception ex){
			Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
        try {
			if (application.getCamera() != null) {
                try {

					// This stops the stream and detaches both listeners on every pause. The stream
					// is started in onCreate and started again in onResume.
					application.getCamera().stopShow(0);
					application.getCamera().unregisterIOTCListener(activity);
					// Clearing the camera listener as well leaves no callback pointing at this
					// paused activity.
					application.getCamera().SetCameraListener(null);
					mShowStopped = true;

				} catch (Exception ex) {
					Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
				}

			}
		} catch (Exception ex) {
			Guardzilla.appendLog(ex.getMessage(), this.getClass().getSimpleName());
		}
    }


	@Override
	public void onClick(View v) {
	}

	/**
	 * Restores the application's shared state first because another screen may have replaced the
	 * context or left the preferences unset; the stream restarts only if onPause stopped it.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		application = (Guardzilla) getApplication();
		if(application.signupPrefs == null){
			application.signupPrefs = getSharedPreferences("SIGNUP_PREFS",
				MODE_PRIVATE);
		}
        application.setContext(AONIMonitorActivity.this);
		if (mShowStopped && application.getCamera() != null) {
			application.getCamera().registerIOTCListener(activity);
			mShowStopped = false;
			// startShow runs on a new thread so onResume returns without waiting on the camera.
			new Thread(new Runnable() {
				public void run() {
					try {
						application.getCamera().startShow(0);
					} catch (Exception ex) {
						Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
					}
				}
			}).start();
		}
	}


	@Override
	public void onBackPressed() {

	}
	/**
	 * The listener callbacks below are all empty; registration keeps this activity attached while
	 * the stream runs.
	 */
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		// not used
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, final int resultCode) {
		// not used
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		// not used
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
			int frameCount, int incompleteFrameCount, int receivedFrameRate) {
		// not used
	}

	@Override
	public void receiveIOCtrlData(Camera camera, final int avChannel,
								  final int avIOCtrlMsgType, final byte[] data) {
		// not used
	}
}
