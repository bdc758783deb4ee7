/*
 * Tests Koupon's request builders against a local offers server read from the app's settings
 * asset. Before each test the static consumer id is cleared, the server started and a new Koupon
 * made; after it the server stops. One test walks the builders in order, checking each change
 * through a later request or the server's record. One checks the URLs and HMAC-SHA1 signature
 * after initWithAuthKey. One checks that an async request that cannot be made fails once, on the
 * main thread.
 */
package com.bramevel.kouponsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bramevel.offersserver.OffersServer;
import com.obvatec.outback365.AppRun;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Koupon's request builders, signed and sent to the offers server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KouponTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private OffersServer server;
    private Koupon koupon;

    @Before
    public void start() throws Exception {
        // Static, so it is cleared to start every test without an identity.
        Koupon.consumerId = null;
        server = AppRun.startServer(app);
        koupon = new Koupon(app);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void eachBuilderChangesOrReturnsWhatTheServerHolds() throws Exception {
        // With no consumer id, these builders give null instead of a request.
        assertNull(koupon.getConsumerData(null));
        assertNull(koupon.reportAppEvent("launch", new JSONObject()));

        String consumerId = koupon.createConsumerIdentity(new JSONObject(), null).sendRequest().getString("consumer_identity");
        Koupon.consumerId = consumerId;
        // Fetched once and read after later requests, so the server's record is expected to be
        // updated in place.
        JSONObject held = server.consumer(consumerId);

        koupon.updateConsumerData(new JSONObject().put("email", "me@example.com"), null).sendRequest();
        assertEquals("me@example.com", koupon.getConsumerData(null).sendRequest().getString("email"));

        assertEquals("available", koupon.getConsumerOffer("101", null).sendRequest().getString("state"));
        // Refused requests give null and must free their connections: the pool holds two.
        assertNull(koupon.getConsumerOffer("103", null).sendRequest());
        // Four refused requests in a row, counting the DELETE sent twice, which is more than the
        // two pooled connections.
        assertNull(koupon.updateConsumerState("redeemed", "103", null).sendRequest());
        KMRequest delete = new KMRequest(koupon.domain + "nowhere", "DELETE", null);
        assertNull(delete.sendRequest());
        assertNull(delete.sendRequest());
        // Offer 103, refused above, can still be added.
        assertEquals("added", koupon.addOfferToConsumer("103", null).sendRequest().getString("state"));
        koupon.addMultipleOffersToConsumer(new JSONArray().put("104"), null).sendRequest();
        // Only offer 104 is in the family category.
        JSONArray family = koupon.getConsumerOfferList(new JSONObject().put("category", "family"), null).sendRequest().getJSONArray("offers");
        assertEquals(1, family.length());
        assertEquals("104", family.getJSONObject(0).getString("offerId"));
        // Values are sent encoded, so spaces and '%' reach the server as they were.
        JSONArray byTitle = koupon.getConsumerOfferList(new JSONObject().put("title", "10% off your next visit"), null).sendRequest().getJSONArray("offers");
        assertEquals("102", byTitle.getJSONObject(0).getString("offerId"));

        koupon.registerDeviceToken("token-1", null).sendRequest();
        assertEquals("token-1", held.getJSONArray("devices").getJSONObject(0).getString("device_id"));

        // The pass's serial number is the consumer id, a dash and the offer id.
        assertEquals(consumerId + "-103", koupon.generatePassbookOffer("103", null).sendRequest().getString("serialNumber"));

        koupon.reportGeofenceEvent("enter", "Main Street", "7", null, null).sendRequest();
        assertEquals("Main Street", held.getJSONArray("fences").getJSONObject(0).getString("fenceName"));

        koupon.reportAppEvent("launch", new JSONObject().put("screen", "home")).sendRequest();
        assertEquals("launch", held.getJSONArray("appEvents").getJSONObject(0).getString("eventType"));
    }

    @Test
    public void initWithAuthKeySignsWithTheNewKeyForTheBuiltInDomain() throws Exception {
        koupon.appEventDomain = null; // as when the settings asset is missing
        koupon.initWithAuthKey("new-secret", "new-key");
        Koupon.consumerId = "someone";
        // Built on the built-in app event domain, since the configured one was cleared above.
        String event = koupon.reportAppEvent("launch", new JSONObject()).url;
        assertTrue(event, event.startsWith("https://appevent.bramevel.com/v2/someone/appevent/launch?timestamp="));
        String url = koupon.createConsumerIdentity(new JSONObject(), null).url;

        assertTrue(url, url.startsWith("https://consumer.bramevel.com/v2/consumer?timestamp="));
        assertTrue(url, url.contains("&identifier=new-key&authSignature="));
        // The signature is the lowercase hex HMAC-SHA1, keyed by the secret, of the whole URL
        // before "&authSignature=". It has two hex digits per byte, so 20 bytes give 40
        // characters.
        int signed = url.indexOf("&authSignature=");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("new-secret".getBytes(), "HmacSHA1"));
        Formatter hex = new Formatter();
        for (byte b : mac.doFinal(url.substring(0, signed).getBytes())) {
            hex.format("%02x", b);
        }
        assertEquals(hex.toString(), url.substring(signed + "&authSignature=".length()));
    }

    @Test
    public void asyncRequestThatCannotBeMadeFailsOnceOnTheMainThread() throws Exception {
        List<String> failures = new ArrayList<String>();
        // Expected to fail at the connection step, as the merror checked below shows.
        new KMRequest(koupon.domain + "not a url", "GET", null).sendRequestAsync(new KMRequest.AsyncTaskListener() {
            @Override
            public void onSuccess(JSONObject result) {
                failures.add("success " + result);
            }

            @Override
            public void onFailure(JSONObject error) {
                // Records whether the callback ran on the main looper, then the error's merror
                // text.
                failures.add((Looper.myLooper() == Looper.getMainLooper()) + " " + error.optString("merror"));
            }
        });
        assertTrue(AppRun.idleUntil(() -> !failures.isEmpty()));
        // One more idle after the first failure lets a second callback show up if there were one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("true Failed to Create Connection"), failures);
    }
}
