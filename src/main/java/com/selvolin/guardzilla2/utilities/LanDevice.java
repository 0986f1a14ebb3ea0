package com.selvolin.guardzilla2.utilities;

/**
 * One camera answering a LAN search: its UID and IP address.
 */
public class LanDevice {

    /**
     * Both fields are null until set; the class has no constructor.
     */
    public String UID;
    public String IP;
}
