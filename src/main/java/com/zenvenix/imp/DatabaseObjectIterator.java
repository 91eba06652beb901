package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * DatabaseObjectIterator iterates over all of the objects in a database that
 * are instances of a given type, or that are instances of any type
 */

public class DatabaseObjectIterator implements Iterator {

    /* Current element */
    private Object current;

    /* Current segment */
    private Segment segment;

    /* Enumeration of the segments in the database */
    private com.zenvenix.DatabaseSegmentEnumeration segments;

    /* Iterator of all objects in current segment */
    private Iterator segmentObjects;

    /* Database being iterated on */
    private Database database;

    /* Class of objects iterated upon, or null if all objects */
    private Class ofType;

    public DatabaseObjectIterator(Database database) {
        this( database, null );
    }

    public DatabaseObjectIterator(Database database, Class ofType) {
        this.database = database;
        this.ofType = ofType;
    }

    /* Moves to the next element to yield */
    private void advance() {
        // Segments are fetched lazily, on the first hasNext or next, not in the constructor.
        if ( segments == null ) {
            initialize();
        }

        if (!segmentObjects.hasNext()) {
            if (!segments.hasMoreElements()) {
                // A null current marks the end, and hasNext reports false from here on.
                current = null;
                return;
            } else {
                segment = (Segment)segments.nextElement();
                createObjectIterator();
                // Recursion moves on to the following segment; each call consumes one segment, so
                // stack depth grows with a run of consecutive empty segments.
                if (!segmentObjects.hasNext()) {
                    /* defend against empty segments */
                    advance();
                    return;
                }
            }
        }

        current = segmentObjects.next();
    }

    private void createObjectIterator() {
        if ( ofType == null ) {
            segmentObjects = segment.getObjects();
        } else {
            segmentObjects = segment.getObjects( ofType );
        }

        return;
    }

    public boolean hasNext() {
        // Only the first call primes current; after that next() advances eagerly, so current
        // already holds the element to yield.
        if ( segments == null ) {
            advance();
        }

        return (current != null);
    }

    private void initialize() {
        if ( segments == null ) {
            segments = database.getSegments();
            // A database with no segments throws here, even when reached from hasNext.
            if (!segments.hasMoreElements()) {
                throw new FatalInternalException("No segments in database");
            }
            segment = (Segment)segments.nextElement();
            createObjectIterator();
        }

        return;
    }

    public Object next() {
        if ( hasNext() ) {
            Object result = current;
            advance();
            return result;
        }

        throw new NoSuchElementException("No more elements in the iterator");
    }

    public void remove() {
        throw new java.lang.UnsupportedOperationException("Iterator.remove() on a DatabaseObjectIterator is not supported");
    }

}
