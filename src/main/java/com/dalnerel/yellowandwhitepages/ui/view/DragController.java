/*
 * Holds the state of a single drag, fed by the DragLayer's touch callbacks. A down event records
 * the finger position, and startDrag snapshots a view into a bitmap and fixes where the finger
 * holds it. Each move redraws the bitmap, updates the drop target under the finger, and may start
 * edge scrolling; up or cancel ends the drag. setDragLayer, setScrollView and setDragScoller must
 * all be called before the first drag, since moves use these objects without null checks.
 */
package com.dalnerel.yellowandwhitepages.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.dalnerel.yellowandwhitepages.all.R;

import java.util.ArrayList;

/**
 * Runs one drag at a time. A bitmap of the dragged view follows the finger inside the DragLayer,
 * which forwards its touch events here; the drop targets under the finger are told about it.
 */
public class DragController {

    /** The source keeps the item until a target takes it (the grid moving its own cell). */
    public static final int DRAG_ACTION_MOVE = 0;
    /** The source keeps the item; a target gets a copy (the gallery). */
    public static final int DRAG_ACTION_COPY = 1;

    /**
     * Delay in milliseconds before the first edge scroll and between repeats.
     */
    private static final int SCROLL_DELAY = 600;

    private static final int SCROLL_NONE = 0;
    private static final int SCROLL_UP = 1;
    private static final int SCROLL_DOWN = 2;

    /**
     * A view that can take drops. Coordinates are in the target's own view.
     */
    public interface DropTarget {
        void onDragEnter(DragSource source, Object dragInfo);
        void onDragOver(DragSource source, int x, int y, Object dragInfo);
        /** The finger left the target, or the drag ended over it (after onDrop, if any). */
        void onDragExit(DragSource source, Object dragInfo);
        boolean acceptDrop(DragSource source, Object dragInfo);
        void onDrop(DragSource source, int x, int y, Object dragInfo);
    }

    public interface DragListener {
        void onDragStart(DragSource source, Object info, int dragAction);
        void onDragEnd();
    }

    /**
     * The handler is bound to the looper of the thread that builds the controller, so scroll
     * runnables run on that thread.
     */
    private final Handler mHandler = new Handler();
    private final ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
    /**
     * Height in pixels of the band at the top and bottom of the scroll view that triggers
     * scrolling.
     */
    private final int mScrollZone;

    private DragLayer mDragLayer;
    private DragListener mListener;
    private View mScrollView;
    private DragScroller mDragScroller;

    /**
     * Set from startDrag until endDrag; while it is set, the layer intercepts every touch.
     */
    private boolean mDragging;
    private DragSource mDragSource;
    private Object mDragInfo;
    private Bitmap mDragBitmap;
    private final Paint mDragPaint = new Paint();

    /** Last down position, in DragLayer coordinates. */
    private float mMotionDownX;
    private float mMotionDownY;
    /** Finger position inside the dragged view. */
    private int mTouchOffsetX;
    private int mTouchOffsetY;
    private int mLastX;
    private int mLastY;

    /**
     * The target the finger was over at the last move, or null; drop() offers the item to this
     * target.
     */
    private DropTarget mLastDropTarget;
    private final int[] mDropCoordinates = new int[2];
    /**
     * Reused by startDrag, findDropTarget and checkScroll, each of which overwrites it, so it
     * holds only the last computed rect.
     */
    private final Rect mRect = new Rect();

    private int mScrollState = SCROLL_NONE;

    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Any state other than up scrolls down; the runnable is only posted for the up and
            // down states.
            if (mScrollState == SCROLL_UP) {
                mDragScroller.scrollUp();
            } else {
                mDragScroller.scrollDown();
            }
            // The runnable reposts itself until checkScroll or endDrag removes it, so a resting
            // finger keeps scrolling.
            mHandler.postDelayed(this, SCROLL_DELAY);
        }
    };

    public DragController(Context context) {
        mScrollZone = context.getResources().getDimensionPixelSize(R.dimen.scroll_zone);
    }

    /**
     * Starts dragging v, which must lie inside the DragLayer. The finger is taken to be where the
     * last touch went down.
     */
    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        // A full-size copy of v as it looks now; ARGB_8888 keeps transparency. A view with zero
        // width or height makes createBitmap throw.
        mDragBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(mDragBitmap));
        // Clears a tint left over from the previous drag.
        mDragPaint.setColorFilter(null);

        mRect.set(0, 0, v.getWidth(), v.getHeight());
        // Converts v's bounds into layer coordinates by walking up its parents, which is why v
        // must lie inside the layer.
        mDragLayer.offsetDescendantRectToMyCoords(v, mRect);
        mLastX = (int) mMotionDownX;
        mLastY = (int) mMotionDownY;
        // For example, a down at (120, 300) on a view whose layer bounds start at (100, 250) gives
        // an offset of (20, 50). The bitmap is then drawn at the finger minus (20, 50), so it
        // stays under the same spot.
        mTouchOffsetX = mLastX - mRect.left;
        mTouchOffsetY = mLastY - mRect.top;

        mDragSource = source;
        mDragInfo = dragInfo;
        mDragging = true;
        mLastDropTarget = null;

        if (mListener != null) {
            // The listener is told before the first move, so a listener such as the delete zone
            // becomes visible before targets are looked up.
            mListener.onDragStart(source, dragInfo, dragAction);
        }
        // Redraws so the bitmap appears before the finger moves.
        mDragLayer.invalidate();
    }

    /** Targets added later are looked up first. */
    public void addDropTarget(DropTarget target) {
        mDropTargets.add(target);
    }

    public void setDragListener(DragListener listener) {
        mListener = listener;
    }

    /** The view whose top and bottom edges scroll it while the finger rests there. */
    public void setScrollView(View v) {
        mScrollView = v;
    }

    public void setDragScoller(DragScroller scroller) {
        mDragScroller = scroller;
    }

    void setDragLayer(DragLayer layer) {
        mDragLayer = layer;
    }

    /** Tints the dragged bitmap; null clears it. */
    void setDragViewColorFilter(ColorFilter filter) {
        mDragPaint.setColorFilter(filter);
        // Redraws so the tint shows at once rather than at the next move.
        mDragLayer.invalidate();
    }

    /**
     * While a drag runs, the layer takes the events from its children; the first one is handled
     * here because it never reaches onTouchEvent.
     */
    boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDragging) {
            // Returning true sends later events to onTouchEvent and a cancel to the child that had
            // the touch.
            onTouchEvent(ev);
            return true;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The position is recorded on every down, before any child handles it, so a startDrag
            // called from a long press knows where the finger is.
            mMotionDownX = ev.getX();
            mMotionDownY = ev.getY();
        }
        // Not intercepting lets the children handle taps and long presses normally.
        return false;
    }

    boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return false;
        }
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                moveDrag(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // This final move puts the target under the release point before the drop is
                // offered.
                moveDrag(x, y);
                drop();
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel drops nothing and calls onDropCompleted on no source; it only exits the
                // target and ends the drag.
                endDrag();
                break;
        }
        return true;
    }

    void drawDragView(Canvas canvas) {
        if (mDragging) {
            // The bitmap is drawn at the finger minus the touch offset, with the current tint.
            canvas.drawBitmap(mDragBitmap, mLastX - mTouchOffsetX, mLastY - mTouchOffsetY, mDragPaint);
        }
    }

    private void moveDrag(int x, int y) {
        mLastX = x;
        mLastY = y;
        mDragLayer.invalidate();

        final DropTarget target = findDropTarget(x, y);
        // Exit is called on the old target before enter on the new one, and only when the target
        // changes.
        if (target != mLastDropTarget) {
            if (mLastDropTarget != null) {
                mLastDropTarget.onDragExit(mDragSource, mDragInfo);
            }
            if (target != null) {
                target.onDragEnter(mDragSource, mDragInfo);
            }
            mLastDropTarget = target;
        }
        if (target != null) {
            // onDragOver gets target-local coordinates, which findDropTarget stored for this
            // target.
            target.onDragOver(mDragSource, mDropCoordinates[0], mDropCoordinates[1], mDragInfo);
        }

        checkScroll(x, y);
    }

    /** Offers the drop to the target under the finger, then tells the source how it went. */
    private void drop() {
        final DropTarget target = mLastDropTarget;
        boolean success = false;
        if (target != null) {
            success = target.acceptDrop(mDragSource, mDragInfo);
            if (success) {
                // The coordinates are those of the last move, which ACTION_UP made the release
                // point.
                target.onDrop(mDragSource, mDropCoordinates[0], mDropCoordinates[1], mDragInfo);
            }
        }
        // Targets are views, so the cast holds. With no target, the source gets null and false.
        mDragSource.onDropCompleted((View) target, success);
    }

    private void endDrag() {
        // Guards against a second end, such as a cancel after an up.
        if (!mDragging) {
            return;
        }
        mDragging = false;
        if (mLastDropTarget != null) {
            // The target under a drop is exited here, after onDrop, so it can clear its hover
            // state.
            mLastDropTarget.onDragExit(mDragSource, mDragInfo);
            mLastDropTarget = null;
        }
        // Stops edge scrolling that may still be pending.
        mHandler.removeCallbacks(mScrollRunnable);
        mScrollState = SCROLL_NONE;
        mDragBitmap = null;
        mDragSource = null;
        mDragInfo = null;
        if (mListener != null) {
            mListener.onDragEnd();
        }
        mDragLayer.invalidate();
    }

    /**
     * The shown target under (x, y), in DragLayer coordinates; mDropCoordinates gets the point in
     * the target's own coordinates. Targets are views.
     */
    private DropTarget findDropTarget(int x, int y) {
        // The loop walks backwards, so where targets overlap, the one added later wins.
        for (int i = mDropTargets.size() - 1; i >= 0; i--) {
            final DropTarget target = mDropTargets.get(i);
            final View view = (View) target;
            // Targets that are not shown, such as a hidden delete zone, are skipped.
            if (!view.isShown()) {
                continue;
            }
            mRect.set(0, 0, view.getWidth(), view.getHeight());
            mDragLayer.offsetDescendantRectToMyCoords(view, mRect);
            if (mRect.contains(x, y)) {
                // For example, a finger at (300, 800) over a target whose layer bounds start at
                // (0, 600) gives (300, 200).
                mDropCoordinates[0] = x - mRect.left;
                mDropCoordinates[1] = y - mRect.top;
                return target;
            }
        }
        return null;
    }

    /** Scrolls after SCROLL_DELAY, and again every SCROLL_DELAY, while the finger stays in a zone. */
    private void checkScroll(int x, int y) {
        mRect.set(0, 0, mScrollView.getWidth(), mScrollView.getHeight());
        mDragLayer.offsetDescendantRectToMyCoords(mScrollView, mRect);

        int state = SCROLL_NONE;
        // A finger outside the scroll view's horizontal span never scrolls.
        if (x >= mRect.left && x < mRect.right) {
            // For example, with a view from y 200 to 1000 and a 50-pixel zone, y 200–249 scrolls
            // up and y 950–999 scrolls down.
            if (y >= mRect.top && y < mRect.top + mScrollZone) {
                state = SCROLL_UP;
            } else if (y < mRect.bottom && y >= mRect.bottom - mScrollZone) {
                state = SCROLL_DOWN;
            }
        }
        // Only a change of state reschedules the scroll, so moves within one zone do not postpone
        // it.
        if (state != mScrollState) {
            mHandler.removeCallbacks(mScrollRunnable);
            mScrollState = state;
            if (state != SCROLL_NONE) {
                mHandler.postDelayed(mScrollRunnable, SCROLL_DELAY);
            }
        }
    }
}
