/*
 * Adds to LockNotGrantedException the holders that blocked a lock request, set once by the
 * constructor and read back through getBlockers.
 */
package com.zenvenix;

import com.zenvenix.odmg.LockNotGrantedException;

/**
 * Thrown when a lock could not be obtained in the time allowed. The native
 * server builds it, with the sessions that held the lock.
 */
public final class LockTimeoutException extends LockNotGrantedException {
    private final LockTimeoutBlocker[] blockers;

    /**
     * Constructs a LockTimeoutException.
     *
     * @param message
     *            Description of the problem.
     * @param blockers
     *            The holders of the lock that blocked the request.
     */
    public LockTimeoutException(String message, LockTimeoutBlocker[] blockers) {
	super(message);
	// Stored as given, not copied; a null array is accepted and getBlockers then returns null.
	this.blockers = blockers;
    }

    /**
     * Returns the holders of the lock that blocked the request.
     */
    public LockTimeoutBlocker[] getBlockers() {
	// Returns the same array the constructor received, so changes to it are seen by every caller.
	return blockers;
    }
}
