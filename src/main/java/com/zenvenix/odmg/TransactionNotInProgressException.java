/*
 * Transaction exception for no transaction running; the transaction argument only selects the
 * fixed message.
 */
package com.zenvenix.odmg;

public class TransactionNotInProgressException extends com.zenvenix.TransactionException{

public TransactionNotInProgressException(com.zenvenix.Transaction transaction) {
    super("There is no transaction in progress.");
    }

public TransactionNotInProgressException(String message) {
    super(message);
    }
}
