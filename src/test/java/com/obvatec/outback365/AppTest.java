/*
 * Sends the Koupon plug-in's actions through AppRun.Bridge as the page would. Before each test the
 * static consumer id and sender id are cleared, MainActivity is launched with its bridge and a
 * local offers server starts; after it the server stops. Answers come back in Cordova's encoding:
 * "S01 s" and the text on success, or "F" and a status on failure. The status is 07 for an invalid
 * action, 08 for bad arguments and 09 for a failed request.
 */
package com.obvatec.outback365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramevel.kouponsdk.Koupon;
import com.bramevel.offersserver.OffersServer;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start and the plug-in's actions, sent through Cordova's bridge as the page sends them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private AppRun.Bridge bridge;
    private OffersServer server;

    @Before
    public void start() throws Exception {
        Koupon.consumerId = null;
        // Cleared so the check below sees only what the app's start set.
        Koupon.GCM_SENDER_ID = null;
        bridge = new AppRun.Bridge();
        server = AppRun.startServer(bridge.activity);
    }

    @After
    public void stop() {
        server.stop();
    }

    private String created() throws Exception {
        String answer = bridge.exec("createConsumerIdentity", "[]");
        assertTrue(answer, answer.startsWith("S01 s"));
        // Drops the five characters of "S01 s", leaving the new consumer id.
        return answer.substring(5);
    }

    @Test
    public void startCreatesThePluginWhoseKouponReadsTheSettings() {
        // Only CDVKoupon, loaded at start through config.xml, makes a Koupon here.
        assertEquals("365365365365", Koupon.GCM_SENDER_ID);
    }

    @Test
    public void createConsumerIdentityAnswersTheServersId() throws Exception {
        String consumerId = created();
        // The server's record holds the same id the plug-in answered and stored in
        // Koupon.consumerId.
        assertEquals(consumerId, server.consumer(consumerId).getJSONObject("data").getString("consumer_identity"));
        assertEquals(consumerId, Koupon.consumerId);
    }

    @Test
    public void registerConsumerWithEmailAnswersTheServersReply() throws Exception {
        String answer = bridge.exec("registerConsumerWithEmail", "[\"me@example.com\"]");
        // The answer's text is the server's JSON reply.
        JSONObject reply = new JSONObject(answer.substring(5));
        assertEquals("me@example.com", reply.getString("email"));
        assertEquals("me@example.com", server.consumer(reply.getString("consumer_identity")).getJSONObject("data").getString("email"));
    }

    @Test
    public void getConsumerOfferListNeedsAnIdentityThenAnswersTheOffers() throws Exception {
        // Before any identity exists, the list action fails.
        assertEquals("F09 sFailed getConsumerOfferList().", bridge.exec("getConsumerOfferList", "[]"));
        created();
        JSONArray offers = new JSONObject(bridge.exec("getConsumerOfferList", "[]").substring(5)).getJSONArray("offers");
        // With an identity, the server gives two offers, 101 first.
        assertEquals(2, offers.length());
        assertEquals("101", offers.getJSONObject(0).getString("offerId"));
    }

    @Test
    public void updateOfferStateChangesTheServersStateAndNeedsBothArguments() throws Exception {
        String consumerId = created();
        assertTrue(bridge.exec("updateOfferState", "[\"102\", \"redeemed\"]").startsWith("S01 s"));
        assertEquals("redeemed", server.consumer(consumerId).getJSONObject("offers").getJSONObject("102").getString("state"));
        // With only the offer id, the action answers a JSON error.
        assertEquals("F08 sJSON error", bridge.exec("updateOfferState", "[\"102\"]"));
    }

    @Test
    public void registerForPushWithTokenSendsAPushregAppEvent() throws Exception {
        String consumerId = created();
        assertTrue(bridge.exec("registerForPushWithToken", "[\"token-1\"]").startsWith("S01 s"));
        // The token is reported as the first app event, a pushreg for platform "and".
        JSONObject event = server.consumer(consumerId).getJSONArray("appEvents").getJSONObject(0);
        assertEquals("pushreg", event.getString("eventType"));
        assertEquals("token-1", event.getJSONObject("metaData").getString("device_id"));
        assertEquals("and", event.getJSONObject("metaData").getString("platform"));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        assertEquals("F07 sInvalid action", bridge.exec("deleteEverything", "[]"));
    }

    @Test
    public void requestWithAnotherSecretIsRefusedAndReachesTheErrorCallback() throws Exception {
        // Restarts the server with another secret, so signatures made with the app's settings no
        // longer match.
        server.stop();
        Properties settings = AppRun.settings(bridge.activity);
        settings.setProperty("authSecret", "another-secret");
        server = AppRun.startServer(settings);
        assertEquals("F09 sFailed to create a consumer identity.", bridge.exec("createConsumerIdentity", "[]"));
        // Set directly, since creating an identity failed, so updateOfferState gets as far as the
        // request.
        Koupon.consumerId = "someone";
        assertEquals("F09 sFailed to updateOfferState(101, redeemed).", bridge.exec("updateOfferState", "[\"101\", \"redeemed\"]"));
    }
}
