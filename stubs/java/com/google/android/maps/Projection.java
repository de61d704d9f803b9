// Stand-in for the maps v1 add-on interface com.google.android.maps.Projection:
// converts between map points and screen pixels of a MapView.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Only the two conversions exist here; the add-on's Projection also declares
 * metersToEquatorPixels.
 */
public interface Projection {

    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
