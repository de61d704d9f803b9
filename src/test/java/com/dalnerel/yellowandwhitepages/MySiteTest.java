/*
 * Tests a business's site, shown both as a page of the listing pager and as MySiteActivity opened
 * with a site id, a listing id and an optional short page id. It also follows the site to the
 * screens it leads to: other pages, other locations, full text, photos, video and the error
 * dialog. Helpers build the site screen and wait until either its scroll view shows or an error
 * dialog appears, then find media blocks by their titles and measure loaded bitmaps. The last test
 * parses site XML straight into OpeningHours, ViewPage and ListingItem, with no screen. As a
 * ListingScreens subclass, every test runs with the server started and the service bound.
 */
package com.dalnerel.yellowandwhitepages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.pojo.Link;
import com.dalnerel.yellowandwhitepages.pojo.ListingItem;
import com.dalnerel.yellowandwhitepages.pojo.OpeningHours;
import com.dalnerel.yellowandwhitepages.pojo.ViewPage;
import com.dalnerel.yellowandwhitepages.ui.phone.ListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowResultActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** A business's site ("My Site") opened from a listing of the server stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class MySiteTest extends ListingScreens {

    /** MySiteActivity with the extras a listing passes, once its page shows. */
    private static MySiteActivity site(String mySiteId, String listingId, String shortPageId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MySiteActivity.class)
                .putExtra("com.dalnerel.extra.mySiteId", mySiteId).putExtra("com.dalnerel.extra.listingId", listingId)
                .putExtra("com.dalnerel.extra.shortPageId", shortPageId);
        MySiteActivity activity = Robolectric.buildActivity(MySiteActivity.class, intent).setup().get();
        // The wait also ends on an error dialog, so callers opening a failing site get the
        // activity back instead of a timeout.
        TestSupport.await(() -> activity.findViewById(R.id.scrollViewMySite).isShown()
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    /** The ImageViews of the media block (photos or video) with this title. */
    private static ImageView media(Activity activity, String title, int id) {
        // Climbs two parents from the title text to the media block and finds the image by id
        // there; if no shown text has the title, withText returns null and this throws.
        return (ImageView) ((View) withText(activity.getWindow().getDecorView(), title).getParent().getParent()).findViewById(id);
    }

    private static int width(ImageView view) {
        // Gives 0 until a bitmap is set, so waits on the width can poll without a cast failing.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The site of Pizzeria Napoli in the listing pager, opened by a tap on it in the results of a search. */
    private static ListingActivity napoli() {
        // Opens the pager on the Pizzeria Napoli result of a pizza search in Brussels, waiting
        // until its page has a name.
        return open(TestSupport.tapResult(YellowResultActivity.class, "pizza", "Brussels", "Pizzeria Napoli"));
    }

    @Test
    public void listingWithASiteShowsItsHomePage() {
        // Turns on deals before opening, so the voucher text can appear on the page.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PreferencesActivity.SERVER_ALLOWS_DEALS, true).commit();
        ListingActivity pager = napoli();
        View page = shownPage(pager);
        // Deal, reviews and map image load separately; the test waits for all three before
        // collecting the texts.
        TestSupport.await(() -> page.findViewById(R.id.itemDealDetails).isShown() && page.findViewById(R.id.itemReviews).isShown()
                && ((ImageView) page.findViewById(R.id.mapAddress)).getDrawable() != null);
        List<String> texts = TestSupport.visibleTexts(pager);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Home", "Pizzeria Napoli", "Wood-fired pizzas, open 7 days a week",
                "Pizzerias", "Rue du Marché aux Herbes 45  \n1000 Brussels", "02 512 34 56", "www.pizzerianapoli.example",
                "info@pizzerianapoli.example", "Welcome", "Opening hours", "Tuesday", "11:30 - 14:30   18:00 - 23:00", "Payment methods",
                "Our restaurant", "Videos", "Order any two pizzas from the menu and pay only for the more expensive one. Dine-in only,"
                + " Monday to Thursday, one voucher per table.")));
        assertFalse(texts.contains("Monday"));
        // The welcome block is HTML in a WebView; the shadow keeps the last data given to
        // loadDataWithBaseURL, so the bold markup is checked as source.
        String welcome = shadowOf((WebView) page.findViewById(R.id.textViewFreeTextBlockShort)).getLastLoadDataWithBaseURL().data;
        assertTrue(welcome, welcome.contains("<b>Neapolitan pizzas</b>"));
        // The payment logos sit in the third child of the row that holds the Payment methods
        // title, and four are expected, the first already drawn.
        ViewGroup logos = (ViewGroup) ((ViewGroup) withText(page, "Payment methods").getParent()).getChildAt(2);
        assertEquals(4, logos.getChildCount());
        assertTrue(((ImageView) logos.getChildAt(0)).getDrawable() != null);
        ImageView thumbnail = media(pager, "Our restaurant", R.id.imageViewMedia4);
        ImageView still = media(pager, "Videos", R.id.imageViewMedia1);
        // Both media thumbnails load asynchronously and are waited for until each is 120 pixels
        // wide.
        TestSupport.await(() -> width(thumbnail) == 120 && width(still) == 120);
        assertEquals(5, ((ViewGroup) page.findViewById(R.id.itemReviewsList)).getChildCount()); // three reviews, two dividers
        assertTrue(page.findViewById(R.id.itemReviewsSeeAll).isShown());

        // Reads the history row of this listing; "Pizzeria Napoli 48213 1" traces to its name,
        // mySiteId 48213 and shortPageId 1 joined by spaces.
        Cursor history = pager.getContentResolver().query(Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/listingitemhistory"),
                new String[] { "businessName", "mySiteId", "shortPageId" }, "listingId=?", new String[] { "10234561" }, null);
        assertTrue(history.moveToFirst());
        assertEquals("Pizzeria Napoli 48213 1", history.getString(0) + " " + history.getString(1) + " " + history.getString(2));
        history.close();
    }

    @Test
    public void siteActsAsAListing() {
        // Two share targets are registered, so the share dialog below offers mail at position 0
        // and the second app at position 1.
        shareTarget("org.example.mail", "Mail");
        shareTarget("com.facebook.katana", "Facebook");
        ListingActivity pager = napoli();
        View page = shownPage(pager);
        withText(page, "02 512 34 56").performClick();
        Intent sent = next(pager);
        assertEquals(Intent.ACTION_DIAL + " tel:02 512 34 56", sent.getAction() + " " + sent.getDataString());
        // The call-me-back row is found by its string resource and opens CallMeBackActivity with
        // the listing id under the listingitem extra.
        withText(page, pager.getString(R.string.callmeback)).performClick();
        sent = next(pager);
        assertEquals(CallMeBackActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals("10234561", sent.getStringExtra("com.dalnerel.extra.listingitem"));
        // On this page the web and e-mail texts take the click themselves rather than an icon
        // beside them.
        withText(page, "www.pizzerianapoli.example").performClick();
        sent = next(pager);
        assertEquals(Intent.ACTION_VIEW + " http://www.pizzerianapoli.example", sent.getAction() + " " + sent.getDataString());
        withText(page, "info@pizzerianapoli.example").performClick();
        sent = next(pager);
        assertEquals(Intent.ACTION_SEND + " message/rfc822", sent.getAction() + " " + sent.getType());
        assertEquals("info@pizzerianapoli.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The site's map image sends search type 5, latitude and longitude as strings and the
        // name, the same extras ListingMapTest builds by hand for a site map.
        page.findViewById(R.id.mapAddress).performClick();
        sent = next(pager);
        assertEquals(YellowPagesMapActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals("5 50.8469 4.3539 Pizzeria Napoli", sent.getIntExtra("com.dalnerel.extra.searchtype", 0) + " "
                + sent.getStringExtra("com.dalnerel.extra.latitude") + " " + sent.getStringExtra("com.dalnerel.extra.longitude") + " "
                + sent.getStringExtra("com.dalnerel.extra.name"));

        // Position 1 saves to favourites, and the favourites row for this listing must keep the
        // site id 48213.
        page.findViewById(R.id.buttonSave).performClick();
        shadowOf(TestSupport.dialog()).clickOnItem(1);
        assertEquals(pager.getString(R.string.savetofavoritesok), ShadowToast.getTextOfLatestToast());
        Cursor favourite = pager.getContentResolver().query(Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/listingitemfavorite"),
                new String[] { "mySiteId" }, "listingId=?", new String[] { "10234561" }, null);
        assertTrue(favourite.moveToFirst());
        assertEquals("48213", favourite.getString(0));
        favourite.close();

        // only the shown page answers the short link, not its neighbour in the pager (Pizza Roma's listing page)
        for (int app = 0; app < 2; app++) {
            // Each pass clears the remembered dialog, opens the share dialog again and picks app 0
            // and then app 1, so both targets receive the same text.
            ShadowAlertDialog.reset();
            page.findViewById(R.id.buttonShare).performClick();
            AlertDialog share = TestSupport.dialog();
            assertEquals(pager.getString(R.string.share), shadowOf(share).getTitle().toString());
            shadowOf(share).clickOnItem(app);
        }
        // The intent read next is the mail app's from the first pass, and the second target
        // reports by toast and log instead.
        sent = next(pager);
        assertEquals("org.example.mail", sent.getComponent().getPackageName());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // (via .+) accepts any app name in the tag.
        assertTrue(text, text.matches("Pizzeria Napoli, 02 512 34 56: http://proxy.listings.example/s/\\w+ \\(via .+\\)"));
        TestSupport.await(() -> "Facebook updated !".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("wall post: " + text, ShadowLog.getLogsForTag("FacebookConnector").get(0).msg);
    }

    @Test
    public void pagesMenuOpensTheChosenPage() {
        // With no short page id the site opens on its home page, here showing open hours of 00:00
        // - 24:00.
        MySiteActivity activity = site("48230", "10234653", null);
        assertTrue(TestSupport.visibleTexts(activity).containsAll(Arrays.asList("Welcome", "Opening hours", "Open now", "00:00 - 24:00")));
        // The more button opens the list of the site's pages; position 1 is Rooms.
        activity.findViewById(R.id.imageButtonMore).performClick();
        ListView pages = activity.findViewById(R.id.listViewPages);
        assertTrue(pages.isShown());
        assertEquals(2, pages.getCount());
        assertEquals("Rooms", pages.getItemAtPosition(1));

        // A null view is enough for the list's item listener, which gets position and id 1.
        pages.performItemClick(null, 1, 1);
        TestSupport.await(() -> TestSupport.visibleTexts(activity).contains("The rooms"));
        // Choosing a page hides the list, sets the page title and replaces the home blocks, so
        // Opening hours no longer shows.
        assertFalse(pages.isShown());
        assertEquals("Rooms", ((TextView) activity.findViewById(R.id.textViewPage)).getText().toString());
        assertFalse(TestSupport.visibleTexts(activity).contains("Opening hours"));
    }

    /** Taps "Other locations", picks the location at this place of the list and returns the list as it showed. */
    private static String pickLocation(MySiteActivity activity, int position) {
        withText(activity.getWindow().getDecorView(), "Other locations").performClick();
        // TestSupport.startForResult builds the selection screen that the click started, so its
        // list can be read here.
        HeadingSelectionActivity selection = TestSupport.startForResult(activity);
        ListView list = selection.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are captured before the click so the caller can compare the list as shown, in
            // List.toString form, such as "[1000 Brussels, 1050 Ixelles, 1180 Uccle]".
            rows.add(list.getItemAtPosition(i).toString());
        }
        list.performItemClick(null, position, position);
        // A pick must finish the selection at once; returnResult then hands its result back to the
        // site activity.
        assertTrue(selection.isFinishing());
        TestSupport.returnResult(activity, selection);
        return rows.toString();
    }

    @Test
    public void anotherLocationReloadsThePageForIt() {
        MySiteActivity activity = site("48213", "10234561", "1");
        // Position 2 is 1180 Uccle; address, phone and home page are then loaded for that
        // location.
        assertEquals("[1000 Brussels, 1050 Ixelles, 1180 Uccle]", pickLocation(activity, 2));
        TextView address = activity.findViewById(R.id.textViewAddress);
        // The address is street, then postcode and town, so the wait ends when it ends with the
        // chosen town.
        TestSupport.await(() -> address.isShown() && address.getText().toString().endsWith("1180 Uccle"));
        assertTrue(address.getText().toString().startsWith("Chaussée de Waterloo 1024"));
        assertTrue(TestSupport.visibleTexts(activity).contains("02 374 56 78"));
        assertTrue(TestSupport.visibleTexts(activity).contains("Welcome"));

        // another page keeps the chosen location
        activity.findViewById(R.id.imageButtonMore).performClick();
        ((ListView) activity.findViewById(R.id.listViewPages)).performItemClick(null, 1, 1);
        // Waiting for Desserts, a text of the page at position 1, shows the page switch finished
        // before the address is checked again.
        TestSupport.await(() -> TestSupport.visibleTexts(activity).contains("Desserts"));
        assertTrue(address.getText().toString().endsWith("1180 Uccle"));
    }

    @Test
    public void irishLocationsWithoutZipAreListedAndChosen() {
        // The ie search screen is started before the site opens; its location rows then read as
        // town names alone, Dublin and Galway.
        TestSupport.launch(com.dalnerel.yellowandwhitepages.ui.phone.ie.YellowSearchActivity.class);
        MySiteActivity activity = site("61030", "50311255", "1");
        assertEquals("[Dublin, Galway]", pickLocation(activity, 1));
        TextView address = activity.findViewById(R.id.textViewAddress);
        // Irish addresses hold the town in the street line
        TestSupport.await(() -> address.isShown() && address.getText().toString().startsWith("14 Eyre Square, Galway"));
    }

    @Test
    public void freeTextBlockShowsInFull() {
        MySiteActivity activity = site("48213", "10234561", "1");
        // Clicking the block title starts FreeTextBlockActivity with the block's content in an
        // extra.
        withText(activity.getWindow().getDecorView(), "Welcome").performClick();
        Intent full = next(activity);
        assertEquals(FreeTextBlockActivity.class.getName(), full.getComponent().getClassName());
        // a backslash in the text stays a backslash
        full.putExtra(FreeTextBlockFragment.EXTRA_VIEWPAGECONTENT,
                full.getStringExtra(FreeTextBlockFragment.EXTRA_VIEWPAGECONTENT).replace("Take-away and", "Take-away \\ delivery and"));
        // The full screen is built from the edited intent, and the inserted backslash must reach
        // the HTML as the character reference &#x5c;.
        FreeTextBlockActivity block = Robolectric.buildActivity(FreeTextBlockActivity.class, full).setup().get();
        assertTrue(TestSupport.visibleTexts(block).contains("Welcome"));
        WebView text = block.findViewById(R.id.webViewFreeTextBlockShort);
        String html = shadowOf(text).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<b>Neapolitan pizzas</b>") && html.contains("group bookings welcome")
                && html.contains("Take-away &#x5c; delivery"));
    }

    @Test
    public void photosOpenTheGalleryAndTheFullImage() {
        MySiteActivity activity = site("48213", "10234561", "1");
        // The second image of the photos block, once loaded at 120 pixels wide, opens the gallery.
        ImageView thumbnail = media(activity, "Our restaurant", R.id.imageViewMedia2);
        TestSupport.await(() -> width(thumbnail) == 120);
        thumbnail.performClick();
        Intent galleryIntent = next(activity);
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, galleryIntent).setup().get();
        AdapterView<?> grid = gallery.findViewById(R.id.gridview);
        // The gallery adapter holds five photos; the wait makes sure all five children exist and
        // the last one has its bitmap.
        assertEquals(5, grid.getCount());
        TestSupport.await(() -> grid.getChildCount() == 5 && width((ImageView) grid.getChildAt(4)) == 120);

        // Tapping the third photo, position 2, must open the viewer on that same position, where
        // the full image is 640 pixels wide once the progress view hides.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent photo = next(gallery);
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, photo).setup().get();
        Gallery images = viewer.findViewById(R.id.gallery);
        View progress = viewer.findViewById(R.id.title_progress_1);
        assertEquals(2, images.getSelectedItemPosition());
        TestSupport.await(() -> !progress.isShown());
        assertEquals(640, width((ImageView) images.getSelectedView()));
    }

    @Test
    public void videoPlaysInAPlayer() {
        MySiteActivity activity = site("48213", "10234561", "1");
        media(activity, "Videos", R.id.imageViewMedia1).performClick();
        Intent play = next(activity);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://en.listings-be.example/ms/video/48213/kitchen.mp4?OS=Android", play.getDataString());
        assertEquals("video/*", play.getType());
    }

    @Test
    public void failingSiteOrPageShowsTheErrorDialog() {
        // Two failing requests: site id 99999 with no page, and site 48213 with short page 7. Both
        // must show the no-internet message, and its neutral button finishes the activity; reset
        // then clears the dialog so the next pass sees its own.
        for (String[] request : new String[][] { { "99999", null }, { "48213", "7" } }) {
            MySiteActivity activity = site(request[0], "10234561", request[1]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(R.string.errornointernet), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            TestSupport.await(activity::isFinishing);
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void sitePartsReadFromTheirXml() throws Exception {
        OpeningHours hours = new OpeningHours("48213");
        // Times arrive as hh:mm:ss and are kept per day as "hh:mm - hh:mm"; the monday element
        // fills days[0].
        hours.getMessageFromXMLString("<openingHours><closingperiod>24/12 - 26/12</closingperiod>\n"
                + "<monday><from>11:30:00</from><to>14:30:00</to></monday>\n</openingHours>");
        assertEquals("24/12 - 26/12", hours.closingPeriods);
        assertEquals("11:30 - 14:30", hours.days[0]);

        // a links block keeps each of its links
        ViewPage page = new ViewPage("48213", "", "");
        // Two link elements in one block must become two Link entries, read back through their
        // content values.
        page.getMessageFromXMLString("<ViewPage><linksBlock><link><title>Menu</title></link><link><title>Wines</title></link></linksBlock></ViewPage>");
        List<Link> links = page.linksBlocks.get(0).links;
        assertEquals("Menu Wines", links.get(0).getCv().getAsString(Link.VALUE_TITLE) + " " + links.get(1).getCv().getAsString(Link.VALUE_TITLE));

        // a listing without a site may send its page URL empty
        ListingItem listing = new ListingItem(0, 0);
        // The empty prettyDetailsUrl must still parse, leaving the business name and a mySite
        // value that reads as the string false.
        listing.getMessageFromXMLString("<listing><prettyDetailsUrl></prettyDetailsUrl><businessName>Pizza Roma</businessName></listing>");
        assertEquals("Pizza Roma false", listing.getCv().getAsString("businessName") + " " + listing.getCv().getAsString("mySite"));
    }
}
