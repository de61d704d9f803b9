/*
 * Acts as both a drag listener and a drop target. When the controller starts a move drag, the zone
 * fades and slides in; when the drag ends, it slides back out and hides. While the finger is over
 * it, the dragged bitmap is tinted, and a drop hands the item to the fragment for removal.
 * setFragment and setDragController must be called before any drag reaches it.
 */
package com.dalnerel.yellowandwhitepages.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.EditCategoriesFragment;
import com.dalnerel.yellowandwhitepages.ui.EditCategoryItem;

/**
 * The trash. It slides in while a grid cell is dragged and removes the cell dropped on it. Gallery
 * items (copies, pos -1) are refused.
 */
public class DeleteZone extends ImageView implements DragController.DropTarget, DragController.DragListener, TweenCallback {

    /** Values of the direction attribute: the axis the zone slides along. */
    private static final int DIRECTION_VERTICAL = 0;
    private static final int DIRECTION_HORIZONTAL = 1;

    /**
     * Duration in milliseconds of each fade and slide.
     */
    private static final int TWEEN_DURATION = 200;

    private final int mDirection;
    private final ColorFilter mHoverFilter;

    private EditCategoriesFragment mFragment;
    private DragController mDragController;

    /** True while a grid cell is dragged. */
    private boolean mTrashMode;
    private ValueAnimator mTween;

    public DeleteZone(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DeleteZone);
        // Defaults to vertical when the layout sets no direction.
        mDirection = a.getInt(R.styleable.DeleteZone_direction, DIRECTION_VERTICAL);
        a.recycle();
        // SRC_ATOP paints the colour only over the drag bitmap's opaque pixels, so the bitmap
        // keeps its shape.
        mHoverFilter = new PorterDuffColorFilter(getResources().getColor(R.color.delete_color_filter), PorterDuff.Mode.SRC_ATOP);
    }

    public void setFragment(EditCategoriesFragment fragment) {
        mFragment = fragment;
    }

    public void setDragController(DragController dragger) {
        mDragController = dragger;
    }

    public void onDragStart(DragSource source, Object info, int dragAction) {
        // A copy drag starts no trash mode, so the zone stays hidden and acceptDrop refuses it.
        if (dragAction == DragController.DRAG_ACTION_MOVE) {
            mTrashMode = true;
            tween(true);
        }
    }

    public void onDragEnd() {
        // Only a drag that showed the zone hides it again.
        if (mTrashMode) {
            mTrashMode = false;
            tween(false);
        }
    }

    public void onDragEnter(DragSource source, Object dragInfo) {
        setSelected(true);
        // The tint goes on the dragged bitmap, not on the zone. onDragExit clears it, and the
        // controller calls onDragExit after every drop over the zone too.
        mDragController.setDragViewColorFilter(mHoverFilter);
    }

    public void onDragOver(DragSource source, int x, int y, Object dragInfo) {
    }

    public void onDragExit(DragSource source, Object dragInfo) {
        setSelected(false);
        mDragController.setDragViewColorFilter(null);
    }

    public boolean acceptDrop(DragSource source, Object dragInfo) {
        // A refusal makes the controller report failure to the source and skip onDrop.
        return mTrashMode;
    }

    public void onDrop(DragSource source, int x, int y, Object dragInfo) {
        // dragInfo must be an EditCategoryItem; DropGridView.startDrag passes the cell's tag as
        // this value.
        mFragment.removeCategory((EditCategoryItem) dragInfo);
    }

    /** Fades and slides in (or out) from where the zone is now. */
    private void tween(boolean in) {
        if (mTween != null) {
            // A running tween is cancelled so two never overlap. Its end listener still runs
            // onTweenFinished, which hides the zone only when it is fully faded.
            mTween.cancel();
        }
        // A hidden zone starts from 0 whatever its alpha; a visible one continues from its current
        // alpha. For example, a zone cancelled at alpha 0.6 while going out runs from 0.6 to 1
        // when it comes back in.
        final float from = getVisibility() == VISIBLE ? getAlpha() : 0f;
        mTween = ValueAnimator.ofFloat(from, in ? 1f : 0f);
        mTween.setDuration(TWEEN_DURATION);
        mTween.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float value = (Float) animation.getAnimatedValue();
                // Alpha and slide always add to 1, so at alpha 0.25 the zone sits 75% of its size
                // off its place.
                onTweenValueChanged(value, 1f - value);
            }
        });
        mTween.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onTweenFinished();
            }
        });
        // The start values are applied before start(), so the first drawn frame already has the
        // starting position.
        onTweenValueChanged(from, 1f - from);
        onTweenStarted();
        mTween.start();
    }

    public void onTweenStarted() {
        // The zone is made visible even when tweening out, so the fade can be seen;
        // onTweenFinished hides it afterwards.
        setVisibility(VISIBLE);
    }

    /** slide is the part of the zone's size it is moved off its place, towards the bottom or end. */
    public void onTweenValueChanged(float alpha, float slide) {
        setAlpha(alpha);
        if (mDirection == DIRECTION_HORIZONTAL) {
            // A positive translation moves right or down, so a fully hidden zone sits one full
            // size towards the end or the bottom.
            setTranslationX(slide * getWidth());
        } else {
            setTranslationY(slide * getHeight());
        }
    }

    /** A zone faded out completely is hidden, so it takes no drops. */
    public void onTweenFinished() {
        // After a full tween in, alpha is 1 and the zone stays visible; after a full tween out,
        // alpha is exactly 0.
        if (getAlpha() == 0f) {
            setVisibility(INVISIBLE);
        }
    }
}
