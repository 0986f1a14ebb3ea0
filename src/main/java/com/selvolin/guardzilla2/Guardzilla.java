package com.selvolin.guardzilla2;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.database.DeviceEvent;
import com.selvolin.guardzilla2.database.EventDataSource;
import com.selvolin.guardzilla2.maas.MaaSMonitorActivity;
import com.selvolin.guardzilla2.services.GeofenceClientService;
import com.selvolin.guardzilla2.settings.WifiNetwork;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;
import com.selvolin.guardzilla2.utilities.ActivitySyncHandler;
import com.selvolin.guardzilla2.utilities.AlarmSettings;
import com.selvolin.guardzilla2.utilities.ArmDisarmHandler;
import com.selvolin.guardzilla2.utilities.CameraConnector;
import com.selvolin.guardzilla2.utilities.GZHashMap;
import com.selvolin.guardzilla2.utilities.IABHandler;
import com.selvolin.guardzilla2.utilities.IActivitySyncListener;
import com.selvolin.guardzilla2.utilities.IArmingListener;
import com.selvolin.guardzilla2.utilities.IIABListener;
import com.selvolin.guardzilla2.utilities.Installation;
import com.selvolin.guardzilla2.utilities.InternetCheck;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.selvolin.guardzilla2.utilities.MccTable;
import com.selvolin.guardzilla2.utilities.MyCamera;
import com.selvolin.guardzilla2.utilities.ProductItem;
import com.selvolin.guardzilla2.utilities.ReachabilityMonitor;
import com.selvolin.guardzilla2.utilities.RestHandler;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.st_LanSearchInfo2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Guardzilla extends Application implements IArmingListener, IActivitySyncListener, ReachabilityMonitor.ReachabilityMonitorDelegate
{	
	private static final String REGISTER_MSG = "Registering the device.";
	
	public static String LOG_FILE = Environment.getExternalStorageDirectory().getPath() + "/guardzilla.log";
    public static boolean HasWritePermissions = false;
    public Activity context;
    public SharedPreferences signupPrefs;
    public boolean HasAlarmReceiver = false;
    private GoogleCloudMessaging gcm = null;
    private JSONArray eventList = null;
    public boolean showDeviceList = true;
    public boolean isListening = false;
    public boolean isSpeaking = false;
    public Intent geofenceService = null;
    public Thread armingThread = null;
    public int countDown = -100;
    public ArmDisarmHandler armingHandler = new ArmDisarmHandler();

    public ActivitySyncHandler syncHandler = new ActivitySyncHandler();
    public boolean autoArmInit = false;
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public final boolean useNewSkin = true;
    private CameraConnector m_connector = null;
    private boolean iotcInitialized = false;
    private int userID;
    private int connectionType = -1;
    private String connectionName = "";
    public boolean wentToBackground;
    private AlarmSettings _alarmSettings = null;
    private IABHandler _iabHandler = null;
    public boolean ShowingSubscription = false;
    private WifiManager wifiManager;
    private WifiReceiver receiverWifi;
    private ArrayList<WifiNetwork> wifiList = new ArrayList<WifiNetwork>();
    public boolean isAfterSmartConfig = false;
    public int MarketingSourceID = 0;
    public boolean ScanRunning = false;
    private boolean maasCheckRunning = false;
    public GZHashMap<String, Object> SiteInfo = new GZHashMap<String, Object>();
    public boolean TestMaaSSubscription = false;
    public boolean StoppingVideo = false;
    public GZHashMap<String, Device> DeviceList = new GZHashMap<String, Device>();
    public boolean Online = false;
    private ReachabilityMonitor mReachability = null;

    private final Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            Guardzilla.appendLog(thread.getName() + ":" + thread.getClass().getName() + " threw exception: " + ex.getMessage());
            System.exit(2);
        }
    };

    public AlarmSettings getAlarmSettings() {
        if ( _alarmSettings == null) {
            _alarmSettings = new AlarmSettings(this);
        }
        return _alarmSettings;
    }

    public void startReachability(Context context) {
        if (mReachability == null) {
            mReachability = new ReachabilityMonitor(context);
            mReachability.setDelegate(this);
        }
    }

    public boolean hasSubscriptions() {
        return signupPrefs.getBoolean("HasCloud", false);
    }

    public boolean hasMarketingOptOut() {
        return signupPrefs.getBoolean("OptOut", false);
    }

    public boolean hasMaaSSubscriptions() {
        return signupPrefs.getBoolean("HasMaaS", false) || _iabHandler.hasMaaSSubscriptions();
    }

    public boolean hasSMSSubscriptions() { return _iabHandler.hasSMSSubscriptions(); }

    public void updateCamera() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceDataSource datasource = new DeviceDataSource(Guardzilla.this);
                datasource.open();
                int userID = signupPrefs.getInt("UserID", 0);
                Device device = datasource.getDeviceByUID(getAlarmSettings().getString("LAST_UID", ""), userID);
                datasource.close();

                RestHandler.addCameraDevice(signupPrefs.getInt("UserID", 0), device, getTimezoneOffset());
            }
        }).start();
    }

    public void deleteEventsForUID(final String uid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventDataSource eventsource = new EventDataSource(Guardzilla.this);
                eventsource.open();

                List<DeviceEvent> events = eventsource.getEventsByUID(uid, "50");

                while (true) {
                    for (int i = 0; i < events.size(); i++) {
                        DeviceEvent event = events.get(i);

                        deleteFilesForEvent(event);

                        eventsource.deleteEvent(event);
                    }
                    events = eventsource.getEventsByUID(uid, "50");
                    if (events.size() <= 0) {
                        break;
                    }
                }

                eventsource.close();
            }
        }).start();
    }

    private void deleteFilesForEvent(DeviceEvent event) {
        for (int i = 0; i < 3; i++) {
            String filename = event.getFile(i + 1);
            if ((filename != null) && (filename.length() != 0)) {
                File imgFile = new  File(filename);
                if (imgFile.exists()) {
                    boolean deleted = imgFile.delete();
                    if ( !deleted) {
                        appendLog("The snapshot could not be deleted at " + filename);
                    }
                }
            }
        }
    }

	public Date getLastAlarmRecv() {
		return m_connector.lastAlarmRecv;
	}
	
	public void setLastAlarmRecv(Date lastAlarm) {
		m_connector.lastAlarmRecv = lastAlarm;
	}
	
	public void setMonitor(Monitor monitor) {
		m_connector.setMonitor(monitor);
	}
	
	public Monitor getMonitor() {
		return m_connector.getMonitor();
	}	

	public void initCamera() {
		didChangeConnectionType();
		iotcInitialized = true;
		m_connector.initCamera();		
	}

	public void stopVideo() {
		StoppingVideo = true;
		m_connector.stopVideo();
	}
	
	public void uninitCamera() {
		iotcInitialized = false;
		m_connector.uninitCamera();
	}
	
	public boolean isCameraConnected() {
		return m_connector.isCameraConnected();
	}
	
	public MyCamera getCamera() {
		return m_connector.getCamera();
	}
	
	public void connectCamera(Device device) {
		connectCamera(device, null);
	}

	public void connectCamera(Device device, IRegisterIOTCListener listener, boolean altConnect) {
        if ( !iotcInitialized) {
            initCamera();
        }
		m_connector.connectCamera(device, listener, altConnect);

        final String uid = device.getUID();

        RestHandler.setApplication(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = RestHandler.getCameraDevice(signupPrefs.getInt("UserID", 0), uid);

                if (result != null) {
                    try {
                        boolean push = result.getBoolean("PushEnabled");
                        boolean text = result.getBoolean("TextEnabled");
                        boolean email = result.getBoolean("EmailEnabled");
                        boolean auto_arm = result.getBoolean("AutoArmEnabled");

                        DeviceDataSource dataSource = new DeviceDataSource(Guardzilla.this);

                        dataSource.open();

                        Device device = dataSource.getDeviceByUID(uid, signupPrefs.getInt("UserID", 0));

                        if (device != null) {
                            device.setPush(push ? 1 : 0);
                            device.setEmail(email ? 1 : 0);
                            device.setText(text ? 1 : 0);
                            device.setAutoArm(auto_arm ? 1 : 0);
                            dataSource.updateDevice(device);
                        }

                        dataSource.close();
                    } catch (Exception eex) {
                        appendLog(Arrays.toString(eex.getStackTrace()));
                    }
                }
            }

        }).start();
	}
	
	public void connectCamera(Device device, IRegisterIOTCListener listener) {
		connectCamera(device, listener, false);
	}

	public void reconnectCamera() {
        if ( !iotcInitialized)
            initCamera();
		m_connector.reconnectCamera();
	}
	
	public void setPanicState() {
		m_connector.setPanicState();
	}
	
	public void disconnectCamera() {
        try {
            if (isArmDisarmRunning()) {
                stopArmDisarm();
            }
            m_connector.disconnectCamera();
        } catch(Exception e) {
            appendLog(Arrays.toString(e.getStackTrace()));
        }
	}
	
	public void connectCameraBackground(Device device, IRegisterIOTCListener listener) {
		m_connector.connectCameraBackground(device, listener);
	}

	private boolean didChangeConnectionType() {
		boolean didChange = false;

        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        
        if (activeNetwork == null) {
            if (connectionType != 8) {
                connectionType = 8;
                connectionName = "";
                didChange = true;
            }
        } else {
            if (activeNetwork.getType() != connectionType) {
            	connectionType = activeNetwork.getType();
            	if (connectionType == 1) {
            		String ssid = wifiInfo.getSSID();
            		if (ssid == null)
            			connectionName = "";
            		else
            			connectionName = ssid;
            	}
            	didChange = true;
            }
            else {
            	if (connectionType == 1) {
            		String ssid = wifiInfo.getSSID();
            		if (ssid == null)
            			ssid = "";
            		if (connectionName.equalsIgnoreCase(ssid))
            			didChange = false;
            		else {
            			didChange = true;
            			connectionName = ssid;
            		}
            	}
            	else {
            		connectionName = "";
            		didChange = false;
            	}
            }
        }				
        
        return didChange;
	}
	
	public boolean isOnGuardzillaWifi() {
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        
        boolean wifiSet = false;
        
        if (ssid == null) {
        	ssid = "(null)";
        }
        else if ((ssid.toUpperCase().replace("\"", "").startsWith("GUARDZILLA-")) || 
        		(ssid.toUpperCase().replace("\"", "").startsWith("GUARDZILLA_"))) {
        	
        	wifiSet = true;
        }
        
        Guardzilla.appendLog("Connected to WiFi LAN (" + ssid + ")");
		
		return wifiSet;
	}

    public boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public int getTimezoneOffset() {
        int currentOffset = 0;
        TimeZone current;

        if (getAlarmSettings().contains("timezone")) {
            current = TimeZone.getTimeZone(getAlarmSettings().getString("timezone", "CDT"));
        }
        else {
            current = TimeZone.getDefault();

            getAlarmSettings().edit();
            getAlarmSettings().putString("timezone", current.getID());
            getAlarmSettings().commit();
        }

        currentOffset = current.getRawOffset() / 1000 / 60 / 60;
        boolean useDST = getAlarmSettings().getBoolean("use_dst", true);

        if (useDST) {
            currentOffset += 1;
        }

        return currentOffset;
    }

	public void runActivitySync(IActivitySyncListener actListener) {
		try {
			if (isSyncRunning()) {
                syncHandler.registerListener(this);
                syncHandler.registerListener(actListener);
            } else {
                if (signupPrefs == null) {
                    signupPrefs = getSharedPreferences("SIGNUP_PREFS", Context.MODE_PRIVATE);
                }
                int userID = signupPrefs.getInt("UserID", 0);
                int mobileDeviceID = signupPrefs.getInt("MobileDeviceID", 0);
                if (syncHandler == null) {
                    syncHandler = new ActivitySyncHandler();
                }
                syncHandler.registerListener(this);
                syncHandler.registerListener(actListener);
                syncHandler.start(userID, mobileDeviceID, this);
            }
		} 
		catch (Exception e)
		{
			appendLog(Arrays.toString(e.getStackTrace()), this.getClass().getSimpleName());
		}
	}

	public void stopActivitySync() {
		if (syncHandler != null) {
			syncHandler.stop();
		}
	}

    public boolean isSyncRunning() {
        return ((syncHandler != null) && (syncHandler.isRunning()));
    }

    public void runArmDisarm(int countdown, boolean armDisarm, boolean setNestStatus) {
        if (armingHandler == null) {
            armingHandler = new ArmDisarmHandler();
        }
        armingHandler.registerListener(this);

        if (armDisarm) {
            m_connector.ArmingStatus = CameraConnector.ArmingState.ARMING;
        }
        else {
            m_connector.ArmingStatus = CameraConnector.ArmingState.DISARMING;
        }

        armingHandler.start(countdown, armDisarm, setNestStatus);
    }

    public CameraConnector.ArmingState getArmingStatus()
    {
        return m_connector.ArmingStatus;
    }

    public void stopArmDisarm() {
        if (armingHandler != null) {
            armingHandler.stop();
        }
        if ((m_connector.ArmingStatus == CameraConnector.ArmingState.ARMING) ||
                (m_connector.ArmingStatus == CameraConnector.ArmingState.ARMED)) {

            m_connector.ArmingStatus = CameraConnector.ArmingState.DISARMED;

        }
        else {
            m_connector.ArmingStatus = CameraConnector.ArmingState.ARMED;
        }
    }

    public boolean isArmDisarmRunning() {
        return ((armingHandler != null) && (armingHandler.isRunning()));
    }

    @Override
	public void onCreate(){
	    super.onCreate();

        m_connector = new CameraConnector(Guardzilla.this);

        _alarmSettings = new AlarmSettings(this);

        signupPrefs = getSharedPreferences("SIGNUP_PREFS", Context.MODE_PRIVATE);

        _iabHandler = new IABHandler(this);
        _iabHandler.start();

        HasWritePermissions = isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void scanLAN() {
        ScanRunning = true;

        if (ActiveDevicesList == null) {
            ActiveDevicesList = new ArrayList<String>();
        }

        if (isOnGuardzillaWifi()) {
            ActiveDevicesList = new ArrayList<String>();
            ScanRunning = false;
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ActiveDevicesList = new ArrayList<String>();

                    for (int retryCount=0; retryCount<3; retryCount++) {
                        uninitCamera();
                        initCamera();
                        List<LanDevice> cameras = cameraSearch(true);
                        for(LanDevice camera : cameras) {
                            appendLog(String.format("Found UID [%s] when searching for active cameras prior to setup", camera.UID));
                            if (!ActiveDevicesList.contains(camera.UID)) {
                                ActiveDevicesList.add(camera.UID);
                            }
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    ScanRunning = false;
                }
            }).start();
        }
    }

    public void scanWifi() {

        Guardzilla.appendLog("Starting wifi network scan...");

        wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);

        new Thread(new Runnable() {
            public void run() {
                if (!wifiManager.isWifiEnabled())
                {

                    wifiManager.setWifiEnabled(true);
                }

                receiverWifi = new WifiReceiver();

                registerReceiver(receiverWifi, new IntentFilter(
                        WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

                wifiManager.startScan();
            }
        }).start();
    }

    public void UpdateProducts() {
        if (_iabHandler != null) {
            _iabHandler.start();
        }
        else {
            _iabHandler = new IABHandler(this);
            _iabHandler.start();
        }
    }


    public void setIABListener(IIABListener listener) {
        _iabHandler.setListener(listener);
    }

    public List<ProductItem> getIABProducts() {
        return _iabHandler.getProductList();
    }

    public boolean isSubscribed() {
        boolean isSubscribed = false;

        List<ProductItem> products = getIABProducts();

        for (int i=0; i<products.size(); i++) {
            ProductItem item = products.get(i);
            if (item.Subscribed) {
                isSubscribed = true;
                break;
            }
        }

        return isSubscribed;
    }

    public void updateProducts() {
        _iabHandler.start();
    }

    public void startSubscriptionPaymentFlow(Activity activity, String productCode, String payload) {
        _iabHandler.startPaymentFlow(activity, productCode, payload);
    }

    public List<WifiNetwork> getWifiNetworks() {
        return wifiList;
    }

    @Override
    public void reachabilityMonitorDidChangeReachability(final ReachabilityMonitor monitor) {

    }

    public  boolean isPermissionGranted(String permission) {
		if (Build.VERSION.SDK_INT >= 23) {
			if (this.checkSelfPermission(permission)== PackageManager.PERMISSION_GRANTED) {
		        Log.v("Guardzilla","Permission is granted");
		        return true;
		    } else {
		        Log.v("Guardzilla","Permission is revoked");
		        return false;
		    }
		} else { //permission is automatically granted on sdk<23 upon installation
		    Log.v("Guardzilla","Permission is granted");
		    return true;
		}
	}
	
	public void addReportLog(final String msg, final String uid, final int mode){
		try {
            final String packageName = this.getPackageName();
            final PackageManager packageManager = this.getPackageManager();
            Installation.id(Guardzilla.this);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String ssid = wifiInfo.getSSID();

                    if (ssid == null) {
                        ssid = "(null)";
                    }
                    String phoneMake = Build.MANUFACTURER;
                    String phoneModel = Build.MODEL;
                    try {
                        PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
                        String versionName = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e1) {
                        Guardzilla.appendLog(Arrays.toString(e1.getStackTrace()));
                    }

                    if (signupPrefs == null) {
                        signupPrefs = getSharedPreferences("SIGNUP_PREFS", Context.MODE_PRIVATE);
                    }
                    int userID = signupPrefs.getInt("UserID", 0);
                    int mobileDeviceID = signupPrefs.getInt("MobileDeviceID", 0);

                    RestHandler.addReportLog(userID, mobileDeviceID, uid, mode, "", ssid, msg);
                }
            }).start();
        }
        catch (Exception e)
        {
            appendLog(Arrays.toString(e.getStackTrace()), this.getClass().getSimpleName());
        }
	}

	public boolean isGeoFenceServiceRunning() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GeofenceClientService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
	
	public void setContext(Activity ctx) {
		context = ctx;
	}
	
	public JSONArray getEventList()
	{
		try
		{
			SharedPreferences events = getSharedPreferences("EVENT_LIST", Context.MODE_PRIVATE);
			
			if (events.getString("events", "").equals(""))
			{
				eventList = new JSONArray();
			}
			else
			{
				eventList = new JSONArray(events.getString("events", ""));
			}
		}
		catch (Exception e)
		{
			appendLog(Arrays.toString(e.getStackTrace()), this.getClass().getSimpleName());
		}
		
		return eventList;
	}

    public long addEvent(String message, String uid, int userID) {
        return addEvent(message, uid, "", userID);
    }

    public void showAlert(final String title, final String message) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(true)
                        .setNegativeButton(getText(R.string.ok_caps), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    public void showCameraWarning(final Activity context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog
                    .setTitle(getText(R.string.no_cameras))
                    .setMessage(getText(R.string.no_cameras_msg))
                    .setCancelable(true)
                    .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.dismiss();
                        }
                    })
                .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(context, SmartAddChooseActivity.class);
                        intent.putExtra("PARENT", "main");
                        context.startActivity(intent);
                        context.finish();
                        dialog.dismiss();
                    }
                })
                    .show();
    }

	public long addEvent(String message, String uid, String file, int userID)
	{
		long id = 0;
		
		try
		{
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
			java.text.SimpleDateFormat sdf2 = new java.text.SimpleDateFormat("hh:mm a", Locale.getDefault());
			
			Date now = new Date();
			
			EventDataSource eventsource = new EventDataSource(getApplicationContext());
			eventsource.open();
			
			DeviceEvent event = eventsource.createEvent(0L, 0L, now.getTime() / 1000, uid, sdf.format(now), sdf2.format(now), message, file.length() == 0 ? "" : file, "", "", userID);
			
			eventsource.close();
			
			id = event.getId();

            getAlarmSettings().edit();
            getAlarmSettings().putLong("eventId", id);
            getAlarmSettings().commit();
		}
		catch (Exception e)
		{
			appendLog(Arrays.toString(e.getStackTrace()), this.getClass().getSimpleName());
			id = 0;
		}
		
		return id;
	}

    public static synchronized st_LanSearchInfo2[] SearchLAN2() {
        int arrResp[] = new int[1];
        st_LanSearchInfo2[] arrLanInfo2 = IOTCAPIs.IOTC_Lan_Search2_Ex(arrResp, 1500, 10);
        return arrLanInfo2;
    }

    public ArrayList<LanDevice> cameraSearch(boolean setup, String includeUID) {
        WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();

        if (ssid == null) {
            ssid = "(null)";
        }

        appendLog("Searching the LAN (" + ssid + ") for camera devices");

        DeviceDataSource datasource = new DeviceDataSource(this);

        datasource.open();

        st_LanSearchInfo2[] arrResp = Guardzilla.SearchLAN2();
        ArrayList<LanDevice> lanDevices = new ArrayList<LanDevice>();

        if (arrResp != null && arrResp.length != 0) {
            for (st_LanSearchInfo2 anArrResp : arrResp) {
                LanDevice lanDevice = new LanDevice();
                lanDevice.UID = new String(anArrResp.UID).trim();
                lanDevice.IP = new String(anArrResp.IP).trim();
                if (datasource.getDeviceByUID(lanDevice.UID, signupPrefs.getInt("UserID", 0)) == null || setup) {
                    lanDevices.add(lanDevice);
                }
                else if (lanDevice.UID.equals(includeUID)) {
                    lanDevices.add(lanDevice);
                    appendLog(String.format("Located Camera with UID [%s]", lanDevice.UID));
                }
            }
        }

        datasource.close();

        appendLog("Located " + lanDevices.size() + " devices");

        return lanDevices;
    }

    public ArrayList<LanDevice> cameraSearch(boolean setup) {
        return cameraSearch(setup, "");
    }

    public void updateEventListForUserID() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                EventDataSource source = new EventDataSource(Guardzilla.this);

                source.open();

                List<DeviceEvent> events = source.getAllEvents("0");

                for(DeviceEvent event : events) {
                    if (event.getUserId() == 0) {
                        event.setUserId(signupPrefs.getInt("UserID", 0));
                        source.updateEvent(event);
                    }
                }

                source.close();
            }
        }).start();
    }

	public void updateDeviceListForUserID() {
		
		DeviceDataSource source = new DeviceDataSource(this);
		
		source.open();
		
		List<Device> devices = source.getAllDevices();
		
		for(Device device : devices) {
			if (device.getUserId() == 0) {
				device.setUserId(signupPrefs.getInt("UserID", 0));
				source.updateDevice(device);
			}
		}
		
		source.close();
		
	}
	
	public void loadDevices(){
		if (signupPrefs.getInt("UserID", 0) != 0) {
		}
	}

	public void syncDevices() {

        if (signupPrefs.getInt("UserID", 0) != 0) {

            RestHandler.setApplication(this);

            JSONObject result = RestHandler.getCameraList(signupPrefs.getInt("UserID", 0));

            if (result != null) {

                try {

                    if (result.has("HasPromo")) {

                        SharedPreferences.Editor edit = signupPrefs.edit();

                        edit.putBoolean("HasPromo", result.getBoolean("HasPromo"));
                        edit.putLong("PromoStart", result.getLong("StartDate"));
                        edit.putLong("PromoEnd", result.getLong("EndDate"));
                        edit.commit();
                    }

                    JSONArray cameraList = result.getJSONArray("CameraList");

                    if (cameraList != null) {

                        List<String> uidList = new ArrayList<String>();
                        DeviceDataSource source = new DeviceDataSource(this);

                        source.open();

                        for (int x = 0; x < cameraList.length(); x++) {
                            JSONObject camera = cameraList.getJSONObject(x);

                            String uid = camera.getString("UID");
                            String name = camera.getString("Name");
                            String pass = camera.getString("Password");
                            boolean shared = camera.getBoolean("IsShared");
                            boolean push = camera.getBoolean("PushEnabled");
                            boolean text = camera.getBoolean("TextEnabled");
                            boolean email = camera.getBoolean("EmailEnabled");
                            boolean auto = camera.getBoolean("AutoArmEnabled");
                            int type = camera.getInt("CameraType");

                            uidList.add(uid);

                            Device device = source.getDeviceByUID(uid, signupPrefs.getInt("UserID", 0));

                            if (device != null) {
                                device.setName(name);
                                device.setPassword(Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT));
                                device.setPush(push ? 1 : 0);
                                device.setEmail(email ? 1 : 0);
                                device.setText(text ? 1 : 0);
                                device.setAutoArm(auto ? 1 : 0);
                                device.setFirstConnect(0);

                                source.updateDevice(device);
                            }
                            else {
                                device = source.createDevice(uid, name, Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT), type, signupPrefs.getInt("UserID", 0), shared ? 1 : 0, "", "", 0);
                                device.setPush(push ? 1 : 0);
                                device.setEmail(email ? 1 : 0);
                                device.setText(text ? 1 : 0);
                                device.setAutoArm(auto ? 1 : 0);
                                device.setOrientation(0);
                                device.setFirstConnect(0);

                                source.updateDevice(device);
                            }
                        }

                        List<Device> devices = source.getAllDevicesForUserID(signupPrefs.getInt("UserID", 0));

                        for (Device device : devices) {
                            if (!uidList.contains(device.getUID())) {
                                device.setPassword(Base64.encodeToString(RestHandler.encryptPostData("aplkjfrpaoiwefpoaiwjhefpoijwfpaoiwjfwlfj"), Base64.DEFAULT));
                                source.updateDevice(device);
                                source.deleteDevice(device);
                            }
                        }

                        if (uidList.size() != 0) {
                            String last_uid = this.getAlarmSettings().getString("LAST_UID", "");

                            if (last_uid.equals("") || !uidList.contains(last_uid)) {
                                this.getAlarmSettings().edit();
                                this.getAlarmSettings().putString("LAST_UID", uidList.get(0));
                                this.getAlarmSettings().commit();
                            }
                        }


                        source.close();
                    }
                } catch (JSONException e) {

                }
            }
        }
    }
	
	public void updateLoginInfo() {
		
		RestHandler.setApplication(this);

		String email = RestHandler.decryptPostData(signupPrefs.getString("email", ""));
		String pass = RestHandler.decryptPostData(signupPrefs.getString("pass", ""));
		
		JSONObject result = RestHandler.userLogin(email, pass);

    	if (result != null) {

    		try {

    			if (result.has("UserID")) {
    			
    				int userID = result.getInt("UserID");
    			
    				if (userID >= 0) {
    				
    					String whatsNewDelay = "";
    					String anniversaryDelay = "";
    					String anniversaryURL = "";
    					String appVersion = "";

    					try {
    						PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
    						appVersion = pInfo.versionName;
  						} catch (PackageManager.NameNotFoundException e1) {
  							appendLog(Arrays.toString(e1.getStackTrace()), this.getClass().getSimpleName());
  						}
    					
    					SharedPreferences.Editor edit = signupPrefs.edit();

    					if (result.has("GO360Promo")) {
       						edit.putBoolean("GO360Promo", result.getBoolean("GO360Promo"));
    					}

                        if (result.has("NestEnabled")) {
                            edit.putBoolean("NestEnabled", result.getBoolean("NestEnabled"));
                        }

                        if (result.has("AutomationEnabled")) {
                            edit.putBoolean("AutomationEnabled", result.getBoolean("AutomationEnabled"));
                        } else {
                            edit.putBoolean("AutomationEnabled", false);
                        }
                        if (result.has("AutomationNest")) {
                            edit.putBoolean("AutomationNest", result.getBoolean("AutomationNest"));
                        } else {
                            edit.putBoolean("AutomationNest", false);
                        }
                        if (result.has("AutomationIFTTT")) {
                            edit.putBoolean("AutomationIFTTT", result.getBoolean("AutomationIFTTT"));
                        } else {
                            edit.putBoolean("AutomationIFTTT", false);
                        }
                        if (result.has("AutomationAlexa")) {
                            edit.putBoolean("AutomationAlexa", result.getBoolean("AutomationAlexa"));
                        } else {
                            edit.putBoolean("AutomationAlexa", false);
                        }
                        if (result.has("AutomationGoogle")) {
                            edit.putBoolean("AutomationGoogle", result.getBoolean("AutomationGoogle"));
                        } else {
                            edit.putBoolean("AutomationGoogle", false);
                        }
                        if (result.has("AutomationSmart")) {
                            edit.putBoolean("AutomationSmart", result.getBoolean("AutomationSmart"));
                        } else {
                            edit.putBoolean("AutomationSmart", false);
                        }

                        if (result.has("SubscriptionPicked")) {
                            edit.putBoolean("SubscriptionPicked", result.getBoolean("SubscriptionPicked"));
                        } else {
                            edit.putBoolean("SubscriptionPicked", false);
                        }

                        if (result.has("SubscriptionTitle")) {
                            edit.putString("SubscriptionTitle", result.getString("SubscriptionTitle"));
                        } else {
                            edit.putString("SubscriptionTitle", "One Final Step...");
                        }

                        if (result.has("OptOut")) {
                            edit.putBoolean("OptOut", result.getBoolean("OptOut"));
                        } else {
                            edit.putBoolean("OptOut", false);
                        }

                        if (result.has("HasMaaS")) {
                            edit.putBoolean("HasMaaS", result.getBoolean("HasMaaS"));
                        } else {
                            edit.putBoolean("HasMaaS", false);
                        }

                        if (result.has("HasCloud")) {
                            edit.putBoolean("HasCloud", result.getBoolean("HasCloud"));
                        }
                        else {
                            edit.putBoolean("HasCloud", false);
                        }

                        if (result.has("AndroidVersion")) {
                            long versionCheck = signupPrefs.getLong("VersionCheck", 0);
                            if (versionCheck < System.currentTimeMillis()) {
                                String newVersion = result.getString("AndroidVersion");
                                String[] newNumbers = newVersion.split("\\.");
                                String[] appNumbers = appVersion.split("\\.");

                                if (newNumbers.length != 3) {
                                    edit.putBoolean("NewVersion", false);
                                }
                                else if (appNumbers.length != 3) {
                                    edit.putBoolean("NewVersion", true);
                                }
                                else {
                                    long newVersionCode = Long.parseLong(String.format("%02X%02X%02X", Integer.parseInt(newNumbers[0]), Integer.parseInt(newNumbers[1]), Integer.parseInt(newNumbers[2])),16);
                                    long appVersionCode = Long.parseLong(String.format("%02X%02X%02X", Integer.parseInt(appNumbers[0]), Integer.parseInt(appNumbers[1]), Integer.parseInt(appNumbers[2])),16);

                                    if (newVersionCode > appVersionCode) {
                                        edit.putBoolean("NewVersion", true);
                                    }
                                    else {
                                        edit.putBoolean("NewVersion", false);
                                    }
                                }

                                edit.putLong("VersionCheck", System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 5));
                            }
                        }

    					if (result.has("WhatsNewDelay")) {
    						whatsNewDelay = result.getString("WhatsNewDelay");
    					}
    					
    					if (result.has("AnniversaryDelay")) {
    						anniversaryDelay = result.getString("AnniversaryDelay");
    					}
    					
    					if (result.has("AnniversaryURL")) {
    						anniversaryURL = result.getString("AnniversaryURL");
    					}
    					
    					if (!whatsNewDelay.equals("")) {
    						
    						String currentVersion = signupPrefs.getString("WhatsNewVersion", "");
    						
    						if (!currentVersion.equalsIgnoreCase(appVersion)) {
    						
    							if (whatsNewDelay.equalsIgnoreCase("0")) {
    								edit.putLong("ShowWhatsNew", System.currentTimeMillis());
    							}
    							else if (whatsNewDelay.equalsIgnoreCase("-1")) {
    								edit.putLong("ShowWhatsNew", -1000L);
    							} else {
    								edit.putLong("ShowWhatsNew", System.currentTimeMillis() + ((60 * 60 * 1000) * Integer.parseInt(whatsNewDelay)));
    							}
    						}
    					}
    					
    					if (!anniversaryDelay.equals("")) {
    						
    						String shownVersion = signupPrefs.getString("AnniversaryVersion", "");
    						
    						if (!shownVersion.equalsIgnoreCase(appVersion)) {
    							
    							edit.putString("AnniversaryURL", anniversaryURL);
    							
    							if (anniversaryDelay.equalsIgnoreCase("0")) {
    								
    								edit.putLong("ShowAnniversary", System.currentTimeMillis());
    								
    							}
    							else if (anniversaryDelay.equalsIgnoreCase("-1")) {
    								
    								edit.putLong("ShowAnniversary", -1000L);
    								
    							} else {
    								
    								edit.putLong("ShowAnniversary", System.currentTimeMillis() + ((60 * 60 * 1000) * Integer.parseInt(anniversaryDelay)));
    								
    							}
    						}
    					}
    					
    					edit.commit();
    				}
    			}
    		}
    		catch (JSONException exception) {
    			
    			Guardzilla.appendLog(Arrays.toString(exception.getStackTrace()));
    			
    		}
    	}
	}
	
	public boolean isMaaSAvailable() {
		TelephonyManager manager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String country = "";
		
		if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
		
			String homeOperator = "";
			
			try {
				
				final Class<?> c = Class.forName("android.os.SystemProperties");
				final Method get = c.getMethod("get", String.class);
				
				homeOperator = (String) get.invoke(c, "ro.cdma.home.operator.numeric");
				
				if (homeOperator.length() > 3) {
					country = homeOperator.substring(0, 3);
					country = MccTable.countryCodeForMcc(Integer.parseInt(country));
				} else {
					country = "us";
				}
				
			}
			catch (Exception exp) {
				appendLog(Arrays.toString(exp.getStackTrace()));
			}
			
		}
		else {
			country = manager.getSimCountryIso();
		}
		
		return country.toUpperCase().equals("US");
	}
	
	public void registerUser(final String regId) {

        final String packageName = this.getPackageName();
        final PackageManager packageManager = this.getPackageManager();
        final String installationUID = Installation.id(Guardzilla.this);
		
		RestHandler.setApplication(this);

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (signupPrefs == null) {
                    signupPrefs = getSharedPreferences("SIGNUP_PREFS", Context.MODE_PRIVATE);
                }

                if (signupPrefs.getBoolean("signup_complete", false)) {
                    TelephonyManager manager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                    String carrierName = manager.getNetworkOperatorName();
                    String country = "";
                    if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                        String homeOperator = "";
                        try {
                            final Class<?> c = Class.forName("android.os.SystemProperties");
                            final Method get = c.getMethod("get", String.class);
                            homeOperator = (String) get.invoke(c, "ro.cdma.home.operator.numeric");
                            if (homeOperator.length() > 3) {
                                country = homeOperator.substring(0, 3);
                                country = MccTable.countryCodeForMcc(Integer.parseInt(country));
                            } else {
                                country = "us";
                            }
                        } catch (Exception exp) {
                            appendLog(Arrays.toString(exp.getStackTrace()));
                        }
                    } else {
                        country = manager.getSimCountryIso();
                    }

                    int id = 0;
                    String code = "";

                    try {
                        if (country.length() == 0) {
                            code = "1";
                        } else {
                            id = getResources().getIdentifier(country.toUpperCase(), "integer", packageName);
                            code = getResources().getString(id);
                        }
                    } catch (Exception e) {
                        appendLog(Arrays.toString(e.getStackTrace()));

                        code = "1";
                    }

                    String phoneMake = Build.MANUFACTURER;
                    String phoneModel = Build.MODEL;

                    String email = RestHandler.decryptPostData(signupPrefs.getString("email", ""));
                    String pass = RestHandler.decryptPostData(signupPrefs.getString("pass", ""));
                    String phone = RestHandler.decryptPostData(signupPrefs.getString("phone", ""));

                    String versionName = "";

                    try {
                        PackageInfo pInfo = packageManager.getPackageInfo(getPackageName(), 0);
                        versionName = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e1) {
                        appendLog(Arrays.toString(e1.getStackTrace()), this.getClass().getSimpleName());
                    }

                    try {

                        JSONObject response = RestHandler.registerUser(userID, email, pass, phone, code, regId, phoneMake + " " + phoneModel, Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE, carrierName, versionName, installationUID);

                        if (response.has("UserID")) {
                            int newUserID = response.getInt("UserID");

                            if (newUserID > 0) {
                                SharedPreferences.Editor editor = signupPrefs.edit();

                                editor.putInt("UserID", response.getInt("UserID"));

                                if (response.has("MobileDeviceID")) {
                                    int mobileDeviceID = response.getInt("MobileDeviceID");
                                    editor.putInt("MobileDeviceID", mobileDeviceID);
                                }

                                editor.commit();
                            }
                        }

                    } catch (JSONException e) {
                        appendLog(Arrays.toString(e.getStackTrace()), this.getClass().getSimpleName());
                    }
                }
            }
        }).start();
	}
	
	public void sendLogEmail() {
		
        try {
			String fileName = URLEncoder.encode("guardzilla.log", "UTF-8");
			String PATH = Environment.getExternalStorageDirectory() + "/" + fileName.trim();

            File file = new File(PATH);

            if(file.exists()) {
            	Uri uri=Uri.parse("file://" + PATH);
            	Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, "logs@support.example");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Guardzilla Log File For UserID " + userID);
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				context.startActivity(Intent.createChooser(emailIntent, "Send Log File..."));
            }
            else {
				Toast.makeText(context, "The log file cannot be found!", Toast.LENGTH_SHORT).show();
			}
        }
        catch (UnsupportedEncodingException e) {
			appendLog(Arrays.toString(e.getStackTrace()), this.getClass().getSimpleName());
		}
	}
	
	public void deleteLog() {
		File logFile = new File(Environment.getExternalStorageDirectory().getPath() + "/guardzilla.log");
		
		if (logFile.exists()) {
			logFile.delete();
		}
		
		Toast.makeText(context, "Log Deleted", Toast.LENGTH_SHORT).show();
	}

    public static void appendLog(String text) {
        Guardzilla.appendLog(text, "Guardzilla");
    }

    public static void appendLog(String text, String className)
    {
    	try {
            String traceClass = "";
            String traceMethod = "";
            int traceLine = 0;
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            StackTraceElement caller = null;

            for (int i=2; i<stackTrace.length; i++) {
                if (!stackTrace[i].getMethodName().equals("appendLog")) {
                    caller = stackTrace[i];
                    break;
                }
            }

            if (caller != null) {
                traceClass = caller.getClassName();
                traceMethod = caller.getMethodName();
                traceLine = caller.getLineNumber();
            }

    		if ( text != null) {
    			SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);

        		Date today = new Date();
		        String date = sdf2.format(today);

				Log.i("Guardzilla", String.format("[%s:%s:%d] %s: %s", traceClass, traceMethod, traceLine, date, text));

				if (HasWritePermissions) {
					File logFile = new File(Environment.getExternalStorageDirectory().getPath() + "/guardzilla.log");

					if (!logFile.exists()) {
						try {
							logFile.createNewFile();
						} catch (IOException e) {
							appendLog(Arrays.toString(e.getStackTrace()));
						}
					}

					try {
						//true to set append to file flag
						BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));

						try {
							buf.append(String.format("[%s:%s:%d] %s: %s", traceClass, traceMethod, traceLine, date, text));
							buf.newLine();
						} catch (Exception e) {
							buf.append(String.format("%s: %s", date, e.getMessage()));
							buf.newLine();
						}

						buf.flush();
						buf.close();
					} catch (IOException e) {
						Log.e("Guardzilla", Arrays.toString(e.getStackTrace()));
					}
				}
			}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public static void saveFile(final String filename, final byte[] contents) {
    	boolean bErr = false;
    	FileOutputStream fos = null;
    	
    	try { 
    		fos = new FileOutputStream(filename, false);
    		fos.write(contents);
    		fos.flush();
    		fos.close();
    	} catch(Exception ex) {
    		bErr = true;
    		System.out.println("saveFile(.) " + ex.getMessage());
    	} finally {
    		if( bErr && fos != null) {
    			try {
    				fos.close();
    			} catch (IOException e) {
    				appendLog(Arrays.toString(e.getStackTrace()));
    			}
    		}
    	}
    }

	public void registerInBackground() {
    }
	
	public static boolean isSDCardValid()
	{
	    return Environment.getExternalStorageState().equals(
	            Environment.MEDIA_MOUNTED);
	}
	
	private static String getFileNameWithTime()
	{
	    Calendar c = Calendar.getInstance();
	    int mYear = c.get(Calendar.YEAR);
	    int mMonth = c.get(Calendar.MONTH) + 1;
	    int mDay = c.get(Calendar.DAY_OF_MONTH);
	    int mHour = c.get(Calendar.HOUR_OF_DAY);
	    int mMinute = c.get(Calendar.MINUTE);
	    int mSec = c.get(Calendar.SECOND);
	    StringBuilder s = new StringBuilder();
	    s.append("IMG_");
	    s.append(mYear);
	    
	    if ( mMonth < 10)
	        s.append('0');
	    s.append(mMonth);
	    if ( mDay < 10)
	        s.append('0');
	    s.append(mDay);
	    
	    s.append('_');
	    
	    if ( mHour < 10)
	        s.append('0');
	    s.append(mHour);
	    if ( mMinute < 10)
	        s.append('0');
	    s.append(mMinute);
	    if ( mSec < 10)
	        s.append('0');
	    s.append(mSec);
	    s.append(".jpg");
	    
	    return s.toString();
	}
	
	private boolean saveImage(String fileName, Bitmap frame)
	{
	    boolean bErr = false;
	    FileOutputStream fos = null;
	    if( fileName != null && fileName.length() > 0)
	    {
	        try {
	            fos = new FileOutputStream(fileName, false);
	            frame.compress(Bitmap.CompressFormat.JPEG, 90, fos);
	            fos.flush();
	            fos.close();
	        } catch(Exception ex) {
	            bErr = true;
	            System.out.println("saveImage(.): " + ex.getMessage());
	        } finally {
	            if( bErr && fos != null) {
	                try {
	                    fos.close(); 
	                } catch (IOException e) {
	                    appendLog(Arrays.toString(e.getStackTrace()), this.getClass().getSimpleName());
	                }
	            }
	        }
	    }
	    else
	    {
	        bErr = true;
	    }
	    
	    return !bErr;
	}
	
	private String snapshot()
    {
		String s = "";

            if (isSDCardValid())
            {
                File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
                File targetFolder = new File(rootFolder.getAbsolutePath() + "/Guardzilla");

                if (!rootFolder.exists())
                {
                    try
                    {
                        rootFolder.mkdir();
                    } catch (SecurityException se)
                    {
                    	appendLog(Arrays.toString(se.getStackTrace()), this.getClass().getSimpleName());
                    }
                }

                if (!targetFolder.exists())
                {
                    try
                    {
                        targetFolder.mkdir();
                    } catch (SecurityException se)
                    {
                        appendLog(Arrays.toString(se.getStackTrace()), this.getClass().getSimpleName());
                    }
                }

                if (m_connector.getCamera() != null)
                {
                    s = targetFolder.getAbsoluteFile() + "/" + getFileNameWithTime();

                    Bitmap frame = null;

                    int attempt = 0;
                    while ((frame == null) && (attempt++ < 3)) {
                        try {
                            frame = m_connector.getCamera().Snapshot(0);
                        } catch (Exception e) {
                            appendLog(e.getMessage(), this.getClass().getSimpleName());
                        }
                    }

                    if ((frame == null) || (!saveImage(s, frame)))
                    {
                        s = "";
                    } else
                    {
                        MediaScannerConnection.scanFile(this, new String[]{s}, new String[]{"image/*"},
                                new MediaScannerConnection.OnScanCompletedListener()
                                {
                                    public void onScanCompleted(String path, Uri uri)
                                    {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                    }
                }

            }
        return s;
    }

    public static byte[] toBytes(char[] chars) {
		CharBuffer charBuffer = CharBuffer.wrap(chars);
		ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
		byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
		Arrays.fill(charBuffer.array(), '\u0000'); // clear sensitive data
		Arrays.fill(byteBuffer.array(), (byte) 0); // clear sensitive data
		return bytes;
		}

    public void sendNotification(String msg, MyCamera camera) {
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, ActivityInformationActivity.class);
    	
    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
    	.setSmallIcon(R.drawable.ic_launcher)
    	.setContentTitle("Guardzilla")
    	.setStyle(new NotificationCompat.BigTextStyle()
        .bigText(msg))
        .setAutoCancel(true)
        .setContentText(msg)
        .setVibrate(new long[] {500, 500, 500, 500, 500, 500, 500, 500});

    	long eventId = addEvent(msg, camera.getUID(), this.signupPrefs.getInt("UserID", 0));
    	intent.putExtra("eventId", eventId);
    	
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
    	mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(1, mBuilder.build());
    }

    public void handleMaasAlert() {
        if (!maasCheckRunning) {
            RestHandler.setApplication(this);

            maasCheckRunning = true;

            new Thread(new Runnable() {
                public void run() {
                    Set<String> alerts = new HashSet<String>(signupPrefs.getStringSet("maas_alarms", new HashSet<String>()));

                    if ((alerts != null) && (alerts.size() != 0)) {
                        List<String> maasAlerts = new ArrayList<String>(alerts);

                        for (int x = 0; x < maasAlerts.size(); x++) {
                            String alarmId = maasAlerts.get(x);

                            JSONObject result = RestHandler.getAlarmInfo(alarmId);

                            if ((result != null) && (!result.has("Error")) && (result.has("AlarmID"))) {
                                try {
                                    String uid = result.getString("UID");
                                    boolean cleared = result.getBoolean("Cleared");
                                    int remaining = result.getInt("TimeRemaining");

                                    if ((!cleared) && (remaining >= 0)) {
                                        Intent i = new Intent(context.getApplicationContext(), MaaSMonitorActivity.class);
                                        i.putExtra("uid", uid);
                                        i.putExtra("remaining", remaining);
                                        i.putExtra("alarmid", alarmId);
                                        context.startActivity(i);
                                        context.finish();
                                        break;
                                    }
                                    alerts.remove(alarmId);
                                    SharedPreferences.Editor edit = signupPrefs.edit();
                                    edit.putStringSet("maas_alarms", alerts);
                                    edit.commit();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        maasCheckRunning = false;
                    }
                    else {
                        maasCheckRunning = false;
                    }
                }
            }).start();
        }
    }
    
    private void updateEvent(long eventId, int fileNo, String file) {
    	try {
    		EventDataSource eventsource = new EventDataSource(getApplicationContext());
			eventsource.open();
		
			Log.i("Guardzilla", "Getting the event information for Event ID: " + eventId);
			
			DeviceEvent event = eventsource.getEventById(eventId);
			
			if (event != null) {
				
				Log.i("Guardzilla", "Updating the event information for Event ID: " + eventId 
						+ "\n\tSetting File #" + fileNo + " to " + file);
				
				event.setFile(file, fileNo);
				
				int rows = eventsource.updateEvent(event);
				
				if (rows != 0) {
					Log.i("Guardzilla", "Updated the event!");
				}
				else {
					Log.i("Guardzilla", "Failed to update the event!");
				}
			}
			else {
				Log.i("Guardzilla", "Could not locate the event!");
			}
			
			eventsource.close();
    	}
    	catch (Exception e)
    	{
    		appendLog(Arrays.toString(e.getStackTrace()), this.getClass().getSimpleName());
    	}
    }

    @Override
    public void sendArmingCountDown(final int count) {
        Runnable countdown = new Runnable() {
            public void run() {

                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Vibrate for 500 milliseconds
                v.vibrate(500);
            }
        };

        Handler h = new Handler(Looper.getMainLooper());
        h.post(countdown);
    }

    @Override
    public void sendArmDisarmCommand(boolean armDisarm, boolean logEvent, boolean setNestStatus) {
        m_connector.handleArmDisarm(armDisarm, logEvent, setNestStatus);
    }

    @Override
    public void sendCancelArmDisarm() {
    }

    @Override
    public void sendActivityUpdateReceived() {
        
    }

    @Override
    public void sendActivityUpdateComplete() {
        
    }

    @Override
    public void sendArmDisarm(boolean armDisarm) {
    }

    public void checkInternet(InternetCheck.Consumer consumer) {
        new InternetCheck(consumer);
    }

    public List<String> ActiveDevicesList = null;

    class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {

            Guardzilla.appendLog("Completed wifi network scan...");

            unregisterReceiver(this);

            wifiList.clear();

            List<ScanResult> wifiSSIDScanList = wifiManager.getScanResults();
            for (int i = 0; i < wifiSSIDScanList.size(); i++) {
                ScanResult scan = wifiSSIDScanList.get(i);
                WifiNetwork wifi = new WifiNetwork();
                if ((scan.frequency > 5000))
                {

                }
                else {
                    wifi.SSID = scan.SSID;

                    byte securityType = 0; // NO-PASS
                    byte encryptionType = 0;
                    byte encryptionLevel = 0x00;
                    String capabilities = wifiSSIDScanList.get(i).capabilities;
                    if(capabilities.contains("CCMP")) securityType = 3; //AES
                    else if(capabilities.contains("TKIP")) securityType = 2; //TKIP
                    else if(capabilities.contains("WEP")) securityType = 1; //WEP

                    if(securityType != 1) //not WEP
                    {
                        if(capabilities.contains("WPA2")) encryptionType = 3; //WPA2
                        else if(capabilities.contains("WPA")) encryptionType = 2; //WPA
                    }

                    wifi.enc_type = encryptionType;
                    wifi.security = securityType;

                    if ((securityType == 0) && (encryptionType == 0)) { // no security
                        encryptionLevel = 0x01;
                        wifi.network_type = "None";
                    } else if ((securityType == 1) && (encryptionType == 0)) { // WEP
                        encryptionLevel = 0x02;
                        wifi.network_type = "WEP";
                    } else if ((securityType == 2) && (encryptionType == 2)) { // WPA TKIP
                        encryptionLevel = 0x03;
                        wifi.network_type = "WPA-TKIP";
                    } else if ((securityType == 3) && (encryptionType == 2)) { // WPA CCMP AES
                        encryptionLevel = 0x04;
                        wifi.network_type = "WPA-AES";
                    } else if ((securityType == 2) && (encryptionType == 3)) { // WPA2 TKIP
                        encryptionLevel = 0x05;
                        wifi.network_type = "WPA2-TKIP";
                    } else if ((securityType == 3) && (encryptionType == 3)) { // WPA2 CCMP AES
                        encryptionLevel = 0x06;
                        wifi.network_type = "WPA2-AES";
                    }

                    wifi.enc_level = encryptionLevel;
                    System.out.println(wifiSSIDScanList.get(i).SSID);
                    wifiList.add(wifi);
                }
            }
        }
    }
}
