/*
 * Drives the app's main status screen for one default camera. It finds that camera in memory, in
 * the local device database or by a LAN search, connects to it and shows whether it is armed. Taps
 * lead to arming, live view, settings, logs, the device list and the extras screens. Camera
 * callbacks (session, channel and IOCtrl messages) arrive on worker threads and are moved to the
 * UI with runOnUiThread. Shared flags such as loadMonitor, runArmDisarm, isConnecting,
 * mRunningUpdate and mRebootUpdate carry pending work from a user action to the callback that
 * finishes it. The same callbacks run a firmware update handshake: device info leads to an update
 * check, an upgrade request, progress polling and a reconnect after reboot, while checkMessages
 * picks promotional, survey and notice overlays and sends them back to this screen through a local
 * broadcast.
 */
package com.selvolin.guardzilla2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.selvolin.guardzilla2.account.SubscriptionActivity;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.services.GeofenceClientService;
import com.selvolin.guardzilla2.services.RegistrationIntentService;
import com.selvolin.guardzilla2.settings.CameraDetailsActivity;
import com.selvolin.guardzilla2.settings.CloudServicesActivity;
import com.selvolin.guardzilla2.settings.DeviceListActivity;
import com.selvolin.guardzilla2.settings.ExtendPromoActivity;
import com.selvolin.guardzilla2.settings.SMSCloudServicesActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;
import com.selvolin.guardzilla2.utilities.CameraConnector;
import com.selvolin.guardzilla2.utilities.IArmingListener;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.selvolin.guardzilla2.utilities.MyCamera;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements OnClickListener, OnTouchListener, IRegisterIOTCListener, IArmingListener {
    /**
     * Request code passed to the Play services resolution dialog that checkPlayServices shows for
     * a user-resolvable problem.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Local broadcast action used in both directions: checkMessages sends it and mAlarmReceiver
     * receives it. The receiver is registered in onResume and removed in onPause, so a broadcast
     * sent while this screen is paused does not reach it.
     */
    public static final String RECEIVE_ALARM = "com.selvolin.guardzilla2.RECEIVE_ALARM";

    private View btnQuickStart;
    private View layoutHeader;
    private ImageView imgTopBar;
    private ImageView btnSettings;
    private ImageView btnInfo;
    private ImageView btnArmDisarm;
    private TextView lblArmDisarm;
    private ImageView btnPanic;
    private ImageView btnMonitor;
    private ImageView btnActivityLog;
    private ImageView btnDeviceList;
    private TextView lblCameraName;
    private TextView lblArmMessage;
    /**
     * Counts automatic reconnect attempts in handleConnectionFailed. After three retries the next
     * failure resets it to 0 and reports the camera offline instead of retrying.
     */
    private int connectionRetry = 0;

    byte[] panicResetArgs = new byte[14];

    /**
     * Bounds of the pressed button in parent coordinates. It is captured on ACTION_DOWN and tested
     * on ACTION_UP, so a finger released outside the button does not count as a click.
     */
    private Rect touchArea;
    /**
     * Alias of this for use inside anonymous listeners and runnables, where a bare this would
     * refer to the inner object instead of the activity.
     */
    private final MainActivity activity = this;

    /**
     * Result of the LAN camera search in runSetup. It is used only to check whether the default
     * UID answered on the local network.
     */
    private List<LanDevice> devices = null;

    /**
     * loadMonitor and runArmDisarm hold an action requested before the camera was ready. Whichever
     * path completes the connection clears the flag and performs the action:
     * reconnectForOutdoorCamera, receiveSessionInfo result 2, or the alarm-argument replies in
     * receiveIOCtrlData. isConnecting keeps the iocConnect watchdog waiting, and setNestStatus
     * carries the home/away answer from armDisarm's prompt into the arm/disarm command.
     */
    private boolean loadMonitor = false;
    private boolean runArmDisarm = false;
    private boolean isConnecting = false;
    private boolean setNestStatus = false;

    private String primaryVersion = "0.2.0.8";
    private String primaryURL = "";
    private String secondaryVersion = "0.2.1.1";
    private String secondaryURL = "";
    /**
     * Each version code packs four byte-sized parts into one hex number, most significant first.
     * 2,0,8,0 formats as 02000800, which parses to 33556480; 2,1,1,0 gives 02010100 = 33620224;
     * 2,0,0,10 gives 0200000A = 33554442. receiveIOCtrlData builds the camera's firmware code the
     * same way, so runLocalUpdate can order versions with a plain numeric comparison.
     */
    private long primaryVersionCodeIOC = (Long.parseLong(String.format("%02X%02X%02X%02X", 2, 0, 8, 0), 16));
    private long secondaryVersionCodeIOC = (Long.parseLong(String.format("%02X%02X%02X%02X", 2, 1, 1, 0), 16));
    private long primaryVersionCode360 = (Long.parseLong(String.format("%02X%02X%02X%02X", 2, 0, 0, 10), 16));
    private long secondaryVersionCode360 = (Long.parseLong(String.format("%02X%02X%02X%02X", 2, 0, 0, 10), 16));
    /**
     * progress shows firmware update state and loading shows connection or account-refresh state.
     * Each is dismissed and set to null before it is replaced, so only one of each is on screen at
     * a time.
     */
    private ProgressDialog progress;
    private ProgressDialog loading;
    /**
     * primaryUpdate and secondaryUpdate record which stage of a firmware update was requested.
     * mRunningUpdate is true from the upgrade request until success, failure or completion, and it
     * gates progress polling and the mTimeout loop. mRebootUpdate keeps mReboot waiting.
     */
    private boolean primaryUpdate;
    private boolean secondaryUpdate;
    private boolean mRunningUpdate = false;
    private boolean mRebootUpdate = false;
    private Thread mRebootThread;
    private Thread mTimeoutThread;
    private Thread mUpdateCheckThread;
    /**
     * One-shot permission for checkFirmwareForIOC, which returns at once unless this is true and
     * clears it on entry. It is set in receiveChannelInfo after an update stage ends without a
     * follow-up stage, and again when a check is deferred because the activity is finishing.
     */
    private boolean checkUpdates = false;

    private boolean surveyShown = false;

    /**
     * Set when the camera replies to an upgrade request or reports failure. This lets the
     * mUpdateCheck watchdog stop waiting and leave the progress dialog alone.
     */
    private boolean mUpdateCheckComplete = false;
    /**
     * Makes runSetup run once per activity instance. onCreate skips it after a return from
     * background, and onResume then runs it while this is still false.
     */
    private boolean isSetUp = false;

    /**
     * WRITE_REQUEST_CODE must stay 300 and LOCATION_REQUEST_CODE 600, because
     * onRequestPermissionsResult switches on those literal values rather than on the fields.
     */
    private int WRITE_REQUEST_CODE = 300;
    private boolean isArmed = false;

    private int LOCATION_REQUEST_CODE = 600;


    /**
     * Overlays the rating prompt on the content frame. Love leads to a second overlay that offers
     * a store review. Review, no thanks and hate all set survey_shown and store the current app
     * version, so checkMessages only brings the survey back after an app update. Hate also opens
     * an external survey page in a browser.
     */
    private void showSurvey() {
        surveyShown = true;
        final FrameLayout rootLayout = (FrameLayout) findViewById(android.R.id.content);
        View.inflate(this, R.layout.v2_survey_dialog, rootLayout);
        final View btnLoveIt = findViewById(R.id.btnLoveIt);
        final View btnHateIt = findViewById(R.id.btnHateIt);
        final View btnNoThanks = findViewById(R.id.btnNoThanks);

        btnLoveIt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                application.addReportLog("Survey Clicked", "", 0);
                // The first overlay is removed before the second is inflated because both layouts
                // contain a btnNoThanks id, and findViewById returns the first match. If the old
                // overlay were still present, the inner listener would attach to the wrong button.
                rootLayout.removeView(findViewById(R.id.vwSurveyDialog));
                surveyShown = false;
                View.inflate(activity, R.layout.v2_survey_dialog_2, rootLayout);
                View btnReview = findViewById(R.id.btnReview);
                View btnNotNow = findViewById(R.id.btnNotNow);
                View btnNoThanks = findViewById(R.id.btnNoThanks);
                btnReview.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Marks the survey as answered for this app version, then opens the store
                        // listing of this package through a market: URI.
                        SharedPreferences.Editor edit = application.signupPrefs.edit();
                        edit.putBoolean("survey_shown", true);
                        String appVersion = "";
                        try {
                            PackageInfo pInfo = application.getPackageManager().getPackageInfo(getPackageName(), 0);
                            appVersion = pInfo.versionName;
                        }
                        catch (PackageManager.NameNotFoundException e1) {
                            Guardzilla.appendLog(Arrays.toString(e1.getStackTrace()), getClass().getSimpleName());
                        }
                        edit.putString("survey_version", appVersion);
                        edit.commit();
                        rootLayout.removeView(findViewById(R.id.vwSurveyDialog2));
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse("market://details?id=com.selvolin.guardzilla2"));
                        startActivity(intent);
                    }
                });
                btnNotNow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor edit = application.signupPrefs.edit();
                        // Restarts the four-day wait in checkMessages by storing the current time
                        // as survey_date; survey_shown stays unset, so the prompt can return.
                        edit.putLong("survey_date", new Date().getTime());
                        edit.commit();
                        rootLayout.removeView(findViewById(R.id.vwSurveyDialog2));
                    }
                });
                btnNoThanks.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor edit = application.signupPrefs.edit();
                        edit.putBoolean("survey_shown", true);
                        String appVersion = "";
                        try {
                            PackageInfo pInfo =
                                    application.getPackageManager().getPackageInfo(getPackageName(), 0);
                            appVersion = pInfo.versionName;
                        }
                        catch (PackageManager.NameNotFoundException e1) {
                            Guardzilla.appendLog(Arrays.toString(e1.getStackTrace()), getClass().getSimpleName());
                        }
                        edit.putString("survey_version", appVersion);
                        edit.commit();
                        rootLayout.removeView(findViewById(R.id.vwSurveyDialog2));
                    }
                });

            }
        });
        btnNoThanks.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                edit.putBoolean("survey_shown", true);
                String appVersion = "";
                try {
                    PackageInfo pInfo = application.getPackageManager().getPackageInfo(getPackageName(), 0);
                    appVersion = pInfo.versionName;
                }
                catch (PackageManager.NameNotFoundException e1) {
                    Guardzilla.appendLog(Arrays.toString(e1.getStackTrace()), getClass().getSimpleName());
                }
                edit.putString("survey_version", appVersion);
                edit.commit();
                // surveyShown is cleared here and in the other first-level handlers, so it tracks
                // whether the first overlay is currently on screen.
                surveyShown = false;
                rootLayout.removeView(findViewById(R.id.vwSurveyDialog));
            }
        });
        btnHateIt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                edit.putBoolean("survey_shown", true);
                String appVersion = "";
                try {
                    PackageInfo pInfo =
                            application.getPackageManager().getPackageInfo(getPackageName(), 0);
                    appVersion = pInfo.versionName;
                }
                catch (PackageManager.NameNotFoundException e1) {
                    Guardzilla.appendLog(Arrays.toString(e1.getStackTrace()), getClass().getSimpleName());
                }
                edit.putString("survey_version", appVersion);
                edit.commit();
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://www.surveymonkey.com/r/FWBD8MZ"));
                startActivity(intent);
                surveyShown = false;
                rootLayout.removeView(findViewById(R.id.vwSurveyDialog));
            }
        });
    }


    /**
     * Overlays the what's-new panel with three choices. Buy opens a retail page in a browser.
     * Learn More opens GO360SynopsisActivity with the className and packageName extras. Continue
     * only removes the overlay. Both navigation buttons remove the overlay before redirect
     * finishes this activity.
     */
    private void showWhatsNew() {
        final FrameLayout rootLayout = (FrameLayout) findViewById(android.R.id.content);
        View.inflate(this, R.layout.v2_whats_new_o360, rootLayout);

        final View btnLearnMore = findViewById(R.id.btnLearnMore);
        final View btnBuyNow = findViewById(R.id.btnBuyNow);
        final View btnContinue = findViewById(R.id.btnContinue);

        btnBuyNow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://www.bestbuy.com/site/guardzilla-360-outdoor-hd-network-surveillance-panoramic-camera-white/6204590.p?skuId=6204590";
                Intent i = new Intent("android.intent.action.VIEW");
                i.setData(Uri.parse(url));
                rootLayout.removeView(findViewById(R.id.vwWhatsNewDialog));
                redirect(i);
            }
        });

        btnLearnMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), GO360SynopsisActivity.class);
                i.putExtra("class", className);
                i.putExtra("package", packageName);
                rootLayout.removeView(findViewById(R.id.vwWhatsNewDialog));
                redirect(i);
            }
        });

        btnContinue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rootLayout.removeView(findViewById(R.id.vwWhatsNewDialog));
            }
        });
    }


    /**
     * Overlays the anniversary offer. Buy opens the URL saved under AnniversaryURL, or a fallback
     * address when that key is absent. Closing the overlay runs checkMessages again so the next
     * queued message can be chosen.
     */
    private void showAnniversary() {
        final FrameLayout rootLayout = (FrameLayout) findViewById(android.R.id.content);
        View.inflate(activity, R.layout.v2_anniversary, rootLayout);

        final View btnBuyNow = findViewById(R.id.btnBuyNowAnniversary);
        final View btnClose = findViewById(R.id.btnNoThanks);

        btnBuyNow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(application.signupPrefs.getString("AnniversaryURL", "https://www.shop.example/buy")));
                rootLayout.removeView(findViewById(R.id.vwAnniversaryDialog));
                redirect(intent);
            }
        });

        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rootLayout.removeView(findViewById(R.id.vwAnniversaryDialog));
                activity.checkMessages();
            }
        });

    }


    /**
     * Runs when an update stage ends: from the mTimeout loop, or when the camera reports at least
     * 99 percent on a camera that uses the plain progress dialog. If either stage flag is set, it
     * swaps in a spinner and restarts the camera library (disconnect, uninit, init). It then
     * starts a fresh mReboot thread to reconnect once the camera is back. Otherwise it only
     * dismisses the dialog.
     */
    private void handleUpdateComplete() {
        if (primaryUpdate || secondaryUpdate) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                    progress = new ProgressDialog(activity);
                    progress.setTitle(getText(R.string.updating_camera));
                    progress.setMessage("Updating your camera, this will take several minutes. Please do not close the app until the update has completed.");
                    progress.setCancelable(false);
                    progress.setIndeterminate(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.show();
                    application.disconnectCamera();
                    application.uninitCamera();
                    application.initCamera();
                    // mRebootUpdate is cleared before any old reboot thread is interrupted so that
                    // thread leaves its wait loop. It is set again only for the new thread.
                    mRebootUpdate = false;
                    if (mRebootThread != null) {
                        if (mRebootThread.isAlive()) {
                            mRebootThread.interrupt();
                            mRebootThread = null;
                        }
                    }
                    mRebootThread = new Thread(mReboot);
                    mRebootUpdate = true;
                    mRebootThread.start();
                }
            });
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                }
            });
        }
    }

    /**
     * Inflates the template layout, binds the status views and builds the firmware URLs from the
     * default versions. A worker thread refreshes events, devices and login data and then calls
     * checkMessages, which dismisses any loading dialog and picks the next message. When write
     * storage permission is missing, an explanatory dialog is shown before the system request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_main_new, getText(R.string.status_label).toString(), true, "quick");

        lblCameraName = (TextView) findViewById(R.id.lblCameraName);
        lblArmDisarm = (TextView) findViewById(R.id.lblStatusMonitor);
        lblArmMessage = (TextView) findViewById(R.id.lblArmMessage);

        imgTopBar = (ImageView) findViewById(R.id.imgTopBar);
        btnMonitor = (ImageView) findViewById(R.id.btnMonitor);
        btnArmDisarm = (ImageView) findViewById(R.id.btnArmDisarm);
        btnSettings = (ImageView) findViewById(R.id.btnSettings);
        btnActivityLog = (ImageView) findViewById(R.id.btnActivityLog);
        btnDeviceList = (ImageView) findViewById(R.id.btnDeviceList);
        btnPanic = (ImageView) findViewById(R.id.btnPanic);

        btnQuickStart = findViewById(R.id.btnQuickstart);
        layoutHeader = findViewById(R.id.layoutHeader);

        // Builds each firmware download URL from its version string with dots replaced by
        // underscores.
        primaryURL = String.format("http://203.0.113.10/ioc_%s.bin", primaryVersion.replace('.', '_'));
        secondaryURL = String.format("http://203.0.113.10/ioc_%s.bin", secondaryVersion.replace('.', '_'));

        if (!application.wentToBackground) {
            runSetup();
        }

        // These network and database refreshes run off the UI thread. checkMessages runs last so
        // its choice sees the refreshed subscription and device data; it posts its own work back
        // to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                application.updateEventListForUserID();
                application.updateDeviceListForUserID();
                application.loadDevices();
                application.syncDevices();
                application.updateLoginInfo();
                checkMessages();
            }
        }).start();

        // The system permission request is made only from the dialog's OK button. The answer
        // arrives in onRequestPermissionsResult with code 300.
        if (!application.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(getString(R.string.permission_needed))
                    .setMessage(getString(R.string.write_permission_reason))
                    .setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    WRITE_REQUEST_CODE);
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        else {
            // The permission is already held, so the static write flag is set directly and later
            // checks of it need no permission round trip.
            Guardzilla.HasWritePermissions = true;
        }


    }

    /**
     * Handles the two permission requests this class makes. Code 300 (storage) sets the static
     * write flag only when the first result is a grant; an empty result array leaves it unset.
     * Code 600 follows the auto-arm location request and starts the geofence service if it is not
     * running, first stopping any service started from an older intent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 300:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Guardzilla.HasWritePermissions = true;
                    Log.v("Guardzilla", "Permission: " + permissions[0] + "was " + grantResults[0]);
                }
                break;
            case 600:
                if (!application.isGeoFenceServiceRunning()) {
                    if (application.geofenceService == null) {
                        application.geofenceService = new Intent(activity, GeofenceClientService.class);
                    }
                    else {
                        stopService(application.geofenceService);
                        application.geofenceService = new Intent(activity, GeofenceClientService.class);
                    }
                    if (application.geofenceService == null) {
                        Log.e("GuardzillaReceiver", "The GPS Geofence Service could not be started!");
                    }
                    else {
                        startService(application.geofenceService);
                    }
                }
                break;
        }
    }

    /**
     * One-time wiring of this screen, followed by the choice of how to reach the default camera.
     * It sets click and touch listeners, registers with the arming handler and shows promo trial
     * dialogs. It then connects the remembered camera, finds one or prompts for one, or reuses an
     * existing camera object. Finally it matches the geofence service to the autoarm setting and
     * handles one-shot intent extras such as redirect messages and text message limits.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void runSetup() {
        isSetUp = true;

        btnQuickStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                redirect(i);
            }
        });

        // Push registration starts only when Play services are usable; otherwise checkPlayServices
        // has already shown an error dialog.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // Each wrapper row forwards its tap to onClick with the matching image view. The whole row
        // then acts like the button, and onClick's switch on the view id still matches.
        LinearLayout vwArmDisarm = (LinearLayout) findViewById(R.id.vwArmDisarm);
        vwArmDisarm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onClick(btnArmDisarm);
            }
        });

        LinearLayout vwMonitor = (LinearLayout) findViewById(R.id.vwMonitor);
        vwMonitor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onClick(btnMonitor);
            }
        });

        LinearLayout vwSettings = (LinearLayout) findViewById(R.id.vwSettings);
        vwSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onClick(btnSettings);
            }
        });

        LinearLayout vwLog = (LinearLayout) findViewById(R.id.vwLog);
        vwLog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onClick(btnActivityLog);
            }
        });

        LinearLayout vwPanic = (LinearLayout) findViewById(R.id.vwPanic);
        vwPanic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onClick(btnPanic);
            }
        });

        LinearLayout vwList = (LinearLayout) findViewById(R.id.vwList);
        vwList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onClick(btnDeviceList);
            }
        });

        // Views missing from the layout are replaced by detached ImageViews, so the listener
        // wiring below and setStatusInfo do not hit null. The placeholders carry no id, so
        // onClick's switch ignores them.
        if (imgTopBar == null) {
            imgTopBar = new ImageView(activity);
        }

        btnInfo = (ImageView) findViewById(R.id.btnInfo);

        if (btnInfo == null) {
            btnInfo = new ImageView(activity);
        }
        if (btnMonitor == null) {
            btnMonitor = new ImageView(activity);
        }
        if (btnArmDisarm == null) {
            btnArmDisarm = new ImageView(activity);
        }
        if (btnSettings == null) {
            btnSettings = new ImageView(activity);
        }
        if (btnActivityLog == null) {
            btnActivityLog = new ImageView(activity);
        }
        if (btnPanic == null) {
            btnPanic = new ImageView(activity);
        }
        if (btnInfo == null) {
            btnInfo = new ImageView(activity);
        }
        if (btnDeviceList == null) {
            btnDeviceList = new ImageView(activity);
        }

        // Most buttons use the onTouch handler, which darkens the image while pressed and calls
        // onClick on release. The device list button uses a plain click listener instead.
        btnMonitor.setOnTouchListener(this);
        btnArmDisarm.setOnTouchListener(this);
        btnSettings.setOnTouchListener(this);
        btnActivityLog.setOnTouchListener(this);
        btnDeviceList.setOnClickListener(this);
        btnPanic.setOnTouchListener(this);
        btnInfo.setOnTouchListener(this);

        // Clearing all listeners first stops an earlier screen instance from receiving countdown
        // and arm/disarm callbacks. This activity and the application are then registered, in that
        // order.
        if (application.armingHandler != null) {
            application.armingHandler.removeAllListeners();
            application.armingHandler.registerListener(this);
            application.armingHandler.registerListener(application);
        }

        if (getIntent() != null) {

        }

        boolean subscribed = application.isSubscribed();

        // Promo messages apply only to an unsubscribed user who has a promo. PromoStart and
        // PromoEnd are stored in seconds, which is why they are multiplied by 1000 for Date and
        // the current time is divided by 1000.
        if (application.signupPrefs.getBoolean("HasPromo", false) && !subscribed) {
            long start = application.signupPrefs.getLong("PromoStart", 0);
            long end = application.signupPrefs.getLong("PromoEnd", 0);

            if (end > 0) {
                Date dtStart = new Date(start * 1000);
                Date dtEnd = new Date(end * 1000);
                long current = System.currentTimeMillis() / 1000;

                SharedPreferences.Editor edit = application.signupPrefs.edit();

                if (!application.signupPrefs.getBoolean("PromoStartMsg", false)) {
                    long elapsed = current - start;

                    // The thank-you note appears once, between one and seven days after the promo
                    // start (86400 seconds is one day). A user 3 days in (259200 s elapsed) sees
                    // it, and PromoStartMsg is set so it does not repeat.
                    if (current > start && elapsed < (86400 * 7) && elapsed > 86400) {
                        edit.putBoolean("PromoStartMsg", true);
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle("Thanks!")
                                .setMessage("Thank you for signing up for a FREE TRIAL of the Guardzilla Cloud Storage service.  If you are interested in purchasing a subscription please take a look at the Cloud Services offered.")
                                .setCancelable(true)
                                .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton("LEARN MORE", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(getApplicationContext(), CloudServicesActivity.class);
                                        i.putExtra("source", "MainActivity");
                                        redirect(i);
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
                if (!application.signupPrefs.getBoolean("PromoEndMessage", false)) {
                    // counter is the number of days left, rounded up. With 2.5 days left, 216000 /
                    // 86400 = 2 with a remainder, so counter becomes 3.
                    long elapsed = end - current;
                    int counter = (int) (elapsed / 86400);

                    if (elapsed % 86400 > 0) {
                        counter = counter + 1;
                    }

                    // promo_end_count limits the expiry warning to once per remaining day,
                    // starting from 3. With counter 3 and a stored 3, elapsed 216000 is below 3 *
                    // 86400 = 259200, so counter drops to 2, 2 is stored and the dialog shows.
                    // Later that day counter is still 3, which is above 2, so nothing shows until
                    // fewer than two days remain. Once the stored count reaches 0, PromoEndMessage
                    // stops the warnings. An exact whole number of days left fails the strict
                    // comparison and shows nothing that time.
                    int last_counter = application.signupPrefs.getInt("promo_end_count", 3);

                    if (counter <= last_counter) {
                        if (end > current) {
                            if (elapsed < (counter * 24 * 60 * 60)) {
                                counter--;

                                if (counter <= 0) {
                                    edit.putBoolean("PromoEndMessage", true);
                                }
                                edit.putInt("promo_end_count", counter);

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setTitle("FREE TRIAL Expiring!")
                                        .setMessage("Your FREE TRIAL is about to end! Would you like to extend your FREE TRIAL another 30 days?")
                                        .setCancelable(true)
                                        .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setPositiveButton("PURCHASE", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent(getApplicationContext(), ExtendPromoActivity.class);
                                                redirect(i);
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }
                    }

                }
                // One commit saves whichever of the flags above changed; an edit with no changes
                // commits nothing new.
                edit.commit();
            }
        }

        // No camera object yet, so the default camera is resolved from the LAST_UID alarm setting,
        // falling back to the first stored device. Connection is then attempted with this activity
        // as listener. promptUser records that the user must pick or add a camera.
        if (application.getCamera() == null) {
            // show_password_msg is removed in both branches without being shown; this screen only
            // clears it.
            if (application.signupPrefs.getBoolean("show_password_msg", false)) {
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                edit.remove("show_password_msg");
                edit.commit();
            }
            boolean promptUser = false;

            Guardzilla.appendLog("loading the default camera!");
            DeviceDataSource datasource = new DeviceDataSource(this);
            datasource.open();

            if (application.getAlarmSettings().getString("LAST_UID", "").length() == 0) {
                List<Device> devices = datasource.getAllDevices();

                if (devices.size() != 0) {
                    // When no default is stored, the first device from the local database becomes
                    // the default, so later launches start from it.
                    application.getAlarmSettings().edit();
                    application.getAlarmSettings().putString("LAST_UID", devices.get(0).getUID());
                    application.getAlarmSettings().commit();
                }
            }

            if (application.getAlarmSettings().getString("LAST_UID", "").length() == 0) {
                Guardzilla.appendLog("No default camera UID was set.", activity.getClass().getSimpleName());
                setStatusInfo("Unknown", "Camera Not Found", false);
                promptUser = true;
                Guardzilla.appendLog("no default camera found!");
            }
            else {
                // When the application's Wi-Fi check passes, the camera must also answer a LAN
                // search before a connection is tried. Otherwise the database entry alone is
                // enough.
                boolean wifiSet = application.isOnGuardzillaWifi();
                String uid = application.getAlarmSettings().getString("LAST_UID", "");

                setBackgroundImage(uid);

                boolean cameraFound = false;

                if (wifiSet) {
                    // Find camera on the LAN
                    devices = application.cameraSearch(true);
                    // A UID match is required; an empty search result counts as not found, with no
                    // database lookup.
                    if (devices.size() != 0) {
                        for (int i = 0; i < devices.size(); i++) {
                            if (devices.get(i).UID.equals(uid)) {
                                cameraFound = true;
                                break;
                            }
                        }
                    }
                    else {
                        cameraFound = false;
                    }
                    if (cameraFound) {
                        Guardzilla.appendLog("locating the default camera information!");
                        Device camera = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
                        if (camera != null) {
                            setStatusInfo(camera.getName(), getString(R.string.locating_camera), false);
                            application.connectCamera(camera, this);
                        }
                        else {
                            Guardzilla.appendLog(String.format("No cameras matching [%s] were located in the local database", uid), activity.getClass().getSimpleName());
                            setStatusInfo("Unknown", getString(R.string.camera_not_found), false);
                            promptUser = true;
                            // mode is -1 when no camera object exists; otherwise the session mode
                            // is included in the not-found report.
                            int mode = -1;
                            if (application.getCamera() != null) {
                                mode = application.getCamera().getSessionMode();
                            }
                            application.addReportLog("Camera Not Found", uid, mode);
                        }
                    }
                    else {
                        Guardzilla.appendLog(String.format("No cameras matching [%s] were found on the Guardzilla wifi network", uid), activity.getClass().getSimpleName());
                        setStatusInfo("Unknown", getString(R.string.camera_not_found), false);
                        int mode = -1;
                        if (application.getCamera() != null) {
                            mode = application.getCamera().getSessionMode();
                        }
                        application.addReportLog("Camera Not Found", uid, mode);
                    }
                }
                else {
                    Guardzilla.appendLog("locating the default camera information!");
                    Device camera = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));

                    if (camera != null) {
                        setStatusInfo(camera.getName(), getString(R.string.locating_camera), false);
                        application.connectCamera(camera, this);
                    }
                    else {
                        Guardzilla.appendLog(String.format("The camera [%s] was not located in the local database", uid), activity.getClass().getSimpleName());
                        setStatusInfo("Unknown", getString(R.string.camera_not_found), false);
                        int mode = -1;
                        if (application.getCamera() != null) {
                            mode = application.getCamera().getSessionMode();
                        }
                        application.addReportLog("Camera Not Found", uid, mode);
                        promptUser = true;
                    }
                }
            }

            // With no stored devices, a pending show_add_camera flag sends the user onward once.
            // Users with invitations go to the device list; everyone else goes to the add-camera
            // chooser with add_path set to new. showCameraWarning runs after that navigation too.
            // With devices present but no usable default, the device list opens only while
            // showDeviceList is set, and the flag is cleared first so it cannot loop.
            if (promptUser) {
                if (datasource.getAllDevices().size() == 0) {
                    if (application.signupPrefs.contains("show_add_camera")) {
                        SharedPreferences.Editor edit = application.signupPrefs.edit();
                        edit.remove("show_add_camera");
                        edit.putString("add_path", "new");
                        edit.commit();

                        if (application.signupPrefs.getBoolean("has_invites", false)) {
                            application.showDeviceList = false;
                            Intent intent = new Intent(getApplicationContext(), DeviceListActivity.class);
                            redirect(intent);
                        }
                        else {
                            application.showDeviceList = false;
                            Intent intent = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
                            intent.putExtra("source", "main");
                            redirect(intent);
                        }
                    }
                    application.showCameraWarning(this);

                }
                else {
                    // If the main problem is that there isn't a default camera selected, let the user choose one from the list
                    if (application.showDeviceList) {
                        application.showDeviceList = false;
                        Intent intent = new Intent(getApplicationContext(), DeviceListActivity.class);
                        redirect(intent);
                    }
                }

            }
            else {
                // Free-trial marketing stages for unsubscribed users with at least one device. The
                // first stage flag is consumed without a dialog. The second shows the dialog when
                // second_free is set and arms the third stage. The third shows it once free_count
                // reaches 20. Because the checks are else-ifs, at most one stage is handled per
                // launch.
                boolean showMarketing = false;

                if (datasource.getAllDevices().size() != 0) {
                    SharedPreferences.Editor edit = application.signupPrefs.edit();

                    if (!application.isSubscribed()) {
                        if (application.signupPrefs.getBoolean("show_marketing_first", false)) {
                            edit.putBoolean("show_marketing_first", false);
                            showMarketing = false;
                        }
                        else if (application.signupPrefs.getBoolean("show_marketing_second", false) && application.signupPrefs.getBoolean("second_free", false)) {
                            edit.putBoolean("show_marketing_second", false);
                            edit.putBoolean("show_marketing_third", true);
                            showMarketing = true;
                        }
                        else if (application.signupPrefs.getBoolean("show_marketing_third", false) && application.signupPrefs.getInt("free_count", 0) >= 20) {
                            edit.putBoolean("show_marketing_third", false);
                            showMarketing = true;
                        }
                    }
                    edit.commit();
                    if (showMarketing) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle("Free Trial")
                                .setMessage("Receive a FREE 30-day trial of our Video Cloud Storage ($8.99 value) to capture 30-seconds of video for every motion event and store them for up to a month.")
                                .setCancelable(true)
                                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton("LEARN MORE", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        application.addReportLog("Event History Trial Start", "", 0);
                                        Intent i = new Intent(getApplicationContext(), CloudServicesActivity.class);
                                        i.putExtra("source", "MainActivity");
                                        redirect(i);
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            }

            // The data source stays open through the branches above because the promptUser and
            // marketing checks still query it.
            datasource.close();

        }
        else {
            // A camera object already exists, for example after returning from another screen of
            // the app. The background and status reflect it while its session is checked.
            setBackgroundImage(application.getCamera().getUID());

            if (application.signupPrefs.getBoolean("show_password_msg", false)) {
                SharedPreferences.Editor edit = application.signupPrefs.edit();
                edit.remove("show_password_msg");
                edit.commit();
            }

            setStatusInfo(application.getCamera().getName(), getString(R.string.locating_camera), false);

            // With a live session, this activity registers for callbacks and, after a 250 ms
            // pause, asks for alarm arguments. Cameras of type 3, 4 and 6 use IOCtrl type 393226
            // and the rest use 262151. receiveIOCtrlData handles types 393227 and 262152 by
            // running a pending arm/disarm.
            if (application.getCamera().isSessionConnected()) {
                Guardzilla.appendLog("Connected camera DOES have an active session");
                application.getCamera().registerIOTCListener(this);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(250);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The camera is read again after the sleep because it may have been
                        // released in the meantime.
                        if (application.getCamera() != null) {
                            if (application.getCamera().getCameraType() != 3 && application.getCamera().getCameraType() != 4 && application.getCamera().getCameraType() != 6) {
                                application.getCamera().sendIOCtrl(0, 262151, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());
                            }
                            else {
                                application.getCamera().sendIOCtrl(0, 393226, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());
                            }
                        }
                    }
                }).start();
            }
            else {
                // Without a session, the stored device is looked up by UID, falling back to the
                // first stored device. A type 3 device is shown as sleeping and is not connected
                // here; reconnectForOutdoorCamera connects it when the user asks for live view or
                // arming.
                Guardzilla.appendLog("The current camera is NOT connected");
                DeviceDataSource datasource = new DeviceDataSource(this);
                datasource.open();

                Device device = datasource.getDeviceByUID(application.getCamera().getUID(), application.signupPrefs.getInt("UserID", 0));

                if (device == null) {
                    List<Device> devices = datasource.getAllDevices();
                    if (devices.size() != 0) {
                        device = devices.get(0);
                    }
                }

                if (device != null) {
                    if (device.getType() == 3) {
                        setStatusInfo(device.getName(), getString(R.string.sleeping), false);
                    }
                    else {
                        application.connectCamera(device, this);
                    }
                }

                datasource.close();
            }
        }

        // Auto-arm relies on the geofence service. If either location permission is granted, the
        // service is started when not running, replacing any older service intent. Without
        // permission, fine location is requested, and onRequestPermissionsResult code 600 starts
        // the service. With auto-arm off, a running service is stopped, creating an intent first
        // if none is kept.
        if (application.getAlarmSettings().getBoolean("autoarm", false)) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (!application.isGeoFenceServiceRunning()) {
                    if (application.geofenceService == null) {
                        application.geofenceService = new Intent(activity, GeofenceClientService.class);
                    }
                    else {
                        stopService(application.geofenceService);
                        application.geofenceService = new Intent(activity, GeofenceClientService.class);
                    }

                    if (application.geofenceService == null) {
                        Log.e("GuardzillaReceiver", "The GPS Geofence Service could not be started!");
                    }
                    else {
                        startService(application.geofenceService);
                    }
                }
            }
            else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
            }
        }
        else if (application.isGeoFenceServiceRunning()) {
            if (application.geofenceService == null) {
                application.geofenceService = new Intent(activity, GeofenceClientService.class);
            }
            stopService(application.geofenceService);
        }

        // One-shot extras are handled in priority order and removed after use, so checkMessages
        // and later setup do not act on them again. With redirectAuto the URL opens at once;
        // otherwise a dialog offers to view it.
        if (getIntent().hasExtra("redirectMessage")) {
            final String message = getIntent().getExtras().getString("redirectMessage");
            final String url = getIntent().getExtras().getString("redirectUrl");

            if (getIntent().hasExtra("redirectAuto")) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
            else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Message From Guardzilla")
                        .setMessage(message)
                        .setCancelable(true)
                        .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getText(R.string.view_caps), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent("android.intent.action.VIEW");
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
            getIntent().removeExtra("redirectMessage");
        }
        else if (getIntent().hasExtra("sms-limit")) {
            final String message = getIntent().getStringExtra("sms-limit");
            if (getIntent().getBooleanExtra("sms-buy", false)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Text Message Limit")
                        .setMessage(message)
                        .setCancelable(true)
                        .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("Buy Now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getApplicationContext(), SMSCloudServicesActivity.class);
                                redirect(intent);
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
            else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Text Message Limit")
                        .setMessage(message)
                        .setCancelable(true)
                        .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
            getIntent().removeExtra("sms-limit");
            getIntent().removeExtra("sms-buy");
        }
        else if (getIntent().hasExtra("Messages")) {
            getIntent().removeExtra("Messages");
            checkMessages();
        }
        else if (getIntent().hasExtra("survey")) {
            getIntent().removeExtra("survey");
            getIntent().removeExtra("redirectMessage");
        }
        else if (getIntent().hasExtra("WhatsNew")) {
            getIntent().removeExtra("WhatsNew");
            showWhatsNew();
        }
        else if (getIntent().hasExtra("Anniversary")) {
            getIntent().removeExtra("Anniversary");
        }
        else if (application.hasMaaSSubscriptions()) {
            application.handleMaasAlert();
        }

    }


    /**
     * Paints the arm button, hint text, status color and labels from one armed flag and records it
     * in isArmed. Armed uses the arm drawable, the push-to-disarm hint and red; not armed uses the
     * disarm drawable, push-to-arm and green. It touches views, so callers on worker threads post
     * it to the UI thread. The color filter is cleared because onTouch may have left the button
     * darkened.
     */
    private void setStatusInfo(String cameraName, String message, boolean armed) {
        isArmed = armed;
        int buttonId;
        int messageId;
        int colorId;

        if (armed) {
            buttonId = R.drawable.button_arm;
            messageId = R.string.push_to_disarm;
            colorId = R.color.red;
        }
        else {
            buttonId = R.drawable.button_disarm;
            messageId = R.string.push_to_arm;
            colorId = R.color.gz_green;
        }

        btnArmDisarm.setImageResource(buttonId);
        btnArmDisarm.getDrawable().clearColorFilter();
        lblArmMessage.setText(messageId);
        lblArmDisarm.setTextColor(getResources().getColor(colorId));
        lblCameraName.setText(cameraName);
        lblArmDisarm.setText(String.format("%s", message));
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-resolvable problem shows the
     * library's own dialog; any other problem shows a warning that push and auto-arm may
     * misbehave. Both failure cases return false, so runSetup skips push registration.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else {
                Guardzilla.appendLog("The device is not supported by Google Play!");
                new AlertDialog.Builder(this).setTitle("Google Play Error")
                        .setMessage("Compatibility errors were found with the Google Play library, this may cause push notification and auto-arm functionality to not work as expected.")
                        .setCancelable(true)
                        .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }

            return false;

        }
        return true;
    }

    /**
     * Central click dispatcher, reached from onTouch, the row wrappers and the device list click
     * listener. Plain screens open through redirect, which finishes this activity. Arm/disarm and
     * monitor go through reconnectForOutdoorCamera using the runArmDisarm and loadMonitor flags,
     * because the camera may need a fresh session first. Any exception is logged and the click is
     * dropped.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;

        try {
            switch (view.getId()) {
                case R.id.btnActivityLog:
                    intent = new Intent(getApplicationContext(), ActivityLogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    break;
                case R.id.btnArmDisarm:
                    Guardzilla.appendLog("ARM/DISARM: Arm/Disarm clicked", activity.getClass().getSimpleName());
                    // With no camera object, only a type 3 default device goes on to reconnect.
                    // Other types show the not-connected dialog, and a UID missing from the
                    // database does nothing.
                    if (application.getCamera() == null) {
                        String uid = application.getAlarmSettings().getString("LAST_UID", "");
                        DeviceDataSource datasource = new DeviceDataSource(this);
                        datasource.open();
                        Guardzilla.appendLog("locating the default camera information!");
                        Device camera = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
                        datasource.close();
                        if (camera != null) {
                            if (camera.getType() != 3) {
                                AlertDialog.Builder dlgNoCamera = new AlertDialog.Builder(this);
                                dlgNoCamera.setTitle(getText(R.string.camera_not_connected))
                                        .setMessage(getText(R.string.camera_not_connected_msg))
                                        .setCancelable(true)
                                        .setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                            else {
                                runArmDisarm = true;
                                reconnectForOutdoorCamera();
                            }
                        }
                    }
                    else {
                        runArmDisarm = true;
                        reconnectForOutdoorCamera();
                    }
                    break;
                case R.id.btnDeviceList:
                    intent = new Intent(getApplicationContext(), DeviceListActivity.class);
                    break;
                case R.id.btnInfo:
                    intent = new Intent(getApplicationContext(), CameraDetailsActivity.class);
                    intent.putExtra("PARENT", "main");
                    break;
                case R.id.btnMonitor:
                    showMonitor();
                    break;
                case R.id.btnPanic:
                    intent = new Intent(getApplicationContext(), ExtrasActivity.class);
                    break;
                case R.id.btnSettings:
                    intent = new Intent(getApplicationContext(), NewSettingsActivity.class);
                    break;
            }

            if (intent != null) {
                redirect(intent);
            }
        }
        catch (Exception e2) {
            Guardzilla.appendLog(e2.getMessage());
        }

    }

    /**
     * Same decision as arm/disarm in onClick, but the pending action is loadMonitor, which ends in
     * SKLMonitorActivity once the camera is reachable.
     */
    private void showMonitor() {
        if (application.getCamera() == null) {
            String uid = application.getAlarmSettings().getString("LAST_UID", "");
            DeviceDataSource datasource = new DeviceDataSource(this);
            datasource.open();
            Guardzilla.appendLog("locating the default camera information!");
            Device camera = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
            datasource.close();
            if (camera != null) {
                if (camera.getType() != 3) {

                    AlertDialog.Builder dlgNoCamera = new AlertDialog.Builder(this);
                    dlgNoCamera.setTitle(getText(R.string.camera_not_connected))
                            .setMessage(getText(R.string.camera_not_connected_msg))
                            .setCancelable(true)
                            .setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                else {
                    loadMonitor = true;
                    reconnectForOutdoorCamera();
                }
            }
        }
        else {
            loadMonitor = true;
            reconnectForOutdoorCamera();
        }
    }

    /**
     * Makes sure the camera can serve the pending loadMonitor or runArmDisarm action. A type 3
     * camera in session state 0, 3, 8 or 10 gets a full restart: disconnect, library uninit and
     * init, a loading dialog, an iocConnect watchdog and a new connection. The pending action then
     * runs in receiveSessionInfo when result 2 arrives. Any other existing camera runs the action
     * at once. With no camera object, the default device is connected the same way but without the
     * watchdog.
     */
    private void reconnectForOutdoorCamera() {
        if (application.getCamera() != null) {
            int sessionState = application.getCamera().getSessionState();
            if (application.getCamera().getCameraType() == 3 && (sessionState == 3 || sessionState == 0 || sessionState == 8 || sessionState == 10)) {
                application.disconnectCamera();

                MyCamera.uninit();
                MyCamera.init();

                String uid = application.getAlarmSettings().getString("LAST_UID", "");
                DeviceDataSource datasource = new DeviceDataSource(this);
                datasource.open();
                Guardzilla.appendLog("locating the default camera information!");
                Device camera = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
                datasource.close();
                if (camera != null) {
                    if (loading != null) {
                        loading.dismiss();
                        loading = null;
                    }
                    loading = new ProgressDialog(activity);
                    loading.setTitle("Connecting to " + camera.getName() + ", please wait...");
                    loading.setMessage(getText(R.string.please_wait));
                    loading.setCancelable(false);
                    loading.setIndeterminate(true);
                    loading.show();
                    // The previous watchdog is told to stop through isConnecting and then joined.
                    // This blocks the UI thread for at most about one 1 s sleep, and it keeps two
                    // watchdogs from both dismissing the new dialog.
                    if (iocConnectThread != null) {
                        isConnecting = false;
                        try {
                            iocConnectThread.join();
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        iocConnectThread = null;
                    }
                    isConnecting = true;
                    iocConnectThread = new Thread(iocConnect);
                    iocConnectThread.start();
                    setStatusInfo(camera.getName(), getString(R.string.locating_camera), false);
                    application.connectCamera(camera, this);
                }
                else {
                    Guardzilla.appendLog(String.format("The camera [%s] was not located in the local database", uid), activity.getClass().getSimpleName());
                    setStatusInfo("Unknown", getString(R.string.camera_not_found), false);
                    int mode = -1;
                    if (application.getCamera() != null) {
                        mode = application.getCamera().getSessionMode();
                    }
                    application.addReportLog("Camera Not Found", uid, mode);
                }
            }
            else {
                // Only one pending action runs here: monitor wins when both flags are set, and
                // runArmDisarm then stays set.
                if (loadMonitor) {
                    loadMonitor = false;
                    Intent i = new Intent(activity.getApplicationContext(), SKLMonitorActivity.class);
                    redirect(i);
                }
                else if (runArmDisarm) {
                    runArmDisarm = false;
                    armDisarm(true);
                }
            }
        }
        else {
            String uid = application.getAlarmSettings().getString("LAST_UID", "");
            DeviceDataSource datasource = new DeviceDataSource(this);
            datasource.open();
            Guardzilla.appendLog("locating the default camera information!");
            Device camera = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
            datasource.close();
            if (camera != null) {
                if (loading != null) {
                    loading.dismiss();
                    loading = null;
                }
                loading = new ProgressDialog(activity);
                loading.setTitle("Connecting to " + camera.getName() + ", please wait...");
                loading.setMessage(getText(R.string.please_wait));
                loading.setCancelable(false);
                loading.setIndeterminate(true);
                loading.show();
                setStatusInfo(camera.getName(), getString(R.string.locating_camera), false);
                application.connectCamera(camera, this);
            }
            else {
                Guardzilla.appendLog(String.format("The camera [%s] was not located in the local database", uid), activity.getClass().getSimpleName());
                setStatusInfo("Unknown", getString(R.string.camera_not_found), false);
                int mode = -1;
                if (application.getCamera() != null) {
                    mode = application.getCamera().getSessionMode();
                }
                application.addReportLog("Camera Not Found", uid, mode);
            }
        }

    }

    /**
     * Toggles arming based on the current state reported by the application. With runNestCheck
     * true and the home/away integration enabled, it first asks whether to update home/away,
     * stores the answer in setNestStatus and calls itself with runNestCheck false, so the prompt
     * appears once per tap. Nothing is sent unless a camera object exists and is connected.
     */
    private void armDisarm(boolean runNestCheck) {
        boolean okToContinue = true;

        if (runNestCheck) {
            if (application.signupPrefs.getBoolean("NestEnabled", false)) {
                okToContinue = false;
                new AlertDialog.Builder(activity).setTitle("Nest Status")
                        .setMessage("Do you want to set the home/away status of your Nest?")
                        .setCancelable(true)
                        .setPositiveButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                                setNestStatus = true;
                                armDisarm(false);
                            }
                        })
                        .setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setNestStatus = false;
                                armDisarm(false);
                            }
                        })
                        .show();
            }
        }

        if (okToContinue) {
            Guardzilla.appendLog("ARM/DISARM: Current Status: " + application.getArmingStatus().toString());
            if (application.getCamera() != null && application.isCameraConnected()) {
                Guardzilla.appendLog("ARM/DISARM: Camera connected, proceeding with arm/disarm", activity.getClass().getSimpleName());
                //update UI and then call arming based on status
                switch (application.getArmingStatus()) {
                    // A tap during disarming waits up to four 250 ms sleeps, about 1 s, for
                    // DISARMED and then re-enters, which arms the camera. If disarming has not
                    // finished by then, the tap is dropped.
                    case DISARMING:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int count = 0;
                                while (application.getArmingStatus() != CameraConnector.ArmingState.DISARMED) {
                                    try {
                                        Thread.sleep(250);
                                    }
                                    catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    Guardzilla.appendLog("ARM/DISARM: Waiting for previous disarm to complete.");
                                    count++;
                                    if (count >= 4) {
                                        break;
                                    }
                                }
                                if (application.getArmingStatus() == CameraConnector.ArmingState.DISARMED) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            armDisarm(false);
                                        }
                                    });
                                }
                            }
                        }).start();
                        break;
                    // During arming, a running countdown is stopped, which cancels the delayed
                    // arm. Otherwise the thread waits up to about 1 s for ARMED and re-enters,
                    // which disarms.
                    case ARMING:
                        if (application.isArmDisarmRunning()) {
                            application.stopArmDisarm();
                        }
                        else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    int count = 0;
                                    while (application.getArmingStatus() != CameraConnector.ArmingState.ARMED) {
                                        try {
                                            Thread.sleep(250);
                                        }
                                        catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        count++;
                                        Guardzilla.appendLog("ARM/DISARM: Waiting for previous arm to complete.");
                                        if (count >= 4) {
                                            break;
                                        }
                                    }
                                    if (application.getArmingStatus() == CameraConnector.ArmingState.ARMED) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                armDisarm(false);
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                        break;
                    // The screen switches to disarmed before the command is sent, so it reacts at
                    // once.
                    case ARMED:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setStatusInfo(application.getCamera().getName(), getString(R.string.disarmed), false);
                                Guardzilla.appendLog("ARM/DISARM: Sending disarm command.", activity.getClass().getSimpleName());
                            }
                        });
                        application.sendArmDisarmCommand(false, true, setNestStatus);
                        break;
                    case DISARMED:
                        Guardzilla.appendLog("ARM/DISARM: Camera is NOT armed.  Arming.", activity.getClass().getSimpleName());
                        if (application.isArmDisarmRunning()) {
                            application.stopArmDisarm();
                        }
                        // The delay comes from alarm settings, where 1 means instant, and type 3
                        // cameras are forced to 1. A delay of 1 sends the arm command and shows
                        // the armed text through sendArmingCountDown(0). Larger values start the
                        // application's delayed arming with that count.
                        int countdown = application.getAlarmSettings().getInt("delay", 1);
                        if (application.getCamera().getCameraType() == 3) {
                            countdown = 1;
                        }

                        if (countdown == 1) {
                            Guardzilla.appendLog("ARM/DISARM: Delay set to instant, arming immediately.", activity.getClass().getSimpleName());
                            application.sendArmDisarmCommand(true, true, setNestStatus);
                            sendArmingCountDown(0);
                        }
                        else {
                            Guardzilla.appendLog("ARM/DISARM: Delay set to " + countdown + ", arming delayed.", activity.getClass().getSimpleName());
                            application.runArmDisarm(countdown, true, setNestStatus);
                        }

                        break;
                }
            }
        }


    }

    /**
     * Gives the image buttons a pressed look. ACTION_DOWN stores the view bounds and darkens the
     * drawable with a semi-transparent black filter. ACTION_UP converts the touch point to parent
     * coordinates by adding the view's left and top, and clicks only if that point is still inside
     * the stored bounds. It then falls through to ACTION_CANCEL, which removes the filter.
     * Returning true keeps the rest of the gesture coming to this listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchArea = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                ImageView image = (ImageView) view;
                image.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                image.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Worked example: a button at left 100, top 200 released at x 30, y 40 tests the
                // point (130, 240) against the rectangle stored on press.
                if (touchArea.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    onClick(view);
                }
            case MotionEvent.ACTION_CANCEL:
                image = (ImageView) view;
                image.getDrawable().clearColorFilter();
                view.invalidate();
                break;
        }
        return true;
    }

    /**
     * Divides pixels by the density scale, densityDpi / 160. On a 480 dpi screen the scale is 3,
     * so 300 px is 100 dp.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }


    /**
     * Asks the update server whether the connected camera needs new firmware and, on a successful
     * answer, starts runLocalUpdate. It proceeds only when checkUpdates was set, the camera type
     * is 3, 4, 5 or 6, the firmware code is non-zero and no update stage is active. Type 3 cameras
     * are checked at most once every 24 hours (86,400,000 ms since LastFWCheck); types 4, 5 and 6
     * are checked on every call.
     */
    public void checkFirmwareForIOC() {
        if (application.getCamera() != null) {
            if (checkUpdates) {
                checkUpdates = false;
            }
            else {
                return;
            }

            int cameraType = application.getCamera().getCameraType();

            if (cameraType == 3 || cameraType == 5 || cameraType == 4 || cameraType == 6) {
                if (application.getCamera().getFirmwareCode() != 0 && !(primaryUpdate || secondaryUpdate)) {
                    // Only do the check if the activity is ready; otherwise try again later.
                    if (activity.isFinishing()) {
                        // The check is deferred by setting the flag again, so the next call
                        // retries.
                        checkUpdates = true;
                    }
                    else {

                        long lastcheck = application.signupPrefs.getLong("LastFWCheck", 0);
                        long current = System.currentTimeMillis();

                        // Only check for firmware updates every 24 hours or when the camera is a type 5
                        // or 4 or 6

                        if ((current - lastcheck) > (1000 * 60 * 60 * 24) || cameraType == 5 || cameraType == 4 || cameraType == 6) {
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        // The check time is saved before the request, so a failed
                                        // or negative answer still counts toward the 24-hour
                                        // spacing.
                                        SharedPreferences.Editor edit = application.signupPrefs.edit();
                                        edit.putLong("LastFWCheck", System.currentTimeMillis());
                                        edit.commit();
                                        String firmware = application.getCamera().getFirmware();
                                        application.addReportLog(String.format("Checking For Firmware Updates:%s", firmware), application.getCamera().getUID(), 0);
                                        JSONObject result = RestHandler.getFirmwareUpdate(firmware, application.getCamera().getCameraType());
                                        if (result != null) {
                                            try {
                                                // A successful answer replaces the defaults. Version
                                                // codes go to the IOC pair for type 3 and to the 360
                                                // pair otherwise, matching the choice in
                                                // runLocalUpdate. A missing key throws
                                                // JSONException, which is printed, and the fields
                                                // after it and the update itself are skipped.
                                                if (result.getBoolean("Success")) {
                                                    primaryVersion = result.getString("PrimaryVersion");
                                                    primaryURL = result.getString("PrimaryVersionURL");
                                                    secondaryVersion = result.getString("SecondaryVersion");
                                                    secondaryURL = result.getString("SecondaryVersionURL");

                                                    if (application.getCamera().getCameraType() == 3) {
                                                        primaryVersionCodeIOC = result.getInt("PrimaryCode");
                                                        secondaryVersionCodeIOC = result.getInt("SecondaryCode");
                                                    }
                                                    else {
                                                        primaryVersionCode360 = result.getInt("PrimaryCode");
                                                        secondaryVersionCode360 = result.getInt("SecondaryCode");
                                                    }
                                                    runLocalUpdate();
                                                }
                                            }
                                            catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    catch (Exception e) {
                                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                                    }

                                }
                            }).start();
                        }

                    }
                }
            }
        }
    }

    /**
     * Compares the camera's firmware code with the target codes for its type and sends at most one
     * upgrade request. The primary image is sent when the camera is below the primary code;
     * otherwise the secondary image is sent when it is below the secondary code. Example with the
     * IOC defaults: a camera at 0x02000800 is not below the primary 0x02000800 but is below the
     * secondary 0x02010100, so the secondary request goes out. When a request is sent, a spinner
     * and the 60-second mUpdateCheck watchdog start on the UI thread.
     */
    private void runLocalUpdate() {
        if (application.getCamera() != null) {
            long primaryCode;
            long secondaryCode;

            if (application.getCamera().getCameraType() == 3) {
                primaryCode = primaryVersionCodeIOC;
                secondaryCode = secondaryVersionCodeIOC;
            }
            else {
                primaryCode = primaryVersionCode360;
                secondaryCode = secondaryVersionCode360;
            }

            if (application.getCamera().getFirmwareCode() < primaryCode && primaryVersion.length() != 0) {
                primaryUpdate = true;
                mRunningUpdate = true;
                application.getCamera().registerIOTCListener(activity);

                // Upgrade request: version string at offset 0, download URL at offset 64
                byte[] upgrade = new byte[192];
                // The version must fit in the first 64 bytes and the URL in the remaining 128, or
                // arraycopy throws IndexOutOfBoundsException. Unused bytes stay zero.
                byte[] version = primaryVersion.getBytes();
                byte[] url = primaryURL.getBytes();

                application.addReportLog(String.format("Firmware Update Request:%s", primaryVersion), application.getCamera().getUID(), 0);

                System.arraycopy(version, 0, upgrade, 0, version.length);
                System.arraycopy(url, 0, upgrade, 64, url.length);
                application.getCamera().sendIOCtrl(0, 393358, upgrade);
            }
            else if (application.getCamera().getFirmwareCode() < secondaryCode && secondaryVersion.length() != 0) {
                // primaryUpdate false marks a secondary-only update, so the success path in
                // receiveIOCtrlData later shows the single-step notice.
                primaryUpdate = false;
                mRunningUpdate = true;
                application.getCamera().registerIOTCListener(activity);

                byte[] upgrade = new byte[192];
                byte[] version = secondaryVersion.getBytes();
                byte[] url = secondaryURL.getBytes();

                application.addReportLog(String.format("Firmware Update Request:%s", secondaryVersion), application.getCamera().getUID(), 0);


                System.arraycopy(version, 0, upgrade, 0, version.length);
                System.arraycopy(url, 0, upgrade, 64, url.length);
                application.getCamera().sendIOCtrl(0, 393358, upgrade);
            }
            else {
                mRunningUpdate = false;
            }
        }
        else {
            mRunningUpdate = false;
        }

        if (mRunningUpdate) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                    progress = new ProgressDialog(activity);
                    progress.setTitle(getText(R.string.updating_camera));
                    progress.setMessage("Checking for updates, please wait...");
                    progress.setCancelable(false);
                    progress.setIndeterminate(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.show();
                    mUpdateCheckComplete = false;
                    mUpdateCheckThread = new Thread(mUpdateCheck);
                    mUpdateCheckThread.start();
                }
            });
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                }
            });
        }
    }

    /**
     * Watchdog for the first reply to an upgrade request. It polls mUpdateCheckComplete once a
     * second for up to 60 seconds and, if nothing set it, dismisses the spinner so the screen is
     * not left blocked.
     */
    private Runnable mUpdateCheck = new Runnable() {
        @Override
        public void run() {
            int counter = 0;
            while (!mUpdateCheckComplete && counter < 60) {
                counter++;
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (!mUpdateCheckComplete) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) {
                            progress.dismiss();
                            progress = null;
                        }
                    }
                });
            }
        }
    };

    /**
     * Waits for the camera to come back after an update, for up to 60 counted seconds while
     * mRebootUpdate stays true; an interrupted sleep is not counted. It then reconnects the
     * default device through reconnectForOutdoorCamera on the UI thread. If that device is no
     * longer stored, it only dismisses the dialog.
     */
    private Runnable mReboot = new Runnable() {
        @Override
        public void run() {
            int counter = 0;
            while (mRebootUpdate && counter < 60) {
                try {
                    Thread.sleep(1000);
                    counter++;
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            DeviceDataSource datasource = new DeviceDataSource(activity);
            datasource.open();
            Device device = datasource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""), application.signupPrefs.getInt("UserID", 0));
            datasource.close();
            if (device != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reconnectForOutdoorCamera();
                    }
                });
            }
            else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) {
                            progress.dismiss();
                            progress = null;
                        }
                    }
                });
            }
        }
    };

    /**
     * Progress estimate for type 3 updates. Each second it sets the bar to 100 * counter / 60, so
     * after 30 s the bar shows 50. After 60 s, or as soon as mRunningUpdate is cleared, it calls
     * handleUpdateComplete.
     */
    private Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            int counter = 0;
            while (mRunningUpdate && counter < 60) {
                try {
                    Thread.sleep(1000);
                    counter++;
                    final int percentComplete = 100 * counter / 60;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null) {
                                progress.setProgress(percentComplete);
                            }
                        }
                    });
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            handleUpdateComplete();
        }
    };

    /**
     * Holds the current iocConnect watchdog so reconnectForOutdoorCamera can stop and join it
     * before starting another.
     */
    private Thread iocConnectThread = null;

    /**
     * Keeps the connecting dialog up for at most 60 s. It sleeps in one-second steps while
     * isConnecting is true, then dismisses loading. receiveSessionInfo result 2 clears
     * isConnecting, which ends the wait within about a second.
     */
    private Runnable iocConnect = new Runnable() {
        @Override
        public void run() {
            for (int count = 0; isConnecting && count < 60; count++) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loading != null) {
                        loading.dismiss();
                        loading = null;
                    }
                }
            });
        }
    };

    /**
     * Frame callbacks are part of IRegisterIOTCListener; this screen shows no video, so they do
     * nothing.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) {
    }

    /**
     * Session state changes from the camera library, delivered on its own thread. For type 3
     * cameras, 9 shows waking, 3 and 6 show sleeping (3 also disconnects), and 8 or 10 go to
     * handleConnectionFailed; other types react only to 8 and 10. For every type, 2 ends the
     * connecting state: the watchdog stops and the loading dialog closes. A pending monitor
     * request then opens SKLMonitorActivity, and a pending arm/disarm requests alarm arguments,
     * whose reply in receiveIOCtrlData runs armDisarm.
     */
    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        if (camera.getCameraType() == 3) {
            if (resultCode == 9) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loading != null) {
                            loading.dismiss();
                            loading = null;
                        }
                        DeviceDataSource datasource = new DeviceDataSource(activity);
                        datasource.open();
                        Device device = datasource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""), application.signupPrefs.getInt("UserID", 0));
                        datasource.close();
                        setStatusInfo(device.getName(), getString(R.string.waking), false);
                    }
                });
            }
            else if (resultCode == 3 || resultCode == 6) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loading != null) {
                            loading.dismiss();
                            loading = null;
                        }
                        DeviceDataSource datasource = new DeviceDataSource(activity);
                        datasource.open();
                        Device device = datasource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""), application.signupPrefs.getInt("UserID", 0));
                        datasource.close();
                        setStatusInfo(device.getName(), getString(R.string.sleeping), false);
                    }
                });
                if (resultCode == 3) {
                    application.disconnectCamera();
                }
            }
            else if (resultCode == 8 || resultCode == 10) {
                handleConnectionFailed(resultCode);
            }
        }
        else if (resultCode == 8 || resultCode == 10) {
            handleConnectionFailed(resultCode);
        }

        if (resultCode == 2) {
            isConnecting = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loading != null) {
                        loading.dismiss();
                        loading = null;
                    }
                    if (loadMonitor) {
                        loadMonitor = false;
                        Intent intent = new Intent(activity.getApplicationContext(), SKLMonitorActivity.class);
                        redirect(intent);
                    }
                    if (runArmDisarm) {
                        // Uses the same type split as runSetup to choose the alarm-argument
                        // request.
                        if (application.getCamera().getCameraType() != 3 && application.getCamera().getCameraType() != 4 && application.getCamera().getCameraType() != 6) {
                            application.getCamera().sendIOCtrl(0, 262151, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());
                        }
                        else {
                            application.getCamera().sendIOCtrl(0, 393226, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());
                        }
                    }
                }
            });
        }
    }

    /**
     * Retries a failed connection three times. Each retry waits 2 s, disconnects and connects the
     * stored default device again. The fourth failure resets the counter, clears the dialogs,
     * marks the camera offline and shows a dialog: result 8 uses the failed title and message, and
     * any other value uses the offline pair.
     */
    private void handleConnectionFailed(final int resultCode) {
        if (connectionRetry < 3) {
            connectionRetry++;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    DeviceDataSource datasource = new DeviceDataSource(activity);
                    datasource.open();
                    Device device = datasource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""), application.signupPrefs.getInt("UserID", 0));
                    datasource.close();
                    application.disconnectCamera();

                    application.connectCamera(device, activity);
                }
            }).start();
        }
        else {
            connectionRetry = 0;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loading != null) {
                        loading.dismiss();
                    }
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }

                    DeviceDataSource datasource = new DeviceDataSource(activity);
                    datasource.open();
                    Device device = datasource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""), application.signupPrefs.getInt("UserID", 0));
                    datasource.close();
                    application.disconnectCamera();
                    setStatusInfo(device.getName(), getString(R.string.offline), false);
                }
            });
            application.disconnectCamera();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int titleId;
                    int messageId;

                    if (resultCode == 8) {
                        titleId = R.string.unavailable_failed_header;
                    }
                    else {
                        titleId = R.string.unavailable_offline_header;
                    }

                    if (resultCode == 8) {
                        messageId = R.string.unavailable_failed_message;
                    }
                    else {
                        messageId = R.string.unavailable_offline_message;
                    }
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle(getText(titleId))
                            .setMessage(getText(messageId))
                            .setCancelable(true)
                            .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
        }
    }

    /**
     * Channel results drive the end of an update stage. 5 shows the invalid-password dialog, and 6
     * clears the dialog and the running and reboot flags. 2 either chains the secondary image
     * after a finished primary stage, reusing the 192-byte request layout, or sets checkUpdates so
     * a later check can run and clears the update flags. Exceptions are logged and ignored.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        try {
            switch (resultCode) {
                case 5:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            alertDialog.setTitle(getText(R.string.invalid_password))
                                    .setMessage(getText(R.string.invalid_password_msg))
                                    .setCancelable(true)
                                    .setNegativeButton(getText(R.string.dismiss), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });
                    break;
                case 6:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }
                            mRunningUpdate = false;
                            mRebootUpdate = false;
                        }
                    });

                    break;
                case 2:
                    // The secondary stage is chained only after a primary stage and only when a
                    // secondary version is known.
                    if (primaryUpdate && secondaryVersion.length() != 0) {
                        primaryUpdate = false;
                        secondaryUpdate = true;
                        mRunningUpdate = true;
                        application.getCamera().registerIOTCListener(activity);

                        byte[] upgrade = new byte[192];
                        byte[] version = secondaryVersion.getBytes();
                        byte[] url = secondaryURL.getBytes();

                        application.addReportLog(String.format("Firmware Update Request:%s", secondaryVersion), application.getCamera().getUID(), 0);
                        System.arraycopy(version, 0, upgrade, 0, version.length);
                        System.arraycopy(url, 0, upgrade, 64, url.length);
                        application.getCamera().sendIOCtrl(0, 393358, upgrade);
                    }
                    else {
                        checkUpdates = true;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progress != null) {
                                    progress.dismiss();
                                    progress = null;
                                }
                                mRunningUpdate = false;
                                mRebootUpdate = false;
                            }
                        });

                    }
                    break;

            }
        }
        catch (Exception e) {
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
        }

    }

    /**
     * True for five seconds after the first Back press. A second press within that window opens
     * the home screen.
     */
    private Boolean exit = false;

    /**
     * Back never calls super here, so the Back key alone does not finish this activity; the first
     * press only shows a hint.
     */
    @Override
    public void onBackPressed() {
        if (exit) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
        }
        else {
            Toast.makeText(this, "Press Back again to Exit.", Toast.LENGTH_SHORT).show();
            exit = true;
            // new Handler() binds to the UI looper because onBackPressed runs on the UI thread, so
            // the reset lands there too.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 5 * 1000);
        }
    }


    /**
     * IOCtrl messages from the camera. 817 carries device information and sets the firmware, the
     * camera type and the stored device record. 393359 carries an update result in its first byte,
     * and 393361 carries update progress. 393243 carries a value that can trigger an update check
     * for type 6. 262152 and 393227 run a pending arm/disarm.
     */
    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        String deviceType;
        String deviceManufacturer;
        String version;

        switch (avIOCtrlMsgType) {
            case 817:
                byte[] model = new byte[16];
                byte[] manufacturer = new byte[16];

                // Bytes 0-15 hold the model and 16-31 the manufacturer. The model is cut at its
                // first NUL or, failing that, at the first replacement character produced by
                // decoding. A model that starts with NUL becomes empty. Exceptions while trimming
                // are logged and the untrimmed text is kept.
                System.arraycopy(data, 0, model, 0, 16);
                System.arraycopy(data, 16, manufacturer, 0, 16);

                deviceType = new String(model);
                deviceManufacturer = new String(manufacturer);

                try {
                    if (deviceType.indexOf("\0") == 0) {
                        deviceType = "";
                    }
                    else {
                        if (deviceType.contains("\0")) {
                            deviceType = deviceType.substring(0, deviceType.indexOf("\0"));
                        }
                        else if (deviceType.contains("\ufffd")) {
                            deviceType = deviceType.substring(0, deviceType.indexOf("\ufffd"));
                        }
                        else {
                            deviceType = deviceType.substring(0, deviceType.indexOf("\0"));
                        }
                    }
                }
                catch (Exception e) {
                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                }

                // Only a non-empty model leads on to version parsing, type detection and the
                // update check.
                if (deviceType.length() != 0) {
                    if (deviceManufacturer.indexOf("\0") != 0) {
                        if (deviceManufacturer.contains("\0")) {
                            deviceManufacturer.substring(0, deviceManufacturer.indexOf("\0"));
                        }
                        else {
                            try {
                                deviceManufacturer.replaceAll("\\p{S}", "?");
                                deviceManufacturer.substring(0, deviceManufacturer.indexOf("?"));
                            }
                            catch (Exception e) {
                                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                            }
                        }
                    }

                    int ver4 = data[32] & 0xFF;
                    int ver3 = data[33] & 0xFF;
                    int ver2 = data[34] & 0xFF;
                    int ver1 = data[35] & 0xFF;

                    long versionCode;

                    if (ver1 == 0) {
                        if (ver2 == 0) {
                            if (ver3 == 0) {
                                version = String.format(Locale.getDefault(), "%d.%d.%d.%d", 0, ver4, 0, 0);
                                versionCode = (Long.parseLong(String.format("%02X%02X%02X%02X", ver4, 0, 0, 0), 16));
                            }
                            else {
                                version = String.format(Locale.getDefault(), "%d.%d.%d.%d", 0, ver3, ver4, 0);
                                versionCode = (Long.parseLong(String.format("%02X%02X%02X%02X", ver3, ver4, 0, 0), 16));
                            }
                        }
                        else {
                            version = String.format(Locale.getDefault(), "%d.%d.%d.%d", 0, ver2, ver3, ver4);
                            versionCode = (Long.parseLong(String.format("%02X%02X%02X%02X", ver2, ver3, ver4, 0), 16));
                        }
                    }
                    else {
                        // When ver1 is set and ver4 is zero, the string drops the trailing part
                        // and prefixes 0, so 2, 1, 1, 0 becomes 0.2.1.1. The code still packs all
                        // four bytes: 02010100, the IOC secondary default.
                        if (ver4 != 0) {
                            version = String.format(Locale.getDefault(), "%d.%d.%d.%d", ver1, ver2, ver3, ver4);
                        }
                        else {
                            version = String.format(Locale.getDefault(), "%d.%d.%d.%d", 0, ver1, ver2, ver3);
                        }

                        versionCode = (Long.parseLong(String.format("%02X%02X%02X%02X", ver1, ver2, ver3, ver4), 16));
                    }

                    Guardzilla.appendLog("Device information received.  Updating version information.");

                    try {
                        application.getCamera().setFirmware(version);
                        application.getCamera().setFirmwareCode(versionCode);
                    }
                    catch (Exception e) {
                        Guardzilla.appendLog(String.format("Error setting the firmware information - %s\n%s", e.getMessage(), Arrays.toString(e.getStackTrace())));
                    }

                    String uid = "";

                    if (application.getCamera() != null) {
                        int mode = application.getCamera().getSessionMode();
                        uid = application.getCamera().getUID();
                    }

                    if (deviceType.startsWith("GZ360")) {
                        if (version.equals("2.0.0.12")) {
                            application.getCamera().setCameraType(6);
                        }
                        else {
                            application.getCamera().setCameraType(4);
                        }

                    }
                    else if (deviceType.startsWith("GO360")) {
                        application.getCamera().setCameraType(6);
                    }
                    else {
                        if ((deviceType.startsWith("GZ100") || deviceType.startsWith("GZ600")) && (version.startsWith("0.1.") || version.startsWith("0.2."))) {
                            application.getCamera().setCameraType(3);
                        }
                        else {
                            if (deviceType.startsWith("GZ521") || version.startsWith("0.5.")) {
                                if (version.startsWith("3.") || version.equals("1.-95.89.15") || version.startsWith("0.1")) {
                                    application.getCamera().setCameraType(5);
                                }
                                else {
                                    application.getCamera().setCameraType(2);
                                }
                            }
                            else {
                                if (deviceType.startsWith("GZ180") || deviceType.startsWith("96CH2")) {
                                    application.getCamera().setCameraType(5);
                                }
                                else {
                                    application.getCamera().setCameraType(1);
                                }
                            }
                        }
                    }

                    // The stored device takes the new type, firmware string and model, so later
                    // database lookups, such as the type 3 checks in onClick, see them without a
                    // live connection.
                    DeviceDataSource datasource = new DeviceDataSource(application);
                    datasource.open();

                    Device device = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
                    if (device != null) {
                        device.setType(application.getCamera().getCameraType());
                        device.setFirmware(version);
                        device.setModel(deviceType);
                        datasource.updateDevice(device);
                    }

                    datasource.close();

                    // Type 6 cameras send request 393242 here instead of checking; their update
                    // check runs from the 393243 handler below. Other types check at once.
                    if (application.getCamera().getCameraType() == 6) {
                        application.getCamera().sendIOCtrl(0, 393242, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
                    }
                    else {
                        checkFirmwareForIOC();
                    }
                }
                break;
            case 393359:
                // Result byte 0 is logged as success and starts progress polling; 1 is logged as
                // not needed and any other value as an error. Both non-zero cases close the dialog
                // and clear mRunningUpdate.
                final int result = data[0];
                if (result == 0) {
                    application.addReportLog(String.format("Firmware Update Success:%s", primaryUpdate ? primaryVersion : secondaryVersion), application.getCamera().getUID(), 0);
                    // Types 4, 5 and 6 use the base activity's OTA progress view. Other types get
                    // a horizontal dialog whose text depends on the stage. It shows a two-step
                    // notice while the primary stage runs with a secondary image pending, and the
                    // plain text during a secondary stage. Otherwise it shows a single-step notice
                    // and sets secondaryUpdate.
                    if (application.getCamera().getCameraType() == 4 || application.getCamera().getCameraType() == 6 || application.getCamera().getCameraType() == 5) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progress != null) {
                                    progress.dismiss();
                                    progress = null;
                                }
                            }
                        });

                        showOtaProgress();
                    }
                    else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = null;
                                AlertDialog.Builder alertDialog = null;
                                if (primaryUpdate && secondaryVersion.length() != 0) {
                                    message = "Updating your camera, this will take several minutes. Please do not close the app until the update has completed.";
                                    alertDialog = new AlertDialog.Builder(activity);
                                    alertDialog.setTitle("Firmware Update")
                                            .setMessage("Your Guardzilla is in the process of a two-step update to the most recent version, this process will take approximately 4-5 minutes")
                                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                }
                                else if (secondaryUpdate) {
                                    message = "Guardzilla is updating your camera, this will take a few minutes. Please do not close the app until the update is complete.";
                                }
                                else {
                                    secondaryUpdate = true;
                                    message = "Updating camera, please wait...";
                                    alertDialog = new AlertDialog.Builder(activity);
                                    alertDialog.setTitle("Firmware Update")
                                            .setMessage("Your Guardzilla is in the process of updating to the most recent version, this process will take approximately 2 minutes.")
                                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                }

                                // Setting mUpdateCheckComplete lets the watchdog exit. The join
                                // then waits for it on the UI thread, at most about one second, so
                                // it cannot dismiss the new dialog afterwards.
                                mUpdateCheckComplete = true;

                                if (mUpdateCheckThread != null) {
                                    try {
                                        mUpdateCheckThread.join();
                                    }
                                    catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    mUpdateCheckThread = null;
                                }

                                if (progress != null) {
                                    progress.dismiss();
                                    progress = null;
                                }

                                progress = new ProgressDialog(activity);
                                progress.setTitle(getText(R.string.updating_camera));
                                progress.setMessage(message);
                                progress.setCancelable(false);
                                progress.setIndeterminate(false);
                                progress.setMax(100);
                                progress.setProgress(0);
                                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progress.show();

                                mRunningUpdate = true;

                                if (mTimeoutThread != null) {
                                    if (mTimeoutThread.isAlive()) {
                                        mTimeoutThread.interrupt();
                                        mTimeoutThread = null;
                                    }
                                }

                                // Only type 3 uses the timed mTimeout estimate; the camera's own
                                // percentage reports also feed the same dialog.
                                if (application.getCamera().getCameraType() == 3) {
                                    mTimeoutThread = new Thread(mTimeout);
                                    mTimeoutThread.start();
                                }

                                if (alertDialog != null) {
                                    alertDialog.show();
                                }
                            }
                        });
                    }

                    // A 4-byte zero payload of type 393360 asks for progress. Each in-progress
                    // report below sends it again, forming a polling loop that stops on completion
                    // or failure.
                    application.getCamera().sendIOCtrl(0, 393360, new byte[4]);
                }
                else {
                    if (result == 1) {
                        application.addReportLog(String.format("Firmware Update Not Needed:%s", primaryUpdate ? primaryVersion : secondaryVersion), application.getCamera().getUID(), 0);
                    }
                    else {
                        application.addReportLog(String.format("Firmware Update Error:%s", primaryUpdate ? primaryVersion : secondaryVersion), application.getCamera().getUID(), 0);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }

                        }
                    });

                    mRunningUpdate = false;
                }
                break;
            case 393243:
                // Little-endian int from the first four bytes, logged as a battery level. For type
                // 6 cameras the firmware check runs only at 60 or above, or on firmware 2.0.0.12.
                int status = Packet.byteArrayToInt_Little(data, 0);
                Log.d("Details", String.format("Battery Level %d", status));

                if (application.getCamera().getCameraType() == 6) {
                    if (status >= 60 || application.getCamera().getFirmware().equals("2.0.0.12")) {
                        checkFirmwareForIOC();
                    }
                }
                break;
            case 393227:
                // Both alarm-argument replies finish the arm/disarm started from onClick.
                // runArmDisarm is cleared first so a second reply does not toggle the camera
                // again.
                if (runArmDisarm) {
                    runArmDisarm = false;
                    armDisarm(true);
                }
                break;
            case 262152:
                if (runArmDisarm) {
                    runArmDisarm = false;
                    armDisarm(true);
                }
                break;
            case 393361:
                // data[0] is a signed byte, so 0xFF reads as -1, the failure marker. 99 or more
                // counts as done. Smaller values update the matching progress display and poll
                // again, but only while mRunningUpdate is set; for the plain dialog, only while
                // the dialog exists.
                final int percent = data[0];

                if (percent == -1) {
                    mRunningUpdate = false;
                    mUpdateCheckComplete = true;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }
                            // For types 4, 5 and 6 the OTA view is also closed before the error
                            // dialog.
                            if (application.getCamera().getCameraType() == 4 || application.getCamera().getCameraType() == 6 || application.getCamera().getCameraType() == 5) {
                                closeOtaProgress();
                            }
                            new AlertDialog.Builder(activity).setTitle("Error!")
                                    .setMessage("The update failed!")
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    });
                }
                else if (percent >= 99) {
                    if (application.getCamera().getCameraType() == 4 || application.getCamera().getCameraType() == 6 || application.getCamera().getCameraType() == 5) {
                        mRunningUpdate = false;
                        // For these types the reboot is handled here directly, so no spinner is
                        // shown as it would be in handleUpdateComplete. The camera library is
                        // restarted and a fresh mReboot thread waits to reconnect.
                        setOtaComplete(true);
                        application.disconnectCamera();
                        application.uninitCamera();
                        application.initCamera();
                        mRebootUpdate = false;
                        if (mRebootThread != null) {
                            if (mRebootThread.isAlive()) {
                                mRebootThread.interrupt();
                                mRebootThread = null;
                            }
                        }
                        mRebootThread = new Thread(mReboot);
                        mRebootUpdate = true;
                        mRebootThread.start();
                    }
                    else {
                        handleUpdateComplete();
                    }
                }
                else {
                    if (mRunningUpdate && (application.getCamera().getCameraType() == 4 || application.getCamera().getCameraType() == 6 || application.getCamera().getCameraType() == 5)) {
                        setOtaProgress(percent);
                        application.getCamera().sendIOCtrl(0, 393360, new byte[4]);
                    }
                    else {
                        if (mRunningUpdate) {
                            if (progress != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.setProgress(percent);
                                    }
                                });
                                application.getCamera().sendIOCtrl(0, 393360, new byte[4]);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Leaves this screen. It stops camera and arming callbacks to this activity before starting
     * the target and finishing, so later callbacks do not update a finished activity. Screens of
     * this app are opened through it, while external VIEW intents are started directly.
     */
    private void redirect(Intent i) {
        if (application.getCamera() != null) {
            application.getCamera().unregisterIOTCListener(this.activity);
        }
        if (application.armingHandler != null) {
            application.armingHandler.unregisterListener(this.activity);
        }

        activity.startActivity(i);
        this.finish();
    }

    /**
     * Arming handler callback. It shows the armed text when count is 0 and the countdown text
     * otherwise, always in the armed style. It is posted to the main looper so it can be called
     * from any thread. A missing camera throws inside the try and is logged.
     */
    @Override
    public void sendArmingCountDown(final int count) {
        Runnable countdown = new Runnable() {
            @Override
            public void run() {
                try {

                    int counter = count;

                    String message;

                    if (counter == 0) {
                        message = getString(R.string.armed);
                    }
                    else {
                        message = String.format(getString(R.string.arm_countdown), counter);
                    }
                    setStatusInfo(application.getCamera().getName(), message, true);
                }
                catch (Exception e) {
                    Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                }

            }
        };

        Handler arm = new Handler(Looper.getMainLooper());
        arm.post(countdown);
    }

    /**
     * Does nothing here; runSetup also registers the application itself with the arming handler.
     */
    @Override
    public void sendArmDisarmCommand(boolean armDisarm, boolean logEvent, boolean setNestStatus) {
    }

    /**
     * Restores the display after a cancelled arm or disarm. If the state is neither DISARMING nor
     * DISARMED, the screen shows disarmed; otherwise it shows armed. When there is no camera, the
     * name shown is Unknown.
     */
    @Override
    public void sendCancelArmDisarm() {

        if (application.getArmingStatus() != CameraConnector.ArmingState.DISARMING && application.getArmingStatus() != CameraConnector.ArmingState.DISARMED) {
            Runnable disarm = new Runnable() {
                @Override
                public void run() {
                    String name = "Unknown";
                    if (application.getCamera() != null) {
                        name = application.getCamera().getName();
                    }
                    setStatusInfo(name, getString(R.string.disarmed), false);
                }
            };

            Handler dis = new Handler(Looper.getMainLooper());
            dis.post(disarm);
        }
        else {

            Runnable arm = new Runnable() {
                @Override
                public void run() {
                    String name = "Unknown";
                    if (application.getCamera() != null) {
                        name = application.getCamera().getName();
                    }
                    setStatusInfo(name, getString(R.string.armed), true);
                }
            };

            Handler ar = new Handler(Looper.getMainLooper());
            ar.post(arm);
        }
    }

    /**
     * Shows a finished arm (true) or disarm (false) on the UI thread, using the current camera's
     * name.
     */
    @Override
    public void sendArmDisarm(boolean armDisarm) {
        if (armDisarm) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setStatusInfo(application.getCamera().getName(), getString(R.string.armed), true);
                }
            });
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        setStatusInfo(application.getCamera().getName(), getString(R.string.disarmed), false);
                    }
                    catch (Exception e) {
                        Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                    }
                }
            });
        }
    }

    /**
     * Registers the local message receiver, makes sure the sign-up preferences exist and gives the
     * application this context before anything reads them. After a return from background, it
     * shows an account-refresh dialog. Off the UI thread it then refreshes products, events and
     * devices, and reconnects the default camera if none is loaded. It finishes with
     * checkMessages, which closes that dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();

        application = (Guardzilla) getApplication();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_ALARM);
        LocalBroadcastManager.getInstance(activity).registerReceiver(mAlarmReceiver, intentFilter);
        // The flag mirrors this registration; onPause clears it when unregistering.
        application.HasAlarmReceiver = true;

        if (application.signupPrefs == null) {
            // Created here when missing because runSetup and the refresh below both read it.
            application.signupPrefs = getSharedPreferences("SIGNUP_PREFS", Context.MODE_PRIVATE);
        }

        application.setContext(this);
        Guardzilla.appendLog("Got to onResume()", this.getClass().getSimpleName());

        if (!isSetUp) {
            runSetup();
        }

        if (application.wentToBackground) {
            application.wentToBackground = false;

            if (loading != null) {
                loading.dismiss();
                loading = null;
            }

            loading = new ProgressDialog(activity);
            loading.setTitle("Updating Account Information");
            loading.setMessage(getText(R.string.please_wait));
            loading.setCancelable(false);
            loading.setIndeterminate(true);
            loading.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    application.updateProducts();
                    application.updateEventListForUserID();
                    application.updateDeviceListForUserID();
                    application.loadDevices();
                    application.syncDevices();

                    if (application.getCamera() == null) {
                        String uid = application.getAlarmSettings().getString("LAST_UID", "");
                        DeviceDataSource datasource = new DeviceDataSource(activity);
                        datasource.open();
                        Guardzilla.appendLog("locating the default camera information!");
                        Device camera = datasource.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
                        datasource.close();

                        if (camera != null) {
                            application.connectCamera(camera, activity);
                        }
                    }

                    application.updateLoginInfo();
                    checkMessages();
                }
            }).start();
        }
    }

    /**
     * Chooses at most one message for this screen and delivers it as a RECEIVE_ALARM local
     * broadcast to mAlarmReceiver. It first closes the loading dialog, then does nothing while the
     * launching intent still carries WhatsNew or Anniversary. A redirect message is forwarded
     * unchanged. Otherwise the new-version notice is added, and one of these is chosen in order:
     * what's-new for a new app version, a due anniversary offer, the subscription screen, the
     * survey, or a survey reset for a new version.
     */
    public void checkMessages() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loading != null) {
                        loading.dismiss();
                        loading = null;
                    }
                }
                catch (Exception e) {
                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                }

                if (!getIntent().hasExtra("WhatsNew") && !getIntent().hasExtra("Anniversary")) {
                    Intent broadcast = new Intent(RECEIVE_ALARM);
                    boolean sendBroadcast = false;

                    if (getIntent().hasExtra("redirectMessage")) {
                        String message = getIntent().getExtras().getString("redirectMessage");
                        String url = getIntent().getExtras().getString("redirectUrl");

                        broadcast.putExtra("redirectMessage", message);
                        broadcast.putExtra("redirectUrl", url);
                        sendBroadcast = true;
                    }
                    else {
                        String appVersion = "";
                        try {
                            PackageInfo pInfo = application.getPackageManager().getPackageInfo(getPackageName(), 0);
                            appVersion = pInfo.versionName;
                        }
                        catch (PackageManager.NameNotFoundException e1) {
                            Guardzilla.appendLog(Arrays.toString(e1.getStackTrace()), getClass().getSimpleName());
                        }

                        boolean showWhatsNew = false;
                        boolean showAnniversary = false;

                        // What's-new shows once per app version, because the stored
                        // WhatsNewVersion is replaced by the current version when it is shown.
                        if (!application.signupPrefs.getString("WhatsNewVersion", "").equalsIgnoreCase(appVersion)) {
                            showWhatsNew = true;
                        }

                        if (!application.signupPrefs.getString("AnniversaryVersion", "").equalsIgnoreCase(appVersion)) {
                            long current = System.currentTimeMillis();
                            // ShowAnniversary holds a time in milliseconds. -1000 is both the
                            // default and the value written after showing, and it is never above
                            // 0, so the offer stays off until a positive time is stored.
                            long showTime = application.signupPrefs.getLong("ShowAnniversary", -1000);

                            if (current > showTime && showTime > 0) {
                                showAnniversary = true;
                            }

                        }

                        // NewVersion is added alongside any other choice, but mAlarmReceiver
                        // checks it last. When what's-new or the subscription screen is also set,
                        // only that appears, and since this flag is already cleared the update
                        // notice is not shown later.
                        if (application.signupPrefs.getBoolean("NewVersion", false)) {
                            SharedPreferences.Editor edit = application.signupPrefs.edit();
                            edit.putBoolean("NewVersion", false);
                            edit.commit();

                            broadcast.putExtra("NewVersion", true);
                            sendBroadcast = true;
                        }

                        if (showWhatsNew) {
                            SharedPreferences.Editor edit = application.signupPrefs.edit();
                            edit.putString("WhatsNewVersion", appVersion);
                            edit.putLong("ShowWhatsNew", -1000);
                            edit.commit();

                            broadcast.putExtra("ShowWhatsNew", true);
                            sendBroadcast = true;
                        }
                        else if (showAnniversary) {
                            SharedPreferences.Editor edit = application.signupPrefs.edit();
                            edit.putString("AnniversaryVersion", appVersion);
                            edit.putLong("ShowAnniversary", -1000);
                            edit.commit();

                            broadcast.putExtra("ShowAnniversary", true);
                            sendBroadcast = true;
                        }
                        else if (!application.hasSubscriptions()) {
                            if (application.signupPrefs.contains("SubscriptionPicked")) {
                                if (!application.signupPrefs.getBoolean("SubscriptionPicked", false) && !application.signupPrefs.getBoolean("OptOut", false)) {
                                    broadcast.putExtra("ShowSubscription", true);
                                    sendBroadcast = true;
                                }
                            }
                        }
                        else if (!application.signupPrefs.getBoolean("survey_shown", false)) {
                            // The survey waits four days (86400 * 4 = 345600 s) from the first
                            // time this point is reached; that first visit only records the start
                            // time.
                            long date = application.signupPrefs.getLong("survey_date", 0);

                            if (date == 0) {
                                SharedPreferences.Editor edit = application.signupPrefs.edit();
                                edit.putLong("survey_date", new Date().getTime());
                                edit.commit();
                            }
                            else {
                                Date current = new Date();
                                Date surveyDate = new Date(date);

                                long diffInSec = (current.getTime() - surveyDate.getTime()) / 1000;

                                if (diffInSec >= 86400 * 4) {
                                    broadcast.putExtra("ShowSurvey", true);
                                    sendBroadcast = true;
                                }
                            }
                        }
                        else if (!application.signupPrefs.getString("survey_version", "").equalsIgnoreCase(appVersion)) {
                            SharedPreferences.Editor edit = application.signupPrefs.edit();
                            edit.putBoolean("survey_shown", false);
                            edit.putString("survey_version", appVersion);
                            edit.putLong("survey_date", new Date().getTime());
                            edit.commit();
                            sendBroadcast = false;
                        }
                    }

                    // Nothing is sent when no case applied, and also after a survey reset.
                    if (sendBroadcast) {
                        LocalBroadcastManager.getInstance(application).sendBroadcast(broadcast);
                    }
                }
            }
        });
    }

    /**
     * Unregisters the receiver, then after 500 ms checks on a worker thread whether the whole app
     * went to the background. If it did, wentToBackground makes onResume refresh account data and
     * onCreate skip setup. The camera is also disconnected and uninitialized, unless an arm
     * countdown is still running.
     */
    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mAlarmReceiver);
        application.HasAlarmReceiver = false;


        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    }
                    catch (Exception e) {
                        Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                    }

                    if (application.isApplicationSentToBackground(activity)) {
                        application.wentToBackground = true;

                        if (!application.isArmDisarmRunning()) {
                            application.disconnectCamera();
                            application.uninitCamera();
                        }

                    }

                }
            }).start();
        }
        catch (Exception e) {
            Guardzilla.appendLog(e.getMessage(), this.getClass().getSimpleName());
        }

    }

    /**
     * Acts only on RECEIVE_ALARM broadcasts without an Alarm_Message. Checks run in a fixed order
     * and at most one is handled: a camera button message dialog, a redirect message (opened at
     * once with redirectAuto, else offered in a dialog), what's-new, the subscription screen, then
     * the new-version notice. Anniversary and survey flags match but do nothing, which also keeps
     * later flags in the same broadcast from being shown.
     */
    private BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Other actions are ignored, although only RECEIVE_ALARM is registered for this
            // receiver.
            if (action.equals(MainActivity.RECEIVE_ALARM)) {
                if (intent.getExtras().getString("Alarm_Message", "").length() == 0) {
                    if (intent.getExtras().getString("Button_Message", "").length() != 0) {
                        final String message = intent.getExtras().getString("Button_Message");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setTitle(getText(R.string.button_clicked_360))
                                        .setMessage(message)
                                        .setCancelable(true)
                                        .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                        });
                    }
                    else if (intent.getExtras().getString("redirectMessage", "").length() != 0) {
                        final String message = intent.getExtras().getString("redirectMessage");
                        final String url = intent.getExtras().getString("redirectUrl");

                        if (intent.hasExtra("redirectAuto")) {
                            Intent intent2 = new Intent(Intent.ACTION_VIEW);
                            intent2.setData(Uri.parse(url));
                            startActivity(intent2);
                        }
                        else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(activity).setTitle("Message From Guardzilla")
                                            .setMessage(message)
                                            .setCancelable(true)
                                            .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setPositiveButton(getText(R.string.view_caps), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent("android.intent.action.VIEW");
                                                    intent.setData(Uri.parse(url));
                                                    startActivity(intent);
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                    }
                    else if (intent.getExtras().getBoolean("ShowAnniversary", false)) {
                    }
                    else if (intent.getExtras().getBoolean("ShowSurvey", false)) {
                    }
                    else if (intent.getExtras().getBoolean("ShowWhatsNew", false)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showWhatsNew();
                            }
                        });
                    }
                    else if (intent.getExtras().getBoolean("ShowSubscription", false)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(getApplicationContext(), SubscriptionActivity.class);
                                redirect(i);
                            }
                        });
                    }
                    else if (intent.getExtras().getBoolean("NewVersion", false)) {
                        //show update messagebox
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(activity).setTitle("Update Available!")
                                        .setMessage("There is a new version of the app available! Please check the Google Play store to download the latest version.")
                                        .setCancelable(true)
                                        .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }

                        });
                    }
                }

            }
        }
    };
}
