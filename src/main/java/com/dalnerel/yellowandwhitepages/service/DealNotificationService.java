/*
 * Runs on the IntentService worker thread, once for each intent that carries a deal id. It first
 * checks the notification preference, then reads the deal's title and push message from the
 * content provider. It then posts a notification whose tap opens that deal. The preferences decide
 * three things in this order: whether to notify at all, which sound to play, and whether to
 * vibrate. The notification id comes from the deal id's hashCode.
 */
package com.dalnerel.yellowandwhitepages.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.location.PlacesConstants;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.ui.DealDetailsFragment;

/**
 * Shows a status-bar notification for a deal pushed with a location update, as the deals settings
 * allow (always, only while the app is in the background, or never; sound and vibration). A tap
 * opens the deal screen, which records that it came from a push.
 */
public class DealNotificationService extends IntentService {
    private static final String TAG = "DealNotificationService";

    /**
     * Holds the server deal id. It must be present, because it builds the deal URI and its
     * hashCode becomes the notification id.
     */
    public static final String EXTRA_DEAL_ID = "com.dalnerel.yellowandwhitepages.extra.DEAL_ID";

    private static final String PREF_NOTIFICATION = "settings_deals_notification";
    private static final String PREF_RINGTONE = "settings_deals_ringtone";
    private static final String PREF_VIBRATE = "settings_deals_vibrate";

    public DealNotificationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference counts as "always", so a fresh install notifies. With "background"
        // chosen, a missing flag counts as in the background, so the notification still goes
        // ahead.
        final String when = prefs.getString(PREF_NOTIFICATION, "always");
        // SearchActivity keeps the flag: false while it shows.
        if ("never".equals(when) || ("background".equals(when)
                && !prefs.getBoolean(PlacesConstants.EXTRA_KEY_IN_BACKGROUND, true))) {
            return;
        }
        final String dealId = intent.getStringExtra(EXTRA_DEAL_ID);
        final Uri dealUri = DalnerelContract.Deals.buildDealUri(dealId);

        String title = null;
        String message = null;
        // The projection order fixes the column indexes: 0 is title and 1 is push_message.
        final Cursor c = getContentResolver().query(dealUri, new String[] {
                "title", "push_message"
        }, null, null, null);
        try {
            // With no row for this deal, nothing is shown; the finally block still closes the
            // cursor.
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
        // The request code 0 is shared, but the data URI differs for each deal, so each deal gets
        // its own PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras when one already exists.
        final PendingIntent pi = PendingIntent.getActivity(this, 0, view, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.deal_notification)
                .setTicker(message)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pi)
                .setAutoCancel(true);
        // By default this plays the system notification sound; an empty value sets no sound at
        // all.
        final String ringtone = prefs.getString(PREF_RINGTONE, "content://settings/system/notification_sound");
        if (!TextUtils.isEmpty(ringtone)) {
            builder.setSound(Uri.parse(ringtone));
        }
        if (prefs.getBoolean(PREF_VIBRATE, false)) {
            // The default flags become vibration only; the sound set above still plays because it
            // was given explicitly.
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        // One notification per deal; a new push of the same deal replaces it.
        nm.notify(dealId.hashCode(), builder.build());
    }
}
