/*
 * Shows one stored event, either a recorded video streamed from the server or the first saved
 * snapshot, through an OpenGL render view driven by a native renderer. onCreate loads the event
 * and its device from the local databases, then setupViewInPortraitLayout builds the layout, the
 * MediaPlayer and the renderer. When the renderer reports its texture is ready,
 * surfaceCreateFinish connects that texture to the player and the native renderer, then starts
 * async video preparation or paints the snapshot. The activity also serves as the
 * MediaController's player, and its buttons stop playback before leaving for the log, help or live
 * monitor screens.
 */
package com.selvolin.guardzilla2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.database.DeviceEvent;
import com.selvolin.guardzilla2.database.EventDataSource;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.raltania.vrcore.RenderView;
import com.raltania.vrcore.SurfaceRender;
import com.raltania.vrcore.jni.SurfaceRenderImpl;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityInformationSKL360Activity extends Activity implements OnClickListener, SurfaceHolder.Callback, MediaController.MediaPlayerControl{
	private Guardzilla application;	
	private TextView txtDate;
	private TextView txtTime;
	private TextView txtMessage;
	private View btnNext;
	private View btnBack;
	private View btnSave;
	private View btnHelp;	
	private View btnLiveFeed;
	
	/**
	 * Set in onCreate from the "eventId" extra; the layout, save and video code read it only after
	 * a successful lookup.
	 */
	private DeviceEvent event;
	
	private String TAG = "SKL360Activity";
	private int mWidth;
	private int mHeight;
	
	/**
	 * Wraps the renderer's SurfaceTexture and is created in surfaceCreateFinish; the player
	 * renders into it and the snapshot is drawn on it.
	 */
	public Surface mSurface;
	private MediaPlayer mMediaPlayer = null;
	private MediaController mMediaController = null;
	protected RenderView mRenderView;
	protected SurfaceRender mSurfaceRenderer;
	protected SurfaceRenderImpl mSurfaceRenderImpl;
	/**
	 * Static, so every instance shares it; it is recomputed from display metrics each time the
	 * view is built.
	 */
	private static float ppi;
	private int mOrientation = 1;
	private int mShapeType = 0;
	private int mFishEyePosition = 0;

	
    
    /**
     * Index into imageList of the snapshot to show; nothing here changes it, so the first stored
     * snapshot is used.
     */
    private int intImageIndex = 0;
    /**
     * Lets anonymous inner classes reach this activity as a Context or as the MediaPlayerControl.
     */
    private final ActivityInformationSKL360Activity activity = this;
    
    private String device_uid = "";
    /**
     * Static; set in onCreate and read in surfaceCreateFinish for the camera's orientation and
     * angle.
     */
    private static Device mDevice = null;
    
    /**
     * Holds only non-empty file paths taken from the event's file slots 1 to 3.
     */
    private ArrayList<String> imageList = new ArrayList<String>();
    private Bitmap mSnapshot = null;
    /**
     * Chooses between streaming a video and drawing a snapshot once the render surface exists.
     */
    private boolean mVideoEvent = false;
    private boolean mSurfaceCreated = false;
	
    
    
    /**
     * Inflates the shared template, inserts the given activity layout into its body, makes that
     * the content view, sets the title and adds a footer chosen by footerTipsType.
     */
    private void setupTemplateLayout(int activityLayoutID, String screenTitle, boolean brandedTemplate, String footerTipsType) {
    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // add main template layout
        LinearLayout template = (LinearLayout) inflater.inflate(R.layout.v2_template_unbranded, null);
        LinearLayout template_body = (LinearLayout) template.findViewById(R.id.templateBody);
            
        
	    // add activity (center) layout
        RelativeLayout main = (RelativeLayout) inflater.inflate(activityLayoutID, null);
    	template_body.addView(main);
    	
    	// Must happen before the findViewById calls below, which search the activity's content
    	// view.
    	setContentView(template);
    	
    	TextView titleView = (TextView) findViewById(R.id.lblTitle);
        titleView.setText(screenTitle);
        
        // add footer
        RelativeLayout template_tips = (RelativeLayout) template.findViewById(R.id.templateTips);
        
        RelativeLayout footer;
        // "quick" and "monitor" select their own footers; any other value, including "help", gets
        // the tips footer.
        switch(footerTipsType){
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
    }
    
    
    
	@Override
	protected void onResume() {
		super.onResume();
		application = (Guardzilla) getApplication();
        RestHandler.setApplication(application);
        if(application.signupPrefs == null){
        	application.signupPrefs = getSharedPreferences("SIGNUP_PREFS", Activity.MODE_PRIVATE);
        }
        application.setContext(this);
        Guardzilla.appendLog("Got to onResume()", this.getClass().getSimpleName());
        if(application.wentToBackground){
        	application.wentToBackground = false;
        	Intent i = new Intent(getApplicationContext(), MainActivity.class);
        	startActivity(i);
        	finish();
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, so this comes ahead of
		// setupTemplateLayout.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		application = (Guardzilla) getApplication();
		RestHandler.setApplication(application);
		
		// This first layout is replaced by setupViewInPortraitLayout when the event is found, so
		// the views found here are only used until then.
		setupTemplateLayout(R.layout.v2_activity_information_skl360, "Activity Information", false, "help");
		
		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		
		btnHelp = findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new OnClickListener() {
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
		
		// On a missing event the screen redirects to the log and skips all view, player and
		// renderer setup.
		if(event == null){
			Toast.makeText(getApplicationContext(), "The Event information could not be located!", Toast.LENGTH_SHORT).show();
			Intent i = new Intent(getApplicationContext(), ActivityLogActivity.class);
    		startActivity(i);
    		finish();
		}
		else{
			device_uid = event.getUID();
			
			// get device data from local db
			DeviceDataSource deviceDataSource = new DeviceDataSource(this);
			deviceDataSource.open();
			// A missing UserID preference reads as 0; if no device matches, mDevice is null.
			mDevice = deviceDataSource.getDeviceByUID(device_uid, application.signupPrefs.getInt("UserID", 0));
			deviceDataSource.close();
			
			// Only this exact event text selects video; every other event is shown from its
			// snapshots.
			if(event.getEvent().equals("Video Received")){				
				mVideoEvent = true;
			}
			else{
				// get snapshot image resources
				mVideoEvent = false;
				// Example: slot 1 "a.jpg", slot 2 "", slot 3 null gives imageList ["a.jpg"], so
				// one snapshot is available.
				for(int i=0;i<3;i++){
					String file = event.getFile(i+1);
					if(file != null && file.length() != 0){
						imageList.add(file);
					}
				}
				
				if(imageList.size() == 0){
					Toast.makeText(activity, "No snapshots were located for the event!", Toast.LENGTH_SHORT).show();
				}
			}
			
			setupViewInPortraitLayout();
		}
	}
	
	@Override
    public void onPause() {
        super.onPause();
        if(mVideoEvent && mMediaPlayer != null){
        	if(mMediaPlayer.isPlaying()){
        		mMediaPlayer.stop();
        	}
        	// Nulling the field afterwards makes the MediaPlayerControl methods and onClick skip
        	// the released player.
        	mMediaPlayer.release();
            mMediaPlayer = null;
        }
        
        try{
        	new Thread(new Runnable() {
				@Override
				public void run(){
					try{
						Thread.sleep(500);
					}
					catch(Exception e){
						Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
					}
					if (application.isApplicationSentToBackground(activity)){
						application.wentToBackground = true;
						if(!application.isArmDisarmRunning()){
							application.disconnectCamera();
							application.uninitCamera();
						}
					}
				}
			}).start();
        }
        catch(Exception e){
        	Guardzilla.appendLog(e.getMessage(), this.getClass().getSimpleName());
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	Log.d("Monitor", "onConfigurationChanged " + newConfig.orientation);
    	
    	if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    		
    		btnLiveFeed.setVisibility(View.GONE);
    		findViewById(R.id.layoutHeader).setVisibility(View.GONE);
    		findViewById(R.id.templateTips).setVisibility(View.GONE);
    	}
    	else{
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    		
    		btnLiveFeed.setVisibility(View.VISIBLE);
    		findViewById(R.id.layoutHeader).setVisibility(View.VISIBLE);
    		findViewById(R.id.templateTips).setVisibility(View.VISIBLE);
    	}
    	setVideoSize();
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Reads the current display size into mWidth and mHeight, then sizes the render view and tells
     * the native renderer the drawable size; any exception is logged and the sizes stay as read.
     */
    private void setVideoSize() {
    	try {
	        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        Point size = new Point();
	        display.getSize(size);
	        Log.d(TAG, "size " + size + " width " + size.x + " height " + size.y);
	        mWidth = size.x;
	        mHeight = size.y;
	        Log.d(TAG, "setVideoSize mWidth " + mWidth);
	        
	        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	        if (isPortrait) {
	        	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRenderView.getLayoutParams();
	        	// Integer division happens first: a 1080-pixel width gives 1080/4*3 = 810, and
	        	// 1082 also gives 810 because 1082/4 truncates to 270.
	        	mHeight = mWidth / 4 * 3;
	            layoutParams.width = mWidth;
	            layoutParams.height = mHeight;
	            mRenderView.setLayoutParams(layoutParams);

	            mSurfaceRenderImpl.native_onSurfaceChanged(mWidth, mHeight);
	        } else {
	        	// Landscape asks for MATCH_PARENT and passes the full display width and height to
	        	// the native renderer.
	        	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRenderView.getLayoutParams();
	        	layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
	            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

	            mSurfaceRenderImpl.native_onSurfaceChanged(mWidth, mHeight);
	        }
	    } catch (Exception e) {
	        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
	    }
    }
	
	/**
	 * Despite the name it adds the fullscreen flag, rebuilds the template, fills in the event
	 * text, decodes the snapshot and creates the renderer, media player and listeners that the
	 * rest of the screen relies on.
	 */
	private void setupViewInPortraitLayout() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// This second template inflation replaces the content view from onCreate, so every view
		// reference is looked up again below.
		setupTemplateLayout(R.layout.v2_activity_information_skl360, "Activity Information", true, "help");
		
		btnNext = findViewById(R.id.btnNext);
		btnNext.setVisibility(View.INVISIBLE);
		btnBack  =findViewById(R.id.btnBack);
		txtDate = (TextView)findViewById(R.id.txtEventInfoDate);
		txtTime = (TextView)findViewById(R.id.txtEventInfoTime);
		txtMessage = (TextView)findViewById(R.id.txtEventInfoMessage);
		btnLiveFeed = findViewById(R.id.btnLiveFeed);
		btnHelp = findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(this);
		
		// A path whose file no longer exists leaves mSnapshot null, and surfaceCreateFinish then
		// draws nothing.
		if(imageList.size() > 0){
			String file = imageList.get(intImageIndex);
			File imgFile = new File(file);
			if(imgFile.exists()){
		        mSnapshot = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			}
		}
		btnBack.setOnClickListener(this);
		btnLiveFeed.setOnClickListener(this);
		btnSave = findViewById(R.id.btnSave);
		
		// Saving runs off the UI thread because it makes a network request; file slot 2 is sent as
		// the alarm id.
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						String alarmId = event.getFile(2);
						int userID = application.signupPrefs.getInt("UserID", 0);
						boolean success = false;
						try{
							JSONObject result = RestHandler.saveAlarmVideo(userID, alarmId);
							if (result != null) {
								// success stays false when the result is null, lacks "Success" or
								// the call throws, and then neither the database nor the user is
								// told anything.
								if (result.has("Success")) {
									success = result.getBoolean("Success");
								}
							}
						}
						catch(Exception e){
							Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
						}
						if(success){
							EventDataSource eventsource = new EventDataSource(activity.getApplicationContext());
							eventsource.open();
							event.setVideoSaved(1);
							eventsource.updateEvent(event);
							eventsource.close();
							
							// display toast
							activity.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(activity, "" +
		                            		"Your video has been saved to your cloud account and will no longer expire.", 
		                            		Toast.LENGTH_SHORT).show();
								}
							});					
						}
					}
				}).start();
			}
		});
		
		mRenderView = (RenderView) findViewById(R.id.svInfoSnapshot);
        
        txtMessage.setText(event.getEvent());
        txtDate.setText(event.getDate());
        txtTime.setText(event.getTime());
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Averages horizontal and vertical density: xdpi 400 and ydpi 420 give 410.
        ppi = (dm.xdpi + dm.ydpi) / 2;
        
        mSurfaceRenderer = new SurfaceRender(this);
        mRenderView.setRenderer(mSurfaceRenderer);
        // Continuous mode makes the renderer call renderFrame every frame, so video frames and
        // gesture changes appear without explicit redraw requests.
        mRenderView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        
        // initialize media player
        mMediaPlayer = new MediaPlayer();
        mMediaController = new MediaController(this);
        // Once async preparation finishes, the controller is bound to this activity as its player,
        // anchored on the render view and shown on the UI thread, and playback starts.
        mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            	
                mMediaController.setMediaPlayer(activity);
                mMediaController.setAnchorView(findViewById(R.id.svInfoSnapshot));

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	mMediaController.setEnabled(true);
                    	mMediaController.show();
                    }
                });

                mp.start();
            }
        });
        
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setLooping(false);
        // Passes the decoded video's dimensions to the native renderer; prepareAsync is only
        // called after mSurfaceRenderImpl is created, so it exists when this fires.
        mMediaPlayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                mSurfaceRenderImpl.setTextureSize(width, height);
            }
        });

        mSurfaceRenderer.setRenderListener(new SurfaceRender.RenderListener() {

            @Override
            public void surfaceCreateFinish() {
                // The player needs this Surface before playback starts, so it is attached ahead of
                // choosing video or snapshot.
                mSurface = new Surface(mSurfaceRenderer.getSurfaceTexture());
                mMediaPlayer.setSurface(mSurface);
                
	            // The native renderer is configured with view mode, density, the GL texture id and
	            // the stored device's orientation and angle before anything is drawn.
	            mSurfaceRenderImpl = new SurfaceRenderImpl();
	            mSurfaceRenderImpl.setViewMode(mShapeType);
	            mSurfaceRenderImpl.setPPI(ppi);
	            mSurfaceRenderImpl.native_setTextureId(mSurfaceRenderer.getTextureId());
	            mSurfaceRenderImpl.setFishEyePosition(mDevice.getOrientation());
	            mSurfaceRenderImpl.setAutoRotMode(0);
	            mSurfaceRenderImpl.setOrientation(0, mDevice.getAngle());
	            
            	// An IOException from the data source is only printed, leaving the screen without
            	// playback.
            	if(mVideoEvent){
		            try {
		            	String videoURL = buildVideoURL(event.getFile(2));
		            	mMediaPlayer.setDataSource(videoURL);
	                    mMediaPlayer.prepareAsync();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
            	}
            	else{
            		// The snapshot is drawn by locking a software canvas on the same Surface the
            		// player would use, copying a fixed 1712-pixel square from the bitmap's origin
            		// to the same place, then posting it.
            		if(mSnapshot != null){
		            	Canvas canvas = null;// initialize canvas
            					            
		            	try {
		            		canvas = mSurface.lockCanvas(null);
		            		if (canvas != null) {									
		            			Rect paintRect = new Rect(0, 0, 1712, 1712);
		            			canvas.drawBitmap(mSnapshot, paintRect, paintRect, null);
		            		}
		            	} 
		            	catch (Exception e) {
		            		Log.d("videoCanvas Error", "videoCanvas Error");
		            	} 
		            	finally {
		            		// Unlocking is only valid after a successful lock, so a failed
		            		// lockCanvas skips it.
		            		if(canvas != null){
		            			mSurface.unlockCanvasAndPost(canvas);
		            		}
		            	}
	            	}	
            	}
            }

            @Override
            public void surfaceChanged(int width, int height) {
                // Forwards the GL surface size to the native renderer.
                mSurfaceRenderImpl.native_onSurfaceChanged(width, height);
            }

            @Override
            public void renderFrame() {
                // Called on every frame in continuous mode to let the native renderer draw.
                mSurfaceRenderImpl.native_onDrawFrame();
            }

        });

        // set gesture listener
        mRenderView.setGestureListener(new RenderView.GestureListener() {

            @Override
            public boolean onScale(float scale) {
                if (mSurfaceRenderImpl != null)
                    mSurfaceRenderImpl.onScale(scale);
                // Returns false after scaling, unlike the rotate and scroll handlers, which report
                // the event as consumed.
                return false;
            }

            @Override
            public boolean onRotate(float x, float y) {
                if (mSurfaceRenderImpl != null)
                    mSurfaceRenderImpl.onRotate(x, y);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mSurfaceRenderImpl != null)
                    mSurfaceRenderImpl.onScroll(e2.getX(), e2.getY(), distanceX, distanceY);
                return true;
            }

            @Override
            public boolean onScroll2(float e1X, float e1Y, float e2X, float e2Y) {
                // Passes the two touch points to the same native onScroll that the single-pointer
                // handler feeds with a position and distances.
                if (mSurfaceRenderImpl != null)
                    mSurfaceRenderImpl.onScroll(e1X, e1Y, e2X, e2Y);
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {

                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

        });
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMediaController != null && !activity.isFinishing()) {
            mMediaController.show();
        }

        return false;
    }
	
    
    /**
     * Sets the URL through a context-aware Uri data source and prepares asynchronously, so the
     * onPrepared listener starts playback; failures log the URL.
     */
    private void startPlayer(String url) {
        try {
            mMediaPlayer.setDataSource(getApplicationContext(), Uri.parse(url));
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("ActivityLog360", "mediaUrl = " + url);
            e.printStackTrace();
        }
    }
    
    /**
     * Wraps the texture in a new Surface, hands it to the player and then releases the local
     * Surface object.
     */
    private void setMediaPlayerSurface(SurfaceTexture st) {
        Log.d("ActivityLog360", "setMediaPlayerSurface st = " + st);
        Surface s = new Surface(st);
        Log.d("ActivityLog360", "setMediaPlayerSurface s = " + s);
        mMediaPlayer.setSurface(s);
        s.release();
    }

    /**
     * Scans the application's cached event list for the first entry whose "id" equals eventId;
     * returns null when none matches or when reading the list throws.
     */
    public JSONObject getEventData(int eventId){
    	try
    	{
    		JSONArray events = application.getEventList();
    		for(int x = 0; x < events.length(); x++){
    			JSONObject jsonObject = events.getJSONObject(x);
    			if(jsonObject.getInt("id") == eventId){
    				return jsonObject;
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
    	}
    	return null;
    }
	
	@Override
	public void onClick(View view) {
		Intent i = null;
		
		switch(view.getId()) {
		
		case R.id.btnBack:
			i = new Intent(this, ActivityLogActivity.class);
			break;
		case R.id.btnHelp:
			i = new Intent(getApplicationContext(), HelpActivity.class);
			i.putExtra("package", activity.getPackageName());
			i.putExtra("class", activity.getClass().getName());
			break;
		case R.id.btnLiveFeed:
			boolean connectCamera;
			
			// A new connection is needed when no camera is active or the active one has a
			// different UID from this event's device.
			if(application.getCamera() == null){
				connectCamera = true;
			}
			else{
				if(!application.getCamera().getUID().equals(device_uid)){
					connectCamera = true;
				}
				else{
					connectCamera = false;
				}
			}
			
			// Drops the current connection, rereads the device from the database, stores its UID
			// as LAST_UID, registers it with the REST service using the user's timezone offset,
			// then connects.
			if(connectCamera){
				// disconnect active connection
				application.disconnectCamera();
	        	
				// get latest device data
	        	DeviceDataSource datasource = new DeviceDataSource(this);
	    		datasource.open();
	    		
	    		int userID = application.signupPrefs.getInt("UserID", 0);
	    		Device device = datasource.getDeviceByUID(device_uid, userID);
	    		datasource.close();
	    		
	    		// set last device data
	    		try{
	        		application.getAlarmSettings().edit();
	        		application.getAlarmSettings().putString("LAST_UID", device.getUID());
	        		application.getAlarmSettings().commit();
	        	}
	        	catch(Exception e){
	        		Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
	        	}
	        	
	        	// add camera to LR
	    		RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0), device, application.getTimezoneOffset());
	        	
	        	// connect camera
	        	application.connectCamera(device);
	    	}
			i = new Intent(this, SKLMonitorActivity.class);
			break;
		}
		
		// Stops playback before leaving. Each button finishes this activity instead of stacking on
		// top of it.
		if(i != null){
			if(mMediaPlayer != null){
				mMediaPlayer.stop();
            }
			
			startActivity(i);
			finish();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		Intent i = new Intent(this, ActivityLogActivity.class);
		startActivity(i);
		finish();
	}

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }
    
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }
    
    /**
     * Builds a JSON payload holding the stored UserID, encrypts it through RestHandler,
     * Base64-encodes and URL-encodes it as a token, then puts the alarm id and token into the
     * video URL. Returns an empty string if URL encoding fails.
     */
    private String buildVideoURL(String alarmID) {
	    // credentials payload for the video token
	    String jsonFormat = "{ \"UserID\" : \"%s\", \"Password\" : \"%s\", \"uid\" : \"%d\" }";
	    String jsonData = String.format(jsonFormat, "YOUR_API_USER", "YOUR_API_PASSWORD", application.signupPrefs.getInt("UserID", 0));
	    Guardzilla.appendLog("Adding Camera", RestHandler.class.getSimpleName());
	    
	    String videoURL = "";
	    byte[] bs = RestHandler.encryptPostData(jsonData);
	    
	    try {
	    	// Base64.DEFAULT inserts line breaks, which URL encoding turns into escaped characters
	    	// rather than leaving raw newlines in the query.
	    	String token = URLEncoder.encode(Base64.encodeToString(bs, Base64.DEFAULT), "utf-8");
			videoURL = String.format("https://apps.vendor.example/api/activitylog/%s.mp4?token=%s", alarmID, token );
		} 
	    catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    
	    return videoURL;
    }



	@Override
	public void start() {
		if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        if (mRenderView != null) {
            mRenderView.onResume();
        }
	}



	@Override
	public void pause() {
		if(mMediaPlayer != null) {
		    mMediaPlayer.pause();
		}
	}



	@Override
	public int getDuration() {
		return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
	}



	@Override
	public int getCurrentPosition() {
		// Reports 0 when no player exists.
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
	}



	@Override
	public void seekTo(int pos) {
		// Seeks only when a player exists; otherwise the request is ignored.
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(pos);
		}
	}



	@Override
	public boolean isPlaying() {
		// False when there is no player, so the controller shows its play state.
		return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
	}



	@Override
	public int getBufferPercentage() {
		return 0;
	}



	@Override
	public boolean canPause() {
		return true;
	}



	@Override
	public boolean canSeekBackward() {
		return true;
	}



	@Override
	public boolean canSeekForward() {
		return true;
	}



	@Override
	public int getAudioSessionId() {
		return 0;
	}
}
