/*
 * Acts as a drag source for its own cells, a drop target, and a scroller for the controller's edge
 * zones. During a drag it keeps one placeholder item in its ArrayAdapter and moves it slot by slot
 * under the finger. A drop replaces the placeholder with a dummy item at that slot and passes the
 * dropped item and that slot to the fragment. A cell moved within the grid is first removed
 * through the fragment, which is why the slot is adjusted for the cell's old position.
 */
package com.dalnerel.yellowandwhitepages.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.EditCategoriesFragment;
import com.dalnerel.yellowandwhitepages.ui.EditCategoriesModel;
import com.dalnerel.yellowandwhitepages.ui.EditCategoryItem;

/**
 * The home categories grid. Its cells are dragged from here; a drag over it shows a placeholder at
 * the slot under the finger, and a drop there stores the item at that slot.
 */
public class DropGridView extends GridView implements DragSource, DragController.DropTarget, DragScroller {

    private static final int SCROLL_DURATION = 300;

    /**
     * Distance in pixels of each edge scroll step.
     */
    private final int mScrollDistance;

    private DragController mDragController;
    private EditCategoriesFragment mFragment;

    /**
     * Shown at the hovered slot during a drag, or null. It leaves the pos of the items after it
     * unchanged, as updateDummyCategory expects.
     */
    private EditCategoryItem mPlaceholder;

    public DropGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScrollDistance = getResources().getDimensionPixelSize(R.dimen.scroll_distance);
    }

    public void setFragment(EditCategoriesFragment fragment) {
        mFragment = fragment;
    }

    public void setDragController(DragController dragger) {
        mDragController = dragger;
    }

    /** v is a cell; its tag is the adapter's own item. */
    public void startDrag(View v) {
        // This is always a move drag, so the delete zone shows and accepts this cell.
        mDragController.startDrag(v, this, v.getTag(), DragController.DRAG_ACTION_MOVE);
    }

    public void onDropCompleted(View target, boolean success) {
        // Moves are stored in onDrop and removals by the delete zone, so nothing is left to do.
    }

    public void scrollUp() {
        // A negative distance scrolls towards the top.
        smoothScrollBy(-mScrollDistance, SCROLL_DURATION);
    }

    public void scrollDown() {
        smoothScrollBy(mScrollDistance, SCROLL_DURATION);
    }

    public void onDragEnter(DragSource source, Object dragInfo) {
        // The placeholder is placed by onDragOver.
    }

    /** Moves the placeholder to the cell under the finger, or to the end past the last cell. */
    public void onDragOver(DragSource source, int x, int y, Object dragInfo) {
        final ArrayAdapter<EditCategoryItem> adapter = getCategoryAdapter();
        // -1 when no placeholder is shown.
        final int current = mPlaceholder == null ? -1 : adapter.getPosition(mPlaceholder);

        int slot = pointToPosition(x, y);
        if (slot == INVALID_POSITION) {
            // A gap between cells keeps the slot.
            if (!isPastLastCell(x, y)) {
                return;
            }
            // Past the last cell means the end. With 10 items including the placeholder, the slot
            // is 9, because removing the placeholder first leaves 9 items; with no placeholder, it
            // is 10.
            slot = adapter.getCount() - (current >= 0 ? 1 : 0);
        }
        // Nothing changes when the placeholder is already at that slot, so moves within one cell
        // leave the adapter alone.
        if (slot == current) {
            return;
        }
        if (current >= 0) {
            // The placeholder is removed before the insert, and the new one ends up at slot in the
            // resulting list.
            adapter.remove(mPlaceholder);
        }
        mPlaceholder = EditCategoriesModel.getDummyCategoryItem(slot);
        adapter.insert(mPlaceholder, slot);
    }

    public void onDragExit(DragSource source, Object dragInfo) {
        if (mPlaceholder != null) {
            // The placeholder is removed whenever the finger leaves, so no placeholder is left
            // behind once a drag ends.
            getCategoryAdapter().remove(mPlaceholder);
            mPlaceholder = null;
        }
    }

    /** A drop needs a slot, which the finger may not have found yet (e.g. over a gap). */
    public boolean acceptDrop(DragSource source, Object dragInfo) {
        // A refused drop makes the controller report failure and skip onDrop.
        return mPlaceholder != null;
    }

    /**
     * A cell moved inside the grid leaves its old place first, so the database closes that
     * position before it opens the new one.
     */
    public void onDrop(DragSource source, int x, int y, Object dragInfo) {
        final EditCategoryItem item = (EditCategoryItem) dragInfo;
        final ArrayAdapter<EditCategoryItem> adapter = getCategoryAdapter();

        // The slot is read before the removal, in the list that still holds the placeholder.
        int slot = adapter.getPosition(mPlaceholder);
        adapter.remove(mPlaceholder);
        mPlaceholder = null;

        if (source == this) {
            // slot counts the item still in its old place
            if (slot > item.pos) {
                slot--;
            }
            // The item is removed through the fragment before the insert below, so its old
            // position is freed first.
            mFragment.removeCategory(item);
        }

        // The shown list gets a dummy item at slot, and updateDummyCategory then receives the
        // dropped item and that slot.
        adapter.insert(EditCategoriesModel.getDummyCategoryItem(slot), slot);
        mFragment.updateDummyCategory(item, slot);
    }

    /** Below or right of the last cell, with the end of the grid in view. */
    private boolean isPastLastCell(int x, int y) {
        // Only when the last item is laid out can the last child mark the end of the list.
        if (getLastVisiblePosition() != getCount() - 1) {
            return false;
        }
        final View last = getChildAt(getChildCount() - 1);
        // With no children, any point counts as past the end. Otherwise the point must be below
        // the last cell's bottom, or to the right of it and not above its top.
        return last == null || y > last.getBottom() || (y >= last.getTop() && x > last.getRight());
    }

    @SuppressWarnings("unchecked")
    private ArrayAdapter<EditCategoryItem> getCategoryAdapter() {
        // The adapter set on the grid must be an ArrayAdapter of EditCategoryItem; any other
        // adapter throws ClassCastException here.
        return (ArrayAdapter<EditCategoryItem>) getAdapter();
    }
}
