package com.dalnerel.yellowandwhitepages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.service.DalnerelService;
import com.dalnerel.yellowandwhitepages.ui.phone.ResultActivity;

import stubserver.StubServer;

/** What the tests share: the server stand-in, and letting the app's own threads and services run. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startServer() {
        try {
            StubServer.start();
        } catch (java.net.BindException e) {
            // another test class loader of this JVM started it already
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes the app's bindService calls connect to one running DalnerelService, as on a device. */
    public static DalnerelService bindDalnerelService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DalnerelService.class);
        DalnerelService service = Robolectric.buildService(DalnerelService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** A GPS fix of the device, as the location shadow gives it. */
    public static void fix(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    /**
     * Searches as the search screen sends it (yellow or white results screen, what, where), waits in
     * the list by information for the row of the business named name (or with that listingId, or
     * the ad with that action), scrolls it on screen, taps it and returns the intent the tap sends.
     */
    public static Intent tapResult(Class<? extends ResultActivity> results, String what, String where, String name) {
        Intent search = new Intent(RuntimeEnvironment.getApplication(), results)
                .putExtra("com.dalnerel.querywhatwhere", what).putExtra("com.dalnerel.querywhatwho", where);
        ResultActivity activity = Robolectric.buildActivity(results, search).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.fragment_info).findViewById(android.R.id.list);
        int[] row = { -1 };
        await(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() && row[0] < 0; i++) {
                Cursor c = (Cursor) list.getAdapter().getItem(i);
                row[0] = c != null && (name.equals(c.getString(c.getColumnIndex("businessName")))
                        || name.equals(c.getString(c.getColumnIndex("listingId"))) || name.equals(c.getString(c.getColumnIndex("action")))) ? i : -1;
            }
            return row[0] >= 0;
        });
        // scrolled down to it as a finger does, so every row on the way is shown once
        while (list.getLastVisiblePosition() < row[0]) {
            list.setSelection(list.getFirstVisiblePosition() + 1);
            await(() -> true);
        }
        list.performItemClick(list.getChildAt(row[0] - list.getFirstVisiblePosition()), row[0], row[0]);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper, and each service the app started as the system would, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the app run for a while, for what tests check did not happen. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > end);
    }

    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                if (service instanceof IntentService) {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The texts of the shown TextViews (buttons and fields included), in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
