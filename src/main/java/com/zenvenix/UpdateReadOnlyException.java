package com.zenvenix;

import com.zenvenix.odmg.DatabaseIsReadOnlyException;

/**
 * Thrown upon an attempt to modify the contents of a database that was not
 * opened for update.
 */
public final class UpdateReadOnlyException extends DatabaseIsReadOnlyException {
    /**
     * Create a new UpdateReadOnlyException.
     * Identifies the database that was being updated.
     *
     * @param db the database that was being modified
     */
    public UpdateReadOnlyException(Database db) {
        // db must be non-null. Its path is embedded in the message, e.g. "... database:
        // /data/a.odb even though ...".
        super("An attempt was made to modify the contents of database: " + 
              db.getPath() + 
              " even though the database was not opened for update.");
    }
    
    /**
     * Construct an UpdateReadOnlyException with the specified detail message.
     *
     * @param name the String containing a detailed message
     *
     */
    public UpdateReadOnlyException(String name) {
        // The message is used exactly as given.
        super(name);
    }
}
