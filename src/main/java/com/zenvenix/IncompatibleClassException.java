/*
 * Final SchemaException subtype, and so an unchecked ObjectStoreException; its only state is the
 * message passed up.
 */
package com.zenvenix;

/**
 * Thrown when a class does not match its stored schema.
 */
public final class IncompatibleClassException extends SchemaException {
    /**
     * Constructs a IncompatibleClassException.
     *
     * @param message
     *            Description of the problem.
     */
    public IncompatibleClassException(String message) {
	super(message);
    }
}
