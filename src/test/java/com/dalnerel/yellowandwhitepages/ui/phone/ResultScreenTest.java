/*
 * Robolectric tests of the yellow (businesses) and white (people) result screens, fed by the stub
 * server, with the StreetGeocoder shadow standing in for geocoding. Before each test the server is
 * started and the service bound. rowNames reads the shown tab's list through its adapter and marks
 * rows without a name as ads. open keeps one screen in front, pausing and stopping the one before.
 * The tests cover the nearby and city tabs, paging on scroll, the info message and the no-results
 * dialog, the white search and yellow's fallback to it, and device search. They also cover the
 * error dialog, dialling and its log entry, row and ad taps, unregistering observers on destroy,
 * and the result bar and popup.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import static com.dalnerel.yellowandwhitepages.TestSupport.await;
import static com.dalnerel.yellowandwhitepages.TestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.AroundMeActivity;
import com.dalnerel.yellowandwhitepages.PreferencesActivity;
import com.dalnerel.yellowandwhitepages.TestSupport;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.StreetGeocoder.class)
public class ResultScreenTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.bindDalnerelService();
    }

    /** The names of the rows of the shown list, "ad" for an ad, scrolled through as a user would. */
    static List<String> rowNames(ResultActivity activity) {
        // Tab 0 shows fragment_info and any other tab fragment_geo; the ListView inside each
        // fragment has the id android.R.id.list.
        ListView list = (ListView) activity.findViewById(((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTab() == 0
                ? R.id.fragment_info : R.id.fragment_geo).findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        // Footer views are left out so a loading footer is not read as a row; getView with no
        // convertView builds every row, including those not laid out.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewName);
            // A row with no textViewName is taken for an ad, so ads keep their place in the list
            // of names.
            names.add(name == null ? "ad" : name.getText().toString());
        }
        return names;
    }

    @Test
    public void yellowSearchListsTheBusinessesNearbyThenInTheCity() {
        TestSupport.gps();
        YellowSearchActivity search = Robolectric.buildActivity(com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity.class).setup().get();
        TestSupport.fix(50.8500, 4.3550);
        await(() -> visibleTexts(search).contains("Rue Neuve, Brussels"));
        AutoCompleteTextView what = (AutoCompleteTextView) search.findViewById(R.id.fragment_search_yellow).findViewById(R.id.autoCompleteWhatWho);
        what.setText("pizza");
        search.findViewById(R.id.fragment_search_yellow).findViewById(R.id.buttonSearch).performClick();

        Intent sent = shadowOf(search).getNextStartedActivity();
        assertEquals(YellowResultActivity.class.getName(), sent.getComponent().getClassName());
        // registered before the screen's own receiver, this one sees the indicator as each change of the request count arrives
        List<Integer> refreshing = new ArrayList<>();
        // The controller is built but not set up, so this receiver can be registered before the
        // screen registers its own.
        ActivityController<YellowResultActivity> controller = Robolectric.buildActivity(YellowResultActivity.class, sent);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The activity is reached through the controller, because results is only assigned
                // after setup; each broadcast adds the indicator's visibility at that moment.
                refreshing.add(controller.get().findViewById(R.id.menu_refresh_progress).getVisibility());
            }
        }, new IntentFilter("com.dalnerel.requestcounterchanged"));
        ResultActivity results = controller.setup().get();

        // no where: the distance tab, nearest first
        await(() -> rowNames(results).size() == 4);
        assertEquals(Arrays.asList("Pizza Roma", "Pizzeria Napoli", "La Piazza", "ad"), rowNames(results));
        List<String> texts = visibleTexts(results);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("02 511 22 33", "Rue Neuve 1\n1000 Brussels", "170 m", "Wood-fired pizzas, open 7 days a week", "350 m")));
        // Two count changes arrived, the first while the indicator was hidden and the second while
        // it was shown; the next line checks it is hidden again at the end.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), refreshing);
        assertEquals(View.GONE, results.findViewById(R.id.menu_refresh_progress).getVisibility());

        // the other tab: the businesses of the geocoded city
        ((TabHost) results.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        await(() -> rowNames(results).size() == 3);
        assertEquals(Arrays.asList("Pizzeria Napoli", "Pizza Roma", "ad"), rowNames(results));
    }

    /**
     * The controller of the result screen opened last by open; the row-tap test destroys the
     * screen through it.
     */
    private ActivityController<? extends ResultActivity> shown;

    /** Opens a result screen; the one shown before goes to the background, as on a device. */
    <T extends ResultActivity> T open(Class<T> screen, Intent intent) {
        if (shown != null) {
            // The screen shown before goes through pause and stop, so only one result screen is
            // resumed at a time.
            shown.pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        shown = controller;
        return controller.setup().get();
    }

    static ListView list(ResultActivity activity) {
        return (ListView) activity.findViewById(R.id.fragment_info).findViewById(android.R.id.list);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        ResultActivity results = open(YellowResultActivity.class,
                TestSupport.search(YellowResultActivity.class, "Bakeries", "Belgium"));
        // The first page is 21 rows: 20 bakeries and one ad.
        await(() -> rowNames(results).size() == 21);
        // Selecting the last row stands for scrolling to the end, which asks for the next page.
        list(results).setSelection(20);
        await(() -> rowNames(results).size() == 24);
        List<String> rows = rowNames(results);
        // The 24 rows are then the 22 bakeries and two ads; all 22 share this name, so the count
        // shows no bakery was lost or repeated across the page boundary.
        assertEquals(22, rows.stream().filter("Le Pain Doré"::equals).count());
    }

    @Test
    public void theInfoMessageShowsAndNoResultsCloseTheScreen() {
        // with positioning unavailable the screen shows its own message instead
        TestSupport.gps();
        TestSupport.fix(50.8500, 4.3550);
        ResultActivity pharmacies = open(YellowResultActivity.class,
                TestSupport.search(YellowResultActivity.class, "Pharmacies", "Brussels"));
        await(() -> rowNames(pharmacies).size() == 3);
        // The server's info message is shown as a visible text on the screen.
        assertTrue(visibleTexts(pharmacies).contains("Pharmacies on duty at night: call 0903 99 000."));

        ResultActivity none = open(YellowResultActivity.class,
                TestSupport.search(YellowResultActivity.class, "Pianos", "Brussels"));
        // A search with no results shows the no_results dialog, and pressing its OK closes the
        // screen.
        assertEquals(none.getString(R.string.no_results), shadowOf(okClosesTheScreen(none)).getMessage().toString());
    }

    /** The dialog the screen shows, once its OK has closed the screen. */
    static AlertDialog okClosesTheScreen(ResultActivity screen) {
        AlertDialog dialog = TestSupport.dialog();
        // The OK is the neutral button; the screen may finish only after the click is handled, so
        // isFinishing is polled.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(screen::isFinishing);
        return dialog;
    }

    @Test
    public void theWhiteTabSearchesPeopleAndYellowFallsBackToThem() {
        YellowSearchActivity search = Robolectric.buildActivity(com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity.class).setup().get();
        ((TabHost) search.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        View white = search.findViewById(R.id.fragment_search_white);
        ((AutoCompleteTextView) white.findViewById(R.id.autoCompleteWhatWho)).setText("Janssens");
        // The white tab's button sends the search to WhiteResultActivity.
        white.findViewById(R.id.buttonSearch).performClick();
        Intent sent = shadowOf(search).getNextStartedActivity();
        assertEquals(WhiteResultActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals("Belgium", sent.getStringExtra("com.dalnerel.querywhatwho"));
        ResultActivity people = open(WhiteResultActivity.class, sent);
        await(() -> rowNames(people).size() == 3);
        // The people come in the server's order, with the ad last.
        assertEquals(Arrays.asList("Janssens Marc", "Janssens Els", "ad"), rowNames(people));

        // no business of that name: the yellow search answers with the white pages
        ResultActivity fallback = open(YellowResultActivity.class,
                TestSupport.search(YellowResultActivity.class, "Dubois", "Belgium"));
        await(() -> rowNames(fallback).size() == 2);
        // Dubois brings no business, so the yellow screen lists the white-pages person instead,
        // with an ad after.
        assertEquals(Arrays.asList("Dubois Philippe", "ad"), rowNames(fallback));
    }

    @Test
    public void deviceSearchStartsTheResultScreens() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> searchable = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()), PackageManager.GET_META_DATA)) {
            // Each ACTION_SEARCH activity of the app's own package must carry the searchable
            // meta-data resource, whose id is non-zero.
            assertTrue(info.activityInfo.metaData.getInt("android.app.searchable") != 0);
            searchable.add(info.activityInfo.name);
        }
        // Sorting by name keeps the check independent of manifest order; White sorts before
        // Yellow.
        searchable.sort(null);
        assertEquals(Arrays.asList(WhiteResultActivity.class.getName(), YellowResultActivity.class.getName()), searchable);

        // A device search carries only the query extra; each screen is still expected to list
        // results for it.
        ResultActivity garages = open(YellowResultActivity.class, new Intent(Intent.ACTION_SEARCH)
                .setClass(app, YellowResultActivity.class).putExtra(SearchManager.QUERY, "Garages"));
        await(() -> rowNames(garages).size() == 3);
        assertEquals(Arrays.asList("Garage Dupont", "Garage Liégeois", "ad"), rowNames(garages));
        ResultActivity maes = open(WhiteResultActivity.class, new Intent(Intent.ACTION_SEARCH)
                .setClass(app, WhiteResultActivity.class).putExtra(SearchManager.QUERY, "Maes"));
        await(() -> rowNames(maes).size() == 2);
        assertEquals("Maes Pieter", rowNames(maes).get(0));
    }

    @Test
    public void aFailingRequestShowsTheErrorDialog() {
        // Ireland has no white pages: a device search there cannot be sent
        Util.setApplicationCountry(RuntimeEnvironment.getApplication(), "IE");
        ResultActivity results = open(WhiteResultActivity.class, new Intent(Intent.ACTION_SEARCH)
                .setClass(RuntimeEnvironment.getApplication(), WhiteResultActivity.class).putExtra(SearchManager.QUERY, "Murphy"));
        AlertDialog dialog = okClosesTheScreen(results);
        assertEquals(results.getString(R.string.error), shadowOf(dialog).getTitle().toString());
        assertEquals(results.getString(R.string.errornointernet), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void tappingTheNumberDialsAndLogsTheCall() {
        ResultActivity results = open(YellowResultActivity.class,
                TestSupport.search(YellowResultActivity.class, "pizza", "Brussels"));
        await(() -> rowNames(results).size() == 3);
        // Child 1 is the second laid-out row; tapping its number asks for ACTION_DIAL with a tel:
        // URI, which opens the dialler rather than calling.
        list(results).getChildAt(1).findViewById(R.id.textViewNumber).performClick();
        Intent dial = shadowOf(results).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02 511 22 33", dial.getDataString());
        // The tap is logged under the collector's tag; the test searches all its entries for one
        // with both the call link type and this listing id.
        assertTrue(ShadowLog.getLogsForTag("WebtrendsDataCollector").stream()
                .anyMatch(l -> l.msg.contains("linktype=call") && l.msg.contains("show_listingId=10234578")));

        // a person without any number, bound in the row view of one with a number: no number to tap
        ResultActivity people = open(WhiteResultActivity.class, TestSupport.search(WhiteResultActivity.class, "Peeters", "Leuven"));
        await(() -> rowNames(people).size() == 3);
        ListView list = list(people);
        View jan = list.getAdapter().getView(rowNames(people).indexOf("Peeters Jan"), null, list);
        // Passing jan as convertView makes the adapter rebind a view whose number was visible;
        // GONE shows that binding resets the number's visibility, not only its text.
        View an = list.getAdapter().getView(rowNames(people).indexOf("Peeters An"), jan, list);
        assertEquals(View.GONE, an.findViewById(R.id.textViewNumber).getVisibility());
    }

    @Test
    public void tappingARowOpensThatListingAndAnAdItsAction() {
        ResultActivity results = open(YellowResultActivity.class,
                TestSupport.search(YellowResultActivity.class, "Bakeries", "Belgium"));
        await(() -> rowNames(results).size() == 21);
        ListView list = list(results);
        // the fifth row, after an ad, is the fourth listing
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 0);
        Intent opened = shadowOf(results).getNextStartedActivity();
        assertEquals(YellowListingActivity.class.getName(), opened.getComponent().getClassName());
        // EXTRA_POSITION counts listings only, so row 4 maps to position 3 because of the ad above
        // it.
        assertEquals(3, opened.getIntExtra(ListingActivity.EXTRA_POSITION, -1));
        assertEquals("10240042", opened.getStringExtra("com.dalnerel.extra.listingId"));

        // an ad's web page (GeneralListingActivityTest follows an ad's listing: link)
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 0);
        // Row 3 is the ad; its tap starts an intent whose data is the ad's web address.
        assertEquals("http://www.lepaindore.example/", shadowOf(results).getNextStartedActivity().getDataString());

        // closed, its lists no longer follow the favourites
        shown.pause().stop().destroy();
        assertTrue(shadowOf(results.getContentResolver()).getContentObservers(
                Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/listingitemfavorite")).isEmpty());
    }

    @Test
    public void theResultBarOpensTheSearchAndWithDealsThePopupOffersCategories() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PreferencesActivity.SERVER_ALLOWS_DEALS, true).commit();
        ResultActivity results = open(YellowResultActivity.class, TestSupport.search(YellowResultActivity.class, "pizza", "Brussels"));
        // With deals allowed the bar has no categories item; categories are reached through the
        // popup instead.
        assertEquals(null, results.findViewById(R.id.itemCategories));
        results.findViewById(R.id.itemSearch).performClick();
        Intent searchAgain = shadowOf(results).getNextStartedActivity();
        // The bar's search item returns to the Belgian search screen.
        assertEquals(com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity.class.getName(), searchAgain.getComponent().getClassName());
        TestSupport.tapInPopup(results, "Categories");
        assertEquals(AroundMeActivity.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
    }
}
