/*
 * Map overlay item holding a listing's display data: a title, text, coordinates and address kept
 * as strings, two identifiers, a deal flag and a position, each readable through getters and most
 * replaceable through setters.
 */
package com.dalnerel.yellowandwhitepages.util.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class ListingOverlayItem extends OverlayItem
{
        String title = null;
        String listingItem = null;
        /**
         * Coordinates are kept as the strings given and are never compared with the GeoPoint;
         * setLatitude and setLongitude change only these strings, not the point the item is drawn
         * at.
         */
        String latitude = null;
        String longitude = null;
        String address = null;
        String mySiteId = null;
        String shortPageId = null;

        /**
         * hasDeal and position are fixed at construction, as neither has a setter.
         */
        boolean hasDeal;
        int position;

        public ListingOverlayItem(GeoPoint point, String theTitle, String theText, String lat, String lng, String addr,  String siteId, String pageId, boolean theHasDeal, int thePosition)
        {
                // The OverlayItem title and snippet stay empty; getTitle and getListingItem return
                // this class's own fields instead.
                super(point, "", "");
                title = theTitle;
                listingItem = theText;
                latitude = lat;
                longitude= lng;
                address = addr;
                mySiteId = siteId;
                shortPageId= pageId;
                hasDeal = theHasDeal;
                position = thePosition;
        }

        public String getTitle() {
                return title;
        }

        public String getListingItem() {
                return listingItem;
        }

        public void setTitle(String theText) {
                title = theText;
        }

        public void setListingItem(String theText) {
                listingItem = theText;
        }

        public String getLatitude() {
                return latitude;
        }

        public String getLongitude() {
                return longitude;
        }

        public void setLatitude(String lat) { latitude = lat; }
        public void setLongitude(String lng) { longitude= lng; }
        public String getAddress() { return address; }
        public void setAddress(String addr) { address = addr; }
        public String getMySiteId() { return mySiteId; }
        public String getShortPageId() { return shortPageId; }
        public void setMySiteId(String siteId) { mySiteId= siteId; }
        public void setShortPageId(String pageId) { shortPageId= pageId; }
        public boolean hasDeal() { return hasDeal; }
        public int getPosition() { return position; }

}
