/*
 * Single callback that IABHandler calls after each product or subscription refresh.
 */
package com.selvolin.guardzilla2.utilities;

public interface IIABListener {
    public void productUpdateComplete();
}
