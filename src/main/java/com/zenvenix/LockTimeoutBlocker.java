package com.zenvenix;

/**
 * A LockTimeoutBlocker instance represents a potential reason why an 
 * application unexpectedly timed out when requesting a lock. 
 * An application might be unexpectedly requesting a lock longer than normally 
 * expected because another application holds a conflicting lock on that same 
 * object and is blocking the process requesting the lock. 
 */
public final class LockTimeoutBlocker {

    /**
     * The fields are set only by the constructor and there are no setters. Null names are stored
     * as passed.
     */
    private String applicationName;
    private String hostName;
    private int PID;

    public LockTimeoutBlocker(String applicationName, 
                              String hostName, 
                              int PID) {
        this.applicationName = applicationName;
        this.hostName = hostName;
        this.PID = PID;
    }

    /**
     * Returns the locking application's name
     */
    public String getApplicationName() { return applicationName; }

    /**
     * Returns the host on which the blocking application runs, as passed to the constructor.
     */
    public String getHostName() { return hostName; }

    /**
     * Returns the locking application's PID
     */
    public int getPID() { return PID; }
}
