/*
 * Holds the content provider authority that subclasses pass to applyBatch, and the checked
 * exception they throw for unusable responses.
 */
package com.dalnerel.yellowandwhitepages.io;

import java.io.IOException;

/**
 * Base of the handlers that turn a server response into provider operations, applied as one
 * batch on the given authority.
 */
public abstract class BaseHandler {
    /**
     * Fixed at construction; every batch a handler applies goes to this one authority.
     */
    protected final String mAuthority;

    public BaseHandler(String authority) {
        mAuthority = authority;
    }

    /**
     * A response that could not be read or parsed. It is an IOException, so callers that handle
     * I/O failures handle it too.
     */
    public static class HandlerException extends IOException {
        private static final long serialVersionUID = 1L;

        public HandlerException(String message) {
            super(message);
        }

        public HandlerException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
