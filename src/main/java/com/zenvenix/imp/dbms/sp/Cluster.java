/*
 * Sends each cluster operation to the native server, naming the cluster by its database id,
 * segment id and cluster id. The public queries lock the object returned by om.checkCurrent around
 * the native call, while the server-prefixed methods take no lock themselves. A lock timeout comes
 * back from native code as an exception object that the Java side throws.
 */
package com.zenvenix.imp.dbms.sp;

import com.zenvenix.LockTimeoutException;
import com.zenvenix.imp.ObjectManager;

/**
 * A cluster of a segment kept by the native server.
 */
public final class Cluster extends com.zenvenix.imp.Cluster {

    Cluster(Segment segment, int clusterId, ObjectManager om) {
        super(segment, clusterId, om);
    }

    public long getSizeInBytes() {
        // Locks the object returned by om.checkCurrent for the length of the native call.
        synchronized (om.checkCurrent()) {
            return sizeInBytesInternal(getJcppDatabaseId(), getJcppSegmentId(), clusterId);
        }
    }

    public boolean isDestroyed() {
        synchronized (om.checkCurrent()) {
            return destroyedInternal(getJcppDatabaseId(), getJcppSegmentId(), clusterId);
        }
    }

    public void serverAcquireLock(int lockType, int timeout) {
        // null means the lock was granted; a timeout comes back as a value and is thrown here, in
        // Java.
        LockTimeoutException e = acquireLockInternal(getJcppDatabaseId(), getJcppSegmentId(), clusterId,
                                                     lockType, timeout);
        if (e != null)
            throw e;
    }

    public void serverDestroy() {
        // Takes no lock here, unlike getSizeInBytes and isDestroyed.
        destroyInternal(getJcppDatabaseId(), getJcppSegmentId(), clusterId);
    }

    /**
     * Each native call names the cluster by the same three ids.
     */
    private static native LockTimeoutException acquireLockInternal(int dbId, int segId, int clusterId,
                                                                   int lockType, int timeout);
    private static native boolean destroyedInternal(int dbId, int segId, int clusterId);
    private static native void destroyInternal(int dbId, int segId, int clusterId);
    private static native long sizeInBytesInternal(int dbId, int segId, int clusterId);
}
