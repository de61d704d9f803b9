package com.dalnerel.yellowandwhitepages.parser;

import android.content.Context;
import android.content.Intent;

import com.dalnerel.yellowandwhitepages.exception.DalnerelException;
import com.dalnerel.yellowandwhitepages.pojo.BitlyResponse;
import com.dalnerel.yellowandwhitepages.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In order to parse a Bitly link
 * 
 */
public class BitlyParser extends DalnerelParser {

  public static final String EXTRA_SHORTENEDURL = "com.dalnerel.extra.bitly.shortened";

  protected String toShortenUrl = null;

  /**
   * Kept after parse() so completeIntent() can add it; null if parse() failed or has not run.
   */
  protected String shortenedUrl = null;

  public BitlyParser(Context context, String url, Map<String, String> parameters, String sessionId,
      int method, String toShortenUrl) {
    super(context, url, parameters, sessionId, method);
    this.toShortenUrl = toShortenUrl;
  }

  /**
   * Expects results, then the requested long URL as key, then shortUrl. A missing key throws
   * JSONException, rethrown as DalnerelException.
   */
  @Override
  public BitlyResponse parse() throws DalnerelException {
    try {
      String content = this.getContent();

      // Create a Json object
      JSONObject jObject = new JSONObject(content);

      // Look for the "shortUrl" element corresponding to the initially asked url
      shortenedUrl = jObject.getJSONObject("results").getJSONObject(toShortenUrl)
          .getString("shortUrl");

      BitlyResponse br = new BitlyResponse();
      br.url = shortenedUrl;
      Log.v(this.getClass().getName(), "URL: " + shortenedUrl);

      return br;

    } catch (JSONException e) {

      throw new DalnerelException(e);
    } catch (DalnerelException e) {
      // DalnerelException from getContent() passes through unchanged.
      throw e;
    }
  }

  @Override
  public void completeIntent(Intent intent) {
    intent.putExtra(BitlyParser.EXTRA_SHORTENEDURL, shortenedUrl);
    super.completeIntent(intent);
  }

}
