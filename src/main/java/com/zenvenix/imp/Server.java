/*
 * Abstract base for a storage back end: subclasses supply object creation, lazy references,
 * locking, schema changes and database open or create, while this class keeps one Database object
 * per database id. Databases are cached in two maps, one keyed by id and one by path, and
 * openDatabase, openUpgrade and createDatabase each call the matching server* method to get an id
 * before reusing or building the cached Database. The static create method picks and loads the
 * concrete subclass from properties or by probing the classpath, sets om.product and calls the
 * matching initialize overload.
 */
package com.zenvenix.imp;

import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;

import java.util.Hashtable;
import java.util.Properties;

abstract public class Server {
  
    abstract public void initialize(ObjectManager om, String host, String sessionName, int numExpectedSessions, 
				    boolean readOnly);

    abstract public void initialize(ObjectManager om, String host, boolean isEDS, 
				    Properties plist);

    abstract public void join();
    abstract public void leave();
    abstract public boolean leaveBarriersDownAcrossTransactions();
    
    public abstract ObjectReference serverCreateEmptyObject(Cluster cluster, 
							    Object obj, 
							    int typeCode, 
							    int arrayElementCount, 
							    int hint);

    public abstract com.zenvenix.odmg.Bag serverCreateBag(com.zenvenix.odmg.Database db);
    public abstract com.zenvenix.odmg.List serverCreateList(com.zenvenix.odmg.Database db);
    public abstract com.zenvenix.odmg.Set serverCreateSet(com.zenvenix.odmg.Database db);
    public abstract com.zenvenix.odmg.VArray serverCreateVArray(com.zenvenix.odmg.Database db);

    public abstract GenericObject makeGenericObject();

    public abstract int getCacheSize();
    public abstract void nullFullLazyReferences(ObjectReference src, int frameIndex, int count);
    public abstract void setFullLazyReference(ObjectReference src, int frameIndex, ObjectReference newFullLazyRef);
    public abstract void getFullLazyReference(ObjectReference src, int frameIndex, 
	boolean lazyList, boolean elaborated, MutatingObjRef dest);

    public abstract boolean compareFullLazyReference(ObjectReference src, int frameIndex, 
						     ObjectReference dest);
    public abstract void copyFullLazyReferences(ObjectReference src,
						int srcFrame,
						ObjectReference dest,
						int destFrameStart, 
						int numFrames);

    /**
     * Only local (non-exported) references are accepted; an exported one is an internal error, and
     * a local one simply yields its location.
     */
    public int getLocalLazyReference(ObjectReference ref) {
	if (ObjRefUtils.isExportedForm(ref)) {
	    throw new FatalInternalException("Shouldn't be exported.");
	}
	return ref.getLocation();
    }

    /**
     * Unlike getLocalLazyReference, this does not reject exported references.
     */
    public int serverGetStorageOffset(ObjectReference ref) {
	return ref.getLocation();
    }

    public abstract void elaborateLocalLazyReference(MutatingObjRef ref, boolean lazyList);

    public abstract void serverAcquireLock(ObjectReference obj, int lockType, int timeout);
    public abstract boolean objectValid(ObjectReference obj);

    public abstract void serverWriteLock(ObjectReference obj);

    public abstract void serverRenameClass(String oldClassName, String newClassName);

    public abstract void serverDeleteClass(String className);

    public abstract void serverClassBecome(java.util.Hashtable mappingHashtable);

    public abstract void serverInstanceBecome(ObjectReference otherRef, ObjectReference thisRef);

    public abstract void serverEvolveSchema(String dbName, String workdbName);
 
    protected abstract void validate(ObjectReference obj, boolean commitSemantics);
    protected abstract void validateFullLazyRef(ObjectReference src, int frameIndex);
    protected abstract void serverGetCounters(java.util.Properties props, boolean clear);

    protected abstract int serverGetTransactionPriority();

    protected abstract void serverSetTransactionPriority(int priority);

    public abstract boolean serverOpenDatabase(String path, int openMode, DatabaseIdAndMode databaseIdAndMode);
    public abstract int serverOpenUpgrade(String dbName, boolean hadLongStrings, int upgradeKind);
    public abstract int serverCreateDatabase(String path, int fileMode, int installAction);

    public abstract int serverGetAutoOpenMode();
    public abstract void serverSetAutoOpenMode(int mode);

    public abstract String serverGetPathname(int dbId);
    public abstract int serverGetDatabaseId(String path);
    public abstract byte[] serverGetExtRef(int dbId, int segmentId, int clusterId, int location);

    public abstract void serverShutdown(Session s);

    abstract public boolean checkCachedObjectValid(ObjectReference ref, long txId);
    abstract public boolean checkCachedObjectsValid();

    public abstract boolean supportsObjectCaching();

    public abstract boolean supportsFullLazyReferences();

    /**
     * Defaults to false; a subclass that returns true needs object sizes passed when objects are
     * fetched.
     */
    public boolean needObjectSizeForGetObjects() {
	return false;
    }

    public abstract Transaction makeTransaction(int transactionMode);

    public abstract Database makeDatabase(int databaseId, String databasePath, int openMode,
                                          ObjectManager om);

    /**
     * Reads through the om field, so om must already be set.
     */
    public ObjectAccess getObjectAccess() {
	return om.objectAccess;
    }

    /**
     * The database that serialization places objects in when none was set. Defaults to null;
     * a server with a single open database overrides it.
     */
    public com.zenvenix.Database getCurrentDatabase() {
	return null;
    }

    /**
     * Id-keyed cache of Database objects; the path map beside it can hold several paths for one
     * Database, because getOpenDatabase adds each path it resolves.
     */
    private SimpleHashtable databases = new SimpleHashtable(11);
    private Hashtable pathNamesToDatabaseMap = new Hashtable(11);

    /**
     * On a cache hit the given path and openMode are ignored, so an already cached database keeps
     * its old mode.
     */
    private Database getDatabase(int databaseId, String path, int openMode) {
        Database db = (Database) databases.get(databaseId);
        if (db == null) {
	    db = makeDatabase(databaseId, path, openMode, om);
            databases.put(databaseId, db);
            pathNamesToDatabaseMap.put(db.getPath(), db);
        }
        return db;
    }

    /**
     * On a miss the path comes from the server and the open mode is 0; the entry is stored under
     * db.getDatabaseId(), not the argument.
     */
    public  Database getDatabase(int databaseId) {
        Database db = (Database) databases.get(databaseId);
        if (db == null) {
	    String path = serverGetPathname(databaseId);
            db =  makeDatabase(databaseId, path, 0, om);
            databases.put(db.getDatabaseId(), db);
            pathNamesToDatabaseMap.put(db.getPath(), db);
        }
        return db;
    }

    /**
     * serverOpenDatabase fills the holder with the id and mode and returns whether the database
     * was already open, which is copied to alreadyOpen.
     */
    Database openDatabase(String path, int openFlags) {
	Database db;
	  DatabaseIdAndMode idAndMode = allocateDatabaseIdAndMode();
	  boolean autoOpen = false;
	  try {
	    boolean existed = serverOpenDatabase(path, openFlags, idAndMode);
	    db = getDatabase(idAndMode.getDatabaseId(), path, idAndMode.getOpenMode());
	    db.alreadyOpen = existed;
	  } finally {
	    // Runs even when the open throws, so the holder always goes back to the single saved slot.
	    freeDatabaseIdAndMode(idAndMode);
	  }
	  return db;
	}
    
    /**
     * A newly built entry gets UPDATE mode; a cached one keeps its existing mode.
     */
    Database openUpgrade(String dbName, boolean hadLongStrings, int upgradeKind) {
        int databaseId = serverOpenUpgrade(dbName, hadLongStrings, upgradeKind);
	int openMode = ObjectStore.UPDATE;
        return getDatabase(databaseId, dbName, openMode);
    }

    Database createDatabase(String path, int fileMode, int installAction) {
        int databaseId = serverCreateDatabase(path, fileMode, installAction);
	int openMode = ObjectStore.UPDATE;
        // When the new id is already cached, the existing object is switched to UPDATE in place
        // instead of being replaced, so callers holding it see the change.
        Database db = (Database) databases.get(databaseId);
        if (db != null) {
	  db.setOpenModeInternal(ObjectStore.UPDATE);
        } else {
	  db = makeDatabase(databaseId, path, openMode, om);
	  databases.put(databaseId, db);
	  pathNamesToDatabaseMap.put(db.getPath(), db);
        }
	return db;
    }

    /**
     * Pure lookup: returns null on a miss and never asks the server or builds a Database.
     */
    Database lookupDatabase(int dbId) {
        return (Database) databases.get(dbId);
    }
    
    void shutdown(Session s) {
        serverShutdown(s);
    }

    protected static short currentMajorVersion() {
        return MAJOR_VERSION;
    }

    protected static short currentMinorVersion() {
        return  MINOR_VERSION;
    }

    /**
     * Resolves a path to an open Database, throwing DatabaseNotOpenException if none is found or
     * it is closed.
     */
    Database getOpenDatabase(String path) {
        Database db = (Database) pathNamesToDatabaseMap.get(path);
        if (db == null) {
            //may be the database is open under different name?
            int dbId = serverGetDatabaseId(path);
            db = (Database) databases.get(dbId);
        }
        if ((db == null) || (!db.isOpen())) {
            throw new DatabaseNotOpenException("The database " + path +
                    " is not open in session:" + com.zenvenix.Session.getCurrent().getName());
        } 
        //may be the database is open under different name?
        pathNamesToDatabaseMap.put(path, db);
        return db;
    }

    /**
     * Hands out the one saved holder if present, otherwise a fresh one.
     */
    private DatabaseIdAndMode allocateDatabaseIdAndMode() {
	if (savedDatabaseIdAndMode != null) {
	  return savedDatabaseIdAndMode;
	}
	return new DatabaseIdAndMode();
      }
    
    private void freeDatabaseIdAndMode(DatabaseIdAndMode md) {
	savedDatabaseIdAndMode = md;
      }
    
    /**
     * One-slot cache of the holder used by openDatabase.
     */
    private DatabaseIdAndMode savedDatabaseIdAndMode = null;

    public ObjectManager om;
    // Tries up to two times to load the named class.
    static private Class findClass (String name) {
	// Each success returns at once; only two ClassNotFoundExceptions in a row reach the
	// FatalInternalException.
	for (int i = 0; i < 2; ++i) {
	    try {
		return Class.forName(name);
	    } catch (ClassNotFoundException ce) { }
	}
	throw new FatalInternalException(noImpFoundString);
    }

    /**
     * Picks the Server subclass from com.zenvenix.product or com.zenvenix.env. With neither set, it probes
     * the classpath: ObjectTableWithRecovery means PSE Pro, com.zenvenix.imp.pro.Server alone means
     * PSE, and com.zenvenix.imp.dbms.sp.Server means ObjectStore. If none load, FatalInternalException
     * is thrown.
     */
    static Server create(ObjectManager om, 
			 String pathOrHost, 
			 String sessionName, 
			 int numExpectedSessions, 
			 boolean readOnly) {
      /*
       * Get the property telling us which product to use: PSE, PSE Pro or
       * ObjectStore.  com.zenvenix.product is looked up first, then com.zenvenix.env.
       */
      String envStr = om.getProperty("com.zenvenix.product", null);
      // com.zenvenix.product wins; com.zenvenix.env is read only when product is unset.
      if (envStr == null) {
          envStr = om.getProperty("com.zenvenix.env", null);
      }
      Class client = null;
      Class server = null;
      // With no property, probes run in order: if ObjectTableWithRecovery and pro.Server both load
      // the choice is "PSEPro". If either fails, the same catch retries pro.Server alone for
      // "PSE". Otherwise dbms.sp.Server gives "ObjectStore". Example: ObjectTableWithRecovery
      // present but pro.Server missing falls through both pro probes to dbms.sp.Server,
      // overwriting envStr.
      if(envStr == null)
      {
	      /* 
	       * No product requested - try and find client versions
	       */
	      
	                  try {
                             Class.forName("com.zenvenix.imp.pro.ObjectTableWithRecovery");
                             envStr = "PSEPro";
                             client = Class.forName("com.zenvenix.imp.pro.Server");
			 } catch (ClassNotFoundException e4) {
			    try {
			      client = Class.forName("com.zenvenix.imp.pro.Server");
			      envStr = "PSE";
			    } catch (ClassNotFoundException e3) {			      
                            try {
				server = Class.forName("com.zenvenix.imp.dbms.sp.Server");
				envStr = "ObjectStore";
                           } catch (ClassNotFoundException e) {
                            throw new FatalInternalException(noImpFoundString);
                           }
                        }
		 }
		 
		 
	 }

	Server s;

	try {
        // Values match ignoring case; when the value came from a property, client and server are
        // still null and findClass loads the class.
        if (envStr.equalsIgnoreCase("PSEPro")) {
	    if (client == null)
 	        client = findClass("com.zenvenix.imp.pro.Server");
            om.product = ObjectStore.PSE_PRO; // Set private indicator of productToUse
            // newInstance needs an accessible no-argument constructor; its failures are wrapped
            // below as FatalInternalException.
            s = (Server) client.newInstance();  
	    
            // "PSEPro" and "PSE" both use the Properties overload with the same class, differing
            // only in isEDS being true or false.
            s.initialize(om, pathOrHost, true, om.plist);	    
	  return s;  	    
        }
        else if (envStr.equalsIgnoreCase("PSE")) 
	{
	    if (client == null)
 	        client = findClass("com.zenvenix.imp.pro.Server");
            om.product = ObjectStore.PSE; // Set private indicator of productToUse
            s = (Server) client.newInstance();	    
            s.initialize(om, pathOrHost, false, om.plist);	    
	  return s;  	    
        }
        else if (envStr.equalsIgnoreCase("ObjectStore")) 
	{
	    if (server == null)
 	        server = findClass("com.zenvenix.imp.dbms.sp.Server");
            om.product = ObjectStore.OBJECTSTORE; // Set private indicator of productToUse
            s = (Server) server.newInstance();	    
            // Only ObjectStore takes the initialize with sessionName, numExpectedSessions, readOnly.
            s.initialize(om, pathOrHost, sessionName, numExpectedSessions, readOnly);
	  return s;  	    
        }
        else {
            // Any other value is rejected with IllegalArgumentException, which is not wrapped; the
            // message names com.zenvenix.env even when the value came from com.zenvenix.product.
            String msg = 
		"The com.zenvenix.env value \"" + envStr + "\" was invalid.";	  
            throw new IllegalArgumentException(msg);
	    }
    } catch (InstantiationException e) {
        throw new FatalInternalException("Couldn't create Server instance: " + e);
    } catch (IllegalAccessException e) {
        throw new FatalInternalException("Couldn't create Server instance: " + e);
    }
 
}	
	

     /**
      * Shared by findClass and the classpath probe when no implementation class can be loaded.
      */
     private static String noImpFoundString = 
"\nObjectStore for Java is unable to locate a complete set of\n" +
"class files for either the PSE, PSE Pro, or ObjectStore products.\n" +
"Perhaps some of the .class files have been deleted or there is a\n" +
"problem with your installation.";

    /**
     * Exposed through currentMajorVersion and currentMinorVersion.
     */
    protected final static short MAJOR_VERSION = 3;
    protected final static short MINOR_VERSION = 0;
}
