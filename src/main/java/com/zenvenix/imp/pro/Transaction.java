/*
 * Runs a transaction's begin, commit, abort and checkpoint steps against the server's shared
 * ObjectTable. Each begin also takes a fresh id from the server's counter. A checkpoint is a
 * commit followed by a new begin and afterBegin on the same object. The static checks test the
 * thread's transaction state and are used by the segment and database code before they act. Commit
 * I/O failures become AbortException through the server, while abort I/O failures become
 * FatalInternalException.
 */
package com.zenvenix.imp.pro;

import com.zenvenix.FatalInternalException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectStore;
import com.zenvenix.TransactionInProgressException;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.imp.ObjectManager;

import java.io.IOException;

public final class Transaction extends com.zenvenix.imp.Transaction {
    Server sv;
    /**
     * Zero until serverBegin runs, then the id drawn from the server's counter, renewed at each
     * begin and checkpoint.
     */
    long currentTransactionId;

    /*
        Static Methods
    */

    static void assure(String action) { if (!com.zenvenix.imp.Transaction.inTransaction()) throw new NoTransactionInProgressException("Attempt to " + action + " without a transaction in progress."); }
    /**
     * The opposite of assure: it throws when a transaction is already running.
     */
    static void assureNone(String action) { if (com.zenvenix.imp.Transaction.inTransaction()) throw new TransactionInProgressException("Attempt to " + action + " with a transaction in progress."); }
    static void assureUpdate(String action) { assure(action);
                                              // assure has already run, so a current transaction
                                              // exists here.
                                              int tt = com.zenvenix.Transaction.current().getType();
                                              // Only UPDATE and UPDATE_NON_BLOCKING count as update;
                                              // any other type throws.
                                              if (tt != ObjectStore.UPDATE && tt != ObjectStore.UPDATE_NON_BLOCKING)
                                                            throw new UpdateReadOnlyException("Attempt to " + action + " without an update transaction in progress."); }

    public long getCurrentTransactionId() { return currentTransactionId; }

    /*
        Constructor for Server use
    */

    Transaction(Server sv, int transactionType, ObjectManager om) { super(transactionType, om); this.sv = sv; }

    /**
     * Any I/O failure while undoing is treated as fatal and the IOException is not kept as a
     * cause.
     */
    public void serverAbort() { try { sv.objectTable.abort(); } catch (IOException ex) { throw new FatalInternalException("IOException inside abort"); } }

    public void serverAfterBegin() {
        // make in use the database if it is open
        if ( sv.currentDatabase != null )
            sv.currentDatabase.makeInUse();
    }

    public void serverAfterCheckpoint() {
        // Begin must come first so the ObjectTable is in a transaction before the database is
        // marked in use.
        serverBegin();
        serverAfterBegin();
    }

    public void serverBegin() {
        // type is the transaction type passed to the constructor.
        sv.objectTable.begin(type);

        /* All transactions get a unique id while they are alive */
        currentTransactionId = sv.allocateTransactionId();
    }

    /**
     * Only commits; the next transaction is begun by serverAfterCheckpoint.
     */
    public void serverCheckpoint() { serverCommit(); }

    /**
     * An I/O failure here goes to IOFailure, which throws AbortException with the stack trace.
     */
    public void serverCommit() {
        // write the transaction to disk
        try { sv.objectTable.commit(); } catch (IOException ex) { sv.IOFailure(ex); } }

    /**
     * No other transaction can hold a lock against this one, so contention is always reported as
     * absent.
     */
    public boolean serverHasLockContention() { return false; }
}
