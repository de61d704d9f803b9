/*
 * Returns true when Util.getCountry gives 2 for the country returned by
 * Util.getApplicationCountry(context).
 */
package com.dalnerel.yellowandwhitepages.util;

import android.content.Context;

public class LocalizationUtils {

    public static boolean isIreland(Context context) {
        return Util.getCountry(Util.getApplicationCountry(context)) == 2;
    }

}
