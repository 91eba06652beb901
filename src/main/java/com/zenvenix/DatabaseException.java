package com.zenvenix;

import com.zenvenix.odmg.ODMGException;

/**
 * Exceptions that are subclasses of DatabaseException mark conditions that result from errors in
 * an operation on a Database.
 *
 * @see ODMGException
 */
@SuppressWarnings("all")
public class DatabaseException extends ODMGException {

    /**************************** Public Constructors **********************************/

    /**
     * Constructs a DatabaseException with a specified message.
     */
    public DatabaseException(String msg) {
        // The message is passed on unchanged.
        super(msg);
    }
}
