/*
 * Tests push with Robolectric; each test first clears Koupon's static consumer id and context and
 * the KMAdvancedPush singleton. Setup is checked against a local offers server. It should store a
 * registration id in preferences named after the package and report it once as a pushreg app
 * event, and a second setup should add nothing. The receive helper delivers a GCM message, runs
 * the KMPushIntentService it starts and returns the posted notification. opened gives the intent a
 * tap would start, and an advanced message's page is read from the dialog's WebView.
 */
package com.bramevel.kouponsdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bramevel.kouponsdk.Koupon;
import com.bramevel.offersserver.OffersServer;
import com.obvatec.outback365.AppRun;
import com.obvatec.outback365.MainActivity;
import com.obvatec.outback365.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push set-up through GCM and the offers server, and push receipt through to the notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        Koupon.consumerId = null;
        Koupon.context = null;
        // The singleton field, cleared so each test builds its own instance.
        KMAdvancedPush.instance = null;
    }

    @Test
    public void setupRegistersOnceAndReportsTheRegistrationId() throws Exception {
        OffersServer server = AppRun.startServer(app);
        try {
            // A push received before the app starts makes the instance while the SDK has no context.
            KMAdvancedPush.getInstance();
            Koupon koupon = new Koupon(app);
            Koupon.consumerId = koupon.createConsumerIdentity(new JSONObject(), null).sendRequest().getString("consumer_identity");
            SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

            KMAdvancedPush.getInstance().setupAdvancedPush(MainActivity.class);
            // Idles until the id appears in the preferences, for at most ten seconds.
            assertTrue(AppRun.idleUntil(() -> prefs.contains(KMAdvancedPush.PROPERTY_REG_ID)));
            JSONArray events = server.consumer(Koupon.consumerId).getJSONArray("appEvents");
            assertEquals("pushreg", events.getJSONObject(0).getString("eventType"));
            assertEquals(prefs.getString(KMAdvancedPush.PROPERTY_REG_ID, null), events.getJSONObject(0).getJSONObject("metaData").getString("device_id"));
            assertEquals("and", events.getJSONObject(0).getJSONObject("metaData").getString("platform"));
            // Setup also stores appVersion, expected to be 1 here.
            assertEquals(1, prefs.getInt("appVersion", 0));

            // Repeating setup gets half a second and an idle to send anything. The events array
            // read above is expected to still hold one entry.
            KMAdvancedPush.getInstance().setupAdvancedPush(MainActivity.class);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, events.length());
        } finally {
            server.stop();
        }
    }

    /** Broadcasts a GCM message as GCM does, runs the service that it starts, and gives the notification. */
    private Notification receive(Intent message) {
        // GCM addresses its broadcast with the app's package as category; it is sent ordered, with
        // no receiver permission.
        app.sendOrderedBroadcast(message.addCategory(app.getPackageName()), null);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver is expected to have started KMPushIntentService, which is then run at once
        // with that intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KMPushIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(KMPushIntentService.class, started).create().handleIntent();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification is returned; each test posts one.
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private static Intent opened(Notification notification) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // The last saved intent is the one the tap starts, on top of any before it.
        return intents[intents.length - 1];
    }

    @Test
    public void messageIsNotifiedAndBroadcastAndOpensTheApp() {
        Notification notification = receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", "Steak night"));

        assertEquals("Offers", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Steak night", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        // A plain message opens MainActivity and is also broadcast as ACTION_PUSH_RECEIVED with
        // its text.
        assertEquals(MainActivity.class.getName(), opened(notification).getComponent().getClassName());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                KMPushIntentService.ACTION_PUSH_RECEIVED.equals(intent.getAction()) && "Steak night".equals(intent.getStringExtra("text"))));
    }

    private static WebView pushPage(KMAdvancedPushActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("pushDialog");
        // The WebView is expected to be the first child of the dialog's root view.
        return (WebView) ((ViewGroup) dialog.getView()).getChildAt(0);
    }

    @Test
    public void advancedMessageOpensItsPageInADialogThatFinishesTheActivity() {
        String page = "https://offers.example.com/steak-night";
        // An "sl" extra makes this an advanced message, opened in KMAdvancedPushActivity.
        Notification notification = receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", "Steak night").putExtra("sl", page));
        Intent intent = opened(notification);
        assertEquals(KMAdvancedPushActivity.class.getName(), intent.getComponent().getClassName());

        KMAdvancedPushActivity activity = Robolectric.buildActivity(KMAdvancedPushActivity.class, intent).setup().get();
        assertEquals(page, shadowOf(pushPage(activity)).getLastLoadedUrl());
        // Dismissing the dialog is what finishes the activity.
        assertFalse(activity.isFinishing());
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("pushDialog")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // A file: address pointing at the app's private preference file is expected not to load at
        // all, so the last loaded URL stays null.
        intent.putExtra("sl", "file:///data/data/com.obvatec.outback365/shared_prefs/openudid_prefs.xml");
        assertNull(shadowOf(pushPage(Robolectric.buildActivity(KMAdvancedPushActivity.class, intent).setup().get())).getLastLoadedUrl());
    }
}
