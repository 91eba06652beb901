/*
 * Signals a transaction abort and, as a side effect of being constructed rather than thrown,
 * aborts the current transaction if one is active. It can optionally record the exception that
 * caused the abort.
 */
package com.zenvenix;

import com.zenvenix.odmg.TransactionAbortedException;

/**
  The base class for exceptions which cause an abort of the
  current transaction.  If this exception is thrown, it indicates
  that the current transaction has been aborted.
  @see DatabaseException
  */
public class AbortException extends TransactionAbortedException {
    private Exception originalException;
	/**
	  This constructs an AbortException.
      @param message the message for this AbortException
	  */
	public AbortException(String message) {
		super(message);
		// Because the abort runs in the constructor, merely creating this object ends the current
		// transaction. If aborting fails, a FatalInternalException carrying both messages is
		// thrown instead.
		if (Transaction.inTransaction()) {
			try {
				Transaction.current().abort();
			} catch(Exception e) {
				throw new FatalInternalException(message + "\nGot the following exception while attempting to abort:\n" + e.getMessage());
			}
		}
	}
    /**
      This constructs an AbortException.
      @param message the message for this AbortException
      */
    public AbortException(String message, Exception originalException) {
        // Delegating first means the abort has already happened before the cause is recorded.
        this(message);
        this.originalException = originalException;
    }
    /**
      Returns the original Exception that caused the abort
      (if there was one).
      @return the Exception which caused the transaction to abort
      @see Exception#getMessage
      @see Exception#printStackTrace
      @see #getMessage
      @see #printStackTrace
      */
    public Exception getOriginalException() {
        // Null when the one-argument constructor was used.
        return originalException;
    }
}
