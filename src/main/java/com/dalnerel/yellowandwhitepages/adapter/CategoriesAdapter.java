/*
 * Binds rows of a category cursor into inflated category views. newView inflates the layout, and
 * bindView fills the label, deal count, deal hanger and icon from the row's category_id, caption,
 * icon and num_deals columns. The two constructor flags are set once and never change; they choose
 * the label colour and whether a positive deal count shows the hanger and the count. Each bound
 * view carries its row's category id as its tag.
 */
package com.dalnerel.yellowandwhitepages.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.util.ImageDownloader;

public class CategoriesAdapter extends CursorAdapter {

    protected final boolean mWhiteText;
    protected final boolean mDisplayHanger;
    /**
     * One downloader is created per adapter and shared by every row it binds.
     */
    protected final ImageDownloader mImageDownloader;

    public CategoriesAdapter(Context context, Cursor c, boolean whiteText, boolean displayHanger) {
    	super(context, c, 0);
    	mImageDownloader = new ImageDownloader(context);
    	mWhiteText = whiteText;
    	mDisplayHanger = displayHanger;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex("category_id"));
        String caption = cursor.getString(cursor.getColumnIndex("caption"));
        String icon = cursor.getString(cursor.getColumnIndex("icon"));

        long num_deals = cursor.getLong(cursor.getColumnIndex("num_deals"));

        // The hanger and count show only when the flag is on and the row has at least one deal.
        // With num_deals 0 both are GONE even with the flag set.
        boolean displayHanger = mDisplayHanger && (num_deals > 0);

        TextView categoryLabel = (TextView) view.findViewById(R.id.categoryLabel);
        final TextView dealsCount = (TextView) view.findViewById(R.id.num_deals);
        final ImageView categoryIcon = (ImageView) view.findViewById(R.id.categoryIcon);

        // Colour is set in both branches on every bind, so a recycled view never keeps the colour
        // from an earlier bind.
        if(mWhiteText) {
            categoryLabel.setTextColor(Color.WHITE);
        } else {
            categoryLabel.setTextColor(context.getResources().getColor(R.color.truvoblack));
        }

        categoryLabel.setText(caption);
        dealsCount.setText(String.valueOf(num_deals));

        view.findViewById(R.id.deal_hanger).setVisibility(displayHanger ? View.VISIBLE : View.GONE);
        dealsCount.setVisibility(displayHanger ? View.VISIBLE : View.GONE);

        // A null, empty or whitespace-only icon name falls back to the bundled camera drawable.
        // Otherwise the name is appended to a fixed icon base URL and fetched into the ImageView.
        if(icon != null && icon.trim().length() > 0) {
            String imageUrl = "http://proxy.listings.example/category/icon/" + icon;
            mImageDownloader.download(imageUrl, categoryIcon);
        } else {
            categoryIcon.setImageResource(R.drawable.camera);
        }

        view.setTag(id);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.category, parent, false);
    }
}
