/*
 * Binds review rows into list item views showing the review text, a star rating and a posted-by
 * line. bindView reads columns by fixed index, so the cursor must be queried with
 * ReviewsQuery.PROJECTION in that exact order. The posted-by line uses one of two format strings,
 * depending on whether the user column is null.
 */
package com.dalnerel.yellowandwhitepages.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.util.UIUtils;

/**
 * {@link CursorAdapter} that renders a {@link ReviewsQuery}.
 */
public class ReviewsAdapter extends CursorAdapter {

    public ReviewsAdapter(Context context, Cursor c) {
        // This two-argument constructor turns on auto-requery, unlike CategoriesAdapter and
        // DealsAdapter, which pass flags 0.
        super(context, c);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.listitem_review, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final TextView reviewText = (TextView)view.findViewById(R.id.reviewText);

        String text = cursor.getString(ReviewsQuery.TEXT);
        // Only a null text hides the view; an empty string still shows it. Visibility is reset on
        // every bind because views are recycled.
        if (text == null) {
            reviewText.setVisibility(View.GONE);
        } else {
            reviewText.setText(text);
            reviewText.setVisibility(View.VISIBLE);
        }

        ((RatingBar) view.findViewById(R.id.reviewRating)).setRating(cursor
                .getInt(ReviewsQuery.RATING));

        TextView postedBy = (TextView) view.findViewById(R.id.reviewPostedBy);
        // With a user, the format receives the date, user and source in that order. Without one,
        // it receives only the date and source, so each string resource must accept exactly those
        // arguments.
        if(cursor.getString(ReviewsQuery.USER) != null) {
            postedBy.setText(String.format(context.getString(R.string.reviews_posted), UIUtils
                    .formatReviewDate(context, cursor.getLong(ReviewsQuery.TIMESTAMP)), cursor
                    .getString(ReviewsQuery.USER), cursor.getString(ReviewsQuery.SOURCE)));
        } else {
            postedBy.setText(String.format(context
                    .getString(R.string.reviews_posted_anonymous), UIUtils.formatReviewDate(
                    context, cursor.getLong(ReviewsQuery.TIMESTAMP)), cursor
                    .getString(ReviewsQuery.SOURCE)));
        }
    }

    public interface ReviewsQuery {
        /**
         * The order of these names fixes the index constants below: _id 0, rating 1, text 2,
         * timestamp 3, user 4, source 5.
         */
        public static final String[] PROJECTION = {
                "_id",
                "rating",
                "text",
                "timestamp",
                "user",
                "source",
        };

        static final int _ID = 0;
        static final int _TOKEN = 1;
        static final int RATING = 1;
        static final int TEXT = 2;
        static final int TIMESTAMP = 3;
        static final int USER = 4;
        static final int SOURCE = 5;
    }
}
