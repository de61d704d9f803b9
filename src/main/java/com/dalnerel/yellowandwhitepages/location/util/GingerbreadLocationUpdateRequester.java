/*
 * Adds nothing of its own: every request behaves as in FroyoLocationUpdateRequester, given the
 * same LocationManager.
 */
package com.dalnerel.yellowandwhitepages.location.util;

import android.location.LocationManager;

/**
 * The Gingerbread implementation of the LocationUpdateRequester: active updates as the base
 * requests them, passive ones as on Froyo.
 */
public class GingerbreadLocationUpdateRequester extends FroyoLocationUpdateRequester {

    public GingerbreadLocationUpdateRequester(LocationManager locationManager) {
        super(locationManager);
    }
}
