/*
 * Final ObjectException subtype, distinct from ObjectNotFoundException so callers can tell a
 * missing referent apart.
 */
package com.zenvenix;

/**
 * Thrown when an object that another object refers to cannot be found.
 */
public final class ReferencedObjectNotFoundException extends ObjectException {
    /**
     * Constructs a ReferencedObjectNotFoundException.
     *
     * @param message
     *            Description of the problem.
     */
    public ReferencedObjectNotFoundException(String message) {
	super(message);
    }
}
