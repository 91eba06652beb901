package com.zenvenix;

import com.zenvenix.odmg.DatabaseClosedException;

/**
 * The DatabaseNotOpenException is thrown if a database is not open.
 *
 * @see DatabaseNotFoundException
 */
@SuppressWarnings("all")
public final class DatabaseNotOpenException extends DatabaseClosedException {
    /**************************** Public Constructors **********************************/

    /**
     * Forms an exception for the given database.
     *
     * @param database the database that is not open.
     */
    public DatabaseNotOpenException(Database database) {
        // database must be non-null, because its path is read.
        super("The database \"" + database.getPath() + "\" was not open.");
    }

    /**
     * Forms an exception with the given message.
     *
     * @param message the message.
     */
    public DatabaseNotOpenException(String message) {
        super(message);
    }
}
