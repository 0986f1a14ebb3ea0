// Stand-in for Broadcom's Cooee SmartConfig library (com.broadcom.cooee.Cooee), which broadcasts
// a Wi-Fi network's name and password for a camera waiting in SmartConfig mode to pick up. Each
// send takes as long as one round of packets at the set interval, then hands the name and
// password to the simulated cameras waiting in SmartConfig mode, which go and join that network.
package com.broadcom.cooee;

import com.tutk.IOTC.CameraSimulator;

public class Cooee {

    private static volatile int sPacketIntervalMs = 8;

    public static int SetPacketInterval(int intervalMs) {
        sPacketIntervalMs = intervalMs;
        return 0;
    }

    public static int send(String ssid, String password, int ip) {
        // one packet per character of the name and password, plus a header round
        int packets = ssid.length() + password.length() + 8;
        try {
            Thread.sleep((long) packets * Math.max(1, sPacketIntervalMs));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        CameraSimulator.smartConfig(ssid, password);
        return 0;
    }
}
