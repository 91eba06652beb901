/*
 * Non-final base of IncompatibleClassException and SchemaEvolutionException; catching it handles
 * both schema errors.
 */
package com.zenvenix;

/**
 * Exceptions that are subclasses of SchemaException mark problems with the schema of persistent classes.
 */
public class SchemaException extends ObjectStoreException {
    /**
     * Constructs a SchemaException.
     *
     * @param message
     *            Description of the problem.
     */
    public SchemaException(String message) {
	super(message);
    }
}
