/*
 * Robolectric tests of the category grid screen in three cases: reached from the search screen
 * with a location fix, opened directly with no position, and opened with no categories at all.
 * Each test builds the activity and waits for the grid's adapter. It then clicks items and checks
 * the intent that the activity's shadow queued next.
 */
package com.dalnerel.yellowandwhitepages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.GridView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.service.GetCategoriesService;
import com.dalnerel.yellowandwhitepages.ui.phone.EditCategoriesActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity;
import com.dalnerel.yellowandwhitepages.ui.widget.WhereView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AroundMeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns only once the adapter has at least one row, so tests that click rows never click an
     * empty grid; withoutAnyCategoryTheGridShowsNone cannot use it because its grid stays empty.
     */
    private static GridView grid(Activity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.aroundmeGrid);
        TestSupport.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return grid;
    }

    @Test
    public void categoriesFromTheSearchScreenOpenTheMapAtThePosition() {
        TestSupport.startServer();
        TestSupport.bindDalnerelService();
        // These coordinates are the ones the map intent must carry at the end, within 1e-9.
        TestSupport.fix(50.8466, 4.3528);
        ActivityController<YellowSearchActivity> screen = TestSupport.launch(YellowSearchActivity.class);
        YellowSearchActivity search = screen.get();

        search.findViewById(R.id.itemCategories).performClick();
        screen.pause(); // the search screen goes to the background, its last-fix timer stopped
        // The around-me screen is built from the intent the category button queued, so it receives
        // whatever extras the search screen put on it.
        AroundMeActivity around = Robolectric.buildActivity(AroundMeActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        GridView grid = grid(around);
        WhereView where = (WhereView) around.findViewById(R.id.buttonLocation);
        TestSupport.await(() -> where.getUserLocation() != null);
        assertEquals(View.VISIBLE, around.findViewById(R.id.aroundMeSplash).getVisibility());
        assertTrue(TestSupport.visibleTexts(around).contains("Restaurants"));

        shadowOf(around).clickMenuItem(R.id.itemEditCategories);
        assertEquals(EditCategoriesActivity.class.getName(),
                shadowOf(around).getNextStartedActivity().getComponent().getClassName());

        // Position 0 must start the map with that row's cursor values, which are read back from
        // the adapter at the same position; "101" is the server id expected for that first
        // category.
        grid.performItemClick(null, 0, 0);
        Intent map = shadowOf(around).getNextStartedActivity();
        assertEquals(AroundMeMapActivity.class.getName(), map.getComponent().getClassName());
        Cursor first = (Cursor) grid.getAdapter().getItem(0);
        assertEquals(first.getString(first.getColumnIndex("search_term")), map.getStringExtra("category"));
        assertEquals(first.getString(first.getColumnIndex("category_id")), map.getStringExtra("category_id"));
        assertEquals("101", map.getStringExtra("category_server_id"));
        assertEquals(50.8466, map.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(4.3528, map.getDoubleExtra("longitude", 0), 1e-9);
    }

    @Test
    public void withoutPositionOrPlaceItAsksForAPlace() {
        TestSupport.startServer();
        app.startService(new Intent(app, GetCategoriesService.class));
        // There is no service binding and no fix here, so the activity has no position; categories
        // come only from GetCategoriesService.
        AroundMeActivity around = Robolectric.buildActivity(AroundMeActivity.class).setup().get();
        GridView grid = grid(around);

        grid.performItemClick(null, 1, 1);
        TestSupport.settle(100);
        DialogFragment dialog = (DialogFragment) around.getSupportFragmentManager().findFragmentByTag("noWhereDialog");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        // Instead of navigating, the click only shows the dialog, and no activity is queued to
        // start.
        assertFalse(shadowOf(around).peekNextStartedActivity() != null);

        // the user picks a place from the suggestions
        WhereView where = (WhereView) around.findViewById(R.id.buttonLocation);
        where.getChildAt(1).performClick();
        // Tapping the WhereView's second child queues a pick intent whose data URI the app's
        // provider types as the suggestion directory.
        Intent pick = shadowOf(around).getNextStartedActivity();
        assertEquals("vnd.android.cursor.dir/vnd.yellowandwhitepages.suggestion", app.getContentResolver().getType(pick.getData()));
        // Returning RESULT_OK with "Gent" sets a place, so the same grid click now starts the map
        // with that place as the query and without coordinates.
        shadowOf(around).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("com.dalnerel.extra.suggestion", "Gent"));
        grid.performItemClick(null, 1, 1);
        Intent map = shadowOf(around).getNextStartedActivity();
        assertEquals("Gent", map.getStringExtra("com.dalnerel.querywhatwho"));
        assertFalse(map.hasExtra("latitude"));
    }

    @Test
    public void withoutAnyCategoryTheGridShowsNone() {
        AroundMeActivity around = Robolectric.buildActivity(AroundMeActivity.class).setup().get();
        GridView grid = (GridView) around.findViewById(R.id.aroundmeGrid);
        // With no server the cursor still arrives but is empty, so this test waits for the cursor
        // rather than for rows, which would never appear.
        TestSupport.await(() -> ((CursorAdapter) grid.getAdapter()).getCursor() != null);
        assertEquals(0, grid.getAdapter().getCount());
    }
}
