/*
 * Stores raw downloaded bytes as the barcode image of one deal, as a batch of exactly one update
 * on that deal's URI. DealsHandler reads this column back before re-inserting a deal, so the image
 * survives a refresh.
 */
package com.dalnerel.yellowandwhitepages.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.net.Uri;

import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.util.Lists;

import java.util.ArrayList;

public class BarcodeHandler extends RawByteHandler {
    private final String mDealId;

    public BarcodeHandler(String dealId) {
        super("com.dalnerel.yellowandwhitepages.ie");
        mDealId = dealId;
    }

    @Override
    public ArrayList<ContentProviderOperation> parseBytes(byte[] data, ContentResolver resolver) {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        final Uri dealUri = DalnerelContract.Deals.buildDealUri(mDealId);
        final ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(dealUri);
        // The bytes go into the column unchanged, and the resolver argument is not used.
        builder.withValue("barcode_image", data);
        batch.add(builder.build());

        return batch;
    }
}
