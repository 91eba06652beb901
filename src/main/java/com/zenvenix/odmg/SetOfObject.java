/*
 * Persistent set wrapper: a backing set is created by the current server session or handed in by a
 * combining operation, and every call is forwarded to it after fetching the wrapper, the backing
 * set and the argument. Combining operations return a fresh SetOfObject around the result, while
 * the four subset and superset tests return the backing set's answer directly. Each argument must
 * be a SetOfObject, because its coll field is what is passed on.
 */
package com.zenvenix.odmg;

import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectManager;

public class SetOfObject extends com.zenvenix.odmg.CollectionImpl implements com.zenvenix.odmg.Set{

static com.zenvenix.ClassInfo SCI = com.zenvenix.ClassInfo.register(new com.zenvenix.odmg.SetOfObjectClassInfo());//ODIDef

SetOfObject(){}//ODIDef

public SetOfObject(com.zenvenix.ClassInfo cl){}

public SetOfObject(com.zenvenix.odmg.Database db) {
    // The server session of the current ObjectManager creates the backing set in db; the hash code
    // is then captured from this new wrapper.
    coll = ObjectManager.assureCurrent().sv.serverCreateSet(db);
    recomputeHashCode();
    }

/**
 * Called only to wrap the results of difference, intersection and union.
 */
private SetOfObject(com.zenvenix.odmg.Set c) {
    coll = c;
    recomputeHashCode();
    }

/**
 * setObj must be a SetOfObject or the cast throws ClassCastException; the result gets a new wrapper.
 */
public com.zenvenix.odmg.Set difference(com.zenvenix.odmg.Set setObj) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    // The argument is fetched as well, since its coll field is read on the next line.
    ObjectStore.fetch(setObj);
    com.zenvenix.odmg.Set ret = ((com.zenvenix.odmg.Set)coll).difference((com.zenvenix.odmg.Set)((com.zenvenix.odmg.SetOfObject)setObj).coll);
    return new SetOfObject(ret);
    }

public com.zenvenix.odmg.Set intersection(com.zenvenix.odmg.Set setObj) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    ObjectStore.fetch(setObj);
    com.zenvenix.odmg.Set ret = ((com.zenvenix.odmg.Set)coll).intersection((com.zenvenix.odmg.Set)((com.zenvenix.odmg.SetOfObject)setObj).coll);
    return new SetOfObject(ret);
    }

/**
 * Compares the backing sets rather than the wrappers; setObj must also be a SetOfObject.
 */
public boolean properSubsetOf(com.zenvenix.odmg.Set setObj) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    ObjectStore.fetch(setObj);
    return ((com.zenvenix.odmg.Set)coll).properSubsetOf((com.zenvenix.odmg.Set)((com.zenvenix.odmg.SetOfObject)setObj).coll);
    }

/**
 * Proper and non-proper tests differ only in which backing method is called; fetching and
 * unwrapping are the same.
 */
public boolean properSupersetOf(com.zenvenix.odmg.Set setObj) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    ObjectStore.fetch(setObj);
    return ((com.zenvenix.odmg.Set)coll).properSupersetOf((com.zenvenix.odmg.Set)((com.zenvenix.odmg.SetOfObject)setObj).coll);
    }

public boolean subsetOf(com.zenvenix.odmg.Set setObj) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    ObjectStore.fetch(setObj);
    return ((com.zenvenix.odmg.Set)coll).subsetOf((com.zenvenix.odmg.Set)((com.zenvenix.odmg.SetOfObject)setObj).coll);
    }

public boolean supersetOf(com.zenvenix.odmg.Set setObj) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    ObjectStore.fetch(setObj);
    return ((com.zenvenix.odmg.Set)coll).supersetOf((com.zenvenix.odmg.Set)((com.zenvenix.odmg.SetOfObject)setObj).coll);
    }

/**
 * As with difference and intersection, the result is a new wrapper that gets its own captured hash
 * code.
 */
public com.zenvenix.odmg.Set union(com.zenvenix.odmg.Set setObj) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    ObjectStore.fetch(setObj);
    com.zenvenix.odmg.Set ret = ((com.zenvenix.odmg.Set)coll).union((com.zenvenix.odmg.Set)((com.zenvenix.odmg.SetOfObject)setObj).coll);
    return new SetOfObject(ret);
    }
}
