/*
 * Maps reference keys to weakly held objects: each bucket's getKey() is its key, compared with
 * equals and hashed with hashCode, and lookup walks the slot's chain through the first link,
 * returning the bucket whose referent is still live.
 */
package com.zenvenix.imp;

public final class WeakValueCache extends WeakCache {

    boolean compareKeys (Object a, Object b) {
	return a.equals (b);
    }

    int computeHashCode (Object key) {
	return key.hashCode ();
    }

    HashBucket findBucket (Object key) {
	lastFindBucketObject = null;
	int hash = key.hashCode ();
	int slot = slotIndex (hash);
	for (HashBucket bucket = table[slot]; bucket != null; bucket = bucket.getNext ()) {
		Object valueObj =  bucket.getElement ();
		if (valueObj != null && bucket.getKey().equals (key)) {
		    // A strong reference to the found object is kept here, so it cannot be collected while
		    // this field holds it.
		    lastFindBucketObject = valueObj;
		    return bucket;
		}
	}
	return null;
    }

    Object getElement (HashBucket bucket) {
	return bucket.getElement ();
    }

    int getHash (HashBucket bucket) {
	return getKey (bucket).hashCode ();
    }

    Object getKey (HashBucket bucket) {
	return bucket.getKey ();
    }

    HashBucket getNext (HashBucket bucket) {
	return bucket.getNext ();
    }

    HashBucket getOtherNext (HashBucket bucket) {
	return bucket.getNext2 ();
    }

    void setNext (HashBucket bucket, HashBucket next) {
	bucket.setNext (next);
    }

    public WeakValueCache (ObjectManager om, int size) {
	super (om, size);

	table = new HashBucket [Primes.nextPrime (size)];
	reorgThreshold = (int) (table.length * 0.75f);
    }
}
