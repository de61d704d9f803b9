/*
 * Holds a parsed search response and stores its listings. Each listing start tag creates a
 * ListingItem carrying this object's sortedType and pagesType; the item parses its own element and
 * is added to listingItems. persist copies the query parameters and country onto every item,
 * bulk-inserts the items into the listing table through the content resolver, notifies a URI
 * ending in sortedType, and then calls the base persist. getItemCount prefers the server's total
 * count over the number of parsed items.
 */
package com.dalnerel.yellowandwhitepages.pojo;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parsed search results holding the listing items
 *
 */
public class Results extends ContentValuesBasedPojo {

	public static final String VALUE_RESULTS = "results";
	public static final String VALUE_LISTINGS = "listings";
	public static final String VALUE_LISTING = "listing";
	public static final String VALUE_BASEURL = "baseURL";
	public static final String VALUE_INFOMESSAGE = "infoMessage";
	public static final String VALUE_TOTALNUMBEROFRESULTS = "totalNumberOfResults";
	public static final String VALUE_SHOWDISTANCETAB = "showDistanceTab";

	public final List<ListingItem> listingItems = new ArrayList<ListingItem>();
	//the sorted type for the obtained listing items
	public Integer sortedType = null;
	public Integer pagesType = null;
	public String paramLatitude = null;
	public String paramLongitude = null;
	public String paramWhere = null;
	public String paramWhat = null;
	public String country = null;

	private static final HashMap<String, String[]> attributeMapping = new HashMap<String, String[]>();
	static {
		// Reads the showDistanceTab attribute from the results element; both mapping getters
		// return this one map.
		attributeMapping.put(VALUE_RESULTS, new String[] { VALUE_SHOWDISTANCETAB });
	}

	public static final String[] stringValues = new String[] { VALUE_BASEURL, VALUE_INFOMESSAGE, VALUE_SHOWDISTANCETAB };
	public static final String[] intValues = new String[] { VALUE_TOTALNUMBEROFRESULTS };

	/**
	 * Constructor
	 * @param sortedType the sorting type set on the parsed listing items
	 */
	public Results(Integer sortedType, Integer pagesType, String paramWhere, String paramLatitude, String paramLongitude, String country) {
		this.sortedType = sortedType;
		this.pagesType = pagesType;
		this.paramLatitude = paramLatitude;
		this.paramLongitude = paramLongitude;
		this.paramWhere = paramWhere;
		this.country = country;
	}

	/**
	 * Delegates first and then sets paramWhat on top of the six shared fields. The shorter
	 * constructor leaves paramWhat null, and persist then stores a null aroundMeWhat.
	 */
	public Results(Integer sortedType, Integer pagesType, String paramWhere, String paramLatitude, String paramLongitude, String country, String paramWhat) {
		this(sortedType, pagesType, paramWhere, paramLatitude, paramLongitude, country);
		this.paramWhat = paramWhat;
	}

	/**
	 * Gets the attribute mapping.
	 *
	 * @return the attribute mapping
	 */
	@Override
	public Map<String, String[]> getAttributeMapping() {
		return attributeMapping;
	}

	/**
	 * Gets the attribute remapping.
	 *
	 * @return the attribute remapping
	 */
	@Override
	public Map<String, String[]> getAttributeRemapping() {
		return attributeMapping;
	}

	@Override
	public String[] getStringValues() {
		return stringValues;
	}


	@Override
	public String[] getIntValues() {
		return intValues;
	}


	@Override
	public String[] getLongValues() {
		return null;
	}

	@Override
	public String getName() {
		// Has no table name of its own; persist inserts the listings into the ListingItem table
		// instead.
		return null;
	}


	@Override
	public String generateUniqueId() {
		return null;
	}

	@Override
	public boolean parseSpecific(XmlPullParser xpp) throws XmlPullParserException, IOException {

		if(	XmlPullParser.START_TAG == xpp.getEventType() && xpp.getName().equals(VALUE_LISTING) ) {
			ListingItem listingItem = new ListingItem(sortedType, pagesType);
			listingItem.getMessageFromXPP(xpp);
			listingItems.add(listingItem);
		}

		return super.parseSpecific(xpp);
	}

	@Override
	public Uri persist(Context ctx) {
		ContentValues[] cv = new ContentValues[listingItems.size()];

		//convert to content values
		for(int i=0; i<listingItems.size();i++){
			listingItems.get(i).setConstrainedFields();
			// The query parameters and country are copied into every row, so each stored listing
			// records the search that produced it.
			listingItems.get(i).cv.put(ListingItem.VALUE_AROUND_ME_WHAT, paramWhat);
			listingItems.get(i).cv.put(ListingItem.VALUE_FOLDER_WHERE, paramWhere);
			listingItems.get(i).cv.put(ListingItem.VALUE_FOLDER_LATITUDE, paramLatitude);
			listingItems.get(i).cv.put(ListingItem.VALUE_FOLDER_LONGITUDE, paramLongitude);
			listingItems.get(i).cv.put(ListingItem.VALUE_ITEM_BELONGS_TO_COUNTRY, country);
			//clear the has deals flag when deals are disabled
			if (!Util.isDealsEnabled(ctx)) {
				// Puts Boolean false over whatever hasDeals value was parsed, so no stored row
				// reports deals while Util.isDealsEnabled is false.
				listingItems.get(i).cv.put(ListingItem.VALUE_HAS_DEALS, false);
			}
			// The array holds references to each item's own ContentValues, so the values put above
			// are the ones inserted.
			cv[i] = listingItems.get(i).cv;
		}

		//store the content values in the db
		ctx.getContentResolver().bulkInsert(Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/"+ListingItem.SQL_TABLE), cv);

		//notify changes
		Log.v(getClass().getName(), "Notifying change on " + Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/"+ListingItem.SQL_TABLE+"/"+sortedType));
		ctx.getContentResolver().notifyChange(Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/"+ListingItem.SQL_TABLE+"/"+sortedType), null);

		return super.persist(ctx);
	}

	public int getItemCount() {
		// Example: a total of 0 with 12 parsed listings returns 12, while a positive total such as
		// 250 is returned even when fewer items were parsed.
		int nrOfResults = cv.getAsInteger(VALUE_TOTALNUMBEROFRESULTS);
		if(nrOfResults == 0) {
			nrOfResults = (listingItems != null ? listingItems.size() : 0);
		}
		return nrOfResults;
	}
}
