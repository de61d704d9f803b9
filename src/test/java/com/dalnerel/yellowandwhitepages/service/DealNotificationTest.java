package com.dalnerel.yellowandwhitepages.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.dalnerel.yellowandwhitepages.TestSupport;
import com.dalnerel.yellowandwhitepages.location.PlacesConstants;
import com.dalnerel.yellowandwhitepages.location.services.LocationUpdateService;
import com.dalnerel.yellowandwhitepages.ui.phone.DealDetailsActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.DealsScreenTest;
import com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DealNotificationTest {

    @Test
    public void theUpdateAlarmIsSetOnceAndRunsTheLocationUpdate() throws Exception {
        DealsScreenTest.atGrasmarkt();
        Context app = RuntimeEnvironment.getApplication();

        Robolectric.buildActivity(YellowSearchActivity.class).create().destroy();
        Robolectric.buildActivity(YellowSearchActivity.class).create();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // what the start screen started itself
        }
        shadowOf(am).getNextScheduledAlarm().operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationUpdateService.class.getName(), update.getComponent().getClassName());
        assertEquals(50.8467, ((Location) update.getParcelableExtra(PlacesConstants.EXTRA_KEY_LOCATION)).getLatitude(), 1e-6);
    }
}
