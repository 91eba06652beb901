/*
 * Persistent variable-array wrapper whose backing array is created by the current server session;
 * each index operation and resize fetches the wrapper and the backing object, then forwards to the
 * backing VArray. It has no combining operations, so it never wraps a second backing object.
 */
package com.zenvenix.odmg;

import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectManager;

public class VArrayOfObject extends com.zenvenix.odmg.CollectionImpl implements com.zenvenix.odmg.VArray{

static com.zenvenix.ClassInfo VAOOCI = com.zenvenix.ClassInfo.register(new com.zenvenix.odmg.VArrayOfObjectClassInfo());//ODIDef

VArrayOfObject(){}//ODIDef

public VArrayOfObject(com.zenvenix.ClassInfo cl){}

public VArrayOfObject(com.zenvenix.odmg.Database db) {
    // The server session of the current ObjectManager creates the backing array in db.
    coll = ObjectManager.assureCurrent().sv.serverCreateVArray(db);
    recomputeHashCode();
    }

public void add(int index, Object element) throws ArrayIndexOutOfBoundsException {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    ((com.zenvenix.odmg.VArray)coll).add(index,element);
    }

public Object get(int index) throws ArrayIndexOutOfBoundsException{
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    return ((com.zenvenix.odmg.VArray)coll).get(index);
    }

public void put(int index, Object element) throws ArrayIndexOutOfBoundsException {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    ((com.zenvenix.odmg.VArray)coll).put(index,element);
    }

public Object remove(int index) throws ArrayIndexOutOfBoundsException{
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    return ((com.zenvenix.odmg.VArray)coll).remove(index);
    }

/**
 * The size is forwarded unchanged; any check on it is left to the backing array.
 */
public void resize(int size) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    ((com.zenvenix.odmg.VArray)coll).resize(size);
    }
}
