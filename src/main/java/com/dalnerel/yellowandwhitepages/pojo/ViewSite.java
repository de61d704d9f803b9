/*
 * Builds a site summary from a pull-parser stream, collecting its available pages and listings,
 * and stores them together. parseSpecific handles start tags of those two child elements and
 * forwards every event to the superclass. persist stores the site through the superclass and then
 * bulk-inserts the prepared values of each listing and page through the content resolver. After
 * that it notifies observers of the site's URI and returns that URI.
 */
package com.dalnerel.yellowandwhitepages.pojo;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ViewSite extends ContentValuesBasedPojo {
	
	public static final String SQL_TABLE = "ViewSite";
	
	public static final String VALUE_VIEWSITE = "ViewSite";
	public static final String VALUE_LOCALE = "locale";
	public static final String VALUE_MYSITEID = "mysiteId";
	public static final String VALUE_ISFOLDER = "isFolder";
	public static final String VALUE_THEMECODE = "themeCode";
	public static final String VALUE_TITLEBACKGROUNDCOLOR = "titleBackgroundColor";
	public static final String VALUE_TITLETEXTCOLOR = "titleTextColor";
	public static final String VALUE_NAVIGATIONITEMBACKGROUNDCOLOR = "navigationItemBackgroundColor";
	public static final String VALUE_NAVIGATIONITEMBACKGROUNDCOLORACTIVE = "navigationItemBackgroundColorActive";
	public static final String VALUE_NAVIGATIONITEMBACKGROUNDCOLORHOVER = "navigationItemBackgroundColorHover";
	public static final String VALUE_NAVIGATIONITEMTEXTCOLOR = "navigationItemTextColor";
	public static final String VALUE_NAVIGATIONITEMTEXTCOLORACTIVE = "navigationItemTextColorActive";
	public static final String VALUE_NAVIGATIONITEMTEXTCOLORHOVER = "navigationItemTextColorHover";
	public static final String VALUE_AVAILABLEPAGE = "availablePage";
	public static final String VALUE_AVAILABLELISTING = "availableListing";
		
	protected static final String[] stringValues = {VALUE_LOCALE, VALUE_MYSITEID, VALUE_ISFOLDER, VALUE_THEMECODE, VALUE_TITLEBACKGROUNDCOLOR, VALUE_TITLETEXTCOLOR, VALUE_NAVIGATIONITEMBACKGROUNDCOLOR, VALUE_NAVIGATIONITEMBACKGROUNDCOLORACTIVE, VALUE_NAVIGATIONITEMBACKGROUNDCOLORHOVER, VALUE_NAVIGATIONITEMTEXTCOLOR, VALUE_NAVIGATIONITEMTEXTCOLORACTIVE, VALUE_NAVIGATIONITEMTEXTCOLORHOVER, VALUE_AVAILABLEPAGE, VALUE_AVAILABLELISTING};
	protected final String mySiteId;

	public final List<AvailablePage> availablePages = new ArrayList<AvailablePage>();
	public final List<AvailableListing> availableListings = new ArrayList<AvailableListing>();
	
	/**
	 * Unlike the sibling classes, the site id is kept only in the field and not put into cv.
	 * generateUniqueId therefore returns null until a mysiteId value reaches cv.
	 */
	public ViewSite(String mySiteId) {
		super();
		this.mySiteId = mySiteId;
	}

	@Override
	public String[] getStringValues() {
		return stringValues;
	}

	@Override
	public String[] getIntValues() {
		return null;
	}

	@Override
	public String[] getLongValues() {
		return null;
	}

	@Override
	public String getName() {
		return SQL_TABLE;
	}

	@Override
	public String generateUniqueId() {
		return cv.getAsString(VALUE_MYSITEID);
	}
	
	@Override
	public boolean parseSpecific(XmlPullParser xpp) throws XmlPullParserException, IOException {
		if(xpp.getEventType() == XmlPullParser.START_TAG){
			if(xpp.getName().equals(VALUE_AVAILABLEPAGE)){
				AvailablePage tmp = new AvailablePage(mySiteId);
				tmp.getMessageFromXPP(xpp);
				availablePages.add(tmp);
			}
			else if(xpp.getName().equals("availableListing")){
				AvailableListing tmp = new AvailableListing(mySiteId);
				// The listing is parsed in full before the filter below, and a listing that fails
				// the filter is simply discarded.
				tmp.getMessageFromXPP(xpp);
				// keep only listings that have a zip or a location
				if(tmp.getCv().getAsString("zip") != null || tmp.getCv().getAsString("location") != null){
					availableListings.add(tmp);
				}
			}
		}
		return super.parseSpecific(xpp);
	}
	
	@Override
	public Uri persist(Context ctx) {
		// The superclass result is ignored; this method returns its own site URI.
		super.persist(ctx);
		// Arrays are sized to the lists and filled in list order, so index count matches each
		// element's position.
		ContentValues[] ac = new ContentValues[availableListings.size()];
		int count = 0;
		for (AvailableListing availableListing : availableListings) {
			ac[count] = availableListing.getPreparedContentValues();
			count++;
		}
		ContentValues[] ap = new ContentValues[availablePages.size()];
		count = 0;
		for (AvailablePage availablepage : availablePages) {
			ap[count] = availablepage.getPreparedContentValues();
			count++;
		}
		// Listings are inserted before pages, and both inserts run even when an array is empty.
		ctx.getContentResolver().bulkInsert(Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/availableListing"), ac);
		ctx.getContentResolver().bulkInsert(Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/availablePage"), ap);
		// Notifies observers only after both inserts, so anyone reloading on the change sees the
		// new rows.
		ctx.getContentResolver().notifyChange(Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/ViewSite/" + mySiteId), null);
		return Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/ViewSite/" + mySiteId);
	}
}
