/*
 * Gives the Java peers of C++ objects held by the server two operations: a one-time native setup
 * and deletion. Deletion finds the object through the peer's reference from ObjectManager, then
 * sends the server its database, segment and cluster ids and its location.
 */
package com.zenvenix.jcpp;

import com.zenvenix.imp.ICPlusPlus;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

/**
 * Base of the Java peers of objects that C++ code keeps in the native server. A peer is never
 * fetched, migrated or made writable from Java; destroying it deletes its object in the server.
 */
public abstract class CPlusPlus implements ICPlusPlus {

    /**
     * Prepares the native server to hand out peers to this client. Called once the session is
     * connected.
     */
    public static void initialize() {
        initializeInternal();
    }

    public void delete() {
        // The reference is looked up from the peer itself, so delete needs no argument.
        ObjectReference ref = ObjectManager._getObjRef(this);
        deleteInternal(ObjRefUtils.getDatabaseId(ref), ObjRefUtils.getSegmentId(ref),
                       ObjRefUtils.getClusterId(ref), ref.getLocation());
    }

    private static native void deleteInternal(int dbId, int segId, int clusterId, int location);
    private static native void initializeInternal();
}
