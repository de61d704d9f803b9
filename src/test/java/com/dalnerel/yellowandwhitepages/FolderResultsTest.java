/*
 * Tests the folder results screen. Given the extras of a listing page's folder row, it loads the
 * folder from the stub server and shows the nearest addresses first. It adds further rows after
 * the last row is selected, and it opens a tapped row in the listing pager.
 */
package com.dalnerel.yellowandwhitepages;

import static com.dalnerel.yellowandwhitepages.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.phone.ListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowListingActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FolderResultsTest {

    @BeforeClass
    public static void server() {
        // Started once for the whole class, before the first test.
        TestSupport.startServer();
    }

    /**
     * Builds each row's view through the adapter with no recycled view, so rows outside the
     * visible area count too. Rows without an address view are skipped, so the result counts
     * addresses, not rows.
     */
    static List<String> addresses(ListView list) {
        List<String> addresses = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView address = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewAddress);
            if (address != null) {
                addresses.add(address.getText().toString());
            }
        }
        return addresses;
    }

    @Test
    public void listsTheFolderNearestFirstPagesAndOpensALocation() {
        TestSupport.bindDalnerelService();
        // the extras the "+21 addresses" row of a listing page sends, after a search in Brussels
        Intent folder = new Intent(RuntimeEnvironment.getApplication(), FolderResultsActivity.class)
                .putExtra("com.dalnerel.extra.url", "http://proxy.listings.example/BE/yellow/foldersearch.ds?version=3&folderId=2041&headingNumber=300500")
                .putExtra("com.dalnerel.extra.folderid", "2041").putExtra("com.dalnerel.extra.headingid", "300500")
                .putExtra("com.dalnerel.querywhatwho", "Brussels").putExtra("com.dalnerel.extra.wt_where", "Brussels")
                .putExtra("com.dalnerel.extra.wt_what", "bakery")
                .putExtra("com.dalnerel.extra.latitude", "50.8383").putExtra("com.dalnerel.extra.longitude", "4.3466");
        FolderResultsActivity activity = Robolectric.buildActivity(FolderResultsActivity.class, folder).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The first page gives 20 addresses, the nearest to 50.8383,4.3466 first.
        await(() -> addresses(list).size() == 20);
        assertEquals("Rue Haute 150\n1000 Brussels", addresses(list).get(0));

        // Selecting the last of the 20 rows makes the list grow to 22, with the farther addresses
        // in Namur and Liège appended after the Brussels ones.
        list.setSelection(19);
        await(() -> addresses(list).size() == 22);
        assertEquals("Rue de Fer 40\n5000 Namur", addresses(list).get(20));
        assertEquals("Rue Pont d'Avroy 25\n4000 Liège", addresses(list).get(21));

        // The clicked index is also the position the pager receives, so the 22nd address opens as
        // position 21.
        list.performItemClick(list.getAdapter().getView(21, null, list), 21, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(YellowListingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(21, opened.getIntExtra(ListingActivity.EXTRA_POSITION, -1));
        assertEquals("10240165", opened.getStringExtra("com.dalnerel.extra.listingId"));
    }
}
