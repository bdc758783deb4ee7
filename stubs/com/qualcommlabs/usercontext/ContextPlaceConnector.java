// Stand-in for the geofence service's place connector (a device service, not served here): the
// device hands each place event to placeEvent(), which passes it to the registered listeners.
package com.qualcommlabs.usercontext;

import com.qualcommlabs.usercontext.protocol.PlaceEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContextPlaceConnector {
    private final List<PlaceEventListener> listeners = new CopyOnWriteArrayList<PlaceEventListener>();

    public void addPlaceEventListener(PlaceEventListener listener) {
        listeners.add(listener);
    }

    public void placeEvent(PlaceEvent placeEvent) {
        for (PlaceEventListener listener : listeners) {
            listener.placeEvent(placeEvent);
        }
    }
}
