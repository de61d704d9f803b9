/*
 * Sends a redeem request for the deal id extra, together with the app locale, and has
 * RedeemHandler read the XML reply. The handler returns a batch of provider operations. When the
 * server reports success, the batch holds one update that sets redeemed and its timestamp;
 * otherwise it is empty. A failed request or a refusal is only logged, and the deal row stays
 * unchanged.
 */
package com.dalnerel.yellowandwhitepages.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.dalnerel.yellowandwhitepages.io.BaseHandler;
import com.dalnerel.yellowandwhitepages.io.RemoteExecutor;
import com.dalnerel.yellowandwhitepages.io.XmlHandler;
import com.dalnerel.yellowandwhitepages.parser.DalnerelParser;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.util.Lists;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reports the redemption of a deal to the server and, once the server accepts it, marks the deal
 * redeemed. The deal screen observes the row and shows the redeemed state.
 */
public class RedeemDealService extends IntentService {
    private static final String TAG = "RedeemDealService";

    private static final String URL_REDEEM_DEAL = "http://proxy.listings.example/deals/redeem";

    public RedeemDealService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String dealId = intent.getStringExtra("com.dalnerel.yellowandwhitepages.extra.DEAL_ID");
        final String url = Uri.parse(URL_REDEEM_DEAL).buildUpon()
                .appendQueryParameter("locale", Util.getLocale(this))
                .appendQueryParameter("dealId", dealId)
                .build().toString();
        try {
            new RemoteExecutor(DalnerelParser.getHttpClient(this), getContentResolver())
                    .executeGet(url, new RedeemHandler(dealId));
        } catch (BaseHandler.HandlerException e) {
            Log.e(TAG, "Problem redeeming deal " + dealId + ": " + e);
        }
    }

    /**
     * Reads the reply as the save reply (DealManager): the first result element decides, and
     * only success="true" marks the deal redeemed.
     */
    private static class RedeemHandler extends XmlHandler {
        /**
         * The server deal id whose row the update targets.
         */
        private final String mDealId;

        RedeemHandler(String dealId) {
            // The authority the returned batch is meant for; the only operation built here targets
            // a deal URI.
            super(DalnerelContract.CONTENT_AUTHORITY);
            mDealId = dealId;
        }

        @Override
        public ArrayList<ContentProviderOperation> parse(XmlPullParser parser, ContentResolver resolver)
                throws XmlPullParserException, IOException {
            final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
            int type;
            // Walks the parser events until the first result start tag, skipping every other
            // element and the text.
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && "result".equals(parser.getName())) {
                    // parseBoolean returns true only for "true", ignoring case. A missing
                    // attribute gives null, which parses as false, so the deal is not marked.
                    if (Boolean.parseBoolean(parser.getAttributeValue(null, "success"))) {
                        // The redeemed_timestamp is the device time at which the reply is parsed.
                        batch.add(ContentProviderOperation
                                .newUpdate(DalnerelContract.Deals.buildDealUri(mDealId))
                                .withValue("redeemed", 1)
                                .withValue("redeemed_timestamp", System.currentTimeMillis())
                                .build());
                    } else {
                        Log.e(TAG, "Server refused to redeem deal " + mDealId);
                    }
                    // Only the first result element counts; any later ones are never read.
                    break;
                }
            }
            // The batch is empty if no result element came or if the server refused.
            return batch;
        }
    }
}
