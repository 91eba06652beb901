package com.zenvenix;

/**
 * Thrown if the named database cannot be found.
 *
 * @see DatabaseNotOpenException
 */
@SuppressWarnings("all")
public final class DatabaseNotFoundException extends com.zenvenix.odmg.DatabaseNotFoundException {

    /**************************** Public Constructors *************************************/

    /**
     * Forms an exception for the named database to indicate it
     * could not be found.
     */
    public DatabaseNotFoundException(String db_name) {
        // Only the name is passed on; the superclass forms the message.
        super(db_name);
    }
}
