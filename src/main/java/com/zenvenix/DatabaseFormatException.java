/*
 * Final DatabaseException subtype holding only its message, passed straight to the parent
 * constructor; it cannot be subclassed.
 */
package com.zenvenix;

/**
 * Thrown when a database file does not have the expected format.
 */
public final class DatabaseFormatException extends DatabaseException {
    /**
     * Constructs a DatabaseFormatException.
     *
     * @param message
     *            Description of the problem.
     */
    public DatabaseFormatException(String message) {
	super(message);
    }
}
