// Stand-in for the TUTK IOTC SDK's st_LanSearchInfo2 (com.tutk.IOTC.st_LanSearchInfo2): one
// device answering a LAN search, its UID and IP address as NUL-padded ASCII.
package com.tutk.IOTC;

public class st_LanSearchInfo2 {

    public byte[] UID = new byte[21];
    public byte[] IP = new byte[47];
}
