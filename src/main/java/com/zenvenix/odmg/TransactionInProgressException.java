/*
 * Transaction exception for a transaction already running; the transaction argument only selects
 * the fixed message.
 */
package com.zenvenix.odmg;

public class TransactionInProgressException extends com.zenvenix.TransactionException{

public TransactionInProgressException(com.zenvenix.Transaction transaction) {
    super("There is a transaction in progress.");
    }

public TransactionInProgressException(String message) {
    super(message);
    }
}
