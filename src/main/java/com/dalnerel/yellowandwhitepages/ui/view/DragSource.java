package com.dalnerel.yellowandwhitepages.ui.view;

import android.view.View;

/**
 * Interface to be implemented by any view that wishes to be a drag source.
 */
public interface DragSource {

    /**
     * This method is called to notify the source object that the drop had been completed.
     *
     * @param target The object where the View was dropped.
     * @param success Whether the drop was successful.
     */
    void onDropCompleted(View target, boolean success);

    /**
     * Used by the DragController to set the object to call during drag events.
     * 
     * @param dragger The drag controller currently controlling the drag.
     */
    void setDragController(DragController dragger);

}
