package com.zenvenix.util;

import com.zenvenix.ObjectStoreException;

/**
 * Exceptions that are subclasses of IndexException mark problems with an index.
 */
public class IndexException extends ObjectStoreException {
    /**
     * Constructs a IndexException.
     *
     * @param message
     *            Description of the problem.
     */
    public IndexException(String message) {
	super(message);
    }
}
