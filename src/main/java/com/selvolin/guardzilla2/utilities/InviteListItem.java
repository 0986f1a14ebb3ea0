package com.selvolin.guardzilla2.utilities;

/**
 * One share of a camera: the camera UID and name, and the email it is shared with.
 */
public class InviteListItem {

    public String UID;
    public String Name;
    public String Email;

    /**
     * Each argument is stored as given, with no check for null or empty.
     */
    public InviteListItem(String uid, String name, String email) {
        UID = uid;
        Name = name;
        Email = email;
    }
}
