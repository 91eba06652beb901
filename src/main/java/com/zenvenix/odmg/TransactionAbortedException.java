/*
 * Transaction exception whose transaction-taking constructor aborts that transaction while the
 * exception is built.
 */
package com.zenvenix.odmg;

public class TransactionAbortedException extends com.zenvenix.TransactionException{

public TransactionAbortedException(com.zenvenix.Transaction transaction) {
    super("The current transaction was aborted.");
    transaction.abort();
    }

public TransactionAbortedException(String message) {
    super(message);
    }
}
