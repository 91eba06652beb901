package com.zenvenix.util;

/**
 * Thrown when an index is added that already exists.
 */
public final class DuplicateIndexException extends IndexException {
    /**
     * Constructs a DuplicateIndexException.
     *
     * @param message
     *            Description of the problem.
     */
    public DuplicateIndexException(String message) {
	super(message);
    }
}
