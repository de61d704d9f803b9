/*
 * Moves text through files in the JVM temporary directory. createTemporaryFile writes a string and
 * returns the path, and readTemporaryFile reads it back and can delete it in the same call.
 * deleteTemporaryFile removes a file that is not going to be read. Both public entry points log an
 * IOException and return null instead of throwing.
 */
package com.dalnerel.yellowandwhitepages.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands large texts between components through files, since intent extras are limited in size.
 * Files go to the temporary directory (on Android the application's cache directory). Failures
 * are logged and give null.
 */
public class TmpFileUtils {

    private static final String TAG = "TmpFileUtils";

    private TmpFileUtils() {
    }

    /**
     * Writes the text as UTF-8 and returns the file's path, or null if it could not be written.
     */
    public static String createTemporaryFile(String content) {
        try {
            File file = File.createTempFile("content", ".tmp");
            OutputStream out = new FileOutputStream(file);
            try {
                // A null content throws NullPointerException here, which the IOException catch
                // does not take, so it reaches the caller; the finally still closes the stream.
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Could not write a temporary file: " + e);
            return null;
        }
    }

    /**
     * Returns the text of the file, or null if it cannot be read. With delete set the file is
     * removed after reading.
     */
    public static String readTemporaryFile(String name, boolean delete) {
        File file = new File(name);
        try {
            return readText(new FileInputStream(file));
        } catch (IOException e) {
            Log.e(TAG, "Could not read the temporary file " + name + ": " + e);
            return null;
        } finally {
            // The finally runs after a failed read too, so with delete set a file that could not
            // be read is still removed; the boolean result of delete is ignored.
            if (delete) {
                file.delete();
            }
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text, and closes it.
     */
    public static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            // Decoding the collected bytes once, not per chunk, keeps a UTF-8 character that
            // straddles two 8192-byte reads intact; an empty stream gives "".
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static void deleteTemporaryFile(String name) {
        // File.delete returns false rather than throwing when the file is absent, so a second
        // call, or a call after readTemporaryFile(name, true), does nothing.
        new File(name).delete();
    }
}
