// Stand-in for the geofence service's core connector (a device service, not served here): the
// user's permission for the service is off until enable() turns it on.
package com.qualcommlabs.usercontext;

import android.app.Activity;

public class ContextCoreConnector {
    private boolean permissionEnabled;

    public boolean isPermissionEnabled() {
        return permissionEnabled;
    }

    /**
     * Grants at once without asking, unlike the real service, which asks the user.
     */
    public void enable(Activity activity, Callback<Void> callback) {
        permissionEnabled = true;
        callback.success(null);
    }

    public void setCurrentActivity(Activity activity) {
    }
}
