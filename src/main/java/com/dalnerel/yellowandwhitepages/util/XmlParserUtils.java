/*
 * Creates an XmlPullParser over an input stream, using a new factory on each call with its default
 * settings, so the parser is not namespace-aware.
 */
package com.dalnerel.yellowandwhitepages.util;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParserUtils {

    private XmlParserUtils() {
    }

    /**
     * A parser reading the stream, at START_DOCUMENT. The encoding comes from the XML declaration
     * (UTF-8 without one).
     */
    public static XmlPullParser newPullParser(InputStream input) throws XmlPullParserException {
        final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(input, null);
        return parser;
    }
}
