// Stand-in for the maps v1 add-on class com.google.android.maps.Overlay:
// a layer drawn over a MapView that may take taps.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * The add-on's Overlay also has touch, key and trackball handlers and a timed draw that returns a
 * boolean; none of these exist here.
 */
public abstract class Overlay {

    /** Draws the layer; called twice per frame, first with shadow true. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Returns true when the layer used the tap. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
