/*
 * Tests of the saved-listings screen. Rows are written straight into the legacy content provider
 * the way a listing page saves them. The screen is then opened through the search screen's History
 * popup and driven through its tabs, row taps, number taps, context menu and delete-all. A second
 * test checks that a phone number stored without spaces comes back unchanged. Started activities
 * are read from the application's shadow, so starts from any screen are seen in order.
 */
package com.dalnerel.yellowandwhitepages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.phone.ListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FavoritesHistoryTest {

    @Test
    public void listsSavedAndViewedListingsAndActsOnThem() {
        TestSupport.startServer();
        TestSupport.bindDalnerelService();
        Context context = RuntimeEnvironment.getApplication();
        // Favourites get timestamp 0; the history row gets the current time.
        save(context, "listingitemfavorite", "10234561", "Pizzeria Napoli", "02 512 34 56", "", "Rue du Marché aux Herbes 45", 0);
        save(context, "listingitemfavorite", "10234578", "Pizza Roma", "02 511 22 33", "0475 12 34 56", "Rue Neuve 1", 0);
        save(context, "listingitemhistory", "10234608", "Brasserie du Sablon", "02 513 77 88", "", "Place du Grand Sablon 12", System.currentTimeMillis());

        Activity search = Robolectric.buildActivity(YellowSearchActivity.class).setup().get();
        TestSupport.tapInPopup(search, "History");
        Activity screen = Robolectric.buildActivity(FavoritesHistoryActivity.class, nextStarted()).setup().get();
        TestSupport.await(() -> TestSupport.visibleTexts(screen).contains("Brasserie du Sablon"));
        // The History entry opens on the history tab, which holds only the history row and none of
        // the favourites.
        assertFalse(TestSupport.visibleTexts(screen).contains("Pizzeria Napoli"));

        ((ViewGroup) screen.findViewById(android.R.id.tabs)).getChildAt(0).performClick();
        // The clicked tab 0 is the favourites list, which holds both saved favourites.
        TestSupport.await(() -> TestSupport.visibleTexts(screen).contains("Pizza Roma"));
        ListView list = screen.findViewById(R.id.fragment_favorites).findViewById(android.R.id.list);

        // tap a row: the listing pager at that row
        list.performItemClick(list.getChildAt(1), 1, 0);
        // The pager receives the tapped row's position and that same row's listing id, so row 1
        // opens as position 1 on the second favourite.
        Intent pager = nextStarted();
        assertEquals(YellowListingActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(1, pager.getIntExtra(ListingActivity.EXTRA_POSITION, -1));
        assertEquals("10234578", pager.getStringExtra("com.dalnerel.extra.listingId"));

        // tap the number
        list.getChildAt(0).findViewById(R.id.textViewNumber).performClick();
        // The dial URI keeps the number as stored, spaces included, while the tracking log's
        // linkvalue carries only the digits, 025123456, together with the row's listing id.
        assertEquals(Uri.parse("tel:02 512 34 56"), nextStarted().getData());
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("WebtrendsDataCollector");
        String click = logged.get(logged.size() - 1).msg;
        assertTrue(click, click.startsWith("onButtonClick ANDROID YELLOW/Favorites")
                && click.contains("linkvalue=025123456") && click.contains("show_listingId=10234561"));

        contextMenu(list, 0, "Call");
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        // Row 1 was saved with a mobile number as well as a phone number; unlike row 0, Call on it
        // queues no activity.
        contextMenu(list, 1, "Call");
        assertNull("no choice between two numbers", nextStarted());
        contextMenu(list, 0, "Directions");
        // The link is built from the business name and the latitude and longitude saved in the
        // row.
        assertEquals("http://proxy.listings.example/maps?q=Pizzeria Napoli&ll=50.8469,4.3539", nextStarted().getDataString());
        contextMenu(list, 0, "Remove");
        // Remove deletes the first favourite, and the second must stay on screen.
        TestSupport.await(() -> !TestSupport.visibleTexts(screen).contains("Pizzeria Napoli"));
        assertTrue(TestSupport.visibleTexts(screen).contains("Pizza Roma"));

        // deleting all leaves the favourites saved in another country
        Uri favorites = Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/listingitemfavorite");
        // The IE favourite goes through the same provider URI with only an id and a country.
        ContentValues irish = new ContentValues();
        irish.put("_id", "50311231");
        irish.put("itemBelongsToCountry", "IE");
        context.getContentResolver().insert(favorites, irish);
        // The menu item is addressed by its raw id 25555; the click only shows a confirmation,
        // whose positive button is pressed next.
        shadowOf(screen).clickMenuItem(25555);
        TestSupport.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> TestSupport.visibleTexts(screen).contains(context.getString(R.string.nofavorites)));
        Cursor left = context.getContentResolver().query(favorites, null, null, null, null);
        // Only the IE row is left, so delete-all removed the BE rows and kept the row of another
        // country.
        assertEquals(1, left.getCount());
        left.close();
    }

    @Test
    public void aNumberWrittenWithoutSpacesKeepsItsLeadingZero() {
        Context context = RuntimeEnvironment.getApplication();
        save(context, "listingitemfavorite", "10234561", "Pizzeria Napoli", "025123456", "", "Rue du Marché aux Herbes 45", 0);
        Cursor c = context.getContentResolver().query(Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/listingitemfavorite"),
                new String[] { "phoneNumbers" }, null, null, null);
        assertTrue(c.moveToFirst());
        // The value was inserted as the string "025123456" and must come back unchanged through
        // the same favourites URI, leading zero included.
        assertEquals("025123456", c.getString(0));
        c.close();
    }

    /** Rows as the listing page copies them from the search results. */
    private static void save(Context context, String table, String id, String name, String phones, String mobiles, String street, long time) {
        // Every row gets the same Brussels address and the coordinates 50.8469,4.3539 that the
        // Directions link later echoes. _id and listingId both take the given id, and reportingId
        // adds the prefix "y:" to it.
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("listingId", id);
        v.put("reportingId", "y:" + id);
        v.put("businessName", name);
        v.put("phoneNumbers", phones);
        v.put("mobileNumbers", mobiles);
        v.put("streetAddress", street);
        v.put("zipCode", "1000");
        v.put("city", "Brussels");
        v.put("latitude", "50.8469");
        v.put("longitude", "4.3539");
        v.put("itemBelongsToCountry", "BE");
        v.put("type", "listing");
        v.put("timestamp", time);
        context.getContentResolver().insert(Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/" + table), v);
    }

    private static void contextMenu(ListView list, int row, String item) {
        // The long press shows the context menu as an AlertDialog. Its items are matched by their
        // label text and clicked by index, and a missing label fails the test.
        list.getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(item + " not in the context menu");
    }

    private static Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start,
        // or null when none is queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
