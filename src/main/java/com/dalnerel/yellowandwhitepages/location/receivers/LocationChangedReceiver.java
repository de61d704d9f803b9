/*
 * Reads the two extras a LocationManager PendingIntent may carry. A provider-enabled extra set to
 * false is rebroadcast as an app action, and a location extra starts the update service with that
 * location. One intent may carry both, and both are then handled. startUpdateService is also
 * called by the passive receiver, so both routes reach the same service.
 */
package com.dalnerel.yellowandwhitepages.location.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.dalnerel.yellowandwhitepages.location.PlacesConstants;
import com.dalnerel.yellowandwhitepages.location.services.EclairLocationUpdateService;
import com.dalnerel.yellowandwhitepages.location.services.LocationUpdateService;

/**
 * Receives the active location updates' PendingIntent. A new location goes to the location
 * update service; a disabled provider is announced so the search screen can request updates from
 * the next best one.
 */
public class LocationChangedReceiver extends BroadcastReceiver {

    protected static String TAG = "LocationChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
            // Only an explicit false triggers the broadcast; a provider being enabled sends
            // nothing.
            if (!intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, true)) {
                Log.d(TAG, "Active provider disabled");
                Intent providerDisabledIntent = new Intent(
                        PlacesConstants.ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED);
                context.sendBroadcast(providerDisabledIntent);
            }
        }
        if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
            // Read through the extras bundle and cast, since the key holds a Location object.
            Location location = (Location) intent.getExtras().get(
                    LocationManager.KEY_LOCATION_CHANGED);
            Log.d(TAG, "Active location changed: " + location);
            startUpdateService(context, location);
        }
    }

    /** Hands the location to the update service, which decides whether the server hears of it. */
    static void startUpdateService(Context context, Location location) {
        // The service class is chosen by platform: LocationUpdateService where SUPPORTS_FROYO
        // holds, EclairLocationUpdateService otherwise.
        Intent updateServiceIntent = new Intent(context,
                PlacesConstants.SUPPORTS_FROYO ? LocationUpdateService.class
                        : EclairLocationUpdateService.class);
        updateServiceIntent.putExtra(PlacesConstants.EXTRA_KEY_LOCATION, location);
        context.startService(updateServiceIntent);
    }
}
