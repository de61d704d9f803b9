package com.dalnerel.yellowandwhitepages.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalnerel.yellowandwhitepages.TestSupport;
import com.dalnerel.yellowandwhitepages.all.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DealsScreenTest {

    /** Puts the device, with GPS on, at the Grasmarkt in Brussels, and starts the server. */
    public static void atGrasmarkt() {
        locate(50.8467, 4.3525);
    }

    /** Starts the server and gives the device a GPS fix there (listeners hear of it too). */
    public static void locate(double latitude, double longitude) {
        TestSupport.startServer();
        TestSupport.fix(latitude, longitude);
    }

    /** Opens the deals screen (action-bar Deals) at the Grasmarkt. */
    public static DealsActivity openDealsAroundMe() {
        atGrasmarkt();
        Context app = RuntimeEnvironment.getApplication();
        DealsActivity activity = Robolectric.buildActivity(DealsActivity.class, new Intent(app, DealsActivity.class)).setup().get();
        TestSupport.await(() -> list(activity, R.id.fragment_nearby_deals).getCount() > 0);
        return activity;
    }

    static ListView list(DealsActivity activity, int tab) {
        return activity.findViewById(tab).findViewById(android.R.id.list);
    }

    /** Taps the row of the deal in the list: the intent it sends, with the type the system resolves. */
    public static Intent tap(DealsActivity activity, int tab, String dealId) {
        ListView list = list(activity, tab);
        for (int i = 0; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            if (dealId.equals(row.getString(row.getColumnIndex("deal_id")))) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                Intent view = shadowOf(activity).getNextStartedActivity();
                return view.setDataAndType(view.getData(), view.resolveType(activity));
            }
        }
        throw new AssertionError(dealId + " is not listed");
    }

    @Test
    public void aroundMeListsNearbyDealsNearestFirstAndATapOpensTheDeal() {
        DealsActivity activity = openDealsAroundMe();
        // The 13 current deals within the default 25 km; the ended one and those of Antwerp and
        // Ghent are not listed.
        assertEquals(13, list(activity, R.id.fragment_nearby_deals).getCount());
        List<String> texts = TestSupport.visibleTexts(activity);
        assertEquals(List.of("Around me", "My deals", "Two pizzas for the price of one", "Second pizza free, Monday to Thursday",
                "Available", "101 m", "15% off sun care"), texts.subList(0, 7));
        ImageView image = list(activity, R.id.fragment_nearby_deals).getChildAt(0).findViewById(R.id.deal_image);
        TestSupport.await(() -> image.getDrawable() != null);

        Intent view = tap(activity, R.id.fragment_nearby_deals, "D1013");
        assertEquals("content://com.dalnerel.yellowandwhitepages.ie/deals/D1013", view.getDataString());
        assertEquals(DealDetailsActivity.class.getName(), activity.getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);

        // Nothing saved yet.
        ((ViewGroup) activity.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
        TestSupport.settle(200);
        texts = TestSupport.visibleTexts(activity);
        assertTrue(texts.contains("You have no saved deals."));
        assertFalse(texts.contains("Two pizzas for the price of one"));
    }
}
