/*
 * Clears, before each test's app starts, the static state that would otherwise carry over between
 * Robolectric tests in the same JVM. It then records the search screens the test creates and posts
 * a sticky battery broadcast. onCreate clears the country and the first-screen class, waits out
 * and drops the loader work left by the last test, and cancels the last test's search-screen
 * timers, all before super.onCreate so that the app starts from nothing. The lifecycle callback
 * fills the static list that the next test's onCreate empties.
 */
package com.dalnerel.yellowandwhitepages;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;

import com.dalnerel.yellowandwhitepages.ui.BaseActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.SearchActivity;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as the tests run it (robolectric.properties): each test a new process, with none of the
 * country and first search screen that the app keeps in static fields, and with the battery state
 * that a device always has.
 */
public class TestDalnerelApplication extends DalnerelApplication {

    /** The search screens that the running test has made. */
    private static final List<Activity> searchScreens = new ArrayList<>();

    @Override
    public void onCreate() {
        Util.country = null;
        BaseActivity.initialClass = null;
        dropLastTestsLoaders();
        stopLastTestsLocationTimers();
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                if (activity instanceof SearchActivity) {
                    // Only SearchActivity instances are kept, because stopLastTestsLocationTimers
                    // reads their mTimer field; the list is static, so it lasts into the next
                    // test's onCreate.
                    searchScreens.add(activity);
                }
            }
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        // A sticky broadcast is handed at once to any later receiver registered for
        // ACTION_BATTERY_CHANGED: level 80 on a scale of 100, which is 80%.
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * A search screen that a test leaves resumed keeps its 20 s last-fix timer, which would report
     * that screen's fix to the server (and so push its deals) in a later test: stops them.
     */
    private static void stopLastTestsLocationTimers() {
        for (Activity screen : searchScreens) {
            // The private field is read by reflection; a screen whose timer was never set gives
            // null and is skipped.
            Timer timer = ReflectionHelpers.getField(screen, "mTimer");
            if (timer != null) {
                timer.cancel();
            }
        }
        // Clearing the list means each screen's timer is cancelled once and the last test's
        // activities are no longer held.
        searchScreens.clear();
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
            // Polls every 5 ms for at most 10000 ms, until no thread is active and the queue is
            // empty; after that limit it goes on without an error.
            long end = System.currentTimeMillis() + 10000;
            while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            // A null token removes every callback and message, which drops the results already
            // posted to the handler.
            ReflectionHelpers.<Handler>getStaticField(task, "sHandler").removeCallbacksAndMessages(null);
        } catch (ReflectiveOperationException | InterruptedException e) {
            // A missing class or field fails the test app's start outright.
            throw new IllegalStateException(e);
        }
    }
}
