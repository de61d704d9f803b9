/*
 * Manages the app's SQLite schema of four tables (deals, categories, reviews, suggestions) through
 * the Android open-helper lifecycle. onCreate builds the current schema in one go, while onUpgrade
 * walks numbered steps from the stored version, each falling through to the next; if the walk
 * stops short of DATABASE_VERSION, all four tables are dropped and rebuilt. Both onCreate and one
 * upgrade step only raise a flag, and the overridden getWritableDatabase checks that flag after
 * the helper has finished opening. If the flag is set, it copies category rows out of a separate
 * legacy database file and then clears the flag.
 */
package com.dalnerel.yellowandwhitepages.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;

/**
 * Helper class that creates the database, upgrades it to newer versions and moves category data
 * over from the legacy database.
 */
public class DalnerelDatabase extends SQLiteOpenHelper {
    private static final String TAG = "DalnerelDatabase";
    private static final String DATABASE_NAME = "dalnerel.db";

    /** Database version number. */
    private static final int DATABASE_VERSION = 15;

    // Database upgrade versions
    private static final int VER_LAUNCH = 1;
    /**
     * Each constant is the version a step produces; the same constant used as a case label in
     * onUpgrade marks where the next step starts.
     */
    private static final int VER_ADD_EXTRA_COLUMNS_DEALS_AND_INDEXES = 2;
    private static final int VER_ADD_REDEEMED_ON_DEALS = 3;
    private static final int VER_ADD_SAVED_ON_DEALS = 4;
    private static final int VER_ADD_SAVED_TIMESTAMP_ON_DEALS = 5;
    private static final int VER_ADD_REDEEMED_TIMESTAMP_ON_DEALS = 6;
    private static final int VER_ADD_BARCODE_IMAGE_ON_DEALS = 7;
    private static final int VER_ADD_CATEGORIES = 8;
    private static final int VER_ADD_SERVER_CATEGORY_ID = 9;
    private static final int VER_MOVE_CATEGORIES_DATA_FROM_LEGACY_DATABASE = 10;
    private static final int VER_ADD_NUM_DEALS = 11;
    private static final int VER_ADD_REVIEWS = 12;
    private static final int VER_ADD_SUGGESTIONS = 13;
    private static final int VER_ADD_VALIDATION_CODE = 14;
    private static final int VER_ADD_DEAL_CATEGORY = 15;

    /**
     * Set inside onCreate or onUpgrade and consumed by getWritableDatabase. It is read only there,
     * so the legacy copy happens only when a writable database is requested.
     */
    private boolean mMoveCategoriesData = false;

    /**
     * Used only to resolve the file path of the legacy database.
     */
    private final Context mContext;

    /** Database tables. */
    interface Tables {
        /**
         * Shared by the create, upgrade and drop statements, so a table is named the same way on
         * every path.
         */
        String DEALS = "deals";
        String CATEGORIES = "categories";
        String REVIEWS = "reviews";
        String SUGGESTIONS = "suggestions";
    }

    /**
     * Column definition for "move categories data from legacy database" upgrade.
     */
    private interface MoveCategoriesQuery {
        String TABLE = "categories";

        /**
         * Column names follow the legacy schema (for example "categoryId", "searchTerm"), not the
         * new one. The index constants below must match this array's order position by position.
         */
        String[] PROJECTION = { BaseColumns._ID, "categoryId",
                "caption", "searchTerm",
                "icon", "position",
                "serverposition", "locale", };

        /**
         * Positions into PROJECTION for cursor getters; _ID = 0 selects BaseColumns._ID.
         */
        int _ID = 0;
        int CATEGORY_ID = 1;
        int CAPTION = 2;
        int SEARCHTERM = 3;
        int ICON = 4;
        int POSITION = 5;
        int SERVERPOSITION = 6;
        int LOCALE = 7;
    }

    /**
     * No database is opened here; the file is created or upgraded lazily on the first get call.
     * The null factory selects the default cursor type.
     */
    public DalnerelDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // The superclass call runs onCreate or onUpgrade when needed, and those may set the flag,
        // so the check must come after it.
        SQLiteDatabase db = super.getWritableDatabase();
        if (mMoveCategoriesData) {
            moveOldCategoriesData(db);
            // Cleared only after the move returns. If moveOldCategoriesData throws, the exception
            // leaves this method with the flag still true, and the next call retries the copy.
            mMoveCategoriesData = false;
        }
        return db;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // ON CONFLICT REPLACE means inserting an existing deal_id deletes the old row and stores
        // the new one under a fresh _id instead of failing.
        db.execSQL("CREATE TABLE " + Tables.DEALS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "deal_id TEXT NOT NULL,"
                + "deal_type TEXT NOT NULL,"
                + "customer_id TEXT NOT NULL,"
                + "listing_id TEXT,"
                + "start_date INTEGER,"
                + "end_date INTEGER,"
                + "latitude REAL,"
                + "longitude REAL,"
                + "distance INTEGER,"
                + "title TEXT,"
                + "subtitle1 TEXT,"
                + "subtitle2 TEXT,"
                + "push_message TEXT,"
                + "short_description TEXT,"
                + "long_description TEXT,"
                + "redeemed INTEGER NOT NULL DEFAULT 0,"
                + "redeemed_timestamp INTEGER NOT NULL DEFAULT 0,"
                + "saved INTEGER NOT NULL DEFAULT 0,"
                + "saved_timestamp INTEGER NOT NULL DEFAULT 0,"
                + "barcode_image BLOB,"
                + "validation_code TEXT,"
                + "category_id TEXT,"
                + "UNIQUE (deal_id) ON CONFLICT REPLACE)");
        // The index names match those created in the upgrade steps, so fresh installs and upgraded
        // installs end with the same indexes.
        db.execSQL("CREATE INDEX " + Tables.DEALS + "_listing_id_IDX "
                + "ON " + Tables.DEALS + "(listing_id)");
        db.execSQL("CREATE INDEX " + Tables.DEALS + "_customer_id_IDX "
                + "ON " + Tables.DEALS + "(customer_id)");
        db.execSQL("CREATE INDEX " + Tables.DEALS + "_category_id_IDX "
                + "ON " + Tables.DEALS + "(category_id)");

        // Here server_category_id has no default, unlike the upgraded table's DEFAULT ''. Every
        // insert on a fresh install must supply it, as moveOldCategoriesData does.
        db.execSQL("CREATE TABLE " + Tables.CATEGORIES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "category_id TEXT NOT NULL,"
                + "server_category_id TEXT NOT NULL,"
                + "caption TEXT NOT NULL,"
                + "search_term TEXT NOT NULL,"
                + "icon TEXT NOT NULL,"
                + "heading_id TEXT,"
                + "position INTEGER DEFAULT -1,"
                + "serverposition INTEGER NOT NULL,"
                + "markdelete INTEGER NOT NULL DEFAULT 0,"
                + "locale TEXT NOT NULL,"
                + "num_deals INTEGER NOT NULL DEFAULT 0,"
                + "UNIQUE (category_id) ON CONFLICT REPLACE)");
        db.execSQL("CREATE INDEX " + Tables.CATEGORIES + "_locale_IDX "
                + "ON " + Tables.CATEGORIES + "(locale)");

        db.execSQL("CREATE TABLE " + Tables.REVIEWS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "review_id TEXT NOT NULL,"
                + "customer_id TEXT NOT NULL,"
                + "rating INTEGER NOT NULL,"
                + "timestamp INTEGER NOT NULL,"
                + "source TEXT NOT NULL,"
                + "user TEXT,"
                + "text TEXT,"
                + "UNIQUE (review_id) ON CONFLICT REPLACE)");

        // The same helper is called from the upgrade step, so both paths create an identical
        // suggestions table.
        createSuggestionsTable(db);

        // now copy over any existing categories
        mMoveCategoriesData = true;
    }

    /**
     * Has no unique constraint, so identical rows can be stored more than once.
     */
    private void createSuggestionsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Tables.SUGGESTIONS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "text TEXT NOT NULL,"
                + "type TEXT NOT NULL,"
                + "built_in INTEGER NOT NULL,"
                + "locale TEXT NOT NULL)");
    }

    /** {@inheritDoc} */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

        // Steps fall through to the next one; the first failing step stops the upgrade.
        int version = oldVersion;
        // Switches on the stored version. Successful steps skip their break and fall through, and
        // `version` records the last step completed. Example: oldVersion 12 enters at
        // VER_ADD_REVIEWS, creates suggestions (13), adds validation_code (14), then adds
        // category_id and its index (15). It reaches default with version 15, so no data is
        // dropped.
        switch (version) {
            case VER_LAUNCH:
                // Upgrading to version VER_ADD_EXTRA_COLUMNS_DEALS_AND_INDEXES
                try {
                    db.execSQL("ALTER TABLE " + Tables.DEALS + " ADD COLUMN " +
                            "listing_id TEXT");
                    db.execSQL("ALTER TABLE " + Tables.DEALS + " ADD COLUMN " +
                            "start_date INTEGER");
                    db.execSQL("ALTER TABLE " + Tables.DEALS + " ADD COLUMN " +
                            "end_date INTEGER");
                    db.execSQL("ALTER TABLE " + Tables.DEALS + " ADD COLUMN " +
                            "title TEXT");
                    db.execSQL("ALTER TABLE " + Tables.DEALS + " ADD COLUMN " +
                            "subtitle1 TEXT");
                    db.execSQL("ALTER TABLE " + Tables.DEALS + " ADD COLUMN " +
                            "subtitle2 TEXT");
                    db.execSQL("CREATE INDEX " + Tables.DEALS + "_listing_id_IDX "
                            + "ON " + Tables.DEALS + "(listing_id)");
                    db.execSQL("CREATE INDEX " + Tables.DEALS + "_customer_id_IDX "
                            + "ON " + Tables.DEALS + "(customer_id)");
                    // Assigned only after every statement in the step succeeds. If, say, the index
                    // creation fails after the columns were added, version stays 1, the switch
                    // breaks, and the drop below removes the partial changes.
                    version = VER_ADD_EXTRA_COLUMNS_DEALS_AND_INDEXES;
                } catch (SQLException e) {
                    e.printStackTrace();
                    break;
                }
            case VER_ADD_EXTRA_COLUMNS_DEALS_AND_INDEXES:
                // Upgrading to column VER_ADD_REDEEMED_ON_DEALS
                try {
                    db.execSQL("ALTER TABLE " + Tables.DEALS + " ADD COLUMN " +
                            "redeemed INTEGER NOT NULL DEFAULT 0");
                    version = VER_ADD_REDEEMED_ON_DEALS;
                } catch (SQLException e) {
                    e.printStackTrace();
                    break;
                }
            case VER_ADD_REDEEMED_ON_DEALS:
                // Upgrading to column VER_ADD_SAVED_ON_DEALS
                try {
                    db.execSQL("ALTER TABLE " + Tables.DEALS + " ADD COLUMN " +
                            "saved INTEGER NOT NULL DEFAULT 0");
                    version = VER_ADD_SAVED_ON_DEALS;
                } catch (SQLException e) {
                    e.printStackTrace();
                    break;
                }
            case VER_ADD_SAVED_ON_DEALS:
                // Upgrading to column VER_ADD_SAVED_TIMESTAMP_ON_DEALS
                try {
                    db.execSQL("ALTER TABLE " + Tables.DEALS + " ADD COLUMN " +
                            "saved_timestamp INTEGER NOT NULL DEFAULT 0");
                    version = VER_ADD_SAVED_TIMESTAMP_ON_DEALS;
                } catch (SQLException e) {
                    e.printStackTrace();
                    break;
                }
            case VER_ADD_SAVED_TIMESTAMP_ON_DEALS:
                // Upgrading to column VER_ADD_REDEEMED_TIMESTAMP_ON_DEALS
                try {
                    db.execSQL("ALTER TABLE " + Tables.DEALS + " ADD COLUMN " +
                            "redeemed_timestamp INTEGER NOT NULL DEFAULT 0");
                    version = VER_ADD_REDEEMED_TIMESTAMP_ON_DEALS;
                } catch (SQLException e) {
                    e.printStackTrace();
                    break;
                }
            case VER_ADD_REDEEMED_TIMESTAMP_ON_DEALS:
                // Upgrading to column VER_ADD_BARCODE_IMAGE_ON_DEALS
                try {
                    db.execSQL("ALTER TABLE " + Tables.DEALS + " ADD COLUMN " +
                            "barcode_image BLOB");
                    version = VER_ADD_BARCODE_IMAGE_ON_DEALS;
                } catch (SQLException e) {
                    e.printStackTrace();
                    break;
                }
            case VER_ADD_BARCODE_IMAGE_ON_DEALS:
                // Upgrading to categories table (version VER_ADD_CATEGORIES)
                try {
                    // Created without server_category_id and num_deals; later steps append them,
                    // so upgraded tables reach the same columns as onCreate but in a different
                    // order.
                    db.execSQL("CREATE TABLE " + Tables.CATEGORIES + " ("
                            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "category_id TEXT NOT NULL,"
                            + "caption TEXT NOT NULL,"
                            + "search_term TEXT NOT NULL,"
                            + "icon TEXT NOT NULL,"
                            + "heading_id TEXT,"
                            + "position INTEGER DEFAULT -1,"
                            + "serverposition INTEGER NOT NULL,"
                            + "markdelete INTEGER NOT NULL DEFAULT 0,"
                            + "locale TEXT NOT NULL,"
                            + "UNIQUE (category_id) ON CONFLICT REPLACE)");
                    db.execSQL("CREATE INDEX " + Tables.CATEGORIES + "_locale_IDX "
                            + "ON " + Tables.CATEGORIES + "(locale)");
                    version = VER_ADD_CATEGORIES;
                } catch (SQLException e) {
                    e.printStackTrace();
                    break;
                }
            case VER_ADD_CATEGORIES:
                // Upgrading to column VER_ADD_SERVER_CATEGORY_ID
                try {
                    // SQLite refuses to add a NOT NULL column without a non-null default, so the
                    // empty-string default is required for existing rows.
                    db.execSQL("ALTER TABLE " + Tables.CATEGORIES + " ADD COLUMN " +
                            "server_category_id TEXT NOT NULL DEFAULT ''");
                    version = VER_ADD_SERVER_CATEGORY_ID;
                } catch (SQLException e) {
                    e.printStackTrace();
                    break;
                }
            case VER_ADD_SERVER_CATEGORY_ID:
                // Copy over any old categories data
                try {
                    // No SQL runs in this step; the copy itself happens later in
                    // getWritableDatabase. An install already at version 10 enters at the next
                    // case and never sets the flag.
                    mMoveCategoriesData = true;
                    version = VER_MOVE_CATEGORIES_DATA_FROM_LEGACY_DATABASE;
                } catch (SQLException e) {
                    e.printStackTrace();
                    break;
                }
            case VER_MOVE_CATEGORIES_DATA_FROM_LEGACY_DATABASE:
                // Upgrading to column VER_ADD_NUM_DEALS
                try {
                    db.execSQL("ALTER TABLE " + Tables.CATEGORIES + " ADD COLUMN " +
                            "num_deals INTEGER NOT NULL DEFAULT 0");
                    version = VER_ADD_NUM_DEALS;
                } catch (SQLException e) {
                    e.printStackTrace();
                    break;
                }
            case VER_ADD_NUM_DEALS:
                // Upgrading to reviews table (version VER_ADD_REVIEWS)
                try {
                    // Same definition as in onCreate, including replace-on-conflict for review_id.
                    db.execSQL("CREATE TABLE " + Tables.REVIEWS + " ("
                            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "review_id TEXT NOT NULL,"
                            + "customer_id TEXT NOT NULL,"
                            + "rating INTEGER NOT NULL,"
                            + "timestamp INTEGER NOT NULL,"
                            + "source TEXT NOT NULL,"
                            + "user TEXT,"
                            + "text TEXT,"
                            + "UNIQUE (review_id) ON CONFLICT REPLACE)");
                    version = VER_ADD_REVIEWS;
                } catch (SQLException e) {
                    e.printStackTrace();
                    break;
                }
            case VER_ADD_REVIEWS:
                // Upgrading to suggestions table (version VER_ADD_SUGGESTIONS)
                try {
                    createSuggestionsTable(db);
                    version = VER_ADD_SUGGESTIONS;
                } catch (SQLException e) {
                    e.printStackTrace();
                    break;
                }
            case VER_ADD_SUGGESTIONS:
                // Upgrading to column VER_ADD_VALIDATION_CODE
                try {
                    db.execSQL("ALTER TABLE " + Tables.DEALS + " ADD COLUMN " +
                            "validation_code TEXT");
                    version = VER_ADD_VALIDATION_CODE;
                } catch (SQLException e) {
                    e.printStackTrace();
                    break;
                }
            case VER_ADD_VALIDATION_CODE:
                // Upgrading to column VER_ADD_DEAL_CATEGORY
                try {
                    // The column and index match onCreate's deals definition, and this step ends
                    // at DATABASE_VERSION.
                    db.execSQL("ALTER TABLE " + Tables.DEALS + " ADD COLUMN " +
                            "category_id TEXT");
                    db.execSQL("CREATE INDEX " + Tables.DEALS + "_category_id_IDX "
                            + "ON " + Tables.DEALS + "(category_id)");
                    version = VER_ADD_DEAL_CATEGORY;
                } catch (SQLException e) {
                    e.printStackTrace();
                    break;
                }
            // Reached by falling through after the last step, or directly when oldVersion matches
            // no case. In that direct case, version keeps the unmatched value and the wipe below
            // runs.
            default:
                break;
        }

        Log.d(TAG, "after upgrade logic, at version " + version);
        // Any stop short of the current version discards all stored data rather than leaving a
        // mixed schema.
        if (version != DATABASE_VERSION) {
            Log.w(TAG, "Destroying old data during upgrade");

            db.execSQL("DROP TABLE IF EXISTS " + Tables.DEALS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.CATEGORIES);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.REVIEWS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SUGGESTIONS);

            // onCreate sets the move flag again, so legacy categories are still copied after a
            // wipe.
            onCreate(db);
        }
    }

    /**
     * Copies categories from the legacy database "com.dalnerel" into the categories table, then drops
     * the legacy table so later calls find nothing to copy. Returns quietly if the legacy file
     * does not exist.
     */
    private void moveOldCategoriesData(SQLiteDatabase db) {
        String oldDatabaseName = "com.dalnerel";
        // Resolves the name inside the app's databases directory; the file is not opened yet.
        File oldDatabase = mContext.getDatabasePath(oldDatabaseName);

        if (oldDatabase == null || !oldDatabase.exists()) {
            return; // nothing to do, since old database doesn't exist
        }

        // Opened read-write because the legacy table is dropped after copying. openDatabase throws
        // SQLiteException if the file cannot be opened.
        SQLiteDatabase oldDb = SQLiteDatabase.openDatabase(oldDatabase.getAbsolutePath(), null,
                android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);

        if (oldDb != null) {
            try {
                // When an earlier run already dropped the table, the copy is skipped, but the DROP
                // IF EXISTS below still runs without error.
                if (checkIfTableExists(oldDb, MoveCategoriesQuery.TABLE)) {
                    Cursor cursor = oldDb.query(MoveCategoriesQuery.TABLE,
                            MoveCategoriesQuery.PROJECTION, null, null, null, null, null);

                    if (cursor != null) {
                        try {
                            try {
                                // All inserts share one transaction. If anything throws before
                                // setTransactionSuccessful, endTransaction rolls back every copied
                                // row, and the outer finally still closes the cursor.
                                db.beginTransaction();
                                while (cursor.moveToNext()) {
                                    // the legacy row id becomes the category id, the legacy category id the server one
                                    String catId = cursor.getString(MoveCategoriesQuery._ID);
                                    String serverCatId = cursor.getString(MoveCategoriesQuery.CATEGORY_ID);
                                    String caption = cursor.getString(MoveCategoriesQuery.CAPTION);
                                    String searchTerm = cursor.getString(MoveCategoriesQuery.SEARCHTERM);
                                    String icon = cursor.getString(MoveCategoriesQuery.ICON);
                                    int position = cursor.getInt(MoveCategoriesQuery.POSITION);
                                    int serverposition = cursor.getInt(MoveCategoriesQuery.SERVERPOSITION);
                                    String locale = cursor.getString(MoveCategoriesQuery.LOCALE);

                                    ContentValues values = new ContentValues();
                                    values.put("category_id", catId);
                                    values.put("server_category_id", serverCatId);
                                    values.put("caption", caption);
                                    values.put("search_term", searchTerm);
                                    values.put("icon", icon);
                                    values.put("position", position);
                                    values.put("serverposition", serverposition);
                                    values.put("locale", locale);
                                    // insert returns -1 instead of throwing when a NOT NULL column
                                    // gets null, so such rows are skipped silently. A category_id
                                    // already present replaces the old row through the table's
                                    // conflict clause.
                                    db.insert(Tables.CATEGORIES, null, values);
                                }
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }

                // Runs only after the copy transaction has committed. If the process dies between
                // the two, the next copy writes the same category_id values again, and they
                // replace the existing rows rather than duplicating them.
                oldDb.beginTransaction();
                try {
                    oldDb.execSQL("DROP TABLE IF EXISTS " + MoveCategoriesQuery.TABLE);
                    oldDb.setTransactionSuccessful();
                } finally {
                    oldDb.endTransaction();
                }
            } finally {
                // Closes the legacy database on every path, including failures in the copy or the
                // drop.
                oldDb.close();
            }
        }
    }

    private boolean checkIfTableExists(SQLiteDatabase db, String tableName) {
        // Looks the name up in sqlite_master with a bound argument. The match is an exact string
        // comparison against table entries only, so an index or view with that name does not
        // count.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' "
                + "AND name=?", new String[] { tableName });

        if (cursor != null) {
            try {
                // Returns true on the first row found; the finally block still closes the cursor
                // before the method returns.
                if (cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                cursor.close();
            }
        }

        return false;
    }
}
