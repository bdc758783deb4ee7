/*
 * Robolectric tests for the device id and KMLocationService. The id tests wait on
 * OpenUDID_manager's static flag through AppRun.idleUntil, which idles the main looper for at most
 * ten seconds. They compare the result with the preference the manager writes, and the second one
 * also fakes another app's id service. The location tests feed fixes through the shadow
 * LocationManager and call isBetterLocation directly.
 */
package com.bramevel.kouponsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.bramevel.offersserver.OffersServer;
import com.obvatec.outback365.AppRun;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device id that Koupon syncs, and the locations that KMLocationService broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Same preference file and key that OpenUDID_manager reads and writes.
     */
    private String storedId() {
        return app.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).getString("openudid", null);
    }

    @Test
    public void createConsumerIdentitySendsTheIdThatKouponSynced() throws Exception {
        OffersServer server = AppRun.startServer(app);
        try {
            Koupon koupon = new Koupon(app);
            // Creating the Koupon is expected to start the sync; the flag turns true once an id is
            // stored.
            assertTrue(AppRun.idleUntil(OpenUDID_manager::isInitialized));
            assertEquals(storedId(), OpenUDID_manager.getOpenUDID());
            String consumerId = koupon.createConsumerIdentity(new JSONObject(), null).sendRequest().getString("consumer_identity");
            // The server's record is expected to hold the synced id with "1" appended.
            assertEquals(storedId() + "1", server.consumer(consumerId).getJSONObject("data").getString("udid"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theIdOfAnotherAppsServiceIsTakenAndTheServiceAnswersWithTheStoredId() throws Exception {
        ResolveInfo other = new ResolveInfo();
        other.serviceInfo = new ServiceInfo();
        other.serviceInfo.packageName = "org.example.other";
        other.serviceInfo.name = "org.example.other.UdidService";
        ComponentName component = new ComponentName(other.serviceInfo.packageName, other.serviceInfo.name);
        // Makes the package manager list this service for the GETUDID intent, so sync has one to
        // ask.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("org.OpenUDID.GETUDID"), other);
        // Binding the component yields this binder. It writes back the first int it reads, which
        // is the manager's random token, so the reply passes the token check; then it writes the
        // id.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeInt(data.readInt());
                reply.writeString("other-apps-id");
                return true;
            }
        });

        // sync is called directly here, and idleUntil lets the bound service's answer arrive.
        OpenUDID_manager.sync(app);
        assertTrue(AppRun.idleUntil(OpenUDID_manager::isInitialized));
        assertEquals("other-apps-id", OpenUDID_manager.getOpenUDID());
        assertEquals("other-apps-id", storedId());

        // The app's own service is expected to answer the same protocol: echo the token, 42 here,
        // then give the stored id.
        IBinder binder = Robolectric.buildService(OpenUDID_service.class).create().get().onBind(new Intent());
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInt(42);
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        assertEquals(42, reply.readInt());
        assertEquals("other-apps-id", reply.readString());
    }

    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        location.setLatitude(-33.87);
        location.setLongitude(151.21);
        return location;
    }

    @Test
    public void passiveFixesAreFilteredAndBroadcastToThisPackage() {
        // Starting the service lets it receive the fixes simulated below.
        Robolectric.buildService(KMLocationService.class).create().startCommand(0, 1);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The first fix, then one that is three minutes older, then one that is far less accurate.
        Location[] fixes = {fix("gps", 1_000_000, 10), fix("gps", 1_000_000 - 180_000, 10), fix("gps", 1_000_001, 500)};
        for (int i = 0; i < fixes.length; i++) {
            // Five seconds apart, past the service's four-second update interval.
            fixes[i].setElapsedRealtimeNanos(i * 5_000_000_000L);
            shadowOf(locationManager).simulateLocation(fixes[i]);
        }
        // Runs what the simulated fixes queued on the main looper before the broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> KMLocationService.BROADCAST_ACTION.equals(intent.getAction())).collect(Collectors.toList());
        // Only the first fix goes out. The second is three minutes older than it, and the third,
        // though one millisecond newer, has accuracy 500 against 10.
        assertEquals(1, sent.size());
        // The broadcast is expected to be limited to this app's package.
        assertEquals(app.getPackageName(), sent.get(0).getPackage());
        assertEquals(-33.87, sent.get(0).getDoubleExtra("Latitude", 0), 0);
        assertEquals(151.21, sent.get(0).getDoubleExtra("Longitude", 0), 0);
        assertEquals("gps", sent.get(0).getStringExtra("Provider"));
    }

    @Test
    public void isBetterLocationRules() {
        KMLocationService service = new KMLocationService();
        Location current = fix("gps", 1_000_000, 10);
        // A fix 121 seconds newer wins even at accuracy 900; one 121 seconds older loses even at
        // accuracy 1.
        assertTrue(service.isBetterLocation(fix("gps", 1_000_000 + 121_000, 900), current));
        assertFalse(service.isBetterLocation(fix("gps", 1_000_000 - 121_000, 1), current));
        // A fix only a second older wins by being more accurate, 5 against 10, even from another
        // provider.
        assertTrue(service.isBetterLocation(fix("network", 1_000_000 - 1_000, 5), current));
        // A fix a second newer but less accurate, 160 against 10, wins only from the same
        // provider, and not at 250.
        assertTrue(service.isBetterLocation(fix("gps", 1_000_000 + 1_000, 160), current));
        assertFalse(service.isBetterLocation(fix("network", 1_000_000 + 1_000, 160), current));
        assertFalse(service.isBetterLocation(fix("gps", 1_000_000 + 1_000, 250), current));
    }
}
