package com.dalnerel.yellowandwhitepages.location.util;

import android.location.LocationManager;

/**
 * The Gingerbread implementation of the LocationUpdateRequester. Active updates come from the
 * best enabled provider for the Criteria (the base's request, which also does nothing when none
 * is enabled, where the Criteria form of the request would throw); passive updates are the Froyo
 * ones.
 */
public class GingerbreadLocationUpdateRequester extends FroyoLocationUpdateRequester {

    public GingerbreadLocationUpdateRequester(LocationManager locationManager) {
        super(locationManager);
    }
}
