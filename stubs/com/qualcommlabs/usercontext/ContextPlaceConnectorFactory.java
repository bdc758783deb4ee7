// Stand-in for the geofence service's place connector factory (a device service, not served here):
// one connector per app.
package com.qualcommlabs.usercontext;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class ContextPlaceConnectorFactory {
    private static final Map<Context, ContextPlaceConnector> connectors = new WeakHashMap<Context, ContextPlaceConnector>();

    public static synchronized ContextPlaceConnector get(Context context) {
        return connectors.computeIfAbsent(context.getApplicationContext(), app -> new ContextPlaceConnector());
    }
}
