/*
 * A Gallery that can start drags through an injected DragController; it takes no action when a
 * drop completes.
 */
package com.dalnerel.yellowandwhitepages.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Gallery;

public class DragGallery extends Gallery implements DragSource {
    
    private DragController mDragController;
    
    public DragGallery(Context context) {
        super(context);
    }

    public DragGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController dragger) {
        mDragController = dragger;
    }

    public void onDropCompleted(View target, boolean success) {
    }

    public void startDrag(View v) {
        // setDragController must have been called first. The controller receives the view, this
        // gallery as the source, the view's tag and the copy action.
        mDragController.startDrag(v, this, v.getTag(), DragController.DRAG_ACTION_COPY);
    }

}
