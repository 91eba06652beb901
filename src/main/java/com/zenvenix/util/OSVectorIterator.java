package com.zenvenix.util;

import java.util.Enumeration;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Walks an OSVector by index, so add, set and remove act directly on the vector. nextindex is the
 * cursor. lastindex is the element last returned, or -1 when there is none to set or remove.
 */
class OSVectorIterator implements Enumeration, ListIterator
{
	// With a ListIterator, add(), set(), and remove() all modify the enclosing Collection.
	
	private OSVector vector;
	private int nextindex;
	private int lastindex;
	
	OSVectorIterator(OSVector v)
	{
		vector = v;
		nextindex = 0;
		lastindex = -1;
	}
	
	OSVectorIterator(OSVector v, int index)
	{
		vector = v;
		nextindex = index;
		lastindex = -1;
	}
	
	/** Inserts the specified object into the collection (optional operation). */
	public void add(final Object o)
	{
		vector.insertElementAt(o, nextindex++);
		if (lastindex == nextindex - 1)
		lastindex++;
	}
	
	/** Returns true if the Iterator has more elements. */
	public boolean hasNext()
	{return nextindex < vector.size();}
	public boolean hasMoreElements()
	{return this.hasNext();}
	
	/** Returns true if there are more elements when iterating in reverse direction. */
	public boolean hasPrevious()
	{return nextindex > 0;}
	
	/** Returns the next element in the iteration. */
	public Object next()
	{
		// The index is recorded before the read so that remove() and set() act on this element. An
		// index past the end is reported as NoSuchElementException, as Iterator requires.
		lastindex = nextindex;
		try
		{return vector.elementAt(nextindex++);}
		catch(IndexOutOfBoundsException e)
		{throw new NoSuchElementException("OSVectorIterator");}
	}
	public Object nextElement()
	{
		return this.next();
	}
	
	/** Returns the index of the element that would be returned by the next call to next. */
	public int nextIndex()
	{return nextindex;}
	
	/** Returns the previous element in the iteration. */
	public Object previous()
	{
		lastindex = --nextindex;
		try
		{return vector.elementAt(nextindex);}
		catch(IndexOutOfBoundsException e)
		{throw new NoSuchElementException("OSVectorIterator");}
	}
	
	/** Returns the index of the element that would be returned by the next call to
		previous. */
	public int previousIndex()
	{return nextindex - 1;}
	
	/** Removes from the collection the last element returned by the iterator (optional
		operation). */
	public void remove()
	{
		if (lastindex == -1)
		throw new IllegalStateException("OSVectorIterator");
		vector.removeElementAt(lastindex);
		// Clearing lastindex makes a second remove() without another next() or previous() throw
		// IllegalStateException.
		if (lastindex < nextindex)
		--nextindex;
		lastindex = -1;
	}
	
	/** Replaces the last element returned by the iterator with the specified object
		(optional operation). */
	public void set(final Object o)
	{
		if(lastindex == -1)
		throw new IllegalStateException("OSVectorIterator");
		vector.setElementAt(o, lastindex);
	}
}
