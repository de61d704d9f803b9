/*
 * Robolectric tests of the Belgian yellow search screen, with the stub server started before each
 * test and street names supplied by the StreetGeocoder shadow. start builds and sets up the
 * screen, yellow finds views in the yellow fragment, and offered reads the what field's drop-down.
 * pickWhere and returnPick run the where picker as a screen started for a result and hand its
 * answer back; listed reads the picker's rows. The tests cover the suggestions and how searched
 * words are kept, the screen starting with no location provider on, the where button and picker,
 * the bar and popup items, and a language change while the screen is stopped.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import static com.dalnerel.yellowandwhitepages.TestSupport.await;
import static com.dalnerel.yellowandwhitepages.TestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.AutoCompleteTextView;

import com.dalnerel.yellowandwhitepages.AroundMeActivity;
import com.dalnerel.yellowandwhitepages.FavoritesHistoryActivity;
import com.dalnerel.yellowandwhitepages.TestSupport;
import com.dalnerel.yellowandwhitepages.util.Util;
import com.dalnerel.yellowandwhitepages.all.R;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.LocationUpdates;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.StreetGeocoder.class)
public class SearchScreenTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    static ActivityController<com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity> start() {
        return Robolectric.buildActivity(com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity.class).setup();
    }

    static View yellow(SearchActivity search, int id) {
        return search.findViewById(R.id.fragment_search_yellow).findViewById(id);
    }

    /** What the what field's drop-down offers. */
    static List<String> offered(AutoCompleteTextView field) {
        // Each adapter item is a cursor; convertToString gives the text that choosing it would put
        // in the field.
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) field.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(adapter.convertToString((Cursor) adapter.getItem(i)).toString());
        }
        return texts;
    }

    @Test
    public void builtInSuggestionsLoadOnceAndASearchedWordIsOfferedNextTime() {
        TestSupport.gps();
        ActivityController<?> controller = start();
        SearchActivity search = (SearchActivity) controller.get();
        TestSupport.fix(50.8500, 4.3550);
        // the services the start began run before the user types
        TestSupport.settle(100);
        AutoCompleteTextView what = (AutoCompleteTextView) yellow(search, R.id.autoCompleteWhatWho);
        what.setText("pi");
        // Filtering runs in the background, so the offer is polled until it is just Pizzerias.
        await(() -> offered(what).equals(Arrays.asList("Pizzerias")));

        // a word the list offers, searched: the list still offers it, once
        what.setText("Pizzerias");
        // Waiting for the button to be enabled and the offer to settle at one entry keeps the
        // click from being lost.
        await(() -> yellow(search, R.id.buttonSearch).isEnabled() && offered(what).size() == 1);
        yellow(search, R.id.buttonSearch).performClick();
        shadowOf(search).getNextStartedActivity();
        // Searching a word that was already offered adds no second copy.
        assertEquals(Arrays.asList("Pizzerias"), offered(what));

        what.setText("Piano tuners");
        await(() -> yellow(search, R.id.buttonSearch).isEnabled());
        yellow(search, R.id.buttonSearch).performClick();
        // A new word opens the yellow results like any other search.
        assertEquals(YellowResultActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        // back on the search screen, and at the next start
        controller.pause().stop().restart().start().resume();
        what.setText("pi");
        await(() -> offered(what).equals(Arrays.asList("Piano tuners", "Pizzerias")));
        controller.pause().stop().destroy();
        // A new screen started after destroy still offers it, so the word outlives the activity.
        SearchActivity next = (SearchActivity) start().get();
        TestSupport.settle(100);
        AutoCompleteTextView nextWhat = (AutoCompleteTextView) yellow(next, R.id.autoCompleteWhatWho);
        nextWhat.setText("pi");
        await(() -> offered(nextWhat).equals(Arrays.asList("Piano tuners", "Pizzerias")));
    }

    @Test
    public void suggestionsLoadWithNoLocationProviderOn() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both providers are off before the screen starts, so it begins with no provider; the
        // suggestions must still load.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SearchActivity search = (SearchActivity) start().get();
        TestSupport.settle(100);
        AutoCompleteTextView what = (AutoCompleteTextView) yellow(search, R.id.autoCompleteWhatWho);
        what.setText("pi");
        await(() -> offered(what).equals(Arrays.asList("Pizzerias")));

        // GPS switched on later: its fix is reported
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestSupport.fix(50.8411, 4.3569);
        // LocationUpdates.reports holds the positions sent to the stub server as "lat,lon"; this
        // fix appearing there shows that a provider turned on after start is used.
        await(() -> LocationUpdates.reports().contains("50.8411,4.3569"));
    }

    /** The where button: the WhereView's label, then its button. */
    static Button whereButton(SearchActivity search) {
        // Child 0 of the where view is the label and child 1 the button.
        return (Button) ((ViewGroup) yellow(search, R.id.buttonLocation)).getChildAt(1);
    }

    /** Taps the where button and opens the picker that its intent resolves to. */
    static SuggestionsActivity pickWhere(SearchActivity search) {
        whereButton(search).performClick();
        // The picker is built from the intent the button started; the settle lets its list load.
        SuggestionsActivity suggestions = TestSupport.startForResult(search);
        TestSupport.settle(100);
        return suggestions;
    }

    /** Hands the picker's answer back to the search screen. */
    static void returnPick(SearchActivity search, SuggestionsActivity suggestions) {
        // The picker must have finished itself after the pick; only then is its result handed
        // back.
        assertTrue(suggestions.isFinishing());
        TestSupport.returnResult(search, suggestions);
        TestSupport.settle(50);
    }

    static List<String> listed(SuggestionsActivity suggestions) {
        ListView list = (ListView) suggestions.findViewById(R.id.suggestionsList);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row of the picker's list is a TextView, read through getView with no
            // convertView.
            texts.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return texts;
    }

    @Test
    public void whereShowsThePositionInTheCountryAndThePickerReturnsAPlace() {
        // abroad: no location
        TestSupport.gps();
        SearchActivity search = (SearchActivity) start().get();
        TestSupport.fix(48.8566, 2.3522);
        TestSupport.settle(100);
        // A fix outside Belgium gives no where, and the button says so.
        assertEquals("Your location is unknown", whereButton(search).getText().toString());

        SuggestionsActivity suggestions = pickWhere(search);
        // The country comes first, then the places in alphabetical order.
        assertEquals(Arrays.asList("Belgium", "Aalst", "Antwerp"), listed(suggestions).subList(0, 3));
        ((EditText) suggestions.findViewById(R.id.filter)).setText("Ost");
        // The filter keeps the country row on top and matches "Ost" to Ostend.
        await(() -> listed(suggestions).equals(Arrays.asList("Belgium", "Ostend")));
        ListView list = (ListView) suggestions.findViewById(R.id.suggestionsList);
        // Position 1 is Ostend, below the country row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        returnPick(search, suggestions);
        assertEquals("Ostend", whereButton(search).getText().toString());

        // a new place, typed and entered, is kept for the next time
        SuggestionsActivity typed = pickWhere(search);
        EditText filter = (EditText) typed.findViewById(R.id.filter);
        filter.setText("Halle");
        // Enter on the filter takes the typed text as the place even though no row matches it.
        filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        returnPick(search, typed);
        assertEquals("Halle", whereButton(search).getText().toString());
        SuggestionsActivity again = pickWhere(search);
        // Halle now comes right after the country and before Aalst: a place entered earlier is
        // listed ahead of the alphabetical places.
        assertEquals(Arrays.asList("Belgium", "Halle", "Aalst"), listed(again).subList(0, 3));
    }

    @Test
    public void thePositionInTheCountryShowsItsStreetAndThePickerOffersIt() {
        TestSupport.gps();
        SearchActivity search = (SearchActivity) start().get();
        TestSupport.fix(50.8500, 4.3550);
        // A fix in Belgium is turned into a street and city, shown once the lookup completes.
        await(() -> "Rue Neuve, Brussels".equals(whereButton(search).getText().toString()));
        SuggestionsActivity suggestions = pickWhere(search);
        ((EditText) suggestions.findViewById(R.id.filter)).setText("Brus");
        // The current location comes first, marked as such, ahead of the country and the matching
        // place.
        await(() -> listed(suggestions).equals(Arrays.asList("Rue Neuve, Brussels (current location)", "Belgium", "Brussels")));
        // the current location: back to the position
        ListView list = (ListView) suggestions.findViewById(R.id.suggestionsList);
        // The current location row is picked with id -1; its result sets the where back to the
        // position rather than to a named place.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, -1);
        returnPick(search, suggestions);
        assertEquals("Rue Neuve, Brussels", whereButton(search).getText().toString());
    }

    static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theBarAndThePopupOpenTheirScreens() {
        SearchActivity search = (SearchActivity) start().get();
        search.findViewById(R.id.itemDeals).performClick();
        assertEquals(DealsActivity.class.getName(), nextScreen(search));
        search.findViewById(R.id.itemCategories).performClick();
        assertEquals(AroundMeActivity.class.getName(), nextScreen(search));
        // Build.CPU_ABI is set by reflection to change what the device reports: with armeabi-v7a
        // the AR item opens the channel, with x86 it shows the not-capable dialog.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
        search.findViewById(R.id.itemAugmentedReality).performClick();
        assertEquals("junaio://channels/id=" + search.getString(R.string.ar_channel), shadowOf(search).getNextStartedActivity().getDataString());
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        search.findViewById(R.id.itemAugmentedReality).performClick();
        assertEquals(search.getString(R.string.ar_device_not_capable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the popup's History: FavoritesHistoryTest; the options menu: EditCategoriesTest and SettingsTest
        TestSupport.tapInPopup(search, "Favourites");
        // The popup's Favourites entry opens FavoritesHistoryActivity.
        assertEquals(FavoritesHistoryActivity.class.getName(), nextScreen(search));
    }

    @Test
    public void comingBackAfterALanguageChangeShowsTheScreenInThatLanguage() {
        ActivityController<?> controller = start();
        SearchActivity search = (SearchActivity) controller.get();
        // The screen is paused and stopped first, as when the user leaves it for Settings.
        controller.pause().stop();
        // what Settings does when French is chosen
        PreferenceManager.getDefaultSharedPreferences(search).edit().putString("locale", "fr_BE").commit();
        // correctLocale applies the stored locale to the screen's base context before it returns.
        Util.correctLocale(search, search.getBaseContext());
        // Coming back through restart, start and resume; after a short settle the labels must be
        // in French.
        controller.restart().start().resume();
        TestSupport.settle(50);
        assertTrue(visibleTexts(search).toString(), visibleTexts(search).containsAll(
                Arrays.asList("Professionnels", "Particuliers", "Que cherchez-vous ?", "Où :", "Rechercher")));
    }
}
