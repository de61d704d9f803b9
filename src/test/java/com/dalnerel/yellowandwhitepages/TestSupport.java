/*
 * Gathers the helpers the Robolectric tests share. They start the local server once per JVM, make
 * the app's bindService and startService calls reach real service instances, and give GPS fixes
 * and geocoder answers. They also drive the search, results and deals screens and read back what
 * those screens show. Most helpers end in await, the one place where time moves on: it idles the
 * main looper and runs each started service, including an IntentService's own looper, in a loop
 * until a condition holds or 15 s pass. gps sets static StreetGeocoder fields that the shadow
 * reads, so it must run before the app asks the geocoder.
 */
package com.dalnerel.yellowandwhitepages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.service.DalnerelService;
import com.dalnerel.yellowandwhitepages.ui.phone.DealsActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.ResultActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.SearchActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.WhiteResultActivity;

import stubserver.StubServer;

/** What the tests share: the server stand-in, and letting the app's own threads and services run. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startServer() {
        try {
            // Helpers and tests call this many times, so a second start in the same JVM is
            // expected.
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
        // The service is created once; its binder from onBind is then registered, so every
        // bindService for this component connects to that same instance.
        DalnerelService service = Robolectric.buildService(DalnerelService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** The platform's geocoder, which has no service here: it answers the street and city a test gives. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        static String street;
        static String city;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setThoroughfare(street);
            address.setLocality(city);
            // With no city set, the answer is an empty list; otherwise it is one address built
            // from the street and city.
            return city == null ? new ArrayList<>() : Arrays.asList(address);
        }
    }

    /** GPS on, and the geocoder (StreetGeocoder) knows the street where the user will stand: Rue Neuve, Brussels. */
    public static void gps() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StreetGeocoder.street = "Rue Neuve";
        StreetGeocoder.city = "Brussels";
    }

    /** A GPS fix of the device, as the location shadow gives it. */
    public static void fix(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // fix enables GPS itself, so it does not depend on gps having run first.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    /** Starts a search screen as the launcher does, once its category gallery is filled. */
    public static <T extends SearchActivity> ActivityController<T> launch(Class<T> type) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), type.getName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        Gallery gallery = (Gallery) controller.get().findViewById(R.id.categories);
        // await runs the looper and started services until the gallery holds at least one
        // category; the gallery's adapter must be set by then, or the check throws.
        await(() -> gallery.getAdapter().getCount() > 0);
        return controller;
    }

    /** What the search screen sends to its results screen. */
    public static Intent search(Class<? extends ResultActivity> results, String what, String where) {
        return new Intent(RuntimeEnvironment.getApplication(), results)
                .putExtra("com.dalnerel.querywhatwhere", what).putExtra("com.dalnerel.querywhatwho", where)
                .putExtra("com.dalnerel.searchtype", results == WhiteResultActivity.class ? 1 : 0);
    }

    /**
     * Searches as the search screen sends it (yellow or white results screen, what, where), waits in
     * the list by information for the row of the business named name (or with that listingId, or
     * the ad with that action), scrolls it on screen, taps it and returns the intent the tap sends.
     */
    public static Intent tapResult(Class<? extends ResultActivity> results, String what, String where, String name) {
        ResultActivity activity = Robolectric.buildActivity(results, search(results, what, where)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.fragment_info).findViewById(android.R.id.list);
        // A one-element array lets the lambda store the row it finds; -1 means nothing found yet.
        int[] row = { -1 };
        await(() -> {
            // Each await round scans again from 0 and stops at the first row whose businessName,
            // listingId or action equals name; a null adapter just leads to another round.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() && row[0] < 0; i++) {
                Cursor c = (Cursor) list.getAdapter().getItem(i);
                row[0] = c != null && (name.equals(c.getString(c.getColumnIndex("businessName")))
                        || name.equals(c.getString(c.getColumnIndex("listingId"))) || name.equals(c.getString(c.getColumnIndex("action")))) ? i : -1;
            }
            return row[0] >= 0;
        });
        // scrolled down to it as a finger does, so every row on the way is shown once
        while (list.getLastVisiblePosition() < row[0]) {
            // Each step puts the selection one row past the first visible one, then one await(()
            // -> true) round binds the newly shown rows. For example, to reach row 12 with rows 0
            // to 7 visible, it steps row by row until row 12 is visible.
            list.setSelection(list.getFirstVisiblePosition() + 1);
            await(() -> true);
        }
        // getChildAt counts only visible children, hence row minus the first visible position; the
        // row number is also passed as the id.
        list.performItemClick(list.getChildAt(row[0] - list.getFirstVisiblePosition()), row[0], row[0]);
        // This is null if the tap started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The activity an intent starts, resolved as the system does, with the type the provider gives its URI. */
    public static String resolve(Intent intent) {
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(typed(intent), 0).activityInfo.name;
    }

    private static Intent typed(Intent intent) {
        Intent typed = new Intent(intent);
        // Only an untyped content: intent gets the type from the provider, so that activities
        // filtering on a MIME type can match; the typing happens on a copy, and the caller's
        // intent stays as it was.
        if (intent.getType() == null && "content".equals(intent.getScheme())) {
            typed.setDataAndType(intent.getData(), RuntimeEnvironment.getApplication().getContentResolver().getType(intent.getData()));
        }
        return typed;
    }

    /** Starts the activity that the intent resolves to, with the intent as the system hands it over. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            // The unchecked cast trusts the caller's T; a wrong type shows up only where the
            // result is used.
            return Robolectric.buildActivity((Class<T>) Class.forName(resolve(intent)), typed(intent)).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that from asked for with startActivityForResult. */
    public static <T extends Activity> T startForResult(Activity from) {
        // peek leaves the request queued, so that returnResult can later take the same request
        // with getNext.
        return start(shadowOf(from).peekNextStartedActivityForResult().intent);
    }

    /** Hands the result of started, which has finished, back to from, which asked for it. */
    public static void returnResult(Activity from, Activity started) {
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        // The result code and data that started set with setResult are delivered to from as the
        // answer to its request.
        shadowOf(from).receiveResult(asked.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** The action bar's "more" button, then the entry of its quick-action popup that has this title. */
    public static void tapInPopup(Activity activity, String title) {
        activity.findViewById(R.id.itemExtra).performClick();
        // The popup is taken as the application's latest popup window, so the click must have
        // opened one; each child of tracks is an entry, and its title view is compared.
        ViewGroup tracks = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            if (title.equals(((TextView) tracks.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                tracks.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the popup");
    }

    /** The alert dialog the app shows, once it shows. */
    public static AlertDialog dialog() {
        // Both checks are needed: a dialog dismissed earlier stays the latest one but is no longer
        // showing.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the deals screen (action-bar Deals) at the Grasmarkt in Brussels, once it lists the deals around. */
    public static DealsActivity openDealsAroundMe() {
        return openDealsAt(50.8467, 4.3525);
    }

    /** Opens the deals screen (action-bar Deals) at this GPS fix, once it lists deals. */
    public static DealsActivity openDealsAt(double latitude, double longitude) {
        startServer();
        fix(latitude, longitude);
        DealsActivity activity = Robolectric.buildActivity(DealsActivity.class).setup().get();
        // Returns only once the nearby tab lists deals for this fix; otherwise await fails after
        // 15 s.
        await(() -> dealList(activity, R.id.fragment_nearby_deals).getCount() > 0);
        return activity;
    }

    public static ListView dealList(DealsActivity activity, int tab) {
        // tab is the id of the tab's fragment view, for example R.id.fragment_nearby_deals; the
        // list inside it has the standard android list id.
        return activity.findViewById(tab).findViewById(android.R.id.list);
    }

    /** Taps the row of the deal in the list of the tab: the intent it sends. */
    public static Intent tapDeal(DealsActivity activity, int tab, String dealId) {
        ListView list = dealList(activity, tab);
        for (int i = 0; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            if (dealId.equals(row.getString(row.getColumnIndex("deal_id")))) {
                // No view is passed; the item click listener receives the position and the
                // adapter's id for that row.
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError(dealId + " is not listed");
    }

    /** Runs the main looper, and each service the app started as the system would, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // The limit is 15000 ms; the condition is checked after each round, so a condition that
        // already holds returns after one round without sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            // The time is checked after the condition, so a round that makes the condition true
            // just past the limit still succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The 20 ms pause gives the app's background threads and the server time to move
                // on between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the app run for a while, for what tests check did not happen. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition holds only after millis have passed, so settle always runs at least that
        // long; for millis above 15000, await's own limit throws first.
        await(() -> System.currentTimeMillis() > end);
    }

    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // getNextStartedService removes each intent it returns, so a service that a running
        // service starts is picked up by the same loop.
        while ((intent = app.getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Each start builds a new instance and delivers the intent through startCommand
                // with flags 0 and startId 1.
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                if (service instanceof IntentService) {
                    // An IntentService passes its intent to its own looper; idling that looper
                    // through the private field runs the queued work before the loop continues.
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A column of the rows of an adapter over a cursor. */
    public static List<String> column(Adapter adapter, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            // Each item must be a cursor positioned at its row, as a cursor adapter gives it.
            values.add(row.getString(row.getColumnIndex(name)));
        }
        return values;
    }

    /** The texts of the shown TextViews (buttons and fields included), in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false if the view or any of its ancestors is not visible, so a hidden subtree
        // is skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty text falls back to the hint, so empty fields show what they ask for; a null
            // or empty hint adds nothing.
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            // The walk is depth-first with children in index order, which gives the layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
