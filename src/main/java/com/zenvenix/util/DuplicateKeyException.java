package com.zenvenix.util;

/**
 * Thrown when a key is added twice to an index that does not allow duplicates.
 */
public final class DuplicateKeyException extends IndexException {
    /**
     * Constructs a DuplicateKeyException.
     *
     * @param message
     *            Description of the problem.
     */
    public DuplicateKeyException(String message) {
	super(message);
    }
}
