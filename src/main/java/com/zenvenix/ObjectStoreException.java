/*
 * Catching this type catches every other exception of this package shown here that derives from
 * it, down to each final leaf.
 */
package com.zenvenix;

/**
 * The root of the exceptions that ObjectStore throws. All of them are unchecked.
 */
public class ObjectStoreException extends RuntimeException {
    /**
     * Constructs a ObjectStoreException.
     *
     * @param message
     *            Description of the problem.
     */
    public ObjectStoreException(String message) {
	super(message);
    }
}
