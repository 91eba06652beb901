/*
 * Each call on one object names it by four ints: the database, segment and cluster ids that
 * ObjRefUtils takes from the object's reference, plus the reference's location. Reads and writes
 * hand the inherited rep buffer and length to the native side, and a size query returns the
 * server's figure. Creation works the other way: it takes a location from the server and writes it
 * into the reference, so later fetch, store and size calls reach the new object.
 */
package com.zenvenix.imp.dbms.sp;

import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;

/**
 * Moves one object's bytes between the client buffer and the native server.
 */
public final class GenericObject extends com.zenvenix.imp.GenericObject {

    GenericObject(ObjectManager om) {
        super(om);
    }

    public void fetch() {
        fetchInternal(ObjRefUtils.getDatabaseId(objRef), ObjRefUtils.getSegmentId(objRef),
                      ObjRefUtils.getClusterId(objRef), objRef.getLocation(), rep, length);
    }

    /**
     * The server places the new object in the reference's cluster; its location is then set on
     * the reference.
     */
    protected void serverCreateFullObject(int storeFlags) {
        // The object's type code is used twice: it is sent as gts, and the schema manager uses it
        // to choose the default AV type code that is sent with it.
        int gts = objRef.getAFTypeCode();
        // The cast below requires objRef to be a MutatingObjRef; the reference keeps its
        // placement, and only the location is replaced by the one the server returned.
        int location = createFullObjectInternal(ObjRefUtils.getDatabaseId(objRef),
                                                ObjRefUtils.getSegmentId(objRef),
                                                ObjRefUtils.getClusterId(objRef),
                                                objectManager.schemaManager.getDefaultAVTypeCode(gts),
                                                gts, objRef.getArrayElementCount(), rep, length);
        ((MutatingObjRef) objRef).setObjectId(objRef.getPlacement(), location);
    }

    public int serverStorageSize() {
        return storageSizeInternal(ObjRefUtils.getDatabaseId(objRef), ObjRefUtils.getSegmentId(objRef),
                                   ObjRefUtils.getClusterId(objRef), objRef.getLocation());
    }

    protected void serverStore(int storeFlags) {
        storeInternal(ObjRefUtils.getDatabaseId(objRef), ObjRefUtils.getSegmentId(objRef),
                      ObjRefUtils.getClusterId(objRef), objRef.getLocation(), rep, length);
    }

    private static native int createFullObjectInternal(int dbId, int segId, int clusterId, int av,
                                                       int gts, int count, byte[] rep, int length);
    private static native void fetchInternal(int dbId, int segId, int clusterId, int location,
                                             byte[] rep, int length);
    private static native int storageSizeInternal(int dbId, int segId, int clusterId, int location);
    private static native void storeInternal(int dbId, int segId, int clusterId, int location,
                                             byte[] rep, int length);
}
