/*
 * Handles each queued location intent in the background. It first checks the preferences,
 * background-data rules and connectivity. When a fix is stale by time or distance, it sends the
 * fix to the server. The server's reply sets new time and distance limits, is saved with the last
 * position, and is then parsed as deal XML into the content provider. If a deal was stored, the
 * service marks it saved and starts a notification service for it. When offline, it switches which
 * receivers are enabled so that connectivity changes are heard instead of location changes.
 */
package com.dalnerel.yellowandwhitepages.location.services;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalnerel.yellowandwhitepages.PreferencesActivity;
import com.dalnerel.yellowandwhitepages.io.DealsHandler;
import com.dalnerel.yellowandwhitepages.location.PlacesConstants;
import com.dalnerel.yellowandwhitepages.location.receivers.ConnectivityChangedReceiver;
import com.dalnerel.yellowandwhitepages.location.receivers.LocationChangedReceiver;
import com.dalnerel.yellowandwhitepages.location.receivers.PassiveLocationChangedReceiver;
import com.dalnerel.yellowandwhitepages.parser.DalnerelParser;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.service.DealNotificationService;
import com.dalnerel.yellowandwhitepages.util.MobileProxyUrlUtils;
import com.dalnerel.yellowandwhitepages.util.Util;
import com.dalnerel.yellowandwhitepages.util.XmlParserUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Background {@link IntentService} that forwards location updates to the server.
 */

public class LocationUpdateService extends IntentService {
	

	// Debugging
	protected static String TAG = "LocationUpdateService";
	   
	/**
	 * Set in onCreate, so it is null until the service is created.
	 */
	protected ConnectivityManager cm;
	
	/**
	 * The {@link ContentResolver} used to access the application's
	 * {@link ContentProvider}.
	 */
	protected ContentResolver contentResolver;
	
	protected SharedPreferences prefs;
	/**
	 * A single editor is shared by all writes in sendLocationToServer and is committed once.
	 */
	protected SharedPreferences.Editor prefsEditor;

	/**
	 * Set in onHandleIntent just before sendLocationToServer can run, which reads it, so the
	 * battery check must come first.
	 */
	protected boolean lowBattery = false;
	
	public LocationUpdateService() {
		super(TAG);
		// Base hook that does nothing; a subclass can override it to change redelivery.
		setIntentRedeliveryMode(false);
	}
	
	protected void setIntentRedeliveryMode(boolean enable) { }
	
	protected boolean getIsLowBattery(Intent batteryStatus)
	{          
        // Missing extras default to 1 and 1, which gives 1.0 and so never counts as low. For
        // example, level 10 of scale 100 gives 0.10, which is below 0.15 and so counts as low.
        float batteryPct = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 1) / (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 1);

        // todo: make this a user preference
        if (batteryPct < 0.15) {
            // exceeds our critical battery limit
        	return true;
        } else {
        	return false;
        }			
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    this.contentResolver = getContentResolver();
	    this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    this.prefsEditor = prefs.edit();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only runs when location updates are enabled and the server allows deals
		if (prefs.getBoolean(PreferencesActivity.SEND_LOCATION_UPDATES_KEY, true) && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PreferencesActivity.SERVER_ALLOWS_DEALS, Util.isDealsEnabledByDefault())) {
			boolean backgroundDataEnabled = cm.getBackgroundDataSetting();
			// Read from preferences, not from the intent, and taken as true if unset.
			boolean inBackground = prefs.getBoolean(PlacesConstants.EXTRA_KEY_IN_BACKGROUND, true); 

			// Goes ahead when background data is allowed, or when the app is not marked as in the
			// background.
			if (backgroundDataEnabled || (!backgroundDataEnabled && !inBackground)) {
				Location location = new Location(PlacesConstants.CONSTRUCTED_LOCATION_PROVIDER);
				
				Bundle bundle = intent.getExtras();
				
				if (intent.hasExtra(PlacesConstants.EXTRA_KEY_LOCATION)) {
					// With no location extra, the fix stays a new Location at latitude and
					// longitude zero.
					location = (Location)bundle.get(PlacesConstants.EXTRA_KEY_LOCATION);
				}
				// Are we low on battery?
				IntentFilter batIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		        // Passing a null receiver just returns the sticky battery intent without
		        // registering anything.
		        Intent batteryStatus = registerReceiver(null, batIntentFilter);
		        lowBattery = getIsLowBattery(batteryStatus);
	
				NetworkInfo info = cm.getActiveNetworkInfo();
				boolean online;
				online = (info != null && info.isConnectedOrConnecting());
				
				// Turns on the connectivity receiver and turns off both location receivers;
				// disabled components get no broadcasts until they are turned on again.
				if (!online) {
					PackageManager pm = getPackageManager();
					ComponentName connectivity = new ComponentName(this, ConnectivityChangedReceiver.class);
					ComponentName pending = new ComponentName(this, LocationChangedReceiver.class);
					ComponentName pendingPassive = new ComponentName(this, PassiveLocationChangedReceiver.class);
					
					pm.setComponentEnabledSetting(connectivity, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					pm.setComponentEnabledSetting(pending, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
					pm.setComponentEnabledSetting(pendingPassive, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				} else {
					// Long.MIN_VALUE marks that no update has been sent yet, so the time test
					// below passes and the first fix is always sent.
					long lastUpdateTime = prefs.getLong(PreferencesActivity.LAST_LOCATION_UPDATE_TIME_KEY, Long.MIN_VALUE);
					long lastUpdateLatitude = prefs.getLong(PreferencesActivity.LAST_LOCATION_UPDATE_LAT_KEY, Long.MIN_VALUE);
					long lastUpdateLongitude = prefs.getLong(PreferencesActivity.LAST_LOCATION_UPDATE_LNG_KEY, Long.MIN_VALUE);
					
					Location previousLocation = new Location(PlacesConstants.CONSTRUCTED_LOCATION_PROVIDER);
					// The position is stored in millionths of a degree, so 51500000 becomes 51.5.
					previousLocation.setLatitude(lastUpdateLatitude / 1e6);
					previousLocation.setLongitude(lastUpdateLongitude / 1e6);
							
					// Server-supplied limits stored by sendLocationToServer, falling back to 15
					// minutes in milliseconds and 75 metres.
					long minTime = prefs.getLong(PreferencesActivity.LAST_LOCATION_UPDATE_TIME_DELTA_KEY, PlacesConstants.MAX_TIME);
					long minDistance = prefs.getLong(PreferencesActivity.LAST_LOCATION_UPDATE_DISTANCE_DELTA_KEY, PlacesConstants.MAX_DISTANCE);
								
					// Sends if either limit is passed. With a 900000 ms limit and a last send 10
					// minutes ago, only a move over 75 metres triggers a send.
					if ((lastUpdateTime < System.currentTimeMillis() - minTime) || (previousLocation.distanceTo(location) > minDistance)) {
						sendLocationToServer(location);
					} else {
						Log.d(TAG, "Location is fresh: Not refreshing");
					}	
				}

				Log.d(TAG, "LocationUpdateService complete");			
			}		
		}
	}
	

	/**
	 * Captures the distance, then the time, and both must lie on one line in that order. For
	 * example, distance="200" ... time="600" gives 200 metres and 600 seconds.
	 */
	private static final Pattern PATTERN_RESPONSE = Pattern
  	.compile("distance=\"(\\d+)\".*time=\"(\\d+)\"");
	
	protected void sendLocationToServer(Location location) {
		
		// Don't do anything if battery is low.
		if (lowBattery) {
			Log.d(TAG, "Not updating location due to low battery"); 			
			return;
		}
		try {
			Uri serverUrl = MobileProxyUrlUtils.buildUpdateLocationUri(this, location.getLatitude(), location.getLongitude());

			Log.d(TAG, "Sending location update to " + serverUrl);

            HttpClient httpClient = DalnerelParser.getHttpClient(this);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            HttpGet httpGet = new HttpGet(serverUrl.toString());
            String response = httpClient.execute(httpGet, responseHandler);

            Log.d(TAG, "Location update response: " + response);
            // Remember the distance and time thresholds sent by the server
			Matcher m = PATTERN_RESPONSE.matcher(response);
			if (m.find()) {
				// The server gives seconds, and the limit is kept in milliseconds, so 600 becomes
				// 600000.
				long newTime = Long.parseLong(m.group(2)) * 1000;
				long newDistance = Long.parseLong(m.group(1));
                Log.d(TAG, "Remembering distance (" + newDistance
                        + ") and time (" + newTime + ").");
                prefsEditor.putLong(PreferencesActivity.LAST_LOCATION_UPDATE_TIME_DELTA_KEY, newTime);
                prefsEditor.putLong(PreferencesActivity.LAST_LOCATION_UPDATE_DISTANCE_DELTA_KEY, newDistance);
            }
			
            // Kept as long millionths of a degree, matching how onHandleIntent reads it back.
            prefsEditor.putLong(PreferencesActivity.LAST_LOCATION_UPDATE_LAT_KEY, (long)(location.getLatitude() * 1e6));
            prefsEditor.putLong(PreferencesActivity.LAST_LOCATION_UPDATE_LNG_KEY, (long)(location.getLongitude() * 1e6));
            
            prefsEditor.putLong(PreferencesActivity.LAST_LOCATION_UPDATE_TIME_KEY, System.currentTimeMillis());

            // Committed before the deal XML is parsed, so the new limits and position stay saved
            // even if parsing fails.
            prefsEditor.commit();
            
            DealsHandler dh = new DealsHandler();
            ContentProviderResult[] result = dh.parseAndApply(
    				XmlParserUtils.newPullParser(new ByteArrayInputStream(
    						response.getBytes("utf-8"))), getContentResolver());

    		// Schedule a notification.
            if (result.length > 0) {
            	// Only the first inserted row is used, and its id is the last URI segment, so a
            	// URI ending in /deals/42 gives "42".
            	String dealId = result[0].uri.getLastPathSegment();

				ContentValues cv = new ContentValues();
				// Marks the deal saved with the current time before the notification service is
				// started with its id.
				cv.put("saved", 1);
				cv.put("saved_timestamp", System.currentTimeMillis());

				// Update the record...
				this.getContentResolver().update(
						DalnerelContract.Deals.buildDealUri(dealId), cv, null,
						null);
            	
				Intent i = new Intent(this, DealNotificationService.class);
				i.putExtra(DealNotificationService.EXTRA_DEAL_ID, dealId);
				startService(i);
            }
    		
		} catch (IOException e) {
			// Failures are only logged; nothing is retried.
			Log.e(TAG, "Failed to send location update to server", e);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Failed to parse deal push data", e);
		}
	}
}
