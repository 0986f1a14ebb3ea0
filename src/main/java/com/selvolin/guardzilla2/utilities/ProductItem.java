package com.selvolin.guardzilla2.utilities;

/**
 * One in-app billing product; Subscribed marks a product the user currently owns.
 */
public class ProductItem {

    public String ProductCode;
    public String Price;
    public String Description;
    public String Name;
    public String Type;
    /**
     * Every field starts null or false; the class has no constructor.
     */
    public boolean Subscribed;
}
