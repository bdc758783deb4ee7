package com.bramevel.kouponsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bramevel.offersserver.OffersServer;
import com.obvatec.outback365.AppRun;

import java.util.Formatter;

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
        assertNull(koupon.getConsumerData(null));
        assertNull(koupon.reportAppEvent("launch", new JSONObject()));

        String consumerId = koupon.createConsumerIdentity(new JSONObject(), null).sendRequest().getString("consumer_identity");
        Koupon.consumerId = consumerId;
        JSONObject held = server.consumer(consumerId);

        koupon.updateConsumerData(new JSONObject().put("email", "me@example.com"), null).sendRequest();
        assertEquals("me@example.com", koupon.getConsumerData(null).sendRequest().getString("email"));

        assertEquals("available", koupon.getConsumerOffer("101", null).sendRequest().getString("state"));
        // Refused requests give null and must free their connections: the pool holds two.
        assertNull(koupon.getConsumerOffer("103", null).sendRequest());
        assertNull(koupon.updateConsumerState("redeemed", "103", null).sendRequest());
        assertEquals("added", koupon.addOfferToConsumer("103", null).sendRequest().getString("state"));
        koupon.addMultipleOffersToConsumer(new JSONArray().put("104"), null).sendRequest();
        JSONArray family = koupon.getConsumerOfferList(new JSONObject().put("category", "family"), null).sendRequest().getJSONArray("offers");
        assertEquals(1, family.length());
        assertEquals("104", family.getJSONObject(0).getString("offerId"));

        koupon.registerDeviceToken("token-1", null).sendRequest();
        assertEquals("token-1", held.getJSONArray("devices").getJSONObject(0).getString("device_id"));

        assertEquals(consumerId + "-103", koupon.generatePassbookOffer("103", null).sendRequest().getString("serialNumber"));

        koupon.reportGeofenceEvent("enter", "Main Street", "7", null, null).sendRequest();
        assertEquals("Main Street", held.getJSONArray("fences").getJSONObject(0).getString("fenceName"));

        koupon.reportAppEvent("launch", new JSONObject().put("screen", "home")).sendRequest();
        assertEquals("launch", held.getJSONArray("appEvents").getJSONObject(0).getString("eventType"));
    }

    @Test
    public void initWithAuthKeySignsWithTheNewKeyForTheBuiltInDomain() throws Exception {
        koupon.initWithAuthKey("new-secret", "new-key");
        String url = koupon.createConsumerIdentity(new JSONObject(), null).url;

        assertTrue(url, url.startsWith("https://consumer.bramevel.com/v2/consumer?timestamp="));
        assertTrue(url, url.contains("&identifier=new-key&authSignature="));
        int signed = url.indexOf("&authSignature=");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("new-secret".getBytes(), "HmacSHA1"));
        Formatter hex = new Formatter();
        for (byte b : mac.doFinal(url.substring(0, signed).getBytes())) {
            hex.format("%02x", b);
        }
        assertEquals(hex.toString(), url.substring(signed + "&authSignature=".length()));
    }
}
