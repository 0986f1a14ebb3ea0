/*
 * Package-private callback with one method that takes a boolean result.
 */
package com.selvolin.guardzilla2.utilities;

interface ConnectCallBack {
    void connectResult (boolean connectSuccess);
}
