/*
 * Tests the screen that handles a "listing:" link from a result list. It loads that listing by id,
 * starts either the listing pager or the business's own site, and then finishes.
 */
package com.dalnerel.yellowandwhitepages;

import static com.dalnerel.yellowandwhitepages.ListingScreens.open;
import static com.dalnerel.yellowandwhitepages.ListingScreens.shownPage;
import static com.dalnerel.yellowandwhitepages.ListingScreens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.phone.ListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.WhiteResultActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeneralListingActivityTest extends ListingScreens {

    /** The link's listing is loaded by id, then shown alone in the pager, or on its site. */
    private static Intent follow(Intent link) {
        GeneralListingActivity activity = TestSupport.start(link);
        // Waiting for isFinishing before reading the shadow means the screen has done its work and
        // its next start is already queued.
        TestSupport.await(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void adLinksOpenTheListingOrItsSite() {
        // the linked business is among the results too: the pager still shows it once
        ListingActivity listing = open(follow(TestSupport.tapResult(WhiteResultActivity.class, "Dupont", "Belgium", "listing:10234721")));
        assertEquals("Garage Dupont", text(shownPage(listing), R.id.textViewName));
        // A count of 1 shows the pager was given the linked listing alone, not the whole result
        // list.
        assertEquals(1, ((ViewPager) listing.findViewById(R.id.listing_view_pager)).getAdapter().getCount());

        Intent site = follow(TestSupport.tapResult(YellowResultActivity.class, "pizza", "Brussels", "listing:10234561"));
        // For listing 10234561 the link leads to the site screen instead, carrying the site id
        // 48213.
        assertEquals(MySiteActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("48213", site.getStringExtra("com.dalnerel.extra.mySiteId"));
    }
}
