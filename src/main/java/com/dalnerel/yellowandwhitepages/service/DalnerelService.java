/*
 * Runs directory searches and related fetches as a bound Android service for the app's components.
 * Each search method builds a request URL from static per-country or per-locale base addresses,
 * hands it to a parser and starts a FetchThread. The yellow and white search methods first save
 * their arguments in the last* fields, which searchMore later replays with a new offset.
 * Call-me-back requests run on their own thread, and a shared atomic counter goes up and down
 * around each one and is broadcast on every change.
 */
package com.dalnerel.yellowandwhitepages.service;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.dalnerel.yellowandwhitepages.Constants;
import com.dalnerel.yellowandwhitepages.Global;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.parser.BitlyParser;
import com.dalnerel.yellowandwhitepages.parser.ListingsParser;
import com.dalnerel.yellowandwhitepages.parser.ViewPageParser;
import com.dalnerel.yellowandwhitepages.parser.ViewSiteParser;
import com.dalnerel.yellowandwhitepages.pojo.ListingItem;
import com.dalnerel.yellowandwhitepages.util.FetchThread;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Parameters;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class DalnerelService extends Service {

    /**
     * Handed to every client in onBind, so all bound components get this same service instance.
     */
    private final IBinder binder = new DalnerelBinder();
    /**
     * Number of call-me-back requests in progress, changed from several threads; it never goes
     * below zero.
     */
    private final AtomicInteger requestCounter = new AtomicInteger(0);

    /**
     * Arguments of the most recent yellow or white search, overwritten on each such call and read
     * only by searchMore.
     */
    int lastCountry;
    String lastWhoWhat;
    String lastWhere;
    String lastLogTopN;
    String lastLocale;
    String lastOffset;
    Integer lastSortingType;
    String lastActiveSort;
    String lastView;
    String lastDistLatitude;
    String lastDistLongitude;
    /**
     * Set only by yellow searches, so after a white search it still holds the value from the last
     * yellow one.
     */
    boolean lastDoFallback;

    /**
     * Chooses which search searchMore replays; it is set at the start of each search method.
     */
    int lastSearchType;

    public static final String PAGE_SEARCH = "search.ds";
    public static final String PAGE_SEARCH_FOLDER = "foldersearch.ds";

    public static final int COUNTRY_BELGIUM = 0;
    public static final int COUNTRY_PORTUGAL = 1;
    public static final int COUNTRY_IRELAND = 2;

    /**
     * Indexed by the COUNTRY_* constants, so index and constant must stay in step.
     */
    public static final String[] WHITEPAGEURLS = new String[3];
    public static final String[] YELLOWPAGEURLS = new String[3];
    /**
     * Keyed like the other locale maps, in language_COUNTRY form such as "nl_BE".
     */
    public static final Map<String, String> CATEGORIESURL = new HashMap<String, String>();

    /**
     * Format strings whose single %s takes a listing id.
     */
    public static final Map<String, String> CALLMEBACKURLRETRIEVE;

    /**
     * Static, but filled only in onCreate, so it stays empty until an instance of the service has
     * been created.
     */
    public static final HashMap<String, String> BASEURL = new HashMap<String, String>();

    public static final String CATEGORY_ICON_URL = "http://proxy.listings.example/category/icon/";

    public static final String URL_CALLMEBACK = "http://proxy.listings.example/callback/%s/Android/%s?listingId=%s&delay=%s";

    /**
     * Maps the application country code to a dialling prefix, which callMeBack puts in front of
     * the number the user typed.
     */
    public static final Map<String, String> COUNTRY_PREFIX;

    /**
     * Filled in onCreate and looked up by Util.getLocale in getViewSite and getViewPage, so the
     * current locale must be one of these six keys.
     */
    protected final HashMap<String, String> MYSITEBASEURL = new HashMap<String, String>();

    static {
        WHITEPAGEURLS[COUNTRY_BELGIUM] = "http://proxy.listings.example/BE/white/";
        WHITEPAGEURLS[COUNTRY_PORTUGAL] = "http://proxy.listings.example/PT/white/";
        // No white-pages address for Ireland, which is why searchYellowPagesASync builds no
        // fallback for that country.
        WHITEPAGEURLS[COUNTRY_IRELAND] = null;
    }

    static {
        YELLOWPAGEURLS[COUNTRY_BELGIUM] = "http://proxy.listings.example/BE/yellow/";
        YELLOWPAGEURLS[COUNTRY_PORTUGAL] = "http://proxy.listings.example/PT/yellow/";
        YELLOWPAGEURLS[COUNTRY_IRELAND] = "http://proxy.listings.example/IE/yellow/";
    }

    static {
        CATEGORIESURL.put("en_IE", "http://proxy.listings.example/categories/en_IE/");
        CATEGORIESURL.put("en_BE", "http://proxy.listings.example/categories/en_BE/");
        CATEGORIESURL.put("nl_BE", "http://proxy.listings.example/categories/nl_BE/");
        CATEGORIESURL.put("fr_BE", "http://proxy.listings.example/categories/fr_BE/");
        CATEGORIESURL.put("pt_PT", "http://proxy.listings.example/categories/pt_PT/");
        CATEGORIESURL.put("en_PT", "http://proxy.listings.example/categories/en_PT/");
    }

    static {
        CALLMEBACKURLRETRIEVE = new HashMap<String, String>();
        CALLMEBACKURLRETRIEVE.put("en_IE", "http://www.listings-ie.example/authorizecall.ds?detailsListingId=%s");
        CALLMEBACKURLRETRIEVE.put("en_BE", "http://en.listings-be.example/authorizecall.ds?detailsListingId=%s");
        CALLMEBACKURLRETRIEVE.put("nl_BE", "http://nl.listings-be.example/authorizecall.ds?detailsListingId=%s");
        CALLMEBACKURLRETRIEVE.put("fr_BE", "http://fr.listings-be.example/authorizecall.ds?detailsListingId=%s");
        CALLMEBACKURLRETRIEVE.put("pt_PT", "http://www.listings-pt.example/authorizecall.ds?detailsListingId=%s");
        CALLMEBACKURLRETRIEVE.put("en_PT", "http://en.listings-pt.example/authorizecall.ds?detailsListingId=%s");
    }

    static {
        COUNTRY_PREFIX = new HashMap<String, String>();
        COUNTRY_PREFIX.put("PT", "351");
        COUNTRY_PREFIX.put("IE", "353");
        COUNTRY_PREFIX.put("BE", "32");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(getClass().getName(), "Service bound.");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MYSITEBASEURL.put("fr_BE", "http://fr.listings-be.example/ms");
        MYSITEBASEURL.put("en_BE", "http://en.listings-be.example/ms");
        MYSITEBASEURL.put("nl_BE", "http://nl.listings-be.example/ms");
        MYSITEBASEURL.put("en_IE", "http://www.listings-ie.example/ms");
        MYSITEBASEURL.put("en_PT", "http://en.listings-pt.example/ms");
        MYSITEBASEURL.put("pt_PT", "http://www.listings-pt.example/ms");
        BASEURL.put("fr_BE", "http://fr.listings-be.example");
        BASEURL.put("en_BE", "http://en.listings-be.example");
        BASEURL.put("nl_BE", "http://nl.listings-be.example");
        BASEURL.put("en_IE", "http://www.listings-ie.example");
        BASEURL.put("en_PT", "http://en.listings-pt.example");
        BASEURL.put("pt_PT", "http://www.listings-pt.example");

        Global.e(null, "*********************************************");
        Global.e(null, "*** WHITEPAGEURLS: " + Arrays.asList(WHITEPAGEURLS) + " ***");
        Global.e(null, "*** YELLOWPAGEURLS: " + Arrays.asList(YELLOWPAGEURLS) + " ***");
        Global.e(null, "*** MYSITEBASEURL: " + MYSITEBASEURL + " ***");
        Global.e(null, "*** BASEURL: " + BASEURL + " ***");
        Global.e(null, "********************************************");
    }

    /**
     * Lets a client in the same process reach the service object directly and call its public
     * methods.
     */
    public class DalnerelBinder extends Binder {
        public DalnerelService getService() {
            return DalnerelService.this;
        }
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        Log.v(getClass().getName(), "Service unbound !!!");
        super.unbindService(conn);
    }

    /**
     * Replays the last search with a new page offset, so it must follow a search call; an offset
     * of 20 is sent as the string "20".
     */
    public void searchMore(int offset) {
        if (lastSearchType == Constants.SEARCHTYPE_YELLOW) {
            searchYellowPagesASync(lastCountry, lastWhoWhat, lastWhere, lastLogTopN, lastLocale, "" + offset, lastActiveSort, lastView, lastDistLatitude,
                    lastDistLongitude, lastSortingType, lastDoFallback);
        } else {
            searchWhitePagesASync(lastCountry, lastWhoWhat, lastWhere, lastLogTopN, lastLocale, "" + offset, lastActiveSort, lastView, lastDistLatitude,
                    lastDistLongitude, lastSortingType);
        }
    }

    /**
     * Saves every argument for searchMore, then builds the yellow-pages URL and an optional
     * white-pages fallback URL, and starts one fetch with both.
     */
    public void searchYellowPagesASync(int country, String what, String where, String logTopN, String locale, String offset, String activeSort, String view,
                                       String distLatitude, String distLongitude, Integer sortingType, boolean doFallback) {
        lastSearchType = Constants.SEARCHTYPE_YELLOW;

        lastCountry = country;
        lastWhoWhat = what;
        lastWhere = where;
        lastLogTopN = logTopN;
        lastLocale = locale;
        lastOffset = offset;
        lastActiveSort = activeSort;
        lastView = view;
        lastDistLatitude = distLatitude;
        lastDistLongitude = distLongitude;
        lastSortingType = sortingType;
        lastDoFallback = doFallback;

        // activeSort is passed as null when the sorting type is TYPE_SORTEDINFO, and passed
        // unchanged for every other sorting type.
        String url = Parameters.generateUrl(YELLOWPAGEURLS[country] + PAGE_SEARCH, "version", "3", "what", what, "where", where, "log_top_n", logTopN, "locale",
                locale, "offset", offset, "activeSort", sortingType.intValue() == ListingItem.TYPE_SORTEDINFO ? null : activeSort, "view", view, "distLatitude",
                distLatitude, "distLongitude", distLongitude, "platform", Util.getPlatformBasedOnDpi(this), "adrecip", "android");

        // no white pages fallback for Ireland
        String fallbackUrl = null;
        // The fallback is built only when all three hold: the country is not Ireland, fallback was
        // asked for, and the sort is not TYPE_AROUNDME. It uses the same parameters as the main
        // URL with the white-pages base.
        if (country != COUNTRY_IRELAND && doFallback && sortingType.intValue() != ListingItem.TYPE_AROUNDME) {
            fallbackUrl = Parameters.generateUrl(WHITEPAGEURLS[country] + PAGE_SEARCH, "version", "3", "what", what, "where", where, "log_top_n", logTopN,
                    "locale", locale, "offset", offset, "activeSort", sortingType.intValue() == ListingItem.TYPE_SORTEDINFO ? null : activeSort, "view", view,
                    "distLatitude", distLatitude, "distLongitude", distLongitude, "platform", Util.getPlatformBasedOnDpi(this), "adrecip", "android");
        }
        // The only search call that passes a fallback URL and the search term as extra arguments;
        // the Integer passed here is 0, where white searches pass 1.
        ListingsParser listingsParser = new ListingsParser(this, url, null, 0, sortingType, Util.getApplicationCountry(), Integer.valueOf(0), where,
                distLatitude, distLongitude, fallbackUrl, what);
        FetchThread ft = new FetchThread("", "com.dalnerel.results", listingsParser, this);
        ft.start();
    }

    /**
     * Like the yellow search but with no fallback; it leaves lastDoFallback as it was.
     */
    public void searchWhitePagesASync(int country, String who, String where, String logTopN, String locale, String offset, String activeSort, String view,
                                      String distLatitude, String distLongitude, Integer sortingType) {
        lastSearchType = Constants.SEARCHTYPE_WHITE;

        lastCountry = country;
        lastWhoWhat = who;
        lastWhere = where;
        lastLogTopN = logTopN;
        lastLocale = locale;
        lastOffset = offset;
        lastActiveSort = activeSort;
        lastView = view;
        lastDistLatitude = distLatitude;
        lastDistLongitude = distLongitude;
        lastSortingType = sortingType;

        // Here the rule for activeSort is reversed: it is kept only for TYPE_SORTEDGEO and passed
        // as null for every other type.
        String url = Parameters.generateUrl(WHITEPAGEURLS[country] + PAGE_SEARCH, "version", "3", "adrecip", "android", "platform",
                Util.getPlatformBasedOnDpi(this), "log_top_n", logTopN, "what", who, "where", where, "locale", locale, "offset", offset, "activeSort",
                sortingType.intValue() != ListingItem.TYPE_SORTEDGEO ? null : activeSort, "view", view, "distLatitude", distLatitude, "distLongitude", distLongitude);
        ListingsParser listingsParser = new ListingsParser(this, url, null, 0, sortingType, Util.getApplicationCountry(), Integer.valueOf(1), where,
                distLatitude, distLongitude, null);
        FetchThread ft = new FetchThread("", "com.dalnerel.results", listingsParser, this);
        ft.start();
    }

    /**
     * Nothing is saved for searchMore, so paging a folder needs a fresh call with a new offset.
     */
    public void searchFolderYellowPages(int country, String folderId, String locale, String headingNumber, String where, String distLatitude,
                                        String distLongitude, String offset) {

        // activeSort becomes "geo_spec_sortable" only when where has non-blank text; null, "" or "
        // " all give null. log_top_n is fixed at "0" and view at "xml".
        String url = Parameters.generateUrl(YELLOWPAGEURLS[country] + PAGE_SEARCH_FOLDER, "version", "3", "adrecip", "android", "platform",
                Util.getPlatformBasedOnDpi(this), "folderId", folderId, "locale", locale, "headingNumber", headingNumber, "view", "xml", "distLatitude",
                distLatitude, "distLongitude", distLongitude, "where", where, "log_top_n", "0", "folderSearch", "true", "activeSort",
                where == null || where.trim().length() == 0 ? null : "geo_spec_sortable", "offset", offset);
        ListingsParser listingsParser = new ListingsParser(this, url, null, 0, Integer.valueOf(ListingItem.TYPE_FOLDER), Util.getApplicationCountry(),
                Integer.valueOf(0), where, distLatitude, distLongitude, null);
        FetchThread ft = new FetchThread("", "com.dalnerel.folderresults", listingsParser, this);
        ft.start();
    }

    /**
     * Sends the request synchronously on the calling thread; callMeBackASync runs it on a worker
     * thread. It returns true only when execute finishes without an exception.
     */
    public boolean callMeBack(String listingId, String number, int delay) {

        HttpClient client = new DefaultHttpClient();
        // The application country must be PT, IE or BE; otherwise the prefix is the string "null".
        // The format arguments follow URL_CALLMEBACK: locale, full number, listing id, delay. The
        // number is typed freely (e.g. with spaces), so it is encoded for the path.
        String url = String.format(URL_CALLMEBACK, Util.getLocale(this), Uri.encode(COUNTRY_PREFIX.get(Util.getApplicationCountry()) + number), listingId, delay);
        HttpGet get = new HttpGet(url);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        try {
            Log.v(getClass().getName(), url);
            // BasicResponseHandler throws HttpResponseException, a ClientProtocolException, when
            // the status is 300 or higher, so such replies also end in false.
            client.execute(get, responseHandler);
            return true;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Result comes back only as the "com.dalnerel.action.callmeback" broadcast sent by
     * CallMeBackThread.
     */
    public void callMeBackASync(String listingId, String number, int delay) {
        CallMeBackThread thread = new CallMeBackThread(listingId, number, delay);
        thread.start();
    }

    /**
     * Fetches a folder from a URL the caller already has, with no location or search term; the URL
     * also becomes the first FetchThread argument.
     */
    public void fetchFolderContents(String url) {

        ListingsParser listingsParser = new ListingsParser(this, url, null, 0, Integer.valueOf(ListingItem.TYPE_FOLDER), Util.getApplicationCountry(),
                Integer.valueOf(0), null, null, null, null);
        FetchThread ft = new FetchThread(url, "com.dalnerel.folderresults", listingsParser, this);
        ft.start();
    }

    /**
     * Holds the call-me-back arguments for use on its own thread.
     */
    protected class CallMeBackThread extends Thread {
        String listingId = null;
        String number = null;
        int delay = -1;

        public CallMeBackThread(String listingId, String number, int delay) {
            super();
            this.listingId = listingId;
            this.number = number;
            this.delay = delay;
        }

        @Override
        public void run() {
            // The counter goes up before the network call and down after the result broadcast, so
            // listeners see one request in progress for the whole call.
            incrementRequestCounter();
            // Both exception paths inside callMeBack return false instead of throwing, so the
            // decrement below is always reached.
            boolean success = callMeBack(listingId, number, delay);
            Intent i = new Intent("com.dalnerel.action.callmeback");
            i.putExtra("com.dalnerel.extra.success", success);
            sendBroadcast(i);
            decrementRequestCounter();
            super.run();
        }

    }

    /**
     * Each increment is followed by a broadcast of the new value.
     */
    public void incrementRequestCounter() {
        requestCounter.incrementAndGet();
        sendBroadcastMessage();
    }

    /**
     * Retries compareAndSet until it lowers the value by one or sees zero. For example, 2 becomes
     * 1, but 0 stays 0 and is still broadcast.
     */
    public void decrementRequestCounter() {
        int count;
        do {
            count = requestCounter.get();
        } while (count > 0 && !requestCounter.compareAndSet(count, count - 1));
        sendBroadcastMessage();
    }

    /**
     * Forces the count to zero even if requests are still running; their later decrements then
     * stop at zero.
     */
    public void resetCounter() {
        requestCounter.set(0);
        sendBroadcastMessage();
    }

    /**
     * Listeners read the current count from the extra "com.dalnerel.extra.requestcounter".
     */
    public void sendBroadcastMessage() {
        Intent i = new Intent("com.dalnerel.requestcounterchanged");
        i.putExtra("com.dalnerel.extra.requestcounter", requestCounter.get());
        sendBroadcast(i);
    }

    /**
     * Sends the same action and extra as sendBroadcastMessage.
     */
    protected void broadcastRequestCounterChange() {
        Intent intent = new Intent("com.dalnerel.requestcounterchanged");
        intent.putExtra("com.dalnerel.extra.requestcounter", requestCounter.get());
        sendBroadcast(intent);
    }

    /**
     * The site id fills the resource format string and is also the first FetchThread argument, so
     * results can be matched to the request.
     */
    public void getViewSite(String mySiteId) {
        String site = MYSITEBASEURL.get(Util.getLocale(this));
        String url = site + String.format(getString(R.string.mysite_viewsite), mySiteId);
        Log.v(getClass().getName(), "URL: " + url);
        ViewSiteParser viewSiteParser = new ViewSiteParser(this, url, null, null, 0, mySiteId, "android", "PASSWORD_PLACEHOLDER");

        FetchThread ft = new FetchThread(mySiteId, "com.dalnerel.action.viewsite", viewSiteParser, this);
        ft.start();
    }

    public void getViewPage(String mySiteId, String shortPageId) {
        // The page URL takes two format arguments in order: site id, then short page id.
        String site = MYSITEBASEURL.get(Util.getLocale(this));
        String url = site + String.format(getString(R.string.mysite_viewpage), mySiteId, shortPageId);
        Map<String, String> parameters = new HashMap<String, String>();
        // Passed to the parser as a parameter map, unlike getViewSite, which passes null.
        parameters.put("OS", "Android");
        ViewPageParser viewPageParser = new ViewPageParser(this, url, parameters, null, 0, mySiteId, shortPageId, null, "android", "PASSWORD_PLACEHOLDER");
        FetchThread ft = new FetchThread(mySiteId, "com.dalnerel.action.viewpage", viewPageParser, this);
        ft.start();
    }

    /**
     * The long URL is percent-encoded before it goes into the resource format string, so its own
     * '&', '?' and '=' stay inside a single parameter.
     */
    public void shortenUrl(String url) {
        String bitly = String.format(getString(R.string.bitly), URLEncoder.encode(url));
        BitlyParser parser = new BitlyParser(this, bitly, null, null, 0, url);
        FetchThread ft = new FetchThread(url, "com.dalnerel.action.shorten", parser, this);
        ft.start();
    }

    /**
     * Loads one listing by searching yellow pages with an id query; listing "42" becomes
     * what="id:42". The listing id also becomes the first FetchThread argument.
     */
    public void loadListing(int country, String locale, String listingId) {
        String what = "id:" + listingId;
        String url = Parameters.generateUrl(YELLOWPAGEURLS[country] + PAGE_SEARCH, "version", "3", "what", what, "locale", locale, "view", "xml", "platform",
                Util.getPlatformBasedOnDpi(this), "adrecip", "android");
        // Sorting type 0 is passed directly instead of a named ListingItem constant. The search
        // term is passed on like in yellow searches, but with no fallback URL.
        ListingsParser listingsParser = new ListingsParser(this, url, null, 0, Integer.valueOf(0), Util.getApplicationCountry(),
                Integer.valueOf(0), null, null, null, null, what);
        FetchThread ft = new FetchThread(listingId, "com.dalnerel.listingresult", listingsParser, this);
        ft.start();
    }

}
