package com.bramevel.kouponsdk.Geofence;

import com.bramevel.kouponsdk.KMRequest;
import com.qualcommlabs.usercontext.protocol.PlaceEvent;

/**
 * This object is sent in onGeofenceEnter and onGeofenceExit
 * It contains data about the geofence event that occurred, and a KMRequest object
 *
 */
public class KMGeofenceEvent {

	private PlaceEvent mPlaceEvent;
	private KMRequest mRequest;
	private double mDwellTime;

	/**
	 * dwellTime is 0 for enters. For exits it is exit time minus the latest enter time, as
	 * GimbalManager computes it.
	 */
	public KMGeofenceEvent(PlaceEvent placeEvent, KMRequest request, double dwellTime) {
		this.mPlaceEvent = placeEvent;
		this.mRequest = request;
		this.mDwellTime = dwellTime;
	}

	public PlaceEvent getPlaceEvent() {
		return mPlaceEvent;
	}

	public KMRequest getRequest() {
		return mRequest;
	}

	public double getDwellTime() {
		return mDwellTime;
	}
}
