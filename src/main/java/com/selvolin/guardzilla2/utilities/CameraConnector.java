package com.selvolin.guardzilla2.utilities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.Packet;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class CameraConnector implements IRegisterIOTCListener {

    private boolean m_isConnected = false;
    private MyCamera m_camera = null;
    private Monitor m_monitor = null;
    private Guardzilla m_application = null;
    private final String NTP_SERVER_ADDRESS = "time.nist.gov";
    public Date lastAlarmRecv = null;
    public boolean isPanicState = false;
    private boolean isConnecting = false;
    private boolean isOnline = false;
    private int m_SessionMode = -1;
    private boolean mSetVideoQuality = false;
    private boolean mFirstConnect = false;

    public ArmingState ArmingStatus = ArmingState.DISARMED;

    public enum ArmingState {
        ARMING,
        DISARMING,
        ARMED,
        DISARMED
    }

    public CameraConnector(Guardzilla application) {
        m_application = application;
    }

    public Monitor getMonitor() { return m_monitor; }

    public void checkSession() {
        m_camera.getSessionMode();
    }

    public void setMonitor(Monitor monitor) {
        if (m_monitor != null && m_camera != null)
            m_monitor.deattachCamera();

        m_monitor = monitor;
        if (m_monitor != null && m_camera != null) {
            m_monitor.attachCamera(m_camera, 0);
        }
    }

    public MyCamera getCamera() {
        return m_camera;
    }

    public boolean isCameraConnected() {
        return m_isConnected;
    }

    public void initCamera() {
        Guardzilla.appendLog("Calling MyCamera.init()", getClass().getSimpleName());
        MyCamera.init();
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
        }
        Guardzilla.appendLog("Completed MyCamera.init()");
    }

    public void uninitCamera() {
        if (isCameraConnected())
            disconnectCamera();
        Guardzilla.appendLog("Calling MyCamera.uninit()");
        MyCamera.uninit();
        Guardzilla.appendLog("Completed MyCamera.uninit()");
    }

    public void stopVideo() {

        if (m_camera != null) {

            final MyCamera camera = m_camera;

            new Thread(new Runnable() {
                public void run() {
                    camera.stopSpeaking(0);
                    m_application.isSpeaking = false;
                    camera.stopListening(0);
                    m_application.isListening = false;
                    camera.stopShow(0);
                    m_application.StoppingVideo = false;
                }
            }).start();
        } else {
            m_application.StoppingVideo = false;
        }
    }

    public void disconnectCamera() {
        try {
            if (m_camera != null) {

                final MyCamera camera = m_camera;
                final Monitor monitor = m_monitor;
                final boolean connected = m_isConnected;

                new Thread(new Runnable() {
                    public void run() {
                        if (monitor != null) {
                            camera.stopShow(0);
                            monitor.deattachCamera();
                        }
                        if (camera.getCameraType() == 3) {
                            disconnectIOCDevice(camera);
                        }
                        if (connected) {
                            camera.stopSpeaking(0);
                            camera.stopListening(0);
                            camera.stopShow(0);
                            camera.disconnect();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
        }
        m_camera = null;
        m_isConnected = false;
    }

    public void connectCamera(Device device, IRegisterIOTCListener listener, boolean altConnect) {

        disconnectCamera();

        String password = RestHandler.decryptPostData(device.getPassword()).trim();
        String name = device.getName().trim();
        final String uid = device.getUID().trim();
        if (m_monitor != null && m_camera != null) {
            m_camera.stopShow(0);
            m_monitor.deattachCamera();
        }

        m_camera = new MyCamera(name, uid, "admin", password);
        m_camera.setCameraType(device.getType());
        m_camera.registerIOTCListener(this);
        if (listener != null)
            m_camera.registerIOTCListener(listener);

        Guardzilla.appendLog(String.format("Connecting to camera [%s] with password [xxxxxxxx]", device.getUID()));

        long delay = 0;
        mFirstConnect = device.getFirstConnect() == 1;

        if (device.getType() == 3) {
            long timestamp = System.currentTimeMillis() / 1000;
            long elapsed = timestamp - device.getLastDisconnect();
            if (elapsed < 5) {
                delay = 5 - elapsed;
            }
            if (m_application.isAfterSmartConfig == true) {
                mSetVideoQuality = true;
                m_application.isAfterSmartConfig = false;
                delay = 0;
            }
        }

        if (delay > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connect(uid);
                }
            }, (1000 * delay));
        } else {
            connect(uid);
        }
    }

    public void reconnectCamera() {
        if (m_camera != null) {

            String uid = m_camera.getUID();
            if (m_monitor != null) {
                m_camera.stopShow(0);
                m_monitor.deattachCamera();
            }

            try {
                m_camera.disconnect();
                m_camera.stop(0);
            } catch (Exception e) {
                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
            }
            connect(uid);
        }
    }

    public void connectCameraBackground(final Device device, IRegisterIOTCListener listener) {

        if (m_monitor != null && m_camera != null) {
            m_camera.stopShow(0);
            m_monitor.deattachCamera();
        }
        m_camera = new MyCamera(device.getName(), device.getUID(), "admin",
                RestHandler.decryptPostData(device.getPassword()));
        m_camera.registerIOTCListener(this);
        if (listener != null)
            m_camera.registerIOTCListener(listener);

        connect(device.getUID());
    }

    private void connect(String uid) {
        if (m_camera != null) {
            m_camera.connect(uid);
            m_camera.start(0, "admin", m_camera.getPassword());

            m_application.addReportLog("Connect Request", uid, 0);

            if (mSetVideoQuality == true) {
                byte[] videoDisplay = new byte[8];
                videoDisplay[0] = (byte) 0x01;

                byte[] pir = new byte[8];
                byte[] pir_sensitivity = Packet.intToByteArray_Little(100);
                System.arraycopy(pir_sensitivity, 0, pir, 0, 4);

                if (m_camera != null) {
                    if (m_camera.getCameraType() != 4 && m_camera.getCameraType() != 6) {
                        Guardzilla.appendLog("Setting the Picture Quality to HIGH for the IOC device [" + uid + "]");
                        m_camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte) 2));
                        Guardzilla.appendLog("Setting the Night Vision mode to AUTO for the IOC device [" + uid + "]");
                        m_camera.sendIOCtrl(0, 393220, videoDisplay);
                    }
                    Guardzilla.appendLog("Setting the PIR Sensitivity to MAX for the IOC device [" + uid + "]");
                    m_camera.sendIOCtrl(0, 393228, pir);
                }
            }

            m_camera.LastAudioMode = 1;
            m_isConnected = true;

            if (m_monitor != null) {
                m_monitor.attachCamera(m_camera, 0);
            }
        }
    }

    public void handleArmDisarm(final boolean armDisarm, final boolean logEvent, final boolean setNestStatus) {

        final boolean arm = armDisarm;

        ArmingStatus = armDisarm ? ArmingState.ARMING : ArmingState.DISARMING;

        Guardzilla.appendLog("ARM/DISARM: Current status set to: " + ArmingStatus.toString());

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    AlarmSettings settings = m_application.getAlarmSettings();
                    DeviceDataSource dataSource = new DeviceDataSource(m_application);
                    dataSource.open();
                    Device device = dataSource.getDeviceByUID(m_camera.getUID(), m_application.signupPrefs.getInt("UserID", 0));
                    dataSource.close();

                    int siren_duration;
                    boolean siren_enable;
                    int led_enabled;
                    byte area_setting[] = new byte[80];
                    boolean pet_immunity;

                    if (m_camera.getCameraType() == 3 || m_camera.getCameraType() == 4 || m_camera.getCameraType() == 6) {

                        byte[] alertreq = new byte[8];
                        if (arm) {
                            alertreq[0] = 1;
                        } else {
                            alertreq[0] = 0;
                        }

                        byte[] recordLength = new byte[8];
                        recordLength[0] = 30;

                        byte[] pir;
                        byte[] pir_sensitivity;

                        int pir_setting;
                        int sensitivity = settings.getInt("md_sensitivity", 5);
                        if (m_camera.getCameraType() == 6) {
                            switch (sensitivity) {
                                case 1:
                                case 2:
                                    pir_setting = 1;
                                    break;
                                case 3:
                                case 4:
                                    pir_setting = 2;
                                    break;
                                case 5:
                                default:
                                    pir_setting = 3;
                                    break;
                            }
                        } else {
                            switch (sensitivity) {
                                case 1:
                                    pir_setting = 6;
                                    break;
                                case 2:
                                    pir_setting = 55;
                                    break;
                                case 3:
                                    pir_setting = 79;
                                    break;
                                case 4:
                                    pir_setting = 85;
                                    break;
                                case 5:
                                    pir_setting = 100;
                                    break;
                                default:
                                    pir_setting = 85;
                                    break;
                            }
                        }
                        pir = new byte[8];
                        pir_sensitivity = Packet.intToByteArray_Little(pir_setting);
                        System.arraycopy(pir_sensitivity, 0, pir, 0, 4);


                        m_camera.sendIOCtrl(0, 393224, alertreq);
                        m_camera.sendIOCtrl(0, 393232, recordLength);
                        m_camera.sendIOCtrl(0, 393228, pir);

                        if (m_camera.getCameraType() == 4 || m_camera.getCameraType() == 6) {

                            byte[] alarmreq = new byte[14];
                            alarmreq[0] = (byte) settings.getInt("md_sensitivity", 5);
                            if (arm) {
                                // Turn on the sound detection for IOC devices if they have it enabled
                                int enable = device.getSoundDetectionEnable();
                                alarmreq[1] = (byte) (enable == 1 ? (byte) device.getSoundSensitivity() : 0);
                            }
                            else {
                                alarmreq[1] = 0;
                            }

                            siren_enable = settings.getBoolean("siren", false);
                            siren_duration = settings.getInt("siren_duration", 30);
                            if (device != null) {
                                siren_enable = (device.getSirenEnabled() != 0);
                                siren_duration = device.getSirenDuration();
                            }


                            if (siren_enable)
                                alarmreq[2] = 1;
                            else
                                alarmreq[2] = 0;

                            alarmreq[3] = (byte) 0xB4;
                            alarmreq[4] = 0;

                            alarmreq[5] = (byte) siren_duration;
                            alarmreq[6] = 1;
                            alarmreq[7] = 30;
                            alarmreq[8] = 0;
                            alarmreq[9] = 0;
                            alarmreq[10] = 0;
                            alarmreq[11] = 0;
                            alarmreq[12] = 0;
                            alarmreq[13] = 0;

                            m_camera.sendIOCtrl(0, 262153, alarmreq);
                        }

                        if (logEvent) {
                            if (arm) {
                                m_application.addEvent("Alarm Set", m_camera.getUID(), m_application.signupPrefs.getInt("UserID", 0));
                                RestHandler.addEventLog(m_application.signupPrefs.getInt("UserID", 0), m_camera.getUID(), "arm", setNestStatus, m_application);
                            } else {
                                m_application.addEvent("Alarm Disarmed", m_camera.getUID(), m_application.signupPrefs.getInt("UserID", 0));
                                RestHandler.addEventLog(m_application.signupPrefs.getInt("UserID", 0), m_camera.getUID(), "disarm", setNestStatus, m_application);
                            }
                        }
                    }
                    else {

                        byte[] alertreq;
                        byte[] led_enable;

                        if (arm) {

                            alertreq = new byte[14];

                            alertreq[0] = (byte) settings.getInt("md_sensitivity", 5);
                            alertreq[1] = 0;

                            siren_enable = settings.getBoolean("siren", false);
                            siren_duration = settings.getInt("siren_duration", 30);
                            if (device != null) {
                                siren_enable = (device.getSirenEnabled() != 0);
                                siren_duration = device.getSirenDuration();
                            }

                            if (siren_enable)
                                alertreq[2] = 1;
                            else
                                alertreq[2] = 0;

                            alertreq[3] = (byte) 0xB4;
                            alertreq[4] = 0;
                            alertreq[5] = (byte) siren_duration;
                            alertreq[6] = 1;

                            if (m_camera.getCameraType() == 1)
                                alertreq[7] = 0;
                            else
                                alertreq[7] = 30;

                            alertreq[8] = 0;
                            alertreq[9] = 0;
                            alertreq[10] = 0;
                            alertreq[11] = 0;
                            alertreq[12] = 0;
                            alertreq[13] = 0;

                            led_enabled = settings.getInt("led_enable", 1);

                            led_enable = new byte[]{
                                    (byte) led_enabled,
                                    (byte) led_enabled,
                                    (byte) led_enabled,
                                    0,
                                    1,
                                    1,
                                    1,
                                    0};

                            if (m_camera != null) {
                                m_camera.sendIOCtrl(0, 262274, led_enable);
                                m_camera.sendIOCtrl(0, 262153, alertreq);

                                if (logEvent) {
                                    m_application.addEvent("Alarm Set", m_camera.getUID(), m_application.signupPrefs.getInt("UserID", 0));

                                    RestHandler.addEventLog(m_application.signupPrefs.getInt("UserID", 0), m_camera.getUID(), "arm", setNestStatus, m_application);
                                }
                            }

                            pet_immunity = m_application.getAlarmSettings().getBoolean("pet_immunity", false);

                            if (m_camera.getCameraType() == 1) {
                                if (pet_immunity) {
                                    area_setting[0] = 1;
                                    area_setting[16] = 10;
                                    area_setting[20] = 10;
                                    area_setting[24] = 90;
                                    area_setting[28] = 75;
                                } else {
                                    area_setting[0] = 1;
                                    area_setting[16] = 0;
                                    area_setting[20] = 0;
                                    area_setting[24] = 100;
                                    area_setting[28] = 100;
                                }

                                if (m_camera != null)
                                    m_camera.sendIOCtrl(0, 262266, area_setting);

                            } else {
                                byte[] aws_settings = new byte[4];
                                aws_settings[0] = 1;
                                m_camera.sendIOCtrl(0, 262284, aws_settings);
                            }

                        } else {

                            alertreq = new byte[]{0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0};

                            led_enable = new byte[]{
                                    1,
                                    1,
                                    1,
                                    0,
                                    1,
                                    1,
                                    1,
                                    0};

                            if (m_camera != null) {
                                m_camera.sendIOCtrl(0, 262274, led_enable);
                                m_camera.sendIOCtrl(0, 262153, alertreq);

                                if (logEvent) {
                                    m_application.addEvent("Alarm Disarmed", m_camera.getUID(), m_application.signupPrefs.getInt("UserID", 0));
                                    RestHandler.addEventLog(m_application.signupPrefs.getInt("UserID", 0), m_camera.getUID(), "disarm", setNestStatus, m_application);
                                }
                            }
                        }
                    }

                    if (m_application.wentToBackground) {
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(5000);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                disconnectCamera();
                                uninitCamera();
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                }
            }
        });
    }

    public void setPanicState() {

        if (ArmingStatus == ArmingState.ARMED) {
            isPanicState = true;
            m_application.sendArmDisarmCommand(false, false, false);
        } else {
            isPanicState = false;

            if (m_application.getCamera() != null) {
                byte[] buzzer_status = new byte[8];
                buzzer_status[0] = 1;
                buzzer_status[4] = (byte) m_application.getAlarmSettings().getInt("siren_duration", 30);
                m_application.getCamera().sendIOCtrl(0, 262278, buzzer_status);
            }
        }
    }

    @Override
    public void receiveFrameData(final Camera camera, int sessionChannel,
                                 Bitmap bmp) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int timeStamp) {
    }

    public void disconnectIOCDevice(MyCamera camera) {
        if (camera != null) {
            String uid = camera.getUID();
            DeviceDataSource dataSource = new DeviceDataSource(m_application);
            dataSource.open();
            Device device = dataSource.getDeviceByUID(uid, m_application.signupPrefs.getInt("UserID", 0));
            if (device != null) {
                device.setLastDisconnect(System.currentTimeMillis() / 1000);
                dataSource.updateDevice(device);
            }
            dataSource.close();
        }
    }


    @Override
    public void receiveSessionInfo(final Camera camera, int resultCode) {

        Guardzilla.appendLog(String.format("IOTCamera returned session code: %d", resultCode));

        switch (resultCode) {
            case 1:
                if (camera != null) {
                    isConnecting = true;
                    if (!camera.isSessionConnected() || !camera.isChannelConnected(0)) {
                        isOnline = false;
                    }
                }
                break;
            case 2: {

                if (camera != null && camera.isSessionConnected() && camera.isChannelConnected(0)) {
                    isOnline = true;
                    isConnecting = false;
                }

                int mode = -1;
                String uid = "";
                if (m_camera != null) {
                    mode = m_camera.getSessionMode();
                    uid = m_camera.getUID();
                }

                m_application.addReportLog("Connect Success", uid, mode);
            }
            break;
            case 3:
                isOnline = false;
                isConnecting = false;

                if (camera != null) {
                    if (camera.getCameraType() == 3) {
                        disconnectCamera();
                    } else {
                        reconnectCamera();
                    }
                }
                break;
            case 4:
                isOnline = false;
                isConnecting = false;
                break;
            case 6:
                isOnline = false;
                isConnecting = false;

                if (camera != null) {
                    if (camera.getCameraType() == 3) {
                        disconnectCamera();
                    } else {
                        reconnectCamera();
                    }
                }
                break;
            case 8:
            case 10:
                isOnline = false;
                isConnecting = false;

                if (camera != null) {
                    if (camera.getCameraType() == 3) {
                        disconnectCamera();
                    } else {
                        reconnectCamera();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void receiveIOCtrlData(final Camera camera, int avChannel, int avIOCtrlMsgType, final byte[] data) {

        try {
            switch (avIOCtrlMsgType) {
                case 817: {

                    try {
                        byte[] modelBytes = new byte[16];
                        byte[] manBytes = new byte[16];
                        System.arraycopy(data, 0, modelBytes, 0, 16);
                        System.arraycopy(data, 16, manBytes, 0, 16);
                        String deviceType = new String(modelBytes);
                        String manufacturerId = new String(manBytes);

                        try {
                            if (deviceType.indexOf("\u0000") == 0) {
                                deviceType = "";
                            } else if (!deviceType.contains("\u0000") && deviceType.contains("\ufffd")) {
                                deviceType = deviceType.substring(0, deviceType.indexOf("\ufffd"));
                            } else {
                                deviceType = deviceType.substring(0, deviceType.indexOf("\u0000"));
                            }
                        } catch (Exception ex) {
                            Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                        }

                        if (deviceType.length() == 0) {
                            m_camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                            return;
                        }

                        if (manufacturerId.indexOf("\u0000") != 0) {
                            if (manufacturerId.contains("\u0000")) {
                                manufacturerId = manufacturerId.substring(0, manufacturerId.indexOf("\u0000"));
                            } else {
                                try {
                                    manufacturerId.replaceAll("\\p{S}", "?");
                                    manufacturerId.substring(0, manufacturerId.indexOf("?"));
                                } catch (Exception ex) {
                                    Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                                }
                            }
                        }

                        int ver4 = data[32] & 0xFF;
                        int ver3 = data[33] & 0xFF;
                        int ver2 = data[34] & 0xFF;
                        int ver1 = data[35] & 0xFF;

                        String version;
                        long firmwareCode;

                        if (ver1 == 0) {
                            if (ver2 == 0) {
                                if (ver3 == 0) {
                                    version = String.format(Locale.getDefault(), "%d.%d.%d.%d", 0, ver4, 0, 0);
                                    firmwareCode = Long.parseLong(String.format("%02X%02X%02X%02X", ver4, 0, 0, 0), 16);
                                } else {
                                    version = String.format(Locale.getDefault(), "%d.%d.%d.%d", 0, ver3, ver4, 0);
                                    firmwareCode = Long.parseLong(String.format("%02X%02X%02X%02X", ver3, ver4, 0, 0), 16);
                                }
                            } else {
                                version = String.format(Locale.getDefault(), "%d.%d.%d.%d", 0, ver2, ver3, ver4);
                                firmwareCode = Long.parseLong(String.format("%02X%02X%02X%02X", ver2, ver3, ver4, 0), 16);
                            }
                        } else {
                            if (ver4 != 0) {
                                version = String.format(Locale.getDefault(), "%d.%d.%d.%d", ver1, ver2, ver3, ver4);
                            } else {
                                version = String.format(Locale.getDefault(), "%d.%d.%d.%d", 0, ver1, ver2, ver3);
                            }
                            firmwareCode = Long.parseLong(String.format("%02X%02X%02X%02X", ver1, ver2, ver3, ver4), 16);
                        }

                        Guardzilla.appendLog("Device information received.  Updating version information.");

                        try {
                            Guardzilla.appendLog(String.format("Version [%s, %d]", version, firmwareCode));
                            m_camera.setFirmware(version);
                            m_camera.setFirmwareCode(firmwareCode);
                        } catch (Exception ex) {
                            Guardzilla.appendLog(String.format("Error setting the firmware information - %s\n%s",
                                    ex.getMessage(), Arrays.toString(ex.getStackTrace())));
                        }

                        int mode = -1;
                        String uid = "";
                        if (m_camera != null) {
                            mode = m_camera.getSessionMode();
                            uid = m_camera.getUID();
                        }

                        m_application.addReportLog("Connect Success", uid, mode);

                        if (deviceType.startsWith("GZ360") || deviceType.startsWith("GO360")) {
                            if (deviceType.startsWith("GZ360") && !version.equals("2.0.0.12"))
                                m_camera.setCameraType(4);
                            else
                                m_camera.setCameraType(6);
                            m_camera.sendIOCtrl(0, 393226, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());

                            if (mSetVideoQuality == true || mFirstConnect == true) {

                                if (mFirstConnect == true) {
                                    DeviceDataSource datasource = new DeviceDataSource(m_application.getApplicationContext());
                                    datasource.open();

                                    Device device = datasource.getDeviceByUID(m_camera.getUID(), m_application.signupPrefs.getInt("UserID", 0));
                                    device.setFirstConnect(0);
                                    datasource.updateDevice(device);
                                    datasource.close();

                                    mFirstConnect = false;
                                }

                                byte[] videoDisplay = new byte[8];
                                videoDisplay[0] = 2;
                                byte[] pir = new byte[8];
                                byte[] pir_sensitivity;
                                if (m_camera.getCameraType() == 6) {
                                    pir_sensitivity = Packet.intToByteArray_Little(3);
                                    System.arraycopy(pir_sensitivity, 0, pir, 0, 4);
                                } else {
                                    pir_sensitivity = Packet.intToByteArray_Little(100);
                                    System.arraycopy(pir_sensitivity, 0, pir, 0, 4);
                                }
                                if (m_camera != null) {
                                    Guardzilla.appendLog("Setting the PIR Sensitivity to HIGH for the GZ360 device [" + m_camera.getUID() + "]");
                                    m_camera.sendIOCtrl(0, 393228, pir);
                                    Guardzilla.appendLog("Setting the Night Vision mode to AUTO for the IOC device [" + m_camera.getUID() + "]");
                                    m_camera.sendIOCtrl(0, 393220, videoDisplay);
                                }
                            }
                        } else if ((deviceType.startsWith("GZ100") || deviceType.startsWith("GZ600"))
                                && (version.startsWith("0.1.") || version.startsWith("0.2."))) {

                            m_camera.setCameraType(3);
                            m_camera.sendIOCtrl(0, 393226, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());

                            if (mSetVideoQuality == true || mFirstConnect == true) {

                                if (mFirstConnect == true) {
                                    DeviceDataSource datasource = new DeviceDataSource(m_application.getApplicationContext());
                                    datasource.open();

                                    Device device = datasource.getDeviceByUID(m_camera.getUID(), m_application.signupPrefs.getInt("UserID", 0));
                                    device.setFirstConnect(0);
                                    datasource.updateDevice(device);
                                    datasource.close();

                                    mFirstConnect = false;
                                }

                                byte[] videoDisplay = new byte[8];
                                videoDisplay[0] = 1;
                                byte[] pir = new byte[8];
                                byte[] pir_sensitivity = Packet.intToByteArray_Little(100);
                                System.arraycopy(pir_sensitivity, 0, pir, 0, 4);

                                if (m_camera != null) {
                                    Guardzilla.appendLog("Setting the Picture Quality to HIGH for the IOC device [" + m_camera.getUID() + "]");
                                    m_camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte) 2));
                                    Guardzilla.appendLog("Setting the PIR Sensitivity to HIGH for the IOC device [" + m_camera.getUID() + "]");
                                    m_camera.sendIOCtrl(0, 393228, pir);
                                    Guardzilla.appendLog("Setting the Night Vision mode to AUTO for the IOC device [" + m_camera.getUID() + "]");
                                    m_camera.sendIOCtrl(0, 393220, videoDisplay);
                                }
                            }
                        } else if (deviceType.startsWith("GZ521") || version.startsWith("0.5.")) {

                            if (version.startsWith("3.") || version.equals("1.-95.89.15") || version.startsWith("0.1"))
                                m_camera.setCameraType(5);
                            else
                                m_camera.setCameraType(2);

                            m_camera.sendIOCtrl(0, 262151, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());
                        } else if (deviceType.startsWith("GZ180") || deviceType.startsWith("96CH2")) {

                            m_camera.setCameraType(5);
                        } else {
                            m_camera.setCameraType(1);
                            m_camera.sendIOCtrl(0, 262151, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());
                        }

                        DeviceDataSource datasource = new DeviceDataSource(m_application);
                        datasource.open();

                        Device device = datasource.getDeviceByUID(m_camera.getUID(), m_application.signupPrefs.getInt("UserID", 0));

                        device.setType(m_camera.getCameraType());
                        device.setFirmware(version);
                        device.setModel(deviceType);

                        datasource.updateDevice(device);
                        datasource.close();

                        // Reset the device name
                        if (m_camera.getCameraType() != 3) {
                            byte[] result = new byte[28];
                            String name = m_camera.getName();
                            if (name.length() > 24) {
                                name = name.substring(0, 24);
                            }
                            System.arraycopy(name.getBytes(), 0, result, 0, name.getBytes().length);
                            m_camera.sendIOCtrl(0, 262167, result);
                        }
                    } catch (Exception ex) {
                        Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                    }
                }
                break;
                case 262229: {

                    try {
                        byte[] modelBytes = new byte[64];
                        byte[] manBytes = new byte[64];
                        System.arraycopy(data, 0, modelBytes, 0, 64);
                        System.arraycopy(data, 64, manBytes, 0, 64);
                        String deviceType = new String(modelBytes);
                        String manufacturerId = new String(manBytes);

                        if (deviceType.indexOf("\u0000") == 0) {
                            deviceType = "";
                        } else {
                            deviceType = deviceType.substring(0, deviceType.indexOf("\u0000"));
                        }

                        if (manufacturerId.indexOf("\u0000") != 0) {
                            manufacturerId = manufacturerId.substring(0, manufacturerId.indexOf("\u0000"));
                        }

                        int ver4 = data[128] & 0xFF;
                        int ver3 = data[129] & 0xFF;
                        int ver2 = data[130] & 0xFF;
                        int ver1 = data[131] & 0xFF;

                        String version;
                        long firmwareCode;

                        if (ver1 == 0) {
                            if (ver2 == 0) {
                                if (ver3 == 0) {
                                    version = String.format(Locale.getDefault(), "%d.%d.%d.%d", 0, ver4, 0, 0);
                                    firmwareCode = Long.parseLong(String.format("%02X%02X%02X%02X", ver4, 0, 0, 0), 16);
                                } else {
                                    version = String.format(Locale.getDefault(), "%d.%d.%d.%d", 0, ver3, ver4, 0);
                                    firmwareCode = Long.parseLong(String.format("%02X%02X%02X%02X", ver3, ver4, 0, 0), 16);
                                }
                            } else {
                                version = String.format(Locale.getDefault(), "%d.%d.%d.%d", 0, ver2, ver3, ver4);
                                firmwareCode = Long.parseLong(String.format("%02X%02X%02X%02X", ver2, ver3, ver4, 0), 16);
                            }
                        } else {
                            if (ver4 != 0) {
                                version = String.format(Locale.getDefault(), "%d.%d.%d.%d", ver1, ver2, ver3, ver4);
                            } else {
                                version = String.format(Locale.getDefault(), "%d.%d.%d.%d", 0, ver1, ver2, ver3);
                            }
                            firmwareCode = Long.parseLong(String.format("%02X%02X%02X%02X", ver1, ver2, ver3, ver4), 16);
                        }

                        Guardzilla.appendLog("Device information received.  Updating version information.");

                        try {
                            Guardzilla.appendLog(String.format("Version [%s, %d]", version, firmwareCode));
                            m_camera.setFirmware(version);
                            m_camera.setFirmwareCode(firmwareCode);
                        } catch (Exception ex) {
                            Guardzilla.appendLog(String.format("Error setting the firmware information - %s\n%s",
                                    ex.getMessage(), Arrays.toString(ex.getStackTrace())));
                        }

                        int mode = -1;
                        String uid = "";
                        if (m_camera != null) {
                            mode = m_camera.getSessionMode();
                            uid = m_camera.getUID();
                        }

                        m_application.addReportLog("Connect Success", uid, mode);

                        if (deviceType.startsWith("GZ360") || deviceType.startsWith("GO360")) {
                            if (deviceType.startsWith("GZ360") && !version.equals("2.0.0.12"))
                                m_camera.setCameraType(4);
                            else
                                m_camera.setCameraType(6);
                            m_camera.sendIOCtrl(0, 393226, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());

                            if (mSetVideoQuality == true || mFirstConnect == true) {

                                if (mFirstConnect == true) {
                                    DeviceDataSource datasource = new DeviceDataSource(m_application.getApplicationContext());
                                    datasource.open();

                                    Device device = datasource.getDeviceByUID(m_camera.getUID(), m_application.signupPrefs.getInt("UserID", 0));
                                    device.setFirstConnect(0);
                                    datasource.updateDevice(device);
                                    datasource.close();

                                    mFirstConnect = false;
                                }

                                byte[] videoDisplay = new byte[8];
                                videoDisplay[0] = 2;
                                byte[] pir = new byte[8];
                                byte[] pir_sensitivity;
                                if (m_camera.getCameraType() == 6) {
                                    pir_sensitivity = Packet.intToByteArray_Little(3);
                                    System.arraycopy(pir_sensitivity, 0, pir, 0, 4);
                                } else {
                                    pir_sensitivity = Packet.intToByteArray_Little(100);
                                    System.arraycopy(pir_sensitivity, 0, pir, 0, 4);
                                }
                                if (m_camera != null) {
                                    Guardzilla.appendLog("Setting the PIR Sensitivity to HIGH for the GZ360 device [" + m_camera.getUID() + "]");
                                    m_camera.sendIOCtrl(0, 393228, pir);
                                    Guardzilla.appendLog("Setting the Night Vision mode to AUTO for the IOC device [" + m_camera.getUID() + "]");
                                    m_camera.sendIOCtrl(0, 393220, videoDisplay);
                                }
                            }
                        } else if ((deviceType.startsWith("GZ100") || deviceType.startsWith("GZ600"))
                                && (version.startsWith("0.1.") || version.startsWith("0.2."))) {

                            m_camera.setCameraType(3);
                            m_camera.sendIOCtrl(0, 393226, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());

                            if (mSetVideoQuality == true || mFirstConnect == true) {

                                if (mFirstConnect == true) {
                                    DeviceDataSource datasource = new DeviceDataSource(m_application.getApplicationContext());
                                    datasource.open();

                                    Device device = datasource.getDeviceByUID(m_camera.getUID(), m_application.signupPrefs.getInt("UserID", 0));
                                    device.setFirstConnect(0);
                                    datasource.updateDevice(device);
                                    datasource.close();

                                    mFirstConnect = false;
                                }

                                byte[] videoDisplay = new byte[8];
                                videoDisplay[0] = 1;
                                byte[] pir = new byte[8];
                                byte[] pir_sensitivity = Packet.intToByteArray_Little(100);
                                System.arraycopy(pir_sensitivity, 0, pir, 0, 4);

                                if (m_camera != null) {
                                    Guardzilla.appendLog("Setting the Picture Quality to HIGH for the IOC device [" + m_camera.getUID() + "]");
                                    m_camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte) 2));
                                    Guardzilla.appendLog("Setting the PIR Sensitivity to HIGH for the IOC device [" + m_camera.getUID() + "]");
                                    m_camera.sendIOCtrl(0, 393228, pir);
                                    Guardzilla.appendLog("Setting the Night Vision mode to AUTO for the IOC device [" + m_camera.getUID() + "]");
                                    m_camera.sendIOCtrl(0, 393220, videoDisplay);
                                }
                            }
                        } else if (deviceType.startsWith("GZ521") || version.startsWith("0.5.")) {

                            if (version.startsWith("3.") || version.equals("1.-95.89.15") || version.startsWith("0.1"))
                                m_camera.setCameraType(5);
                            else
                                m_camera.setCameraType(2);

                            m_camera.sendIOCtrl(0, 262151, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());
                        } else if (deviceType.startsWith("GZ180") || deviceType.startsWith("96CH2")) {

                            m_camera.setCameraType(5);
                            m_camera.sendIOCtrl(0, 262151, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());
                        } else {
                            m_camera.setCameraType(1);
                            m_camera.sendIOCtrl(0, 262151, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());
                        }

                        DeviceDataSource datasource = new DeviceDataSource(m_application);
                        datasource.open();

                        Device device = datasource.getDeviceByUID(m_camera.getUID(), m_application.signupPrefs.getInt("UserID", 0));

                        device.setType(m_camera.getCameraType());
                        device.setFirmware(version);
                        device.setModel(deviceType);

                        datasource.updateDevice(device);
                        datasource.close();

                        // Reset the device name
                        if (m_camera.getCameraType() != 3) {
                            byte[] result = new byte[28];
                            String name = m_camera.getName();
                            if (name.length() > 24) {
                                name = name.substring(0, 24);
                            }
                            System.arraycopy(name.getBytes(), 0, result, 0, name.getBytes().length);
                            m_camera.sendIOCtrl(0, 262167, result);
                        }
                    } catch (Exception ex) {
                        Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                    }
                }
                break;
                case 8191: {
                    try {
                        if (isPanicState == true)
                            return;
                    } catch (Exception ex) {
                        Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                    }
                }
                break;
                case 262160: {
                    try {
                        if (data[0] == 0)
                            m_camera.sendIOCtrl(0, 262151, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());

                        DeviceDataSource dataSource = new DeviceDataSource(m_application);
                        dataSource.open();
                        final Device device = dataSource.getDeviceByUID(m_camera.getUID(), m_application.signupPrefs.getInt("UserID", 0));
                        dataSource.close();

                        boolean siren_enable = m_application.getAlarmSettings().getBoolean("siren", false);
                        int siren_duration = m_application.getAlarmSettings().getInt("siren_duration", 30);
                        if (device != null) {
                            siren_enable = (device.getSirenEnabled() != 0);
                            siren_duration = device.getSirenDuration();
                        }

                        final int duration = siren_duration;

                        if (isPanicState) {
                            byte[] buzzer_status = new byte[8];
                            buzzer_status[0] = 1;
                            buzzer_status[4] = (byte) duration;

                            m_camera.sendIOCtrl(0, 262278, buzzer_status);

                            // Re-arm once the siren duration has passed
                            new Thread(new Runnable() {
                                public void run() {
                                    long sleepTime = duration * 1000;
                                    try {
                                        Thread.sleep(sleepTime);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                    isPanicState = false;
                                    handleArmDisarm(true, false, false);
                                }
                            }).start();
                        }
                    } catch (Exception ex) {
                        Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                    }
                }
                break;
                case 393227: {
                    try {
                        if (data[0] == 0)
                            handleArmStatusResp(false);
                        else
                            handleArmStatusResp(true);
                    } catch (Exception ex) {
                        Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                        break;
                    }
                }
                // Falls through to the alarm argument check below
                case 262152: {
                    try {
                        if (m_camera.getCameraType() != 4 && m_camera.getCameraType() != 3 && m_camera.getCameraType() != 6) {
                            int md_sensitivity = data[0];
                            if (md_sensitivity != 0 && md_sensitivity <= 5)
                                handleArmStatusResp(true);
                            else
                                handleArmStatusResp(false);
                        }
                    } catch (Exception ex) {
                        Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                    }
                }
                break;
                case 262279: {
                    try {
                        int status = data[0];
                        DeviceDataSource dataSource = new DeviceDataSource(m_application);
                        dataSource.open();
                        final Device device = dataSource.getDeviceByUID(m_camera.getUID(), m_application.signupPrefs.getInt("UserID", 0));
                        dataSource.close();

                        int siren_duration = m_application.getAlarmSettings().getInt("siren_duration", 30);
                        if (device != null) {
                            siren_duration = device.getSirenDuration();
                        }

                        final int duration = siren_duration;

                        if (status != 0 && m_camera.getCameraType() != 4 && m_camera.getCameraType() != 6) {
                            // The device reported an alert, so sound the siren
                            byte[] buzzer_status = new byte[8];
                            buzzer_status[0] = 1;
                            buzzer_status[4] = (byte) duration;

                            m_camera.sendIOCtrl(0, 262278, buzzer_status);
                        } else {
                            if (isPanicState && ArmingStatus == ArmingState.ARMED) {

                                isPanicState = false;
                                // Re-arm once the siren duration has passed
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            Thread.sleep(duration * 1000);
                                        } catch (InterruptedException ex) {
                                            Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), getClass().getSimpleName());
                                        }
                                        handleArmDisarm(true, false, false);
                                    }
                                }).start();
                            }
                        }
                    } catch (Exception ex) {
                        Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                    }
                }
                break;
                case 393225: {
                    try {
                        int result = data[0];

                        if (m_camera.getCameraType() == 4 || m_camera.getCameraType() == 6) {
                            m_camera.sendIOCtrl(0, 393226, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());
                        } else {
                            if (result == 0)
                                m_camera.sendIOCtrl(0, 393226, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());
                        }
                    } catch (Exception ex) {
                        Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                    }
                }
                break;
                case 262283: {
                    Guardzilla.appendLog("GOT THE AWS STATUS RESPONSE");
                }
                break;
                case 393220: {
                    int status = data[0];
                    Guardzilla.appendLog(String.format("GOT THE IOTYPE_USER_IPCAM_SET_IR_STATUS_REQ RESPONSE [%d]", status));
                }
                break;
                case 393228: {
                    int status = data[0];
                    Guardzilla.appendLog(String.format("GOT THE IOTYPE_USER_IPCAM_SET_PIR_SENSITIVITY_REQ RESPONSE [%d]", status));
                }
                break;
            }
        } catch (Exception ex) {
            Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
        }
    }

    private void handleArmStatusResp(boolean armed) {

        Guardzilla.appendLog("Got the IOTYPE_USER_IPCAM_GET_ALARM_ARG_RESP response", getClass().getSimpleName());

        // Handle camera arm/disarm status
        if (ArmingStatus == CameraConnector.ArmingState.ARMING || ArmingStatus == CameraConnector.ArmingState.DISARMING) {

            Guardzilla.appendLog("Arm/Disarm Mode detected", getClass().getSimpleName());

            if (!m_application.armingHandler.isRunning()) {
                Guardzilla.appendLog("Delayed Arm/Disarm NOT detected", getClass().getSimpleName());
                // The arm/disarm process has finished, so set the current status

                if (armed) {
                    ArmingStatus = ArmingState.ARMED;
                    Guardzilla.appendLog("Camera is armed, showing armed status.", getClass().getSimpleName());
                } else {
                    ArmingStatus = ArmingState.DISARMED;
                    Guardzilla.appendLog("Camera is disarmed, showing disarmed status.", getClass().getSimpleName());
                }

                Guardzilla.appendLog("ARM/DISARM: Current arming status: " + ArmingStatus.toString());

                byte[] result = new byte[28];
                String name = m_application.getCamera().getName();
                if (name.length() > 24) {
                    name = name.substring(0, 24);
                }
                System.arraycopy(name.getBytes(), 0, result, 0, name.getBytes().length);
                m_camera.sendIOCtrl(0, 262167, result);

                if (m_application.armingThread != null) {
                    try {
                        int countdown = m_application.countDown;
                        m_application.armingThread.interrupt();
                        m_application.armingThread.join();
                        m_application.armingThread = null;
                        m_application.countDown = countdown;

                        if (ArmingStatus == ArmingState.DISARMED) {
                            handleArmDisarm(false, false, false);
                            m_application.armingHandler.setArmDisarmStatus(false);
                        } else if (ArmingStatus == ArmingState.ARMED) {
                            handleArmDisarm(true, false, false);
                            m_application.armingHandler.setArmDisarmStatus(true);
                        }

                    } catch (InterruptedException ex) {
                        Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), getClass().getSimpleName());
                    }
                }
            }
        } else {
            if (armed) {
                ArmingStatus = ArmingState.ARMED;
                Guardzilla.appendLog("Camera is armed, showing armed status.", getClass().getSimpleName());
                m_application.armingHandler.setArmDisarmStatus(true);
            } else {
                ArmingStatus = ArmingState.DISARMED;
                Guardzilla.appendLog("Camera is disarmed, showing disarmed status.", getClass().getSimpleName());
                m_application.armingHandler.setArmDisarmStatus(false);
            }
        }
    }

    @Override
    public void receiveChannelInfo(final Camera camera, int avChannel, int resultCode) {

        Guardzilla.appendLog(String.format("IOTCamera returned channel code: %d", resultCode));

        switch (resultCode) {
            case 1:
                if (camera != null) {
                    isConnecting = true;
                    if (!camera.isSessionConnected() || !camera.isChannelConnected(0)) {
                        isOnline = false;
                    }
                }
                break;
            case 2: {
                if (camera != null && camera.isSessionConnected() && camera.isChannelConnected(0)) {
                    isOnline = true;
                    isConnecting = false;
                }

                Guardzilla.appendLog("Camera channel connected.", getClass().getSimpleName());

                Guardzilla.appendLog("Sending device information request.", getClass().getSimpleName());
                m_camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                m_camera.sendIOCtrl(0, 262228, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());

                // Update the camera time
                byte[] ntpServer = NTP_SERVER_ADDRESS.getBytes();

                int timeZoneOffsetHours = m_application.getTimezoneOffset();
                int offsetHours = timeZoneOffsetHours + 12;

                // Type 5 devices take the offset one hour higher
                if (m_camera.getCameraType() == 5)
                    offsetHours++;

                byte[] ntpMode = Packet.intToByteArray_Little(1);

                byte[] result = new byte[61];
                System.arraycopy(ntpMode, 0, result, 0, ntpMode.length);
                System.arraycopy(ntpServer, 0, result, 4, ntpServer.length);

                result[60] = (byte) offsetHours;

                m_camera.sendIOCtrl(0, 262224, result);

                int mode = -1;
                String uid = "";
                if (m_camera != null) {
                    mode = m_camera.getSessionMode();
                    uid = m_camera.getUID();
                }

                m_application.addReportLog("Connect Success", uid, mode);

                DeviceDataSource datasource = new DeviceDataSource(m_application.getApplicationContext());
                datasource.open();

                Device device = datasource.getDeviceByUID(m_camera.getUID(), m_application.signupPrefs.getInt("UserID", 0));

                RestHandler.addCameraDevice(m_application.signupPrefs.getInt("UserID", 0), device, timeZoneOffsetHours);

                if (mSetVideoQuality == true || mFirstConnect == true) {

                    if (mFirstConnect == true) {
                        device.setFirstConnect(0);
                        datasource.updateDevice(device);
                        mFirstConnect = false;
                    }

                    mSetVideoQuality = false;

                    if (m_camera.getCameraType() == 3) {
                        byte[] videoDisplay = new byte[8];
                        videoDisplay[0] = 1;
                        byte[] pir = new byte[8];
                        byte[] pir_sensitivity = Packet.intToByteArray_Little(100);
                        System.arraycopy(pir_sensitivity, 0, pir, 0, 4);

                        Guardzilla.appendLog("Setting the Picture Quality to HIGH for the IOC device [" + m_camera.getUID() + "]");
                        m_camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte) 2));
                        Guardzilla.appendLog("Setting the PIR Sensitivity to HIGH for the IOC device [" + m_camera.getUID() + "]");
                        m_camera.sendIOCtrl(0, 393228, pir);
                        Guardzilla.appendLog("Setting the Night Vision mode to AUTO for the IOC device [" + m_camera.getUID() + "]");
                        m_camera.sendIOCtrl(0, 393220, videoDisplay);
                    } else if (m_camera.getCameraType() == 1 || m_camera.getCameraType() == 2 || m_camera.getCameraType() == 5) {

                        Guardzilla.appendLog("Setting the Picture Quality to HIGH for the IOC device [" + m_camera.getUID() + "]");
                        m_camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte) 2));
                    } else if (m_camera.getCameraType() == 4 || m_camera.getCameraType() == 6) {

                        byte[] videoDisplay = new byte[8];
                        videoDisplay[0] = 2; // Auto
                        byte[] pir = new byte[8];
                        byte[] pir_sensitivity;
                        if (m_camera.getCameraType() == 6) {
                            pir_sensitivity = Packet.intToByteArray_Little(3);
                            System.arraycopy(pir_sensitivity, 0, pir, 0, 4);
                        } else {
                            pir_sensitivity = Packet.intToByteArray_Little(100);
                            System.arraycopy(pir_sensitivity, 0, pir, 0, 4);
                        }

                        Guardzilla.appendLog("Setting the PIR Sensitivity to HIGH for the IOC device [" + m_camera.getUID() + "]");
                        m_camera.sendIOCtrl(0, 393228, pir);
                        Guardzilla.appendLog("Setting the Night Vision mode to AUTO for the IOC device [" + m_camera.getUID() + "]");
                        m_camera.sendIOCtrl(0, 393220, videoDisplay);

                        byte[] brightnessReq = AVIOCTRLDEFs.SMsgAVIoctrlSetBrightReq.parseContent(0, (byte) 2);
                        m_camera.sendIOCtrl(0, 1540, brightnessReq);

                        byte[] contrastReq = AVIOCTRLDEFs.SMsgAVIoctrSetContrastReq.parseContent(0, (byte) 2);
                        m_camera.sendIOCtrl(0, 1544, contrastReq);
                    }
                }

                datasource.close();

                Guardzilla.appendLog("Sending armed status request.", getClass().getSimpleName());
                if (m_camera.getCameraType() == 3 || m_camera.getCameraType() == 4 || m_camera.getCameraType() == 6) {
                    m_camera.sendIOCtrl(0, 393226, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());
                } else {
                    m_camera.sendIOCtrl(0, 262151, AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmArgReq.parseContent());
                }
            }
            break;
            case 3:
                isOnline = false;
                isConnecting = false;
                if (camera != null) {
                    if (camera.getCameraType() == 3)
                        disconnectCamera();
                    else
                        reconnectCamera();
                }
                break;
            case 4:
                isOnline = false;
                isConnecting = false;
                break;
            case 5:
                isOnline = false;
                isConnecting = false;
                break;
            case 6:
                isOnline = false;
                isConnecting = false;
                if (camera.getCameraType() == 3)
                    disconnectCamera();
                else
                    reconnectCamera();
                break;
            case 8:
            case 10:
                isOnline = false;
                isConnecting = false;
                if (camera != null) {
                    if (camera.getCameraType() == 3)
                        disconnectCamera();
                    else
                        reconnectCamera();
                }
                break;
            default:
                break;
        }
    }
}
