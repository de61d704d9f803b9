// Stand-in for the old analytics tracker library (package com.google.android.apps.analytics),
// which no registry serves. It only logs each call; nothing is sent anywhere.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void start(String accountId, Context context) {
        Log.i(TAG, "start " + accountId);
    }

    public void start(String accountId, int dispatchPeriod, Context context) {
        Log.i(TAG, "start " + accountId + " dispatch every " + dispatchPeriod + " s");
    }

    public void stop() {
        Log.i(TAG, "stop");
    }

    /**
     * Uploads nothing, unlike the library, whose dispatch sends the queued hits to the analytics
     * service.
     */
    public void dispatch() {
        Log.i(TAG, "dispatch");
    }

    public void trackPageView(String page) {
        Log.i(TAG, "trackPageView " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.i(TAG, "trackEvent " + category + "/" + action + "/" + label + "/" + value);
    }
}
