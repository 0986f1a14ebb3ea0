// Stand-in for the TUTK IOTC SDK's snapshot listener (com.tutk.IOTC.CameraListener), told when a
// still picture requested from the camera has been written.
package com.tutk.IOTC;

public interface CameraListener {

    void OnSnapshotComplete();

    void OnLastImageComplete();

    void HandleSnapshot(AVFrame frame);
}
