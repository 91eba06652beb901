/*
 * Reports a string pattern that fails to parse. The offset of the error is kept in a public final
 * field, set once by the constructor, so a handler can point at the bad character.
 */
package com.zenvenix.util.query;

/**
 * Thrown when a string pattern cannot be parsed.
 */
public final class InvalidPatternException extends QueryException {
    /**
     * The offset in the pattern at which the error was found.
     */
    public final int errorOffset;

    /**
     * Constructs an InvalidPatternException.
     *
     * @param message
     *            Description of the problem.
     * @param errorOffset
     *            The offset in the pattern at which the error was found.
     */
    public InvalidPatternException(String message, int errorOffset) {
	super(message);
	this.errorOffset = errorOffset;
    }
}
