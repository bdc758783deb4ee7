/*
 * Bridges place events from the context connector library to the Koupon SDK and to app listeners
 * through one shared instance. activateGimbal stores the activity and SDK and obtains the core and
 * place connectors. It then registers the place listener at once, or first asks the user to enable
 * the permission. Each place event is reported to the SDK as a fencein or fenceout app event,
 * wrapped with the returned request in a KMGeofenceEvent, and passed to every registered listener.
 * activateGimbal must run before setActivity, which uses the core connector that activateGimbal
 * creates.
 */
package com.bramevel.kouponsdk.Geofence;

import android.app.Activity;
import android.util.Log;

import com.bramevel.kouponsdk.KMRequest;
import com.bramevel.kouponsdk.Koupon;
import com.qualcommlabs.usercontext.Callback;
import com.qualcommlabs.usercontext.ContextCoreConnector;
import com.qualcommlabs.usercontext.ContextCoreConnectorFactory;
import com.qualcommlabs.usercontext.ContextPlaceConnector;
import com.qualcommlabs.usercontext.ContextPlaceConnectorFactory;
import com.qualcommlabs.usercontext.PlaceEventListener;
import com.qualcommlabs.usercontext.protocol.PlaceEvent;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Class that controls access to singleton Gimbal Service
 *
 */
public class GimbalManager {

	private static GimbalManager instance = null;
	private Activity mActivity = null;
	private Koupon mKouponSDK = null;
	/**
	 * Time of the latest AT event, shared by all fences; exit dwell times are measured from it. It
	 * starts at 0, so an exit before any entry gets a dwell equal to the exit's own time.
	 */
	private long mGeoEnterTime = 0;

	private ContextCoreConnector contextCoreConnector;
	private ContextPlaceConnector contextPlaceConnector;

	/**
	 * Listeners are called in insertion order on each event; null is never added, and a listener
	 * added twice is called twice.
	 */
	private ArrayList<GimbalManagerListener> listeners = new ArrayList<GimbalManagerListener>();


	protected GimbalManager() {
	}

	public void activateGimbal(Activity activity, Koupon kouponSDK) {
		mActivity = activity;
		mKouponSDK = kouponSDK;

		this.contextCoreConnector = ContextCoreConnectorFactory.get(mActivity);
		this.contextPlaceConnector = ContextPlaceConnectorFactory.get(mActivity);

		this.checkContextConnectorStatus();
	}

	/**
	 * Created lazily on the first call; all callers share this instance and its listener list.
	 */
	public static GimbalManager getInstance() {
		if (instance == null) {
			instance = new GimbalManager();
		}
		return instance;
	}

	public void addListener(GimbalManagerListener listener) {
		if (listener != null) {
			this.listeners.add(listener);
		}
	}

	/**
	 * Removes one occurrence and returns true only if the listener was registered.
	 */
	public boolean removeListener(GimbalManagerListener listener) {
		if (listener != null) {
			return this.listeners.remove(listener);
		} else {
			return false;
		}
	}

	/**
	 * With permission already granted, listening starts at once. Otherwise it starts only after
	 * the user accepts in the enable flow; on failure nothing is registered and the error is only
	 * logged.
	 */
	private void checkContextConnectorStatus() {
		if (contextCoreConnector.isPermissionEnabled()) {
			this.startListeningForGeofences();
		} else {
			// explicitly request the user to enable usagecontext
			contextCoreConnector.enable(this.mActivity, new Callback<Void>() {

				@Override
				public void success(Void result) {
					GimbalManager.this.startListeningForGeofences();
				}

				@Override
				public void failure(int error, String message) {
					Log.e("failed to enable", message);
				}

			});
		}
	}

	private void startListeningForGeofences() {
		this.contextPlaceConnector.addPlaceEventListener(this.placeEventListener);
	}

	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * Needs activateGimbal to have run first, since the core connector is created there.
	 */
	public void setActivity(Activity mActivity) {
		this.mActivity = mActivity;
		contextCoreConnector.setCurrentActivity(this.mActivity);
	}

	public Koupon getKouponSDK() {
		return mKouponSDK;
	}

	public void setKouponSDK(Koupon mKouponSDK) {
		this.mKouponSDK = mKouponSDK;
	}

	private PlaceEventListener placeEventListener = new PlaceEventListener() {

		@Override
		public void placeEvent(PlaceEvent placeEvent) {
			Log.i("GimbalManager", "Received Place Event");
			// Only the AT event type counts as an entry; every other type is handled as an exit.
			if ("AT".equals(placeEvent.getEventType())) {
				mGeoEnterTime = placeEvent.getTime();
				
				//report fence enter
				JSONObject consumerData = new JSONObject();
				// A failed put leaves the JSON partly filled, but the event is still reported.
				try {
					consumerData.put("fenceId", placeEvent.getPlaceId());
					consumerData.put("fenceName", placeEvent.getName());
				} catch (Exception ex) {
				}
				// The request returned for the app event travels with the geofence event; entries
				// carry a dwell time of 0.
				KMRequest km = mKouponSDK.reportAppEvent("fencein", consumerData);
				KMGeofenceEvent geoEvent = new KMGeofenceEvent(placeEvent, km, 0);
				for (GimbalManagerListener listener : listeners) {
					if (listener != null) {
						listener.onGeofenceEnter(geoEvent);
					}
				}

			} else {
				//report fence exit
				JSONObject consumerData = new JSONObject();
				try {
					consumerData.put("fenceId", placeEvent.getPlaceId());
					consumerData.put("fenceName", placeEvent.getName());
					// Dwell is this exit's time minus the last entry time. For example, an entry
					// at 1000 and an exit at 4000 give 3000, in the units of getTime.
					consumerData.put("dwellTime", placeEvent.getTime() - GimbalManager.this.mGeoEnterTime);
				} catch (Exception ex) {
				}
				KMRequest km = mKouponSDK.reportAppEvent("fenceout", consumerData);
				KMGeofenceEvent geoEvent = new KMGeofenceEvent(placeEvent, km, placeEvent.getTime() - GimbalManager.this.mGeoEnterTime);
				for (GimbalManagerListener listener : listeners) {
					if (listener != null) {
						listener.onGeofenceExit(geoEvent);
					}
				}
			}
		}
	};

}
