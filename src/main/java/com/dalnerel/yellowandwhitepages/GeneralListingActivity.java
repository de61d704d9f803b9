/*
 * Resolves one listing id and hands off to the screen that shows it. onCreate takes the id from
 * the launch intent's data URI. Each onResume binds DalnerelService and registers for listing
 * result broadcasts, and the connection callback asks the service to load the listing. When a
 * broadcast arrives, the receiver reads the stored row and chooses the target activity by whether
 * mySiteId is set.
 */
package com.dalnerel.yellowandwhitepages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.dalnerel.yellowandwhitepages.service.DalnerelService;
import com.dalnerel.yellowandwhitepages.ui.phone.ListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowListingActivity;
import com.dalnerel.yellowandwhitepages.util.Util;

/**
 * Opens the listing named by the data URI's scheme-specific part. It loads the listing through
 * DalnerelService, starts either MySiteActivity or YellowListingActivity, and then finishes itself.
 */
public class GeneralListingActivity extends Activity {
    private String listingId;
    /**
     * Holds the activity for use inside the service connection, where this refers to the
     * connection object.
     */
    private Context context;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For a data URI such as scheme:123 this gives 123, still percent-encoded.
        listingId = getIntent().getData().getEncodedSchemeSpecificPart();
        context = this;
    }

    public void onResume() {
        super.onResume();

        Intent i = new Intent(this, DalnerelService.class);
        // Each resume binds again, and each connection calls loadListing, so coming back to this
        // activity requests the listing again.
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);

        registerReceiver(receiver, new IntentFilter("com.dalnerel.listingresult"));
    }

    public void onPause() {
        super.onPause();

        unregisterReceiver(receiver);
        unbindService(serviceConnection);
    }

    public DalnerelService dalnerelService = null;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            dalnerelService = ((DalnerelService.DalnerelBinder) binder).getService();
            dalnerelService.loadListing(Util.getCountry(Util.getApplicationCountry()), Util.getLocale(context), listingId);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            dalnerelService = null;
        }
    };

    protected String shortenedUrl = null;

    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any "com.dalnerel.listingresult" broadcast triggers a lookup of the stored row by
            // listingId. If no row matches, the activity finishes without opening anything.
            Cursor c = getContentResolver().query(Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/listingitem"), null,
                    "listingId=?", new String[]{listingId}, null);

            if (!c.moveToFirst()) {
                c.close();
                finish();
            } else {
                // A non-empty mySiteId leads to MySiteActivity along with the short page id. Null
                // or empty falls back to the yellow listing screen.
                String mySiteId = c.getString(c.getColumnIndex("mySiteId"));

                if (mySiteId != null && mySiteId.length() > 0) {
                    String shortPageId = c.getString(c.getColumnIndex("shortPageId"));

                    // context here is the receiver's parameter, which hides the field of the same
                    // name.
                    Intent i = new Intent(context, MySiteActivity.class);
                    i.putExtra("com.dalnerel.extra.mySiteId", mySiteId);
                    i.putExtra("com.dalnerel.extra.listingId", listingId);
                    i.putExtra("com.dalnerel.extra.shortPageId", shortPageId);
                    startActivity(i);
                } else {
                    Intent i = new Intent(context, YellowListingActivity.class);
                    // The pager shows this one listing, as the listing screen's own return intent does.
                    i.putExtra(ListingActivity.EXTRA_URI, "content://com.dalnerel.yellowandwhitepages.ie.legacy/listingitem");
                    // sqlEscapeString wraps the value in single quotes and doubles any inner
                    // quote, so id 123 gives aroundMeWhat='id:123'.
                    i.putExtra(ListingActivity.EXTRA_SELECTION, "aroundMeWhat=" + DatabaseUtils.sqlEscapeString("id:" + listingId));
                    i.putExtra("com.dalnerel.searchtype", 0);
                    i.putExtra("com.dalnerel.extra.latitude", -1);
                    i.putExtra("com.dalnerel.extra.longitude", -1);
                    i.putExtra("com.dalnerel.extra.where", "");
                    i.putExtra("com.dalnerel.extra.whowhat", "id:" + listingId);
                    i.putExtra("com.dalnerel.cityfromgeoloc", "");
                    i.putExtra("com.dalnerel.extra.listingId", listingId);

                    startActivity(i);
                }

                c.close();
                // Finishing after either start removes this activity from the back stack.
                finish();
            }
        }
    };

}
