/*
 * Robolectric test of the yellow home-screen widget, checking the views its provider pushes as the
 * app's data changes. WidgetHost replaces the provider-wide updateAppWidget so an update reaches
 * every widget id of that provider, posted to the main looper; each check is therefore an await.
 * The single test follows one widget from empty, through categories and deals loaded for a fixed
 * location. It then taps an icon and the label, and finally changes the locale, which empties the
 * widget until categories in the new language arrive.
 */
package com.dalnerel.yellowandwhitepages.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.AroundMeMapActivity;
import com.dalnerel.yellowandwhitepages.TestSupport;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.service.GetCategoriesDealsService;
import com.dalnerel.yellowandwhitepages.service.GetCategoriesService;
import com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Registers WidgetHost, so AppWidgetManager calls made by the app go through it in this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest {

    /** The home screen: an update sent to the provider reaches each of its widgets, on the host's thread. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Widget ids are read when the update is sent, so a widget created after this call
            // does not receive it.
            int[] ids = getAppWidgetIds(provider);
            // Posting defers the update until the main looper runs; calling the int[] overload
            // then applies the same views to each widget.
            new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(ids, views));
        }
    }

    @Test
    public void showsTheFirstFourCategoriesOfTheLocaleAndOpensThem() {
        // The server is started per test here rather than in a @BeforeClass.
        TestSupport.startServer();
        Context context = RuntimeEnvironment.getApplication();
        // placed on the home screen (APPWIDGET_UPDATE) before any category is known
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
        // Creating the widget delivers APPWIDGET_UPDATE to YellowWidgetProvider, before any
        // category has been loaded.
        int id = host.createWidget(YellowWidgetProvider.class, R.layout.yellow_widget);
        TestSupport.await(() -> text(host.getViewFor(id), R.id.widgetLabel).equals("Nearby"));
        // With no categories known, the first category slot is hidden.
        assertEquals(View.GONE, host.getViewFor(id).findViewById(R.id.categoryLabel1).getVisibility());

        // the app loads the categories (CATEGORIES_CHANGED), then the deals near the user (again)
        Robolectric.buildActivity(YellowSearchActivity.class).setup();
        // Waits for the fourth slot's label and its icon, since the icon image loads separately
        // from the text.
        TestSupport.await(() -> text(host.getViewFor(id), R.id.categoryLabel4).equals("Garages")
                && ((ImageView) host.getViewFor(id).findViewById(R.id.categoryIcon4)).getDrawable() != null);
        context.startService(new Intent(context, GetCategoriesDealsService.class)
                .putExtra("com.dalnerel.yellowandwhitepages.extra.LATITUDE", 50.8467)
                .putExtra("com.dalnerel.yellowandwhitepages.extra.LONGITUDE", 4.3525));
        // numDeals1 becoming visible is the sign that the deals for the given coordinates have
        // reached the widget.
        TestSupport.await(() -> host.getViewFor(id).findViewById(R.id.numDeals1).getVisibility() == View.VISIBLE);
        View widget = host.getViewFor(id);
        assertEquals("Restaurants", text(widget, R.id.categoryLabel1));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.dealHanger1).getVisibility());

        widget.findViewById(R.id.categoryIcon2).performClick();
        // The widget starts activities from the application context, so the started intent is read
        // from the application's shadow, not from an activity.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AroundMeMapActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Pharmacies", opened.getStringExtra("category"));
        // The server id is passed as a String extra, not as a number.
        assertEquals("102", opened.getStringExtra("category_server_id"));
        assertTrue(opened.getBooleanExtra("fromWidget", false));
        widget.findViewById(R.id.widgetLabel).performClick();
        assertEquals(YellowSearchActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // the language changed in the settings: LOCALE_CHANGED, no Dutch categories yet
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("locale", "nl_BE").commit();
        // An explicit component sends LOCALE_CHANGED to YellowWidgetProvider only.
        context.sendBroadcast(new Intent(context, YellowWidgetProvider.class).setAction(YellowWidgetProvider.LOCALE_CHANGED));
        TestSupport.await(() -> host.getViewFor(id).findViewById(R.id.categoryLabel1).getVisibility() == View.GONE);
        // The deal badge is hidden together with the categories.
        assertEquals(View.GONE, host.getViewFor(id).findViewById(R.id.numDeals1).getVisibility());
        // then the app loads them
        context.startService(new Intent(context, GetCategoriesService.class));
        // The second slot now shows the Dutch caption loaded for the new locale.
        TestSupport.await(() -> text(host.getViewFor(id), R.id.categoryLabel2).equals("Apotheken"));
    }

    /**
     * Assumes the view under id is a TextView; any other view type throws ClassCastException.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
