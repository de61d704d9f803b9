/*
 * Checks the map screen started in three ways: from a site page with coordinates in its extras,
 * from a listing id whose row is no longer stored, and from a listing page's map image. Each test
 * binds the app's service and builds YellowPagesMapActivity from the intent a tap would send. It
 * then inspects the map view's overlays, centre and zoom, and the intents started by its buttons,
 * menu and Back key. The class does not extend ListingScreens, so the test that needs the server
 * starts it itself.
 */
package com.dalnerel.yellowandwhitepages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.DalnerelMapView;
import com.dalnerel.yellowandwhitepages.ui.phone.ListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowResultActivity;
import com.dalnerel.yellowandwhitepages.util.map.MyOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ListingMapTest {

    /** The map of a site's page: pin, user's dot, directions, satellite and Back to the site. */
    @Test
    public void siteMapShowsPinAndUserThenGoesBackToTheSite() {
        TestSupport.bindDalnerelService();
        // Sets the device fix to 50.8400, 4.3600, which puts the user's dot on the map beside the
        // pin.
        TestSupport.fix(50.8400, 4.3600);
        Context app = RuntimeEnvironment.getApplication();
        // What a tap on a site page's map image sends (MySiteFragment)
        Intent site = new Intent(app, MySiteActivity.class);
        // Search type 5 with latitude, longitude and name as strings, and an intent for
        // MySiteActivity under the pendingintent extra that Back starts later.
        Intent tap = new Intent(app, YellowPagesMapActivity.class)
                .putExtra("com.dalnerel.extra.searchtype", 5)
                .putExtra("com.dalnerel.extra.latitude", "50.8466")
                .putExtra("com.dalnerel.extra.longitude", "4.3528")
                .putExtra("com.dalnerel.extra.name", "Pizzeria Vesuvio")
                .putExtra("com.dalnerel.extra.table", "listingitem")
                .putExtra("com.dalnerel.extra.listingid", "L-BE-1001")
                .putExtra("com.dalnerel.extra.pendingintent", site);
        YellowPagesMapActivity activity = Robolectric.buildActivity(YellowPagesMapActivity.class, tap).setup().get();
        // Lets the map's background work run for 200 ms before the overlays are read.
        TestSupport.settle(200);

        DalnerelMapView map = (DalnerelMapView) activity.findViewById(R.id.mapview);
        assertEquals(2, map.getOverlays().size()); // the pin and the blue dot
        MyOverlay<?> pin = (MyOverlay<?>) map.getOverlays().get(0);
        // The point prints its coordinates in millionths of a degree: 50.8466 becomes 50846600 and
        // 4.3528 becomes 4352800.
        assertEquals("50846600,4352800", pin.getItem(0).getPoint().toString());
        // centred between the two, zoomed so both show
        assertEquals("50843300,4356400", map.getMapCenter().toString());
        // The centre checked above is the midpoint of fix and pin: (50.8400 + 50.8466) / 2 =
        // 50.8433 and (4.3600 + 4.3528) / 2 = 4.3564; any zoom above 12 passes.
        assertTrue(map.getZoomLevel() > 12);

        activity.findViewById(R.id.itemDirections).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent directions = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The directions link carries the name unencoded and the pin's coordinates exactly as the
        // extras gave them.
        assertEquals("http://proxy.listings.example/maps?q=Pizzeria Vesuvio&ll=50.8466,4.3528",
                directions.getData().toString());

        // The map-mode menu item switches the map to satellite.
        shadow.clickMenuItem(R.id.itemMapMode);
        assertTrue(map.isSatellite());

        // Back starts the intent given under pendingintent and finishes the map screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MySiteActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
    /** The map of a listing no longer stored (the screen restored after other searches): no pin, and no crash. */
    @Test
    public void listingMapWithoutTheStoredListingShowsNoPin() {
        TestSupport.bindDalnerelService();
        // Only a listing id and table are passed, with no coordinates and no stored row to read
        // them from.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), YellowPagesMapActivity.class)
                .putExtra("com.dalnerel.extra.listingid", "10234608").putExtra("com.dalnerel.extra.table", "listingitem");
        YellowPagesMapActivity activity = Robolectric.buildActivity(YellowPagesMapActivity.class, tap).setup().get();
        // With nothing to place, the map has no overlays at all.
        assertEquals(0, ((DalnerelMapView) activity.findViewById(R.id.mapview)).getOverlays().size());
    }
    /** The map of a listing page: its pin read from the stored listing, no fix yet; Back to the listing. */
    @Test
    public void listingMapShowsThePinAndGoesBackToTheListing() {
        // Loading the listing needs the server, and this class has no class-level setup to start
        // it.
        TestSupport.startServer();
        TestSupport.bindDalnerelService();
        ListingActivity listing = ListingScreens.open(TestSupport.tapResult(YellowResultActivity.class, "brasserie",
                "Brussels", "Brasserie du Sablon"));
        ListingScreens.shownPage(listing).findViewById(R.id.mapAddress).performClick();
        // The map is built from the very intent the listing's map image started.
        YellowPagesMapActivity activity = Robolectric.buildActivity(YellowPagesMapActivity.class,
                shadowOf(listing).getNextStartedActivity()).setup().get();

        DalnerelMapView map = (DalnerelMapView) activity.findViewById(R.id.mapview);
        // One overlay, the pin alone, centred on the stored listing at zoom 14.
        assertEquals(1, map.getOverlays().size());
        assertEquals("50840300,4355600", map.getMapCenter().toString());
        assertEquals(14, map.getZoomLevel());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The listing screen takes the listing id under the listingId extra, spelled with a
        // capital I, unlike the listingid extra the map itself received.
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(YellowListingActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("10234608", back.getStringExtra("com.dalnerel.extra.listingId"));
    }
}
