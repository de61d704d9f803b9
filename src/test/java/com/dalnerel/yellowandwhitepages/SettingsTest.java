/*
 * Robolectric tests of the settings screen opened from a search screen's menu. openSettings builds
 * a country's search screen, waits until the server's deals flag is in the default shared
 * preferences, can overwrite that flag, then clicks Settings. It then builds PreferencesActivity
 * from the intent started for result. Helpers tap an entry by key or title through the list
 * adapter, pick a label in its choice dialog, and advance the main looper in 20 ms frames. The
 * tests check visible texts, stored preferences, result codes and started intents. The search
 * screen and its request are kept in fields so a result can be handed back.
 */
package com.dalnerel.yellowandwhitepages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.ui.phone.SuggestionsActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity;
import com.dalnerel.yellowandwhitepages.widget.YellowWidgetProvider;

import java.time.Duration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The settings screen as reached from the search screen's options menu, and the entries it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class SettingsTest {

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    /**
     * The search screen of the current test; receiveResult is called on it.
     */
    private Activity search;
    /**
     * The intent and request code of the settings start, needed to build the settings screen and
     * to return its result.
     */
    private ShadowActivity.IntentForResult sent;

    private PreferencesActivity openSettings(Class<? extends Activity> searchType) {
        return openSettings(searchType, null);
    }

    /**
     * Opens the country's search screen, lets it store the server's settings (or stores the given
     * answer on deals instead), and taps Settings in its menu.
     */
    private PreferencesActivity openSettings(Class<? extends Activity> searchType, Boolean serverAllowsDeals) {
        // The wait makes sure the server has written its deals flag before any override, so the
        // override is the last write and stays.
        search = Robolectric.buildActivity(searchType).setup().get();
        TestSupport.await(() -> prefs().contains(PreferencesActivity.SERVER_ALLOWS_DEALS));
        if (serverAllowsDeals != null) {
            prefs().edit().putBoolean(PreferencesActivity.SERVER_ALLOWS_DEALS, serverAllowsDeals).commit();
        }
        shadowOf(search).clickMenuItem(R.id.itemSettings);
        sent = shadowOf(search).getNextStartedActivityForResult();
        // Built from the very intent the search screen sent, so extras and component match.
        return Robolectric.buildActivity(PreferencesActivity.class, sent.intent).setup().get();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Taps the entry with this key or title in the settings list. */
    private static void tap(PreferenceActivity screen, String key) {
        // The adapter also holds category headers, which are skipped. The first entry whose key or
        // title matches is clicked, else the test fails; a null title compares as "null".
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference p = (Preference) adapter.getItem(i);
            if (!(p instanceof PreferenceCategory) && (key.equals(p.getKey()) || key.equals(String.valueOf(p.getTitle())))) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        fail("no entry " + key);
    }

    /** Lets the next frame run (a dialog shows and closes on one). */
    private static void frame() {
        // Advances the paused main looper's clock by 20 ms and runs the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Taps a list entry and picks the choice with this label in its dialog. */
    private static void choose(PreferenceActivity screen, String key, String label) {
        tap(screen, key);
        // The dialog must be shown before getLatestDialog can return it.
        frame();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            // Choices are matched by the item's toString, which is the label shown.
            if (label.equals(choices.getItemAtPosition(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                // Lets the click's handling and the dialog's dismissal run before the caller
                // checks preferences.
                frame();
                return;
            }
        }
        fail("no choice " + label);
    }

    @Test
    public void languageChangeReturns478AndSearchScreenReloads() {
        PreferencesActivity settings = openSettings(YellowSearchActivity.class);
        // openSettings' intent was started with request code 0.
        assertEquals(0, sent.requestCode);
        List<String> texts = TestSupport.visibleTexts(settings);
        // the default location is the one the search screen takes when none is set
        assertTrue(texts.toString(), texts.containsAll(List.of("Language", "Default location",
                "My position", "Specific location", "Use my position", "Contact", "Version 1.0 (1)")));

        // Picking Dutch finishes the screen with result 478 and switches the resources' locale to
        // nl_BE.
        choose(settings, "locale", "Nederlands");
        assertTrue(settings.isFinishing());
        assertEquals(478, shadowOf(settings).getResultCode());
        assertEquals("nl_BE", settings.getResources().getConfiguration().locale.toString());

        // Returning 478 to the search screen makes it broadcast LOCALE_CHANGED to the widget
        // provider, store the nl_BE suggestions, and open the settings again for result.
        shadowOf(search).receiveResult(sent.intent, 478, null);
        Intent toWidget = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.dalnerel.yellowandwhitepages.LOCALE_CHANGED".equals(i.getAction())).findFirst().get();
        assertEquals(YellowWidgetProvider.class.getName(), toWidget.getComponent().getClassName());
        // LoadSuggestionsService stores the Dutch places; the settings screen opens again
        TestSupport.await(() -> count(DalnerelContract.Suggestions.buildSuggestionsUri("where", "nl_BE")) > 0);
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(search).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static int count(Uri uri) {
        // try-with-resources closes the cursor even when getCount throws.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void useLocationReturns479AndSearchScreenRestarts() {
        PreferencesActivity settings = openSettings(YellowSearchActivity.class);
        // The checkbox starts checked, so one tap stores false; the screen stays open until finish
        // is called.
        tap(settings, "enablepositioning");
        assertFalse(prefs().getBoolean("enablepositioning", true));
        assertFalse(settings.isFinishing());
        settings.finish();
        assertEquals(479, shadowOf(settings).getResultCode());

        // Returning 479 makes the search screen finish and start a new instance of itself.
        shadowOf(search).receiveResult(sent.intent, 479, null);
        assertTrue(search.isFinishing());
        assertEquals(YellowSearchActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void specificPlaceComesFromTheWherePicker() {
        PreferencesActivity settings = openSettings(YellowSearchActivity.class);
        // The specific place is disabled until "A specific location" is chosen as the location.
        assertFalse(settings.findPreference("location_specific").isEnabled());
        choose(settings, "location", "A specific location");
        assertTrue(TestSupport.visibleTexts(settings).contains("A specific location"));
        assertTrue(settings.findPreference("location_specific").isEnabled());

        // the picker the intent resolves to, with the places of the locale
        tap(settings, "location_specific");
        // Starts the picker that the settings asked for with a result.
        SuggestionsActivity places = TestSupport.startForResult(settings);
        ListView list = places.findViewById(R.id.suggestionsList);
        TestSupport.await(() -> list.getCount() > 3);
        frame();
        // Only laid-out children are scanned, so the row must be on screen after the frame. If it
        // is missing nothing is clicked, and the finishing check fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Antwerp".equals(((TextView) row).getText().toString())) {
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
        assertTrue(places.isFinishing());
        // Hands the picker's result to the settings, which store the picked place under
        // location_specific.
        TestSupport.returnResult(settings, places);
        assertEquals("Antwerp", prefs().getString("location_specific", null));
        frame();
        assertTrue(TestSupport.visibleTexts(settings).contains("Antwerp"));
    }

    @Test
    public void dealsSectionWhenTheServerAllowsDeals() {
        // The 15000 radius is stored before the screen opens; both deals tests show it rewritten
        // to 25000 on opening.
        prefs().edit().putString("settings_deals_radius", "15000").commit();
        PreferencesActivity settings = openSettings(YellowSearchActivity.class, true);
        assertTrue(TestSupport.visibleTexts(settings).containsAll(List.of("Deals", "Receive deals", "Deals radius")));
        // an old radius of 15 km becomes 25 km
        assertEquals("25000", prefs().getString("settings_deals_radius", null));

        // The dialog label "5 km" stores the value "5000".
        choose(settings, "settings_deals_radius", "5 km");
        assertEquals("5000", prefs().getString("settings_deals_radius", null));
        // push defaults to true here, so one tap stores false.
        tap(settings, "push");
        assertFalse(prefs().getBoolean("push", true));
    }

    @Test
    public void oldDealsRadiusWithoutDealsSection() {
        prefs().edit().putString("settings_deals_radius", "15000").commit();
        // With the server flag false, the deals section is hidden, but the radius is still
        // rewritten.
        PreferencesActivity settings = openSettings(YellowSearchActivity.class, false);
        assertFalse(TestSupport.visibleTexts(settings).contains("Deals radius"));
        assertEquals("25000", prefs().getString("settings_deals_radius", null));
    }

    /** Taps a feedback entry and returns the mail that FeedbackActivity offers through the chooser. */
    private static Intent mail(PreferencesActivity settings, String key) {
        // FeedbackActivity finishes during onCreate after starting a chooser, so only create() is
        // run. The chooser wraps an ACTION_SEND text/html mail to the support address.
        tap(settings, key);
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), open.getComponent().getClassName());
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class, open).create().get();
        assertTrue(feedback.isFinishing());
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/html", mail.getType());
        assertEquals(List.of("info@support.example"), List.of(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        return mail;
    }

    @Test
    public void feedbackEntriesStartTheMailChooser() {
        PreferencesActivity settings = openSettings(YellowSearchActivity.class);
        // The body carries the device and app info, including version and locale.
        String body = mail(settings, "settings_feedback").getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Device/App info") && body.contains("- App: Version 1.0 (1) (en_BE)"));
        assertEquals("Advertising in Yellow and White Pages Belgium",
                mail(settings, "settings_feedback_ads").getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Taps an entry and returns the texts of the page it opens. */
    private static List<String> page(PreferencesActivity settings, String title) {
        tap(settings, title);
        // TestSupport.start builds the activity from the intent the entry started.
        return TestSupport.visibleTexts(TestSupport.start(shadowOf(settings).getNextStartedActivity()));
    }

    @Test
    public void aboutLegalPrivacyAndLicencePages() {
        PreferencesActivity settings = openSettings(YellowSearchActivity.class);
        List<String> about = page(settings, "About");
        // The About page's first text is its title and the second its description.
        assertEquals("About", about.get(0));
        assertTrue(about.get(1).startsWith("Yellow and White Pages: find businesses, people, deals and nearby places."));
        assertTrue(page(settings, "Legal information").get(0).startsWith("Legal information: the listings"));
        assertTrue(page(settings, "Privacy policy").get(0).startsWith("Privacy policy: your position"));
        // The privacy page logs a content view under the tracker's log tag, with the path of the
        // privacy page.
        assertTrue(ShadowLog.getLogsForTag("WebtrendsDataCollector").stream()
                .anyMatch(l -> l.msg.startsWith("onContentView ANDROID YELLOW/Privacy ")));
        assertTrue(page(settings, "Third-party licences").get(0).startsWith("Parts of this app use software licensed under the Apache License"));
    }

    @Test
    public void irelandHasNoLanguageLegalOrPrivacyEntries() {
        // The Irish search screen class from the ie package, which shares a simple name with the
        // Belgian one imported above.
        PreferencesActivity settings = openSettings(com.dalnerel.yellowandwhitepages.ui.phone.ie.YellowSearchActivity.class);
        List<String> texts = TestSupport.visibleTexts(settings);
        assertTrue(texts.toString(), texts.containsAll(List.of("Default location", "About", "Third-party licences")));
        assertFalse(texts.contains("Language") || texts.contains("Legal information") || texts.contains("Privacy policy"));
    }

    @Test
    public void facebookAndTwitterOpenTheirPagesTracked() {
        PreferencesActivity settings = openSettings(YellowSearchActivity.class);
        tap(settings, "settings_facebook");
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://proxy.listings.example/social/facebook", open.getDataString());
        tap(settings, "settings_twitter");
        assertEquals("http://proxy.listings.example/social/twitter", shadowOf(settings).getNextStartedActivity().getDataString());
        // Only settings button clicks are kept. There must be exactly two, in tap order, each with
        // its link type.
        List<String> clicks = ShadowLog.getLogsForTag("WebtrendsDataCollector").stream()
                .map(l -> l.msg).filter(m -> m.startsWith("onButtonClick ANDROID YELLOW/Settings ")).toList();
        assertTrue(clicks.toString(), clicks.size() == 2 && clicks.get(0).contains("linktype=facebook like")
                && clicks.get(1).contains("linktype=twitter follow"));
    }
}
