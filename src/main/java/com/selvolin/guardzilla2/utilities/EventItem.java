/*
 * Plain data for one event: name, message, numeric id, device UID, date and time strings.
 */
package com.selvolin.guardzilla2.utilities;

public class EventItem {

    public String Name;
    public String Message;
    public long EventId;
    public String UID;
    public String Date;
    public String Time;
}
