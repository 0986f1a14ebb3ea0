/*
 * Holds a product's name and description, both starting as empty strings.
 */
package com.selvolin.guardzilla2.utilities;

public class GZProductInfo {
    public String mDescription;
    public String mName;

    public GZProductInfo() {
        mDescription = "";
        mName = "";
    }

}
