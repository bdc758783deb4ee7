/*
 * Runs the geofence path end to end under Robolectric. A consumer identity is created on a local
 * offers server, and a listener records each event and sends the request it carries.
 * activateGimbal is expected to switch on the connector's permission. An arrival and a departure
 * at fence 7 are then injected through the place connector, and the test checks the listener's
 * dwell times and the two app events the server recorded.
 */
package com.bramevel.kouponsdk.Geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bramevel.kouponsdk.Koupon;
import com.bramevel.offersserver.OffersServer;
import com.obvatec.outback365.AppRun;
import com.qualcommlabs.usercontext.ContextCoreConnectorFactory;
import com.qualcommlabs.usercontext.ContextPlaceConnectorFactory;
import com.qualcommlabs.usercontext.protocol.PlaceEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Place events from the geofence service, turned into app events and listener calls. */
@RunWith(RobolectricTestRunner.class)
public class GimbalManagerTest {

    @Test
    public void entryAndExitReachTheServerAndTheListeners() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OffersServer server = AppRun.startServer(activity);
        try {
            Koupon koupon = new Koupon(activity.getApplicationContext());
            // Set on Koupon's static field, which the server lookup below also uses.
            Koupon.consumerId = koupon.createConsumerIdentity(new JSONObject(), null).sendRequest().getString("consumer_identity");
            List<KMGeofenceEvent> entered = new ArrayList<KMGeofenceEvent>();
            List<KMGeofenceEvent> exited = new ArrayList<KMGeofenceEvent>();
            GimbalManager.getInstance().addListener(new GimbalManagerListener() {
                @Override
                public void onGeofenceEnter(KMGeofenceEvent geofenceEvent) {
                    entered.add(geofenceEvent);
                    // Each listener sends the event's request; the server's app events below show
                    // the results.
                    geofenceEvent.getRequest().sendRequest();
                }

                @Override
                public void onGeofenceExit(KMGeofenceEvent geofenceEvent) {
                    exited.add(geofenceEvent);
                    geofenceEvent.getRequest().sendRequest();
                }
            });

            assertFalse(ContextCoreConnectorFactory.get(activity).isPermissionEnabled());
            GimbalManager.getInstance().activateGimbal(activity, koupon);
            assertTrue(ContextCoreConnectorFactory.get(activity).isPermissionEnabled());

            // Arrival at 1,000 ms and departure at 61,000 ms, at place 7 named Main Street.
            ContextPlaceConnectorFactory.get(activity).placeEvent(new PlaceEvent("AT", 1_000, 7, "Main Street"));
            ContextPlaceConnectorFactory.get(activity).placeEvent(new PlaceEvent("LEFT", 61_000, 7, "Main Street"));

            // Entry has no dwell; exit dwell is 61,000 − 1,000 = 60,000 ms, the same value sent to
            // the server.
            assertEquals(0, entered.get(0).getDwellTime(), 0);
            assertEquals(60_000, exited.get(0).getDwellTime(), 0);
            JSONArray events = server.consumer(Koupon.consumerId).getJSONArray("appEvents");
            // The first app event is the entry, "fencein", carrying the fence's name and its id as
            // a string; the second is "fenceout".
            assertEquals("fencein", events.getJSONObject(0).getString("eventType"));
            assertEquals("Main Street", events.getJSONObject(0).getJSONObject("metaData").getString("fenceName"));
            assertEquals("7", events.getJSONObject(0).getJSONObject("metaData").getString("fenceId"));
            assertEquals("fenceout", events.getJSONObject(1).getString("eventType"));
            assertEquals(60_000, events.getJSONObject(1).getJSONObject("metaData").getLong("dwellTime"));
        } finally {
            server.stop();
        }
    }
}
