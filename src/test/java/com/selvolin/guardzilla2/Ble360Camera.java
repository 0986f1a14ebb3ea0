package com.selvolin.guardzilla2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.tutk.IOTC.CameraSimulator;
import com.tutk.IOTC.SimulatedCamera;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The Bluetooth LE side of a simulated 360 camera, played through Robolectric's Bluetooth shadows: it advertises under its name, accepts the GATT
 * connection, offers the setup characteristic, acknowledges each Wi-Fi packet in that
 * characteristic, hands the Wi-Fi to the simulated camera and answers the status polls from the
 * camera's state.
 */
final class Ble360Camera implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    /**
     * The service and characteristic the app looks for. Both must match the app's own values
     * exactly.
     */
    static final UUID SERVICE = UUID.fromString("56414530-310d-1e0d-90e8-0262f9f9c600");
    static final UUID SETUP = UUID.fromString("56414530-310d-1e0d-90e8-0262f9f9c613");

    private final String mUid;
    private final BluetoothDevice mDevice;
    private final ByteArrayOutputStream mPayload = new ByteArrayOutputStream();
    private String mSsid;
    private long mJoinDeadline;
    /**
     * Counts GATT connections. It is volatile because the test thread reads it while connections
     * arrive on other threads.
     */
    volatile int connections;

    Ble360Camera(String name, String address, String uid) {
        mUid = uid;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = adapter.getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this);
    }

    /** The phone's LE scan hears the camera's advertisement. */
    void advertise() {
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // The advertisement carries only the named device and a signal strength of -60. The scan
        // record is empty.
        scan.onLeScan(mDevice, -60, new byte[0]);
    }

    /** Whether the phone is scanning for LE devices now. */
    static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        connections++;
        final ShadowBluetoothGatt link = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(SETUP,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        link.addDiscoverableService(service);

        // The camera takes each write and leaves its answer in the characteristic for the read.
        final BluetoothGattCallback app = link.getGattCallback();
        // Only the four callbacks overridden here are passed on to the app's callback.
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The answer replaces the written value before the app hears of the write, so its
                // next read of the characteristic returns the answer.
                c.setValue(answer(c.getValue()));
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                app.onCharacteristicRead(g, c, value, status);
            }
        });

        // The camera accepts the link a moment later.
        final String address = mDevice.getAddress();
        // The connection is announced on another thread after 200 ms, so this method returns
        // first. If interrupted, it never connects.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            link.notifyConnection(address);
        }).start();
    }

    /** The camera's answer to one 20-byte packet. */
    private synchronized byte[] answer(byte[] packet) {
        // A status poll is a single final packet (number 1, last 1, length 2) whose two data bytes
        // are 0x03 0x44.
        boolean status = packet[0] == 1 && packet[1] == 1 && packet[2] == 2 && packet[3] == 0x03 && packet[4] == 0x44;
        if (status) {
            byte state = statusByte();
            // While it is still joining the camera has no status to give yet.
            return state == '0' ? new byte[] {0x03, 0x44} : new byte[] {0x03, 0x44, state};
        }
        // Packet layout: byte 0 is the packet number, byte 1 is 1 on the last packet, byte 2 is
        // the data length, and data starts at byte 3. Packet 1 starts a new payload.
        int number = packet[0];
        if (number == 1) {
            mPayload.reset();
        }
        // With the 3-byte header, a 20-byte packet carries at most 17 data bytes. A 42-byte
        // payload (34 + an 8-character password) takes three packets: 17, 17 and 8.
        mPayload.write(packet, 3, packet[2]);
        if (packet[1] == 1) {
            byte[] wifi = mPayload.toByteArray();
            // The SSID field is bytes 2 to 33, zero padded. The password is everything from byte
            // 34 on.
            mSsid = text(wifi, 2, 32);
            String password = text(wifi, 34, wifi.length - 34);
            // The camera gets 3 s from the last packet to join before the status turns to failed.
            mJoinDeadline = System.currentTimeMillis() + 3000;
            CameraSimulator.smartConfig(mSsid, password);
        }
        // Every data packet is acknowledged with its own number.
        return new byte[] {0x03, 0x42, (byte) number};
    }

    /** '0' while joining, '1' once on the network, '2' with no network given, '3' when the join failed. */
    private byte statusByte() {
        SimulatedCamera camera = CameraSimulator.get(mUid);
        // A status poll before any Wi-Fi payload reports that no network was given.
        if (mSsid == null || mSsid.isEmpty()) {
            return '2';
        }
        if (mSsid.equals(camera.getNetwork())) {
            return '1';
        }
        return System.currentTimeMillis() < mJoinDeadline ? (byte) '0' : (byte) '3';
    }

    /**
     * Reads up to length bytes, stopping at the first zero byte or the end of data. For example,
     * "Home" followed by 28 zero bytes gives "Home".
     */
    private static String text(byte[] data, int offset, int length) {
        int end = offset;
        while (end < offset + length && end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }
}
