/*
 * Common base of the query errors, including parse, pattern and index-mismatch failures; it adds
 * nothing but a type that catches them all.
 */
package com.zenvenix.util.query;

import com.zenvenix.ObjectStoreException;

/**
 * Exceptions that are subclasses of QueryException mark problems with a query.
 */
public class QueryException extends ObjectStoreException {
    /**
     * Constructs a QueryException.
     *
     * @param message
     *            Description of the problem.
     */
    public QueryException(String message) {
	super(message);
    }
}
