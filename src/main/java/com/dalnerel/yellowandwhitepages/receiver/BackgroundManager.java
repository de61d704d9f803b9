/*
 * Sets up one repeating alarm that broadcasts to PassiveLocationChangedReceiver with an intent
 * that carries no location. Request code 1 keeps its PendingIntent apart from the passive location
 * updates' PendingIntent to the same receiver. A caller builds the manager with a Context and may
 * call setUpdateAlarm any number of times. The FLAG_NO_CREATE probe keeps later calls from
 * replacing an alarm that is already set.
 */
package com.dalnerel.yellowandwhitepages.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dalnerel.yellowandwhitepages.location.PlacesConstants;
import com.dalnerel.yellowandwhitepages.location.receivers.PassiveLocationChangedReceiver;

/**
 * Schedules the background work of the app.
 */
public class BackgroundManager {
    /**
     * Not 0, the code of the passive location updates' PendingIntent to the same receiver, so the
     * two stay apart.
     */
    private static final int REQUEST_UPDATE_ALARM = 1;

    /**
     * Serves both the PendingIntent lookups and the AlarmManager lookup; it is held for the
     * lifetime of this object.
     */
    private final Context mContext;

    public BackgroundManager(Context context) {
        mContext = context;
    }

    /**
     * Sets the repeating alarm that hands the last known position to the location update service,
     * so the server hears of it, and can push deals, also when no location update comes. Without a
     * location extra the receiver looks up the last known one. An alarm already set is kept.
     */
    public void setUpdateAlarm() {
        final Intent intent = new Intent(mContext, PassiveLocationChangedReceiver.class);
        // The alarm holds this PendingIntent, so finding it means the alarm is set.
        if (PendingIntent.getBroadcast(mContext, REQUEST_UPDATE_ALARM, intent, PendingIntent.FLAG_NO_CREATE) != null) {
            // Returning here leaves the existing schedule and its next fire time as they were.
            return;
        }
        // Flags 0 create the PendingIntent; the probe above returned null, so none with this code
        // and intent exists yet.
        final PendingIntent pi = PendingIntent.getBroadcast(mContext, REQUEST_UPDATE_ALARM, intent, 0);
        // The first fire is one PASSIVE_MAX_TIME from now and then every PASSIVE_MAX_TIME after
        // that, counted on the elapsed-realtime clock so wall-clock changes do not move it.
        final AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Inexact and without wake-up: the update waits until the device is awake anyway.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + PlacesConstants.PASSIVE_MAX_TIME, PlacesConstants.PASSIVE_MAX_TIME, pi);
    }
}
