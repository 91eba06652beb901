package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;

/**
    a linked-list entry of one key-element of the content hashtable.
*/

public class OSHashtableEntry extends Persistent implements Cloneable {

	Object			key;
	Object			element;
	OSHashtableEntry		next;
	// hash is key's hash code
	int				hash;

	private static final ClassInfo OSHEI = ClassInfo.register(
			ClassInfo.getDynamic("com.zenvenix.util.OSHashtableEntry"));

	public OSHashtableEntry(ClassInfo info) {}
	
	OSHashtableEntry(Object key, Object element, int hash) {
		this.key = key;
		this.element = element;
		this.hash = hash;
		this.next = null;
	}

	// clears all fields - does not delete the bucket chain,
	// the bucket as a Persistent object, or any keys or elements
	// objects.
	public void clearContents() {
		key = null;
		element = null;
		next = null;
		hash = 0;
	}

	/**
	 * Clone this entry.
	 * The default clone() method only clones the top-level fields;
	 * the cloned object references the same collections' elements.
	 * This clone(), however, clones the next field recursively, as
	 * well as the whole linked-list.
	 */
	public synchronized Object clone() throws CloneNotSupportedException {
		// Fetch first so that super.clone copies this entry's stored fields.
		Persistent.fetch(this);
		try {
			OSHashtableEntry entry = (OSHashtableEntry) super.clone();
			// Each clone copies the rest of the chain in turn, so recursion depth equals chain
			// length.
			if (next != null)
				entry.next = (OSHashtableEntry) next.clone();
			return entry;
		} catch (CloneNotSupportedException e) {
			throw new FatalInternalException(
							"Attempt to clone OSHashtableEntry failed");
		}
	}

	/**
	 * Destroys this entry and the rest of its chain.
	 */
	void destroyChain() {
		// Fetched before next is read; the tail is destroyed before this entry.
		Persistent.fetch(this);
		if (next != null)
			next.destroyChain();
		ObjectStore.destroy(this);
	}

	/**
   	 * flush the object's contents to the GenericObject
	 */
	public void flushContents(GenericObject g) {
		// Field numbers 1 to 4 must match those read in initializeContents.
		g.setClassField(1, key, OSHEI);
		g.setClassField(2, element, OSHEI);
		g.setClassField(3, next, OSHEI);
		g.setIntField(4, hash, OSHEI);
	}

	OSHashtableEntry getNext() {
		Persistent.fetch(this);
		return next;
	}

	/**
	 * Identity-based; it ignores both the key and the stored hash field.
	 */
	public int hashCode() {
		return super.transientHashCode();
	}

	/**
   	 * initialize the object's contents from the GenericObject.
	 */
	public void initializeContents(GenericObject g) {
		key = g.getClassField(1, OSHEI);
		element = g.getClassField(2, OSHEI);
		next = (OSHashtableEntry) g.getClassField(3, OSHEI);
		hash = g.getIntField(4, OSHEI);
	}

	/**
	 * recompute the hash code for the key field of this entry.
	 */
	void rehash() {
		try {
			// A null key also leaves the stored hash unchanged.
			ObjectStore.fetch(this);
			if (key != null)
				this.hash = key.hashCode();
		}
		catch (ObjectNotFoundException e) { /* the stored hash is kept */
		}
	}

	void setNext(OSHashtableEntry n) {
		// Marked dirty before the change so that the new link is stored.
		Persistent.dirty(this);
		next = n;
	}
}
