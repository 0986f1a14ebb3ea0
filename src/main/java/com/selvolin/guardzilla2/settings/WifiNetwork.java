/*
 * Plain holder for one scanned network's name, security label and codes.
 */
package com.selvolin.guardzilla2.settings;

public class WifiNetwork {
	public String SSID;
	public String network_type;
	public int enc_level;
	public int enc_type;
	public int security;
}
