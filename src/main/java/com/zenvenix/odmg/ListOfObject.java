/*
 * Persistent list wrapper whose backing list is created by the server session and receives every
 * call after the wrapper and backing object are fetched. Index operations cast coll to List and
 * pass the index through, so bounds are checked by the backing list. concat returns a new wrapper
 * around the joined backing list, while append changes this list.
 */
package com.zenvenix.odmg;

import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectManager;

public class ListOfObject extends com.zenvenix.odmg.CollectionImpl implements com.zenvenix.odmg.List {

static com.zenvenix.ClassInfo LOOCI = com.zenvenix.ClassInfo.register(new com.zenvenix.odmg.ListOfObjectClassInfo());//ODIDef

ListOfObject(){}//ODIDef

public ListOfObject(com.zenvenix.ClassInfo cl){}

/**
 * Wraps the list that concat returns, with a hash code captured from this new wrapper.
 */
private ListOfObject(com.zenvenix.odmg.List c) {
    coll = c;
    recomputeHashCode();
    }

public ListOfObject(com.zenvenix.odmg.Database db) {
    // The server session of the current ObjectManager creates the backing list in db.
    coll = ObjectManager.assureCurrent().sv.serverCreateList(db);
    recomputeHashCode();
    }

/**
 * add, get, put and remove pass any ArrayIndexOutOfBoundsException from the backing list straight
 * to the caller.
 */
public void add(int index, Object element) throws ArrayIndexOutOfBoundsException {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    ((com.zenvenix.odmg.List)coll).add(index,element);
    }

/**
 * Changes this list in place; listObj must be a ListOfObject or the cast throws ClassCastException.
 */
public void append(com.zenvenix.odmg.List listObj) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    ObjectStore.fetch(listObj);
    ((com.zenvenix.odmg.List)coll).append((com.zenvenix.odmg.List)((com.zenvenix.odmg.ListOfObject)listObj).coll);
    }

/**
 * listObj must be a ListOfObject, because its backing list is what is handed to concat.
 */
public com.zenvenix.odmg.List concat(com.zenvenix.odmg.List listObj) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    ObjectStore.fetch(listObj);
    com.zenvenix.odmg.List ret = ((com.zenvenix.odmg.List)coll).concat((com.zenvenix.odmg.List)((com.zenvenix.odmg.ListOfObject)listObj).coll);
    return new ListOfObject(ret);
    }

public Object get(int index) throws ArrayIndexOutOfBoundsException {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    return ((com.zenvenix.odmg.List)coll).get(index);
    }

public void put(int index, Object element) throws ArrayIndexOutOfBoundsException {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    ((com.zenvenix.odmg.List)coll).put(index, element);
    }

public Object remove(int index) throws ArrayIndexOutOfBoundsException {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    return ((com.zenvenix.odmg.List)coll).remove(index);
    }
}
