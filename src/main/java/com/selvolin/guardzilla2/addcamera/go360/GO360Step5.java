/*
 * Sends the wifi name and password saved in the signup preferences to a nearby camera over
 * Bluetooth LE, then waits for the camera to report whether it joined that network. Pressing
 * confirm checks permissions and adapter state and starts a timed scan for a device whose name
 * matches one of three patterns. A background thread waits for the scan to end, then connects
 * through the bound BluetoothLeService. GATT events come back as broadcasts: service discovery
 * sends the first of five 20-byte packets, each write triggers a read, and each acknowledgment
 * read releases the next packet. After the last packet the screen polls for status, and the
 * disconnect that follows leads to the next setup step, back to the wifi screen, a retry, or an
 * error dialog, chosen by counters and flags shared by the scan callback, the timer thread and the
 * receiver.
 */
package com.selvolin.guardzilla2.addcamera.go360;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.addcamera.gz360.GZ360Step6;
import com.selvolin.guardzilla2.services.BluetoothLeService;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class GO360Step5 extends BaseActivity{

    /**
     * Spinner shown from the start of a scan until a result dialog or a screen change. setStatus
     * writes progress text into it, and several paths dismiss it and set it to null before another
     * is created.
     */
    ProgressDialog loading;

    TextView lblSSID;
    TextView lblPassword;

    View btnBack;
    View btnNext;
    View btnHelp;
    View btnConfirm;
    View btnChange;

    /**
     * Request code for the system prompt that turns Bluetooth on; the answer comes back through
     * onActivityResult.
     */
    private final static int REQUEST_ENABLE_BT = 1;
    /**
     * Used for the runtime location permission request and also tested in onActivityResult, so a
     * result under this code can arrive through either callback.
     */
    private final static int REQUEST_COARSE_LOCATION = 2;
    private final static int REQUEST_LOCATION_OS = 3;

    // ms
    private static final double SCAN_PERIOD = 20000;

    /**
     * Zero-based index of the packet being sent; the packet header carries it plus one, so step 0
     * goes out as packet 1.
     */
    private int mConfigStep = 0;
    /**
     * 78 bytes of wifiData in chunks of at most 17 gives 17, 17, 17, 17 and 10, which is five
     * packets. The header for step 4 therefore carries the last-packet flag, and an acknowledgment
     * of 5 means all were received.
     */
    private int mConfigStepCount = 5;

    /**
     * True while an LE scan runs. The scan callback ignores results while it is false, and the
     * timer thread polls it to learn when scanning has ended.
     */
    private boolean mScanning;
    private boolean mConnected = false;
    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Set by the scan callback when a matching name is seen and cleared on every disconnect; the
     * timer thread takes null here to mean no camera was found.
     */
    private BluetoothDevice mDevice;
    /**
     * Created in onCreate on the main thread, so the delayed scan stop posted to it runs there.
     */
    private Handler mHandler;

    private String mSSID;
    private String mPassword;

    /**
     * Characteristic found during service discovery. Once set, every later write and read in the
     * exchange goes through it, and no shown code sets it back to null.
     */
    private BluetoothGattCharacteristic mBleCharacteristic;

    private String TAG = GO360Step5.class.getSimpleName();

    private int BLUETOOTH_REQUEST_CODE = 300;
    private int BLUETOOTH_ADMIN_REQUEST_CODE = 400;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeService mBluetoothLeService;

    GO360Step5 activity = this;

    private boolean mHasLocationPermission = false;
    private boolean mBluetoothEnabled = false;
    /**
     * Characteristic on the camera that takes both the wifi packets and the status requests and
     * holds the replies that are read back.
     */
    private UUID CHARACTERISTIC_UUID = UUID.fromString("56414530-310d-1e0d-90e8-0262f9f9c613");

    /**
     * Becomes true once the final packet is acknowledged; from then on every read value is treated
     * as a status reply, whatever its first two bytes are.
     */
    private boolean mStatusCheck = false;

    /*
     Format of the data being sent:

        Index 0 = Packet Number
        Index 1 = Last Packet Flag ( 0 = No, 1 = LAST PACKET )
        Index 2 = Length of Data Chunk in Current Packet
        Indeces 3-19 = Data Chunk of data in current Packet
     */

    private byte[] wifiData = new byte[78]; // ssid starts at index 2, password at index 34
    /**
     * Offset into wifiData of the next chunk. getGattData advances it by the chunk length, so it
     * has to be reset together with mConfigStep before the first packet.
     */
    private int dataPos = 0;
    /**
     * Set when the camera acknowledges the last packet or reports a wifi connection, and cleared
     * on the two error statuses. On disconnect it sends the user on to the next step.
     */
    boolean mSuccess = false;
    /**
     * Non-empty only after the camera reports a wifi error; on disconnect the text is shown and
     * the flow returns to the wifi screen.
     */
    String mErrorMessage = "";
    int connectionRetryCount = 0;
    /**
     * Counts scans repeated after one ends with no camera; with MAX_RETRIES at 3 the user gets up
     * to four scans before the error dialog.
     */
    int retryCount = 0;
    /**
     * Counts service discoveries that did not expose the characteristic; while it stays below
     * MAX_RETRIES, a later disconnect starts a fresh scan instead of showing the error dialog.
     */
    int failRetryCount = 0;

    boolean mBluetoothOn = false;

    private Thread mTimerThread = null;
    int writeRetry = 0;
    int readRetry = 0;
    boolean mReadRetry = false;
    int MAX_RETRIES = 3;
    boolean mCommandTimeout = false;
    /**
     * Set by service discovery when the characteristic is missing and retries remain, and read by
     * the disconnect handler to choose a fresh scan.
     */
    boolean mFailedRetry = false;

    boolean mRequestingPermission = false;

    /**
     * Set when the scan finds the camera; while it is set, a disconnect with no result reconnects,
     * up to five times.
     */
    boolean mRetryConnection = false;
    int mRetryConnectionCount = 0;

    /**
     * Resumes setup after a runtime permission answer. For each of the three codes handled, a
     * grant reruns prepareForScan, which may still stop to ask for something else, and the scan
     * starts only when that returns true. A denial does nothing further here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == BLUETOOTH_REQUEST_CODE)
        {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Log.v("Guardzilla", "Permission: "+permissions[0]+ "was "+grantResults[0]);
                if( prepareForScan() )
                {
                    scanBluetooth();
                }

            }
        }
        else if(requestCode == BLUETOOTH_ADMIN_REQUEST_CODE)
        {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Log.v("Guardzilla", "Permission: "+permissions[0]+ "was "+grantResults[0]);
                if( prepareForScan() )
                {
                    scanBluetooth();
                }
            }
        }
        else if(requestCode == REQUEST_COARSE_LOCATION)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Log.v("Guardzilla", "Permission: "+permissions[0]+ "was "+grantResults[0]);
                if( prepareForScan() )
                {
                    scanBluetooth();
                }
            }
        }
    }

    private boolean prepareForScan()
    {
        // Without both Bluetooth permissions the method returns false straight away and shows no
        // prompt.
        boolean okToContinue = ( application.isPermissionGranted( Manifest.permission.BLUETOOTH ) && application.isPermissionGranted( Manifest.permission.BLUETOOTH_ADMIN ) );
        boolean isPrepared = false;
        if(okToContinue)
        {
            // ensure BLE is supported
            if (!isBleSupported()) {
                Toast.makeText(this, "BLE is not supported", Toast.LENGTH_LONG).show();
                finish();
            }
            else
            {
                // get bluetooth adapter
                final BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                // The adapter stored here is used by every later scan start and stop, so scanning
                // can only follow at least one run of this method that got this far.
                mBluetoothAdapter = btManager.getAdapter();

                // enable bluetooth if off
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
                else
                {
                    if(application.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        isPrepared = true;
                    }
                    else
                    {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle(getString(R.string.permission_needed))
                                .setMessage(getString(R.string.location_ble_permission_reason)).setPositiveButton(getString(R.string.ok_caps),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ActivityCompat.requestPermissions(activity,
                                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                                REQUEST_COARSE_LOCATION);
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            }
        }
        return isPrepared;
    }


    /**
     * Matches devices whose name contains any of three fixed substrings, ignoring case. Each named
     * device is logged, and nameless ones are skipped. The first match is remembered and the scan
     * is stopped, which the timer thread then notices.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            // Results delivered after the scan has stopped are dropped, so a later device cannot
            // replace the first match.
            if (device == null || !mScanning)
            {
                return;
            }
            try
            {
                if (device != null && mScanning)
                {
                    if (device.getName() != null)
                    {
                        Guardzilla.appendLog("BLE Device Name: " + device.getName());
                        if (device.getName().toLowerCase().contains("s3lm1".toLowerCase()) || device.getName().toLowerCase().contains("gz360".toLowerCase()) || device.getName().toLowerCase().contains("go360".toLowerCase())) {
                            mDeviceAddress = device.getAddress();
                            mDeviceName = device.getName();
                            mDevice = device;
                            // Lets the disconnect handler reconnect to this device when a
                            // connection drops before any result.
                            mRetryConnection = true;

                            // Stopping sets mScanning to false, which ends the timer thread's wait
                            // loop and leads to the connect call.
                            scanLeDevice(false);
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
            }
        }
    };

    /**
     * Runs on its own thread, sleeping in one-second steps until mScanning goes false, either
     * because a camera matched or because the posted 20-second stop ran. With no camera it posts
     * to the UI thread, which either starts another scan with another timer thread or, once
     * retries are used up, offers the retry screen or QR setup. With a camera it asks the service
     * to connect, from this thread.
     */
    private Runnable mTimerRunnable = new Runnable()
    {
        public void run()
        {
            while(mScanning)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            if (mDevice == null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        // Example: retryCount values of 0, 1 and 2 each allow another scan; at 3
                        // the error dialog shows instead.
                        if (retryCount < MAX_RETRIES) {
                            retryCount++;
                            scanLeDevice(true);
                            mTimerThread = new Thread(mTimerRunnable);
                            mTimerThread.start();
                        } else {
                            if (loading != null) {
                                loading.dismiss();
                                loading = null;
                            }

                            new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                                    .setTitle("Error!")
                                    .setMessage("There was an error setting up your Guardzilla 360.  Would you like to retry with updated wifi information, or try to set up using a QR code with the same network and password information?")
                                    .setCancelable(true)
                                    .setNegativeButton(getText(R.string.retry),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    Intent i = new Intent(getApplicationContext(), GO360Retry.class);
                                                    startActivity(i);
                                                    finish();
                                                    dialog.dismiss();
                                                }
                                            }).setPositiveButton(getText(R.string.qr_code), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent i = new Intent(getApplicationContext(), GO360QRScan.class);
                                    startActivity(i);
                                    finish();
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }
                });
            }
            else
            {
                // The connection result arrives later as a broadcast to mGattUpdateReceiver.
                mBluetoothLeService.connect( mDeviceAddress );
            }
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder serviceBinder )
        {
            // The receiver and the timer thread call through this reference, which stays null
            // until the bind completes here.
            mBluetoothLeService = ( (BluetoothLeService.LocalBinder)serviceBinder ).getService();
            // If the service cannot set up Bluetooth, the screen closes.
            if ( !mBluetoothLeService.initialize() )
            {
                Log.e( TAG, "Unable to initialize Bluetooth" );
                finish();
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            mBluetoothLeService.disconnect();
            mBluetoothLeService = null;
        }
    };

    /**
     * Drives the exchange from the service's broadcasts: connect, then service discovery, which
     * sends the first packet, then a read after each write, then checks of each read value that
     * send the next packet or end the session by disconnecting.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            if( "com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals( action ) )
            {
                // Connecting only updates the status text; packets start once services are
                // discovered.
                mConnected = true;
                setStatus( "Querying Guardzilla 360 device..." );
                Guardzilla.appendLog(String.format("Connected to the selected device [%s]", mDeviceName));
                Log.d("BLE", String.format("Connected to the selected device [%s]", mDeviceName));
            }
            else if( "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals( action ) )
            {
                mConnected = false;
                // Forget the device once it disconnects.
                mDevice = null;

                // Checks run in this order on disconnect: success first, then an error reported by
                // the camera, then reconnection while attempts remain, then a fresh scan after a
                // missing characteristic, and finally a dialog asking the user to check the
                // camera's light.
                if(mSuccess)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loading != null) {
                                loading.dismiss();
                                loading = null;
                            }
                            Intent i = new Intent(getApplicationContext(), GZ360Step6.class);
                            startActivity(i);
                            finish();
                        }
                    });
                }else if( mErrorMessage.length() > 0)
                {
                    // The device reported a setup error; show it and go back to the wifi settings.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loading != null) {
                                loading.dismiss();
                            }

                            new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                                    .setTitle("An Error Occurred!")
                                    .setMessage(mErrorMessage)
                                    .setCancelable(true)
                                    .setNegativeButton(getText(R.string.ok_caps),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    Intent i = new Intent(getApplicationContext(), GO360Step3.class);
                                                    startActivity(i);
                                                    finish();
                                                    dialog.dismiss();
                                                }
                                            }).show();
                        }
                    });
                }else
                {
                    // Example: mRetryConnectionCount goes from 0 to 5 over the first five
                    // unexplained disconnects, each followed by a 500 ms pause and a reconnect;
                    // the sixth resets both fields and falls through. Because this check comes
                    // first, a disconnect after a missing characteristic reconnects before
                    // mFailedRetry is looked at.
                    if(mRetryConnection)
                    {
                        if(mRetryConnectionCount != 5)
                        {
                            mRetryConnectionCount++;
                            try {
                                Thread.sleep(500);
                            }catch(InterruptedException ex)
                            {
                                ex.printStackTrace();
                            }

                            mBluetoothLeService.connect( mDeviceAddress );
                            return;
                        }

                        mRetryConnection = false;
                        mRetryConnectionCount = 0;
                    }

                    if(mFailedRetry)
                    {
                        // The one-second pause runs inside the UI-thread task, before the rescan
                        // that replaces the spinner.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mFailedRetry = false;
                                Guardzilla.appendLog("Attempting to reset and retry the connection to the device.");
                                Log.d("BLE", "Attempting to reset and retry the connection to the device.");
                                scanBluetooth();
                            }
                        });
                    }
                    else
                    {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loading != null) {
                                    loading.dismiss();
                                }

                                // Yes leads to scanning the camera's ID, and No leads to QR setup.
                                new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                                        .setTitle("An Error Occurred!")
                                        .setMessage("An error occurred during the setup process, but your Guardzilla setup may have succeeded.  Does your camera have a solid green light around the top?")
                                        .setCancelable(true)
                                        .setNegativeButton(getText(R.string.no),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        Intent i = new Intent(getApplicationContext(), GO360QRScan.class);
                                                        startActivity(i);
                                                        finish();
                                                        dialog.dismiss();
                                                    }
                                                }).setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent i = new Intent(getApplicationContext(), GO360UIDScan.class);
                                        startActivity(i);
                                        finish();
                                    }
                                }).show();
                            }
                        });
                    }
                }
            }
            else if( "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals( action ) )
            {
                // Loops through available Gatt Services.
                List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();
                // Searches the services in order and stops at the first one that has the
                // characteristic. Finding it resets the step and the offset, so the first 17-byte
                // chunk is sent from the start of wifiData.
                if( gattServices != null )
                {
                    for (int i = 0; i < gattServices.size(); i++)
                    {
                        BluetoothGattService gattService = gattServices.get( i );
                        BluetoothGattCharacteristic ssidCharacteristic = gattService.getCharacteristic( CHARACTERISTIC_UUID );
                        if ( ssidCharacteristic != null )
                        {
                            mBleCharacteristic = ssidCharacteristic;
                            mConfigStep = 0;
                            dataPos = 0;

                            byte[] data = getGattData();
                            sendDataPacket( data, mBleCharacteristic );

                            break;
                        }
                    }
                }

                // When no service had the characteristic, the failure is counted, a rescan is
                // allowed while failRetryCount stays below MAX_RETRIES, and the disconnect hands
                // the decision to the disconnect handler.
                if(mBleCharacteristic == null)
                {
                    failRetryCount++;
                    mFailedRetry = failRetryCount < MAX_RETRIES;
                    mBluetoothLeService.disconnect();
                }else {
                    mFailedRetry = false;
                    Log.d("BLE", String.format("Discovered the advertised services for the selected device [%s]", mDeviceName));
                    setStatus("Connected to your Guardzilla 360 device, sending wifi information...");
                }
            }
            else if( "com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals( action ) )
            {
                // Called every time the BLE characteristic changes.
                if( mBleCharacteristic != null)
                {
                    // This is the value read back after each write. The first two bytes select the
                    // case: 3 and 68 for a status reply, and 3 and 66 for a wifi-info
                    // acknowledgment, matching the 0x44 and 0x42 type bytes this class sends.
                    byte[] data = mBleCharacteristic.getValue();
                    if( data != null && data.length > 0 )
                    {
                        // In a status reply, a third byte of 48 means still connecting and 49
                        // means connected, while 50 and 51 are the two errors named in the logs.
                        // Any other value sends nothing more. Every outcome except waiting ends in
                        // a disconnect, which the disconnect handler turns into the next screen or
                        // an error.
                        if( (data[0] == 3 && data[1] == 68) || mStatusCheck )
                        {
                            if( data.length < 3)
                            {
                                // No status yet, ask again after a second.
                                Log.d("BLE", "Status information not available, waiting and trying again.");

                                // The delay runs on a new thread so the broadcast is not held up;
                                // the request itself is sent from the UI thread.
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                byte[] data = getStatusData();
                                                sendDataPacket(data, mBleCharacteristic);
                                            }
                                        });
                                    }
                                }).start();
                            }else
                            {
                                Log.d("BLE", "Status information received, checking results.");
                                // Sending another status request at once keeps polling, because
                                // the write is followed by a read whose value comes back here.
                                if(data[2] == 48)
                                {
                                    Log.d("BLE", "Connecting to wifi...");
                                    byte[] dataStat = getStatusData();
                                    sendDataPacket( dataStat, mBleCharacteristic );
                                }
                                else if(data[2] == 49) // Device successfully connected to wifi network!
                                {
                                    Log.d("BLE", "Wifi connected successfully, disconnecting from device!");
                                    mSuccess = true;
                                    mErrorMessage = "";
                                    mBluetoothLeService.disconnect();
                                }
                                else if(data[2] == 50)
                                {
                                    Log.d("BLE", "Wifi connection error, the SSID could not be found!");
                                    mSuccess = false;
                                    mErrorMessage = "The SSID could not be found!";
                                    mBluetoothLeService.disconnect();
                                }
                                else if(data[2] == 51)
                                {
                                    Log.d("BLE", "Wifi connection error, please check that the password is correct!");
                                    mSuccess = false;
                                    mErrorMessage = "An error occurred, please check that the wifi password is correct!";
                                    mBluetoothLeService.disconnect();
                                }
                            }
                        }
                        else if( data[0] == 3 && data[1] == 66 )
                        {
                            // The acknowledgment is compared as text: each byte becomes two hex
                            // digits and a space, and the end of the trimmed string is matched
                            // against the expected packet number.
                            final StringBuilder stringBuilder = new StringBuilder( data.length );
                            for( byte byteChar : data )
                            {
                                stringBuilder.append( String.format( "%02X ", byteChar ) );
                            }
                            // data result is the hex string
                            String result = stringBuilder.toString().trim();
                            Log.d("BLE", String.format("Result data for packet %d [%s]: %s", mConfigStep + 1, CHARACTERISTIC_UUID.toString(), result));

                            // handle successful writes
                            if (result.endsWith(String.valueOf(mConfigStepCount)))
                            {
                                // Example: an acknowledgment ending in byte 05 gives a string
                                // ending in "05", which ends with "5", the packet count, so the
                                // last packet counts as done. This check comes before the per-step
                                // one, so the final acknowledgment never takes that branch.
                                mSuccess = true;
                                setStatus("Guardzilla 360 wifi information has been sent!");
                                Guardzilla.appendLog("Final Step succeeded, disconnecting!");
                                Log.d("BLE", "Final Step succeeded, disconnecting!");

                                // All steps are finished, set status check and wait for a BLE change.
                                mStatusCheck = true;
                                byte[] dataToSend = getStatusData();
                                sendDataPacket(dataToSend, mBleCharacteristic);
                            }
                            else if (result.endsWith(String.valueOf(mConfigStep + 1)))
                            {
                                // Success the current step also.
                                Log.d("BLE", String.format("Step %d succeeded, sending next packet!", mConfigStep + 1));
                                // Example: after packet 2 the reply ends in "02", which ends with
                                // "2", equal to mConfigStep + 1. mConfigStep becomes 2, and
                                // getGattData takes the next 17 bytes from offset 34.
                                mConfigStep++;
                                data = getGattData();
                                sendDataPacket(data, mBleCharacteristic);
                            } else {
                                //  errored the current step
                                Log.d("BLE", "An error occurred during setup, disconnecting!");
                                // Any other acknowledgment disconnects without setting mSuccess or
                                // an error text, so the disconnect handler's reconnect, rescan and
                                // dialog paths decide what follows.
                                mBluetoothLeService.disconnect();
                            }
                        }
                    }
                }
            }
            else if( "com.example.bluetooth.le.ACTION_DATA_WRITEN".equals( action ) )
            {
                if( mBleCharacteristic != null)
                {
                    // Each completed write is followed by a read of the same characteristic, and
                    // that read produces the DATA_AVAILABLE broadcast handled above; this pairing
                    // paces the whole exchange.
                    mBluetoothLeService.readCharacteristic( mBleCharacteristic );
                }
            }
        }
    };

    /**
     * Shows the saved SSID and password, binds the BLE service and wires the buttons; no scanning
     * happens until confirm is pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_gz360_step5, "Step 5", false, "help");
        returnToMain = false;
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);

        lblSSID = (TextView)findViewById(R.id.lblSSID);
        lblPassword = (TextView)findViewById(R.id.lblPassword);

        btnConfirm = findViewById(R.id.btnConfirm);
        btnChange = findViewById(R.id.btnChange);

        // These values are read once per activity instance and are the ones packed into wifiData
        // for the camera.
        mSSID = application.signupPrefs.getString("network_ssid","");
        mPassword = application.signupPrefs.getString("network_pass", "");

        lblSSID.setText(application.signupPrefs.getString("network_ssid",""));
        lblPassword.setText(application.signupPrefs.getString("network_pass", ""));

        mHandler = new Handler();

        btnBack.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent i = new Intent(getApplicationContext(), GO360Step4.class);
                startActivity(i);
                finish();
            }
        });

        btnNext.setVisibility(View.INVISIBLE);

        // Ensure the BLE Service is running and bind to it.
        Intent gattServiceIntent = new Intent( activity, BluetoothLeService.class );
        // Binding creates the service if needed; mBluetoothLeService is only filled in later, in
        // onServiceConnected.
        bindService( gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE );

        btnConfirm.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                application.scanLAN();
                // Only the step is reset here; dataPos is reset along with it when services are
                // discovered.
                mConfigStep = 0;
                mHasLocationPermission = prepareForScan();
                if( mHasLocationPermission )
                {
                    scanBluetooth();
                }
            }
        });

        btnChange.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                Intent i = new Intent(getApplicationContext(), GO360Step3.class);
                startActivity(i);
                finish();
            }
        });

        btnHelp.setVisibility(View.INVISIBLE);
    }

    /**
     * Starting a scan posts a stop to mHandler after SCAN_PERIOD, 20000 ms, so each scan ends
     * within 20 seconds even with no match. Stopping clears mScanning and stops the adapter
     * straight away.
     */
    private void scanLeDevice( final boolean enable)
    {
        if ( enable)
        {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan( mLeScanCallback );
                }
            }, (long) SCAN_PERIOD );

            mScanning = true;
            mBluetoothAdapter.startLeScan( mLeScanCallback );
        }
        else
        {
            mScanning = false;
            mBluetoothAdapter.stopLeScan( mLeScanCallback );
        }
    }

    /**
     * Replaces any spinner with a fresh one, then starts a scan and a new timer thread. The work
     * is posted to the UI thread, so the receiver, the permission callbacks and the confirm button
     * can all call it.
     */
    private void scanBluetooth()
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {

                if (loading != null) {
                    loading.dismiss();
                    loading = null;
                }

                loading = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
                loading.setTitle(getText(R.string.please_wait));
                loading.setMessage("Connecting to your Guardzilla 360...");
                loading.setCancelable(false);
                loading.setIndeterminate(false);
                loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loading.show();
                scanLeDevice( true );
                mTimerThread = new Thread(mTimerRunnable);
                mTimerThread.start();
            }
        });
    }

    /**
     * After the enable-Bluetooth prompt, cancelling offers QR setup or a return to the
     * setup-method screen, and accepting reruns prepareForScan, which goes on to check location.
     * The location code gets a matching dialog whose Yes repeats the permission request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == REQUEST_COARSE_LOCATION )
        {
            if( resultCode == RESULT_CANCELED )
            {
                new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                        .setTitle("Location Services Required")
                        .setMessage("Guardzilla requires access to Location Services in order to complete your Guardzilla 360 setup.  Do you want to enable Location Services?")
                        .setCancelable(true)
                        .setPositiveButton(getText(R.string.yes_caps),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ActivityCompat.requestPermissions(activity,
                                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                                REQUEST_COARSE_LOCATION);
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
                        startActivity(i);
                        finish();
                        dialog.dismiss();
                    }
                }).show();
            }
            else
            {
                if( prepareForScan() )
                {
                    scanBluetooth();
                }
            }
        }
        if( requestCode == REQUEST_ENABLE_BT )
        {
            if( resultCode == RESULT_CANCELED)
            {
                new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                        .setTitle("Bluetooth Disabled!")
                        .setMessage("You have chosen to not enable bluetooth.  Would you like to try setting up using a QR code instead?")
                        .setCancelable(true)
                        .setNegativeButton(getText(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
                                        startActivity(i);
                                        finish();
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(getText(R.string.qr_code), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent i = new Intent(getApplicationContext(), GO360QRScan.class);
                        startActivity(i);
                        finish();
                        dialog.dismiss();
                    }
                }).show();
                // This return skips the call to the superclass on the cancelled Bluetooth path.
                return;
            }else
            {
                if (prepareForScan() )
                {
                    scanBluetooth();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registered here and removed in onPause, so broadcasts sent while the screen is paused,
        // for example under a system prompt, never reach the receiver.
        registerReceiver( mGattUpdateReceiver, makeGattUpdateIntentFilter() );
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterReceiver( mGattUpdateReceiver );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Any scan still running is stopped so the callback does not fire after the screen is
        // gone.
        if ( mScanning )
        {
            mBluetoothAdapter.stopLeScan( mLeScanCallback );
            mScanning = false;
        }
        unbindService( mServiceConnection );
        mBluetoothLeService = null;
    }


    @Override
    public void onBackPressed() {
        // Back acts like the on-screen back button and opens step 4, rather than returning to the
        // previous screen on the stack.
        btnBack.performClick();
    }

    /**
     * The action strings must match the ones the service broadcasts exactly; an action left out
     * here never reaches the receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "com.example.bluetooth.le.ACTION_GATT_CONNECTED" );
        intentFilter.addAction( "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" );
        intentFilter.addAction( "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" );
        intentFilter.addAction( "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" );
        intentFilter.addAction( "com.example.bluetooth.le.ACTION_DATA_WRITEN" );
        return intentFilter;
    }

    private boolean isBleSupported()
    {
        return getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE );
    }

    private void setStatus( final String status )
    {
        // The update is posted to the UI thread, so any thread can call this; it does nothing
        // while no spinner is showing.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (loading != null) {
                    loading.setMessage(status);
                }
            }
        });
    }

    /**
     * Builds the packet for the current mConfigStep: byte 0 is the packet number, byte 1 the
     * last-packet flag, byte 2 the chunk length, then up to 17 bytes of wifiData from dataPos.
     * wifiData is refilled on every call with the same SSID and password. Example: for step 4,
     * dataPos is 68, so 10 bytes remain and the packet is 5, 1, 10, ten data bytes, then seven
     * zeros.
     */
    private byte[] getGattData()
    {
        // A 20-byte packet less the 3-byte header leaves 17 bytes of data.
        final int dataLimit = 17;
        final String ssid = mSSID;
        final String pass = mPassword;

        // Populate initial wifiData array with start of data and data type
        wifiData[0] = 0x03; // Start of data
        wifiData[1] = 0x42; // Set Wifi Info

        // Copy ssid and pass to the array
        System.arraycopy( ssid.getBytes(), 0, wifiData, 2, ssid.getBytes().length );
        // The SSID is meant to fit in bytes 2 to 33 and the password in bytes 34 to 77. A password
        // longer than 44 bytes is cut to what fits, so the camera reports it as wrong. An SSID
        // longer than 32 bytes runs into the password area, and the password copy then overwrites
        // it.
        System.arraycopy( pass.getBytes(), 0, wifiData, 34, Math.min( pass.getBytes().length, wifiData.length - 34 ) );

        // setup the array to be return
        byte[] dataOut = new byte[20];

        // Get the packet index
        int index = 0;
        // Example: mConfigStep 0 gives packet number 1, and the acknowledgment is expected to end
        // with this number.
        dataOut[index++] = (byte)(mConfigStep + 1);

        // See if it is the last packet
        boolean lastPacket = mConfigStep + 1 == mConfigStepCount;
        // Only step 4 of the five sets the flag.
        int value = lastPacket ? 1 : 0;
        dataOut[index++] = (byte)value;

        // Example: dataPos 51 leaves 27 bytes, capped to 17; dataPos 68 leaves 10, which are sent
        // as they are.
        int len = wifiData.length - dataPos;
        if(len >= dataLimit)
            len = dataLimit;

        dataOut[index++] = (byte)len;

        System.arraycopy( wifiData, dataPos, dataOut, index, len );

        // The offset advances on every call, so building a packet twice for one step would skip a
        // chunk.
        dataPos += len;

        return dataOut;
    }

    /**
     * Builds a fixed status request: packet 1 of 1, marked last, with a length of 2 and a payload
     * of 0x03 0x44. These are the same two bytes that open a status reply, and the remaining 15
     * bytes stay zero.
     */
    private byte[] getStatusData()
    {
        byte[] data = new byte[20];

        data[0] = 1; // Packet 1 of 1
        data[1] = 1; // Last packet

        byte[] dataHolder = new byte[]{ 0x03, 0x44 }; // status data type
        data[2] = (byte)dataHolder.length;
        // copy the hold data into the main
        System.arraycopy( dataHolder, 0, data, 3, dataHolder.length );

        return data;
    }

    /**
     * Status requests are recognised by bytes 3 and 4 being 0x03 0x44. The first wifi packet also
     * has 0x03 at byte 3 but 0x42 at byte 4, so it is logged as a data packet. The bytes are set
     * on mBleCharacteristic before the write.
     */
    private void sendDataPacket(byte[] data, BluetoothGattCharacteristic characteristic)
    {
        final StringBuilder stringBuilder = new StringBuilder( data.length );
        for( byte byteChar : data )
        {
            stringBuilder.append( String.format( "%02X ", byteChar ) );
        }

        if( data[3] == 0x03 && data[4] == 0x44 )
        {
            Log.i( TAG, "Sent status request packet..." );
            Log.i( TAG, String.format( "Data sent [%s]", stringBuilder.toString().trim()));
        }
        else
            Log.i( TAG, String.format("Sent data packet %d", mConfigStep + 1) );

        mBleCharacteristic.setValue( data );
        // Nothing here waits for the write; its completion comes back as the DATA_WRITEN
        // broadcast, which triggers the read that decides the next packet.
        mBluetoothLeService.writeCharacteristic( mBleCharacteristic );
    }
}
