/*
 * Binds deal rows from a cursor into list item views. Each view shows the title, short
 * description, distance from the device, an expired overlay, a status badge and a thumbnail.
 * bindView reads each column by name, works out expiry through isExpired and picks the status text
 * and background. It then requests an image built from the deal id, sized for 80 by 60 dp. The
 * status strings come from the context given to the constructor.
 */
package com.dalnerel.yellowandwhitepages.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.util.ImageDownloader;
import com.dalnerel.yellowandwhitepages.util.MobileProxyUrlUtils;
import com.dalnerel.yellowandwhitepages.util.UIUtils;
import com.dalnerel.yellowandwhitepages.util.Util;

public class DealsAdapter extends CursorAdapter {

    private final Context mContext;

    /**
     * One day in milliseconds, 86,400,000, which fits in an int. It is promoted to long when added
     * to an end date.
     */
    private static final int TWENTYFOUR_HOURS = 24*60*60*1000;

    public DealsAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        mContext = context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final int titleIdx = cursor.getColumnIndex("title");
        final int descIdx = cursor.getColumnIndex("short_description");
        final int endDateIdx = cursor.getColumnIndex("end_date");
        final int redeemedIdx = cursor.getColumnIndex("redeemed");

        final int latIdx = cursor.getColumnIndex("latitude");
        final int lonIdx = cursor.getColumnIndex("longitude");
        final int dealIdIdx = cursor.getColumnIndex("deal_id");

        String title = cursor.getString(titleIdx);
        String shortDescription = cursor.getString(descIdx);
        long endDate = cursor.getLong(endDateIdx);
        int redeemed = cursor.getInt(redeemedIdx);

        // This one value drives both the expired overlay and the status badge below.
        final boolean expired = isExpired(endDate);

        final TextView status = (TextView) view.findViewById(R.id.status);

        ((TextView) view.findViewById(R.id.title)).setText(title);
        // Coordinates are read as floats. A null distance sets the text to empty, which also
        // clears a value left in a recycled view.
        final Long distance = Util.calculateDistance( context, cursor.getFloat(latIdx),
                                                                    cursor.getFloat(lonIdx));
        if (distance != null) {
            final String distanceVal = UIUtils.formatDistance(context, distance);
            ((TextView) view.findViewById(R.id.distance)).setText(distanceVal);
        } else {
            ((TextView) view.findViewById(R.id.distance)).setText("");
        }
        ((TextView) view.findViewById(R.id.description)).setText(shortDescription);
        view.findViewById(R.id.expired_overlay).setVisibility(expired ? View.VISIBLE : View.GONE);

        // The inactive background is set first and replaced only in the available branch, so a
        // recycled view never keeps the active background. Redeemed is checked before expired, so
        // a deal that is both shows the redeemed text.
        status.setBackgroundResource(R.drawable.deal_status_not_active);
        if (redeemed!=0) {
            status.setText(mContext.getString(R.string.deal_redeemed));
        }else if (expired) {
            status.setText(mContext.getString(R.string.deal_expired));
        }else{
            status.setText(mContext.getString(R.string.deal_available));
            status.setBackgroundResource(R.drawable.deal_status_active);
        }

        final ImageView imageView = (ImageView) view.findViewById(R.id.deal_image);
        final ImageDownloader imageDownloader = new ImageDownloader(context);
        // The size is 80 by 60 dp converted to pixels for the current display. At a density of 2.0
        // that is 160 by 120 px, truncated to int.
        imageDownloader.download(MobileProxyUrlUtils.buildDealImageUri(
                cursor.getString(dealIdIdx),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                        context.getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                        context.getResources().getDisplayMetrics())).toString(),
                imageView);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.listitem_deal, parent, false);
    }

    /**
     * A deal counts as expired only a full day after its end time. Long.MAX_VALUE is tested first
     * because adding a day to it would overflow to a negative value and look expired. Example:
     * with endDate 1000, a clock of 86,401,001 is expired and 86,401,000 is not.
     */
    protected boolean isExpired(long endDate)  {
        return endDate != Long.MAX_VALUE  &&  System.currentTimeMillis() > endDate + TWENTYFOUR_HOURS;
    }

}
