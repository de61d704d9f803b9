/*
 * Sends page views and click events to two analytics libraries, the Google Analytics tracker and
 * the Webtrends data collector, through one shared instance. The Google side keeps a static
 * current page: trackPageView and setCurrentPage write it, and trackEvent(String) reads it to
 * build the event label. The Webtrends methods gather string key/value custom data, either from
 * varargs pairs, a caller's map, or fixed keys filled from their arguments. They then send it with
 * onContentView for page views or onButtonClick for clicks. Before sending, the map-taking and
 * event overloads replace null values with empty strings through sanitize. The many constants are
 * the page names, event names and custom-data keys that callers pass into these methods.
 */
package com.dalnerel.yellowandwhitepages.util;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalnerel.yellowandwhitepages.Global;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

	public static final String TAG = "Analytics";

	/**
	 * Created eagerly when the class loads; the constructor is private, so getInstance is the only
	 * way to reach it and every caller shares the same instance fields.
	 */
	private static final Analytics INSTANCE = new Analytics();
	/**
	 * Static and shared across the app, starting out null; single-argument trackEvent calls are
	 * dropped until trackPageView or setCurrentPage gives it a value.
	 */
	private static String CURRENTPAGE = null;
	public static final int TYPE_YELLOW = 0;
	public static final int TYPE_WHITE = 1;
	/**
	 * Indexed by TYPE_YELLOW and TYPE_WHITE: category[0] is "yellow" and category[1] is "white".
	 */
	protected String[] category = { "yellow", "white" };
	protected boolean trackerStarted=false;

	//GOOGLE PAGEVIEWS
	public static final String PAGEVIEW_HOMESCREEN = "Homescreen";
	/**
	 * These Google page names go to trackPageView, which also stores them as the current page, so
	 * they become the first half of later single-argument event labels.
	 */
	public static final String PAGEVIEW_WHITE_HOMEPAGE = "White_Homepage";
	public static final String PAGEVIEW_YELLOW_HOMEPAGE = "Yellow_Homepage";
	public static final String PAGEVIEW_WHITE_SEARCH = "White_Search";
	public static final String PAGEVIEW_YELLOW_SEARCH = "Yellow_Search";
	public static final String PAGEVIEW_WHITEPAGE_NO_RESULTS = "White_No_Results_Page";
	public static final String PAGEVIEW_YELLOWPAGE_NO_RESULTS = "Yellow_No_Results_Page";
	public static final String PAGEVIEW_WHITE_SEARCH_RESULTS = "White_Search_Results";
	public static final String PAGEVIEW_YELLOW_SEARCH_RESULTS = "Yellow_Search_Results";
	public static final String PAGEVIEW_WHITE_DETAIL_PAGE = "White_Detail_Page";
	public static final String PAGEVIEW_YELLOW_DETAIL_PAGE = "Yellow_Detail_Page";
	public static final String PAGEVIEW_MYSITE = "Mysite_Page";
	public static final String PAGEVIEW_REVIEW = "Reviews_and_Ratings";
	public static final String PAGEVIEW_HISTORY = "History";
	public static final String PAGEVIEW_FREE_CALL = "Callback";
	public static final String PAGEVIEW_CATEGORIES = "Categories";
	public static final String PAGEVIEW_FAVORITES = "Favorites";
	public static final String PAGEVIEW_PREFERENCES = "Preferences";
	public static final String PAGEVIEW_MAP = "Map";
	public static final String PAGEVIEW_YELLOW_FOLDER_SEARCH_RESULTS = "Yellow_Folder_Search_Results";
	public static final String PAGEVIEW_LOCATION_SEARCH = "Location_Search";
	public static final String PAGEVIEW_CATEGORIES_MAP = "Categories_Map";

	//GOOGLE EVENTS
	public static final String EVENT_CALL = "Call";
	/**
	 * An event name is joined to a page name with an underscore: page "White_Detail_Page" with
	 * EVENT_CALL gives the label "White_Detail_Page_Call".
	 */
	public static final String EVENT_FREE_CALL = "Free_Call";
	public static final String EVENT_EMAIL_ADDRESS = "Email_Address";
	public static final String EVENT_ADD_TO_FAVORITES = "Add_To_Favorites";
	public static final String EVENT_SHARE = "Share";
	public static final String EVENT_SAVE = "Save";
	public static final String EVENT_GOOGLE_MAPS = "Google_Maps";
	public static final String EVENT_WEBSITE = "Website";
	public static final String EVENT_ADD_TO_CONTACTS = "Add_To_Contacts";

	//GOOGLE MESSAGE INFO
	public static final String MESSAGE_INFO_MYLOCATION = "mylocation";
	public static final String VALUE_DEAL_REDEEMED = "deal redeemed";


	/* WT TAGS */
	public static final String WT_MC_ID= "WT.mc_id";
	public static final String VALUE_YELLOW = "ANDROID YELLOW";
	public static final String VALUE_WHITE = "ANDROID WHITE";
	/**
	 * WT_PAGE, WT_PAGENAME, WT_SITETYPE and WT_SITELANGUAGE are the fixed keys that the
	 * trackEventWT overloads fill from their first four arguments; WT_MAINREQ receives mainReq in
	 * one of them.
	 */
	public static final String WT_PAGE = "page";
	public static final String WT_PAGENAME = "pagename";
	public static final String WT_SITETYPE = "site_type";
	public static final String WT_SITELANGUAGE = "site_language";
	public static final String WT_MESSAGEINFO = "message_info";
	public static final String WT_MAINREQ = "_mainreq";
	public static final String VALUE_HEADING_9999 = "9999";
	public static final String VALUE_LISTINGID_BNR = "BNR_";
	public static final String VALUE_LISTINGID_MDL = "MDL_";
	public static final String WT_OSS_R = "WT.oss_r";


	/* PAGEVIEW_IDS */
	public static final String WT_PAGEVIEW_DEALS_CONFIRMATION="Confirmation Page";
	public static final String WT_PAGEVIEW_HOMESCREEN = "Homescreen";
	public static final String WT_PAGEVIEW_WHITE_HOMEPAGE = "White_Homepage";
	public static final String WT_PAGEVIEW_YELLOW_HOMEPAGE = "Yellow_Homepage";
	public static final String WT_PAGEVIEW_WHITE_SEARCH = "White_Search";
	public static final String WT_PAGEVIEW_YELLOW_SEARCH = "Yellow_Search";
	/**
	 * The Webtrends page names differ from the Google ones, and some share a value: both
	 * search-results constants are "Search Results", so white and yellow result pages report the
	 * same name.
	 */
	public static final String WT_PAGEVIEW_NO_RESULTS = "No Result Page";
	public static final String WT_PAGEVIEW_YELLOWPAGE_NO_RESULTS = "Yellow_No_Results_Page";
	public static final String WT_PAGEVIEW_WHITE_SEARCH_RESULTS = "Search Results";
	public static final String WT_PAGEVIEW_YELLOW_SEARCH_RESULTS = "Search Results";
	public static final String WT_PAGEVIEW_WHITE_DETAIL_PAGE = "White_Detail_Page";
	public static final String WT_PAGEVIEW_YELLOW_DETAIL_PAGE = "Yellow_Detail_Page";
	public static final String WT_PAGEVIEW_MYSITE = "Mysite Page";
	public static final String WT_PAGEVIEW_REVIEWS = "Reviews and Ratings";
	public static final String WT_PAGEVIEW_HISTORY = "History";
	public static final String WT_PAGEVIEW_CALLBACK = "Callback";
	public static final String WT_PAGEVIEW_CATEGORIES = "Category Page";
	public static final String WT_PAGEVIEW_FAVORITES = "Favorites";
	public static final String WT_PAGEVIEW_SETTINGS = "Settings";
	public static final String WT_PAGEVIEW_SETTINGS_LANGUAGE = "Settings Language";
	public static final String WT_PAGEVIEW_SETTINGS_LOCATION = "Settings Location";
	public static final String WT_PAGEVIEW_MAP = "Map";
	public static final String WT_PAGEVIEW_DETAIL_PAGE = "Detail Page";
	public static final String WT_PAGEVIEW_FOLDER_SEARCH_RESULTS = "Folder Page";
	public static final String WT_PAGEVIEW_YELLOW_FOLDER_SEARCH_RESULTS = "Yellow_Folder_Search_Results";
	public static final String WT_PAGEVIEW_LOCATION_SEARCH = "Location Search";
	public static final String WT_PAGEVIEW_CATEGORIES_LIST = "Category Search Results";
	public static final String WT_PAGEVIEW_CATEGORIES_MAP = "Category Map";
	public static final String WT_PAGEVIEW_ABOUT = "About";
	public static final String WT_PAGEVIEW_LEGAL = "Legal";
	public static final String WT_PAGEVIEW_PRIVACY = "Privacy";
	public static final String WT_PAGEVIEW_CATEGORIES_EDIT = "Category Edit";
	public static final String WT_PAGEVIEW_HOMEPAGE = "Homepage";
	public static final String WT_PAGEVIEW_DEALS_ONLY_MAP = "Deals Only Map";
	public static final String WT_PAGEVIEW_DEALS_ONLY_LIST = "Deals Only List";
	public static final String WT_PAGEVIEW_DEALS_AROUNDME = "Deals Around Me";
	public static final String WT_PAGEVIEW_DEALS_MYDEALS= "My Deals";
	public static final String WT_PAGEVIEW_DEALS_DETAIL= "Deal Page";

	public static final String VALUE_RELEVANCE = "relevance";
	public static final String VALUE_DISTANCE = "distance";
	public static final String WT_REFINEMENT_SORTBY = "refinement_sortBy";

	/* EVENT_IDS */
	public static final String WT_EVENT_CALL = "call";
	public static final String WT_EVENT_FREE_CALL = "free call";
	public static final String WT_EVENT_FREE_CALL_FROM_SEND = "free call form send";
	public static final String WT_EVENT_FEEDBACK = "send feedback";
	public static final String WT_EVENT_FEEDBACK_ADS = "contact advertiser";
	public static final String WT_EVENT_EMAIL_ADDRESS = "email address";
	public static final String WT_EVENT_ADD_TO_FAVORITES ="add to favourites";
	public static final String WT_EVENT_ADD_TO_CONTACTS = "add to contacts";

	public static final String VALUE_SHARE = "share";
	public static final String VALUE_SAVE = "save";

	public static final String WT_EVENT_SHARE = "share";
	public static final String WT_EVENT_SAVE = "save";
	public static final String WT_EVENT_GOOGLE_MAPS = "google maps";
	public static final String WT_EVENT_WEBSITE = "website";
	public static final String WT_EVENT_LOCATION_CHANGED = "change location";
	public static final String WT_EVENT_LANGUAGE_CHANGED = "change language";
	public static final String WT_EVENT_AUGMENTED_REALITY = "augmented reality";
	public static final String WT_EVENT_FACEBOOK = "facebook like";
	public static final String WT_EVENT_TWITTER = "twitter follow";
	public static final String WT_EVENT_BANNER = "banner";
	public static final String WT_EVENT_FLYOUT = "flyout";



	//WT_TAGS
	public static final String WT_SEARCHWHAT = "search_what";
	public static final String WT_SEARCHWHERE = "search_where";
	public static final String WT_SHOWRESULTNUMBER = "show_resultNumber";
	public static final String WT_SHOWLISTINGID = "show_listingId";
	public static final String WT_SHOWMYSITEID = "show_mySiteID";
	public static final String WT_SHOWHEADING = "show_heading";
	public static final String WT_SHOWNAME = "show_name";
	public static final String WT_LINKPLACE = "linkplace";
	public static final String WT_LINKVALUE = "linkvalue";
	public static final String WT_LINKTYPE = "linktype";
	public static final String WT_SHOWPRODUCTID = "show_productId";
	public static final String WT_ITEMCODE= "show_itemCode";
	public static final String WT_SHOWSUBSCRIBERID= "show_subscriberId";
	public static final String WT_SHOWJOBID= "show_jobId";
	public static final String WT_SEARCHWHO="search_who";



	private Analytics() {
	}

	
	/**
	 * The page is stored as current before the tracker call, so later event labels use it even if
	 * that call throws; any exception is printed and then swallowed.
	 */
	public void trackPageView(String pageView){
		try{
			CURRENTPAGE = pageView;
			Log.v(Util.class.getSimpleName(), "Tracking pageView "+CURRENTPAGE);
			GoogleAnalyticsTracker.getInstance().trackPageView(pageView);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void trackPageViewWT(String eventPath,String... customdata){
		Map<String, String> customData = new HashMap<String, String>();
		// The varargs are read as key, value, key, value: ("a","1","b","2") gives {a=1, b=2}, and
		// a repeated key keeps its last value. With an odd count, reading i+1 throws
		// ArrayIndexOutOfBoundsException before the try, and the catch below only handles the
		// Webtrends exception.
		for(int i=0;i<customdata.length; i+=2){
			customData.put(customdata[i], customdata[i+1]);
		}
		try
		{
			Global.d(TAG,"*** cd *** : "+customData);
			// This overload does not call sanitize, so null values reach onContentView as they
			// are. The eventPath is passed as both path and description, with type "pageview" and
			// null as the last argument.
			WebtrendsDataCollector.getInstance().onContentView(eventPath, eventPath, "pageview", customData, null);
			 Log.v(Analytics.class.getSimpleName(), "WT.trackPageView to "+eventPath+"/"+customData);
		}
		catch (IllegalWebtrendsParameterValueException e)
		{
			{
				e.printStackTrace();
				Global.e(TAG,"failed submitting wt",e);
			}
		}
	}
	
	public void trackPageViewWT(String eventPath,Map<String, String> customData){
		try
		{
			Global.d(TAG,"*** cd *** : "+customData);
			// sanitize changes the caller's own map, so after this call any null values in it have
			// become empty strings. The debug line above still logs the original nulls.
			customData = sanitize(customData);
			WebtrendsDataCollector.getInstance().onContentView(eventPath, eventPath, "pageview", customData, null);
			 Log.v(Analytics.class.getSimpleName(), "WT.trackPageView to "+eventPath+"/"+customData);
		}
		catch (IllegalWebtrendsParameterValueException e)
		{
			{
				e.printStackTrace();
				Global.e(TAG,"failed submitting wt",e);
			}
		}
	}
	


	public void trackEventWT(String eventPath,Map<String, String> customData){
		try
		{
			Global.d(TAG,"*** cd *** : "+customData);
			customData = sanitize(customData);
			// Uses the same flow as the map-taking page view, but reports a click through
			// onButtonClick with the type "click".
			WebtrendsDataCollector.getInstance().onButtonClick(eventPath, eventPath, "click", customData);
			 Log.v(Analytics.class.getSimpleName(), "WT.onButtonClick to "+eventPath+"/"+customData);
		}
		catch (IllegalWebtrendsParameterValueException e)
		{
			{
				e.printStackTrace();
				Global.e(TAG,"failed submitting wt",e);
			}
		}
	}

	public void trackEventWT(String siteType, String siteLang, String page,String pageName,Map<String, String> customerParameters, String eventPath, String eventDescr, String eventType,String... customdata){
		Map<String, String> customData = new HashMap<String, String>();
		// The order sets precedence. The caller's parameters are copied first, then the four fixed
		// keys and eventDescr overwrite them, and the varargs pairs overwrite everything. So
		// {page=X} with page argument "Y" ends with page=Y. A null customerParameters makes putAll
		// throw a NullPointerException outside the try.
		customData.putAll(customerParameters);
		customData.put(Analytics.WT_SITETYPE, siteType);
		customData.put(Analytics.WT_SITELANGUAGE, siteLang);
		customData.put(Analytics.WT_PAGE, page);
		customData.put(Analytics.WT_PAGENAME, pageName);
		customData.put(eventDescr, eventType);

		for(int i=0;i<customdata.length; i+=2){
			customData.put(customdata[i], customdata[i+1]);
		}
		try
		{
			Global.d(TAG,"*** cd *** : "+customData);
			// sanitize works on this new map, so the caller's customerParameters map is left
			// unchanged.
			customData = sanitize(customData);
			WebtrendsDataCollector.getInstance().onButtonClick(eventPath, eventPath, "click", customData);
			 Log.v(Analytics.class.getSimpleName(), "WT.onButtonClick to "+eventPath+"/click/"+customData);
		}
		catch (IllegalWebtrendsParameterValueException e)
		{
			{
				e.printStackTrace();
				Global.e(TAG,"failed submitting wt",e);
			}
		}
	}
	
	/**
	 * Builds the same map as the overload above, with mainReq in place of customer parameters:
	 * the fixed keys first, then eventDescr, then varargs pairs that can overwrite them.
	 */
	public void trackEventWT(String siteType, String siteLang, String page,String pageName,int mainReq, String eventPath, String eventDescr, String eventType,String... customdata){
		Map<String, String> customData = new HashMap<String, String>();
		customData.put(Analytics.WT_SITETYPE, siteType);
		customData.put(Analytics.WT_SITELANGUAGE, siteLang);
		customData.put(Analytics.WT_PAGE, page);
		customData.put(Analytics.WT_PAGENAME, pageName);
		// mainReq is stored as its decimal text, so 3 becomes "3". A varargs pair keyed WT_MAINREQ
		// would replace it, because the pairs are applied afterward.
		customData.put(Analytics.WT_MAINREQ, String.valueOf(mainReq));
		customData.put(eventDescr, eventType);
		for(int i=0;i<customdata.length; i+=2){
			customData.put(customdata[i], customdata[i+1]);
		}
		try
		{
			Global.d(TAG,"*** cd *** : "+customData);
			customData = sanitize(customData);
			WebtrendsDataCollector.getInstance().onButtonClick(eventPath, eventPath, "click", customData);
			 Log.v(Analytics.class.getSimpleName(), "WT.onButtonClick to "+eventPath+"/click/"+customData);
		}
		catch (IllegalWebtrendsParameterValueException e)
		{
			{
				e.printStackTrace();
				Global.e(TAG,"failed submitting wt",e);
			}
		}
	}

	
	public void trackEvent(String action){ 
		try{
			// Without a current page the event is silently skipped; nothing is queued for later.
			if((CURRENTPAGE) != null){
				Log.v(Util.class.getName(), "Tracking event "+CURRENTPAGE + "_"+action);
				// Sent with category "click", action "<current page>_<action>", label "clicked"
				// and value 1. For example, current page "Map" and action "Share" give
				// "Map_Share".
				GoogleAnalyticsTracker.getInstance().trackEvent("click", CURRENTPAGE + "_"+action, "clicked", 1);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The label uses the page argument, and the event is dropped while that page is null.
	 */
	public void trackEvent(String page, String action){ 
		try{
			if((page) != null){
				Log.v(Util.class.getName(), "Tracking event "+page + "_"+action);
				GoogleAnalyticsTracker.getInstance().trackEvent("click", page+ "_"+action, "clicked", 1);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes the event-label prefix without sending a page view, unlike trackPageView.
	 */
	public void setCurrentPage(String page){
		CURRENTPAGE = page;
	}
	 

	public static Analytics getInstance() {
		return INSTANCE;
	}
	
	public Map<String, String>  sanitize(Map<String,String> map)
	{
		// Null values are replaced with "" in the same map, which is then returned. With HashMap,
		// putting an existing key only replaces its value and is not a structural change, so
		// writing during the loop does not trigger a ConcurrentModificationException. A null map
		// throws a NullPointerException.
		for(Map.Entry<String, String> entry : map.entrySet())
		{
			if(entry.getValue() == null)
			{
				map.put(entry.getKey(),"");
			}
		}
		return map;
	}

	/**
	 * Only space characters are removed, so "01 234 56" becomes "0123456", while tabs and other
	 * whitespace stay. A null number throws a NullPointerException.
	 */
	public static String formatNumber(String number){
		return number.replace(" ", "");
	}

}
