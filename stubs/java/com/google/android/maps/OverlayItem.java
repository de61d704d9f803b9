// Stand-in for the maps v1 add-on class com.google.android.maps.OverlayItem:
// one marker of an ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected Drawable mMarker = null;

    /**
     * The snippet argument is dropped in this stub. The add-on's OverlayItem keeps it and returns
     * it from getSnippet, which this class lacks.
     */
    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    /** The marker is drawn with its bounds placed on the item's point; null uses the overlay's default. */
    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    public Drawable getMarker() {
        return mMarker;
    }
}
