/*
 * Sets thread and VM StrictMode policies that detect every available check and only log each
 * violation.
 */
package com.dalnerel.yellowandwhitepages.location.util;

import android.os.StrictMode;

import com.dalnerel.yellowandwhitepages.location.util.base.IStrictMode;

/**
 * Turns on StrictMode (Gingerbread and later, which is when the factory hands it out): disk and
 * network use on the main thread and leaked objects are logged.
 */
public class LegacyStrictMode implements IStrictMode {

    public void enableStrictMode() {
        // The thread policy covers the calling thread only, while the VM policy covers the whole
        // process.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog()
                .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }
}
