package com.zenvenix.imp;

import com.zenvenix.AbortException;
import com.zenvenix.FatalException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;
import com.zenvenix.TransactionInProgressException;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 * Implementation-specific functionality of the Transaction class.
 */
public abstract class Transaction extends com.zenvenix.Transaction {

    // Legacy transaction types, converted by begin():
    private static final int OLD_READONLY = 1;
    private static final int OLD_UPDATE = 2;

    /** The type of transaction, given when the transaction
     * is started using the begin method.
     */
    public int type;
    boolean aborted = false;
    private boolean abortInProgress = false;
    boolean commitOrCheckpointInProgress = false;
    //
    // The ObjectManager instance associated with this transaction:
    // 
    protected ObjectManager om;

    int foo;

    /**
     * Creates an internal Transaction that is associated with an
     * ObjectManager.
     */
    public Transaction(int type, ObjectManager om){
	this.type = type;
	this.om = om;
    }

    /**
     * Aborts the transaction with the default abort retain option for the session.
     */
    public void abort() {
	this.abort(om.defaultAbortRetain);
    }

    /**
     * Aborts the transaction, retaining objects in transient memory according to the
     * retain argument.  Does nothing if an abort is already in progress.
     *
     * @param N_retain the retain option, checked by ObjectManager.checkRetain.
     */
    public void abort(int N_retain) {
	
        // A nested abort, such as one raised from inside serverAbort or om.abort, returns at once
        // instead of aborting twice.
        if(abortInProgress) { return; }

        boolean forget = false;

	ObjectManager.checkRetain(N_retain,true,true);

	synchronized(om.checkCurrent()){

	    assureThisTransaction();
	    try{
                abortInProgress = true;
                serverAbort();
                // RETAIN_TRANSIENT aborts with RETAIN_UPDATE and then forgets
                // the objects in the database.
                if(N_retain == ObjectStore.RETAIN_TRANSIENT){
                    N_retain = ObjectStore.RETAIN_UPDATE;
                    forget = true;
                }
                om.abort(N_retain);
                if(forget) om.forgetObjectsInDatabase(null, false, true);
        
	    }finally{
	
                abortInProgress = false;
                // Set in finally, so the transaction counts as aborted even if serverAbort or
                // om.abort throws.
                aborted = true;
	    }
	}
	
    }

    static void assureNoTransaction() {
	ObjectManager om = ObjectManager.assureCurrent();
	if (om.tx != null) {
	    throw new TransactionInProgressException(om.tx);
	}
    }

    void assureThisTransaction() {
        ObjectManager om = ObjectManager.assureCurrent();
	if(om.tx != this) {
	    throw new NoTransactionInProgressException();
	}
    }

    static void assureTransaction() {
        ObjectManager om = ObjectManager.assureCurrent();
	if (om.tx == null) {
	    throw new NoTransactionInProgressException();
	}
    }

    /**
     * Begins a transaction of the given type on the current session.
     * 
     * @param type the transaction type; legacy types are converted.
     */
    public static com.zenvenix.Transaction begin(int type) {
	// Convert from legacy:
	if (type == OLD_READONLY)
	    type = ObjectStore.READONLY;
	else if (type == OLD_UPDATE)
	    type = ObjectStore.UPDATE;

	ObjectManager om = ObjectManager.assureCurrent();

	synchronized(om) {
	    if(om.tx != null) {
		throw new TransactionInProgressException(om.tx);
	    }

	    // Check the type before the server is asked for a transaction.
	    checkTransactionType(type);

	    Transaction tx = om.sv.makeTransaction(type);

	    try{
		tx.serverBegin();
		om.begin(tx,!om.sv.leaveBarriersDownAcrossTransactions());
		tx.serverAfterBegin();
	    }catch(ObjectStoreException e){
		// om.tx was null on entry and the lock is still held, so a non-null value means om.begin
		// installed this transaction. It is rolled back and cleared before the exception is
		// rethrown.
		if(om.tx != null){
		    tx.serverAbort();
		    om.tx = null;
		}
		throw e;
	    }

	    return tx;
	}
    }

    /**
     * Check whether the given transaction type is valid.
     */
    private static void checkTransactionType(int type) {
	// Only READONLY, UPDATE and their non-blocking forms pass. begin has already mapped legacy 1
	// and 2 to READONLY and UPDATE, while MVCC is rejected.
	switch(type) {
	case ObjectStore.UPDATE_NON_BLOCKING:
	case ObjectStore.READONLY_NON_BLOCKING:
	case ObjectStore.READONLY:
	case ObjectStore.UPDATE:
	    break;
	default:
	    throw new IllegalArgumentException( "Invalid transaction type: " + type );
	}
    }


    /**
     * Commits and restarts the current transaction with the default commit retain
     * option for the current session.
     */
    public void checkpoint() {
	checkpoint(om.defaultCommitRetain);
    }

    /**
     * Commits and restarts the current transaction using the indicated retain option.
     */
    public void checkpoint(int N_retain) {
	switch(N_retain) {

	case ObjectStore.RETAIN_STALE:
	case ObjectStore.RETAIN_HOLLOW:
	    break;

	case ObjectStore.RETAIN_READONLY:

	    // RETAIN_READONLY is downgraded to RETAIN_HOLLOW on OBJECTSTORE, unless the
	    // com.zenvenix.checkpointREADONLY property is true.
	    if(!(ObjectManager.whichProduct() == ObjectStore.OBJECTSTORE && !Boolean.valueOf(om.getProperty("com.zenvenix.checkpointREADONLY", "false")).booleanValue()) ) {
		break;
	    }

	    // Fall through:
	case ObjectStore.RETAIN_UPDATE:
	case ObjectStore.RETAIN_TRANSIENT:
	    // RETAIN_UPDATE and RETAIN_TRANSIENT both become RETAIN_HOLLOW, so a checkpoint never
	    // forgets objects the way commit(RETAIN_TRANSIENT) does.
	    N_retain = ObjectStore.RETAIN_HOLLOW;
	    break;


	default:
	    throw new IllegalArgumentException("Invalid retain argument to Transaction.checkpoint(): " + ObjectManager.retainTypeName(N_retain));

	}
	doCommitOrCheckpoint(N_retain,true);
    }

    /**
     * Commits the current transaction with the default retain option for the
     * current session.
     */
    public void commit() {
	commit(om.defaultCommitRetain);
    }

    /**
     * Commits the current transaction using the indicated retain option.
     * @param N_retain the retain option, checked by ObjectManager.checkRetain.
     */
    public void commit(int N_retain) {

        boolean forget = false;

	ObjectManager.checkRetain(N_retain,true,true);
	// RETAIN_TRANSIENT commits with RETAIN_UPDATE and then forgets
	// the objects in the database.
	if(N_retain == ObjectStore.RETAIN_TRANSIENT){
	    N_retain = ObjectStore.RETAIN_UPDATE;
	    forget = true;
	}

	commitInternal(N_retain);
	// Forgetting happens only if commitInternal returns normally.
	if(forget) {
	    om.forgetObjectsInDatabase(null, false, true);
	}
	
    }

    /**
     * Do a commit, without worrying about passing through forget options
     * correctly.
     */
    void commitInternal(int N_retain) {

	boolean checkpoint = false;
	doCommitOrCheckpoint(N_retain,checkpoint);
    }

    /**
     * Returns the current transaction.
     */
    public static com.zenvenix.Transaction current() {
	Transaction tx = ObjectManager.assureCurrent().tx;
	if (tx == null) {
	    throw new NoTransactionInProgressException();
	}
	return tx;
    }

    private void doCommitOrCheckpoint(int retain, boolean checkpoint){

	// Force session to be current:
	synchronized(om.checkCurrent()){
	    // This runs outside the try, so a wrong-transaction error propagates without being wrapped
	    // in an AbortException.
	    assureThisTransaction();
	    
	    foo = 0;
	    try{
		commitOrCheckpointInProgress = true;

		//
		// The ObjectManager commit happens first.
		//
		om.commit(retain);

		// Do the appropriate commit/checkpoint:
		if(checkpoint){
		    serverCheckpoint();
		    om.finalizeCommit(retain);
		    // checkpoint is always true on this branch. RETAIN_READONLY therefore passes false, and
		    // any other retain passes the same value that begin() uses.
		    om.begin(this, checkpoint  &&  retain == ObjectStore.RETAIN_READONLY ? false : !om.sv.leaveBarriersDownAcrossTransactions());
		    serverAfterCheckpoint();
		}else{
		    serverCommit();
		    om.finalizeCommit(retain);
		}
	    }catch(FatalException e){
		// FatalException and AbortException pass through unchanged. Every other exception becomes
		// an AbortException that carries its stack trace text.
		throw e;
	    }catch(AbortException e){
		throw e;
	    }catch(Exception e){
		// Wrap anything else in an AbortException
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(bytes);
		e.printStackTrace(writer);
		// The PrintWriter buffers its output, so it must be flushed before bytes is read.
		writer.flush();
		
		throw new AbortException(
		    "An exception occurred during a " +
		    (checkpoint ? "checkpoint.\n" : "commit.\n") +
		    "Stack trace at point of original failure:\n" +
		    "*****************************************\n" +
		    bytes +
		    "*****************************************\n", e);
	    }finally{
		commitOrCheckpointInProgress = false;
	    }
	}
    }

    /**
     * Returns an id for the current transaction.
     */
    public abstract long getCurrentTransactionId();

    /**
     * Returns the transaction priority for the current session, as
     * reported by the server.
     */
    public static int getPriority() {
	//Force session to be current:
	ObjectManager om = ObjectManager.assureCurrent();
	synchronized(om){
	    return om.sv.serverGetTransactionPriority();
	}
    }

    /**
     * Returns the session that is associated with this transaction,
     * or null if it is not active.
     */
    public Session getSession() {
	synchronized(om) {
	    if (!om.isActive()) {
		return null;
	    } else {
		return om;
	    }
	}
    }

    /**
     * Returns the type of this transaction.
     */
    public int getType() {
        synchronized(om.checkCurrent()){
            assureThisTransaction();
            return type;
        }
    }
    /**
     * Unlike getType, this makes no session or transaction check and takes no lock.
     */
    protected int getTypeInternal(){
		return type;
    }

    /**
     * Returns true if the current transaction has lock contention,
     * as reported by the server.
     */
    public static boolean hasLockContention() {
	ObjectManager om = ObjectManager.assureCurrent();
	synchronized(om){
	    assureTransaction();
	    return om.tx.serverHasLockContention();
	}
    }

    /**
     * Returns whether there is currently a transaction for the invoking session.
     */
    public static boolean inTransaction(){

        // Checked first, so asking before initialization returns false without going through
        // assureCurrent.
        if(!ObjectManager.isInitialized()) { return false; }

	ObjectManager om = ObjectManager.assureCurrent();
	if (om.tx == null) {
	    return false;
	} else {
	    return true;
	}
    }

    /**
     * Returns whether this transaction has been aborted.
     */
    public boolean isAborted() { return aborted; }

    public boolean isActive(){
	// Reads om.tx without locking om.
	return om.tx == this;
    }

    /**
     * Performs the server actions needed to abort a transaction.
     */
    public abstract void serverAbort();
    
    /**
     * Called after a transaction has begun.
     */
    public void serverAfterBegin() {}

    /**
     * Called after a checkpoint has restarted the transaction.
     */
    public void serverAfterCheckpoint() {}

    /**
     * Performs the server actions needed to begin a transaction.
     */
    public abstract void serverBegin();
    
    /**
     * Performs all checkpoint actions on the server.
     */
    public abstract void serverCheckpoint();
    
    /**
     * Performs the server actions needed to commit a transaction.
     */
    public abstract void serverCommit();
    
    /**
     * Returns true if the server reports lock contention for this transaction.
     */
    public abstract boolean serverHasLockContention();
    
    /**
     * Sets the default retain option for aborts, which
     * does not affect the retain option for commits and checkpoints.
     */
    public static void setDefaultAbortRetain(int N_retain) {
	ObjectManager om = ObjectManager.assureCurrent();
	synchronized(om){
	    ObjectManager.checkRetain(N_retain,true,true);
	    om.defaultAbortRetain = N_retain;
	}
    }

    /**
     * Sets the default retain option for commits and checkpoints.
     */
    public static void setDefaultCommitRetain(int N_retain) {
	ObjectManager om = ObjectManager.assureCurrent();
	synchronized(om){
	    ObjectManager.checkRetain(N_retain,true,true);
	    om.defaultCommitRetain = N_retain;
	}
    }

    /**
     * Sets the default retain option for aborts, commits and checkpoints.
     */
    public static void setDefaultRetain(int N_retain) {
	ObjectManager om = ObjectManager.assureCurrent();
	synchronized(om){
	    // Checked once before either default changes, so an invalid value leaves both untouched.
	    ObjectManager.checkRetain(N_retain,true,true);
	    om.defaultAbortRetain = N_retain;
	    om.defaultCommitRetain = N_retain;
	}
    }

    /**
     * Sets the transaction priority for the current session on the server.
     * The priority must be between 0 and 65535.
     */
    public static void setPriority(int N_pri) {
	if (N_pri < 0  ||  N_pri > 65535) {
	    throw new IllegalArgumentException("Illegal priority argument to Transaction.setPriority: " + N_pri);
	}
	ObjectManager om = ObjectManager.assureCurrent();
	synchronized(om){
	    om.sv.serverSetTransactionPriority(N_pri);
	}
    }

}
