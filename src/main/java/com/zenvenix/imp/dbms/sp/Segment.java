/*
 * Forwards segment requests to the native server, each naming the segment only by its database id
 * and segmentId. The four serverGetObjects overloads all go through getObjects. It turns an
 * optional type-code bit set into a compact int array and a hint reference into a cluster id and a
 * location, then lets the server fill the caller's buffer and return its count. Cluster wrappers
 * are made locally: an existing cluster by the id given, and a new one with the id the server
 * hands out.
 */
package com.zenvenix.imp.dbms.sp;

import com.zenvenix.LockTimeoutException;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.BitSet;

import java.util.Properties;

/**
 * A segment of a database kept by the native server. The segment also keeps the table of the
 * objects exported from it.
 */
public final class Segment extends com.zenvenix.imp.Segment {

    Segment(com.zenvenix.imp.Database database, int segmentId, ObjectManager om) {
        super(database, segmentId, om);
    }

    /**
     * Returns the object's export id, or -1 when it is not exported.
     */
    public int getExportedObjectId(ObjectReference ref) {
        // Only ref's cluster and location are sent; the database and segment always come from this
        // segment, not from ref.
        return exportedObjectIdInternal(database.getDatabaseId(), segmentId,
                                        ObjRefUtils.getClusterId(ref), ref.getLocation());
    }

    /**
     * Fills locInfo with the cluster id and the location of the object whose export id is the
     * location of ref.
     */
    public void getExportedObjectLocation(ObjectReference ref, int[] locInfo) {
        // ref's location is sent as the export id, so ref must carry an export id rather than an
        // object location.
        exportedObjectLocationInternal(database.getDatabaseId(), segmentId, ref.getLocation(), locInfo);
    }

    public void serverAcquireLock(int lockType, int timeout) {
        // The native call returns the timeout exception instead of throwing it; a null result lets
        // the method return normally, and a non-null one is thrown here as an ordinary Java
        // exception.
        LockTimeoutException e = acquireLockInternal(database.getDatabaseId(), segmentId, lockType, timeout);
        if (e != null)
            throw e;
    }

    public void serverCheckCluster(int clusterId) {
        checkClusterInternal(database.getDatabaseId(), segmentId, clusterId);
    }

    public boolean serverClusterExists(int clusterId) {
        return clusterExistsInternal(database.getDatabaseId(), segmentId, clusterId);
    }

    public com.zenvenix.imp.Cluster serverCreateExistingCluster(int clusterId) {
        // No server call is made, so the cluster id is not checked here against the server.
        return new Cluster(this, clusterId, om);
    }

    public com.zenvenix.imp.Cluster serverCreateNewCluster() {
        // The server creates the cluster and returns its id, which the new wrapper keeps.
        return new Cluster(this, createClusterInternal(database.getDatabaseId(), segmentId), om);
    }

    public void serverDestroy() {
        destroyInternal(database.getDatabaseId(), segmentId);
    }

    public Properties serverGC(Properties properties) {
        // The server writes its report into the caller's Properties, and that same object is
        // returned.
        gcInternal(database.getDatabaseId(), segmentId, properties);
        return properties;
    }

    protected int[] serverGetClusters() {
        return clustersInternal(database.getDatabaseId(), segmentId);
    }

    public int serverGetDefaultClusterId() {
        return defaultClusterIdInternal(database.getDatabaseId(), segmentId);
    }

    public int serverGetObjects(byte[] buffer, com.zenvenix.imp.Cluster cluster, ObjectReference hint) {
        return getObjects(buffer, cluster.getClusterId(), hint, null, false);
    }

    public int serverGetObjects(byte[] buffer, com.zenvenix.imp.Cluster cluster, ObjectReference hint,
                                BitSet AFTs, int[] sizes, boolean isArray) {
        // sizes is not passed on, and isArray becomes the elements flag.
        return getObjects(buffer, cluster.getClusterId(), hint, AFTs, isArray);
    }

    public int serverGetObjects(byte[] buffer, ObjectReference hint) {
        // -1 as the cluster id asks for the whole segment.
        return getObjects(buffer, -1, hint, null, false);
    }

    public int serverGetObjects(byte[] buffer, ObjectReference hint, BitSet AFTs, int[] sizes,
                                boolean isArray) {
        return getObjects(buffer, -1, hint, AFTs, isArray);
    }

    /**
     * Asks the server for the references that follow hint, in cluster -1 meaning the whole
     * segment. The type codes set in AFTs, if given, select the objects (or, with elements, the
     * arrays by their element type); the server needs no sizes.
     */
    private int getObjects(byte[] buffer, int clusterId, ObjectReference hint, BitSet AFTs,
                           boolean elements) {
        // Without AFTs, typeCodes stays null and no type filter is sent.
        int[] typeCodes = null;
        if (AFTs != null) {
            int n = 0;
            // Collects the index of every set bit in ascending order, then copyOf trims the array
            // to the n found; with bits 3 and 7 set, typeCodes becomes {3, 7}.
            typeCodes = new int[AFTs.length() + 1];
            for (int i = 0; i <= AFTs.length(); i++)
                if (AFTs.get(i))
                    typeCodes[n++] = i;
            typeCodes = java.util.Arrays.copyOf(typeCodes, n);
        }
        // A null hint is sent as -1 for both the cluster id and the location; otherwise only the
        // hint's cluster and location are sent, not its database or segment.
        return objectsInternal(database.getDatabaseId(), segmentId, clusterId, buffer,
                               hint == null ? -1 : ObjRefUtils.getClusterId(hint),
                               hint == null ? -1 : hint.getLocation(), typeCodes, elements);
    }

    public long serverGetSizeInBytes() {
        return sizeInBytesInternal(database.getDatabaseId(), segmentId);
    }

    public void serverSetDefaultClusterId(int clusterId) {
        setDefaultClusterIdInternal(database.getDatabaseId(), segmentId, clusterId);
    }

    /**
     * All natives are static, so this object reaches the server only through the ids passed in.
     */
    private static native LockTimeoutException acquireLockInternal(int dbId, int segId, int lockType, int timeout);
    private static native void checkClusterInternal(int dbId, int segId, int clusterId);
    private static native boolean clusterExistsInternal(int dbId, int segId, int clusterId);
    private static native int[] clustersInternal(int dbId, int segId);
    private static native int createClusterInternal(int dbId, int segId);
    private static native int defaultClusterIdInternal(int dbId, int segId);
    private static native void destroyInternal(int dbId, int segId);
    private static native int exportedObjectIdInternal(int dbId, int segId, int clusterId, int location);
    private static native void exportedObjectLocationInternal(int dbId, int segId, int exportId, int[] locInfo);
    private static native void gcInternal(int dbId, int segId, Properties report);
    private static native int objectsInternal(int dbId, int segId, int clusterId, byte[] buffer,
                                              int hintClusterId, int hintLocation, int[] typeCodes,
                                              boolean elements);
    private static native void setDefaultClusterIdInternal(int dbId, int segId, int clusterId);
    private static native long sizeInBytesInternal(int dbId, int segId);
}
