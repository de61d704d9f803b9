/*
 * Takes a listing id and a ResultReceiver from the intent, fetches that listing's deals for the
 * app locale, and has DealsHandler store them. Exactly one status goes back for each intent, so a
 * caller showing progress can stop on either status. The caller reads the stored rows from the
 * provider, not from the status bundle, which is always empty.
 */
package com.dalnerel.yellowandwhitepages.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dalnerel.yellowandwhitepages.io.BaseHandler;
import com.dalnerel.yellowandwhitepages.io.DealsHandler;
import com.dalnerel.yellowandwhitepages.io.RemoteExecutor;
import com.dalnerel.yellowandwhitepages.parser.DalnerelParser;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Util;

/**
 * Loads the deals of one listing, then reports to the status receiver: 3 when they are stored,
 * 2 on failure.
 */
public class GetDealService extends IntentService {
    private static final String TAG = "GetDealService";

    private static final String URL_LISTING_DEALS = "http://proxy.listings.example/deals/listing";

    /**
     * These are the codes the caller's receiver matches on, so their values must agree with what
     * it expects.
     */
    private static final int STATUS_ERROR = 2;
    private static final int STATUS_FINISHED = 3;

    public GetDealService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This receiver is required, because both the error path and the success path call send on
        // it.
        final ResultReceiver receiver = intent.getParcelableExtra("com.dalnerel.yellowandwhitepages.extra.STATUS_RECEIVER");
        final String listingId = intent.getStringExtra("com.dalnerel.yellowandwhitepages.extra.LISTING_ID");

        final String url = Uri.parse(URL_LISTING_DEALS).buildUpon()
                .appendQueryParameter("locale", Util.getLocale(this))
                .appendQueryParameter("listingId", listingId)
                .build().toString();
        try {
            new RemoteExecutor(DalnerelParser.getHttpClient(this), getContentResolver())
                    .executeGet(url, new DealsHandler());
        } catch (BaseHandler.HandlerException e) {
            Log.e(TAG, "Problem loading the deals of listing " + listingId + ": " + e);
            receiver.send(STATUS_ERROR, Bundle.EMPTY);
            return;
        }
        // Sent only after executeGet has returned, that is, after the handler has finished with
        // the reply.
        receiver.send(STATUS_FINISHED, Bundle.EMPTY);
    }
}
