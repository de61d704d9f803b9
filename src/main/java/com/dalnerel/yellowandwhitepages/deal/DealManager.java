/*
 * Asks the server to save one deal and reports whether it accepted. It sends a GET to the save URI
 * built for the deal id, reads the XML reply with a pull parser, and returns the success attribute
 * of the first result element. A non-200 status, a reply with no result element, or any exception
 * during the request or parsing all give false.
 */
package com.dalnerel.yellowandwhitepages.deal;

import android.content.Context;
import android.net.Uri;

import com.dalnerel.yellowandwhitepages.parser.DalnerelParser;
import com.dalnerel.yellowandwhitepages.util.MobileProxyUrlUtils;
import com.dalnerel.yellowandwhitepages.util.XmlParserUtils;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DealManager {

    /**
     * Boolean.parseBoolean yields true only for the text "true" in any letter case, so a missing
     * or different success value also gives false. The returned object is never null.
     */
    public static Boolean saveDealOnServer(Context context, String dealID) {
        final Uri uri = MobileProxyUrlUtils.buildSaveDealUri(context, dealID);
        HttpClient client;
        HttpUriRequest request;
        Boolean result = false;

        try {
            client = DalnerelParser.getHttpClient(context);
            request = new HttpGet(uri.toString());
            final HttpResponse resp = client.execute(request);
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                final InputStream input = resp.getEntity().getContent();
                try {
                    final XmlPullParser parser = XmlParserUtils.newPullParser(input);
                    int type;
                    while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                        if (type == XmlPullParser.START_TAG
                                && Tags.RESULT.equals(parser.getName())) {
                             result = Boolean.parseBoolean(parser
                                            .getAttributeValue(null, Attributes.SUCCESS));
                             // Returning here still runs the finally block, so the stream is
                             // closed before the value leaves. If that close throws, the outer
                             // catch still returns the value already read.
                             return result;
                        }
                    }
                } catch (XmlPullParserException e) {
                } finally {
                    if (input != null)
                        input.close();
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    interface Tags {
        String RESULT = "result";
    }

    interface Attributes {
        String SUCCESS = "success";
    }
}
