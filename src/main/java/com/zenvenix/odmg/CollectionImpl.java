/*
 * Base wrapper for the persistent collections: it holds a backing collection in coll and forwards
 * each Collection call to it after fetching the wrapper and then the backing object through
 * ObjectStore. The hash code and the backing reference are its persistent state, written by
 * flushContents and read back by initializeContents as fields 1 and 2. ref and objectState are
 * transient and are only set and read through the ODI accessor methods. Subclasses fill coll in
 * their constructors and then call recomputeHashCode.
 */
package com.zenvenix.odmg;

import com.zenvenix.ObjectStore;

public class CollectionImpl implements com.zenvenix.odmg.Collection{
/**
 * Stored hash code; it is part of the persistent state, so hashCode returns the value saved with
 * the object rather than a new identity hash.
 */
private int theHashCode;

/**
 * Backing collection that receives every forwarded call; subclasses cast it to Bag, List, Set or
 * VArray.
 */
protected Collection coll;

private transient com.zenvenix.imp.ObjectReference ref;

public transient byte objectState;

static com.zenvenix.ClassInfo CICO = com.zenvenix.ClassInfo.register(new com.zenvenix.odmg.CollectionImplClassInfo());//ODIDef

public CollectionImpl(){}//ODIDef

public CollectionImpl(com.zenvenix.ClassInfo cl){}

public com.zenvenix.imp.ObjectReference ODIgetRef() {
    return ref;
    }
public byte ODIgetState() {return objectState;
    }
public void ODIsetRef(com.zenvenix.imp.ObjectReference ref) {
    this.ref = ref;
    }
public void ODIsetState(byte state) {
    objectState = state;
    }
public void add(Object o) {
    // coll is part of this object's persistent state, so this object is fetched before coll is
    // read, and coll is fetched before the call is forwarded.
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    coll.add(o);
    }

public void clearContents() {
    // Drops the reference to the backing collection; the stored hash code is left as it is.
    coll = null;
    }

public boolean contains(Object element) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    return coll.contains(element);
    }
public java.util.Enumeration elements() {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    return coll.elements();
    }

public boolean existsElement(String predicate) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    return coll.existsElement(predicate);
    }
public void flushContents(com.zenvenix.GenericObject genericObject) {
    // Field numbers 1 and 2 must match the numbers read back in initializeContents.
    genericObject.setIntField(1,theHashCode,CICO);
    genericObject.setClassField(2,coll,CICO);
    }
public int hashCode() {
    // Fetching first makes sure theHashCode holds the stored value before it is returned.
    ObjectStore.fetch(this);

    return theHashCode;
    }

public void initializeContents(com.zenvenix.GenericObject genericObject) {
    theHashCode = genericObject.getIntField(1,CICO);
    coll = (Collection)genericObject.getClassField(2,CICO);
    }

public boolean isEmpty() {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    return coll.isEmpty();
    }

public com.zenvenix.odmg.Collection query(String predicate) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    return coll.query(predicate);
    }

protected void recomputeHashCode() {
    // Takes the identity hash from Object for this wrapper instance; from then on the value is
    // kept through storage.
    theHashCode = super.hashCode();
    }

public Object remove(Object o) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    return coll.remove(o);
    }

public java.util.Enumeration select(String predicate) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    return coll.select(predicate);
    }

public Object selectElement(String predicate) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    return coll.selectElement(predicate);
    }

public int size() {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    return coll.size();
    }

}
