/*
 * ODMG transaction object shared by the threads that join it: a static table maps each thread to
 * its Transaction and the threads vector records the members, starting with the creating thread.
 * begin, commit and abort drive one underlying com.zenvenix.Transaction in update mode, and do
 * nothing once no member thread remains. join and leave move the current thread between
 * transactions by shutting down and reinitializing ObjectStore for that thread.
 */
package com.zenvenix.odmg;

import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectStore;

import java.util.Hashtable;
import java.util.Vector;

public final class Transaction {

    public static final int READ = 1;

    public static final int UPGRADE = 2;

    public static final int WRITE = 3;

/**
 * Underlying transaction; null means none is in progress, which is what isOpen reports.
 */
com.zenvenix.Transaction trans = null;

/**
 * Maps each thread to its Transaction for current(); shared by all instances.
 */
private static Hashtable table = new Hashtable(5);

private Vector threads;

public Transaction() {
    // The constructing thread initializes ObjectStore and becomes the first member, the thread
    // that later joiners pass to ObjectStore.initialize.
    ObjectStore.initialize(null,null);
    Thread current = Thread.currentThread();
    table.put(current,this);
    threads = new Vector();
    threads.addElement(current);
    }

public void abort() {
    if (trans == null)
	throw new NoTransactionInProgressException(trans);
    	// With no member threads left the call returns quietly and trans stays set.
    	if (emptyTransaction())
		return;
    trans.abort();
    trans = null;
    }

public void begin() {
    if (trans != null)
	throw new com.zenvenix.TransactionInProgressException(trans);
    	if (emptyTransaction())
		return;
    Thread current = Thread.currentThread();
    // A thread that is not yet a member joins before the underlying transaction starts.
    if (!threads.contains(current)) join();
    trans = com.zenvenix.Transaction.begin(ObjectStore.UPDATE);
    }

public void checkpoint() {
    // commit throws first if no transaction is in progress; on success a new update transaction is
    // left open.
    commit();
    begin();
    }

public void commit() {
    if (trans == null)
	throw new NoTransactionInProgressException(trans);
	    	if (emptyTransaction())
		return;
    trans.commit();
    trans = null;
    }

public static Transaction current() {
    return (Transaction)table.get(Thread.currentThread());
    }

private boolean emptyTransaction() {
	return threads.isEmpty();
    }

public boolean isOpen() {
    return trans != null;
    }

public void join() {
    Thread current = Thread.currentThread();
    if (threads.contains(current)) return;
    Transaction prev = Transaction.current();
    // The thread first leaves its previous transaction: its ObjectStore use is shut down and it is
    // removed from the table and from that transaction's member list.
    if (prev != null && prev != this) {
	ObjectStore.shutdown(false);
	table.remove(current);
	prev.threads.removeElement(current);
	}
    try {
	// Passes the first member thread to ObjectStore.initialize; if that throws
	// ObjectStoreException, the thread is neither put in the table nor added as a member.
	ObjectStore.initialize((Thread)threads.elementAt(0));
	table.put(current,this);
	threads.addElement(current);
	}
    catch (com.zenvenix.ObjectStoreException e) {}
    }

public void leave() {
    Thread current = Thread.currentThread();
    if (!threads.contains(current)) return;
    // Non-members return on the line above without effect; a member is shut down in ObjectStore
    // and dropped from the table and the member list.
    ObjectStore.shutdown(false);
    table.remove(current);
    threads.removeElement(current);
    }

public void lock(Object obj, int how) {
	// READ and UPGRADE both only fetch the object, WRITE marks it dirty, and any other value does
	// nothing.
	if ((how == READ) || (how == UPGRADE))
		ObjectStore.fetch(obj);
	else
	if (how == WRITE)
		ObjectStore.dirty(obj);
    }

}
