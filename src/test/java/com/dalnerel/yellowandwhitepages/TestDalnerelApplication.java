package com.dalnerel.yellowandwhitepages;

import android.content.Intent;
import android.os.BatteryManager;

/** The app as the tests run it (robolectric.properties): with the battery state that a device always has. */
public class TestDalnerelApplication extends DalnerelApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }
}
