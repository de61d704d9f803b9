package com.dalnerel.yellowandwhitepages;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.Locale;

/**
 * Global properties and methods class
 * 
 */
public class Global {

	/** Debugging flag */
	public static final boolean DEBUG = false;

	/** Debug tag */
	public static final String TAG = "Dalnerel";

	/** Google analytics code */
	public static final String ANALYTICS_CODE = "UA-XXXXXXXX-X";

	/** The feedback email to use */
	public static final String FEEDBACK_EMAIL = "feedback@directory.example";

	/** Debugging method */
	public static void dumpStack() {
		dumpStack(null);
	}

	/** Debugging method */
	public static void dumpStack(Object owner) {
	}

	/**
	 * @param owner
	 *            source of the debug information (may be Object or String)
	 * @return tag to be used for the tag parameter in Log calls
	 */
	private static String tagForOwner(Object owner) {
		// A String owner is used as given, any other owner by its class name.
		String s = null;
		if (owner != null) {
			if (owner instanceof String) {
				s = (String) owner;
			} else {
				s = owner.getClass().getName();
			}
			// Keeps only the text after the last dot, so "a.b.Widget" gives "Dalnerel.Widget". With
			// no dot, or only a leading one, the name is kept whole; a null owner gives "Dalnerel".
			int i = s.lastIndexOf(".");
			if (i > 0) {
				s = s.substring(i + 1);
			}
		}
		return tag(s);
	}

	/**
	 * @param name
	 *            suffix for the tag
	 * @return full tag
	 */
	public static String tag(String name) {
		// A null name gives the bare tag "Dalnerel".
		return name != null ? TAG + "." + name : TAG;
	}

	/**
	 * Initialize country by country code
	 * 
	 * \param Activity
	 *            activity
	 * \param String
	 *            countryCode
	 */
	public static void initCountry(Activity activity, String countryCode) {
		Util.setApplicationCountry(activity, countryCode);

		String language = Util.getLanguage(activity);

		// Falls back to "en" when the current language is not offered for the country: BE offers
		// fr, en and nl, PT offers en and pt, IE only en. Any other code keeps the language as is.
		if ("BE".equals(countryCode)) {
			if (!language.equals("fr") && !language.equals("en")
					&& !language.equals("nl")) {
				language = "en";
			}
		} else if ("PT".equals(countryCode)) {
			if (!language.equals("en") && !language.equals("pt")) {
				language = "en";
			}
		} else if ("IE".equals(countryCode)) {
			if (!language.equals("en")) {
				language = "en";
			}
		}

		// Both the JVM default locale and the resource configuration are set, so formatting and
		// resource lookup agree.
		Locale thisLocale = new Locale(language, countryCode);
		Locale.setDefault(thisLocale);
		Configuration config = new Configuration();
		config.locale = thisLocale;
		activity.getBaseContext().getResources()
				.updateConfiguration(config, null);
	}

	/**
	 * Guess country by package name
	 * 
	 * \param Context
	 *            context
	 * @return String country
	 */
	public static String guessCountry(Context context) {
		// Returns "" for a null context or an unmatched package name. A package ending in "all"
		// maps to BE.
		String country = "";
		if (context != null) {
			try {
				String packageName = context.getPackageName();
				if (packageName.endsWith("belgium")) {
					country = "BE";
				} else if (packageName.endsWith("ireland")) {
					country = "IE";
				} else if (packageName.endsWith("portugal")) {
					country = "PT";
				} else if (packageName.endsWith("all")) {
					country = "BE";
				}
			} catch (Exception e) {
				Global.e(null, "failed accessing package manager", e);
			}
			Global.d(null, "guessed country: " + country);
		} else {
			Global.dumpStack();
		}
		return country;
	}

	/**
	 * Check if location is available
	 * 
	 * \param Context
	 *            context the base context \param Location location the Location
	 *            object in which to store the location \preturn boolean true if
	 *            the location is available
	 */
	public static boolean isLocationAvailable(Context context, Location location) {
		return isLocationAvailable(context, location, true);
	}

	/**
	 * Check if location is available or not
	 * 
	 * \param Context
	 *            context the base context \param Location location the Location
	 *            object in which to store the location \param boolean
	 *            updateEnabledState true if a fine-accuracy provider must
	 *            also be enabled
	 * @return boolean true if the location is available
	 */
	public static boolean isLocationAvailable(Context context,
			Location location, boolean updateEnabledState) {
		boolean result = false;
		if (context != null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			// A missing "enablepositioning" preference counts as enabled.
			boolean enabledlocationtracking = (sp != null) ? sp.getBoolean(
					"enablepositioning", true)
					: true;

			if (enabledlocationtracking) {
				try {
					LocationManager lm = (LocationManager) context
							.getSystemService(Context.LOCATION_SERVICE);
					if (lm != null) {
						String provider = lm.getBestProvider(new Criteria(),
								true);
						if (provider != null) {
							// A true result needs a last known fix. That fix is copied into the
							// caller's Location only when one is passed in.
							Location loc = lm.getLastKnownLocation(provider);
							if (loc != null) {
								if (location != null) {
									location.set(loc);
								}
								result = true;
								// In this mode the result then also needs an enabled fine-accuracy
								// provider, even though a fix was already found.
								if (updateEnabledState) {
									Criteria criteria = new Criteria();
									criteria.setCostAllowed(true);
									criteria.setAccuracy(Criteria.ACCURACY_FINE);
									result = Util.isValid(lm.getBestProvider(
											criteria, true));
								}
							}
						}
					}
				} catch (Exception e) {
					// Any exception from the location service leaves the result false.
					e(null, "failed checking", e);
				}
			}
		}
		return result;
	}

	/**
	 * \param String
	 *            msg message
	 */
	public static void d(String msg) {
		d(null, msg);
	}

	/**
	 * \param Object
	 *            owner owner \param String msg message
	 */
	public static void d(Object owner, String msg) {
		d(owner, msg, null);
	}

	/**
	 * \param Object
	 *            owner owner \param String msg error message \param Throwable
	 *            e error
	 */
	public static void d(Object owner, String msg, Throwable e) {
	}

	/**
	 * \param Object
	 *            owner owner \param String msg error message
	 */
	public static void e(Object owner, String msg) {
		e(owner, msg, null);
	}

	/**
	 * Logs error message
	 * 
	 * \param Object
	 *            owner owner \param String msg error message \param Throwable
	 *            e error
	 */
	public static void e(Object owner, String msg, Throwable e) {
		// The throwable is passed to Log.e only when it is non-null.
		String tag = tagForOwner(owner);
		if (e != null) {
			Log.e(tag, msg, e);
		} else {
			Log.e(tag, msg);
		}
	}

}
