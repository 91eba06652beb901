package com.zenvenix;

/**
 * Thrown when a database to be created already exists.
 *
 * @see Database#create(String, int)
 */
@SuppressWarnings("all")
public final class DatabaseAlreadyExistsException extends DatabaseException {


    /**
     * Constructs a DatabaseAlreadyExistsException.
     *
     * @param name the database path
     */
    public DatabaseAlreadyExistsException(String name) {
        // The name is shown in quotes, as given.
        super("The database named \"" + name + "\" already exists.");
    }
}
