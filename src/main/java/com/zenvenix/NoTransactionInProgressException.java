/*
 * Reports a missing transaction, with the message chosen by the constructor used.
 */
package com.zenvenix;

import com.zenvenix.odmg.TransactionNotInProgressException;

public final class NoTransactionInProgressException extends TransactionNotInProgressException
{
    private static final String msg = "There is no transaction associated with this thread.";
    
    public NoTransactionInProgressException()
    {
        super(msg);
    }
    
    public NoTransactionInProgressException(Transaction txn)
    {
        // A non-null txn means a transaction existed but was closed; null gives the default
        // message.
        super(txn != null? "The transaction has been closed." : msg);
    }
    
    public NoTransactionInProgressException(String msg)
    {
        super(msg);
    }
}
