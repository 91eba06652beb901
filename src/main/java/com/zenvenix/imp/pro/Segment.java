/*
 * Implements the single segment of a database, with a single cluster whose id is 0. Calls for any
 * other cluster id are refused. Calls for exported objects, new clusters or destroying the segment
 * always throw. Most calls first check that the database is open, and some also check that a
 * transaction is running. Object enumeration asks the server's ObjectTable for the next valid oid
 * after a start location. It rebuilds a reference for that oid and encodes it into the caller's
 * buffer at offset 0, returning 1 when an object was found and 0 when there are none left.
 */
package com.zenvenix.imp.pro;

import com.zenvenix.ClusterException;
import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.ObjectStore;
import com.zenvenix.SegmentException;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.BitSet;

import java.io.IOException;
import java.util.Properties;

public final class Segment extends com.zenvenix.imp.Segment {
    /**
     * Created in the constructor and never replaced; it is what getDefaultCluster and
     * serverCreateExistingCluster(0) hand out.
     */
    public Cluster theCluster;
    Server    sv;

        /** This is the ID of the real segment. */
    public static final int THE_SEGMENT_ID = 0;

    // **********************************************************************
    //                            Public Methods
    // **********************************************************************

    public com.zenvenix.Cluster getDefaultCluster() { synchronized (om.checkCurrent()) { om.assureTransactionCompatible(ObjectStore.READONLY);
                            ((Database)database).assureRead("get default cluster"); return theCluster; } }

    // **********************************************************************
    //                          Server methods
    // **********************************************************************

                /**
         * Exported objects are not supported.
         */
    public final int getExportedObjectId(ObjectReference ref) {
        throw new SegmentException("Exported objects are not supported in the Pro version.");
    }

    /**
         * Exported objects are not supported.
         */
    public final void getExportedObjectLocation(ObjectReference ref, int[] locInfo) {
        throw new SegmentException("Exported objects are not supported in the Pro version.");
    }

    /**
     * Only checks the current database's access mode against the lock type; no lock is recorded or
     * waited for, so timeout is not used.
     */
    public final void serverAcquireLock(int lockType, int timeout) {
        // This uses the server's current database, not the database the segment was built with.
        if (sv.currentDatabase == null) throw new DatabaseNotOpenException("Attempt to acquire a lock on a segment when database is not open.");
        // Lock type UPDATE needs update access; every other type needs only read access.
        if (lockType == ObjectStore.UPDATE) sv.currentDatabase.assureUpdate("acquire an update lock on a segment");
        else sv.currentDatabase.assureRead("acquire a lock on a segment");
    }

    /**
     * Needs an open database and a running transaction; only id 0 passes, and any other id throws
     * ClusterNotFoundException.
     */
    public void serverCheckCluster(int clusterId) {
    ((Database)database).assureOpen("check a cluster"); Transaction.assure("check a cluster"); if (clusterId != 0) throw new ClusterNotFoundException("Cluster " + clusterId + " was not found."); }
    /**
     * Same checks as serverCheckCluster, but reports an unknown id as false instead of throwing.
     */
    public boolean serverClusterExists(int clusterId) { ((Database)database).assureOpen("check cluster exists"); Transaction.assure("check cluster exists"); if (clusterId != 0) return false; else return true; }

    /**
     * Unlike the two checks above, this needs no transaction, only an open database.
     */
    public com.zenvenix.imp.Cluster serverCreateExistingCluster(int clusterId) { ((Database)database).assureOpen("create a cluster"); if (clusterId != 0) throw new ClusterException("Using a non-default cluster is not supported in the Pro version."); else return theCluster; }

    public com.zenvenix.imp.Cluster serverCreateNewCluster() { throw new ClusterException("Creating a non-default cluster is not supported in the Pro version."); }

    /**
         * This is not supported in PSE.
         */
    public final void serverDestroy() { throw new SegmentException("Destroying a segment is not supported in the Pro version."); }

    // **********************************************************************
    //                       Package-Only Methods
    // **********************************************************************

    /**
         * Constructs a new segment for the PSE Server.
         */
    Segment(Server sv, Database database, int segId, ObjectManager om) { super(database, segId, om); this.sv = sv; theCluster = new Cluster(this, om); }

    /**
         * Perform garbage collection on the segment.
         */
    public Properties serverGC(Properties props) { return database.GC(props); }

    /**
     * A new int[1] holds a single 0, the id of the only cluster.
     */
    protected int[] serverGetClusters() { ((Database)database).assureOpen("get clusters"); return new int[1]; }
    public int serverGetDefaultClusterId() { ((Database)database).assureOpen("get the default cluster"); return 0; }

    /**
         * This version ignores "cluster" as an argument.
         */
    public final int serverGetObjects(byte[] buf, com.zenvenix.imp.Cluster cluster, ObjectReference startRefArg) {
        // With one cluster per segment, the scan over the whole segment is the same as a scan over
        // the cluster.
        return serverGetObjects(buf, startRefArg);
    }

    /**
         * This version ignores "cluster" as an argument.
         */
    public final int serverGetObjects(byte[] objectBuffer, com.zenvenix.imp.Cluster cluster,
                                  ObjectReference startRefArg, BitSet typeCodes, int[] sizes, boolean elements) {
        return serverGetObjects(objectBuffer, startRefArg, typeCodes, sizes, elements);
    }

    /**
         * Encodes the reference of the next valid object after startRefArg into buf.
         * Returns 0 when there is none.
         */
    public final int serverGetObjects(byte[] buf, ObjectReference startRefArg) {
        Transaction.assure("get objects in segment");
        if (sv.currentDatabase == null) throw new DatabaseNotOpenException("Attempt to get object in segment when database is not open.");
        try {
            // A null start reference becomes -1, which starts the scan before any real oid;
            // otherwise the scan resumes after the start object's location.
            int startOid = ((startRefArg == null) ? -1 : startRefArg.getLocation());
            // A result of -1 means no valid oid follows, which the method reports as 0.
            int returnOid = sv.objectTable.nextValidOid(startOid);
            if (returnOid != -1) {
                // The reference is built against the cluster of the current database's segment.
                ObjectReference objRef = sv.objectTable.getObjRef(returnOid, sv.currentDatabase.theSegment.theCluster,
                                                 sv.om.objRefFactory.createMutating());
                // buf must have room for one encoded reference starting at offset 0.
                om.objectAccess.encodeObjRef(buf, 0, objRef);

                return 1;
            } else return 0;
        } catch (IOException ie) { sv.IOFailure(ie); }
        // Reached only if the catch returns normally; the shown IOFailure always throws
        // AbortException.
        return 1;
    }

    /**
     * Encodes the reference of the next object after startRefArg whose type code
     * is in typeCodes (or whose element type code is, when findElements is set).
     * Returns 0 when there is none.
     */
    public final int serverGetObjects(byte[] objectBuffer,
                                  ObjectReference startRefArg, BitSet typeCodes, int[] sizes, boolean findElements) {
        Transaction.assure("get objects in segment");
        if (sv.currentDatabase == null) throw new DatabaseNotOpenException("Attempt to get object in segment when database is not open.");
        try {
            // Each pass resumes after the previous candidate, so rejected objects are never
            // revisited.
            ObjectReference nextRef = startRefArg;
            // Strings are sought when typeCodes holds the array element type code of the string
            // type.
            boolean findStrings = typeCodes.get(Utilities.arrayElementTypeCode(Utilities.getStringTypeCode()));
            while (true) {
                int nextOid;
                int startOid = ((nextRef == null) ? -1 : nextRef.getLocation());
                // The sizes filter is used only when neither elements nor strings are sought.
                // Otherwise every valid oid is scanned and filtered by type code in the loop.
                if (sizes != null && !findElements && !findStrings)
                    nextOid = sv.objectTable.nextValidOid(startOid, sizes);
                else
                    nextOid = sv.objectTable.nextValidOid(startOid);
                // No further candidates means nothing matched.
                if (nextOid == -1) return 0;
                nextRef = sv.objectTable.getObjRef(nextOid, sv.currentDatabase.theSegment.theCluster, sv.om.objRefFactory.createMutating());
                int afTypeCode = nextRef.getAFTypeCode();
                boolean foundString = findStrings && Utilities.isStringTypeCode(afTypeCode);
                // Outside element mode, a string match is returned at once, without the array and
                // range checks below.
                if (foundString && !findElements) {
                    om.objectAccess.encodeObjRef(objectBuffer, 0, nextRef);
                    break;

                } else if (findElements) {
                    // In element mode, non-array objects are skipped and arrays are judged by
                    // their element type code. For example, an array whose element code is set in
                    // typeCodes is returned.
                    if (!Utilities.isArrayTypeCode(afTypeCode)) continue;
                    afTypeCode = Utilities.arrayElementTypeCode(afTypeCode);
                } else if (Utilities.isArrayTypeCode(afTypeCode)) continue;

                // Type codes above the bit set's length are skipped before the lookup.
                if (afTypeCode > typeCodes.length()) continue;
                // A string that matched in element mode is not returned here; only a non-string
                // whose (element) type code is set in typeCodes is.
                if (!foundString && typeCodes.get(afTypeCode)) {
                    om.objectAccess.encodeObjRef(objectBuffer, 0, nextRef);
                    break;  // Found an interesting object.
                }
            }
        } catch (IOException ie) { sv.IOFailure(ie); }
        return 1;
    }

    /**
         * Gets the total size of the database file.
         */
    public final long serverGetSizeInBytes() { return database.serverGetSizeInBytes(); }

    /**
     * Only id 0 is accepted, and setting it changes nothing because it is already the default.
     */
    public void serverSetDefaultClusterId(int clusterId) { ((Database)database).assureOpen("set the default cluster"); if (clusterId != 0) throw new ClusterException("Using a non-default cluster is not supported in the Pro version."); }
}
