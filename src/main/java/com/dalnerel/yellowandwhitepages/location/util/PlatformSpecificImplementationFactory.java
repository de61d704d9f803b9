package com.dalnerel.yellowandwhitepages.location.util;

import android.app.AlarmManager;
import android.content.Context;
import android.location.LocationManager;

import com.dalnerel.yellowandwhitepages.location.PlacesConstants;
import com.dalnerel.yellowandwhitepages.location.util.base.ILastLocationFinder;
import com.dalnerel.yellowandwhitepages.location.util.base.IStrictMode;
import com.dalnerel.yellowandwhitepages.location.util.base.LocationUpdateRequester;
import com.dalnerel.yellowandwhitepages.location.util.base.SharedPreferenceSaver;

/**
 * Abstract factory class allowing to obtain version specific implementations of abstract functionality
 * 
 */
public class PlatformSpecificImplementationFactory {
    
    /**
     * Returns the Last Location Finder matching the platform version.
     * 
     * @param context
     */
    public static ILastLocationFinder getLastLocationFinder(Context context) {
        // A new finder is built on every call: the Gingerbread variant when supported, the legacy
        // one otherwise.
        return (PlacesConstants.SUPPORTS_GINGERBREAD 
                        ? new GingerbreadLastLocationFinder(context) 
                        : new LegacyLastLocationFinder(context));
    }
    
    /**
     * Spawns the StrictMode wrapper.
     * 
     * @return a new {@link IStrictMode} or <code>null</code> if the SDK is not Gingerbread or above.
     */
    public static IStrictMode getStrictMode() {
        // Yields null when Gingerbread is unsupported, so callers must null-check before enabling.
        return PlacesConstants.SUPPORTS_GINGERBREAD ? new LegacyStrictMode() : null;
    }
    
    /**
     * Spawns the LocationUpdateRequester matching the platform version.
     * 
     * @param locationManager
     * @param context
     */
    public static LocationUpdateRequester getLocationUpdateRequester(LocationManager locationManager, Context context) {
        LocationUpdateRequester requester = null;

        // Checked newest first so the most capable requester wins when several version flags are
        // true.
        if (PlacesConstants.SUPPORTS_GINGERBREAD) {
            requester = new GingerbreadLocationUpdateRequester(locationManager);
        } else if (PlacesConstants.SUPPORTS_FROYO) {
            requester = new FroyoLocationUpdateRequester(locationManager);
        } else {
            // Only the pre-Froyo requester needs an AlarmManager, so context is read on this
            // branch alone.
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            requester = new LegacyLocationUpdateRequester(locationManager, alarmManager);
        }

        return requester;
    }
    
    /**
     * Same newest-first order: apply() plus backup, then the Froyo saver, then a plain commit().
     */
    public static SharedPreferenceSaver getSharedPreferenceSaver(Context context) {
        SharedPreferenceSaver preferenceSaver;
        if (PlacesConstants.SUPPORTS_GINGERBREAD) {
            preferenceSaver = new GingerbreadSharedPreferenceSaver(context);
        } else if (PlacesConstants.SUPPORTS_FROYO) {
            preferenceSaver = new FroyoSharedPreferenceSaver(context);
        } else {
            preferenceSaver = new LegacySharedPreferenceSaver(context);
        }
        
        return preferenceSaver;
    }
    
}
