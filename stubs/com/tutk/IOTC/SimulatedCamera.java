// Part of the stand-in for the TUTK IOTC SDK (not an SDK class): one simulated camera, as
// CameraSimulator reads it from the settings file. It keeps what the app sets on it, answers
// each ioctrl request with the reply type and byte layout the app parses, built from that state,
// joins the Wi-Fi networks it is told to, and draws the pictures its video stream shows. The
// getters are for tests and the start.
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public final class SimulatedCamera {

    private static final String TAG = "SimulatedCamera";

    // Picture sizes for stream quality 1 (max) to 5 (min).
    private static final int[][] FRAME_SIZES = {{640, 360}, {480, 272}, {320, 180}, {240, 136}, {160, 90}};

    static final class Reply {
        final int type;
        final byte[] data;
        final long delayMs;

        Reply(int type, byte[] data, long delayMs) {
            this.type = type;
            this.data = data;
            this.delayMs = delayMs;
        }
    }

    private final String mUID;
    private String mPassword;
    private final String mModel;
    private final String mVendor;
    private int[] mFirmware;
    private String mName;
    private String mMode;
    private String mWifi;
    private String mWifiPassword;
    private int mWifiEnc;
    private int mWifiMode = 0;
    private final String mAp;
    private boolean mOnline;
    private int mSignal;
    private int mBattery;
    private final int mSdTotal;
    private int mSdFree;
    private String mIp;
    private String mMask = "255.255.255.0";
    private String mGateway;
    private String mDns1;
    private String mDns2 = "";
    private boolean mDhcp = true;
    private final String mMac;

    private int mQuality = 3;
    private int mBrightness = 3;
    private int mContrast = 3;
    private int mVolume = 50;
    private int mIrMode = 2;
    private int mPir;
    private int mAlarmRecordLength = 30;
    private int mRecordType = 0;
    private int mPreRecord = 5;
    private int mRecordSeconds = 30;
    private int mCloudMode = 0;
    private int mSirenSetting = 0;
    private int mSirenDuration = 30;
    private long mSirenUntil = 0;
    private int mTimezoneOffset = 0;
    private boolean mArmed;
    private final byte[] mAlarmArgs = new byte[14];
    private byte[] mVideoDisplay = new byte[8];
    private final byte[] mArea = new byte[80];
    private final byte[] mLed = {1, 1, 1, 0, 1, 1, 1, 0};
    private byte[] mLamps = new byte[8];
    private int[] mUpdateTarget = null;
    private long mUpdateStart = 0;
    private boolean mUpdateDone = false;
    private int mUploadReceived = 0;
    private boolean mJoining = false;

    private final Set<Camera> mSessions = new LinkedHashSet<>();

    SimulatedCamera(String uid, String password, String model, String firmware, String vendor, String name,
                    String mode, String wifi, String wifiPassword, int wifiEnc, String ap, boolean online,
                    boolean armed, int signal, int battery, int sdTotal, int sdFree, String ip) {
        mUID = uid;
        mPassword = password;
        mModel = model;
        mFirmware = parseVersion(firmware);
        if (mFirmware == null) {
            mFirmware = new int[4];
        }
        mVendor = vendor;
        mName = name;
        mMode = mode;
        mWifi = wifi;
        mWifiPassword = wifiPassword;
        mWifiEnc = wifiEnc;
        mAp = ap;
        mOnline = online;
        mSignal = signal;
        mBattery = battery;
        mSdTotal = sdTotal;
        mSdFree = sdFree;
        mIp = ip;
        mGateway = ip.substring(0, ip.lastIndexOf('.') + 1) + "1";
        mDns1 = mGateway;
        int hash = uid.hashCode();
        mMac = String.format(Locale.US, "00:0E:%02X:%02X:%02X:%02X",
                (hash >>> 24) & 0xFF, (hash >>> 16) & 0xFF, (hash >>> 8) & 0xFF, hash & 0xFF);

        int type = productType();
        boolean usesArmFlag = type == 3 || type == 4 || type == 6;
        mArmed = armed;
        mPir = type == 6 ? 3 : 100;
        mAlarmArgs[0] = (byte) (usesArmFlag || armed ? 5 : 0);
        mAlarmArgs[3] = (byte) 0xB4;
        mAlarmArgs[5] = 30;
        mAlarmArgs[6] = 1;
        mAlarmArgs[7] = 30;
        mArea[0] = 1;
        mArea[24] = 100;
        mArea[28] = 100;
    }

    // ---- state, for tests and the start ----

    public String getUID() {
        return mUID;
    }

    public synchronized String getPassword() {
        return mPassword;
    }

    public synchronized String getName() {
        return mName;
    }

    /** The network the camera is on: its Wi-Fi in station mode, its own access point, or null. */
    public synchronized String getNetwork() {
        if ("station".equals(mMode)) {
            return mWifi.isEmpty() ? null : mWifi;
        }
        if ("ap".equals(mMode)) {
            return mAp;
        }
        return null;
    }

    public synchronized boolean isOnline() {
        return mOnline;
    }

    /** Takes the camera's network off the internet or back on; remote sessions drop. */
    public void setOnline(boolean online) {
        synchronized (this) {
            mOnline = online;
        }
        checkSessions();
    }

    public synchronized String getFirmware() {
        return mFirmware[0] + "." + mFirmware[1] + "." + mFirmware[2] + "." + mFirmware[3];
    }

    public synchronized boolean isArmed() {
        int type = productType();
        if (type == 3 || type == 4 || type == 6) {
            return mArmed;
        }
        return mAlarmArgs[0] >= 1 && mAlarmArgs[0] <= 5;
    }

    public synchronized int getQuality() {
        return mQuality;
    }

    public synchronized int getBrightness() {
        return mBrightness;
    }

    public synchronized int getContrast() {
        return mContrast;
    }

    public synchronized int getVolume() {
        return mVolume;
    }

    public synchronized int getNightVision() {
        return mIrMode;
    }

    public synchronized int getMotionSensitivity() {
        return mPir;
    }

    public synchronized int getRecordMode() {
        return mRecordType;
    }

    public synchronized int getTimezoneOffset() {
        return mTimezoneOffset;
    }

    public synchronized int getSdCardFree() {
        return mSdFree;
    }

    public synchronized boolean isSirenSounding() {
        return System.currentTimeMillis() < mSirenUntil;
    }

    public synchronized byte[] getLed() {
        return mLed.clone();
    }

    public boolean isListening() {
        for (Camera session : sessions()) {
            if (session.mListening) {
                return true;
            }
        }
        return false;
    }

    public boolean isSpeaking() {
        for (Camera session : sessions()) {
            if (session.mSpeaking) {
                return true;
            }
        }
        return false;
    }

    // ---- sessions ----

    public synchronized String getIp() {
        return mIp;
    }

    String apName() {
        return mAp;
    }

    /** The camera type the app derives from this model and firmware. */
    private int productType() {
        String version = mFirmware[0] + "." + mFirmware[1] + "." + mFirmware[2] + "." + mFirmware[3];
        if (mModel.startsWith("GZ360") || mModel.startsWith("GO360")) {
            return mModel.startsWith("GZ360") && !version.equals("2.0.0.12") ? 4 : 6;
        }
        if ((mModel.startsWith("GZ100") || mModel.startsWith("GZ600"))
                && (version.startsWith("0.1.") || version.startsWith("0.2."))) {
            return 3;
        }
        if (mModel.startsWith("GZ521") || version.startsWith("0.5.")) {
            return version.startsWith("3.") || version.startsWith("0.1") ? 5 : 2;
        }
        if (mModel.startsWith("GZ180") || mModel.startsWith("96CH2")) {
            return 5;
        }
        return 1;
    }

    synchronized boolean reachableFrom(String phoneNetwork) {
        String network = getNetwork();
        if (network == null) {
            return false;
        }
        if (network.equals(phoneNetwork)) {
            return true;
        }
        return "station".equals(mMode) && mOnline && CameraSimulator.reachesInternet(phoneNetwork);
    }

    /** 2 (LAN) when the phone is on the camera's network, else 0 (peer to peer). */
    synchronized int sessionMode(String phoneNetwork) {
        return phoneNetwork.equals(getNetwork()) ? 2 : 0;
    }

    synchronized boolean checkPassword(String password) {
        return mPassword.equals(password);
    }

    synchronized void attach(Camera session) {
        mSessions.add(session);
    }

    synchronized void detach(Camera session) {
        mSessions.remove(session);
    }

    synchronized int sessionCount() {
        return mSessions.size();
    }

    private synchronized List<Camera> sessions() {
        return new ArrayList<>(mSessions);
    }

    /** Drops the sessions the phone can no longer reach the camera on. */
    private void checkSessions() {
        String phone = CameraSimulator.phoneNetwork();
        for (Camera session : sessions()) {
            if (!reachableFrom(phone)) {
                session.sessionLost();
            }
        }
    }

    // ---- Wi-Fi ----

    void heardSmartConfig(String ssid, String password) {
        synchronized (this) {
            if (!"smartconfig".equals(mMode) || mJoining) {
                return;
            }
            mJoining = true;
        }
        int[] network = CameraSimulator.networkInfo(ssid);
        join(ssid, password, network == null ? 6 : network[0], 0);
    }

    private void join(final String ssid, final String password, final int enc, final int mode) {
        CameraSimulator.later(CameraSimulator.sJoinMs, new Runnable() {
            @Override
            public void run() {
                synchronized (SimulatedCamera.this) {
                    mJoining = false;
                    if (CameraSimulator.accepts(ssid, password)) {
                        Log.i(TAG, mUID + " joined " + ssid);
                        mWifi = ssid;
                        mWifiPassword = password;
                        mWifiEnc = enc;
                        mWifiMode = mode;
                        mMode = "station";
                    } else {
                        Log.i(TAG, mUID + " could not join " + ssid + ": wrong password");
                    }
                }
                checkSessions();
            }
        });
    }

    // ---- ioctrl requests ----

    synchronized List<Reply> handle(int type, byte[] data) {
        List<Reply> out = new ArrayList<>();
        switch (type) {
            case 800: // set stream quality
                mQuality = data[4];
                out.add(new Reply(801, new byte[8], 0));
                break;
            case 802:
                out.add(new Reply(803, channelAnd(mQuality), 0));
                break;
            case 808: // one stream, on channel 0
                out.add(new Reply(809, ints(1, 0), 0));
                break;
            case 810: // audio out format: channel, 8000 Hz
                out.add(new Reply(811, ints(0, 0, 8000), 0));
                break;
            case 816:
                out.add(new Reply(817, deviceInfo(), 0));
                break;
            case 818: { // old password [32], new password [32]
                String oldPassword = text(data, 0, 32);
                String newPassword = text(data, 32, 32);
                boolean ok = oldPassword.equals(mPassword) && !newPassword.isEmpty();
                if (ok) {
                    mPassword = newPassword;
                }
                out.add(new Reply(819, ints(ok ? 0 : -1, 0), 0));
                break;
            }
            case 832:
                out.add(new Reply(833, wifiList(), 0));
                break;
            case 834: // ssid [32], password [32], mode, encryption
                out.add(new Reply(835, ints(0, 0), 0));
                mJoining = true;
                join(text(data, 0, 32), text(data, 32, 32), data[65], data[64]);
                break;
            case 836:
                out.add(new Reply(837, wifiInfo(), 0));
                break;
            case 784: { // channel, record type
                int result = -1;
                if (mSdTotal > 0) {
                    mRecordType = Packet.byteArrayToInt_Little(data, 4);
                    result = 0;
                }
                out.add(new Reply(785, ints(result, 0), 0));
                break;
            }
            case 786:
                out.add(new Reply(787, ints(0, mRecordType), 0));
                break;
            case 788: // channel, pre-record seconds, record seconds
                mPreRecord = Packet.byteArrayToInt_Little(data, 4);
                mRecordSeconds = Packet.byteArrayToInt_Little(data, 8);
                out.add(new Reply(789, ints(0, 0), 0));
                break;
            case 790:
                out.add(new Reply(791, ints(0, mPreRecord, mRecordSeconds), 0));
                break;
            case 896: { // format the SD card; the result is read from offset 0
                int result = -2;
                if (mSdTotal > 0) {
                    mSdFree = mSdTotal;
                    result = 0;
                }
                out.add(new Reply(897, ints(result, 0), 0));
                break;
            }
            case 960:
                out.add(new Reply(961, liveviewOptions(), 0));
                break;
            case 1538:
                out.add(new Reply(1539, channelAnd(mBrightness), 0));
                break;
            case 1540:
                mBrightness = data[4];
                break;
            case 1542:
                out.add(new Reply(1543, channelAnd(mContrast), 0));
                break;
            case 1544:
                mContrast = data[4];
                break;
            case 262147: // video display record; byte 1 is the night mode
                out.add(new Reply(262148, mVideoDisplay.clone(), 0));
                break;
            case 262149:
                mVideoDisplay = Arrays.copyOf(data, 8);
                break;
            case 262151: // alarm arguments, as last set by 262153
                out.add(new Reply(262152, mAlarmArgs.clone(), 0));
                break;
            case 262153:
                System.arraycopy(data, 0, mAlarmArgs, 0, Math.min(data.length, mAlarmArgs.length));
                out.add(new Reply(262160, new byte[8], 0));
                break;
            case 262167: // name [28]
                mName = text(data, 0, 28);
                break;
            case 262185:
                uploadChunk(data, out);
                break;
            case 262199:
                out.add(new Reply(262200, networkSettings(), 0));
                break;
            case 262201: // the 184-byte record; a request too short to hold it is not answered
                if (setNetworkSettings(data)) {
                    out.add(new Reply(262208, ints(0), 0));
                }
                break;
            case 262224: // time server; byte 60 is the hour offset + 12 (+ 13 on the GZ180)
                mTimezoneOffset = (data[60] & 0xFF) - (productType() == 5 ? 13 : 12);
                break;
            case 262228:
                out.add(new Reply(262229, companyConfig(), 0));
                break;
            case 262264: // motion area: four header ints, then 4x4 cells of 4 bytes
                out.add(new Reply(262265, mArea.clone(), 0));
                break;
            case 262266:
                System.arraycopy(data, 0, mArea, 0, Math.min(data.length, mArea.length));
                break;
            case 262274: // LED red, green, blue
                System.arraycopy(data, 0, mLed, 0, 3);
                break;
            case 262276:
                out.add(new Reply(262277, mLed.clone(), 0));
                break;
            case 262278: // buzzer: setting at 0, seconds at 4; a non-zero setting sounds it now
                mSirenSetting = data[0];
                mSirenDuration = data[4] & 0xFF;
                if (data[0] != 0) {
                    mSirenUntil = System.currentTimeMillis() + mSirenDuration * 1000L;
                }
                out.add(new Reply(262279, new byte[8], 0));
                break;
            case 262280:
                out.add(new Reply(262281, ints(mSirenSetting, mSirenDuration), 0));
                break;
            case 262282: // cloud recording mode -1, 0 or 1
                out.add(new Reply(262283, new byte[] {(byte) mCloudMode, 0, 0, 0}, 0));
                break;
            case 262284:
                mCloudMode = data[0];
                out.add(new Reply(262285, new byte[4], 0));
                break;
            case 262288:
                out.add(new Reply(262289, ints(updateProgress()), 250));
                break;
            case 393220: // night vision mode
                mIrMode = Packet.byteArrayToInt_Little(data, 0);
                out.add(new Reply(393220, new byte[4], 0));
                break;
            case 393222:
                out.add(new Reply(393223, ints(mIrMode, 0), 0));
                break;
            case 393224: // arm (1) or disarm (0)
                mArmed = data[0] != 0;
                out.add(new Reply(393225, new byte[8], 0));
                break;
            case 393226:
                out.add(new Reply(393227, new byte[] {(byte) (mArmed ? 1 : 0), 0, 0, 0, 0, 0, 0, 0}, 0));
                break;
            case 393228: // PIR sensitivity
                mPir = Packet.byteArrayToInt_Little(data, 0);
                out.add(new Reply(393228, new byte[4], 0));
                break;
            case 393230:
                out.add(new Reply(393231, ints(mPir, 0), 0));
                break;
            case 393232: // alarm record length in seconds
                mAlarmRecordLength = data[0] & 0xFF;
                break;
            case 393236: // IR lamps, one byte each
                out.add(new Reply(393237, mLamps.clone(), 0));
                break;
            case 393238:
                mLamps = Arrays.copyOf(data, 8);
                break;
            case 393242:
                out.add(new Reply(393243, ints(mBattery, 0), 0));
                break;
            case 393358: // firmware update: version at 0, download address at 64
                out.add(new Reply(393359, new byte[] {(byte) startUpdate(text(data, 0, 64), text(data, 64, 128)), 0, 0, 0}, 0));
                break;
            case 393360:
                out.add(new Reply(393361, new byte[] {(byte) updateProgress(), 0, 0, 0}, 250));
                break;
            case 393362:
                mVolume = Packet.byteArrayToInt_Little(data, 0);
                break;
            case 393364:
                out.add(new Reply(393365, ints(mVolume, 0), 0));
                break;
            default:
                Log.d(TAG, mUID + " ignores ioctrl " + type);
                break;
        }
        return out;
    }

    // model [16], vendor [16], version (lowest part first), channels, SD total and free MB
    private byte[] deviceInfo() {
        byte[] result = new byte[56];
        putText(result, 0, 16, mModel);
        putText(result, 16, 16, mVendor);
        putVersion(result, 32);
        putInt(result, 36, 1);
        putInt(result, 40, mSdTotal);
        putInt(result, 44, mSdFree);
        return result;
    }

    // model [64], vendor [64], version, channels, SD total and free MB
    private byte[] companyConfig() {
        byte[] result = new byte[144];
        putText(result, 0, 64, mModel);
        putText(result, 64, 64, mVendor);
        putVersion(result, 128);
        putInt(result, 132, 1);
        putInt(result, 136, mSdTotal);
        putInt(result, 140, mSdFree);
        return result;
    }

    private void putVersion(byte[] target, int offset) {
        for (int i = 0; i < 4; i++) {
            target[offset + i] = (byte) mFirmware[3 - i];
        }
    }

    // ssid [32], password [32], mode, encryption, signal, status (1 = connected)
    private byte[] wifiInfo() {
        byte[] result = new byte[68];
        putText(result, 0, 32, mWifi);
        putText(result, 32, 32, mWifiPassword);
        result[64] = (byte) mWifiMode;
        result[65] = (byte) mWifiEnc;
        result[66] = (byte) mSignal;
        result[67] = (byte) ("station".equals(mMode) && !mWifi.isEmpty() ? 1 : 0);
        return result;
    }

    // count, then per network: ssid [32], mode, encryption, signal, status
    private byte[] wifiList() {
        List<String> seen = new ArrayList<>();
        if (!mWifi.isEmpty()) {
            seen.add(mWifi);
        }
        for (String network : CameraSimulator.networks()) {
            if (!seen.contains(network)) {
                seen.add(network);
            }
        }
        byte[] result = new byte[4 + 36 * seen.size()];
        putInt(result, 0, seen.size());
        for (int i = 0; i < seen.size(); i++) {
            String ssid = seen.get(i);
            int offset = 4 + 36 * i;
            int[] info = CameraSimulator.networkInfo(ssid);
            boolean own = ssid.equals(mWifi);
            putText(result, offset, 32, ssid);
            result[offset + 32] = (byte) (own ? mWifiMode : 0);
            result[offset + 33] = (byte) (own ? mWifiEnc : info == null ? 6 : info[0]);
            result[offset + 34] = (byte) (own ? mSignal : info == null ? 0 : info[1]);
            result[offset + 35] = (byte) (own && "station".equals(mMode) ? 1 : 0);
        }
        return result;
    }

    // interface [16], IP, mask, gateway [16 each], MAC [20], DNS 1 and 2 [16 each], DHCP flag at 181
    private byte[] networkSettings() {
        byte[] result = new byte[184];
        putText(result, 0, 16, "wlan0");
        putText(result, 16, 16, mIp);
        putText(result, 32, 16, mMask);
        putText(result, 48, 16, mGateway);
        putText(result, 64, 20, mMac);
        putText(result, 84, 16, mDns1);
        putText(result, 100, 16, mDns2);
        result[181] = (byte) (mDhcp ? 1 : 0);
        return result;
    }

    private boolean setNetworkSettings(byte[] data) {
        if (data.length < 184) {
            return false;
        }
        mDhcp = data[181] == 1;
        if (!mDhcp) {
            mIp = text(data, 16, 16);
            mMask = text(data, 32, 16);
            mGateway = text(data, 48, 16);
            mDns1 = text(data, 84, 16);
            mDns2 = text(data, 100, 16);
        }
        return true;
    }

    // channel, quality, environment mode, contrast, brightness, video mode, battery, WDR, timelapse
    private byte[] liveviewOptions() {
        byte[] result = new byte[16];
        result[4] = (byte) mQuality;
        result[6] = (byte) mContrast;
        result[7] = (byte) mBrightness;
        result[9] = (byte) mBattery;
        return result;
    }

    private byte[] channelAnd(int value) {
        byte[] result = new byte[8];
        result[4] = (byte) value;
        return result;
    }

    // Chunks of a firmware image: total length at 0, index at 4, last flag at 6, size at 8. Every
    // 100th chunk is acknowledged with its index, the whole image with 0.
    private void uploadChunk(byte[] data, List<Reply> out) {
        int total = Packet.byteArrayToInt_Little(data, 0);
        int index = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8);
        int last = (data[6] & 0xFF) | ((data[7] & 0xFF) << 8);
        int size = Packet.byteArrayToInt_Little(data, 8);
        if (index == 0) {
            mUploadReceived = 0;
        }
        mUploadReceived += size;
        if (last == 1 || mUploadReceived >= total) {
            Log.i(TAG, mUID + " received a firmware image of " + mUploadReceived + " bytes");
            mUploadReceived = 0;
            out.add(new Reply(262192, ints(0), 0));
        } else if (index > 0 && index % 100 == 0) {
            out.add(new Reply(262192, ints(index), 0));
        }
    }

    // 0 started, 1 already on that version, 2 bad request
    private int startUpdate(String version, String url) {
        int[] target = parseVersion(version);
        if (target == null || url.isEmpty()) {
            return 2;
        }
        if (Arrays.equals(target, mFirmware)) {
            return 1;
        }
        Log.i(TAG, mUID + " updating to " + version + " from " + url);
        mUpdateTarget = target;
        mUpdateStart = System.currentTimeMillis();
        mUpdateDone = false;
        return 0;
    }

    // percent done, -1 when no update runs
    private int updateProgress() {
        if (mUpdateTarget == null) {
            return mUpdateDone ? 100 : -1;
        }
        long percent = (System.currentTimeMillis() - mUpdateStart) * 100 / Math.max(1, CameraSimulator.sUpdateMs);
        if (percent >= 100) {
            mFirmware = mUpdateTarget;
            mUpdateTarget = null;
            mUpdateDone = true;
            return 100;
        }
        return (int) percent;
    }

    // ---- video ----

    /** The camera's current picture: a colour of its own, a moving bar, its name and clock. */
    Bitmap render(int frameNumber) {
        int quality;
        int brightness;
        String label;
        int offset;
        synchronized (this) {
            quality = Math.max(1, Math.min(5, mQuality));
            brightness = Math.max(1, Math.min(5, mBrightness));
            label = mName.isEmpty() ? mUID : mName;
            offset = mTimezoneOffset;
        }
        int width = FRAME_SIZES[quality - 1][0];
        int height = FRAME_SIZES[quality - 1][1];
        float light = 0.35f + 0.1f * (5 - brightness);
        int hash = mUID.hashCode();
        int background = Color.rgb((int) (((hash >>> 16) & 0xFF) * light),
                (int) (((hash >>> 8) & 0xFF) * light), (int) ((hash & 0xFF) * light));

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        int x = (frameNumber * 8) % width;
        canvas.drawRect(x, 0, x + width / 16f, height, paint);
        paint.setTextSize(height / 12f);
        SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        clock.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", offset)));
        canvas.drawText(label, 8, height / 8f, paint);
        canvas.drawText(clock.format(new Date()), 8, height - 8, paint);
        return bitmap;
    }

    // ---- helpers ----

    static int[] parseVersion(String version) {
        String[] parts = version.trim().split("\\.");
        if (parts.length != 4) {
            return null;
        }
        int[] result = new int[4];
        try {
            for (int i = 0; i < 4; i++) {
                result[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return result;
    }

    private static byte[] ints(int... values) {
        byte[] result = new byte[4 * values.length];
        for (int i = 0; i < values.length; i++) {
            putInt(result, 4 * i, values[i]);
        }
        return result;
    }

    private static void putInt(byte[] target, int offset, int value) {
        System.arraycopy(Packet.intToByteArray_Little(value), 0, target, offset, 4);
    }

    private static void putText(byte[] target, int offset, int size, String text) {
        byte[] bytes = text.getBytes();
        System.arraycopy(bytes, 0, target, offset, Math.min(bytes.length, size - 1));
    }

    private static String text(byte[] data, int offset, int size) {
        int end = offset;
        while (end < Math.min(data.length, offset + size) && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset);
    }
}
