/*
 * Turns a category list from the server into one insert per category element. Each insert is
 * filled from the element's id attribute, the locale, its order in the document and the text of
 * its caption, searchTerm, icon and headingId children. Before building an insert it queries the
 * stored row with the same local key and carries over its position. A locally kept order therefore
 * survives a refresh, while serverposition records the server's order.
 */
package com.dalnerel.yellowandwhitepages.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handler that parses category data.
 */
public class CategoriesHandler extends XmlHandler {
    private final String mLocale;

    public CategoriesHandler(String locale) {
        super("com.dalnerel.yellowandwhitepages.ie");
        mLocale = locale;
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(XmlPullParser parser, ContentResolver resolver)
            throws XmlPullParserException, IOException {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        int position = 0;
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG && Tags.CATEGORY.equals(parser.getName())) {
                // position starts at 0 and rises by one per category, so the third category gets
                // serverposition 2.
                batch.add(parseCategory(parser, resolver, mLocale, position++));
            }
        }
        return batch;
    }

    private static ContentProviderOperation parseCategory(XmlPullParser parser,
            ContentResolver resolver, String locale, int serverPosition)
            throws XmlPullParserException, IOException {
        final int depth = parser.getDepth();
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(DalnerelContract.Categories.CONTENT_URI);
        final String categoryId = parser.getAttributeValue(null, Attributes.ID);
        // The local key comes from the server id and locale, and the raw server id is kept
        // separately in server_category_id.
        final String generatedCategoryId = DalnerelContract.Categories.generateCategoryId(categoryId, locale);
        final Uri categoryUri = DalnerelContract.Categories.buildCategoryUri(generatedCategoryId);
        ContentValues values = queryCategoryDetails(categoryUri, resolver);

        builder.withValue("category_id", generatedCategoryId);
        builder.withValue("server_category_id", categoryId);
        builder.withValue("serverposition", serverPosition);

        // Default position; a position already stored for the category overrides it below.
        builder.withValue("position", serverPosition);

        builder.withValue("locale", locale);

        // These values must be applied after the default position, because if added earlier,
        // serverPosition would overwrite the stored one. They are empty when the category is not
        // stored yet.
        builder.withValues(values);

        String tag = null;
        int type;
        // Walks the category's children until its own end tag. Nested end tags have greater depth,
        // so they do not end the loop.
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (type == XmlPullParser.END_TAG) {
                // Clearing the tag keeps whitespace between child elements from being written into
                // the last column.
                tag = null;
            } else if (type == XmlPullParser.TEXT) {
                final String text = parser.getText();
                // Text inside an unlisted child is ignored, and if a child repeats, its last value
                // wins.
                if (Tags.CAPTION.equals(tag)) {
                    builder.withValue("caption", text);
                } else if (Tags.SEARCHTERM.equals(tag)) {
                    builder.withValue("search_term", text);
                } else if (Tags.ICON.equals(tag)) {
                    builder.withValue("icon", text);
                } else if (Tags.HEADING_ID.equals(tag)) {
                    builder.withValue("heading_id", text);
                }
            }
        }
        return builder.build();
    }

    private static ContentValues queryCategoryDetails(Uri categoryUri, ContentResolver resolver) {
        final ContentValues values = new ContentValues();

        // Reads only the first matching row; with none, the returned values are empty.
        final Cursor c = resolver.query(categoryUri, CategoriesQuery.PROJECTION, null, null, null);
        try {
            if (c.moveToFirst()) {
                values.put("position", c.getInt(CategoriesQuery.POSITION));
            }
        } finally {
            c.close();
        }

        return values;
    }

    interface Tags {
        String CATEGORY = "category";
        String CAPTION = "caption";
        String HEADING_ID = "headingId";
        String SEARCHTERM = "searchTerm";
        String ICON = "icon";
    }

    interface Attributes {
        String ID = "id";
    }

    private interface CategoriesQuery {
        String[] PROJECTION = {
                "position"
        };

        int POSITION = 0;
    }
}
