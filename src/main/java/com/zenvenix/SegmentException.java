/*
 * Non-final base for segment errors, itself an unchecked ObjectStoreException holding only a
 * message.
 */
package com.zenvenix;

/**
 * Exceptions that are subclasses of SegmentException mark problems with a segment.
 */
public class SegmentException extends ObjectStoreException {
    /**
     * Constructs a SegmentException.
     *
     * @param message
     *            Description of the problem.
     */
    public SegmentException(String message) {
	super(message);
    }
}
