package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;

import java.util.Iterator;

/**
 * A cluster is a physical grouping of persistent objects within a segment.
 *
 * @see Segment
 * @see Placement
 */
@SuppressWarnings("all")
public abstract class Cluster extends Placement implements ObjectStoreConstants {
    /**
     * Only subclasses create clusters.
     */
    protected Cluster() {
    }

    /*************************** Abstract Methods ********************************/

    /**
     * Acquires a lock on this entire cluster.
     *
     * @param mode the lock mode
     * @param nsec the time in whole seconds to wait for the lock
     */
    public abstract void acquireLock(int mode, int nsec);

    /**
     * Destroys this cluster, together with all objects in it.
     */
    public abstract void destroy();

    /**
     * Gets the identification number for this cluster.
     *
     * @return the cluster id
     */
    public abstract int getClusterId();

    /**
     * Gets an iterator for all persistent objects in this cluster.
     *
     * @return see above
     */
    public abstract Iterator getObjects();

    /**
     * Gets an iterator for the persistent objects of
     * a given class in this cluster.
     *
     * @return see above
     */
    public abstract Iterator getObjects(Class theClass);

    /**
     * Gets the segment in which this cluster is placed.
     *
     * @return the segment for this cluster.
     */
    public abstract Segment getSegment();

    /**
     * Gets the approximate size of the cluster, in bytes.
     *
     * @return the size of the cluster in bytes
     */
    public abstract long getSizeInBytes();

    /**
     * Tells whether this cluster has been destroyed.
     *
     * @return true if destroyed
     */
    public abstract boolean isDestroyed();

    /*************************** Public Static Methods ********************************/

    /**
     * Gets a reference to the cluster in which an object is placed.
     *
     * @return the cluster
     */
    public static Cluster of(Object object) {
        // A null object is rejected before the lookup is delegated.
        if (object == null)
            Utilities.throwNullArgumentException("Cluster", "of", "object");

        // Finding the cluster of an object is left to the object manager.
        return ObjectManager.clusterOf(object);
    }
}
