// Stand-in for the geofence service's core connector factory (a device service, not served here):
// one connector per app.
package com.qualcommlabs.usercontext;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class ContextCoreConnectorFactory {
    private static final Map<Context, ContextCoreConnector> connectors = new WeakHashMap<Context, ContextCoreConnector>();

    public static synchronized ContextCoreConnector get(Context context) {
        return connectors.computeIfAbsent(context.getApplicationContext(), app -> new ContextCoreConnector());
    }
}
