// Stand-in for the configurator of the mobile analytics collector library
// (package com.webtrends.mobile.analytics), which no registry serves. It only logs the call.
package com.webtrends.mobile.analytics;

import android.content.Context;
import android.util.Log;

public class WebtrendsConfigurator {
    public static void ConfigureDC(Context context) {
        Log.i("WebtrendsConfigurator", "ConfigureDC " + context.getPackageName());
    }
}
