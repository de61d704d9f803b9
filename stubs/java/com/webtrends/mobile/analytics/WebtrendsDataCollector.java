// Stand-in for the data collector of the mobile analytics collector library
// (package com.webtrends.mobile.analytics), which no registry serves. It only logs each call;
// nothing is sent anywhere.
package com.webtrends.mobile.analytics;

import android.util.Log;

import java.util.Map;

public class WebtrendsDataCollector {
    private static final String TAG = "WebtrendsDataCollector";
    private static final WebtrendsDataCollector INSTANCE = new WebtrendsDataCollector();

    public static WebtrendsDataCollector getInstance() {
        return INSTANCE;
    }

    public void onContentView(String eventPath, String eventDescr, String eventType,
            Map<String, String> customData, String contentGroup)
            throws IllegalWebtrendsParameterValueException {
        Log.i(TAG, "onContentView " + eventPath + " " + eventDescr + " " + eventType + " "
                + customData + " " + contentGroup);
    }

    public void onButtonClick(String eventPath, String eventDescr, String eventType,
            Map<String, String> customData) throws IllegalWebtrendsParameterValueException {
        Log.i(TAG, "onButtonClick " + eventPath + " " + eventDescr + " " + eventType + " "
                + customData);
    }
}
