package com.zenvenix;

/**
 * Thrown when an iterator has become stale and can no longer be used.
 */
public class StaleIteratorException extends ObjectStoreException {
    /**
     * Construct a new StaleIteratorException with the default message.
     */
    public StaleIteratorException() {
        super("The iterator is stale and can no longer be used");
    }

    /**
     * Construct a new StaleIteratorException with a name.
     *
     * @param name the name of the Iterator
     *
     */
    public StaleIteratorException(String name) {
        // For example, name "keys" gives "The keys iterator is stale and can no longer be used".
        super("The " + name + " iterator is stale and can no longer be used");
    }
}
