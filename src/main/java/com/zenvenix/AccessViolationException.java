/*
 * A final DatabaseException subtype whose sole state is the message, handed unchanged to the
 * parent constructor.
 */
package com.zenvenix;

/**
 * Thrown when a database file cannot be accessed as requested.
 */
public final class AccessViolationException extends DatabaseException {
    /**
     * Constructs a AccessViolationException.
     *
     * @param message
     *            Description of the problem.
     */
    public AccessViolationException(String message) {
	super(message);
    }
}
