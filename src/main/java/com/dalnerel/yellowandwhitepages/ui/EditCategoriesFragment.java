/*
 * Runs the category editing screen. The model loads the placed categories (position >= 0) on a
 * worker thread and hands them to bindItems, which builds the grid adapter. A CursorLoader fills
 * the gallery with the unplaced ones (position < 0). A long press in either view starts a drag
 * through the activity's shared DragController, where the grid and the delete zone are the drop
 * targets; both also receive this fragment through setFragment. The public updateDummyCategory and
 * removeCategory change the in-memory grid list and its pos fields, then queue the matching
 * database writes through the model.
 */
package com.dalnerel.yellowandwhitepages.ui;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.adapter.CategoriesAdapter;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.ui.view.DeleteZone;
import com.dalnerel.yellowandwhitepages.ui.view.DragController;
import com.dalnerel.yellowandwhitepages.ui.view.DragGallery;
import com.dalnerel.yellowandwhitepages.ui.view.DragLayer;
import com.dalnerel.yellowandwhitepages.ui.view.DropGridView;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.ImageDownloader;
import com.dalnerel.yellowandwhitepages.util.Util;
import com.dalnerel.yellowandwhitepages.widget.YellowWidgetProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lets the user arrange the home screen categories by dragging them between a gallery, a grid and a delete zone.
 */
public class EditCategoriesFragment extends Fragment implements EditCategoriesModel.Callbacks {

    public static final String TAG = EditCategoriesFragment.class.getName();

    /**
     * Created in onCreate with this fragment as its callbacks; it loads the grid items and carries
     * out every position write.
     */
    private EditCategoriesModel mModel;

    private ImageDownloader mImageDownloader;

    /**
     * Created in onActivityCreated before initLoader runs, because the loader callbacks below
     * dereference it when a cursor arrives or is reset.
     */
    private CategoriesAdapter mGalleryAdapter;

    private DragLayer mDragLayer;
    private DragController mDragController;
    private DropGridView mGridView;
    private DragGallery mGallery;
    private DeleteZone mDeleteZone;

    /**
     * Used by initLoader and by every restartLoader, all with id 0, so each restart replaces the
     * same loader instead of adding another.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> mGalleryLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // categories known to the server that are not yet placed on the grid
            return new CursorLoader(getActivity(),
                    DalnerelContract.Categories.CONTENT_URI, null, "serverposition >= 0 AND position < 0 AND locale=?",
                    new String[]{Util.getLocale(getActivity())},
                    "caption ASC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor leaves the previous cursor open for the loader to manage, unlike
            // changeCursor, which would close it.
            mGalleryAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference before the loader closes the cursor, so the gallery
            // never reads a closed cursor.
            mGalleryAdapter.swapCursor(null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The model keeps only a weak reference to its callbacks, so passing this does not keep
        // the fragment alive; initialize must run before startLoader, because LoaderTask.run reads
        // that reference at once.
        mModel = new EditCategoriesModel(this);
        mModel.initialize(this);

        // log page view to wt
        Map<String,String> data = new HashMap<String, String>();
        // set mandatory fields
        data.put("_mainreq", "1");
        data.put("site_type", "ANDROID YELLOW");
        data.put("site_language", Util.getLocale(getActivity()));
        // set page specific fields
        data.put("page", "Category Edit");

        // track the page view
        Analytics.getInstance().trackPageViewWT("ANDROID YELLOW/Category Edit", data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarting rather than reusing forces a fresh query each time the screen comes back,
        // which picks up changes made while paused, when the observer is not registered.
        getLoaderManager().restartLoader(0, null, mGalleryLoaderCallback);

        // reload the gallery whenever the categories change
        getActivity().getContentResolver().registerContentObserver(DalnerelContract.Categories.CONTENT_URI, true, mCategoriesChangesObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        // broadcast a message to widget provider to notify any changes in categories
        Intent intent = new Intent(getActivity(), YellowWidgetProvider.class);
        // Sent on every pause, whether or not anything changed, and addressed explicitly to the
        // widget provider class.
        intent.setAction("com.dalnerel.yellowandwhitepages.CATEGORIES_CHANGED");
        getActivity().sendBroadcast(intent);

        // Pairs with the registration in onResume, so the observer only reacts while the fragment
        // is resumed.
        getActivity().getContentResolver().unregisterContentObserver(mCategoriesChangesObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mark loader as stopped so that it does not perform onward processing if one was in progress
        mModel.stopLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The views are only looked up here; they are wired in onActivityCreated, which needs the
        // activity's drag layer.
        View rootView = inflater.inflate(R.layout.fragment_edit_categories, null);

        mGridView = (DropGridView) rootView.findViewById(R.id.drop_grid);
        mGallery = (DragGallery) rootView.findViewById(R.id.categories);
        mDeleteZone = (DeleteZone) rootView.findViewById(R.id.delete_zone);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mImageDownloader = new ImageDownloader(getActivity());

        // Started once the views exist, because its result arrives in bindItems, which sets the
        // grid adapter.
        mModel.startLoader(getActivity());

        mGalleryAdapter = new EditCategoriesAdapter(getActivity(), null);
        mGallery.setAdapter(mGalleryAdapter);

        // The drag layer is part of the activity's layout, not this fragment's view, so it is
        // found through getActivity(); the activity must contain R.id.drag_layer.
        mDragLayer = (DragLayer) getActivity().findViewById(R.id.drag_layer);
        mDragController = mDragLayer.getDragController();

        // Only the grid and the delete zone accept drops, so the gallery is a drag source only;
        // the delete zone is also the drag listener, and the grid handles scrolling during a drag.
        mDragController.addDropTarget(mGridView);
        mDragController.addDropTarget(mDeleteZone);
        mDragController.setDragListener(mDeleteZone);
        mDragController.setScrollView(mGridView);
        mDragController.setDragScoller(mGridView);

        mDeleteZone.setFragment(this);
        mGridView.setFragment(this);

        mDragLayer.setDragController(mDragController);
        mGridView.setDragController(mDragController);
        mGallery.setDragController(mDragController);
        mDeleteZone.setDragController(mDragController);

        // Returning true consumes the long press, so no ordinary click is delivered after the drag
        // starts.
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mGridView.startDrag(view);
                return true;
            }
        });

        mGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mGallery.startDrag(view);
                return true;
            }
        });

        // initLoader reuses a surviving loader with id 0 if there is one; onResume then restarts
        // it anyway.
        getLoaderManager().initLoader(0, null, mGalleryLoaderCallback);
    }

    /**
     * Relies on each grid item's pos being equal to its list index. After the removal, every later
     * item moves down one slot, so its pos drops by one: with A0, B1, C2, removing B leaves A, C
     * and sets C.pos to 1. The database write uses the removed item's own pos.
     */
    public void removeCategory(EditCategoryItem ci) {
        if (getActivity() != null) {
            ArrayAdapter<EditCategoryItem> adapter = (ArrayAdapter<EditCategoryItem>) mGridView.getAdapter();

            adapter.remove(ci);
            for (int i = ci.pos ; i < adapter.getCount() ; i++) {
                EditCategoryItem item = adapter.getItem(i);
                item.pos--;
            }

            // delete the item from db
            mModel.removePositionInDatabase(getActivity(), ci);
        }
    }

    /**
     * Expects a placeholder to sit at index pos while the later items still carry their old pos.
     * With A0 and then B1, a placeholder is inserted at 1, giving A, placeholder, B(1); calling
     * this with C and 1 gives A, C(1), B, and B.pos becomes 2.
     */
    public void updateDummyCategory(EditCategoryItem ci, int pos) {
        if (getActivity() != null) {
            ArrayAdapter<EditCategoryItem> adapter = (ArrayAdapter<EditCategoryItem>) mGridView.getAdapter();

            EditCategoryItem dummyItem = adapter.getItem(pos);
            // A copy is inserted so the item taken from the gallery keeps its own pos while the
            // grid copy gets the new index.
            EditCategoryItem newItem = new EditCategoryItem(ci);
            newItem.pos = pos;
            adapter.remove(dummyItem);
            adapter.insert(newItem, pos);

            for (int i = pos + 1 ; i < adapter.getCount() ; i++) {
                EditCategoryItem item = adapter.getItem(i);
                item.pos++;
            }

            // update the item in db
            mModel.updatePositionInDatabase(getActivity(), newItem);
        }
    }


    /**
     * Called on the main thread with the model's shared mItems. ArrayAdapter works on the list it
     * is given, so remove and insert in the methods above also change the model's list. A new
     * adapter replaces the previous one on every load.
     */
    @Override
    public void bindItems(ArrayList<EditCategoryItem> categories) {
        if (getActivity() != null) {
            mGridView.setAdapter(new ArrayAdapter<EditCategoryItem>(getActivity(), R.layout.category, 0, categories) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled view is rebound in place; a new one is inflated only when none is
                    // offered.
                    if (convertView == null) {
                        convertView = newView(getContext(), parent);
                    }

                    bindView(convertView, position);

                    return convertView;
                }

                protected View newView(Context context, ViewGroup parent) {
                    return LayoutInflater.from(context).inflate(R.layout.category, parent, false);
                }

                protected void bindView(View convertView, int position) {
                    EditCategoryItem item = getItem(position);

                    TextView label = (TextView) convertView.findViewById(R.id.categoryLabel);
                    label.setText(item.categoryDesc);

                    ImageView categoryIcon = (ImageView) convertView.findViewById(R.id.categoryIcon);
                    // The deal markers in the shared category layout are hidden on this screen.
                    convertView.findViewById(R.id.deal_hanger).setVisibility(View.GONE);
                    convertView.findViewById(R.id.num_deals).setVisibility(View.GONE);

                    // A null, blank or whitespace-only icon name shows the placeholder drawable
                    // instead; this includes dummy items, whose icon is null.
                    if (item.categoryIcon != null && item.categoryIcon.trim().length() > 0) {
                        // The icon name is appended to a fixed base address, and the image is
                        // handed to the downloader for this view.
                        String iconUrl = "http://images.example/category/icon/" + item.categoryIcon;
                        mImageDownloader.download(iconUrl, categoryIcon);
                    }
                    else {
                        categoryIcon.setImageResource(R.drawable.category_placeholder);
                    }

                    // The gallery's bindView sets the same kind of tag, so a view from either
                    // source carries its EditCategoryItem.
                    convertView.setTag(item);
                }
            });
        }
    }


    /**
     * Gallery adapter built on the shared categories adapter. For each row it adds an overlay flag
     * and an EditCategoryItem tag read from the current cursor row.
     */
    private class EditCategoriesAdapter extends CategoriesAdapter {

        public EditCategoriesAdapter(Context context, Cursor c) {
            super(context, c, true, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            String categoryId = cursor.getString(cursor.getColumnIndex("category_id"));
            String categoryDesc = cursor.getString(cursor.getColumnIndex("caption"));
            String categoryIcon = cursor.getString(cursor.getColumnIndex("icon"));
            int position = cursor.getInt(cursor.getColumnIndex("position"));

            View overlay = view.findViewById(R.id.overlay);
            // The overlay marks rows that already hold a grid slot (position >= 0); unplaced rows
            // have it hidden.
            if (position >= 0) {
                overlay.setVisibility(View.VISIBLE);
            }
            else {
                overlay.setVisibility(View.GONE);
            }

            EditCategoryItem item = new EditCategoryItem();

            item.categoryId = categoryId;
            item.categoryDesc = categoryDesc;
            item.categoryIcon = categoryIcon;
            item.pos = position;

            view.setTag(item);
        }

    }

    /**
     * The Handler is created on the thread that builds the fragment, so onChange runs there. The
     * registration with true also covers changes to URIs below the categories URI, and the
     * getActivity() check skips changes delivered after the fragment is detached.
     */
    private final ContentObserver mCategoriesChangesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                getLoaderManager().restartLoader(0, null, mGalleryLoaderCallback);
            }
        }
    };
}
