/*
 * Fetches a listings XML page and pulls it through an XmlPullParser into a Results object seeded
 * with the search settings held in the fields. When the first response parses to an empty listing,
 * it retries once against a fallback URL. completeIntent then copies the page and sorting types
 * onto the outgoing intent. parseXml is public and applies the same settings to any XML string.
 */
package com.dalnerel.yellowandwhitepages.parser;

import android.content.Context;
import android.content.Intent;

import com.dalnerel.yellowandwhitepages.exception.DalnerelException;
import com.dalnerel.yellowandwhitepages.pojo.Results;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Used to parse Listings page.
 * 
 */
public class ListingsParser extends DalnerelParser {

  private Integer sortingType = null;

  private Integer pagesType = null;

  private String paramWhere = null;

  private String paramLatitude = null;

  private String paramLongitude = null;

  private String fallbackUrl = null;

  private String paramWhat = null;

  private String country = null;

  /**
   * Passes a null session id to the parent; the search settings are kept only to seed Results and
   * the intent extras.
   */
  public ListingsParser(Context context, String url, Map<String, String> parameters, int method,
      Integer sortingType, String country, Integer pagesType, String where,
      String latitude, String longitude, String fallbackUrl) {
    super(context, url, parameters, null, method);
    this.sortingType = sortingType;
    this.pagesType = pagesType;
    this.paramWhere = where;
    this.paramLatitude = latitude;
    this.paramLongitude = longitude;
    this.fallbackUrl = fallbackUrl;
    this.country = country;
  }

  public ListingsParser(Context context, String url, Map<String, String> parameters, int method,
      Integer sortingType, String country, Integer pagesType, String where,
      String latitude, String longitude, String fallbackUrl,
      String what) {
    // Delegates everything else, so paramWhat stays null when the shorter constructor is used.
    this(context, url, parameters, method, sortingType,
        country, pagesType, where, latitude, longitude, fallbackUrl);
    this.paramWhat = what;
  }

  @Override
  public Results parse() throws DalnerelException {
    try {
      String content = this.getContent();

      Results r = parseXml(content);

      // No results: retry with the fallback url
      if (r != null && r.listingItems != null && r.listingItems.size() == 0 && fallbackUrl != null) {
        // There is at most one retry. A null Results, a null listingItems or a null fallbackUrl
        // skips it, and an empty fallback result is returned as is.
        content = getContent(fallbackUrl);
        r = parseXml(content);
      }

      return r;

    } catch (DalnerelException e) {
      throw e;
    }
  }

  /**
   * XML errors map to CODE_PARSER and read failures to CODE_NETWORK, so callers can tell a
   * malformed page from a transport problem.
   */
  public Results parseXml(String content) throws DalnerelException {
    try {
      Results results = new Results(sortingType, pagesType, paramWhere,
          paramLatitude, paramLongitude, country, paramWhat);

      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
      XmlPullParser xpp = factory.newPullParser();
      xpp.setInput(new StringReader(content));

      results.getMessageFromXPP(xpp);

      return results;
    } catch (XmlPullParserException e) {
      throw new DalnerelException(e, "com.dalnerel.parserexception", null, DalnerelException.CODE_PARSER);
    } catch (IOException e) {
      throw new DalnerelException(e, "com.dalnerel.ioexception", null, DalnerelException.CODE_NETWORK);
    }
  }

  @Override
  public void completeIntent(Intent intent) {
    // Both values are boxed Integers and are null when the constructor received null.
    intent.putExtra("com.dalnerel.extra.pagetype", pagesType);
    intent.putExtra("com.dalnerel.extra.type", sortingType);
    super.completeIntent(intent);
  }

}
