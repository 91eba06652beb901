/*
 * Final ObjectStoreException subtype, hence unchecked; the message is the only detail it carries.
 */
package com.zenvenix;

/**
 * Thrown when an object or thread is used with a session other than its own.
 */
public final class WrongSessionException extends ObjectStoreException {
    /**
     * Constructs a WrongSessionException.
     *
     * @param message
     *            Description of the problem.
     */
    public WrongSessionException(String message) {
	super(message);
    }
}
