/*
 * Exposes the deals, categories, reviews and suggestions tables of the SQLite database opened
 * through DalnerelDatabase as a content provider. Each incoming Uri is mapped by one static
 * UriMatcher to an integer code, and that code picks the table and any row restriction taken from
 * the path. Queries, updates and deletes turn the code into a SelectionBuilder and add the
 * caller's selection to it, while inserts write straight into the table for the code. Each write
 * notifies content observers, and each query cursor registers for notifications on its Uri so it
 * can refresh. onCreate must run before any data call, since it creates the helper that all of
 * them use.
 */
package com.dalnerel.yellowandwhitepages.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.dalnerel.yellowandwhitepages.util.SelectionBuilder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provider that stores {@link DalnerelContract} data.
 */
public class DalnerelProvider extends ContentProvider {
    private static final String TAG = "DalnerelProvider";
    /**
     * Read once when the class loads, so changing the log level for this tag later has no effect
     * on a running process.
     */
    private static final boolean LOGV = Log.isLoggable(TAG, Log.VERBOSE);

    /**
     * Assigned only in onCreate; query, insert, update, delete and applyBatch all get their
     * database from it.
     */
    private DalnerelDatabase mOpenHelper;

    /**
     * Codes are grouped by hundreds per table, but they serve only as distinct switch keys and
     * their values carry no meaning.
     */
    private static final int DEALS = 100;
    private static final int DEALS_ID = 101;
    private static final int DEALS_NEARBY_CATEGORY = 110;

    private static final int CATEGORIES = 200;
    private static final int CATEGORIES_INCREMENT_POS = 201;
    private static final int CATEGORIES_DECREMENT_POS = 202;
    private static final int CATEGORIES_ID = 203;

    private static final int REVIEWS = 300;
    private static final int REVIEWS_ID = 301;
    private static final int REVIEWS_CUSTOMER = 302;

    private static final int SUGGESTIONS = 400;
    private static final int SUGGESTIONS_TYPE_LOCALE = 401;

    /**
     * Built once per process and shared by getType, query, insert, update and the selection
     * builders.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * A "*" segment matches exactly one path segment of any text. UriMatcher tries sibling
     * patterns in the order they were added, so the literal incrementpos, decrementpos and
     * customer segments are registered above their wildcard siblings. With the wildcard first,
     * "categories/incrementpos/3" would take "incrementpos" as a category id and then find no
     * third level, giving no match.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.dalnerel.yellowandwhitepages.ie";

        matcher.addURI(authority, "deals", DEALS);
        matcher.addURI(authority, "deals/*", DEALS_ID);
        matcher.addURI(authority, "nearby-cat-deals/*", DEALS_NEARBY_CATEGORY);

        matcher.addURI(authority, "categories", CATEGORIES);
        matcher.addURI(authority, "categories/incrementpos/*", CATEGORIES_INCREMENT_POS);
        matcher.addURI(authority, "categories/decrementpos/*", CATEGORIES_DECREMENT_POS);
        matcher.addURI(authority, "categories/*", CATEGORIES_ID);

        matcher.addURI(authority, "reviews", REVIEWS);
        matcher.addURI(authority, "reviews/customer/*", REVIEWS_CUSTOMER);
        matcher.addURI(authority, "reviews/*", REVIEWS_ID);

        matcher.addURI(authority, "suggestions", SUGGESTIONS);
        // Two wildcard segments, read back by the contract helpers as type and then locale.
        matcher.addURI(authority, "suggestions/*/*", SUGGESTIONS_TYPE_LOCALE);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here; the database itself is opened later, on the first
        // getReadableDatabase or getWritableDatabase call. Returning true reports the provider as
        // loaded.
        final Context context = getContext();
        mOpenHelper = new DalnerelDatabase(context);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Lists get the "dir" type and single rows the "item" type, so the nearby-category and
        // customer review Uris count as lists. The increment and decrement position Uris have no
        // case here, so they fall into default and throw.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case DEALS:
                return "vnd.android.cursor.dir/vnd.yellowandwhitepages.deal";
            case DEALS_ID:
                return "vnd.android.cursor.item/vnd.yellowandwhitepages.deal";
            case DEALS_NEARBY_CATEGORY:
                return "vnd.android.cursor.dir/vnd.yellowandwhitepages.deal";
            case CATEGORIES:
                return "vnd.android.cursor.dir/vnd.yellowandwhitepages.category";
            case CATEGORIES_ID:
                return "vnd.android.cursor.item/vnd.yellowandwhitepages.category";
            case REVIEWS:
                return "vnd.android.cursor.dir/vnd.yellowandwhitepages.review";
            case REVIEWS_ID:
                return "vnd.android.cursor.item/vnd.yellowandwhitepages.review";
            case REVIEWS_CUSTOMER:
                return "vnd.android.cursor.dir/vnd.yellowandwhitepages.review";
            case SUGGESTIONS:
                return "vnd.android.cursor.dir/vnd.yellowandwhitepages.suggestion";
            case SUGGESTIONS_TYPE_LOCALE:
                return "vnd.android.cursor.dir/vnd.yellowandwhitepages.suggestion";
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Projection arrays are printed with Arrays.toString, so the log shows the column names
        // rather than an array reference.
        if (LOGV) Log.v(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);

        // The match is computed once and passed in, so the builder does not match the Uri a second
        // time; an unknown Uri throws before any SQL runs.
        final SelectionBuilder builder = buildExpandedSelection(uri,match);
        final Cursor cursor = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
        // Observers notified on this Uri make loaders holding the cursor re-query, for example
        // after an insert that notifies the same Uri.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (LOGV) Log.v(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        // Only list Uris accept inserts; a single-row Uri such as deals/42 reaches default and
        // throws.
        switch (match) {
            case DEALS: {
                // insertOrThrow raises an SQLException on a constraint failure, so the
                // notification and returned Uri are reached only for stored rows.
                db.insertOrThrow("deals", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // The returned Uri is built from the deal_id in the values, not from the SQLite
                // row id.
                return DalnerelContract.Deals.buildDealUri(values.getAsString(
                        "deal_id"));
            }
            case DEALS_NEARBY_CATEGORY: {
                // Writes into the deals table exactly as the plain deals case does; the category
                // segment of the Uri is not copied into the values, so the row's category comes
                // only from the caller's values.
                db.insertOrThrow("deals", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return DalnerelContract.Deals.buildDealUri(values.getAsString(
                        "deal_id"));
            }
            case CATEGORIES: {
                db.insertOrThrow("categories", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return DalnerelContract.Categories.buildCategoryUri(values.getAsString(
                        "category_id"));
            }
            case REVIEWS: {
                db.insertOrThrow("reviews", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return DalnerelContract.Reviews.buildReviewUri(values.getAsString(
                        "review_id"));
            }
            case SUGGESTIONS: {
                // Suggestions are addressed by the row id that SQLite returns, not by a key column
                // in the values.
                final long rowId = db.insertOrThrow("suggestions", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return DalnerelContract.Suggestions.buildSuggestionUri(String.valueOf(rowId));
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (LOGV) Log.v(TAG, "update(uri=" + uri + ", values=" + values + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        // Stays 0 for the two position cases, because execSQL returns no row count.
        int retVal = 0;
        switch (match) {
            // Shifts every category at or above the given position up by one to open a gap. With
            // positions 0, 1, 2 and "incrementpos/1", the rows become 0, 2, 3, leaving position 1
            // free. The values, selection and selectionArgs are not used here.
            case CATEGORIES_INCREMENT_POS: {
                final String position = uri.getLastPathSegment();
                db.execSQL("UPDATE categories SET position=position+1 WHERE " +
                        "position>=?", new Object[]{position});
                // Notifies the category list Uri instead of the request Uri, so observers of the
                // categories list see the new order.
                getContext().getContentResolver().notifyChange(DalnerelContract.Categories
                        .CONTENT_URI, null);
                break;
            }
            case CATEGORIES_DECREMENT_POS: {
                final String position = uri.getLastPathSegment();
                // Closes a gap by shifting down every category at or above the position. With 0,
                // 2, 3 left after removing position 1, "decrementpos/2" gives 0, 1, 2.
                db.execSQL("UPDATE categories SET position=position-1 WHERE " +
                        "position>=?", new Object[]{position});
                getContext().getContentResolver().notifyChange(DalnerelContract.Categories
                        .CONTENT_URI, null);
                break;
            }
            default :{
                // An unknown Uri throws inside buildSimpleSelection before any row is changed or
                // any notification is sent.
                final SelectionBuilder builder = buildSimpleSelection(uri);
                retVal = builder.where(selection, selectionArgs).update(db, values);
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return retVal;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (LOGV) Log.v(TAG, "delete(uri=" + uri + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Uses the same Uri-to-table mapping as update, so the path restriction and the caller's
        // selection both limit the deleted rows; the return value is the deleted row count.
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).delete(db);
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }


    /**
     * Apply the given set of {@link ContentProviderOperation}, executing inside
     * a {@link SQLiteDatabase} transaction. All changes will be rolled back if
     * any single one fails.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // The operations call back into this provider's insert, update and delete on the same
        // thread. Those calls use the same writable database, so their work falls inside this
        // transaction.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // The results array filled so far is passed in so that later operations can use
                // back-references to values produced by earlier ones.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // If any apply throws, this line is skipped and endTransaction rolls back the whole
            // batch.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Build a simple {@link SelectionBuilder} to match the requested
     * {@link Uri}. Used by {@link #update} and {@link #delete}.
     *
     * @param uri The requested uri
     * @return a SelectionBuilder object
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        // Matches the Uri itself because update and delete receive no precomputed code. The
        // position Uris have no case here, so they reach default and throw.
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case DEALS: {
                return builder.table("deals");
            }
            case DEALS_ID: {
                final String dealId = DalnerelContract.Deals.getDealId(uri);
                return builder.table("deals")
                        .where("deal_id=?", dealId);
            }
            case DEALS_NEARBY_CATEGORY: {
                final String categoryId = DalnerelContract.Deals.getCategoryId(uri);
                return builder.table("deals")
                        .where("category_id=?", categoryId);
            }
            case CATEGORIES: {
                return builder.table("categories");
            }
            case CATEGORIES_ID: {
                final String categoryId = DalnerelContract.Categories.getCategoryId(uri);
                return builder.table("categories")
                        .where("category_id=?", categoryId);
            }
            case REVIEWS: {
                return builder.table("reviews");
            }
            case REVIEWS_ID: {
                final String reviewId = DalnerelContract.Reviews.getReviewId(uri);
                return builder.table("reviews")
                        .where("review_id=?", reviewId);
            }
            case REVIEWS_CUSTOMER: {
                final String customerId = DalnerelContract.Reviews.getCustomerId(uri);
                return builder.table("reviews")
                        .where("customer_id=?", customerId);
            }
            case SUGGESTIONS: {
                return builder.table("suggestions");
            }
            case SUGGESTIONS_TYPE_LOCALE: {
                final String type = DalnerelContract.Suggestions.getType(uri);
                final String locale = DalnerelContract.Suggestions.getLocale(uri);
                // Both the type and the locale restrictions are added, so only suggestions of that
                // type for that locale are affected.
                return builder.table("suggestions")
                        .where("type=?", type)
                        .where("locale=?", locale);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /**
     * Build the {@link SelectionBuilder} used by {@link #query} to match the
     * requested {@link Uri}.
     *
     * @param uri The {@link Uri} to query.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        // The cases mirror buildSimpleSelection one for one. A Uri added to only one of the two
        // builders is accepted by query but not by update and delete, or the other way round.
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case DEALS: {
                return builder.table("deals");
            }
            case DEALS_ID: {
                final String dealId = DalnerelContract.Deals.getDealId(uri);
                return builder.table("deals")
                        .where("deal_id=?", dealId);
            }
            case DEALS_NEARBY_CATEGORY: {
                final String categoryId = DalnerelContract.Deals.getCategoryId(uri);
                // Nearby-category deals are filtered only by the category id taken from the path;
                // the builder adds no location condition.
                return builder.table("deals")
                        .where("category_id=?", categoryId);
            }
            case CATEGORIES: {
                return builder.table("categories");
            }
            case CATEGORIES_ID: {
                final String categoryId = DalnerelContract.Categories.getCategoryId(uri);
                return builder.table("categories")
                        .where("category_id=?", categoryId);
            }
            case REVIEWS: {
                return builder.table("reviews");
            }
            case REVIEWS_ID: {
                final String reviewId = DalnerelContract.Reviews.getReviewId(uri);
                return builder.table("reviews")
                        .where("review_id=?", reviewId);
            }
            case REVIEWS_CUSTOMER: {
                final String customerId = DalnerelContract.Reviews.getCustomerId(uri);
                return builder.table("reviews")
                        .where("customer_id=?", customerId);
            }
            case SUGGESTIONS: {
                return builder.table("suggestions");
            }
            case SUGGESTIONS_TYPE_LOCALE: {
                final String type = DalnerelContract.Suggestions.getType(uri);
                final String locale = DalnerelContract.Suggestions.getLocale(uri);
                // Same two path restrictions as in the simple builder, so a query for one type and
                // locale returns only those suggestions.
                return builder.table("suggestions")
                        .where("type=?", type)
                        .where("locale=?", locale);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }
}
