package com.zenvenix;

/**
 * An object placement specifies a session, database, segment and cluster.
 * 
 */
public abstract class Placement
{
    /**
     * Get the cluster of the placement.
     */
    public abstract Cluster getCluster();

    /**
     * Get the database of the placement.
     */
    public abstract Database getDatabase();

    /**
     * Get the segment of the placement.
     */
    public abstract Segment getSegment();

    /**
     * Get the session of the placement.
     */
    public abstract Session getSession();
}
