package com.dalnerel.yellowandwhitepages.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dalnerel.yellowandwhitepages.TestSupport.visibleTexts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.TestSupport;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.ui.phone.CaptureActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.DealDetailsActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.DealsActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Deals;

@RunWith(RobolectricTestRunner.class)
public class DealDetailsTest {

    public static DealDetailsActivity open(DealsActivity deals, String dealId) {
        DealDetailsActivity details = TestSupport.start(TestSupport.tapDeal(deals, R.id.fragment_nearby_deals, dealId));
        TestSupport.await(() -> ((TextView) details.findViewById(R.id.title)).length() > 0);
        return details;
    }

    public static void save(DealDetailsActivity details) {
        details.findViewById(R.id.saveButton).performClick();
        TestSupport.await(() -> details.findViewById(R.id.redeemButton).isShown());
    }

    @Test
    public void theDealScreenShowsTheTappedDeal() {
        DealDetailsActivity details = open(TestSupport.openDealsAroundMe(), "D1003");
        List<String> texts = visibleTexts(details);
        assertEquals(List.of("20% off the lunch menu", "Brasserie du Sablon", "Place du Grand Sablon 12, Brussels",
                "The three-course lunch menu at 20% off, weekdays between noon and 2.30 pm. Show the barcode to your waiter when you ask for the bill.",
                "Valid from 01/01/24 until 31/12/35", "Save deal"), texts.subList(texts.size() - 6, texts.size()));
        // The map of where the deal is.
        ImageView map = details.findViewById(R.id.static_map);
        TestSupport.await(() -> map.getDrawable() != null);
    }

    @Test
    public void savedDealsShowUnderMyDealsUntilRemoved() {
        DealsActivity deals = TestSupport.openDealsAroundMe();
        DealDetailsActivity pizza = open(deals, "D1001");
        save(pizza);
        assertEquals("The deal is saved.", ShadowToast.getTextOfLatestToast());
        assertFalse(pizza.findViewById(R.id.saveButton).isShown());
        save(open(deals, "D1013"));

        ((ViewGroup) deals.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
        TestSupport.settle(200);
        assertTrue(visibleTexts(deals).containsAll(List.of("Breakfast included", "Two pizzas for the price of one")));

        pizza.findViewById(R.id.removeFromMyDealsButton).performClick();
        TestSupport.await(pizza::isFinishing);
        TestSupport.await(() -> !visibleTexts(deals).contains("Two pizzas for the price of one"));

        // The long-press menu of a saved deal: delete.
        View row = ((ViewGroup) deals.findViewById(R.id.fragment_my_deals).findViewById(android.R.id.list)).getChildAt(0);
        row.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove", String.valueOf(menu.getListView().getAdapter().getItem(1)));
        shadowOf(menu).clickOnItem(1);
        TestSupport.await(() -> visibleTexts(deals).contains("You have no saved deals."));
    }

    private static void assertRedeemed(DealDetailsActivity details) {
        TestSupport.await(() -> details.findViewById(R.id.redeemed_overlay).isShown());
        assertFalse(details.findViewById(R.id.redeemButton).isShown());
        assertTrue(visibleTexts(details).stream().anyMatch(t -> t.startsWith("Redeemed on ")));
    }

    @Test
    public void aRedemptionIsConfirmedThenReportedAndShown() {
        DealDetailsActivity details = open(TestSupport.openDealsAroundMe(), "D1004");
        save(details);
        int before = Deals.redemptions("D1004");
        details.findViewById(R.id.redeemButton).performClick();
        AlertDialog confirm = TestSupport.dialog();
        assertEquals("Show this screen to the shop and confirm to redeem.", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertRedeemed(details);
        assertEquals(before + 1, Deals.redemptions("D1004"));
    }

    @Test
    public void aBarcodeDealShowsItsCodeToScanThenRedeems() throws Exception {
        DealDetailsActivity details = open(TestSupport.openDealsAroundMe(), "D1007");
        save(details);
        details.findViewById(R.id.redeemButton).performClick();
        AlertDialog dialog = TestSupport.dialog();
        TestSupport.await(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The dialog shows the stored image, 200 dp wide, which holds the deal's code.
        Bitmap shown = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.barcode_image)).getDrawable()).getBitmap();
        assertEquals((int) (200 * details.getResources().getDisplayMetrics().density), shown.getWidth());
        Cursor row = details.getContentResolver().query(DalnerelContract.Deals.buildDealUri("D1007"), null, null, null, null);
        row.moveToFirst();
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(row.getBlob(row.getColumnIndex("barcode_image"))));
        row.close();
        int[] pixels = stored.getRGB(0, 0, stored.getWidth(), stored.getHeight(), null, 0, stored.getWidth());
        assertEquals("5412000100075", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(stored.getWidth(), stored.getHeight(), pixels)))).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertRedeemed(details);
    }

    /** Points the camera at a QR code of the text: the scanner's result. */
    private static Intent scan(Intent capture, String text) throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, capture).setup().get();
        SurfaceHolder holder = ((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder();
        for (SurfaceHolder.Callback callback : List.copyOf(shadowOf((SurfaceView) scanner.findViewById(R.id.preview_view)).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                nv21[y * size.width + x] = (byte) (qr.get(x, y) ? 16 : 235);
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        return shadowOf(scanner).getResultIntent();
    }

    @Test
    public void aQrDealRedeemsWhenTheScannedCodeIsTheDeals() throws Exception {
        DealDetailsActivity details = open(TestSupport.openDealsAroundMe(), "D1013");
        save(details);
        details.findViewById(R.id.redeemButton).performClick();
        Intent capture = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());

        shadowOf(details).receiveResult(capture, Activity.RESULT_OK, scan(capture, "QR-D1002-7F3A"));
        assertEquals("This QR code does not belong to the deal.", shadowOf(TestSupport.dialog()).getMessage().toString());

        details.findViewById(R.id.redeemButton).performClick();
        shadowOf(details).receiveResult(capture, Activity.RESULT_OK, scan(capture, "QR-D1013-5D04"));
        assertRedeemed(details);
    }
}
