/*
 * Final ObjectException subtype; it carries only the message handed to the parent constructor.
 */
package com.zenvenix;

/**
 * Thrown when an object cannot be found, for example because it was destroyed.
 */
public final class ObjectNotFoundException extends ObjectException {
    /**
     * Constructs a ObjectNotFoundException.
     *
     * @param message
     *            Description of the problem.
     */
    public ObjectNotFoundException(String message) {
	super(message);
    }
}
