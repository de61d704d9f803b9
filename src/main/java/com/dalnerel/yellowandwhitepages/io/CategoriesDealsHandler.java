/*
 * Refreshes how many deals each stored category has. The batch starts with one update that sets
 * num_deals to 0 on every category row, followed by one update per category element with its
 * numDeals count. Because the reset comes first, a category the server no longer lists ends at
 * zero while listed ones get their new count. The operations only update rows, so categories not
 * already stored are not added.
 */
package com.dalnerel.yellowandwhitepages.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.util.ParserUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CategoriesDealsHandler extends XmlHandler {
    private final String mLocale;

    public CategoriesDealsHandler(String locale) {
        super("com.dalnerel.yellowandwhitepages.ie");
        mLocale = locale;
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(XmlPullParser parser, ContentResolver resolver)
            throws XmlPullParserException, IOException {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        int position = 0;
        // Reset the deal count of every category.
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(DalnerelContract.Categories.CONTENT_URI);
        builder.withValue("num_deals", 0);
        batch.add(builder.build());
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG && Tags.CATEGORY.equals(parser.getName())) {
                // position counts category elements in document order from 0, so the third
                // category gets 2.
                batch.add(parseCategory(parser, resolver, mLocale, position++));
            }
        }
        return batch;
    }

    private static ContentProviderOperation parseCategory(XmlPullParser parser,
            ContentResolver resolver, String locale, int serverPosition)
            throws XmlPullParserException, IOException {
        final int depth = parser.getDepth();
        String categoryId = parser.getAttributeValue(null, Attributes.ID);
        long num_deals = ParserUtils.parseLong(parser.getAttributeValue(null, Attributes.NUM_DEALS));
        // The key is built from the server id and locale in the same way CategoriesHandler builds
        // it, so the update targets the row inserted there.
        String generatedCategoryId = DalnerelContract.Categories.generateCategoryId(categoryId, locale);
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(DalnerelContract.Categories.buildCategoryUri(generatedCategoryId));
        builder.withValue("num_deals", num_deals);
        int type;
        // Skip to the end of this category element.
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {
            
        }
        return builder.build();
    }

    interface Tags {
        String CATEGORY = "category";
    }

    interface Attributes {
        String ID = "id";
        String NUM_DEALS = "numDeals";
    }
}
