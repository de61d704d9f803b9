/*
 * Turns one page of a customer's reviews into insert operations. The reviews element's offset
 * attribute gives the page's starting number. When it is 1, the batch first deletes all stored
 * reviews of that customer, so loading the first page replaces them while later pages add to them.
 * Each review's id is the customer id, a dash, and the offset plus the review's place in the page.
 */
package com.dalnerel.yellowandwhitepages.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.util.Lists;
import com.dalnerel.yellowandwhitepages.util.ParserUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReviewsHandler extends XmlHandler {
    /**
     * Kept on the instance, so it holds the last offset read; a review met before any reviews
     * element uses that value, which is 0 on a new handler.
     */
    private int       offset     = 0;
    private final String customerId;

    public ReviewsHandler(String customerId) {
        super("com.dalnerel.yellowandwhitepages.ie");
        this.customerId = customerId;
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(XmlPullParser parser, ContentResolver resolver) throws XmlPullParserException, IOException {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        int counter = 0;
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG && Tags.REVIEWS.equals(parser.getName())) {
                // Integer.parseInt throws NumberFormatException when the attribute is missing or
                // not a number.
                offset = Integer.parseInt(parser.getAttributeValue(null, Attributes.OFFSET));
                // The first page replaces the stored reviews of this customer.
                if (offset == 1) {
                    batch.add(ContentProviderOperation.newDelete(DalnerelContract.Reviews.buildCustomerReviewsUri(customerId)).build());
                }
            } else if (type == XmlPullParser.START_TAG && Tags.REVIEW.equals(parser.getName())) {
                // counter runs across the whole document from 0. With customer id "42" and offset
                // 11, the third review gets id "42-13".
                batch.add(parseReview(parser, resolver, customerId, offset + counter++));
            }
        }
        return batch;
    }

    private static ContentProviderOperation parseReview(XmlPullParser parser, ContentResolver resolver, String customerId, int counter) throws XmlPullParserException,
            IOException {
        parser.getDepth();

        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(DalnerelContract.Reviews.CONTENT_URI);

        builder.withValue("review_id", customerId + "-" + counter);
        builder.withValue("customer_id", customerId);
        builder.withValue("rating", ParserUtils.parseLong(parser.getAttributeValue(null, Attributes.RATING)));
        builder.withValue("timestamp", ParserUtils.parseTime(parser.getAttributeValue(null, Attributes.TIMESTAMP)));
        builder.withValue("source", parser.getAttributeValue(null, Attributes.SOURCE));
        builder.withValue("user", parser.getAttributeValue(null, Attributes.USER));

        // Takes the single event right after the review's start tag as its text, so only text that
        // opens the element is stored. parse then keeps scanning from there.
        parser.next();
        final String text = parser.getText();
        builder.withValue("text", text);

        return builder.build();
    }

    interface Tags {
        String REVIEWS = "reviews";
        String REVIEW  = "review";
    }

    interface Attributes {
        String OFFSET    = "offset";
        String RATING    = "rating";
        String SOURCE    = "source";
        String USER      = "user";
        String TIMESTAMP = "timestamp";
    }
}
