/*
 * Hashes a string with MD5 and renders the digest as hex text.
 */
package com.dalnerel.yellowandwhitepages.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    private MD5() {
    }

    /**
     * The MD5 digest of the UTF-8 bytes as 32 lower-case hex digits.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Each of the 16 digest bytes is masked to 0..255 and written as two digits with a
                // leading zero. So 0x05 gives "05", and the result is always 32 characters long.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is always available.
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            // Not expected, since every Java platform must support UTF-8.
            throw new RuntimeException(e);
        }
    }
}
