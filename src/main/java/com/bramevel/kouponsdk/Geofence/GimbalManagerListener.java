/*
 * Callbacks that receive each geofence entry and exit from GimbalManager.
 */
package com.bramevel.kouponsdk.Geofence;

public interface GimbalManagerListener {

	public void onGeofenceEnter(KMGeofenceEvent geofenceEvent);
	public void onGeofenceExit(KMGeofenceEvent geofenceEvent);

}
