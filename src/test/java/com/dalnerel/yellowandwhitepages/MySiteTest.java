package com.dalnerel.yellowandwhitepages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** A business's site ("My Site") opened from a listing of the server stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class MySiteTest {

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    /** MySiteActivity with the extras a listing passes, once its page shows. */
    private static MySiteActivity open(String mySiteId, String listingId, String shortPageId) {
        TestSupport.bindDalnerelService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MySiteActivity.class)
                .putExtra("com.dalnerel.extra.mySiteId", mySiteId).putExtra("com.dalnerel.extra.listingId", listingId)
                .putExtra("com.dalnerel.extra.shortPageId", shortPageId);
        MySiteActivity activity = Robolectric.buildActivity(MySiteActivity.class, intent).setup().get();
        TestSupport.await(() -> activity.findViewById(R.id.scrollViewMySite).isShown()
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The ImageViews of the media block (photos or video) with this title. */
    private static ImageView media(Activity activity, String title, int id) {
        return (ImageView) ((View) withText(activity.getWindow().getDecorView(), title).getParent().getParent()).findViewById(id);
    }

    private static int width(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pagesMenuOpensTheChosenPage() {
        MySiteActivity activity = open("48213", "10234561", "1");
        activity.findViewById(R.id.imageButtonMore).performClick();
        ListView pages = activity.findViewById(R.id.listViewPages);
        assertTrue(pages.isShown());
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < pages.getCount(); i++) {
            labels.add(pages.getItemAtPosition(i));
        }
        assertEquals("[Home, Our menu, Photos]", labels.toString());

        pages.performItemClick(null, 1, 1);
        TestSupport.await(() -> TestSupport.visibleTexts(activity).contains("Desserts"));
        assertFalse(pages.isShown());
        assertEquals("Our menu", ((TextView) activity.findViewById(R.id.textViewPage)).getText().toString());
        assertTrue(TestSupport.visibleTexts(activity).contains("Pizzas"));
        assertFalse(TestSupport.visibleTexts(activity).contains("Welcome"));
    }

    @Test
    public void anotherLocationReloadsThePageForIt() {
        MySiteActivity activity = open("48213", "10234561", "1");
        withText(activity.getWindow().getDecorView(), "Other locations").performClick();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        HeadingSelectionActivity selection = Robolectric.buildActivity(HeadingSelectionActivity.class, pick.intent).setup().get();
        ListView list = selection.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i).toString());
        }
        assertEquals("[1000 Brussels, 1050 Ixelles, 1180 Uccle]", rows.toString());

        list.performItemClick(null, 2, 2);
        assertTrue(selection.isFinishing());
        shadowOf(activity).receiveResult(pick.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        TextView address = activity.findViewById(R.id.textViewAddress);
        TestSupport.await(() -> address.isShown() && address.getText().toString().endsWith("1180 Uccle"));
        assertTrue(address.getText().toString().startsWith("Chaussée de Waterloo 1024"));
        assertTrue(TestSupport.visibleTexts(activity).contains("02 374 56 78"));
        assertTrue(TestSupport.visibleTexts(activity).contains("Welcome"));
    }

    @Test
    public void freeTextBlockShowsInFull() {
        MySiteActivity activity = open("48213", "10234561", "1");
        withText(activity.getWindow().getDecorView(), "Welcome").performClick();
        Intent full = next(activity);
        assertEquals(FreeTextBlockActivity.class.getName(), full.getComponent().getClassName());
        FreeTextBlockActivity block = Robolectric.buildActivity(FreeTextBlockActivity.class, full).setup().get();
        assertTrue(TestSupport.visibleTexts(block).contains("Welcome"));
        WebView text = block.findViewById(R.id.webViewFreeTextBlockShort);
        String html = shadowOf(text).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<b>Neapolitan pizzas</b>") && html.contains("group bookings welcome"));
    }

    @Test
    public void photosOpenTheGalleryAndTheFullImage() {
        MySiteActivity activity = open("48213", "10234561", "1");
        ImageView thumbnail = media(activity, "Our restaurant", R.id.imageViewMedia2);
        TestSupport.await(() -> width(thumbnail) == 120);
        thumbnail.performClick();
        Intent galleryIntent = next(activity);
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, galleryIntent).setup().get();
        AdapterView<?> grid = gallery.findViewById(R.id.gridview);
        assertEquals(5, grid.getCount());
        TestSupport.await(() -> grid.getChildCount() == 5 && width((ImageView) grid.getChildAt(4)) == 120);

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
        MySiteActivity activity = open("48213", "10234561", "1");
        media(activity, "Videos", R.id.imageViewMedia1).performClick();
        Intent play = next(activity);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://en.listings-be.example/ms/video/48213/kitchen.mp4?OS=Android", play.getDataString());
        assertEquals("video/*", play.getType());
    }

    @Test
    public void failingSiteOrPageShowsTheErrorDialog() {
        for (String[] request : new String[][] { { "99999", null }, { "48213", "7" } }) {
            MySiteActivity activity = open(request[0], "10234561", request[1]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(R.string.errornointernet), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            TestSupport.await(activity::isFinishing);
            ShadowAlertDialog.reset();
        }
    }
}
