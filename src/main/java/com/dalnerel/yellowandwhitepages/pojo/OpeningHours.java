/*
 * Builds readable opening hours from an XML element: one string per weekday, plus a ";"-joined
 * list of closing periods. parseSpecific runs once per parser event and keeps state between calls.
 * A day start tag selects the slot in days, a from or to start tag marks the following text as a
 * time, and a closingperiod start tag sends text into closingPeriods until its end tag. Every
 * event is then passed on to the base class.
 */
package com.dalnerel.yellowandwhitepages.pojo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Opening hours pojo
 *
 */
public class OpeningHours extends ContentValuesBasedPojo {

	public static final String SQL_TABLE = "openingHours";

	public static final String VALUE_OPENINGHOURS = "openingHours";
	public static final String VALUE_SEVENSEVEN = "sevenseven";
	public static final String VALUE_2424 = "twentyfourtwentyfour";
	public static final String VALUE_NAME = "name";
	public static final String VALUE_DESCRIPTION = "description";
	public static final String VALUE_MONDAYFROMTO = "mondayfromto";
	public static final String VALUE_TUESDAYFROMTO = "tuesdayfromto";
	public static final String VALUE_WEDNESDAYFROMTO = "wednesdayfromto";
	public static final String VALUE_THURSDAYFROMTO = "thursdayfromto";
	public static final String VALUE_FRIDAYFROMTO = "fridayfromto";
	public static final String VALUE_SATURDAYFROMTO = "saturdayfromto";
	public static final String VALUE_SUNDAYFROMTO = "sundayfromto";
	public static final String VALUE_CLOSINGPERIODFROMTO = "closingperiodfromto";
	public static final String VALUE_ISOPENNOW = "isOpenNow";
	public static final String VALUE_MYSITEID = "mySiteId";


	protected static final String[] stringValues = new String[] { VALUE_SEVENSEVEN, VALUE_2424, VALUE_NAME, VALUE_DESCRIPTION,
		VALUE_MONDAYFROMTO,
		VALUE_TUESDAYFROMTO,
		VALUE_WEDNESDAYFROMTO,
		VALUE_THURSDAYFROMTO,
		VALUE_FRIDAYFROMTO,
		VALUE_SATURDAYFROMTO,
		VALUE_SUNDAYFROMTO,
		VALUE_CLOSINGPERIODFROMTO,
		VALUE_ISOPENNOW,
		VALUE_MYSITEID };

	/**
	 * Index into days, 0 for Monday through 6 for Sunday. It starts at 0, so times that appear
	 * before any day tag count as Monday.
	 */
	protected int currentDay = 0;
	protected boolean isClosingPeriod = false;

	public String [] days = new String[7];
	/**
	 * Name of the open from, to or closingperiod element whose text is kept. End tags reset it to
	 * null, so text between those elements is ignored.
	 */
	protected String currentTag = null;

	public String closingPeriods = null;
	public String mySiteId = null;

	public OpeningHours(String mySiteId) {
		this.mySiteId = mySiteId;
		// mySiteId is also put into cv, so the stored row holds the site id alongside the parsed
		// values.
		cv.put(VALUE_MYSITEID, mySiteId);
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
		return null;
	}

	@Override
	public boolean parseSpecific(XmlPullParser xpp) throws XmlPullParserException, IOException {
		if(XmlPullParser.START_TAG == xpp.getEventType()) {
			if(xpp.getName().equals("monday")) {
				currentDay = 0;
			} else if(xpp.getName().equals("tuesday")) {
				currentDay = 1;
			} else if(xpp.getName().equals("wednesday")) {
				currentDay = 2;
			} else if(xpp.getName().equals("thursday")) {
				currentDay = 3;
			} else if(xpp.getName().equals("friday")) {
				currentDay = 4;
			} else if(xpp.getName().equals("saturday")) {
				currentDay = 5;
			} else if(xpp.getName().equals("sunday")) {
				currentDay = 6;
			} else if(xpp.getName().equals("closingperiod")) {
				isClosingPeriod = true;
				currentTag = xpp.getName();
			}

			if(xpp.getName().equals("from") || xpp.getName().equals("to")) {
				currentTag = xpp.getName();
			}

		} else if(XmlPullParser.END_TAG == xpp.getEventType()) {
			if(xpp.getName().equals("closingperiod")) {
				isClosingPeriod = false;
				currentTag = null;
			} else if(xpp.getName().equals("from") || xpp.getName().equals("to") || xpp.getName().equals("closingperiod")) {
				currentTag = null;
			}
		} else if(XmlPullParser.TEXT == xpp.getEventType()) {

			if(currentTag != null && (currentTag.equals("from") || currentTag.equals("to") || currentTag.equals("closingperiod"))) {

				if(isClosingPeriod) {
					if(closingPeriods == null) {
						// Closing period texts are kept whole and joined with ";", unlike the day
						// times, which are cut to five characters.
						closingPeriods = xpp.getText();
					} else {
						closingPeriods += ";" + xpp.getText();
					}
				} else {
					if(days[currentDay] == null) {
						// Only the first five characters are kept, so "09:00:00" becomes "09:00";
						// text shorter than five characters makes substring throw.
						days[currentDay] = xpp.getText().substring(0, 5);
					} else if(currentTag.equals("to")) {
						days[currentDay] = days[currentDay] + " - " + xpp.getText().substring(0, 5);
					} else {
						days[currentDay] = days[currentDay] + "   " + xpp.getText().substring(0, 5);
					}
				}
			}

		}

		return super.parseSpecific(xpp);
	}

}
