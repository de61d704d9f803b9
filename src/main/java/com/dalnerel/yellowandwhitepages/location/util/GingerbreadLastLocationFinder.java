/*
 * Keeps the base class's search through last known fixes and replaces only how the one-off fix is
 * requested.
 */
package com.dalnerel.yellowandwhitepages.location.util;

import android.content.Context;
import android.util.Log;

/**
 * Gingerbread implementation of the Last Location Finder: the single update comes from
 * LocationManager.requestSingleUpdate on the best enabled coarse provider.
 */
public class GingerbreadLastLocationFinder extends LegacyLastLocationFinder {

    public GingerbreadLastLocationFinder(Context context) {
        super(context);
    }

    @Override
    protected void requestSingleUpdate() {
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            Log.d(TAG, "Requesting a single update from " + provider);
            // The platform delivers one fix and then drops the listener itself. The base
            // listener's removeUpdates still runs, and callbacks arrive on the main looper.
            locationManager.requestSingleUpdate(provider, singleUpdateListener,
                    context.getMainLooper());
        }
    }
}
