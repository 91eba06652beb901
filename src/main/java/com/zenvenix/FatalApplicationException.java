/*
 * Non-final FatalException subtype, so narrower application errors may extend it; it keeps no
 * state beyond the message.
 */
package com.zenvenix;

/**
 * Thrown when the application uses ObjectStore in a way it cannot recover from.
 */
public class FatalApplicationException extends FatalException {
    /**
     * Constructs a FatalApplicationException.
     *
     * @param message
     *            Description of the problem.
     */
    public FatalApplicationException(String message) {
	super(message);
    }
}
