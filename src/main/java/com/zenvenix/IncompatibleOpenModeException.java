/*
 * Final DatabaseException subtype for an open-mode conflict; callers distinguish it by type, since
 * it carries only a message.
 */
package com.zenvenix;

/**
 * Thrown when a database is opened in a mode that conflicts with how it is already open.
 */
public final class IncompatibleOpenModeException extends DatabaseException {
    /**
     * Constructs a IncompatibleOpenModeException.
     *
     * @param message
     *            Description of the problem.
     */
    public IncompatibleOpenModeException(String message) {
	super(message);
    }
}
