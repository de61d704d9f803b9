/*
 * Checked exception carrying, beside its cause, a failure kind kept as the message, an optional
 * user text and a group code.
 */
package com.dalnerel.yellowandwhitepages.exception;

/**
 * A failed request or parse. The type (the message) names the kind of failure, e.g.
 * "com.dalnerel.ioexception", and the code groups them: 1 for network and protocol errors, 2 for
 * parse errors, 0 when unknown.
 */
public class DalnerelException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int CODE_UNKNOWN = 0;
    public static final int CODE_NETWORK = 1;
    public static final int CODE_PARSER = 2;

    /**
     * Stays null unless given to the four-argument constructor.
     */
    protected String description = null;

    /**
     * Stays 0 (unknown) when only a cause is given.
     */
    protected int code = CODE_UNKNOWN;

    public DalnerelException(Throwable cause) {
        super(cause);
    }

    /**
     * A null description lets DalnerelIntents pick the text from the code.
     */
    public DalnerelException(Throwable cause, String type, String description, int code) {
        // The type is passed as the message, so getMessage() returns the failure kind.
        super(type, cause);
        this.description = description;
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public int getCode() {
        return code;
    }
}
