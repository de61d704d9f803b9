// Stand-in for the platform class android.net.http.AndroidHttpClient, an HttpClient that must be
// closed after use. android-all 15 no longer has it. The code only tests for it and closes it
// (YellowWidgetProvider); DalnerelParser.getHttpClient never returns one.
package android.net.http;

import org.apache.http.client.HttpClient;

/**
 * Abstract here, lacking the platform's newInstance factory.
 */
public abstract class AndroidHttpClient implements HttpClient {

    public abstract void close();
}
