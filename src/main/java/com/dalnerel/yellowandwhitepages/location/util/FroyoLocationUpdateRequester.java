/*
 * Requests location fixes from the passive provider, which only reports locations that other
 * requests on the device have already obtained. The fixes are delivered through the supplied
 * PendingIntent rather than a listener callback.
 */
package com.dalnerel.yellowandwhitepages.location.util;

import android.app.PendingIntent;
import android.location.LocationManager;

import com.dalnerel.yellowandwhitepages.location.PlacesConstants;
import com.dalnerel.yellowandwhitepages.location.util.base.LocationUpdateRequester;

/**
 * The Froyo implementation of the LocationUpdateRequester.
 * 
 */
public class FroyoLocationUpdateRequester extends LocationUpdateRequester {
    
    public FroyoLocationUpdateRequester(LocationManager locationManager) {
        super(locationManager);
    }
    
    @Override
    public void requestPassiveLocationUpdates(long interval, long distance,
            PendingIntent pendingIntent) {
        // Minimum time and distance come from PlacesConstants.
        locationManager.requestLocationUpdates(
                LocationManager.PASSIVE_PROVIDER,
                PlacesConstants.MAX_TIME,
                PlacesConstants.MAX_DISTANCE, 
                pendingIntent);
    }
    
}
