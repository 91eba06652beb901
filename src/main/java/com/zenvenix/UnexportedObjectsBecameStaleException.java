package com.zenvenix;

/**
 * Thrown when the unexported objects in a segment have been made stale.
 */
public class UnexportedObjectsBecameStaleException extends ObjectException {

    private Segment segment;

    /**
     * Constructs a UnexportedObjectsBecameStaleException with the
     * specified Segment.
     *
     * @param seg the segment in which unexported objects became stale
     *
     * @param cause reason for unexported objects becoming stale
     */
    public UnexportedObjectsBecameStaleException(Segment seg, String cause) {
	// seg must be non-null, since its database path and segment id are read for the message before
	// it is stored.
	super("The unexported objects in database \"" + 
	      seg.getDatabase().getPath() +
	      "\", segment " + 
	      seg.getSegmentId() + 
	      " have been made stale because " +
	      cause +
	      ".");
        // Kept so handlers can find the affected segment through getSegment().
        segment = seg;
    }

    /**
     * Returns the segment that had those objects.
     *
     * @return the segment in which unexported objects became stale
     */
    public Segment getSegment() {
        return segment;
    }
}
