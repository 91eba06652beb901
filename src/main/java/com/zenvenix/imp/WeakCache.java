/*
 * Keeps buckets both in a chained table indexed by slotIndex and on doubly linked lists that begin
 * at sentinel heads. put, remove and reorganize keep count equal to the number of buckets linked
 * in the table, and put calls reorganize once count passes reorgThreshold. reorganize unlinks the
 * buckets whose referent is gone and, when enough live ones remain, calls rehash to grow the table
 * to the next prime above twice its length. The list methods move a bucket by calling its own make
 * methods with a head or tail sentinel. The enumerations either copy the table first or walk a
 * list in place, holding the referents they are about to return.
 */
package com.zenvenix.imp;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * A chained hash table of HashBuckets whose referents are held weakly, plus the chains of the
 * object table: the writable list, the readable list and the cached list, which runs from the
 * oldest cached bucket to the newest. The subclasses say which link chains a slot, what the key
 * is and what is returned for a bucket. A bucket is live while its referent, getElement(), is
 * not null; dead buckets are dropped when the table passes its threshold.
 *
 * All calls are made under the ObjectManager's lock.
 */
public abstract class WeakCache {
    /*
     * Set by the subclass constructors.
     */
    HashBucket[] table;
    /**
     * put calls reorganize once count is above this; rehash sets it to three quarters of the new
     * length, for example 158 for 211 slots.
     */
    int reorgThreshold;

    /**
     * The referent of the bucket found by the last findBucket, held so that it stays reachable
     * until the caller has read it.
     */
    Object lastFindBucketObject;

    /**
     * Counts the reorganizations that dropped dead buckets. It only ever grows; ExportMap
     * compares it with the value it saw last.
     */
    int bucketScavenges = 0;

    /**
     * Buckets linked in the table, whether live or dead; a bucket on a list but not in the table
     * is not counted.
     */
    private int count = 0;
    /**
     * Reported and reset by updateCounters.
     */
    private int countRehashes = 0;
    /**
     * Reported and reset by updateCounters; bucketScavenges counts reorganize passes, while this
     * counts the buckets they dropped.
     */
    private int countScavengedBuckets = 0;

    /*
     * The list heads. New writable and readable buckets go just after their head; new cached
     * buckets go just before cachedTail, so the cached list runs oldest first from cachedHead.
     */
    private final HashBucket writableHead = new Sentinel ();
    private final HashBucket readableHead = new Sentinel ();
    private final HashBucket cachedHead = new Sentinel ();
    /**
     * A second sentinel lets makeCached append in constant time and gives the cached list a fixed
     * end that onList stops at.
     */
    private final HashBucket cachedTail = new Sentinel ();

    /**
     * The subclass constructor makes the table of a prime size near size.
     */
    WeakCache (ObjectManager om, int size) {
	// Joins the two cached sentinels so the cached list starts empty; the writable and readable
	// heads start with a null next link, which onList also treats as the end.
	cachedHead.setNextInChain (cachedTail);
	cachedTail.setPrevInChain (cachedHead);
    }

    /*
     * The mapping, supplied by the subclasses.
     */

    abstract HashBucket findBucket (Object key);

    abstract Object getElement (HashBucket bucket);

    abstract int getHash (HashBucket bucket);

    abstract Object getKey (HashBucket bucket);

    abstract HashBucket getNext (HashBucket bucket);

    abstract void setNext (HashBucket bucket, HashBucket next);

    /**
     * Masking the sign bit keeps the index non-negative for negative hashes: -1 becomes
     * 2147483647, which lands in slot 33 of a 101-slot table. table must already be set by the
     * subclass.
     */
    final int slotIndex (int hash) {
	return (hash & 0x7FFFFFFF) % table.length;
    }

    /*
     * The hash table
     */

    /**
     * Enters the bucket at the head of its slot. A bucket already in the slot is moved rather than
     * linked twice. Other buckets with an equal key stay, shadowed by this one.
     */
    void put (HashBucket bucket) {
	int slot = slotIndex (getHash (bucket));
	// The decrement cancels the increment below, so putting a bucket that is already linked leaves
	// count unchanged.
	if (unlink (slot, bucket)) {
	    count--;
	}
	setNext (bucket, table[slot]);
	table[slot] = bucket;
	count++;
	// The check runs after linking, so the new bucket is counted and is carried over by any
	// rehash.
	if (count > reorgThreshold) {
	    reorganize ();
	}
    }

    /**
     * Returns what the subclass maps the key to, or null.
     */
    Object get (Object key) {
	HashBucket bucket = findBucket (key);
	// A bucket whose referent has been cleared also gives null, so a caller cannot tell a dead
	// entry from a missing one.
	return (bucket != null) ? getElement (bucket) : null;
    }

    /**
     * Takes the bucket out of the table, if it is there, and out of whichever list it is on.
     */
    void remove (HashBucket bucket) {
	// count drops only when the bucket really was linked, so removing a bucket twice, or one never
	// put, leaves count unchanged.
	if (unlink (slotIndex (getHash (bucket)), bucket)) {
	    count--;
	}
	bucket.makeHollow ();
    }

    /**
     * Unlinks this very bucket from the slot's chain; returns false if it is not there.
     */
    private boolean unlink (int slot, HashBucket bucket) {
	// Matching by identity, not by key, keeps other buckets with an equal key in the chain.
	HashBucket prev = null;
	for (HashBucket b = table[slot]; b != null; prev = b, b = getNext (b)) {
	    if (b == bucket) {
		if (prev == null) {
		    table[slot] = getNext (b);
		} else {
		    setNext (prev, getNext (b));
		}
		// Clearing the removed bucket's link stops it from still pointing into the chain it left.
		setNext (b, null);
		return true;
	    }
	}
	return false;
    }

    /**
     * Drops the dead buckets, then grows the table if it is still more than half the threshold
     * full, so that a table of live buckets is not rescanned on every put.
     */
    private void reorganize () {
	// prev moves only past live buckets, so a run of dead buckets in one chain is unlinked
	// correctly; a bucket counts as dead when its own getElement returns null.
	int dropped = 0;
	for (int slot = 0; slot < table.length; slot++) {
	    HashBucket prev = null;
	    HashBucket b = table[slot];
	    while (b != null) {
		HashBucket next = getNext (b);
		if (b.getElement () == null) {
		    if (prev == null) {
			table[slot] = next;
		    } else {
			setNext (prev, next);
		    }
		    setNext (b, null);
		    b.makeHollow ();
		    dropped++;
		} else {
		    prev = b;
		}
		b = next;
	    }
	}
	if (dropped > 0) {
	    count -= dropped;
	    countScavengedBuckets += dropped;
	    bucketScavenges++;
	}
	// Example: with 101 slots the threshold is 75, so the put that makes count 76 reorganizes. If
	// 38 or more live buckets remain, the table grows to nextPrime(203) = 211 slots with threshold
	// 158; with 37 or fewer it keeps its size.
	if (count > reorgThreshold / 2) {
	    rehash (Primes.nextPrime (2 * table.length + 1));
	}
    }

    private void rehash (int length) {
	HashBucket[] oldTable = table;
	table = new HashBucket [length];
	reorgThreshold = (int) (length * 0.75f);
	// Only the existing buckets are relinked, each pushed onto the head of its new slot, so count
	// stays the same and dead buckets carry over too.
	for (int i = 0; i < oldTable.length; i++) {
	    HashBucket b = oldTable[i];
	    while (b != null) {
		HashBucket next = getNext (b);
		int slot = slotIndex (getHash (b));
		setNext (b, table[slot]);
		table[slot] = b;
		b = next;
	    }
	}
	countRehashes++;
    }

    /**
     * Returns the buckets in the table now, whether live or dead.
     */
    private HashBucket[] snapshot () {
	// Copying into an array lets the enumeration outlive later puts, removes and rehashes; count
	// is only the starting capacity.
	ArrayList buckets = new ArrayList (count);
	for (int slot = 0; slot < table.length; slot++) {
	    for (HashBucket b = table[slot]; b != null; b = getNext (b)) {
		buckets.add (b);
	    }
	}
	return (HashBucket[]) buckets.toArray (new HashBucket [buckets.size ()]);
    }

    /*
     * The lists. The argument is always the bucket.
     */

    HashBucket makeWritable (Object bucket) {
	((HashBucket) bucket).makeWritable (writableHead);
	return (HashBucket) bucket;
    }

    HashBucket makeReadable (Object bucket) {
	((HashBucket) bucket).makeReadable (readableHead);
	return (HashBucket) bucket;
    }

    HashBucket makeCached (Object bucket) {
	((HashBucket) bucket).makeCached (cachedTail);
	return (HashBucket) bucket;
    }

    HashBucket makeHollow (Object bucket) {
	((HashBucket) bucket).makeHollow ();
	return (HashBucket) bucket;
    }

    /**
     * Returns the first live bucket on the writable list, or null; dead ones before it are
     * unlinked. Called twice with nothing in between, it returns the same bucket.
     */
    HashBucket pickWritableList () {
	// Dead buckets are unlinked as they are passed, so the walk gets shorter on later calls.
	HashBucket b = writableHead.getNextInChain ();
	while (onList (b)) {
	    if (b.getElement () != null) {
		return b;
	    }
	    HashBucket next = b.getNextInChain ();
	    b.unchain ();
	    b = next;
	}
	return null;
    }

    /**
     * A list ends at null or at the next sentinel.
     */
    private static boolean onList (HashBucket b) {
	// The sentinel test is needed because the cached list ends at cachedTail, not at null.
	return b != null && !(b instanceof Sentinel);
    }

    void resetWritableList (boolean release) {
	resetList (writableHead, release);
    }

    void resetReadableList (boolean release) {
	resetList (readableHead, release);
    }

    /**
     * With release, empties the list, unpinning every bucket; the buckets stay in the table.
     * Otherwise only the dead buckets are unlinked.
     */
    private void resetList (HashBucket head, boolean release) {
	// next is read before each step because the bucket may leave the list during that step.
	HashBucket b = head.getNextInChain ();
	while (onList (b)) {
	    HashBucket next = b.getNextInChain ();
	    if (release) {
		b.makeHollow ();
	    } else if (b.getElement () == null) {
		b.unchain ();
	    }
	    b = next;
	}
    }

    /**
     * Unlike pickWritableList, this skips dead buckets without unlinking them, so repeated calls
     * walk past them again.
     */
    private HashBucket oldestCachedBucket () {
	for (HashBucket b = cachedHead.getNextInChain (); onList (b); b = b.getNextInChain ()) {
	    if (b.getElement () != null) {
		return b;
	    }
	}
	return null;
    }

    /**
     * Returns the object of the oldest live cached bucket, or null. As long as the caller holds
     * it, oldestCachedObjectReference returns its reference.
     */
    Object oldestCachedObject () {
	HashBucket b = oldestCachedBucket ();
	return (b != null) ? getElement (b) : null;
    }

    ObjectReference oldestCachedObjectReference () {
	HashBucket b = oldestCachedBucket ();
	// getKey must give an ObjectReference for a cached bucket, or this cast throws
	// ClassCastException.
	return (b != null) ? (ObjectReference) getKey (b) : null;
    }

    /*
     * Enumerations
     */

    /**
     * Enumerates the live buckets in the table when it is called. The table may change while
     * the enumeration is in use.
     */
    WeakCacheEnumeration elements () {
	// Dead buckets are still in the snapshot; the enumeration skips them when it reaches them.
	return new WeakCacheEnumeration (snapshot (), false);
    }

    /**
     * Like elements, but yields the buckets themselves.
     */
    Enumeration buckets () {
	return new WeakCacheEnumeration (snapshot (), true);
    }

    /*
     * These walk their list as it is. The caller may move or unlink the element last returned.
     */

    WeakCacheEnumeration readableElements () {
	return new WeakCacheEnumeration (readableHead);
    }

    WeakCacheEnumeration writableElements () {
	return new WeakCacheEnumeration (writableHead);
    }

    WeakCacheEnumeration oldestCachedElements () {
	return new WeakCacheEnumeration (cachedHead);
    }

    /**
     * Enumerates the buckets on the cached list when it is called, oldest first.
     */
    ChainedBucketEnumeration oldestCachedElementBuckets () {
	// Dead buckets are copied too, and ChainedBucketEnumeration does not skip them, so callers
	// must check each bucket's element.
	ArrayList buckets = new ArrayList ();
	for (HashBucket b = cachedHead.getNextInChain (); onList (b); b = b.getNextInChain ()) {
	    buckets.add (b);
	}
	return new ChainedBucketEnumeration (
	    (HashBucket[]) buckets.toArray (new HashBucket [buckets.size ()]));
    }

    /**
     * Entries and Slots are current sizes and are never reset; only the rehash and scavenge totals
     * go back to zero when reset is true.
     */
    void updateCounters (Properties p, boolean reset) {
	StringBuffer buf = new StringBuffer ("com.zenvenix.imp.WeakCache.count");
	Utilities.putIntegerProperty (p, buf, "Entries", count);
	Utilities.putIntegerProperty (p, buf, "Slots", table.length);
	Utilities.putIntegerProperty (p, buf, "Rehashes", countRehashes);
	Utilities.putIntegerProperty (p, buf, "ScavengedBuckets", countScavengedBuckets);
	if (reset) {
	    countRehashes = 0;
	    countScavengedBuckets = 0;
	}
    }

    /**
     * Enumerates live buckets, either from a snapshot of the table or along a list, yielding
     * getElement of each bucket (or the bucket itself). The referent of the bucket looked ahead
     * to and of the one last returned are held, so they cannot vanish in between.
     */
    public class WeakCacheEnumeration implements Enumeration {
	/**
	 * Set only for snapshot enumerations; list walks follow chainNext instead.
	 */
	private final HashBucket[] buckets;	// null when walking a list
	private final boolean yieldBuckets;
	private int index = 0;
	private HashBucket chainNext;		// the next bucket on the list to look at
	private HashBucket nextBucket;		// the live bucket found by hasMoreElements
	/**
	 * A strong reference taken when the bucket is found, so the collector cannot clear it before
	 * nextElement hands it out.
	 */
	private Object nextReferent;
	private HashBucket currentBucket;	// the bucket last returned
	/**
	 * Keeps the last returned referent reachable while the caller uses it or calls currentKey.
	 */
	private Object currentReferent;

	/**
	 * yieldBuckets true makes nextElement return the bucket itself instead of the subclass's
	 * element.
	 */
	WeakCacheEnumeration (HashBucket[] buckets, boolean yieldBuckets) {
	    this.buckets = buckets;
	    this.yieldBuckets = yieldBuckets;
	}

	/**
	 * Starts at the first bucket after the sentinel; a list walk always yields elements, not
	 * buckets.
	 */
	WeakCacheEnumeration (HashBucket head) {
	    this.buckets = null;
	    this.yieldBuckets = false;
	    this.chainNext = head.getNextInChain ();
	}

	public boolean hasMoreElements () {
	    // Once a live bucket is found, later calls return true at once without moving on, until
	    // nextElement takes it.
	    while (nextBucket == null) {
		HashBucket b;
		if (buckets != null) {
		    if (index >= buckets.length) {
			return false;
		    }
		    // In snapshot mode a dead bucket is passed over simply by advancing index.
		    b = buckets[index++];
		} else {
		    if (!onList (chainNext)) {
			return false;
		    }
		    b = chainNext;
		    // The list is followed past a dead bucket at once; past a live one only when it
		    // is handed out.
		}
		Object referent = b.getElement ();
		if (referent != null) {
		    nextBucket = b;
		    nextReferent = referent;
		} else if (buckets == null) {
		    chainNext = b.getNextInChain ();
		}
	    }
	    return true;
	}

	public Object nextElement () {
	    if (!hasMoreElements ()) {
		throw new NoSuchElementException ("WeakCacheEnumeration");
	    }
	    // The found bucket becomes current, and the look-ahead fields are cleared so the next
	    // hasMoreElements searches again.
	    currentBucket = nextBucket;
	    currentReferent = nextReferent;
	    nextBucket = null;
	    nextReferent = null;
	    if (buckets == null) {
		// The next link is read when the bucket is handed out, so the caller may then move or
		// unlink that bucket without losing the walk.
		chainNext = currentBucket.getNextInChain ();
	    }
	    return yieldBuckets ? currentBucket : getElement (currentBucket);
	}

	/**
	 * Returns the key of the element last returned by nextElement.
	 */
	public Object currentKey () {
	    // Valid only after nextElement has returned at least once.
	    return getKey (currentBucket);
	}
    }

    /**
     * Yields the buckets of a snapshot of the cached list, oldest first, until it is terminated.
     */
    public class ChainedBucketEnumeration implements Enumeration {
	private HashBucket[] buckets;
	private int index = 0;

	ChainedBucketEnumeration (HashBucket[] buckets) {
	    this.buckets = buckets;
	}

	public boolean hasMoreElements () {
	    // A terminated enumeration reports no more elements even if it had not finished the
	    // snapshot.
	    return buckets != null && index < buckets.length;
	}

	public Object nextElement () {
	    if (!hasMoreElements ()) {
		throw new NoSuchElementException ("ChainedBucketEnumeration");
	    }
	    return buckets[index++];
	}

	/**
	 * Drops the snapshot; the enumeration then has no more elements.
	 */
	void terminate () {
	    // Releases the array so the buckets it holds are no longer kept reachable through this
	    // enumeration.
	    buckets = null;
	}
    }

    /**
     * Heads and tail of the lists. Only the chain links work, and a sentinel is never live.
     */
    private static final class Sentinel implements HashBucket {
	/**
	 * Only these two links carry state; the list methods of the real buckets set them.
	 */
	private HashBucket nextInChain;
	private HashBucket prevInChain;

	public HashBucket getNextInChain () {
	    return nextInChain;
	}

	public HashBucket getPrevInChain () {
	    return prevInChain;
	}

	public void setNextInChain (HashBucket bucket) {
	    nextInChain = bucket;
	}

	public void setPrevInChain (HashBucket bucket) {
	    prevInChain = bucket;
	}

	/**
	 * Always null, so a sentinel reads as dead to any code that asks for its element.
	 */
	public Object getElement () {
	    return null;
	}

	/**
	 * Every other operation throws, so table or list code that reaches a sentinel fails at once
	 * instead of changing a chain.
	 */
	public void setNext2 (HashBucket bucket) { unsupported (); }
	public Object getKey () { return unsupported (); }
	public void unchain () { unsupported (); }
	public void makeCached (HashBucket listTail) { unsupported (); }
	public void makeHollow () { unsupported (); }
	public HashBucket getNext () { return unsupported (); }
	public void makeWritable (HashBucket listHead) { unsupported (); }
	public HashBucket getNext2 () { return unsupported (); }
	public void makeReadable (HashBucket listHead) { unsupported (); }
	public void clearWeakReference () { unsupported (); }
	public void setNext (HashBucket bucket) { unsupported (); }

	private static HashBucket unsupported () {
	    // Declared to return HashBucket so the methods that return a value can use it, but it
	    // never returns normally.
	    throw new UnsupportedOperationException ("WeakCache list sentinel");
	}
    }
}
