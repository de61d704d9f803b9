package com.dalnerel.yellowandwhitepages.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DalnerelDatabaseTest {

    @Test
    public void categoriesOfTheLegacyDatabaseMoveOnFirstOpen() {
        Context context = RuntimeEnvironment.getApplication();
        context.getDatabasePath("com.dalnerel").getParentFile().mkdirs();
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("com.dalnerel"), null);
        legacy.execSQL("CREATE TABLE categories (_id TEXT, categoryId TEXT, caption TEXT, searchTerm TEXT,"
                + " icon TEXT, position INTEGER, serverposition INTEGER, locale TEXT)");
        legacy.execSQL("INSERT INTO categories VALUES ('7', '70', 'Pizza', 'pizza', 'pizza.png', 3, 1, 'nl_BE')");
        legacy.close();

        SQLiteDatabase db = new DalnerelDatabase(context).getWritableDatabase();
        Cursor c = db.rawQuery("SELECT category_id, server_category_id, caption, position, locale FROM categories", null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("7|70|Pizza|3|nl_BE", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2)
                + "|" + c.getInt(3) + "|" + c.getString(4));
        c.close();

        legacy = SQLiteDatabase.openDatabase(context.getDatabasePath("com.dalnerel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor t = legacy.rawQuery("SELECT name FROM sqlite_master WHERE name='categories'", null);
        assertFalse(t.moveToFirst());
        t.close();
        legacy.close();
    }
}
