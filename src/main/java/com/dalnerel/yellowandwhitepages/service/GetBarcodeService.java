/*
 * Handles one request per intent on the IntentService worker thread. It builds the barcode query
 * from the deal id and width extras, fetches it with RemoteExecutor, and lets BarcodeHandler turn
 * the reply into stored data for that deal. Failures are only logged, and the caller gets no
 * result back.
 */
package com.dalnerel.yellowandwhitepages.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.dalnerel.yellowandwhitepages.io.BarcodeHandler;
import com.dalnerel.yellowandwhitepages.io.BaseHandler;
import com.dalnerel.yellowandwhitepages.io.RemoteExecutor;
import com.dalnerel.yellowandwhitepages.parser.DalnerelParser;
import com.dalnerel.yellowandwhitepages.util.Log;

/**
 * Loads the barcode image of a deal at the given width in pixels and stores it with the deal.
 */
public class GetBarcodeService extends IntentService {
    private static final String TAG = "GetBarcodeService";

    private static final String URL_BARCODE = "http://proxy.listings.example/deals/barcode";

    public GetBarcodeService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String dealId = intent.getStringExtra("com.dalnerel.yellowandwhitepages.extra.DEAL_ID");
        // A missing width extra sends width=0.
        final int width = intent.getIntExtra("com.dalnerel.yellowandwhitepages.extra.WIDTH", 0);
        final String url = Uri.parse(URL_BARCODE).buildUpon()
                .appendQueryParameter("dealId", dealId)
                .appendQueryParameter("width", String.valueOf(width))
                .build().toString();
        try {
            // Blocks this worker thread until the reply is handled; later intents wait in the
            // queue.
            new RemoteExecutor(DalnerelParser.getHttpClient(this), getContentResolver())
                    .executeGet(url, new BarcodeHandler(dealId));
        } catch (BaseHandler.HandlerException e) {
            Log.e(TAG, "Problem loading the barcode of deal " + dealId + ": " + e);
        }
    }
}
