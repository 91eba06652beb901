package com.zenvenix;

import com.zenvenix.odmg.ODMGRuntimeException;

/**
 * This exception is the base type for transaction exceptions.
 */
public abstract class TransactionException extends ODMGRuntimeException {
    /**
     * Creates a transaction exception using the message passed as argument.
     *
     * @param message message associated with the exception.
     */
    public TransactionException(String message) {
        // The class is abstract, so only concrete subclasses are thrown. The message passes
        // unchanged to the superclass.
        super(message);
    }
}
