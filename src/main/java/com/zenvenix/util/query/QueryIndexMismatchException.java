/*
 * Reports a query prepared for indexes the target collection lacks; as a QueryException it is
 * caught with the other query errors.
 */
package com.zenvenix.util.query;

/**
 * Thrown when a query is optimized for indexes that the collection does not have.
 */
public final class QueryIndexMismatchException extends QueryException {
    /**
     * Constructs a QueryIndexMismatchException.
     *
     * @param message
     *            Description of the problem.
     */
    public QueryIndexMismatchException(String message) {
	super(message);
    }
}
