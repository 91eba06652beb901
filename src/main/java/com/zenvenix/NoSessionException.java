/*
 * Final ObjectStoreException subtype, so it is unchecked and catching ObjectStoreException also
 * catches it.
 */
package com.zenvenix;

/**
 * Thrown when an operation needs a session and the thread has none, or it was terminated.
 */
public final class NoSessionException extends ObjectStoreException {
    /**
     * Constructs a NoSessionException.
     *
     * @param message
     *            Description of the problem.
     */
    public NoSessionException(String message) {
	super(message);
    }
}
