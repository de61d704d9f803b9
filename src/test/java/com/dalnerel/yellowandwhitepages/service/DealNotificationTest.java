package com.dalnerel.yellowandwhitepages.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalnerel.yellowandwhitepages.TestSupport;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.location.PlacesConstants;
import com.dalnerel.yellowandwhitepages.location.services.LocationUpdateService;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.ui.phone.DealDetailsActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity;
import com.dalnerel.yellowandwhitepages.util.Util;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DealNotificationTest {

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    /** The device, with GPS on, at the Grasmarkt in Brussels. */
    private static void atGrasmarkt() {
        TestSupport.fix(50.8467, 4.3525);
    }

    @Test
    public void theUpdateAlarmIsSetOnceAndRunsTheLocationUpdate() throws Exception {
        atGrasmarkt();
        Context app = RuntimeEnvironment.getApplication();
        // The start screen, opened twice.
        Robolectric.buildActivity(YellowSearchActivity.class).create().destroy();
        Robolectric.buildActivity(YellowSearchActivity.class).create();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // what the start screen started itself
        }
        // The alarm goes off: its receiver hands the last fix to the location update.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationUpdateService.class.getName(), update.getComponent().getClassName());
        assertEquals(50.8467, ((Location) update.getParcelableExtra(PlacesConstants.EXTRA_KEY_LOCATION)).getLatitude(), 1e-6);
    }

    @Test
    public void aPushedDealIsNotifiedAndItsTapOpensTheDealAsPushed() throws Exception {
        // The start screen loads the server's configuration, which enables deals, then reports the
        // next fix to the server, which pushes the deal nearby.
        atGrasmarkt();
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<YellowSearchActivity> start = Robolectric.buildActivity(YellowSearchActivity.class).setup();
        TestSupport.await(() -> Util.isDealsEnabled(start.get()));
        atGrasmarkt();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.await(() -> shadowOf(nm).size() == 1);
        start.pause();
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Two pizzas for the price of one", shadowOf(shown).getContentTitle());
        assertEquals("Two pizzas for one at Pizzeria Napoli, around the corner", shadowOf(shown).getContentText());

        shown.contentIntent.send();
        DealDetailsActivity details = TestSupport.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        TestSupport.await(() -> TestSupport.visibleTexts(details).contains("Two pizzas for the price of one"));
        assertFalse(details.findViewById(R.id.saveButton).isShown());
        assertTrue(ShadowLog.getLogsForTag("WebtrendsDataCollector").stream()
                .anyMatch(log -> log.msg.contains("Deal Page") && log.msg.contains("WT.mc_id=push_notification")));
    }

    @Test
    public void notificationsFollowTheDealsSettings() {
        atGrasmarkt();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_deals_notification", "never").commit();
        ActivityController<YellowSearchActivity> start = Robolectric.buildActivity(YellowSearchActivity.class).setup();
        TestSupport.await(() -> Util.isDealsEnabled(start.get()));
        atGrasmarkt();
        // The pushed deal lands in my deals, without a notification.
        TestSupport.await(() -> {
            Cursor c = app.getContentResolver().query(DalnerelContract.Deals.CONTENT_URI, null, "saved=1", null, null);
            boolean saved = c.getCount() == 1;
            c.close();
            return saved;
        });
        TestSupport.settle(200);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());

        // Only when the app is closed: not while the start screen shows, but once it is left.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_deals_notification", "background").commit();
        Intent push = new Intent(app, DealNotificationService.class).putExtra(DealNotificationService.EXTRA_DEAL_ID, "D1001");
        app.startService(push);
        TestSupport.settle(200);
        assertEquals(0, shadowOf(nm).size());
        start.pause().stop();
        app.startService(push);
        TestSupport.await(() -> shadowOf(nm).size() == 1);
    }
}
