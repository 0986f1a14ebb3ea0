/*
 * Shows live video from the camera held by the application object, with controls for audio,
 * snapshots, camera switching and picture settings. onCreate or switchCamera picks a device,
 * either reuses the existing camera or connects one, registers this activity as its listener and
 * starts the stream on a worker thread. setupViewInPortraitLayout builds and wires the views for
 * the camera's type. The camera reports back through the receive callbacks, which hide or show the
 * buffering overlay, compute a five-second connection quality score and apply brightness, contrast
 * and volume replies. The flags hideBufferMessage, m_GotVideo and isSwitching coordinate these
 * callbacks with the worker threads, and every view change is posted with runOnUiThread.
 */
package com.selvolin.guardzilla2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.rendering.GZSurfaceViewRenderer;
import com.selvolin.guardzilla2.rendering.GzGLSurfaceView;
import com.selvolin.guardzilla2.utilities.DeviceListItem;
import com.selvolin.guardzilla2.utilities.EventItem;
import com.selvolin.guardzilla2.utilities.MonitorDeviceAdapter;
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
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the camera library's listener interfaces so its callbacks land here,
 * View.OnTouchListener for the snapshot button's pressed shade, and SurfaceHolder.Callback to pass
 * surfaces to the camera. The lint suppression covers onTouch calling onClick directly instead of
 * performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class MonitorActivity extends Activity implements View.OnClickListener, View.OnTouchListener, IRegisterIOTCListener, CameraListener, SurfaceHolder.Callback {
    private final static int STS_SNAPSHOT_SCANED = 98;
    private final static int STS_CHANGE_CHANNEL_STREAMINFO = 99;
    Bitmap emptyImage = null;
    /**
     * Static, so worker threads, anonymous listeners and camera callbacks all share one
     * application object. onCreate and onResume reassign it, and the renderer callback fills it in
     * when it is still null.
     */
    private static Guardzilla application;
    /**
     * Static reference to the current instance, used by runnables, dialogs and listener
     * registration. Each onCreate overwrites it, so work that runs late for an older instance acts
     * on the newest one.
     */
    private static MonitorActivity activity;
    private Context mContext;
    private RelativeLayout rlMonitorContainer;
    private GLSurfaceView svMonitor180;
    private GZSurfaceViewRenderer mSurfaceViewRenderer;
    private GzGLSurfaceView.GestureListener mGestureListener;
    private GzGLSurfaceView svMonitor360;
    private Monitor tutkMonitor;
    private RelativeLayout rlVideoInfo, rlBuffering, rlVolume, rlBrightness, rlContrast, rlPOV;
    private View btnViewMore, btnNext, btnBackMonitor, btnAppMenu, btnVolume, btnBrightness, btnContrast, btnPOV, btnCeiling, btnSetPOV, btnShowPOV, btnHelp, btnCameraMode;
    private ListView lvCameraList;
    private List<String> devices ;
    private List<Device> deviceList;
    private ImageView imgWifiStrength, imgOverallStrength, btnStartListening, btnStartSpeaking, btnTakeSnapshot;
    private LinearLayout llControls;
    private TextView txtWifiStrength, txtOverallStrength, lblStats, lblBitrate, lblFPS, lblDropped, lblWifiIndicator, lblWifiMessage;
    private ImageView imgPreview;
    private View vwPreview;
    private RadioGroup rbgQuality;
    private PopupWindow popupWindow;
    /**
     * Static device being monitored, paired with mDevUID below. It is set in onCreate or
     * switchCamera, and the camera list click handler compares against mDevUID so that tapping the
     * current camera does nothing.
     */
    private static Device mDevice = null;
    private static String mDevUID;
    private int currentBrightness, currentContrast;
    private TextView lblContrast, lblBrightness, lblStatusMonitor;
    private View btnSelectCamera, btnSave, btnReset;
    private String mSSID;
    private ImageView btnPanic;
    private List<DeviceListItem> mFilterDeviceList = new ArrayList<>();
    private ArrayList<EventItem> events = null;
    private MonitorDeviceAdapter mDeviceAdapter;
    /**
     * Armed whenever the buffering overlay is shown. The first frame callback or frame-info
     * callback that finds it set, with the overlay visible, clears it and hides the overlay, so
     * the hide happens once per buffering period.
     */
    private boolean hideBufferMessage = false;
    /**
     * When true, onPause skips its teardown thread once and clears the flag.
     */
    private boolean orientationChange = false;
    /**
     * True from the time snapshot() hands a path to the camera until OnSnapshotComplete posts its
     * toast.
     */
    private boolean snapshotProcess = false;
    /**
     * Last known Wi-Fi signal value for the camera. It is loaded from the alarm-settings key
     * "<UID>_signal_strength" and rewritten when a Wi-Fi list reply contains an entry matching
     * mSSID.
     */
    private int mSignalStrength = 0;
    /**
     * Composite quality score from 0 to 100. receiveFrameInfo computes it at the end of each
     * window of at least five seconds, and SetStrengthImages shows it.
     */
    private double mOverallStrength = 0.0f;
    private int mHeight;
    private int mWidth;
    /**
     * mPerformance starts at -1 and is set to 0 when receiveFrameInfo takes its first sample.
     */
    private int mMiniVideoWidth, mMiniVideoHeight, mPerformance = -1;
    private String mFilePath = "";
    private Surface mSurface = null;
    /**
     * Last orientation delivered to onConfigurationChanged. updateForOrientation compares the live
     * configuration against it.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    private int mShapeType = 0;
    private int mShapeTypeFour = 2;
    private int mFishEyePosition = 1;
    private String TAG = "Monitor";
    private final int SPEAKER = 1;
    private final int MICROPHONE = 2;
    /**
     * Start time of the current statistics window. A value of zero or below means no sample has
     * been taken yet, so the next frame-info callback opens a window instead of adding to one.
     */
    private long mCurrentMillis = -1;
    /**
     * Number of frame-info samples summed in the open window. The averages divide by it, and they
     * check for zero because switchCamera resets it to 0.
     */
    private int mFrameCount = -1;
    /**
     * Previous values of the camera's incomplete and total frame counters. receiveFrameInfo treats
     * the reported counts as running totals and takes differences against these two fields.
     */
    private long mLostFrames = -1;
    private long mGoodFrames = -1;
    /**
     * Percentage of incomplete frames in the last closed window; for example, 3 incomplete out of
     * 75 new frames gives 4.
     */
    private double mFramesLostPct = 0.0f;
    private int mVideoWidth, mVideoHeight;
    /**
     * mVideoBPS and mVideoFPS are sums over the open window. mCurrentBPS and mCurrentFPS are the
     * averages of the last closed window, which SetStrengthImages displays.
     */
    private long mVideoBPS, mCurrentBPS = 0;
    private long mVideoFPS, mCurrentFPS = 0;
    /**
     * Sum of received frame rates in the open window. The ratio of mVideoFPS to this sum feeds the
     * quality score.
     */
    private long mReceivedFPS;
    /**
     * isSwitching is true from the start of switchCamera until receiveChannelInfo resends the
     * stream requests. While it is set, list taps are ignored and some session failure dialogs are
     * suppressed. isShowingMessage keeps the disconnect dialog from appearing twice.
     */
    private boolean isSwitching = false, isShowingMessage = false, isLastImage = false, isPopupVisible = false;
    /**
     * Radio button id for the quality the camera reported. setQuality reads it to pick the quality
     * value to send.
     */
    private int checkedButtonId;
    /**
     * Yaw and pitch from the latest rotate gesture. btnSave copies them into mSavedYaw and
     * mSavedPitch.
     */
    private float mLastYaw = 0;
    private float mLastPitch = 0;
    private float mSavedYaw = 0;
    private float mSavedPitch = 0;

    protected String className;
    protected String packageName;
    /**
     * True until setupViewInPortraitLayout first runs. That first run inflates the layout again,
     * then looks up and wires every view; later runs only adjust the views for the current camera.
     */
    private boolean mFirstLoad = true;
    /**
     * Set once the renderer's surface exists and has been handed to the camera. Until then, the
     * renderer callback places the video views instead of setupViewInPortraitLayout.
     */
    private boolean mSurfaceCreated = false;

    /**
     * Request code passed with the RECORD_AUDIO permission request in toggleAudio.
     */
    private int RECORD_REQUEST_CODE = 300;
    private boolean isPermissionRequest = false;
    /**
     * Layout mode chosen by reScaleMonitor. Portrait fills the screen width. Landscape either fits
     * the width and pads the top, or fits the height and pads the left.
     */
    enum FrameMode {
        PORTRAIT, LANDSCAPE_ROW_MAJOR, LANDSCAPE_COL_MAJOR
    }
    private FrameMode mFrameMode = FrameMode.PORTRAIT;
    /**
     * True once video has actually arrived for the current connection. switchCamera and redirect
     * call stopVideo only when it is set, and a frame-info stall clears it.
     */
    private boolean m_GotVideo = false;


    /**
     * Brightness seek bar handler. Only the release is acted on, so one drag sends a single
     * command rather than one per step.
     */
    private SeekBar.OnSeekBarChangeListener mBrightnessListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The bar is inverted: level = 5 - progress, so progress 0 gives level 5 and progress
            // 4 gives level 1. receiveIOCtrlData maps back the same way. Progress 5 would give
            // level 0, which the range check rejects.
            int brightness = 5 - seekBar.getProgress();
            if (brightness <= 5 && brightness >= 1) {
                currentBrightness = brightness;
                // The payload carries channel 0 and the level as one byte, and is sent as message
                // type 1540. receiveIOCtrlData applies incoming type 1539 messages to this bar.
                byte[] setbright = AVIOCTRLDEFs.SMsgAVIoctrlSetBrightReq.parseContent(0, (byte) currentBrightness);
                application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1540, setbright);
            }
        }
    };

    /**
     * Works the same way as the brightness handler: level = 5 - progress, accepted only from 1 to
     * 5, and sent as type 1544. Type 1543 messages set this bar in receiveIOCtrlData.
     */
    private SeekBar.OnSeekBarChangeListener mContrastListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int contrast = 5 - seekBar.getProgress();
            if (contrast <= 5 && contrast >= 1) {
                currentContrast = contrast;
                byte[] setcontrast = AVIOCTRLDEFs.SMsgAVIoctrSetContrastReq.parseContent(0, (byte) currentContrast);
                application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1544, setcontrast);
            }
        }
    };

    /**
     * Step buttons for brightness on the same 1 to 5 scale, where 1 is labelled Maximum and 5
     * Minimum. "Less" therefore adds one to the level and "more" subtracts one.
     */
    private View.OnClickListener mBrightnessClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Any other view id keeps the current level, which passes the range check and is sent
            // again unchanged.
            int brightness = currentBrightness;

            switch (v.getId()) {
                case R.id.btnLessBright:
                    brightness = currentBrightness + 1;
                    break;
                case R.id.btnMoreBright:
                    brightness = currentBrightness - 1;
                    break;
            }

            // Steps past either end are dropped. At level 5, a "less" tap gives 6, so the label,
            // the field and the camera all stay as they were.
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
                }
                // The field is updated before the payload is built, so the command carries the new
                // level. For example, level 3 plus a "less" tap sends 4 and shows "Low".
                currentBrightness = brightness;
                byte[] setbright = AVIOCTRLDEFs.SMsgAVIoctrlSetBrightReq.parseContent(0, (byte) currentBrightness);
                application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1540, setbright);
            }
        }
    };

    /**
     * Contrast version of mBrightnessClick. It uses the same 1 to 5 scale, labels and range check,
     * and sends type 1544.
     */
    private View.OnClickListener mContrastClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int contrast = currentContrast;

            switch (v.getId()) {
                case R.id.btnLessContrast:
                    contrast = currentContrast + 1;
                    break;
                case R.id.btnMoreContrast:
                    contrast = currentContrast - 1;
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
                }
                currentContrast = contrast;
                byte[] setcontrast = AVIOCTRLDEFs.SMsgAVIoctrSetContrastReq.parseContent(0, (byte) currentContrast);
                application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1544, setcontrast);
            }
        }
    };

    private SeekBar sbBrightness, sbContrast, sbVolume;

    /**
     * Builds the screen: inflates a wrapper template, nests the given layout in its body and makes
     * the wrapper the content view. It then sets the title and adds a footer chosen by the
     * activity string. Calling it again replaces the whole content view, so views found earlier
     * are off screen and must be looked up again.
     */
    private void setupTemplateLayout(int layout, String title, boolean gzLogo, String activity) {
        /*** ATTACH MENU TEMPLATE ***/
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout template = null;
        // Inflating with a null root means the XML root element's layout attributes are not
        // applied at this point.
        template = (LinearLayout) inflater.inflate(R.layout.v2_template_unbranded_monitor, null);

        // Get the body container of the template
        LinearLayout template_body = (LinearLayout) template.findViewById(R.id.templateBody);

        // Attach requested menu to root layout
        RelativeLayout main = (RelativeLayout) inflater.inflate(layout, null);
        // The requested layout must have a RelativeLayout root, or the cast above fails.
        template_body.addView(main);

        // Set root content
        setContentView(template);

        // Set the title
        TextView titleView = (TextView) findViewById(R.id.lblTitle);
        // lblTitle is found in the new content view. setupViewInPortraitLayout later overwrites
        // this text with the camera name.
        titleView.setText(title);

        // Footer choice: "quick" and "monitor" get their own footers. Any other value, including
        // the "help" this class passes, gets the tips footer.
        RelativeLayout template_tips = (RelativeLayout) template.findViewById(R.id.templateTips);
        RelativeLayout footer;

        // Determine if we need to inflate the quick footer buttons
        if (activity.equals("quick")) {
            footer = (RelativeLayout) inflater.inflate(R.layout.v2_template_footer_quick, null);
            template_tips.addView(footer);
        } else if (activity.equals("monitor")) {
            // Show the monitor footer
            footer = (RelativeLayout) inflater.inflate(R.layout.v2_template_footer_monitor, null);
            template_tips.addView(footer);
        } else {
            // Inflate the standard footer
            footer = (RelativeLayout) inflater.inflate(R.layout.v2_template_footer_tips, null);
            template_tips.addView(footer);
        }
    }

    /**
     * Builds the screen and loads the user's devices. It then either reuses the camera that
     * already exists, or picks a device (the last used UID, else the first device) and connects it
     * on a worker thread. Without a usable device, or after a trip to the background, it returns
     * to MainActivity. Any exception is logged by the outer catch.
     */
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setupTemplateLayout calls setContentView, because Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            // "help" selects the tips footer. setupViewInPortraitLayout inflates this same
            // template again on its first run.
            setupTemplateLayout(R.layout.v2_monitor_stats, "Guardzilla", false, "help");

            application = (Guardzilla) getApplication();
            activity = this;
            Guardzilla.appendLog("Got to onCreate()", this.getClass().getSimpleName());

            className = getClass().getName();
            packageName = getPackageName();
            /*** MENU HEADER FUNCTIONALITY ***/
            btnNext = this.findViewById(R.id.btnNext);
            // The header's next button is hidden on this screen.
            btnNext.setVisibility(View.INVISIBLE);
            btnHelp = this.findViewById(R.id.btnHelp);
            // Help opens HelpActivity, passing this class's package and class name as extras, and
            // finishes this activity.
            btnHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                    i.putExtra("package", packageName);
                    i.putExtra("class", className);
                    startActivity(i);
                    finish();
                }
            });

            // A detached fallback view keeps later calls on btnAppMenu from failing when the
            // layout has no such button.
            btnAppMenu = this.findViewById(R.id.btnAppMenu);
            if (btnAppMenu == null)
                btnAppMenu = new View(this);
            btnAppMenu.setVisibility(View.VISIBLE);
            mContext = this;
            // The "UserID" value in these preferences scopes every device query; 0 is used when it
            // is absent.
            application.signupPrefs = getSharedPreferences("SIGNUP_PREFS", MODE_PRIVATE);
            application.setContext(activity);
            // wentToBackground is set by onPause's check thread when the app left the foreground.
            // Here the flag is cleared and the user goes back to MainActivity instead of reopening
            // a stream.
            if (application.wentToBackground) {
                application.wentToBackground = false;
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
                finish();
            } else {
                // The data source stays open through both branches below and is closed at the end
                // of this block.
                DeviceDataSource datasource = new DeviceDataSource(this);
                datasource.open();
                deviceList = datasource.getAllDevicesForUserID(application.signupPrefs.getInt("UserID", 0));

                // Device names, in the same order as deviceList.
                devices = new ArrayList<String>();
                for (int i = 0; i < deviceList.size(); i++){
                    devices.add(deviceList.get(i).getName());
                }

                // Get the buffering view
                rlBuffering = (RelativeLayout) findViewById(R.id.rlBuffering);
                
                // Retrieve the currently connected camera object (if one exists)
                Guardzilla.appendLog("Beginning camera connection check.", getClass().getSimpleName());
                // A camera object already exists, so this branch reuses it rather than connecting
                // again.
                if (application.getCamera() != null) {
                    // Set the signal strength value
                    mSignalStrength = application.getAlarmSettings().getInt(application.getCamera().getUID() + "_signal_strength",0);
                    Guardzilla.appendLog("Device object IS set.", getClass().getSimpleName());
                    // Retrieve the device from the database
                    Device device = datasource.getDeviceByUID(application.getCamera().getUID(), application.signupPrefs.getInt("UserID", 0));
                    // getDeviceByUID is scoped to the current user. A missing record makes getUID
                    // below throw, which the outer catch logs.
                    mDevice = device;
                    mDevUID = device.getUID();

                    Guardzilla.appendLog("Camera IS connected.", getClass().getSimpleName());

                    // Show the buffering message
                    rlBuffering.setVisibility(View.VISIBLE);
                    // Armed together with the overlay so that the first frame hides it.
                    hideBufferMessage = true;
                    // Listeners are registered before the stream starts, so the first session,
                    // channel and frame callbacks reach this activity.
                    application.getCamera().registerIOTCListener(activity);
                    application.getCamera().SetCameraListener(this);
                    Guardzilla.appendLog("Starting the video stream.", getClass().getSimpleName());
                    // Runs synchronously here, because runOnUiThread executes at once when called
                    // on the UI thread. imgPreview and the other views therefore exist by the time
                    // the cached image is checked below.
                    setupViewInPortraitLayout();

                    // Start the stream
                    new Thread(new Runnable() {
                        // Requests go out off the UI thread in this order: supported streams,
                        // device info, type 810, stream settings, type 393364, then startShow.
                        // After that come the two extra requests for type 4 cameras, and finally
                        // type 960. Replies are handled in receiveIOCtrlData.
                        @Override
                        public void run() {
                            try {
                                if (application.getCamera() != null) {
                                    application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
                                    application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                                    application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
                                    application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
                                    application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 393364, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
                                    application.getCamera().startShow(Camera.DEFAULT_AV_CHANNEL);

                                    // Request brightness and contrast for type 4 cameras
                                    if (application.getCamera().getCameraType() == 4) {
                                        application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1538, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
                                        application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1542, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
                                    }

                                    application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 960, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
                                }
                            } catch (Exception exception) {
                                Guardzilla.appendLog(Arrays.toString(exception.getStackTrace()));
                            }
                        }
                    }).start();

                    // Determine the orientation of the phone
                    WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    Display display = window.getDefaultDisplay();
                    int phoneOrientation = display.getOrientation();
                    Point size = new Point();
                    display.getSize(size);

                    // The cached image for this camera lives under <external storage>/LastImage/
                    // in a subfolder, named <UID>.jpg. It is shown while the stream buffers.
                    Bitmap lastImage = null;
                    File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LastImage/");
                    File targetFolder = new File(rootFolder.getAbsolutePath() + "/Guardzilla");
                    String filename = targetFolder.getAbsoluteFile() + "/" + application.getCamera().getUID() + ".jpg";
                    File imgFile = new File(filename);
                    // decodeFile returns null for a file it cannot decode, and the null check
                    // below treats that like a missing file.
                    if (imgFile.exists()) {
                        lastImage = BitmapFactory.decodeFile(filename);
                    }

                    // Show the snapshot as they wait for video feed
                    if (lastImage != null) {
                        // vwPreview is looked up together with imgPreview, so checking one covers
                        // both.
                        if (imgPreview != null) {
                            // Make the preview zone visible
                            vwPreview.setVisibility(View.VISIBLE);

                            // Show the preview image
                            imgPreview.setImageBitmap(lastImage);
                        }
                    }
                } else {
                    // No camera object yet: choose a device, store it as last used, and connect on
                    // a worker thread.
                    Guardzilla.appendLog("Device object is NOT set.", getClass().getSimpleName());
                    rlBuffering.setVisibility(View.VISIBLE);
                    hideBufferMessage = true;
                    Device device = null;
                    // LAST_UID is written whenever a camera is picked here or in switchCamera. An
                    // empty value means none has been recorded.
                    if (application.getAlarmSettings().getString("LAST_UID", "").length() != 0) {
                        Guardzilla.appendLog("Last used camera UID IS set.", getClass().getSimpleName());
                        String uid = application.getAlarmSettings().getString("LAST_UID", "");
                        // Look up the last used device

                        for (int i = 0; i < deviceList.size(); i++) {
                            // UIDs are compared case-insensitively. If nothing matches, device
                            // stays null and the user is sent to MainActivity below.
                            Device currentDevice = deviceList.get(i);
                            if (currentDevice.getUID().equalsIgnoreCase(uid)) {
                                device = currentDevice;
                                Guardzilla.appendLog("Found a matching camera definition.", getClass().getSimpleName());
                                break;
                            }
                        }
                    } else {
                        Guardzilla.appendLog("Last connected camera UID is NOT set.", getClass().getSimpleName());
                        Guardzilla.appendLog("no default camera found!");
                        // With no devices at all there is nothing to show, so the user goes back
                        // to MainActivity.
                        if (deviceList.size() == 0) {
                            Guardzilla.appendLog("There are not any cameras defined. Returning to main.", getClass().getSimpleName());
                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            Guardzilla.appendLog("Getting first defined camera object.", getClass().getSimpleName());
                            // Without a remembered camera, the user's first device is used.
                            device = deviceList.get(0);
                        }
                    }
                    if (device != null) {
                        Guardzilla.appendLog("Restarting camera connection check.", getClass().getSimpleName());
                        // Records the chosen device so the next visit reconnects to it.
                        application.getAlarmSettings().edit();
                        application.getAlarmSettings().putString("LAST_UID", device.getUID());
                        application.getAlarmSettings().commit();

                        Guardzilla.appendLog("Disconnecting the monitor view.", getClass().getSimpleName());
                        // Detaches any monitor view left from an earlier screen before a new
                        // camera connects.
                        application.setMonitor(null);

                        Guardzilla.appendLog("Connecting to the new camera (" + device.getUID() + ")", getClass().getSimpleName());

                        mDevice = device;

                        mDevUID = device.getUID();

                        // Last known signal value for this device, keyed by
                        // "<UID>_signal_strength".
                        mSignalStrength = application.getAlarmSettings().getInt(mDevUID + "_signal_strength", 0);

                        // Determine the orientation of the phone
                        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        Display display = window.getDefaultDisplay();
                        int phoneOrientation = display.getOrientation();
                        Point size = new Point();
                        display.getSize(size);

                        // Launch a thread to connect the camera
                        new Thread(new Runnable() {
                            // Connects off the UI thread. After connectCamera returns, the camera
                            // listener is set, stream settings are requested and the stream is
                            // started.
                            @Override
                            public void run() {
                                application.connectCamera(mDevice, activity);
                                application.getCamera().SetCameraListener(activity);
                                // Set to -1 after connecting, replacing the stored value loaded
                                // just before the thread started.
                                mSignalStrength = -1;
                                application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
                                application.getCamera().startShow(Camera.DEFAULT_AV_CHANNEL);
                                // Called from the worker thread, so it is posted to the UI thread
                                // and runs later. The views it creates may not exist yet when the
                                // preview code below runs.
                                setupViewInPortraitLayout();
                            }
                        }).start();

                        Guardzilla.appendLog("Configuring the layout view.", getClass().getSimpleName());

                        // Same cached-image lookup as in the branch above, this time for the
                        // chosen device.
                        Bitmap lastImage = null;
                        File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LastImage/");
                        File targetFolder = new File(rootFolder.getAbsolutePath() + "/Guardzilla");
                        String filename = targetFolder.getAbsoluteFile() + "/" + mDevice.getUID() + ".jpg";
                        File imgFile1 = new File(filename);
                        if (imgFile1.exists()) {
                            lastImage = BitmapFactory.decodeFile(filename);
                        }

                        // Show the snapshot as they wait for video feed
                        if (lastImage != null) {
                            // imgPreview is assigned only by setupViewInPortraitLayout, which this
                            // path posts from the connect thread. On a first launch the cached
                            // preview can therefore be skipped.
                            if (imgPreview != null) {
                                // Make the preview zone visible
                                vwPreview.setVisibility(View.VISIBLE);

                                // Show the preview image
                                imgPreview.setImageBitmap(lastImage);
                            }

                        }
                    } else {
                        // A remembered UID with no matching device ends here and returns to
                        // MainActivity.
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
                // Closed only on the non-background path; the background redirect never opened it.
                datasource.close();
            }
        } catch (Exception e) {
            // Logs the stack trace under the activity's class name. Setup stops at the step that
            // failed.
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
        }
    }

    /**
     * Rebuilds the adapter's list in place from deviceList, in the same order. The order matters
     * because the list click handler uses the clicked position as an index into deviceList.
     */
    private void showCameraSelect(){
        mFilterDeviceList.clear();
        for (int i = 0; i < deviceList.size(); i++){
            DeviceListItem item = new DeviceListItem();
            item.UID = deviceList.get(i).getUID();
            item.Name = deviceList.get(i).getName();
            mFilterDeviceList.add(item);
        }

        // The adapter holds this same list object, so a notify is enough to redraw it.
        mDeviceAdapter.notifyDataSetChanged();
    }

    /**
     * Switches to another device on a worker thread. It records the device as last used, stops
     * video and audio, unregisters from the old camera, waits for the stop and disconnects. It
     * then reinitialises, connects the new device, resets the statistics and rebuilds the view.
     * isSwitching stays set until receiveChannelInfo finishes the stream setup.
     */
    private void switchCamera(final Device device){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Guardzilla.appendLog("Monitor", "Switching selected cameras");

                // Save the last used camera to the settings
                application.getAlarmSettings().edit();
                // Persisted first, so the new choice is remembered even if the connection below
                // fails.
                application.getAlarmSettings().putString("LAST_UID", device.getUID());
                application.getAlarmSettings().commit();

                Guardzilla.appendLog("Disconnecting the current camera.", activity.getClass().getSimpleName());
                // stopVideo is called only when video arrived. Otherwise StoppingVideo is cleared
                // so that the wait loop below ends at once.
                if (m_GotVideo) {
                    application.stopVideo();
                } else {
                    application.StoppingVideo = false;
                }
                // Detaches the monitor view before the old camera is torn down.
                application.setMonitor(null);

                // No frame ever arrived for the old camera, so a "Video Fail" report is logged
                // with its UID and session mode, or with "" and -1 when no camera exists.
                if (!m_GotVideo) {
                    int sessionMode = -1;
                    String cameraUid = "";
                    if (application.getCamera() != null) {
                        sessionMode = application.getCamera().getSessionMode();
                        cameraUid = application.getCamera().getUID();
                    }
                    application.addReportLog("Video Fail", cameraUid, sessionMode);
                }

                // Unregistered before mDevice changes, so late callbacks from the old camera no
                // longer reach this activity.
                if (application.getCamera() != null) {
                    // Unregister the listeners
                    application.getCamera().unregisterIOTCListener(activity);
                    application.getCamera().SetCameraListener(null);
                }

                // Set our target camera object
                mDevice = device;
                // mDevUID also becomes the adapter's selected UID, which marks the new row.
                mDevUID = device.getUID();

                // The adapter field is written on this worker thread, while the notify is posted
                // to the UI thread.
                mDeviceAdapter.selectedUID = mDevUID;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                });

                // Set before audio is stopped and the old camera disconnected. Session failure
                // dialogs and list taps are therefore suppressed for the whole switch.
                isSwitching = true;

                // Check to see if we have an active audio stream open
                if (application.isSpeaking) {
                    // Toggle the audio stream
                    toggleAudio(MICROPHONE);
                }

                // Each toggleAudio call on a stream that is on turns it off. For types other than
                // 4, toggling the microphone also stops listening, so this second check may
                // already find the flag false.
                if (application.isListening) {
                    // Toggle the audio stream
                    toggleAudio(SPEAKER);
                }

                // Waits up to 10 × 250 ms = 2.5 s for StoppingVideo to clear, then disconnects
                // whether or not it has cleared.
                int attempts = 0;
                while (application.StoppingVideo && attempts < 10) {
                    attempts++;
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The disconnect comes after the wait so that a stop still in progress can finish
                // first.
                application.disconnectCamera();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Puts the UI into the buffering state: details collapsed and hidden, the
                        // overlay shown and armed, and the new device's cached image shown if one
                        // exists.
                        btnViewMore.setVisibility(View.INVISIBLE);
                        btnViewMore.setRotation(-90);
                        rlVideoInfo.setVisibility(View.GONE);

                        // Show the buffering view
                        rlBuffering.setVisibility(View.VISIBLE);
                        // Re-armed so the first frame from the new camera hides the overlay.
                        hideBufferMessage = true;
                        Guardzilla.appendLog("Showing the buffering view", activity.getClass().getSimpleName());

                        Bitmap lastImage = null;
                        File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LastImage/");
                        File targetFolder = new File(rootFolder.getAbsolutePath() + "/Guardzilla");
                        String filename = targetFolder.getAbsoluteFile() + "/" + device.getUID() + ".jpg";
                        File imgFile1 = new File(filename);
                        if (imgFile1.exists()) {
                            lastImage = BitmapFactory.decodeFile(filename);
                        }

                        // Show the snapshot as they wait for video feed
                        if (lastImage != null) {
                            if (imgPreview != null) {
                                // Make the preview zone visible
                                vwPreview.setVisibility(View.VISIBLE);

                                // Show the preview image
                                imgPreview.setImageBitmap(lastImage);
                            }

                        }
                    }
                });

                // Reinitialised before connecting. setupViewInPortraitLayout at the end then
                // rebinds the renderer surfaces to whatever getCamera() returns at that point.
                application.uninitCamera();
                application.initCamera();

                Guardzilla.appendLog("Connecting to the new camera (" + device.getUID() + ")", activity.getClass().getSimpleName());

                // The listener is set after connectCamera returns, and then the stream is
                // requested and started. The remaining requests are sent from receiveChannelInfo
                // while isSwitching is set.
                application.connectCamera(mDevice, activity);
                application.getCamera().SetCameraListener(activity);
                application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
                application.getCamera().startShow(Camera.DEFAULT_AV_CHANNEL);

                int sessionMode = -1;
                String cameraUid = "";
                if (application.getCamera() != null) {
                    sessionMode = application.getCamera().getSessionMode();
                    cameraUid = application.getCamera().getUID();
                }
                // Logs a "Video Request" report for the new camera; a "Video Success" report
                // follows when a frame hides the overlay.
                application.addReportLog("Video Request", cameraUid, sessionMode);

                // Determine the orientation of the phone
                WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = window.getDefaultDisplay();
                int phoneOrientation = display.getOrientation();

                Guardzilla.appendLog("Beginning camera connection check.", activity.getClass().getSimpleName());

                Guardzilla.appendLog("Handling the screen orientation", activity.getClass().getSimpleName());

                // Check to determine the camera type
                if (application.getCamera().getCameraType() == 4) {
                    mDevice.getAngle();
                }

                // Set the video defaults
                mCurrentBPS = 0;
                // Clears the averages and running sums. mFrameCount 0 is safe because
                // receiveFrameInfo checks for zero before dividing.
                mCurrentFPS = 0;
                mOverallStrength = 0.0f;
                // Reloads the stored signal value for the new UID.
                mSignalStrength = application.getAlarmSettings().getInt(mDevUID + "_signal_strength", 0);

                mVideoBPS = 0;
                mVideoFPS = 0;

                mFrameCount = 0;
                mGoodFrames = 0;
                mLostFrames = 0;

                // Posted from this worker thread to rebuild the view for the new camera's type.
                setupViewInPortraitLayout();
            }
        }).start();
    }

    /**
     * Restores normal audio mode and turns the speakerphone off, undoing what onResume set, and
     * clears the camera's surfaces if a camera remains.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);

        if (application.getCamera() != null){
            application.getCamera().clearSurfaces();
        }
    }

    /**
     * Called from receiveFrameInfo. When the live orientation differs from mOrientation, it posts
     * the fullscreen or normal window flags and hides or shows the header and tips. Only
     * onConfigurationChanged updates mOrientation, so the post repeats on every frame-info
     * callback until the two agree.
     */
    @SuppressLint("InlinedApi")
    private void updateForOrientation() {

        // Determine the orientation of the phone
        int phoneOrientation = getApplicationContext().getResources().getConfiguration().orientation;

        if (phoneOrientation != mOrientation) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Landscape goes fullscreen with the header and tips removed, and portrait
                    // restores them. Both keep the screen on while monitoring.
                    if (phoneOrientation == Configuration.ORIENTATION_LANDSCAPE) {

                        // Keep screen on for monitoring when in view mode
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        // Add fullscreen mode
                        getWindow().addFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        findViewById(R.id.layoutHeader).setVisibility(View.GONE);
                        findViewById(R.id.templateTips).setVisibility(View.GONE);

                    } else {

                        // Keep screen on for monitoring when in view mode
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        // Clear fullscreen mode
                        getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getWindow().addFlags(
                                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        findViewById(R.id.layoutHeader).setVisibility(View.VISIBLE);
                        findViewById(R.id.templateTips).setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Records the new orientation, applies the same window and header changes as
     * updateForOrientation, and then resizes the video container.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        mOrientation = newConfig.orientation;
        Log.d("Monitor", "onConfigurationChanged " + newConfig.orientation);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Add fullscreen mode
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            findViewById(R.id.layoutHeader).setVisibility(View.GONE);
            findViewById(R.id.templateTips).setVisibility(View.GONE);
        } else {
            // Remove fullscreen mode
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            findViewById(R.id.layoutHeader).setVisibility(View.VISIBLE);
            findViewById(R.id.templateTips).setVisibility(View.VISIBLE);
        }
        setVideoSize();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sizes the video container from the display. Portrait uses the full width and a 4:3 height;
     * landscape sets both sizes to MATCH_PARENT. Any exception, including one from a container
     * that has not been looked up yet, is logged.
     */
    private void setVideoSize() {
        try {
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);

            Log.d(TAG, "size " + size + " width " + size.x + " height " + size.y);
            mWidth = size.x;
            mHeight = size.y;

            Log.d(TAG, "setVideoSize mWidth " + mWidth);
            int width = mWidth;
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            if (isPortrait) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlMonitorContainer.getLayoutParams();
                // Integer division happens first: width 1080 gives 270 × 3 = 810, and width 1082
                // also gives 270 × 3 = 810.
                mHeight = (width / 4) * 3;

                layoutParams.width = mWidth;
                layoutParams.height = mHeight;
                rlMonitorContainer.setLayoutParams(layoutParams);
                if(application.getCamera() != null) {
                }
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlMonitorContainer.getLayoutParams();
                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                if(application.getCamera() != null) {
                }
            }
        } catch (Exception e) {
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Builds or refreshes the monitor view on the UI thread. The first run inflates the layout,
     * looks up every view and wires the panel buttons. Every run then sets the audio and panic
     * buttons and layout weights by camera type, binds the renderer surfaces, sets the title,
     * restarts audio that was on and refreshes the strength display. getCamera() is dereferenced
     * directly, so a camera must be set before this runs.
     */
    private void setupViewInPortraitLayout(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clear the current camera monitor view
                application.setMonitor(null);

                // Disable the screen sleep functionality
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

                if (mFirstLoad) {
                    // The flag is cleared before anything else in this block. The template
                    // inflated next replaces the content view set in onCreate, which is why every
                    // view is looked up again below.
                    mFirstLoad = false;

                    // Inflate the stats template
                    setupTemplateLayout(R.layout.v2_monitor_stats, "Guardzilla", false, "help");

                    // Header title view, later set to the camera's name.
                    lblStatusMonitor = (TextView) findViewById(R.id.lblTitle);

                    lvCameraList = (ListView)findViewById(R.id.lvCameraList);

                    btnSelectCamera = findViewById(R.id.btnSelectCamera);
                    // btnBackMonitor holds the view with id btnBack. onClick accepts both the
                    // btnBack and btnBackMonitor ids.
                    btnBackMonitor = findViewById(R.id.btnBack);

                    btnNext = findViewById(R.id.btnNext);
                    btnNext.setVisibility(View.INVISIBLE);
                    btnHelp = findViewById(R.id.btnHelp);
                    btnHelp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                            i.putExtra("package", packageName);
                            i.putExtra("class", className);
                            startActivity(i);
                            finish();
                        }
                    });

                    // Created once and backed by mFilterDeviceList, which showCameraSelect refills
                    // in place.
                    if (mDeviceAdapter == null){
                        mDeviceAdapter = new MonitorDeviceAdapter(activity,R.layout.monitor_device_layout, mFilterDeviceList);
                        mDeviceAdapter.selectedUID = mDevUID;
                        lvCameraList.setAdapter(mDeviceAdapter);
                    }
                    lvCameraList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                            // Taps are ignored during a switch, and also when the tapped row is
                            // already the current device.
                            if (!isSwitching){
                                DeviceListItem item = (DeviceListItem) mDeviceAdapter.getItem(position);
                                if (!item.UID.equals(mDevUID)){
                                    // position indexes deviceList directly. This holds because
                                    // showCameraSelect copies deviceList in the same order.
                                    Device device = deviceList.get(position);
                                    switchCamera(device);
                                }
                            }
                        }
                    });

                    // The list is shown only when the user has more than one device.
                    if (deviceList.size() > 1){
                        lvCameraList.setVisibility(View.VISIBLE);
                    }else{
                        lvCameraList.setVisibility(View.GONE);
                    }
                    showCameraSelect();



                    // btnAppMenu and btnViewMore are both looked up by the btnAppMenu id, so they
                    // refer to the same view. It starts hidden, and receiveFrameInfo shows it for
                    // type 4 cameras.
                    btnAppMenu = findViewById(R.id.btnAppMenu);
                    if (btnAppMenu == null)
                        btnAppMenu = new View(activity);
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

                    sbVolume = (SeekBar) findViewById(R.id.sbVolume);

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
                    // The orientation toggle starts hidden.
                    btnCeiling.setVisibility(View.GONE);

                    LinearLayout ll360controls = (LinearLayout) findViewById(R.id.ll360Controls);
                    ll360controls.setWeightSum(4.0f);

                    sbBrightness = (SeekBar) findViewById(R.id.sbBrightness);
                    sbContrast = (SeekBar) findViewById(R.id.sbContrast);

                    btnSave = findViewById(R.id.btnSave);
                    btnReset = findViewById(R.id.btnReset);

                    // Volume commands go out only when the user releases the bar.
                    sbVolume.setOnSeekBarChangeListener(volumeChangeListener);

                    // Stores the latest rotate-gesture angles as the saved point of view.
                    btnSave.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSavedPitch = mLastPitch;
                            mSavedYaw = mLastYaw;
                        }
                    });

                    btnReset.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    // Each of the four panel buttons toggles its own panel and green tint and
                    // closes the other three, so at most one panel is open at a time.
                    btnVolume.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (rlVolume.getVisibility() == View.VISIBLE) {
                                rlVolume.setVisibility(View.GONE);
                                ((ImageView) btnVolume).clearColorFilter();
                            } else {
                                rlVolume.setVisibility(View.VISIBLE);
                                ((ImageView) btnVolume).setColorFilter(Color.argb(255, 0, 255, 0));
                            }
                            rlBrightness.setVisibility(View.GONE);
                            rlContrast.setVisibility(View.GONE);
                            rlPOV.setVisibility(View.GONE);
                            ((ImageView) btnBrightness).clearColorFilter();
                            ((ImageView) btnContrast).clearColorFilter();
                            ((ImageView) btnPOV).clearColorFilter();
                        }
                    });

                    btnBrightness.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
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

                    btnContrast.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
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

                    btnPOV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (rlPOV.getVisibility() == View.VISIBLE) {
                                rlPOV.setVisibility(View.GONE);
                                ((ImageView) btnPOV).clearColorFilter();
                            } else {
                                rlPOV.setVisibility(View.VISIBLE);
                                ((ImageView) btnPOV).setColorFilter(Color.argb(255, 0, 255, 0));
                            }
                            rlVolume.setVisibility(View.GONE);
                            rlBrightness.setVisibility(View.GONE);
                            rlContrast.setVisibility(View.GONE);
                            ((ImageView) btnVolume).clearColorFilter();
                            ((ImageView) btnBrightness).clearColorFilter();
                            ((ImageView) btnContrast).clearColorFilter();
                        }
                    });

                    // Details panel toggle. The arrow turns to 90 when the panel opens and back to
                    // -90 when it closes, and bringToFront keeps the panel above the video views.
                    btnViewMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (rlVideoInfo.getVisibility() == View.VISIBLE) {
                                rlVideoInfo.setVisibility(View.GONE);
                                btnViewMore.setRotation(-90);
                            } else {
                                rlVideoInfo.setVisibility(View.VISIBLE);
                                rlVideoInfo.bringToFront();
                                btnViewMore.setRotation(90);
                            }
                        }
                    });

                    // receiveIOCtrlData detaches these listeners while it sets the bars from
                    // camera replies, then reattaches them.
                    sbBrightness.setOnSeekBarChangeListener(mBrightnessListener);
                    sbContrast.setOnSeekBarChangeListener(mContrastListener);


                    lblWifiIndicator = (TextView) findViewById(R.id.lblWifiStrengthIndicator);
                    lblWifiMessage = (TextView) findViewById(R.id.lblWifiStrengthMessage);

                    // The red asterisk prefix is built as HTML; the message itself stays hidden
                    // for now.
                    lblWifiMessage.setText(Html.fromHtml(String.format("<font color='#ff0000'>*</font> %s", getText(R.string.consider_reposition))));
                    lblWifiIndicator.setVisibility(View.INVISIBLE);

                    lblWifiMessage.setVisibility(View.GONE);
                    btnTakeSnapshot = (ImageView) findViewById(R.id.btnTakeSnapshot);
                    btnSetPOV = findViewById(R.id.btnSetPOV);
                    btnShowPOV = findViewById(R.id.btnShowPOV);

                    llControls = (LinearLayout)findViewById(R.id.controlLayout);

                    btnStartListening = (ImageView) findViewById(R.id.btnStartListening);
                    btnStartSpeaking = (ImageView) findViewById(R.id.btnStartSpeaking);
                    btnPanic = (ImageView) findViewById(R.id.btnPanic);

                    rlBuffering = (RelativeLayout) findViewById(R.id.rlBuffering);
                    // The snapshot button uses onTouch for its pressed shade and calls onClick on
                    // release. The back button uses onClick directly.
                    btnTakeSnapshot.setOnTouchListener(activity);
                    btnBackMonitor.setOnClickListener(activity);
                    btnViewMore.setVisibility(View.INVISIBLE);
                }
                // Camera type picks the buttons. Type 3 hides listen, talk and panic. Types 1, 2
                // and 5 show all three. Any other type, type 4 included, shows listen and talk but
                // not panic.
                if (application.getCamera().getCameraType() == 3) {
                    btnStartListening.setVisibility(View.INVISIBLE);
                    btnStartSpeaking.setVisibility(View.INVISIBLE);
                    btnPanic.setVisibility(View.GONE);
                } else if (application.getCamera().getCameraType() == 1 || application.getCamera().getCameraType() == 2 || application.getCamera().getCameraType() == 5) {
                    btnStartListening.setVisibility(View.VISIBLE);
                    btnStartSpeaking.setVisibility(View.VISIBLE);
                    btnPanic.setVisibility(View.VISIBLE);
                } else {
                    btnStartListening.setVisibility(View.VISIBLE);
                    btnStartSpeaking.setVisibility(View.VISIBLE);
                    btnPanic.setVisibility(View.GONE);
                }

                // The audio buttons stay disabled until receiveFrameInfo sees a non-zero bitrate
                // or frame rate.
                btnStartSpeaking.setEnabled(false);
                btnStartListening.setEnabled(false);

                // Type 4 gets three control weights and the two-way image. Type 3 also gets three
                // weights, and all other types get four.
                if (application.getCamera().getCameraType() == 4) {
                    llControls.setWeightSum(3.0f);

                    // Set the image for the talk button
                    btnStartSpeaking.setImageResource(R.drawable.twoway);

                    btnSetPOV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

                    btnShowPOV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDevice.getAngle();
                        }
                    });

                } else {
                    btnStartSpeaking.setImageResource(R.drawable.talk);
                    if (application.getCamera().getCameraType() == 3){
                        llControls.setWeightSum(3.0f);
                    }
                    else{
                        llControls.setWeightSum(4.0f);
                    }
                }

                if (application.getCamera().getCameraType() == 4) {
                    // For type 4: when both directions are on, a listen tap toggles the
                    // microphone, which for this type stops only talking and keeps listening.
                    // Otherwise the tap toggles listening.
                    btnStartListening.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (application.isSpeaking && application.isListening) {
                                // Toggle the audio stream
                                toggleAudio(MICROPHONE);
                            } else {
                                // Toggle the audio stream
                                toggleAudio(SPEAKER);
                            }
                        }
                    });

                    // For type 4, talking comes with listening. Traced through both toggles:
                    // neither on ends with both on; listening only ends with both on; both on ends
                    // with both off; talking only ends with listening only.
                    btnStartSpeaking.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!application.isListening) {
                                // Toggle the audio stream
                                toggleAudio(SPEAKER);
                            } else if (application.isListening && application.isSpeaking) {
                                // Toggle the audio stream
                                toggleAudio(SPEAKER);
                            }

                            toggleAudio(MICROPHONE);
                        }
                    });
                } else {
                    // For other types each button toggles its own direction, and toggleAudio turns
                    // the other direction off, so only one is active at a time.
                    btnStartListening.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggle the audio stream
                            toggleAudio(SPEAKER);
                        }
                    });

                    btnStartSpeaking.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggle the audio stream
                            toggleAudio(MICROPHONE);
                        }
                    });


                    // Panic asks for confirmation before calling setPanicState. Type 3 cameras get
                    // a not-supported message instead, although their panic button is hidden
                    // above.
                    btnPanic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (application.getCamera() != null) {
                                if (application.getCamera().getCameraType() == 3) {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                    alertDialog.setTitle("Not Supported")
                                            .setMessage("The selected camera does not support this function!")
                                            .setCancelable(true)
                                            .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                } else {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                    alertDialog.setTitle(getText(R.string.panic_alert))
                                            .setMessage(getText(R.string.panic_alert_msg))
                                            .setCancelable(true)
                                            .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    (application).setPanicState();
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                            }
                        }
                    });
                }

                // Set the title for the monitor view
                try {
                    // The title falls back to "Camera Not Found" when no camera is set.
                    String cameraName = "";
                    if (application.getCamera() != null) {
                        // get the name of the current camera
                        cameraName = application.getCamera().getName();
                    } else {
                        cameraName = "Camera Not Found";
                    }

                    final String titleText = cameraName;

                    // Connect the monitor for the screen
                    rlMonitorContainer = (RelativeLayout) findViewById(R.id.monitor_container);

                    svMonitor360 = (GzGLSurfaceView) findViewById(R.id.monitor360);
                    // The GL view is given this activity as its parent.
                    svMonitor360.ParentActivity = activity;

                    // Get the monitor object
                    tutkMonitor = (Monitor) findViewById(R.id.monitor);
                    // The newly found monitor view replaces the one cleared at the top of this
                    // runnable.
                    application.setMonitor(tutkMonitor);

                    // Set the maximum zoom level
                    tutkMonitor.setMaxZoom(3);

                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();

                    Point size = new Point();
                    display.getSize(size);

                    // Add the gesture listener
                    if (mGestureListener == null) {
                        // Created once. Scale values below 2 zoom out and any others zoom in.
                        // Rotation stores yaw and pitch for btnSave. The remaining gestures only
                        // log or do nothing.
                        mGestureListener = new GzGLSurfaceView.GestureListener() {
                            @Override
                            public void onScale(float s) {
                                Log.d("Monitor", "scale = " + s);
                                if (s < 2.0f) {
                                    svMonitor360.zoomOut(false);
                                } else {
                                    svMonitor360.zoomIn();
                                }
                            }

                            @Override
                            public void onRotate(float x, float y) {
                                mLastYaw = x;
                                mLastPitch = y;
                            }

                            @Override
                            public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                            }

                            @Override
                            public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                                Log.d("Monitor", "X: " + e2.getX() + ", Y: " + e2.getY()
                                        + ", Velocity X: " + velocityX
                                        + ", Velocity Y: " + velocityY);

                            }

                            @Override
                            public void onSingleTapConfirmed(MotionEvent e) {
                            }

                            @Override
                            public void onLongPress(MotionEvent e) {
                            }

                            @Override
                            public void onDoubleTap(MotionEvent e) {
                            }
                        };
                        svMonitor360.setGestureListener(mGestureListener);
                    }

                    // The renderer is created once, after setVideoSize has sized the container.
                    // Later runs take the else branch and only rebind surfaces.
                    if (mSurfaceViewRenderer == null) {
                        setVideoSize();

                        mSurfaceViewRenderer = new GZSurfaceViewRenderer(activity);
                        svMonitor360.setRenderer(mSurfaceViewRenderer);
                        Log.d(TAG, "find views");
                        svMonitor360.setGetMatrix(true);

                        // When the renderer's surface texture is ready, it gets a 1712 × 1712
                        // buffer and is handed to the camera both as texture and as 360 surface.
                        // The 1712 size matches the buffer that HandleSnapshot decodes into.
                        mSurfaceViewRenderer.setRenderListener(new GZSurfaceViewRenderer.RenderListener() {
                            @Override
                            public void SurfaceCreateFinish() {
                                mSurface = new Surface(mSurfaceViewRenderer.getSurfaceTexture());
                                mSurfaceViewRenderer.getSurfaceTexture().setDefaultBufferSize(1712, 1712);
                                svMonitor360.zoomIn();
                                // Refilled from the activity when the static field is still null.
                                if (application == null) {
                                    application = (Guardzilla) activity.getApplication();
                                }
                                if (application.getCamera() != null) {
                                    application.getCamera().setSurfaceTexture(mSurfaceViewRenderer.getSurfaceTexture());
                                    application.getCamera().setSurface360(new Surface(mSurfaceViewRenderer.getSurfaceTexture()));
                                    application.getCamera().getSurfaceTexture().setDefaultBufferSize(1712, 1712);
                                    if (application.getCamera().getCameraType() == 4) {
                                        mDevice.getAngle();
                                    }
                                    svMonitor360.setSurface(application.getCamera().getSurface());
                                    // From now on, setupViewInPortraitLayout places the video
                                    // views itself on later runs.
                                    mSurfaceCreated = true;
                                    // For types other than 4, the GL view is moved one container
                                    // width to the left and sized to the container, leaving the
                                    // monitor view to show the video.
                                    if (application.getCamera().getCameraType() != 4) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                svMonitor360.setX(((-1) * rlMonitorContainer.getMeasuredWidth()));
                                                ViewGroup.LayoutParams params = svMonitor360.getLayoutParams();
                                                params.height = rlMonitorContainer.getMeasuredHeight();
                                                params.width = rlMonitorContainer.getMeasuredWidth();
                                                svMonitor360.setLayoutParams(params);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    } else {
                        // Later runs reset the zoom, reattach the gesture listener and read the
                        // device orientation into mFishEyePosition. They then rebind the surface
                        // texture, the 360 surface and the buffer size to the camera that is
                        // current now.
                        svMonitor360.zoomOut(true);
                        svMonitor360.setGestureListener(mGestureListener);
                        mFishEyePosition = mDevice.getOrientation();
                        svMonitor360.zoomIn();
                        application.getCamera().setSurfaceTexture(mSurfaceViewRenderer.getSurfaceTexture());
                        application.getCamera().setSurface360(new Surface(mSurfaceViewRenderer.getSurfaceTexture()));
                        application.getCamera().getSurfaceTexture().setDefaultBufferSize(1712, 1712);
                        svMonitor360.setSurface(application.getCamera().getSurface());
                    }

                    // Runs only once the surface exists. Types other than 4 show the monitor view
                    // and shift the GL view left. Type 4 hides the monitor view and lets the GL
                    // view fill the container at x 0.
                    if (mSurfaceCreated) {
                        if (application.getCamera().getCameraType() != 4) {
                            tutkMonitor.setVisibility(View.VISIBLE);
                            svMonitor360.setX(((-1) * rlMonitorContainer.getMeasuredWidth()));
                            ViewGroup.LayoutParams params = svMonitor360.getLayoutParams();
                            params.height = rlMonitorContainer.getMeasuredHeight();
                            params.width = rlMonitorContainer.getMeasuredWidth();
                            svMonitor360.setLayoutParams(params);
                        } else if (application.getCamera().getCameraType() == 5) {
                            tutkMonitor.setVisibility(View.INVISIBLE);
                            svMonitor360.setX(((-1) * rlMonitorContainer.getMeasuredWidth()));
                            ViewGroup.LayoutParams params = svMonitor360.getLayoutParams();
                            params.height = rlMonitorContainer.getMeasuredHeight();
                            params.width = rlMonitorContainer.getMeasuredWidth();
                            svMonitor360.setLayoutParams(params);
                        } else {
                            tutkMonitor.setVisibility(View.INVISIBLE);
                            svMonitor360.setX(0);
                            ViewGroup.LayoutParams params = svMonitor360.getLayoutParams();
                            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            svMonitor360.setLayoutParams(params);
                        }
                    }


                    // Already on the UI thread, so this runs at once. The title becomes the camera
                    // name, and streams whose flags survived on the application object restart
                    // with a green tint; talking restarts only for types other than 4.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Set the title for the monitor view
                            lblStatusMonitor.setText(titleText);

                            // Start out the microphone
                            if (application.isSpeaking) {
                                if (application.getCamera().getCameraType() != 4) {
                                    btnStartSpeaking.setColorFilter(Color.argb(255, 0, 255, 0));
                                    application.getCamera().startSpeaking(0);
                                }
                            }

                            // Start out the audio stream
                            if (application.isListening) {
                                btnStartListening.setColorFilter(Color.argb(255, 0, 255, 0));
                                application.getCamera().startListening(0);
                            }

                        }
                    });
                }catch (Exception e){
                    Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                }
                // Shows the ceiling icon for orientation 0 and the tabletop icon otherwise.
                if (mDevice.getOrientation() == 0){
                    ((ImageView)btnCeiling).setImageResource(R.drawable.v2_button_ceiling);
                }
                else{
                    ((ImageView)btnCeiling).setImageResource(R.drawable.v2_button_tabletop);
                }
                // Closes all panels, then flips the device orientation: 1 becomes 0 and any other
                // value becomes 1. It updates the icon and saves the device through a new data
                // source.
                btnCeiling.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rlVolume.setVisibility(View.GONE);
                        rlBrightness.setVisibility(View.GONE);
                        rlContrast.setVisibility(View.GONE);
                        rlPOV.setVisibility(View.GONE);
                        ((ImageView) btnVolume).clearColorFilter();
                        ((ImageView) btnBrightness).clearColorFilter();
                        ((ImageView) btnContrast).clearColorFilter();
                        ((ImageView) btnPOV).clearColorFilter();

                        int orientation ;
                        if(mDevice.getOrientation() == 1)
                        {
                            orientation = 0;
                            ((ImageView)btnCeiling).setImageResource(R.drawable.v2_button_ceiling);
                        } else
                        {
                            orientation = 1;
                            ((ImageView)btnCeiling).setImageResource(R.drawable.v2_button_tabletop);
                        }
                        mDevice.setOrientation(orientation);
                        DeviceDataSource devicesource = new DeviceDataSource(activity);
                        devicesource.open();
                        devicesource.updateDevice(mDevice);
                        devicesource.close();

                    }
                });
                // Redraws the strength icon and statistics text with the current values.
                SetStrengthImages();
            }
        });
    }

    /**
     * Enabling switches to communication mode with the speakerphone on; disabling restores normal
     * mode with it off, as onDestroy does.
     */
    private void toggleSpeakerPhone(boolean enable){
        if (enable) {
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
        }
        else{
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    // MODE 1 : Speaker on/off
    // MODE 2 : Microphone on/off
    private void toggleAudio(int mode) {
        // Check to see if an audio stream is already active
        if (mode == MICROPHONE) {
            // MICROPHONE flips talking and, for cameras other than type 4, then stops listening.
            // SPEAKER flips listening and, for types other than 4, then stops talking. Those
            // cameras therefore keep at most one direction on, while type 4 allows both. The flags
            // live on the application object, and the button tints are refreshed at the end.
            if (application.isSpeaking) {
                // Stop the audio stream
                if (application.getCamera() != null) application.getCamera().stopSpeaking(Camera.DEFAULT_AV_CHANNEL);

                application.isSpeaking = false;

            } else {
                // Start the audio stream
                if (application.isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
                    if (application.getCamera() != null)
                        application.getCamera().startSpeaking(Camera.DEFAULT_AV_CHANNEL);

                    application.isSpeaking = true;
                } else {
                    // Without RECORD_AUDIO, the flag stays false and a dialog explains the need
                    // before asking for the permission with RECORD_REQUEST_CODE. Talking starts
                    // only on a later tap, after the permission is granted.
                    isPermissionRequest = true;
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle(getString(R.string.permission_needed))
                            .setMessage(getString(R.string.record_permission_reason))
                            .setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_REQUEST_CODE);
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
            // Type 4 keeps listening on while talking.
            if (application.getCamera().getCameraType() != 4) {
                if (application.isListening) {
                    // Stop the audio stream
                    if (application.getCamera() != null)
                        application.getCamera().stopListening(Camera.DEFAULT_AV_CHANNEL);
                    application.isListening = false;
                }
            }
        } else if (mode == SPEAKER) {
            // Check to see if an audio stream is already active
            if (application.isListening) {
                // Stop the audio stream
                if (application.getCamera() != null)
                    application.getCamera().stopListening(Camera.DEFAULT_AV_CHANNEL);
                application.isListening = false;

            } else {
                // Start the audio stream
                if (application.getCamera() != null)
                    application.getCamera().startListening(Camera.DEFAULT_AV_CHANNEL);

                // The flag is set even when no camera exists to start listening on.
                application.isListening = true;

            }

            if (application.getCamera().getCameraType() != 4) {
                // Check to see if an audio stream is already active
                if (application.isSpeaking) {
                    // Stop the audio stream
                    if (application.getCamera() != null)
                        application.getCamera().stopSpeaking(Camera.DEFAULT_AV_CHANNEL);

                    application.isSpeaking = false;

                }
            }

        }

        // Tints follow the flags. For type 4 with both directions on, only the talk button is
        // tinted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Check each of the audio streams and show the active one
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

                if (application.getCamera().getCameraType() == 4) {
                    if (application.isSpeaking && application.isListening) {
                        btnStartSpeaking.setColorFilter(Color.argb(255, 0, 255, 0));
                        btnStartListening.clearColorFilter();
                    }
                }
            }
        });
    }

    /**
     * Maps checkedButtonId to a quality value, using AVIOCTRL_QUALITY_UNKNOWN when no radio id
     * matches, and sends it for channel 0 if a camera is set.
     */
    private void setQuality() {
        int videoQuality = AVIOCTRLDEFs.AVIOCTRL_QUALITY_UNKNOWN;
        switch (checkedButtonId) {
            case R.id.rboHigh:
                videoQuality = AVIOCTRLDEFs.AVIOCTRL_QUALITY_HIGH;
                break;
            case R.id.rboLow:
                videoQuality = AVIOCTRLDEFs.AVIOCTRL_QUALITY_LOW;
                break;
            case R.id.rboMax:
                videoQuality = AVIOCTRLDEFs.AVIOCTRL_QUALITY_MAX;
                break;
            case R.id.rboMedium:
                videoQuality = AVIOCTRLDEFs.AVIOCTRL_QUALITY_MIDDLE;
                break;
            case R.id.rboMin:
                videoQuality = AVIOCTRLDEFs.AVIOCTRL_QUALITY_MIN;
                break;
        }

        if (application.getCamera() != null) {
            Guardzilla.appendLog("Updating the picture quality settings.");
            application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte) videoQuality));
        }
    }

    /**
     * Pauses the GL view, then starts a worker thread that checks whether the app went to the
     * background. If it did, the thread sets wentToBackground, stops video and audio, unregisters
     * and detaches the monitor. Unless an arm or disarm operation is running, it also disconnects
     * and uninitialises the camera. Otherwise the thread stops video and audio and unregisters,
     * but keeps the connection.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (svMonitor360 != null) {
                // Paired with svMonitor360.onResume in onResume.
                svMonitor360.onPause();
            }
            // Check to see if we are rotating
            if (orientationChange) {
                orientationChange = false;
            } else {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The background check runs half a second after the pause.
                            Thread.sleep(500);
                        } catch (Exception e) {
                            Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                        }

                        if (application.isApplicationSentToBackground(activity)) {
                            application.wentToBackground = true;

                            if (application.getCamera() != null) {
                                // Stop the streams
                                application.getCamera().stopShow(Camera.DEFAULT_AV_CHANNEL);

                                // Check for an open two-way audio connection
                                if (application.isSpeaking) {
                                    // Stop the microphone
                                    toggleAudio(MICROPHONE);
                                }

                                // toggleAudio clears isSpeaking and isListening, so onResume finds
                                // both flags false and does not restart these streams.
                                if (application.isListening) {
                                    // Stop the speaker
                                    toggleAudio(SPEAKER);
                                }

                                // Unregister the listeners
                                application.getCamera().unregisterIOTCListener(activity);
                                application.getCamera().SetCameraListener(null);
                            }

                            application.setMonitor(null);

                            // Only disconnect when no arm/disarm operation is running
                            if (!application.isArmDisarmRunning()) {
                                // Disconnect the current camera
                                Log.i("Guardzilla", "Stopping the camera video/audio streams");
                                application.disconnectCamera();
                                application.uninitCamera();
                            }
                        } else {
                            // Check to see if there is a camera connected
                            if (application.getCamera() != null) {
                                try {
                                    // Stop the live stream
                                    application.getCamera().stopShow(Camera.DEFAULT_AV_CHANNEL);

                                    // Check for an open two-way audio connection
                                    if (application.isSpeaking) {
                                        // Stop the microphone
                                        toggleAudio(MICROPHONE);
                                    }

                                    if (application.isListening) {
                                        // Stop the speaker
                                        toggleAudio(SPEAKER);
                                    }

                                    // Unregister the listeners
                                    application.getCamera().unregisterIOTCListener(activity);
                                    application.getCamera().SetCameraListener(null);
                                }catch (Exception e){
                                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                                }
                            }
                        }


                    }
                }).start();
            }
        } catch (Exception e) {
            Guardzilla.appendLog(e.getMessage(), this.getClass().getSimpleName());
        }
    }

    /**
     * Restores the application reference, preferences and context, resumes the GL view, and sets
     * communication audio with the speakerphone on. After a background trip it returns to
     * MainActivity. Otherwise it re-registers with the existing camera and, on a worker thread,
     * restarts the stream plus any audio whose flag is still set.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        application = (Guardzilla)getApplication();
        if (application.signupPrefs == null) application.signupPrefs = getSharedPreferences("SIGNUP_PREFS", MODE_PRIVATE);
        application.setContext(this);

        if (svMonitor360 != null) {
            svMonitor360.onResume();
        }
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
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
                            application.getCamera().startSpeaking(0);
                        }
                        if (application.isListening) {
                            application.getCamera().startListening(0);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Both back ids build a MainActivity intent, which redirect follows after stopping video. The
     * snapshot id starts a snapshot and stays on this screen. A null view or any other id does
     * nothing.
     */
    public void onClick(View view) {
        Intent i = null;
        if (view != null) {
            switch (view.getId()) {
                case R.id.btnBack:
                case R.id.btnBackMonitor:
                    i = new Intent(getApplicationContext(), MainActivity.class);
                    break;
                case R.id.btnTakeSnapshot:
                    snapshot();
                    break;
            }
            if (i != null) redirect(i);
        }
    }

    @Override
    public void onBackPressed() {
        // btnBackMonitor is null until setupViewInPortraitLayout first runs, so a back press
        // before then does nothing.
        onClick(btnBackMonitor);
    }

    /**
     * Only the fully mounted state counts, so read-only storage is rejected.
     */
    private static boolean isSDCardValid() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Builds IMG_<year><MM><DD>_<HH><mm><ss>.jpg with two-digit padding; for example, month 3, day
     * 5 and time 9:07:03 give "0305_090703". Calendar months start at 0, hence the +1. The name
     * has one-second resolution, so two snapshots within the same second get the same name.
     */
    private static String getFileNameWithTime() {
        StringBuilder sb = new StringBuilder();

        Calendar calendar = Calendar.getInstance();

        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH) + 1;
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        int mHour = calendar.get(Calendar.HOUR_OF_DAY);
        int mMinute = calendar.get(Calendar.MINUTE);
        int mSec = calendar.get(Calendar.SECOND);
        int mMSec = calendar.get(Calendar.MILLISECOND);

        sb.append("IMG_");

        sb.append(mYear);
        if (mMonth < 10)
            sb.append('0');
        sb.append(mMonth);
        if (mDay < 10)
            sb.append('0');
        sb.append(mDay);

        sb.append('_');

        if (mHour < 10)
            sb.append('0');
        sb.append(mHour);
        if (mMinute < 10)
            sb.append('0');
        sb.append(mMinute);
        if (mSec < 10)
            sb.append('0');
        sb.append(mSec);

        sb.append(".jpg");

        return sb.toString();
    }

    /**
     * Writes the bitmap as JPEG at quality 90, replacing any existing file. It returns false for a
     * null or empty name, or on any exception, closing the stream in that case.
     */
    private boolean saveImage(String strFileName, Bitmap bmpImage) {
        boolean returnValue = false;

        if (strFileName != null && strFileName.length() > 0) {
            // save file
            FileOutputStream out = null;
            boolean bErr = false;
            try {
                out = new FileOutputStream(strFileName, false);
                bmpImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
                returnValue = true;
            } catch (Exception e) {
                System.out.println("saveImage(.): " + e.getMessage());
                returnValue = false;
                bErr = true;
            } finally {
                if (true == bErr && out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Needs a camera and mounted storage. It creates <external storage>/Snapshot/ and a subfolder
     * one level at a time, because mkdir does not create parents. It then stores the timestamped
     * path in mFilePath and hands it to the camera, and HandleSnapshot and OnSnapshotComplete
     * below deal with the result. It always returns "".
     */
    private String snapshot() {
        if (application.getCamera() != null) {
            File rootFolder;
            File targetFolder;
            try {
                if (isSDCardValid()) {
                    snapshotProcess = true;
                    rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
                    targetFolder = new File(rootFolder.getAbsolutePath() + "/Guardzilla");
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

                    String filename = targetFolder.getAbsoluteFile() + "/" + getFileNameWithTime();

                    // Kept in a field because OnSnapshotComplete scans and records this path.
                    mFilePath = filename;
                    application.getCamera().setSnapshot(this, mFilePath);
                }
            } catch (Exception e) {
                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                Guardzilla.appendLog(e.getMessage());
            }
        }
        return "";
    }

    /**
     * Renders a view into a new ARGB_8888 bitmap of the given size. The view is first laid out at
     * its layout-param width and height, so those must be explicit pixel sizes.
     */
    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
        v.draw(c);

        return b;
    }

    // camera get one frame image data in this function

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
        // Tracks the decoded frame size, which reScaleMonitor reads. Then the first frame after
        // the overlay was armed hides it, sets m_GotVideo and logs a "Video Success" report.
        if (bmp.getWidth() != mVideoWidth || bmp.getHeight() != mVideoHeight) {
            mVideoWidth = bmp.getWidth();
            mVideoHeight = bmp.getHeight();
        }

        // Check to see if we are still showing the buffering message
        if (hideBufferMessage && rlBuffering.getVisibility() == View.VISIBLE) {
            // Flag the buffering view as ready to hide
            hideBufferMessage = false;
            // m_GotVideo tells switchCamera and redirect that video arrived, so they call
            // stopVideo.
            m_GotVideo = true;

            int sessionMode = -1;
            String cameraUid = "";
            if (application.getCamera() != null) {
                sessionMode = application.getCamera().getSessionMode();
                cameraUid = application.getCamera().getUID();
            }
            application.addReportLog("Video Success", cameraUid, sessionMode);

            // Update the UI with the video hiding message
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hide the buffering view
                    rlBuffering.setVisibility(View.GONE);
                    if (vwPreview != null)
                        vwPreview.setVisibility(View.GONE);
                    Guardzilla.appendLog("Hiding the buffering view", activity.getClass().getSimpleName());
                }
            });
        }
    }


    /**
     * Sizes the monitor view to the video's aspect ratio and records the result. In portrait it
     * fits the screen width: 1280×720 video on a 1080-wide screen gives height 720 × 1080 / 1280 =
     * 607. In landscape, a view wider than the screen is fitted to the width with the top padded;
     * otherwise it is fitted to the height with the left padded. For example, 640×480 on a
     * 1920×1080 screen gives width 1440 and padding 240.
     */
    private void reScaleMonitor() {

        // Check to make sure both dimensions are set
        if (mVideoHeight == 0 || mVideoWidth == 0) {
            // Returns until a frame has set both dimensions, which avoids dividing by zero below.
            return;
        }

        // Get the screen dimensions
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int swidth = size.x;
        int sheight = size.y;

        // Get the monitor view
        final SurfaceView monitor = application.getMonitor();

        // Validate the monitor
        if (monitor != null) {
            // Determine the orientation of the screen (landscape or portrait)
            if (sheight >= swidth) {
                mFrameMode = FrameMode.PORTRAIT;

                // We have portrait mode, and this is the same regardless of if its a 4:3 or 16:9 resolution
                monitor.getLayoutParams().width = swidth;
                monitor.getLayoutParams().height = (int) (((float) mVideoHeight * (float) swidth) / (float) mVideoWidth);
            } else {
                int target_width = mVideoWidth;
                int target_height = mVideoHeight;

                // Determine if width exceeds height
                if (monitor.getLayoutParams().width > swidth) {
                    mFrameMode = FrameMode.LANDSCAPE_COL_MAJOR;

                    monitor.getLayoutParams().width = swidth;
                    monitor.getLayoutParams().height = (int) (((float) target_height * (float) swidth) / (float) target_width);

                    final int scroll_view_height = monitor.getLayoutParams().height;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            monitor.setPadding(0, (sheight - scroll_view_height) / 2, 0, 0);
                        }
                    });
                } else {
                    mFrameMode = FrameMode.LANDSCAPE_ROW_MAJOR;

                    int action_bar_height = 0;

                    monitor.getLayoutParams().height = sheight - action_bar_height;
                    monitor.getLayoutParams().width = (int) (((float) (sheight - action_bar_height) * (float) target_width) / (float) target_height);

                    final int scroll_view_width = monitor.getLayoutParams().width;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            monitor.setPadding((swidth - scroll_view_width) / 2, 0, 0, 0);
                        }
                    });
                }
            }

            // Saved as the current monitor size.
            mMiniVideoHeight = monitor.getLayoutParams().height;
            mMiniVideoWidth = monitor.getLayoutParams().width;

            // Reassigning the same params object makes the view apply the sizes changed above.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Update the monitor UI
                    monitor.setLayoutParams(monitor.getLayoutParams());
                }
            });
        }
    }

    /**
     * Posts an update of the strength icon and text: above 80 is good, above 40 is poor and
     * anything else is bad, so exactly 80 counts as poor. Bitrate, frame rate and lost percentage
     * come from the last closed window, and missing views are skipped.
     */
    private void SetStrengthImages() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set the overall strength indicator
                    if (imgOverallStrength != null) {
                        if (txtOverallStrength != null)
                            txtOverallStrength.setText(String.format("%.0f%%", mOverallStrength));

                        // Check our strength
                        if (mOverallStrength > 80) {
                            // We have good strength
                            imgOverallStrength.setImageDrawable(getResources().getDrawable(R.drawable.gz_conn_good));
                        } else if (mOverallStrength > 40) {
                            // We have poor strength
                            imgOverallStrength.setImageDrawable(getResources().getDrawable(R.drawable.gz_conn_poor));
                        } else {
                            // We have bad strength
                            imgOverallStrength.setImageDrawable(getResources().getDrawable(R.drawable.gz_conn_bad));
                        }
                    }

                    // Set the BPS value
                    if (lblBitrate != null) lblBitrate.setText(String.format("%d Kbps", mCurrentBPS));

                    // Set the FPS value
                    if (lblFPS != null) lblFPS.setText(String.format("%d", mCurrentFPS));

                    // Set the dropped frame rate
                    if (lblDropped != null) lblDropped.setText(String.format("%.0f%%", mFramesLostPct));
                } catch(Exception e ) {
                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                }
            }
        });
    }

    // camera get one frame info in this function
    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
                                 int frameRate, int onlineNm, int frameCount,
                                 int incompleteFrameCount, final int receivedFrameRate) {
        // Each frame-info callback first checks orientation. A zero bitrate together with a zero
        // frame rate means a stall, so the overlay is armed and shown again. Otherwise the
        // controls are enabled, the sample goes into the statistics window, and an armed overlay
        // is hidden.
        updateForOrientation();

        // A stall needs both values to be zero. m_GotVideo is cleared on the UI thread together
        // with showing the overlay.
        if (bitRate == 0 && frameRate == 0) {
            hideBufferMessage = true;

            // The overlay is shown again once a frame has hidden it with GONE.
            if (rlBuffering.getVisibility() == View.GONE) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Show the buffering view
                        m_GotVideo = false;
                        rlBuffering.setVisibility(View.VISIBLE);
                        Guardzilla.appendLog("Showing the buffering view", activity.getClass().getSimpleName());
                    }
                });
            }
        } else {
            // Video is flowing: the audio buttons become usable, and the details button is shown
            // only for type 4.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lblStats.setVisibility(View.INVISIBLE);
                    btnStartSpeaking.setEnabled(true);
                    btnStartListening.setEnabled(true);

                    // Check the model to handle the view more details button
                    if (camera.getCameraType() == 4) {
                        btnViewMore.setVisibility(View.VISIBLE);
                    } else {
                        rlVideoInfo.setVisibility(View.GONE);
                        btnViewMore.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // The first sample opens the window. The frame counters start from the camera's
            // running totals, and the sums start from this sample.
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
                long nowMillis = System.currentTimeMillis();

                // Whole seconds are compared, so 4,999 ms still counts as inside the window and
                // 5,000 ms closes it.
                if (((nowMillis - mCurrentMillis) / 1000) < 5) {
                    mFrameCount++;

                    mVideoBPS += bitRate;
                    mVideoFPS += frameRate;
                    mReceivedFPS += receivedFrameRate;
                } else {
                    // Differences of the running totals give this window's counts.
                    double currentFramesLostPct = (double) (incompleteFrameCount - mLostFrames);
                    mLostFrames = incompleteFrameCount;

                    double currentFramesCount = (double) (frameCount - mGoodFrames);
                    mGoodFrames = frameCount;

                    // For example, 75 new frames with 3 incomplete give 3 / 75 × 100 = 4. With no
                    // new frames the result is 0.
                    mFramesLostPct = currentFramesCount == 0 ? 0 : ((currentFramesLostPct / currentFramesCount) * 100.0f);

                    mCurrentBPS = mFrameCount == 0 ? 0 : (mVideoBPS / mFrameCount);
                    mCurrentFPS = mFrameCount == 0 ? 0 : (mVideoFPS / mFrameCount);

                    // The average reported frame rate as a whole number; long division comes
                    // first, and /10 × 10 leaves the value unchanged. It is capped at 10 below.
                    double fpsPct = mFrameCount == 0 ? 0 : (double) (mVideoFPS / mFrameCount) / 10.0 * 10.0;

                    double currentFramesPct = (100.0f - mFramesLostPct) / 100.0f;

                    // Compares the reported frame rate with the received frame rate, scaled to 60
                    // and capped at 60 in the score.
                    double overallFPS = mReceivedFPS == 0 ? 0 : ((float) mVideoFPS) / ((float) mReceivedFPS) * 60.0;

                    // Cap the individual ratings
                    if (fpsPct > 10) {
                        fpsPct = 10;
                    }
                    // The score is at most 10 + 30 + 60 = 100. For example, five samples at 15 fps
                    // sent and received, with 4% lost, give 10 + 0.96 × 30 + 60 = 98.8, shown as
                    // 99%.
                    mOverallStrength = fpsPct + (currentFramesPct * 30.0f) + (overallFPS > 60 ? 60 : overallFPS);

                    // The closing sample becomes the first sample of the next window.
                    mFrameCount = 1;

                    mCurrentMillis = nowMillis;

                    mVideoBPS = bitRate;
                    mVideoFPS = frameRate;
                    mReceivedFPS = receivedFrameRate;

                    SetStrengthImages();
                }
            }

            // Check to determine if we are supposed to hide the buffering
            // message
            if (application.getCamera() == camera && avChannel == Camera.DEFAULT_AV_CHANNEL && hideBufferMessage && rlBuffering.getVisibility() == View.VISIBLE) {
                // Flag the buffering view as ready to hide
                hideBufferMessage = false;
                // Same hide as in receiveFrameData, but only for the current camera on the default
                // channel.
                m_GotVideo = true;

                int sessionMode = -1;
                String cameraUid = "";
                if (application.getCamera() != null) {
                    sessionMode = application.getCamera().getSessionMode();
                    cameraUid = application.getCamera().getUID();
                }
                application.addReportLog("Video Success", cameraUid, sessionMode);

                // Update the UI with the video hiding message
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hide the buffering view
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
     * Handles resultCode 2 for the current camera's default channel. During a switch it sends the
     * same requests as onCreate, with type 960 before the type 4 extras, and clears isSwitching.
     * Otherwise it hides an armed overlay once the session and channel 0 are connected, without
     * setting m_GotVideo. Other codes are ignored.
     */
    @Override
    public void receiveChannelInfo(final Camera camera, final int avChannel, int resultCode) {
        // Check to make sure we are working with the current camera
        if (application.getCamera() == camera && avChannel == Camera.DEFAULT_AV_CHANNEL) {
            switch (resultCode) {
                case 2:
                    if (activity.isSwitching) {
                        application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
                        application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                        application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
                        application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
                        application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 393364, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
                        application.getCamera().startShow(Camera.DEFAULT_AV_CHANNEL);
                        application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 960, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));

                        // Request brightness and contrast for type 4 cameras
                        if (application.getCamera().getCameraType() == 4) {
                            application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1538, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
                            application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 1542, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
                        }

                        activity.isSwitching = false;
                    } else {

                        // Hide the buffering view (if we haven't already)
                        if (application.getCamera().isSessionConnected() && avChannel == Camera.DEFAULT_AV_CHANNEL && application.getCamera().isChannelConnected(0) && activity.hideBufferMessage && activity.rlBuffering.getVisibility() == View.VISIBLE) {
                            // Flag the buffering view as ready to hide
                            activity.hideBufferMessage = false;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Hide the buffering view
                                    activity.rlBuffering.setVisibility(View.GONE);
                                    if (vwPreview != null)
                                        vwPreview.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Session results: 2 restarts the stream, rebuilds the view and logs a "Video Request" report.
     * 3 shows a disconnect dialog for type 3 cameras only, once and never during a switch. 8 shows
     * the connection-failed dialog unless switching, and 10 shows it in all cases. Each dialog's
     * OK button goes back to MainActivity.
     */
    @Override
    public void receiveSessionInfo(final Camera camera, int resultCode) {
        switch (resultCode) {
            case 2:
                application.getCamera().startShow(Camera.DEFAULT_AV_CHANNEL);

                // Called from the callback, so the rebuild is posted to the UI thread.
                setupViewInPortraitLayout();

                int sessionMode = -1;
                String cameraUid = "";
                if (application.getCamera() != null) {
                    sessionMode = application.getCamera().getSessionMode();
                    cameraUid = application.getCamera().getUID();
                }
                application.addReportLog("Video Request", cameraUid, sessionMode);

                break;
            case 3:
                if (camera.getCameraType() == 3 && !isShowingMessage && !isSwitching) {
                    isShowingMessage = true;

                    // isFinishing is checked so that no dialog is built for an activity that is
                    // closing.
                    if (!activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setTitle(getString(R.string.ioc_disconnect))
                                        .setMessage(getString(R.string.ioc_disconnect_msg))
                                        .setCancelable(true)
                                        .setPositiveButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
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
                break;
            case 8:
                if (!activity.isSwitching) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setTitle(getText(R.string.connection_failed))
                                        .setMessage(getText(R.string.connection_failed_msg))
                                        .setCancelable(true)
                                        .setPositiveButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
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
                        if (!activity.isFinishing()) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            alertDialog.setTitle(getText(R.string.connection_failed))
                                    .setMessage(getText(R.string.connection_failed_msg))
                                    .setCancelable(true)
                                    .setPositiveButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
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
     * Handles message replies only from the current camera; messages from any other camera object
     * are dropped.
     */
    @SuppressLint("SdCardPath")
    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Make sure we're working with the current active camera object
        if (application.getCamera() == camera) {
            switch (avIOCtrlMsgType) {
                case 801:
                    Guardzilla.appendLog("The picture quality settings have been updated.");
                    break;
                case 803:
                    // Defaults to High when data[4] holds none of the five known quality values.
                    // The radio group is updated only if it exists.
                    checkedButtonId = R.id.rboHigh;
                    switch (data[4]) {
                        case AVIOCTRLDEFs.AVIOCTRL_QUALITY_MAX:
                            checkedButtonId = R.id.rboMax;
                            break;
                        case AVIOCTRLDEFs.AVIOCTRL_QUALITY_HIGH:
                            checkedButtonId = R.id.rboHigh;
                            break;
                        case AVIOCTRLDEFs.AVIOCTRL_QUALITY_MIDDLE:
                            checkedButtonId = R.id.rboMedium;
                            break;
                        case AVIOCTRLDEFs.AVIOCTRL_QUALITY_LOW:
                            checkedButtonId = R.id.rboLow;
                            break;
                        case AVIOCTRLDEFs.AVIOCTRL_QUALITY_MIN:
                            checkedButtonId = R.id.rboMin;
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
                case 837:
                    Log.i("Guardzilla", "Got the Wifi information");
                    break;
                case 833:
                    Log.i("Guardzilla", "Got the Wifi List response");
                    // The reply is read as a little-endian entry count at offset 0, followed by
                    // 36-byte entries from offset 4, each beginning with a 32-byte SSID. A body
                    // shorter than 4 bytes counts as 0 entries.
                    int nCurrentSSIs = (data != null && data.length >= 4) ? Packet.byteArrayToInt_Little(data, 0) : 0;

                    byte[] ssid = new byte[32];
                    // The bound keeps each whole entry inside data; for example, entry 1 spans
                    // bytes 40 to 75.
                    for (int i = 0; i < nCurrentSSIs && 36 * i + 4 + 36 <= data.length; i++) {
                        // The ssid buffer is reused, and each entry overwrites all 32 bytes of it.
                        System.arraycopy(data, 36 * i + 4, ssid, 0, 32);

                        String ssidString = new String(ssid);
                        // Only names that end in a NUL within the 32 bytes and have at least one
                        // character are compared.
                        int position = ssidString.indexOf("\0");
                        if (position > 0) {
                            ssidString = ssidString.substring(0, position);
                            if (ssidString.equals(mSSID)) {
                                // Reads byte 34 of the entry, i.e. 36·i + 38, which is byte 74 for
                                // entry 1. As a signed byte, any value above 127 becomes negative.
                                mSignalStrength = data[i * 36 + 4 + 35 - 1];
                                // Persisted under "<UID>_signal_strength", which onCreate and
                                // switchCamera read back.
                                application.getAlarmSettings().edit();
                                application.getAlarmSettings().putInt(application.getCamera().getUID() + "_signal_strength", mSignalStrength);
                                application.getAlarmSettings().commit();
                                SetStrengthImages();
                                application.getCamera().startShow(Camera.DEFAULT_AV_CHANNEL);
                                int sessionMode = -1;
                                String cameraUid = "";
                                if (application.getCamera() != null) {
                                    sessionMode = application.getCamera().getSessionMode();
                                    cameraUid = application.getCamera().getUID();
                                }
                                application.addReportLog("Video Request", cameraUid, sessionMode);
                                Log.i("Guardzilla", "Signal Strength = " + String.valueOf(mSignalStrength));
                                // Leaves the loop after the first match; the outer break then ends
                                // the case.
                                break;
                            }
                        }
                    }
                    break;
                case 961:
                    Log.d(TAG, "Got LiveView Response");
                    AVIOCTRLDEFs.SMsgAVIoctrlLiveviewOptionsResp resp =  new AVIOCTRLDEFs.SMsgAVIoctrlLiveviewOptionsResp(data);
                    break;
                case 262146:
                    Log.d(TAG, "Got Attribute Response");
                    break;
                case 262148:
                    Log.d(TAG, "Got Video Display Response");

                    break;
                case 393365:
                    // The volume is a little-endian int at offset 0 and is posted to the volume
                    // bar.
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
                case 1539:
                    // The brightness level is at byte 4, and the bar shows 5 - level, so level 2
                    // sets progress 3. The listener is detached while the progress is set and
                    // restored afterwards, so later user drags still send commands.
                    final int brightness = data[4];

                    sbBrightness.setOnSeekBarChangeListener(null);
                    sbBrightness.setProgress(5 - brightness);
                    sbBrightness.setOnSeekBarChangeListener(mBrightnessListener);

                    // Stored so that the step buttons continue from the camera's value.
                    currentBrightness = brightness;
                    break;
                case 1543:
                    // Same handling for contrast: the level at byte 4 shown as 5 - level, with the
                    // listener detached while setting it.
                    final int contrast = data[4];

                    sbContrast.setOnSeekBarChangeListener(null);
                    sbContrast.setProgress(5 - contrast);
                    sbContrast.setOnSeekBarChangeListener(mContrastListener);

                    currentContrast = contrast;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Bounds of the pressed view in its parent's coordinates, captured at ACTION_DOWN.
     */
    private Rect touchArea;

    /**
     * Shades the pressed image on down. On up it calls onClick only if the release point, moved
     * into parent coordinates by adding the view's left and top, is still inside the bounds
     * captured on down. UP falls through to CANCEL to clear the shade, and returning true consumes
     * every event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Handle touch events for the controls
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchArea = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                ((ImageView) view).getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                view.invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                if (touchArea.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                    onClick(view);
                }
            case MotionEvent.ACTION_CANCEL:
                ((ImageView) view).getDrawable().clearColorFilter();
                view.invalidate();
        }
        return true;
    }

    /**
     * dp = px / (densityDpi / 160); for example, 300 px at 480 dpi is 300 / 3 = 100 dp.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Sends the volume on release as type 393362 with an 8-byte payload: the progress as a
     * little-endian int in bytes 0 to 3, followed by zeros.
     */
    private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            byte[] setvolume = new byte[8];
            System.arraycopy(Packet.intToByteArray_Little(seekBar.getProgress()), 0, setvolume, 0, 4);
            if (application.getCamera() != null) {
                application.getCamera().sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 393362, setvolume);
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
     * Leaves the screen: stops video if it arrived, detaches the monitor and unregisters the
     * listeners, then starts the target and finishes. disconnectCamera is not called here.
     */
    private void redirect(Intent i){
        if (application.getCamera() != null) {
            if (m_GotVideo){
                try {
                    application.stopVideo();
                }catch (Exception e){
                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                }
            }
            application.setMonitor(null);
            if (application.getCamera() != null) {
                // Unregister the listeners
                application.getCamera().unregisterIOTCListener(activity);
                application.getCamera().SetCameraListener(null);
            }
        }
        startActivity(i);
        finish();
    }

    /**
     * Registers mFilePath with the media scanner. When the scan completes, an "Image Taken" event
     * is recorded with the camera UID, the path and the user id. The toast and the clearing of
     * snapshotProcess run on the UI thread.
     */
    @Override
    public void OnSnapshotComplete() {
        MediaScannerConnection.scanFile(this, new String[]{mFilePath}, new String[]{"image/*"}, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.i("ExternalStorage", "Scanned " + path + ":");
                Log.i("ExternalStorage", "-> uri=" + uri);
                application.addEvent("Image Taken", application.getCamera().getUID(), mFilePath, application.signupPrefs.getInt("UserID", 0));
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snapshotProcess = false;
                Toast.makeText(MonitorActivity.this, "Snapshot saved!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Decodes the frame with the camera's decoder into a buffer of 1712 × 1712 × 3 = 8,792,832
     * bytes, matching the renderer's buffer size. On success, decState holds the width and height,
     * an RGB_565 bitmap is filled from the buffer and saved through the camera, and completion is
     * reported. Otherwise the snapshot is requested again with the same path. Without a decoder
     * nothing happens.
     */
    @Override
    public void HandleSnapshot(AVFrame input) {
        if (application.getCamera().mDecoder != null) {
            int decState[] = new int[2];
            int in_videoSize = input.frmData.length;
            byte[] outbuffer = new byte[1712 * 1712 * 3];
            boolean dec_ok = application.getCamera().mDecoder.decode(input.frmData, in_videoSize, outbuffer, decState);
            if (dec_ok && decState[0] > 0 && decState[1] > 0) {
                Buffer buffer = ByteBuffer.wrap(outbuffer);

                Bitmap videoBuffer = Bitmap.createBitmap(decState[0], decState[1], Bitmap.Config.RGB_565);
                videoBuffer.copyPixelsFromBuffer(buffer);

                application.getCamera().saveImage(videoBuffer, this);

                OnSnapshotComplete();
            } else {
                application.getCamera().setSnapshot(this, mFilePath);
            }
        }
    }

    @Override
    public void OnLastImageComplete() {

    }

    /**
     * Each surface callback forwards the holder's surface to the camera when one exists. On
     * destroy, the camera's surface is set to null.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (application.getCamera() != null) {
            application.getCamera().setSurface(surfaceHolder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        if (application.getCamera() != null) {
            application.getCamera().setSurface(surfaceHolder.getSurface());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (application.getCamera() != null) {
            application.getCamera().setSurface(null);
        }
    }
}
