package com.dalnerel.yellowandwhitepages.io;

import android.content.ContentResolver;
import android.os.SystemClock;

import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.XmlParserUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper for talking with a remote server, using
 {@link org.apache.http.client.HttpClient} and
 {@link org.apache.http.client.methods.HttpGet}.
 */
public class RemoteExecutor {
    private final HttpClient mHttpClient;
    private final ContentResolver mResolver;

    public RemoteExecutor(HttpClient httpClient, ContentResolver resolver) {
        mHttpClient = httpClient;
        mResolver = resolver;
    }

    /**
     * Executes an HTTP get from a url string and send the results to the
     * {@link XmlHandler} for parsing and insertion into the database.
     */
    public void executeGet(String url, XmlHandler handler) throws BaseHandler.HandlerException {
        final HttpUriRequest request = new HttpGet(url);
        execute(request, handler);
    }

    /**
     * Executes an HTTP get from a url string and send the results to the
     * {@link RawByteHandler} for parsing and insertion into the database.
     */
    public void executeGet(String url, RawByteHandler handler)
            throws BaseHandler.HandlerException {
        final HttpUriRequest request = new HttpGet(url);
        execute(request, handler);
    }

    /**
     * Executes an HTTP get and send the results to the {@link XmlHandler} for
     * parsing and insertion into the database.
     */
    public void execute(HttpUriRequest request, XmlHandler handler) throws BaseHandler.HandlerException {
        try {
            // The clock starts before the request, so the logged time includes connecting and
            // waiting for the response.
            long start = SystemClock.elapsedRealtime();
            final HttpResponse resp = mHttpClient.execute(request);
            final int status = resp.getStatusLine().getStatusCode();
            // Any status other than 200 fails the whole call, and the handler never runs.
            if (status != HttpStatus.SC_OK) {
                throw new BaseHandler.HandlerException("Unexpected server response " + resp.getStatusLine()
                        + " for " + request.getRequestLine());
            } else {
                // The content length is negative when the server does not send one, and the log
                // shows that value as it is.
                Log.v(getClass().getName(),
                        resp.getEntity().getContentLength() + " bytes downloaded in "
                        + (SystemClock.elapsedRealtime() - start) + "ms from "
                                + request.getURI());

                final InputStream input = resp.getEntity().getContent();
                try {
                    final XmlPullParser parser = XmlParserUtils.newPullParser(input);
                    // Parsing and applying happen while the stream is open. The stream is closed
                    // in finally even when the handler throws.
                    handler.parseAndApply(parser, mResolver);

                } catch (XmlPullParserException e) {
                    // Malformed XML is reported as a HandlerException naming the request line.
                    throw new BaseHandler.HandlerException("Malformed response for "
                            + request.getRequestLine(), e);
                } finally {
                    if (input != null)
                        input.close();
                }
            }
        } catch (BaseHandler.HandlerException e) {
            throw e;
        } catch (IOException e) {
            throw new BaseHandler.HandlerException("Problem reading remote response for "
                    + request.getRequestLine(), e);
        }
    }

    /**
     * Executes an HTTP get and send the results to the
     * {@link RawByteHandler} for parsing and insertion into the database.
     */
    public void execute(HttpUriRequest request, RawByteHandler handler)
            throws BaseHandler.HandlerException {
        try {
            final HttpResponse resp = mHttpClient.execute(request);
            final int status = resp.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                throw new BaseHandler.HandlerException("Unexpected server response " + resp.getStatusLine()
                        + " for " + request.getRequestLine());
            } else {
                final HttpEntity entity = resp.getEntity();
                // A response with no entity calls no handler and applies nothing, without raising
                // an error.
                if (entity != null) {
                    // The whole body is read into memory before the handler sees it.
                    byte[] data = EntityUtils.toByteArray(entity);
                    handler.parseAndApply(data, mResolver);
                }
            }
        } catch (BaseHandler.HandlerException e) {
            throw e;
        } catch (IOException e) {
            throw new BaseHandler.HandlerException("Problem reading remote response for "
                    + request.getRequestLine(), e);
        }
    }
}
