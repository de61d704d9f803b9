package com.dalnerel.yellowandwhitepages.ui.view;

/**
 * Declares argument-less callbacks that ask an implementer to scroll up or down.
 */
public interface DragScroller {
    void scrollUp();
    void scrollDown();
}
