/*
 * Takes a customer id, a 1-based offset and a ResultReceiver. It fetches one page of that
 * customer's reviews for the app locale and stores them through ReviewsHandler, keyed by the
 * customer id. Each intent ends in exactly one status: STATUS_ERROR if the load fails, otherwise
 * STATUS_FINISHED. The bundle is always empty, so the caller reads the reviews from the provider.
 */
package com.dalnerel.yellowandwhitepages.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dalnerel.yellowandwhitepages.io.BaseHandler;
import com.dalnerel.yellowandwhitepages.io.RemoteExecutor;
import com.dalnerel.yellowandwhitepages.io.ReviewsHandler;
import com.dalnerel.yellowandwhitepages.parser.DalnerelParser;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Util;

/**
 * Loads one page of a customer's reviews from the 1-based offset, then reports to the status
 * receiver: 3 when they are stored, 2 on failure.
 */
public class GetReviewsService extends IntentService {
    private static final String TAG = "GetReviewsService";

    private static final String URL_REVIEWS = "http://proxy.listings.example/reviews";

    /**
     * These codes must match what the caller's receiver checks; they are the same values
     * GetDealService uses.
     */
    private static final int STATUS_ERROR = 2;
    private static final int STATUS_FINISHED = 3;

    public GetReviewsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final ResultReceiver receiver = intent.getParcelableExtra("com.dalnerel.yellowandwhitepages.extra.STATUS_RECEIVER");
        final String customerId = intent.getStringExtra("com.dalnerel.yellowandwhitepages.extra.CUSTOMER_ID");
        // A missing offset means the first page.
        final int offset = intent.getIntExtra("com.dalnerel.yellowandwhitepages.extra.OFFSET", 1);

        // A listing without a customer has no reviews, and rows need a customer id.
        if (customerId != null) {
            final String url = Uri.parse(URL_REVIEWS).buildUpon()
                    .appendQueryParameter("locale", Util.getLocale(this))
                    .appendQueryParameter("customerId", customerId)
                    .appendQueryParameter("offset", String.valueOf(offset))
                    .build().toString();
            try {
                new RemoteExecutor(DalnerelParser.getHttpClient(this), getContentResolver())
                        .executeGet(url, new ReviewsHandler(customerId));
            } catch (BaseHandler.HandlerException e) {
                Log.e(TAG, "Problem loading the reviews of customer " + customerId + ": " + e);
                receiver.send(STATUS_ERROR, Bundle.EMPTY);
                return;
            }
        }
        // Reached both after a stored page and when customerId is null. In the null case nothing
        // was fetched, yet the caller still sees finished and shows whatever is stored, for
        // example an empty list.
        receiver.send(STATUS_FINISHED, Bundle.EMPTY);
    }
}
