/*
 * Chained hash table keyed by int, where the key itself is stored as the entry's hash and compared
 * directly, so no key objects are allocated. Slot choice, lookup, insert and remove all use (key &
 * 0x7FFFFFFF) % table.length, and put doubles the table plus one when count reaches threshold.
 * Enumerators walk the same entry array, giving keys as Integer objects or values.
 */
package com.zenvenix.imp;

import java.util.Enumeration;

public class SimpleHashtable {

    /*
     * Hashtable is an array of hashtable entries. Each entry is the head of a
     * linked list of keys that hash to the same slot.
     */
    private HashtableEntry table[];

    /*
     * Number of elements in the hashtable.
     */
    private int count;

    /*
     * When size of the hashtable (count stated above) exceeds this threshold
     * then rehash.
     */
    private int threshold;

    /*
     * The load factor for this hashtable.
     */
    private float loadFactor;

    public SimpleHashtable() {
	this(101, 0.75f);
    }

    public SimpleHashtable(int initialCapacity) {
	this(initialCapacity, 0.75f);
    }

    /**
     * Zero or negative capacity or load factor is rejected; threshold is truncated, e.g. 11 * 0.75
     * = 8.25 gives 8.
     */
    public SimpleHashtable(int initialCapacity, float loadFactor) {
	if ((initialCapacity <= 0) || (loadFactor <= 0.0)) {
	    throw new IllegalArgumentException();
	}
	this.loadFactor = loadFactor;
	table = new HashtableEntry[initialCapacity];
	threshold = (int) (initialCapacity * loadFactor);
    }

    /**
     * Capacity and threshold are kept; only the entries are dropped.
     */
    public void clear() {
	HashtableEntry tbl[] = table;
	for (int index = tbl.length; --index >= 0;) {
	    tbl[index] = null;
	}
	count = 0;
    }

    public boolean containsKey(int hash) {
	HashtableEntry tbl[] = table;
	// The mask clears the sign bit so negative keys still index in range, e.g. -1 becomes
	// 2147483647, which is slot 1 of 11.
	HashtableEntry e = tbl[(hash & 0x7FFFFFFF) % tbl.length];

	for (; e != null; e = e.next) {
	    if (e.hash == hash) {
		return true;
	    }
	}
	return false;
    }

    public Enumeration elements() {
	return new SimpleHashtableEnumerator(table, false);
    }

    /**
     * Returns null both when the key is absent and when null was stored for it.
     */
    public Object get(int key) {
	HashtableEntry tbl[] = table;
	HashtableEntry e = tbl[(key & 0x7FFFFFFF) % tbl.length];

	for (; e != null; e = e.next) {
	    if (e.hash == key) {
		return e.value;
	    }
	}
	return null;
    }

    public boolean isEmpty() {
	return count == 0;
    }

    public Enumeration keys() {
	return new SimpleHashtableEnumerator(table, true);
    }

    public Object put(int key, Object value) {
	int hash = key;
	HashtableEntry tbl[] = table;
	int index = (hash & 0x7FFFFFFF) % tbl.length;

	for (HashtableEntry e = tbl[index]; e != null; e = e.next) {
	    if (e.hash == hash) {
		Object old = e.value;
		e.value = value;
		return old;
	    }
	}

	// Growth happens only on a new key, before linking it in, and put is retried because index was
	// computed for the old length. Example: capacity 11, threshold 8: the ninth distinct key grows
	// the table to 23 with threshold 17.
	if (count >= threshold) {
	    rehash();
	    return put(key, value);
	}

	HashtableEntry e = new HashtableEntry();
	e.hash = hash;
	e.value = value;
	e.next = tbl[index];
	tbl[index] = e;
	count++;
	return null;
    }

    protected void rehash() {
	int oldCapacity = table.length;
	HashtableEntry oldTable[] = table;

	int newCapacity = oldCapacity * 2 + 1;
	HashtableEntry newTable[] = new HashtableEntry[newCapacity];

	threshold = (int) (newCapacity * loadFactor);
	table = newTable;

	// Entries are moved, not copied, each pushed onto the head of its new chain.
	for (int i = oldCapacity; i-- > 0;) {
	    for (HashtableEntry old = oldTable[i]; old != null;) {
		HashtableEntry e = old;
		old = old.next;

		int index = (e.hash & 0x7FFFFFFF) % newCapacity;
		e.next = newTable[index];
		newTable[index] = e;
	    }
	}
    }

    /**
     * Returns the removed value, or null on a miss; the table never shrinks.
     */
    public Object remove(int key) {
	HashtableEntry tbl[] = table;
	int index = (key & 0x7FFFFFFF) % tbl.length;
	HashtableEntry e = tbl[index];
	HashtableEntry prev = null;
	for (; e != null; prev = e, e = e.next) {
	    if (e.hash == key) {
		if (prev != null) {
		    prev.next = e.next;
		} else {
		    tbl[index] = e.next;
		}
		count--;
		return e.value;
	    }
	}
	return null;
    }

    public int size() {
	return count;
    }
}
