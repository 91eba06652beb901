package com.zenvenix;

import com.zenvenix.odmg.ObjectNameNotUniqueException;

/**
 * Thrown when a named database root already exists.
 *
 * @see Database#createRoot(String, Object)
 */
@SuppressWarnings("all")
public final class DatabaseRootAlreadyExistsException extends ObjectNameNotUniqueException {

    /**************************** Public Constructors **********************************/

    /**
     * Constructs a DatabaseRootAlreadyExistsException.
     *
     * @param rootName the name
     */
    public DatabaseRootAlreadyExistsException(String rootName) {
        // Only the root name is passed on.
        super(rootName);
    }
}
