/*
 * Loads the grid's placed categories and writes category position changes, all on one shared
 * background thread. startLoader queues a LoaderTask that queries rows with position >= 0 for the
 * current locale, sorted by position. The task then posts the result to the thread that built the
 * model, where mItems is refilled and passed to the callbacks, unless the load was stopped or the
 * callbacks have changed. The static position writers queue their updates on the same thread, so
 * writes and loads run one at a time in the order they were queued.
 */
package com.dalnerel.yellowandwhitepages.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class EditCategoriesModel {
	
	private static final HandlerThread sWorkerThread = new HandlerThread("categories-loader");
	static {
		sWorkerThread.start();
	}
	/**
	 * The thread is started in the static block before getLooper() is called, because getLooper()
	 * returns null for a thread that has not started; being static, every model shares this one
	 * queue.
	 */
	private static final Handler sWorker = new Handler(sWorkerThread.getLooper());
	
    private final Object mLock = new Object();
    private LoaderTask mLoaderTask;
    /**
     * Weak, so a finished fragment can be collected; it is read under mLock.
     */
    private WeakReference<Callbacks> mCallbacks;
    private final EditCategoriesFragment mFragment;
    /**
     * Bound to the looper of the thread that constructs the model, which is the main thread when
     * built in onCreate, so load results are delivered there.
     */
    private final Handler mHandler = new Handler();

    /**
     * Reused across loads and handed directly to the grid adapter; refilled only on the main
     * thread, as the adapter reads it there.
     */
    final ArrayList<EditCategoryItem> mItems = new ArrayList<EditCategoryItem>();
    
    public EditCategoriesModel(EditCategoriesFragment fragment) {
    	mFragment = fragment;
    }
    
    /**
     * Only the newest task is remembered; a task queued earlier still runs, and stopLoader can
     * only reach the latest one.
     */
    public void startLoader(Context context) {
        synchronized (mLock) {
            mLoaderTask = new LoaderTask(context);
            sWorker.post(mLoaderTask);
        }
    }
    
    public void stopLoader() {
        synchronized (mLock) {
            if (mLoaderTask != null) {
                mLoaderTask.stopLocked();
            }
        }
    }

    public void initialize(Callbacks callbacks) {
        synchronized (mLock) {
            mCallbacks = new WeakReference<Callbacks>(callbacks);
        }
    }
    
    private class LoaderTask implements Runnable {
        
    	private Context mContext;
    	private boolean mStopped;

        LoaderTask(Context context) {
            mContext = context;
        }

        public void run() {
            // Captured before the query so that tryGetCallbacks can tell whether the callbacks
            // were replaced during the load.
            final Callbacks oldCallbacks = mCallbacks.get();
            
            final ArrayList<EditCategoryItem> items = new ArrayList<EditCategoryItem>();
            
            final Context context = mContext;
            final ContentResolver resolver = context.getContentResolver();
            final Uri uri = DalnerelContract.Categories.CONTENT_URI;
            final Cursor c = resolver.query(uri, null, "position>= 0 AND locale=?", new String[]{Util.getLocale(context)}, "position ASC");

            // The finally block closes the cursor even when getColumnIndexOrThrow throws for a
            // missing column.
            try {
            	final int categoryIdIndex = c.getColumnIndexOrThrow("category_id");
            	final int categoryDescIndex = c.getColumnIndexOrThrow("caption");
            	final int categoryPosIndex = c.getColumnIndexOrThrow("position");
            	final int categoryIconIndex = c.getColumnIndexOrThrow("icon");
            	
            	while (c.moveToNext()) {
            		EditCategoryItem item = getEditCategoryItem(c, categoryIdIndex, categoryDescIndex, categoryPosIndex, categoryIconIndex);
            		items.add(item);
            	}
            	            	
            } finally {
                c.close();
            }

            // A task stopped before this point posts nothing.
            if (!mStopped) {
                mHandler.post(new Runnable() {
                    @Override
					public void run() {
                        final Callbacks callbacks = tryGetCallbacks(oldCallbacks);
                        if (callbacks != null) {
                            // Cleared and refilled only on this thread, because the grid adapter
                            // reads this same list there.
                            mItems.clear();
                            mItems.addAll(items);
                            callbacks.bindItems(mItems);
                        }
                    }
                });

                // Clear out this reference, otherwise we end up holding it until all of 
                // the callback runnables are done.
                mContext = null;

                synchronized (mLock) {
                    // If we are still the last one to be scheduled, remove ourselves.
                    if (mLoaderTask == this) {
                        mLoaderTask = null;
                    }
                }
            }
        }

        /**
         * Sets the flag on the task's own monitor. The flag is checked once after the query and
         * again in tryGetCallbacks on the main thread, so a stop that falls between the two still
         * blocks delivery.
         */
        public void stopLocked() {
            synchronized (this) {
            	mStopped = true;
                this.notify();
            }
        }
        
        /**
         * Gets the callbacks object.  If we've been stopped, or if the
         * items have been recreated, this returns null.
         */
        Callbacks tryGetCallbacks(Callbacks oldCallbacks) {
            synchronized (mLock) {
                if (mStopped) {
                    return null;
                }

                if (mCallbacks == null) {
                    return null;
                }

                final Callbacks callbacks = mCallbacks.get();
                if (callbacks != oldCallbacks) {
                    return null;
                }
                if (callbacks == null) {
                    return null;
                }

                return callbacks;
            }
        }
    }
    
    /**
     * The URIs and values are built on the calling thread, so changes to ci after this call do not
     * affect the write. The URI from buildDecrementPosUri(ci.pos) is updated first, then the
     * category's own row gets position -1. That moves it out of the grid query (position >= 0) and
     * into the gallery query (position < 0).
     */
    public static void removePositionInDatabase(Context context, EditCategoryItem ci) {
    	
    	final Uri uri = DalnerelContract.Categories.buildDecrementPosUri(ci.pos);
		final Uri updatePosUri = DalnerelContract.Categories.buildCategoryUri(ci.categoryId);
		final ContentValues values = new ContentValues();
        values.put("position", -1);
        final ContentResolver cr = context.getContentResolver();

        sWorker.post(new Runnable() {
			@Override
			public void run() {
		        cr.update(uri, null, null, null);
		        cr.update(updatePosUri, values, null, null);
			}
		});
    }
    
    /**
     * Counterpart of removePositionInDatabase. It first updates the URI from
     * buildIncrementPosUri(ci.pos), then writes ci.pos into the category's own row; for an item
     * placed at index 1, the row's position becomes 1.
     */
    public static void updatePositionInDatabase(Context context, EditCategoryItem ci) {
		final Uri uri = DalnerelContract.Categories.buildIncrementPosUri(ci.pos);
		final Uri updatePosUri = DalnerelContract.Categories.buildCategoryUri(ci.categoryId);
		final ContentValues values = new ContentValues();
        values.put("position", ci.pos);
        final ContentResolver cr = context.getContentResolver();
        
        sWorker.post(new Runnable() {
			@Override
			public void run() {
        		cr.update(uri, null, null, null);
        		cr.update(updatePosUri, values, null, null);
			}
		});

    }
    
    /**
     * The placeholder has an empty caption and a null icon, so the grid binds it with the
     * placeholder drawable.
     */
    public static EditCategoryItem getDummyCategoryItem(int pos) {
    	EditCategoryItem item = new EditCategoryItem();
    	item.categoryId = "dummy_id";
    	item.categoryDesc = "";
    	item.categoryIcon = null;
    	item.pos = pos;
    	
    	return item;
    }
    
    /**
     * With a null cursor, the item comes back with null strings and pos 0.
     */
    public static EditCategoryItem getEditCategoryItem(Cursor c, int catIdIndex, int catDescIndex, int catPosIndex, int catIconIndex) {
    	final EditCategoryItem item = new EditCategoryItem();
    	
    	if (c != null) {
    		item.categoryId = c.getString(catIdIndex);
    		item.categoryDesc = c.getString(catDescIndex);
    		item.categoryIcon = c.getString(catIconIndex);
    		item.pos = c.getInt(catPosIndex);
    	}
    	
    	return item;
    }


    /**
     * Call back interface
     */
    public interface Callbacks {
    	/**
    	 * Receives the model's shared list on the thread that built the model; the receiver may
    	 * change it, and the next load refills it.
    	 */
    	void bindItems(ArrayList<EditCategoryItem> categories);
    }
}
