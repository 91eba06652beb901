/*
 * Final SchemaException subtype; as an ObjectStoreException it needs no throws clause.
 */
package com.zenvenix;

/**
 * Thrown when a schema change cannot be carried out.
 */
public final class SchemaEvolutionException extends SchemaException {
    /**
     * Constructs a SchemaEvolutionException.
     *
     * @param message
     *            Description of the problem.
     */
    public SchemaEvolutionException(String message) {
	super(message);
    }
}
