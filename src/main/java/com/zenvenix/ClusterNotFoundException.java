package com.zenvenix;

/**
 * Thrown when a cluster cannot be found in a database.
 */
@SuppressWarnings("all")
public class ClusterNotFoundException extends ClusterException {
    /*************************** Public Constructors ********************************/

    /**
     * Forms a new exception.
     */
    public ClusterNotFoundException(Database db, int deviceId, int clusterid) {
        // db must be non-null, because its path is read; deviceId appears in the message as the
        // segment number.
        super("Cluster " + clusterid + " of Segment " + deviceId + " was not found in the database \"" + db.getPath()
                + "\".");
    }

    /**
     * Forms a new exception.
     */
    public ClusterNotFoundException(String errorMessage) {
        super(errorMessage);
    }
}
