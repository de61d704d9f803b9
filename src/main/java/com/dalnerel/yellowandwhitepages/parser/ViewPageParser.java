/*
 * Fetches a page with a fixed user agent and login credentials, then passes the raw response text
 * on through the intent instead of returning a parsed object. parse() must run before
 * completeIntent(), since only parse() sets the content field; otherwise the extra is null.
 * parseXml separately turns a given XML string into a ViewPage carrying the three identifiers, and
 * parse() does not call it.
 */
package com.dalnerel.yellowandwhitepages.parser;

import android.content.Context;
import android.content.Intent;

import com.dalnerel.yellowandwhitepages.exception.DalnerelException;
import com.dalnerel.yellowandwhitepages.pojo.ViewPage;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ViewPageParser extends DalnerelParser {

  public static final String PARAM_MYSITEID = "mysiteId";

  public static final String PARAM_SHORTPAGEID = "shortPageId";

  public static final String PARAM_STTEC3 = "sttec3";

  protected String mySiteId = null;

  protected String shortPageId = null;

  protected String sttec3 = null;

  protected String content = null;

  public ViewPageParser(Context context, String url, Map<String, String> parameters,
      String sessionId, int method, String mySiteId, String shortPageId,
      String sttec3, String login, String password) {
    super(context, url, parameters, sessionId, method);
    this.mySiteId = mySiteId;
    this.shortPageId = shortPageId;
    this.sttec3 = sttec3;
    this.login = login;
    this.password = password;
    // login, password and userAgent are inherited fields, set here after the parent constructor
    // has run.
    this.userAgent = "Android";
  }

  /**
   * Only fetches the raw content; the result is passed on through the intent.
   */
  @Override
  public ViewPage parse() throws DalnerelException {
    try {
      content = this.getContent();
      // Callers get no ViewPage here; the page text goes out in the "content" extra.
      return null;
    } catch (DalnerelException e) {
      throw e;
    }
  }

  /**
   * The parameter shadows the content field, so only the string passed in is parsed.
   */
  public ViewPage parseXml(String content) throws DalnerelException {
    try {
      ViewPage viewPage = new ViewPage(this.mySiteId, this.shortPageId, this.sttec3);

      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
      XmlPullParser xpp = factory.newPullParser();
      xpp.setInput(new StringReader(content));

      viewPage.getMessageFromXPP(xpp);

      return viewPage;
    } catch (XmlPullParserException e) {
      throw new DalnerelException(e, "com.dalnerel.parserexception", null, DalnerelException.CODE_PARSER);
    } catch (IOException e) {
      throw new DalnerelException(e, "com.dalnerel.ioexception", null, DalnerelException.CODE_NETWORK);
    }
  }

  @Override
  public void completeIntent(Intent intent) {
    intent.putExtra("content", content);
    // mySiteId travels with the raw text under the id extra.
    intent.putExtra("com.dalnerel.extra.id", this.mySiteId);
    super.completeIntent(intent);
  }

}
