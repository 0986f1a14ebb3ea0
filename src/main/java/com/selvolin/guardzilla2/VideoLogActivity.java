/*
 * Plays back a recorded event's video and shows the event's message, date and time, loading the
 * event from the local event database by the eventId extra. onCreate builds the templated layout,
 * then rebuilds the view for the current rotation. The portrait setup streams an MP4 named from
 * the event's file into a VideoView, and onConfigurationChanged repeats the portrait or landscape
 * setup. onPause checks on a worker thread whether the app went to the background and, unless an
 * arm/disarm is running, drops the camera. onResume then sends the user to the main screen. The
 * buttons and the back key all leave by starting another screen and finishing this one.
 */
package com.selvolin.guardzilla2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.database.DeviceEvent;
import com.selvolin.guardzilla2.database.EventDataSource;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoLogActivity extends Activity implements View.OnClickListener {

    private View btnBack;
    private View btnHelp;
    private View btnLiveFeed;
    private View btnNext;
    private TextView txtMessage;
    private TextView txtDate;
    private TextView txtTime;
    private VideoView videoView;

    /**
     * Loaded once in onCreate; null makes the activity finish at once.
     */
    private DeviceEvent event;

    private Guardzilla application;

    /**
     * Lets the anonymous classes below refer to the activity rather than to themselves.
     */
    private final VideoLogActivity activity = this;

    /**
     * UID of the event's device, compared with the connected camera's UID when live feed is
     * pressed; stays empty when no event is found.
     */
    private String device_uid = StringControls.EMPTY_STRING;

    @Override
    protected void onResume() {
        super.onResume();
        // signupPrefs is restored from the SIGNUP_PREFS file when the shared field is null,
        // because later code reads it without checks.
        application = (Guardzilla) getApplication();
        if (application.signupPrefs == null) {
            application.signupPrefs = getSharedPreferences("SIGNUP_PREFS", MODE_PRIVATE);
        }
        application.setContext(this);
        Guardzilla.appendLog("Got to onResume()", getClass().getSimpleName());

        // The flag is set by the worker thread in onPause. Here it is consumed once and reset, and
        // the user goes to the main screen instead of back to playback.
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

        // Remove title bar
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Locks the activity to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        application = (Guardzilla) getApplication();


        // Inflated here so btnHelp exists for the listener below. The portrait setup inflates the
        // template again with the title "Activity Information", which replaces this one.
        setupTemplateLayout(R.layout.v2_activity_video_log, "Video Playback", true, "help");

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);

        btnHelp = findViewById(R.id.btnHelp);
        // The portrait setup later replaces this listener with the activity's onClick, which also
        // opens Help, but without finishing.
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

        // The data source is opened for a single lookup and closed right after it.
        EventDataSource datasource = new EventDataSource(this);
        datasource.open();

        // A missing "eventId" extra, as when Help reopens this screen, reads as 0.
        event = datasource.getEventById(getIntent().getLongExtra("eventId", 0));

        datasource.close();

        // With no event there is nothing to play, so the user goes back to the activity log.
        if (event == null) {
            Toast.makeText(getApplicationContext(),
                    "The Event information could not be located!", Toast.LENGTH_SHORT).show();
            Intent i = new Intent(getApplicationContext(),
                    ActivityLogActivity.class);
            startActivity(i);
            finish();
        } else {
            device_uid = event.getUID();

            // Check orientation
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Rotations 0 and 180 count as portrait; 90 and 270 take the landscape layout.
            int rotation = display.getOrientation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                setupViewInPortraitLayout();
            } else {
                setupViewInLandscapeLayout();
            }
        }
    }

    /**
     * Inflates the shared template, puts the given layout into templateBody, and adds a footer
     * picked by footerType: "quick", "monitor", or the tips footer for anything else, including
     * "help". When branded is false, the title bar image and first divider are hidden. Each call
     * replaces the content view, so views looked up earlier are no longer shown.
     */
    private void setupTemplateLayout(int layoutId, String title, boolean branded, String footerType) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout template = (LinearLayout) inflater.inflate(R.layout.v2_template, null);
        LinearLayout template_body = (LinearLayout) template.findViewById(R.id.templateBody);
        RelativeLayout main = (RelativeLayout) inflater.inflate(layoutId, null);
        template_body.addView(main);

        setContentView(template);

        TextView titleView = (TextView) findViewById(R.id.lblTitle);
        titleView.setText(title);

        RelativeLayout footer;
        RelativeLayout template_tips = (RelativeLayout) template.findViewById(R.id.templateTips);

        switch (footerType) {
            case "quick":
                footer = (RelativeLayout) inflater.inflate(R.layout.v2_template_footer_quick, null);
                break;
            case "monitor":
                footer = (RelativeLayout) inflater.inflate(R.layout.v2_template_footer_monitor, null);
                break;
            default:
                footer = (RelativeLayout) inflater.inflate(R.layout.v2_template_footer_tips, null);
        }
        template_tips.addView(footer);

        if (!branded) {
            ImageView titlebar = (ImageView) findViewById(R.id.imgTitleBar);
            View titleshadow = findViewById(R.id.divider);
            titlebar.setVisibility(View.GONE);
            titleshadow.setVisibility(View.GONE);
        }

        View titleshadow2 = findViewById(R.id.divider_2);
        // Raised so the second divider draws above its siblings.
        titleshadow2.bringToFront();
    }

    /**
     * The background check runs on a worker thread 500 ms after pausing, so onPause returns at
     * once.
     */
    public void onPause() {
        super.onPause();
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                    }
                    if (application.isApplicationSentToBackground(activity)) {
                        application.wentToBackground = true;
                        // The camera is kept connected while an arm/disarm is still running.
                        if (!application.isArmDisarmRunning()) {
                            application.disconnectCamera();
                            application.uninitCamera();
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Configuration cfg = getResources().getConfiguration();


        // Only landscape and portrait rebuild the view; any other orientation value leaves the
        // current one.
        if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupViewInLandscapeLayout();
        } else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setupViewInPortraitLayout();
        }

    }

    private void setupViewInPortraitLayout() {
        // Keeps the screen on and switches to full screen during playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // Rebuilds the whole template, so every view below must be looked up again.
        setupTemplateLayout(R.layout.v2_activity_video_log, "Activity Information", true, "help");

        btnNext = findViewById(R.id.btnNext);
        btnNext.setVisibility(View.INVISIBLE);
        btnBack = findViewById(R.id.btnBack);
        videoView = (VideoView) findViewById(R.id.videoView);

        txtDate = (TextView) findViewById(R.id.txtEventInfoDate);
        txtTime = (TextView) findViewById(R.id.txtEventInfoTime);
        txtMessage = (TextView) findViewById(R.id.txtEventInfoMessage);
        btnLiveFeed = findViewById(R.id.btnLiveFeed);

        videoView = (VideoView) findViewById(R.id.videoView);

        // Create media controller
        MediaController mediaController = new MediaController(this);
        // The URL uses event.getFile(2) as the file name. Each portrait rebuild creates a new
        // VideoView, so playback starts again from the beginning.
        mediaController.setAnchorView(videoView);
        // Assign video
        Uri videoURI = Uri.parse(String.format(Locale.getDefault(), "https://apps.camvendor.example/api/activitylog/%s.mp4", event.getFile(2)));
        // Call the media controller
        videoView.setMediaController(mediaController);
        // Call the video uri to the video view
        videoView.setVideoURI(videoURI);
        // Start streaming video
        videoView.start();

        // All three buttons are routed through onClick.
        btnBack.setOnClickListener(this);
        btnLiveFeed.setOnClickListener(this);
        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(this);

        // A failure filling the labels is only logged, and playback continues.
        try {
            txtMessage.setText(event.getEvent());
            txtDate.setText(event.getDate());
            txtTime.setText(event.getTime());
        } catch (Exception ex) {
            Guardzilla.appendLog(ex.getMessage(), getClass().getSimpleName());
        }
    }

    /**
     * Sets a separate landscape layout without the template, video or button wiring that the
     * portrait path does.
     */
    private void setupViewInLandscapeLayout() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        setContentView(R.layout.activity_activity_information_landscape);
    }

    /**
     * Scans the application's event list in order and returns the first object whose id equals
     * eventId. It returns null when there is no match or when any exception is thrown; the
     * exception is logged.
     */
    public JSONObject getEventData(int eventId) {

        JSONObject data = null;
        try {
            JSONArray events = application.getEventList();

            for (int x = 0; x < events.length(); x++) {
                JSONObject jsonObject = events.getJSONObject(x);
                if (jsonObject.getInt("id") == eventId) {

                    return jsonObject;
                }
            }
        } catch (Exception e) {

            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
        }

        return data;
    }

    @Override
    public void onClick(View v) {
        // Stays null for any other view id, so such clicks do nothing.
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
                // Reconnects only when no camera is held or the held one has a different UID. It
                // disconnects, loads the device by UID and the stored UserID (0 if absent),
                // records LAST_UID, registers the device with RestHandler, and then connects.
                if (application.getCamera() == null || !application.getCamera().getUID().equals(device_uid)) {
                    application.disconnectCamera();
                    DeviceDataSource datasource = new DeviceDataSource(this);
                    datasource.open();
                    // Get selected device
                    Device device = datasource.getDeviceByUID(device_uid, application.signupPrefs.getInt("UserID", 0));

                    datasource.close();
                    // A failure storing LAST_UID is logged, and the registration and connect steps
                    // still run.
                    try {
                        application.getAlarmSettings().edit();
                        application.getAlarmSettings().putString("LAST_UID", device.getUID());
                        application.getAlarmSettings().commit();
                    } catch (Exception e) {
                        Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                    }

                    RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), device, application.getTimezoneOffset());

                    application.connectCamera(device);
                }
                i = new Intent(this, SKLMonitorActivity.class);
                break;
        }
        if (i != null) {
            startActivity(i);
            finish();
        }
    }

    /**
     * The back key goes to the activity log instead of the default back-stack entry.
     */
    public void onBackPressed() {
        Intent i = new Intent(this, ActivityLogActivity.class);
        startActivity(i);
        finish();
    }

}
