/*
 * Search type codes, 0 for yellow and 1 for white, and two-letter country codes shared across
 * screens.
 */
package com.dalnerel.yellowandwhitepages;

public class Constants {
	
	public static final int SEARCHTYPE_YELLOW = 0;
	public static final int SEARCHTYPE_WHITE = 1;
	
	public static final String COUNTRY_PORTUGAL = "PT";
	public static final String COUNTRY_BELGIUM = "BE";
	public static final String COUNTRY_IRELAND = "IE";

}
