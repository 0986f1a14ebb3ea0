// Stand-in for the TUTK IOTC SDK's Camera (com.tutk.IOTC.Camera): the app's client session with
// one camera, an IOTC session plus an AV channel, here with one of CameraSimulator's simulated
// cameras. Calls never block; everything is answered on the camera object's own worker thread
// through the registered IRegisterIOTCListeners:
//  - connect(uid): session state 1, then, once the session has opened (about a second), 2 when
//    the camera is reachable from the phone's network, or 8 after the connect timeout when it is
//    not (or the UID is unknown);
//  - start(channel, account, password): channel state 1, then 2 when the password matches the
//    camera's, or 5 when it does not;
//  - sendIOCtrl: answered through receiveIOCtrlData with the camera's reply; requests sent while
//    connecting are held and answered once the channel is up (dropped if it fails);
//  - startShow: the camera's pictures through receiveFrameData, five a second, and a
//    receiveFrameInfo report every second; listening and speaking switch audio on and off.
// A camera that leaves the phone's reach (it moved to another network, went offline) drops the
// session with state 3.
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class Camera {

    public static final int DEFAULT_AV_CHANNEL = 0;

    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTED = 2;
    public static final int CONNECTION_STATE_DISCONNECTED = 3;
    public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
    public static final int CONNECTION_STATE_TIMEOUT = 6;
    public static final int CONNECTION_STATE_CONNECT_FAILED = 8;

    private static final String TAG = "IOTCamera";
    // Opening a session takes a moment, as it does with IOTC, so a listener registered just after
    // connect() still hears the session and channel come up.
    private static final long CONNECT_MS = 1000;
    private static final long FRAME_MS = 200;
    private static final int FRAMES_PER_SECOND = 5;

    private static final Set<Camera> sActive = Collections.newSetFromMap(new ConcurrentHashMap<Camera, Boolean>());

    public int VideoWidth;
    public int VideoHeight;

    volatile boolean mListening = false;
    volatile boolean mSpeaking = false;

    private final List<IRegisterIOTCListener> mListeners = new CopyOnWriteArrayList<>();
    private final ScheduledThreadPoolExecutor mWorker;

    private int mGeneration = 0;
    private String mUID = null;
    private SimulatedCamera mDevice = null;
    private int mSessionState = 0;
    private int mSessionMode = -1;
    private int mChannel = DEFAULT_AV_CHANNEL;
    private int mChannelState = 0;
    private String mChannelPassword = null;
    private final List<Object[]> mHeld = new ArrayList<>();
    private boolean mShowRequested = false;
    private ScheduledFuture<?> mShow = null;
    private int mFrameCount = 0;

    public Camera() {
        mWorker = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        });
        mWorker.setKeepAliveTime(5, TimeUnit.SECONDS);
        mWorker.allowCoreThreadTimeOut(true);
        mWorker.setRemoveOnCancelPolicy(true);
    }

    /** IOTC and AV initialisation: here, reading the simulated cameras on first use. */
    public static void init() {
        CameraSimulator.all();
    }

    /** Ends every session and connection attempt, without callbacks, as tearing down IOTC does. */
    public static void uninit() {
        for (Camera camera : new ArrayList<>(sActive)) {
            synchronized (camera) {
                camera.closeLocked();
                camera.mGeneration++;
                camera.mSessionState = 0;
                camera.mSessionMode = -1;
            }
        }
    }

    public abstract int getCameraType();

    public void registerIOTCListener(IRegisterIOTCListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterIOTCListener(IRegisterIOTCListener listener) {
        mListeners.remove(listener);
    }

    public void connect(String uid) {
        final int generation;
        synchronized (this) {
            closeLocked();
            generation = ++mGeneration;
            mUID = uid.trim();
            mSessionState = CONNECTION_STATE_CONNECTING;
            mSessionMode = -1;
            sActive.add(this);
        }
        post(generation, 0, () -> deliverSession(generation, CONNECTION_STATE_CONNECTING));
        post(generation, CONNECT_MS, () -> openSession(generation));
    }

    public void start(int avChannel, String viewAccount, String viewPassword) {
        final int generation;
        synchronized (this) {
            mChannel = avChannel;
            mChannelPassword = viewPassword;
            generation = mGeneration;
        }
        post(generation, 0, () -> openChannel(generation));
    }

    public void stop(int avChannel) {
        synchronized (this) {
            if (avChannel != mChannel) {
                return;
            }
            stopFramesLocked();
            mShowRequested = false;
            mListening = false;
            mSpeaking = false;
            mChannelState = 0;
            mChannelPassword = null;
            mHeld.clear();
        }
    }

    public void disconnect() {
        synchronized (this) {
            closeLocked();
            mGeneration++;
            mSessionState = 0;
            mSessionMode = -1;
        }
    }

    public synchronized boolean isSessionConnected() {
        return mSessionState == CONNECTION_STATE_CONNECTED;
    }

    public synchronized boolean isChannelConnected(int avChannel) {
        return avChannel == mChannel && mChannelState == CONNECTION_STATE_CONNECTED;
    }

    /** 2 when connected over the LAN, 0 peer to peer, -1 when not connected. */
    public synchronized int getSessionMode() {
        return mSessionMode;
    }

    public synchronized int getSessionState() {
        return mSessionState;
    }

    public void sendIOCtrl(int avChannel, int type, byte[] data) {
        byte[] request = data == null ? new byte[0] : data.clone();
        synchronized (this) {
            if (mChannelState == CONNECTION_STATE_CONNECTED) {
                requestLocked(avChannel, type, request);
                return;
            }
            if (mSessionState == CONNECTION_STATE_CONNECTING
                    || (mSessionState == CONNECTION_STATE_CONNECTED && mChannelState != CONNECTION_STATE_WRONG_PASSWORD)) {
                mHeld.add(new Object[] {avChannel, type, request});
                return;
            }
        }
        Log.d(TAG, "Not connected, ioctrl " + type + " dropped");
    }

    public void startShow(int avChannel) {
        synchronized (this) {
            mShowRequested = true;
            if (mChannelState == CONNECTION_STATE_CONNECTED) {
                startFramesLocked();
            }
        }
    }

    public void stopShow(int avChannel) {
        synchronized (this) {
            mShowRequested = false;
            stopFramesLocked();
        }
    }

    /**
     * Here listening only sets a flag, and only while the channel is connected; no audio is
     * received or played, unlike the SDK, which starts receiving the camera's audio and playing
     * it.
     */
    public void startListening(int avChannel) {
        mListening = isChannelConnected(avChannel);
    }

    public void stopListening(int avChannel) {
        mListening = false;
    }

    /**
     * Here speaking only sets a flag, and only while the channel is connected; nothing is recorded
     * from the microphone or sent to the camera, unlike the SDK, which captures audio and streams
     * it to the camera.
     */
    public void startSpeaking(int avChannel) {
        mSpeaking = isChannelConnected(avChannel);
    }

    public void stopSpeaking(int avChannel) {
        mSpeaking = false;
    }

    // ---- session ----

    private void openSession(final int generation) {
        String uid;
        synchronized (this) {
            if (generation != mGeneration) {
                return;
            }
            uid = mUID;
        }
        SimulatedCamera device = CameraSimulator.get(uid);
        String phone = CameraSimulator.phoneNetwork();
        if (device == null || !device.reachableFrom(phone)) {
            post(generation, CameraSimulator.sConnectTimeoutMs, () -> {
                synchronized (this) {
                    mSessionState = CONNECTION_STATE_CONNECT_FAILED;
                    mHeld.clear();
                    sActive.remove(this);
                }
                Log.i(TAG, "Camera " + uid + " cannot be reached");
                deliverSession(generation, CONNECTION_STATE_CONNECT_FAILED);
            });
            return;
        }
        int mode = device.sessionMode(phone);
        synchronized (this) {
            if (generation != mGeneration) {
                return;
            }
            mDevice = device;
            mSessionState = CONNECTION_STATE_CONNECTED;
            mSessionMode = mode;
            device.attach(this);
        }
        deliverSession(generation, CONNECTION_STATE_CONNECTED);
        openChannel(generation);
    }

    private void openChannel(final int generation) {
        String password;
        int channel;
        SimulatedCamera device;
        synchronized (this) {
            if (generation != mGeneration || mSessionState != CONNECTION_STATE_CONNECTED
                    || mChannelState != 0 || mChannelPassword == null) {
                return;
            }
            mChannelState = CONNECTION_STATE_CONNECTING;
            password = mChannelPassword;
            channel = mChannel;
            device = mDevice;
        }
        deliverChannel(generation, channel, CONNECTION_STATE_CONNECTING);
        boolean accepted = device.checkPassword(password);
        synchronized (this) {
            if (generation != mGeneration) {
                return;
            }
            mChannelState = accepted ? CONNECTION_STATE_CONNECTED : CONNECTION_STATE_WRONG_PASSWORD;
            if (accepted) {
                for (Object[] held : mHeld) {
                    requestLocked((Integer) held[0], (Integer) held[1], (byte[]) held[2]);
                }
                if (mShowRequested) {
                    startFramesLocked();
                }
            }
            mHeld.clear();
        }
        deliverChannel(generation, channel, accepted ? CONNECTION_STATE_CONNECTED : CONNECTION_STATE_WRONG_PASSWORD);
    }

    /** The camera left the phone's reach. */
    void sessionLost() {
        final int generation;
        synchronized (this) {
            if (mSessionState != CONNECTION_STATE_CONNECTED) {
                return;
            }
            closeLocked();
            generation = mGeneration;
            mSessionState = CONNECTION_STATE_DISCONNECTED;
            mSessionMode = -1;
        }
        post(generation, 0, () -> deliverSession(generation, CONNECTION_STATE_DISCONNECTED));
    }

    private void closeLocked() {
        stopFramesLocked();
        if (mDevice != null) {
            mDevice.detach(this);
            mDevice = null;
        }
        sActive.remove(this);
        mShowRequested = false;
        mListening = false;
        mSpeaking = false;
        mChannelState = 0;
        mChannelPassword = null;
        mHeld.clear();
    }

    private void requestLocked(final int avChannel, final int type, final byte[] data) {
        final int generation = mGeneration;
        final SimulatedCamera device = mDevice;
        post(generation, 0, () -> {
            for (SimulatedCamera.Reply reply : device.handle(type, data)) {
                post(generation, CameraSimulator.sReplyMs + reply.delayMs,
                        () -> deliverIOCtrl(generation, avChannel, reply.type, reply.data));
            }
        });
    }

    // ---- video ----

    private void startFramesLocked() {
        if (mShow != null) {
            return;
        }
        final int generation = mGeneration;
        mFrameCount = 0;
        mShow = mWorker.scheduleAtFixedRate(() -> {
            try {
                frame(generation);
            } catch (RuntimeException e) {
                Log.e(TAG, "Frame failed", e);
            }
        }, 0, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    private void stopFramesLocked() {
        if (mShow != null) {
            mShow.cancel(false);
            mShow = null;
        }
    }

    private void frame(int generation) {
        SimulatedCamera device;
        int number;
        int channel;
        synchronized (this) {
            if (generation != mGeneration || mShow == null) {
                return;
            }
            device = mDevice;
            number = ++mFrameCount;
            channel = mChannel;
        }
        Bitmap picture = device.render(number);
        VideoWidth = picture.getWidth();
        VideoHeight = picture.getHeight();
        for (IRegisterIOTCListener listener : mListeners) {
            if (!isCurrent(generation)) {
                return;
            }
            try {
                listener.receiveFrameData(this, channel, picture);
            } catch (RuntimeException e) {
                Log.e(TAG, "Listener failed", e);
            }
        }
        if (number % FRAMES_PER_SECOND == 1) {
            // The bit rate is worked out from the picture size and the fixed frame rate, not
            // measured from received data as in the SDK. For example, a 640×480 picture gives
            // 640·480·5/10000 = 153. The incomplete-frame count passed below is always 0.
            long bitRate = (long) VideoWidth * VideoHeight * FRAMES_PER_SECOND / 10000;
            int viewers = device.sessionCount();
            for (IRegisterIOTCListener listener : mListeners) {
                if (!isCurrent(generation)) {
                    return;
                }
                try {
                    listener.receiveFrameInfo(this, channel, bitRate, FRAMES_PER_SECOND, viewers, number, 0,
                            FRAMES_PER_SECOND);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Listener failed", e);
                }
            }
        }
    }

    // ---- delivery ----

    private synchronized boolean isCurrent(int generation) {
        return generation == mGeneration;
    }

    private void post(final int generation, long delayMs, final Runnable task) {
        mWorker.schedule(() -> {
            if (!isCurrent(generation)) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "Camera task failed", e);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    // A session or channel state goes to every listener, even when one of them reconnects or
    // disconnects while handling it.
    private void deliverSession(int generation, int state) {
        if (!isCurrent(generation)) {
            return;
        }
        for (IRegisterIOTCListener listener : mListeners) {
            try {
                listener.receiveSessionInfo(this, state);
            } catch (RuntimeException e) {
                Log.e(TAG, "Listener failed", e);
            }
        }
    }

    private void deliverChannel(int generation, int channel, int state) {
        if (!isCurrent(generation)) {
            return;
        }
        for (IRegisterIOTCListener listener : mListeners) {
            try {
                listener.receiveChannelInfo(this, channel, state);
            } catch (RuntimeException e) {
                Log.e(TAG, "Listener failed", e);
            }
        }
    }

    private void deliverIOCtrl(int generation, int channel, int type, byte[] data) {
        for (IRegisterIOTCListener listener : mListeners) {
            if (!isCurrent(generation)) {
                return;
            }
            try {
                listener.receiveIOCtrlData(this, channel, type, data.clone());
            } catch (RuntimeException e) {
                Log.e(TAG, "Listener failed", e);
            }
        }
    }
}
