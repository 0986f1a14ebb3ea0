/*
 * Callbacks for when an activity update is received and when it completes.
 */
package com.selvolin.guardzilla2.utilities;

public interface IActivitySyncListener {
    public void sendActivityUpdateReceived();
    public void sendActivityUpdateComplete();
}
