/*
 * Robolectric tests of the around-me map screen, which shows a category's listings both as list
 * rows and as map pins. Each test starts the stub server, binds the service and sets a position
 * fix. It then opens AroundMeMapActivity with the intent a category tap would send, and waits
 * until the list has rows and the map has a pin overlay. The helpers read columns of the list
 * adapter, find the pin overlay among the map's overlays, and send touches at a pin's projected
 * pixel to open the dialog tagged "itemDialog". The shared controller drives the activity's
 * lifecycle, so openMap must run before any helper that reads activity, list or map.
 */
package com.dalnerel.yellowandwhitepages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.location.receivers.PassiveLocationChangedReceiver;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.provider.LegacyDalnerelProvider;
import com.dalnerel.yellowandwhitepages.service.GetCategoriesService;
import com.dalnerel.yellowandwhitepages.ui.DalnerelMapView;
import com.dalnerel.yellowandwhitepages.ui.phone.ListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity;
import com.dalnerel.yellowandwhitepages.util.Util;
import com.dalnerel.yellowandwhitepages.util.map.DealOverlayItem;
import com.dalnerel.yellowandwhitepages.util.map.ListingOverlayItem;
import com.dalnerel.yellowandwhitepages.util.map.MyOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

import stubserver.LocationUpdates;

@RunWith(RobolectricTestRunner.class)
public class NearbyMapTest {

    /**
     * The Robolectric application, used to start services, send broadcasts and reach the content
     * resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that a test can pause, stop, restart and resume the same activity instance.
     */
    private ActivityController<AroundMeMapActivity> controller;
    private AroundMeMapActivity activity;
    private ListView list;
    private DalnerelMapView map;
    /**
     * Content URI of the legacy provider's listing cache; the second test deletes and inserts rows
     * through it and holds its database in a transaction.
     */
    private static final Uri CACHE = Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/listingitem/3");

    /** At the position, with the categories the search screen loads, the map of the category "Restaurants". */
    private void openRestaurants() {
        // The order matters: server, service binding and fix come first, and GetCategoriesService
        // runs to completion before the map is built, so the categories exist when the screen
        // loads.
        TestSupport.startServer();
        TestSupport.bindDalnerelService();
        TestSupport.fix(50.8466, 4.3528);
        app.startService(new Intent(app, GetCategoriesService.class));
        TestSupport.runStartedServices();
        openMap();
    }

    /** What a tap on the category "Restaurants" of the around-me grid (AroundMeTest) sends, at the position. */
    private void openMap() {
        // The category id is built from server id "101" and locale "en_BE" through the contract,
        // the same way the deals test builds the category's URI.
        Intent tap = new Intent(app, AroundMeMapActivity.class)
                .putExtra("category", "Restaurants").putExtra("category_id", DalnerelContract.Categories.generateCategoryId("101", "en_BE"))
                .putExtra("category_server_id", "101")
                .putExtra("latitude", 50.8466).putExtra("longitude", 4.3528);
        // setup() runs create, start, post-create, resume and visible, so the layout exists before
        // the views are looked up.
        controller = Robolectric.buildActivity(AroundMeMapActivity.class, tap).setup();
        activity = controller.get();
        list = (ListView) activity.findViewById(R.id.listViewNearby);
        map = (DalnerelMapView) activity.findViewById(R.id.mapview);
        // Rows and pins are filled asynchronously, and the tests index into both at once, so the
        // wait needs both.
        TestSupport.await(() -> list.getAdapter().getCount() > 0 && pins() != null);
    }

    /** A column of the list's rows (ads have no name). */
    private List<String> rows(String column) {
        // Ad rows give null in a name column, as the two nulls in the first test's expected rows
        // show.
        return TestSupport.column(list.getAdapter(), column);
    }

    /** The overlay of the pins; the other one is the user's dot. */
    private MyOverlay<?> pins() {
        // Every overlay is cast to MyOverlay, so the loop relies on the map holding only that
        // overlay type.
        for (Overlay overlay : map.getOverlays()) {
            MyOverlay<?> pins = (MyOverlay<?>) overlay;
            // The user's dot holds plain OverlayItem objects, while pins are subclasses such as
            // ListingOverlayItem or DealOverlayItem, so the exact-class check tells them apart.
            // Empty overlays are skipped, and null means there is no pin overlay, as when
            // deals-only finds nothing.
            if (pins.size() > 0 && pins.getItem(0).getClass() != OverlayItem.class) {
                return pins;
            }
        }
        return null;
    }

    private void touch(int action, float x, float y) {
        // One uptime value serves as both down time and event time, with meta state 0.
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps the pin: the dialog it opens. */
    private AlertDialog tapPin(OverlayItem pin) {
        // Converts the pin's geo point to screen pixels; both events land 10 px above that point.
        Point at = map.getProjection().toPixels(pin.getPoint(), null);
        touch(MotionEvent.ACTION_DOWN, at.x, at.y - 10);
        touch(MotionEvent.ACTION_UP, at.x, at.y - 10);
        // Lets the tap's handling and the dialog fragment's commit run before the fragment is
        // looked up.
        TestSupport.settle(100);
        // If the tap opened no dialog, findFragmentByTag returns null and this throws.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("itemDialog")).getDialog();
    }

    @Test
    public void listingsAroundShowAsPinsAndRowsThatOpenTheirListing() {
        // This must be set before openRestaurants builds the activity, so that the screen starts
        // in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a finger drives the phone
        openRestaurants();
        // nearest first, ads where the server puts them; a pin per listing
        assertEquals("[Pizzeria Napoli, Le Petit Bistro, Pizza Roma, null, Brasserie du Sablon, La Piazza,"
                + " Trattoria Da Marco, null]", rows("businessName").toString());
        // Eight rows give six pins: the two ad rows, with a null name, get no pin.
        assertEquals(6, pins().size());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_refresh_progress).getVisibility());

        ShadowActivity shadow = shadowOf(activity);
        // Pins skip ads, so pin 3 is the fourth listing: rows 0 to 2 are listings, row 3 is an ad,
        // and pin 3 is row 4. Dialog item 0 opens the details.
        shadowOf(tapPin(pins().getItem(3))).clickOnItem(0); // the details of the listing after the first ad
        Intent fromPin = shadow.getNextStartedActivity();

        // The toggle switches the flipper to its second child.
        shadow.clickMenuItem(R.id.itemToggle);
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.frameLayout)).getDisplayedChild());
        TestSupport.settle(100);

        // its row opens the listing pager on it as its pin does; swiping pages through the listings, never an ad
        list.performItemClick(null, 4, 4);
        Intent open = shadow.getNextStartedActivity();
        assertEquals(YellowListingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(fromPin.getIntExtra(ListingActivity.EXTRA_POSITION, -1), open.getIntExtra(ListingActivity.EXTRA_POSITION, -2));
        assertEquals(fromPin.getStringExtra(ListingActivity.EXTRA_SELECTION), open.getStringExtra(ListingActivity.EXTRA_SELECTION));
        // The map screen is paused and stopped while the pager runs, as when another screen covers
        // it; the restart below makes it load again.
        controller.pause().stop();
        ListingActivity pager = ListingScreens.open(open);
        assertEquals("Brasserie du Sablon", ListingScreens.text(ListingScreens.shownPage(pager), R.id.textViewName));
        // Starting from row 4, two swipes reach row 6, the last listing. The third swipe would
        // reach the trailing ad at row 7, so the page stays on row 6.
        for (int i = 0; i < 3; i++) {
            ListingScreens.swipeLeft(pager);
        }
        assertEquals("Trattoria Da Marco", ListingScreens.text(ListingScreens.shownPage(pager), R.id.textViewName));

        // Back on the nearby list and map: the rows are loaded again, a pin each
        Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();
        // restart, start and resume bring the activity back as after Back from the pager, which
        // queries the rows again.
        controller.restart().start().resume();
        TestSupport.await(() -> ((CursorAdapter) list.getAdapter()).getCursor() != shown);
        assertEquals(6, pins().size());

        // an ad opens its listing in the app
        list.performItemClick(null, 3, 3);
        Intent ad = shadow.getNextStartedActivity();
        assertEquals("listing:10234561", ad.getDataString());
        assertTrue(ad.hasCategory(activity.getPackageName()));

        // the number of a row dials it
        View row = list.getChildAt(1);
        row.findViewById(R.id.textViewNumber).performClick();
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02 218 90 12", dial.getDataString());
    }

    @Test
    public void drawerDragAndPinsSearchAgainAndOpenTheItemDialog() throws InterruptedException {
        openRestaurants();
        // the drawer's grid switches the category
        GridView categories = (GridView) activity.findViewById(R.id.listViewCategory);
        // At least two categories must be loaded before index 1 is clicked.
        TestSupport.await(() -> categories.getAdapter().getCount() > 1);
        categories.performItemClick(null, 1, 1); // Pharmacies
        // The wait needs new rows that lack the previous category's first row, and a first pin
        // whose title is among them, so list and map both show the new category.
        TestSupport.await(() -> !rows("businessName").isEmpty() && !rows("businessName").contains("Pizzeria Napoli")
                && pins() != null && rows("businessName").contains(pins().getItem(0).getTitle()));
        assertTrue(rows("businessName").toString(), rows("businessName").get(0).toLowerCase().contains("pharma"));

        // a pin's tap opens its dialog: details open the listing pager on it; a second tap on the
        // same pin opens the dialog again, whose directions open the maps URL
        ListingOverlayItem first = (ListingOverlayItem) pins().getItem(0);
        // The first pin is not necessarily row 0, so the details intent is checked against the
        // pin's own position and listing id.
        AlertDialog dialog = tapPin(first);
        assertEquals(first.getTitle(), shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(first.getPosition(), details.getIntExtra(ListingActivity.EXTRA_POSITION, -1));
        assertEquals(first.getListingItem(), details.getStringExtra("com.dalnerel.extra.listingId"));
        // Lets the first dialog close before the same pin is tapped again; dialog item 1 is the
        // directions entry.
        TestSupport.settle(100);
        shadowOf(tapPin(first)).clickOnItem(1);
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertTrue(directions.getDataString(), directions.getDataString().startsWith("http://proxy.listings.example/maps?q="));

        // dragging the map searches again around the new centre: the distances change
        TestSupport.settle(100);
        // The distances are kept so they can be compared after the new search.
        List<String> before = rows("distance");
        int latitude = map.getMapCenter().getLatitudeE6();
        // Dragging from y 100 down to y 300 pulls the map south, so its centre moves north and the
        // latitude grows.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 150, 300);
        touch(MotionEvent.ACTION_UP, 150, 300);
        assertTrue(map.getMapCenter().getLatitudeE6() > latitude);
        // the refresh indicator shows while the request runs, one message of the main thread at a time
        View busy = activity.findViewById(R.id.menu_refresh_progress);
        // Idling the looper would run the whole request at once. Instead, one main-thread task
        // runs at a time and the indicator is sampled after each, so a brief VISIBLE state is
        // caught. The loop ends once the indicator was seen and is GONE again, or after 15 s. When
        // the looper is idle it sleeps 5 ms so that background threads can post.
        boolean shown = false;
        long end = System.currentTimeMillis() + 15000;
        while (!(shown && busy.getVisibility() == View.GONE) && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                shown |= busy.getVisibility() == View.VISIBLE;
            }
        }
        assertTrue(shown);
        TestSupport.await(() -> !rows("distance").isEmpty() && !rows("distance").equals(before));

        // a row without a coordinate gets no pin, and the rows after it keep theirs, each at its own listing
        app.getContentResolver().delete(CACHE, null, null);
        for (String at : new String[] { "", "50.85" }) {
            ContentValues row = new ContentValues();
            row.put("aroundMeWhat", "Pharmacies");
            row.put("sortingtype", 3);
            row.put("latitude", at);
            row.put("longitude", "4.35");
            app.getContentResolver().insert(CACHE, row);
        }
        // One pin comes from two rows. It keeps position 1, its row's index in the cursor, not its
        // index among pins.
        TestSupport.await(() -> pins() != null && pins().size() == 1);
        assertEquals(1, ((ListingOverlayItem) pins().getItem(0)).getPosition());

        // Hotels, then Garages before the hotels came: the garages are listed
        categories.performItemClick(null, 2, 2);
        categories.performItemClick(null, 3, 3);
        TestSupport.await(() -> rows("businessName").contains("Garage Dupont") && busy.getVisibility() == View.GONE);
        // Hotels, then Garages before the hotels came, which come while the screen is in the
        // background (the cache held till then): back on it, the garages, then Restaurants
        SQLiteDatabase cache = ((LegacyDalnerelProvider) app.getContentResolver()
                .acquireContentProviderClient(CACHE).getLocalContentProvider()).db;
        // While the transaction is open, the responses to the two clicks cannot be stored. The
        // cache is released only after the screen is paused.
        cache.beginTransaction();
        categories.performItemClick(null, 2, 2);
        categories.performItemClick(null, 3, 3);
        // The cursor shown before pausing; after resume the list must carry a new one.
        Cursor garages = ((CursorAdapter) list.getAdapter()).getCursor();
        controller.pause();
        cache.setTransactionSuccessful();
        cache.endTransaction();
        // Waits until the earlier-clicked category's rows reach the cache, which happens while the
        // screen is paused.
        TestSupport.await(() -> {
            Cursor c = app.getContentResolver().query(CACHE, null, "aroundMeWhat='Hotels'", null, null);
            boolean came = c.getCount() > 0;
            c.close();
            return came;
        });
        // Gives any reaction to that write time to run while the screen is still paused.
        TestSupport.settle(300);
        controller.resume();
        // After resume the list has reloaded and still shows the later-clicked category, not the
        // one whose response came last.
        TestSupport.await(() -> ((CursorAdapter) list.getAdapter()).getCursor() != garages && rows("businessName").contains("Garage Dupont"));
        // Index 0 goes back to the first category, whose rows come again.
        categories.performItemClick(null, 0, 0);
        TestSupport.await(() -> rows("businessName").contains("Pizza Roma"));
    }

    @Test
    public void dealsOnlyShowsTheCategorysDealsAround() {
        // from the search screen, which loads the categories and their deal counts at the position,
        // within the 1 km the user chose in the deals settings
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_deals_radius", "1000").commit();
        TestSupport.startServer();
        TestSupport.bindDalnerelService();
        TestSupport.fix(50.8466, 4.3528);
        // The search screen is built so that it loads the categories and their deal counts.
        ActivityController<YellowSearchActivity> screen = Robolectric.buildActivity(YellowSearchActivity.class).setup();
        TestSupport.await(() -> Util.isDealsEnabled(app));
        TestSupport.fix(50.8466, 4.3528);
        Uri restaurants = DalnerelContract.Categories.buildCategoryUri(DalnerelContract.Categories.generateCategoryId("101", "en_BE"));
        // Polls the category row's num_deals until it is positive; an empty cursor fails at
        // moveToFirst.
        TestSupport.await(() -> {
            Cursor c = app.getContentResolver().query(restaurants, new String[] { "num_deals" }, null, null, null);
            boolean counted = c.moveToFirst() && c.getInt(0) > 0;
            c.close();
            return counted;
        });
        screen.pause(); // the search screen goes to the background, its last-fix timer stopped
        openMap();

        // the system hands a fix at Pizza Roma to the passive receiver (background data on): its
        // report pushes the pizzeria's deal, and the listings keep their pins
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        Location roma = new Location(LocationManager.PASSIVE_PROVIDER);
        roma.setLatitude(50.8513);
        roma.setLongitude(4.3562);
        // The broadcast targets the receiver class directly and carries the fix under
        // KEY_LOCATION_CHANGED.
        app.sendBroadcast(new Intent(app, PassiveLocationChangedReceiver.class).putExtra(LocationManager.KEY_LOCATION_CHANGED, roma));
        // The stub server keeps the reports it received, each as "latitude,longitude".
        TestSupport.await(() -> LocationUpdates.reports().contains("50.8513,4.3562"));
        TestSupport.settle(300);
        // The pushed deal must not replace the listing pins: there are still six.
        assertEquals(6, pins().size());

        CheckBox dealsOnly = (CheckBox) activity.findViewById(R.id.dealsOnly);
        assertEquals(View.VISIBLE, dealsOnly.getVisibility());
        dealsOnly.performClick();
        // The first row carries a deal_id once the list has switched to deals.
        TestSupport.await(() -> list.getAdapter().getCount() > 0 && rows("deal_id").get(0) != null);
        // the restaurants' deals nearest first, a deal pin each
        assertEquals("[D1001, D1002, D1003]", rows("deal_id").toString());
        // One deal pin per deal row, each a DealOverlayItem rather than a listing pin.
        assertEquals(3, pins().size());
        assertTrue(pins().getItem(0) instanceof DealOverlayItem);

        // Row 1 opens deal D1002. Tapping pin 0 starts deal D1001's screen at once, with no
        // dialog.
        list.performItemClick(null, 1, 1);
        Intent deal = shadowOf(activity).getNextStartedActivity();
        assertEquals(DalnerelContract.Deals.buildDealUri("D1002"), deal.getData());
        assertTrue(deal.hasCategory(activity.getPackageName()));
        Point at = map.getProjection().toPixels(pins().getItem(0).getPoint(), null);
        touch(MotionEvent.ACTION_DOWN, at.x, at.y - 10);
        touch(MotionEvent.ACTION_UP, at.x, at.y - 10);
        assertEquals(DalnerelContract.Deals.buildDealUri("D1001"), shadowOf(activity).getNextStartedActivity().getData());

        // dragged 2 km north, where the category has no deal within 1 km
        while (map.getMapCenter().getLatitudeE6() < 50865000) {
            touch(MotionEvent.ACTION_DOWN, 100, 50);
            touch(MotionEvent.ACTION_MOVE, 100, 350);
            touch(MotionEvent.ACTION_UP, 100, 350);
            TestSupport.settle(50);
        }
        // No deal lies within 1 km of the new centre, so the list empties and only the user's dot
        // overlay remains.
        TestSupport.await(() -> list.getAdapter().getCount() == 0);
        assertEquals(1, map.getOverlays().size()); // the user's dot only

        // unchecked: the listings around the new centre
        dealsOnly.performClick();
        // Unchecking reloads the listings around the new centre, so the pins become
        // ListingOverlayItem again.
        TestSupport.await(() -> pins() != null && pins().getItem(0) instanceof ListingOverlayItem);
        assertEquals("Pizza Roma", rows("businessName").get(0));

        // checked again, then Garages, which have no deal near: their listings, the box hidden
        dealsOnly.performClick();
        ((GridView) activity.findViewById(R.id.listViewCategory)).performItemClick(null, 3, 3);
        // The assertion runs without a wait, so the box is hidden by the time the category click
        // returns.
        assertEquals(View.GONE, dealsOnly.getVisibility());
        TestSupport.await(() -> rows("businessName").contains("Garage Dupont"));
    }
}
