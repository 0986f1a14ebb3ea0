/*
 * Drives the live camera monitor screen: it picks a camera (the connection the application already
 * holds, else the stored device matching LAST_UID, else the first stored device) and connects it
 * through the shared Guardzilla application object. It shows the stream either in the IOTC Monitor
 * view or, for camera types 4 and 6, in a GL RenderView fed through a SurfaceTexture and a native
 * SurfaceRenderImpl. Camera callbacks update shared fields such as hideBufferMessage, m_GotVideo
 * and the rolling statistics, and post most view changes through runOnUiThread.
 * setupViewInPortraitLayout binds the views once and reconfigures controls per camera type each
 * time it runs. switchCamera, onPause and redirect stop the stream, detach the monitor and
 * unregister this activity's listeners before disconnecting or leaving, while snapshots and last
 * images share mFilePath with their completion callbacks.
 */
package com.selvolin.guardzilla2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.DeviceListItem;
import com.selvolin.guardzilla2.utilities.EventItem;
import com.selvolin.guardzilla2.utilities.MonitorDeviceAdapter;
import com.raltania.vrcore.RenderView;
import com.raltania.vrcore.SurfaceRender;
import com.raltania.vrcore.jni.SurfaceRenderImpl;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.Packet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * The activity is its own click, touch, IOTC, camera and surface listener; registrations pass the
 * static activity reference, which onCreate points at the newest instance.
 */
@SuppressLint("ClickableViewAccessibility")
public class SKLMonitorActivity extends Activity implements OnClickListener, OnTouchListener, IRegisterIOTCListener, CameraListener, SurfaceHolder.Callback {

	private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;
	private static final int STS_SNAPSHOT_SCANED = 98;

	// Project variables
	protected String className;
	protected String packageName;
	/**
	 * Static reference set in onCreate; worker threads and anonymous listeners use it for
	 * runOnUiThread, dialogs and listener registration.
	 */
	private static SKLMonitorActivity activity;
	/**
	 * Device whose stream is shown; static, replaced by onCreate and switchCamera, and read for
	 * mount orientation and home angle by the renderer code.
	 */
	private static Device mDevice = null;
	/**
	 * UID of mDevice, compared against list rows so a tap on the camera already shown is ignored.
	 */
	private static String mDevUID;
	/**
	 * Devices stored for the signed-in user, loaded once in onCreate; camera list row positions
	 * index straight into it.
	 */
	private List<Device> deviceList;
	private List<String> devices;
	Bitmap emptyImage = null;
	private ArrayList<EventItem> events = null;

	// Global Application Variables
	private static Guardzilla application = null;

	// STREAM_INFO 统计信息
	private long mCurrentMillis = -1;   // Start of the current statistics interval
	/**
	 * Number of receiveFrameInfo callbacks summed into the current five-second window, not a count
	 * of video frames; the averages divide by it.
	 */
	private int mFrameCount = -1;
	/**
	 * Last cumulative incomplete-frame total reported by the camera; each closed window subtracts
	 * it to get the frames lost in that window.
	 */
	private long mLostFrames = -1;
	/**
	 * Last cumulative good-frame total, the baseline for the next window's good-frame difference.
	 */
	private long mGoodFrames = -1;
	/**
	 * Lost frames as a percentage of good frames in the last closed window, shown in the dropped
	 * label.
	 */
	private double mFramesLostPct = 0;
	/**
	 * Average bitrate per callback over the last closed window, printed with a Kbps suffix.
	 */
	private long mCurrentBPS = 0;
	/**
	 * Average reported frame rate per callback over the last closed window.
	 */
	private long mCurrentFPS = 0;

	// 监控相机选择列表
	private List<DeviceListItem> mFilterDeviceList = new ArrayList<>();
	/**
	 * Adapter over mFilterDeviceList; its selectedUID marks the row of the camera being shown.
	 */
	private MonitorDeviceAdapter mDeviceAdapter;
	private ListView lvCameraList;
	/**
	 * True from the middle of switchCamera until receiveChannelInfo reports result 2 for the new
	 * camera; while set, list taps are ignored and the result-3 and result-8 dialogs are
	 * suppressed.
	 */
	private boolean isSwitching = false;
	/**
	 * Set the first time the result-3 dialog is shown and not cleared in this class, so that
	 * dialog appears at most once per activity instance.
	 */
	private boolean isShowingMessage = false;

	// 监控界面控件
	private Monitor tutkMonitor;
	private GLSurfaceView svMonitor180;
	/**
	 * GL view used for camera types 4 and 6; rendererSetup removes and recreates it whenever the
	 * renderer is rebuilt.
	 */
	private RenderView svMonitor360;
	/**
	 * Renderer attached to svMonitor360; setting it to null is what makes rendererSetup rebuild
	 * the whole GL view.
	 */
	private SurfaceRender mSurfaceViewRenderer;
	/**
	 * Native projection state that draws the camera texture and takes gestures; created in
	 * surfaceCreateFinish and released in onDestroy.
	 */
	protected SurfaceRenderImpl mSurfaceRenderImpl;
	private RelativeLayout rlMonitorContainer;
	/**
	 * True once video has arrived for the current connection; decides whether stopVideo and the
	 * last-image capture run when leaving or switching.
	 */
	private boolean m_GotVideo = false;
	/**
	 * One-shot flag: the next receiveFrameData applies the starting zoom and clears it.
	 */
	private boolean mSetZoom = false;
	/**
	 * Screen size read in setVideoSize and passed to the native renderer as its surface size.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * Monitor view size recorded by reScaleMonitor after it resizes the view.
	 */
	private int mMiniVideoWidth;
	private int mMiniVideoHeight;
	/**
	 * Layout mode chosen by reScaleMonitor from the screen shape.
	 */
	private FrameMode mFrameMode = FrameMode.PORTRAIT;

	// Control and management
	private View btnBackMonitor;
	private View btnNext;
	private View btnHelp;
	private ImageView imgBattery;
	private ImageView btnStartListening, btnStartSpeaking, btnPanic;
	private RelativeLayout rlBuffering;
	/**
	 * Bound to the template title view, so the camera name replaces the fixed title.
	 */
	private TextView lblStatusMonitor;

	/**
	 * Cached last image of the camera and its container, shown while buffering and hidden when
	 * video arrives.
	 */
	private ImageView imgPreview;
	private View vwPreview;
	private ImageView btnTakeSnapshot;
	private View btnAppMenu;

	// Monitor, management and control views
	private View btnSetPOV;
	private View btnShowPOV;
	private LinearLayout llControls;
	/**
	 * Tutorial overlay for types 4 and 6, shown until the 360Tutorial preference key exists.
	 */
	private View vw360tutorial;
	private View btn360close;
	private View btnCameraMode;

	/**
	 * Bounds of the pressed view in parent coordinates, recorded on ACTION_DOWN and tested on
	 * ACTION_UP.
	 */
	private Rect touchArea;

	// 网络连接相关
	private String mSSID;
	/**
	 * True while the buffering overlay should be removed at the next sign of video; cleared by
	 * whichever callback hides the overlay first, and set again when bitrate and frame rate both
	 * drop to zero.
	 */
	private boolean hideBufferMessage = false;
	private boolean orientationChange = false;
	/**
	 * Set when a snapshot or last-image capture starts and cleared in OnSnapshotComplete.
	 */
	private boolean snapshotProcess = false;
	/**
	 * Wi-Fi signal value persisted per camera under the key made of the UID plus _signal_strength.
	 */
	private int mSignalStrength = 0;
	/**
	 * Connection score summed in receiveFrameInfo from a frame-rate part capped at 10, a drop part
	 * worth 30 with no drops, and a received-rate part capped at 60; above 80 shows the good icon,
	 * above 40 the poor icon.
	 */
	private double mOverallStrength = 0;
	private int mPerformance = -1;
	/**
	 * Output path of the capture in progress; snapshot and takeLastImage set it, and
	 * HandleSnapshot, saveImage and both completion callbacks read it, so starting a second
	 * capture before the first completes changes the path the first finishes with.
	 */
	private String mFilePath = "";
	private Surface mSurface = null;
	/**
	 * Orientation last reported to onConfigurationChanged; updateForOrientation compares the live
	 * configuration against it.
	 */
	private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * Sum of received frame rates in the current window, the divisor of the received-rate rating.
	 */
	private long mReceivedFPS;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mShapeType = 0;
	private int mShapeTypeFour = 2;
	private int mFishEyePosition = 1;	// Wall
	private String TAG = "Monitor";

	// 音频相关
	private int SPEAKER = 1;
	/**
	 * Selectors for toggleAudio: SPEAKER toggles listening and MICROPHONE toggles speaking.
	 */
	private int MICROPHONE = 2;
	/**
	 * Bitrate and frame-rate sums over the current statistics window.
	 */
	private long mVideoBPS, mVideoFPS;
	private boolean isLastImage = false;

	// 监控视频控制按钮相关
	private View btnSave, btnReset;
	private RelativeLayout rlPOV;
	private View btnVolume, btnBrightness, btnContrast, btnPOV, btnCeiling, btnSelectCamera;
	private View btnViewMore;
	private TextView lblBrightness, lblContrast;
	private TextView lblWifiIndicator, lblWifiMessage;
	private ImageView imgWifiStrength, imgOverallStrength;
	private TextView lblStats, lblBitrate, lblFPS, lblDropped;
	private int currentBrightness, currentContrast;
	private TextView txtWifiStrength, txtOverallStrength;
	private RelativeLayout rlVideoInfo, rlVolume, rlBrightness, rlContrast;
	private SeekBar sbVolume, sbBrightness, sbContrast;
	private RadioGroup rbgQuality;

	private boolean isPopupVisible = false;
	private PopupWindow popupWindow;
	private Context mContext;

	// 360°视频切换
	private float mLastYaw = 0.0f;
	private float mLastPitch = 0.0f;
	/**
	 * Angles copied from mLastYaw and mLastPitch when the Save button is pressed.
	 */
	private float mSavedYaw = 0.0f;
	private float mSavedPitch = 0.0f;
	/**
	 * Average of the horizontal and vertical display densities passed to the native renderer; xdpi
	 * 400 and ydpi 420 give 410.
	 */
	private static float ppi;

	/**
	 * Makes setupViewInPortraitLayout inflate the template and bind views only on its first run;
	 * later runs reuse the bound views.
	 */
	private boolean mFirstLoad = true;
	/**
	 * Set once the GL surface texture has been handed to the camera; before that
	 * setupViewInPortraitLayout leaves the view switch to surfaceCreateFinish.
	 */
	private boolean mSurfaceCreated = false;

	/**
	 * Latest view angles read from the native renderer, refreshed after each drawn frame.
	 */
	private static float[] orientation;

	// Permission variables
	private int RECORD_REQUEST_CODE = 300;
	/**
	 * Set when the record-audio rationale dialog is shown.
	 */
	private boolean isPermissionRequest = false;

	// Gravity variables
	private boolean mRunGravity = true;
	/**
	 * Together with mRunGravity this keeps mGravityProcess looping; both are cleared before the
	 * thread is joined.
	 */
	public boolean GravityEnabled = true;
	/**
	 * Vertical scroll distance fed to the renderer on every gravity tick.
	 */
	private float mGravityThreshold = 10;
	/**
	 * True while a scroll gesture is in progress, false once either event of the gesture is
	 * ACTION_UP.
	 */
	private boolean mTouchActive = false;
	/**
	 * Time of the last user scroll; the gravity loop stays idle for 500 ms after it.
	 */
	private long mGravityLastUpdate = 0;
	/**
	 * Background loop used for mount orientation 0: about every 10 ms it feeds a scroll of (0,
	 * mGravityThreshold) to the renderer, but only when no user scroll happened in the last 500 ms
	 * and both a camera and a renderer exist. A user scroll at time t suspends the drift until t
	 * plus 500 ms.
	 */
	public Runnable mGravityProcess = new Runnable() {

		@Override
		public void run() {
			// Re-checked each pass, so clearing either flag ends the loop within about one 10 ms
			// sleep, which keeps the joins in rendererSetup and onPause short.
			while (mRunGravity && GravityEnabled) {
				if (System.currentTimeMillis() - mGravityLastUpdate > 500) {
					if (application.getCamera() != null && mSurfaceRenderImpl != null) {
						mSurfaceRenderImpl.onScroll(0, 0, 0, mGravityThreshold);
					}
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Non-null only while the gravity loop runs; rendererSetup and onPause test it to avoid
	 * starting a second loop or joining one that is not there.
	 */
	public Thread mGravityThread = null;

	// Activity logic
	private int checkedButtonId;

	/**
	 * Builds the screen and chooses the camera: the connection the application already holds,
	 * otherwise the stored device matching LAST_UID, otherwise the first stored device; with no
	 * usable device it returns to MainActivity. Any exception is caught and only logged.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, so this precedes
		// setupTemplateLayout.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		try {
			// Installs a first content view so the template views looked up below exist;
			// setupViewInPortraitLayout inflates the template again on its first run.
			setupTemplateLayout(R.layout.v2_monitor_stats_skl, "Guardzilla", false, "help");

			application = (Guardzilla) getApplication();
			// Set before any listener registration below, since every registration passes this
			// static reference.
			activity = this;
			Guardzilla.appendLog("Got to onCreate()", this.getClass().getSimpleName());
			className = this.getClass().getName();
			packageName = getPackageName();

			// Setting the onclicks for the control buttons in the template
			btnNext = findViewById(R.id.btnNext);
			btnNext.setVisibility(View.INVISIBLE);
			btnHelp = findViewById(R.id.btnHelp);
			btnHelp.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Open the help page for this activity
					Intent i = new Intent(getApplicationContext(), HelpActivity.class);
					i.putExtra("package", packageName);
					i.putExtra("class", className);
					startActivity(i);
					finish();
				}
			});

			imgBattery = (ImageView) findViewById(R.id.imgBattery);
			imgBattery.setVisibility(View.GONE);

			btnAppMenu = this.findViewById(R.id.btnAppMenu);
			if (btnAppMenu == null) {
				btnAppMenu = new View(this);
			}
			btnAppMenu.setVisibility(View.VISIBLE);

			mContext = this;

			// Get saved settings
			application.signupPrefs = getSharedPreferences("SIGNUP_PREFS", MODE_PRIVATE);
			application.setContext(activity);

			// onPause sets this flag when the app went to the background; a new monitor then
			// restarts from MainActivity instead of resuming the stream.
			if (application.wentToBackground) {
				application.wentToBackground = false;
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(i);
				finish();
			} else {
				DeviceDataSource datasource = new DeviceDataSource(this);
				datasource.open();

				// Devices are loaded for the stored UserID, with 0 used when none is stored.
				deviceList = datasource.getAllDevicesForUserID(application.signupPrefs.getInt("UserID", 0));
				devices = new ArrayList<>();
				for (int i = 0;i < deviceList.size();i++)
					devices.add(deviceList.get(i).getName());

				rlBuffering = (RelativeLayout) findViewById(R.id.rlBuffering);

				Guardzilla.appendLog("Beginning camera connection check.", this.getClass().getSimpleName());
				// A non-null camera means a connection already exists, so it is reused instead of
				// reconnecting.
				if (application.getCamera() != null) {
					mSignalStrength = application.getAlarmSettings().getInt(application.getCamera().getUID() + "_signal_strength", 0);
					Guardzilla.appendLog("Device object IS set.", this.getClass().getSimpleName());
					// The stored row for the connected UID supplies the mount orientation and home
					// angle the renderer uses.
					Device device = datasource.getDeviceByUID(application.getCamera().getUID(), application.signupPrefs.getInt("UserID", 0));
					mDevice = device;
					mDevUID = mDevice.getUID();
					Guardzilla.appendLog("Camera IS connected.", this.getClass().getSimpleName());

					// The buffering overlay stays up, with hideBufferMessage armed, until the
					// first frame or data-bearing frame-info callback removes it.
					rlBuffering.setVisibility(View.VISIBLE);
					hideBufferMessage = true;
					// Callbacks are attached before the stream starts so the first session,
					// channel and frame events reach this activity.
					application.getCamera().registerIOTCListener(activity);
					application.getCamera().SetCameraListener(this);
					Guardzilla.appendLog("Starting the video stream.", this.getClass().getSimpleName());
					// Called on the UI thread here, so its runOnUiThread body runs at once and
					// imgPreview is bound before the cached image is loaded below.
					setupViewInPortraitLayout();

					// The control requests and startShow run on a worker thread so the network
					// calls do not block onCreate; receiveChannelInfo sends the same sequence
					// again after a camera switch.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								if (application.getCamera() != null) {
									application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
									application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
									application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
									application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
									application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 393364, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));

									// The camera gets a back reference to the application before
									// startShow.
									application.getCamera().mApplication = application;
									application.getCamera().startShow(Camera.DEFAULT_AV_CHANNEL);

									// Types 4 and 6 get two further requests, and type 6 one more.
									if (application.getCamera().getCameraType() == 4 || application.getCamera().getCameraType() == 6) {
										application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1538, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
										application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1542, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
										if (application.getCamera().getCameraType() == 6) {
											application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 393242, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
										}
									}
									application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 960, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
								}
							} catch (Exception ex) {
								Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
							}
						}
					}).start();

					Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					display.getOrientation();

					Point size = new Point();
					display.getSize(size);

					// The cached image lives at external storage /LastImage/Guardzilla/UID.jpg and
					// covers the video area until video arrives.
					File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LastImage/");
					File targetFolder = new File(rootFolder.getAbsolutePath() + "/Guardzilla");
					String filename = targetFolder.getAbsoluteFile() + "/" + application.getCamera().getUID() + ".jpg";

					File imgFile = new File(filename);
					Bitmap lastImage = null;
					// An absent file or a failed decode leaves lastImage null and the preview
					// hidden.
					if (imgFile.exists()) {
						lastImage = BitmapFactory.decodeFile(filename);
					}
					if (lastImage != null) {
						if (imgPreview != null) {
							vwPreview.setVisibility(View.VISIBLE);
							imgPreview.setImageBitmap(lastImage);
						}
					}

				} else {
					Guardzilla.appendLog("Device object is NOT set.", this.getClass().getSimpleName());
					rlBuffering.setVisibility(View.VISIBLE);
					hideBufferMessage = true;
					Device device = null;

					// LAST_UID is matched case-insensitively; if it names a device no longer in
					// the list, device stays null and the activity returns to MainActivity below.
					if (application.getAlarmSettings().getString("LAST_UID", "").length() != 0) {
						Guardzilla.appendLog("Last used camera UID IS set.", this.getClass().getSimpleName());
						String uid = application.getAlarmSettings().getString("LAST_UID", "");
						for (int i = 0;i < deviceList.size();i++) {
							Device currentDevice = deviceList.get(i);
							if (currentDevice.getUID().equalsIgnoreCase(uid)) {
								device = currentDevice;
								Guardzilla.appendLog("Found a matching camera definition.", this.getClass().getSimpleName());
								break;
							}
						}
					} else {
						Guardzilla.appendLog("Last connected camera UID is NOT set.", this.getClass().getSimpleName());
						Guardzilla.appendLog("no default camera found!");
						// With no stored devices there is nothing to connect to, so the activity
						// goes back to MainActivity.
						if (deviceList.size() == 0) {
							Guardzilla.appendLog("There are not any cameras defined. Returning to main.", this.getClass().getSimpleName());
							Intent i = new Intent(getApplicationContext(), MainActivity.class);
							startActivity(i);
							finish();
						} else {
							Guardzilla.appendLog("Getting first defined camera object.", this.getClass().getSimpleName());
							// Without a remembered UID the first stored device is used.
							device = deviceList.get(0);
						}
					}

					// Connect to the selected camera
					if (device != null) {
						Guardzilla.appendLog("Restarting camera connection check.", this.getClass().getSimpleName());
						// The chosen UID is written back to LAST_UID so the next launch reconnects
						// to the same camera.
						application.getAlarmSettings().edit();
						application.getAlarmSettings().putString("LAST_UID", device.getUID());
						application.getAlarmSettings().commit();
						Guardzilla.appendLog("Disconnecting the monitor view.", this.getClass().getSimpleName());
						// The monitor view is detached before connecting;
						// setupViewInPortraitLayout binds it again once the layout is ready.
						application.setMonitor(null);
						Guardzilla.appendLog("Connecting to the new camera (" + device.getUID() + ")", this.getClass().getSimpleName());
						mDevice = device;
						mDevUID = mDevice.getUID();
						// The cached signal value for this UID is used until a fresh one arrives.
						mSignalStrength = application.getAlarmSettings().getInt(mDevUID + "_signal_strength", 0);
						Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
						display.getOrientation();

						Point size = new Point();
						display.getSize(size);

						// Connecting blocks, so it runs on a worker thread;
						// setupViewInPortraitLayout is called from that thread and posts its UI
						// work back, so imgPreview may not be bound yet when the cached image is
						// loaded below, which the null check covers.
						new Thread(new Runnable() {
							@Override
							public void run() {
								application.connectCamera(mDevice, activity);
								application.getCamera().SetCameraListener(activity);
								mSignalStrength = -1;
								application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
								application.getCamera().startShow(Camera.DEFAULT_AV_CHANNEL);
								setupViewInPortraitLayout();
							}
						}).start();
						Guardzilla.appendLog("Configuring the layout view.", this.getClass().getSimpleName());

						File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LastImage/");
						File targetFolder = new File(rootFolder.getAbsolutePath() + "/Guardzilla");
						String filename = targetFolder.getAbsoluteFile() + "/" + mDevice.getUID() + ".jpg";

						File imgFile = new File(filename);
						Bitmap lastImage = null;
						if (imgFile.exists()) {
							lastImage = BitmapFactory.decodeFile(filename);
						}
						if (lastImage != null) {
							if (imgPreview != null) {
								vwPreview.setVisibility(View.VISIBLE);
								imgPreview.setImageBitmap(lastImage);
							}
						}
					} else {
						Intent i = new Intent(getApplicationContext(), MainActivity.class);
						startActivity(i);
						finish();
					}
				}
				datasource.close();
			}
		} catch (Exception ex) {
			Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
		}
	}

	/**
	 * Inflates the shared template, inserts the page layout into its body, sets it as the content
	 * view, then picks a footer by helpType: quick, monitor, or the tips footer for anything else,
	 * so the monitor's help argument gets the tips footer.
	 */
	private void setupTemplateLayout(int id, String title, boolean showNextButton, String helpType) {
		// Setup the template layout for the page
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout template = (LinearLayout) inflater.inflate(R.layout.v2_template_unbranded_monitor, null);
		LinearLayout template_body = (LinearLayout) template.findViewById(R.id.templateBody);
		RelativeLayout main = (RelativeLayout) inflater.inflate(id, null);
		template_body.addView(main);
		setContentView(template);

		// Set default title for page
		TextView titleView = (TextView) findViewById(R.id.lblTitle);
		titleView.setText(title);

		RelativeLayout template_tips = (RelativeLayout) template.findViewById(R.id.templateTips);
		RelativeLayout footer;

		// Determine if the footer will have the tip view or quick links view and display accordingly
		if (helpType.equals("quick")) {
			footer = (RelativeLayout) inflater.inflate(R.layout.v2_template_footer_quick, null);
		} else if (helpType.equals("monitor")) {
			footer = (RelativeLayout) inflater.inflate(R.layout.v2_template_footer_monitor, null);
		} else {
			footer = (RelativeLayout) inflater.inflate(R.layout.v2_template_footer_tips, null);
		}
		template_tips.addView(footer);
	}

	/**
	 * 刷新相机列表
	 */
	private void showCameraSelect() {
		// Rebuilds the adapter rows from deviceList in the same order, which the item click
		// handler relies on when it maps a row position back to deviceList.
		mFilterDeviceList.clear();
		for (int i = 0;i < deviceList.size();i++) {
			DeviceListItem item = new DeviceListItem();
			item.UID = deviceList.get(i).getUID();
			item.Name = deviceList.get(i).getName();
			mFilterDeviceList.add(item);
		}
		mDeviceAdapter.notifyDataSetChanged();
	}

	/**
	 * Switches the stream on a worker thread: remember the UID, stop and detach the current
	 * stream, turn audio off, wait for the stop, disconnect, reinitialise and connect the new
	 * device, then reset the statistics and rebuild the view. receiveChannelInfo finishes the
	 * switch by resending the setup requests and clearing isSwitching.
	 */
	private void switchCamera(final Device device) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Guardzilla.appendLog("Monitor", "Switching selected cameras");

				// Remember the selected camera
				application.getAlarmSettings().edit();
				application.getAlarmSettings().putString("LAST_UID", device.getUID());
				application.getAlarmSettings().commit();
				Guardzilla.appendLog("Disconnecting the current camera.", activity.getClass().getSimpleName());

				// stopVideo runs only if video was received; otherwise StoppingVideo is cleared
				// here so the wait loop below does not spin.
				if (m_GotVideo) {
					application.stopVideo();
				} else {
					application.StoppingVideo = false;
				}

				application.setMonitor(null);

				// Add a failed video request event to the log
				if (!m_GotVideo) {
					if (application.getCamera() != null) {
						application.getCamera().getSessionMode();
						application.getCamera().getUID();
					}
					// A switch away from a camera that never delivered video is recorded as a
					// failed request.
					addReportLog("Video Fail");
				}

				if (application.getCamera() != null) {
					// Unregistering before the disconnect keeps the old camera's callbacks from
					// reaching this activity during the switch.
					application.getCamera().unregisterIOTCListener(activity);
					application.getCamera().SetCameraListener(null);
				}
				mDevice = device;
				mDevUID = mDevice.getUID();
				// The adapter highlight moves to the new UID; the redraw is posted because this
				// runs on a worker thread.
				mDeviceAdapter.selectedUID = mDevUID;

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDeviceAdapter.notifyDataSetChanged();
					}
				});

				// From here until receiveChannelInfo sees result 2, list taps are ignored and the
				// result-3 and result-8 dialogs are suppressed.
				isSwitching = true;
				// toggleAudio flips the current state, so calling it only while a stream is active
				// turns that stream off; for types other than 4 and 6 the microphone toggle also
				// stops listening, so the second check then finds it already false.
				if (application.isSpeaking) {
					toggleAudio(MICROPHONE);
				}
				if (application.isListening) {
					toggleAudio(SPEAKER);
				}

				// Waits at most 10 × 250 ms = 2.5 s for StoppingVideo to clear, then continues
				// regardless.
				int fail_count = 0;
				while (application.StoppingVideo && fail_count < 10) {
					fail_count++;
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				application.disconnectCamera();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnViewMore.setVisibility(View.INVISIBLE);
						rlVideoInfo.setVisibility(View.GONE);

						rlBuffering.setVisibility(View.VISIBLE);
						imgBattery.setVisibility(View.GONE);
						hideBufferMessage = true;
						Guardzilla.appendLog("Showing the buffering view", activity.getClass().getSimpleName());

						// Shows the buffering overlay and the new device's cached image while the
						// connection is made.
						File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LastImage/");
						File targetFolder = new File(rootFolder.getAbsolutePath() + "/Guardzilla");
						String filename = targetFolder.getAbsoluteFile() + "/" + device.getUID() + ".jpg";

						File imgFile = new File(filename);
						Bitmap lastImage = null;
						if (imgFile.exists()) {
							lastImage = BitmapFactory.decodeFile(filename);

						}
						if (lastImage != null) {
							if (imgPreview != null) {
								vwPreview.setVisibility(View.VISIBLE);
								imgPreview.setImageBitmap(lastImage);
							}
						}
					}
				});

				// The camera object is torn down and recreated before connecting, so the new
				// device starts with fresh camera state.
				application.uninitCamera();
				application.initCamera();
				Guardzilla.appendLog("Connecting to the new camera (" + device.getUID() + ")", activity.getClass().getSimpleName());

				application.connectCamera(mDevice, activity);
				application.getCamera().SetCameraListener(activity);
				application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
				application.getCamera().startShow(Camera.DEFAULT_AV_CHANNEL);

				if (application.getCamera() != null) {
					application.getCamera().getSessionMode();
					application.getCamera().getUID();
				}
				// Logged with the new camera's session mode and UID.
				addReportLog("Video Request");

				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				display.getOrientation();

				Guardzilla.appendLog("Beginning camera connection check.", activity.getClass().getSimpleName());
				Guardzilla.appendLog("Handling the screen orientation", activity.getClass().getSimpleName());
				// For types 4 and 6 the view returns to the new device's stored home angle.
				if (application.getCamera().getCameraType() == 4 || application.getCamera().getCameraType() == 6) {
					float currentAngle = mDevice.getAngle();
					if (mSurfaceRenderImpl != null) {
						mSurfaceRenderImpl.setOrientation(0, currentAngle);
					}
				}
				// Statistics restart for the new device while mCurrentMillis is kept, so the next
				// callback joins the running window counting from mFrameCount 0; the zero guards
				// in receiveFrameInfo cover a window that closes before any callback is counted.
				mCurrentBPS = 0;
				mCurrentFPS = 0;
				mOverallStrength = 0;

				mSignalStrength = application.getAlarmSettings().getInt(mDevUID + "_signal_strength", 0);
				mVideoBPS = 0;
				mVideoFPS = 0;
				mFrameCount = 0;
				mGoodFrames = 0;
				mLostFrames = 0;
				// Rebuilds the controls for the new camera's type; mFirstLoad is already false, so
				// only the per-type setup runs.
				setupViewInPortraitLayout();
			}
		}).start();
	}

	/**
	 * Restores normal audio routing, releases the native renderer and clears the camera's surfaces
	 * so it stops drawing into this destroyed activity's views.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(false);

		if (mSurfaceRenderImpl != null) {
			mSurfaceRenderImpl.native_release();
			mSurfaceRenderImpl = null;
		}

		if (application.getCamera() != null) {
			application.getCamera().clearSurfaces();
		}
	}

	/**
	 * Called from every receiveFrameInfo: when the live orientation differs from mOrientation it
	 * applies the full-screen landscape or windowed portrait flags and header visibility.
	 * mOrientation is only updated by onConfigurationChanged, so the flags are re-applied on each
	 * callback until that runs.
	 */
	private void updateForOrientation() {
		final int orientation = getApplicationContext().getResources().getConfiguration().orientation;
		if (orientation != mOrientation) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
						findViewById(R.id.layoutHeader).setVisibility(View.GONE);
						findViewById(R.id.templateTips).setVisibility(View.GONE);
					} else {
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
						findViewById(R.id.layoutHeader).setVisibility(View.VISIBLE);
						findViewById(R.id.templateTips).setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Records the new orientation, applies the same window flags as updateForOrientation, re-arms
	 * the starting zoom for the next frame and resizes the video container.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		mOrientation = newConfig.orientation;
		Log.d("Monitor", "onConfigurationChanged " + newConfig.orientation);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			findViewById(R.id.layoutHeader).setVisibility(View.GONE);
			findViewById(R.id.templateTips).setVisibility(View.GONE);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			findViewById(R.id.layoutHeader).setVisibility(View.VISIBLE);
			findViewById(R.id.templateTips).setVisibility(View.VISIBLE);
		}

		mSetZoom = true;
		setVideoSize();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Sizes the video container from the screen: portrait uses the full width with a 4:3 height,
	 * landscape fills the parent. For types 4 and 6 the native renderer gets the new size;
	 * exceptions are logged.
	 */
	private void setVideoSize() {
		try {
			// 重置播放画面大小
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();      // 屏幕大小
			display.getSize(size);         // 获取屏幕大小
			Log.d(TAG, "size " + size + " width " + size.x + " height " + size.y);
			mWidth = size.x;
			mHeight = size.y;
			Log.d(TAG, "setVideoSize mWidth " + mWidth);
			boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			if (isPortrait) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlMonitorContainer.getLayoutParams();
				// Integer division comes first: a 1080-pixel-wide screen gives 1080 / 4 * 3 = 810,
				// and 1081 also gives 810.
				mHeight = mWidth / 4 * 3;
				layoutParams.width = mWidth;
				layoutParams.height = mHeight;
				rlMonitorContainer.setLayoutParams(layoutParams);
				if (application.getCamera() != null &&
						(application.getCamera().getCameraType() == 4 ||
								application.getCamera().getCameraType() == 6)) {
					mSurfaceRenderImpl.native_onSurfaceChanged(mWidth, mHeight);
				}
			} else {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlMonitorContainer.getLayoutParams();
				layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				if (application.getCamera() != null &&
						(application.getCamera().getCameraType() == 4 ||
								application.getCamera().getCameraType() == 6)) {
					// In landscape mHeight is still the full screen height read above.
					mSurfaceRenderImpl.native_onSurfaceChanged(mWidth, mHeight);
				}
			}
		} catch (Exception ex) {
			Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
		}
	}

	/**
	 * Posts all view setup to the UI thread. The first run inflates the template and binds views
	 * and listeners; every run then reconfigures controls for the current camera type, binds the
	 * monitor, builds or rebinds the GL renderer, restores audio highlights and updates the
	 * orientation button. It runs after connecting, after a switch and on session result 2.
	 */
	private void setupViewInPortraitLayout() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The monitor is detached first and bound again further down once the layout is in
				// place.
				application.setMonitor(null);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				if (mFirstLoad) {
					mFirstLoad = false;

					// Replaces the content view set in onCreate, so every view is looked up again
					// below.
					setupTemplateLayout(R.layout.v2_monitor_stats_skl, "Guardzilla", false, "help");

					// 相机选择
					lblStatusMonitor = (TextView) findViewById(R.id.lblTitle);
					lvCameraList = (ListView) findViewById(R.id.lvCameraList);
					btnSelectCamera = findViewById(R.id.btnSelectCamera);

					btnBackMonitor = findViewById(R.id.btnBack);

					btnNext = findViewById(R.id.btnNext);
					btnNext.setVisibility(View.INVISIBLE);
					btnHelp = findViewById(R.id.btnHelp);
					btnHelp.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View view) {
							// Open the help page for this activity
							Intent i = new Intent(getApplicationContext(), HelpActivity.class);
							i.putExtra("package", packageName);
							i.putExtra("class", className);
							startActivity(i);
							finish();
						}
					});

					imgBattery = (ImageView) findViewById(R.id.imgBattery);
					imgBattery.setVisibility(View.GONE);

					// 相机列表
					if (mDeviceAdapter == null) {
						mDeviceAdapter = new MonitorDeviceAdapter(activity, R.layout.monitor_device_2_layout, mFilterDeviceList);
						mDeviceAdapter.selectedUID = mDevUID;
						lvCameraList.setAdapter(mDeviceAdapter);
					}

					lvCameraList.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
							// Taps are ignored while a switch is running or when the row is the
							// camera already shown.
							if (!isSwitching) {
								DeviceListItem item = (DeviceListItem) mDeviceAdapter.getItem(position);
								if (!item.UID.equals(mDevUID)) {
									// Row positions map straight into deviceList because
									// showCameraSelect builds the rows in that order.
									Device device = deviceList.get(position);
									switchCamera(device);
								}
							}
						}
					});

					// The list is shown only when there is a second camera to switch to.
					if (deviceList.size() > 1) {
						lvCameraList.setVisibility(View.VISIBLE);
					} else {
						lvCameraList.setVisibility(View.GONE);
					}

					showCameraSelect();

					btnAppMenu = findViewById(R.id.btnAppMenu);
					if (btnAppMenu == null) {
						btnAppMenu = new View(activity);
					}
					// btnViewMore below is this same btnAppMenu view, so it carries the statistics
					// toggle and stays hidden until video arrives.
					btnAppMenu.setVisibility(View.INVISIBLE);

					imgWifiStrength = (ImageView) findViewById(R.id.imgWifiStrength);

					imgOverallStrength = (ImageView) findViewById(R.id.imgOverallStrength);

					txtWifiStrength = (TextView) findViewById(R.id.txtWifiStrength);
					txtOverallStrength = (TextView) findViewById(R.id.txtOverAllStrength);


					lblBitrate = (TextView) findViewById(R.id.lblBitrateStats);
					lblFPS = (TextView) findViewById(R.id.lblFPS);
					lblDropped = (TextView) findViewById(R.id.lblDropped);
					lblStats = (TextView) findViewById(R.id.lblBitrate);


					imgPreview = (ImageView) findViewById(R.id.imgPreview);
					vwPreview = findViewById(R.id.vwPreview);

					btnCameraMode = findViewById(R.id.btnCameraMode);

					// 音量
					sbVolume = (SeekBar) findViewById(R.id.sbVolume);

					// 视频信息及调节布局
					btnViewMore = findViewById(R.id.btnAppMenu);
					rlVideoInfo = (RelativeLayout) findViewById(R.id.rlVideoInfo);
					rlVolume = (RelativeLayout) findViewById(R.id.rlVolume);
					rlBrightness = (RelativeLayout) findViewById(R.id.rlBrightness);
					rlContrast = (RelativeLayout) findViewById(R.id.rlContrast);
					rlPOV = (RelativeLayout) findViewById(R.id.rlPOV);
					btnVolume = findViewById(R.id.btnVolume);
					btnBrightness = findViewById(R.id.btnBrightness);
					btnContrast = findViewById(R.id.btnContrast);
					btnPOV = findViewById(R.id.btnPOV);
					btnCeiling = findViewById(R.id.btnCeiling);
					sbBrightness = (SeekBar) findViewById(R.id.sbBrightness);
					sbContrast = (SeekBar) findViewById(R.id.sbContrast);

					btnSave = findViewById(R.id.btnSave);
					btnReset = findViewById(R.id.btnReset);

					sbVolume.setOnSeekBarChangeListener(volumeChangeListener);

					// Remember the current view angles
					btnSave.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							mSavedPitch = mLastPitch;
							mSavedYaw = mLastYaw;
						}
					});
					btnReset.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {

						}
					});

					// 音量布局显示隐藏
					btnVolume.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// 判断音量调节布局是否显示
							if (rlVolume.getVisibility() == View.VISIBLE) {
								rlVolume.setVisibility(View.GONE);
								((ImageView) btnVolume).clearColorFilter();
							} else {
								rlVolume.setVisibility(View.VISIBLE);
								((ImageView) btnVolume).setColorFilter(Color.argb(255, 0, 255, 0));
							}
							// 其他布局隐藏
							rlBrightness.setVisibility(View.GONE);
							rlContrast.setVisibility(View.GONE);
							rlPOV.setVisibility(View.GONE);
							((ImageView) btnBrightness).clearColorFilter();
							((ImageView) btnContrast).clearColorFilter();
							((ImageView) btnPOV).clearColorFilter();
						}
					});
					// 亮度布局显示隐藏
					btnBrightness.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {

							// 判断亮度布局是否显示
							if (rlBrightness.getVisibility() == View.VISIBLE) {
								rlBrightness.setVisibility(View.GONE);
								((ImageView) btnBrightness).clearColorFilter();
							} else {
								rlBrightness.setVisibility(View.VISIBLE);
								((ImageView) btnBrightness).setColorFilter(Color.argb(255, 0, 255, 0));
							}
							rlVolume.setVisibility(View.GONE);
							rlContrast.setVisibility(View.GONE);
							rlPOV.setVisibility(View.GONE);
							((ImageView) btnVolume).clearColorFilter();
							((ImageView) btnContrast).clearColorFilter();
							((ImageView) btnPOV).clearColorFilter();
						}
					});
					// 对比度布局显示隐藏
					btnContrast.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {

							// 判断对比度布局是否显示
							if (rlContrast.getVisibility() == View.VISIBLE) {
								rlContrast.setVisibility(View.GONE);
								((ImageView) btnContrast).clearColorFilter();
							} else {
								rlContrast.setVisibility(View.VISIBLE);
								((ImageView) btnContrast).setColorFilter(Color.argb(255, 0, 255, 0));
							}

							rlVolume.setVisibility(View.GONE);
							rlBrightness.setVisibility(View.GONE);
							rlPOV.setVisibility(View.GONE);
							((ImageView) btnVolume).clearColorFilter();
							((ImageView) btnBrightness).clearColorFilter();
							((ImageView) btnPOV).clearColorFilter();
						}
					});
					// Same rule as the volume, brightness and contrast buttons: the pressed button
					// toggles its own panel and green highlight, and the other panels close with
					// their highlights cleared, so at most one panel is open.
					btnPOV.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (rlPOV.getVisibility() == View.VISIBLE) {
								rlPOV.setVisibility(View.GONE);
								((ImageView) btnPOV).clearColorFilter();
							} else {
								rlPOV.setVisibility(View.VISIBLE);
								((ImageView) btnPOV).setColorFilter(Color.argb(255, 0, 255, 0));
							}
							// 其他布局隐藏
							rlVolume.setVisibility(View.GONE);
							rlBrightness.setVisibility(View.GONE);
							rlContrast.setVisibility(View.GONE);
							((ImageView) btnVolume).clearColorFilter();
							((ImageView) btnBrightness).clearColorFilter();
							((ImageView) btnContrast).clearColorFilter();
						}
					});
					// Toggles the statistics panel, bringing it above the video when shown.
					btnViewMore.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (rlVideoInfo.getVisibility() == View.VISIBLE) {
								rlVideoInfo.setVisibility(View.GONE);
							} else {
								rlVideoInfo.setVisibility(View.VISIBLE);
								rlVideoInfo.bringToFront();
							}
						}
					});

					// 亮度调节SeekBar
					sbBrightness.setOnSeekBarChangeListener(mBrightnessListener);
					// 对比度调节SeekBar
					sbContrast.setOnSeekBarChangeListener(mContrastListener);

					// Signal strength status items
					lblWifiIndicator = (TextView) findViewById(R.id.lblWifiStrengthIndicator);
					lblWifiMessage = (TextView) findViewById(R.id.lblWifiStrengthMessage);
					// The message gets a red asterisk prefix and starts hidden along with the
					// indicator.
					lblWifiMessage.setText(Html.fromHtml(String.format("<font color='#ff0000'>*</font> %s", getText(R.string.consider_reposition))));
					lblWifiIndicator.setVisibility(View.INVISIBLE);
					lblWifiMessage.setVisibility(View.GONE);

					// 视角设置，截图
					btnTakeSnapshot = (ImageView) findViewById(R.id.btnTakeSnapshot);
					btnSetPOV = findViewById(R.id.btnSetPOV);
					btnShowPOV = findViewById(R.id.btnShowPOV);
					llControls = (LinearLayout) findViewById(R.id.controlLayout);

					// 控制按钮
					btnStartListening = (ImageView) findViewById(R.id.btnStartListening);
					btnStartSpeaking = (ImageView) findViewById(R.id.btnStartSpeaking);
					btnPanic = (ImageView) findViewById(R.id.btnPanic);

					rlBuffering = (RelativeLayout) findViewById(R.id.rlBuffering);

					// Setup the required onclick events
					btnTakeSnapshot.setOnTouchListener(activity);
					// The snapshot button uses onTouch rather than a click listener so it can
					// darken while pressed; onTouch calls onClick when the finger lifts inside it.
					btnBackMonitor.setOnClickListener(activity);

					// Hide the video info button until video arrives
					btnViewMore.setVisibility(View.INVISIBLE);

					// 360°引导布局
					vw360tutorial = findViewById(R.id.vw360tutorial);
					btn360close = findViewById(R.id.btn360Close);
				}

				// Control visibility by camera type: type 3 hides listen and talk and drops panic,
				// types 1, 2 and 5 show all three, and any other type shows listen and talk
				// without panic.
				if (application.getCamera().getCameraType() == 3) {
					btnStartListening.setVisibility(View.INVISIBLE);
					btnStartSpeaking.setVisibility(View.INVISIBLE);
					btnPanic.setVisibility(View.GONE);
				} else {
					if (application.getCamera().getCameraType() == 1 || application.getCamera().getCameraType() == 2 || application.getCamera().getCameraType() == 5) {
						btnStartListening.setVisibility(View.VISIBLE);
						btnStartSpeaking.setVisibility(View.VISIBLE);
						btnPanic.setVisibility(View.VISIBLE);
					} else {
						btnStartListening.setVisibility(View.VISIBLE);
						btnStartSpeaking.setVisibility(View.VISIBLE);
						btnPanic.setVisibility(View.GONE);
					}
				}

				// Disable the listen and talk buttons until video is received
				btnStartSpeaking.setEnabled(false);
				// receiveFrameInfo enables both buttons on the first callback that carries data.
				btnStartListening.setEnabled(false);

				// Modify the page layout based on the current camera Type
				if (application.getCamera().getCameraType() != 4 && application.getCamera().getCameraType() != 6) {
					vw360tutorial.setVisibility(View.GONE);
					btnStartSpeaking.setImageResource(R.drawable.talk);
					if (application.getCamera().getCameraType() == 3) {
						// The control row weight sum is 3 for type 3 and for types 4 and 6, and 4
						// for other types.
						llControls.setWeightSum(3);
					} else {
						llControls.setWeightSum(4);
					}
				} else {
					// The tutorial shows until its close button writes the 360Tutorial key; only
					// the key's presence is checked, not its value.
					if (application.signupPrefs.contains("360Tutorial")) {
						vw360tutorial.setVisibility(View.GONE);
					} else {
						vw360tutorial.setVisibility(View.VISIBLE);
						btn360close.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								SharedPreferences.Editor edit = application.signupPrefs.edit();
								edit.putBoolean("360Tutorial", true);
								edit.commit();
								vw360tutorial.setVisibility(View.GONE);
							}
						});
					}
					llControls.setWeightSum(3);
					btnStartSpeaking.setImageResource(R.drawable.twoway);
					btnSetPOV.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Stores the renderer's second orientation angle as the device's home
							// angle and persists it; btnShowPOV and camera switches return to it.
							float[] angles = mSurfaceRenderImpl.getOrientation();
							DeviceDataSource devicesource = new DeviceDataSource(activity);
							devicesource.open();
							mDevice.setAngle(angles[1]);
							devicesource.updateDevice(mDevice);
							devicesource.close();
							Toast.makeText(activity, getText(R.string.home_view_set), Toast.LENGTH_SHORT).show();
						}
					});
					btnShowPOV.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							float currentAngle = mDevice.getAngle();
							if (mSurfaceRenderImpl != null) {
								mSurfaceRenderImpl.setOrientation(0, currentAngle);
							}
						}
					});
				}

				// Set the onclick and ontouch listeners to the buttons
				if (application.getCamera().getCameraType() != 4 && application.getCamera().getCameraType() != 6) {
					// For types other than 4 and 6, listen and talk are separate toggles that
					// toggleAudio keeps exclusive.
					btnStartListening.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							toggleAudio(SPEAKER);
						}
					});

					btnStartSpeaking.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							toggleAudio(MICROPHONE);
						}
					});
					btnPanic.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (application.getCamera() != null) {
								if (application.getCamera().getCameraType() == 3) {
									// Display a message saying that the selected camera does not support panic mode
									new AlertDialog.Builder(activity).setTitle("Not Supported").setMessage("The selected camera does not support this function!").setCancelable(true).setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
								} else {
									// Seek confirmation from the user before enabling panic mode
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
									alertDialog.setTitle(getText(R.string.panic_alert)).setMessage(getText(R.string.panic_alert_msg)).setCancelable(true).setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											application.setPanicState();
											dialog.dismiss();
										}
									}).show();
								}
							}
						}
					});
				} else {
					// For types 4 and 6 listening can run alongside speaking; pressing listen
					// while both run turns only the microphone off, otherwise it toggles
					// listening.
					btnStartListening.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (application.isSpeaking && application.isListening) {
								toggleAudio(MICROPHONE);
							} else {
								toggleAudio(SPEAKER);
							}
						}
					});

					btnStartSpeaking.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Talk on types 4 and 6 moves between states: idle turns listening
							// then speaking on; listening only adds speaking; both on turns
							// listening then speaking off; speaking only turns listening on and
							// speaking off.
							if (!application.isListening) {
								toggleAudio(SPEAKER);
							} else {
								if (application.isListening && application.isSpeaking) {
									toggleAudio(SPEAKER);
								}
							}
							toggleAudio(MICROPHONE);
						}
					});
				}

				// Get and set the camera name text
				String title = "";
				if (application.getCamera() != null) {
					title = application.getCamera().getName();
				} else {
					title = "Camera Not Found";
				}

				try {
					rlMonitorContainer = (RelativeLayout) findViewById(R.id.monitor_container);
					tutkMonitor = (Monitor) findViewById(R.id.monitor);
					// The bound Monitor becomes the application's render target for non-GL video.
					application.setMonitor(tutkMonitor);

					// Zoom is capped at 3x; mSetZoom makes the next frame set the starting zoom,
					// 2x for type 5 and 1x otherwise.
					tutkMonitor.setMaxZoom(3.0f);
					mSetZoom = true;

					WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					Point size = new Point();      // 屏幕大小
					display.getSize(size);         // 获取屏幕大小
					// Reuses the GL renderer if it exists, only rebinding its surfaces to the
					// possibly new camera; otherwise builds it.
					rendererSetup(false);
					// Before the GL surface exists, the view switch is left to
					// surfaceCreateFinish.
					if (mSurfaceCreated) {
						showCameraView();
					}
					final String titleText = title;
					// Update the UI elements accordingly
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Updating the title strings for the screen
							lblStatusMonitor.setText(titleText);
							// Audio that was on before this rebuild is started again on the
							// current camera; speaking is restarted here only for types other than
							// 4 and 6.
							if (application.isSpeaking == true && application.getCamera().getCameraType() != 4 && application.getCamera().getCameraType() != 6) {
								btnStartSpeaking.setColorFilter(Color.argb(255, 0, 255, 0));
								application.getCamera().startSpeaking(Camera.DEFAULT_AV_CHANNEL);
							}
							if (application.isListening == true) {
								btnStartListening.setColorFilter(Color.argb(255, 0, 255, 0));
								application.getCamera().startListening(Camera.DEFAULT_AV_CHANNEL);
							}
						}
					});
				} catch (Exception ex) {
					Guardzilla.appendLog(ex.getMessage(), activity.getClass().getSimpleName());
				}

				// Set the button to the correct texture
				switch (mDevice.getOrientation()) {
					case 0: // Tabletop
						((ImageView) btnCeiling).setImageResource(R.drawable.v2_button_tabletop);
						break;
					case 1: // Wall mount
						((ImageView) btnCeiling).setImageResource(R.drawable.v2_button_wall);
						break;
					case 2: // Ceiling mount
						((ImageView) btnCeiling).setImageResource(R.drawable.v2_button_ceiling);
						break;
				}
				btnCeiling.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						// 隐藏其他布局
						rlVolume.setVisibility(View.GONE);
						rlBrightness.setVisibility(View.GONE);
						rlContrast.setVisibility(View.GONE);
						rlPOV.setVisibility(View.GONE);
						((ImageView) btnVolume).clearColorFilter();
						((ImageView) btnBrightness).clearColorFilter();
						((ImageView) btnContrast).clearColorFilter();
						((ImageView) btnPOV).clearColorFilter();
						// Cycle tabletop -> wall -> ceiling -> tabletop
						int mode = 1;
						// Any stored value other than 0, 1 or 2 leaves mode at 1, so it falls back
						// to wall.
						if (mDevice.getOrientation() == 0) {
							mode = 1;
							((ImageView) btnCeiling).setImageResource(R.drawable.v2_button_wall);
						} else if (mDevice.getOrientation() == 1) {
							mode = 2;
							((ImageView) btnCeiling).setImageResource(R.drawable.v2_button_ceiling);
						} else if (mDevice.getOrientation() == 2) {
							mode = 0;
							((ImageView) btnCeiling).setImageResource(R.drawable.v2_button_tabletop);
						}

						// Apply the changes to the view
						mDevice.setOrientation(mode);
						// The new mode goes to both the view and the native renderer before being
						// saved.
						svMonitor360.setCameraOrientation(mode);
						mSurfaceRenderImpl.setFishEyePosition(mode);

						// Save the changes to the camera object
						DeviceDataSource devicesource = new DeviceDataSource(activity);
						devicesource.open();
						devicesource.updateDevice(mDevice);
						devicesource.close();

						mSurfaceRenderImpl.getOrientation();

						// Rebuild the renderer for the new orientation
						mSurfaceViewRenderer = null;
						// Clearing mSurfaceViewRenderer forces rendererSetup to build a new view
						// and renderer, and true restarts the stream so it attaches to the new
						// texture.
						rendererSetup(true);
					}
				});

				// Refreshes the signal and statistics labels with the current values.
				SetStrengthImages();
			}
		});
	}

	/**
	 * Chooses which view shows video. For types other than 4 and 6 the GL view is hidden, moved
	 * one container width to the left and sized to the container, and the Monitor is put in front;
	 * for types 4 and 6 the GL view fills the container at x 0 and is put in front.
	 */
	private void showCameraView() {
		if (application.getCamera().getCameraType() != 4 && application.getCamera().getCameraType() != 6) {
			tutkMonitor.setVisibility(View.VISIBLE);
			svMonitor360.setVisibility(View.INVISIBLE);
			svMonitor360.setX(-1 * rlMonitorContainer.getMeasuredWidth());
			ViewGroup.LayoutParams params = svMonitor360.getLayoutParams();
			params.height = rlMonitorContainer.getMeasuredHeight();
			params.width = rlMonitorContainer.getMeasuredWidth();
			svMonitor360.setLayoutParams(params);
			rlMonitorContainer.bringChildToFront(tutkMonitor);
		} else {
			tutkMonitor.setVisibility(View.INVISIBLE);
			svMonitor360.setVisibility(View.VISIBLE);
			svMonitor360.setX(0);
			ViewGroup.LayoutParams params = svMonitor360.getLayoutParams();
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			svMonitor360.setLayoutParams(params);
			rlMonitorContainer.bringChildToFront(svMonitor360);
		}
	}

	/**
	 * Builds or rebinds the GL path. With no renderer it removes any old RenderView, creates a new
	 * RenderView and SurfaceRender, and defers the camera hookup to surfaceCreateFinish; with a
	 * renderer it only hands the same SurfaceTexture to the current camera again. resetVideo
	 * restarts the stream around the rebuild.
	 */
	private void rendererSetup(boolean resetVideo) {
		if (mSurfaceViewRenderer == null) {
			if (svMonitor360 != null) {
				// The old view is paused before removal so it stops rendering.
				svMonitor360.onPause();
				rlMonitorContainer.removeView(svMonitor360);
				svMonitor360 = null;
			}
			final DisplayMetrics dm = getResources().getDisplayMetrics();

			ppi = (dm.xdpi + dm.ydpi) / 2;
			Guardzilla.appendLog("Get PPI: " + ppi);
			// Stopping and restarting the show lets the stream attach to the texture created
			// below.
			if (resetVideo) {
				application.getCamera().stopShow(Camera.DEFAULT_AV_CHANNEL);
				application.getCamera().startShow(Camera.DEFAULT_AV_CHANNEL);
			}
			svMonitor360 = new RenderView(activity);
			svMonitor360.setCameraOrientation(mDevice.getOrientation());
			svMonitor360.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			rlMonitorContainer.addView(svMonitor360);
			rlMonitorContainer.bringChildToFront(svMonitor360);
			mSurfaceViewRenderer = new SurfaceRender(activity);
			svMonitor360.setRenderer(mSurfaceViewRenderer);
			// Continuous rendering runs renderFrame for every frame, which also keeps the
			// orientation array current.
			svMonitor360.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

			mSurfaceViewRenderer.setRenderListener(new SurfaceRender.RenderListener() {
				@Override
				public void surfaceCreateFinish() {
					Guardzilla.appendLog("onSurfaceCreated Finished");
					// The SurfaceTexture exists only once the GL surface is created, so the camera
					// hookup happens in this callback.
					mSurface = new Surface(mSurfaceViewRenderer.getSurfaceTexture());
					// 设置SurfaceTexture大小
					mSurfaceViewRenderer.getSurfaceTexture().setDefaultBufferSize(1712, 1712);

					// The texture buffer is fixed at 1712 by 1712, the same square size
					// HandleSnapshot allocates for decoding.
					if (application.getCamera() != null) {

						// 设置视频相关
						application.getCamera().setSurfaceTexture(mSurfaceViewRenderer.getSurfaceTexture());
						// The same SurfaceTexture is handed over three ways: as the texture, as a
						// 360 surface and as the plain surface.
						application.getCamera().setSurface360(new Surface(mSurfaceViewRenderer.getSurfaceTexture()));


						application.getCamera().getSurfaceTexture().setDefaultBufferSize(1712, 1712);
						application.getCamera().setSurface(mSurface);
						mSurfaceCreated = true;

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showCameraView();
							}
						});
						// A new native renderer is made for each new GL surface and bound to the
						// renderer's texture id, starting in view mode 0 at the device's mount
						// position.
						mSurfaceRenderImpl = new SurfaceRenderImpl();
						mSurfaceRenderImpl.setViewMode(0);
						mSurfaceRenderImpl.setPPI(ppi);
						mSurfaceRenderImpl.native_setTextureId(mSurfaceViewRenderer.getTextureId());
						mSurfaceRenderImpl.setFishEyePosition(mDevice.getOrientation());

						// Mount orientation 0 runs the gravity loop; any other mount stops and
						// joins it, and the null checks keep at most one loop thread across
						// rebuilds.
						if (mDevice.getOrientation() == 0) {
							if (mGravityThread == null) {
								mRunGravity = true;
								GravityEnabled = true;
								mGravityThread = new Thread(mGravityProcess);
								mGravityThread.start();
							}
						} else {
							if (mGravityThread != null) {
								mRunGravity = false;
								GravityEnabled = false;
								try {
									mGravityThread.join();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								mGravityThread = null;
							}
						}
						// The view starts at the device's stored home angle.
						mSurfaceRenderImpl.setAutoRotMode(0);
						float angle = mDevice.getAngle();
						mSurfaceRenderImpl.setOrientation(0, angle);
						orientation = mSurfaceRenderImpl.getOrientation();
					}
				}

				@Override
				public void surfaceChanged(int width, int height) {
					try {
						// Surface size changes go to the native renderer; exceptions are printed.
						mSurfaceRenderImpl.native_onSurfaceChanged(width, height);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void renderFrame() {
					try {
						if (mSurfaceViewRenderer != null) {
							mSurfaceRenderImpl.native_onDrawFrame();
						}
						if (mSurfaceViewRenderer != null) {
							// After each drawn frame the static orientation array is refreshed
							// from the renderer.
							orientation = mSurfaceRenderImpl.getOrientation();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

			// Gestures go straight to the native renderer; only scroll, scale and rotate are used,
			// and scroll and rotate report the event as consumed.
			svMonitor360.setGestureListener(new RenderView.GestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onScale(float factor) {
					if (mSurfaceRenderImpl != null) {
						mSurfaceRenderImpl.onScale(factor);
					}
					return false;
				}

				@Override
				public boolean onRotate(float x, float y) {
					if (mSurfaceRenderImpl != null) {
						mSurfaceRenderImpl.onRotate(x, y);
					}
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
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					Guardzilla.appendLog(String.format("Event 1: %d, Event 2: %d", e1.getAction(), e2.getAction()));
					// Marks the gesture active until either event is ACTION_UP and stamps the time
					// that pauses the gravity loop for 500 ms.
					if (e1.getAction() == MotionEvent.ACTION_UP || e2.getAction() == MotionEvent.ACTION_UP) {
						mTouchActive = false;
					} else {
						mTouchActive = true;
					}
					mGravityLastUpdate = System.currentTimeMillis();
					if (mSurfaceRenderImpl != null) {
						mSurfaceRenderImpl.onScroll(e2.getX(), e2.getY(), distanceX, distanceY);
					}
					return true;
				}

				@Override
				public boolean onScroll2(float x, float y, float distanceX, float distanceY) {
					if (mSurfaceRenderImpl != null) {
						mSurfaceRenderImpl.onScroll(x, y, distanceX, distanceY);
					}
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					return false;
				}
			});
		} else {
			// Rebind path: a new Surface wraps the existing texture and the current camera is
			// pointed at it, so a camera switch needs no GL rebuild.
			mSurface = new Surface(mSurfaceViewRenderer.getSurfaceTexture());
			// 设置SurfaceTexture大小
			mSurfaceViewRenderer.getSurfaceTexture().setDefaultBufferSize(1712, 1712);

			if (application.getCamera() != null) {

				// 设置视频相关
				application.getCamera().setSurfaceTexture(mSurfaceViewRenderer.getSurfaceTexture());
				application.getCamera().setSurface360(new Surface(mSurfaceViewRenderer.getSurfaceTexture()));

				application.getCamera().getSurfaceTexture().setDefaultBufferSize(1712, 1712);
				application.getCamera().setSurface(mSurface);
				mSurfaceCreated = true;
			}
		}
	}

	/**
	 * Switches the audio route: MODE_IN_COMMUNICATION with the speakerphone on, or MODE_NORMAL
	 * with it off.
	 */
	private void toggleSpeakerPhone(boolean flag) {
		if (flag) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setSpeakerphoneOn(true);
		} else {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(false);
		}
	}

	/**
	 * Flips one audio stream and keeps application.isSpeaking and isListening in step. For types
	 * other than 4 and 6 either toggle also stops the other stream, so the two are exclusive; for
	 * types 4 and 6 only the chosen stream changes, so both can run. Button highlights are then
	 * refreshed on the UI thread.
	 */
	private void toggleAudio(int property) {
		// Determine if the audio mode is to speak or listen
		if (property == MICROPHONE) {
			// Determine if the microphone is streaming currently or not
			if (application.isSpeaking) {
				// Turn the microphone stream off;
				if (application.getCamera() != null) {
					application.getCamera().stopSpeaking(Camera.DEFAULT_AV_CHANNEL);
				}
				application.isSpeaking = false;
			} else {
				// Turn the microphone stream on
				if (application.isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
					// With RECORD_AUDIO granted the microphone starts at once; without it
					// isSpeaking stays false and the user sees the rationale before the system
					// prompt.
					if (application.getCamera() != null) {
						application.getCamera().startSpeaking(Camera.DEFAULT_AV_CHANNEL);
					}
					application.isSpeaking = true;
				} else {
					// Display a message to the user before the permission prompt
					isPermissionRequest = true;
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
					alertDialog.setTitle(getString(R.string.permission_needed))
							.setMessage(getString(R.string.record_permission_reason))
							.setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Request code 300 identifies this permission request in the
									// result callback.
									ActivityCompat.requestPermissions(
											activity,
											new String[]{Manifest.permission.RECORD_AUDIO},
											RECORD_REQUEST_CODE);
									dialog.dismiss();
								}
							}).show();
				}
			}
			if (application.getCamera().getCameraType() != 4 && application.getCamera().getCameraType() != 6) {
				if (application.isListening) {
					// Turn the audio stream off
					if (application.getCamera() != null) {
						application.getCamera().stopListening(Camera.DEFAULT_AV_CHANNEL);
					}
					application.isListening = false;
				}
			}
		} else if (property == SPEAKER) {
			// Determine if the speakers are currently being used
			if (application.isListening) {
				// Turn the audio stream off
				if (application.getCamera() != null) {
					application.getCamera().stopListening(Camera.DEFAULT_AV_CHANNEL);
				}
				application.isListening = false;
			} else {
				// Turn the audio stream on
				if (application.getCamera() != null) {
					application.getCamera().startListening(Camera.DEFAULT_AV_CHANNEL);
				}
				application.isListening = true;
			}
			if (application.getCamera().getCameraType() != 4 && application.getCamera().getCameraType() != 6) {
				if (application.isSpeaking) {
					// Turn the microphone stream off
					if (application.getCamera() != null) {
						application.getCamera().stopSpeaking(Camera.DEFAULT_AV_CHANNEL);
					}
					application.isSpeaking = false;
				}
			}
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (application.isSpeaking) {
					btnStartSpeaking.setColorFilter(Color.argb(255, 0, 255, 0));
				} else {
					btnStartSpeaking.clearColorFilter();
				}
				if (application.isListening) {
					btnStartListening.setColorFilter(Color.argb(255, 0, 255, 0));
				} else {
					btnStartListening.clearColorFilter();
				}

				// On types 4 and 6 two-way audio is shown on the talk button alone, so listen's
				// highlight is cleared while both run.
				if ((application.getCamera().getCameraType() == 4 || application.getCamera().getCameraType() == 6)) {
					if (application.isSpeaking && application.isListening) {
						btnStartSpeaking.setColorFilter(Color.argb(255, 0, 255, 0));
						btnStartListening.clearColorFilter();
					}
				}
			}
		});
	}

	/**
	 * Maps the checked quality radio button to its quality constant and sends it to the camera; an
	 * id matching none sends 0.
	 */
	private void setQuality() {
		int videoQuality = 0;
		switch (checkedButtonId) {
			case R.id.rboMax:
				videoQuality = AVIOCTRLDEFs.AVIOCTRL_QUALITY_MAX;
				break;
			case R.id.rboHigh:
				videoQuality = AVIOCTRLDEFs.AVIOCTRL_QUALITY_HIGH;
				break;
			case R.id.rboMedium:
				videoQuality = AVIOCTRLDEFs.AVIOCTRL_QUALITY_MIDDLE;
				break;
			case R.id.rboLow:
				videoQuality = AVIOCTRLDEFs.AVIOCTRL_QUALITY_LOW;
				break;
			case R.id.rboMin:
				videoQuality = AVIOCTRLDEFs.AVIOCTRL_QUALITY_MIN;
				break;
		}

		if (application.getCamera() != null) {
			Guardzilla.appendLog("Updating the picture quality settings.");
			application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(Camera.DEFAULT_AV_CHANNEL, (byte) videoQuality));
		}
	}

	/**
	 * Pauses GL rendering and stops the gravity thread, then on a worker thread waits 500 ms and
	 * checks whether the whole app went to the background. If so, the stream and audio stop,
	 * listeners are removed, wentToBackground is set so the next onCreate or onResume restarts
	 * from MainActivity, and the camera is disconnected unless an arm or disarm is running. If
	 * not, only the stream, audio and listeners stop.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {

			if (svMonitor360 != null) {
				svMonitor360.onPause();
			}
			if (mGravityThread != null) {
				mRunGravity = false;
				GravityEnabled = false;
				// The join runs on the UI thread; the loop exits within about one 10 ms sleep once
				// both flags are false.
				mGravityThread.join();
				mGravityThread = null;
			}
			if (orientationChange) {
				orientationChange = false;
			} else {
				new Thread(new Runnable() {

					@Override
					public void run() {

						try {

							Thread.sleep(500);
						} catch (Exception ex) {
							Guardzilla.appendLog(ex.getMessage(), activity.getClass().getSimpleName());
						}

						boolean isBackground = false;
						isBackground = application.isApplicationSentToBackground(activity);
						if (isBackground) {
							application.wentToBackground = true;
							// disable the background camera video stream
							if (application.getCamera() != null) {
								application.getCamera().stopShow(Camera.DEFAULT_AV_CHANNEL);

								// toggleAudio clears isSpeaking and isListening here, so onResume
								// does not restart audio after a pause.
								if (application.isSpeaking) {
									toggleAudio(MICROPHONE);
								}
								if (application.isListening) {
									toggleAudio(SPEAKER);
								}

								application.getCamera().unregisterIOTCListener(activity);
								application.getCamera().SetCameraListener(null);
							}
							application.setMonitor(null);

							if (!application.isArmDisarmRunning()) {
								Log.i("Guardzilla", "Stopping the camera video/audio streams");
								application.disconnectCamera();
								application.uninitCamera();
							}
						} else {
							// stop getting video on the activity
							if (application.getCamera() != null) {
								try {
									application.getCamera().stopShow(Camera.DEFAULT_AV_CHANNEL);
									if (application.isSpeaking) {
										toggleAudio(MICROPHONE);
									}
									if (application.isListening) {
										toggleAudio(SPEAKER);
									}

									application.getCamera().unregisterIOTCListener(activity);
									application.getCamera().SetCameraListener(null);
								} catch (Exception ex) {
									Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
								}
							}
						}
					}
				}).start();
			}
		} catch (Exception ex) {
			Guardzilla.appendLog(ex.getMessage(), this.getClass().getSimpleName());
		}
	}

	/**
	 * Rebinds the application context, resumes the GL view and routes audio to communication mode
	 * with the speakerphone on. After a trip to the background it restarts from MainActivity;
	 * otherwise it re-registers the listeners and restarts the stream and any active audio on a
	 * worker thread.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		application = (Guardzilla) getApplication();
		// The prefs are reloaded when the application no longer holds them, since later code reads
		// UserID and the tutorial key from them.
		if (application.signupPrefs == null) {
			application.signupPrefs = getSharedPreferences("SIGNUP_PREFS", MODE_PRIVATE);
		}
		application.setContext(this);
		if (svMonitor360 != null) {
			svMonitor360.onResume();
		}
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		audioManager.setSpeakerphoneOn(true);
		Guardzilla.appendLog("Got to onResume()", this.getClass().getSimpleName());
		if (application.wentToBackground) {
			application.wentToBackground = false;
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(i);
			finish();
		} else {
			if (application.getCamera() != null) {
				application.getCamera().registerIOTCListener(activity);
				application.getCamera().SetCameraListener(this);
				new Thread(new Runnable() {
					@Override
					public void run() {
						application.getCamera().startShow(Camera.DEFAULT_AV_CHANNEL);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (application.isSpeaking) {
									btnStartSpeaking.setColorFilter(Color.argb(255, 0, 255, 0));
								}
								if (application.isListening) {
									btnStartListening.setColorFilter(Color.argb(255, 0, 255, 0));
								}
							}
						});
						if (application.isSpeaking) {
							application.getCamera().startSpeaking(Camera.DEFAULT_AV_CHANNEL);
						}
						if (application.isListening) {
							application.getCamera().startListening(Camera.DEFAULT_AV_CHANNEL);
						}

					}
				}).start();
			}
		}
	}

	/**
	 * Both back ids lead to MainActivity through redirect; the snapshot id arrives here from
	 * onTouch. A null view does nothing, which covers onBackPressed before the views are bound.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent = null;
			switch (view.getId()) {
				case R.id.btnBack:
				case R.id.btnBackMonitor:
					intent = new Intent(getApplicationContext(), MainActivity.class);
					break;
				case R.id.btnTakeSnapshot: // 截图
					snapshot();
					break;
			}
			if (intent != null) {
				redirect(intent);
			}
		}
	}

	@Override
	public void onBackPressed() {
		onClick(btnBackMonitor);
	}

	/**
	 * Leaves the monitor: if video was received it first captures the last image and stops the
	 * video, then detaches the monitor and listeners, and always starts the target and finishes.
	 * An exception in the capture or stop is logged and does not block leaving.
	 */
	private void redirect(Intent i) {
		if (application.getCamera() != null) {
			if (m_GotVideo) {
				try {
					// The capture is requested while the stream is still running, before
					// stopVideo.
					takeLastImage();
					application.stopVideo();
				} catch (Exception ex) {
					Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
				}
			}

			application.setMonitor(null);

			if (application.getCamera() != null) {
				application.getCamera().unregisterIOTCListener(activity);
				application.getCamera().SetCameraListener(null);
			}
		}
		startActivity(i);
		finish();
	}

	/**
	 * Starts a snapshot into external storage /Snapshot/Guardzilla under a timestamp name by
	 * handing the path to the camera's setSnapshot; HandleSnapshot and OnSnapshotComplete later
	 * read the same mFilePath. Nothing happens without a camera or mounted storage, and the return
	 * value is always an empty string.
	 */
	private String snapshot() { // 截图
		if (application.getCamera() != null) {
			try {
				if (isSDCardValid()) {
					snapshotProcess = true;

					File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
					File targetFolder = new File(rootFolder.getAbsolutePath() + "/Guardzilla");
					// mkdir creates one level, so the root is made before the Guardzilla
					// subfolder; a false result is ignored and only a SecurityException is logged.
					if (!rootFolder.exists()) {
						try {
							rootFolder.mkdir();
						} catch (SecurityException se) {
							Guardzilla.appendLog(Arrays.toString(se.getStackTrace()), activity.getClass().getSimpleName());
						}
					}
					if (!targetFolder.exists()) {
						try {
							targetFolder.mkdir();
						} catch (SecurityException se) {
							Guardzilla.appendLog(Arrays.toString(se.getStackTrace()), activity.getClass().getSimpleName());
						}
					}
					String file = targetFolder.getAbsoluteFile() + "/" + getFileNameWithTime();
					mFilePath = file;
					application.getCamera().setSnapshot(this, mFilePath);
				}
			} catch (Exception ex) {
				Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
				Guardzilla.appendLog(ex.getMessage());
			}
		}
		return "";
	}

	/**
	 * Saves the current view as UID-background.jpg under LastImage/Guardzilla. Types other than 4
	 * and 6 ask the camera to write it; types 4 and 6 read the GL view back through captureBitmap
	 * and saveImage. Returns an empty string in every case.
	 */
	private String takeLastImage() {
		if (application.getCamera() != null) {
			try {
				if (isSDCardValid()) {
					snapshotProcess = true;

					File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LastImage/");
					File targetFolder = new File(rootFolder.getAbsolutePath() + "/Guardzilla");
					if (!rootFolder.exists()) {
						try {
							rootFolder.mkdir();
						} catch (SecurityException se) {
							Guardzilla.appendLog(Arrays.toString(se.getStackTrace()), activity.getClass().getSimpleName());
						}
					}
					if (!targetFolder.exists()) {
						try {
							targetFolder.mkdir();
						} catch (SecurityException se) {
							Guardzilla.appendLog(Arrays.toString(se.getStackTrace()), activity.getClass().getSimpleName());
						}
					}
					String file = targetFolder.getAbsoluteFile() + "/" + application.getCamera().getUID() + "-background.jpg";
					mFilePath = file;
					if (application.getCamera().getCameraType() != 4 && application.getCamera().getCameraType() != 6) {
						application.getCamera().setLastImage(this, mFilePath);
					} else {
						// 保存图片
						captureBitmap(new BitmapReadyCallbacks() {
							@Override
							public void onBitmapReady(Bitmap bitmap) {
							}
						});
					}
				}
			} catch (Exception ex) {
				Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
				Guardzilla.appendLog(ex.getMessage());
			}
		}
		return "";
	}

	/**
	 * Builds IMG_ followed by the year, two-digit month and day, an underscore, two-digit hour,
	 * minute and second, and .jpg. Calendar.MONTH counts from 0, hence the +1, and a month of 3
	 * becomes 03.
	 */
	private static String getFileNameWithTime() {
		Calendar c = Calendar.getInstance();
		int m_year = c.get(Calendar.YEAR);
		int m_month = c.get(Calendar.MONTH) + 1;
		int m_day = c.get(Calendar.DAY_OF_MONTH);
		int m_hour = c.get(Calendar.HOUR_OF_DAY);
		int m_minute = c.get(Calendar.MINUTE);
		int m_sec = c.get(Calendar.SECOND);
		c.get(Calendar.MILLISECOND);

		StringBuilder sb = new StringBuilder();
		sb.append("IMG_");
		sb.append(m_year);
		if (m_month < 10)
			sb.append('0');
		sb.append(m_month);
		if (m_day < 10)
			sb.append('0');
		sb.append(m_day);
		sb.append('_');
		if (m_hour < 10)
			sb.append('0');
		sb.append(m_hour);
		if (m_minute < 10)
			sb.append('0');
		sb.append(m_minute);
		if (m_sec < 10)
			sb.append('0');
		sb.append(m_sec);
		sb.append(".jpg");

		return sb.toString();
	}

	/**
	 * True only when external storage is mounted for reading and writing; read-only storage
	 * returns false.
	 */
	private static boolean isSDCardValid() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Layout mode set by reScaleMonitor: portrait, landscape fitted by height (ROW_MAJOR) or
	 * landscape fitted by width (COL_MAJOR).
	 */
	static enum FrameMode {
		PORTRAIT, LANDSCAPE_ROW_MAJOR, LANDSCAPE_COL_MAJOR;
	}

	/**
	 * Frame callback: records the video size, applies the pending zoom once, and on the first
	 * frame while the buffering overlay is up marks video as received, logs success and hides the
	 * overlay. receiveFrameInfo can hide it first; whichever does clears hideBufferMessage so the
	 * other does nothing.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap frameBitmap) {
		if (frameBitmap.getWidth() != mVideoWidth || frameBitmap.getHeight() != mVideoHeight) {
			mVideoWidth = frameBitmap.getWidth();
			mVideoHeight = frameBitmap.getHeight();
		}
		if (mSetZoom) {
			mSetZoom = false;
			// Type 5 starts zoomed to 2x within the 3x maximum; others start at 1x.
			if (application.getCamera().getCameraType() == 5) {
				tutkMonitor.setCurrentZoom(2.0f);
			} else {
				tutkMonitor.setCurrentZoom(1.0f);
			}
		}

		if (hideBufferMessage && rlBuffering.getVisibility() == View.VISIBLE) {
			hideBufferMessage = false;
			m_GotVideo = true;
			addReportLog("Video Success");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rlBuffering.setVisibility(View.GONE);
					if (vwPreview != null) {
						vwPreview.setVisibility(View.GONE);
					}
					Guardzilla.appendLog("Hiding the buffering view", activity.getClass().getSimpleName());
				}
			});
		}
	}

	/**
	 * Sends a report entry with the camera's session mode and UID, or mode -1 and an empty UID
	 * when there is no camera.
	 */
	private void addReportLog(String logMessage) {
		int mode = -1;
		String uid = "";
		if (application.getCamera() != null) {
			mode = application.getCamera().getSessionMode();
			uid = application.getCamera().getUID();
		}
		application.addReportLog(logMessage, uid, mode);
	}

	/**
	 * Fits the monitor to the screen once the video size is known (both nonzero), keeping the
	 * video aspect. Portrait and square screens fill the width; landscape either fits the width
	 * and pads the top, or fits the height and pads the left, depending on whether the current
	 * width already exceeds the screen.
	 */
	private void reScaleMonitor() 
	{
		if (0 != mVideoHeight && 0 != mVideoWidth)
		{
			Display display = getWindowManager().getDefaultDisplay();
			Point point = new Point();
			display.getSize(point);
			final int screenWidth = point.x;
			final int screenHeight = point.y;
			final SurfaceView surfaceView = application.getMonitor();
			if (surfaceView != null)
			{
				if (screenHeight >= screenWidth) 
				{
					mFrameMode = FrameMode.PORTRAIT;
					final ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
 					lp.width = screenWidth; 
 					// Width-fit height: a 1280 by 720 video on a 1080-pixel-wide screen gives 720
 					// × 1080 / 1280 = 607.5, truncated to 607.
 					lp.height = (int)((float)(mVideoHeight * screenWidth) / mVideoWidth);
				 		
				}
				else
				{
	 				int actionBarHeight = 0; 
					if (surfaceView.getLayoutParams().width > screenWidth) 
					{
						mFrameMode = FrameMode.LANDSCAPE_COL_MAJOR;
						surfaceView.getLayoutParams().width = screenWidth;
						surfaceView.getLayoutParams().height = (int)((float)(mVideoHeight * screenWidth) / mVideoWidth);
						final int scrollViewHeight = surfaceView.getLayoutParams().height;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Top padding centres the video: a 1080-high screen and a 607-high
								// view give (1080 - 607) / 2 = 236.
								surfaceView.setPadding(0,(screenHeight - scrollViewHeight) / 2, 0, 0);
							}
						});
					}
					else
					{
						mFrameMode = FrameMode.LANDSCAPE_ROW_MAJOR;
						surfaceView.getLayoutParams().height = screenHeight- actionBarHeight;
						// Height-fit width: a 1080-high screen and a 1280 by 720 video give 1080 ×
						// 1280 / 720 = 1920, so on a 1920-wide screen the left padding is 0.
						surfaceView.getLayoutParams().width = (int) ((float)((screenHeight - actionBarHeight) * mVideoWidth) / mVideoHeight);

						final int scrollViewWidth = surfaceView.getLayoutParams().width;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								surfaceView.setPadding((screenWidth-scrollViewWidth)/2,0,0,0);
							}
						});
					}
				}
				mMiniVideoHeight = surfaceView.getLayoutParams().height;
				mMiniVideoWidth  = surfaceView.getLayoutParams().width;
				runOnUiThread(new Runnable() {
					public void run() 
					{
						// Re-apply the layout params so the size change takes effect
						surfaceView.setLayoutParams(surfaceView.getLayoutParams());
					}
				});
			}
		}
	}

	/**
	 * Writes the score, bitrate, frame rate and drop percentage into their labels on the UI
	 * thread, picking the icon by score: above 80 good, above 40 poor, otherwise bad. Each view is
	 * null-checked, so it can run before the layout is bound.
	 */
	private void SetStrengthImages() {
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				try
				{
					if (imgOverallStrength != null)
					{
						if (txtOverallStrength != null) {
							// Formatted with no decimals, so 80.4 shows as 80% yet still counts as
							// above 80.
							txtOverallStrength.setText(String.format("%.0f%%", mOverallStrength));
						}
						if (mOverallStrength > 80)
						{
							imgOverallStrength.setImageDrawable(getResources().getDrawable(R.drawable.gz_conn_good));
						}
						else if (mOverallStrength > 40)
						{
							imgOverallStrength.setImageDrawable(getResources().getDrawable(R.drawable.gz_conn_poor));
						}
						else
						{
							imgOverallStrength.setImageDrawable(getResources().getDrawable(R.drawable.gz_conn_bad));
						}
					}
					if (lblBitrate != null) {
						lblBitrate.setText(String.format("%d Kbps", mCurrentBPS));
					}
					if (lblFPS != null) {
						lblFPS.setText(String.format("%d", mCurrentFPS));
					}
					if (lblDropped != null) {
						lblDropped.setText(String.format("%.0f%%", mFramesLostPct));
					}
				}
				catch(Exception ex)
				{
					Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
				}
			}
		});
	}

	/**
	 * Periodic stream statistics. Zero bitrate and frame rate mean no data: the overlay returns
	 * and hideBufferMessage is re-armed. Otherwise controls are enabled, the texture size is
	 * updated, and the values feed a window that closes after at least 5 s and yields the averages
	 * and connection score. The first data callback on channel 0 of the current camera also hides
	 * the overlay.
	 */
	@Override
	public void receiveFrameInfo(final Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) 
	{
		updateForOrientation();
		if (bitRate == 0 && frameRate == 0) { // No video data is arriving
			hideBufferMessage = true;
			// The overlay is only re-shown when hidden, and m_GotVideo is cleared with it.
			if (rlBuffering.getVisibility() == View.GONE) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m_GotVideo = false;
						rlBuffering.setVisibility(View.VISIBLE);
						Guardzilla.appendLog("Showing the buffering view", activity.getClass().getSimpleName());
					}
				});
			}
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					lblStats.setVisibility(View.INVISIBLE);
					btnStartSpeaking.setEnabled(true);
					btnStartListening.setEnabled(true);
					// Types 4 and 6 get the statistics button; other types have the panel closed
					// and the button hidden.
					if (camera.getCameraType() == 4 || application.getCamera().getCameraType() == 6) {
						btnViewMore.setVisibility(View.VISIBLE);
					} else {
						rlVideoInfo.setVisibility(View.GONE);
						btnViewMore.setVisibility(View.INVISIBLE);
					}
				}
			});

			if (mSurfaceRenderImpl != null) {
				mSurfaceRenderImpl.setTextureSize(camera.VideoWidth, camera.VideoHeight);
			}
			// mCurrentMillis at or below zero means no window is open yet (it starts at -1): this
			// callback's values seed the first window, and frameCount and incompleteFrameCount
			// become the baseline totals.
			if (mCurrentMillis <= 0) {
				mCurrentMillis = System.currentTimeMillis();
				mFrameCount = 1;
				mGoodFrames = frameCount;
				mLostFrames = incompleteFrameCount;
				mVideoBPS = bitRate;
				mVideoFPS = frameRate;
				mReceivedFPS = receivedFrameRate;
				mPerformance = 0;
			} else {
				long millis = System.currentTimeMillis();
				// Whole seconds: 4999 ms elapsed gives 4 and stays in the window, 5000 ms gives 5
				// and closes it.
				if (((millis - mCurrentMillis) / 1000) < 5) {

					mFrameCount++;
					mVideoBPS += bitRate;
					mVideoFPS += frameRate;
					mReceivedFPS += receivedFrameRate;
				} else {

					// frameCount and incompleteFrameCount are treated as running totals, so each
					// window uses the difference from the stored baseline and then moves the
					// baseline forward.
					double lostFramesCount = incompleteFrameCount - mLostFrames;
					mLostFrames = incompleteFrameCount;
					double goodFramesCount = frameCount - mGoodFrames;
					mGoodFrames = frameCount;

					// Lost as a percentage of good frames in the window: 3 lost against 150 good
					// gives 2%; no good frames gives 0.
					mFramesLostPct = goodFramesCount == 0 ? 0 : (lostFramesCount / goodFramesCount) * 100;

					// Averages are per callback: five callbacks reporting 15 fps sum to 75 and
					// average 15.
					mCurrentBPS = mFrameCount == 0 ? 0 : (mVideoBPS / mFrameCount);
					mCurrentFPS = mFrameCount == 0 ? 0 : (mVideoFPS / mFrameCount);

					// mVideoFPS / mFrameCount is long division, so the rating is the whole-number
					// average frame rate (dividing by 10.0 then multiplying by 10 cancel); with
					// the cap below, any average of 10 or more scores the full 10.
					double fpsRating = mFrameCount == 0 ? 0 : (((double) ((mVideoFPS / mFrameCount) / 10.0)) * 10);
					// 30 points minus the drop share: 2% lost gives (1 - 0.02) × 30 = 29.4.
					double dropsRating = (1 - (mFramesLostPct / 100)) * 30;
					// Ratio of reported to received frame rate, worth up to 60 after the cap
					// below: 75 against 75 gives 60.
					double recRating = mReceivedFPS == 0 ? 0 : (((float) mVideoFPS / mReceivedFPS)) * 60;

					fpsRating = fpsRating > 10 ? 10 : fpsRating;                // Limit the FPS rating to 10
					recRating = recRating > 60 ? 60 : recRating;                // Limit the received FPS rating to 60

					// With the example numbers the score is 10 + 29.4 + 60 = 99.4, shown as 99%
					// with the good icon.
					mOverallStrength = fpsRating + dropsRating + recRating;
					// The callback that closes the window is not in these averages; its values
					// start the next window.
					mFrameCount = 1;
					mCurrentMillis = millis;
					mVideoBPS = bitRate;
					mVideoFPS = frameRate;
					mReceivedFPS = receivedFrameRate;
					SetStrengthImages();
				}
			}

			// Only a callback for the current camera on channel 0 can hide the overlay here.
			if (application.getCamera() == camera && avChannel == 0 && hideBufferMessage) {
				if (rlBuffering.getVisibility() == View.VISIBLE) {
					hideBufferMessage = false;
					m_GotVideo = true;
					if (application.getCamera() != null) {
						application.getCamera().getSessionMode();
						application.getCamera().getUID();
					}
					addReportLog("Video Success");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							rlBuffering.setVisibility(View.GONE);
							if (vwPreview != null) {
								vwPreview.setVisibility(View.GONE);
							}
							Guardzilla.appendLog("Hiding the buffering view", activity.getClass().getSimpleName());
						}
					});
				}
			}
		}
	}

	/**
	 * Result 2 on channel 0 of the current camera: during a switch, resend the setup requests and
	 * start the show, then end the switch; otherwise hide the overlay once both session and
	 * channel report connected. Other results are ignored.
	 */
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		if (application.getCamera() == camera && avChannel == 0) {
			switch (resultCode) {
				case 2:
					if (isSwitching) {
						application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
						application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
						application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
						application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
						application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 393364, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
						application.getCamera().mApplication = application;
						application.getCamera().startShow(Camera.DEFAULT_AV_CHANNEL);
						application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 960, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
						if (application.getCamera().getCameraType() == 4 || application.getCamera().getCameraType() == 6) {
							application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1538, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
							application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1542, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));

							if (application.getCamera().getCameraType() == 6) {
								application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 393242, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
							}
						}

						// Clearing isSwitching re-enables the camera list and the failure dialogs.
						isSwitching = false;
					} else {
						if (application.getCamera().isSessionConnected() && avChannel == 0 && application.getCamera().isChannelConnected(Camera.DEFAULT_AV_CHANNEL)) {
							if (hideBufferMessage) {
								if (rlBuffering.getVisibility() == View.VISIBLE) {
									hideBufferMessage = false;
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											rlBuffering.setVisibility(View.GONE);
											if (vwPreview != null) {
												vwPreview.setVisibility(View.GONE);
											}
										}
									});

								}
							}
						}
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Reacts to session result codes from whichever camera reports: 2 starts the show and rebuilds
	 * the layout, 3 on a type 3 camera shows a one-time disconnect dialog, 8 outside a switch and
	 * 10 at any time show a connection-failed dialog. Each dialog's OK returns to MainActivity.
	 */
	@Override
	public void receiveSessionInfo(Camera camera, final int resultCode) {
		switch (resultCode) {
			case 2:
				application.getCamera().startShow(Camera.DEFAULT_AV_CHANNEL);
				setupViewInPortraitLayout();
				if (application.getCamera() != null) {
					application.getCamera().getSessionMode();
					application.getCamera().getUID();
				}
				addReportLog("Video Request");
				break;
			case 3:
				if (camera.getCameraType() == 3) {
					if (!isShowingMessage && !isSwitching) {
						isShowingMessage = true;
						if (!activity.isFinishing()) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
									alertDialog.setTitle(getString(R.string.ioc_disconnect)).setMessage(getString(R.string.ioc_disconnect_msg)).setCancelable(true).setPositiveButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Go back to the main activity
											Intent i = new Intent(activity.getApplicationContext(), MainActivity.class);
											activity.startActivity(i);
											activity.finish();
											dialog.dismiss();
										}
									}).show();
								}
							});
						}
					}
				}
				break;
			case 8:
				if (!isSwitching) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (!activity.isFinishing()) {
								final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

								alertDialog.setTitle(getText(R.string.connection_failed)).setMessage(getText(R.string.connection_failed_msg)).setCancelable(true).setPositiveButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										// Go back to the main activity
										Intent i = new Intent(activity.getApplicationContext(), MainActivity.class);
										activity.startActivity(i);
										activity.finish();
										dialog.dismiss();
									}
								}).show();
							}
						}
					});
				}

				break;
			case 10:
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// The dialog is skipped when the activity is already finishing.
						if (!activity.isFinishing()) {
							final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

							alertDialog.setTitle(getText(R.string.connection_failed)).setMessage(getText(R.string.connection_failed_msg)).setCancelable(true).setPositiveButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									// Go back to the main activity
									Intent i = new Intent(activity.getApplicationContext(), MainActivity.class);
									activity.startActivity(i);
									activity.finish();
									dialog.dismiss();
								}
							}).show();
						}
					}
				});
				break;
		}
	}

	/**
	 * Handles control replies from the current camera only; replies from any other camera object
	 * are ignored. Values are read from fixed byte offsets of data.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		if (application.getCamera() == camera){
			switch (avIOCtrlMsgType)
			{
				case 801: // Stream quality updated
					Guardzilla.appendLog("The picture quality settings have been updated.");
					break;

				case 803: { // Current stream quality
					// The quality is byte 4: 1 to 5 map to Max through Min, anything else selects
					// High. The chosen id is also what setQuality sends back.
					int videoQuality = data[4];
					switch (videoQuality) {
						case 1:
							checkedButtonId = R.id.rboMax;
							break;
						case 2:
							checkedButtonId = R.id.rboHigh;
							break;
						case 3:
							checkedButtonId = R.id.rboMedium;
							break;
						case 4:
							checkedButtonId = R.id.rboLow;
							break;
						case 5:
							checkedButtonId = R.id.rboMin;
							break;
						default:
							checkedButtonId = R.id.rboHigh;
							break;
					}

					if (rbgQuality != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								rbgQuality.check(checkedButtonId);
							}
						});
					}
					break;
				}

				case 833: { // Wifi list
					Log.i("Guardzilla", "Got the Wifi List response");
					// Layout: a little-endian entry count in bytes 0-3, then 36-byte entries from
					// byte 4, each holding a 32-byte null-terminated SSID with the signal at entry
					// offset 34. Fewer than 4 bytes means a count of 0.
					int result = data.length >= 4 ? Packet.byteArrayToInt_Little(data, 0) : 0;
					// Stops at the stated count or at the first entry that would not fit: entry i
					// needs bytes up to i × 36 + 39, so i = 1 needs 76 bytes.
					for (int i = 0;i < result && i * 36 + 40 <= data.length;i++) {
						byte[] b = new byte[32];
						System.arraycopy(data, i * 36 + 4, b, 0, 32);
						String ssid = new String(b);
						// A name with no terminator (index -1) or an empty name (index 0) is
						// skipped.
						int ssid_length = ssid.indexOf("\0");
						if (ssid_length > 0) {
							String currentSSID = ssid.substring(0, ssid_length);
							if (currentSSID.equals(mSSID)) {
								// Entry 1 has its SSID at bytes 40-71 and its signal at 40 + 34 =
								// 74; the byte is signed, so the stored value can be negative.
								mSignalStrength = data[i * 36 + 4 + 35 - 1];
								application.getAlarmSettings().edit();
								application.getAlarmSettings().putInt(application.getCamera().getUID() + "_signal_strength", mSignalStrength);
								application.getAlarmSettings().commit();
								SetStrengthImages();
								// After a match the signal is saved for this UID, the labels
								// refresh, the show restarts and the loop ends.
								application.getCamera().startShow(Camera.DEFAULT_AV_CHANNEL);
								if (application.getCamera() != null) {
									application.getCamera().getSessionMode();
									application.getCamera().getUID();
								}
								addReportLog("Video Request");
								Log.i("Guardzilla", "Signal Strength = " + String.valueOf(mSignalStrength));
								break;
							}
						}
					}
					break;
				}

				case 837:
					Log.i("Guardzilla", "Got the Wifi information");
					break;

				case 961:
					Log.d(TAG, "Got LiveView Response");
					new AVIOCTRLDEFs.SMsgAVIoctrlLiveviewOptionsResp(data);
					break;

				case 1539: { // Current brightness
					int brightness = data[4];
					// The listener is detached while the bar is moved so the programmatic change
					// runs no brightness callbacks, then reattached.
					sbBrightness.setOnSeekBarChangeListener(null);
					// The bar runs inverted: value 1 is progress 4 and value 5 is progress 0,
					// matching 5 - progress in mBrightnessListener.
					sbBrightness.setProgress(5 - brightness);
					sbBrightness.setOnSeekBarChangeListener(mBrightnessListener);
					currentBrightness = brightness;
					break;
				}

				case 1543: { // Current contrast
					int contrast = data[4];
					sbContrast.setOnSeekBarChangeListener(null);
					// Same inverted mapping as brightness, with mContrastListener detached during
					// the update.
					sbContrast.setProgress(5 - contrast);
					sbContrast.setOnSeekBarChangeListener(mContrastListener);
					currentContrast = contrast;
					break;
				}

				case 262146:
					Log.d(TAG, "Got Attribute Response");
					break;

				case 262148:
					Log.d(TAG, "Got Video Display Response");
					break;

				case 393243: { // Battery level
					// Read as a little-endian int from bytes 0-3.
					final int status = Packet.byteArrayToInt_Little(data, 0);
					if (status < 0) {
						// Invalid reading, ask again
						if (application.getCamera().getCameraType() == 6) {
							application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 393242, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
						}
						break;
					}
					Log.d("Details", String.format("Battery Level %d", status));
					// The icon is shown only for type 6: up to 5 red, 6 to 20 yellow, 21 to 60 the
					// second green, above 60 full green.
					if (application.getCamera().getCameraType() == 6) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								imgBattery.setVisibility(View.VISIBLE);
								imgBattery.bringToFront();
								if (status <= 5) {
									imgBattery.setImageResource(R.drawable.battery_red);
								} else if (status <= 20) {
									imgBattery.setImageResource(R.drawable.battery_yellow);
								} else if (status <= 60) {
									imgBattery.setImageResource(R.drawable.battery_green_2);
								} else {
									imgBattery.setImageResource(R.drawable.battery_green);
								}
							}
						});
					}
					break;
				}

				case 393365: { // Speaker volume
					// Little-endian int in bytes 0-3, applied as the volume bar's progress;
					// volumeChangeListener sends the same encoding.
					final int volume = Packet.byteArrayToInt_Little(data, 0);
					if (sbVolume != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sbVolume.setProgress(volume);
							}
						});
					}
					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * Acts only when the drag ends, turning progress back into the 1-5 value (progress 0 gives 5,
	 * progress 4 gives 1) and sending it; progress above 4 gives a value below 1 and sends
	 * nothing.
	 */
	private SeekBar.OnSeekBarChangeListener mBrightnessListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int set_brightness = 5 - seekBar.getProgress();
			if (set_brightness <= 5 && set_brightness >= 1) {
				currentBrightness = set_brightness;
				byte[] params = AVIOCTRLDEFs.SMsgAVIoctrlSetBrightReq.parseContent(Camera.DEFAULT_AV_CHANNEL, (byte) currentBrightness);
				application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1540, params);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};

	/**
	 * Same inverted 1-5 mapping as the brightness bar, sent with its own request type.
	 */
	private SeekBar.OnSeekBarChangeListener mContrastListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int set_contrast = 5 - seekBar.getProgress();
			if (set_contrast <= 5 && set_contrast >= 1) {
				currentContrast = set_contrast;
				byte[] params = AVIOCTRLDEFs.SMsgAVIoctrSetContrastReq.parseContent(Camera.DEFAULT_AV_CHANNEL, (byte) currentContrast);
				application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1544, params);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};

	/**
	 * Steps the stored brightness one level (less adds 1, more subtracts 1, so 1 is the
	 * brightest), updates the label and sends it; a step past 1 or 5 does nothing and
	 * currentBrightness stays put.
	 */
	private OnClickListener mBrightnessClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int brightness = currentBrightness;
			switch (v.getId()) {
				case R.id.btnLessBright:
					brightness++;
					break;
				case R.id.btnMoreBright:
					brightness--;
					break;
			}
			if (brightness <= 5 && brightness >= 1) {
				switch (brightness) {
					case 1:
						lblBrightness.setText("Maximum");
						break;
					case 2:
						lblBrightness.setText("High");
						break;
					case 3:
						lblBrightness.setText("Medium");
						break;
					case 4:
						lblBrightness.setText("Low");
						break;
					case 5:
						lblBrightness.setText("Minimum");
						break;
					default:
						break;
				}

				currentBrightness = brightness;
				byte[] params = AVIOCTRLDEFs.SMsgAVIoctrlSetBrightReq.parseContent(Camera.DEFAULT_AV_CHANNEL, (byte) currentBrightness);
				application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1540, params);
			}
		}
	};

	/**
	 * Contrast counterpart of mBrightnessClick with the same 1-5 range and step direction.
	 */
	private OnClickListener mContrastClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int contrast = currentContrast;
			switch (v.getId()) {
				case R.id.btnLessContrast:
					contrast++;
					break;
				case R.id.btnMoreContrast:
					contrast--;
					break;
			}
			if (contrast <= 5 && contrast >= 1) {
				switch (contrast) {
					case 1:
						lblContrast.setText("Maximum");
						break;
					case 2:
						lblContrast.setText("High");
						break;
					case 3:
						lblContrast.setText("Medium");
						break;
					case 4:
						lblContrast.setText("Low");
						break;
					case 5:
						lblContrast.setText("Minimum");
						break;
					default:
						break;
				}

				currentContrast = contrast;
				byte[] params = AVIOCTRLDEFs.SMsgAVIoctrSetContrastReq.parseContent(Camera.DEFAULT_AV_CHANNEL, (byte) currentContrast);
				application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1544, params);
			}
		}
	};
	/**
	 * Gives the touched image a pressed look and turns a release inside it into onClick. Touch is
	 * always consumed, so no other click handling sees the view.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent me) {
		// handle touch down
		switch (me.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Bounds are in the parent's coordinates, so the release point below is converted
				// by adding the view's left and top.
				touchArea = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
				ImageView image = (ImageView) view;
				// Black at alpha 0x77 drawn over the image darkens it while held.
				image.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
				image.invalidate();

				break;

			// handle touch up
			case MotionEvent.ACTION_UP:
				if (touchArea.contains(view.getLeft() + (int) me.getX(), view.getTop() + (int) me.getY())) {
					// Display onclick
					onClick(view);
				}
				// Reset the image to normal
			case MotionEvent.ACTION_CANCEL:
				// ACTION_UP falls through to here, so both release and cancel restore the image.
				image = (ImageView) view;
				image.getDrawable().clearColorFilter();
				view.invalidate();
				break;
		}
		return true;
	}

	/**
	 * dp = px / (densityDpi / 160): at 480 dpi the factor is 3, so 300 px is 100 dp.
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/**
	 * Writes the bitmap as a JPEG at quality 90, replacing any existing file, and returns true on
	 * success. A null or empty name or any exception returns false; on an exception the stream is
	 * closed in finally.
	 */
	private boolean saveImage(String filename, Bitmap compressedBitmap) {
		if (filename != null && filename.length() > 0) {
			boolean bErr = false;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(filename, false);
				compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.flush();
				fos.close();
				return true;
			} catch (Exception ex) {
				bErr = true;
				System.out.println("saveImage(.): " + ex.getMessage());
			} finally {
				if (bErr && null != fos) {
					try {
						fos.close();
					} catch (IOException ioe) {
						Guardzilla.appendLog(Arrays.toString(ioe.getStackTrace()), activity.getClass().getSimpleName());
					}
				}
			}
		}
		return false;
	}

	/**
	 * Writes the monitor's last frame as a JPEG at quality 90 to LastImage/Guardzilla plus
	 * filePath and, if no exception occurred, registers it in the media store by path and MIME
	 * type.
	 */
	private void captureSnapshot(String filePath) {
		if (Guardzilla.isSDCardValid()) {
			File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LastImage/");
			File targetFolder = new File(rootFolder.getAbsolutePath() + "/Guardzilla");
			if (!rootFolder.exists()) {
				try {
					rootFolder.mkdir();
				} catch (SecurityException se) {
					Guardzilla.appendLog(Arrays.toString(se.getStackTrace()));
				}
			}
			if (!targetFolder.exists()) {
				try {
					targetFolder.mkdir();
				} catch (SecurityException se) {
					Guardzilla.appendLog(Arrays.toString(se.getStackTrace()));
				}
			}
			String filename = targetFolder.getAbsoluteFile() + "/" + filePath;
			boolean error = false;
			OutputStream outputStream = null;
			try {
				Bitmap bmp = tutkMonitor.getLastFrame();
				// A frame with a zero byte count writes nothing.
				if (bmp.getByteCount() != 0) {
					outputStream = new FileOutputStream(filename, false);
					bmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
					outputStream.flush();
					outputStream.close();
				}
			} catch (Exception ex) {
				error = true;
				Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			} finally {
				if (error && outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
			if (!error) {
				// Register the image with the media store
				ContentValues contentValues = new ContentValues();
				contentValues.put("_data", new File(filename).getAbsolutePath());
				contentValues.put("mime_type", "image/jpeg");
				application.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			}
		}
	}

	// Seek bar handler
	private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		// Sends the volume when the drag ends as an 8-byte payload: the progress as a
		// little-endian int in bytes 0-3 and zeros after, so progress 7 gives 07 00 00 00 00 00 00
		// 00.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			byte[] setvolume = new byte[8];
			System.arraycopy(Packet.intToByteArray_Little(seekBar.getProgress()), 0, setvolume, 0, 4);
			if (application.getCamera() != null) {
				application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 393362, setvolume);
			}
		}
	};

	/**
	 * Runs after a snapshot is saved, including from HandleSnapshot: the file goes to the media
	 * scanner, and once scanned an Image Taken event is recorded for the current camera and user.
	 * On the UI thread the capture flag clears and a toast confirms.
	 */
	@Override
	public void OnSnapshotComplete() {
		// 图像扫描
		MediaScannerConnection.scanFile(this, new String[]{mFilePath}, // 数组，需要扫描的文件路径
				new String[]{"image/*"}, // 数组，相应文件路径的 MIME types
				new OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						Log.i("ExternalStorage", "Scanned " + path + ":");
						Log.i("ExternalStorage", "-> uri=" + uri);
						// mFilePath is read when the scan finishes, so it names whichever capture
						// set it last.
						application.addEvent("Image Taken", application.getCamera().getUID(), mFilePath, application.signupPrefs.getInt("UserID", 0));
					}
				});
		runOnUiThread(new Runnable() {
			public void run() {

				snapshotProcess = false;

				// 提示信息
				Toast.makeText(SKLMonitorActivity.this, "Snapshot saved!", Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Same scan and Image Taken event as OnSnapshotComplete, without clearing snapshotProcess or
	 * showing a toast.
	 */
	@Override
	public void OnLastImageComplete() {
		// 图像扫描
		MediaScannerConnection.scanFile(this, new String[]{mFilePath}, // 数组，需要扫描的文件路径
				new String[]{"image/*"}, // 数组，相应文件路径的 MIME types
				new OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						Log.i("ExternalStorage", "Scanned " + path + ":");
						Log.i("ExternalStorage", "-> uri=" + uri);
						application.addEvent("Image Taken", application.getCamera().getUID(), mFilePath, application.signupPrefs.getInt("UserID", 0));
					}
				});
	}

	/**
	 * Decodes a raw frame into a bitmap when the camera has a decoder. A successful decode with
	 * positive width and height is copied into an RGB_565 bitmap, saved through the camera and
	 * completed through OnSnapshotComplete.
	 */
	@Override
	public void HandleSnapshot(AVFrame avFrame) {
		if (application.getCamera().mDecoder != null) {
			boolean result = false;

			// The decoder reports the width in index 0 and the height in index 1, as the
			// createBitmap call below reads them.
			int[] pnWidth = new int[2];
			// Room for 1712 × 1712 pixels at 3 bytes each, the same square size the GL texture
			// uses.
			byte[] decodeByte = new byte[1712 * 1712 * 3];

			result = application.getCamera().mDecoder.decode(avFrame.frmData, avFrame.frmData.length, decodeByte, pnWidth);
			if (result && pnWidth[0] > 0 && pnWidth[1] > 0) {
				Buffer yuvBuf = ByteBuffer.wrap(decodeByte);
				// copyPixelsFromBuffer reads width × height × 2 bytes for RGB_565, within the
				// decode buffer for frames up to 1712 square.
				Bitmap bmp = Bitmap.createBitmap(pnWidth[0], pnWidth[1], Bitmap.Config.RGB_565);
				bmp.copyPixelsFromBuffer(yuvBuf);

				application.getCamera().saveImage(bmp, this);
				OnSnapshotComplete();
			} else {
				// Decoding failed, request another snapshot
				application.getCamera().setSnapshot(this, mFilePath);
			}
		}
	}

	/**
	 * The SurfaceHolder callbacks hand the holder's surface to the current camera when it is
	 * created or changes, and clear it when destroyed.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (application.getCamera() != null) {
			application.getCamera().setSurface(holder.getSurface());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (application.getCamera() != null) {
			application.getCamera().setSurface(holder.getSurface());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (application.getCamera() != null) {
			application.getCamera().setSurface(null);
		}
	}

	/**
	 * Callback shape for captureBitmap results.
	 */
	private interface BitmapReadyCallbacks {
		void onBitmapReady(Bitmap bitmap);
	}

	/**
	 * Queues the read-back on the GL thread, where the view's EGL context is current and
	 * glReadPixels can read its framebuffer. The result is written to mFilePath by
	 * saveImage(Bitmap).
	 */
	private void captureBitmap(final BitmapReadyCallbacks bitmapReadyCallbacks) {
		svMonitor360.queueEvent(new Runnable() {
			@Override
			public void run() {
				EGL10 egl = (EGL10) EGLContext.getEGL();
				GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
				Bitmap snapshotBitmap = createBitmapFromGLSurface(0, 0, svMonitor360.getWidth(), svMonitor360.getHeight(), gl);
				saveImage(snapshotBitmap);
			}
		});
	}

	/**
	 * Reads a w × h block of the current framebuffer and returns it as an ARGB_8888 bitmap, or
	 * null when GL raises an error.
	 */
	private Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl) {

		// One array receives the raw rows, the other the flipped and reordered result.
		int bitmapBuffer[] = new int[w * h];
		int bitmapSource[] = new int[w * h];
		IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
		intBuffer.position(0);
		try {
			// Each int holds the bytes R, G, B, A in memory order, which reads as 0xAABBGGRR on a
			// little-endian device.
			gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
			// Flip vertically and swap the red and blue channels
			int offset1, offset2;
			for (int i = 0;i < h;i++) {
				offset1 = i * w;
				// GL rows start at the bottom, so row i lands at row h - i - 1; in a 4-row image
				// row 0 becomes row 3.
				offset2 = (h - i - 1) * w;
				for (int j = 0;j < w;j++) {
					int texturePixel = bitmapBuffer[offset1 + j];
					// Swapping bits 16-23 and 0-7 turns 0xAABBGGRR into Bitmap's 0xAARRGGBB:
					// opaque red read as 0xFF0000FF becomes 0xFFFF0000.
					int blue = (texturePixel >> 16) & 0xff;
					int red = (texturePixel << 16) & 0x00ff0000;
					int pixel = (texturePixel & 0xff00ff00) | red | blue;
					bitmapSource[offset2 + j] = pixel;
				}
			}
		} catch (GLException e) {
			Log.e(TAG, "createBitmapFromGLSurface: " + e.getMessage(), e);
			return null;
		}
		return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Writes the bitmap as a JPEG at quality 90 to mFilePath and, if writing succeeded, registers
	 * the file with the media store and returns true. A null bitmap makes compress throw, which is
	 * caught and returned as false.
	 */
	public boolean saveImage(Bitmap compressedBitmap) {
		if (mFilePath != null && mFilePath.length() > 0) {
			boolean bErr = false;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(mFilePath, false);
				compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.flush();
				fos.close();
			} catch (Exception ex) {
				bErr = true;
				System.out.println("saveImage(.): " + ex.getMessage());
			} finally {
				if (bErr && null != fos) {
					try {
						fos.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
			if (!bErr) {
				// Register the image with the media store
				ContentValues contentValues = new ContentValues();
				contentValues.put("_data", new File(mFilePath).getAbsolutePath());
				contentValues.put("mime_type", "image/jpeg");
				mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
				return true;
			}
		}
		return false;
	}
}
