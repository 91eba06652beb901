package com.zenvenix;

/**
 * Segment not found exception. This exception is thrown when a segment
 * does not exist.
 * 
 */

public final class SegmentNotFoundException extends SegmentException {
    //
    // Constructors
    //
    public SegmentNotFoundException(Database db, int segmentID) {
	// The message calls db.getPath(), so a null db throws NullPointerException while the message
	// is being built.
	super("Segment " + segmentID + " was not found in the database \""
		+ db.getPath() + "\".");
    }

    /**
     * Constructs a SegmentNotFoundException.
     * 
     * @param message
     *            Description of the problem.
     */
    public SegmentNotFoundException(String message) {
	super(message);
    }
}
