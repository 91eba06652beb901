/*
 * Sends each database operation to the native server, passing databaseId. Results come back as
 * ids, encoded references or name arrays, and are wrapped in this library's objects: Segment,
 * DatabaseSegmentEnumeration, Java references from om, and databases looked up through the server.
 * Open modes are checked by the Server before opening, except DEFAULT, which goes to the server
 * unchecked. The only state kept here is the server and what the base class holds.
 */
package com.zenvenix.imp.dbms.sp;

import com.zenvenix.LockTimeoutException;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.DatabaseSegmentEnumeration;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * A database kept by the native server. Every operation is a call into the server, which checks
 * the open mode and the transaction itself.
 */
public final class Database extends com.zenvenix.imp.Database {

    /**
     * Kept so affiliated database ids can be looked up and open modes checked.
     */
    private final Server server;

    /**
     * The open mode is not kept here: serverDatabaseOpenMode asks the server for it.
     */
    Database(Server server, int databaseId, String path, int openMode, ObjectManager om) {
        super(databaseId, path, om);
        this.server = server;
    }

    protected com.zenvenix.imp.Server getServer() {
        return server;
    }

    public void serverAcquireLock(int lockMode, int timeout) {
        LockTimeoutException e = acquireLockInternal(databaseId, lockMode, timeout);
        // As for objects, the server returns the timeout instead of throwing it.
        if (e != null)
            throw e;
    }

    public void serverAffiliate(int targetDatabaseId, boolean retain) {
        affiliateInternal(databaseId, targetDatabaseId, retain);
    }

    public boolean serverCheckSegment(int segmentId) {
        return checkSegmentInternal(databaseId, segmentId);
    }

    public void serverClose() {
        closeInternal(databaseId);
    }

    public com.zenvenix.imp.Segment serverCreateExistingSegment(int segmentId) {
        // No native call: an existing segment is just wrapped by its id, while
        // serverCreateNewSegment first asks the server to allocate one.
        return new Segment(this, segmentId, om);
    }

    public com.zenvenix.imp.Segment serverCreateNewSegment() {
        return new Segment(this, createSegmentInternal(databaseId), om);
    }

    public void serverCreateRoot(String name, byte[] oid) {
        createRootInternal(databaseId, name, oid);
    }

    public int serverDatabaseOpenMode() {
        return openModeInternal(databaseId);
    }

    public void serverDestroy() {
        destroyInternal(databaseId);
    }

    public void serverDestroyRoot(String name) {
        destroyRootInternal(databaseId, name);
    }

    public void serverDestroyObject(ObjectReference ref) {
        // The object is named only by its database, segment, cluster and location; its type code
        // is not sent.
        destroyObjectInternal(ObjRefUtils.getDatabaseId(ref), ObjRefUtils.getSegmentId(ref),
                              ObjRefUtils.getClusterId(ref), ref.getLocation());
    }

    /**
     * Returns the exported form of the object: its segment as placement and the export id the
     * server assigned as location.
     */
    public MutatingObjRef serverExportObject(ObjectReference ref, int exportId) {
        // The server takes the requested export id and returns the id that becomes the new
        // reference's location; the type code and element count are copied from ref.
        int id = exportObjectInternal(ObjRefUtils.getDatabaseId(ref), ObjRefUtils.getSegmentId(ref),
                                      ObjRefUtils.getClusterId(ref), ref.getLocation(), exportId);
        return om.objRefFactory.createMutating(ObjRefUtils.getSegment(ref), id,
                                               ref.getAFTypeCode(), ref.getArrayElementCount());
    }

    public Properties serverGC(Properties report) {
        // Native code fills the caller's Properties in place, and the same object is returned.
        gcInternal(databaseId, report);
        return report;
    }

    public Iterator serverGetAffiliatedDatabases() {
        // Ids are turned into databases through the server, in the order the server returned them.
        int[] ids = affiliatedDatabasesInternal(databaseId);
        Vector databases = new Vector(ids.length);
        for (int i = 0; i < ids.length; i++)
            databases.addElement(server.getDatabase(ids[i]));
        return databases.iterator();
    }

    public int serverGetDefaultSegmentId() {
        return defaultSegmentIdInternal(databaseId);
    }

    public byte[] serverGetRoot(String name) {
        return rootInternal(databaseId, name);
    }

    public Enumeration serverGetRootValues() {
        byte[][] values = rootValuesInternal(databaseId);
        Vector objects = new Vector(values.length);
        // Each encoded root value is turned into a Java reference from offset 0 now, so the
        // enumeration holds objects, not bytes.
        for (int i = 0; i < values.length; i++)
            objects.addElement(om.getJavaReference(values[i], 0));
        return objects.elements();
    }

    public Enumeration serverGetRoots() {
        // The names are copied into a Vector so an Enumeration can be returned.
        String[] names = rootNamesInternal(databaseId);
        Vector roots = new Vector(names.length);
        for (int i = 0; i < names.length; i++)
            roots.addElement(names[i]);
        return roots.elements();
    }

    public int serverGetSchemaClassCount() {
        return schemaClassCountInternal(databaseId);
    }

    public String[] serverGetSchemaClasses() {
        return schemaClassesInternal(databaseId);
    }

    public String serverGetSchemaString() {
        return schemaStringInternal(databaseId);
    }

    public com.zenvenix.DatabaseSegmentEnumeration serverGetSegments() {
        // The segment ids from the server are wrapped by DatabaseSegmentEnumeration.
        return new DatabaseSegmentEnumeration(om, this, segmentsInternal(databaseId));
    }

    public long serverGetSizeInBytes() {
        return sizeInBytesInternal(databaseId);
    }

    public void serverInstallTypes(int[] classAFTypecodes, int[] defaultAVTypecodes) {
        installTypesInternal(databaseId, classAFTypecodes, defaultAVTypecodes);
    }

    /**
     * DEFAULT, the server's auto-open mode, is resolved by the server.
     */
    public boolean serverOpenDatabaseByID(int mode) {
        // Any mode other than DEFAULT is checked first, so an invalid mode throws
        // IllegalArgumentException before the native open is tried.
        if (mode != ObjectStore.DEFAULT)
            server.checkOpenMode(mode);
        return openInternal(databaseId, mode);
    }

    public void serverResync() {
        resyncInternal(databaseId);
    }

    public void serverSetDefaultSegmentId(int segmentId) {
        setDefaultSegmentIdInternal(databaseId, segmentId);
    }

    public void serverSetRoot(String name, byte[] oid) {
        setRootInternal(databaseId, name, oid);
    }

    /**
     * The natives are static and take the database id on every call; this object passes its own
     * databaseId, or ids taken from a reference.
     */
    private static native LockTimeoutException acquireLockInternal(int dbId, int lockMode, int timeout);
    private static native void affiliateInternal(int dbId, int targetDbId, boolean retain);
    private static native int[] affiliatedDatabasesInternal(int dbId);
    private static native boolean checkSegmentInternal(int dbId, int segId);
    private static native void closeInternal(int dbId);
    private static native void createRootInternal(int dbId, String name, byte[] oid);
    private static native int createSegmentInternal(int dbId);
    private static native int defaultSegmentIdInternal(int dbId);
    private static native void destroyInternal(int dbId);
    private static native void destroyRootInternal(int dbId, String name);
    private static native void destroyObjectInternal(int dbId, int segId, int clusterId, int location);
    private static native int exportObjectInternal(int dbId, int segId, int clusterId, int location, int exportId);
    private static native void gcInternal(int dbId, Properties report);
    private static native void installTypesInternal(int dbId, int[] classAFTypecodes, int[] defaultAVTypecodes);
    private static native boolean openInternal(int dbId, int mode);
    private static native int openModeInternal(int dbId);
    private static native void resyncInternal(int dbId);
    private static native byte[] rootInternal(int dbId, String name);
    private static native String[] rootNamesInternal(int dbId);
    private static native byte[][] rootValuesInternal(int dbId);
    private static native int schemaClassCountInternal(int dbId);
    private static native String[] schemaClassesInternal(int dbId);
    private static native String schemaStringInternal(int dbId);
    private static native int[] segmentsInternal(int dbId);
    private static native void setDefaultSegmentIdInternal(int dbId, int segId);
    private static native void setRootInternal(int dbId, String name, byte[] oid);
    private static native long sizeInBytesInternal(int dbId);
}
