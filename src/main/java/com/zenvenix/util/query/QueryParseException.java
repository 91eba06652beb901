/*
 * Reports query text that cannot be parsed; its message is the only detail it carries.
 */
package com.zenvenix.util.query;

/**
 * Thrown when a query string cannot be parsed.
 */
public final class QueryParseException extends QueryException {
    /**
     * Constructs a QueryParseException.
     *
     * @param message
     *            Description of the problem.
     */
    public QueryParseException(String message) {
	super(message);
    }
}
