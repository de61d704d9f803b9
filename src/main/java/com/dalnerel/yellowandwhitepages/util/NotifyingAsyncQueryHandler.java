/*
 * Runs content-provider queries, updates and deletes through AsyncQueryHandler's worker and hands
 * each completion to one listener, fixed at construction. The listener may be null. In that case
 * only query cursors need handling, and they are closed here so none is left open.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * An {@link AsyncQueryHandler} that passes completions to an {@link AsyncQueryListener}. Without a
 * listener, completions are ignored and query cursors closed.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {
    /**
     * Final: a handler serves one listener for its whole life.
     */
    private final AsyncQueryListener mListener;

    /**
     * Receives the results of the operations started on the handler, on the thread that created
     * it.
     */
    public interface AsyncQueryListener {
        void onQueryComplete(int token, Object cookie, Cursor cursor);

        void onUpdateComplete(int token, Object cookie, int result);

        void onDeleteComplete(int token, Object cookie, int result);
    }

    public NotifyingAsyncQueryHandler(ContentResolver resolver, AsyncQueryListener listener) {
        super(resolver);
        mListener = listener;
    }

    /**
     * Updates every row of the uri, with token -1 and no cookie.
     */
    public void startUpdate(Uri uri, ContentValues values) {
        // The two null arguments are the selection and its arguments.
        startUpdate(-1, null, uri, values, null, null);
    }

    /**
     * Deletes every row of the uri, with token -1 and no cookie.
     */
    public void startDelete(Uri uri) {
        startDelete(-1, null, uri, null, null);
    }

    /**
     * When a listener exists, it owns the cursor and must close it. A null cursor is passed on as
     * is.
     */
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (mListener != null) {
            mListener.onQueryComplete(token, cookie, cursor);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        if (mListener != null) {
            mListener.onUpdateComplete(token, cookie, result);
        }
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        if (mListener != null) {
            mListener.onDeleteComplete(token, cookie, result);
        }
    }
}
