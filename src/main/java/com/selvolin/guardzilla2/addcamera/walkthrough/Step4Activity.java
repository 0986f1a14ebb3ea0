/*
 * Plays the bundled walkthrough video in a VideoView with media controls and keeps the next button
 * hidden until the video ends or a five-second timer fires, after which next leads on to
 * AddCameraStep1AActivity. When the player is prepared, onPrepared sets side margins that match
 * the video's aspect ratio, starts playback and launches skipThread running skipRunnable. Back
 * returns to Step3Activity; the device key first stops playback and interrupts a running
 * skipThread.
 */
package com.selvolin.guardzilla2.addcamera.walkthrough;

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
import com.selvolin.guardzilla2.addcamera.AddCameraStep1AActivity;

public class Step4Activity extends BaseActivity {

    private View btnNext;
    private View btnBack;
    private View btnHelp;
    private VideoView videoView;
    private MediaController mediaController;
    private View videoLayout;
    /**
     * Limits the margin change in onPrepared to the first time the player is prepared.
     */
    private boolean videoLayoutComplete = false;
    private Thread skipThread;
    /**
     * Kept as a field so the background skip thread can post its UI change through runOnUiThread.
     */
    private Activity activity = this;

    // show the next button after five seconds so the user can skip ahead
    private Runnable skipRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The sleep runs on skipThread, so the wait does not block the UI thread.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Views may only be changed on the UI thread, so the visibility change is posted back
            // to it.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    btnNext.setVisibility(View.VISIBLE);
                }
            });

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_walkthrough_step4, "Connecting To Guardzilla", false, "help");
        returnToMain = false;

        // Supply buttons for navigation bar
        btnNext = findViewById(R.id.btnNext);
        btnNext.setVisibility(View.INVISIBLE);
        btnBack = findViewById(R.id.btnBack);

        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setVisibility(View.INVISIBLE);

        videoView = (VideoView) findViewById(R.id.videoView);
        videoLayout = findViewById(R.id.videoLayout);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent (getApplicationContext(), Step3Activity.class);
                startActivity(i);
                Step4Activity.this.finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback is stopped before this screen hands over to AddCameraStep1AActivity.
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
                Intent i = new Intent (getApplicationContext(), AddCameraStep1AActivity.class);
                startActivity(i);
                Step4Activity.this.finish();
            }
        });

        // set the uri of the video to be played
        Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.walkthrough_video);
        // The android.resource scheme with this package name and the raw resource id addresses a
        // video bundled in the app.
        videoView.setVideoURI(videoUri);

        mediaController = new MediaController(this);
        // The playback controls are positioned against the video's container layout.
        mediaController.setAnchorView(videoLayout);
        videoView.setMediaController(mediaController);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                // dynamically create aspect ratio-enforced margins for video so the black isn't stretched
                int mVideoWidth = mp.getVideoWidth();
                int mVideoHeight = mp.getVideoHeight();
                int mHeight = videoView.getHeight();
                int mWidth = videoView.getWidth();

                // Scales by height, then derives the width that keeps the video's aspect ratio and
                // centers it with equal margins; for example, a 640x480 video in a 1080x600 view
                // gives scaleY 1.25, videoWidth 800, and a margin of (1080-800)/2 = 140 on each
                // side.
                float scaleY = (mHeight / (float) mVideoHeight);
                float videoWidth = mVideoWidth*scaleY;
                int videoMargin = (mWidth -(int)videoWidth) / 2;

                if (!videoLayoutComplete) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                    params.setMargins( videoMargin, 0,  videoMargin, 0);
                    // requestLayout makes the new margins take effect.
                    videoView.requestLayout();
                    videoLayoutComplete = true;
                }

                videoView.start();

                // A new skip thread is started each time the player is prepared.
                skipThread = new Thread(skipRunnable);
                skipThread.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Reaching the end reveals next even if the skip timer has not fired yet.
                btnNext.setVisibility(View.VISIBLE);

            }
        });
    }

    @Override
    public void onBackPressed(){

        // Playback is stopped and a live skipThread is interrupted, which wakes it from its sleep,
        // before navigating back.
        if (videoView.isPlaying()){
            videoView.stopPlayback();
        }
        if (skipThread != null && skipThread.isAlive()) {
            skipThread.interrupt();
        }
        btnBack.performClick();
    }
}
