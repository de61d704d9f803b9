/*
 * Turns a semicolon-separated stream of suggestion texts into one insert per entry and applies
 * them as one batch. parse reads the stream character by character, trims each entry, and tags it
 * with the given type, the locale and built_in set to 1.
 */
package com.dalnerel.yellowandwhitepages.io;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.util.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Handler that parses semicolon-separated suggestion lists.
 */
public class CsvHandler extends BaseHandler {

    public CsvHandler() {
        super("com.dalnerel.yellowandwhitepages.ie");
    }

    /**
     * A HandlerException passes through unchanged. Read errors become a HandlerException, while
     * failures of the batch itself are rethrown unchecked.
     */
    public ContentProviderResult[] parseAndApply(InputStream input, ContentResolver resolver,
            String suggestionType, String locale) throws HandlerException {
        try {
            ArrayList<ContentProviderOperation> operations = parse(input, resolver, suggestionType,
                    locale);
            return resolver.applyBatch(mAuthority, operations);
        } catch (HandlerException e) {
            throw e;
        } catch (IOException e) {
            throw new HandlerException("Problem reading response", e);
        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
    }

    public ArrayList<ContentProviderOperation> parse(InputStream input, ContentResolver resolver,
            String suggestionType, String locale) throws IOException {
        ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
        BufferedReader br = new BufferedReader(new InputStreamReader(input));

        StringBuffer sb = new StringBuffer();
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(DalnerelContract.Suggestions.CONTENT_URI);
        int i = br.read();
        // The loop runs once more at end of stream if the buffer still holds non-blank text, so a
        // last entry without a trailing semicolon is kept. For "a;b" it emits "a" at the semicolon
        // and "b" at end of stream, while "a;" emits only "a".
        while (i != -1 || sb.toString().trim().length() > 0) {
            // 59 is ';', the entry separator
            if (i == 59 || i == -1) {
                builder.withValue("type", suggestionType);
                builder.withValue("locale", locale);
                builder.withValue("built_in", 1);
                // Two separators in a row, as in "a;;b", emit an entry with empty text between
                // them.
                builder.withValue("text", sb.toString().trim());
                operations.add(builder.build());
                // Each entry gets a fresh builder, so no values from one insert reach the next.
                builder = ContentProviderOperation.newInsert(DalnerelContract.Suggestions.CONTENT_URI);
                sb.setLength(0);
            } else {
                sb.append((char) i);
            }
            i = br.read();
        }

        br.close();
        return operations;
    }
}
