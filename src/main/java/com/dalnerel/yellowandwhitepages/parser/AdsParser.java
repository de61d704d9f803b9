/*
 * Fetches ad markup through the inherited getContent() and reads six quoted attributes from it
 * into a new Ad, each with its own regular expression. Only the first occurrence of each attribute
 * counts, and an absent attribute leaves the matching Ad field untouched. A successful call always
 * returns a non-null Ad; otherwise it throws.
 */
package com.dalnerel.yellowandwhitepages.parser;

import android.content.Context;

import com.dalnerel.yellowandwhitepages.exception.DalnerelException;
import com.dalnerel.yellowandwhitepages.pojo.Ad;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class used to parse ad info
 * 
 */
public class AdsParser extends DalnerelParser {

  /**
   * Group 1 is the non-whitespace run after adId=", ending at the last quote before whitespace.
   */
  private static final Pattern PATTERN_ADID = Pattern.compile("adId=\"(\\S*)\"");

  private static final Pattern PATTERN_IMAGE = Pattern.compile("image=\"(\\S*)\"");

  private static final Pattern PATTERN_ACTION = Pattern.compile("action=\"(\\S*)\"");

  private static final Pattern PATTERN_WIDTH = Pattern.compile("width=\"(\\S*)\"");

  private static final Pattern PATTERN_HEIGHT = Pattern.compile("height=\"(\\S*)\"");

  private static final Pattern PATTERN_CUSTOMERID = Pattern.compile("customerId=\"(\\S*)\"");

  public AdsParser(Context context, String url, Map<String, String> parameters,
      String sessionId, int method) {
    super(context, url, parameters, sessionId, method);
  }

  @Override
  public Ad parse() throws DalnerelException {
    try {
      String content = this.getContent();

      Ad ad = new Ad();

      // find() scans from the start, so any later adId in the content is ignored.
      Matcher m = PATTERN_ADID.matcher(content);
      if (m.find()) {
        ad.setId(m.group(1));
      }

      m = PATTERN_IMAGE.matcher(content);
      if (m.find()) {
        ad.setImage(m.group(1));
      }

      m = PATTERN_ACTION.matcher(content);
      if (m.find()) {
        ad.setAction(m.group(1));
      }

      m = PATTERN_WIDTH.matcher(content);
      if (m.find()) {
        // For width="320" this sets 320, while a value such as "auto" throws
        // NumberFormatException, which is wrapped below.
        ad.setWidth(Integer.parseInt(m.group(1)));
      }

      m = PATTERN_HEIGHT.matcher(content);
      if (m.find()) {
        ad.setHeight(Integer.parseInt(m.group(1)));
      }

      m = PATTERN_CUSTOMERID.matcher(content);
      if (m.find()) {
        ad.setCustomerId(m.group(1));
      }

      return ad;
    } catch (Exception e) {
      // Every failure, runtime exceptions included, reaches the caller as DalnerelException.
      throw new DalnerelException(e);
    }
  }

}
