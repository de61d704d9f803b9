package com.dalnerel.yellowandwhitepages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ListingPages;

@RunWith(RobolectricTestRunner.class)
public class CallMeBackTest {

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    /** The form as the listing's "call me back" row opens it; Send, and the dialog that answers. */
    private static AlertDialog send(String listingId, String number, int delayButton) {
        TestSupport.bindDalnerelService();
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), CallMeBackActivity.class)
                .putExtra("com.dalnerel.extra.listingitem", listingId);
        CallMeBackActivity activity = Robolectric.buildActivity(CallMeBackActivity.class, tap).setup().get();
        TestSupport.settle(50);
        Button send = (Button) activity.findViewById(R.id.buttonCallMeBack);
        assertFalse(send.isEnabled());
        ((EditText) activity.findViewById(R.id.editTextYourNumber)).setText(number);
        assertTrue(send.isEnabled());
        activity.findViewById(delayButton).performClick();
        send.performClick();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void sendRecordsTheRequestAndConfirms() throws Exception {
        long before = Files.exists(ListingPages.CALLBACKS) ? Files.size(ListingPages.CALLBACKS) : 0;
        AlertDialog dialog = send("L-BE-1001", "0470 12 34 56", R.id.button3min);

        assertEquals("Request sent", shadowOf(dialog).getTitle());
        String recorded = new String(Files.readAllBytes(ListingPages.CALLBACKS)).substring((int) before);
        assertEquals("L-BE-1001\t320470123456\t180\n", recorded);
    }

    @Test
    public void refusedRequestShowsTheError() {
        AlertDialog dialog = send("", "0470123456", R.id.buttonNow);
        assertEquals("Error", shadowOf(dialog).getTitle());
    }
}
