/*
 * Non-final base of ObjectNotFoundException, ReferencedObjectNotFoundException and
 * ObjectAlreadyExportedException; it only forwards the message.
 */
package com.zenvenix;

/**
 * Exceptions that are subclasses of ObjectException mark a problem with a particular object.
 */
public class ObjectException extends ObjectStoreException {
    /**
     * Constructs a ObjectException.
     *
     * @param message
     *            Description of the problem.
     */
    public ObjectException(String message) {
	super(message);
    }
}
