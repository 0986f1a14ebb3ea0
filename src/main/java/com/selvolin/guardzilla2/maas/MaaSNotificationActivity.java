/*
 * Shows an alarm notification screen: it names the device and the alarm time, streams the alarm's
 * video, and lets the user either dismiss the alarm on the device only (Send) or cancel it on the
 * server (Cancel). onCreate reads the alarm extras, starts the mVideo thread, and wires both
 * buttons. Cancel runs the server call on a background thread, shows a spinner, and starts
 * mProgress as a 60-second timeout that closes it. Both paths remove the alarm id from the
 * "maas_alarms" preference set and end in redirect(), which stops the worker threads before moving
 * to MainActivity.
 */
package com.selvolin.guardzilla2.maas;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MaaSNotificationActivity extends BaseActivity {

    /**
     * Lets the anonymous Runnable and listener classes below reach the activity, since `this`
     * inside them is the inner object.
     */
    private final MaaSNotificationActivity activity = this;
    private Guardzilla application;
    public MediaController mediaController;
    private TextView lblNotification;
    private VideoView vwVideo;
    /**
     * Alarm id from the intent; it is sent to the server and is also the entry removed from the
     * "maas_alarms" preference set.
     */
    private String m_alarmId;
    private String m_uid;
    private View btnCancel;
    private View btnSend;
    /**
     * The video and progress threads loop only while their flags are true, so clearing a flag is
     * how they are told to stop.
     */
    private Thread mVideoThread;
    private boolean mVideoRunning = false;
    private Thread mProgressThread;
    private boolean mProgressRunning = false;

    /**
     * Seconds left in the alarm's 300-second window, taken from the "remaining" extra.
     */
    private int m_remaining;

    private ProgressDialog progress;

    /**
     * The back key is swallowed, so the screen is left only through the Send or Cancel buttons.
     */
    @Override
    public void onBackPressed() {
        // no action
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        application = (Guardzilla) getApplication();

        setupTemplateLayout(R.layout.v2_maas_notification, "Action Required!", false, "none");
        lblNotification = (TextView) findViewById(R.id.lblMaaSNotification);
        btnCancel = findViewById(R.id.btnCancel);
        btnSend = findViewById(R.id.btnSend);
        vwVideo = (VideoView) findViewById(R.id.videoView);


        // get the alarm id
        m_alarmId = getIntent().getExtras().getString("alarmid", "");
        // Missing "alarmid" or "uid" extras become empty strings; getExtras() itself must be
        // non-null or this throws.
        m_uid     = getIntent().getExtras().getString("uid", "");
        m_remaining = getIntent().getExtras().getInt("remaining");
        long current_time = System.currentTimeMillis();
        Date line_end = new Date(current_time + (m_remaining * 1000));
        // The alarm is placed 300 - remaining seconds in the past; for example, remaining = 120
        // puts the alarm 180 seconds before now.
        Date alarm_time =  new Date(current_time - ((300 - m_remaining) * 1000));
        SimpleDateFormat eventDateFormatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        DeviceDataSource deviceDataSource = new DeviceDataSource(this);
        deviceDataSource.open();
        // Looks the device up by uid for the stored UserID (0 if none); if no row matches, the raw
        // uid is shown as the name.
        Device devptr = deviceDataSource.getDeviceByUID(m_uid, application.signupPrefs.getInt("UserID", 0));
        deviceDataSource.close();
        String dev_name = m_uid;
        if (null != devptr) {
            dev_name = devptr.getName();
        }

        // The format string receives the device name first and the alarm time (e.g. "03:45 PM")
        // second.
        lblNotification.setText(String.format(getText(R.string.maas_notification_format).toString(), dev_name, eventDateFormatter.format(alarm_time)));

        // start the video streaming process
        mVideoThread = new Thread(mVideo);
        // The flag is set before start() so the polling loop's first check passes.
        mVideoRunning = true;
        mVideoThread.start();


        // handler to click off - clear the alarm and redirect
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear the alarm number in preferences
                Set<String> alarms = new HashSet<String>(application.signupPrefs.getStringSet("maas_alarms", new HashSet<String>()));
                alarms.remove(m_alarmId);
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                edit.putStringSet("maas_alarms", alarms);
                // commit() writes synchronously, so the alarm is already gone from preferences
                // when MainActivity starts.
                edit.commit();

                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                // Send only clears the alarm locally; no server call is made on this path.
                redirect(i);
            }
        });


        // attempt to cancel the alarm
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // start a background process that will perform the cancel operation
                Thread background = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String alert_title = "Error";
                        String alert_message = "The alarm could not be cancelled!";
                        // Runs off the UI thread because it is a network request; a null result
                        // keeps the error title and message.
                        JSONObject result = RestHandler.acknowledgeAlarm(application.signupPrefs.getInt("UserID", 0), m_alarmId);
                        if (null != result) {
                            try {
                                // A missing "Success" key throws JSONException, which is logged,
                                // and the error message is kept.
                                if (result.getBoolean("Success")) {
                                    clearAlarm();
                                    alert_title = "Alarm Cancelled";
                                    alert_message = "The alarm has been cancelled.";
                                }
                            } catch (JSONException e) {
                                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                            }
                        }

                        final String alert_title_final = alert_title;
                        final String alert_message_final = alert_message;
                        // Dialog work must run on the UI thread, so the result is handed back
                        // through runOnUiThread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // dismiss the progress bar
                                if (progress != null) {
                                    // Closes the spinner early if the 60-second timeout thread has
                                    // not already done so.
                                    progress.dismiss();
                                    progress = null;
                                }

                                // alert
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
                                        .setCancelable(false)
                                        .setTitle(alert_title_final)
                                        .setMessage(alert_message_final)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                // go to the main activity
                                                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                                // OK always goes to MainActivity, whether the cancel
                                                // succeeded or failed; the alert itself cannot be
                                                // cancelled.
                                                redirect(i);
                                            }
                                        });
                                alertDialog.show();
                            }
                        });
                    }
                });
                // The request thread starts first. The spinner block below still appears right
                // away, because runOnUiThread runs immediately when called from the UI thread, as
                // this click handler is.
                background.start();


                // start a progress bar
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // dismiss if not null - will create a new one for each call
                        if (progress != null) {
                            // Each Cancel tap replaces any spinner already on screen instead of
                            // stacking a second one.
                            progress.dismiss();
                            progress = null;
                        }

                        // show progress bar
                        progress = new ProgressDialog(activity);
                        progress.setTitle(getText(R.string.please_wait));
                        progress.setMessage("Cancelling the alarm...");
                        progress.setCancelable(false);
                        progress.setIndeterminate(false);
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.show();

                        // Stops any earlier timeout thread before starting a new one, so each tap
                        // gets its own 60-second window.
                        mProgressRunning = false;
                        if (mProgressThread != null && mProgressThread.isAlive()) {
                            mProgressThread.interrupt();
                            mProgressThread = null;
                        }
                        mProgressThread = new Thread(mProgress);
                        mProgressRunning = true;
                        mProgressThread.start();

                    }
                });


            }
        });


    }


    /**
     * Polls the server for a signed video URL every 10 seconds until a non-empty "url" arrives or
     * mVideoRunning is cleared, then starts playback on the UI thread.
     */
    private Runnable mVideo = new Runnable() {
        @Override
        public void run() {

            boolean trying = true;
            while ( trying && mVideoRunning) {

                // get signed video url
                JSONObject result = RestHandler.getSignedVideoURL(application.signupPrefs.getInt("UserID", 0), m_alarmId);
                if (null != result) {
                    // A response without "url", or a null response, counts as a miss and leads to
                    // another attempt after the sleep.
                    if (result.has("url")) {
                        try {
                            String  url = result.getString("url");
                            if (url != null && url.length() > 0) {

                                // Ends the loop once a usable URL is found; playback then
                                // continues on the UI thread.
                                trying = false;

                                // stream it!
                                activity.runOnUiThread(new Runnable () {
                                    @Override
                                    public void run() {

                                        RelativeLayout videoLayout = (RelativeLayout)activity.findViewById(R.id.videoLayout);
                                        mediaController = new MediaController(activity);
                                        mediaController.setAnchorView(videoLayout);
                                        vwVideo.setMediaController(mediaController);
                                        vwVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                // Fits the video to the view's height and centers it
                                                // with equal side margins. Example: a 1080x600 view
                                                // and a 640x480 video give a ratio of 1.25, a scaled
                                                // width of 800 and padding of 140 on each side. A
                                                // video that scales wider than the view gives
                                                // negative margins.
                                                int videoWidth = mp.getVideoWidth();
                                                int videoHeight = mp.getVideoHeight();
                                                int viewHeight = vwVideo.getHeight();
                                                int viewWidth = vwVideo.getWidth();
                                                float h_ratio = (float)viewHeight/(float)videoHeight;
                                                float scaleWidth = videoWidth * h_ratio;
                                                int padding = (viewWidth - (int)scaleWidth) / 2;

                                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)vwVideo.getLayoutParams();
                                                layoutParams.setMargins(padding, 0, padding, 0);
                                                vwVideo.requestLayout();
                                            }
                                        });
                                        // Playback starts as soon as the URI is set; onPrepared
                                        // runs later, once the stream's dimensions are known.
                                        vwVideo.setVideoURI(Uri.parse(url));
                                        vwVideo.start();
                                    }
                                });

                            }
                        } catch (JSONException e) {
                            // A bad "url" value is logged and retried on the next pass.
                            trying = true;
                            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                        }
                    }
                }

                if (trying) {
                    try {
                        // An interrupt from redirect() ends this sleep early; because redirect()
                        // clears mVideoRunning before interrupting, the loop then exits.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Timeout for the cancel spinner: it waits up to 60 one-second ticks, or stops early when
     * mProgressRunning is cleared, then dismisses the dialog.
     */
    private Runnable mProgress = new Runnable() {
        @Override
        public void run() {
            int count = 0;
            // An interrupt only cuts the current tick short; the loop ends by its count or by the
            // flag.
            while (count < 60 && mProgressRunning) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count++;
            }

            // close the progress bar
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // dismiss the progress bar
                    if (progress != null) {
                        // Runs even when the thread was stopped early, so a spinner still showing
                        // at that moment is closed.
                        progress.dismiss();
                        progress = null;
                    }

                }
            });
        }
    };

    /**
     * Clears both flags before interrupting so each worker loop sees false when it wakes, then
     * moves to the given screen and finishes this one.
     */
    private void redirect(Intent i) {
        // clear any background processes
        mProgressRunning = false;
        mVideoRunning = false;
        if (mProgressThread != null && mProgressThread.isAlive()) {
            mProgressThread.interrupt();
            mProgressThread = null;
        }
        if (mVideoThread != null && mVideoThread.isAlive()) {
            mVideoThread.interrupt();
            mVideoThread = null;
        }
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Same preference update as the Send handler. Here it is called from the cancel thread, so the
     * synchronous commit() runs off the UI thread.
     */
    private void clearAlarm(){
        // clear the alarm number in preferences
        Set<String> alarms = new HashSet<String>(application.signupPrefs.getStringSet("maas_alarms", new HashSet<String>()));
        alarms.remove(m_alarmId);
        SharedPreferences.Editor edit = application.signupPrefs.edit();
        edit.putStringSet("maas_alarms", alarms);
        edit.commit();
    }
}
