/*
 * Persistent bag that keeps its elements in a backing bag created by the server session and
 * delegates every operation to it, fetching itself and the backing object first. Combining
 * operations unwrap the argument's backing bag, run the operation on the two backing bags and wrap
 * the returned bag in a fresh BagOfObject with a newly captured hash code. The class info is
 * registered once, when the class is initialized.
 */
package com.zenvenix.odmg;

import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectManager;

public class BagOfObject extends com.zenvenix.odmg.CollectionImpl implements com.zenvenix.odmg.Bag{

static com.zenvenix.ClassInfo BOOCI = com.zenvenix.ClassInfo.register(new com.zenvenix.odmg.BagOfObjectClassInfo());//ODIDef

BagOfObject(){}//ODIDef

public BagOfObject(com.zenvenix.ClassInfo cl){}

/**
 * Wraps a bag returned by difference, intersection or union; the hash code is captured from this
 * new wrapper.
 */
private BagOfObject(com.zenvenix.odmg.Bag c) {
    coll = c;
    recomputeHashCode();
    }

public BagOfObject(com.zenvenix.odmg.Database db) {
    // The server session of the current ObjectManager creates the backing bag in db.
    coll = ObjectManager.assureCurrent().sv.serverCreateBag(db);
    recomputeHashCode();
    }

/**
 * bag must be a BagOfObject or the cast throws ClassCastException; the result gets a new wrapper.
 */
public com.zenvenix.odmg.Bag difference(com.zenvenix.odmg.Bag bag) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    ObjectStore.fetch(bag);
    com.zenvenix.odmg.Bag ret = ((com.zenvenix.odmg.Bag)coll).difference((com.zenvenix.odmg.Bag)((com.zenvenix.odmg.BagOfObject)bag).coll);
    return new BagOfObject(ret);
    }

/**
 * Same steps as difference: fetch this wrapper, its backing bag and the argument, combine the two
 * backing bags, then wrap the result.
 */
public com.zenvenix.odmg.Bag intersection(com.zenvenix.odmg.Bag bag) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    ObjectStore.fetch(bag);
    com.zenvenix.odmg.Bag ret = ((com.zenvenix.odmg.Bag)coll).intersection((com.zenvenix.odmg.Bag)((com.zenvenix.odmg.BagOfObject)bag).coll);
    return new BagOfObject(ret);
    }

/**
 * Only this wrapper is fetched before forwarding here, not coll, unlike the other operations.
 */
public int occurences(Object o) {
    ObjectStore.fetch(this);

    return ((com.zenvenix.odmg.Bag)coll).occurences(o);
    }

public com.zenvenix.odmg.Bag union(com.zenvenix.odmg.Bag bag) {
    ObjectStore.fetch(this);

    ObjectStore.fetch(coll);
    ObjectStore.fetch(bag);
    com.zenvenix.odmg.Bag ret = ((com.zenvenix.odmg.Bag)coll).union((com.zenvenix.odmg.Bag)((com.zenvenix.odmg.BagOfObject)bag).coll);
    return new BagOfObject(ret);
    }

}
