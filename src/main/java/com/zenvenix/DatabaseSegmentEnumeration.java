package com.zenvenix;

import java.util.Enumeration;

/**
 * Enumerates the segments of a database, as returned by Database.getSegments. The segments can
 * be read with hasMoreElements and nextSegment, or with nextElement.
 */
public abstract class DatabaseSegmentEnumeration implements Enumeration {
    /**
     * Instances come only from subclasses; Database.getSegments supplies them.
     */
    protected DatabaseSegmentEnumeration() {}

    /**
     * Returns the next segment.
     *
     * @return the next segment of the database
     * @exception java.util.NoSuchElementException if there are no more segments
     */
    public abstract Segment nextSegment();
}
