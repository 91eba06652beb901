package com.zenvenix.util;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.ListIterator;

/**
 * Adds fail-fast checks to OSVectorIterator. Every call first compares the tick taken at creation
 * with the list's current tick.
 */
class OSVectorListIterator extends OSVectorIterator implements Enumeration, ListIterator
{
	// With a ListIterator, add(), set(), and remove() all modify the enclosing Collection.
	
	private int modificationTick;
	private OSVectorList vl;
	
	OSVectorListIterator(OSVectorList v)
	{
		super(v);
		vl = v;
		modificationTick = vl.getTick();
	}
	
	OSVectorListIterator(OSVectorList v, int index)
	{
		super(v, index);
		vl = v;
		modificationTick = vl.getTick();
	}
	
	/** Inserts the specified object into the collection (optional operation). */
	public void add(final Object o)
	{
		checkStale();
		super.add(o);
		// This iterator's own change also moves the list's tick, so the tick is read again here.
		// Otherwise the next call would throw ConcurrentModificationException.
		modificationTick = vl.getTick();
	}
	
	private void checkStale()
	{
		// getTick fetches the list, so every check also loads it from the store.
		if (modificationTick != vl.getTick())
		throw new ConcurrentModificationException("OSVectorList modified while iterating");
	}
	
	/** Returns true if the Iterator has more elements. */
	public boolean hasMoreElements()
	{
		checkStale();
		return super.hasMoreElements();
	}
	public boolean hasNext()
	{
		checkStale();
		return super.hasNext();
	}
	
	/** Returns true if there are more elements when iterating in reverse direction. */
	public boolean hasPrevious()
	{
		checkStale();
		return super.hasPrevious();
	}
	
	/** Returns the next element in the iteration. */
	public Object next()
	{
		checkStale();
		return super.next();
	}
	
	public Object nextElement()
	{
		checkStale();
		return super.nextElement();
	}
	
	/** Returns the index of the element that would be returned by the next call to next. */
	public int nextIndex()
	{
		checkStale();
		return super.nextIndex();
	}
	
	/** Returns the previous element in the iteration. */
	public Object previous()
	{
		checkStale();
		return super.previous();
	}
	
	/** Returns the index of the element that would be returned by the next call to
		previous. */
	public int previousIndex()
	{
		checkStale();
		return super.previousIndex();
	}
	
	/** Removes from the collection the last element returned by the iterator (optional
		operation). */
	public void remove()
	{
		checkStale();
		super.remove();
		modificationTick = vl.getTick();
	}
	
	/** Replaces the last element returned by the iterator with the specified object
		(optional operation). */
	public void set(final Object o)
	{
		checkStale();
		super.set(o);
		// setElementAt also increments the tick, so set needs the same resync as add and remove.
		modificationTick = vl.getTick();
	}
}
