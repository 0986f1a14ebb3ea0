package com.selvolin.guardzilla2.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.selvolin.guardzilla2.Guardzilla;

import java.util.List;

/**
 * Bluetooth LE link to a 360 camera during setup. The setup screen binds to this service,
 * connects to the camera it found and follows the link through the com.example.bluetooth.le
 * broadcasts. Each finished write is reported as ACTION_DATA_WRITEN; the screen then reads the
 * same characteristic, and the camera's answer reaches it as ACTION_DATA_AVAILABLE, with the
 * answer in the characteristic's value.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    /**
     * The setup screen filters on these exact strings. The broadcasts carry only the action, with
     * no extras.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_DATA_WRITEN = "com.example.bluetooth.le.ACTION_DATA_WRITEN";

    /**
     * A local binder, so only callers in this process can bind, and they get this service object
     * directly.
     */
    private final IBinder mBinder = new LocalBinder();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * BluetoothGattCallback methods run on a Binder thread, not the main thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // ACTION_GATT_CONNECTED is sent before discovery. The services are not usable until
            // ACTION_GATT_SERVICES_DISCOVERED.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Guardzilla.appendLog(String.format("Connected to the GATT server of [%s]", gatt.getDevice().getAddress()), TAG);
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // The services are known only after discovery, which answers in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Guardzilla.appendLog(String.format("Disconnected from the GATT server of [%s], status %d", gatt.getDevice().getAddress(), status), TAG);
                // A dropped link is not reused; the next connect opens a new one.
                gatt.close();
                // Only the current link clears the field, so a callback for an older link leaves a
                // newer one in place.
                if (mBluetoothGatt == gatt) {
                    mBluetoothGatt = null;
                }
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Guardzilla.appendLog(String.format("Service discovery failed with status %d", status), TAG);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The camera answers each packet in the characteristic itself, which the screen
                // reads when told of the write.
                broadcastUpdate(ACTION_DATA_WRITEN);
            } else {
                Guardzilla.appendLog(String.format("Writing characteristic [%s] failed with status %d", characteristic.getUuid().toString(), status), TAG);
            }
        }

        // Android 13 and later report the value read separately; it is copied into the
        // characteristic, where the screen reads it.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Copying the value in keeps the screen's read path the same on every Android
                // version.
                characteristic.setValue(value);
                broadcastUpdate(ACTION_DATA_AVAILABLE);
            } else {
                Guardzilla.appendLog(String.format("Reading characteristic [%s] failed with status %d", characteristic.getUuid().toString(), status), TAG);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Before Android 13 this overload is called, and the value is already in the
            // characteristic.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE);
            } else {
                Guardzilla.appendLog(String.format("Reading characteristic [%s] failed with status %d", characteristic.getUuid().toString(), status), TAG);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Notifications are also reported as ACTION_DATA_AVAILABLE and cannot be told apart
            // from a read reply.
            characteristic.setValue(value);
            broadcastUpdate(ACTION_DATA_AVAILABLE);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(ACTION_DATA_AVAILABLE);
        }
    };

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * super.onUnbind returns false, so onRebind is not called on a later bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // The screen that bound the service is gone, so the link is released.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Finds the phone's Bluetooth adapter. Returns false when the phone has none.
     */
    public boolean initialize() {
        // The manager is looked up once and kept. The adapter is fetched again on every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Guardzilla.appendLog("Unable to get the BluetoothManager", TAG);
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Guardzilla.appendLog("Unable to get the BluetoothAdapter", TAG);
            return false;
        }

        return true;
    }

    /**
     * Opens the link to the device with the given address. The result is reported through
     * ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(final String address) {
        // initialize must have returned true before any connect.
        if (mBluetoothAdapter == null || address == null) {
            Guardzilla.appendLog("BluetoothAdapter not initialized or unspecified address", TAG);
            return false;
        }

        // A link to this device that is still open is asked to connect again.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            Guardzilla.appendLog(String.format("Reconnecting to [%s]", address), TAG);
            return mBluetoothGatt.connect();
        }

        // A link to another device is dropped first.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        // getRemoteDevice throws IllegalArgumentException for an address not in upper-case
        // "00:11:22:AA:BB:CC" form.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        Guardzilla.appendLog(String.format("Connecting to [%s]", address), TAG);
        // The address is recorded before connecting, so a repeated call with it takes the
        // reconnect path.
        mBluetoothDeviceAddress = address;
        // With autoConnect false the phone connects directly and gives up if the camera is out of
        // range, rather than waiting for it.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // True only means the attempt started. The outcome comes later as a broadcast.
        return true;
    }

    /**
     * Drops the link. ACTION_GATT_DISCONNECTED follows.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Guardzilla.appendLog("BluetoothAdapter not initialized", TAG);
            return;
        }
        // The link is not closed here; onConnectionStateChange closes it when the disconnect
        // arrives.
        mBluetoothGatt.disconnect();
    }

    /**
     * Once the link is closed its callbacks stop, so after this no ACTION_GATT_DISCONNECTED may
     * follow.
     */
    private void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Asks the device for the characteristic's value; it arrives with ACTION_DATA_AVAILABLE.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Guardzilla.appendLog("BluetoothAdapter not initialized", TAG);
            return;
        }
        // Android runs one GATT request at a time and rejects one issued while another is pending.
        // The screen therefore reads only after ACTION_DATA_WRITEN.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Sends the value already set on the characteristic. ACTION_DATA_WRITEN follows once the
     * device has taken it.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Guardzilla.appendLog("BluetoothAdapter not initialized", TAG);
            return;
        }
        // The value must be set on the characteristic before this call.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * The services found on the connected device, or null while there is no link.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // The list is empty until ACTION_GATT_SERVICES_DISCOVERED has arrived.
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getServices();
    }
}
