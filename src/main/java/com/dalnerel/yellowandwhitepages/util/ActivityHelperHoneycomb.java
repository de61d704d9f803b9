/*
 * Extends ActivityHelper without adding behavior; its protected constructor only passes the
 * activity to the superclass.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.app.Activity;

public class ActivityHelperHoneycomb extends ActivityHelper {
    protected ActivityHelperHoneycomb(Activity activity) {
        super(activity);
    }

}
