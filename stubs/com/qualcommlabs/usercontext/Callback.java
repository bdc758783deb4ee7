// Stand-in for the geofence service's Callback (a device service, not served here).
package com.qualcommlabs.usercontext;

public interface Callback<T> {
    void success(T result);

    void failure(int error, String message);
}
