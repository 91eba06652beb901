package com.zenvenix.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A live view of the vector elements from offset to offset + size - 1. size is kept here and
 * changes only through this view, so changes made to the vector by other means do not update it.
 */
class SubList implements List
{
	OSVector vector;
	int offset;
	int size;
	
	SubList(OSVector vector, int fromIndex, int toIndex)
	{
		// fromIndex equal to toIndex is allowed and gives an empty view.
		if (fromIndex < 0) throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
		if (toIndex > vector.size()) throw new IndexOutOfBoundsException("toIndex = " + toIndex);
		if (fromIndex > toIndex) throw new IndexOutOfBoundsException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
		
		this.vector = vector;
		offset = fromIndex;
		size = toIndex - fromIndex;
	}
	
	public void add(int index, Object element)
	{
		// An index equal to size appends at the end of the view.
		if (index < 0 || index > size) throw new IndexOutOfBoundsException();
		vector.add(index + offset, element);
		++size;
	}
	
	/**
	 * Appends the specified element to the end of this list.
	 *
	 * @param   o   element to be appended.
	 * @return  <tt>true</tt>
	 */
	public boolean add(Object o)
	{
		// The element goes just after the view's last element, not at the end of the vector. With
		// offset 2 and size 3 it lands at vector index 5.
		vector.insertElementAt(o, offset + size);
		++size;
		return true;
	}
	
	/**
	 * Inserts all of the elements in the specified collection into this list at the specified position.  Shifts the element currently at that position (if any) and any subsequent elements to the right (increases their indices).
	 *
	 * @param index index at which to insert first element from the
	 *		  specified collection.
	 * @param c elements to be inserted into this list.
	 * @return <tt>true</tt> if this list changed as a result of the call.
	 * @throws IndexOutOfBoundsException if the specified index is out of
	 * 	  range (<tt>index < 0 || index > size()</tt>).
	 * @throws NullPointerException if the specified collection is
	 *	          null.
	 * @see #add(Object)
	 */
	public boolean addAll(int index, Collection c)
	{
		if (index < 0 || index > size)
		throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
		+ size);
		
		// An empty collection returns false before the vector is touched.
		int numNew = c.size();
		if (numNew == 0)
		return false;
		
		vector.addAll(offset + index, c);
		size += numNew;
		return true;
	}
	
	/**
	 * Adds all of the elements in the specified collection to the end of this list.
	 *
	 * @param c elements to be inserted into this collection.
	 * @return <tt>true</tt> if this collection changed as a result of the call.
	 * @throws NullPointerException if the specified collection is <tt>null</tt>.
	 * @see #add(Object)
	 */
	public boolean addAll(Collection c)
	{
		return addAll(size, c);
	}
	
	/**
	 * Removes all of the elements from this list.  The list will be empty after this call returns (unless it throws an exception).
	 */
	public void clear()
	{
		// Removing from the highest index down keeps the indices still to be removed from
		// shifting.
		for(int i = offset + size - 1; i >= offset; i--)
		vector.removeElementAt(i);
		size = 0;
	}
	
	/**
	 * Returns <tt>true</tt> if this collection contains the specified element.  More formally, returns <tt>true</tt> if and only if this collection contains at least one element <tt>e</tt> such that <tt>(o==null ? e==null : o.equals(e))</tt>.
	 * @param o element whose presence in this collection is to be tested.
	 * @return <tt>true</tt> if this collection contains the specified
	 *         element.
	 */
	public boolean contains(Object o)
	{
		// The search starts at offset, so a first match at or beyond the view's end means no match
		// lies inside the view.
		int index = vector.indexOf(o, offset);
		return index >= offset && index < offset + size;
	}
	
	/**
	 * Returns <tt>true</tt> if this collection contains all of the elements in the specified collection.
	 *
	 * @param c collection to be checked for containment in this collection.
	 * @return <tt>true</tt> if this collection contains all of the elements in the specified collection.
	 * @throws NullPointerException if the specified collection is <tt>null</tt>.
	 * @see #contains(Object)    
	 */
	public synchronized boolean containsAll(Collection c)
	{
		// An empty collection yields true.
		for(Iterator i = c.iterator(); i.hasNext(); )
		if (!contains(i.next()))
		return false;
		return true;
	}
	
	/**
	 * Gets the element at the specified position.
	 *
	 * @param index position of element to return.
	 * @return the element at the specified position in this list.
	 * @throws IndexOutOfBoundsException if the specified index is out of
	 * 	 		range (<tt>index < 0 || index >= size()</tt>).
	 * @see #set(int, Object)
	 */
	public Object get(int index)
	{
		// rangeCheck uses the view's size, so index is relative to the view and cannot reach
		// elements outside it.
		rangeCheck(index);
		return vector.get(index + offset);
	}
	
	/**
	 * Returns the index in this list of the first occurrence of the specified element, or -1 if this list does not contain this element.  More formally, returns the lowest index i such that <tt>(o==null ? get(i)==null : o.equals(get(i)))</tt>, or -1 if there is no such index.
	 *
	 * @return the index in this list of the first occurrence of the specified
	 * 	   element, or -1 if this list does not contain this element.
	 */
	public synchronized int indexOf(Object o)
	{
		if (size == 0) return -1;
		
		int index = vector.indexOf(o, offset);
		// A match outside the view counts as absent. A match inside is returned relative to the
		// view, so vector index 7 with offset 5 gives 2.
		return index >= offset && index < offset + size
		? index - offset
		: -1;
	}
	
	/**
	 * Returns <tt>true</tt> if this collection contains no elements.
	 *
	 * @return <tt>true</tt> if this collection contains no elements.
	 */
	public boolean isEmpty()
	{
		return size == 0;
	}
	
	/**
	 * Returns an iterator over the elements in this list in proper sequence.
	 *
	 * @return an <tt>Iterator</tt> over the elements in this collection.
	 */
	public Iterator iterator()
	{
		return listIterator();
	}
	
	/**
	 * Returns the index in this list of the last occurrence of the specified element, or -1 if this list does not contain this element.  More formally, returns the highest index i such that <tt>(o==null ? get(i)==null : o.equals(get(i)))</tt>, or -1 if there is no such index.
	 *
	 * @param o element to search for.
	 * @return the index in this list of the last occurrence of the specified
	 * 	       element, or -1 if this list does not contain this element.
	 */
	public synchronized int lastIndexOf(Object o)
	{
		if (size == 0) return -1;
		
		int index = vector.lastIndexOf(o, offset + size);
		return index >= offset && index < offset + size
		? index - offset
		: -1;
	}
	
	/**
	 * Returns a list-iterator of the elements in this list (in proper sequence). Obeys the general contract of <tt>Collection.iterator</tt>.
	 *
	 * @return a list-iterator of the elements in this list (in proper
	 * 		   sequence).
	 */
	public ListIterator listIterator()
	{
		return listIterator(0);
	}
	
	/**
	 * Returns a list-iterator of the elements in this list (in proper sequence), starting at the specified position in this list. Obeys the general contract of <tt>Collection.iterator</tt>.
	 *
	 * @param index index at which the first call to <tt>next()</tt> will
	 *	     return an element.
	 * @return a list-iterator of the elements in this list (in proper
	 * 		   sequence), starting at the specified position in this list.
	 * @throws IndexOutOfBoundsException if the index is out of range (<tt>index < 0 || index > size())</tt>).
	 */
	public ListIterator listIterator(final int index)
	{
		if (index < 0 || index > size)
		throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		
		// Wraps a vector iterator positioned at vector index offset + index and converts its
		// indices back by subtracting offset.
		return new ListIterator()
		{
			private ListIterator delegate = vector.listIterator(index + offset);
			
			public void add(Object o)
			{
				delegate.add(o);
				// Adding through the iterator grows the view, which the vector iterator cannot
				// report.
				++size;
			}
			
			public boolean hasNext()
			{ return nextIndex() < size;}
			
			// previousIndex is relative to the view, so iteration stops at the view's start.
			public boolean hasPrevious()
			{return previousIndex() >= 0;}
			
			public Object next()
			{
				if (hasNext())
				return delegate.next();
				else
				throw new NoSuchElementException();
			}
			
			public int nextIndex()
			{return delegate.nextIndex() - offset;}
			
			public Object previous()
			{
				if (hasPrevious())
				return delegate.previous();
				else
				throw new NoSuchElementException();
			}
			
			public int previousIndex()
			{return delegate.previousIndex() - offset;}
			
			public void remove()
			{
				if (nextIndex() < 0 || previousIndex() >= size)
				throw new NoSuchElementException();
				
				delegate.remove();
				// Keeps the view's size in step with the element the vector iterator removed.
				--size;
			}
			
			public void set(Object o)
			{
				if (nextIndex() < 0 || previousIndex() >= size)
				throw new NoSuchElementException();
				
				delegate.set(o);
			}
		};
	}
	
	/**
	 * Checks if the given index is in range.
	 */
	private void rangeCheck(int index)
	{
		if (index < 0 || index >= size)
		throw new IndexOutOfBoundsException("Index: "+index+",Size: "+size);
	}
	
	/**
	 * Removes the element at the specified position in this list.  Shifts any subsequent elements to the left (subtracts one from their indices).  Returns the element that was removed from the list.
	 *
	 * @param index the index of the element to removed.
	 *
	 * @return the element previously at the specified position.
	 *
	 * @throws IndexOutOfBoundsException if the specified index is out of range
	 * 		  (<tt>index < 0 || index >= size()</tt>).
	 */
	public Object remove(int index)
	{
		rangeCheck(index);
		Object oldValue = vector.remove(index + offset);
		--size;
		return oldValue;
	}
	
	/**
	 * Removes the first occurrence of the specified element from this collection. This method returns <tt>true</tt> if the collection contained the specified element (or equivalently, if the collection changed as a result of the call).
	 *
	 *
	 * @param o element to be removed to this collection, if present.
	 * @return <tt>true</tt> if the collection contained the specified element.
	 */
	public boolean remove(Object o)
	{
		// indexOf already returns a view-relative index, which is what remove(int) expects.
		int index = indexOf(o);
		if (index >= 0) {remove(index); return true;}
		return false;
	}
	
	/**
	 * Removes all the elements of this collection that are also contained in the specified Collection.  After this call returns, this collection will contain no elements in common with the specified collection.
	 *
	 * @param c elements to be removed from this collection.
	 * @return <tt>true</tt> if this collection changed as a result of the
	 *         call.
	 * @throws NullPointerException if the specified collection is null.
	 * @see Collection#contains(Object)
	 * @see Collection#remove(Object)
	 */
	public synchronized boolean removeAll(Collection c)
	{
		boolean change = false;
		Iterator e = c.iterator();
		while(e.hasNext())
		{			
			// indexOf is repeated after every removal until it returns -1, so every occurrence
			// inside the view goes, not only the first. The search restarts because each removal
			// shifts the later indices.
			Object o = e.next();
			
			// remove all
			for (int i = indexOf(o); i != -1; i = indexOf(o))
			{
				change = true;
				// remove (no check)
				vector.removeElementAt(i + offset);
				--size;
			}
		}	    	
		
		return change;
	}
	
	/**
	 * Removes from this List all of the elements whose index is between <CODE>begin</CODE>, inclusive, and <CODE>end</CODE>, exclusive.
	 * Shifts any succeeding elements to the left (reduces their index). This call shortens the
	 * List by <CODE>(end - begin)</CODE> elements.
	 *
	 * @param begin index of first element to be removed.
	 * @param end index after last element to be removed.
	 *
	 */
	protected void removeRange(int begin, int end)
	{
		// begin and end are relative to the view and are not checked against size here. The vector
		// receives them shifted by offset.
		vector.removeRange(begin + offset, end + offset);
		size -= (end - begin);
	}
	
	/**
	 * Retains only the elements in this collection that are contained in the  specified collection.  In other words, removes from this collection all the elements that are not contained in the specified collection.
	 *
	 * @param c elements to be retained in this collection.
	 *
	 * @return <tt>true</tt> if this collection changed as a result of the call.
	 *
	 * @see Collection#remove(Object)
	 * @see Collection#contains(Object)
	 */
	public synchronized boolean retainAll(Collection c)
	{
		boolean modified = false;
		Iterator e = iterator();
		while (e.hasNext()) {
			if (!c.contains(e.next())) {
				modified = true;
				// the iterator's remove() also shrinks size
				e.remove();
			}
		}
		return modified;
	}
	
	/**
	 * Replaces the element at the specified position in this list with the specified element.
	 *
	 * @param index index of element to replace.
	 * @param element element
	 * to be stored at the specified position.
	 * @return the element previously at the specified position.
	 * @throws IndexOutOfBoundsException if the specified index is out of range
	 *           (<tt>index < 0 || index >= size()</tt>).
	 */
	public Object set(int index, Object element)
	{
		rangeCheck(index);
		return vector.set(index + offset, element);
	}
	
	/**
	 * Returns the number of elements in this collection.
	 *
	 * @return the number of elements in this collection.
	 */
	public int size()
	{
		return size;
	}
	
	/**
	 * Returns a view of the portion of this List between the specified <CODE>fromIndex</CODE>, inclusive, and <CODE>toIndex</CODE>, exclusive.
	 * (If <CODE>fromIndex</CODE> and <CODE>toIndex</CODE> are equal, the
	 * returned <CODE>List</CODE> is empty.) The returned <CODE>List</CODE> is
	 * backed by the same vector, so changes in the returned
	 * <CODE>List</CODE> are reflected in this <CODE>List</CODE>, and vice-versa.
	 *
	 * @param fromIndex low endpoint (inclusive) of the subList.
	 * @param toIndex high endpoint (exclusive) of the subList.
	 * @throws IndexOutOfBoundsException endpoint index value out of range
	 * or endpoint indices out of order <CODE>(fromIndex > toIndex)</CODE>
	 * @return a view of the specified range within this <CODE>List</CODE>.
	 */
	public List subList(int fromIndex, int toIndex)
	{
		// The new view works on the same vector with the offsets added. subList(1, 3) of a view at
		// offset 4 covers vector indices 5 and 6, and its constructor checks the bounds against
		// the vector.
		return new SubList(vector, offset + fromIndex, offset + toIndex);
	}
	
	/**
	 * Returns an array containing all of the elements in this collection in proper sequence. The returned array will be "safe" in that no references to it are maintained by the collection. The caller is thus free to modify the returned array.<p>
	 *
	 * This method acts as bridge between array-based and collection-based APIs.
	 *
	 * @return an array containing all of the elements in this collection.
	 */
	public synchronized Object[] toArray()
	{
		return toArray(new Object[size]);
	}
	
	/**
	 * Returns an array containing all of the elements in this collection whose runtime type is that of the specified array.  If the collection fits in the specified array, it is returned therein.  Otherwise, a new array is allocated with the runtime type of the specified array and the size of this collection.<p>
	 *
	 * If this collection fits in the specified array with room to spare (i.e., the array has more elements than this collection), the element in the array immediately following the end of the collection is set to <tt>null</tt>.
	 *
	 * @param a the array into which the elements of this collection are to
	 *		be stored, if it is big enough; otherwise, a new array of the
	 * 		same runtime type is allocated for this purpose.
	 * @return an array containing the elements of this collection.
	 * @throws ArrayStoreException the runtime type of the specified array is
	 *            not a supertype of the runtime type of every element in this
	 * 	          collection.
	 * @throws NullPointerException if the specified array is null.
	 */
	public Object[] toArray(Object a[])
	{
		// An array that is too small is replaced by one of the same component type sized exactly
		// to the view.
		if (a.length < size) a = (Object[])Array.newInstance(a.getClass().getComponentType(), size);
		Iterator e = iterator();
		for(int i = 0; i < size; i++) a[i] = e.next();
		// When the array is larger, the slot just after the last element is set to null.
		if (a.length > size) a[size] = null;
		return a;
	}
}
