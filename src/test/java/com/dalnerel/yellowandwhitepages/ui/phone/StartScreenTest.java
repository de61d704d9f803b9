/*
 * Robolectric tests of the phone search start screen across several country builds, all run
 * against one test server started once for the class. Each test launches a country-specific
 * SearchActivity subclass through TestSupport, waits for content that arrives asynchronously from
 * the server (banner, category gallery, reminder dialogs), then checks visible texts, views,
 * preferences and the intents that get started. The second test also drives the lifecycle by hand,
 * using a paused executor. That checks that server results arriving while the screen is stopped
 * still show once it resumes.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.TestSupport;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.RateAppReminderFragment;
import com.dalnerel.yellowandwhitepages.ui.UpdateAppReminderFragment;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    /**
     * Reads the "caption" column of the category gallery's adapter; a view under R.id.categories
     * that is not a Gallery would fail here with ClassCastException.
     */
    private static List<String> captions(SearchActivity activity) {
        return TestSupport.column(((Gallery) activity.findViewById(R.id.categories)).getAdapter(), "caption");
    }

    @Test
    public void launcherShowsFormCategoriesAndBanner() {
        ActivityController<?> controller = TestSupport.launch(com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity.class);
        SearchActivity activity = (SearchActivity) controller.get();
        ImageView banner = (ImageView) activity.findViewById(R.id.imageBanner);
        // The banner image loads asynchronously, so the visibility, width and click checks below
        // only hold once a drawable is set.
        TestSupport.await(() -> banner.getDrawable() != null);

        List<String> texts = TestSupport.visibleTexts(activity);
        // Only the first nine visible texts are compared, and in order; a screen showing fewer
        // than nine would fail in subList with IndexOutOfBoundsException rather than in
        // assertEquals.
        assertEquals(Arrays.asList("Yellow pages", "White pages", "What are you looking for?", "Where:",
                "Your location is unknown", "Search", "Restaurants", "Pharmacies", "Hotels"), texts.subList(0, 9));
        // With nothing entered in the form yet, the Search button is expected to start disabled.
        assertFalse(activity.findViewById(R.id.buttonSearch).isEnabled());
        // The Belgian categories in the server's order; pubs are Irish only.
        List<String> captions = captions(activity);
        // Seven captions, so the last index is 6.
        assertEquals(7, captions.size());
        assertEquals("Bakeries", captions.get(6));
        // The default 0 stands for "never fetched", so any positive value proves the en_be
        // category update was recorded.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getLong("en_be_last_categories_update", 0) > 0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(320, banner.getDrawable().getIntrinsicWidth());

        // A tap on the banner opens the ad's listing in the app.
        banner.performClick();
        // getNextStartedActivity hands over the intent the banner click started; if the click
        // started nothing it returns null and the next line throws.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("listing:10234561", open.getDataString());
        // The intent carries the app's package name as a category in addition to the listing URI.
        assertTrue(open.hasCategory(activity.getPackageName()));

        // closed, the screen leaves no location listener behind
        activity.finish();
        // Drives the remaining lifecycle callbacks after finish, so the listener check below sees
        // the state after destroy.
        controller.pause().stop().destroy();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // An empty Arrays.asList equals any empty List, so this passes exactly when no location
        // update listener is still registered.
        assertEquals(Arrays.asList(), shadowOf(lm).getRequestLocationUpdateListeners());
    }

    @Test
    public void serverConfigShowsUpdateAndRateDialogsAndEnablesDeals() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The rate counter is seeded before launch so the activity reads it at start; the rate
        // dialog check further down depends on this value.
        prefs.edit().putInt(SearchActivity.Prefs.RATE_APP_COUNT, 10).commit();
        // The server offers version 0.9 an update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";

        SearchActivity activity = TestSupport.launch(com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity.class).get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        TestSupport.await(() -> fragments.findFragmentByTag(UpdateAppReminderFragment.TAG) != null);

        // Once the await has passed, the update fragment is known to exist; the rate fragment is
        // looked up without waiting, so it must already be added by then too.
        DialogFragment update = (DialogFragment) fragments.findFragmentByTag(UpdateAppReminderFragment.TAG);
        assertTrue(update.getDialog().isShowing());
        assertEquals("Version 1.0 is ready in the Market: faster search and deals near you.",
                ((TextView) update.getView().findViewById(R.id.update_text)).getText().toString());
        DialogFragment rate = (DialogFragment) fragments.findFragmentByTag(RateAppReminderFragment.TAG);
        assertTrue(rate.getDialog().isShowing());
        assertTrue(Util.isDealsEnabled(activity));

        // left before the server answers: the dialogs wait for the user's return
        PausedExecutorService background = new PausedExecutorService();
        // From here on, AsyncTask work queues on the paused executor and runs only when runAll is
        // called. This lets the server answers land while the activity is stopped.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<?> left = Robolectric.buildActivity(com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity.class).setup();
        // Saving state before stop mirrors the platform's order, so fragments cannot be committed
        // normally while the answers arrive; the dialogs have to appear only after the resume
        // below.
        left.pause().saveInstanceState(new Bundle()).stop();
        background.runAll();
        TestSupport.settle(50);
        // Mirrors the platform's order when the user comes back to a stopped activity.
        left.restart().start().resume();
        FragmentManager back = ((SearchActivity) left.get()).getSupportFragmentManager();
        TestSupport.await(() -> back.findFragmentByTag(UpdateAppReminderFragment.TAG) != null
                && back.findFragmentByTag(RateAppReminderFragment.TAG) != null);
    }

    @Test
    public void irelandHasNoTabsAndPortugalWhiteOpensOnWhiteTab() {
        SearchActivity ireland = TestSupport.launch(com.dalnerel.yellowandwhitepages.ui.phone.ie.YellowSearchActivity.class).get();
        // The Irish build has no TabHost in its layout, so the lookup returns null.
        assertNull(ireland.findViewById(android.R.id.tabhost));
        List<String> texts = TestSupport.visibleTexts(ireland);
        // containsAll ignores order and extra entries, unlike the exact list compared in the
        // Belgian test.
        assertTrue(texts.containsAll(Arrays.asList("What are you looking for?", "Search", "Restaurants")));
        assertTrue(captions(ireland).contains("Pubs"));
        assertFalse(texts.contains("Yellow pages"));

        SearchActivity portugal = TestSupport.launch(com.dalnerel.yellowandwhitepages.ui.phone.pt.WhiteSearchActivity.class).get();
        TabHost tabs = (TabHost) portugal.findViewById(android.R.id.tabhost);
        // The Portuguese white build selects the white tab first, not tab 0.
        assertEquals("search_white", tabs.getCurrentTabTag());
        assertNotNull(portugal.findViewById(R.id.fragment_search_white));
        assertEquals(View.GONE, portugal.findViewById(R.id.category_block_container).getVisibility());
        // in English the white tab has no ad; the yellow tab's ad shows
        ImageView banner = (ImageView) portugal.findViewById(R.id.imageBanner);
        // Waits rather than asserting at once, because the banner's visibility can still change
        // after the screen is shown.
        TestSupport.await(() -> banner.getVisibility() == View.GONE);
        // Index 0 is the yellow tab, whose ad is expected to load and show.
        tabs.setCurrentTab(0);
        TestSupport.await(() -> banner.getVisibility() == View.VISIBLE && banner.getDrawable() != null);
    }
}
