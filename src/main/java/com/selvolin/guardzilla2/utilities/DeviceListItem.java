/*
 * Plain data for one device row, read and written by the device list adapters.
 */
package com.selvolin.guardzilla2.utilities;

public class DeviceListItem {

    public String Guid;
    public String Type;
    public String UID;
    public String Name;
    public String Email;
    public boolean Selected;
    public boolean Shared;
}
