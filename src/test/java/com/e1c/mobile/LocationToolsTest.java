/*
 * Tests LocationTools, built for engine pointer 5, against Robolectric's location and notification
 * shadows, checking each result through the native calls Engine has recorded. Covers provider
 * queries, tracking with distance and time thresholds, provider status listening, failing Play
 * services connects, stored regions, geofence crossings handled with and without a started
 * activity, and overlapping region adds and removals. Regions live in the geofences.dat
 * preferences as Base64 of Java serialization keyed by id, which store writes directly.
 * Main-looper work is run explicitly with idle before results are read.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;
import android.util.Base64;

import com.e1c.stubs.Engine;
import com.e1c.stubs.ShadowGooglePlayServicesUtilLight;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.api.internal.zaag;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationToolsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The location shadow belongs to the application's LocationManager, whose providers and
     * locations the tests set.
     */
    private final ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    private ActivityController<App> app;

    @Before
    public void startApp() {
        app = Robolectric.buildActivity(App.class).setup();
        // Fine location is granted after setup in every test, and one test later denies it.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopApp() {
        // Skips the destroy when a test has already destroyed the activity itself, as the
        // no-activity test does.
        if (App.sActivity != null)
            app.destroy();
    }

    /**
     * Builds a gps location whose wall time and elapsed realtime both come from millis, e.g. 10000
     * ms gives 10000000000 ns.
     */
    private static Location fix(long millis, double latitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setTime(millis);
        location.setElapsedRealtimeNanos(millis * 1000000L);
        return location;
    }

    /**
     * Delivers a location, runs the main looper so the listener sees it, and returns every
     * location report so far, so the counts grow across calls.
     */
    private List<Engine.Call> fixesAfter(Location location) {
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return Engine.calls("LocationTools.NativeOnLocationChanged");
    }

    @Test
    public void queriesAnswerFromTheLocationManager() {
        LocationTools tools = new LocationTools(5L);
        locations.setProviderEnabled("gps", true);
        locations.setProviderEnabled("network", true);
        Location last = fix(10000, 55.75);
        locations.setLastKnownLocation("gps", last);

        assertTrue(tools.getEnabled());
        // With both providers enabled, gps is picked as the most accurate and network as the most
        // power-saving.
        assertEquals("gps", tools.getMostAcurateProvider(true));
        assertEquals("network", tools.getMostPowerSavingProvider(true));
        locations.setProviderEnabled("network", false);
        assertTrue(tools.getProviderEnabled("gps"));
        assertFalse(tools.getProviderEnabled("network"));
        List<String> enabled = new ArrayList<>();
        for (Object provider : tools.getProviders(true))
            enabled.add(((LocationProvider) provider).getName());
        assertTrue(enabled.contains("gps"));
        assertFalse(enabled.contains("network"));
        assertEquals(55.75, tools.getLastLocation("gps").getLatitude(), 0);

        // Without fine location permission, getEnabled turns false even though gps is still
        // enabled.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(tools.getEnabled());
    }

    @Test
    public void trackingReportsFixesPastBothThresholdsUntilStopped() {
        LocationTools tools = new LocationTools(5L);
        locations.setLastKnownLocation("gps", fix(10000, 55.750));
        // Thresholds are 100 m and 0.5 s, measured against the last known location at 10000 ms and
        // 55.750.
        LocationTools.LocationChangeHandler handler = tools.startProvider(7L, "gps", 100, 0.5);
        // 0.001 degree of latitude is about 111 m; 0.5 s is 500 ms, not 0.
        assertEquals(0, fixesAfter(fix(10300, 55.752)).size());
        // The 10300 location is 222 m away but only 300 ms later, so it is dropped. The 12000
        // location, 2000 ms and 222 m from the last known one, is reported, which shows that the
        // dropped location did not become the reference.
        assertEquals(1, fixesAfter(fix(12000, 55.752)).size());
        // 55.7525 is about 55 m from the reported 55.752, under 100 m, so nothing is added;
        // 55.7535 is about 167 m away, so it is reported.
        assertEquals(1, fixesAfter(fix(14000, 55.7525)).size());
        assertEquals(2, fixesAfter(fix(16000, 55.7535)).size());
        Engine.Call call = Engine.last("LocationTools.NativeOnLocationChanged");
        // The arguments are the pointer given to startProvider, the tool's own pointer and the
        // location.
        assertEquals(7L, call.arg(0));
        assertEquals(5L, call.arg(1));
        assertEquals(55.7535, ((Location) call.arg(2)).getLatitude(), 0);

        // After stopProvider, a far and late location adds no report.
        tools.stopProvider(handler);
        assertEquals(2, fixesAfter(fix(30000, 55.760)).size());
    }

    @Test
    public void providerSwitchesReachTheEngineWhileListening() {
        LocationTools tools = new LocationTools(5L);
        // Each switch of the network provider is reported with the tool's pointer, the provider
        // name and its new state once the main looper runs.
        tools.startProviderStatusListener();
        locations.setProviderEnabled("network", false);
        shadowOf(Looper.getMainLooper()).idle();
        Engine.Call call = Engine.last("LocationTools.NativeOnProviderStatusChanged");
        assertArrayEquals(new Object[] {5L, "network", false}, call.args);
        locations.setProviderEnabled("network", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, Engine.last("LocationTools.NativeOnProviderStatusChanged").arg(2));

        // After stopping, a further switch adds nothing, and the count stays at the two earlier
        // reports.
        tools.stopProviderStatusListener();
        locations.setProviderEnabled("network", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Engine.calls("LocationTools.NativeOnProviderStatusChanged").size());
    }

    @Test
    public void aFailedConnectLeavesMonitoringFailingAndStoredRegionsStillRead() throws Exception {
        LocationTools tools = new LocationTools(5L);
        // Without Play services the connect fails at once.
        ShadowGooglePlayServicesUtilLight.availability = ConnectionResult.SERVICE_MISSING;
        // The availability is a static shadow field, so it is restored in finally for later tests
        // even if connecting throws.
        try {
            tools.connectGoogleApiClient();
        } finally {
            ShadowGooglePlayServicesUtilLight.availability = ConnectionResult.SUCCESS;
        }
        // The failure is reported as false with 0 as the third argument.
        assertArrayEquals(new Object[] {5L, false, 0}, Engine.last("LocationTools.NativeOnOperationFinished").args);
        // With them, the device has no location service to bind: the client, which connects on its own
        // executor and reports on the main looper, tells of the failure.
        tools.connectGoogleApiClient();
        // This failure arrives later, so heard waits until a second report exists.
        List<Engine.Call> connects = InAppPurchaseTest.heard("LocationTools.NativeOnOperationFinished", 2);
        assertEquals(2, connects.size());
        assertArrayEquals(new Object[] {5L, false, 0}, connects.get(1).args);

        // Region operations on the unconnected tool each report false with 1 as the third
        // argument, three more calls in all.
        tools.addMonitoredRegion("home", 55.75, 37.61, 100, "d", "Home", "g");
        tools.removeMonitoredRegion(new String[] {"home"});
        tools.clearMonitoredRegions("g");
        List<Engine.Call> finished = Engine.calls("LocationTools.NativeOnOperationFinished");
        assertEquals(5, finished.size());
        for (Engine.Call call : finished.subList(2, 5))
            assertArrayEquals(new Object[] {5L, false, 1}, call.args);
        // Unconnected, it refuses new regions and has no region list to return.
        assertFalse(tools.checkRegionsAddingPossibility(1));
        assertNull(tools.getMonitoredRegions("g"));

        // A region written straight into the store is read back by the static getMonitoredRegion,
        // and an absent id gives null.
        store(new LocationTools.SimpleGeofence("home", 55.75, 37.61, 100, "d", "Home", "g"));
        assertEquals("Home", LocationTools.getMonitoredRegion(context, "home").getGeofencePresentation());
        assertNull(LocationTools.getMonitoredRegion(context, "work"));
        tools.disconnectGoogleApiClient();
    }

    @Test
    public void aCrossingReachesTheEngineAndNotifiesOnlyWhenTheActivityIsNotStarted() throws Exception {
        // The instance is not kept, yet the crossings below still reach the engine with pointer 5.
        new LocationTools(5L);
        LocationTools.SimpleGeofence home = store(new LocationTools.SimpleGeofence("home", 55.75, 37.61, 100, "d", "Home", "g"));
        // Engine answers the string lookup with this text, which becomes the notification text.
        Engine.answer("Utils.NativeLoadStringWithParam", "You are at Home");

        // Transition 1 is reported as 0 with the enter string id; transition 2 below is reported
        // as 1 with the exit one.
        cross(home, 1);
        Engine.Call crossed = Engine.last("LocationTools.NativeOnGeofenceBorderCrossed");
        assertEquals(5L, crossed.arg(0));
        assertEquals("home", ((LocationTools.SimpleGeofence) crossed.arg(1)).getGeofenceID());
        assertEquals(0, crossed.arg(2));
        assertEquals("g", crossed.arg(3));
        assertArrayEquals(new Object[] {"IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION", "Home"},
                Engine.last("Utils.NativeLoadStringWithParam").args);
        // While the activity is started, the crossing goes to the engine through
        // NativeProcessNotification, and no system notification is shown.
        assertArrayEquals(new Object[] {"g", "You are at Home", "Mobile", "home", true, false},
                Engine.last("PushNotificationService.NativeProcessNotification").args);
        assertTrue(notifications().getAllNotifications().isEmpty());

        // Once the activity is stopped, the crossing also posts a system notification that opens
        // App.
        app.pause().stop();
        cross(home, 2);
        assertEquals(1, Engine.last("LocationTools.NativeOnGeofenceBorderCrossed").arg(2));
        assertEquals("IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION", Engine.last("Utils.NativeLoadStringWithParam").arg(0));
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("You are at Home", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(App.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void withoutAnActivityTheNotificationCarriesTheCrossingToApp() throws Exception {
        // With the activity destroyed, nothing reaches the engine, and the notification text is
        // built without Engine's string lookup.
        app.destroy();
        LocationTools.SimpleGeofence home = store(new LocationTools.SimpleGeofence("home", 55.75, 37.61, 100, "d", "Home", "g"));

        cross(home, 4);
        assertTrue(Engine.calls("LocationTools.NativeOnGeofenceBorderCrossed").isEmpty());
        assertTrue(Engine.calls("PushNotificationService.NativeProcessNotification").isEmpty());
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("Entered the region Home", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Mobile", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(App.class.getName(), tap.getComponent().getClassName());
        // The tap Intent carries the text, the region's group as base, its id as data and the
        // local flag, handing the crossing to App.
        assertEquals("Entered the region Home", tap.getStringExtra("text"));
        assertEquals("g", tap.getStringExtra("base"));
        assertEquals("home", tap.getStringExtra("data"));
        assertTrue(tap.getBooleanExtra("local", false));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The notifications were cancelled, so the exit notification is the first one listed.
        cross(home, 2);
        assertEquals("Left the region Home", notifications().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void overlappingAddsAndRemovalsEachKeepTheirOwnRegions() {
        LocationTools tools = new LocationTools(5L);
        // Connected as onConnected leaves it, to a client that keeps each call for the test to answer.
        List<BasePendingResult<Status>> calls = new ArrayList<>();
        // These fields are set by reflection to mimic a connected tool. The client keeps each
        // request pending in calls instead of sending it, and answers on the main looper.
        ReflectionHelpers.setField(tools, "monitoredRegions", new ArrayList<>());
        ReflectionHelpers.setField(tools, "geofenceStore", context.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE));
        ReflectionHelpers.setField(tools, "apiClient", new zaag("") {
            @Override
            public <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T execute(T call) {
                calls.add((BasePendingResult<Status>) call);
                return call;
            }

            @Override
            public Looper getLooper() {
                return Looper.getMainLooper();
            }
        });

        // Both adds are issued before either result arrives, so each completion must store its own
        // region.
        tools.addMonitoredRegion("home", 55.75, 37.61, 100, "d", "Home", "g");
        tools.addMonitoredRegion("work", 55.76, 37.62, 100, "d", "Work", "g");
        // Completing every call and then running the looper delivers the callbacks, and the
        // regions come back in the order they were added.
        for (BasePendingResult<Status> call : calls)
            call.setResult(Status.RESULT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        LocationTools.SimpleGeofence[] regions = tools.getMonitoredRegions("g");
        assertEquals(2, regions.length);
        assertEquals("home", regions[0].getGeofenceID());
        assertEquals("work", regions[1].getGeofenceID());

        calls.clear();
        // A removal that lists home twice overlaps one for work; after both succeed, no region is
        // left in memory or in the store.
        tools.removeMonitoredRegion(new String[] {"home", "home"});
        tools.removeMonitoredRegion(new String[] {"work"});
        for (BasePendingResult<Status> call : calls)
            call.setResult(Status.RESULT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, tools.getMonitoredRegions("g").length);
        assertTrue(context.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    /**
     * Serializes the region and stores it Base64-encoded, with flag 0, under its id; commit writes
     * synchronously, so the next read sees it.
     */
    private LocationTools.SimpleGeofence store(LocationTools.SimpleGeofence region) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(region);
        context.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE).edit()
                .putString(region.getGeofenceID(), Base64.encodeToString(bytes.toByteArray(), 0)).commit();
        return region;
    }

    // Hands the service the Intent Play services sends on a crossing.
    private void cross(LocationTools.SimpleGeofence region, int transition) {
        ArrayList<byte[]> fences = new ArrayList<>();
        // The region is turned into a Play services geofence and serialized as a SafeParcelable,
        // the form the geofence list extra holds.
        fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) region.toGoogleGeofence()));
        Intent intent = new Intent(context, LocationTools.GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
        // onHandleIntent is called directly on a created service, so the crossing is handled
        // before cross returns.
        Robolectric.buildService(LocationTools.GeofenceTransitionsIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Shadow of the system notification manager, used to list posted notifications.
     */
    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
