// Stand-in for Google Play services' ConnectionResult (a device service, not served here): only the
// result code that KMAdvancedPush compares against.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
