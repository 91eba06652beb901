/*
 * Keeps what every native-server client shares: the session binding set by initialize, the login
 * and application values read from the session's properties, and the open-mode check. It declares
 * the schema calls that dbms.SchemaManager sends on, which the concrete server must implement.
 * initialize must run before any of the property readers, because they all read through om.
 */
package com.zenvenix.imp.dbms;

import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectManager;

/**
 * Base of the clients of a native database server. It holds what every such client shares: the
 * handle of the native session, the session's identity, and the open-mode check.
 */
public abstract class Server extends com.zenvenix.imp.Server {

    /**
     * Handle of this client's session in the native server. Only native code writes it, during
     * initializeInternal; 0 means there is no native session.
     */
    protected long nativeSessionPointer;

    /**
     * Binds this server to its session. This comes first, because the schema manager and the
     * object access that a subclass builds next read the session's properties.
     */
    public void initialize(ObjectManager om) {
        // getUser, getPassword and getApplicationName all read through om, so none of them works
        // before this.
        this.om = om;
    }

    /**
     * The user name the session presents to the native server, from com.zenvenix.user, else the
     * name of the user running the JVM.
     */
    protected String getUser() {
        // The JVM's user.name is the fallback when the session sets no user.
        return om.getProperty("com.zenvenix.user", System.getProperty("user.name"));
    }

    /**
     * The password for the user, from com.zenvenix.password; null when none is set.
     */
    protected String getPassword() {
        return om.getProperty("com.zenvenix.password", null);
    }

    /**
     * The name the native server shows for this client, from com.zenvenix.applicationName, else
     * the session's name.
     */
    protected String getApplicationName() {
        // The session's name is used when no application name is set.
        return om.getProperty("com.zenvenix.applicationName", om.getName());
    }

    /**
     * Accepts the explicit open modes: MVCC, UPDATE_NON_BLOCKING and UPDATE (update),
     * READONLY_NON_BLOCKING and READONLY (read-only). DEFAULT, which leaves the choice to the
     * server, is not checked here.
     */
    public void checkOpenMode(int openMode) {
        // Any other value throws IllegalArgumentException naming it, so a caller that allows
        // DEFAULT must test for it first, as the sp Database does.
        switch (openMode) {
        case ObjectStore.MVCC:
        case ObjectStore.UPDATE_NON_BLOCKING:
        case ObjectStore.READONLY_NON_BLOCKING:
        case ObjectStore.READONLY:
        case ObjectStore.UPDATE:
            break;
        default:
            throw new IllegalArgumentException("Invalid database open mode: " + openMode);
        }
    }

    /**
     * The schema hooks that dbms.SchemaManager sends on to the concrete server.
     */
    public abstract int serverAddClass(String classEncoding);

    public abstract int serverGetAVTypeCode(int aft);

    public abstract int[] serverGetMappingTable(int aft);

    public abstract int[] serverGetRefMappingTable(int aft);

    public abstract String serverGetGTSClassName(int aft);
}
