/*
 * Binds the Java objects of one session to persistent object references, and moves their contents
 * between memory and the database. Static entry points find the thread's session with
 * assureCurrent or findCurrent, lock on it, check the open transaction's type, and then call
 * private instance methods that work on the object table, the server and GenericObject buffers.
 * Each object carries a read barrier (contents not loaded) and a write barrier (not yet modified);
 * IPersistent objects hold these themselves, while arrays, strings and wrappers hold them on their
 * ref. begin, commit with finalizeCommit, and abort apply a retain type that decides which
 * contents are written, cleared, cached or kept. An optional cache keeps contents across
 * transactions, aged by a transaction index that wraps from 255 to 0, and the nested IdentitySet
 * and CachedObjectIterator serve deepFetch and cache traversal.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.DatabaseException;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.ExternalReference;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectAlreadyExportedException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotExportedException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectNotPersistenceCapableException;
import com.zenvenix.ObjectNotPersistentException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreConstants;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.Placement;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.WrongSessionException;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Stack;

public final class ObjectManager
extends Session
implements TypeCodeConstants,
           ObjectStoreConstants
{
    /**
     * Current transaction, or null between transactions. assureTransactionCompatible throws when
     * it is null. begin assigns it, and abort and finalizeCommit clear it.
     */
    Transaction tx;
    public Server sv;
    private ObjectTable OT;           // The Object Tables
                                      // for this schema
    public SchemaManager schemaManager;
    /**
     * Host given at construction. initialize compares its host argument with this value and treats
     * two nulls as equal.
     */
    private String serverHost;

    /**
     * Stays null until setSMandOA is called, and every encode and decode helper here dereferences
     * it, so that call must come before objects are fetched or written.
     */
    public ObjectAccess objectAccess;
    /**
     * Buffer pool built with a GenericObjectFactory. terminateInternal clears it when the session
     * ends.
     */
    Pool theGOPool =
        new Pool(new GenericObjectFactory());

    /**
     * These storage-system fields are filled by setStorageSystemInfo and read back by productName,
     * storageSystemName, majorRelease and minorRelease.
     */
    private String productNameString;
    private String storageSystem;
    private int storageSystemMajor;
    private int storageSystemMinor;
    /**
     * Product code. The constructor compares it to decide whether a string pool is built, and
     * isExportedObject compares it to decide whether exports exist at all.
     */
    public int product;

    /**
     * True only while commitInternal runs: enableLazyObjectCreation sets it and the finally block
     * clears it. While it is true, associateObjectRef writes referenced transient objects in full
     * right away instead of only reserving a placeholder.
     */
    boolean createObjectsLazily = false;
    /**
     * Object[] instances that are being written lazily at the moment, so that a reference cycle
     * back to one of them does not start a second write. IPersistent objects carry the same flag
     * on themselves. Created on the first enableLazyObjectCreation and cleared by abort.
     */
    private Hashtable lazyArrayRefObjects = null;

    /**
     * Stack of ObjectAndReference pairs for exported objects destroyed in the current transaction.
     * abort pops them to restore their table entries, and finalizeCommit empties the stack so the
     * destructions become final.
     */
    private Stack destroyedObjects = new Stack();

    /**
     * Properties given to the constructor. getProperty reads every com.zenvenix setting from them
     * through Utilities.getProperty, with a default for each.
     */
    Properties plist = null;

    // Retain types: 1 RETAIN_STALE, 2 RETAIN_HOLLOW, 3 RETAIN_READONLY,
    // 4 RETAIN_UPDATE, 5 RETAIN_TRANSIENT (see retainTypeName).
    private int lastTransactionRetainType = RETAIN_STALE;
    int defaultAbortRetain = RETAIN_STALE;
    int defaultCommitRetain = RETAIN_STALE;

    /**
     * Per-transaction map from strings to the refs created for them, so that equal strings stored
     * twice in one transaction share a database object. Null when the pool is disabled. Reset at
     * begin, abort and finalizeCommit, and whenever the objects of a cluster, segment or database
     * are forgotten.
     */
    private PersistentStringPool stringPool;

    /**
     * Ref of the IPersistent whose flushContents is running at the moment. flushContents saves and
     * restores it around each flush, so nested flushes report the innermost object. Null outside
     * any flush.
     */
    private ObjectReference flushedObjectReference;

    public static final int ANY_ALIGNMENT           = 0;
    /**
     * Sentinel export id. exportObject returns quietly when an already exported object is exported
     * again with it, and noteAsPersistent passes it when an object is migrated as exported.
     */
    public static final int NO_EXPORT_ID            = -1;


    // Character buffer used when strings are flushed to or
    // initialized from the database.
    private char[] charBuffer = new char[128];

    /**
     * Incremented for each new placeholder, each fully written new object and each new persistent
     * peer. finalizeCommit decrements it as it clears newly persistent flags and treats a negative
     * result as fatal.
     */
    private int newObjectCount = 0; // Number of dirty objects with no
                                    // persistent representation in the db

    private int countFetch = 0;
    /**
     * These statistics counters do not affect behavior. getCounters reads them and can reset them.
     */
    private int countDeepFetch = 0;
    private int countDirty = 0;
    private int countEvict = 0;
    private int countCommit = 0;
    private int countAbort = 0;
    private int countFlushContents = 0;
    private int countCacheContents = 0;
    private int countClearContents = 0;
    private int countInitializeContents = 0;
    private int countInitializeContentsFromCache = 0;
    private int countClientInvalidatedObjects = 0;
    private int countCreate = 0;
    private int countMigrateExported = 0;
    private int countMigrateEmpty = 0;
    private int countMigrateFull = 0;
    private int countResolveLocalLazyRefs = 0;
    private int countGetLocalLazyRefs = 0;
    private int countGetFullLazyRefs = 0;
    private int countSetFullLazyRefs = 0;
    private int countCopyFullLazyRefs = 0;
    private int countCompareFullLazyRefs = 0;
    private int countNullFullLazyRefs = 0;

    /**
     * Field initializers run in textual order, and tempObjRef below is built from this factory, so
     * the factory must stay declared before it.
     */
    public ObjectReferenceFactory
        objRefFactory = ObjectReferenceFactory.createFactory(this);

    /**
     * Placement used for serialization. getPlacementForSerial defaults it lazily to the server's
     * current database, and setPlacementForSerial replaces it.
     */
    private Placement placementForSerial;

    // cacheing stuff
    boolean cachingIsDisabled;
    /**
     * Cached objects older than this many transactions are expired at each begin. The constructor
     * keeps the value in 1..255 because ages are differences between indexes on a ring of 256.
     */
    int txnAgeForCaching = 100;
    /**
     * Limit on cachedObjectCount. Once the limit is reached, cacheContents must make room by
     * expiring the oldest entry, or it refuses to cache.
     */
    int maxCachedObjects = 5000;
    private int cachedObjectCount = 0;
    /**
     * Set when makeSpaceForOneObjectInCache finds that even the oldest cached object was cached in
     * the current transaction. cacheContents then refuses further objects at once instead of
     * searching again.
     */
    private boolean cacheFullForThisTxn = false;
    /**
     * Transaction index that cacheFullForThisTxn belongs to. When a full-cache check sees a
     * different current index, it resets the flag, so each transaction starts with a fresh
     * attempt.
     */
    private short checkCacheFullForTxnIndex = 0;
    /**
     * Server transaction id recorded for each of the 256 indexes. A cached ref keeps only its
     * index, and initializeObjectFromCache looks the id up here to ask the server whether the
     * cached copy is still valid.
     */
    long[] transactionIds = new long[256];
    /**
     * Advanced once per begin through getNextTxnIndex, wrapping from 255 to 0. Cache ages are
     * measured against it.
     */
    short currentTransactionIndex = 0;
    /**
     * Live CachedObjectIterators. Each one registers itself when constructed and removes itself in
     * terminate, and begin terminates all that remain.
     */
    private Stack cachedObjectIterators = new Stack();

    // Reusable reference for lookups, to avoid allocating one each time.
    public MutatingObjRef tempObjRef = objRefFactory.createMutating();

    /**
     * Databases whose exported references must be localized but were reported while no transaction
     * was open. Each database is both key and value, so one queued twice is processed once, at the
     * next begin.
     */
    Hashtable pendingLocalizations = new Hashtable(7);

    // The most recently looked up placement is saved to avoid
    // repeating the lookup.
    private int lastDatabaseId = -1;
    /**
     * lastDatabaseId starts at -1, so the first getPlacement call cannot match the zero defaults
     * of the segment and cluster ids.
     */
    private int lastSegmentId;
    private int lastClusterId;
    private com.zenvenix.Cluster lastCluster;
    
    /**
     * Requires a transaction that accepts READONLY, then looks the object up. getObjRef throws,
     * rather than returning null, for objects not in the table.
     */
    public static ObjectReference _getObjRef(Object obj) {
        return assureCurrent(READONLY).getObjRef(obj);
    }

    /**
     * Construction order matters: the server is created and the session registered before any
     * property-driven setup, and the string pool and caching settings are read last.
     */
    public ObjectManager(String host, Properties initPlist, String name,
                  boolean readOnly)
    {
        super(name, readOnly);

        // Construction fails outright once the current time is past Version.expires.
        if (System.currentTimeMillis() > Version.expires) {
            throw new FatalApplicationException
                ("\nThis release of ObjectStore PSE for Java has expired.\n");
        }

        this.serverHost = host;
        this.plist      = initPlist;

        sv = Server.create(this, host, name, numExpectedSessions, readOnly);

        OT = new ObjectTable(this);

        registerSession();

        //
        // No stringPool for product PSE or when the pool size is 0.
        //
        int stringPoolSize
            = Integer.parseInt(getProperty("com.zenvenix.stringPoolSize", "100"));
        // Integer.parseInt throws NumberFormatException for a non-numeric
        // com.zenvenix.stringPoolSize, so a bad value aborts construction. The default size is
        // 100.
        if (product != PSE && stringPoolSize != 0)
          stringPool = new PersistentStringPool(stringPoolSize, this);

        // Caching is forced off when the server reports no object-caching support. Otherwise it
        // stays on unless com.zenvenix.disableObjectCaching parses as true under Boolean.valueOf,
        // which ignores case.
        cachingIsDisabled = (sv.supportsObjectCaching() ?
                             Boolean.valueOf(getProperty("com.zenvenix.disableObjectCaching", "false")).booleanValue() :
                             true);

        if (!cachingIsDisabled) {
          // The age and count limits are read only when caching is on. With caching off they keep
          // their defaults of 100 and 5000, which nothing then uses.
          txnAgeForCaching
              = Integer.parseInt(getProperty("com.zenvenix.cachedObjectTransactionAge",
                                             new Integer(txnAgeForCaching).toString()));
          if (txnAgeForCaching <= 0)
              throw new IllegalArgumentException("The transaction age for object caching should be greater than 0.");

          // Values above 255 are clamped rather than rejected, so for example 300 behaves exactly
          // like 255.
          if (txnAgeForCaching > 255)
              txnAgeForCaching = 255;

          maxCachedObjects
              = Integer.parseInt(getProperty("com.zenvenix.cachedObjectCount",
                                             new Integer(maxCachedObjects).toString()));
          if (maxCachedObjects <= 0)
            throw new IllegalArgumentException("The cached object count for object caching should be greater than 0.");
        }
    }

    /**
     * Undoes the transaction on the client side. Every table object goes through abortObject,
     * destroyed exported objects are restored, tx is cleared, and the retain type picks the
     * cleanup that follows. It must run while tx is still set, because it reads
     * tx.commitOrCheckpointInProgress.
     */
    void abort(int retain) {
        // Both test flags are true, so RETAIN_UPDATE and RETAIN_TRANSIENT are accepted here as
        // well as the three plain retain types.
        checkRetain(retain, true, true);
        // Captured before tx is set to null further down, because the readable cleanup needs to
        // know whether a commit or checkpoint was interrupted.
        boolean commitOrCheckpointInProgress =
             tx.commitOrCheckpointInProgress;
        countAbort++;
        if (stringPool != null)
            stringPool.reset();
        // First, abort all objects in the weak cache.
        WeakCache.WeakCacheEnumeration objects = OT.getObjects();
        while (objects.hasMoreElements()) {
            Object object = objects.nextElement();
            ObjectReference ref =
                (ObjectReference)objects.currentKey();
            abortObject(object, ref, retain);
        }
        // Restore destroyed objects: newly persistent ones lose their
        // persistent state, the others are entered back into the table
        // as hollow objects.
        while (! destroyedObjects.empty()) {
            ObjectAndReference objAndRef =
                (ObjectAndReference)destroyedObjects.pop();
            Object object = objAndRef.obj;
            // The object-to-ref mapping is removed in both branches. Only a ref that was not newly
            // persistent is entered again, with its read barrier up, so the next access refetches
            // the restored object.
            OT.removeObjectToRefMapping(objAndRef.ref, object);
            if (ObjRefUtils.isNewlyPersistent(objAndRef.ref)) {
                if (object instanceof IPersistent)
                    ((IPersistent)object).ODIsetState(IPersistent.objectStateInitialValue);
            }
            else OT.enterAssociation(objAndRef.ref, object,
                    ObjectTable.READ_BARRIER_UP);
            // The destroyed flag is cleared in either case, so isDestroyed and isObjectDestroyed
            // stop reporting the object.
            ObjRefUtils.setDestroyed(objAndRef.ref, false);
        }
        tx = null;
        newObjectCount = 0;
        // Under RETAIN_UPDATE the dirty entries are left in place. The next begin then clears
        // those objects through resetDirtiedObjects.
        if (retain != RETAIN_UPDATE)
          OT.dirtyObjectCleanup(true);
        // The readable cleanup runs only for STALE and HOLLOW. Its argument is false when this
        // abort interrupts a commit or checkpoint.
        if (retain == RETAIN_STALE ||
            retain == RETAIN_HOLLOW)
            OT.readableObjectCleanup(!commitOrCheckpointInProgress);
        if (lazyArrayRefObjects != null)
            lazyArrayRefObjects.clear();
        // Recorded so that begin, dirty, destroy and Database.close can tell how the last
        // transaction left the objects.
        lastTransactionRetainType = retain;
    }

    /**
     * Decides for each object, by retain type, whether its contents are cleared, cached or kept,
     * and then detaches newly persistent objects. Newly persistent objects that are not C++ peers
     * skip the switch, because their contents exist only in memory. Example: under RETAIN_HOLLOW a
     * loaded object that still has its write barrier is cached, while a loaded object without one
     * (dirtied) is cleared and made hollow.
     */
    private void abortObject(Object object, ObjectReference objRef,
            int retain) {
        boolean wasNewlyPersistent =
                ObjRefUtils.isNewlyPersistent(objRef);
        // If the object was part of the current transaction,
        // then we have to clear its contents if it is dirty or
        // hollow and does not have a cache copy.

        if (!wasNewlyPersistent ||
            object instanceof ICPlusPlus) { // Newly persistent C++ peer objects are handled here too.
          switch (retain) {
            case RETAIN_STALE:
              // Under RETAIN_STALE, loaded or cached objects are cleared and their barrier raised.
              // Objects that are already hollow and not cached are left as they are.
              if (!hasReadBarrier (object, objRef) ||
                  isCachedObject (object, objRef)) {
                clearContents(object);
                OT.adjustReadBarrier(object, objRef,
                    ObjectTable.READ_BARRIER_UP);
              }
              break;
            case RETAIN_HOLLOW: {
                if (!hasReadBarrier(object, objRef)) {
                    if (cachingIsDisabled ||
                        !hasWriteBarrier(object, objRef)) {
                        clearContents(object);
                        OT.adjustReadBarrier(object, objRef,
                            ObjectTable.READ_BARRIER_UP);
                    }
                    else {
                        cacheObject(object, objRef);
                    }
                }
                break;
            }
            case RETAIN_READONLY:
              // Under RETAIN_READONLY only objects without a write barrier are cleared, so loaded
              // contents that were never modified survive the abort.
              if (!hasWriteBarrier(object, objRef)) {
                  clearContents(object);
                  OT.adjustReadBarrier(object, objRef,
                      ObjectTable.READ_BARRIER_UP);
              }
              break;

            // Any other retain type makes no content change in this switch.
            default:
          }
        }
        // Refs of transient peers keep their table entry. Other objects are removed from the table
        // when they are newly persistent or the retain type is RETAIN_STALE; otherwise
        // adjustReadBarrier applies the retain type, which does nothing for READONLY and UPDATE.
        if (! ObjRefUtils.isTransient(objRef)) {
            // Make sure object not associated with location.
            if (wasNewlyPersistent || retain == RETAIN_STALE) {
                OT.removeAssociation(object, objRef);
            }
            else {
                adjustReadBarrier(object, objRef, retain);
            }
            // A newly persistent IPersistent gets its initial state and a null ref back, which
            // makes it transient again after the abort.
            if (wasNewlyPersistent) {
                if (object instanceof IPersistent) {
                    IPersistent persistent = (IPersistent)object;
                    persistent.ODIsetState(IPersistent.objectStateInitialValue);
                    persistent.ODIsetRef((ObjectReference)null);
                }
            }
        }
    }

    /**
     * Used while the session terminates. Does nothing when no transaction is open.
     */
    protected void abortTransactionInTerminate() {
        if (tx != null)
            tx.abort();
    }

    /**
     * The arguments are validated before the session is looked up. The lock on the manager keeps
     * tx from changing between the transaction check and the server call.
     */
    public static void acquireLock(Object object,
                                   int lockType,
                                   int timeoutMillis)
    {
        if (object == null)
            Utilities.throwNullArgumentException("ObjectStore",
                                                 "acquireLock",
                                                 "object");
        checkAcquireLockArguments(lockType, timeoutMillis, "ObjectStore");
        ObjectManager om = assureCurrent();
        synchronized (om) {
            om.acquireLockObject(object, lockType, timeoutMillis);
        }
    }

    private void acquireLockObject(Object object,
                                   int lockType,
                                   int timeoutMillis)
    {
        assureTransactionCompatible(lockType);
        Object oidArray = null;
        ObjectReference objRef;
        try {
            objRef = getObjRef(object);
        }
        catch (ObjectNotPersistenceCapableException e) {
            // Any object missing from the table is reported as not persistent, including the kinds
            // for which getObjRef would throw ObjectNotPersistenceCapableException.
            throw new ObjectNotPersistentException(object);
        }
        // A READONLY request on an object whose contents are already loaded returns without a
        // server call.
        if (lockType == READONLY && ! hasReadBarrier(object, objRef))
            return;
        sv.serverAcquireLock(objRef, lockType, timeoutMillis);
    }

    private void addCachedObjectIterator(CachedObjectIterator
            cachedObjectIterator) {
        cachedObjectIterators.addElement(cachedObjectIterator);
    }

    /**
     * Applies a retain type to an object whose changes, if any, have already been written. HOLLOW
     * and STALE clear or cache the in-memory copy, and READONLY and UPDATE keep it. Callers
     * include evictObject, evictObjectContents, finalizeObject and abortObject. Any other value,
     * RETAIN_TRANSIENT included, is a fatal internal error.
     */
    private void adjustReadBarrier(Object object,
            ObjectReference ref, int retainType) {
        switch (retainType) {

          case RETAIN_HOLLOW:
          case RETAIN_STALE:
          {
            // A null ref is looked up here, and the lookup throws when the object is not in the
            // table.
            if (ref == null)
              ref = getObjRef(object);

            // Newly persistent and newly persistent exported objects
            // must have their contents saved.
            if (ObjRefUtils.isNewlyPersistent(ref)) {
              OT.adjustReadBarrier(object, ref,
                ObjectTable.READ_BARRIER_DOWN);
              break;
            }

            // If the retainType is RETAIN_STALE or the client has
            // cacheing disabled, clear the object's contents.
            if (retainType == RETAIN_STALE
                || cachingIsDisabled) {
              clearContents(object);
              OT.adjustReadBarrier(object, ref,
                  ObjectTable.READ_BARRIER_UP);
            }
            else {
              // Cache the object if its contents are loaded.
              if (! hasReadBarrier(object, ref))
                cacheObject(object, ref);
            }

            break;
          }

          case RETAIN_READONLY:
          case RETAIN_UPDATE:
            // Do nothing. The object contents must be saved.
            break;

          default:
            throw new FatalInternalException("Invalid retainType " +
                retainType + " passed to evictObjectContents");
        }
    }

    /**
     * Returns the ref to store when a persistent object refers to a transient object in cluster
     * clu. It first tries a string ref pooled in this transaction, then, when lazy creation is on,
     * writes the object in full, and otherwise reserves a placeholder through noteAsPersistent.
     * The lazy mark stays on the object during its own write, so a reference cycle back to it
     * takes the placeholder path instead of recursing forever.
     */
    private final ObjectReference associateObjectRef(Object object,
            Cluster clu) {
        ObjectReference objRef = null;
        String key = null;
        /*
        * If the stringPool is non-null, all entries in it were
        * put there by *this* transaction and the  strings entered were
        * found not to be associated with any ObjectReference. Thus,
        * any entries in the stringPool not already evicted
        * by a nested call to associateObjectRef must still be
        * transient.
        */
        if (stringPool != null && object instanceof String) {
            key = (String)object;
            objRef = stringPool.find(key, clu);
        }
        if (objRef == null) {
          // If this call should be done lazily and this is not
          // a recursive call, call evictNewObject for the object.
          if (createObjectsLazily && ! isLazyObject(object)) {
              try {
                noteLazyObject(object);
                // evictNewObject returns null when GenericObject.allocate returns null, and the
                // placeholder path below then supplies the ref.
                objRef = evictNewObject(object, clu);
                if (key != null && objRef != null) {
                    // This ensures that subsequent calls to associateObjectRef
                    // with the same (key)Objects (in the same transaction)
                    // don't result in the allocation of a new object in the
                    // database.
                    stringPool.put(key, objRef);
                }
              }
              finally {
                  // If the transaction aborted as a result of the
                  // contents being flushed, there is no transaction.
                  if (tx != null)
                    forgetLazyObject(object);
              }
          }
        }
        // A null here means no pooled ref was found and no full write produced a ref, either
        // because lazy creation is off or because this is a recursive call for an object already
        // being written.
        if (objRef == null)
          objRef = noteAsPersistent(clu, false, object, 0);
        return objRef;
    }

    public static ObjectManager assureCurrent() {
        return (ObjectManager)Session.assureCurrent();
    }

    /**
     * A lockType of 0 skips the transaction check, so callers can find the session without
     * requiring an open transaction.
     */
    static ObjectManager assureCurrent(int lockType) {
        ObjectManager om = assureCurrent();
        if (lockType != 0)
          om.assureTransactionCompatible(lockType);
        return om;
    }

    /**
     * Example: a database opened READONLY accepts lockType READONLY but throws for UPDATE, and a
     * database opened UPDATE accepts either.
     */
    void assureDatabaseCompatible(Database database, int lockType) {
        int openMode = database.getOpenMode();
        // A database opened in mode UPDATE may be modified regardless
        // of the requested lock type.
        if ((openMode != UPDATE) &&
            (openMode != lockType))
            throw new UpdateReadOnlyException
               ("Attempt to modify a read-only database.");
    }

    /**
     * Throws NoTransactionInProgressException before any type test when no transaction is open.
     * Example: a READONLY_NON_BLOCKING transaction accepts READONLY and READONLY_NON_BLOCKING
     * requests but rejects UPDATE.
     */
    public void assureTransactionCompatible(int lockType) {
        if (tx == null)
            throw new NoTransactionInProgressException();
        // Transaction types UPDATE and UPDATE_NON_BLOCKING accept any lock type. Otherwise the lock
        // type must equal the transaction type, except that types READONLY_NON_BLOCKING and
        // READONLY also accept lock type READONLY.
        if (tx.type != UPDATE &&
            tx.type != UPDATE_NON_BLOCKING &&
            // Transaction types READONLY and READONLY_NON_BLOCKING also accept lock type READONLY.
            ! ((tx.type == READONLY || tx.type == READONLY_NON_BLOCKING) &&
               lockType == READONLY) &&
            tx.type != lockType)
            throw new UpdateReadOnlyException
                      ("Attempt to make database modifications in a read-only " +
                       "transaction.");
    }

    /**
     * Prepares client state for the new transaction t. It resets per-transaction state, drops the
     * whole cache if the server says cached objects are no longer valid, repairs what the last
     * commit's or abort's retain type left behind, ends cache iterators, advances the transaction
     * index, and finally localizes deferred databases. tx is assigned first because
     * incrementTxnIndex reads its current transaction id.
     */
    void begin(Transaction t, boolean indirectCheckpoint) {
        tx = t;
        newObjectCount = 0;
        if (stringPool != null)
            stringPool.reset();
        flushedObjectReference = null;
        if (! sv.checkCachedObjectsValid()) {
          expireFullCache();
        }
        // RETAIN_TRANSIENT has no case, so it leaves the switch without any readable-object
        // repair.
        switch (lastTransactionRetainType) {
          case RETAIN_STALE:
          case RETAIN_HOLLOW:
          {
            // Pick up any stale objects that received a dangling read.
            OT.readableObjectCleanup(true);
            break;
          }

          case RETAIN_UPDATE:
          {
            // Any dirty objects can just be discarded.
            resetDirtiedObjects();
            // Fall through!!
          }

          case RETAIN_READONLY:
          {
            // If this is really after an indirect checkpoint,
            // we must make sure that the readability information in
            // the client for readable objects is corrected.
            if (indirectCheckpoint) {
              resetReadBarriers();
              // Pick up any stale objects that received a dangling read.
              OT.readableObjectCleanup(true);
            }
            break;
          }
        }

        // Space for dirty objects can always be recovered.
        OT.dirtyObjectCleanup(true);
        // Iterators created in an earlier transaction are ended here, so none of them survives
        // into the new one.
        terminateCachedObjectIterators();
        // incrementTxnIndex expires old cache entries against the coming index before that index
        // becomes current.
        incrementTxnIndex();

        // Databases queued by localizeExportedObjectReferences while no transaction was open are
        // processed now that tx is set, and then the queue is emptied.
        if (!pendingLocalizations.isEmpty()) {
          for (Enumeration patchKeys = pendingLocalizations.elements(); patchKeys.hasMoreElements(); ) {
            OT.localizeExportedObjectReferences((Database)patchKeys.nextElement());
          }
          pendingLocalizations.clear();
        }
    }

    /**
     * Stamps an object as cached in the current transaction, making room first when the limit is
     * reached. It returns false, without changing the count, when no room can be made, and
     * cacheObject then clears the object instead. Example: with the limit 5000 reached, the oldest
     * entry is expired, unless it was itself cached in this transaction; in that case this call
     * and every later one in the transaction return false at once.
     */
    private boolean cacheContents(Object object, ObjectReference objRef) {
       if (cachedObjectCount >= maxCachedObjects) {
         if (checkCacheFullForTxnIndex != currentTransactionIndex) {
           checkCacheFullForTxnIndex = currentTransactionIndex;
           cacheFullForThisTxn = false;
         }
         if (cacheFullForThisTxn)
           return false;
         if (!makeSpaceForOneObjectInCache())
           return false;
       }
       cachedObjectCount++;
       countCacheContents++;
       if (object instanceof IPersistentCacheHooks) {
         IPersistentCacheHooks hooks = (IPersistentCacheHooks)object;
         hooks.preFlushContentsToCache();
       }
       // Only objects that are not IPersistent have their contents saved into the ref here.
       // initializeObjectFromCache later calls restoreElement0 for every cached object it
       // restores.
       if (!(object instanceof IPersistent))
         objRef.saveElement0(object);
       // The stamp records the transaction the entry was cached in. Ages are later computed from
       // it modulo 256.
       objRef.setTxnIndex(currentTransactionIndex);
       return true;
    }

    /**
     * Marks the object as cached when cacheContents accepts it. Otherwise it clears the object and
     * raises its barrier, exactly as for an object that is not cached.
     */
    private void cacheObject(Object object, ObjectReference objRef) {
       if (cacheContents(object, objRef))
         OT.adjustReadBarrier(object, objRef,
         ObjectTable.READ_BARRIER_CACHED);
       else {
         clearContents(object);
         OT.adjustReadBarrier(object, objRef,
             ObjectTable.READ_BARRIER_UP);
       }
    }

    static void checkAcquireLockArguments(int lockType,
                                          int timeoutMillis,
                                          String apiName)
    {
        // Only lock types READONLY and UPDATE are accepted. The timeout must be WAIT_FOREVER or
        // zero and above.
        if (lockType != READONLY && lockType != UPDATE)
            throw new IllegalArgumentException("Invalid lockType argument to " +
                                               apiName +
                                               ".acquireLock: " +
                                               lockType);
        // WAIT_FOREVER is tested on its own, so it is accepted even if its value is negative. Any
        // other negative timeout, such as -5, is rejected.
        if (timeoutMillis == WAIT_FOREVER || timeoutMillis >= 0)
            return;
        throw new IllegalArgumentException("Invalid negative value for the " +
                                           "timeoutMillis argument to " +
                                           apiName +
                                           ".acquireLock: " +
                                           timeoutMillis);
    }

    /**
     * Checks that this session is active, then binds the calling thread. A thread with no session
     * joins this one, and a thread bound to another session gets WrongSessionException. Returns
     * this so calls can be chained.
     */
    public ObjectManager checkCurrent() {
        assureActive("perform an operation on an object from");
        Session s = Session.getCurrent();
        ObjectManager om = (ObjectManager)s;
        if (s == null) {
            join();
        }
        else if (s != this) {
            throw new WrongSessionException
                        ("Attempt to perform an operation from session " +
                         s.getName() +
                         " on an object from session " +
                         getName() +
                         ".");

        }
        return this;
    }

    /** Verify the legality of calling close on a Database and specifying
    * retainAsTransient, based on the retain type of the most recent commit.
    */
    void checkDatabaseCloseRetainArgument(boolean retainAsTransient){

        // Example: after a commit with RETAIN_HOLLOW, close(true) throws. With retainAsTransient
        // false nothing is checked.
        if(retainAsTransient
           && lastTransactionRetainType != RETAIN_UPDATE
           && lastTransactionRetainType != RETAIN_READONLY ){
            throw new ObjectStoreException("Attempt to call Database.close(retainAsTransient), but\n"
                +"the most recent call to Transaction.commit() did not\n"
                +"specify ObjectStore.RETAIN_UPDATE or ObjectStore.RETAIN_READONLY.");

        }

        return;
    }

    /*
     * If the full lazy ref value points to an object in a different
     * segment, it must be exported.
     */
    private void checkFullLazyRefValue(ObjectReference objectRef,
                                       ObjectReference elementRef) {
        // A null element, an element in the same segment, or an element whose ref is already
        // marked exported passes at once. Otherwise the element is materialized through
        // getJavaReference, possibly as a new hollow object, and tested with isExportedObject,
        // which can still succeed through createExportedNoThrow.
        if (! ObjRefUtils.isNull(elementRef) &&
            ObjRefUtils.getSegment(elementRef) !=
            ObjRefUtils.getSegment(objectRef) &&
            ! ObjRefUtils.isExportedObject(elementRef)) {
            Object element = getJavaReference(elementRef);
            boolean exported = isExportedObject(element);
            if (! exported) {
                throw new ObjectNotExportedException
                        ("Inter-segment reference to the unexported object \"" +
                         ObjRefUtils.typedOIDString(elementRef) +
                         "\".",
                         element,
                         elementRef);
            }
        }
    }

    static void checkRetain(int retain, boolean commitTest,
            boolean abortTest) {
        // RETAIN_STALE, RETAIN_HOLLOW and RETAIN_READONLY are always accepted. RETAIN_UPDATE needs
        // commitTest or abortTest, since case RETAIN_UPDATE falls into case RETAIN_TRANSIENT.
        // RETAIN_TRANSIENT needs abortTest, and anything else throws.
        switch (retain) {
          case RETAIN_STALE:
          case RETAIN_HOLLOW:
          case RETAIN_READONLY:
            // Ok in all cases.
            return;
          case RETAIN_UPDATE:
            if (commitTest) return;
          case RETAIN_TRANSIENT:
            if (abortTest) return;
          default:
            // The message uses retainTypeName, so unknown values appear as plain integers.
            throw new IllegalArgumentException(
                "Invalid retain argument: " + retainTypeName(retain));
        }
    }

    /**
     * Checks UPDATE compatibility again while holding the manager's lock, then asks the server to
     * apply the class replacements in replaceList.
     */
    public static void classBecome(java.util.Hashtable replaceList){
        ObjectManager om = assureCurrent(UPDATE);
        if (om != null) {
            synchronized (om) {
                om.assureTransactionCompatible(UPDATE);
                om.sv.serverClassBecome(replaceList);
            }
        }
    }

    synchronized void clearAllCachedObjects() {
      expireFullCache();
    }

    /**
     * Expires every cached object regardless of age.
     */
    public static void clearCache() {
      assureCurrent().clearAllCachedObjects();
    }

    /**
     * The age must be positive and is clamped to 255, the largest age the wrapping transaction
     * index can express.
     */
    public static void clearCache(int transactionAge) {
      if (transactionAge <= 0)
          throw new IllegalArgumentException("The value for nTransactions should be greater than 0.");
      if (transactionAge > 255)
          transactionAge = 255;
      assureCurrent().clearCachedObjects(transactionAge);
    }

    /**
     * fromClearCache is true, so ages are measured from the current index. At begin they are
     * measured from the next index instead.
     */
    synchronized void clearCachedObjects(int transactionAge) {
      expireCache(transactionAge, true);
    }

    /**
     * Empties an object's in-memory contents according to its kind. An IPersistent runs
     * preClearContents and then its own clearContents, and an array is cleared by
     * Utilities.clearArray. Strings and primitive wrappers are immutable and are left untouched.
     * Any other kind throws ObjectNotPersistenceCapableException.
     */
    private void clearContents(Object object) {
        countClearContents++;
        if (object instanceof IPersistent) {
            IPersistent persistent = (IPersistent)object;
            if (persistent instanceof IPersistentHooks) {
                IPersistentHooks hooks = (IPersistentHooks)persistent;
                hooks.preClearContents();
            }
            persistent.clearContents();
        }
        else if (Utilities.isArray(object)) {
            Utilities.clearArray(object);
        }
        else if (isPrefetchedObject (object)) {
          return;
        }
        else {
            throw new ObjectNotPersistenceCapableException(object);
        }
    }

    private Cluster cluOf(ObjectReference objRef) {
        Cluster clu = ObjRefUtils.getCluster(objRef);
        Database dba = (Database)clu.getSegment().getDatabase();
        // A stale ref throws ObjectException instead of yielding a cluster.
        if (ObjRefUtils.isStale(objRef))
            throw new ObjectException("Cannot determine containing segment on a stale object");
        return clu;
    }

    public Cluster cluOf(Object object) {
        return cluOf(getObjRef(object));
    }

    /**
     * Requires a transaction that accepts READONLY. The manager's lock is held during the lookup.
     */
    public static Cluster clusterOf(Object object) {
        ObjectManager om = assureCurrent(READONLY);
        synchronized (om) {
            return om.cluOf(object);
        }
    }

    void commit(int retain) {
        countCommit++;
        commitInternal (retain, false);
    }

    /**
     * Writes every dirty object. It repeatedly picks one from the table and evicts its contents
     * under the retain type until none are left, then runs schemaManager.commitTransaction once
     * and drains again to catch anything that step dirtied. Passing afterSchemaEvolution true
     * skips the schema step. Lazy creation is on for the whole loop, so transient objects reached
     * from dirty ones are written in full.
     */
    void commitInternal(int retain, boolean afterSchemaEvolution) {
        checkRetain(retain, true, true);
        boolean completed = false;
        try {
            enableLazyObjectCreation();
            boolean ongoingSchemaEvolution = afterSchemaEvolution;
            while (true) {
                Object o = OT.pickDirtyObject();
                if (o == null) {
                    // Example: dirty A and B are evicted, the next pick is null, the schema commit
                    // runs and dirties C, C is evicted, and the second null pick ends the loop.
                    if (! ongoingSchemaEvolution) {
                        ongoingSchemaEvolution = true;
                        schemaManager.commitTransaction();
                    }
                    else break;
                }
                else {
                    evictObjectContents(o, OT.pickDirtyObjectReference(), retain);
                }
            }
            // Set only if the loop finishes without an exception. The cleanup in the finally block
            // receives it so it knows whether every dirty object was written.
            completed = true;
        }
        finally {
            disableLazyObjectCreation();
            // Tell the cleanup whether all dirty objects were evicted.
            OT.dirtyObjectCleanup(completed);
        }
    }

    /*
     * Compare the element with the value of the full lazy reference field.
     */
    public synchronized boolean
            compareFullLazyReference(Object object, int field, ObjectReference refElem) {
        // Returns false without a server call when the element could not legally be stored in the
        // field: an unexported inter-segment target, or a target whose segment or database cannot
        // be found.
        countCompareFullLazyRefs++;
        assureTransactionCompatible(READONLY);
        ObjectReference objRef = getObjRef(object);

        // An element that cannot legally be stored in the field
        // does not compare equal.
        try {
          checkFullLazyRefValue(objRef, refElem);
        }
        catch (ObjectNotExportedException e) {
          // can't compare unexported objects to DB values
          return false;
        }
        catch (SegmentNotFoundException e) {
          return false;
        }
        catch (DatabaseNotFoundException e) {
          return false;
        }

        return sv.compareFullLazyReference(objRef, field, refElem);
    }

    /**
     * Returns the element count for arrays, the UTF-8 encoded length for strings, and -1 for
     * everything else. The -1 matches the value createObjectWithDefaultContents passes for objects
     * that are not arrays.
     */
    final int computeArrayElementCount(Object object) {
        int c = -1;
        if (Utilities.isArray(object)) {
            c = Utilities.getArrayElementCount(object);
        }
        else if (object instanceof java.lang.String) {
            String string = (String)object;
            int numChars = string.length();
            // getChars fills the shared charBuffer, which may hold leftover characters past
            // numChars, so the length is passed on explicitly.
            c = ObjectAccess.UTF8Length(getChars(string, numChars),
                                        numChars);
        }
        return c;
    }

    /*
     * Copy full lazy reference fields
     */
    public void copyFullLazyReferences(Object source, int sourceStartField,
                                  Object target, int targetStartField,
                                  int nField) {
        // Requires an UPDATE transaction. Both objects must be in the table, or getObjRef throws
        // before any server call.
        countCopyFullLazyRefs++;
        assureTransactionCompatible(UPDATE);
        sv.copyFullLazyReferences(getObjRef(source), sourceStartField,
                                  getObjRef(target), targetStartField,
                                  nField);
    }

    /**
     * Builds an empty array shaped from the ref: the element class comes from the type code and
     * the outer length from the element count. String elements take up one stored dimension, so
     * that dimension is subtracted. Example: a stored string array with 2 dimensions and 4
     * elements becomes new String[4].
     */
    Object createHollowArray(ObjectReference objRef)
                        throws ClassNotFoundException {

        /* There should always be element type information available,
        * although the element class may not itself be defined.
        */
        int elementType = Utilities.arrayElementTypeCode(objRef.getAFTypeCode());
        int elementCount = objRef.getArrayElementCount();
        Object[] array;
        int dimensions = objRef.getArrayDimensions();
        Class elementClass;
        if (elementType == FTC_osutf8) {
            elementClass = java.lang.String.class;
            dimensions--;
        }
        else {
            elementClass = schemaManager.getClassDescriptor(elementType);
        }
        if (dimensions == 1)
            return Array.newInstance(elementClass, elementCount);

        // With more than one dimension only the outer length is known, so every inner count stays
        // 0.
        int[] dimensionCounts = new int[dimensions];

        // Only the outer dimension gets an element count.
        dimensionCounts[0] = elementCount;

        array = (Object[])Array.newInstance(elementClass, dimensionCounts);
        if (array.length > 0)
            array[0] = null;

        return array;
    }

    /**
     * Materializes a Java object for a ref that has no table entry yet, and enters it. Strings and
     * wrappers are read at once and entered with the read barrier down. Arrays and classes are
     * created empty with the barrier up and load on first fetch. Returns null, entering nothing,
     * when a string or wrapper is not found in the database.
     */
    private Object createHollowObject (ObjectReference objRef) {
        countCreate++;
        int typeCode = objRef.getAFTypeCode();
        Object object = null;
        int type;
        if (isPrefetched(typeCode)) {
            try {
                object = fetchStringOrWrapper(objRef);
            }
            catch (ObjectNotFoundException e) {
                return null;
            }
            type = ObjectTable.READ_BARRIER_DOWN;
        }
        else {
            try {
                int arrayDimensions = objRef.getArrayDimensions();
                if (arrayDimensions > 0) {
                        object = createHollowArray(objRef);
                }
                else {
                        object = schemaManager.getClassInfo (typeCode).create ();
                }
            }
            catch (ClassNotRegisteredException e) {
                  // With com.zenvenix.trapUnregisteredType set to true, a missing class is fatal.
                  // Otherwise a placeholder object stands in for it.
                  boolean assertTrapUnregisteredType = Boolean.valueOf(getProperty("com.zenvenix.trapUnregisteredType", "false"));
                  if (assertTrapUnregisteredType){
                    throw new FatalApplicationException("Class information for class " +
                                                        e.getClassName() +
                                                        " is not available");
                  } else {
                    // The placeholder keeps the ref, so the object still gets a table entry and a
                    // raised read barrier like any other hollow object.
                    object = new UnregisteredType(objRef);
                  }
            }
            catch (java.lang.ClassNotFoundException e) {
                  // When an array's element class cannot be loaded, an empty UnregisteredType
                  // array stands in for it, unless trapping is turned on.
                  boolean assertTrapUnregisteredType = Boolean.valueOf(getProperty("com.zenvenix.trapUnregisteredType", "false"));
                  if (assertTrapUnregisteredType){
                    throw new FatalApplicationException(e.getMessage());
                  } else {
                    object = new UnregisteredType[0];
                  }
            }
            type = ObjectTable.READ_BARRIER_UP;
        }
        // Barrier type, chosen above, is read barrier down for the eagerly read string or wrapper
        // and up for an empty shell.
        OT.enterAssociation(objRef, object, type);
        return object;
    }

    /*
     * A hollow field is typically a reference to another object or an immediate
     * object. In the latter case, no ref is created but instead passed back as
     * the return value.
     */
    private Object createHollowObject (byte[] hollow, int off) {
        // Immediate values are decoded into a new object and never entered in the table. Other
        // references are decoded into the shared tempObjRef, which avoids allocating a ref for
        // every lookup.
        if (objectAccess.isImmediateObject (hollow, off))
            return decodeImmediateObject(hollow, off);
        tempObjRef.setAttributes(hollow, off);
        return createHollowObject(tempObjRef);
    }

    // If a field is in unswizzed format, use this next call.
    Object createObjectFromObjRef (byte[] rep, int objRefOffset) {
        // Unlike getJavaReference, returns null for immediate values and creates no hollow
        // objects. It returns whatever findObject finds, so deep fetch follows only references
        // whose targets are already in the table.
        if (objectAccess.isNull(rep, objRefOffset))
            return null;
        if (objectAccess.isImmediateObject(rep, objRefOffset))
            return null;

        return OT.findObject(rep, objRefOffset);
    }

    /* Create a new object with default contents at the given placement.
    */
    public ObjectReference createObjectWithDefaultContents
           (Placement placement, int typeCode, boolean isArray, int nElements) {
        // Objects that are not arrays get element count -1, whatever nElements says.
        if (! isArray)
            nElements = -1;
        // The target database must have been opened for UPDATE.
        Cluster clu = (Cluster)placement.getCluster();
        assureDatabaseCompatible((Database)clu.getSegment().getDatabase(),
                                 UPDATE);
        countMigrateFull++;
        // Create a new objectRef..
        ObjectReference objRef = sv.serverCreateEmptyObject(clu,
            null, typeCode, nElements, 0);
        // Create default contents for the new object.
        ObjRefUtils.setNewlyPersistent(objRef, true);
        // The ref is marked newly persistent, but unlike noteAsPersistent no Java object is
        // entered for it and newObjectCount does not change. The caller receives only the ref.
        GenericObject object = GenericObject.allocate(this, objRef);
        object.setDefaultContents();
        object.store(null);
        object.deallocate();
        return objRef;
    }

    // Create an empty object of the object's size to reserve space.
    private ObjectReference createPersistentPlaceHolder(Cluster clu, Object object, int lobSize) {
        // Reserves storage sized from the object's type code, computeArrayElementCount and
        // lobSize. The contents are written later, when commit evicts the object that
        // noteAsPersistent entered as writable.
        countMigrateEmpty++;
        return sv.serverCreateEmptyObject(clu,
            object,
            schemaManager.getAFTypeCode(object),
            computeArrayElementCount(object),
            lobSize);
    }

    public synchronized com.zenvenix.Transaction currentTransaction() {
        assureActive("get the current transaction of");
        if (tx == null)
            throw new NoTransactionInProgressException("There is no transaction " +
                "in progress for session " +
                this.getName() +
                ".");
        return tx;
    }

    public static Database databaseOf(Object object) {
        ObjectManager om = assureCurrent(READONLY);
        synchronized (om) {
            return om.dbOf(object);
        }
    }

    Database dbOf(Object object) {
        return ObjRefUtils.getDatabase(getObjRef(object));
    }

    public static void decache(Object object){
      assureCurrent().decacheObject(object);
    }

    /**
     * Only cached objects change, and they are cleared, made hollow and uncounted. Loaded objects
     * that are not cached, and hollow objects, stay as they are, and transient objects return
     * quietly.
     */
    synchronized void decacheObject(Object object){
      ObjectReference objRef = isPersistentObjectInternal(object);

      if (objRef == null)
          return;

      if (isCachedObject(object, objRef)) {
        clearContents(object);
        OT.adjustReadBarrier(object, objRef,
                             ObjectTable.READ_BARRIER_UP);
        decrementCachedObjectCount();
      }
    }

    /**
     * Immediate values are stored inside the reference slot itself. Immediate strings decode
     * through decodeImmStringRef, and anything else decodes as a primitive wrapper.
     */
    public Object decodeImmediateObject (byte[] rep, int objRefOffset) {
        if (objectAccess.isImmediateString(rep, objRefOffset)) {
            return objectAccess.decodeImmStringRef(rep, objRefOffset);
        }
        else {
            return Utilities.decodeWrapperObject(objectAccess, rep,
                                                           objRefOffset);
        }
    }

    /**
     * Floors the count at zero instead of letting it go negative.
     */
    private void decrementCachedObjectCount() {
         cachedObjectCount--;
         if (cachedObjectCount < 0)
           cachedObjectCount = 0;
    }

    /**
     * Loads root and everything reachable from it through references that are not lazy. Recursion
     * stops at depth 100: an object reached at depth 0 is parked in pending, and the loop here
     * restarts from it with a fresh depth, which bounds the Java stack for long chains. visited
     * keeps shared or cyclic objects from being walked twice.
     */
    public static void deepFetch(Object root) {
      if (root == null)
          return;

      if (! (root instanceof IPersistent) && ! Utilities.isArray(root))
          return;

      // IPersistent roots need the thread's own session. Arrays can also use the global session,
      // and are ignored when there is none.
      ObjectManager om = root instanceof IPersistent ? assureCurrent()
              : findCurrent();
      if (om == null)
          return;

      if (om.isPersistentObject(root)) {
          IdentitySet visited = new IdentitySet(53);
          IdentitySet pending = new IdentitySet(53);
          synchronized (om) {
              om.deepFetchObject(root, visited, pending, 100);
              while (! pending.isEmpty()) {
                  root = pending.pop();
                  om.deepFetchObject(root, visited, pending, 100);
              }
          }
      }
      else {
          throw new ObjectStoreException(
              "deepFetch for transient objects not implemented yet." +
              " Call migrate on the object first.");
      }
    }

    private void deepFetchObject(Object root, IdentitySet visited, IdentitySet pending, int depth) {
      if (depth == 0) {
          pending.put(root);
          return;
      }

      // Don't deep fetch C++ IPersistent objects because there is
      // no reference enumeration for C++.
      if (root instanceof IPersistent && ! (root instanceof ICPlusPlus))
          ;
      else if (! Utilities.isArray(root))
          return;

      // Only objects that hold references are added to visited, by fetchObjectsReferencedBy, so an
      // object without references can be fetched more than once if it is reached more than once.
      if (visited.get(root) != null)
          return;
      countDeepFetch++;
      // The buffer returned here is released by fetchObjectsReferencedBy, not by this method.
      GenericObject object = fetchOrMigrateObject(root);
      depth--;
      fetchObjectsReferencedBy(object, visited, root, pending, depth);
    }

    public static void deleteClass(java.lang.String classname) {
      ObjectManager om = assureCurrent(UPDATE);
      if (om != null) {
        synchronized (om) {
          om.assureTransactionCompatible(UPDATE);
          om.sv.serverDeleteClass(classname);
        }
      }
    }

    public static synchronized String describe(Object object) {
        return assureCurrent().describeInternal(object);
    }

    /**
     * Example: a hollow object that still has its write barrier ends in ", RB, WB}". Objects not
     * in the table give "transient", and a lookup that throws ObjectException gives "stale".
     */
    private String describeInternal(Object object) {
        try {
          ObjectReference objRef = OT.findObjRef(object);
          if (objRef == null)
            return "transient";
          return new StringBuffer()
                .append("{")
              .append(ObjRefUtils.OIDString(objRef))
              .append(",")
              .append(objRef.getAFTypeCode())
              .append(", ")
              .append(objRef.getArrayDimensions())
              .append(", ")
              .append(objRef.getArrayElementCount())
              .append(hasReadBarrier(object, objRef) ? ", RB" : "")
              .append(hasWriteBarrier(object, objRef) ? ", WB" : "")
              .append("}")
              .toString();
        }
        catch (ObjectException e) {
          return "stale";
        }
    }

    /**
     * Dispatches by kind. C++ peers delete themselves, persistent IPersistent objects need the
     * thread's session, and arrays, strings and wrappers use the thread's session or else the
     * global one. Any other object is ignored.
     */
    public static void destroy(Object object) {
        if (object == null)
            return;

        if (object instanceof ICPlusPlus) {
            ((ICPlusPlus)object).delete();
            return;
        }
        else if (object instanceof IPersistent &&
                 isPersistent ((IPersistent)object)) {
            assureCurrent().destroyObject(object);
        }
        else if (isOTObject(object)) {
            ObjectManager om = findCurrent();
            if (om != null)
                om.destroyObject(object);
        }
    }

    /**
     * Objects that are not persistent are ignored. Otherwise an UPDATE transaction is required,
     * except when no transaction is open and the last one was retained with RETAIN_UPDATE; then
     * the destroy runs outside a transaction.
     */
    private synchronized void destroyObject(Object object) {
        if (! isPersistentObject(object))
          return;

        if (tx != null || lastTransactionRetainType != RETAIN_UPDATE)
            assureTransactionCompatible(UPDATE);

        ObjectReference objRef = getObjRef(object);

        // The pooled entry is removed so that a later store of an equal string in this transaction
        // does not reuse the destroyed ref.
        if (object instanceof String &&
                stringPool != null)
            stringPool.remove((String)object, objRef);

        // Client state is torn down before the database destroys the object on the server.
        destroyObjectInternal(object, objRef);
        Database database = ObjRefUtils.getDatabase(objRef);
        database.serverDestroyObject(objRef);
    }

    /**
     * Unlinks a Java object from its ref. Contents of loaded objects that already exist in the
     * database are cleared, the barrier is raised, and the association destroyed. A newly
     * persistent object keeps its contents, since they exist only in memory.
     */
    private void destroyObjectInternal(Object object, ObjectReference objRef) {

        // Clear the contents to free space as long as the
        // object still has a reference.
        if (! hasReadBarrier(object, objRef) &&
            ! ObjRefUtils.isNewlyPersistent(objRef))
            clearContents(object);

        OT.adjustReadBarrier(object, objRef,
           ObjectTable.READ_BARRIER_UP);

        // If the object is exported, push this destroyed object
        // and the ObjectReference it no longer has onto a stack
        // so that when a txn aborts the ref can be restored.
        if (ObjRefUtils.isExportedObject(objRef))
            destroyedObjects.push(new ObjectAndReference(object,
                    objRef));

        OT.destroyAssociation(object, objRef);
    }

    public static void destroyPeer(IPersistent peer) {
        assureCurrent().destroyPeerObject(peer);
    }

    /**
     * Transient peers can be destroyed without a transaction. A peer's contents are never cleared
     * here; only its barrier and table association change.
     */
    private synchronized void destroyPeerObject(IPersistent peer) {
        ObjectReference objRef = getObjRef(peer);
        boolean isTransient = ObjRefUtils.isTransient(objRef);
        if (! isTransient)
          assureTransactionCompatible(UPDATE);
        // Mark the object as hollow and remove it from the object table.
        OT.adjustReadBarrier(peer, objRef, ObjectTable.READ_BARRIER_UP);
        OT.destroyAssociation(peer, objRef);
        if (ObjRefUtils.isExportedObject(objRef))
            destroyedObjects.push(new ObjectAndReference(peer, objRef));
    }

    /**
     * Checks for an UPDATE transaction before the object is looked up, except in the RETAIN_UPDATE
     * period after a transaction. dirtyObject repeats the same check.
     */
    public static void dirty(IPersistent object){
        ObjectManager om = assureCurrent();
        if (om.tx != null || om.lastTransactionRetainType != RETAIN_UPDATE)
            om.assureTransactionCompatible(UPDATE);
        om.dirtyObject(object);
    }

    /**
     * Uses the thread's session or else the global one, and quietly ignores the call when neither
     * exists.
     */
    public static void dirty(Object object) {
        ObjectManager om = findCurrent();
        if (om != null)
            om.dirtyObject(object);
    }

    /**
     * Marks a persistent object as modified so that commit writes it. Objects that already lack a
     * write barrier return at once, so repeated calls cost little, and C++ peers are never tracked
     * here. A hollow object is loaded first so that changes start from current contents. Then
     * either the server takes a write lock now, or, with lazy write locking, only the database
     * open mode is checked.
     */
    private synchronized void dirtyObject(Object object){
        ObjectReference objRef = isPersistentObjectInternal(object);
        if (objRef == null)
            return;

        // After a RETAIN_UPDATE commit, objects may be dirtied without a transaction, but only if
        // they are already loaded, as the hollow check below enforces.
        boolean outsideTransaction = (tx == null && lastTransactionRetainType == RETAIN_UPDATE);
        if (! outsideTransaction)
          assureTransactionCompatible(UPDATE);
        if (! hasWriteBarrier(object, objRef))
            return;

        if (object instanceof ICPlusPlus)
            return;

        if (hasReadBarrier(object, objRef)) {
            if (outsideTransaction)
                throw new ObjectException("Calling dirty() on a hollow object outside a transaction is not allowed.");
            initializeObject(object, objRef);
        }

        if (ObjectStore.getLazyWriteLocking()) {
          Database database = dbOf(object);
          assureDatabaseCompatible(database, UPDATE);
        }
        else
          sv.serverWriteLock(objRef);

        countDirty++;
        OT.makeWritable(object, objRef);
    }

    private void disableLazyObjectCreation() {
        createObjectsLazily = false;
    }

    /**
     * Makes thisObject take over objectToDestroy's identity. The server performs the exchange,
     * objectToDestroy is torn down locally, and thisObject is dirtied and entered again under the
     * destroyed object's location and type code, keeping thisRef's other attributes.
     */
    private void doInstanceBecome(Object objectToDestroy, Object thisObject) {
      assureTransactionCompatible(UPDATE);

      if (objectToDestroy == null)
        Utilities.throwNullArgumentException("ObjectStore",
                                             "_instanceBecome",
                                             "otherObject");
      else if (thisObject == null)
        Utilities.throwNullArgumentException(
           "ObjectStore", "_instanceBecome", "thisObject");

      // The client object must always be fetched first.
      fetchObject(thisObject);

      ObjectReference otherRef = isPersistentObjectInternal(objectToDestroy);
      ObjectReference thisRef = isPersistentObjectInternal(thisObject);

      if (thisRef == null || otherRef == null)
        throw new ObjectNotPersistentException("Both objects must be persistent in a call to ObjectStore._instanceBecome()");

      sv.serverInstanceBecome(otherRef, thisRef);



      // Location and type code are read before destroyObjectInternal runs on otherRef.
      int savedDboLocation = otherRef.getLocation();
      int savedAFTypeCode = otherRef.getAFTypeCode();


      // This is safe. We already know that objectToDestroy is persistent.
      this.destroyObjectInternal(objectToDestroy, otherRef);

      // Dirtying must come before removeAssociation, because dirtyObject looks thisObject up in
      // the table and returns quietly when it is missing.
      this.dirtyObject(thisObject);

      OT.removeAssociation(thisObject, thisRef);

      tempObjRef.set(thisRef);
      // Reset the lost attributes.
      tempObjRef.location = savedDboLocation;
      tempObjRef.AFTypeCode = savedAFTypeCode;

      // Enter a writable association for the client object under
      // the location and type of the destroyed object.
      OT.enterWritableAssociation(tempObjRef, thisObject);
    }

    /**
     * The array set is allocated only once and kept from one commit to the next.
     */
    private void enableLazyObjectCreation() {
        createObjectsLazily = true;
        if (lazyArrayRefObjects == null)
          lazyArrayRefObjects = new Hashtable(53);
    }

    void encodeImmediateObject(byte[] arrayRef, int objRefOffset,
                               Object object) {
        if (object instanceof java.lang.String)
            objectAccess.encodeImmStringRef(arrayRef, objRefOffset, (String)object);
        else
            Utilities.encodeWrapperObject(objectAccess, arrayRef, objRefOffset, object);
    }

    /**
     * checkRetain with both tests false rejects RETAIN_UPDATE and RETAIN_TRANSIENT. Outside a
     * transaction only the in-memory copy is dropped; inside one, changes are written first.
     */
    public static void evict(IPersistent object, int retainType){
        checkRetain(retainType, false, false);
        if (isPersistent (object)) {
            ObjectManager om = assureCurrent();
            synchronized (om) {
              if (om.tx == null)
                om.evictObjectOutsideTransaction(object, retainType);
              else
                om.evictObject(object, retainType);
            }
        }
    }

    /**
     * Objects that are not IPersistent and are not arrays, strings or wrappers are ignored after
     * the retain check.
     */
    public static void evict(Object object, int retainType) {
        // Optimize the case for IPersistent objects
        if (object instanceof IPersistent) {
            evict((IPersistent)object, retainType);
            return;
        }
        // Check for valid retain arg
        checkRetain(retainType, false, false);
        if (isOTObject(object)) {
            ObjectManager om = findCurrent();
            if (om != null) {
                synchronized (om) {
                  if (om.tx == null)
                    om.evictObjectOutsideTransaction(object, retainType);
                  else
                    om.evictObject(object, retainType);
                }
            }
        }
    }

    /* Evicts all objects in the object table. Inside a transaction,
     * dirty objects are written first.
     */
    public static void evictAll(int retainType) {
        // Inside a transaction every dirty object is committed first, with the schema step
        // skipped. Under RETAIN_READONLY the method then returns, since evicting the remaining
        // objects would change nothing for that retain type.
        checkRetain(retainType, false, true);
        ObjectManager om = findCurrent();
        if (om != null) {
            synchronized (om) {
                boolean outsideTransaction = (om.tx == null);

                // If there is no transaction in progress, no dirty
                // objects should be evicted.
                if (! outsideTransaction) {
                  om.commitInternal(retainType, true);
                  if (retainType == RETAIN_READONLY)
                    return;
                }
                Enumeration objects = om.OT.getObjects();
                while (objects.hasMoreElements()) {
                    Object object = objects.nextElement();
                    if (outsideTransaction)
                      om.evictObjectOutsideTransaction(object, retainType);
                    else
                      om.evictObject(object, retainType);
                }
            }
        }
    }

    /* Writes a new object's contents to the database.
     */
    private final ObjectReference evictNewObject(Object object, Cluster clu) {
        // Strings and wrappers are written without the content check; other objects are written
        // with it.
        return evictNewObject(object, clu,
                !isPrefetchedObject(object));
    }

    /**
     * Writes a transient object in full into cluster clu. If flushing its fields led back to the
     * object itself and reserved a placeholder (see associateObjectRef), the contents go into that
     * placeholder. Otherwise a full object is created, entered and counted as new. Either way the
     * read barrier ends down, and the buffer is always released through deallocate.
     */
    private final ObjectReference evictNewObject(Object object, Cluster clu, boolean checkContents){
        ObjectReference retVal = null;
        GenericObject genericObject = null;
        try {
            genericObject = GenericObject.allocate(this, clu, object, checkContents);
            if (genericObject != null) {
                flushContents(object, genericObject);
                // A non-null ref here means a nested associateObjectRef already gave this object a
                // placeholder during flushContents.
                ObjectReference objRef = findObjRef(object);
                if (objRef != null) {
                  genericObject.objRef = objRef;
                  genericObject.store(object);
                  OT.adjustReadBarrier(object,
                      genericObject.objRef,
                      ObjectTable.READ_BARRIER_DOWN);
                  retVal = objRef;
                }
                else {
                  countMigrateFull++;
                  genericObject.createFullObject(object);
                  objRef = OT.enterAssociation(genericObject.objRef,
                      object,
                      ObjectTable.READ_BARRIER_DOWN);
                  newObjectCount++;
                  ObjRefUtils.setNewlyPersistent(objRef, true);
                  retVal = objRef;
                }
            }
        }
        catch (ObjectNotPersistenceCapableException e) {
            // The class name is added to the exception's path, so a failure deep in an object
            // graph shows the chain of objects that led to it.
            e.appendPath(object.getClass().getName());
            throw e;
        }
        finally {
            if (genericObject != null)
                genericObject.deallocate();
        }
        return retVal;
    }

    /**
     * Writes the object's changes, applies the retain type, and for RETAIN_STALE also drops the
     * table association. Objects not in the table are ignored.
     */
    private void evictObject(Object object, int retainType) {
        ObjectReference objRef = OT.findObjRef(object);
        if (objRef != null) {
            evictObjectChanges(object, objRef);
            adjustReadBarrier(object, objRef, retainType);
            countEvict++;
            if (retainType == RETAIN_STALE) {
                OT.removeAssociation(object, objRef);
            }
        }
    }

    /**
     * An object that still has its write barrier was never dirtied and is skipped. Otherwise its
     * contents are flushed into a buffer, stored, and the read barrier lowered.
     */
    private void evictObjectChanges(Object object, ObjectReference objRef) {
        if (hasWriteBarrier(object, objRef))
          return;

        GenericObject genericObject = null;
        try {
            genericObject = GenericObject.allocate(this, objRef);
            flushContents(object, genericObject);
            genericObject.store(object);
            OT.adjustReadBarrier(object, objRef,
                                 ObjectTable.READ_BARRIER_DOWN);
        }
        catch (ObjectNotPersistenceCapableException e) {
            e.appendPath(object.getClass().getName());
            throw e;
        }
        finally {
            if (genericObject != null)
                genericObject.deallocate();
        }
    }


    private void evictObjectContents(Object object, ObjectReference objRef, int retainType) {
        evictObjectChanges(object, objRef);
        adjustReadBarrier(object, objRef, retainType);
    }

    /**
     * Nothing can be written without a transaction, so only the in-memory copy is cleared and, for
     * RETAIN_STALE, the association dropped. Changes made after a RETAIN_UPDATE commit are lost
     * this way.
     */
    private void evictObjectOutsideTransaction(Object object, int retainType) {
        // RETAIN_READONLY keeps the object's contents.
        if (! isPersistentObject(object) ||
            retainType == RETAIN_READONLY)
          return;

        clearContents(object);
        ObjectReference objRef = getObjRef(object);
        OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
        if (retainType == RETAIN_STALE)
          OT.removeAssociation(object, objRef);
    }

    /**
     * Clears cached objects older than transactionAge, walking from the oldest and stopping at the
     * first one young enough. Ages wrap: with index 2 and a stamp of 250, the age is 2 - 250 + 256
     * = 8. Called from begin, it measures from the next index, because the current one has not
     * advanced yet.
     */
    private void expireCache(int transactionAge, boolean fromClearCache) {
      short txnIndex;
      if (fromClearCache)
          txnIndex = currentTransactionIndex;
      else
          txnIndex = getNextTxnIndex();
      WeakCache.WeakCacheEnumeration cacheEnum =
          OT.getOldestCachedObjects();
      while (cacheEnum.hasMoreElements()) {
          Object object =
              cacheEnum.nextElement();
          ObjectReference objRef =
              (ObjectReference)cacheEnum.currentKey();
          int age = txnIndex - objRef.getTxnIndex();
          if (age < 0)
              age += 256;
          // Stopping at the first young entry relies on getOldestCachedObjects returning entries
          // oldest first.
          if (age <= transactionAge)
              break;
          clearContents(object);
          OT.adjustReadBarrier(object, objRef,
              ObjectTable.READ_BARRIER_UP);
          decrementCachedObjectCount();
      }
    }

    /**
     * Expires every cached object regardless of age. Used when the server reports cached objects
     * invalid and by clearCache without an age.
     */
    private void expireFullCache() {
      WeakCache.WeakCacheEnumeration cacheEnum =
          OT.getOldestCachedObjects();
      while (cacheEnum.hasMoreElements()) {
          Object object =
              cacheEnum.nextElement();
          ObjectReference objRef =
              (ObjectReference)cacheEnum.currentKey();
          clearContents(object);
          OT.adjustReadBarrier(object, objRef,
              ObjectTable.READ_BARRIER_UP);
          decrementCachedObjectCount();
      }
    }

    public static void export(Object object, int exportId) {
        assureCurrent(UPDATE).exportObject(object, exportId);
    }

    /**
     * The database must be open for UPDATE. Exporting an object that is already exported throws,
     * unless the id is NO_EXPORT_ID, which migrate with exported true uses.
     */
    synchronized void exportObject(Object object, int exportId) {
        ObjectReference objRef = getObjRef(object);
        Database database = ObjRefUtils.getDatabase(objRef);
        assureDatabaseCompatible(database, UPDATE);
        if (isExportedObject(object)) {
            if (exportId == NO_EXPORT_ID)
              return;
            throw new ObjectAlreadyExportedException("Can not assign a new id to an exported object");
        }
        // The database returns the exported form, which is recorded with the local one.
        OT.noteExportedObject(objRefFactory.create(object,
            database.serverExportObject(objRef, exportId)), objRef);
        // The local ref is also flagged as newly exported.
        ObjRefUtils.setNewlyExported(objRef, true);
    }

    public static void fetch(IPersistent persistent) {
      assureCurrent(READONLY).fetchObject(persistent);
    }

    public static void fetch(Object object) {
        ObjectManager om = findCurrent();
        if (om != null)
            om.fetchObject(object);
    }


    /*
     * Fetch an object.
     */
    public final void fetchObject(Object object) {
        fetchObject(object, false);
    }

    /**
     * Loads a hollow object's contents, from the cache when the cached copy is still valid and
     * otherwise from the database. Loaded objects return at once unless forceFetch is set. C++
     * peers pass the transaction check but are not loaded here.
     */
    private synchronized void fetchObject(Object object, boolean forceFetch) {
        ObjectReference objRef = isPersistentObjectInternal(object);
        if (objRef == null)
            return;
        if (forceFetch || hasReadBarrier(object, objRef)) {
            assureTransactionCompatible(READONLY);
            if (object instanceof ICPlusPlus)
                return;

            countFetch++;
            initializeObject(object, objRef);
            /*
             * Convert from ExportedObjectRef to Java ObjectRef and space.
             */
            if (ObjRefUtils.isExportedForm(objRef))
                objRef = getObjRef(object);
            // Refresh the readable state.
            OT.adjustReadBarrier(object, objRef,
               ObjectTable.READ_BARRIER_DOWN);
        }
    }

    /**
     * Walks the reference slots of a buffer that was just fetched or flushed, and follows each one
     * that is not lazy to a target already in the table, one level deeper. The buffer is
     * deallocated here in every case, so the caller must not use it afterwards.
     */
    private void fetchObjectsReferencedBy(
        GenericObject genericObject, IdentitySet visited, Object object, IdentitySet pending, int depth) {

        ObjectReferencesEnumeration refs = schemaManager.getObjectReferencesEnumeration(
            genericObject.objRef.getAFTypeCode(), genericObject.objRef.getArrayElementCount());
        try {
            if (refs != null && refs.hasMoreElements()) {
                visited.put(object);
                // repetitive access to elements will be on an in-memory byte[]
                while (refs.hasMoreElements()) {
                    int objRefOffset = refs.nextElement();
                    if (refs.isLocalLazyRef() ||
                        refs.isFullLazyRef())
                        continue;
                    Object element = createObjectFromObjRef(genericObject.rep, objRefOffset);
                    if (element != null) {
                        deepFetchObject(element, visited, pending, depth);
                    }
                }
            }
        }
        finally {
            genericObject.deallocate();
        }

    }

    /**
     * Returns a buffer holding the object's current contents so that its references can be walked.
     * A valid cached copy is restored first. A loaded object is then flushed into a new buffer,
     * and a hollow one is fetched from the database, kept allocated by passing false. The caller
     * owns the buffer and must deallocate it.
     */
    private GenericObject fetchOrMigrateObject(Object object) {
      GenericObject genericObject = null;
      ObjectReference objRef = getObjRef(object);

      if (isCachedObject(object, objRef)) {
        assureTransactionCompatible(READONLY);
        if (initializeObjectFromCache(object, objRef)) {
          OT.adjustReadBarrier(object, objRef,
              ObjectTable.READ_BARRIER_DOWN);
        }
      }
      if (! hasReadBarrier(object, objRef)) {
        genericObject = GenericObject.allocate(this, objRef);
        flushContents(object, genericObject);
      }
      else {
        assureTransactionCompatible(READONLY);
        genericObject = initializeObjectFromDB(object, objRef, false);
        OT.adjustReadBarrier(object, objRef,
            ObjectTable.READ_BARRIER_DOWN);
      }
      return genericObject;
    }

    /**
     * Reads the whole object from the database and decodes a new String or wrapper. For a string
     * the element count is the encoded length given to decodeString.
     */
    private Object fetchStringOrWrapper(ObjectReference objRef) {
        int typeCode = objRef.getAFTypeCode();

        GenericObject genericObject = GenericObject.allocate(this, objRef);
        genericObject.fetch();

        Object o = null;
        if (Utilities.isStringTypeCode (typeCode)) {
            // generate an instance of java.lang.String
            int len = genericObject.objRef.getArrayElementCount();
            o = ObjectAccess.decodeString(genericObject.rep, 0, len,
                                          getCharBuffer(len));
        }
        else {
            o = Utilities.decodeWrapperObject(genericObject, typeCode);
        }
        genericObject.deallocate();
        return o;
    }

    /**
     * Runs after a commit's writes. It clears newly persistent flags and, for HOLLOW and STALE,
     * applies the retain type to each object. For READONLY and UPDATE only the flags matter, so
     * the walk stops once newObjectCount reaches 0. STALE walks every object, the other types only
     * readable ones.
     */
    void finalizeCommit(int retain) {
        WeakCache.WeakCacheEnumeration objects =
            retain == RETAIN_STALE ?
              OT.getObjects() : OT.getReadableObjects();
        boolean is_commit =
            retain == RETAIN_READONLY ||
            retain == RETAIN_UPDATE;
        boolean finalizeAll = ! is_commit;
        while (objects.hasMoreElements() &&
                (newObjectCount > 0 || finalizeAll)) {
            Object object = objects.nextElement();
            ObjectReference objRef =
                (ObjectReference)objects.currentKey();
            if (ObjRefUtils.isNewlyPersistent(objRef)) {
                ObjRefUtils.setNewlyPersistent(objRef, false);
                newObjectCount--;
            }
            if (finalizeAll) {
                finalizeObject(object, retain, objRef);
            }
        }
        if (newObjectCount < 0) {
            throw new FatalInternalException
                ("Unexpected new object count:" + newObjectCount);
        }
        // Any recoverable destroyed objects are forgotten.
        destroyedObjects.removeAllElements();
        // STALE forgets stale objects and then falls through into the readable cleanup that HOLLOW
        // also performs. The other types do neither.
        switch (retain) {
            case RETAIN_STALE:
                OT.forgetStaleObjects();
            case RETAIN_HOLLOW:
                OT.readableObjectCleanup(true);
            default:
        }
        lastTransactionRetainType = retain;
        tx = null;
        if (stringPool != null)
            stringPool.reset();
    }

    /**
     * Refs of transient peers are never removed from the table, even under RETAIN_STALE.
     */
    private void finalizeObject(Object object, int retain, ObjectReference objRef) {
        adjustReadBarrier(object, objRef, retain);
        if (retain == RETAIN_STALE &&
            ! ObjRefUtils.isTransient(objRef)) {
            OT.removeAssociation(object, objRef);
        }
    }

    private static ObjectManager findCurrent() {
        return findCurrent(true);
    }

    /**
     * With returnGlobal false only the thread's own session counts. initialize, isInitialized and
     * shutdown use this so that a global session is not mistaken for the thread's own.
     */
    private static ObjectManager findCurrent(boolean returnGlobal) {
        ObjectManager om =
            (ObjectManager)Session.getCurrent();
        if (om == null && returnGlobal)
            return (ObjectManager)Session.lookupGlobal();
        return om;
    }

    ObjectReference findObjRef(Object o) {
        return OT.findObjRef(o);
    }

    public ObjectReference findObjRef(Object o, boolean allThreads) {
        return OT.findObjRef(o, allThreads);
    }

    public Object findObject(ObjectReference objRef) {
        return OT.findObject(objRef);
    }

    /**
     * Encodes an object's in-memory contents into genericObject's buffer according to its kind.
     * For an IPersistent, flushedObjectReference names the object during its flush and is restored
     * afterwards, even on exception, so nested flushes of embedded objects report correctly. An
     * unexported-target error raised without a referencing object is rethrown naming this object
     * and its ref.
     */
    void flushContents(Object object,
                       GenericObject genericObject) {

        countFlushContents++;
        try {
            if (object instanceof IPersistent) {
                ObjectReference savedObjRef = flushedObjectReference;
                try {
                    IPersistent persistent = (IPersistent)object;
                    flushedObjectReference = genericObject.getObjRef();
                    if (persistent instanceof IPersistentHooks) {
                        IPersistentHooks hooks =
                            (IPersistentHooks)persistent;
                        hooks.preFlushContents();
                    }
                    persistent.flushContents(genericObject);
                }
                finally {
                    flushedObjectReference = savedObjRef;
                }
            }
            else if (object instanceof String) {
                // Strings are encoded from the shared char buffer into the buffer starting at
                // offset 0.
                String string = (String)object;
                int numChars = string.length();
                char[] chars =
                    getChars(string, numChars);
                ObjectAccess.encodeString(genericObject.rep, 0,
                                          chars, numChars);
            }
            else if (Utilities.isArray(object)) {
                objectAccess.encodeArrayContents(genericObject, object);
            }
            else if (Utilities.isPrimitiveWrapperInstance (object)) {
                Utilities.encodeWrapperObject(genericObject, object);
            }
            else {
                throw new ObjectNotPersistenceCapableException(object);
            }
        }
        catch (ObjectNotExportedException e) {
            if (e.getReferencingObject() != null)
                throw e;
            else
                throw new ObjectNotExportedException(
                        object, genericObject.getObjRef(), e);
        }
    }

    public void forceFetchObject(Object object) {
        fetchObject(object, true);
    }

    private void forgetLazyObject(Object object) {
        if (object instanceof IPersistent)
          Persistent.setLazyObject((IPersistent)object, false);
        else if (object instanceof Object[])
            lazyArrayRefObjects.remove(object);
    }

    int forgetObjectsInCluster(Cluster clu, boolean destroyed) {
        // Pooled string refs may point into the forgotten cluster, so the pool is reset first.
        // Returns how many table objects were detached, or torn down if destroyed is true.
        if (stringPool != null)
            stringPool.reset();
        WeakCache.WeakCacheEnumeration objects =
            OT.getObjects();
        int count = 0;
        while (objects.hasMoreElements()) {
            Object object =
                objects.nextElement();
            ObjectReference objRef =
                (ObjectReference)objects.currentKey();
            // Skip objects in other clusters and objects in exported form.
            if (ObjRefUtils.getCluster(objRef) != clu ||
                ObjRefUtils.isExportedForm(objRef))
                continue;

            count++;
            if (destroyed)
                destroyObjectInternal(object, objRef);
            else
                OT.removeAssociation(object, objRef);
        }
        return count;
    }

    /**
     * With database null every object in the table is affected. With removeState true, each
     * IPersistent also gets its initial state and a null ref back, which makes it transient.
     */
    void forgetObjectsInDatabase(Database database, boolean destroyed,
            boolean removeState) {
        if (stringPool != null)
            stringPool.reset();
        WeakCache.WeakCacheEnumeration objects =
            OT.getObjects();
        while (objects.hasMoreElements()) {
            Object object =
                objects.nextElement();
            ObjectReference objRef =
                (ObjectReference)objects.currentKey();
            // Skip objects that are not in the given database. If the
            // database is null, all objects are affected.
            //
            // Also, skip objects in exported form.
            if (database != null &&
                ObjRefUtils.getDatabase(objRef) != database ||
                ObjRefUtils.isExportedForm(objRef))
                continue;

            // Because && binds tighter than ||, the skip above applies to exported-form entries
            // even when database is null.
            if (destroyed)
                destroyObjectInternal(object, objRef);
            else
              OT.removeAssociation(object, objRef);
            if (removeState && object instanceof IPersistent) {
                IPersistent persistent = (IPersistent)object;
                persistent.ODIsetState(IPersistent.objectStateInitialValue);
                persistent.ODIsetRef((ObjectReference)null);
            }
        }
        // Drop any pending localization for this database.
        if (database != null)
          pendingLocalizations.remove(database);
    }

    /**
     * Same walk as forgetObjectsInCluster, but selected by segment. Returns the number of objects
     * affected.
     */
    int forgetObjectsInSegment(Segment segment, boolean destroyed) {
        if (stringPool != null)
            stringPool.reset();
        WeakCache.WeakCacheEnumeration objects =
            OT.getObjects();
        int count = 0;
        while (objects.hasMoreElements()) {
            Object object =
                objects.nextElement();
            ObjectReference objRef =
                (ObjectReference)objects.currentKey();
            // Skip objects that are not in the segment specified.
            // also skip objects in exported form.
            if (ObjRefUtils.getSegment(objRef) != segment ||
                ObjRefUtils.isExportedForm(objRef))
                continue;

            count++;
            if (destroyed)
                destroyObjectInternal(object, objRef);
            else
              OT.removeAssociation(object, objRef);
        }
        return count;
    }

    public int forgetRetainedObjectsInSegment(Segment segment) {
        // If the transaction type is RETAIN_STALE, there should be
        // no retained objects. Return 0 to indicate that nothing was done.
        if (lastTransactionRetainType == RETAIN_STALE)
            return 0;
        return forgetObjectsInSegment(segment, false);
    }

    public static int getAutoOpenMode() {
        ObjectManager om = assureCurrent();
        synchronized (om) {
            return om.sv.serverGetAutoOpenMode();
        }
    }

    public Enumeration getBuckets() {
      return OT.getBuckets();
    }

    public int getCacheSize(){
      return sv.getCacheSize();
    }

    /**
     * Returns -1 when the object is not a cached persistent object. Otherwise returns its age in
     * transactions, counted modulo 256.
     */
    public static int getCachedObjectTxnAge(Object object){
      return assureCurrent().getObjectTransactionAge(object);
    }

    /**
     * The iterator is registered with this manager and is ended at the next begin.
     */
    public static Iterator getCachedObjects(){
      return assureCurrent().getCachedObjectsIterator();
    }

    synchronized Iterator getCachedObjectsIterator(){
      return new CachedObjectIterator(this);
    }

    /**
     * Grows the buffer to the next multiple of 128 when it is too short, so a request for 200
     * chars allocates 256. The one buffer is shared and overwritten by every call, so callers must
     * finish with it before the next string operation.
     */
    char[] getCharBuffer(int length) {
        if (length > charBuffer.length) {
            int cBLength = (length + 127) & (~127);
            charBuffer = new char[cBLength];
            return charBuffer;
        }
        return charBuffer;
    }

    char[] getChars(String string, int numChars) {
        char [] tempChar = getCharBuffer(numChars);
        string.getChars(0, numChars, tempChar, 0);
        return tempChar;
    }

    public synchronized int getClassAFTypeCode (String classname){
        return schemaManager.getClassAFTypeCode (classname);
    }

    /**
     * Each count is passed with the shared prefix buffer to Utilities.putIntegerProperty. The
     * server's and the table's counters are then added to the same Properties, and the same reset
     * flag is passed on to them.
     */
    public synchronized Properties getCounters(boolean reset)
    {
        assureActive("getCounters");
        Properties props = new Properties();
        StringBuffer sbuf = new StringBuffer("com.zenvenix.imp.ObjectManager.count");
        Utilities.putIntegerProperty(props, sbuf, "Fetch", countFetch);
        Utilities.putIntegerProperty(props, sbuf, "DeepFetch", countDeepFetch);
        Utilities.putIntegerProperty(props, sbuf, "Dirty", countDirty);
        Utilities.putIntegerProperty(props, sbuf, "Evict", countEvict);
        Utilities.putIntegerProperty(props, sbuf, "Commit", countCommit);
        Utilities.putIntegerProperty(props, sbuf, "Abort", countAbort);
        Utilities.putIntegerProperty(props, sbuf, "FlushContents",
                                     countFlushContents);
        Utilities.putIntegerProperty(props, sbuf, "ClearContents",
                                     countClearContents);
        Utilities.putIntegerProperty(props, sbuf, "InitializeContents",
                                     countInitializeContents);
        Utilities.putIntegerProperty(props, sbuf, "InitializeContentsFromCache",
                                     countInitializeContentsFromCache);
        Utilities.putIntegerProperty(props, sbuf, "ClientInvalidatedObjects",
                                     countClientInvalidatedObjects);
        Utilities.putIntegerProperty(props, sbuf, "Create", countCreate);
        Utilities.putIntegerProperty(props, sbuf, "MigrateExported",
                                     countMigrateExported);
        Utilities.putIntegerProperty(props, sbuf, "MigrateEmpty",
                                     countMigrateEmpty);
        Utilities.putIntegerProperty(props, sbuf, "MigrateFull",
                                     countMigrateFull);
        Utilities.putIntegerProperty(props, sbuf, "ResolveLocalLazyRefs",
                                     countResolveLocalLazyRefs);
        Utilities.putIntegerProperty(props, sbuf, "GetLocalLazyRefs",
                                     countGetLocalLazyRefs);
        Utilities.putIntegerProperty(props, sbuf, "GetFullLazyRefs",
                                     countGetFullLazyRefs);
        Utilities.putIntegerProperty(props, sbuf, "SetFullLazyRefs",
                                     countSetFullLazyRefs);
        Utilities.putIntegerProperty(props, sbuf, "CopyFullLazyRefs",
                                     countCopyFullLazyRefs);
        Utilities.putIntegerProperty(props, sbuf, "CompareFullLazyRefs",
                                     countCompareFullLazyRefs);
        Utilities.putIntegerProperty(props, sbuf, "NullFullLazyRefs",
                                     countNullFullLazyRefs);
        if (reset) {
            countFetch = 0;
            countDeepFetch = 0;
            countDirty = 0;
            countEvict = 0;
            countCommit = 0;
            countAbort = 0;
            countFlushContents = 0;
            countClearContents = 0;
            countInitializeContents = 0;
            countInitializeContentsFromCache = 0;
            countClientInvalidatedObjects = 0;
            countCreate = 0;
            countMigrateExported = 0;
            countMigrateEmpty = 0;
            countMigrateFull = 0;
            countResolveLocalLazyRefs = 0;
            countGetLocalLazyRefs = 0;
            countGetFullLazyRefs = 0;
            countSetFullLazyRefs = 0;
            countCopyFullLazyRefs = 0;
            countCompareFullLazyRefs = 0;
            countNullFullLazyRefs = 0;
        }
        sv.serverGetCounters(props, reset);
        OT.updateCounters(props, reset);
        return props;
    }

    public Database getDatabase(int databaseId) {
        return sv.getDatabase(databaseId);
    }

    /** getEmbeddedObject - initializes the given object from the embedded
     *                      representation at the given offset.
     */
    IPersistent getEmbeddedObject (byte [] anArrayRef,
                                   int objRefOffset,
                                   IPersistent object) {
      // Copies the bytes starting at objRefOffset into a fresh embedded buffer sized for the
      // object's type, and initializes object from it. setEmbeddedObject is the matching write
      // path.
      GenericObject genericObject = GenericObject.allocateEmbedded(
          this, null, schemaManager.getAFTypeCode(object));
      System.arraycopy(anArrayRef, objRefOffset,
                       genericObject.getData(), 0,
                       Math.min(anArrayRef.length, genericObject.getData().length));
      initializeContents(object, genericObject);
      genericObject.deallocate();
      return object;
    }

    /**
    * Get the exportID using an input Object.
    */
    public static int getExportId(Object key) {
        // Reads the export id from the object's segment. Objects that are not exported throw
        // ObjectNotExportedException.
        ObjectManager om = findCurrent();
        if (om.isExportedObject(key)) {
            ObjectReference objRef = getObjectReference(key);
            return ObjRefUtils.getSegment(objRef).getExportedObjectId(objRef);
        }
        else {
            throw new ObjectNotExportedException(
                "Object not exported!",
                key,
                getObjectReference(key));
        }
    }

    public static Object getExtRef(ExternalReference extRef) {
        return assureCurrent(READONLY).getExtRefObject(extRef);
    }

    private Object getExtRefObject(ExternalReference extRef) {
        // A null external reference resolves to null without any validation.
        if (extRef.isNull())
            return null;
        Database database = (Database)extRef.getDatabase();
        int segmentId = extRef.getSegmentId();
        int clusterId = extRef.getClusterId();
        int location = extRef.getLocation();
        /* Note that clusterId can be Cluster.EXPORTED_CLUSTER_ID or a valid clusterId. */
        if (database == null || (segmentId < 0) ||
            ! (clusterId >= 0 || clusterId == Cluster.EXPORTED_CLUSTER_ID))
            throw new ObjectNotFoundException("Invalid ExternalReference " +
                                              "contents " +
                                              database + " " +
                                              segmentId + " " +
                                              clusterId + " " +
                                              location);
        // Only a cluster id of zero or above, or EXPORTED_CLUSTER_ID, and a segment id of zero or
        // above get this far.
        return getObject(database, segmentId, clusterId, location);
    }

    /**
     * Fills mor with the value of field index. The caller supplies the reusable reference, which
     * avoids an allocation on every call.
     */
    public synchronized void getFullLazyRef(ObjectReference objectRef,
            int index, boolean lazyList, boolean elaborated,
            MutatingObjRef mor) {
      countGetFullLazyRefs++;
      assureTransactionCompatible(READONLY);
      sv.getFullLazyReference(objectRef, index, lazyList,
                              elaborated, mor);
    }

    /*
     * Just get the reference. Should only really use this call if pos is a full ref.
     * It is more efficient to use the mor version for multiple calls.
     */
    public synchronized Object getFullLazyRef(Object object, int pos, boolean lazyList) {
        // Uses tempObjRef as the target of the read, then turns it into a Java object, creating a
        // hollow object when needed.
        countGetFullLazyRefs++;
        assureTransactionCompatible(READONLY);
        sv.getFullLazyReference(getObjRef(object), pos, lazyList, true,
                                tempObjRef);
        return getJavaReference(tempObjRef);
    }

    /**
    * Get the offset of the i'th full lazy reference field
    * in the referencing object's representation.
    */
    public static int getFullLazyReferenceOffset(Object hollowReferencingObject, int i) {
        // Counts full lazy slots until the (i+1)th one and returns its offset, so with i 0 the
        // loop stops at the first full lazy reference. The enumeration must hold more than i such
        // slots, because nextElement is called without hasMoreElements.
        ObjectManager om = assureCurrent(READONLY);
        synchronized (om) {
            ObjectReference objRef = om.getObjRef(hollowReferencingObject);
            int counter = 0;
            int position = 0;
            ObjectReferencesEnumeration refs =
                ((SchemaManager)om.schemaManager).getObjectReferencesEnumeration(
                    objRef.getAFTypeCode(), objRef.getArrayElementCount());
            while (counter <= i) {
                position = refs.nextElement();
                if (refs.isFullLazyRef()) {
                    counter++;
                }
            }
            return position;
        }
    }
    /*
     * True if the com.zenvenix.GC.assertNoRetainedReferences property is "true".
     */
    public final boolean getGCAssertNoRetainedReferences() {
        // Any casing of "true" turns the check on. The default is off.
        String gcAssert = getProperty("com.zenvenix.GC.assertNoRetainedReferences", "false");
        return (gcAssert.equalsIgnoreCase("true"));
    }

    /**
    * Get the java object for an ObjectReference, creating a hollow
    * object if none is in the object table.
    */
    public Object getJavaReference(ObjectReference objRef) {
        if (ObjRefUtils.isNull(objRef))
            return null;
        // For newly allocated objects, the ref will be in the OT.
        Object object = OT.findObject(objRef);
        // For pre-existing objects, create a hollow field as needed.
        if (object == null) {
            // createHollowObject may return null when a string or wrapper is not found in the
            // database.
            object = createHollowObject(objRef);
        }
        return object;
    }

    /**
    * Get a java reference for the byte[] representation passed.
    * If a persistent object is referenced, a hollow object is created and
    * entered into the OT if needed.
    */
    public Object getJavaReference(byte[] rep, int objRefOffset) {
        if (objectAccess.isNull(rep, objRefOffset))
            return null;
        // Immediate values are decoded at once and never looked up in the table.
        if (objectAccess.isImmediateObject(rep, objRefOffset))
            return createHollowObject(rep, objRefOffset);
        Object object = OT.findObject(rep, objRefOffset);
        // For pre-existing objects, create a hollow field as needed.
        if (object == null) {
            object = createHollowObject(rep, objRefOffset);
        }
        return object;
    }

    /**
     * Returns the location of the referencing object's ref, or -1 for null. resolveLocalLazyRef
     * turns -1 back into null.
     */
    public synchronized int getLocalLazyRef(Object lazyReferencingObject) {
        if (lazyReferencingObject == null)
            return -1;
        assureTransactionCompatible(READONLY);
        countGetLocalLazyRefs++;
        // We can't tell if a referencing object is transient.
        return getObjRef(lazyReferencingObject, false).getLocation();
    }

    /**
     * Defaults to true. putJavaReference uses it to copy an unexported string into the target
     * segment instead of throwing.
     */
    public final boolean getMigrateUnexportedStrings() {
        return getProperty("com.zenvenix.migrateUnexportedStrings",
                "true").equalsIgnoreCase("true");
    }

    // Transaction indexes wrap around from 255 to 0.
    private short getNextTxnIndex() {
        short nextTxnIndex = (short) (currentTransactionIndex + 1);
        // Example: 255 + 1 gives 256, which wraps to 0. Any other value above 255 means the index
        // was already out of range, and that is fatal.
        if (nextTxnIndex > 255) {
            if (nextTxnIndex != 256)
                throw new FatalInternalException("illegal transaction index increment");
            nextTxnIndex = 0;
        }
        return nextTxnIndex;
    }

    public static int getNumExpectedSessions() {
        return Session.numExpectedSessions;
    }

    public final ObjectReference getObjRef(Object object){
        return getObjRef(object, true);
    }

    /**
     * Throws instead of returning null: ObjectNotPersistentException for IPersistent objects,
     * arrays, strings and wrappers, and ObjectNotPersistenceCapableException for any other class.
     */
    public ObjectReference getObjRef(Object object, boolean allThreads) {
        ObjectReference objRef = OT.findObjRef(object, allThreads);
        if (objRef == null) {
            if (object instanceof IPersistent) {
                Class objectClass = object.getClass();
                ClassInfo info = ClassInfo.get(objectClass.getName());
                throw new ObjectNotPersistentException(object);
            }
            else if (Utilities.isArray(object)
                    || isPrefetchedObject(object)) {
                throw new ObjectNotPersistentException(object);
            }
            else {
                throw new ObjectNotPersistenceCapableException(object);
            }
        }
        return objRef;
    }

    /**
     * Checks that dba belongs to the calling thread's session, then asks the server for the
     * encoded reference and decodes it at offset 0, creating a hollow object when needed.
     */
    public synchronized Object getObject(Database dba,
                         int segmentId,
                         int clusterId,
                         int location) {
        assureTransactionCompatible(READONLY);
        dba.checkCurrent();
        byte[] objRef = sv.serverGetExtRef(dba.getDatabaseId(),
                                      segmentId, clusterId, location);
        return getJavaReference(objRef, 0);
    }

    public static ObjectReference getObjectReference(Object object) {
        ObjectManager om = assureCurrent();
        synchronized(om) {
            return om.getObjRef(object);
        }
    }

    synchronized int getObjectTransactionAge(Object object){
      ObjectReference objRef = isPersistentObjectInternal(object);
      int age = -1;
      if (objRef != null && isCachedObject(object, objRef)){
        // Example: with current index 3 and a stamp of 254, the age is 3 - 254 + 256 = 5.
        age = currentTransactionIndex - objRef.getTxnIndex();
        if (age < 0)
          age += 256;
      }
      return age;
    }

    /**
     * One-entry memo of the last cluster resolved. Segment-level lookups, meaning cluster id
     * EXPORTED_CLUSTER_ID outside the transient segment, return the segment itself and leave the
     * memo unchanged.
     */
    Placement getPlacement(int databaseId, int segmentId, int clusterId) {
        // Check for the last ObjectReference used.
        if (databaseId == lastDatabaseId &&
            segmentId == lastSegmentId &&
            clusterId == lastClusterId)
            return lastCluster;
        Database database = sv.getDatabase(databaseId);
        Segment segment = (Segment)database.getSegmentObject(segmentId);
        // If this was a segment specified without a clusterId
        // then return the segment.
        if (segmentId != Segment.TRANSIENT_SEGMENT_ID &&
            clusterId == Cluster.EXPORTED_CLUSTER_ID)
            return segment;
        lastDatabaseId = databaseId;
        lastSegmentId = segmentId;
        lastClusterId = clusterId;
        lastCluster =
            segment.getClusterObject(clusterId);
        return lastCluster;
    }

    /**
     * Defaults lazily to the server's current database, which may be null. With ex true a
     * placement that is still null throws; with ex false null is returned.
     */
    private synchronized Placement getPlacementForSerial(boolean ex) {
        if (placementForSerial == null) {
            ObjectManager om = ObjectManager.assureCurrent();
            placementForSerial = om.sv.getCurrentDatabase();
        }
        if (placementForSerial == null && ex)
            throw new ObjectStoreException("Need to call " +
                                           "ObjectStore" + "." +
                                           "setPlacementForSerialization()");
        return placementForSerial;
    }

    public static Placement getPlacementForSerialization(boolean ex) {
        return assureCurrent().getPlacementForSerial(ex);
    }

    public String getProperty(String name, String defaultString) {
        return Utilities.getProperty(plist, name, defaultString);
    }

    /**
     * IPersistent objects hold their barrier bits themselves, and all other objects keep them on
     * the ref. That is why most methods here pass both the object and its ref.
     */
    boolean hasReadBarrier(Object object, ObjectReference objRef) {
        return (object instanceof IPersistent) ?
                   Persistent.hasReadBarrier((IPersistent)object) :
                   ObjRefUtils.hasRB(objRef);
    }

    boolean hasWriteBarrier(Object object, ObjectReference objRef) {
        return (object instanceof IPersistent) ?
                   Persistent.hasWriteBarrier((IPersistent)object) :
                   ObjRefUtils.hasWB(objRef);
    }

    public synchronized boolean inTransaction() {
        assureActive("check for transaction in progress in");
        return (tx != null);
    }

    /**
     * Expires cache entries older than txnAgeForCaching relative to the coming index, then
     * advances the index. The server transaction id is recorded in the new slot, overwriting the
     * id stored 256 transactions earlier.
     */
    private void incrementTxnIndex(){
      expireCache(txnAgeForCaching, false);
      currentTransactionIndex = getNextTxnIndex();
      transactionIds[currentTransactionIndex] = tx.getCurrentTransactionId();
    }

    /**
     * Fails while a global session exists. A thread with no session creates and joins a new one
     * and gets true. A thread already in a session with the same host, or with both hosts null,
     * gets false. A different host throws.
     */
    public static boolean initialize(String host, Properties initPlist) {
        if (Session.getGlobal() != null)
            throw new ObjectStoreException("Attempt to call " +
                                           "ObjectStore.initialize()" +
                                           " from a thread that is not associated " +
                                           "with a session while there is an active " +
                                           "global session.");
        ObjectManager current = findCurrent(false);
        if (current == null) {
            Session.create(host, initPlist).join();
            return true;
        }
        else if ((host == null && current.serverHost == null) ||
            (host != null && current.serverHost != null &&
                host.equals(current.serverHost)))
            return false;
        else throw new IllegalArgumentException("Attempt to call " +
                                                "ObjectStore.initialize()" +
                                                " from a thread that is already associated " +
                                                "with a session that was created with a different host.  " +
                                                "The host argument was " + host +
                                                " but session " + current.getName() +
                                                " was created with host " +
                                                current.serverHost + ".");
    }

    public static boolean initialize(Thread thread) {
        return Session.maybeJoinInternal(thread);
    }

    /**
     * Decodes buffer contents into the object. An IPersistent reads them and then gets
     * postInitializeContents, and arrays are decoded element by element. Anything else throws.
     */
    private void initializeContents(Object object, GenericObject genericObject) {
        countInitializeContents++;
        if (object instanceof IPersistent) {
            IPersistent persistent = (IPersistent)object;
            persistent.initializeContents(genericObject);
            if (persistent instanceof IPersistentHooks) {
                IPersistentHooks hooks = (IPersistentHooks)persistent;
                hooks.postInitializeContents();
            }
        }
        else if (Utilities.isArray(object)) {
            objectAccess.decodeArrayContents(genericObject, object);
        }
        else if (isPrefetchedObject(object)) {
            // Strings and wrappers never arrive here, because createHollowObject builds them
            // already loaded, so reaching this branch is fatal.
            throw new FatalInternalException("Strings and primitive wrapppers are always pre-fetched and should not require initialization.");
        }
        else {
            throw new ObjectNotPersistenceCapableException(object);
        }
    }

    private void initializeObject(Object object, ObjectReference objRef) {
      if (isCachedObject(object, objRef) &&
          initializeObjectFromCache(object, objRef))
        ;    // Contents were restored from the local cache.
      else
        initializeObjectFromDB(object, objRef, true);   // Full fetch from the database.
    }

    /**
     * The cache count drops whether or not the copy is valid, since the object leaves the cache
     * either way. Validity is checked against the server id stored for the stamp's index. An
     * invalid copy is cleared and left hollow, and false tells the caller to fetch from the
     * database.
     */
    private boolean initializeObjectFromCache(Object object, ObjectReference objRef) {
      decrementCachedObjectCount();
      if (sv.checkCachedObjectValid(objRef, transactionIds[objRef.getTxnIndex()]) ){
        objRef.restoreElement0(object);
        if (object instanceof IPersistentCacheHooks) {
            IPersistentCacheHooks hooks = (IPersistentCacheHooks)object;
            hooks.postInitializeContentsFromCache();
        }
        countInitializeContentsFromCache++;
        return true;
      }
      else {
        clearContents(object);
        OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
        countClientInvalidatedObjects++;
        return false;
      }
    }

    /**
     * With deallocate false the filled buffer is returned for the caller to walk and release, as
     * fetchOrMigrateObject does.
     */
    private GenericObject initializeObjectFromDB(Object object,
        ObjectReference objRef, boolean deallocate){
      GenericObject genericObject = GenericObject.allocate(this, objRef);
      try {
          genericObject.fetch();
      }
      catch (DatabaseNotOpenException e) {
          // If the database is not open, it is opened with the auto-open mode and the fetch is
          // retried once. Mode DISABLE_AUTO_OPEN rethrows the original exception instead.
          int openMode = ObjectStore.getAutoOpenMode();
          if (openMode == DISABLE_AUTO_OPEN)
              throw e;
          ObjRefUtils.getDatabase(genericObject.getObjRef()).open(openMode);
          genericObject.fetch();
      }
      initializeContents(object, genericObject);
      if (deallocate) {
        genericObject.deallocate();
        genericObject = null;
      }
      return genericObject;
    }

    public static void instanceBecome(Object objectToDestroy,
                                      Object thisObject)
    {
        ObjectManager om = assureCurrent(UPDATE);
        if (om != null) {
            synchronized (om) {
                om.doInstanceBecome(objectToDestroy, thisObject);
            }
        }
    }

    public static boolean isCached(Object object){
      ObjectManager om = assureCurrent();
      synchronized(om){
        return om.isCachedObject(object);
      }
    }

    synchronized boolean isCachedObject(Object object){
      ObjectReference objRef = isPersistentObjectInternal(object);

      if (objRef == null)
          return false;

      return isCachedObject(object, objRef);
    }

    public boolean isCachedObject(Object object, ObjectReference objRef) {
      return (object instanceof IPersistent) ?
                 Persistent.isCached((IPersistent)object) :
                 ObjRefUtils.isCached(objRef);
    }

    /**
     * Returns true if the object has been destroyed.
     */
    public static boolean isDestroyed(Object object) {
        // Reports false without needing a session for an IPersistent with no ref, and for objects
        // that are not table kinds. A hollow object may be fetched to find out (see the
        // two-argument isObjectDestroyed).
        if (object == null)
            return false;

        ObjectReference objRef = null;
        ObjectManager om = null;

        if (object instanceof IPersistent) {
            objRef = ((IPersistent)object).ODIgetRef();
            if (objRef != null)
                om = assureCurrent();
        }

        else if (isOTObject(object)) {
            om = findCurrent();
            if (om == null)
                return false;
            synchronized (om) {
                objRef = om.OT.findObjRef(object, false, false);
            }
        }
        else
            return false;

        if (om == null)
            return false;

        return om.isObjectDestroyed(object, objRef);
    }

    public static boolean isExported(Object object) {
        return assureCurrent(READONLY).isExportedObject(object);
    }

    private synchronized boolean isExportedObject(Object object) {
        // Only product OBJECTSTORE has exported objects; for any other product this is always false.
        if (product != OBJECTSTORE)
            return false;
        // Unlike the two-argument form, looks the ref up first, and that lookup throws for objects
        // not in the table.
        ObjectReference objRef = getObjRef(object, false);
        // If the ODI ref is marked as exported, that's it.
        if (ObjRefUtils.isExportedObject(objRef))
            return true;
        // Otherwise the object is exported if an exported
        // reference can be created for it.
        return objRefFactory.createExportedNoThrow(object, objRef) != null;
    }

    public synchronized boolean isExportedObject(Object object,
                                                 ObjectReference objRef) {
        if (product != OBJECTSTORE)
            return false;
        // If the ODI ref is marked as exported, that's it.
        if (ObjRefUtils.isExportedObject(objRef))
            return true;
        // Otherwise the object is exported if an exported
        // reference can be created for it.
        return objRefFactory.createExportedNoThrow(object, objRef) != null;
    }

  /**
   * Objects that are not IPersistent and are not in the table report false. An IPersistent reports
   * its own barrier even when it is transient.
   */
  public boolean isHollowObject(Object object) {
    if (object instanceof IPersistent)
      return Persistent.hasReadBarrier((IPersistent)object);
    else {
      ObjectReference objRef = OT.findObjRef(object);
      return objRef == null ? false :
             ObjRefUtils.hasRB(objRef);
    }
  }

    public boolean isImmediateObject (Object object, boolean exception) {
        return objectAccess.isImmRefEncodable(object, exception);
    }

    /**
     * True only when the calling thread has a session of its own. A global session alone does not
     * count.
     */
    public static final boolean isInitialized(){
      return (findCurrent(false) != null);
    }

    // Check for whether an object is part of a lazy creation set.
    private boolean isLazyObject(Object object) {
        // Called only while lazy creation is on, so lazyArrayRefObjects exists. Arrays other than
        // Object[], and strings, are never marked lazy.
        if (object instanceof IPersistent)
            return Persistent.isLazyObject((IPersistent)object);
        else if (object instanceof Object[])
            return lazyArrayRefObjects.containsKey(object);
        return false;
    }

    /*
     * True if the object is managed by ODI.
     */
    static boolean isOTObject(Object object) {
        // Covers the kinds that are not IPersistent and are tracked only in the table: arrays,
        // strings and primitive wrappers.
        return Utilities.isArray(object) ||
               (object instanceof String) ||
                Utilities.isPrimitiveWrapperInstance (object);
    }

    /**
    * Checks whether the object's reference is marked as destroyed.
    */
    public boolean isObjectDestroyed(Object object) {
        // Reads only the destroyed flag already on the ref. Unlike the two-argument form it never
        // fetches.
        if (object == null)
            return false;

        ObjectReference objRef = null;
        if (object instanceof IPersistent) {
            objRef = ((IPersistent)object).ODIgetRef();
        }
        else if (isOTObject(object)) {
            synchronized (this) {
                objRef = OT.findObjRef(object, false, false);
            }
        }
        else
            return false;

        if (objRef == null)
            return false;
        return ObjRefUtils.isDestroyed(objRef);
    }

    /**
    * Reports if a persistent object has been destroyed, fetching
    * hollow objects to find out.
    */
    public synchronized boolean isObjectDestroyed(Object object,
                                                  ObjectReference objRef) {
        // A loaded object is taken to exist. A hollow object that is not a string or wrapper is
        // fetched, which needs a transaction accepting READONLY.
        if (objRef == null)
            return false;
        if (ObjRefUtils.isDestroyed(objRef))
            return true;
        if (! hasReadBarrier(object, objRef))
            return false;
        // Strings and wrapper objects are never reported destroyed by this check.
        if (isPrefetchedObject(object))
            return false;
        // ObjectNotFoundException from the fetch marks the ref destroyed, so later checks answer
        // from the flag without fetching again.
        try {
            fetchObject(object, false);
        }
        catch (ObjectNotFoundException e) {
            ObjRefUtils.setDestroyed(objRef, true);
            return true;
        }
        return false;
    }


    /**
    * Checks whether this object has a persistent ObjectReference.
    * This does NOT check whether the object is in the ObjectTable.
    */
    public static boolean isPersistent(IPersistent object)
    {
        // Any non-null ref counts as persistent without a table lookup. Only a ref marked invalid
        // is checked against the current session's table.
        if (object == null)
            return false;
        ObjectReference objRef = object.ODIgetRef();
        if (objRef == null)
            return false;
        if (ObjRefUtils.isInvalid(objRef))
            assureCurrent().getObjRef(object); // Throws if not in the table.
        return true;
    }

    public static boolean isPersistent(Object object)
    {
        if (object == null)
            return false;
        if (object instanceof IPersistent)
            return isPersistent((IPersistent) object);
        ObjectManager om = assureCurrent();
        return om.isPersistentObject(object);
    }

    public static boolean isPersistent(Object[] array) {
        if (array == null)
            return false;
        ObjectManager om = assureCurrent();
        return om.isPersistentObject(array);
    }

    /**
     * IPersistent objects are judged by their ref, and other objects by whether the table has an
     * entry for them.
     */
    boolean isPersistentObject(Object object)
    {
        if (object == null)
            return false;
        if (object instanceof IPersistent)
        {
            return isPersistent((IPersistent) object);
        }
        else
        {
            return OT.findObjRef(object) != null;
        }
    }

    ObjectReference isPersistentObjectInternal(Object object)
    {
      // Returns null, rather than throwing, for objects not in the table. An IPersistent found
      // here that belongs to another session's table throws WrongSessionException.
      ObjectReference objRef = OT.findObjRef(object);
      if (objRef == null)
          return null;
      if (object instanceof IPersistent && ! OT.isPersistentThisTable(object))
          throw new WrongSessionException("Attemp to use object of type " +
                                          object.getClass().getName() +
                                          " in a wrong session.");
      return objRef;
    }

    public synchronized boolean isPersistentThisSession(Object object)
    {
        if (object == null)
            return false;
        return OT.isPersistentThisTable(object);
    }

    // Strings and primitive wrappers are called 'pre-fetched' in ODI.
    // I.e., library classes which are always fetched when a reference
    // to them is encountered.
    static boolean isPrefetched(int typeCode) {
        return Utilities.isStringTypeCode(typeCode) ||
               Utilities.isWrapperTypeCode (typeCode);
    }

    // Strings and primitive wrappers are called 'pre-fetched' in ODI.
    // I.e., library classes which are always fetched when a reference
    // to them is encountered.
    static boolean isPrefetchedObject(Object object) {
        return (object instanceof java.lang.String) ||
                Utilities.isPrimitiveWrapperInstance (object);
    }

    /** public static boolean isStale (Object object)
     *  Returns true if the object referenced is either stale or expicitly
     *  destroyed.
     */
    public static boolean isStale(Object object)
    {
        // Always false for objects that are not IPersistent, and for an IPersistent without a ref.
        if (object == null)
            return false;
        if (! (object instanceof IPersistent) )
        {
            return false;
        }
        ObjectReference objRef = ((IPersistent) object).ODIgetRef();
        // If an object has no ref, it is not stale.
        if (objRef == null)
            return false;
        return ObjRefUtils.isStale(objRef)|| ObjRefUtils.isDestroyed(objRef);
    }

    public static int languageInterfaceMajorRelease() {
        return 6;
    }

    public static int languageInterfaceMinorRelease() {
        return 0;
    }

    public static String languageInterfaceName() {
      return "Java interface " + Version.name + " (" + Version.build + ")";
    }

    /**
     * Localizes at once when a transaction is open. Otherwise it queues the database, and begin
     * performs the work later.
     */
    void localizeExportedObjectReferences(Database database) {
      if (tx != null)
        OT.localizeExportedObjectReferences(database);
      else
        pendingLocalizations.put(database, database);
    }

    public static int majorRelease() {
        return assureCurrent().storageSystemMajor;
    }

    /**
     * Expires the oldest cached object to make room. When getOldestCachedObject finds none, it
     * returns true without removing anything, and the caller still counts one more object.
     */
    private boolean makeSpaceForOneObjectInCache(){
      Object object = OT.getOldestCachedObject();
      if (object != null) {
        ObjectReference objRef = OT.getOldestCachedObjectReference();

        // if OT contains only objects cached in current txn then
        // then just return that cache is full without doing any
        // removals
        if (objRef.getTxnIndex() == currentTransactionIndex) {
          cacheFullForThisTxn = true;
          return false;
        }
        // remove oldest object from heap
        clearContents(object);
        OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
        decrementCachedObjectCount();
      }
      return true;
    }
    /**
     * migrate - call to make a transient object persistent at the
     * location specified.
     */
    public static void migrate(Object object, Placement placement, boolean exported) {
        // typeHint travels as the flags argument, which noteAsPersistent passes on as lobSize when
        // it creates the placeholder.
        assureCurrent(UPDATE).migrateObject(object, placement, exported, 0);
    }

    public static void migrate(Object object, Placement placement, boolean exported, int typeHint) {
        assureCurrent(UPDATE).migrateObject(object, placement, exported, typeHint);
    }

    /**
     * Migrates the object and writes its contents right away.
     */
    public static void migrateAndEvict(Object obj, Placement where) {
        // Writes obj in full into where's cluster at once, instead of waiting for commit, and
        // skips the content check that the two-argument evictNewObject applies to objects other
        // than strings and wrappers.
        ObjectManager om = assureCurrent(UPDATE);
        synchronized(om){
          om.evictNewObject(obj, (Cluster)where.getCluster(), false);
        }
    }

    /**
     * Migrating an already persistent object does nothing when placement equals its cluster,
     * segment or database and its export state matches; a mismatch in either throws. A transient
     * object gets a placeholder and is exported when asked.
     */
    private synchronized void migrateObject(Object object, Placement placement, boolean exported, int flags){
        if (object instanceof ICPlusPlus)
            throw new ObjectException("Attempt to migrate a C++ peer object.");
        Database destinationDatabase = (Database)placement.getDatabase();
        assureDatabaseCompatible(destinationDatabase, UPDATE);

        ObjectReference objRef = findObjRef(object);
        if (objRef != null) {
            // An object that is already persistent must be at the given
            // placement and have the requested export state.
            if (placement != ObjRefUtils.getCluster(objRef) &&
                placement != ObjRefUtils.getSegment(objRef) &&
                placement != ObjRefUtils.getDatabase(objRef))
                throw new IllegalArgumentException
                        ("Incorrect object argument, " +
                            object +
                            ", supplied to ObjectStore.migrate(). " +
                            "The object:" + ObjRefUtils.typedOIDString(objRef) +
                            " is already persistent at a different location from the " +
                            "one specified in the placement argument to migrate.");

            if (exported != isExportedObject(object))
                throw new IllegalArgumentException("Incorrect export argument supplied " +
                        "to ObjectStore.migrate(). The object is already persistent but " +
                        (isExportedObject(object) ? "is currenty exported." : "is not currently exported."));

            return;
        }
        if (exported) {
            countMigrateExported++;
        }
        noteAsPersistent((Cluster)placement.getCluster(), exported, object, flags);
    }

    public static int minorRelease() {
        return assureCurrent().storageSystemMinor;
    }

    // Create a persistent place holder for an object.
    private ObjectReference noteAsPersistent(Cluster clu, boolean exported, Object object, int lobSize) {
        // Reserves storage, counts the ref and flags it newly persistent, then enters it as
        // writable so that commit writes the contents.
        ObjectReference newObjRef = createPersistentPlaceHolder(clu, object, lobSize);
        newObjectCount++;
        ObjRefUtils.setNewlyPersistent(newObjRef, true);
        ObjectReference objRef =
            OT.enterWritableAssociation(newObjRef, object);
        // If the object should be exported, do it now.
        if (exported)
            exportObject(object, NO_EXPORT_ID);
        // If the object is a prefetched object, then its contents must
        // be evicted now.
        if (isPrefetchedObject(object)) {
            // Strings and wrappers are written at once. RETAIN_READONLY keeps them loaded
            // afterwards.
            evictObject(object, RETAIN_READONLY);
        }
        return objRef;
    }

    private void noteLazyObject(Object object) {
        if (object instanceof IPersistent)
          Persistent.setLazyObject((IPersistent)object, true);
        else if (object instanceof Object[])
          lazyArrayRefObjects.put(object, object);
    }

    /* This is a notification during initializeContents that
    * a new peer object has been created, and needs to be given
    * to the table as a managed object.
    */
    public synchronized void notePeerAsPersistent(byte[] rep,
                                                  IPersistent classObject) {
        // Decodes the peer's ref into tempObjRef. A peer that is already in the table is a fatal
        // error.
        tempObjRef.setAttributes(rep, 0);
        Object object = OT.findObject(tempObjRef);
        if (object != null)
          throw new FatalInternalException("Attempt to put a new peer " +
                                           "object into the object table, " +
                                           "but the object is already present.");
        ObjectReference objRef =
            OT.enterAssociation(tempObjRef, classObject, ObjectTable.READ_BARRIER_DOWN);
        // Peers with transient refs are entered but not counted as new objects.
        if (! ObjRefUtils.isTransient(objRef)) {
            newObjectCount++;
            ObjRefUtils.setNewlyPersistent(objRef, true);
        }
    }

    /*
     * Write null to a set of full lazy references.
     */
    public void nullFullLazyReferences(Object object, int nStart,
                                       int nFields) {
        // Requires an UPDATE transaction, and the object must be in the table.
        countNullFullLazyRefs++;
        assureTransactionCompatible(UPDATE);
        sv.nullFullLazyReferences(getObjRef(object), nStart, nFields);
    }

    /**
     * Builds a label without needing a session. An IPersistent gives class@identity hash in hex,
     * for example Node@1b6d3586, and a string gives its text in quotes. Kinds that cannot be
     * persistent throw.
     */
    public static String objectIDString(Object object)
    {
        if (object instanceof IPersistent) {
            return object.getClass().getName() +
                   "@" +
                   Integer.toHexString(System.identityHashCode(object));
        }
        else if (object instanceof String) {
            return "String \"" + object + "\"";
        }
        else if (Utilities.isArray(object)) {
            return object.toString();
        }
        else if (Utilities.isPrimitiveWrapperInstance (object)) {
            return object.getClass().getName() + " " + object;
        }
        else {
            throw new ObjectNotPersistenceCapableException (object);
        }
    }

    public static String productName() {
        return assureCurrent().productNameString;
    }

    /**
     * Encodes value into the slot at offset in arrayRef, for an object stored in aClu. null
     * becomes the null encoding. An object not yet persistent is encoded as an immediate when
     * possible, and otherwise gets a ref through associateObjectRef. An object already in the
     * table must be in aClu's segment or be exported, in which case its exported form is written.
     */
    public void putJavaReference(byte[] arrayRef,
                                 int offset,
                                 Object value,
                                 Cluster aClu,
                                 boolean checkImmForPrimitives)
    {
        if (value == null)
            objectAccess.encodeNull (arrayRef, offset);
        else {
            ObjectReference objRef = findObjRef(value, false);
            if (objRef == null) {
                // Primitive wrappers and strings may be encoded
                // directly as immediate objects.
                if (isImmediateObject (value, checkImmForPrimitives)) {
                    encodeImmediateObject(arrayRef, offset, value);
                    return;
                }
                else
                    objRef = associateObjectRef (value, aClu);
            }
            else {
                /*
                 * The object must be managed by this database. Check to see if
                 * it is in the correct segment.
                 */
                Segment segment = (Segment)aClu.getSegment();
                if (objRef.getPlacement().getSegment() != segment) {
                    if (! isExportedObject(value)) {
                        /* Unexported strings may be copied into the
                         * target segment instead.
                         */
                        if ((value instanceof String) &&
                             getMigrateUnexportedStrings()) {
                            // The new String has a new identity, so it has no table entry, and the
                            // recursive call migrates it into aClu.
                            putJavaReference(
                                arrayRef, offset, new String((String)value),
                                aClu, checkImmForPrimitives);
                            return;
                        }
                        else {
                            throw new ObjectNotExportedException(
                                "Object was the target of an inter-segment " +
                                "reference but it is not " +
                                "currently exported", value, objRef);
                        }
                    }
                    /* It is exported. Use an exported reference for it. */
                    /* If the objRef is already in exported form, just use it. */
                    if (! ObjRefUtils.isExportedForm(objRef)) {
                        objRef = OT.getExportedObjRef(objRef, value);
                    }
                }
                else if (ObjRefUtils.isExportedForm(objRef) &&
                       ! ObjRefUtils.isDestroyed(objRef))
                    throw new FatalInternalException
                            ("Expected local form of ObjectReference in the OT " +
                             ObjRefUtils.typedOIDString(objRef));
            }

            objectAccess.encodeObjRef(arrayRef, offset, objRef);
        }
    }

    public synchronized IPersistent remapObjectInternal(IPersistent object)
    {
        // Maps an object from a database opened by another session to the object at the same
        // segment, cluster and location in this session's open database with the same path. Refs
        // without a known location are returned unchanged.
        assureActive("remapObject");
        assureTransactionCompatible(READONLY);
        if (object == null)
          return null;
        ObjectReference objRef = object.ODIgetRef();
        if (objRef == null) {
          return object;
        }
        if (ObjRefUtils.isStale(objRef))
            throw new ObjectException("The reference to the object being mapped is stale");
        if (ObjRefUtils.isDestroyed(objRef))
            throw new ObjectNotFoundException("The object being mapped was destroyed.");

        Database database1 = ObjRefUtils.getDatabase(objRef);
        // Objects with database id TRANSIENT_DATABASE_ID, or from a database already owned by this
        // session, are returned unchanged.
        if (database1.getDatabaseId() == Database.TRANSIENT_DATABASE_ID)
          return object;
        if (database1.om == this)
          return object;

        Database database2 = sv.getOpenDatabase(database1.getPath());

        // The type code comes from the object's class through schemaManager, not from the old ref.
        tempObjRef.setAttributes(database2.getDatabaseId(),
                                 ObjRefUtils.getSegmentId(objRef),
                                 ObjRefUtils.getClusterId(objRef),
                                 objRef.getLocation(),
                                 schemaManager.getAFTypeCode(object),
                                 objRef.getArrayElementCount());
        Object mappedObject = findObject(tempObjRef);
        if (mappedObject == null) {
            mappedObject = createHollowObject(tempObjRef);
        }
        return (IPersistent)mappedObject;

    }

    private void removeCachedObjectIterator(CachedObjectIterator
            cachedObjectIterator) {
      cachedObjectIterators.removeElement(cachedObjectIterator);
    }

    public static void renameClass(java.lang.String oldclassname, java.lang.String newclassname) {
        ObjectManager om = assureCurrent(UPDATE);
          if (om != null)
          {
            synchronized (om) {
              om.assureTransactionCompatible(UPDATE);
              om.sv.serverRenameClass(oldclassname, newclassname);
            }
          }
    }

    /**
     * Clears every writable object and makes it hollow. begin uses this after RETAIN_UPDATE, since
     * changes made after that commit were never written.
     */
    private void resetDirtiedObjects()
    {
        WeakCache.WeakCacheEnumeration dirtied =
            OT.getWritableObjects();
        while (dirtied.hasMoreElements()) {
            Object object = dirtied.nextElement();
            clearContents(object);
            OT.adjustReadBarrier(object,
                (ObjectReference)dirtied.currentKey(),
                ObjectTable.READ_BARRIER_UP);
        }
    }


    /**
     * Every readable object must already have its read barrier down, and one that does not is
     * fatal. With caching on, each object is moved into the cache and checked again on its next
     * use. With caching off, each is checked now with objectValid and cleared if invalid.
     */
    private void resetReadBarriers()
    {
        WeakCache.WeakCacheEnumeration readable =
            OT.getReadableObjects();
        while (readable.hasMoreElements())
        {
          Object object = readable.nextElement();
          ObjectReference objRef =
            (ObjectReference)readable.currentKey();
          if (hasReadBarrier(object, objRef)) {
              throw new FatalInternalException
                      (object + " is on readable list but is not readable");
          }
          if (!cachingIsDisabled) {
            cacheObject(object, objRef);
          }
          else {
            if (! sv.objectValid(objRef)) {
              clearContents(object);
              OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
            }
          }
        }
    }

    public synchronized Object resolveLocalLazyRef(com.zenvenix.Cluster aCluster,
                                                   int offset,
                                                   int typeCode,
                                                   int arrayElementCount,
                                                   boolean lazyList) {
        // Builds the ref in tempObjRef from the cluster, offset and type, then returns the table
        // object or a new hollow one. An offset of -1 stands for a null reference.
        if (offset == -1) return null;
        assureTransactionCompatible(READONLY);
        countResolveLocalLazyRefs++;
        tempObjRef.place = aCluster;
        tempObjRef.location = offset;
        tempObjRef.AFTypeCode = typeCode;
        tempObjRef.arrayElementCount = arrayElementCount;

        // For type code FTC_unknown and array types, the server completes the reference before the
        // table lookup.
        boolean theObjectHasArrayFieldRefs =
            (typeCode == FTC_unknown) ||
            (Utilities.isArrayTypeCode (typeCode));
        if (theObjectHasArrayFieldRefs) {
            sv.elaborateLocalLazyReference(tempObjRef, lazyList);
        }
        Object object = OT.findObject(tempObjRef);
        return object == null ? createHollowObject(tempObjRef) : object;
    }

    public Object resolveLocalLazyRef(com.zenvenix.Cluster aCluster, int offset,
                                      boolean lazyList) {
        // FTC_unknown makes the server fill in the type code before the lookup.
        return resolveLocalLazyRef(aCluster, offset, FTC_unknown,
                                   0, lazyList);
    }

    public static String retainTypeName(int retainType) {

        switch (retainType) {

          case RETAIN_STALE:
              return "ObjectStore.RETAIN_STALE";

          case RETAIN_HOLLOW:
              return "ObjectStore.RETAIN_HOLLOW";

          case RETAIN_READONLY:
              return "ObjectStore.RETAIN_READONLY";

          case RETAIN_UPDATE:
              return "ObjectStore.RETAIN_UPDATE";

          case RETAIN_TRANSIENT:
              return "ObjectStore.RETAIN_TRANSIENT";

          default:
              return Integer.toString(retainType);
        }
    }

    private Segment segOf(ObjectReference objRef)
    {
        Segment seg = ObjRefUtils.getSegment(objRef);
        Database dba = (Database)seg.getDatabase();
        if (ObjRefUtils.isStale(objRef))
            throw new ObjectException("Cannot determine containing segment on a stale object");
        return seg;
    }

    public Segment segOf(Object object)
    {
        return segOf(getObjRef(object));
    }

    public static Segment segmentOf(Object object) {
        ObjectManager om = assureCurrent(READONLY);
        synchronized (om) {
            return om.segOf(object);
        }
    }

    public synchronized com.zenvenix.Segment segmentOfpreFlushContentsObject() {
        // Valid only while flushContents of an IPersistent is running, for example from
        // preFlushContents. Returns the segment of the innermost object being flushed.
        assureTransactionCompatible(READONLY);
        if (flushedObjectReference == null)
            throw new ObjectStoreException("Not currently in the dynamic scope of a flushContents()");
        return segOf(flushedObjectReference);
    }

    /**
     * Only the four listed modes are accepted; anything else throws before the server sees it.
     */
    public static void setAutoOpenMode(int mode) {
        ObjectManager om = assureCurrent();
        synchronized (om) {
            switch (mode) {

              case READONLY:
              case UPDATE:
              case MVCC:
              case DISABLE_AUTO_OPEN:
                  om.sv.serverSetAutoOpenMode(mode);
                  return;

              default:
                  throw new IllegalArgumentException("Invalid auto-open mode: " + mode);
            }
        }
    }

    /** setEmbeddedObject - stores an embedded object's contents into the
     *  given object's representation at the given offset.
     */
    void setEmbeddedObject (GenericObject genericObject, int offset,
                            IPersistent classObject) {
        // Flushes classObject into a separate embedded buffer tied to the outer object's ref, then
        // copies those bytes into the outer buffer at offset.
        int embeddedTypeCode = schemaManager.getAFTypeCode(classObject);
        GenericObject embeddedObject = GenericObject.allocateEmbedded(
            this, genericObject.getObjRef(), embeddedTypeCode);
        flushContents(classObject, embeddedObject);
        byte [] objRep = genericObject.getData();
        System.arraycopy(embeddedObject.getData(),
                         0,
                         objRep,
                         offset,
                         Math.min(objRep.length,
                                  embeddedObject.getData().length));
        embeddedObject.deallocate();
    }

    /**
    * Set external objects.
    */
    public static void setExtRef(Object key, ExternalReference extRef,  boolean alwaysReturnLegitForms)
    {
        // Requires a transaction that accepts READONLY.
        assureCurrent(READONLY).setExtRefObject(key, extRef, alwaysReturnLegitForms);
    }

    /**
     * A null key sets a null reference. Otherwise extRef receives the database, segment id,
     * cluster id and location. When alwaysReturnLegitForms is false, an exported object is
     * described through its exported ref, so the location also comes from that ref.
     */
    private synchronized void setExtRefObject(Object key, ExternalReference extRef, boolean alwaysReturnLegitForms) {
        if (key == null) {
            extRef.setNull();
        }
        else {
            ObjectReference objRef = getObjRef(key);
            if (! isPersistentObject(key)) {
                throw new ObjectNotPersistentException(key);
            }
            if (ObjRefUtils.isTransient(objRef)) {
                throw new DatabaseException(
                    "The object " + key + " is a transient peer");
            }
            // Exported forms, and with alwaysReturnLegitForms false any exported object, are
            // recorded with cluster id EXPORTED_CLUSTER_ID instead of a real cluster id.
            if (ObjRefUtils.isExportedForm(objRef)) {
                extRef.setClusterId(Cluster.EXPORTED_CLUSTER_ID);
            }
            else if (! alwaysReturnLegitForms && isExportedObject(key)) {
                objRef = OT.getExportedObjRef(objRef, key);
                extRef.setClusterId(Cluster.EXPORTED_CLUSTER_ID);
            }
            else {
                extRef.setClusterId(ObjRefUtils.getClusterId(objRef));
            }
            extRef.setDatabase(ObjRefUtils.getDatabase(objRef));
            extRef.setSegmentId(ObjRefUtils.getSegmentId(objRef));
            extRef.setLocation(objRef.getLocation());
        }
    }

    /*
     * Set the value of a full lazy reference field.
     */
    public synchronized
        void setFullLazyRef(Object sourceObject, int lazyElementIndex, ObjectReference refElem) {
        // refElem is validated before the server write, so an inter-segment target that is not
        // exported throws and nothing is written.
        countSetFullLazyRefs++;
        assureTransactionCompatible(UPDATE);
        ObjectReference objectRef = getObjRef(sourceObject);

        // An inter-segment element reference must be to an exported object.
        checkFullLazyRefValue(objectRef, refElem);

        sv.setFullLazyReference(objectRef, lazyElementIndex, refElem);
    }

    /** setNumExpectedSessions
     @param sessions is the number of expected sessions; it cannot be
     changed after a session has been created. */
    public static void setNumExpectedSessions(int sessions)
    {
        // Must be set before any session exists, because the constructor passes the value to
        // Server.create.
        if (sessions < 1)
            throw new IllegalArgumentException("The number of expected sessions should be greater than 0.");
        if (Session.sessionCreated)
            throw new ObjectStoreException("ObjectStore.numExpectedSessions" +
                                           " cannot be set after a session has been created.");
        numExpectedSessions = sessions;
    }

    private synchronized void setPlacementForSerial(Placement placement) {
        if (placement == null)
            Utilities.throwNullArgumentException("com.zenvenix.util.OSTreeMap",
                                                 "setPlacementForSerialization",
                                                 "placement");
        placementForSerial = placement;
    }

    public static void setPlacementForSerialization(Placement placement) {
        assureCurrent().setPlacementForSerial(placement);
    }

    /**
     * Must be called before objects are fetched or written, since many code paths dereference both
     * fields.
     */
    public void setSMandOA(SchemaManager sm, ObjectAccess oa)
    {
        schemaManager = sm;
        objectAccess = oa;
    }

    /**
     * Also copies both release numbers into the static majorRelease and minorRelease fields.
     */
    public void setStorageSystemInfo(String productNameString,
                                     String storageSystem,
                                     int storageSystemMajor,
                                     int storageSystemMinor)
    {
        this.productNameString = productNameString;
        this.storageSystem = storageSystem;
        this.storageSystemMajor = storageSystemMajor;
        ObjectStore.majorRelease = storageSystemMajor;
        this.storageSystemMinor = storageSystemMinor;
        ObjectStore.minorRelease = storageSystemMinor;
    }

    /**
     * Affects only the thread's own session. A global session that only lookupGlobal would return
     * is not shut down here.
     */
    public static void shutdown(boolean force) {
        ObjectManager s = findCurrent(false);
        if (s != null)
            s.leaveAndMaybeTerminate(force);
    }

    public static String storageSystemName() {
        return assureCurrent().storageSystem;
    }

    public synchronized boolean supportsFullLazyReferences() {
        return sv.supportsFullLazyReferences();
    }

    public void terminate(boolean fatalTermination) {
        super.terminate(fatalTermination);
    }

    /** Terminates all the cachedObjectIterators of this ObjectManager.
     */
    private void terminateCachedObjectIterators(){
      // Each terminate removes its iterator from the stack, so peek moves on. Seeing the same
      // iterator twice means its terminate did not remove it, and the loop would otherwise never
      // end.
      CachedObjectIterator previousCachedObjectIterator = null;
      while (!cachedObjectIterators.isEmpty()){
        CachedObjectIterator cachedObjectIterator;
        cachedObjectIterator  = (CachedObjectIterator) cachedObjectIterators.peek();
        if (cachedObjectIterator == previousCachedObjectIterator)
            throw new FatalInternalException("iterator didn't correctly terminate");

        previousCachedObjectIterator = cachedObjectIterator;
        cachedObjectIterator.terminate();
      }
    }

    /**
     * tx is marked aborted and dropped without running abort, so no client object is cleared. The
     * server is then shut down, and the schema manager and buffer pool are released.
     */
    protected void terminateInternal()  {
        if (tx != null) {
            // Mark the transaction aborted and drop it.
            tx.aborted = true;
            tx = null;
        }
        sv.shutdown(this);
        schemaManager = null;
        theGOPool.clear();
    }


    public void validateOT() {
        OT.validate();
    }

    public static int whichProduct() {
        return assureCurrent().product;
    }

    /**
     * Hash set that compares entries with == and System.identityHashCode instead of equals, so two
     * equal but distinct strings are separate entries. It uses chained buckets, and pop takes
     * whatever sits in the lowest non-empty bucket.
     */
    public static class IdentitySet {
        /**
         * Chain node. next links entries whose identity hashes fall in the same bucket.
         */
        static class IdentitySetEntry {
            Object object;
            IdentitySetEntry next;
        }

        private IdentitySetEntry[] table;

        private int count;

        /**
         * Size at which the next put rehashes: capacity times loadFactor, truncated, so 53 * 0.75
         * gives 39.
         */
        private int threshold;

        private float loadFactor;

        public IdentitySet() {
            this(101, 0.75f);
        }

        public IdentitySet(int initialCapacity) {
            this(initialCapacity, 0.75f);
        }

        /**
         * A capacity or load factor that is zero or negative throws IllegalArgumentException.
         */
        public IdentitySet(int initialCapacity, float loadFactor) {
            if ((initialCapacity <= 0) || (loadFactor <= 0.0))
                throw new IllegalArgumentException();
            this.loadFactor = loadFactor;
            table = new IdentitySetEntry[initialCapacity];
            threshold = (int) (initialCapacity * loadFactor);
        }

        /**
         * clear nulls each bucket but keeps the current table size and threshold.
         */
        public void clear() {
            for (int i = 0; i < table.length; i++) {
                table[i] = null;
            }
            count = 0;
        }

        /**
         * Returns the object itself when present and null otherwise. The mask clears the sign bit
         * so the modulus is never negative.
         */
        public Object get(Object object) {
            IdentitySetEntry[] snapshot = table;
            IdentitySetEntry e = snapshot[(System.identityHashCode(object) & 0x7FFFFFFF) % snapshot.length];

            while (e != null) {
                if (e.object == object)
                    return object;
                e = e.next;
            }
            return null;
        }

        public boolean isEmpty() {
            return count == 0;
        }

        /**
         * Scans from bucket 0 and unlinks the head of the first non-empty bucket, so each call can
         * cost up to the table length. Returns null when the set is empty.
         */
        public Object pop() {
            IdentitySetEntry[] snapshot = table;

            for (int i = 0; i < snapshot.length; i++) {
                if (snapshot[i] != null) {
                    IdentitySetEntry e = snapshot[i];
                    snapshot[i] = e.next;
                    count--;
                    return e.object;
                }
            }
            return null;
        }

        /**
         * Returns the object when it is already present, changing nothing, and null after
         * inserting it. A full table is rehashed and the put retried, because index was computed
         * for the old table length.
         */
        public Object put(Object object) {
            IdentitySetEntry[] snapshot = table;
            int index = (System.identityHashCode(object) & 0x7FFFFFFF) % snapshot.length;
            IdentitySetEntry e = snapshot[index];

            while (e != null) {
                if (e.object == object)
                    return object;
                e = e.next;
            }

            // Example: with threshold 39, the 40th distinct put finds count 39, rehashes to
            // capacity 107 with threshold 80, and retries.
            if (count >= threshold) {
                rehash();
                return put(object);
            }

            e = new IdentitySetEntry();
            e.object = object;
            e.next = snapshot[index];
            snapshot[index] = e;
            count++;
            return null;
        }

        /**
         * Capacity grows to 2n + 1, so 53 becomes 107. Entries are relinked into the new table,
         * which reverses their order within each bucket.
         */
        protected void rehash() {
            int oldCapacity = table.length;
            IdentitySetEntry[] oldTable = table;
            int newCapacity = (oldCapacity * 2) + 1;
            IdentitySetEntry[] newTable = new IdentitySetEntry[newCapacity];
            threshold = (int) (newCapacity * loadFactor);
            table = newTable;

            int i = oldCapacity;
            while (i-- > 0) {
                IdentitySetEntry old = oldTable[i];
                for (IdentitySetEntry e = old; e != null;) {
                    IdentitySetEntry nextEntry = e;
                    e = e.next;
                    int index = (System.identityHashCode(nextEntry.object) & 0x7FFFFFFF) % newCapacity;
                    nextEntry.next = newTable[index];
                    newTable[index] = nextEntry;
                }
            }
        }

        public int size() {
            return count;
        }
    }

    /**
     * Iterates over cached objects oldest first, skipping buckets whose object is gone or no
     * longer cached. It registers with the manager on construction and ends when exhausted or at
     * the next begin, after which hasNext is false. hasNext looks ahead and holds the bucket it
     * found until next takes it.
     */
    static class CachedObjectIterator implements Iterator {

      /** The internal enumerator that this iterator uses.
       */
      private WeakCache.ChainedBucketEnumeration internalIterator;

      /** ObjectManager to which this iterator is attached.
       */
      private ObjectManager om;

      /** The bucket of the object last returned by next(), i.e. the
       *  object to be removed by remove().
       */
      private HashBucket lastHashBucket;

      /** The bucket of the next cached object found by hasNext()
       *  but not yet returned by next().
       */
      private HashBucket nextHashBucket;

      /** The next cached object found by hasNext()
       *  but not yet returned by next().
       */
      private Object nextCachedObject;

      // Constructors
      CachedObjectIterator(ObjectManager om){
          this.om = om;
          om.addCachedObjectIterator(this);
          internalIterator = om.OT.getOldestCachedBuckets();
      }

      /** returns true if there are more objects to be traversed in this iterator.
       */
      public boolean hasNext(){
        // Synchronizes on the manager because the cache can change between calls. A looked-ahead
        // object is checked again, since it may have been decached in the meantime.
        synchronized(om){
          if (internalIterator != null){
            if (nextHashBucket != null){
              if (isCachedBucket(nextHashBucket, nextCachedObject))
                  // Something to be returned to the user
                return true;
              else
                  // nextCachedObject is no longer cached
                  nextCachedObject = null;
            }
            // Continue with the enumeration until a cached object is found.
            do {
              if (internalIterator.hasMoreElements()){
                  nextHashBucket = (HashBucket) internalIterator.nextElement();
                  // Get the cached object from the enumeration
                  nextCachedObject = nextHashBucket.getElement();
              }
              else {
                nextHashBucket = null;
                nextCachedObject = null;
                terminate();
                return false;
              }
            } while (!isCachedBucket(nextHashBucket, nextCachedObject));
            return true;
          }
          else return false;
        }
      }

      /** This function tells if the given hashBucket is for a cached object.
       */
      private boolean isCachedBucket(HashBucket hashBucket, Object cachedObject){
        if (cachedObject != null){
          return om.isCachedObject(cachedObject, (ObjectReference)hashBucket);
        }
        else return false;
      }

      /** returns the next element in this iterator.
       */
      public Object next() throws NoSuchElementException{
        // next clears the look-ahead, so the following hasNext searches again.
        if (hasNext()){
          Object returnVal = nextCachedObject;
          lastHashBucket = nextHashBucket;
          nextCachedObject = null;
          nextHashBucket = null;
          return returnVal;
        }
        else throw new NoSuchElementException("No more cached objects available");
      }

      /** removes the object last returned by next() from the cache of
       *  the ObjectManager.
       */
      public void remove() throws NoSuchElementException{
        // Acts on the bucket returned by the last next, and a second remove without another next
        // throws. If the object was already decached, nothing changes, but the bucket is still
        // used up.
        if (lastHashBucket != null){
          Object cachedObject = lastHashBucket.getElement();
          if (isCachedBucket(lastHashBucket, cachedObject)) // The object may no longer be cached.
            om.decacheObject(cachedObject);
          lastHashBucket = null;
        }
        else throw new NoSuchElementException("There is no previous element to remove");
      }

      /**
       * Ending twice is harmless, because after the first call internalIterator is null.
       */
      void terminate(){
        if (internalIterator != null)
          synchronized(om){
            internalIterator.terminate();
            internalIterator = null;
            om.removeCachedObjectIterator(this);
          }
      }
    }



}
