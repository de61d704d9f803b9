/*
 * Holds the shared settings for location tracking: the search radius, the time and distance limits
 * that decide when a fix is stale, the keys for intent extras and arguments, and flags for
 * platform level. All fields are public static and not final, so any code that assigns one changes
 * it for every reader.
 */
package com.dalnerel.yellowandwhitepages.location;

import android.os.Build;
import android.text.format.DateUtils;

/**
 * Defines a variety of constants and variables used to tweak the behaviour of the location update
 * mechanisms.
 */
public class PlacesConstants {
	
	public static int DEFAULT_RADIUS = 150;
	/**
	 * Half the default radius, so 150 / 2 gives 75, which the update service uses as its default
	 * distance limit in metres.
	 */
	public static int MAX_DISTANCE = DEFAULT_RADIUS / 2;
	public static long MAX_TIME = DateUtils.MINUTE_IN_MILLIS * 15; // 15 minutes
	
	/**
	 * Passive updates reuse the active limits, 75 metres and 15 minutes.
	 */
	public static int PASSIVE_MAX_DISTANCE = MAX_DISTANCE;
	public static long PASSIVE_MAX_TIME = MAX_TIME;
	
	public static boolean USE_GPS_WHEN_ACTIVITY_VISIBLE = true;
	public static boolean DISABLE_PASSIVE_LOCATION_WHEN_USER_EXIT = false;
	
	/**
	 * One day in milliseconds, from the platform's date constants.
	 */
	public static long MAX_DETAILS_UPDATE_LATENCY = DateUtils.DAY_IN_MILLIS;
	
	public static String EXTRA_KEY_LOCATION = "location";
	public static String EXTRA_KEY_RADIUS = "radius";
	public static String EXTRA_KEY_TIME_STAMP = "time_stamp";
	public static String EXTRA_KEY_FORCEREFRESH = "force_refresh";
	
	public static String EXTRA_KEY_IN_BACKGROUND = "EXTRA_KEY_IN_BACKGROUND";
	
	public static String ARGUMENTS_KEY_REFERENCE = "reference";
	public static String ARGUMENTS_KEY_ID = "id";
	
	public static String ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED = "com.dalnerel.yellowandwhitepages.active_location_update_provider_disabled";
	
	/* Capabilities */
	public static boolean SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	/**
	 * Each capability flag is worked out once, when the class is loaded, from the running SDK
	 * level.
	 */
	public static boolean SUPPORTS_FROYO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	public static boolean SUPPORTS_ECLAIR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	
	public static String CONSTRUCTED_LOCATION_PROVIDER = "CONSTRUCTED_LOCATION_PROVIDER";	// Provider name used for any location objects created by YAWP
}
