/*
 * Final ObjectException subtype, so a handler for ObjectException or ObjectStoreException also
 * receives it.
 */
package com.zenvenix;

/**
 * Thrown when an object that is already exported is exported again.
 */
public final class ObjectAlreadyExportedException extends ObjectException {
    /**
     * Constructs a ObjectAlreadyExportedException.
     *
     * @param message
     *            Description of the problem.
     */
    public ObjectAlreadyExportedException(String message) {
	super(message);
    }
}
