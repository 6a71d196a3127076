/*
 * Manages location updates for the app through static state that getInstance initialises once.
 * requestLocationUpdates registers two broadcast receivers and asks the update requester to
 * deliver fixes to a broadcast PendingIntent. It also watches a preferred provider that is
 * currently disabled. Incoming fixes and provider changes go to a single LocationUpdateCallback,
 * and a provider-disabled broadcast triggers a fresh request. getCurrentLocation queries the
 * last-location finder on a background task. getInstance must run before the static methods, and
 * disableLocationUpdates expects an earlier requestLocationUpdates call.
 */
package com.cysavio.meat.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

public class BBLocationManager {
    private static final String TAG = "BBLocationManager";

    /**
     * volatile is needed for the double-checked locking in getInstance to publish a fully built
     * instance.
     */
    private static volatile BBLocationManager INSTANCE;


    /**
     * Every field is static, so all callers share one callback, one context and one set of
     * receivers.
     */
    private static LocationUpdateCallback locationCallback;
    private static Context ctx;
    private static Criteria activeCriteria;
    private static LocationManager locationManager;
    private static PendingIntent locationListenerPendingIntent;
    private static PendingIntent locationListenerPassivePendingIntent;
    private static BBLocationUpdateRequester locationUpdateRequester;
    private static ILastLocationFinder lastLocationFinder;
    /**
     * Guards against registering the receivers twice; it is set only after both registrations have
     * been made.
     */
    private static boolean receiversRegistered;

    private BBLocationManager(Context ctx){
        // Only the first caller's context is kept; later getInstance arguments are ignored.
        BBLocationManager.ctx = ctx;
        initialize();
    }

    /**
     * Allows this class to be used as a singleton.
     * @param ctx A valid Context object
     * @return Singleton instance of the BBLocationManager.
     */
    public static BBLocationManager getInstance(Context ctx){
        if(INSTANCE == null){
            synchronized (BBLocationManager.class){
                if(INSTANCE == null){
                    INSTANCE = new BBLocationManager(ctx);
                }
            }
        }
        return INSTANCE;
    }


    public static void requestLocationUpdates(){
        IntentFilter activeUpdateFilter = new IntentFilter(LocationConstants.ACTIVE_LOCATION_UPDATE );
        // On a repeated call, such as from locProviderDisabledReceiver, the receivers are skipped
        // but updates are still requested again.
        if(!receiversRegistered) {
            ctx.registerReceiver(activeUpdateReceiver, activeUpdateFilter );
        }
        // With the constants shown, this asks for updates at most every 900,000 ms (15 minutes) or
        // 5 units of distance.
        locationUpdateRequester.requestLocationUpdates(LocationConstants.MAX_TIME, LocationConstants.MAX_DISTANCE, activeCriteria, locationListenerPendingIntent );

        /**
         * Also monitor the provider status to see if it disabled while the Activity
         * is visible.
         */
        IntentFilter intentFilter = new IntentFilter(LocationConstants.ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED );
        if(!receiversRegistered) {
            ctx.registerReceiver(locProviderDisabledReceiver, intentFilter);
            receiversRegistered = true;
        }

        // Passing false lets getBestProvider consider disabled providers, and passing true limits
        // it to enabled ones.
        String bestProvider = locationManager.getBestProvider(activeCriteria, false);
        String bestAvailableProvider = locationManager.getBestProvider(activeCriteria, true);

        /**
         * If the best provider is not currently available, we'll monitor it to see if
         * it comes back online while we're running on another provider.
         */
        if(bestProvider != null && !(bestProvider.equals(bestAvailableProvider) )){
            // With zero time and distance the listener is told at once when this provider is
            // enabled, which re-runs requestLocationUpdates.
            locationManager.requestLocationUpdates(bestProvider, 0, 0, bestInactiveLocationProviderListener , ctx.getMainLooper() );
        }
    }

    public static void disableLocationUpdates(){
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
        // this method must follow requestLocationUpdates.
        ctx.unregisterReceiver(locProviderDisabledReceiver);
        ctx.unregisterReceiver(activeUpdateReceiver);
        receiversRegistered = false;
        locationManager.removeUpdates(locationListenerPendingIntent);
        locationManager.removeUpdates(bestInactiveLocationProviderListener);
        lastLocationFinder.cancel();
    }

    public static void getCurrentLocation(){
        if(lastLocationFinder !=null) {
            AsyncTask<Void, Void, Location> findLastLocationTask = new AsyncTask<Void, Void, Location>() {
                @Override
                protected Location doInBackground(Void... params) {
                    // Looks for a fix within MAX_DISTANCE (10 / 2 = 5) that is newer than now
                    // minus 900,000 ms.
                    return lastLocationFinder.getLastBestLocation(LocationConstants.MAX_DISTANCE, System.currentTimeMillis() - LocationConstants.MAX_TIME);
                }

                @Override
                protected void onPostExecute(Location lastKnownLocation) {
                    // onPostExecute runs on the UI thread; a null location with a callback set is
                    // silently dropped.
                    if(lastKnownLocation != null && locationCallback !=null) {
                        locationCallback.recentLocation(lastKnownLocation);
                    } else if(locationCallback == null){
                        Log.e(TAG, "BBLocationManager requires setLocationCallback(LocationUpdateCallback callback) to be called before performing an update." );
                    }
                }
            };

            // execute() must be called from the UI thread.
            findLastLocationTask.execute( );
        }
    }

    /**
     * The callback interface being used by BBLocationManager to communicate location updates to the
     * calling Activity.
     * @param callback The callback instance to be notified of location changes.
     */
    public static void setLocationCallback(LocationUpdateCallback callback){
        // Required before any update arrives; activeUpdateReceiver calls the callback without a
        // null check.
        locationCallback = callback;
    }

    private void initialize(){
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE );
        activeCriteria = new Criteria();
        // The constant is false, so low power is used instead of fine accuracy.
        if(LocationConstants.USE_GPS_WHEN_ACTIVITY_VISIBILE){
            activeCriteria.setAccuracy(Criteria.ACCURACY_FINE );
        } else {
            activeCriteria.setPowerRequirement(Criteria.POWER_LOW);
        }
        Intent activeIntent = new Intent(LocationConstants.ACTIVE_LOCATION_UPDATE);
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent (request code 0) on every call, which
        // lets removeUpdates cancel it later.
        locationListenerPendingIntent =	PendingIntent.getBroadcast(ctx, 0, activeIntent , PendingIntent.FLAG_UPDATE_CURRENT) ;
        locationUpdateRequester = new BBLocationUpdateRequester(locationManager);
        lastLocationFinder = new BBLastLocationFinder(ctx);
        // The instance listener field is already set here, because field initialisers run before
        // the constructor body calls initialize.
        lastLocationFinder.setChangedLocationListener(oneShotLastLocationUpdateListener );
    }

    /**
     * Listens for active location updates and passes them on to the location callback.
     */
    protected static BroadcastReceiver activeUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String location = "location";
            String providerEnabled = "providerEnabled";

            // "providerEnabled" and "location" are the standard LocationManager extra keys; a
            // false enabled flag is turned into the provider-disabled broadcast.
            if(intent.hasExtra(providerEnabled) && !intent.getBooleanExtra(providerEnabled, true)){
                Intent locationProviderDisabledIntent = new Intent(LocationConstants.ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED);
                context.sendBroadcast(locationProviderDisabledIntent);
            }

            if(intent.hasExtra(location)){

                // The fix arrives as a Parcelable extra and is cast back to Location.
                Location loc = (Location) intent.getExtras().get(location);
                locationCallback.activeUpdate(loc);
            }
        }
    };

    /**
     * A Broadcast receiver for passive location updates; the received location is not used.
     */
    protected static BroadcastReceiver passiveUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String location = "location";
            if(intent.hasExtra(location)){
                Location loc = (Location) intent.getExtras().get(location);
            }
        }
    };

    /**
     * Watches the best provider while it is disabled; only onProviderEnabled acts.
     */
    protected static LocationListener bestInactiveLocationProviderListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override
        public void onProviderEnabled(String provider) {
            requestLocationUpdates();
        }
        @Override
        public void onProviderDisabled(String provider) {}
        @Override
        public void onLocationChanged(Location location) {

        }
    };



    /**
     * Broadcast receiver that requests location updates again when the active
     * provider has been disabled.
     */
    protected static BroadcastReceiver locProviderDisabledReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            // The broadcast sent by activeUpdateReceiver has no extras, so the default false makes
            // providerDisabled true and updates are requested again with a new best provider.
            boolean providerDisabled = !intent.getBooleanExtra("providerEnabled", false);
            if(providerDisabled){
                requestLocationUpdates();

            }
        }
    };


    /**
     * Given to the last-location finder, which calls it when the current location differs from the
     * last known one.
     */
    protected LocationListener oneShotLastLocationUpdateListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }

        @Override
        public void onLocationChanged(Location location) {
            // Unlike activeUpdateReceiver, this path logs instead of throwing when no callback is
            // set.
            if(locationCallback !=null) {
                locationCallback.locationUpdate(location);
            } else {
                Log.e(TAG, "BBLocationManager requires setLocationCallback(LocationUpdateCallback callback) to be called before performing an update." );
            }
        }
    };

    /**
     * activeUpdate receives PendingIntent fixes, locationUpdate receives fixes from the finder's
     * listener, and recentLocation receives the result of getCurrentLocation.
     */
    public interface LocationUpdateCallback{
        public void activeUpdate(Location location);
        public void locationUpdate(Location location);
        public void recentLocation(Location location);
    }


}
