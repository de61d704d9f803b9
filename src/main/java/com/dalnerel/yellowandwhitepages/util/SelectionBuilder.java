/*
 * Collects a table name, a selection and its arguments across chained calls, then runs them as one
 * query, update or delete on the given database. The builder keeps its state after running, so the
 * same clauses can serve several operations.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds the table, selection and arguments of a query, update or delete step by step. Each
 * where() clause is AND-ed with the previous ones.
 */
public class SelectionBuilder {
    private String mTable = null;
    private final StringBuilder mSelection = new StringBuilder();
    private final ArrayList<String> mSelectionArgs = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * A null or empty selection adds no clause.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        // An empty selection also drops any arguments passed with it.
        if (TextUtils.isEmpty(selection)) {
            return this;
        }

        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // The parentheses keep an OR inside one clause from binding with the AND between clauses.
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            // Arguments are appended in call order, matching the order of the ? placeholders. For
            // example, where("a=?", "1").where("b=?", "2") gives "(a=?) AND (b=?)" with the
            // arguments [1, 2].
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return db.query(mTable, columns, mSelection.toString(), getSelectionArgs(), null, null,
                orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(mTable, values, mSelection.toString(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(mTable, mSelection.toString(), getSelectionArgs());
    }
}
