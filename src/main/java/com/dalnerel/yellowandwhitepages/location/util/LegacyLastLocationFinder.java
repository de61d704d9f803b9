/*
 * Finds a usable last known location across all providers and can supply a fresh one later.
 * getLastBestLocation scans the providers' cached fixes. When none qualifies and a listener was
 * set with setChangedLocationListener, it calls requestSingleUpdate, whose fix reaches
 * singleUpdateListener; that listener stops the updates and forwards the fix. cancel stops a
 * pending request. The listener must be set before getLastBestLocation is called, or no update is
 * requested.
 */
package com.dalnerel.yellowandwhitepages.location.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.dalnerel.yellowandwhitepages.location.util.base.ILastLocationFinder;

/**
 * Legacy implementation of the Last Location Finder: looks through the last known fixes of all
 * providers, and when none is recent and accurate enough asks the best enabled coarse provider
 * for one update that goes to the listener.
 */
public class LegacyLastLocationFinder implements ILastLocationFinder {

    protected static String TAG = "LastLocationFinder";

    protected LocationListener locationListener;
    protected LocationManager locationManager;
    /**
     * Only coarse accuracy is required, so getBestProvider may pick any enabled provider that
     * meets it.
     */
    protected Criteria criteria;
    protected Context context;

    public LegacyLastLocationFinder(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    }

    /**
     * Picks the most accurate fix newer than minTime, or else the newest one. Returns it only if
     * it is newer than minTime (an absolute time in ms) and accurate to minDistance metres;
     * otherwise returns null and, if a listener is set, requests a single update for it.
     */
    public Location getLastBestLocation(int minDistance, long minTime) {
        Location bestResult = null;
        // Sentinels: MAX_VALUE means no fix newer than minTime has been taken yet, and only then
        // may an older fix win on time.
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;

        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                float accuracy = location.getAccuracy();
                long time = location.getTime();
                // A fix newer than minTime wins on accuracy, and once one has won, older fixes are
                // skipped. Example: minTime 1000 with fixes (time 1500, 50 m) and (time 2000, 20
                // m) keeps the 20 m fix.
                if (time > minTime && accuracy < bestAccuracy) {
                    bestResult = location;
                    bestAccuracy = accuracy;
                    bestTime = time;
                } else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                    bestResult = location;
                    bestTime = time;
                }
            }
        }

        // bestTime > minTime rules out the fallback older fix, so only a recent and accurate
        // enough fix is returned; e.g. a recent 80 m fix with minDistance 50 gives null.
        if (bestResult != null && bestTime > minTime && bestAccuracy <= minDistance) {
            return bestResult;
        }
        if (locationListener != null) {
            requestSingleUpdate();
        }
        return null;
    }

    /** Listens on the best enabled provider and stops after the first fix. */
    protected void requestSingleUpdate() {
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            Log.d(TAG, "Requesting a single update from " + provider);
            // Zero time and distance ask for the first fix as soon as it comes; the listener
            // removes itself after receiving it.
            locationManager.requestLocationUpdates(provider, 0, 0, singleUpdateListener,
                    context.getMainLooper());
        }
    }

    protected LocationListener singleUpdateListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.d(TAG, "Single location update received: " + location.getLatitude() + ","
                    + location.getLongitude());
            // Removing first ends the request before the caller is told, so further fixes from
            // this request stop.
            locationManager.removeUpdates(singleUpdateListener);
            // The listener may have been set to null since the request; the fix is then only
            // logged.
            if (locationListener != null) {
                locationListener.onLocationChanged(location);
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    public void setChangedLocationListener(LocationListener oneShotLocationUpdateListener) {
        locationListener = oneShotLocationUpdateListener;
    }

    public void cancel() {
        // Stops a single update that has not yet delivered its fix; the changed-location listener
        // stays set.
        locationManager.removeUpdates(singleUpdateListener);
    }
}
