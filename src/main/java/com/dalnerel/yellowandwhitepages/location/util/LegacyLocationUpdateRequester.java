/*
 * Emulates passive updates with an alarm, while active updates come from the base class.
 */
package com.dalnerel.yellowandwhitepages.location.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.location.LocationManager;
import android.os.SystemClock;

import com.dalnerel.yellowandwhitepages.location.util.base.LocationUpdateRequester;

/**
 * The Legacy (pre-Froyo) implementation of the LocationUpdateRequester. With no passive provider,
 * "passive" updates are an inexact repeating alarm that fires the PendingIntent without a
 * location; the receiver looks up the last known one.
 */
public class LegacyLocationUpdateRequester extends LocationUpdateRequester {

    protected AlarmManager alarmManager;

    public LegacyLocationUpdateRequester(LocationManager locationManager, AlarmManager alarmManager) {
        super(locationManager);
        this.alarmManager = alarmManager;
    }

    @Override
    public void requestPassiveLocationUpdates(long minTime, long minDistance,
            PendingIntent pendingIntent) {
        // ELAPSED_REALTIME does not wake the device, and inexact alarms may be shifted and
        // batched. The first firing is about minTime from now; e.g. a minTime of 900000 fires
        // roughly every 15 minutes.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + minTime, minTime, pendingIntent);
    }
}
