package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;

import java.util.Iterator;
import java.util.Properties;

/**
 * A segment is a part of a database consisting of a group of clusters.
 * 
 * @see com.zenvenix.Database
 */

public abstract class Segment extends Placement implements ObjectStoreConstants
{
    //
    // Constructors
    //

    protected Segment()
    {
    }

    //
    // Static Methods
    //
    
    public static Segment of ( Object o )
    {
        // Null goes to the shared null-argument helper under the parameter name "object". Non-null
        // objects are resolved by ObjectManager.
        if (o == null)
            Utilities.throwNullArgumentException( "Segment", "of",
                                                  "object" );

        // Whether o must be persistent is decided by ObjectManager.segmentOf, not here.
        return ObjectManager.segmentOf(o);
    }

    //
    // Instance Methods
    //
    
    /**
     * Run garbage collection across the segment.
     */
    public abstract Properties GC();

    /**
     * Run garbage collection across the segment with the given properties.
     */
    public abstract Properties GC( Properties clientRootNames );

    /**
     * Acquire a lock on this segment.
     */
    public abstract void acquireLock(int mode, int timeout);

    /**
     * @return Whether a cluster with the given id exists.
     */
    public abstract boolean clusterExists(int clusterId);

    /**
     * Creates a new cluster in a segment.
     */
    public abstract Cluster createCluster();

    /**
     * Destroy the Segment.
     */
    public abstract void destroy();

    /**
     * Get the cluster with the given id.
     */
    public abstract Cluster getCluster(int clusterId);

    /**
     * Returns the clusters in this segment.
     */
    public abstract Iterator getClusters();

    /**
     * Get the database to which this segment belongs.
     */
    public abstract Database getDatabase();

    /**
     * Get the current default cluster.
     */
    public abstract Cluster getDefaultCluster();

    /**
     * Returns all the objects in this segment.
     */
    public abstract Iterator getObjects();

    /**
     * Returns the objects in this segment of the given class or its
     * subtypes.
     */
    public abstract Iterator getObjects(java.lang.Class type);
    
    /**
     * Get the segment id of this segment.
     */
    public abstract int getSegmentId();

    /**
     * @return size of the segment in bytes.
     */
    public abstract long getSizeInBytes();

    /**
     * Returns whether this Segment has been destroyed.
     */
    public abstract boolean isDestroyed();

    /**
     * Flag indicating whether this segment is internal.
     */
    public abstract boolean isInternal();

    /**
     * Set the default cluster of this segment.
     */
    public abstract void setDefaultCluster(Cluster cluster);
}
