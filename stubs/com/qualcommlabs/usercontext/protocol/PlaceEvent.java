// Stand-in for the geofence service's PlaceEvent (a device service, not served here): type "AT" on
// entering a place and "LEFT" on leaving it, with the time and the place's id and name.
package com.qualcommlabs.usercontext.protocol;

public class PlaceEvent {
    private final String eventType;
    private final long time;
    private final long placeId;
    private final String name;

    public PlaceEvent(String eventType, long time, long placeId, String name) {
        this.eventType = eventType;
        this.time = time;
        this.placeId = placeId;
        this.name = name;
    }

    public String getEventType() {
        return eventType;
    }

    public long getTime() {
        return time;
    }

    public long getPlaceId() {
        return placeId;
    }

    public String getName() {
        return name;
    }
}
