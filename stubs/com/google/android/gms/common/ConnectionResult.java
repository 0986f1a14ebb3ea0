// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (Play services
// is not available to this build). Only the result code the app compares against.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
