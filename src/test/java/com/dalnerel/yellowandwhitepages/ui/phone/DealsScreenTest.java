/*
 * A single Robolectric test that walks the deals screen in order. It opens Around me at the
 * default position and checks the nearby list's size, order and first image. It turns a tap on a
 * deal into its view intent, and checks that the My deals tab is empty at first. It then saves a
 * deal with DealDetailsTest's helpers and opens the screen again at Antwerp to read both lists.
 * The saved deal carries from one screen to the next, so the steps depend on this order.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalnerel.yellowandwhitepages.TestSupport;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.DealDetailsTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DealsScreenTest {

    @Test
    public void aroundMeListsNearbyDealsNearestFirstAndATapOpensTheDeal() {
        DealsActivity activity = TestSupport.openDealsAroundMe();
        // The 13 current deals within the default 25 km; the ended one and those of Antwerp and
        // Ghent are not listed.
        assertEquals(13, TestSupport.dealList(activity, R.id.fragment_nearby_deals).getCount());
        List<String> texts = TestSupport.visibleTexts(activity);
        // The first seven visible texts are the two tab labels, then the nearest deal's title,
        // subtitle, availability and distance, then the second deal's title.
        assertEquals(List.of("Around me", "My deals", "Two pizzas for the price of one", "Second pizza free, Monday to Thursday",
                "Available", "101 m", "15% off sun care"), texts.subList(0, 7));
        ImageView image = TestSupport.dealList(activity, R.id.fragment_nearby_deals).getChildAt(0).findViewById(R.id.deal_image);
        // The image loads asynchronously; polling until the first row's ImageView has a drawable
        // shows that the download reached the view.
        TestSupport.await(() -> image.getDrawable() != null);

        // The tap does not start the details screen; the intent it would send is checked for its
        // content URI and resolved to the activity that handles it.
        Intent view = TestSupport.tapDeal(activity, R.id.fragment_nearby_deals, "D1013");
        assertEquals("content://com.dalnerel.yellowandwhitepages.ie/deals/D1013", view.getDataString());
        assertEquals(DealDetailsActivity.class.getName(), TestSupport.resolve(view));

        // Nothing saved yet.
        ((ViewGroup) activity.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
        TestSupport.settle(200);
        texts = TestSupport.visibleTexts(activity);
        assertTrue(texts.contains("You have no saved deals."));
        assertFalse(texts.contains("Two pizzas for the price of one"));

        DealDetailsTest.save(DealDetailsTest.open(activity, "D1013"));
        // In Antwerp, 41 km from Brussels: its two deals only; the deal saved in Brussels stays saved.
        DealsActivity antwerp = TestSupport.openDealsAt(51.2194, 4.4025);
        TestSupport.settle(200);
        // column reads deal_id from each adapter row in turn, so the expected list also fixes
        // their order: D1015 before D1017.
        assertEquals(List.of("D1015", "D1017"), TestSupport.column(TestSupport.dealList(antwerp, R.id.fragment_nearby_deals).getAdapter(), "deal_id"));
        assertEquals(List.of("D1013"), TestSupport.column(TestSupport.dealList(antwerp, R.id.fragment_my_deals).getAdapter(), "deal_id"));
    }
}
