/*
 * A frame layout that passes its touch interception, touch handling and drawing to its
 * DragController, drawing the dragged bitmap after the children so it appears on top.
 * setDragController must be called before the layer gets any touch or draw call; it also gives the
 * controller this layer for coordinate conversion and redraws.
 */
package com.dalnerel.yellowandwhitepages.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds the drag sources and targets. It hands its touch events to the DragController and draws
 * the dragged view above its children.
 */
public class DragLayer extends FrameLayout {

    private DragController mDragController;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController controller) {
        mDragController = controller;
        // Links the two both ways; the controller needs the layer to convert coordinates and to
        // invalidate.
        controller.setDragLayer(this);
    }

    public DragController getDragController() {
        return mDragController;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragController.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mDragController.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, then the bitmap, so the bitmap lies above them.
        super.dispatchDraw(canvas);
        mDragController.drawDragView(canvas);
    }
}
