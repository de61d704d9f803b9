/*
 * Holds the LocationManager used by both kinds of request. Subclasses must supply passive requests
 * and may keep or override the active one. Results are never returned to the caller; they go to
 * the PendingIntent the caller passes in.
 */
package com.dalnerel.yellowandwhitepages.location.util.base;

import android.app.PendingIntent;
import android.location.Criteria;
import android.location.LocationManager;

/**
 * Abstract base class that can be extended to provide active and passive location updates
 * optimized for each platform release. Updates are delivered to PendingIntents.
 */
public abstract class LocationUpdateRequester {

    protected LocationManager locationManager;

    protected LocationUpdateRequester(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /**
     * Requests active updates from the best enabled provider for the criteria. Does nothing when
     * no provider is enabled.
     */
    public void requestLocationUpdates(long minTime, long minDistance, Criteria criteria,
            PendingIntent pendingIntent) {
        // With enabledOnly set to true, a disabled provider is never chosen, even if it fits the
        // criteria better. When no provider is on, the call is dropped silently, with no retry.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            locationManager.requestLocationUpdates(provider, minTime, minDistance, pendingIntent);
        }
    }

    /**
     * Requests updates that come only when something else fixes the location.
     */
    public abstract void requestPassiveLocationUpdates(long minTime, long minDistance,
            PendingIntent pendingIntent);
}
