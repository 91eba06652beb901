/*
 * Final DatabaseException subtype; callers tell it apart from other database errors only by type
 * and message.
 */
package com.zenvenix;

/**
 * Thrown when a database needs to be upgraded, or cannot be.
 */
public final class DatabaseUpgradeException extends DatabaseException {
    /**
     * Constructs a DatabaseUpgradeException.
     *
     * @param message
     *            Description of the problem.
     */
    public DatabaseUpgradeException(String message) {
	super(message);
    }
}
