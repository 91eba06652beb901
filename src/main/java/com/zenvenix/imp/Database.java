/*
 * Abstract database handle that checks arguments, the session, the transaction and the product
 * edition, then hands each operation to an abstract server* method that a subclass implements.
 * Most public operations lock the session's ObjectManager (the object om.checkCurrent() returns),
 * check that the current transaction is compatible, make one server call, and then update shared
 * state such as the segment cache or the cached open mode. The open mode is cached for each
 * transaction and is read again from the server once the transaction changes. Root values go
 * through verifyRootSetValue, which may migrate or evict the object and then encodes its reference
 * as bytes. Static methods create, open, upgrade and evolve databases through om.sv.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.DatabaseException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseOpenException;
import com.zenvenix.DatabaseRootAlreadyExistsException;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.PersistentTypeSummary;
import com.zenvenix.SchemaException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.util.OSHashtable;
import com.zenvenix.util.OSTreeSet;
import com.zenvenix.util.query.Query;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * The placement methods (getDatabase, getCluster, getJcppDatabaseId, getJcppSegmentId,
 * getJcppClusterId) resolve to this database, its default segment's default cluster, or fixed ids
 * chosen by whether this is the transient database.
 */
public abstract class Database
	    extends com.zenvenix.Database
            implements IPlacement {

    /**
     * Reserved negative ids; getJcppClusterId and getJcppSegmentId compare databaseId against
     * TRANSIENT_DATABASE_ID to choose the transient defaults.
     */
    public static final int
            NULL_DATABASE_ID = -4,
            TRANSIENT_DATABASE_ID = -3;
    
    /**
     * Mode codes accepted by open(); they are translated to UPDATE and READONLY before any server
     * call.
     */
    private static final int
            OLD_OPEN_UPDATE = 1,
            OLD_OPEN_READONLY = 2;

    
    // Instance state
    protected int databaseId;
    /**
     * Returned unchanged by getPath and used in error messages.
     */
    protected String name;
    /**
     * Cached open mode, valid only while tx still equals om.tx; getOpenModeInternal refreshes it
     * and close/destroy reset it to notOpen.
     */
    private int openMode;
    /**
     * Transaction in which openMode was last read from the server.
     */
    private Transaction tx;
    /**
     * Set by open(int) from the server's result; the static open(String, int) reads it on the
     * returned database to decide whether exported references need relocalizing.
     */
    boolean alreadyOpen = false;
    /**
     * Owning session; every synchronized block in this class locks it, so segment cache and
     * open-mode updates happen under one monitor.
     */
    protected ObjectManager om;
    /**
     * Only getSegmentObject and createSegment add entries, both while holding the om lock, so a
     * segment id maps to one Segment instance for the life of this handle.
     */
    SimpleHashtable segments = new SimpleHashtable(11); // segment Ids to Segment instances
    
    
    // Constants
    static final String toolNotAvailable = " is not available in ObjectStore PSE for Java.\nYou must upgrade to ObjectStore PSE Pro for Java.";

    // Cached class object for com.zenvenix.util.OSHashtable
    static Class oSHashtableClass;
    
    
    // Constructor for use by subclasses
    protected Database(int databaseId,
                       String name,
                       ObjectManager om) {
        
        // The constructor refuses to build any database handle once the current time is past
        // Version.expires, so every create/open path fails at that point.
        if (System.currentTimeMillis() > Version.expires) {
            throw new FatalApplicationException("\nThis release of ObjectStore PSE for Java has expired.\n");
        }

        // The constructor stores the values with no validation; subclasses pass the id and path
        // chosen by the server.
        this.databaseId = databaseId;
        this.name = name;
        this.om = om;
    }


    // Implementations of com.zenvenix.Database API
    public Properties GC() {
        // Starts from an empty Properties object, so the returned report holds only what serverGC
        // adds.
        return GC(new Properties());
    }
    
    /**
     * When whichProduct() returns ObjectStore.PSE this fails before any state check. Otherwise it
     * needs no active transaction and a closed database, then returns the report that serverGC
     * fills.
     */
    public Properties GC(Properties report) {
        synchronized (om.checkCurrent()) {
            if (ObjectManager.whichProduct() == ObjectStore.PSE) {
                throw new FatalApplicationException("\ncom.odi.Database.GC" + toolNotAvailable); 
            }

            // isOpen below may ask the server for the open mode, so the no-transaction check comes
            // first.
            Transaction.assureNoTransaction(); 
            if (isOpen()) {
                throw new DatabaseOpenException(this);
            }
            return serverGC(report);
        }
    }
    
    /**
     * The mode and wait time are checked before the session lock is taken, so bad arguments fail
     * even when no session is current.
     */
    public void acquireLock(int mode, int waitTime) {
        ObjectManager.checkAcquireLockArguments(mode, waitTime, "Database");

        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(mode);

            /* Make the server call that implements this operation. */
            serverAcquireLock(mode, waitTime);
        }
    }
    
    /**
     * The target must be an implementation Database from the same session; the cast fails with
     * ClassCastException for any other subclass of com.zenvenix.Database.
     */
    public void affiliate(com.zenvenix.Database targetDatabase,
                          boolean retained) {
        if (targetDatabase == null) {
            Utilities.throwNullArgumentException("Database", 
                                                 "affiliate", "targetDatabase");
        }

        synchronized (om.checkCurrent()) {
            Database td = ((Database)targetDatabase);

            // Ids mean something only within one ObjectManager, so the target's id is sent to the
            // server only when both share om.
            if (om != td.om) {
                throw new IllegalArgumentException("Attempt to affiliate this database with a target database object from another session.");
            }
            
            /* Make the server call that implements this operation. */
            serverAffiliate(td.getDatabaseId(), retained);
        }
    }
    
    /**
     * Returns false if any segment's check fails, yet keeps checking every remaining segment so
     * that all problems are written to out.
     */
    public boolean check(PrintStream out) {
        if (out == null) {
            Utilities.throwNullArgumentException("Database", "check", "out");
        }

        synchronized (om.checkCurrent()) {
            boolean success = true;

            // Rejected when whichProduct() returns ObjectStore.PSE, after the session lock is
            // taken but before any objects are evicted.
            if (ObjectManager.whichProduct() == ObjectStore.PSE) {
                throw new FatalApplicationException("\ncom.odi.Database.check" + toolNotAvailable); 
            }

            /*
             * Evict all objects, then walk all the segments and check each
             * one.
             */

            /* First, evict all objects. */
            ObjectStore.evictAll(ObjectStore.RETAIN_READONLY);

            /* Now walk the segments, checking each one. */
            com.zenvenix.DatabaseSegmentEnumeration e = this.getSegments();

            // The success flag only ever goes from true to false, so one failing segment decides
            // the result however many pass.
            while (e.hasMoreElements()) {
                Segment seg = (Segment) e.nextElement();
                
                if (!seg.check(out)) {
                    success = false;
                }
            }
            // Flushed so that everything the segment checks wrote reaches out before the result is
            // returned.
            out.flush();
            return success;
        }
    }

    /**
     * Shared by both create overloads. For example, 0644 passes both tests (it is not above 0777
     * and 0644 & 0200 is 0200), while 0444 fails because it has no owner write bit.
     */
    private static void checkCreateArgs(String name, int fileMode) {
        if (name == null) {
            Utilities.throwNullArgumentException("Database", "create", "name");
        }
        // 0777 is 511 in decimal; the message prints the rejected value in octal through
        // Integer.toString(fileMode, 8).
        if (fileMode > 0777) { // bigger than ugo+rwx (octal)
            throw new IllegalArgumentException("Incorrect \"fileMode\" argument: "
                    + Integer.toString(fileMode, 8) +
                    " supplied to Database.create()."
                    );
        }
        if ((fileMode & 00200) == 0) { // no u+w
            throw new IllegalArgumentException("The file mode needs to include owner write permission.");
        }
    }    


    /**
     * Exposes the session check; om.checkCurrent() throws when this database's session is not
     * current.
     */
    public void checkCurrent() {
	om.checkCurrent();
    }

    /**
     * Turns a checked ClassNotFoundException into NoClassDefFoundError, so serverUpgrade can load
     * classes inline without a try block.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * Same as close(false): objects from this database are not retained after closing.
     */
    public void close() {
        close(false);
    }

    /**
     * Order matters: the server closes the database first, then the session drops its references,
     * then openMode is reset so the cached mode cannot report the database as open.
     */
    public void close(boolean retain) {
        synchronized (om.checkCurrent()) {
            Transaction.assureNoTransaction(); 

            /* Validate argument */
            om.checkDatabaseCloseRetainArgument(retain); 
            
            /* Make the server call that implements this operation. */
            serverClose();

            /* Invalidate any references to objects in this database. */
            om.forgetObjectsInDatabase(this, false, retain);

            /* Mark the database as closed. */
            openMode = notOpen;
        }
    }

    /**
     * Unboxes a Vector that must hold only Integer elements; any other element type raises
     * ClassCastException. An empty Vector gives an empty array.
     */
    private int[] convertIntegerVector (Vector v) {
	int[] ret;
	Integer itg;
	
	ret = new int[v.size()];
	for (int i = 0; i<ret.length; i++){
	    itg = (Integer) v.elementAt(i);
	    ret[i] = itg.intValue();
	}
	
	return ret;
    }
    
    /**
     * Arguments are checked before the transaction and session checks. Schema installation action
     * INSTALL_SCHEMA_INCREMENTAL is always used here.
     */
    public static com.zenvenix.Database create(String name, int fileMode) {
        // The name and mode are checked before the transaction and session checks, so bad
        // arguments fail even outside a session.
        checkCreateArgs(name, fileMode);
        Transaction.assureNoTransaction();
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized (om) {
            return om.sv.createDatabase(name, fileMode,
                    ObjectStore.INSTALL_SCHEMA_INCREMENTAL);  // automatic schema installation
        }
    }
    
    /**
     * Editions PSE and PSE_PRO reject this overload entirely. Elsewhere only install actions
     * INSTALL_SCHEMA_BATCH and INSTALL_SCHEMA_INCREMENTAL are accepted.
     */
    public static com.zenvenix.Database create(String name, int fileMode, int installAction) {

        // The edition check comes first, so in the PSE and PSE_PRO editions this overload throws
        // even when every argument is valid.
        int edition = ObjectStore.edition();
        if (edition == ObjectStore.PSE || edition == ObjectStore.PSE_PRO) {
            throw new ObjectStoreException("Specifying schema installation mode is not supported in PSE and PSE Pro");
        } else {
            checkCreateArgs(name, fileMode);
            // Any value other than the two listed constants is rejected before the transaction and
            // session checks.
            if ((installAction != ObjectStore.INSTALL_SCHEMA_BATCH) && 
                    (installAction != ObjectStore.INSTALL_SCHEMA_INCREMENTAL)) {
                throw new IllegalArgumentException("Incorrect \"schemaInstallMode\" argument: "
                        + installAction + " supplied to Database.create().");
            }

            Transaction.assureNoTransaction();
            ObjectManager om = ObjectManager.assureCurrent();
            synchronized (om) {
                return om.sv.createDatabase(name, fileMode, installAction);
            }
        }
    }
    
    /**
     * Only new names are accepted: the lookup must fail with one of the two not-found exceptions
     * for creation to go on, while a successful lookup leads to
     * DatabaseRootAlreadyExistsException.
     */
    public void createRoot(String name, Object object) {
        if (name == null) {
            Utilities.throwNullArgumentException("Database", "createRoot", "name");
        }

        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(ObjectStore.UPDATE);

            try {
                getRoot(name);
                throw new DatabaseRootAlreadyExistsException("Database root " + name + " already exists.");
            } catch (DatabaseRootNotFoundException x0) {
                // The root mustn't already exist.
            } catch (ObjectNotFoundException x1) {
                // The root mustn't already exist.
            }
            
            // This may migrate a transient object into this database's default segment before its
            // reference is sent to the server.
            byte[] oid = verifyRootSetValue(name, object);
            
            /* Make the server call that implements this operation. */
            serverCreateRoot(name, oid);
        }
    }

    /**
     * The segment that serverCreateNewSegment returns is cached under its id right away, so later
     * getSegmentObject calls return the same instance and do not ask the server again.
     */
    public com.zenvenix.Segment createSegment() {
        synchronized (om.checkCurrent()) {
            Segment ret;
            
            om.assureTransactionCompatible(ObjectStore.UPDATE);
            
            /* Make the server call that implements this operation. */
            ret = serverCreateNewSegment();
            
            segments.put(ret.segmentId, ret);
            return ret;
        }
    }
    
    /**
     * Same order as close, except that forgetObjectsInDatabase is passed true as its second
     * argument and false for retain.
     */
    public void destroy() {
        synchronized (om.checkCurrent()) {
            Transaction.assureNoTransaction(); 
            
            /* Make the server call that implements this operation. */
            serverDestroy();
        
            /* Invalidate any references to objects in this database. */
            om.forgetObjectsInDatabase(this, true, false);
        
            /* Mark the database as closed. */
            openMode = notOpen;
        }
    }
    
    /**
     * Needs an update-compatible transaction; whether the root exists is left to the server.
     */
    public void destroyRoot(String name) {
        if (name == null) {
            Utilities.throwNullArgumentException("Database", "destroyRoot", "name");
        }

        synchronized (om.checkCurrent()) {        
            om.assureTransactionCompatible(ObjectStore.UPDATE);
            
            /* Make the server call that implements this operation. */
            serverDestroyRoot(name);
        }
    }
    
    /**
     * The edition check comes before the null checks, so on editions PSE and PSE_PRO null arguments
     * still produce ObjectStoreException.
     */
    public static void evolveSchema(String dbName, String workdbName, PersistentTypeSummary summary) {
        // A session must be current before the edition and argument checks are made.
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized (om) {
            int edition = ObjectStore.edition();
            if (edition == ObjectStore.PSE || edition == ObjectStore.PSE_PRO) {
                throw new ObjectStoreException("Schema evolution is not supported in PSE and PSE Pro");
            }
            
            // These null checks run only in editions other than PSE and PSE_PRO.
            if (dbName == null) {
                Utilities.throwNullArgumentException("Database", 
                                                     "evolveSchema", "dbName");
            }
            if (workdbName == null) {
                Utilities.throwNullArgumentException("Database", 
                                                     "evolveSchema", "workdbName");
            }
            if (summary == null) {
                Utilities.throwNullArgumentException("Database", 
                                                     "evolveSchema", "summary");
            } 
    
            Transaction.assureNoTransaction(); 
    
            // The summary is expanded to class names before the server call, so that
            // getClassAFTypeCode below can assign a code to each name.
            String[] newClasses = 
                SchemaManager.closeOverTypeSummary(summary);
    
            /* Make sure any list of new classes has their AF type codes
             * assigned.  They will be needed later. */
            for (int i=0; i<newClasses.length; i++) {
                om.schemaManager.getClassAFTypeCode(newClasses[i]);
            }
    
            om.sv.serverEvolveSchema(dbName, workdbName);
        }
    }

    /**
     * Needs only a current session; no transaction check is made here.
     */
    public Iterator getAffiliatedDatabases() {
        synchronized (om.checkCurrent()) {
            return serverGetAffiliatedDatabases();
        }
    }

    
    /**
     * Goes through getDefaultSegment, so it needs a read-compatible transaction and a server round
     * trip.
     */
    public com.zenvenix.Cluster getCluster() {
        return getDefaultSegment().getDefaultCluster();
    }
    
    /**
     * This database is its own placement database for IPlacement.
     */
    public com.zenvenix.Database getDatabase() {
        return this;
    }

    /**
     * Set once in the constructor; no method in this class changes it.
     */
    public int getDatabaseId() {
        return databaseId;
    }

    /**
     * The server supplies only the id; the Segment object comes from the cache via
     * getSegmentInternal, so repeated calls return the same instance.
     */
    public com.zenvenix.Segment getDefaultSegment() {
        synchronized (om.checkCurrent()) {
            
            /* Validate that the caller has a compatible transaction. */
            om.assureTransactionCompatible(ObjectStore.READONLY);
            
            /* Make the server call that implements this operation. */
            return (getSegmentInternal(serverGetDefaultSegmentId()));
        }
    }

    /**
     * The transient database reports DEFAULT_TRANSIENT_CLUSTER_ID. Every other database reports
     * DEFAULT_CLUSTER_ID.
     */
    public int getJcppClusterId() {
        // For example, a database built with TRANSIENT_DATABASE_ID (-3) reports
        // DEFAULT_TRANSIENT_CLUSTER_ID, and any other id reports DEFAULT_CLUSTER_ID.
        return (databaseId == TRANSIENT_DATABASE_ID)? Cluster.DEFAULT_TRANSIENT_CLUSTER_ID
                                                    : Cluster.DEFAULT_CLUSTER_ID;
    }
    
    /**
     * Returns the same value as getDatabaseId.
     */
    public int getJcppDatabaseId() {
        return databaseId;
    }
    
    /**
     * The transient database reports TRANSIENT_SEGMENT_ID. Every other database reports
     * DEFAULT_SEGMENT_ID.
     */
    public int getJcppSegmentId() {
        // The same transient test as getJcppClusterId, applied to segment ids.
        return (databaseId == TRANSIENT_DATABASE_ID)? Segment.TRANSIENT_SEGMENT_ID
                                                    : Segment.DEFAULT_SEGMENT_ID;
    }
    
    /**
     * Public entry that locks the session; getOpenModeInternal assumes the caller already holds
     * that lock.
     */
    public int getOpenMode() {
        synchronized (om.checkCurrent()) {
            return getOpenModeInternal();
        }
    }
    
    /**
     * The server is asked again when there was no earlier read, when the session's transaction has
     * changed, or when the cached mode is notOpen. openMode is reset before the server call, so if
     * that call throws, the cache stays notOpen and the next call asks again.
     */
    private int getOpenModeInternal() {
        /* If the open mode has not been requested within the current
         * transaction, then determine the open mode on the server.
         */
        if((tx == null) || (tx != om.tx) || (openMode == notOpen)) {
            openMode = notOpen;
            tx = om.tx;
            openMode = serverDatabaseOpenMode();
        }
        
        return openMode;
    }

    /**
     * Returns the name passed to the constructor, with no session check.
     */
    public String getPath() {
        return name;
    }

    /**
     * The root's reference bytes come from the server; getJavaReference reads them at offset 0,
     * matching the layout verifyRootSetValue writes.
     */
    public Object getRoot(String name) {
        if (name == null) {
            Utilities.throwNullArgumentException("Database", "getRoot", "name");
        }
    
        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(ObjectStore.READONLY);
            
            /* Make the server call that implements this operation. */
            return om.getJavaReference(serverGetRoot(name), 0);
        }
    }

    /**
     * Wraps the server's enumeration; showRoots calls this twice because a single enumeration can
     * be walked only once.
     */
    public com.zenvenix.DatabaseRootEnumeration getRoots() {
        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(ObjectStore.READONLY);
            
            /* Make the server call that implements this operation. */
            return new DatabaseRootEnumeration(serverGetRoots());
        }
    }

    /**
     * Same as getDefaultSegment, including its transaction check.
     */
    public com.zenvenix.Segment getSegment() {
        return this.getDefaultSegment();
    }

    /**
     * Negative ids are rejected here without a server call; any other id is checked by the server
     * through getSegmentInternal.
     */
    public com.zenvenix.Segment getSegment(int segId) {
        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(ObjectStore.READONLY);

            if (segId < 0) {
                throw new SegmentNotFoundException("Segment " + segId + 
                                                   " in database \"" + 
                                                   getPath() + "\" was not found.");
            }
    
            /* Make the server call that implements this operation. */
            return getSegmentInternal(segId);
        }
    }
        
    /**
     * The caller must hold the session lock and have checked the transaction; this method does
     * neither.
     */
    public com.zenvenix.Segment getSegmentInternal(int segId) {
        /* The returned flag is ignored; a missing segment is reported by
         * the server call itself. */
        serverCheckSegment(segId);
        return getSegmentObject(segId);
    }

    /**
     * Lazily builds and caches the Segment for an id. For example, two calls with id 5 create it
     * once through serverCreateExistingSegment and return the same object the second time.
     */
    com.zenvenix.Segment getSegmentObject(int segmentId) {
        synchronized (om) {
            Segment segment = (Segment) segments.get(segmentId);
            if (segment == null) {
                segment = serverCreateExistingSegment(segmentId);
                segments.put(segmentId, segment);
            }
            return segment;
        }
    }

    /**
     * The enumeration comes straight from the server; the segment cache is not consulted.
     */
    public com.zenvenix.DatabaseSegmentEnumeration getSegments() {
        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(ObjectStore.READONLY);
    
            /* Make the server call that implements this operation. */
            return serverGetSegments();
        }
    }
    
    /**
     * Subclasses supply the server this database talks to.
     */
    protected abstract Server getServer();
    
    /**
     * Does not call checkCurrent: it returns null when the session is no longer active instead of
     * throwing.
     */
    public Session getSession() {
        synchronized (om) {
            if (!om.isActive()) {
                return null;
            } else {
                return om;
            }
        }
    }

    /**
     * Needs an active transaction of any kind, not a particular mode.
     */
    public long getSizeInBytes() {
        synchronized (om.checkCurrent()) {
            Transaction.assureTransaction();
            return serverGetSizeInBytes();
        }
    }

    /**
     * Editions PSE and PSE_PRO reject this. It needs a compatible transaction and a compatible
     * database.
     */
    public void installTypes(PersistentTypeSummary ps) {
        // Both the transaction and this database must be compatible with UPDATE before any schema
        // lookup is done.
        synchronized (om.checkCurrent()) {
            int edition = ObjectStore.edition();
            if (edition == ObjectStore.PSE || edition == ObjectStore.PSE_PRO) {
                throw new ObjectStoreException("Forced type installation is not supported in PSE and PSE Pro");
            }

            om.assureTransactionCompatible(ObjectStore.UPDATE);
            om.assureDatabaseCompatible(this, ObjectStore.UPDATE);

            /*
             * Expand the type summary argument to a list of AF class names.
             */
            String[] classes = SchemaManager.closeOverTypeSummary(ps);
            
            /*
             * Make sure the prescribed AF types will have AV types available.
             */
            int[] classAFTypecodes = new int[classes.length];
            // Holds only the non-interface classes, so its length can be less than classes.length.
            // For example, three classes, one of them an interface, give type code arrays of
            // length 3 and 2.
            Vector defaultAVTypecodes = new Vector();
            
            // Each class gets its type code first, and that code is then used to look up the class
            // info and its default AV type code.
            for (int i=0; i<classAFTypecodes.length; i++) {
                classAFTypecodes[i] = om.schemaManager.
                    getClassAFTypeCode(classes[i]);
                /*
                 * Interfaces get no default AV type code.
                 */
                ClassInfo classInfo = om.schemaManager.getClassInfo(classAFTypecodes[i]);
                Class clazz = null;
                // A class named in the summary that cannot be loaded aborts the whole installation
                // as a SchemaException, before the server is called.
                try {
                    clazz = classInfo.getClassDescriptor();
                } catch (ClassNotFoundException e) {
                    throw new SchemaException(e.getMessage());
                }
                // Interfaces keep their AF type code in classAFTypecodes but add nothing to
                // defaultAVTypecodes.
                if(!clazz.isInterface()) {
                    int defaultAVTypeCode = om.schemaManager.getDefaultAVTypeCode(classAFTypecodes[i]);
                    defaultAVTypecodes.addElement(new Integer(defaultAVTypeCode));
                }
            }

            // Now install the types
            serverInstallTypes(classAFTypecodes, convertIntegerVector(defaultAVTypecodes));
        }
    }

    /**
     * Reports false only when the open-mode lookup throws DatabaseNotOpenException; any other
     * exception passes through to the caller.
     */
    public boolean isOpen() {
        synchronized (om.checkCurrent()) {
            try {
                getOpenModeInternal();
                return true;
            } catch (DatabaseNotOpenException e) {
                return false;
            }
        }
    }
    
    /**
     * Old codes 1 and 2 become UPDATE and READONLY. Any other value is passed through unchanged.
     */
    public com.zenvenix.Database open(int oldMode) {
        // For example, oldMode 2 becomes ObjectStore.READONLY and 1 becomes ObjectStore.UPDATE;
        // other values, including the current constants, are passed on unchanged.
        int mode = oldMode;

        if (oldMode == OLD_OPEN_READONLY) {
            mode = ObjectStore.READONLY;
        } else if (oldMode == OLD_OPEN_UPDATE) {
            mode = ObjectStore.UPDATE;
        }
        
        {
            // The session lock is held across both the server open and the relocalization, so no
            // other caller sees the database open before its references are relocalized.
            synchronized (om.checkCurrent()) {
                /* Make the server call that implements this operation.  If
                 * the boolean returned indicates that the database was not
                 * previously opened, tell the ObjectManager to re-localize any
                 * object references outgoing from this newly- affiliated database. */
                alreadyOpen = serverOpenDatabaseByID(mode);
                // alreadyOpen is stored on this object, so the static open(String, int) can read
                // the same flag on the database it gets back.
                if (!alreadyOpen) {
                    om.localizeExportedObjectReferences(this);
                }
                return this;
            }
        }
    }

    /**
     * Static entry that finds the database by name; the mode translation is the same as in
     * open(int).
     */
    public static com.zenvenix.Database open(String name, int oldMode) {
        if (name == null) {
            Utilities.throwNullArgumentException("Database", "open", "name");
        }

        int mode = oldMode;

        if (oldMode == OLD_OPEN_READONLY) {
            mode = ObjectStore.READONLY;
        } else if (oldMode == OLD_OPEN_UPDATE) {
            mode = ObjectStore.UPDATE;
        }

        // A session must be current; a name that is not null is otherwise passed to the server
        // without checks.
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized (om) {
            /* Make the server call that implements this operation.  If the
             * database was not previously opened, tell the ObjectManager to
             * re-localize any object references outgoing from this newly-
             * affiliated database. */
            Database db = om.sv.openDatabase(name, mode);

            // Relies on the database returned by om.sv.openDatabase carrying its alreadyOpen flag.
            if (!db.alreadyOpen) {
                om.localizeExportedObjectReferences(db);
            }
            
            return db;
        }
    }

    /**
     * Opens the database through om.sv.openUpgrade, passing all three arguments unchanged; it
     * makes no argument or transaction checks of its own.
     */
    public static Database openUpgrade(String dbName, boolean hadLongStrings, int upgradeKind) {
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized (om) {
            return om.sv.openUpgrade(dbName, hadLongStrings, upgradeKind);
        }
    }
    
    /**
     * Needs no active transaction and an open database; isOpen may make a server call of its own
     * before serverResync.
     */
    public void resync() {
        synchronized (om.checkCurrent()) {
            Transaction.assureNoTransaction(); 
            
            if (!isOpen()) {
                throw new DatabaseNotOpenException(this);
            }

            /* Make the server call that implements this operation. */
            serverResync();
        }
    }

    /**
     * The server* methods below are the only place where subclass code takes part; callers in this
     * class already hold the session lock and have made their checks.
     */
    public abstract void serverAcquireLock(int lockMode, int timeout); 
    
    public abstract void serverAffiliate(int targetDatabaseId, boolean retain);
    
    public abstract boolean serverCheckSegment (int segmentId);

    public abstract void serverClose(); 
    
    public abstract com.zenvenix.imp.Segment serverCreateExistingSegment(int segmentId);
    
    public abstract com.zenvenix.imp.Segment serverCreateNewSegment();

    public abstract void serverCreateRoot(String name, byte[] oid);

    public abstract int serverDatabaseOpenMode();

    public abstract void serverDestroy();
    
    public abstract void serverDestroyObject(ObjectReference reference);

    public abstract void serverDestroyRoot(String name);

    public abstract MutatingObjRef serverExportObject(ObjectReference reference,
                                                      int exportId);
    
    public abstract Properties serverGC(Properties report); 
    
    public abstract Iterator serverGetAffiliatedDatabases();

    public abstract int serverGetDefaultSegmentId();

    /**
     * Returns -1 here, which show takes to mean the count is not available and so prints no
     * destroyed-object line.
     */
    public int serverGetNDeadObjects() {
        return -1;
    }

    public abstract byte[] serverGetRoot(String name);

    public abstract Enumeration serverGetRootValues();
    
    public abstract Enumeration serverGetRoots ();

    public abstract int serverGetSchemaClassCount();
    public abstract String[] serverGetSchemaClasses();
    public abstract String serverGetSchemaString();

    public abstract com.zenvenix.DatabaseSegmentEnumeration serverGetSegments();
    
    public abstract long serverGetSizeInBytes();

    public abstract void serverInstallTypes(int[] classAFTypecodes, 
                                            int[] defaultAVTypecodes);

    public abstract boolean serverOpenDatabaseByID(int mode);

    public abstract void serverResync();

    public abstract void serverSetDefaultSegmentId(int segId);

    public abstract void serverSetRoot(String name, byte[] oid);
    
    /**
     * Rehashes every OSHashtable in every segment, and every OSTreeSet too when whichProduct() is
     * not PSE, only when hadLongStrings is set and upgradeKind is Upgrade.STRING_HASH.
     */
    public void serverUpgrade(boolean hadLongStrings, boolean commitUpgradeTxns, int upgradeKind) {
        // Only this combination does anything; for any other arguments the method returns at once
        // without touching the database.
        if (hadLongStrings && upgradeKind == Upgrade.STRING_HASH) {
            /* read the property com.zenvenix.imp.Database.abortUpgradeTxn; if it is present, 
             * abort the transaction at that checkpoint */
            int abortUpgradeTxn = 
                Integer.parseInt(om.getProperty("com.zenvenix.imp.Database.abortUpgradeTxn", "-1")); 
            com.zenvenix.DatabaseSegmentEnumeration i = getSegments();
            Vector v = new Vector();  // can't hold on to the enumeration while checkpointing
            while (i.hasMoreElements()) {
                v.addElement(i.nextElement());
            }
            // checkPoint starts at 1 and is incremented before each comparison. For example, a
            // property value of 3 aborts after the second checkpoint: the first makes it 2 and the
            // second makes it 3.
            int checkPoint = 1, sz = v.size();
            for (int s = 0; s < sz; s++) {
                Segment seg = (Segment) v.elementAt(s);
                // The OSHashtable Class object is loaded once and cached in the static field;
                // OSTreeSet below is looked up again for each segment.
                Iterator hashSnics = seg.getObjects(oSHashtableClass != null
                                                    ? oSHashtableClass
                                                    : (oSHashtableClass = classForName("com.zenvenix.util.OSHashtable")));
                while (hashSnics.hasNext()) {

                    OSHashtable next = (OSHashtable) hashSnics.next();
                    // Empty tables are not rehashed, but they still get a checkpoint when
                    // commitUpgradeTxns is true.
                    if (next.size() != 0) {
                        next.rehash();
                    }

                    if (commitUpgradeTxns) {
                        // RETAIN_HOLLOW commits after each object, so a long upgrade is split into
                        // many smaller transactions.
                        Transaction.current().checkpoint(ObjectStore.RETAIN_HOLLOW);
                        if (++checkPoint == abortUpgradeTxn) {
                            throw new FatalApplicationException("Aborting upgrade transaction, for testing.");
                        }
                    }
                }

                // Tree sets are rehashed only when the product is not PSE, and each of them counts
                // toward the same checkpoint counter as the hash tables.
                if (ObjectStore.whichProduct() != ObjectStore.PSE) {
                    Class cls = null;
                    try {
                        cls = Class.forName("com.zenvenix.util.OSTreeSet");
                    } catch (ClassNotFoundException e) {
                        throw new FatalInternalException(e.toString());
                    }
                    hashSnics = seg.getObjects(cls);
                    while (hashSnics.hasNext()) {
                        ((OSTreeSet)hashSnics.next()).rehash();
                        if (commitUpgradeTxns) {
                            Transaction.current().checkpoint(ObjectStore.RETAIN_HOLLOW);
                            if (++checkPoint == abortUpgradeTxn) {
                                throw new FatalApplicationException("Aborting upgrade transaction, for testing.");
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Needs only a read-compatible transaction; the segment must belong to this very database
     * object, compared by reference.
     */
    public void setDefaultSegment(com.zenvenix.Segment segment) {
        if (segment == null) {
            Utilities.throwNullArgumentException("Database", "setDefaultSegment", "segment");
        }

        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(ObjectStore.READONLY);	    
            
            if (segment.getDatabase() != this) {
                throw new IllegalArgumentException("Attempt to set the default segment of database " 
                                                   + name + " to a segment in a different database.");
            }

            /* Make the server call that implements this operation. */
            serverSetDefaultSegmentId( segment.getSegmentId() );
        }
    }

    
    /**
     * Lets code in this package set the cached mode directly, without a server call.
     */
    void setOpenModeInternal(int openMode) {
        this.openMode = openMode;
    }
    
    /**
     * Unlike createRoot, this replaces an existing root or creates a missing one; the lookup does
     * not change the outcome.
     */
    public void setRoot(String name, Object object) {
        if (name == null) {
            Utilities.throwNullArgumentException(
                                                              "Database", "setRoot", "name");
        }

        synchronized (om.checkCurrent()) {
            byte[] oid;
        
            om.assureTransactionCompatible(ObjectStore.UPDATE);

            try {
                getRoot(name);
            } catch (ObjectNotFoundException e) {
                // The root doesn't already exist.  That's ok.
            }

            oid = verifyRootSetValue(name, object);
            /* Make the server call that implements this operation. */
            serverSetRoot(name, oid);
        }
    }

    /**
     * showCops forces showPages on before the segments are printed, so cop output always comes
     * with page output.
     */
    public void show(PrintStream out, 
                     boolean showPages, boolean showCops, Query query) {
        if (out == null) {
            Utilities.throwNullArgumentException("Database", "show", "out");
        }
        synchronized (om.checkCurrent()) {
            // Needs an active transaction, then rejects the PSE product, then checks that the
            // database is open, all before anything is written to out.
            Transaction.assureTransaction();
            
            if (ObjectManager.whichProduct() == ObjectStore.PSE) {
                throw new FatalApplicationException("\ncom.odi.Database.show" + toolNotAvailable);
            }
            
            if (!isOpen()) {
                throw new DatabaseNotOpenException(this);
            }
            out.println("Name: " + getPath() + "\n");
            
            /* Evict all objects, to clean out previous transactions. */
            ObjectStore.evictAll(ObjectStore.RETAIN_READONLY);
        
            showRoots(out); 
            
            
            // A negative count, as the base method returns, means no destroyed-object line is
            // printed.
            int numDeadObj = serverGetNDeadObjects();
            if (numDeadObj >= 0) {
                out.println("\nDestroyed Objects: " + numDeadObj + "\n");
            }
            
            /* Now print segment info. */
            com.zenvenix.DatabaseSegmentEnumeration segments = this.getSegments();
            // With no segments, a single message is printed and out is not flushed.
            if (segments.hasMoreElements()) {
                if (showCops) { showPages = true; } 
                while (segments.hasMoreElements()) { 
                    ((Segment)segments.nextElement()).showSeg(out, showPages, showCops, query);
                }
                out.flush();
            } else {
                out.println("There are no segments.\n");
            }
        }
    }    

    /**
     * Walks the roots twice: first to count them and choose the heading, then to print each one.
     * For example, with 2 roots it prints "There are 2 roots:" followed by two lines.
     */
    void showRoots(PrintStream out) {
        /* Get the roots. */
        int i = 0;
        com.zenvenix.DatabaseRootEnumeration roots = this.getRoots();
        while (roots.hasMoreElements()) {
            roots.nextElement();
            i++;
        }
        switch (i) {
        case 0:
            out.println("There are no roots.\n");
            return;
        case 1:
            out.println("There is one root:\n");
            break;
        default:
            out.println("There are " + i + " roots:\n");
        }
        roots = this.getRoots();
        while (roots.hasMoreElements()) {
            String rootName = (String)roots.nextElement();
            // A root whose target cannot be found is still listed, as "(not found)", instead of
            // stopping the listing.
            boolean foundRoot = true;
            Object rootObject = null;
            try {
                rootObject = getRoot(rootName);
            } catch (ObjectNotFoundException e) {
                foundRoot = false;
            }
            out.print(" Name: " + rootName + "   Type: ");
            if (!foundRoot) {
                out.println("(not found)");
            } else if (rootObject == null) {
                out.println("(null)");
            } else if (rootObject instanceof com.zenvenix.UnregisteredType) {
                out.println(((com.zenvenix.UnregisteredType)rootObject).getTypeName());
            } else {
                out.println(Utilities.userClassName(rootObject.getClass().getName()));
            }
        }
        out.println("");
    }

    /**
     * For a non-null object: a transient object that is not immediate is migrated into the default
     * cluster of the default segment; an immediate one that is persistent is evicted read-only.
     * Any persistent result must live in this database. The reference bytes are written even when
     * object is null.
     */
    private byte[] verifyRootSetValue(String name, Object object) {
        om.assureTransactionCompatible(ObjectStore.UPDATE);
	byte[] ret;
        // Each branch updates the persistent flag so that the database check below runs whenever
        // the object ends up persistent.
        if (object != null) {
            boolean persistent = om.isPersistentObject(object);
            if (!om.isImmediateObject(object, true)) {
                if (!persistent) {
                    ObjectStore.migrate(object, 
                                                     getDefaultSegment().getDefaultCluster(), false);
                    persistent = true;
                }
            } else if (persistent) {
                ObjectStore.evict(object, ObjectStore.RETAIN_READONLY);
            }
    
            if (persistent) {
                // Make sure the object is associated with this database.
                ObjectReference ref = om.getObjRef(object);
                int objDBId = ObjRefUtils.getDatabaseId(ref);
                // The root must not point into another database; the message names the object's
                // database, segment, cluster and location to help find it.
                if (databaseId != objDBId) {
                    throw new DatabaseException("Attempt to associate an object with a database root in a different database.\n" +
                                                "The object of type " +
                                                ObjRefUtils.typeString(ref) +
                                                " in database \"" +
                                                com.zenvenix.Database.of(object).getPath() +
                                                "\", segment " +
                                                com.zenvenix.Segment.of(object).getSegmentId() +
                                                "\", cluster " +
                                                com.zenvenix.Cluster.of(object).getClusterId() +
                                                ", location " +
                                                ref.getLocation() +
                                                ", was being associated with the database root named \"" +
                                                name + "\" in database \"" +
                                                this.getPath() + "\".");
                }

                // Only the OBJECTSTORE product exports the object, with no specific export id.
                if (om.product == ObjectStore.OBJECTSTORE) {
                    om.exportObject(object, ObjectManager.NO_EXPORT_ID);
                }
            }
	}

        // The buffer is exactly one reference wide, matching what getRoot reads back at offset 0.
        ret = new byte[om.objectAccess.referenceSize];
        om.putJavaReference(ret, 0, object, (com.zenvenix.imp.Cluster) 
                            getDefaultSegment().getDefaultCluster(), true);

	return ret; 
    }

}
