// Stand-in for the TUTK IOTC SDK's ioctrl definitions (com.tutk.IOTC.AVIOCTRLDEFs): the type
// numbers the app names and the builders of the request payloads it sends. Integers are
// little-endian; strings are ASCII, NUL-padded to their field.
package com.tutk.IOTC;

public class AVIOCTRLDEFs {

    public static final int AVIOCTRL_QUALITY_UNKNOWN = 0;
    public static final int AVIOCTRL_QUALITY_MAX = 1;
    public static final int AVIOCTRL_QUALITY_HIGH = 2;
    public static final int AVIOCTRL_QUALITY_MIDDLE = 3;
    public static final int AVIOCTRL_QUALITY_LOW = 4;
    public static final int AVIOCTRL_QUALITY_MIN = 5;

    public static final int IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ = 0x320;
    public static final int IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ = 0x322;
    public static final int IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_REQ = 0x328;
    public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 0x330;
    public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_REQ = 0x340;
    public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_RESP = 0x341;
    public static final int IOTYPE_USER_IPCAM_SETWIFI_REQ = 0x342;
    public static final int IOTYPE_USER_IPCAM_GETWIFI_REQ = 0x344;
    public static final int IOTYPE_USER_IPCAM_GETWIFI_RESP = 0x345;

    private static byte[] channelAndByte(int channel, byte value) {
        byte[] result = new byte[8];
        System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
        result[4] = value;
        return result;
    }

    private static byte[] channelOnly(int channel) {
        byte[] result = new byte[8];
        System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
        return result;
    }

    private static void putString(byte[] target, int offset, int size, byte[] text) {
        System.arraycopy(text, 0, target, offset, Math.min(text.length, size));
    }

    public static class SMsgAVIoctrlGetStreamCtrlReq {
        public static byte[] parseContent(int channel) {
            return channelOnly(channel);
        }
    }

    public static class SMsgAVIoctrlSetStreamCtrlReq {
        public static byte[] parseContent(int channel, byte quality) {
            return channelAndByte(channel, quality);
        }
    }

    public static class SMsgAVIoctrlGetSupportStreamReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    public static class SMsgAVIoctrlDeviceInfoReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    public static class SMsgAVIoctrlGetAudioOutFormatReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    public static class SMsgAVIoctrlGetAlarmArgReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    public static class SMsgAVIoctrlSetBrightReq {
        public static byte[] parseContent(int channel, byte level) {
            return channelAndByte(channel, level);
        }
    }

    public static class SMsgAVIoctrSetContrastReq {
        public static byte[] parseContent(int channel, byte level) {
            return channelAndByte(channel, level);
        }
    }

    public static class SMsgAVIoctrlGetMotionDetectReq {
        public static byte[] parseContent(int channel) {
            return channelOnly(channel);
        }
    }

    // channel, record type, 4 reserved bytes
    public static class SMsgAVIoctrlSetRecordReq {
        public static byte[] parseContent(int channel, int recordType) {
            byte[] result = new byte[12];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(recordType), 0, result, 4, 4);
            return result;
        }
    }

    public static class SMsgAVIoctrlFormatExtStorageReq {
        public static byte[] parseContent(int storage) {
            return channelOnly(storage);
        }
    }

    // old password [32], new password [32]
    public static class SMsgAVIoctrlSetPasswdReq {
        public static byte[] parseContent(String oldPassword, String newPassword) {
            byte[] result = new byte[64];
            putString(result, 0, 32, oldPassword.getBytes());
            putString(result, 32, 32, newPassword.getBytes());
            return result;
        }
    }

    // ssid [32], password [32], mode, encryption type, 10 reserved bytes
    public static class SMsgAVIoctrlSetWifiReq {
        public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte encType) {
            byte[] result = new byte[76];
            putString(result, 0, 32, ssid);
            putString(result, 32, 32, password);
            result[64] = mode;
            result[65] = encType;
            return result;
        }
    }

    public static class SMsgAVIoctrlGetWifiReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    // Reply to 960: channel, then one byte each for the live view options.
    public static class SMsgAVIoctrlLiveviewOptionsResp {
        public int channel;
        public byte quality;
        public byte envMode;
        public byte contrast;
        public byte brightness;
        public byte videoMode;
        public byte battery;
        public byte wdr;
        public byte timelapse;

        public SMsgAVIoctrlLiveviewOptionsResp(byte[] data) {
            channel = Packet.byteArrayToInt_Little(data, 0);
            quality = data[4];
            envMode = data[5];
            contrast = data[6];
            brightness = data[7];
            videoMode = data[8];
            battery = data[9];
            wdr = data[10];
            timelapse = data[11];
        }
    }
}
