/*
 * Map overlay item holding only a point and an integer position; the OverlayItem title and snippet
 * are passed as empty strings.
 */
package com.dalnerel.yellowandwhitepages.util.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class DealOverlayItem extends OverlayItem
{
        int position;

        public DealOverlayItem(GeoPoint point, int thePosition)
        {
                super(point, "", "");
                position = thePosition;
        }

        public int getPosition() {
                return position;
        }
}
