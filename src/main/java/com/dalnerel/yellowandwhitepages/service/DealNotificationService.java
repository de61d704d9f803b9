package com.dalnerel.yellowandwhitepages.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.ui.DealDetailsFragment;

/**
 * Shows a status-bar notification for a deal pushed with a location update. A tap opens the deal
 * screen, which records that it came from a push.
 */
public class DealNotificationService extends IntentService {
    private static final String TAG = "DealNotificationService";

    public static final String EXTRA_DEAL_ID = "com.dalnerel.yellowandwhitepages.extra.DEAL_ID";

    private static final String CHANNEL_DEALS = "deals";

    public DealNotificationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String dealId = intent.getStringExtra(EXTRA_DEAL_ID);
        final Uri dealUri = DalnerelContract.Deals.buildDealUri(dealId);

        String title = null;
        String message = null;
        final Cursor c = getContentResolver().query(dealUri, new String[] {
                "title", "push_message"
        }, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return;
            }
            title = c.getString(0);
            message = c.getString(1);
        } finally {
            c.close();
        }

        // The same intent as a tap on a deal in the app, plus the push flag.
        final Intent view = new Intent(Intent.ACTION_VIEW, dealUri);
        view.addCategory(getPackageName());
        view.putExtra(DealDetailsFragment.EXTRA_PUSH_NOTIFICATION, true);
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final PendingIntent pi = PendingIntent.getActivity(this, 0, view,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.deal_notification)
                .setTicker(message)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pi)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_DEALS,
                    getString(R.string.settings_deals_notification), NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_DEALS);
        }
        // One notification per deal; a new push of the same deal replaces it.
        nm.notify(dealId.hashCode(), builder.build());
    }
}
