package com.dalnerel.yellowandwhitepages;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;

import com.dalnerel.yellowandwhitepages.ui.BaseActivity;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as the tests run it (robolectric.properties): each test a new process, with none of the
 * country and first search screen that the app keeps in static fields, and with the battery state
 * that a device always has.
 */
public class TestDalnerelApplication extends DalnerelApplication {

    @Override
    public void onCreate() {
        Util.country = null;
        BaseActivity.initialClass = null;
        dropLastTestsLoaders();
        super.onCreate();
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * The support library's loaders run on a pool of its own, which outlives a test: waits for the
     * loads that the last test left running, and drops their results, which would reach its
     * screens through this test's main looper.
     */
    private static void dropLastTestsLoaders() {
        try {
            Class<?> task = Class.forName("android.support.v4.content.ModernAsyncTask");
            ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(task, "THREAD_POOL_EXECUTOR");
            long end = System.currentTimeMillis() + 10000;
            while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            ReflectionHelpers.<Handler>getStaticField(task, "sHandler").removeCallbacksAndMessages(null);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
