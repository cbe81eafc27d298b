/*
 * Bridges Android location services and Play Services geofencing to native code. Native code
 * builds an instance, connects the Play Services client, starts or stops provider listeners, and
 * adds, lists or removes circular regions, with each result coming back through a static native
 * callback. Geofences are kept in two places. One is an in-memory list that exists only while the
 * client is connected; the other is a private preferences file holding each region,
 * Java-serialized and Base64-encoded, under its id. Add and remove results arrive asynchronously
 * and change both stores only on success. Boundary crossings reach the intent service, which reads
 * regions back from the file alone.
 */
package com.e1c.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofencingRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class LocationTools {
    /**
     * Static, so the last constructed instance decides it. The static transition handler and both
     * listener classes all report to this same native context.
     */
    private static long nativeContext;

    private LocationManager locationManager;
    /**
     * Null until the client connects and null again after disconnect. Add, remove and clear treat
     * null as not connected and report failure with operation type 1. It is rebuilt from the
     * preferences file on each connection.
     */
    private List<SimpleGeofence> monitoredRegions;
    /**
     * Holds the region of the latest add, which buildGeofencingRequest sends; each add's callback
     * stores its own region, so a second add before the first result arrives loses neither.
     */
    private SimpleGeofence pendingGeofence;
    /**
     * The private preferences file "geofences.dat". Keys are region ids and values are the Base64
     * strings from serializeGeofence. It is assigned in onConnected, so it is only usable once the
     * client has connected.
     */
    private SharedPreferences geofenceStore;
    /**
     * Filled by clearMonitoredRegions or removeMonitoredRegion; removeRegionsById hands the list to
     * its async remove callback, so overlapping removals each remove their own regions.
     */
    private List<SimpleGeofence> regionsToRemove;
    /**
     * Created on the first start and reused afterwards, so its provider list is the one taken at
     * that moment.
     */
    private ProviderStatusListener providerStatusListener;
    private com.google.android.gms.common.api.GoogleApiClient apiClient;

    @Keep
    public LocationTools(long nativeObject) {
        nativeContext = nativeObject;
        // Needs App.sActivity to exist when native code constructs the object.
        locationManager = (LocationManager)App.sActivity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Target of the PendingIntent built in addMonitoredRegion. Play Services delivers each
     * transition intent here, and as an IntentService it handles them one at a time off the main
     * thread.
     */
    public static class GeofenceTransitionsIntentService extends IntentService {

        public GeofenceTransitionsIntentService() {
            super("GeofenceTransitionsIntentService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            LocationTools.handleGeofenceTransition(this, intent);
        }
    }

    /**
     * Immutable once built. It is Serializable so it can round-trip through the preferences file
     * via serializeGeofence and deserializeGeofence.
     */
    public static class SimpleGeofence implements Serializable {
        private String geofenceId;
        private double latitude;
        private double longitude;
        private float radius;
        private String geofenceData;
        private String presentation;
        private String group;

        public SimpleGeofence(String newGeofenceId, double newLatitude, double newLongitude, float newRadius, String newGeofenceData, String newPresentation, String newGeofenceGroup) {
            geofenceId = newGeofenceId;
            latitude = newLatitude;
            longitude = newLongitude;
            radius = newRadius;
            geofenceData = newGeofenceData;
            presentation = newPresentation;
            group = newGeofenceGroup;
        }

        @Keep
        public String getGeofenceData() {
            return geofenceData;
        }

        @Keep
        public String getGeofenceID() {
            return geofenceId;
        }

        @Keep
        public String getGeofencePresentation() {
            return presentation;
        }

        @Keep
        public double getLatitude() {
            return latitude;
        }

        @Keep
        public double getLongitude() {
            return longitude;
        }

        @Keep
        public float getRadius() {
            return radius;
        }

        /**
         * Transition types 3 is the bitwise OR of the enter (1) and exit (2) flags, so Play
         * Services reports entering and leaving but is not asked for dwelling. The request id is
         * the region id, which handleGeofenceTransition later uses as the preferences key.
         */
        public com.google.android.gms.location.Geofence toGoogleGeofence() {
            return new com.google.android.gms.location.Geofence.Builder()
                    .setRequestId(geofenceId)
                    .setCircularRegion(latitude, longitude, radius)
                    .setExpirationDuration(com.google.android.gms.location.Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(3)
                    .build();
        }

        public String getGeofenceGroup() {
            return group;
        }
    }

    /**
     * Forwards only provider enable and disable events to native code. The location fixes it
     * receives are ignored; the subscription in start is what makes the manager deliver these
     * provider callbacks.
     */
    class ProviderStatusListener implements LocationListener {
        List<String> providers;

        public ProviderStatusListener() {
            // getProviders(false) lists every provider, enabled or not, so a provider that is off
            // now can later report being turned on.
            providers = locationManager.getProviders(false);
        }

        public void start() {
            for (int i = 0; i < providers.size(); i++) {
                // Each provider is subscribed with a one-hour minimum interval (3600 * 1000 ms)
                // and a 1000 m minimum distance, which keeps fix traffic low while the status
                // callbacks still arrive.
                locationManager.requestLocationUpdates(providers.get(i), 3600 * 1000, 1000, this);
            }
        }

        public void stop() {
            locationManager.removeUpdates(this);
        }

        /**
         * Reports false; onProviderEnabled reports true for the same provider name.
         */
        public void onProviderDisabled(String provider) {
            NativeOnProviderStatusChanged(nativeContext, provider, false);
        }

        public void onLocationChanged(Location location) {}
        public void onProviderEnabled(String provider) {
            NativeOnProviderStatusChanged(nativeContext, provider, true);
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    /**
     * Filters raw fixes for one native consumer, identified by nativeHandle. startProvider creates
     * and enables it, and stopProvider disables it.
     */
    class LocationChangeHandler implements LocationListener {
        private long nativeHandle;
        private float minDistance;
        private long minTime;
        private Location lastLocation;
        private boolean enabled;

        @Keep
        public LocationChangeHandler(long nativeObject) {
            nativeHandle = nativeObject;
        }

        /**
         * Time is in milliseconds and distance in metres. The given location seeds the comparison
         * and may be null.
         */
        public void enable(float distance, long time, Location location) {
            minDistance = distance;
            minTime = time;
            lastLocation = location;
            enabled = true;
        }

        /**
         * Clearing lastLocation means a later enable starts only from the seed it is given.
         */
        public void stop() {
            lastLocation = null;
            enabled = false;
        }

        @Override
        public void onLocationChanged(Location location) {
            // A fix passes when there is no previous fix, or when both the elapsed time and the
            // distance reach their minimums. Example: with minTime 10000 ms and minDistance 50 m,
            // a fix 12 s later but only 30 m away is dropped. lastLocation then stays unchanged,
            // so the next fix is measured against the older one.
            if (enabled && (lastLocation == null
                    || ((location.getTime() - lastLocation.getTime() >= minTime && location.distanceTo(lastLocation) >= minDistance)))) {
                lastLocation = location;
                NativeOnLocationChanged(nativeHandle, nativeContext, location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    /**
     * Native callbacks. In this file NativeOnOperationFinished gets type 0 for connection outcomes
     * and type 1 for add and remove outcomes.
     */
    static native void NativeOnLocationChanged(long nativeHandle, long nativeContext, Location location);
    static native void NativeOnOperationFinished(long nativeContext, boolean result, int typeOperation);
    static native void NativeOnProviderStatusChanged(long nativeContext, String provider, boolean status);
    static native void NativeOnGeofenceBorderCrossed(long nativeContext, SimpleGeofence geoFence, int typeBorderCrossed, String group);

    /**
     * Java-serializes the region and Base64-encodes it so it can be stored as a preference string.
     * Returns null if serialization throws.
     */
    private String serializeGeofence(SimpleGeofence geofence) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        String result = null;
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(geofence);
            out.close();
            result = new String(Base64.encode(bos.toByteArray(), Base64.DEFAULT));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reverses serializeGeofence. A null string, such as a missing preference, yields null. A
     * stream or class error is printed and also yields null, so callers skip that entry.
     */
    public static SimpleGeofence deserializeGeofence(String data) {
        if (data == null) {
            return null;
        }

        byte[] array = Base64.decode(data, Base64.DEFAULT);

        SimpleGeofence geofence = null;
        ObjectInputStream is;
        try {
            is = new ObjectInputStream(new ByteArrayInputStream(array));
            geofence = (SimpleGeofence)is.readObject();
            is.close();
        }
        catch (StreamCorruptedException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return geofence;
    }

    /**
     * Runs for each Play Services transition intent. Enter and dwell map to crossing type 0 and
     * exit maps to 1. Each triggering fence is looked up in the preferences file, not in
     * monitoredRegions, and ids with no stored region are skipped. If the activity is alive,
     * native code is told and the notification is processed natively, and a system notification is
     * posted only when the activity is not started. Without the activity, the text comes from
     * Android resources and the notification carries its data as intent extras.
     */
    public static void handleGeofenceTransition(Context context, Intent intent) {
        com.google.android.gms.location.GeofencingEvent event = com.google.android.gms.location.GeofencingEvent.fromIntent(intent);

        String appName = context.getResources().getString(AppResources.StringResources.app_name);

        // A null event, or one carrying an error code, is ignored without any report.
        if (event != null && !event.hasError()) {
            int geofenceTransition = event.getGeofenceTransition();

            // 1 - enter, 4 - dwell, 2 - exit
            if (geofenceTransition == com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER
                    || geofenceTransition == com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL
                    || geofenceTransition == com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT
                    ) {
                for (com.google.android.gms.location.Geofence fence : event.getTriggeringGeofences()) {
                    String geofenceId = fence.getRequestId();
                    SimpleGeofence geofence;
                    String notificationText;
                    String notificationData;
                    int geofenceExit = geofenceTransition == com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER
                            || geofenceTransition == com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL ? 0 : 1;

                    geofence = getMonitoredRegion(context, geofenceId);

                    if (geofence != null) {
                        notificationData = geofenceId;
                        notificationText = geofence.getGeofencePresentation();
                        String group = geofence.getGeofenceGroup();

                        PendingIntent pendingIntent;
                        int notificationId;

                        if (App.sActivity != null) {
                            // Native string lookup by resource name, with the region presentation
                            // passed as the parameter.
                            String notificationName = (geofenceExit == 0 ? "IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION" : "IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION");

                            notificationText = Utils.NativeLoadStringWithParam(notificationName, notificationText);

                            // The crossing type (0 enter or dwell, 1 exit) and the group reach
                            // native code before any notification work.
                            NativeOnGeofenceBorderCrossed(nativeContext, geofence, geofenceExit, group);
                            PushNotificationService.NativeProcessNotification(group, notificationText, appName, notificationData, true, false);

                            // When the activity is started, the native processing above is the
                            // only delivery; no system notification is posted for this fence.
                            if (App.sActivity.started) {
                                continue;
                            }

                            notificationId = PushNotificationService.generateNotificationId();
                            Intent notificationIntent = new Intent(context, App.class);
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            // The fresh notification id doubles as the request code, so each fence
                            // gets its own PendingIntent instead of one shared with an earlier
                            // notification.
                            pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, 0);
                        }
                        else {
                            String presentation = notificationText;

                            if (geofenceExit == 0) {
                                notificationText = context.getResources().getString(AppResources.StringResources.IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION);
                            }
                            else {
                                notificationText = context.getResources().getString(AppResources.StringResources.IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION);
                            }

                            // Example: resource text T and presentation "Office" give "T Office".
                            notificationText += " " + presentation;

                            notificationId = PushNotificationService.generateNotificationId();
                            Intent notificationIntent = new Intent(context, App.class);
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // The extras carry text, group, region id, a local flag and the
                            // notification id to the App activity that the intent launches.
                            notificationIntent.putExtra("text", notificationText);
                            notificationIntent.putExtra("base", group);
                            notificationIntent.putExtra("data", notificationData);
                            notificationIntent.putExtra("local", true);
                            notificationIntent.putExtra("runid", notificationId);

                            // Extras are not part of intent matching. With flags 0, a repeated
                            // request code would reuse an existing PendingIntent with its old
                            // extras, so the unique notificationId keeps each notification's data
                            // separate.
                            pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, 0);
                        }

                        PushNotificationService.showNotification(context, notificationText, appName, "default", 0, pendingIntent, null, notificationId);
                    }
                }
            }
        }
    }

    @Keep
    public static SimpleGeofence getMonitoredRegion(Context context, String geofenceId) {
        SharedPreferences geofenceStore = context.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);
        String serializedGeofence = geofenceStore.getString(geofenceId, null);
        return deserializeGeofence(serializedGeofence);
    }

    /**
     * An empty id list finishes at once with failure. Otherwise the result reports the remove
     * status; when it failed, storage and the list stay untouched.
     */
    private void removeRegionsById(List<String> geofenceIds) {
        if (geofenceIds.size() > 0) {
            // This removal's own regions: a later call replaces the field before this result arrives.
            final List<SimpleGeofence> regions = regionsToRemove;
            // Ids are removed from Play Services first; the store and the list change only in the
            // callback, after a successful status.
            com.google.android.gms.location.LocationServices.GeofencingApi.removeGeofences(apiClient, geofenceIds).setResultCallback(
                    new com.google.android.gms.common.api.ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                //Ok.
                                SharedPreferences.Editor editor = geofenceStore.edit();

                                for (SimpleGeofence geofence : regions) {
                                    // Matched by object identity: these are the same instances
                                    // collected from monitoredRegions, since SimpleGeofence does
                                    // not override equals. A region listed twice, or removed
                                    // already, is no longer there and is skipped.
                                    String regionId = geofence.getGeofenceID();

                                    editor.remove(regionId);
                                    monitoredRegions.remove(geofence);
                                }

                                // commit writes synchronously, so the file already matches the
                                // list when native code hears the result.
                                editor.commit();
                            }

                            NativeOnOperationFinished(nativeContext, status.isSuccess(), 1);
                        }
                    }
            );
        } else {
            NativeOnOperationFinished(nativeContext, false, 1);
        }
    }

    /**
     * Precondition: pendingGeofence is set, as addMonitoredRegion does just before this call. The
     * request holds that one region only.
     */
    private GeofencingRequest buildGeofencingRequest() {
        List<com.google.android.gms.location.Geofence> geofences = new ArrayList<>();
        geofences.add(pendingGeofence.toGoogleGeofence());

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofences(geofences);

        return builder.build();
    }

    /**
     * Requires a connected client, meaning monitoredRegions is not null. The region is registered
     * with Play Services first and is recorded in the list and file only after a successful
     * result. The radius arrives as a double and is narrowed to float.
     */
    @Keep
    public void addMonitoredRegion(String geofenceId, double latitude, double longitude, double radius, String data, String presentation, String group) {
        if (monitoredRegions != null) {
            // This add's own region: a later add replaces the field before this result arrives.
            final SimpleGeofence geofence = new SimpleGeofence(geofenceId, latitude, longitude, (float) radius, data, presentation, group);
            pendingGeofence = geofence;

            Intent pIntent = new Intent(App.sActivity, GeofenceTransitionsIntentService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every add reuse one PendingIntent to
            // the transition service, so all regions report through the same intent.
            PendingIntent pendingIntent = PendingIntent.getService(App.sActivity, 0, pIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            com.google.android.gms.location.LocationServices.GeofencingApi.addGeofences(apiClient, buildGeofencingRequest(), pendingIntent).setResultCallback(
                    new com.google.android.gms.common.api.ResultCallback<Status>() {

                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) { //Ok.
                                monitoredRegions.add(geofence);

                                SharedPreferences.Editor editor = geofenceStore.edit();
                                // Stored under its id, the same key that handleGeofenceTransition
                                // and getMonitoredRegion read.
                                editor.putString(geofence.getGeofenceID(), serializeGeofence(geofence));
                                editor.commit();
                            } else {
                                pendingGeofence = null;
                            }

                            // As with removal, the status is passed on.
                            NativeOnOperationFinished(nativeContext, status.isSuccess(), 1);
                        }
                    });
        } else {
            NativeOnOperationFinished(nativeContext, false, 1);
        }
    }

    @Keep
    public boolean checkRegionsAddingPossibility(int amount) {
        // Example: with 97 regions monitored, amount 3 gives 3 <= 3, which is true; amount 4 gives
        // false. Also false while not connected.
        return monitoredRegions != null && amount <= (100 - monitoredRegions.size());
    }

    /**
     * Removes every region of one group, comparing group names by content. If no region matches,
     * the empty id list still ends in a failure report from removeRegionsById.
     */
    @Keep
    public void clearMonitoredRegions(String geofenceGroup) {
        if (monitoredRegions != null) {
            // Replaced, not cleared, so a removal still waiting for its result keeps the list it
            // captured.
            regionsToRemove = new ArrayList<>();

            List<String> geofenceIds = new ArrayList<>();

            for (SimpleGeofence geofence : monitoredRegions) {
                if (geofence.getGeofenceGroup().contentEquals(geofenceGroup)) {
                    geofenceIds.add(geofence.getGeofenceID());
                    regionsToRemove.add(geofence);
                }
            }

            removeRegionsById(geofenceIds);
        } else {
            NativeOnOperationFinished(nativeContext, false, 1);
        }
    }

    /**
     * On connection, onConnected reloads monitoredRegions from the file, which enables the region
     * methods, and reports type 0 success. Unavailable Play Services or a failed connection
     * reports type 0 failure instead.
     */
    @Keep
    public void connectGoogleApiClient() {
        if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.sActivity) == ConnectionResult.SUCCESS) {
            apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(App.sActivity)
                    .addApi(com.google.android.gms.location.LocationServices.API)
                    .addConnectionCallbacks(
                            new com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnectionSuspended(int i) {
                                }

                                @Override
                                public void onConnected(Bundle bundle) {
                                    // Rebuilt from scratch on each connection, so regions stored
                                    // in earlier runs come back and a reconnect adds no
                                    // duplicates.
                                    monitoredRegions = new ArrayList<SimpleGeofence>();
                                    geofenceStore = App.sActivity.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);

                                    for (Map.Entry<String, ?> entry : geofenceStore.getAll().entrySet()) {
                                        String key = entry.getKey();
                                        String serializedGeofence = geofenceStore.getString(key, null);
                                        SimpleGeofence geofence = deserializeGeofence(serializedGeofence);
                                        // Entries that fail to decode are skipped but stay in the
                                        // file.
                                        if (geofence != null) {
                                            monitoredRegions.add(geofence);
                                        }
                                    }
                                    NativeOnOperationFinished(nativeContext, true, 0);
                                }
                            })
                    .addOnConnectionFailedListener(
                            new com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener() {
                                @Override
                                public void onConnectionFailed(ConnectionResult connectionResult) {
                                    NativeOnOperationFinished(nativeContext, false, 0);
                                }
                            })
                    .build();

            apiClient.connect();
        }
        else {
            NativeOnOperationFinished(nativeContext, false, 0);
        }
    }

    /**
     * Nulling the list sends the region methods back to their not-connected failure path. The
     * preferences file is kept for the next connection.
     */
    @Keep
    public void disconnectGoogleApiClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }

        monitoredRegions = null;
    }

    @Keep
    public boolean getEnabled() {
        // Only fine location permission is checked. After that, either the gps provider or the
        // network provider being on is enough.
        return hasLocationPermission() && (locationManager.isProviderEnabled("gps") || locationManager.isProviderEnabled("network"));
    }

    @Keep
    public Location getLastLocation(String providerName) {
        return locationManager.getLastKnownLocation(providerName);
    }

    /**
     * Returns null when not connected. Otherwise returns the group's regions sorted by
     * presentation, ignoring case, so "beta" and "Alpha" come out as "Alpha", "beta". Returns an
     * empty array when no region matches.
     */
    @Keep
    public SimpleGeofence[] getMonitoredRegions(String geofenceGroup) {
        List<SimpleGeofence> geofences = new ArrayList<>();
        SimpleGeofence[] result = null;
        if (monitoredRegions != null) {
            for (SimpleGeofence geofence : monitoredRegions) {
                if (geofence.getGeofenceGroup().contentEquals(geofenceGroup)) {
                    geofences.add(geofence);
                }
            }

            Collections.sort(geofences, new Comparator<SimpleGeofence>() {
                @Override
                public int compare(SimpleGeofence geofence1, SimpleGeofence geofence2) {
                    return geofence1.getGeofencePresentation().compareToIgnoreCase(geofence2.getGeofencePresentation());
                }
            });

            result = new SimpleGeofence[geofences.size()];

            geofences.toArray(result);
        }
        return result;
    }

    @Keep
    public String getMostAcurateProvider(boolean enabledOnly) {
        // The criteria ask only for fine accuracy. getBestProvider chooses among providers meeting
        // them, limited to enabled ones when enabledOnly is true.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        return locationManager.getBestProvider(criteria, enabledOnly);
    }

    @Keep
    public String getMostPowerSavingProvider(boolean enabledOnly) {
        // The same lookup as above, but the only criterion is low power use.
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return locationManager.getBestProvider(criteria, enabledOnly);
    }

    @Keep
    public boolean getProviderEnabled(String providerName) {
        return locationManager.isProviderEnabled(providerName);
    }

    @Keep
    public Object[] getProviders(boolean enabled) {
        List<String> providerNames = locationManager.getProviders(enabled);
        // The array keeps the order of the names list, with one LocationProvider per name.
        LocationProvider[] providers = new LocationProvider[providerNames.size()];

        for (int i = 0; i < providerNames.size(); i++) {
            providers[i] = locationManager.getProvider(providerNames.get(i));
        }

        return providers;
    }

    public boolean hasLocationPermission() {
        boolean res = true;

        int permissionCheck = ContextCompat.checkSelfPermission(App.sActivity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            res = false;
        }

        return res;
    }

    /**
     * For each requested id, every monitored region with that id is collected. Unknown ids are
     * skipped, and if nothing matches, the removal reports failure.
     */
    @Keep
    public void removeMonitoredRegion(String[] geofenceIds) {
        if (monitoredRegions != null) {
            List<String> idsToRemove;
            regionsToRemove = new ArrayList<>();

            idsToRemove = new ArrayList<>();

            for (String geofenceId : geofenceIds) {
                for (SimpleGeofence geofence : monitoredRegions) {
                    if (geofenceId.contentEquals(geofence.getGeofenceID())) {
                        idsToRemove.add(geofenceId);
                        regionsToRemove.add(geofence);
                    }
                }
            }

            removeRegionsById(idsToRemove);
        } else {
            NativeOnOperationFinished(nativeContext, false, 1);
        }
    }

    /**
     * time is in seconds and distance in metres. The handler filters by both, while the manager is
     * asked for an interval of at least one second and no distance limit. Example: time 0.5 gives
     * a 500 ms handler minimum but a 1000 ms request interval; time 30 gives 30000 ms for both.
     * The last known fix seeds the filter, so the first new fix must be late and far enough from
     * it; if there is no last fix, the first one passes.
     */
    @SuppressLint("getLastKnownLocation")
    @Keep
    public LocationChangeHandler startProvider(long nativeHandle, String providerName, double distance, double time) {
        LocationChangeHandler listener = new LocationChangeHandler(nativeHandle);
        listener.enable((float)distance, (long)(time * 1000), locationManager.getLastKnownLocation(providerName));
        locationManager.requestLocationUpdates(providerName, (long)Math.max(1000.0, time * 1000), 0, listener);

        return listener;
    }

    @Keep
    public void startProviderStatusListener() {
        // Created once and then reused, so later starts resubscribe the same listener.
        if (providerStatusListener == null) {
            providerStatusListener = new ProviderStatusListener();
        }

        providerStatusListener.start();
    }

    /**
     * Removing updates first stops new callbacks, and stop then disables the handler so any
     * callback already queued is dropped. A null handler is ignored.
     */
    @Keep
    public void stopProvider(LocationChangeHandler handler) {
        if (handler != null) {
            locationManager.removeUpdates(handler);
            handler.stop();
        }
    }

    @Keep
    public void stopProviderStatusListener() {
        // Relies on startProviderStatusListener having created the listener.
        providerStatusListener.stop();
    }
}
