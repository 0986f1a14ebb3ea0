// Stand-in for the TUTK IOTC SDK's IOTCAPIs (com.tutk.IOTC.IOTCAPIs): the LAN search. It waits
// for the search time, then lists the simulated cameras on the network the phone's Wi-Fi is
// connected to (a camera in access-point mode is on its own GUARDZILLA-... network).
package com.tutk.IOTC;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IOTCAPIs {

    private static final String TAG = "IOTCAPIs";

    public static st_LanSearchInfo2[] IOTC_Lan_Search2_Ex(int[] result, int waitMs, int intervalMs) {
        List<SimulatedCamera> cameras = CameraSimulator.all();
        try {
            Thread.sleep(CameraSimulator.sSearchMs >= 0 ? CameraSimulator.sSearchMs : waitMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String phone = CameraSimulator.phoneNetwork();
        List<st_LanSearchInfo2> found = new ArrayList<>();
        for (SimulatedCamera camera : cameras) {
            if (!phone.isEmpty() && phone.equals(camera.getNetwork())) {
                st_LanSearchInfo2 info = new st_LanSearchInfo2();
                byte[] uid = camera.getUID().getBytes();
                byte[] ip = camera.getIp().getBytes();
                System.arraycopy(uid, 0, info.UID, 0, Math.min(uid.length, info.UID.length - 1));
                System.arraycopy(ip, 0, info.IP, 0, Math.min(ip.length, info.IP.length - 1));
                found.add(info);
            }
        }
        Log.d(TAG, "LAN search on [" + phone + "] found " + found.size() + " camera(s)");
        if (result != null && result.length > 0) {
            result[0] = found.size();
        }
        return found.toArray(new st_LanSearchInfo2[0]);
    }
}
