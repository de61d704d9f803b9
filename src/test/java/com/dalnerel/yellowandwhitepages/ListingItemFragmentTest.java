/*
 * Drives the listing pager end to end under Robolectric. Each test opens a listing the way a tap
 * on a search result does and waits for the shown page to fill. It then clicks the page's rows and
 * buttons and checks the intents, dialogs, toasts, content-provider inserts and history rows that
 * follow. Setup comes from ListingScreens, whose class-level server start and per-test service
 * binding run before every test here, along with its helpers open, shownPage, withText and text.
 * Pages, images and deals fill asynchronously, so tests poll with TestSupport.await instead of
 * asserting at once.
 */
package com.dalnerel.yellowandwhitepages;

import static com.dalnerel.yellowandwhitepages.ListingScreens.history;
import static com.dalnerel.yellowandwhitepages.ListingScreens.open;
import static com.dalnerel.yellowandwhitepages.ListingScreens.shownPage;
import static com.dalnerel.yellowandwhitepages.ListingScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Contacts;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.phone.DealsActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.ListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowResultActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListingItemFragmentTest extends ListingScreens {

    /**
     * Opens the pager on the result that TestSupport.tapResult picks by "Brasserie du Sablon" in a
     * brasserie search for Brussels; open returns only once the shown page's name field has text,
     * so callers can read the page straight away.
     */
    private static ListingActivity brasserie() {
        return open(TestSupport.tapResult(YellowResultActivity.class, "brasserie", "Brussels", "Brasserie du Sablon"));
    }

    /** What the listing shows, its map image from the stand-in, and its copy in history. */
    @Test
    public void showsTheListingWithItsMapAndKeepsItInHistory() {
        ListingActivity listing = brasserie();
        View page = shownPage(listing);
        // visibleTexts gathers what the user can see, and the list is printed on failure so a
        // missing line shows what was there instead; the address is one string with a newline
        // between street and town.
        List<String> texts = TestSupport.visibleTexts(listing);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Brasserie du Sablon", "Belgian cuisine and seasonal dishes",
                "Category: Restaurants", "Place du Grand Sablon 12\n1000 Brussels", "02 513 77 88",
                "reservations@brasseriedusablon.example", "www.brasseriedusablon.example")));
        ImageView map = (ImageView) page.findViewById(R.id.mapAddress);
        // The map image arrives in the background, so the test waits for a drawable before
        // measuring it.
        TestSupport.await(() -> map.getDrawable() != null);
        // Checks that the bitmap is exactly as wide as the ImageView, not merely that some image
        // arrived.
        assertEquals(map.getWidth(), ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());
        // Opening the listing is enough to store its id in the history table, read here through
        // the content provider.
        assertTrue(history().contains("10234608"));
    }

    /** Phone, web, e-mail, the map; the "+N addresses" row of a chain. */
    @Test
    public void rowsStartTheirActions() {
        ListingActivity listing = brasserie();
        View page = shownPage(listing);
        withText(page, "02 513 77 88").performClick();
        // getNextStartedActivity takes the intent out of the shadow's queue, so each check reads
        // the intent started by the click just before it.
        Intent dial = shadowOf(listing).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02 513 77 88", dial.getData().toString());

        ((View) withText(page, "www.brasseriedusablon.example").getParent()).findViewById(R.id.imageButtonFolderIcon).performClick();
        Intent web = shadowOf(listing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.brasseriedusablon.example", web.getDataString());

        ((View) withText(page, "reservations@brasseriedusablon.example").getParent()).findViewById(R.id.imageButtonIconMore).performClick();
        Intent mail = shadowOf(listing).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // A mail intent is checked by its rfc822 type and the recipient array in EXTRA_EMAIL; only
        // the first recipient is compared.
        assertEquals("message/rfc822", mail.getType());
        assertEquals("reservations@brasseriedusablon.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The map image starts the app's own map screen and passes the listing id, from which the
        // map reads the stored listing.
        page.findViewById(R.id.mapAddress).performClick();
        Intent map = shadowOf(listing).getNextStartedActivity();
        assertEquals(YellowPagesMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("10234608", map.getStringExtra("com.dalnerel.extra.listingid"));

        // Here the result is picked by id; this chain listing shows a row counting its other
        // addresses, and clicking it opens FolderResultsActivity with the chain's folder id.
        ListingActivity chain = open(TestSupport.tapResult(YellowResultActivity.class, "bakery", "Brussels", "10240011"));
        withText(shownPage(chain), "+ 21 other addresses").performClick();
        Intent folder = shadowOf(chain).getNextStartedActivity();
        assertEquals(FolderResultsActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals("2041", folder.getStringExtra("com.dalnerel.extra.folderid"));
    }

    /** Save: to contacts (numbers and address), to favourites; opened from favourites, only contacts is offered. */
    @Test
    public void savesToContactsAndFavourites() {
        ListingActivity listing = open(TestSupport.tapResult(YellowResultActivity.class, "plumber", "Etterbeek", "Plomberie Lambert"));
        // Save opens a list dialog; TestSupport.dialog returns the latest one, and item order
        // matters because clickOnItem picks by position.
        listing.findViewById(R.id.buttonSave).performClick();
        AlertDialog save = TestSupport.dialog();
        assertEquals(Arrays.asList("Add to contacts", "Add to favourites"), items(save));
        shadowOf(save).clickOnItem(0);
        assertEquals("Saved to contacts.", ShadowToast.getTextOfLatestToast());
        List<String> contact = new ArrayList<>();
        // Robolectric records every insert made through the content resolver; only those on the
        // Contacts authority are kept, each flattened to path plus name, number, type and data so
        // the whole sequence compares as strings.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(listing.getContentResolver()).getInsertStatements()) {
            if (insert.getUri().getAuthority().equals(Contacts.AUTHORITY)) {
                // Numeric row ids become /#, so /people/17/phones reads /people/#/phones whatever
                // ids were handed out; absent values print as null, so "null02 734 56 781null"
                // traces to no name, number "02 734 56 78", type "1" and no data.
                contact.add(insert.getUri().getPath().replaceAll("/\\d+", "/#") + " " + insert.getContentValues().get("name")
                        + insert.getContentValues().get("number") + insert.getContentValues().get("type") + insert.getContentValues().get("data"));
            }
        }
        // the first person is dropped into the plain insert when the "My Contacts" group is missing
        assertEquals(Arrays.asList("/people Plomberie Lambertnullnullnull", "/people Plomberie Lambertnullnullnull",
                "/people/#/phones null02 734 56 781null", "/people/#/phones null0477 98 76 542null",
                "/people/#/contact_methods nullnull1Avenue de Tervueren 30\n1040 Etterbeek"), contact);

        // reset clears the remembered dialog so TestSupport.dialog returns the one the next click
        // opens, not the earlier save dialog.
        ShadowAlertDialog.reset();
        listing.findViewById(R.id.buttonSave).performClick();
        // Position 1 is "Add to favourites" in the item list checked above.
        shadowOf(TestSupport.dialog()).clickOnItem(1);
        assertEquals("Saved to favourites.", ShadowToast.getTextOfLatestToast());

        // A fresh favourites screen reads the stored favourites; its list fills asynchronously, so
        // the test waits for its single row before tapping it.
        FavoritesHistoryActivity favourites = Robolectric.buildActivity(FavoritesHistoryActivity.class).setup().get();
        android.widget.ListView list = (android.widget.ListView) favourites.findViewById(android.R.id.list);
        TestSupport.await(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The row's click starts a listing screen; open runs that very intent and waits for the
        // page to fill.
        ListingActivity favourite = open(shadowOf(favourites).getNextStartedActivity());
        assertEquals("Plomberie Lambert", text(shownPage(favourite), R.id.textViewName));
        ShadowAlertDialog.reset();
        // The same save button, opened from favourites, offers a one-item dialog.
        favourite.findViewById(R.id.buttonSave).performClick();
        assertEquals(Arrays.asList("Add to contacts"), items(TestSupport.dialog()));
    }

    /**
     * Copies the dialog's item labels into plain strings so whole lists compare with equals,
     * whatever CharSequence type the dialog holds.
     */
    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    /**
     * Share: the short URL from the shortener leads back to the listing; the chooser lists the
     * apps that take plain text; the chosen one gets the text; Facebook posts it on the wall.
     */
    @Test
    public void sharesWithAShortUrl() throws Exception {
        // Both registered apps accept ACTION_SEND of text/plain, so the share chooser is expected
        // to list exactly these two, with Messages in the first row.
        shareTarget("com.example.messages", "Messages");
        shareTarget("com.facebook.katana", "Facebook");
        ListingActivity listing = brasserie();

        listing.findViewById(R.id.buttonShare).performClick();
        AlertDialog chooser = TestSupport.dialog();
        // The chooser's rows are built through the adapter's getView and the label read from the
        // standard text1 view.
        ListAdapter apps = chooser.getListView().getAdapter();
        assertEquals(2, apps.getCount());
        assertEquals("Messages", ((TextView) apps.getView(0, null, null).findViewById(android.R.id.text1)).getText().toString());
        shadowOf(chooser).clickOnItem(0);
        Intent sent = shadowOf(listing).getNextStartedActivity();
        assertEquals("com.example.messages", sent.getComponent().getPackageName());
        assertEquals("text/plain", sent.getType());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is name, phone, a short link and an app tag; \w+ accepts any short code.
        assertTrue(text, text.matches("Brasserie du Sablon, 02 513 77 88: http://proxy.listings.example/s/\\w+ \\(via Yellow pages\\)"));
        // The link is cut out of the text and requested with redirects turned off, so the test
        // reads the Location header itself; it must point at the listing's public page ending in
        // its id.
        HttpURLConnection link = (HttpURLConnection) new URL(text.replaceAll(".*(http\\S+).*", "$1")).openConnection();
        link.setInstanceFollowRedirects(false);
        assertEquals("http://en.listings-be.example/yellow/brasserie-du-sablon-brussels/10234608", link.getHeaderField("Location"));

        ShadowAlertDialog.reset();
        listing.findViewById(R.id.buttonShare).performClick();
        // Position 1 is the second share target; it posts in the background, so the test waits for
        // its toast and then checks that the logged wall post carries the same text, short link
        // included.
        shadowOf(TestSupport.dialog()).clickOnItem(1);
        TestSupport.await(() -> "Facebook updated !".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowLog.getLogsForTag("FacebookConnector").get(0).msg.equals("wall post: " + text));
    }

    /** Turned, the kept page fills itself and its share dialog for the new screen, not the destroyed one. */
    @Test
    public void turnedPageFillsForTheNewScreen() {
        shareTarget("com.example.messages", "Messages");
        Intent tap = TestSupport.tapResult(YellowResultActivity.class, "brasserie", "Brussels", "Brasserie du Sablon");
        // The activity is built through a controller so it can be recreated as on a screen turn.
        ActivityController<YellowListingActivity> controller = Robolectric.buildActivity(YellowListingActivity.class, tap).setup();
        TestSupport.await(() -> shownPage(controller.get()) != null);
        // recreate destroys the activity and builds a new one; the page it shows must be filled
        // again for the new instance.
        ListingActivity turned = controller.recreate().get();
        TestSupport.await(() -> shownPage(turned) != null && withText(shownPage(turned), "02 513 77 88") != null);
        // assertSame on the row's context fails if the page's views were inflated with the
        // destroyed activity.
        assertSame(turned, withText(shownPage(turned), "02 513 77 88").getContext());
        shownPage(turned).findViewById(R.id.buttonShare).performClick();
        // The share chooser opened from the turned page must also build its rows with the new
        // activity as context.
        assertSame(turned, TestSupport.dialog().getListView().getAdapter().getView(0, null, null).getContext());
    }

    /** A listing with a deal shows its text once GetDealService has it; a tap opens the deal. */
    @Test
    public void showsTheDealOfTheListing() {
        // Turns on the deals preference before the listing opens; commit writes synchronously, so
        // the value is in place when the page reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PreferencesActivity.SERVER_ALLOWS_DEALS, true).commit();
        ListingActivity listing = brasserie();
        View page = shownPage(listing);
        // The deal row stays hidden until the deal arrives, so the test waits for it to become
        // visible.
        TestSupport.await(() -> page.findViewById(R.id.itemDealDetails).getVisibility() == View.VISIBLE);
        assertTrue(text(page, R.id.itemDealText).startsWith("The three-course lunch menu at 20% off"));
        page.findViewById(R.id.itemDealDetails).performClick();
        Intent deal = shadowOf(listing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, deal.getAction());
        // The deal opens as a content URI with a deal id, and TestSupport.resolve must map that
        // intent to DealDetailsActivity.
        assertEquals("content://com.dalnerel.yellowandwhitepages.ie/deals/D1003", deal.getDataString());
        assertEquals("com.dalnerel.yellowandwhitepages.ui.phone.DealDetailsActivity", TestSupport.resolve(deal));

        // The listing's deal is not one of the deals around the user in Antwerp.
        DealsActivity antwerp = TestSupport.openDealsAt(51.2194, 4.4025);
        TestSupport.settle(200);
        assertEquals(List.of("D1015", "D1017"), TestSupport.column(TestSupport.dealList(antwerp, R.id.fragment_nearby_deals).getAdapter(), "deal_id"));
    }
}
