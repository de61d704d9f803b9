/*
 * Turns a base URL and alternating names and values into a query string, skipping absent values
 * and encoding names as well as values.
 */
package com.dalnerel.yellowandwhitepages.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds request URLs from a base URL and name/value pairs.
 */
public class Parameters {

    private Parameters() {
    }

    /**
     * Pairs whose value is null are left out, and values are URL-encoded as UTF-8. For example
     * ("http://h/s", "what", "a b", "where", null, "x", "id:1") gives "http://h/s?what=a+b&x=id%3A1".
     */
    public static String generateUrl(String baseUrl, String... nameValuePairs) {
        StringBuilder sb = new StringBuilder(baseUrl);
        char separator = '?';
        // Stops before a name that has no value, so a trailing odd argument is ignored. With no
        // pairs, the base URL comes back unchanged.
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            String value = nameValuePairs[i + 1];
            if (value == null) {
                continue;
            }
            sb.append(separator).append(encode(nameValuePairs[i])).append('=').append(encode(value));
            // The separator changes only after a pair is written, so pairs skipped at the start
            // never leave an "&" right after the base URL.
            separator = '&';
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new RuntimeException(e);
        }
    }
}
