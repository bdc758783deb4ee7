// Stand-in for the geofence service's PlaceEventListener (a device service, not served here).
package com.qualcommlabs.usercontext;

import com.qualcommlabs.usercontext.protocol.PlaceEvent;

public interface PlaceEventListener {
    void placeEvent(PlaceEvent placeEvent);
}
