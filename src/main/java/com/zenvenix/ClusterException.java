/*
 * Non-final base for cluster errors; as an ObjectStoreException it is a RuntimeException, so
 * methods need not declare it.
 */
package com.zenvenix;

/**
 * Exceptions that are subclasses of ClusterException mark problems with a cluster.
 */
public class ClusterException extends ObjectStoreException {
    /**
     * Constructs a ClusterException.
     *
     * @param message
     *            Description of the problem.
     */
    public ClusterException(String message) {
	super(message);
    }
}
