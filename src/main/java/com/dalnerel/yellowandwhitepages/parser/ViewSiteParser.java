/*
 * Fetches a site page with login credentials and keeps the raw response. On completeIntent it
 * writes that text to a temporary file through TmpFileUtils and puts the result of that call on
 * the intent in place of the text. As in the page parser, parse() returns null and must precede
 * completeIntent(). parseXml is a separate path that builds a ViewSite from an XML string.
 */
package com.dalnerel.yellowandwhitepages.parser;

import android.content.Context;
import android.content.Intent;

import com.dalnerel.yellowandwhitepages.exception.DalnerelException;
import com.dalnerel.yellowandwhitepages.pojo.ViewSite;
import com.dalnerel.yellowandwhitepages.util.TmpFileUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ViewSiteParser extends DalnerelParser {

  public static final String PARAM_MYSITEID = "mysiteId";

  protected String mySiteId = null;

  protected String content = null;

  public ViewSiteParser(Context context, String url, Map<String, String> parameters,
      String sessionId, int method, String mySiteId, String login, String password) {
    super(context, url, parameters, sessionId, method);
    // Unlike ViewPageParser, no user agent is set here, so whatever the parent holds stands.
    this.mySiteId = mySiteId;
    this.login = login;
    this.password = password;
  }

  /**
   * Only fetches the raw content; the result is passed on through the intent.
   */
  @Override
  public ViewSite parse() throws DalnerelException {
    try {
      content = this.getContent();
      // A fetch failure leaves content unchanged and propagates the DalnerelException.
      return null;
    } catch (DalnerelException e) {
      throw e;
    }
  }

  public ViewSite parseXml(String content) throws DalnerelException {
    try {
      ViewSite viewSite = new ViewSite(mySiteId);

      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
      XmlPullParser xpp = factory.newPullParser();
      xpp.setInput(new StringReader(content));

      viewSite.getMessageFromXPP(xpp);

      return viewSite;
    } catch (XmlPullParserException e) {
      throw new DalnerelException(e, "com.dalnerel.parserexception", null, DalnerelException.CODE_PARSER);
    } catch (IOException e) {
      throw new DalnerelException(e, "com.dalnerel.ioexception", null, DalnerelException.CODE_NETWORK);
    }
  }

  @Override
  public void completeIntent(Intent intent) {
    // To save data inside a file and put a filename as extra
    intent.putExtra("content", TmpFileUtils.createTemporaryFile(content));

    // Here the "content" key carries the createTemporaryFile result, not the page text as in
    // ViewPageParser.
    intent.putExtra("com.dalnerel.extra.id", mySiteId);
    super.completeIntent(intent);
  }

}
