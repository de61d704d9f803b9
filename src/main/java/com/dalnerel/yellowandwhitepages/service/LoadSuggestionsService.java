/*
 * Fills the provider with the built-in suggestions for the app locale, taken from two raw CSV
 * resources, one for "what" and one for "where". It resolves these resources against a
 * Configuration set to that locale, so the files come from the folder matching the app locale
 * rather than the device language. Each type is loaded only when no built-in row of that type and
 * locale exists, so repeated starts do not duplicate them.
 */
package com.dalnerel.yellowandwhitepages.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.io.BaseHandler;
import com.dalnerel.yellowandwhitepages.io.CsvHandler;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.Locale;

/**
 * Stores the built-in "what" and "where" suggestions of the current locale, each type once per
 * locale.
 */
public class LoadSuggestionsService extends IntentService {
    private static final String TAG = "LoadSuggestionsService";

    public LoadSuggestionsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String locale = Util.getLocale(this);
        // The lists are read for the app's locale, e.g. res/raw-nl-rBE for "nl_BE".
        final String[] parts = locale.split("_");
        // Copies the current configuration so that only the locale differs, and the app's own
        // Resources stay unchanged.
        final Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = new Locale(parts[0], parts[1]);
        final Resources res = new Resources(getAssets(), getResources().getDisplayMetrics(), config);

        load(res, R.raw.what, DalnerelContract.SuggestionTypes.WHAT, locale);
        load(res, R.raw.where, DalnerelContract.SuggestionTypes.WHERE, locale);
    }

    private void load(Resources res, int rawId, String type, String locale) {
        final Cursor c = getContentResolver().query(
                DalnerelContract.Suggestions.buildSuggestionsUri(type, locale),
                new String[] { DalnerelContract.Suggestions._ID }, "built_in=?", new String[] { "1" }, null);
        try {
            // Any built-in row means this type was already loaded for this locale; the built_in=1
            // filter keeps other rows out of the count.
            if (c.getCount() > 0) {
                return;
            }
        } finally {
            c.close();
        }

        try {
            // CsvHandler closes the stream once it has read it.
            new CsvHandler().parseAndApply(res.openRawResource(rawId), getContentResolver(), type, locale);
        } catch (BaseHandler.HandlerException e) {
            // A failure is only logged. Since no rows were stored, the count stays 0 and the next
            // run tries again.
            Log.e(TAG, "Problem loading the " + type + " suggestions of " + locale + ": " + e);
        }
    }
}
