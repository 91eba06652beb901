package com.zenvenix;

/**
 * Thrown when an enumeration has become stale and can no longer be used.
 */
public class StaleEnumeratorException extends StaleIteratorException {
    /**
     * Construct a new StaleEnumeratorException with the default message.
     */
    public StaleEnumeratorException() {
        // Inherits the iterator message, so the default text says "iterator", not "enumeration".
        super();
    }
    
    /**
     * Construct a new StaleEnumeratorException with a name.
     *
     * @param name the name of the Enumeration
     *
     */
    public StaleEnumeratorException(String name) {
        // The name goes into the inherited iterator message text.
        super(name);
    }
}
