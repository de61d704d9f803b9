/*
 * Holds one search listing as column values keyed by the names declared here, filled while an XML
 * pull parser walks a listing element and later stored in a listing table. The inherited parsing
 * calls parseSpecific for each event. This class handles the multi-valued elements (phone, mobile
 * and fax numbers, emails, websites, additional items) and the pretty details URL itself, and
 * passes every other event to the base class. The constructor seeds the sorting and pages type,
 * and generateUniqueId builds a time-based key from either the ad id or the listing id.
 */
package com.dalnerel.yellowandwhitepages.pojo;

import com.dalnerel.yellowandwhitepages.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ListingItem is the representation of a listing in the DB
 *
 */
public class ListingItem extends ContentValuesBasedPojo {

	/**
	 * Table name returned by getName; Results also builds its bulk-insert and change-notification
	 * URIs from it.
	 */
	public static final String SQL_TABLE = "listingitem";
	public static final String SQL_TABLE_HISTORY = "listingitemhistory";
	public static final String SQL_TABLE_FAVORITE = "listingitemfavorite";
	
	 //the sorting types
	 public static final int TYPE_SORTEDINFO = 0;
	 public static final int TYPE_SORTEDGEO = 1;
	 public static final int TYPE_FOLDER = 2;
	 public static final int TYPE_AROUNDME = 3;

	 public static final String _ID = "_id";

	 //all attributes as they appear as Strings and should be represented in the DB
	 public static final String VALUE_AREACODE = "areacode";
	 public static final String VALUE_BOLDBLUE = "boldBlue";
	 public static final String VALUE_BOLDBLUECAPS = "boldBlueCaps";
	 public static final String VALUE_BUSNUMBER = "busNumber";
	 public static final String VALUE_BUSINESSNAME = "businessName";
	 public static final String VALUE_CITY = "city";
	 public static final String VALUE_COMMUNITY = "community";
	 public static final String VALUE_COMTXT = "comtxt";
	 public static final String VALUE_COUNTRY = "country";
	 public static final String VALUE_CUSTOMERID = "customerId";
	 public static final String VALUE_DESCRIPTION = "description";
	 public static final String VALUE_DISTANCE = "distance";
	 public static final String VALUE_EMAILADDRESSES = "emailAddresses";
	 public static final String VALUE_FAXNUMBERS = "faxNumbers";
	 public static final String VALUE_STTEC3 = "sttec3";
	 public static final String VALUE_PBTECH = "pbtech";
	 public static final String VALUE_VAT = "vat";
	 public static final String VALUE_FOLDERID = "folderId";
	 public static final String VALUE_FOLDERLISTINGID = "folderListingId";
	 public static final String VALUE_FOLDERNAME = "folderName";
	 public static final String VALUE_GEOCODED = "geoCoded";
	 public static final String VALUE_GEOCODEMATCHTYPE = "geoCodeMatchType";
	 public static final String VALUE_GEOCODEPRECISE = "geoCodePrecise";
	 public static final String VALUE_GEOCODEPRECISION = "geoCodePrecision";
	 public static final String VALUE_WEBSITES = "websites";
	 public static final String VALUE_HIGHLIGHTNAME = "highlightName";
	 public static final String VALUE_HOUSENUMBER = "houseNumber";
	 public static final String VALUE_ID = "id";
	 public static final String VALUE_INCLUDEDDUETOZONING = "includedDueToZoning";
	 public static final String VALUE_INFORMATIONLINES = "informationLines";
	 public static final String VALUE_ISMAINOFFICE = "isMainOffice";
	 public static final String VALUE_LASTNAME = "lastName";
	 public static final String VALUE_LATITUDE = "latitude";
	 public static final String VALUE_LISTINGID = "listingId";
	 public static final String VALUE_LISTINGITEM = "listing";
	 public static final String VALUE_LOCALITY4 = "locality4";
	 public static final String VALUE_LONGITUDE = "longitude";
	 public static final String VALUE_MOBILENUMBERS = "mobileNumbers";
	 public static final String VALUE_MYSITE = "mySite";
	 public static final String VALUE_NAME = "name";
	 public static final String VALUE_PHONENUMBERS = "phoneNumbers";
	 public static final String VALUE_POSTALCODE = "postalCode";
	 public static final String VALUE_REGION = "region";
	 public static final String VALUE_RESTAURANT = "restaurant";
	 public static final String VALUE_STATE = "state";
	 public static final String VALUE_STREET = "street";
	 public static final String VALUE_STREETADDRESS = "streetAddress";
	 public static final String VALUE_ZIPCODE = "zipCode";
	 
	 public static final String VALUE_FOLDERLOCATIONS = "numCompositeLocations";
	 public static final String VALUE_HEADINGID = "headingId";
	 public static final String VALUE_LISTINGTYPE = "listingType";
	 public static final String VALUE_HASFREECALL = "hasFreeCall";
	 public static final String VALUE_AD_ID = "adId";
	 public static final String VALUE_FOLDERLINK = "folderLink";
	 public static final String VALUE_PRETTY_DETAILS_URL = "prettyDetailsUrl";
	 public static final String VALUE_MYSITEID = "mySiteId";
	 public static final String VALUE_SHORTPAGEID = "shortPageId";
	 public static final String VALUE_FOLDER_WHERE = "folderWhere";
	 public static final String VALUE_AROUND_ME_WHAT = "aroundMeWhat";
	 public static final String VALUE_FOLDER_LATITUDE = "folderLatitude";
	 public static final String VALUE_FOLDER_LONGITUDE = "folderLongitude";
	 public static final String VALUE_ITEM_BELONGS_TO_COUNTRY = "itemBelongsToCountry";
	 public static final String VALUE_PRETTYVALUE = "prettyValue";
	 
	 public static final String VALUE_ITEMCODE = "itemCode";
	 public static final String VALUE_HAS_DEALS = "hasDeals";

	 public static final String VALUE_CATEGORY = "category";
	 public static final String VALUE_ACTION = "action";
	 public static final String VALUE_IMAGE = "image";
	 public static final String VALUE_NUMBER = "number";

	 public static final String VALUE_EMAIL = "email";
	 public static final String VALUE_URL = "url";
	 public static final String VALUE_EMAILLIST = "emailList";

	 public static final String VALUE_COUNTOFPHONENUMBERS = "countOfPhoneNumbers";
	 public static final String VALUE_REPORTING_ID = "reportingId";
	 public static final String VALUE_REPORTING_PACKCODE = "reportingPackCode";

	 public static final String VALUE_TYPE = "type";
	 public static final String VALUE_TYPE_AD = "ad";

	 public static final String VALUE_SORTINGTYPE = "sortingtype";
	 public static final String VALUE_PAGESTYPE = "pagestype";


	public static final String VALUE_ADDITIONALITEM = "additionalItem";
	public static final String VALUE_ADDITIONALITEMS = "additionalItems";

	/** The attribute mapping. */
	private static final HashMap<String, String[]> attributeMapping = new HashMap<String, String[]>();
	static {
		// Names the type, image, action and adId attributes for the listing element;
		// generateUniqueId later reads type and adId back out of cv.
		attributeMapping.put(VALUE_LISTINGITEM, new String[] { VALUE_TYPE, VALUE_IMAGE, VALUE_ACTION, VALUE_AD_ID });
	}

	//all string attributes
	public static final String[] stringValues = new String[] { VALUE_AREACODE, VALUE_BOLDBLUE, VALUE_BOLDBLUECAPS, VALUE_BUSNUMBER, VALUE_BUSINESSNAME, VALUE_CATEGORY, VALUE_CITY,
		VALUE_COMMUNITY, VALUE_DESCRIPTION, VALUE_COMTXT, VALUE_COUNTRY,
		VALUE_CUSTOMERID, VALUE_DISTANCE, VALUE_EMAILADDRESSES,
		VALUE_FAXNUMBERS, VALUE_STTEC3, VALUE_PBTECH, VALUE_VAT,
		VALUE_FOLDERID, VALUE_FOLDERLISTINGID, VALUE_FOLDERNAME,
		VALUE_GEOCODED, VALUE_GEOCODEMATCHTYPE, VALUE_GEOCODEPRECISE, VALUE_GEOCODEPRECISION,
		VALUE_WEBSITES, VALUE_HIGHLIGHTNAME, VALUE_HOUSENUMBER, VALUE_ID, VALUE_INCLUDEDDUETOZONING,
		VALUE_INFORMATIONLINES, VALUE_ISMAINOFFICE, VALUE_LASTNAME, VALUE_LATITUDE,
		VALUE_LISTINGID, VALUE_LOCALITY4, VALUE_LONGITUDE, VALUE_MOBILENUMBERS,
		VALUE_MYSITE, VALUE_NAME, VALUE_PHONENUMBERS, VALUE_POSTALCODE,
		VALUE_REGION, VALUE_RESTAURANT, VALUE_STATE, VALUE_STREET,
		VALUE_STREETADDRESS, VALUE_ZIPCODE, VALUE_HASFREECALL,
		VALUE_FOLDERLOCATIONS, VALUE_FOLDERLINK, VALUE_HEADINGID,
		VALUE_FOLDER_WHERE, VALUE_FOLDER_LATITUDE, VALUE_FOLDER_LONGITUDE,
		VALUE_LISTINGTYPE, VALUE_PRETTY_DETAILS_URL, VALUE_MYSITEID, VALUE_SHORTPAGEID,
		VALUE_AROUND_ME_WHAT, VALUE_ITEM_BELONGS_TO_COUNTRY, VALUE_PRETTYVALUE,
		VALUE_ITEMCODE, VALUE_REPORTING_ID, VALUE_REPORTING_PACKCODE,
		VALUE_ADDITIONALITEMS, VALUE_ADDITIONALITEM, VALUE_TYPE, VALUE_IMAGE,
		VALUE_ACTION, VALUE_AD_ID, VALUE_HAS_DEALS
		};

	/**
	 * countOfPhoneNumbers is the only entry getLongValues returns.
	 */
	public static final String[] longValues = new String[] { VALUE_COUNTOFPHONENUMBERS };

	/**
	 * These names equal the literal keys the constructor uses for its two integer values, so the
	 * seeded values match this list.
	 */
	public static final String[] intValues = new String[] { VALUE_SORTINGTYPE, VALUE_PAGESTYPE };

	/**
	 * parseSpecific sets this to true at an emailList start tag and to false at its end tag.
	 */
	protected boolean isInEmailList = false;

	/**
	 * sortedType and typeWhiteOrYellow go into cv before any parsing, so they are present even if
	 * the XML never mentions them; generateUniqueId appends sortingtype to the listing id.
	 */
	public ListingItem(Integer sortedType, Integer typeWhiteOrYellow) {
		cv.put("sortingtype", sortedType);
		cv.put("pagestype", typeWhiteOrYellow);
		// Registers the listing element in the inherited closingTags list.
		closingTags.add(VALUE_LISTINGITEM);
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
		// Returns the same map as getAttributeMapping.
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
		return longValues;
	}

	@Override
	public String getName() {
		return SQL_TABLE;
	}

	@Override
	public boolean parseSpecific(XmlPullParser xpp) throws XmlPullParserException, IOException {

		boolean doesContainTag = false;

		if(XmlPullParser.START_TAG == xpp.getEventType() && xpp.getName().equals(VALUE_PHONENUMBERS)) {
			// getRepeatingValuesFromXPP gathers the number children into one value with ";" as the
			// separator; mobile and fax numbers below use the same child name and separator.
			cv.put(VALUE_PHONENUMBERS, getRepeatingValuesFromXPP(xpp, VALUE_NUMBER, ";"));
		} else if(XmlPullParser.START_TAG == xpp.getEventType() && xpp.getName().equals(VALUE_MOBILENUMBERS)) {
			cv.put(VALUE_MOBILENUMBERS, getRepeatingValuesFromXPP(xpp, VALUE_NUMBER, ";"));
		} else if(XmlPullParser.START_TAG == xpp.getEventType() && xpp.getName().equals(VALUE_FAXNUMBERS)) {
			cv.put(VALUE_FAXNUMBERS, getRepeatingValuesFromXPP(xpp, VALUE_NUMBER, ";"));
		} else if(XmlPullParser.START_TAG == xpp.getEventType() && xpp.getName().equals(VALUE_EMAILADDRESSES)) {
			// Email addresses come from email children and websites further down from url
			// children, with the same ";" separator.
			cv.put(VALUE_EMAILADDRESSES, getRepeatingValuesFromXPP(xpp, VALUE_EMAIL, ";"));
		} else if(XmlPullParser.START_TAG == xpp.getEventType() && xpp.getName().equals(VALUE_EMAILLIST)) {
			isInEmailList = true;
		} else if(XmlPullParser.END_TAG == xpp.getEventType() && xpp.getName().equals(VALUE_EMAILLIST)) {
			// Drops any prettyValue held when the email list closes, so a value seen inside the
			// list is not kept for the listing itself.
			cv.remove(VALUE_PRETTYVALUE);
			isInEmailList = false;
		} else if(XmlPullParser.START_TAG == xpp.getEventType() && xpp.getName().equals(VALUE_WEBSITES)) {
			cv.put(VALUE_WEBSITES, getRepeatingValuesFromXPP(xpp, VALUE_URL, ";"));
		} else if(XmlPullParser.START_TAG == xpp.getEventType() && xpp.getName().equals(VALUE_PRETTY_DETAILS_URL)) {
			// Steps onto the element's text. An empty element goes on to its end tag and gives "".
			xpp.next();

			String prettyDetailsUrl = (xpp.getEventType() == XmlPullParser.TEXT) ? xpp.getText() : "";
			// Example: "/ms/ms/shop+ms-123+p-45" matches, giving mySiteId "123" and mySite "true".
			// A URL that does not start with "/ms/ms/", or has no "+ms-" followed by digits, gives
			// mySite "false" and leaves mySiteId unset.
			Pattern pattern = Pattern.compile("^/ms/ms/.*\\+ms-([0-9]+).*$");
			Matcher matcher = pattern.matcher(prettyDetailsUrl);
			if(matcher.matches()) {
				cv.put(VALUE_MYSITEID, matcher.group(1));
				cv.put(VALUE_MYSITE, "true");
			} else {
				cv.put(VALUE_MYSITE, "false");
			}

			// This check does not depend on the first one: "+p-45" anywhere yields shortPageId
			// "45". Because the digits are optional, "+p-" followed by a non-digit stores "".
			pattern = Pattern.compile(".*\\+p-([0-9]*).*");
			matcher = pattern.matcher(prettyDetailsUrl);
			if(matcher.matches()) {
				cv.put(VALUE_SHORTPAGEID, matcher.group(1));
			}
			cv.put(VALUE_PRETTY_DETAILS_URL, prettyDetailsUrl);
			doesContainTag = true;
			// Returns true here without calling super.parseSpecific, so the base class sees
			// neither this start tag nor the text event consumed by next().
			return doesContainTag;
		}else if(XmlPullParser.START_TAG == xpp.getEventType() && xpp.getName().equals(VALUE_ADDITIONALITEM)) {
			// Additional items are joined with "," rather than ";" and are stored under the plural
			// key additionalItems, not additionalItem.
			String additionalItemsValue = getRepeatingValuesFromXPP(xpp,VALUE_ADDITIONALITEM,",");
			cv.put(VALUE_ADDITIONALITEMS, additionalItemsValue);
		}

		// Every branch except the pretty details URL still passes the current event to the base
		// class, and its result is what this method returns.
		doesContainTag = super.parseSpecific(xpp);

		return doesContainTag;
	}


	@Override
	public String generateUniqueId() {
		String returnValue = null;

		// The comparison ignores case, so "ad" or "AD" take the ad branch. A missing type compares
		// unequal and takes the listing branch.
		if(VALUE_TYPE_AD.equalsIgnoreCase(cv.getAsString(VALUE_TYPE))) {
			// Example: adId "42" gives "42-" followed by the current time in milliseconds.
			returnValue = cv.getAsString(VALUE_AD_ID) + "-" + System.currentTimeMillis();
		} else {
			// Listing id and sorting type are concatenated with no separator, so listingId "L9"
			// with sorting type 1 gives "L91-" plus milliseconds. A missing value prints as
			// "null".
			returnValue = cv.getAsString(VALUE_LISTINGID) + cv.getAsInteger(VALUE_SORTINGTYPE) + "-" + System.currentTimeMillis();
		}
		Log.v(getClass().getName(), "Generated id=" + returnValue);
		return returnValue;
	}

}
