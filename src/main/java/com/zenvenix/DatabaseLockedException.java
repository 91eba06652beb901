package com.zenvenix;

/**
 * Thrown when the lock for a database cannot be obtained.
 *
 * @see Database#open(int)
 */
@SuppressWarnings("all")
public final class DatabaseLockedException extends DatabaseException {

    /**
     * Forms an exception for the named database
     * which is currently locked.
     */
    public DatabaseLockedException(String name) {
        // The short message, without advice on clearing the lock.
        super("The database named \"" + name + "\" is locked.");
    }

    /**
     * Constructs a DatabaseLockedException, with a detailed error message.
     */
    public DatabaseLockedException(String name, boolean detailMsg) {
        // detailMsg is not read, so either value gives this long message. name has no extension;
        // ".odb" and ".odx" are added here.
        super("\nUnable to obtain the lock for the database named \"" + name + ".odb\"." + "\nThe database might be in use by another process, or some other error might"
                + "\nhave occurred during the attempt to create the \"" + name + ".odx\" directory." + "\nCheck for other processes on any hosts that have access to the file"
                + "\nsystem that contains this database.  If some other process is using the"
                + "\ndatabase, wait for it to complete before trying to access it again."
                + "\nIf no other process is accessing the database, you can clear the lock"
                + "\nby removing the directory named \"" + name + ".odx\".");
    }
}
