package com.dalnerel.yellowandwhitepages.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DalnerelDatabaseTest {

    /** The given statements run in a new database of that name, which then gets that version. */
    private static void database(Context context, String name, int version, String... statements) {
        context.getDatabasePath(name).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null);
        for (String sql : statements) {
            db.execSQL(sql);
        }
        db.setVersion(version);
        db.close();
    }

    private static void legacyCategory(Context context) {
        database(context, "com.dalnerel", 32, "CREATE TABLE categories (_id TEXT, categoryId TEXT, caption TEXT, searchTerm TEXT,"
                + " icon TEXT, position INTEGER, serverposition INTEGER, locale TEXT)",
                "INSERT INTO categories VALUES ('7', '70', 'Pizza', 'pizza', 'pizza.png', 3, 1, 'nl_BE')");
    }

    @Test
    public void categoriesOfTheLegacyDatabaseMoveOnFirstOpen() {
        Context context = RuntimeEnvironment.getApplication();
        legacyCategory(context);

        SQLiteDatabase db = new DalnerelDatabase(context).getWritableDatabase();
        Cursor c = db.rawQuery("SELECT category_id, server_category_id, caption, position, locale FROM categories", null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("7|70|Pizza|3|nl_BE", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2)
                + "|" + c.getInt(3) + "|" + c.getString(4));
        c.close();

        SQLiteDatabase legacy = SQLiteDatabase.openDatabase(context.getDatabasePath("com.dalnerel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor t = legacy.rawQuery("SELECT name FROM sqlite_master WHERE name='categories'", null);
        assertFalse(t.moveToFirst());
        t.close();
        legacy.close();
    }

    @Test
    public void categoriesOfTheLegacyDatabaseMoveOnAnUpgradeFromVersion7() {
        Context context = RuntimeEnvironment.getApplication();
        legacyCategory(context);
        database(context, "dalnerel.db", 7, "CREATE TABLE deals (_id INTEGER PRIMARY KEY, deal_id TEXT)");

        Cursor c = new DalnerelDatabase(context).getWritableDatabase().rawQuery("SELECT caption FROM categories", null);
        assertTrue(c.moveToFirst());
        assertEquals("Pizza", c.getString(0));
        c.close();
    }

    @Test
    public void aFailedUpgradeStepRebuildsTheTables() {
        Context context = RuntimeEnvironment.getApplication();
        // the step to 15 adds deals.category_id, which this database has already
        database(context, "dalnerel.db", 14, "CREATE TABLE deals (_id INTEGER PRIMARY KEY, category_id TEXT)",
                "CREATE TABLE categories (_id INTEGER PRIMARY KEY)", "CREATE TABLE reviews (_id INTEGER PRIMARY KEY)",
                "CREATE TABLE suggestions (_id INTEGER PRIMARY KEY)");

        SQLiteDatabase db = new DalnerelDatabase(context).getWritableDatabase();
        assertEquals(15, db.getVersion());
        db.rawQuery("SELECT num_deals FROM categories", null).close();
    }

    @Test
    public void aDealsCursorHearsOfALaterDeal() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor deals = resolver.query(DalnerelContract.Deals.CONTENT_URI, null, null, null, null);
        boolean[] changed = { false };
        deals.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        ContentValues deal = new ContentValues();
        deal.put("deal_id", "D1");
        deal.put("deal_type", "coupon");
        deal.put("customer_id", "7012345");
        resolver.insert(DalnerelContract.Deals.CONTENT_URI, deal);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changed[0]);
        deals.close();
    }
}
