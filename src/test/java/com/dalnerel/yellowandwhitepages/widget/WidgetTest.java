package com.dalnerel.yellowandwhitepages.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.AroundMeMapActivity;
import com.dalnerel.yellowandwhitepages.PreferencesActivity;
import com.dalnerel.yellowandwhitepages.TestSupport;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest {

    /** The home screen: an update sent to the provider reaches each of its widgets, on the host's thread. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            int[] ids = getAppWidgetIds(provider);
            new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(ids, views));
        }
    }

    @Test
    public void showsTheFirstFourCategoriesOfTheLocaleAndOpensThem() {
        TestSupport.startServer();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PreferencesActivity.SERVER_ALLOWS_DEALS, true).commit();
        String[] english = {"Restaurants", "Pharmacies", "Hotels", "Garages", "Plumbers"};
        for (int i = 0; i < english.length; i++) {
            insertCategory(context, english[i], i, i == 1 ? 3 : 0, "en_BE");
        }
        insertCategory(context, "Apotheken", 0, 0, "nl_BE");
        insertCategory(context, "Hotels", 1, 0, "nl_BE");

        // placed on the home screen: APPWIDGET_UPDATE
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
        int id = host.createWidget(YellowWidgetProvider.class, R.layout.yellow_widget);
        TestSupport.await(() -> text(host.getViewFor(id), R.id.categoryLabel4).equals("Garages"));
        View widget = host.getViewFor(id);
        assertEquals("Restaurants", text(widget, R.id.categoryLabel1));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.numDeals2).getVisibility());
        assertEquals("3", text(widget, R.id.numDeals2));
        assertEquals(View.GONE, widget.findViewById(R.id.dealHanger1).getVisibility());

        widget.findViewById(R.id.categoryIcon2).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AroundMeMapActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("pharmacies", opened.getStringExtra("category"));
        assertTrue(opened.getBooleanExtra("fromWidget", false));
        widget.findViewById(R.id.widgetLabel).performClick();
        assertEquals(YellowSearchActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // the language changed in the settings
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("locale", "nl_BE").commit();
        context.sendBroadcast(new Intent(context, YellowWidgetProvider.class).setAction(YellowWidgetProvider.LOCALE_CHANGED));
        TestSupport.await(() -> text(host.getViewFor(id), R.id.categoryLabel1).equals("Apotheken"));
        View dutch = host.getViewFor(id);
        assertEquals("Hotels", text(dutch, R.id.categoryLabel2));
        for (int slot : new int[] {R.id.categoryLabel3, R.id.categoryIcon4, R.id.numDeals3, R.id.numDeals4}) {
            assertEquals(View.GONE, dutch.findViewById(slot).getVisibility());
        }
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static void insertCategory(Context context, String caption, int position, int deals, String locale) {
        ContentValues v = new ContentValues();
        v.put("category_id", DalnerelContract.Categories.generateCategoryId(caption, locale));
        v.put("server_category_id", caption.toLowerCase());
        v.put("caption", caption);
        v.put("search_term", caption.toLowerCase());
        v.put("icon", caption.toLowerCase() + ".png");
        v.put("position", position);
        v.put("serverposition", position);
        v.put("num_deals", deals);
        v.put("locale", locale);
        context.getContentResolver().insert(DalnerelContract.Categories.CONTENT_URI, v);
    }
}
