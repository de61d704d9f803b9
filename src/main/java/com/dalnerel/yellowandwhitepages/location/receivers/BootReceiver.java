/*
 * After a boot broadcast, asks for passive location updates again, but only if the app has run
 * before and the user still wants location updates sent. Each passive fix is delivered to
 * PassiveLocationChangedReceiver through a broadcast pending intent.
 */
package com.dalnerel.yellowandwhitepages.location.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.dalnerel.yellowandwhitepages.PreferencesActivity;
import com.dalnerel.yellowandwhitepages.location.PlacesConstants;
import com.dalnerel.yellowandwhitepages.location.util.PlatformSpecificImplementationFactory;
import com.dalnerel.yellowandwhitepages.location.util.base.LocationUpdateRequester;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The default is false, so on a fresh install nothing is registered until the run-once
		// flag has been set.
		boolean hasRun = prefs.getBoolean(PreferencesActivity.RUN_ONCE_KEY, false);
		
		if (hasRun) {
			LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			LocationUpdateRequester locationUpdateRequester = PlatformSpecificImplementationFactory.getLocationUpdateRequester(locationManager, context);
			
			// If the preference was never stored, updates are treated as on.
			boolean followLocationChanges = prefs.getBoolean(PreferencesActivity.SEND_LOCATION_UPDATES_KEY, true);
			
			if (followLocationChanges) {
				Intent intentToFire = new Intent(context, PassiveLocationChangedReceiver.class);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses the matching pending intent and
				// updates its extras instead of making a new one.
				PendingIntent locationListenerPassivePendingIntent = PendingIntent.getBroadcast(context, 0, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);

				// These limits let a passive fix through after 15 minutes or 75 metres.
				locationUpdateRequester.requestPassiveLocationUpdates(PlacesConstants.PASSIVE_MAX_TIME, PlacesConstants.PASSIVE_MAX_DISTANCE, locationListenerPassivePendingIntent);

			}
		}
	}
}
