package com.zenvenix.imp.pro;

import com.zenvenix.AbortException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;
import com.zenvenix.imp.DatabaseIdAndMode;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.imp.Version;
import com.zenvenix.odmg.Bag;
import com.zenvenix.odmg.List;
import com.zenvenix.odmg.Set;
import com.zenvenix.odmg.VArray;
import com.zenvenix.odmg.pro.BagOfObject;
import com.zenvenix.odmg.pro.ListOfObject;
import com.zenvenix.odmg.pro.SetOfObject;
import com.zenvenix.odmg.pro.VArrayOfObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Interface between ObjectStore and the underlying storage system.
 */
public final class Server extends com.zenvenix.imp.Server {
    /* ******************************************************************* */
    /*                        Fields                                       */
    /* ******************************************************************* */

    public ObjectTable  objectTable; /* The ObjectTable. */
    SchemaManager  schemaManager;
    Hashtable      databasesByName = new Hashtable(); /* The names of the open databases. */
    Database       currentDatabase = null;  /* The Database that is open now, or null if none. */
    int            nextDatabaseId = 1; /* The ID for the next Database to open. */
    /**
     * Read and replaced as-is by the autoOpenMode accessors; the value is never checked.
     */
    int autoOpenMode = ObjectStore.UPDATE;

    /** The id of the next transaction to be started */
    private long nextTransactionId = 1;

        /** Used to enforce the PSE (single-database) rule. */
    private static boolean oneExists = false;
    /**
     * Set only by the instance that claimed oneExists, so only that instance clears the flag at
     * shutdown.
     */
    private      boolean    isPSE            = false;

    /** Should PSE disable object caching across transactions */
    private boolean disableCrossTransactionCaching = true;

    /* ******************************************************************* */
    /*                    Package-only Methods                             */
    /* ******************************************************************* */

    /**
     * This is called whenever a serious IO problem occurs.
     */
    void IOFailure(IOException ie) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The PrintWriter buffers, so flush must run before b is read, or the trace may be missing
        // from the message.
        PrintWriter pw = new PrintWriter(b);
        ie.printStackTrace(pw);
        pw.flush();
        String reason = "An I/O exception occurred.\nStack trace at point of original failure:\n*****************************************\n" + b + "*****************************************\n";
        // Always throws, keeping ie as the cause. Callers' code after an IOFailure call is never
        // run.
        throw new AbortException(reason, ie);
    }

    /**
        This is called whenever a new transaction needs a unique id
        to distinguish it from all other transactions.
        Once assigned, this id does not change.
        The id is guaranteed to be unique while this object manager is alive.
    */
    long allocateTransactionId() {
        // Post-increment, so the first id is 1, then 2. A long does not wrap within any real
        // number of transactions.
        return nextTransactionId++;
    }

    /*
    ** Methods that ObjectStore calls
    */

    public SchemaManager debugGetSchemaManager() { return schemaManager; /* For debugging use only. */ }

    /**
     * Fills ref in place from its own location and place.
     */
    public void elaborateLocalLazyReference(MutatingObjRef ref, boolean lazyList) { try { objectTable.getObjRef(ref.location, ref.place, ref); } catch (IOException ie) { IOFailure(ie); } }

    /**
     * Both methods return the inverse of disableCrossTransactionCaching. With the default "true",
     * barriers are raised between transactions and cached objects are reported invalid.
     */
    public boolean leaveBarriersDownAcrossTransactions() { return !disableCrossTransactionCaching; }

    public boolean objectValid(ObjectReference obj) { return !disableCrossTransactionCaching; }

    public com.zenvenix.Database getCurrentDatabase() { return currentDatabase; }

    /* ******************************************************************* */
    /*                   Initialization                                    */
    /* ******************************************************************* */

    /**
     * Initializes the server.
     */
    public void initialize(ObjectManager om, String host, boolean isEDS, Properties plist) {
        // isEDS false is the PSE mode, which allows one instance per class loader through the
        // static oneExists flag. oneExists stays true even if a step below throws; only
        // serverShutdown clears it.
        if (!isEDS) {
            if (oneExists)
                throw new FatalApplicationException("PSE allows only one object manager at a time");
            oneExists = true;
            isPSE = true;
        }

        this.om = om; /*< The enclosing ObjectManager. */
        schemaManager = new SchemaManager(this);
        ObjectAccess8ByteObjRefFormat objAccess = new ObjectAccess8ByteObjRefFormat(this);
        om.setSMandOA(schemaManager, objAccess);

        // The base class and this class must both be at major version 3; a mismatch stops
        // initialization here.
        if (com.zenvenix.imp.Server.currentMajorVersion() != 3) {
            String prodName = isEDS ? "PSE Pro" : "PSE";
            throw new FatalApplicationException("Attempt to use the incorrect version of the " + prodName + " classes.  Maybe there are inconsistent versions of the OSJI and " + prodName + " zip files in your CLASSPATH?  The " + prodName + " server class version was " + 3 + " and the base server class version was " + com.zenvenix.imp.Server.currentMajorVersion() + ".");
        }

        try {
            // Loaded by name, so each table class need only be on the classpath in the mode that
            // uses it.
            String className = isEDS ? "com.zenvenix.imp.pro.ObjectTableWithRecovery" : "com.zenvenix.imp.pro.ObjectTable";
            Class objectTableClass = Utilities.findClass(className);
            objectTable = (ObjectTable) objectTableClass.newInstance();
        }
        catch (ClassNotFoundException cnfe) { throw new FatalInternalException("Couldn't create ObjectTable instance: " + cnfe); }
        catch (InstantiationException cnfe) { throw new FatalInternalException("Couldn't create ObjectTable instance: " + cnfe); }
        catch (IllegalAccessException cnfe) { throw new FatalInternalException("Couldn't create ObjectTable instance: " + cnfe); }
        // objAccess was built before the table existed, so it is linked to the table only after
        // init.
        objectTable.init(schemaManager, objAccess, plist);
        objAccess.setObjectTable(objectTable);

        String productName = "ObjectStore " + (isEDS ? "PSE Pro" : "PSE") + " for Java " + Version.name + " (" + Version.build + ")";
        om.setStorageSystemInfo(productName, productName, 6, 0);

        // Boolean.valueOf gives true only for "true" in any case; any other value turns caching
        // on.
        disableCrossTransactionCaching = Boolean.valueOf(om.getProperty("com.zenvenix.disableCrossTransactionCaching", "true")).booleanValue();
    }

    /** Does nothing. */
    public void initialize(ObjectManager om, String host, String sessionName, int numExpectedSessions, boolean readOnly) { }
    /**
     * PSE does not do caching
     */
    public int getCacheSize() { return -1; }

    /* ******************************************************************* */
    /*                           Server Methods                            */
    /* ******************************************************************* */

    public boolean supportsFullLazyReferences() { return false; }
    /**
     * No caching, so both cache-validity checks below always report false.
     */
    public boolean supportsObjectCaching() { return false; }

    public void join() { }

    public void leave() { }

    public boolean checkCachedObjectsValid() { return false; }
    public boolean checkCachedObjectValid(ObjectReference ref, long txId) { return false; }

    /**
     * Full lazy references are unsupported (supportsFullLazyReferences is false), so every
     * full-lazy entry point throws.
     */
    public void copyFullLazyReferences(ObjectReference src, int srcFrame, ObjectReference dest, int destFrameStart, int numFrames) {
        throw new FatalInternalException("This server does not support com.zenvenix.imp.Server.copyFullLazyReferences().");
    }

    public void nullFullLazyReferences(ObjectReference src, int frameIndex, int count) {
        throw new FatalInternalException("This server does not support com.zenvenix.Server.nullFullLazyReferences().");
    }
    public boolean compareFullLazyReference(ObjectReference src, int frameIndex, ObjectReference dest) {
        throw new FatalInternalException("This server does not support com.zenvenix.imp.Server.compareFullLazyReference().");
    }

    public void setFullLazyReference(ObjectReference src, int frameIndex, ObjectReference newFullLazyRef) {
        throw new FatalInternalException("This server does not support com.zenvenix.imp.Server.setFullLazyReference().");
    }

    public void getFullLazyReference(ObjectReference src, int frameIndex, boolean lazyList, boolean elaborated, MutatingObjRef dest) {
        throw new FatalInternalException("This server does not support com.zenvenix.imp.Server.getFullLazyReference.");
    }

        protected void validateFullLazyRef(ObjectReference src, int frameIndex) {
            throw new FatalInternalException("This server does not support com.zenvenix.imp.Server.validateFullLazyRef().");
        }

    /**
         * This is called whenever a new transaction starts.
         */
    public com.zenvenix.imp.Transaction makeTransaction(int transactionType) { return new Transaction(this, transactionType, om); }

    /**
         * This is called whenever a new Database object is made by the user.
         */
    public com.zenvenix.imp.Database makeDatabase(int databaseNumber, String path, int mode, ObjectManager om) { return Database.get(this, databaseNumber, path, mode, om); }

    /**
         * This is called during the construction of an ODMG implemenation.
         */
    public com.zenvenix.imp.GenericObject makeGenericObject() { return new GenericObject(om); }

    /**
         * Checks the database access for the lock and that the object is live.
         */
    public void serverAcquireLock(ObjectReference o, int lockType, int timeout) {
        if (lockType == ObjectStore.UPDATE) currentDatabase.assureUpdate("acquire an update lock on an object");
        else currentDatabase.assureRead("acquire a lock on an object");
        // Runs only after the access check has passed.
        objectTable.checkLive(o.getLocation());
    }

    public void serverClassBecome(Hashtable classMap) { currentDatabase.assureUpdate("ObjectStore._classBecome()");
                                                        schemaManager.doClassBecome(classMap); }

    public Bag serverCreateBag(com.zenvenix.odmg.Database db) { return new BagOfObject(db); }

    public int serverCreateDatabase(String pathName, int fileMode, int installAction) { return Database.serverCreateDatabase(this, pathName, fileMode, om); }

    /** This really creates a <em>place</em> for an object, higher levels of code actually create objects.
    */
    public ObjectReference serverCreateEmptyObject(com.zenvenix.imp.Cluster cluster, Object object, int typeCode, int arrayElementCount, int hint) {
        int linearRepSize = schemaManager.linearRepSize(typeCode, arrayElementCount);
        int location = 0;
        // If allocation fails, IOFailure throws, so location never stays 0 on return.
        try { location = objectTable.allocateObject(linearRepSize, typeCode, hint); }
        catch (IOException e) { IOFailure(e); }
        // Without a Java object, the reference is made mutating and holds no object.
        return (object == null
                ? om.objRefFactory.createMutating(cluster, location, typeCode, arrayElementCount)
                :  om.objRefFactory.create(object, cluster, location, typeCode, arrayElementCount));
    }

    public List serverCreateList(com.zenvenix.odmg.Database db) { return new ListOfObject(db); }

    public Set serverCreateSet(com.zenvenix.odmg.Database db) { return new SetOfObject(db); }

    public VArray serverCreateVArray(com.zenvenix.odmg.Database db) { return new VArrayOfObject(db); }

    public void serverDeleteClass(String className) { currentDatabase.assureUpdate("ObjectStore._deleteClass()");
                                                      schemaManager.doDeleteClass(className); }

    public void serverEvolveSchema(String dbName, String workdbName) {
        // This is not yet implemented in the Pro product.
        throw new ObjectStoreException("com.zenvenix.imp.pro.Server.serverEvolveSchema() not yet implemented");
    }

    /**
         * Return the value of Segment.autoOpenMode.
         */
    public int serverGetAutoOpenMode() { return autoOpenMode; }

    /**
         * Collect performance counters.
         */
    protected void serverGetCounters(Properties props, boolean clear) {
        // With no open database, props is left unchanged.
        if (currentDatabase != null) objectTable.getCounters(props, clear); }

    /**
         * Return the ID of the Database with a given pathname.
         */
    public int serverGetDatabaseId(String pathName) { try { if (currentDatabase != null &&
                                                          (pathName.equals(currentDatabase.getPath()) || (new File(currentDatabase.getPath())).getCanonicalPath().equals((new File(pathName)).getCanonicalPath()))
                                                          ) return currentDatabase.getDatabaseId(); } catch (IOException ie) { }
                                                      // The raw strings are compared first, then the
                                                      // canonical paths, so "./a.odb" matches its absolute
                                                      // form. An IOException from canonicalizing is
                                                      // ignored and reported as the database not being
                                                      // open.
                                                      throw new DatabaseNotOpenException("The database " + pathName + " is not open.");
    }

    /**
         * Returns the encoded reference of the object at the given location
         * in the open database.
         *
         * @throws  com.zenvenix.AbortException if an I/O error occurs
         * @throws  com.zenvenix.DatabaseNotOpenException if there is no open database
         *          to contain the exported object
         * @throws  com.zenvenix.ObjectNotFoundException if the segment ID and cluster ID
         *          are not valid
         */
    public byte[] serverGetExtRef(int dbId, int segmentId, int clusterId, int location) {
        if (currentDatabase == null) throw new DatabaseNotOpenException("Attempt to acquire a lock on a segment when database is not open.");
        // Only segment 0 and cluster 0 exist in a database here.
        if (segmentId != 0) throw new ObjectNotFoundException("The segment id " + segmentId + " is illegal.");
        if (clusterId != 0) throw new ObjectNotFoundException("The cluster id " + clusterId + " is illegal.");
        currentDatabase.assureRead("get an external reference");
        // Sized for exactly one encoded reference.
        byte[] buf = new byte[om.objectAccess.referenceSize];
        try {
                    ObjectReference ref = objectTable.getObjRef(location, currentDatabase.theSegment.theCluster, om.objRefFactory.createMutating());
                    om.objectAccess.encodeObjRef(buf, 0, ref);
        } catch (IOException ex) { IOFailure(ex); }
        return buf;
    }


        /**
         * Return the name of the Database with a given ID.
         * Entry point for Database.getPath().
         */
    public String serverGetPathname(int databaseId) {
        // Only the open database's ID maps to a path; any other ID is an internal error.
        if (databaseId == currentDatabase.getDatabaseId()) return currentDatabase.getPath();
        else throw new FatalInternalException("Getting a pathname for a closed database ID.");
    }

    public int serverGetStorageOffset(ObjectReference objRef) {
        return objectTable.getStorageOffset(objRef.getLocation());
    }

    /**
         * The transaction priority is always 0.
         */
    protected int serverGetTransactionPriority() { return 0; }

    /**
         * Entry point for ObjectStore._instanceBecome().
         */
    public void serverInstanceBecome(ObjectReference otherRef, ObjectReference thisRef) { currentDatabase.assureUpdate("ObjectStore._instanceBecome()");
                                                                                                    objectTable.doInstanceBecome(otherRef.getLocation(), thisRef.getLocation()); }

    public boolean serverOpenDatabase(String path, int openMode, DatabaseIdAndMode databaseIdAndMode) { return Database.serverOpenDatabaseByName(this, path, openMode, om, databaseIdAndMode); }

    public int serverOpenUpgrade(String dbName, boolean hadLongStrings, int upgradeKind) { return Database.openDatabaseForUpgrade(this, dbName, om, upgradeKind); }

    public void serverRenameClass(String oldClassName, String newClassName) { currentDatabase.assureUpdate("ObjectStore._renameClass()");
                                                              schemaManager.doRenameClass(oldClassName, newClassName); }

    /**
     * Set the value of Segment.autoOpenMode.
     */
    public void serverSetAutoOpenMode(int mode) { autoOpenMode = mode; }

    /**
         * Setting the transaction priority is ignored.
         */
    protected void serverSetTransactionPriority(int priority) { }

    /**
     * Releases the one-instance claim, closes the table, forgets all names and drops the table.
     * Later calls that use objectTable need a new initialize.
     */
    public void serverShutdown(Session s) { if (oneExists && isPSE) oneExists = false;
                                            try { if (objectTable != null) objectTable.closeDatabase(s); } catch (IOException ie) { IOFailure(ie); }
                                            databasesByName.clear();
                                            objectTable = null;
    }

    public void serverWriteLock(ObjectReference obj) { currentDatabase.assureUpdate("write lock an object"); }

    public boolean needObjectSizeForGetObjects() { return true; }

    /**
     * A null handle is accepted and ignored.
     */
    protected void validate(ObjectReference obj, boolean commitSemantics) {  if (ObjRefUtils.isNull(obj)) return; try { objectTable.validate(obj.getLocation(), obj.getAFTypeCode()); } catch (IOException ie) { IOFailure(ie); } }
}
