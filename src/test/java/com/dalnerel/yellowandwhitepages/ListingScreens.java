/*
 * Base class and static helpers for the listing-page tests. JUnit runs server() once before a
 * subclass's tests and bind() before each one, so every test finds the server up and the service
 * bound. open starts a listing from a tap intent and polls until the page the pager shows has a
 * name; shownPage, withText and text then read that page as a user sees it. shareTarget registers
 * apps for the share chooser, frames and swipeLeft drive scrolling by idling the main looper and
 * drawing, and history reads the history table through the content provider.
 */
package com.dalnerel.yellowandwhitepages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.phone.ListingActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * What the listing page tests share: the server, the bound service, and the pager as a user sees it.
 */
public abstract class ListingScreens {

    /**
     * Runs once per subclass before its first test, so all of that class's tests share one server
     * start.
     */
    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    /**
     * Runs before every test, since Robolectric builds a new application for each test and the
     * binding does not carry over.
     */
    @Before
    public void bind() {
        TestSupport.bindDalnerelService();
    }

    /** Starts the listing pager with the intent a tap sent, once its shown page is filled in. */
    public static ListingActivity open(Intent tap) {
        // The wait ends only when a page is shown and its name field has text; a page laid out but
        // not yet filled would break tests that read it at once.
        ListingActivity activity = TestSupport.start(tap);
        TestSupport.await(() -> shownPage(activity) != null && text(shownPage(activity), R.id.textViewName).length() > 0);
        return activity;
    }

    /** The page the pager shows. */
    public static View shownPage(Activity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.listing_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager lays its pages side by side, and the shown one is the child whose left
            // edge equals the scroll offset; with 480-pixel pages and scrollX 480, the page at
            // left 480 is returned. The result is null before layout or while a scroll sits
            // between pages.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** The shown TextView with this text, in view or below it. */
    public static View withText(View view, String text) {
        // Depth-first search: a TextView matches only on exact text and when isShown is true, so
        // hidden copies are skipped, and the first match in child order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            return view;
        }
        // The instanceof test in the loop condition lets a plain View, or a TextView that did not
        // match, fall through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Installs an app that takes shared plain text (a messages or mail app, the social network's). */
    public static void shareTarget(String packageName, String label) {
        // Registers a labelled package with one ShareActivity whose filter takes ACTION_SEND, the
        // default category and text/plain, which is the query the share chooser makes.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(app);
        ComponentName share = new ComponentName(packageName, packageName + ".ShareActivity");
        pm.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // addDataType throws a checked exception for a malformed type; text/plain is fixed, so it
        // is rethrown unchecked.
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        pm.addIntentFilterForActivity(share, filter);
    }

    public static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Lets the screen draw frames for a while (scrolls and animations run as they draw). */
    public static void frames(Activity activity, int count) {
        View root = activity.getWindow().getDecorView();
        // Draws into an offscreen bitmap the size of the decor view, so the window must already be
        // laid out with a non-zero size, or createBitmap throws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            // Each round advances the main looper by 16 ms, about one frame at 60 Hz, then draws,
            // because scroll and animation steps run during drawing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /** A finger drags the pager from right to left. */
    public static void swipeLeft(Activity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.listing_view_pager);
        // All events of the gesture share one down time and are 10 ms apart.
        long t = SystemClock.uptimeMillis();
        // The finger starts at 0.8 of the width and moves left by 0.12 five times, through 0.68,
        // 0.56, 0.44, 0.32 and 0.20, then lifts at 0.2, a drag of 60% of the width.
        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.8f, y, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.8f - i * 0.12f), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w * 0.2f, y, 0));
        // 40 frames, 640 ms of looper time, let the settling scroll run before a last settle.
        frames(activity, 40);
        TestSupport.settle(50);
    }

    public static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Listing ids in history, newest first. */
    public static List<String> history() {
        List<String> ids = new ArrayList<>();
        // No projection, selection or sort order is given, so rows come back in the provider's
        // default order; try-with-resources closes the cursor even if a read fails.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/listingitemhistory"), null, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getString(c.getColumnIndex("listingId")));
            }
        }
        return ids;
    }
}
