package com.zenvenix;

import com.zenvenix.odmg.ObjectNameNotFoundException;

/**
 * Thrown when a named database root does not exist.
 *
 * @see Database#getRoot(String)
 */
@SuppressWarnings("all")
public final class DatabaseRootNotFoundException extends ObjectNameNotFoundException {

    /**************************** Public Constructors **********************************/

    /**
     * Constructs a DatabaseRootNotFoundException.
     *
     * @param rootName the name
     */
    public DatabaseRootNotFoundException(String rootName) {
        // Only the root name is passed on.
        super(rootName);
    }
}
