/*
 * Receives six session totals from the native server and publishes them as integer properties
 * under a common Server prefix. The native getCountersInternal must fill the fields before
 * addToProperties is called; fields it leaves untouched read as zero.
 */
package com.zenvenix.imp.dbms;

import com.zenvenix.imp.Utilities;

import java.util.Properties;

/**
 * The session counters of the native server. The native getCountersInternal fills the fields;
 * addToProperties then copies them into the caller's properties.
 */
public class CountersReturnValue {
    public int objectsCreated;
    public int objectsFetched;
    public int objectsStored;
    public int objectsDestroyed;
    public int commits;
    public int aborts;

    /**
     * Each counter goes under com.zenvenix.imp.dbms.Server.count followed by its name, for example
     * com.zenvenix.imp.dbms.Server.countCommits.
     */
    public void addToProperties(Properties props) {
        // One buffer holds the shared prefix and is passed to each call along with the counter's
        // name.
        StringBuffer buf = new StringBuffer("com.zenvenix.imp.dbms.Server.count");
        Utilities.putIntegerProperty(props, buf, "ObjectsCreated", objectsCreated);
        Utilities.putIntegerProperty(props, buf, "ObjectsFetched", objectsFetched);
        Utilities.putIntegerProperty(props, buf, "ObjectsStored", objectsStored);
        Utilities.putIntegerProperty(props, buf, "ObjectsDestroyed", objectsDestroyed);
        Utilities.putIntegerProperty(props, buf, "Commits", commits);
        Utilities.putIntegerProperty(props, buf, "Aborts", aborts);
    }
}
