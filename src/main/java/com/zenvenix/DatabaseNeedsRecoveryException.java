package com.zenvenix;

/**
 * Thrown when a database needs recovery.
 *
 * @see FatalApplicationException
 */
@SuppressWarnings("all")
public final class DatabaseNeedsRecoveryException extends FatalApplicationException {


    /**************************** Public Constructors **********************************/
    /**
     * Forms an exception for the named database with the given information.
     */
    public DatabaseNeedsRecoveryException(String db, String info) {
        // info goes on a new line after the database name.
        super("Database \"" + db + "\" needs recovery.\n" + info);
    }
}
