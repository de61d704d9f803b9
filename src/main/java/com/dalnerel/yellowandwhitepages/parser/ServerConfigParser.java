/*
 * Downloads the server configuration and fills a ServerConfig with an optional update message and
 * two boolean flags, using plain text matching rather than an XML parser. Any failure during the
 * fetch or the matching is wrapped in DalnerelException.
 */
package com.dalnerel.yellowandwhitepages.parser;

import android.content.Context;

import com.dalnerel.yellowandwhitepages.exception.DalnerelException;
import com.dalnerel.yellowandwhitepages.pojo.ServerConfig;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class used to parse info from server config.
 * <ul>
 * <li>If there is an update available</li>
 * <li>If rating is suggested</li>
 * <li>If deals are enabled</li>
 * </ul>
 * 
 */
public class ServerConfigParser extends DalnerelParser {

  /**
   * Because . excludes line terminators, the whole element must sit on one line. For <message
   * importance="version" lang="en">New build</message>, group 1 is "New build".
   */
  private static final Pattern PATTERN_MESSAGE = Pattern
      .compile("<message importance=\"version\".*>(.*)</message>");

  public ServerConfigParser(Context context, String url, Map<String, String> parameters,
      String sessionId, int method) {
    super(context, url, parameters, sessionId, method);
  }

  @Override
  public ServerConfig parse() throws DalnerelException {
    try {

      String content = this.getContent();

      ServerConfig config = new ServerConfig();

      Matcher m = PATTERN_MESSAGE.matcher(content);
      if (m.find()) {
        String message = m.group(1);
        config.setUpdateMessage(message);
      }

      // This is an exact-substring test, so extra whitespace or different casing inside the tag
      // yields false.
      config.setAppRatingSuggested(content.indexOf("<askRating>true</askRating>") != -1);

      config.setDealsEnabled(content.indexOf("<dealsEnabled>true</dealsEnabled>") != -1);

      return config;
    } catch (Exception e) {
      throw new DalnerelException(e);
    }
  }

}
