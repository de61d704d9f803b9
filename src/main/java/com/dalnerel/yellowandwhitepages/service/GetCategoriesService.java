/*
 * Fetches the category list for the app locale from that locale's entry in
 * DalnerelService.CATEGORIESURL and stores it through CategoriesHandler. On success it writes the
 * load time under a per-locale preference key and tells the widget. On failure it does neither, so
 * the stored time stays old and a later check asks again.
 */
package com.dalnerel.yellowandwhitepages.service;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dalnerel.yellowandwhitepages.io.BaseHandler;
import com.dalnerel.yellowandwhitepages.io.CategoriesHandler;
import com.dalnerel.yellowandwhitepages.io.RemoteExecutor;
import com.dalnerel.yellowandwhitepages.parser.DalnerelParser;
import com.dalnerel.yellowandwhitepages.ui.phone.SearchActivity;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Util;
import com.dalnerel.yellowandwhitepages.widget.YellowWidgetProvider;

/**
 * Reloads the categories of the current locale and records when, so SearchActivity reloads them
 * again only after 24 hours.
 */
public class GetCategoriesService extends IntentService {
    private static final String TAG = "GetCategoriesService";

    public GetCategoriesService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String locale = Util.getLocale(this);
        try {
            new RemoteExecutor(DalnerelParser.getHttpClient(this), getContentResolver())
                    .executeGet(DalnerelService.CATEGORIESURL.get(locale), new CategoriesHandler(locale));
        } catch (BaseHandler.HandlerException e) {
            Log.e(TAG, "Problem loading categories: " + e);
            // Skipping the timestamp keeps the last successful time. The key is lowercased, so
            // "en_IE" and "en_ie" write the same key.
            return;
        }
        // The same key SearchActivity.onResume reads, e.g. "en_ie_last_categories_update".
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong((locale + "_" + SearchActivity.Prefs.LAST_CATEGORIES_UPDATE).toLowerCase(),
                        System.currentTimeMillis())
                .commit();

        // The widget shows the first categories.
        Intent i = new Intent(this, YellowWidgetProvider.class);
        // The time has already been committed by this point, and commit writes synchronously, so a
        // reader woken by this broadcast sees the new time.
        i.setAction(YellowWidgetProvider.CATEGORIES_CHANGED);
        sendBroadcast(i);
    }
}
