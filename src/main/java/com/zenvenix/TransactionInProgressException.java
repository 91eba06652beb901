package com.zenvenix;

/**
 * Thrown when an operation that is not allowed within a transaction
 * is attempted within a transaction.
 *
 */
public final class TransactionInProgressException 
                        extends com.zenvenix.odmg.TransactionInProgressException {
    /**
     * Create a new TransactionInProgressException.
     *
     * @param txn the transaction against which the operation was attempted
     */
    public TransactionInProgressException(Transaction txn) {
        // The txn argument is neither stored nor used, so every instance built this way has the
        // same fixed message.
        super("There is a transaction in progress.");
    }
    
    /**
     * Create a new TransactionInProgressException with the provided message.
     *
     * @param message the message with which to initialize the exception
     *
     */
    public TransactionInProgressException(String message) {
        // The message is used exactly as given.
        super(message);
    }
}
