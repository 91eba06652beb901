/*
 * Wraps com.zenvenix.Database, converting ODMG open modes to ObjectStore modes on open and mapping
 * ODMG name binding onto database roots. The static factories create and open are the only way to
 * build an instance; the other methods forward to the wrapped database.
 */
package com.zenvenix.odmg;

/**
 * Thin wrapper over com.zenvenix.Database that takes ODMG open-mode constants.
 */
public final class Database {

    /**
     * open accepts only the three nonzero modes; notOpen or any other value makes getOSConstant
     * throw ODMGException.
     */
    public static final int notOpen = 0;

    public static final int openReadOnly = 1;

    public static final int openReadWrite = 2;

    public static final int openExclusive = 3;

    private com.zenvenix.Database db;

private Database(String path, int mode, boolean create) {
    if (create)
	db = com.zenvenix.Database.create(path,mode);
    else
	db = com.zenvenix.Database.open(path,mode);
    }

/**
 * Replaces the root of that name if it exists; if setRoot reports no such root, a new root is
 * created, so bind works for both new and existing names.
 */
public void bind(Object obj,String name) {
    try {
	db.setRoot(name,obj);
	}
    catch (com.zenvenix.DatabaseRootNotFoundException e) {
	db.createRoot(name,obj);
	}
    }
public void close() {
	db.close();
    }

public static Database create(String path, int mode) {
    return new Database(path,mode,true);
    }

public com.zenvenix.Database getODIDatabase() {
	return db;
    }

// Maps an ODMG open mode to the ObjectStore open mode value.
private static int getOSConstant(int mode) {
    switch (mode) {
	case openReadOnly:
	    return com.zenvenix.ObjectStoreConstants.READONLY;
	case openReadWrite:
	    return com.zenvenix.ObjectStoreConstants.UPDATE;
	// openExclusive gets the same ObjectStore mode as openReadWrite.
	case openExclusive:
	    return com.zenvenix.ObjectStoreConstants.UPDATE;
	default:
	    throw new ODMGException("Invalid Open Mode");
	}
    }

/**
 * Throws DatabaseRootNotFoundException when no root has that name.
 */
public Object lookup(String name) throws com.zenvenix.DatabaseRootNotFoundException {
    return db.getRoot(name);
    }

public static Database open(String path, int mode) {
    // An invalid mode fails here, before any database is opened.
    mode = getOSConstant(mode);
    return new Database(path,mode,false);
    }

public void unbind(String name) throws com.zenvenix.DatabaseRootNotFoundException {
    db.destroyRoot(name);
    }
}
