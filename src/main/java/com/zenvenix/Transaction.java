package com.zenvenix;

/**
 * Represents a database transaction.
 */
public abstract class Transaction implements ObjectStoreConstants {
    /**
     * Type codes for begin(int): readOnly is 6 and update is 7. Both can be read through the type
     * this class returns from getType.
     */
    public final static int readOnly = 6;
    public final static int update = 7;

    /**
     * Instances come only from subclasses; the static begin and current methods supply them.
     */
    protected Transaction() {}
    
    /**
     * Aborts this transaction.
     */
    public abstract void abort();
    
    /**
     * Aborts this transaction, retaining the given state.
     *
     * @param retain what state to retain
     */
    public abstract void abort(int retain);
    
    /**
     * Creates a new transaction of the specified type.
     *
     * @param type The type of transaction to begin.
     */
    public static Transaction begin(int type) {
        // The static methods all delegate to com.zenvenix.imp.Transaction and add no checks of their
        // own.
        return com.zenvenix.imp.Transaction.begin(type);
    }

    /**
     * Checkpoints this transaction.
     */
    public abstract void checkpoint();

    /**
     * Checkpoints this transaction, retaining the given state.
     *
     * @param retain what state to retain
     */
    public abstract void checkpoint(int retain);
    
    /**
     * Commits this transaction.
     */
    public abstract void commit();
    
    /**
     * Commits this transaction, retaining the given state.
     *
     * @param retain what state to retain
     */
    public abstract void commit(int retain);

    /**
     * Returns the current transaction.
     *
     * @return the current transaction
     */
    public static Transaction current() {
        return com.zenvenix.imp.Transaction.current();
    }

    /**
     * Returns the current transaction priority.
     *
     * @return priority of the transaction
     *
     */
    public static int getPriority() {
        // Reads the priority that setPriority sets, through the same implementation class.
        return com.zenvenix.imp.Transaction.getPriority();
    }

    /**
     * Returns the Session in which the transaction is running.
     *
     * @return the session in which this transaction is running
     */
    public abstract Session getSession();
    
    /**
     * Returns the type of this transaction.
     *
     * @return the type of this transaction
     *
     */
    public abstract int getType();
    
    /**
     * Returns true if there is lock contention.
     *
     * @return true if this transaction has lock contention
     *
     */
    public static boolean hasLockContention() {
        return com.zenvenix.imp.Transaction.hasLockContention();
    }

    /**
     * Returns true if there is a transaction in progress.
     *
     * @return true if there is a transaction in progress
     */
    public static boolean inTransaction() {
        return com.zenvenix.imp.Transaction.inTransaction();
    }
    
    /**
     * Returns true if this transaction was aborted.
     *
     * @return true if this transaction was aborted
     *
     */
    public abstract boolean isAborted();
    
    /**
     * Returns true if this transaction is active, false otherwise.
     *
     * @return true if this transaction is active
     *
     */
    public abstract boolean isActive();

    /**
     * Sets the default retain options.
     */
    public static void setDefaultRetain(int retain) {
        com.zenvenix.imp.Transaction.setDefaultRetain(retain);
    }
    
    /**
     * Sets the default retain options for calling {@link #abort() Transaction.abort()}.
     */
    public static void setDefaultAbortRetain(int retain) {
        // Applies only to abort(); commit() has its own default, set by setDefaultCommitRetain.
        com.zenvenix.imp.Transaction.setDefaultAbortRetain(retain);
    }
    
    /**
     * Sets the default retain options for calling {@link #commit() Transaction.commit()}.
     */
    public static void setDefaultCommitRetain(int retain) {
        // Applies only to commit(); abort() has its own default, set by setDefaultAbortRetain.
        com.zenvenix.imp.Transaction.setDefaultCommitRetain(retain);
    }
    /**
     * Sets the priority for the current transaction.
     *
     * @param priority priority of the transaction
     * @see #getPriority
     *
     */
    public static void setPriority(int priority) {
        com.zenvenix.imp.Transaction.setPriority(priority);
    }
}
