/*
 * Plays one help video full screen with autoplay, then returns to the help tile list. It reads
 * "video", "class" and "package" extras. When closed, it stops playback and starts HelpActivity
 * with the same class and package, so that screen can still return to its original caller.
 */
package com.selvolin.guardzilla2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.github.rtoshiro.view.video.FullscreenVideoView;

import java.util.Arrays;

public class HelpVideoActivity extends Activity {

  private TextView btnDone;
  private FullscreenVideoView fvVideo;
  private String parentClassName;
  private String parentPackageName;

  @Override
   protected void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     setContentView(R.layout.v2_help_tile_video_layout);
     fvVideo = (FullscreenVideoView)findViewById(R.id.fvFullVideo);
     btnDone = (TextView)findViewById(R.id.btnVideoDone);

     btnDone.setOnClickListener(new View.OnClickListener() {
       @Override
       public void onClick(View view) {
         close();
       }
     });

     // These are stored only to be forwarded by close().
     parentClassName = getIntent().getStringExtra("class");
     parentPackageName = getIntent().getStringExtra("package");
     Uri videoURI = Uri.parse(getIntent().getStringExtra("video"));
     // A failure while setting up the player is logged, and the screen stays open so Done still
     // works.
     try {
       fvVideo.setVideoURI(videoURI);
       fvVideo.setShouldAutoplay(true);
       fvVideo.setFullscreen(true);
     } catch (Exception e) {
       Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
     }
  }

  private void close () {
    // Playback stops before the next screen starts.
    fvVideo.stop();
    Intent i = new Intent(getApplicationContext(), HelpActivity.class);
    i.putExtra("class", parentClassName);
    i.putExtra("package", parentPackageName);
    startActivity(i);
    finish();
  }

  @Override
  public void onBackPressed() {
    close();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // After a configuration change, the Done button is looked up again and its listener
    // reattached. This keeps the button that is handled the same one now in the view hierarchy.
    btnDone = (TextView)findViewById(R.id.btnVideoDone);
    btnDone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        close();
      }
    });
  }
}
