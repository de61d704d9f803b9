/*
 * Builds the settings screen from several preference XML resources and reacts to clicks on them
 * and to changes in them. onCreate inflates the sections, adding the deals section only when a
 * stored flag allows it. It then drops the language, legal and privacy entries for certain
 * locales, and moves an old deals radius value to a new one. The activity listens to the default
 * SharedPreferences from onCreate until onDestroy: each change refreshes the location summaries,
 * sends analytics, and can set a result code for the caller. Picking a specific location starts a
 * suggestions screen, and onActivityResult stores the chosen place.
 */
package com.dalnerel.yellowandwhitepages;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.ui.SuggestionsFragment;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.GoogleAnalyticsSessionManager;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.HashMap;
import java.util.Map;

public class PreferencesActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private static final String SETTINGS_KEY = "settings";
	private static final String LOCALE_KEY = "locale";
	public static final String LOCATION_KEY = "location";
	private static final String USE_LOCATION_KEY = "enablepositioning";
	private static final String ABOUT_KEY = "settings_about";
	private static final String FACEBOOK_KEY = "settings_facebook";
	private static final String TWITTER_KEY = "settings_twitter";
	private static final String FEEDBACK_KEY = "settings_feedback";
	private static final String FEEDBACK_ADS_KEY = "settings_feedback_ads";
	private static final String LEGAL_KEY = "settings_legal";
	private static final String PRIVACY_KEY = "settings_privacy";
	public static final String LOCATION_SPECIFIC_KEY = "location_specific";
	public static final String LOCATION_VALUE_MY = "my";
	public static final String LOCATION_VALUE_SPECIFIC = "specific";
	public static final String LOCATION_VALUE_PREV = "previous";

	/**
	 * Unlike the keys above, these are public and not final, so other code can reassign them.
	 */
	public static String LAST_LOCATION_UPDATE_LAT_KEY = "LAST_LOCATION_UPDATE_LAT";
	public static String LAST_LOCATION_UPDATE_LNG_KEY = "LAST_LOCATION_UPDATE_LNG";
	public static String LAST_LOCATION_UPDATE_TIME_KEY = "LAST_LOCATION_UPDATE_TIME";
	public static String LAST_LOCATION_UPDATE_TIME_DELTA_KEY = "LAST_LOCATION_UPDATE_TIME_DELTA";
	public static String LAST_LOCATION_UPDATE_DISTANCE_DELTA_KEY = "LAST_LOCATION_UPDATE_DISTANCE_DELTA";
	public static String SEND_LOCATION_UPDATES_KEY = "push";
	public static String SETTINGS_DEALS_KEY = "settings_deals";
	public static String SETTINGS_DEALS_RADIUS_KEY = "settings_deals_radius";
	public static String RUN_ONCE_KEY = "run_once";
	public static String SERVER_ALLOWS_DEALS = "SERVER_ALLOWS_DEALS";

	public static final int RESULT_LOCALE_CHANGED = 478;
	/**
	 * One above RESULT_LOCALE_CHANGED, that is 479, so the caller can tell the two results apart.
	 */
	public static final int RESULT_USE_LOCATION_CHANGED = RESULT_LOCALE_CHANGED + 1;

	/**
	 * Request code for the suggestions screen; onActivityResult accepts only this code.
	 */
	public static final int PICK_LOCATION_REQUEST = 0;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(getApplicationInfo().labelRes));
		// Paired with decrementActivityCount in onDestroy.
		GoogleAnalyticsSessionManager.getInstance(getApplication()).incrementActivityCount();

		// Determine with which country the Activity was called
		String tCountry = getIntent().getStringExtra(MapFragment.EXTRA_COUNTRY);
		// Only a non-empty country extra replaces Util.country; otherwise the current value is
		// kept.
		if (tCountry != null && tCountry.length() > 0) {
			Util.country = tCountry;
		}
		Util.correctLocale(this, getBaseContext());
		addPreferencesFromResource(R.xml.preferences_settings);

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(PreferencesActivity.this);
		// The deals section appears only when the stored server flag is true, or when the flag is
		// absent and Util.isDealsEnabledByDefault is true.
		boolean serverSaysEnableDeals = sharedPreferences.getBoolean(SERVER_ALLOWS_DEALS,
				Util.isDealsEnabledByDefault());
		if (serverSaysEnableDeals) {
			addPreferencesFromResource(R.xml.preferences_deals);
		}

		// Sections are inflated in order, so the deals entries, when present, sit between the
		// general settings and the contact section.
		addPreferencesFromResource(R.xml.preferences_contact);
		addPreferencesFromResource(R.xml.preferences_about);

		PreferenceScreen preferenceScreen = getPreferenceScreen();
		Preference p = preferenceScreen.findPreference("VERSION_PREFERENCE");
		// The entry keyed "VERSION_PREFERENCE" must exist in the inflated XML, because its result
		// is used without a null check.
		p.setTitle(((DalnerelApplication) getApplication()).formatVersion());

		// Register to changes
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
		Analytics.getInstance().trackPageView("Preferences");
		Analytics.getInstance().trackPageViewWT("ANDROID YELLOW/Settings", "_mainreq",
				"1", "site_type", "ANDROID YELLOW",
				"site_language", Util.getLocale(this), "page",
				"Settings");
		// Each of these seven keys must exist in the inflated XML, because findPreference results
		// are used directly.
		findPreference(LOCALE_KEY).setOnPreferenceClickListener(this);
		findPreference(LOCATION_KEY).setOnPreferenceClickListener(this);
		findPreference(LOCATION_SPECIFIC_KEY).setOnPreferenceClickListener(this);
		findPreference(FEEDBACK_KEY).setOnPreferenceClickListener(this);
		findPreference(FACEBOOK_KEY).setOnPreferenceClickListener(this);
		findPreference(TWITTER_KEY).setOnPreferenceClickListener(this);
		findPreference(FEEDBACK_ADS_KEY).setOnPreferenceClickListener(this);
		
		// Disable Language preference for en_IE locale
		if ("en_IE".equalsIgnoreCase(Util.getLocale(this))) {
			Preference removePreference = findPreference(LOCALE_KEY);
			PreferenceCategory remove = (PreferenceCategory) findPreference(SETTINGS_KEY);
			// The null checks keep removal harmless when either the category or the entry is
			// absent from the inflated resources.
			if (remove != null && removePreference != null) {
				remove.removePreference(removePreference);
			}
		}
		
		// Disable Legal preference for en_IE & pt_PT locale
		if ("en_IE".equalsIgnoreCase(Util.getLocale(this))
				|| "pt_PT".equalsIgnoreCase(Util.getLocale(this))) {
			Preference removePreference = findPreference(LEGAL_KEY);
			PreferenceCategory remove = (PreferenceCategory) findPreference(ABOUT_KEY);
			if (remove != null && removePreference != null) {
				remove.removePreference(removePreference);
			}
		}
		
		// Disable Privacy policy preference outside Belgium
		if (!Util.isBelgium(this)) {
			Preference removePreference = findPreference(PRIVACY_KEY);
			PreferenceCategory remove = (PreferenceCategory) findPreference(ABOUT_KEY);
			if (remove != null && removePreference != null) {
				remove.removePreference(removePreference);
			}
		}

		// Replace an old deals radius of 15000 by 25000
		if ("15000".equals(sharedPreferences.getString(PreferencesActivity.SETTINGS_DEALS_RADIUS_KEY, null))){
			sharedPreferences.edit().putString(PreferencesActivity.SETTINGS_DEALS_RADIUS_KEY, "25000").commit();
			// The entry is there only when the deals section was added
			if (findPreference(PreferencesActivity.SETTINGS_DEALS_RADIUS_KEY) != null)
				((ListPreference)findPreference(PreferencesActivity.SETTINGS_DEALS_RADIUS_KEY)).setValue("25000");		
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Update summaries
		refreshSummaries();

		Map<String, String> params = new HashMap<String, String>();
		params.put("site_type", "ANDROID YELLOW");
		params.put("site_language", Util.getLocale(this));

		// If the locale has changed then correct it and close with a result
		if (key.equals(LOCALE_KEY)) {
			Util.correctLocale(this, getBaseContext());
			params.put("page", "Settings Language");
			params.put("linktype", "change language");
			params.put("linkplace", Util.getLocale(this));
			Analytics.getInstance().trackEventWT("ANDROID YELLOW/Settings Language", params);
			setResult(RESULT_LOCALE_CHANGED);
			// Closes right away, so the caller gets RESULT_LOCALE_CHANGED (478) and can react to
			// the new locale.
			finish();
		}

		// If because use location has changed then notify map that it should stop/start listening
		// on Location alerts
		if (key.equals(USE_LOCATION_KEY)) {
			// Only sets the result (479) without finishing; the caller receives it when the user
			// leaves the screen, unless a later locale change replaces it.
			setResult(RESULT_USE_LOCATION_CHANGED);
		} else {
			if (key.equals(LOCATION_KEY)) {
				params.put("page", "Settings Location");
				params.put("linktype", "change location");
				// Reports the newly stored location value, or an empty string when it is missing.
				params.put("linkplace", sharedPreferences.getString(LOCATION_KEY, ""));
				Analytics.getInstance().trackEventWT("ANDROID YELLOW/Settings Location", params);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);

		// Google Analytics
		GoogleAnalyticsTracker.getInstance().dispatch();
		GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Update summaries on resume
		refreshSummaries();
	}

	@SuppressWarnings("deprecation")
	private void refreshSummaries() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(PreferencesActivity.this);
		// The specific-location entry is enabled only while the location setting equals
		// "specific", ignoring case; an unset setting counts as "previous".
		getPreferenceScreen().findPreference(LOCATION_SPECIFIC_KEY).setEnabled(
				LOCATION_VALUE_SPECIFIC.equalsIgnoreCase(sharedPreferences.getString(LOCATION_KEY,
						LOCATION_VALUE_PREV)));

		// The two arrays run in parallel, so the label at index i belongs to the value at index i.
		// For example, if "my" is at index 0, the summary shows the first label.
		String[] locations = getResources().getStringArray(R.array.settingsLocations);
		String[] locationsValues = getResources().getStringArray(R.array.settingsLocationValues);
		String currentSetting = sharedPreferences.getString(LOCATION_KEY, LOCATION_VALUE_PREV);

		// Stays empty when no value matches, which leaves the location summary blank.
		String toDisplay = "";
		for (int i = 0; i < locationsValues.length; i++) {
			if (locationsValues[i].equalsIgnoreCase(currentSetting)) {
				toDisplay = locations[i];
				break;
			}
		}
		getPreferenceScreen().findPreference(LOCATION_KEY).setSummary(toDisplay);
		// Shows the stored specific place, or a blank summary before one has been picked.
		getPreferenceScreen().findPreference(LOCATION_SPECIFIC_KEY).setSummary(
				sharedPreferences.getString(LOCATION_SPECIFIC_KEY, ""));
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Only the specific-location click returns true, which marks that click as handled here;
		// every other key leaves its default handling in place.
		boolean ret = false;
		Map<String, String> params = new HashMap<String, String>();
		params.put("site_type", "ANDROID YELLOW");
		params.put("site_language", Util.getLocale(this));
		// Language and location clicks are tracked as page views marked "_mainreq"; feedback,
		// social and advertiser clicks are tracked as events with a link type.
		if (preference.getKey().equals(LOCALE_KEY)) {
			// locale clicked
			params.put("_mainreq", "1");
			params.put("page", "Settings Language");
			Analytics.getInstance().trackPageViewWT("ANDROID YELLOW/Settings Language", params);
		} else {
			if (preference.getKey().equals(LOCATION_KEY)) {
				// location clicked
				params.put("_mainreq", "1");
				params.put("page", "Settings Location");
				Analytics.getInstance().trackPageViewWT("ANDROID YELLOW/Settings Location", params);
			} else {
				if (preference.getKey().equals(FEEDBACK_KEY)) {
					params.put("linktype", "send feedback");
					params.put("page", "Settings");
					Analytics.getInstance().trackEventWT("ANDROID YELLOW/Settings", params);
				} else {
					if (preference.getKey().equals(FACEBOOK_KEY)) {
						params.put("linktype", "facebook like");
						params.put("page", "Settings");
						Analytics.getInstance().trackEventWT("ANDROID YELLOW/Settings", params);
					} else {
						if (preference.getKey().equals(TWITTER_KEY)) {
							params.put("linktype", "twitter follow");
							params.put("page", "Settings");
							Analytics.getInstance().trackEventWT("ANDROID YELLOW/Settings", params);
						} else {
							if (preference.getKey().equals(FEEDBACK_ADS_KEY)) {
								params.put("linktype", "contact advertiser");
								params.put("page", "Settings");
								Analytics.getInstance().trackEventWT("ANDROID YELLOW/Settings",
										params);
							} else {
								// Select location
								if (preference.getKey().equals(LOCATION_SPECIFIC_KEY)) {
									// Opens the suggestions screen for the "where" field in the
									// current locale, with the app's package name added as a
									// category; the result comes back under PICK_LOCATION_REQUEST.
									Intent intent = new Intent(Intent.ACTION_VIEW,
											DalnerelContract.Suggestions.buildSuggestionsUri("where",
													Util.getLocale(this)));
									intent.addCategory(getPackageName());
									startActivityForResult(intent, PICK_LOCATION_REQUEST);
									ret = true;
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the location picker is stored; cancelled picks and other
		// request codes are ignored.
		if (requestCode == PICK_LOCATION_REQUEST && resultCode == RESULT_OK) {

			String specificLocation = data.getStringExtra(SuggestionsFragment.RESULT_SUGGESTION);
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The commit fires onSharedPreferenceChanged, which refreshes the specific-location
			// summary with the new place.
			sharedPreferences.edit().putString(LOCATION_SPECIFIC_KEY, specificLocation).commit();
		}
	}
}
