/*
 * Immutable holder for one quick action entry: the icon and title to show, and the listener that a
 * tap goes to. All three are fixed when the entry is constructed.
 */
package com.dalnerel.yellowandwhitepages.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a {@link QuickAction}: icon, title and what a tap does.
 */
public class ActionItem {
    private final Drawable mIcon;
    private final String mTitle;
    private final View.OnClickListener mListener;

    /**
     * The values are stored exactly as given; nothing is checked for null.
     */
    public ActionItem(Drawable icon, String title, View.OnClickListener listener) {
        mIcon = icon;
        mTitle = title;
        mListener = listener;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getTitle() {
        return mTitle;
    }

    public View.OnClickListener getListener() {
        return mListener;
    }
}
