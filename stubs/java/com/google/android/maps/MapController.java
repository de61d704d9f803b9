// Stand-in for the maps v1 add-on class com.google.android.maps.MapController:
// moves and zooms its MapView.
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
    }

    /** Moves to the point at once; the stand-in does not animate. */
    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }

    /** Returns the zoom level set, kept within the map's range. */
    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    /** Takes the highest zoom level at which the spans fit the view around the current centre. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.zoomToSpan(latSpanE6, lonSpanE6);
    }
}
