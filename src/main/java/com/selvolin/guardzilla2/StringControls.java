package com.selvolin.guardzilla2;

/**
 * Shared string constants.
 */
public class StringControls {

    /**
     * One shared instance for code that needs empty text, such as clearing a field.
     */
    public static final String EMPTY_STRING = "";
}
