package com.zenvenix.util;

import com.zenvenix.ObjectStoreException;

/**
 * Thrown when a B-tree has no entry for the key that was asked for.
 */
public final class BTreeEntryNotFoundException extends ObjectStoreException {
    /**
     * Constructs a BTreeEntryNotFoundException.
     */
    public BTreeEntryNotFoundException() {
	super("The B-tree entry was not found.");
    }
}
