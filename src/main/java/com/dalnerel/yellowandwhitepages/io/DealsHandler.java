/*
 * Turns a deal list from the server into insert operations, one per deal element, optionally
 * scoped to a category. When a category id is given, the batch first deletes that category's
 * nearby deals so the inserts replace them. For each deal, parseDeal queries the stored row with
 * the same deal id and copies its saved and redeemed flags, their timestamps and the barcode image
 * into the insert. State kept only on the device, such as the image written by BarcodeHandler,
 * thus survives a refresh, and the server's attributes and child texts fill the rest.
 */
package com.dalnerel.yellowandwhitepages.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.util.Lists;
import com.dalnerel.yellowandwhitepages.util.ParserUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handler that parses deal data.
 */
public class DealsHandler extends XmlHandler {

    /**
     * This is null when the handler is built with the no-argument constructor; then nothing is
     * deleted and each insert gets a null category_id.
     */
    String mCategoryId;

    public DealsHandler() {
        this(null);
    }

    public DealsHandler(String categoryId) {
        super("com.dalnerel.yellowandwhitepages.ie");
        mCategoryId = categoryId;
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(XmlPullParser parser, ContentResolver resolver)
            throws XmlPullParserException, IOException {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        if (mCategoryId != null) {
            Uri categoryDealsUri = DalnerelContract.Deals.buildNearbyCategoryDealsUri(mCategoryId);
            ContentProviderOperation.Builder delete = ContentProviderOperation.newDelete(
                    categoryDealsUri);
            // The delete is added before any insert, and a batch runs in list order, so it acts on
            // the rows stored before this refresh.
            batch.add(delete.build());
        }
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG && Tags.DEAL.equals(parser.getName())) {
                batch.add(parseDeal(parser, resolver, mCategoryId));
            }
        }
        return batch;
    }

    private static ContentProviderOperation parseDeal(XmlPullParser parser,
            ContentResolver resolver, String categoryId) throws XmlPullParserException,
            IOException {
        final int depth = parser.getDepth();

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(DalnerelContract.Deals.CONTENT_URI);

        // The deal id keys both the lookup of stored state and the inserted row.
        final String dealId = parser.getAttributeValue(null, Attributes.DEAL_ID);

        final Uri dealUri = DalnerelContract.Deals.buildDealUri(dealId);
        ContentValues values = queryDealDetails(dealUri, resolver);
        // The carried-over values go in first. The server fields set after them use other columns,
        // so nothing carried over is overwritten.
        builder.withValues(values);

        builder.withValue("category_id", categoryId);
        builder.withValue("deal_id", dealId);
        builder.withValue("deal_type", parser.getAttributeValue(null, Attributes.TYPE));
        builder.withValue("customer_id", parser.getAttributeValue(null, Attributes.CUSTOMER_ID));
        builder.withValue("listing_id", parser.getAttributeValue(null, Attributes.LISTING_ID));
        builder.withValue("latitude", ParserUtils.parseFloat(parser.getAttributeValue(null,
                Attributes.LATITUDE)));
        builder.withValue("longitude", ParserUtils.parseFloat(parser.getAttributeValue(null,
                Attributes.LONGITUDE)));
        // The radius attribute is stored in the distance column as a long.
        builder.withValue("distance", ParserUtils.parseLong(parser.getAttributeValue(null,
                Attributes.RADIUS)));
        builder.withValue("validation_code", parser.getAttributeValue(null,
                Attributes.VALIDATION_CODE));
        String startDate = parser.getAttributeValue(null, Attributes.START_DATE);
        // A missing start date becomes 0 and a missing end date becomes Long.MAX_VALUE, so a deal
        // without dates passes any check of the form start <= now <= end.
        builder.withValue("start_date", startDate == null ? 0L : ParserUtils.parseTime(
                startDate));
        String endDate = parser.getAttributeValue(null, Attributes.END_DATE);
        builder.withValue("end_date", endDate == null ? Long.MAX_VALUE : ParserUtils
                .parseTime(endDate));

        String tag = null;
        int type;
        // Scans the deal's children until its own end tag, the only end tag at the starting depth.
        // This leaves the parser where parse looks for the next deal.
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (type == XmlPullParser.END_TAG) {
                // The tag is reset so whitespace after a closing child tag is not taken as that
                // child's text.
                tag = null;
            } else if (type == XmlPullParser.TEXT) {
                final String text = parser.getText();
                if (Tags.PUSH_MESSAGE.equals(tag)) {
                    builder.withValue("push_message", text);
                } else if (Tags.SHORT_DESCRIPTION.equals(tag)) {
                    builder.withValue("short_description", text);
                } else if (Tags.LONG_DESCRIPTION.equals(tag)) {
                    builder.withValue("long_description", text);
                } else if (Tags.TITLE.equals(tag)) {
                    builder.withValue("title", text);
                } else if (Tags.SUBTITLE1.equals(tag)) {
                    builder.withValue("subtitle1", text);
                } else if (Tags.SUBTITLE2.equals(tag)) {
                    builder.withValue("subtitle2", text);
                }
            }
        }
        return builder.build();
    }

    private static ContentValues queryDealDetails(Uri dealUri, ContentResolver resolver) {
        final ContentValues values = new ContentValues();

        // Only the first row counts. For a deal not yet stored the values stay empty and the
        // insert holds server data alone.
        final Cursor c = resolver.query(dealUri, DealsQuery.PROJECTION, null, null, null);
        try {
            if (c.moveToFirst()) {
                values.put("saved", c.getInt(DealsQuery.SAVED));
                values.put("saved_timestamp", c.getLong(DealsQuery.SAVED_TIMESTAMP));
                values.put("redeemed", c.getInt(DealsQuery.REDEEMED));
                values.put("redeemed_timestamp", c.getLong(DealsQuery.REDEEMED_TIMESTAMP));
                values.put("barcode_image", c.getBlob(DealsQuery.BARCODE_IMAGE));
            }
        } finally {
            c.close();
        }

        return values;
    }

    /**
     * The index constants must match the order of PROJECTION; reordering one without the other
     * reads the wrong columns.
     */
    private interface DealsQuery {
        String[] PROJECTION = {
                "saved",
                "saved_timestamp",
                "redeemed",
                "redeemed_timestamp",
                "barcode_image"
        };

        int SAVED = 0;
        int SAVED_TIMESTAMP = 1;
        int REDEEMED = 2;
        int REDEEMED_TIMESTAMP = 3;
        int BARCODE_IMAGE = 4;
    }

    interface Tags {
        String DEAL = "deal";
        String PUSH_MESSAGE = "pushMessage";
        String SHORT_DESCRIPTION = "shortDescription";
        String LONG_DESCRIPTION = "longDescription";
        String TITLE = "title";
        String SUBTITLE1 = "subTitle1";
        String SUBTITLE2 = "subTitle2";
    }

    interface Attributes {
        String DEAL_ID = "dealId";
        String TYPE = "type";
        String CUSTOMER_ID = "customerId";
        String LISTING_ID = "listingId";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String RADIUS = "radius";
        String VALIDATION_CODE = "validationCode";
        String START_DATE = "startDate";
        String END_DATE = "endDate";
    }
}
