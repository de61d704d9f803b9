/*
 * Builds a popup window from an inflated layout and fills it with one row per added action item.
 * On show(), it measures that content against the screen to choose the side of the anchor, the
 * height the list may scroll in, and where the window and its arrow go. Items must be added before
 * show(), since show() measures only the rows that exist then. The popup closes on an outside
 * touch or through dismiss().
 */
package com.dalnerel.yellowandwhitepages.ui;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;

/**
 * A popup list of {@link ActionItem}s shown next to an anchor view, with an arrow pointing at it.
 * It opens below the anchor, or above it when there is more room there.
 */
public class QuickAction {
    private final View mAnchor;
    private final LayoutInflater mInflater;
    private final View mRootView;
    private final View mScroller;
    private final ViewGroup mTrack;
    private final ImageView mArrowUp;
    private final ImageView mArrowDown;
    private final PopupWindow mWindow;

    public QuickAction(View anchor) {
        mAnchor = anchor;
        mInflater = LayoutInflater.from(anchor.getContext());
        // The view is inflated with no parent because the popup window, not a view hierarchy,
        // holds it.
        mRootView = mInflater.inflate(R.layout.popup_menu, null);
        mScroller = mRootView.findViewById(R.id.scroller);
        mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
        mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
        mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);

        mWindow = new PopupWindow(anchor.getContext());
        mWindow.setContentView(mRootView);
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background is needed for a touch outside to close the popup.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setTouchable(true);
        // Focusable lets the popup take key events such as back, which closes it.
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem action) {
        // The row is inflated against mTrack with attachToRoot false, so its layout params fit the
        // track; it is then added by hand below.
        View item = mInflater.inflate(R.layout.popup_action_item, mTrack, false);
        ((ImageView) item.findViewById(R.id.icon)).setImageDrawable(action.getIcon());
        ((TextView) item.findViewById(R.id.title)).setText(action.getTitle());
        // Only the item's listener is wired, so a click leaves the popup open unless that listener
        // calls dismiss().
        item.setOnClickListener(action.getListener());
        mTrack.addView(item);
    }

    public void show() {
        int[] location = new int[2];
        mAnchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(),
                location[1] + mAnchor.getHeight());
        DisplayMetrics metrics = mAnchor.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        int roomAbove = anchorRect.top;
        int roomBelow = screenHeight - anchorRect.bottom;
        // Ties go below. With the anchor exactly in the middle, roomAbove equals roomBelow and
        // onTop is false.
        boolean onTop = roomAbove > roomBelow;
        ImageView arrow = onTop ? mArrowDown : mArrowUp;
        mArrowUp.setVisibility(onTop ? View.GONE : View.VISIBLE);
        mArrowDown.setVisibility(onTop ? View.VISIBLE : View.GONE);

        // The height is reset first, because an earlier show() may have left a fixed height from a
        // smaller room.
        mScroller.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        measureRoot(screenWidth);
        // A list taller than the room scrolls.
        int room = onTop ? roomAbove : roomBelow;
        if (mRootView.getMeasuredHeight() > room) {
            // For example, with room 500, an arrow 20 high and a list measuring 800, the scroller
            // gets 480, so the list plus the arrow fills the room.
            mScroller.getLayoutParams().height = Math.max(0, room - arrow.getMeasuredHeight());
            measureRoot(screenWidth);
        }
        int rootWidth = mRootView.getMeasuredWidth();
        int rootHeight = mRootView.getMeasuredHeight();

        // Centred on the anchor, kept on screen.
        int x = Math.max(0, Math.min(anchorRect.centerX() - rootWidth / 2, screenWidth - rootWidth));
        // Above the anchor, the popup's bottom edge meets the anchor's top; below it, the popup's
        // top edge meets the anchor's bottom.
        int y = onTop ? anchorRect.top - rootHeight : anchorRect.bottom;

        // The arrow points at the middle of the anchor.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) arrow.getLayoutParams();
        // The margin is measured from the popup's left edge. With the popup at 680, the anchor
        // centre at 1000 and an arrow 30 wide, it is 1000-680-15=305. It is clamped so the arrow
        // stays within the popup.
        params.leftMargin = Math.max(0, Math.min(anchorRect.centerX() - x - arrow.getMeasuredWidth() / 2,
                rootWidth - arrow.getMeasuredWidth()));
        arrow.setLayoutParams(params);

        // x and y are screen coordinates, as returned by getLocationOnScreen; NO_GRAVITY makes
        // them the popup's top-left corner.
        mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
    }

    private void measureRoot(int screenWidth) {
        // The width may be at most the screen width, and the height is unbounded, so the full list
        // height is known.
        mRootView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
