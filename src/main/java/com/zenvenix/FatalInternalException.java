/*
 * Final FatalException subtype, unlike FatalApplicationException; the message passed in is its
 * only state.
 */
package com.zenvenix;

/**
 * Thrown when ObjectStore finds an internal inconsistency it cannot recover from.
 */
public final class FatalInternalException extends FatalException {
    /**
     * Constructs a FatalInternalException.
     *
     * @param message
     *            Description of the problem.
     */
    public FatalInternalException(String message) {
	super(message);
    }
}
