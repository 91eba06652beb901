package com.zenvenix;

/**
 * The DatabaseOpenException is thrown if a Database is already open.
 *
 * @see Database#open(int)
 */
@SuppressWarnings("all")
public final class DatabaseOpenException extends DatabaseException {

    /**************************** Public Constructors **********************************/

    /**
     * Constructs a DatabaseOpenException.
     *
     * @param database the database
     */
    public DatabaseOpenException(Database database) {
        // database must be non-null, because its path is read.
        super("The database \"" + database.getPath() + "\" is already open.");
    }

    /**
     * Constructs a DatabaseOpenException.
     *
     * @param errMsg a message
     */
    public DatabaseOpenException(String errMsg) {
        // The message is passed on unchanged.
        super(errMsg);
    }
}
