/*
 * Keeps the server-assigned id of the current transaction, which begin sets and checkpoint
 * replaces. Abort, commit and the lock-contention check call static natives that take no
 * transaction argument, so the server acts on its own current transaction.
 */
package com.zenvenix.imp.dbms.sp;

import com.zenvenix.imp.ObjectManager;

/**
 * A transaction of the native server's session. The server gives each transaction an id, which
 * tells the server, when it checks a cached object, in which transaction the object was read.
 */
public final class Transaction extends com.zenvenix.imp.Transaction {

    /**
     * Zero until the first serverBegin; commit and abort leave the last id in place.
     */
    private long currentTransactionId;

    Transaction(Server server, int type, ObjectManager om) {
        super(type, om);
    }

    public long getCurrentTransactionId() {
        return currentTransactionId;
    }

    public void serverAbort() {
        abortInternal();
    }

    public void serverBegin() {
        currentTransactionId = beginInternal(type);
    }

    /**
     * The server commits and at once begins the next transaction of the same type, which gets a
     * new id.
     */
    public void serverCheckpoint() {
        currentTransactionId = checkpointInternal();
    }

    public void serverCommit() {
        commitInternal();
    }

    public boolean serverHasLockContention() {
        return lockContentionInternal();
    }

    private static native void abortInternal();
    private static native long beginInternal(int type);
    private static native long checkpointInternal();
    private static native void commitInternal();
    private static native boolean lockContentionInternal();
}
