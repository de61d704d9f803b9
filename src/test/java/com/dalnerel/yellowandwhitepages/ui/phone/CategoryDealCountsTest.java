/*
 * Robolectric tests of the category tiles on the start screen. Each test starts the stub server,
 * sets a position with TestSupport.fix and launches a country's search screen. It then reads every
 * category's caption and deal count from the Gallery's cursor adapter, and checks which tiles on
 * screen show a deal hanger. The launch helper records every controller in started, and the After
 * method pauses them all, so one test's screens cannot act during the next. One test checks that
 * the fix after launch brings deal counts; the other checks that Belgian screens launched under
 * changed locale and positioning settings list that language's categories.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.TestSupport;
import com.dalnerel.yellowandwhitepages.all.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CategoryDealCountsTest {

    /**
     * Controllers of every screen launched in the current test, in launch order; the After method
     * pauses each one, not only the last.
     */
    private final List<ActivityController<? extends SearchActivity>> started = new ArrayList<>();

    /** Leaves the start screens, so their timers for a last fix do not go off in later tests. */
    @After
    public void leave() {
        started.forEach(ActivityController::pause);
    }

    /** Starts the start screen as the launcher does: its category tiles. */
    private Gallery launch(Class<? extends SearchActivity> type) {
        started.add(TestSupport.launch(type));
        // The controller just added is the last in the list, so the Gallery returned belongs to
        // the newest screen even when earlier screens are still recorded.
        return (Gallery) started.get(started.size() - 1).get().findViewById(R.id.categories);
    }

    /** Caption and deal count of each category, in order. */
    private static List<String> counts(Gallery gallery) {
        List<String> counts = new ArrayList<>();
        // Walks the adapter rather than the child views, so categories that are not laid out are
        // counted too; each item is a cursor on row i, read by column name.
        for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) gallery.getAdapter().getItem(i);
            counts.add(c.getString(c.getColumnIndex("caption")) + " " + c.getInt(c.getColumnIndex("num_deals")));
        }
        return counts;
    }

    /** The tiles on screen that show the deal hanger, with their counts. */
    private static List<String> hangers(Gallery gallery) {
        List<String> shown = new ArrayList<>();
        // Only the child views that are laid out are checked, unlike counts; a tile is reported
        // when its deal_hanger view is VISIBLE.
        for (int i = 0; i < gallery.getChildCount(); i++) {
            View tile = gallery.getChildAt(i);
            if (tile.findViewById(R.id.deal_hanger).getVisibility() == View.VISIBLE) {
                shown.add(((TextView) tile.findViewById(R.id.categoryLabel)).getText() + " "
                        + ((TextView) tile.findViewById(R.id.num_deals)).getText());
            }
        }
        return shown;
    }

    @Test
    public void categoryTilesShowTheDealsNearThePosition() {
        // Grafton Street, Dublin; deals are on in Ireland from the start.
        TestSupport.startServer();
        TestSupport.fix(53.3415, -6.2600);
        Gallery gallery = launch(com.dalnerel.yellowandwhitepages.ui.phone.ie.YellowSearchActivity.class);

        // The next fix: the screen asks for the deal counts around it.
        TestSupport.fix(53.3415, -6.2600);
        // The hangers appear some time after the second fix, so the test polls until at least one
        // shows before comparing.
        TestSupport.await(() -> !hangers(gallery).isEmpty());
        assertEquals(List.of("Hotels 1"), hangers(gallery));
        // counts reads the whole adapter, so Hairdressers and Pubs have one deal each here,
        // although only Hotels was reported by hangers among the laid-out tiles.
        assertEquals(List.of("Restaurants 0", "Pharmacies 0", "Hotels 1", "Garages 0", "Plumbers 0", "Hairdressers 1",
                "Bakeries 0", "Pubs 1"), counts(gallery));
    }

    @Test
    public void withPositioningOffEachLanguageKeepsItsOwnCategories() {
        TestSupport.startServer();
        TestSupport.fix(50.8467, 4.3525);
        Class<? extends SearchActivity> belgium = com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity.class;
        launch(belgium);
        // Each launch reads the preferences in force when it starts; the second launch sees nl_BE,
        // and the third also sees positioning switched off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("locale", "nl_BE").commit();
        launch(belgium);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enablepositioning", false).commit();
        Gallery gallery = launch(belgium);
        // There is no condition to poll for, so the screen's pending work is given a fixed time to
        // run before the counts are read.
        TestSupport.settle(300);
        // Dutch captions with all counts at zero: the list follows the nl_BE locale and carries no
        // deal counts for the position, and it has seven categories to Ireland's eight.
        assertEquals(List.of("Restaurants 0", "Apotheken 0", "Hotels 0", "Garages 0", "Loodgieters 0", "Kappers 0",
                "Bakkerijen 0"), counts(gallery));
    }
}
