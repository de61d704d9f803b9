/*
 * Defines the content URIs, MIME types, column names and default sort orders for suggestions,
 * reviews, categories and deals under one authority, so a provider and its callers use the same
 * strings. Each public table class combines a column interface with BaseColumns and builds its
 * URIs by appending path segments to BASE_CONTENT_URI. Each class also reads identifiers back out
 * of a URI by segment index. Builders and getters come in pairs: the index a getter reads is only
 * right for a URI made by the matching builder.
 */
package com.dalnerel.yellowandwhitepages.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dalnerel.yellowandwhitepages.util.ParserUtils;

public class DalnerelContract {

    /**
     * Every CONTENT_URI below is derived from this authority, so changing it moves every table's
     * URIs at once.
     */
    public static final String CONTENT_AUTHORITY = "com.dalnerel.yellowandwhitepages.ie";

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private static final String PATH_SUGGESTIONS = "suggestions";
    private static final String PATH_REVIEWS = "reviews";
    private static final String PATH_CUSTOMER = "customer";
    private static final String PATH_CATEGORIES = "categories";
    private static final String PATH_DEALS = "deals";
    /**
     * Both position paths are nested under the categories path, not at the root, so they become
     * categories/incrementpos and categories/decrementpos.
     */
    private static final String PATH_INCREMENTPOS = "incrementpos";
    private static final String PATH_DECREMENTPOS = "decrementpos";
    /**
     * Used at the root of the authority, not under the deals path, so URIs built with it fall
     * outside Deals.CONTENT_URI.
     */
    private static final String PATH_NEARBY_CAT_DEALS = "nearby-cat-deals";

    /**
     * Public constants for the suggestion kinds; the column interfaces below are package-private
     * and reach other packages only through the table classes that implement them.
     */
    public interface SuggestionTypes {
        String WHO = "who";
        String WHAT = "what";
        String WHERE = "where";
    }

    interface SuggestionsColumns {
        String TYPE = "type";
        String TEXT = "text";
        String LOCALE = "locale";
        String BUILT_IN = "built_in";
    }

    interface ReviewsColumns {
        String REVIEW_ID = "review_id";
        String CUSTOMER_ID = "customer_id";
        String SOURCE = "source";
        String USER = "user";
        String TEXT = "text";
        String RATING = "rating";
        String TIMESTAMP = "timestamp";
    }

    interface CategoriesColumns {
        // category id
        public static final String CATEGORY_ID = "category_id";
        //category id from server
        public static final String SERVER_CATEGORY_ID = "server_category_id";
        //server search term to search deals by this category
        public static final String SEARCH_TERM = "search_term";
        // category caption
        public static final String CAPTION = "caption";
        // icon name for the category
        public static final String ICON = "icon";
        // language
        public static final String LOCALE = "locale";

        public static final String HEADING_ID = "heading_id";

        public static final String POSITION = "position";
        public static final String SERVERPOSITION = "serverposition";
        public static final String NUM_DEALS = "num_deals";

        public static final String MARK_DELETE = "markdelete";
    }

    interface DealsColumns {

        public static final String DEAL_ID = "deal_id";
        public static final String CUSTOMER_ID = "customer_id";
        public static final String LISTING_ID = "listing_id";
        public static final String DEAL_TYPE = "deal_type";
        public static final String CATEGORY_ID = "category_id";
        public static final String SHORT_DESCRIPTION = "short_description";
        public static final String LONG_DESCRIPTION = "long_description";
        public static final String BARCODE_IMAGE = "barcode_image";
        public static final String VALIDATION_CODE = "validation_code";
        public static final String DISTANCE = "distance";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String TITLE = "title";
        public static final String SUBTITLE1 = "subtitle1";
        public static final String SUBTITLE2 = "subtitle2";
        public static final String START_DATE = "start_date";
        public static final String END_DATE = "end_date";
        public static final String SAVED = "saved";
        public static final String SAVED_TIMESTAMP = "saved_timestamp";
        public static final String REDEEMED = "redeemed";
        public static final String REDEEMED_TIMESTAMP = "redeemed_timestamp";
        public static final String PUSH_MESSAGE = "push_message";
    }

    /**
     * Table classes expose their column names by implementing the column interface, plus _ID and
     * _COUNT from BaseColumns.
     */
    public static class Suggestions implements SuggestionsColumns, BaseColumns {

        public static final String CONTENT_TYPE
                = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.yellowandwhitepages.suggestion";

        public static final String CONTENT_ITEM_TYPE
                = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.yellowandwhitepages.suggestion";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(
                PATH_SUGGESTIONS).build();

        /**
         * Built-in rows sort first by their BUILT_IN value, and ties are ordered by TEXT
         * alphabetically.
         */
        public static final String DEFAULT_SORT = BUILT_IN + " ASC, " + TEXT + " ASC";

        public static Uri buildSuggestionUri(String suggestId) {
            return CONTENT_URI.buildUpon().appendPath(suggestId).build();
        }

        public static Uri buildSuggestionsUri(String type, String locale) {
            return CONTENT_URI.buildUpon().appendPath(type).appendPath(locale).build();
        }

        /**
         * Only valid for URIs from buildSuggestionsUri; a URI with fewer segments makes get(1)
         * throw IndexOutOfBoundsException.
         */
        public static String getType(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static String getLocale(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    public static class Reviews implements ReviewsColumns, BaseColumns {

        public static final String CONTENT_TYPE
                = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.yellowandwhitepages.review";

        public static final String CONTENT_ITEM_TYPE
                = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.yellowandwhitepages.review";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(
                PATH_REVIEWS).build();

        /**
         * Newest reviews come first.
         */
        public static final String DEFAULT_SORT = TIMESTAMP + " DESC";

        public static Uri buildReviewUri(String reviewId) {
            return CONTENT_URI.buildUpon().appendPath(reviewId).build();
        }

        /**
         * Produces reviews/customer/{customerId}: segment 1 is the literal "customer" and the id
         * sits at index 2, which is where getCustomerId reads it.
         */
        public static Uri buildCustomerReviewsUri(String customerId) {
            return CONTENT_URI.buildUpon().appendPath(PATH_CUSTOMER).appendPath(customerId).build();
        }

        /**
         * Reads index 1, which holds the id for buildReviewUri output; on a customer-reviews URI
         * this index holds the literal "customer" instead.
         */
        public static String getReviewId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static String getCustomerId(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    public static class Categories implements CategoriesColumns, BaseColumns {

        public static final String CONTENT_TYPE
                = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.yellowandwhitepages.category";

        public static final String CONTENT_ITEM_TYPE
                = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.yellowandwhitepages.category";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(
                PATH_CATEGORIES).build();

        /**
         * Fixed prefix categories/incrementpos; buildIncrementPosUri appends the position as one
         * more segment.
         */
        public static final Uri CONTENT_INCREMENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(
                PATH_CATEGORIES).appendPath(PATH_INCREMENTPOS).build();

        public static final Uri CONTENT_DECREMENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(
                PATH_CATEGORIES).appendPath(PATH_DECREMENTPOS).build();

        /**
         * Category lists follow the local POSITION column, not SERVERPOSITION.
         */
        public static final String DEFAULT_SORT = POSITION + " ASC";

        public static Uri buildCategoryUri(String catId) {
            return CONTENT_URI.buildUpon().appendPath(catId).build();
        }

        /**
         * For example, pos 3 gives .../categories/incrementpos/3, and a negative pos is written
         * with its sign, as "-3".
         */
        public static Uri buildIncrementPosUri(int pos) {
            return CONTENT_INCREMENT_URI.buildUpon().appendPath(String.valueOf(pos)).build();
        }

        public static Uri buildDecrementPosUri(int pos) {
            return CONTENT_DECREMENT_URI.buildUpon().appendPath(String.valueOf(pos)).build();
        }

        /**
         * Each part goes through ParserUtils.sanitizeId, and the two parts are joined with "_".
         * The same server category therefore gets a separate id for each locale, one per locale
         * row.
         */
        public static String generateCategoryId(String serverCategoryId, String locale) {
            return ParserUtils.sanitizeId(serverCategoryId) + "_" + ParserUtils.sanitizeId(locale);
        }

        /**
         * Index 1 holds the id only for URIs built by buildCategoryUri; on the increment and
         * decrement URIs it holds the path word instead.
         */
        public static String getCategoryId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class Deals implements DealsColumns, BaseColumns {

        public static final String CONTENT_TYPE
                = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.yellowandwhitepages.deal";

        public static final String CONTENT_ITEM_TYPE
                = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.yellowandwhitepages.deal";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(
                PATH_DEALS).build();

        /**
         * Deals sort by the stored DISTANCE column, nearest first.
         */
        public static final String DEFAULT_SORT = DISTANCE + " ASC";

        public static Uri buildDealUri(String dealId) {
            return CONTENT_URI.buildUpon().appendPath(dealId).build();
        }

        public static String getDealId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static Uri buildNearbyCategoryDealsUri(String categoryId) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_NEARBY_CAT_DEALS).appendPath(categoryId).build();
        }

        /**
         * Reads the same index as getDealId: index 1 is a category id for nearby-category URIs and
         * a deal id for buildDealUri output, so the caller must know which builder made the URI.
         */
        public static String getCategoryId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }
}
