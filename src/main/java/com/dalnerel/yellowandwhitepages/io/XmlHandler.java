package com.dalnerel.yellowandwhitepages.io;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlHandler extends BaseHandler {
    public XmlHandler(String authority) {
        super(authority);
    }

    /**
     * Parses the whole response into one batch, then applies it in a single applyBatch call on
     * mAuthority. HandlerException is rethrown unchanged so it is not wrapped twice; XML and read
     * errors become HandlerException, while provider failures become unchecked exceptions.
     */
    public ContentProviderResult[] parseAndApply(XmlPullParser parser, ContentResolver resolver)
            throws HandlerException {
        try {
            ArrayList<ContentProviderOperation> batch = parse(parser, resolver);
            return resolver.applyBatch(mAuthority, batch);
        } catch (HandlerException e) {
            throw e;
        } catch (XmlPullParserException e) {
            throw new HandlerException("Problem parsing XML response", e);
        } catch (IOException e) {
            throw new HandlerException("Problem reading response", e);
        } catch (RemoteException e) {
            // Something went wrong while trying to talk with the content
            // provider, which
            // is a pretty serious error, so we throw a runtime exception
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            // Version or apply error, so we throw a runtime exception
            throw new RuntimeException("Problem applying batch operation", e);
        }
    }

    /**
     * Subclasses only build operations here; nothing is written until parseAndApply applies the
     * returned list.
     */
    public abstract ArrayList<ContentProviderOperation> parse(XmlPullParser parser,
            ContentResolver resolver) throws XmlPullParserException, IOException;
}
