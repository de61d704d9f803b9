/*
 * Takes the location from the intent or, when the intent has none, from the freshest acceptable
 * last known fix, and forwards it through LocationChangedReceiver.startUpdateService. Nothing is
 * sent when neither source yields a location.
 */
package com.dalnerel.yellowandwhitepages.location.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.dalnerel.yellowandwhitepages.location.PlacesConstants;
import com.dalnerel.yellowandwhitepages.location.util.PlatformSpecificImplementationFactory;

/**
 * Receives the passive location updates' PendingIntent and hands the location to the location
 * update service. The pre-Froyo alarm carries no location; then the last known fix, if fresh
 * enough, is used.
 */
public class PassiveLocationChangedReceiver extends BroadcastReceiver {

    protected static String TAG = "PassiveLocationChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = null;
        if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
            location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
        } else {
            // The cut-off is an absolute time, now minus PASSIVE_MAX_TIME. getLastBestLocation
            // returns null unless a fix is newer than that and accurate to PASSIVE_MAX_DISTANCE
            // metres.
            location = PlatformSpecificImplementationFactory.getLastLocationFinder(context)
                    .getLastBestLocation(PlacesConstants.PASSIVE_MAX_DISTANCE,
                            System.currentTimeMillis() - PlacesConstants.PASSIVE_MAX_TIME);
        }
        Log.d(TAG, "Passive location: " + location);
        if (location != null) {
            LocationChangedReceiver.startUpdateService(context, location);
        }
    }
}
