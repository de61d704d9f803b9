package com.dalnerel.yellowandwhitepages.ui;

import static com.dalnerel.yellowandwhitepages.ListingScreens.open;
import static com.dalnerel.yellowandwhitepages.ListingScreens.shownPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.ListingScreens;
import com.dalnerel.yellowandwhitepages.TestSupport;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.phone.ListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.ReviewsActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowResultActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReviewsTest extends ListingScreens {

    private static List<String> reviewTexts(ViewGroup rows) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.reviewText);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** 24 reviews: the listing shows the newest three; "see all" lists 20, and the rest on scrolling to the end. */
    @Test
    public void listingShowsTheNewestAndAllReviewsLoadPageByPage() {
        ListingActivity listing = open(TestSupport.tapResult(YellowResultActivity.class, "brasserie", "Brussels", "Brasserie du Sablon"));
        View page = shownPage(listing);
        TestSupport.await(() -> page.findViewById(R.id.itemReviews).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Best stoemp in town, and the waiters know their beers.",
                "Quick lunch on the terrace, friendly staff. A bit noisy at noon.",
                "Took my wife here for Valentine's day, lovely evening."), reviewTexts((ViewGroup) page.findViewById(R.id.itemReviewsList)));

        page.findViewById(R.id.itemReviewsSeeAll).performClick();
        ReviewsActivity reviews = TestSupport.start(shadowOf(listing).getNextStartedActivity());
        assertEquals("Place du Grand Sablon 12, 1000 Brussels", ((TextView) reviews.findViewById(R.id.reviewsAddress)).getText().toString());
        ListView list = (ListView) reviews.findViewById(R.id.reviewsList);
        TestSupport.await(() -> list.getAdapter().getCount() == 21 && list.getFooterViewsCount() == 1);
        list.setSelection(20);
        TestSupport.await(() -> list.getAdapter().getCount() == 24 && list.getFooterViewsCount() == 0);
    }

    /**
     * The reviews of a business the directory no longer has (a listing kept in favourites): the
     * request fails. A screen left before the failure arrives shows nothing.
     */
    @Test
    public void failingRequestShowsNoInternet() {
        Intent all = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.dalnerel.yellowandwhitepages.ie/reviews/customer/7099999"))
                .addCategory(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("com.dalnerel.extra.name", "Brasserie Royale").putExtra("com.dalnerel.extra.listingid", "10299999");
        Robolectric.buildActivity(ReviewsActivity.class, all).setup().pause().stop().destroy();
        TestSupport.settle(300);
        assertNull(ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(ReviewsActivity.class, all).setup();
        TestSupport.await(() -> RuntimeEnvironment.getApplication().getString(R.string.errornointernet).equals(ShadowToast.getTextOfLatestToast()));
    }
}
