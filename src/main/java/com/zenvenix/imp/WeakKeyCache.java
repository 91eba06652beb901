/*
 * Maps each live object to its own bucket: lookup hashes the object by identity, walks the slot's
 * chain through each bucket's second link, and matches the bucket whose weak referent is that very
 * object (==). The bucket's getKey() result is what gets returned as the element.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

public final class WeakKeyCache extends WeakCache {
    boolean compareKeys (Object a, Object b) {
	return a == b;
    }

    int computeHashCode (Object key) {
	return System.identityHashCode (key);
    }

    /*
     * A single bucket type is used for both key and value.
     */

    HashBucket findBucket (Object key) {
	lastFindBucketObject = null;
	int hash = System.identityHashCode (key);
	int slot = slotIndex (hash);
	for (HashBucket bucket = table[slot]; bucket != null; bucket = bucket.getNext2()) {
		Object keyObj = bucket.getElement ();
		// Collected or cleared referents read as null and never match, though their buckets stay
		// chained.
		if (keyObj != null && bucket.getElement() == key) {
		    lastFindBucketObject = keyObj;
		    return bucket;
		}
	}
	return null;
    }

    Object getElement (HashBucket bucket) {
	return bucket.getKey ();
    }

    int getHash (HashBucket bucket) {
	Object keyObj = bucket.getElement ();
	if (keyObj == null) {
	    return -1;		// Will not be found anyway.
	} else {
	    return System.identityHashCode (keyObj);
	}
    }

    Object getKey (HashBucket bucket) {
	return bucket.getElement ();
    }

    HashBucket getNext (HashBucket bucket) {
	return bucket.getNext2 ();
    }

    HashBucket getOtherNext (HashBucket bucket) {
	return bucket.getNext ();
    }

    /**
     * Identity-keyed buckets are not switched between readable and writable states here, so
     * reaching either method is an internal error.
     */
    HashBucket makeReadable (Object bucket) {
	throw new FatalInternalException ("WeakKeyCache.makeReadable called");
    }

    HashBucket makeWritable (Object bucket) {
	throw new FatalInternalException ("WeakKeyCache.makeWritable called");
    }

    void setNext (HashBucket bucket, HashBucket next) {
	bucket.setNext2 (next);
    }

    public WeakKeyCache (ObjectManager om, int size) {
	super (om, size);

	// A 101-slot table gives a threshold of (int) 75.75 = 75.
	table = new HashBucket [Primes.nextPrime (size)];
	reorgThreshold = (int) (table.length * 0.75f);
    }
}
