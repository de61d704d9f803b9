/*
 * Checks the app's background location reporting against the local server. A fix on the search
 * screen is reported, and the server's answer saves and notifies a nearby deal and sets the next
 * time and distance thresholds. An offline fix waits with the location receivers disabled until
 * the network returns, and a boot restores the passive registration. Each test calls
 * startSearchScreen first, which binds the service, enables GPS and background data, and waits
 * until the server's configuration is stored. LocationUpdates.reports holds the "lat,lng" strings
 * the server received.
 */
package com.dalnerel.yellowandwhitepages.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.dalnerel.yellowandwhitepages.PreferencesActivity;
import com.dalnerel.yellowandwhitepages.TestSupport;
import com.dalnerel.yellowandwhitepages.location.receivers.ConnectivityChangedReceiver;
import com.dalnerel.yellowandwhitepages.location.receivers.LocationChangedReceiver;
import com.dalnerel.yellowandwhitepages.location.receivers.PassiveLocationChangedReceiver;
import com.dalnerel.yellowandwhitepages.location.services.LocationUpdateService;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.LocationUpdates;

@RunWith(RobolectricTestRunner.class)
public class LocationReportingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** The device as the app finds it: GPS on, background data on; the search screen has run once. */
    private ActivityController<YellowSearchActivity> startSearchScreen() {
        TestSupport.startServer();
        TestSupport.bindDalnerelService();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        ActivityController<YellowSearchActivity> search = Robolectric.buildActivity(YellowSearchActivity.class).setup();
        // the server's configuration allows deals
        TestSupport.await(() -> prefs.contains(PreferencesActivity.SERVER_ALLOWS_DEALS));
        return search;
    }

    /**
     * Reads the saved flag and the title of one deal by its id; the caller closes the cursor.
     */
    private Cursor deal(String id) {
        return app.getContentResolver().query(DalnerelContract.Deals.buildDealUri(id),
                new String[] { "saved", "title" }, null, null, null);
    }

    @Test
    public void fixOnTheSearchScreenIsReportedAndTheDealNearbyNotified() {
        ActivityController<YellowSearchActivity> search = startSearchScreen();
        TestSupport.fix(50.8469, 4.3530); // on the Grasmarkt
        // The report prints the doubles as Java does, so 4.3530 appears as 4.353.
        TestSupport.await(() -> LocationUpdates.reports().contains("50.8469,4.353"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, for the one deal within reach of this fix.
        TestSupport.await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        search.pause(); // the user leaves the app; its last-fix timers stop

        Cursor c = deal("D1001");
        assertTrue(c.moveToFirst());
        // Column 0 is saved; a value of 1 shows that the pushed deal was stored as saved.
        assertEquals(1, c.getInt(0));
        c.close();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Two pizzas for the price of one", shadowOf(n).getContentTitle().toString());
        // the server's next thresholds: 15 minutes, or before the next deal comes within reach
        assertEquals(900000, prefs.getLong(PreferencesActivity.LAST_LOCATION_UPDATE_TIME_DELTA_KEY, 0));
        assertTrue(prefs.getLong(PreferencesActivity.LAST_LOCATION_UPDATE_DISTANCE_DELTA_KEY, 0) >= 100);

        // back on the search screen a few meters further: the fix goes to the service, which
        // does not report it again
        int reports = LocationUpdates.reports().size();
        TestSupport.fix(50.8470, 4.3530);
        search.resume();
        // peek leaves the intent queued, so settle's rounds still run LocationUpdateService.
        assertEquals(LocationUpdateService.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
        TestSupport.settle(300);
        // The count is unchanged after 300 ms: the new fix lies about 11 m (0.0001 degrees of
        // latitude) from the last one, well inside the thresholds of at least 100 m and 15
        // minutes.
        assertEquals(reports, LocationUpdates.reports().size());
        search.pause();
    }

    @Test
    public void offlineReportingWaitsForTheNetworkAndBootRestoresPassiveUpdates() {
        // Runs the screen's whole lifecycle, so that the app has made its registrations and
        // stopped its screen timers before the reboot.
        startSearchScreen().pause().stop().destroy();
        // reboot: the registrations are gone until BootReceiver restores the passive one
        for (PendingIntent pi : shadowOf(lm).getLocationUpdatePendingIntents()) {
            // Removes every pending-intent registration the shadow has recorded, across all
            // providers.
            lm.removeUpdates(pi);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Exactly one passive registration must exist after the boot broadcast.
        TestSupport.await(() -> shadowOf(lm).getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).size() == 1);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app is made to see itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        TestSupport.fix(51.2194, 4.4025); // Antwerp, offline
        PackageManager pm = app.getPackageManager();
        ComponentName passive = new ComponentName(app, PassiveLocationChangedReceiver.class);
        ComponentName active = new ComponentName(app, LocationChangedReceiver.class);
        ComponentName connectivity = new ComponentName(app, ConnectivityChangedReceiver.class);
        // Offline, the fix disables both location receivers and enables the connectivity receiver,
        // and the Antwerp fix is not reported.
        TestSupport.await(() -> pm.getComponentEnabledSetting(passive) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(active));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(connectivity));
        assertTrue(!LocationUpdates.reports().contains("51.2194,4.4025"));

        // A connected Wi-Fi network followed by the connectivity broadcast that the enabled
        // receiver listens for; the three receiver states then flip back.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.await(() -> pm.getComponentEnabledSetting(passive) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(active));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(connectivity));
    }

    @Test
    public void noBackgroundReportOnceTheUserTurnsDealsOff() {
        startSearchScreen().pause().stop().destroy();
        // commit writes the preference synchronously, so it is stored before the fix arrives.
        prefs.edit().putBoolean("push", false).commit(); // Settings: deals unticked
        TestSupport.fix(50.8503, 4.3517); // a passive fix, the app closed
        TestSupport.settle(300);
        // Nothing is reported after 300 ms of the looper and services running.
        assertTrue(!LocationUpdates.reports().contains("50.8503,4.3517"));
    }
}
