/*
 * Tests for the call-back request form, run against the stub server. One test reaches the form
 * from a listing page and checks the request line the server records. The other starts the form
 * directly and sends a number that is refused. Both go through send, which fills in the form and
 * returns the dialog that answers.
 */
package com.dalnerel.yellowandwhitepages;

import static com.dalnerel.yellowandwhitepages.ListingScreens.open;
import static com.dalnerel.yellowandwhitepages.ListingScreens.shownPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.phone.ListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowResultActivity;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ListingPages;

@RunWith(RobolectricTestRunner.class)
public class CallMeBackTest extends ListingScreens {

    /** Types the number, picks the delay, Send: the dialog that answers. */
    private static AlertDialog send(Intent form, String number, int delayButton) {
        CallMeBackActivity activity = Robolectric.buildActivity(CallMeBackActivity.class, form).setup().get();
        TestSupport.settle(50);
        assertEquals("+32", ((TextView) activity.findViewById(R.id.textViewPrefix)).getText().toString());
        Button send = (Button) activity.findViewById(R.id.buttonCallMeBack);
        // The prefix shown is fixed at +32, and the send button stays disabled until a number is
        // typed.
        assertFalse(send.isEnabled());
        ((EditText) activity.findViewById(R.id.editTextYourNumber)).setText(number);
        assertTrue(send.isEnabled());
        activity.findViewById(delayButton).performClick();
        send.performClick();
        return TestSupport.dialog();
    }

    /** From the listing's call-back row; a number typed with spaces, in 3 minutes. */
    @Test
    public void sendRecordsTheRequestAndConfirms() throws Exception {
        ListingActivity listing = open(TestSupport.tapResult(YellowResultActivity.class, "garage", "Uccle", "Garage Dupont"));
        assertTrue(TestSupport.visibleTexts(listing).contains("02 376 45 68")); // the fax row
        LinearLayout rows = (LinearLayout) shownPage(listing).findViewById(R.id.linearLayoutCallMeBack);
        rows.getChildAt(0).findViewById(R.id.textViewFolderDescription).performClick();
        Intent form = shadowOf(listing).getNextStartedActivity();
        assertEquals("10234721", form.getStringExtra("com.dalnerel.extra.listingitem"));

        // The file's size before sending lets the check below read only what this request
        // appended; a missing file counts as 0.
        long before = Files.exists(ListingPages.CALLBACKS) ? Files.size(ListingPages.CALLBACKS) : 0;
        AlertDialog dialog = send(form, "0470 12 34 56", R.id.button3min);
        assertEquals("Request sent", shadowOf(dialog).getTitle());
        // The byte count is used as a character index, which matches because the recorded lines
        // are ASCII.
        String recorded = new String(Files.readAllBytes(ListingPages.CALLBACKS)).substring((int) before);
        // The typed "0470 12 34 56" loses its spaces and its leading zero and gains 32, giving
        // 320470123456. The 3-minute button records 180, that is 3 × 60 seconds, and the fields
        // follow the listing id, separated by tabs.
        assertEquals("10234721\t320470123456\t180\n", recorded);
    }

    @Test
    public void refusedRequestShowsTheError() {
        Intent form = new Intent(RuntimeEnvironment.getApplication(), CallMeBackActivity.class)
                .putExtra("com.dalnerel.extra.listingitem", "10234721");
        // With only the listing id extra and the four-digit number "0470", the answer is a dialog
        // titled Error.
        AlertDialog dialog = send(form, "0470", R.id.buttonNow);
        assertEquals("Error", shadowOf(dialog).getTitle());
    }
}
