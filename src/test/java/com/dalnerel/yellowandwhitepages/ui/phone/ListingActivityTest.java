/*
 * Tests of the listing pager, using ListingScreens' helpers to open it, read the shown page, swipe
 * and read the history. The first test opens the pager at a tapped bakery. It checks the one-time
 * swipe hint, pages by swiping, records history, and fetches the rest of the 22 results through
 * DalnerelService. It also covers the case where the service is bound by hand after the page is
 * shown. The second test follows the pendingintent extra from a listing to the map and back, and
 * checks that Back on a listing or site page starts the intent stored in it.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.ListingScreens;
import com.dalnerel.yellowandwhitepages.MySiteActivity;
import com.dalnerel.yellowandwhitepages.TestSupport;
import com.dalnerel.yellowandwhitepages.YellowPagesMapActivity;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.service.DalnerelService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ListingActivityTest extends ListingScreens {

    /**
     * 22 bakeries, the list loads 20. The pager opens at the tapped one with the swipe hint (once
     * only); a swipe shows the next, which goes into history. Opened at the 20th, it fetches the rest
     * through the service.
     */
    @Test
    public void opensAtTheTappedResultSwipesAndLoadsMore() {
        // tapResult returns the intent a tap on listing 10240028 would send from the bakery
        // results for Belgium; open starts the pager with it.
        ListingActivity pager = open(TestSupport.tapResult(YellowResultActivity.class, "bakery", "Belgium", "10240028"));
        assertEquals("Boulevard Adolphe Max 30\n1000 Brussels", text(shownPage(pager), R.id.textViewAddress));
        assertEquals(getString(R.string.swipe_listings_splash),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        swipeLeft(pager);
        assertEquals("Rue Haute 150\n1000 Brussels", text(shownPage(pager), R.id.textViewAddress));
        swipeLeft(pager);
        // Swiping records pages in history; after the two swipes its first entry is a listing id.
        assertEquals("10240042", history().get(0));

        // Toasts are cleared, so the later check that none was shown sees only the second pager:
        // the swipe hint appears once only.
        ShadowToast.reset();
        pager = open(TestSupport.tapResult(YellowResultActivity.class, "bakery", "Belgium", "10240202"));
        assertEquals("Bruul 40\n2800 Mechelen", text(shownPage(pager), R.id.textViewAddress));
        ViewPager viewPager = (ViewPager) pager.findViewById(R.id.listing_view_pager);
        // The adapter grows from the 20 loaded results to all 22 once the rest arrives; only then
        // can the swipe go past the 20th.
        TestSupport.await(() -> viewPager.getAdapter().getCount() == 22);
        swipeLeft(pager);
        assertEquals("Huidevettersstraat 20\n2000 Antwerpen", text(shownPage(pager), R.id.textViewAddress));
        assertEquals(0, ShadowToast.shownToastCount());

        // the 20th shown before the service is bound: the rest is fetched once it is
        Intent tap = TestSupport.tapResult(YellowResultActivity.class, "bakery", "Belgium", "10240202");
        // With the service declared unbindable, binding fails for this pager, so the framework
        // never calls its serviceConnection.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(pager, DalnerelService.class));
        ListingActivity unbound = open(tap);
        ViewPager unboundPager = (ViewPager) unbound.findViewById(R.id.listing_view_pager);
        // The private connection is read by reflection and called by hand with the binder of the
        // first pager's service, standing for a bind that completes after the page is shown.
        ServiceConnection connection = ReflectionHelpers.getField(unbound, "serviceConnection");
        connection.onServiceConnected(null, pager.dalnerelService.onBind(tap));
        // Reaching 22 shows that the fetch postponed while the service was unbound runs once the
        // connection arrives.
        TestSupport.await(() -> unboundPager.getAdapter().getCount() == 22);
    }

    /**
     * The map opened from a listing returns to it through the intent it was given; Back on that
     * page, or on a site page, returns to the intent stored in it in turn (here the map's own, as
     * after a second trip through the map).
     */
    @Test
    public void backFromAPageOpenedByTheMapGoesToItsStoredIntent() {
        ListingActivity listing = open(TestSupport.tapResult(YellowResultActivity.class, "brasserie", "Brussels", "Brasserie du Sablon"));
        shownPage(listing).findViewById(R.id.mapAddress).performClick();
        // The map is not launched; its intent is taken from the shadow so the return intent can be
        // read from its extras.
        Intent map = shadowOf(listing).getNextStartedActivity();
        assertEquals(YellowPagesMapActivity.class.getName(), map.getComponent().getClassName());

        Intent back = map.getParcelableExtra("com.dalnerel.extra.pendingintent");
        // Storing the map's intent in the return intent stands for the state after a second trip
        // through the map, so Back on the page it opens should lead to the map.
        back.putExtra("com.dalnerel.extra.pendingintent", map);
        ListingActivity opened = open(back);
        assertEquals("Brasserie du Sablon", text(shownPage(opened), R.id.textViewName));
        opened.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(YellowPagesMapActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        // Back starts the stored intent and finishes the listing, rather than only closing it.
        assertTrue(opened.isFinishing());

        // a site page, as its map's return intent opens it
        Intent siteBack = new Intent(opened, MySiteActivity.class).putExtra("com.dalnerel.extra.mySiteId", "48213")
                .putExtra("com.dalnerel.extra.shortPageId", "1").putExtra("com.dalnerel.extra.listingId", "10234561")
                .putExtra("com.dalnerel.extra.pendingintent", map);
        // The site page is built with the same pendingintent extra a listing gets, so its Back is
        // checked to follow it in the same way.
        MySiteActivity site = Robolectric.buildActivity(MySiteActivity.class, siteBack).setup().get();
        site.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(YellowPagesMapActivity.class.getName(), shadowOf(site).getNextStartedActivity().getComponent().getClassName());
        assertTrue(site.isFinishing());
    }
}
