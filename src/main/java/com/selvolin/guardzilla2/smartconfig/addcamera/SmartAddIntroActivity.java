/*
 * Plays an intro video for camera setup and holds the next button back until the user has watched
 * part of it. Once the stream is prepared, onPrepared letterboxes the view, starts playback and
 * launches a thread that reveals next after five seconds; reaching the end of the video also
 * reveals it. Next stops playback and opens SmartAddConnectActivity. Back, including the system
 * back key, goes to SmartAddActivateActivity.
 */
package com.selvolin.guardzilla2.smartconfig.addcamera;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.R;

public class SmartAddIntroActivity extends BaseActivity {
	private boolean videoLayoutComplete = false;
	private View btnNext;
	private View btnBack;
	private View btnHelp;

	private Thread skipThread;
	private VideoView videoView;
	private View videoLayout;
	private MediaController mediaController;
	private Activity activity = this;

	/**
	 * Runs off the UI thread. The sleep keeps next hidden for five seconds, then the visibility
	 * change is posted to the UI thread because views may only be touched there. An interrupt cuts
	 * the wait short and still reaches the post.
	 */
	private Runnable skipRunnable = new Runnable() {
		public void run() {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					 btnNext.setVisibility(View.VISIBLE);
				}
			});
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setupTemplateLayout(R.layout.v2_smart_add_intro_activity, "Connecting To Guardzilla", false, "help");
		returnToMain = false;
		btnNext = findViewById(R.id.btnNext);
		btnNext.setVisibility(View.INVISIBLE);
		btnBack = findViewById(R.id.btnBack);
		btnHelp = findViewById(R.id.btnHelp);
		// With help hidden and next not yet shown, back is the only control until the reveal
		// fires.
		btnHelp.setVisibility(View.INVISIBLE);

		// Set up video view
		videoView = (VideoView) findViewById(R.id.videoView);
		videoLayout = findViewById(R.id.videoLayout);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), SmartAddActivateActivity.class);
				startActivity(i);
				finish();
			}
		});
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stop the video if it is still playing
				if(videoView.isPlaying()){
					videoView.stopPlayback();
				}				
				Intent i = new Intent(getApplicationContext(), SmartAddConnectActivity.class);
				startActivity(i);
				finish();
			}
		});
		
		Uri videoUri = Uri.parse("https://videos.example/outdoor_setup_180p.mp4");
	    videoView.setVideoURI(videoUri);
	    
	    // Set up controller
		mediaController = new MediaController(this);
		mediaController.setAnchorView(videoLayout);
		videoView.setMediaController(mediaController);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Letterbox the video inside the view by centring it with margins
				int width = mp.getVideoWidth();
				int height = mp.getVideoHeight();

				int systemHeight = videoView.getHeight();
				int systemWidth = videoView.getWidth();
				float widthScale = (float) systemWidth / (float) width;
				float heightScale = (float) systemHeight / (float) height;

				int systemElementWidthMargined = 0;
				int systemElementHeightMargined = 0;
				float videoElementHeight = 0;
				float videoElementWidth = 0;
				if (width > height) {
					videoElementHeight = height * widthScale;
					if (videoElementHeight > systemHeight){
						videoElementHeight = systemHeight;
					}
					systemElementHeightMargined = systemHeight - (int) videoElementHeight;
					systemElementHeightMargined = systemElementHeightMargined / 2;
				} else {
					videoElementWidth = width * heightScale;
					if (videoElementWidth > systemWidth){
						videoElementWidth = systemWidth;
					}
					systemElementWidthMargined = systemWidth - (int) videoElementWidth;
					systemElementWidthMargined = systemElementWidthMargined / 2;
				}

				if (!videoLayoutComplete) {
					// The cast requires the view's parent to be a RelativeLayout. The flag limits
					// this to the first prepare, because a later one would measure a view already
					// shrunk by these margins.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
					params.setMargins(systemElementWidthMargined, systemElementHeightMargined,
							systemElementWidthMargined, systemElementHeightMargined);
					videoView.requestLayout();
					videoLayoutComplete = true;
				}
				videoView.start();
				
				// Show the next button after 5 seconds
				skipThread = new Thread(skipRunnable);
			    skipThread.start();
			    
			}
		});
		
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {

				// Covers videos shorter than five seconds, which end before the timed reveal.
				btnNext.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Stop the video if it is still playing
		if(videoView.isPlaying()){
			videoView.stopPlayback();
		}
		// Interrupt the pending reveal so it does not sleep out its wait after leaving;
		// performClick then reuses the back button's navigation.
		if(skipThread != null && skipThread.isAlive()){
			skipThread.interrupt();
		}
		btnBack.performClick();
	}
}
