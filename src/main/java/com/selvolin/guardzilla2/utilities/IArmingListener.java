/*
 * Arming callbacks: countdown seconds, arm or disarm commands with stay and force flags, and
 * cancellation.
 */
package com.selvolin.guardzilla2.utilities;

public interface IArmingListener {
    public void sendArmingCountDown(int seconds);
    public void sendArmDisarmCommand(boolean arm, boolean stay, boolean force);
    public void sendArmDisarm(boolean arm);
    public void sendCancelArmDisarm();
}
