/*
 * Abstract base for iterating root names. Subclasses supply nextName and the Enumeration methods,
 * while hasMoreNames only forwards to hasMoreElements, so a caller may mix either pair of methods.
 */
package com.zenvenix;

import java.util.Enumeration;

/**
 * Enumerates the names of the roots in a database, as returned by Database.getRoots. The names
 * can be read with hasMoreNames and nextName, or with the Enumeration methods.
 */
public abstract class DatabaseRootEnumeration implements Enumeration {
    /**
     * Instances come only from subclasses; Database.getRoots supplies them.
     */
    protected DatabaseRootEnumeration() {}

    /**
     * Tells whether there are more root names to yield.
     *
     * @return true if nextName will return a name
     */
    public boolean hasMoreNames() {
        // Forwarding means a subclass implements the end-of-sequence test once, in
        // hasMoreElements.
        return hasMoreElements();
    }

    /**
     * Returns the next root name.
     *
     * @return the name of the next database root
     * @exception java.util.NoSuchElementException if there are no more roots
     */
    public abstract String nextName();
}
