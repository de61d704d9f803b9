/*
 * Hands the raw response bytes to parseBytes, which only builds operations, then applies them in
 * one applyBatch call. Checked provider errors come back as RuntimeExceptions, so HandlerException
 * is the only checked failure callers see.
 */
package com.dalnerel.yellowandwhitepages.io;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Handler for a response body taken as raw bytes (e.g. an image), with no parsing.
 */
public abstract class RawByteHandler extends BaseHandler {
    public RawByteHandler(String authority) {
        super(authority);
    }

    /**
     * Builds the operations from the bytes and applies them in one applyBatch call on mAuthority.
     * Provider failures become unchecked exceptions, as in XmlHandler.
     */
    public ContentProviderResult[] parseAndApply(byte[] data, ContentResolver resolver)
            throws HandlerException {
        try {
            // The bytes are passed on unchanged, so the subclass decides what empty or null data
            // means.
            ArrayList<ContentProviderOperation> batch = parseBytes(data, resolver);
            return resolver.applyBatch(mAuthority, batch);
        } catch (RemoteException e) {
            // Both provider failures are rethrown with the original exception as the cause, so the
            // caller can still see what the provider reported.
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
    }

    /**
     * Subclasses only build operations here; nothing is written until parseAndApply applies the
     * returned list.
     */
    public abstract ArrayList<ContentProviderOperation> parseBytes(byte[] data,
            ContentResolver resolver);
}
