/*
 * Lists the signed-in user's cameras that are not shared with them and lets the user pick some to
 * share, passing the chosen UIDs to the invite screen. The list is read once from the local
 * database in onCreate. Row selections arrive through AddSelected and RemoveSelected, which keep
 * selectedList. The help button lays a video overlay over the screen. A ProgressTask cycles the
 * loading bar until playback is prepared or the overlay is closed, and both of those end it by
 * clearing the shared videoNotReady flag.
 */
package com.selvolin.guardzilla2.settings;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.DeviceListItem;
import com.selvolin.guardzilla2.utilities.DeviceShareAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings( "deprecation" )
public class DeviceListShareActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnTouchListener, View.OnClickListener {

    private View btnNext;
    private View btnBackDeviceList;
    private View btnInviteUser;
    private View btnHelp;

    private VideoView videoView;
    private MediaController mediaController;
    private View videoLayout;
    private ProgressBar videoLoading;

    private DeviceShareAdapter deviceAdapter;
    private DeviceDataSource datasource;

    private ListView lvDeviceList;
    private List<DeviceListItem> devices = null;

    // used for pressed effect
    private Rect touchArea;

    ProgressDialog loading;

    /**
     * Lets the anonymous listeners and ProgressTask reach the activity without writing
     * DeviceListShareActivity.this.
     */
    private DeviceListShareActivity activity = this;

    // keeps track of the UIDs of the selected items
    private List<String> selectedList = new ArrayList<String>();

    /**
     * Set after the first onPrepared and never cleared, so the letterbox margins are applied at
     * most once in this activity's life, even if the help video is opened again.
     */
    private boolean videoLayoutComplete = false;

    /**
     * The ProgressTask loop keeps running while this is true. onPrepared and closing the help
     * overlay clear it, and each help tap sets it again.
     */
    boolean videoNotReady = true;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        setupTemplateLayout( R.layout.v2_device_list_share, "Camera Sharing", false, "help" );

        // The shared template layout has a Next button that this screen does not use, so it is
        // hidden but still takes up its space.
        btnNext = findViewById( R.id.btnNext );
        btnNext.setVisibility( View.INVISIBLE );

        // The back-button field is looked up by R.id.btnBack, so onBackPressed, which passes this
        // view to onClick, matches the btnBack case.
        btnBackDeviceList = findViewById( R.id.btnBack );
        btnInviteUser = findViewById( R.id.btnInviteUser );
        btnInviteUser.setOnClickListener( this );

        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {

            public void onClick( View v ) {

                final FrameLayout rootLayout = (FrameLayout) DeviceListShareActivity.this.findViewById(android.R.id.content);
                // Inflating into the content FrameLayout stacks the tips layout on top of the
                // screen, so the findViewById calls below resolve to views inside this overlay.
                View.inflate( activity, R.layout.v2_video_tile, rootLayout );

                View btnClose = findViewById(R.id.btnTipsClose);
                btnClose.setOnClickListener( new View.OnClickListener() {

                    public void onClick( View v ) {

                        // Playback is stopped and every overlay reference is nulled, so the next
                        // help tap builds fresh views. Clearing videoNotReady ends the
                        // ProgressTask loop if the video was never prepared.
                        if( videoView != null ) {
                            videoView.stopPlayback();
                        }

                        mediaController = null;
                        videoView = null;
                        videoLayout = null;
                        videoLoading = null;
                        videoNotReady = false;

                        rootLayout.removeView( findViewById( R.id.vwTipsDialog ) );
                    }
                });

                videoLayout = findViewById( R.id.videoLayout);
                videoView = (VideoView)findViewById(R.id.videoView);
                videoLoading = (ProgressBar)findViewById( R.id.videoLoading);

                Uri video = Uri.parse("https://media.example/share_camera_180p.mp4");

                videoView.setVideoURI(video);
                videoView.setBackgroundColor(Color.WHITE);

                // start a progress circle
                ProgressTask progressTask = new ProgressTask();
                // Must be true before execute, because doInBackground checks it on entry. A false
                // value left by an earlier close would end the loop at once.
                videoNotReady = true;
                progressTask.execute();

                mediaController = new MediaController( activity );
                mediaController.setAnchorView( videoLayout );
                videoView.setMediaController( mediaController );
                videoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        int videoWidth = mp.getVideoWidth();
                        int videoHeight = mp.getVideoHeight();

                        int height = videoView.getHeight();
                        int width = videoView.getWidth();

                        // The view-to-video scale on each axis. The longer side of the video picks
                        // the axis it is fitted to.
                        float heightratio = (float)height/(float)videoHeight;
                        float widthratio = (float)width/(float)videoWidth;

                        int horizontalMargin = 0;
                        int verticalMargin = 0;

                        // Landscape example: a 1000x800 view and a 320x180 video give widthratio
                        // 3.125 and newHeight 562.5. verticalMargin is then (800-562)/2 = 119,
                        // which centres the picture vertically.
                        if( videoWidth > videoHeight ) {

                            float newHeight = videoHeight * widthratio;
                            // The fitted height is capped at the view height so the margin never
                            // goes negative. A 1080x600 view with a 320x180 video gives 607.5,
                            // capped to 600, and a margin of 0.
                            if( newHeight > height ) {
                                newHeight = height;
                            }

                            verticalMargin = (height - (int)newHeight) / 2;
                        }
                        else {

                            float newWidth = videoWidth * heightratio;
                            if( newWidth > width ) {
                                newWidth = width;
                            }

                            horizontalMargin = (width - (int)newWidth) / 2;
                        }

                        if( !videoLayoutComplete) {

                            RelativeLayout.LayoutParams videoParms = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                            videoParms.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                            videoView.requestLayout();
                            videoLayoutComplete = true;
                        }

                        // Ends the ProgressTask loop. The bar is hidden here and again in
                        // onPostExecute.
                        videoNotReady = false;
                        videoView.setBackgroundColor( 0 );
                        videoLoading.setVisibility( View.GONE );
                        videoView.start();
                    }
                });
            }
        });

        lvDeviceList = (ListView) findViewById( R.id.lvDeviceList );
        btnBackDeviceList.setOnClickListener( this );

        // read the user's known devices from the database, keeping only those not shared with us
        datasource = new DeviceDataSource( this );
        datasource.open();

        // A UserID missing from signupPrefs falls back to 0. The database is opened just for this
        // read and closed once the items are built.
        List<Device> deviceList = datasource.getAllDevicesForUserID( application.signupPrefs.getInt( "UserID", 0 ) );
        devices = new ArrayList<DeviceListItem>();

        for( Device device: deviceList ) {

            DeviceListItem item = new DeviceListItem();

            item.UID = device.getUID();
            item.Name = device.getName();
            item.Shared = ( device.getShared() != 0 );
            item.Type = "local";
            item.Email = "";
            item.Guid = "";

            // Devices with a non-zero shared flag are dropped, so only the user's own cameras can
            // be offered for sharing.
            if( !item.Shared ) {
                devices.add( item );
            }
        }

        datasource.close();

        deviceAdapter = new DeviceShareAdapter( this, R.layout.device_layout_share, devices );
        lvDeviceList.setAdapter( deviceAdapter );

        lvDeviceList.setOnItemClickListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try {
            // Only when the whole app goes to the background, not merely when this screen pauses,
            // is the camera disconnected and uninitialised and the process ended. Any exception is
            // logged instead.
            if( application.isApplicationSentToBackground( this ) ) {
                application.disconnectCamera();
                application.uninitCamera();
                System.exit( 0 );
            }
        }
        catch( Exception e ) {
            Guardzilla.appendLog( e.getMessage(), getClass().getSimpleName() );
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch( View view, MotionEvent event ) {
        switch ( event.getAction() ) {

            case MotionEvent.ACTION_DOWN:
                // Stores the view's bounds in parent coordinates. ACTION_UP later checks whether
                // the finger was released inside them.
                touchArea = new Rect( view.getLeft(), view.getTop(), view.getRight(), view.getBottom() );
                ImageView image = (ImageView) view;
                // SRC_ATOP tints only the drawable's drawn pixels, which gives the pressed look.
                image.getDrawable().setColorFilter( 0x77000000, PorterDuff.Mode.SRC_ATOP );
                image.invalidate();
                break;

            case MotionEvent.ACTION_UP:
                // The touch point is converted to parent coordinates to match touchArea. A release
                // outside the bounds gives no click.
                if(touchArea.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    onClick(view);
                }

            // ACTION_UP has no break and falls through here, so the tint is cleared after both a
            // release and a cancel.
            case MotionEvent.ACTION_CANCEL:
                image = (ImageView) view;
                image.getDrawable().clearColorFilter();
                view.invalidate();
                break;
        }

        return true;
    }

    @Override
    public void onClick( View view ) {

        Intent intent = null;

        switch ( view.getId() ) {
            case R.id.btnBack:
            case R.id.btnBackDeviceList:
                intent = new Intent( getApplicationContext(), DeviceListActivity.class );
                break;
            case R.id.btnInviteUser:
                // Nothing happens unless at least one device is selected. The cast works because
                // selectedList is always created as an ArrayList.
                if(selectedList.size() != 0) {
                    intent = new Intent( getApplicationContext(), InviteUserActivity.class );
                    intent.putStringArrayListExtra( "selected", (ArrayList<String>) selectedList );
                }
                break;
        }

        // Each navigation finishes this screen, so the new activity replaces it rather than
        // stacking on top.
        if( intent != null ) {
            startActivity( intent );
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        onClick( btnBackDeviceList );
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
        lvDeviceList.showContextMenuForChild(view);
        Guardzilla.appendLog( "Clicked on a device!" );
    }

    /**
     * Keeps selectedList free of duplicates, so a UID is sent to the invite screen at most once.
     */
    public void AddSelected( String uid ) {
        if( !selectedList.contains(uid) )
            selectedList.add(uid);
    }

    public void RemoveSelected( String uid ) {
        if( selectedList.contains( uid ) )
            selectedList.remove( uid );
    }

    private class ProgressTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            Log.d("Guardzilla", "Showing the progress indicator.");
            videoLoading.setVisibility( View.VISIBLE );
        }

        @Override
        protected Void doInBackground(Void... params) {

            Log.d( "Guardzilla", "Starting the progress indicator task." );

            // Polls every 50 ms and posts one step per pass to the UI thread, so the bar moves 0
            // to 100 and wraps about every 5 seconds.
            while( videoNotReady ) {

                activity.runOnUiThread(new Runnable() {

                    public void run() {
                        // After the overlay is closed, videoLoading is null. Any step still queued
                        // then throws, and this catch logs it.
                        try {
                            int progress = videoLoading.getProgress();

                            if (progress == 100) {
                                videoLoading.setProgress(0);
                            } else {
                                videoLoading.setProgress(progress + 1);
                            }
                        }
                        catch( Exception e ) {
                            Log.d( "Guardzilla", e.getMessage() );
                        }
                    }
                });
                try {
                    Thread.sleep( 50 );
                }
                catch( InterruptedException e ) {
                    Guardzilla.appendLog( Arrays.toString( e.getStackTrace() ), activity.getClass().getSimpleName() );
                }
            }

            Log.d( "Guardzilla", "Completed the progress indicator task." );

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d("Guardzilla", "Hiding the progress indicator.");
            // The overlay may have been closed while the task ran, which nulls videoLoading.
            if( videoLoading != null ) {
                videoLoading.setVisibility( View.GONE );
            }
        }
    }
}
