/*
 * Shows an alarm notification for one camera, streams that camera's live video, and lets the user
 * either cancel the alarm or send it on to monitoring. onCreate reads the alarm id, uid and
 * remaining seconds from the intent, looks up the device, and hands it to switchCamera, which
 * rebuilds the shared camera connection on a background thread. The camera callbacks then drive
 * the buffering overlay and report logs through the shared flags hideBufferMessage, isSwitching
 * and m_GotVideo, which are written from background threads and read again on the UI thread.
 * Cancel acknowledges the alarm through RestHandler and Send only drops it from the stored
 * "maas_alarms" set; both leave through redirect, which detaches the camera before finishing.
 * onPause tears the streams down when the app goes to the background, and onResume reconnects
 * through switchCamera when that happened.
 */
package com.selvolin.guardzilla2.maas;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.EventItem;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.Packet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity displays the alarm notification and allows the user to cancel the alarm or send it into monitoring.
 *
 */
@SuppressLint("ClickableViewAccessibility")
public class MaaSMonitorActivity extends BaseActivity
        implements OnClickListener, OnTouchListener, IRegisterIOTCListener, CameraListener {

    /**
     * Status codes declared alongside the camera callbacks; none of the methods here read them.
     */
    private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;
    private static final int STS_SNAPSHOT_SCANED = 98;

    /* initialize activity static variables */
    private static Guardzilla application;
    /**
     * Static reference to the live instance, used by the background threads and camera callbacks
     * to reach runOnUiThread and the instance flags; onCreate sets it before any thread is
     * started.
     */
    private static MaaSMonitorActivity activity;
    /**
     * Static, so the uid of the monitored camera is shared by every instance of this activity; set
     * in onCreate, onResume and switchCamera.
     */
    private static String mDevUID;
    /**
     * The device that switchCamera last connected to, and the one passed to connectCamera.
     */
    private static Device mDevice = null;
    /**
     * Bounds of the pressed view in parent coordinates, captured on ACTION_DOWN and checked on
     * ACTION_UP in onTouch.
     */
    private Rect touchArea; 		/*< onTouch event requireds            */
    /**
     * Possible layouts for the video frame; mFrameMode starts as PORTRAIT.
     */
    enum FrameMode {
        PORTRAIT,           	// standard : main window vertical
        LANDSCAPE_ROW_MAJOR,    // landscape left to right
        LANDSCAPE_COL_MAJOR     // landscape based on bottom left first
        
    }
    ;
    /* UI components */
    private ImageView imgPreview;       //< Place holder for the snapshot taken before connection to the device
    private TextView lblNotification;   //< The notification text
    private View btnCancel;             //< The cancel button
    private View btnSend;               //< The send to monitoring button
    private RelativeLayout rlBuffering; //< The layout that displays the buffering message
    private View vwPreview;             //< The camera view layout used to show the snapshot and buffering message
    private int mMiniVideoWidth;
    private int mMiniVideoHeight;
    private Context mContext;
    Bitmap emptyImage = null;
    private List<Device> deviceList;
    private DeviceDataSource datasource;
    private List<String> devices;
    private ArrayList<EventItem> events = null;
    /**
     * Set to true whenever the buffering overlay is shown, so the next frame or channel callback
     * that sees the overlay visible hides it and clears this flag.
     */
    private boolean hideBufferMessage = false;  //< Whether to hide or show the buffer message after the camera status changes.
    /**
     * When true, onPause only resets it and skips the delayed background teardown.
     */
    private boolean orientationChange = false;
    private boolean snapshotProcess = false;
    /**
     * Full path of the snapshot being written; snapshot sets it before calling setSnapshot because
     * OnSnapshotComplete reads it to scan the file and log the event.
     */
    private String mFilePath = "";
    private long mCurrentMillis = -1;
    /**
     * Set by switchCamera and cleared by the first channel-info code 2; while it is set, the
     * session-failure dialogs in receiveSessionInfo are not shown.
     */
    private boolean isSwitching = false;
    /**
     * Set when the shared-camera disconnect dialog is shown, so repeated code 3 callbacks do not
     * stack more dialogs.
     */
    private boolean isShowingMessage = false;
    private boolean isLastImage = false;
    /**
     * SSID matched against the entries of a Wi-Fi list response in receiveIOCtrlData; with a null
     * value String.equals matches no entry.
     */
    private String mSSID;

    /**
     * Spinner shown while the cancel request is in flight; dismissed either by the request's
     * result handler or by mProgress after its wait.
     */
    private ProgressDialog progress;

    /**
     * Keeps the mProgress loop running; redirect and the cancel handler set it to false before
     * interrupting the thread so the loop stops.
     */
    private boolean mProgressRunning = false;
    private Thread mProgressThread;
    private int mVideoWidth;
    private int mVideoHeight;

    /* Alarm variables */
    private String m_alarmId;  //< The ID of the alarm.
    private String m_uid;  //< The UID that generated the alarm.
    /**
     * Combined with a 300-second alarm window in onCreate to work out when the alarm was raised.
     */
    private int m_remaining; //< The number of seconds left for the alarm to time out.

    private FrameMode mFrameMode = FrameMode.PORTRAIT;
    /**
     * True once a frame has arrived after the last switch; switchCamera reports "Video Fail" when
     * it is still false at the next switch.
     */
    private boolean m_GotVideo = false;

    protected String className;
    protected String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must be requested before any content view is set up, so it comes before
        // setupTemplateLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupTemplateLayout(R.layout.v2_maas_monitor, "Action Required!", false, "none");

        // Cached in a static so the anonymous listeners and callbacks can reach it; onResume
        // refreshes it.
        application = (Guardzilla) getApplication();

        // Must be set before switchCamera and the button listeners run, since they all go through
        // this static.
        activity = this;

        lblNotification = (TextView)findViewById(R.id.lblMaaSNotification);
        btnCancel = findViewById(R.id.btnCancel);
        btnSend = findViewById(R.id.btnSend);
        imgPreview = (ImageView)findViewById(R.id.imgPreview);
        vwPreview = findViewById(R.id.vwPreview);
        rlBuffering = (RelativeLayout)findViewById(R.id.rlBuffering);

        // Attach the monitor view used to display the video.
        try {
            // Attaching the monitor happens before switchCamera so the shared camera has a view to
            // render into; a missing or mistyped view is only logged.
            Monitor m = ((Monitor) findViewById(R.id.monitor));
            // Set the maximum to three times zoom level.
            m.setMaxZoom(3f);
            application.setMonitor(m);

        } catch (Exception e) {
            Guardzilla.appendLog(e.getMessage());
        }

        Bundle extras = getIntent().getExtras();

        // Missing extras fall back to empty strings and zero remaining seconds.
        m_alarmId = extras.getString("alarmid", "");
        m_uid = extras.getString("uid", "");
        m_remaining = extras.getInt("remaining");

        // Get the time.
        long timestamp = System.currentTimeMillis();
        Date dnow = new Date(timestamp + (m_remaining * 1000));
        // Alarm time is now minus the elapsed part of a 300-second window; with 120 seconds
        // remaining it is 180 seconds before now.
        Date dalarm = new Date(timestamp - ((300 - m_remaining) * 1000));
        // Twelve-hour clock with AM/PM marker in the device locale, used for the notification
        // text.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());

        // Get the device nickname.
        String nickname = m_uid;
        DeviceDataSource ddb = new DeviceDataSource(this);
        ddb.open();
        // The lookup is scoped to the signed-in user id, falling back to 0 when none is stored.
        Device device = ddb.getDeviceByUID(m_uid, application.signupPrefs.getInt("UserID", 0));
        ddb.close();

        // Without a matching device no video connection is attempted and only the notification
        // text is shown.
        if (device != null){
            nickname = device.getName();
            mDevUID = m_uid;

            // Start to monitor the camera.
            rlBuffering = (RelativeLayout)findViewById(R.id.rlBuffering);
            switchCamera(device);
        }

        // The format string receives the nickname first and the formatted alarm time second.
        lblNotification.setText(String.format(MaaSMonitorActivity.this.getText(R.string.maas_notification_format).toString(), nickname, sdf.format(dalarm)));

        // Send to monitoring only removes the alarm locally; no server call is made, so the alarm
        // stays active on the server.
        btnSend.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Remove the alarm.
                Set<String> slActiveAlarms = new HashSet<String>(application.signupPrefs.getStringSet("maas_alarms", new HashSet<String>()));
                slActiveAlarms.remove(m_alarmId);

                SharedPreferences.Editor prefsEditor = application.signupPrefs.edit();
                prefsEditor.putStringSet("maas_alarms", slActiveAlarms);
                // commit writes synchronously so the removal is stored before the activity is
                // replaced.
                prefsEditor.commit();

                // Return to the main screen.
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                redirect(i);
            }
        });

        // Cancel runs the server acknowledgement on a worker thread and, at the same time, shows a
        // progress spinner backed by a timeout thread.
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do this asynchronously.
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        // Acknowledge the alarm on the server.
                        JSONObject result = RestHandler.acknowledgeAlarm(application.signupPrefs.getInt("UserID", 0), m_alarmId);
                        String szTitle = "Error";
                        String szMessage = "The alarm could not be cancelled!";

                        // Check if the result was successful.
                        if (result != null) {
                            try {
                                if (result.getBoolean("Success")) {
                                    // Remove the alarm.
                                    clearAlarm();

                                    szTitle = "Alarm Cancelled";
                                    szMessage = "The alarm has been cancelled.";
                                }
                            } catch (JSONException je) {
                                Guardzilla.appendLog(Arrays.toString(je.getStackTrace()));
                            }
                        }

                        final String alert_title = szTitle;
                        final String alert_message = szMessage;

                        // The result dialog must be built on the UI thread; it closes the spinner
                        // first so only the alert remains, and its OK button leaves through
                        // redirect whether or not cancelling succeeded.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (progress != null) {
                                    progress.dismiss();
                                    progress = null;
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                        .setCancelable(false)
                                        .setTitle(alert_title)
                                        .setMessage(alert_message)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                                redirect(i);
                                            }});
                                builder.show();
                            }
                        });
                    }
                }).start();

                // Tell the user that the alarm will be cancelled.
                MaaSMonitorActivity.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (progress != null) {
                            progress.dismiss();
                            progress = null;
                        }

                        progress = new ProgressDialog(MaaSMonitorActivity.activity);
                        progress.setTitle(getText(R.string.please_wait));
                        progress.setMessage("Cancelling the alarm...");
                        progress.setCancelable(false);
                        progress.setIndeterminate(false);
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.show();

                        // Any previous timeout thread is stopped before a new one starts, so only
                        // one mProgress loop is counting at a time.
                        mProgressRunning = false;

                        if (mProgressThread != null) {
                            if (mProgressThread.isAlive()) {
                                mProgressThread.interrupt();
                                mProgressThread = null;
                            }
                        }

                        // mProgress closes the spinner after about 60 seconds if the server call
                        // has not answered by then.
                        mProgressThread = new Thread(mProgress);
                        mProgressRunning = true;
                        mProgressThread.start();
                    }
                });
            }
        });
    }

    /**
     * Removes the active alarm from the stored active alarms.
     */
    private void clearAlarm() {
        // Same copy-then-write pattern as the Send handler; called from the worker thread after a
        // successful acknowledgement.
        Set<String> slActiveAlarms = new HashSet<String>(application.signupPrefs.getStringSet("maas_alarms", new HashSet<String>()));
        slActiveAlarms.remove(m_alarmId);

        SharedPreferences.Editor prefsEditor = application.signupPrefs.edit();
        prefsEditor.putStringSet("maas_alarms", slActiveAlarms);
        prefsEditor.commit();
    }

    /**
     * Switches the device that will be monitored.
     *
     * @param device The device.
     */
    private void switchCamera(final Device device) {
        // Start a new thread to perform the view streams.
        new Thread(new Runnable(){
            public void run() {
                Guardzilla.appendLog("Monitor", "Switching selected cameras");

                // Store the last selected camera so it can be connected to upon return.
                application.getAlarmSettings().edit();
                // The last uid is stored so the app can reconnect to this camera later.
                application.getAlarmSettings().putString("LAST_UID", device.getUID());
                application.getAlarmSettings().commit();

                Guardzilla.appendLog("Disconnecting the current camera.", activity.getClass().getSimpleName());
                application.stopVideo();

                // A switch that happens before any frame arrived is counted as a failed video
                // attempt, with the previous camera's session mode and uid when there is one.
                if (!m_GotVideo){
                    int mode = -1;
                    String uid = "";
                    if (application.getCamera() != null){
                        mode = application.getCamera().getSessionMode();
                        uid = application.getCamera().getUID();
                    }
                    application.addReportLog("Video Fail", uid, mode);
                }

                // The listeners are removed before disconnecting so callbacks for the old session
                // do not reach this activity.
                application.getCamera().unregisterIOTCListener(activity);
                application.getCamera().SetCameraListener(null);

                // Update the new UID.
                mDevice = device;
                mDevUID = device.getUID();

                // Set before the disconnect so the failure callbacks it triggers do not pop up
                // connection dialogs; cleared by the first channel-info code 2.
                isSwitching = true;

                application.disconnectCamera();

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The overlay is shown together with hideBufferMessage so the first frame
                        // of the new session hides it again.
                        rlBuffering.setVisibility(View.VISIBLE);
                        hideBufferMessage = true;
                        Guardzilla.appendLog("Showing the buffering view", activity.getClass().getSimpleName());

                        // The preview shows the last saved frame for this uid from
                        // LastImage/Guardzilla/<uid>.jpg on external storage, and only when that
                        // file exists and decodes.
                        File folder1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LastImage/");
                        File folder = new File(folder1.getAbsolutePath() + "/Guardzilla");
                        String last_path = folder.getAbsoluteFile() + "/" + device.getUID() + ".jpg";
                        File file = new File(last_path);
                        Bitmap bitmap = null;
                        if(file.exists()){
                            bitmap = BitmapFactory.decodeFile(last_path);
                        }

                        if (bitmap != null) {
                            if (imgPreview != null) {
                                vwPreview.setVisibility(View.VISIBLE);
                                imgPreview.setImageBitmap(bitmap);
                            }
                        }
                    }
                });

                // The camera object is rebuilt from scratch before connecting to the new device
                // and re-registering this activity as its listener.
                application.uninitCamera();
                application.initCamera();
                Guardzilla.appendLog("Connecting to the new camera (" + device.getUID() + ")", activity.getClass().getSimpleName());
                application.connectCamera(mDevice, activity);
                application.getCamera().SetCameraListener(activity);
                // Streaming is requested on channel 0 right away; receiveSessionInfo also requests
                // it again when the session reports code 2.
                application.getCamera().startShow(0);

				/* Send a request for video footage to determine report statistics */
                int mode = -1;
                String uid = "";
                if (application.getCamera() != null){
                    mode = application.getCamera().getSessionMode();
                    uid = application.getCamera().getUID();
                }
                // Every stream request is logged as "Video Request" with the session mode, or -1
                // and an empty uid when no camera exists.
                application.addReportLog("Video Request", uid, mode);

                Guardzilla.appendLog("Beginning camera connection check.", activity.getClass().getSimpleName());
            }
        }).start();
    }

    /**
     * This is the onPause() handler.  In this function, all pending camera communications will be stopped and removed so the
     * camera can service other requests.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            // A pause caused by rotation keeps the connection; the flag is consumed here so the
            // next pause is handled normally.
            if (orientationChange) {
                orientationChange = false;
            } else {
                // Perform the following task after 1/2 second in case the event is a false disconnect.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                        }

                        // If the application is no longer visible.
                        if (application.isApplicationSentToBackground(activity)) {
                            // This flag is what makes onResume rebuild the connection through
                            // switchCamera.
                            application.wentToBackground = true;

                            // Disconnect the video and audio streams from the camera.
                            if (application.getCamera() != null) {
                                application.getCamera().stopShow(0);
                                application.getCamera().stopSpeaking(0);
                                application.getCamera().stopListening(0);
                                application.getCamera().unregisterIOTCListener(activity);
                                application.getCamera().SetCameraListener(null);
                            }
                            // Detaching the monitor keeps the shared camera from drawing into this
                            // paused activity's view.
                            application.setMonitor(null);

                            // Only disconnect completely if an arm/disarm command is not running.
                            if (application.isArmDisarmRunning()) return;

                            Log.i("Guardzilla", "Stopping the camera video/audio streams");
                            application.disconnectCamera();
                            application.uninitCamera();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            Guardzilla.appendLog(e.getMessage(), this.getClass().getSimpleName());
        }
    }

    /**
     * This is the onResume() handler.  In this function all camera requests will be resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Reacquire the application object.
        application = ((Guardzilla)getApplication());

        // If the signup prefs variable was set to null, set it.
        if (application.signupPrefs == null)
            application.signupPrefs = getSharedPreferences("SIGNUP_PREFS", Context.MODE_PRIVATE);

        // Update the current application context.
        application.setContext(this);
        Guardzilla.appendLog("Got to onResume()", this.getClass().getSimpleName());

        // If the application had gone to the background...
        if (application.wentToBackground) {
            // Reset the background flag.
            application.wentToBackground = false;

            // Reattach the monitor view.
            try {
                Monitor m = ((Monitor) findViewById(R.id.monitor));
                m.setMaxZoom(3f);
                application.setMonitor(m);

            } catch (Exception ex) {
                Guardzilla.appendLog(ex.getMessage());
            }

            // Connect to the current camera.
            DeviceDataSource ddb = new DeviceDataSource(this);
            ddb.open();
            // The device is looked up again by the alarm's uid and user id, in the same way as
            // onCreate.
            Device device = ddb.getDeviceByUID(m_uid, application.signupPrefs.getInt("UserID", 0));
            ddb.close();

            if (device != null){
                mDevUID = m_uid;

                // Start to monitor the camera.
                rlBuffering = (RelativeLayout)findViewById(R.id.rlBuffering);
                switchCamera(device);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // onTouch passes its view here, and a null view is ignored.
        if ( v == null  ) {
            return;
        }

        // Determine the source of the click and perform the correct tasks.
        Intent i = null;
        // Back buttons return to MainActivity through redirect; the snapshot button stays on this
        // screen.
        switch (v.getId()) {
            case R.id.btnBack:{
                // Display the main form.
                i = new Intent(getApplicationContext(), MainActivity.class);
                break;
            }
            case R.id.btnBackMonitor:{
                // Display the main form.
                i = new Intent(getApplicationContext(), MainActivity.class);
                break;
            }
            case R.id.btnTakeSnapshot:{
                // Take a snapshot of the video.

                snapshot();
                break;
            }
            default:
                break;
        }

        // If an intent object was created, the user made a navigational action. Redirect them to the correct form.
        if (i != null) {
            redirect(i);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed so the user has to choose Cancel or Send to leave the alarm screen.
        return;
    }

    private static boolean isSDCardValid() {

        // Snapshots are written only while external storage is mounted for reading and writing.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED );
    }

    /**
     * Builds "IMG_" plus a zero-padded date and time and ".jpg"; for month 3, day 7 at 09:05:02
     * the result ends in "0307_090502.jpg" after the year.
     */
    private static String getFileNameWithTime() {

        Calendar calendar = Calendar.getInstance();

        int mYear = calendar.get( Calendar.YEAR );
        int mMonth = calendar.get( Calendar.MONTH ) + 1;
        int mDay = calendar.get( Calendar.DAY_OF_MONTH );
        int mHour = calendar.get( Calendar.HOUR_OF_DAY );
        int mMinute = calendar.get( Calendar.MINUTE );
        int mSec = calendar.get( Calendar.SECOND );
        // Milliseconds are read here but not appended, so two snapshots in the same second get the
        // same name.
        int mMilSec = calendar.get( Calendar.MILLISECOND );

        StringBuilder sb = new StringBuilder();

        sb.append( "IMG_" );
        sb.append( mYear );

        if ( mMonth < 10 ) {

            sb.append( '0' );
        }
        sb.append( mMonth );

        if ( mDay < 10 ) {

            sb.append( '0' );
        }
        sb.append( mDay );

        sb.append( '_' );

        if ( mHour < 10 ) {

            sb.append( '0' );
        }
        sb.append( mHour );

        if ( mMinute < 10 ) {

            sb.append( '0' );
        }
        sb.append( mMinute );

        if ( mSec < 10 ) {

            sb.append( '0' );
        }
        sb.append( mSec );

        sb.append( ".jpg" );

        return sb.toString();
    }

    /**
     * Returns true only when compressing, flushing and closing all succeed; a null or empty file
     * name returns false without touching the bitmap.
     */
    @SuppressWarnings( "finally" )
    private boolean saveImage( String filename, Bitmap image ) {
        boolean returnVal;
        if ( filename != null && filename.length() > 0 ) {

            boolean error = false;
            FileOutputStream fos = null;
            try {

                // false means the file is truncated and overwritten rather than appended to.
                fos = new FileOutputStream( filename, false );
                // JPEG at quality 90 is written straight to the stream.
                image.compress( CompressFormat.JPEG, 90, fos );
                fos.flush();
                fos.close();
                returnVal = true;
            } catch ( Exception e ) {
                returnVal = false;
                error = true;
                System.out.println( "saveImage(.): " + e.getMessage() );
            } finally {
                // Closes the stream again only after a failure, since the success path has already
                // closed it.
                if ( error && fos != null ) {

                    try {
                        fos.close();
                    } catch (IOException e) {
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                    }
                }
            }
        } else {
            returnVal = false;
        }
        return returnVal;
    }

    /**
     * Builds Snapshot/Guardzilla on external storage, creating both levels when they are absent,
     * and asks the camera to write the next frame there; the result arrives later through
     * OnSnapshotComplete and the return value is always empty.
     */
    private String snapshot() {
        if (application.getCamera() != null) {
            try {
                // Create storage directories, if they don't exist
                if (isSDCardValid()) {
                    snapshotProcess = true;
                    File folder1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
                    File folder = new File(folder1.getAbsolutePath() + "/Guardzilla");
                    if (!folder1.exists()) {
                        try {
                            // mkdir creates only one level, so the parent folder is made before
                            // the child.
                            folder1.mkdir();
                        } catch (SecurityException se) {
                            Guardzilla.appendLog(Arrays.toString(se.getStackTrace()), activity.getClass().getSimpleName());
                        }
                    }

                    if (!folder.exists()) {
                        try {
                            folder.mkdir();
                        } catch (SecurityException se) {
                            Guardzilla.appendLog(Arrays.toString(se.getStackTrace()), activity.getClass().getSimpleName());
                        }
                    }
                    String filename = folder.getAbsoluteFile() + "/" + getFileNameWithTime();
                    // Stored before the request so the completion callback can find the same path.
                    mFilePath = filename;
                    application.getCamera().setSnapshot(this, this.mFilePath);
                }
            } catch (Exception ex) {
                Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
                Guardzilla.appendLog(ex.getMessage());
            }
        }
        return "";
    }

    /**
     * Called for each decoded frame; it records the frame size and, on the first frame after the
     * overlay was shown, logs "Video Success" and hides the overlay.
     */
    @Override
    public void receiveFrameData(final Camera camera, int avChannel, Bitmap bmp) {
        // Tracks the size of the latest frame so a change in resolution is picked up.
        if (bmp.getWidth() != mVideoWidth || bmp.getHeight() != mVideoHeight) {
            mVideoWidth = bmp.getWidth();
            mVideoHeight = bmp.getHeight();
        }

        // Both conditions are needed: the flag says the overlay is waiting to be hidden and
        // visibility confirms that it is still on screen.
        if (hideBufferMessage) {
            if (rlBuffering.getVisibility() == View.VISIBLE) {
                hideBufferMessage = false;
                m_GotVideo = true;

                int mode = -1;
                String uid = "";
                if (application.getCamera() != null){
                    mode = application.getCamera().getSessionMode();
                    uid = application.getCamera().getUID();
                }
                application.addReportLog("Video Success", uid, mode);

                // Hide the buffering message.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        rlBuffering.setVisibility(View.GONE);

                        if (vwPreview != null)
                            vwPreview.setVisibility(View.GONE);

                        Guardzilla.appendLog("Hiding the buffering view", activity.getClass().getSimpleName());
                    }
                });
            }
        }
    }

    @Override
    public void receiveFrameInfo(final Camera camera, final int avChannel, long bitrate, int frameRate, int onlineNm, int frameCount,
                                 int incompleteFrameCount, int receivedFrameRate) {
        // If a frame rate and bitrate of zero are returned, assume that there was a connection problem.
        if (bitrate == 0 && frameRate == 0) {
            // Flag the buffering message to be hidden once video returns.
            hideBufferMessage = true;

            // If the layout is gone, show it again.
            if (rlBuffering.getVisibility() == View.GONE)
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        m_GotVideo = false;
                        rlBuffering.setVisibility(View.VISIBLE);
                        Guardzilla.appendLog("Showing the buffering view", activity.getClass().getSimpleName());
                    }
                });
        }

        // If we reach this point, we have received a frame of video from the active camera.
        // If the current application context matches the camera context and we should hide the
        // buffering box due to a recent media change...
        else if (application.getCamera() == camera && avChannel == 0 && hideBufferMessage) {
            // If the layout is visible, hide it.
            if (rlBuffering.getVisibility() == View.VISIBLE) {
                // Disable the flag for hiding the buffering message.
                hideBufferMessage = false;
                m_GotVideo = true;

                int mode = -1;
                String uid = "";
                if (application.getCamera() != null){
                    mode = application.getCamera().getSessionMode();
                    uid = application.getCamera().getUID();
                }
                application.addReportLog("Video Success", uid, mode);

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        rlBuffering.setVisibility(View.GONE);

                        if (vwPreview != null)
                            vwPreview.setVisibility(View.GONE);

                        Guardzilla.appendLog("Hiding the buffering view", activity.getClass().getSimpleName());
                    }
                });
            }
        }
    }

    /**
     * Handles channel status for the current camera's channel 0 only; code 2 is the only status
     * acted on.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        // If the application and camera contexts match...
        if (application.getCamera() == camera && avChannel == 0) {
            // Look for specific connection messages.
            switch (resultCode) {
                case 2:
                    // The first code 2 after a switch just clears isSwitching and leaves the
                    // overlay to the frame callbacks.
                    if (activity.isSwitching){
                        activity.isSwitching = false;
                        break;
                    }

                    // If we have successfully connected to the camera and the switching camera
                    // buffering popup is visible...
                    if (application.getCamera().isSessionConnected() && avChannel == 0 && application.getCamera().isChannelConnected(0)) {
                        if (activity.hideBufferMessage)
                        {
                            if (activity.rlBuffering.getVisibility() == View.VISIBLE) {
                                // Hide the buffering message.
                                activity.hideBufferMessage = false;

                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        activity.rlBuffering.setVisibility(View.GONE);

                                        if (vwPreview != null)
                                            vwPreview.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Reacts to session status for the shared camera: code 2 starts streaming, code 3 and codes 8
     * and 10 offer to return to the main screen.
     */
    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        switch (resultCode) {
            // Should be called after connect() returns
            case 2:
                // Streaming on channel 0 is started and logged as a new video request.
                application.getCamera().startShow(0);
				/* Send a request for video footage to determine report statistics */
                int mode = -1;
                String uid = "";
                if (application.getCamera() != null){
                    mode = application.getCamera().getSessionMode();
                    uid = application.getCamera().getUID();
                }
                application.addReportLog("Video Request", uid, mode);
                break;

            // IOC camera disconnected.  This will occur when two devices are monitoring the same camera.
            case 3:
                // The disconnect dialog applies only to camera type 3; other types ignore code 3.
                if (camera.getCameraType() == 3){
                    if (isShowingMessage)
                        return;

                    // A disconnect caused by switchCamera itself raises no dialog.
                    if (!isSwitching) {
                        isShowingMessage = true;
                        // Checked before posting, so a dialog is not built for an activity that is
                        // already closing.
                        if (!activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(activity);
                                    alertDialog.setTitle(getString(R.string.ioc_disconnect))
                                            .setMessage(getString(R.string.ioc_disconnect_msg))
                                            .setCancelable(true)
                                            .setPositiveButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Goes straight to MainActivity and finishes without
                                                    // the detach steps that redirect performs.
                                                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                                    activity.startActivity(i);
                                                    activity.finish();
                                                    dialog.dismiss();

                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                    }
                }
                break;
            case 8:
            case 10:
                // Connection failures are reported only outside a switch, and the finishing check
                // happens inside the UI runnable just before the dialog is built.
                if (!activity.isSwitching){
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!activity.isFinishing()) {
                                android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(activity);
                                alertDialog.setTitle(getText(R.string.connection_failed))
                                        .setMessage(getText(R.string.connection_failed_msg))
                                        .setCancelable(true)
                                        .setPositiveButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                                activity.startActivity(i);
                                                activity.finish();
                                                dialog.dismiss();

                                            }
                                        })
                                        .show();
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Start the video once the stored SSID appears in the camera's Wi-Fi list.
        if (application.getCamera() == camera) {
            switch (avIOCtrlMsgType) {
                // Reads a little-endian entry count at offset 0 followed by 36-byte entries whose
                // first 32 bytes, starting at offset 4 of each entry, hold a NUL-terminated SSID.
                case 833: // Wi-Fi list response

                    Log.i("Guardzilla", "Got the Wifi List response");

                    // Fewer than four bytes cannot hold the count, so the response is ignored.
                    if (data == null || data.length < 4)
                        break;

                    int count = Packet.byteArrayToInt_Little(data, 0);
                    // The loop stops at whichever comes first, the count or the data length; with
                    // a count of 3 and 100 bytes, entries 0 and 1 fit (36 and 72) but entry 2
                    // would need 108, so it is skipped.
                    for (int i = 0; i < count && i * 36 + 36 <= data.length; i++) {
                        byte ssidBytes[] = new byte[32];
                        System.arraycopy(data, i * 36 + 4, ssidBytes, 0, 32);
                        // Decoded with the platform default charset, so the text depends on the
                        // device settings.
                        String ssid_name = new String(ssidBytes);

                        int ssid_idx = ssid_name.indexOf("\0");
                        // An index of 0 (empty name) or -1 (no NUL within 32 bytes) skips the
                        // entry.
                        if (ssid_idx > 0) {
                            String ssid = ssid_name.substring(0, ssid_idx);
                            if (ssid.equals(mSSID)) {
                                application.getCamera().startShow(0);
                                int mode = -1;
                                String uid = "";
                                if (application.getCamera() != null){
                                    mode = application.getCamera().getSessionMode();
                                    uid = application.getCamera().getUID();
                                }
                                application.addReportLog("Video Request", uid, mode);
                                // This break only leaves the for loop, so at most one stream
                                // request is made per response.
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Provides press feedback for image buttons and turns a release inside the pressed bounds into
     * onClick; every event is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch( event.getAction() ) {
            case MotionEvent.ACTION_DOWN: {
                // Stored in the parent's coordinates because ACTION_UP compares the view's left
                // and top plus the touch offset.
                touchArea = new Rect( v.getLeft(), v.getTop(), v.getRight(), v.getBottom() );  // Area inside the button
                ImageView view = (ImageView) v;
                // Tints the drawable while pressed; the cast assumes the view is an ImageView.
                view.getDrawable().setColorFilter( 0x77000000, android.graphics.PorterDuff.Mode.SRC_ATOP );
                view.invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
                // getX and getY are relative to the view, so they are shifted by its left and top;
                // a view at (100, 200) touched at (30, 10) checks point (130, 210).
                if ( touchArea.contains( v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()) ) {
                    onClick( v );
                }
            // ACTION_UP falls through into this case with no break, so the tint is cleared after a
            // release as well as after a cancel.
            case MotionEvent.ACTION_CANCEL: {
                ImageView view = (ImageView) v;
                view.getDrawable().clearColorFilter();
                view.invalidate();
                break;
            }
        }
        return true;
    }

    /**
     * Divides pixels by the density factor densityDpi/160; 300 pixels on a 480 dpi screen give 100
     * dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Redirects the user to the specified new intent after performing any cleanup that is required.
     * @param intent The intent to go to after redirection.
     */
    private void redirect(Intent intent) {
        // Cleared before the interrupt so the mProgress loop exits instead of carrying on counting
        // after the sleep is interrupted.
        mProgressRunning = false;
        if (mProgressThread != null) {
            if (mProgressThread.isAlive()) {
                mProgressThread.interrupt();
                mProgressThread = null;
            }
        }

        // Stop and detach any video previews that are pending.
        if (application.getCamera() != null) {
            // Stop the camera, but don't sever the connection.
            try {
                // stopVideo ends the stream while leaving the connection up for the next screen; a
                // failure is logged and the detach continues.
                application.stopVideo();
            } catch (Exception e) {
                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
            }
            // The monitor and the listeners are released so the shared camera stops calling into
            // this finishing activity.
            application.setMonitor(null);

            if (application.getCamera() != null) {
                application.getCamera().unregisterIOTCListener(activity);
                application.getCamera().SetCameraListener(null);
            }
        }
        // The target activity starts before this one finishes, so the activity stack is not left
        // empty.
        startActivity(intent);
        finish();
    }

    /**
     * Callback after the camera has written the file at mFilePath; the media scan makes it visible
     * to gallery apps, and once the scan completes an "Image Taken" event is recorded for the
     * current camera and user.
     */
    @Override
    public void OnSnapshotComplete() {
        MediaScannerConnection.scanFile(this, new String[]{mFilePath}, new String[]{"image/*"},
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                        application.addEvent("Image Taken", application.getCamera().getUID(), mFilePath, application.signupPrefs.getInt("UserID", 0));
                    }
                });
        runOnUiThread(new Runnable() {
            public void run() {
                // Cleared on the UI thread together with the toast.
                snapshotProcess = false;
                Toast msg = Toast.makeText(MaaSMonitorActivity.this, "Snapshot saved!", Toast.LENGTH_SHORT);
                msg.show();
            }
        });
    }

    @Override
    public void OnLastImageComplete() {

    }

    @Override
    public void HandleSnapshot(AVFrame frame) {
    }

    /**
     * Timeout for the cancel spinner: it sleeps in one-second steps for up to 60 steps while
     * mProgressRunning holds, then dismisses the dialog if it is still shown.
     */
    private Runnable mProgress = new Runnable() {
        public void run() {
            int count = 0;

            // Wait up to 60 seconds while the progress is running, then dismiss the dialog.
            while (count < 60 && mProgressRunning) {
                try {
                    // An interrupt ends only the current sleep; the loop stops only because
                    // redirect and the cancel handler clear mProgressRunning before interrupting.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // You can safely ignore exceptions here.
                    e.printStackTrace();
                }
                count++;
            }

            // The dialog belongs to the UI thread, so it is dismissed there and the field is
            // cleared so later code sees no spinner.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                }
            });
        }
    };

}
