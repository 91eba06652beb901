/*
 * Walks an OSHashtable's buckets slot by slot and each bucket's entry chain, returning keys,
 * elements or key-element pairs according to the mode given at construction. It keeps one entry of
 * lookahead in nextEntry, so hasNext only tests for null while advance makes that entry current
 * and looks ahead again. Most accessors first compare a saved modification tick with the table's
 * and throw ConcurrentModificationException on a mismatch. Entries and the table are fetched from
 * the object store before their fields are read.
 */
package com.zenvenix.util;

import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectStore;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Provides an Object Enumerator for OSHashtable
  */
class OSHashtableIterator implements Enumeration, IndexIterator {

	private OSHashtable		hashtable;
	private int			enumerateWhat;
	private int			slot;
	private OSHashtableEntry	currEntry;
	private OSHashtableEntry	nextEntry;
	private int			modificationTick;

	private StringCharIterator stringKeyCharIterator;

	OSHashtableIterator(OSHashtable h,int enumerateObj) {
		hashtable = h;
		ObjectStore.fetch(hashtable);
		ObjectStore.fetch(hashtable.table);
		enumerateWhat = enumerateObj;
		// Starting at -1 lets the pre-increment in findNextEntry scan from slot 0.
		slot = -1;
		currEntry = null;
		nextEntry = null;
		modificationTick = hashtable.getTick();
		// Primes the lookahead; on an empty table nextEntry stays null, so hasNext is false at
		// once.
		findNextEntry();
	}

	public void advance() {
		checkTick();
		if (nextEntry == null)
			throw new NoSuchElementException("OSHashtableIterator");
		else {
			currEntry = nextEntry;
			ObjectStore.fetch(currEntry);
			findNextEntry();
		}
	}

	public boolean advanceToSubstringMatch(String substring, boolean caseInsensitive) {
	    throw new FatalInternalException("OSHashtableIterator");
	}

	private void checkTick() {
		if (modificationTick != hashtable.getTick()) 
			throw new ConcurrentModificationException(
							"Collection modified while iterating");
	}

	public int compareKey(Object key) {

		checkTick();
		if (currEntry == null)
			throw new IllegalStateException("OSHashtableIterator");
		ObjectStore.fetch(currEntry);
		// Returns 0 on equality and 1 otherwise, so no ordering is implied.
		return (currEntry.key.equals(key) ? 0 : 1);
	}

	public Object currentKey() {
		checkTick();
		if (currEntry == null)
			throw new IllegalStateException("OSHashtableIterator");
		ObjectStore.fetch(currEntry);
		return currEntry.key;
	}

	public CharIterator currentStringKeyCharIterator() {
		// One char iterator is reused and reset on each call; a key that is not a String fails the
		// cast.
		if (stringKeyCharIterator == null) {
		    stringKeyCharIterator = new StringCharIterator((String)currentKey());
		}
		else {
		    stringKeyCharIterator.reset((String)currentKey());
		}
		return stringKeyCharIterator;    
	}

	public Object currentValue() {
		checkTick();
		if (currEntry == null)
			throw new IllegalStateException("OSHashtableIterator");
		ObjectStore.fetch(currEntry);
		return currEntry.element;
	}

	// Looks for the next chained entry in the chain of buckets, then for
	// a bucket in the hashTable
	private void findNextEntry() {
		// The rest of the current chain is used up before any later slot is scanned.
		if (nextEntry != null) {
			ObjectStore.fetch(nextEntry);
			nextEntry = nextEntry.next;
		}
		if (nextEntry == null) {
			ObjectStore.fetch(hashtable);
			ObjectStore.fetch(hashtable.table);
			// The bound of length - 1 keeps ++slot inside the array: with length 4, slot 3 ends
			// the scan.
			while (slot < hashtable.table.length - 1) {
				if (hashtable.table[++slot] != null) {
					nextEntry = hashtable.table[slot];
					break;
				}
			}
		}
		if (nextEntry != null)
			ObjectStore.fetch(nextEntry);
	}

	public boolean hasMoreElements() {
		return hasNext();
	}

	public boolean hasNext() {
		return (nextEntry != null);
	}

	public Object next() {
		Object returnedObject = null;
		advance();
		// KEYS yields keys, VALUES elements, ENTRIES key-element pairs; any other value yields null.
		switch (enumerateWhat) {
		  case OSHashtable.KEYS :
			returnedObject = currEntry.key;
			break;

		  case OSHashtable.VALUES :
			returnedObject = currEntry.element;
			break;

		  case OSHashtable.ENTRIES :
			returnedObject = new OSHashMapEntry(currEntry.key, currEntry.element);
			break;
		}
		return returnedObject;
	}
	
	public Object nextElement() {
		return next();
	}

	public void remove() {
		checkTick();
		if (currEntry == null)
			throw new IllegalStateException("OSHashtableIterator");
		ObjectStore.fetch(currEntry);
		Object key = currEntry.key;
		// Removal goes through the table by key; currEntry is cleared so a second remove throws,
		// and the tick is re-read so this iterator stays usable.
		hashtable.remove(key);
		currEntry = null;
		modificationTick = hashtable.getTick();
	}
}
