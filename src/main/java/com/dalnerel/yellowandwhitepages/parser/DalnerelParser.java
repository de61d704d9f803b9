/*
 * Fetches a page over HTTP for its subclasses and turns every failure into a DalnerelException. A
 * subclass implements parse, normally by calling getContent. getContent adds the parameters to the
 * URL, sets the user agent and the optional basic authentication, and runs a GET on a client from
 * getHttpClient. completeIntent lets a subclass add extras to a broadcast Intent. login and
 * password are protected fields a subclass sets before fetching.
 */
package com.dalnerel.yellowandwhitepages.parser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.dalnerel.yellowandwhitepages.exception.DalnerelException;
import com.dalnerel.yellowandwhitepages.pojo.Response;
import com.dalnerel.yellowandwhitepages.util.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Base of the parsers: fetches a URL over HTTP, and the subclass turns the text into a Response.
 */
public abstract class DalnerelParser {

    /**
     * Used for both the connect timeout and the socket read timeout, in milliseconds: 30 s each.
     */
    private static final int TIMEOUT_MS = 30 * 1000;

    protected Context context;

    protected String url;

    /**
     * Sent as query parameters; may be null.
     */
    protected Map<String, String> parameters;

    /**
     * Basic authentication is sent only when both are set.
     */
    protected String login = null;

    protected String password = null;

    protected String userAgent;

    /**
     * The session id is not sent, and every caller passes method 0: a GET, the only one done.
     */
    public DalnerelParser(Context context, String url, Map<String, String> parameters,
            String sessionId, int method) {
        this.context = context;
        this.url = url;
        this.parameters = parameters;
        // Built once here. getHttpClient builds the same string again as the client default, and
        // getContent also sets it on each request.
        this.userAgent = getUserAgent(context);
    }

    public abstract Response parse() throws DalnerelException;

    /**
     * Adds the parser's own extras to the success broadcast. The base adds none.
     */
    public void completeIntent(Intent intent) {
    }

    protected String getContent() throws DalnerelException {
        // Fetches the url given to the constructor.
        return getContent(url);
    }

    /**
     * GETs the URL with the parameters and returns the body. A status other than 200 is a
     * protocol error, a failed connection or read an I/O error (both code 1).
     */
    protected String getContent(String url) throws DalnerelException {
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            if (parameters != null) {
                for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                    uriBuilder.addParameter(parameter.getKey(), parameter.getValue());
                }
            }
            HttpGet get = new HttpGet(uriBuilder.build());
            get.setHeader("User-Agent", userAgent);
            if (login != null && password != null) {
                // The credentials are encoded as UTF-8, then Base64 without line breaks; e.g.
                // login "u" and password "p" send "Basic dTpw".
                get.setHeader("Authorization", "Basic " + Base64.encodeToString(
                        (login + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
            }
            Log.v(getClass().getName(), "GET " + get.getURI());

            HttpResponse response = getHttpClient(context).execute(get);
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                // Consuming the body of a failed response releases the connection before the
                // exception is thrown.
                EntityUtils.consumeQuietly(response.getEntity());
                // The cause keeps the status code and the message "<reason> for <uri>"; e.g. any
                // non-200 reply becomes type "com.dalnerel.protocolexception" with code 1.
                throw new DalnerelException(new HttpResponseException(status, response
                        .getStatusLine().getReasonPhrase() + " for " + get.getURI()),
                        "com.dalnerel.protocolexception", null, DalnerelException.CODE_NETWORK);
            }
            // Reads the whole body, decoded with the response's declared charset or UTF-8 when
            // none is given, which also consumes the entity.
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (URISyntaxException e) {
            // A malformed url is reported like a bad status: as a protocol error with code 1.
            throw new DalnerelException(e, "com.dalnerel.protocolexception", null,
                    DalnerelException.CODE_NETWORK);
        } catch (IOException e) {
            // Timeouts, refused connections and failed reads all end up here, since they are
            // IOExceptions.
            throw new DalnerelException(e, "com.dalnerel.ioexception", null,
                    DalnerelException.CODE_NETWORK);
        }
    }

    /**
     * A new client for each caller, usable from any thread. Connections are not kept alive, so a
     * consumed response leaves nothing open and the client needs no closing. Only http is
     * registered: the builder's default https factory clashes with the platform's own
     * org.apache.http.conn.ssl classes (NoSuchFieldError INSTANCE).
     */
    public static HttpClient getHttpClient(Context context) {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS)
                .setSocketTimeout(TIMEOUT_MS).build();
        // Each client gets its own connection manager. Its registry holds only the plain socket
        // factory, so an https URL fails with an I/O error that getContent reports as an
        // ioexception.
        PoolingHttpClientConnectionManager connectionManager =
                new PoolingHttpClientConnectionManager(RegistryBuilder
                        .<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        // NoConnectionReuseStrategy closes each connection once its response is done.
        return HttpClients.custom().setUserAgent(getUserAgent(context))
                .setConnectionManager(connectionManager).setDefaultRequestConfig(config)
                .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE).build();
    }

    /**
     * For example "com.dalnerel.yellowandwhitepages.all/2.1 (Android 4.0.4)".
     */
    private static String getUserAgent(Context context) {
        String version = "";
        try {
            // The versionName of the installed package. If the lookup fails, the version part is
            // left empty, e.g. "com.dalnerel.yellowandwhitepages.all/ (Android 4.0.4)".
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v(DalnerelParser.class.getName(), "No package info: " + e);
        }
        return context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE
                + ")";
    }
}
