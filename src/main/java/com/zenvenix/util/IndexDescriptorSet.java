package com.zenvenix.util;

import java.util.Iterator;

/**
  * This class implements the
  * Collection and Set interfaces for IndexDescriptor objects.
  * It is intended for internal use by other collection classes.
  * <P>
  * Membership is determined with the elements' <CODE>equals</CODE>
  * method, as provided by <CODE>java.util.Vector</CODE>.
  */

public class IndexDescriptorSet implements Cloneable, java.util.Set, java.io.Serializable {

    /**
     * Holds each descriptor at most once. add keeps this by checking contains first, and equals
     * and hashCode depend on it.
     */
    private java.util.Vector descriptors;
    static final long serialVersionUID = 6886613171296036239L;

    /**
      * The default constructor.  Expected capacity is five elements.
      */

    public IndexDescriptorSet() {
	descriptors = new java.util.Vector(5);
    }
  
    /**
      * The constructor specifying the expected capacity.
      *
      * @param  initialCapacity
      *         The initial capacity of the set.
      */

    public IndexDescriptorSet(int initialCapacity) {
	descriptors = new java.util.Vector(initialCapacity);
    }
  
    /**
      * Private constructor for clone()
      */

    private IndexDescriptorSet(java.util.Vector descriptors) {
	// Takes the given vector as its storage without copying it; clone passes in a fresh copy.
	this.descriptors = descriptors;
    }
  
    /**
      * Ensure this collection contains the 
      * specified element.  Previous containment of the
      * specified element has no effect on this operation.
      *
      * @param  o
      *         The element whose presence in this collection
      *         will be ensured.
      *
      * @return true if the collection was changed as a result 
      *         of this operation; false otherwise.
      * @exception  ClassCastException 
      *             Thrown if the specified object is not
      *             an instance of IndexDescriptor.
      */

    public boolean add(Object o) {
	// The cast comes before any lookup, so a non-IndexDescriptor throws ClassCastException and
	// leaves the set unchanged.
	IndexDescriptor id = (IndexDescriptor)o;
	// The lookup is a linear scan using equals, so each add costs time proportional to the set's
	// size.
	if (descriptors.contains(id)) {
	    return false;
	} else {
	    descriptors.addElement(id);
	    return true;
	}
    }
  
    /**
      * Ensure this collection contains all of the
      * elements in the specified collection.  Previous containment 
      * of the specified element has no effect on this operation.
      *
      * @param  c
      *         The collection containing the elements
      *         whose presence in this collection will be ensured.
      *
      * @return true if the collection was changed as a result 
      *         of this operation; false otherwise.
      */

    public boolean addAll(java.util.Collection c) {
	if (!c.isEmpty()) {
	    boolean changed = false;
	    // The compound |= calls add for every element; rewriting it with || would stop adding
	    // after the first change.
	    for (java.util.Iterator i = c.iterator(); i.hasNext();)
		changed |= add(i.next());
	    return changed;
	} else return false;
    }

    /**
      * Removes all elements from this collection.
      */

    public void clear() {
	descriptors.removeAllElements();
    }
  
    /**
      * Creates and returns a copy of the Descriptor collection.
      *
      * @return a copy of this Descriptor collection.
      */

    public Object clone() {
	// Vector.clone copies the element list but not the descriptors. The copy shares descriptor
	// objects with this set, yet adding to or removing from either set leaves the other unchanged.
	return new IndexDescriptorSet((java.util.Vector)descriptors.clone());
    }

    /**
      * Determines whether this collection contains the specified element.
      *
      * @param  o
      *         The element whose presence in this collection is to be
      *         ascertained.
      *
      * @return true when this collection contains the specified
      *         element, false otherwise.
      */

    public boolean contains(Object o) {
	return descriptors.contains(o);
    }

    /**
      * Determines whether this collection contains all of the
      * specified elements.
      *
      * @param  c
      *         The collection containing elements whose presence in this
      *         collection is to be ascertained.
      *
      * @return true when this collection contains all of the elements
      *         in the specified collection, false otherwise.
      */

    public boolean containsAll(java.util.Collection c) {
	for (java.util.Iterator i = c.iterator(); i.hasNext();) {
	    if (!contains(i.next()))
		return false;
	}
	return true;
    }

    /**
      * Compare the specified object with this collection
      * for equality.
      *
      * @param  o
      *         The object being compared to this collection for equality.
      *
      * @return true if and only if the specified object is a Set of 
      *         the same size as this Set, all of whose elements are
      *         contained in this collection.
      */

    public boolean equals(Object o) {
	if (o == this) return true;
	if (!(o instanceof java.util.Set)) return false;
	java.util.Set s = (java.util.Set)o;
	// Equal sizes plus containment are enough because neither set holds duplicates. This also
	// works against any other Set implementation.
	return (s.size() == size()) && containsAll(s);
    }
  
    /**
      * Get the hash code value for this set.
      *
      * @return The hash code value for this set.
      */

    public int hashCode() {
	// The order-independent sum of element hashes follows the Set contract, so equal sets of
	// different classes get the same hash code.
	int hashCode = 0;
	for (java.util.Iterator i = iterator(); i.hasNext();)
	    hashCode += i.next().hashCode();
	return hashCode;
    }
  
    /**
      * Determines whether this set is empty.
      *
      * @return true if this set is empty, false otherwise.
      */

    public boolean isEmpty() {
	return descriptors.isEmpty();
    }
  
    /**
      * Determines whether any IndexDescriptor
      * in this set is a superset of the index 
      * descriptor specified.
      *
      * @param other
      *        The index descriptor to check supersetness against.
      *
      * @return <CODE>true</CODE> if some IndexDescriptor in this
      *         set is a superset of the specified index descriptor;
      *         <CODE>false</CODE> otherwise.
      */

    public boolean isSupersetOf(IndexDescriptor other) {
	// An empty set covers nothing, so this returns false.
	for (Iterator i = iterator(); i.hasNext();) {
	    if (((IndexDescriptor)i.next()).isSupersetOf(other))
		return true;
	}
	return false;
    }
    
    /**
      * Determines whether every IndexDescriptor
      * in the specified set is covered by some IndexDescriptor
      * in this set.
      *
      * @param others
      *        The index descriptors to check supersetness against.
      *
      * @return <CODE>true</CODE> if, for each of the IndexDescriptor
      *         objects in the specified set, this set contains a
      *         superset descriptor; <CODE>false</CODE>
      *         otherwise.
      */

    public boolean isSupersetOf(IndexDescriptorSet others) {
	// An empty argument set is covered trivially, so this returns true.
	for (Iterator i = others.iterator(); i.hasNext();) {
	    if (!isSupersetOf((IndexDescriptor)i.next()))
		return false;
	}
	return true;
    }
    
    /**
      * Get an iterator over this collection's elements.
      *
      * @return an Iterator over this collection's elements.
      */

    public Iterator iterator() {
	// iterate over a snapshot so that removal through the iterator skips no elements
	return new IndexDescriptorIterator(((java.util.Vector)descriptors.clone()).elements());
    }
  
    /**
      * Removes the specified element from this collection.
      *
      * @param  o
      *         The element whose removal is desired from this collection.
      *
      * @return true when this collection contained the specified element,
      *         false otherwise.
      */

    public boolean remove(Object o) {
	// Removes only the first element equal to o.
	return descriptors.removeElement(o);
    }
  
    /**
      * Removes all of the elements in the specified collection
      * from this collection.
      *
      * @param  c
      *         The collection containing the elements whose removal is desired
      *         from this collection.
      *
      * @return true if this collection changed as a result of the operation,
      *         false otherwise.
      */

    public boolean removeAll(java.util.Collection c) {
	if (!c.isEmpty()) {
	    boolean changed = false;
	    for (java.util.Iterator i = c.iterator(); i.hasNext();)
		changed |= remove(i.next());
	    return changed;
	} else return false;
    }
  
    /**
      * Retains all of the elements in the specified collection
      * in this collection, removing all other elements in this collection.
      *
      * @param  c
      *         The collection containing the elements which are to be retained
      *         in this collection.
      *
      * @return true if this collection changed as a result of the operation,
      *         false otherwise.
      */

    public boolean retainAll(java.util.Collection c) {
	boolean changed = false;
	// Removing while this loop runs skips no element because iterator() walks a snapshot.
	java.util.Iterator i = iterator();
	while (i.hasNext()) {
	    if (!c.contains(i.next())) {
		changed = true;
		i.remove();
	    }
	}
	return changed;
    }
  
    /**
      * Get the size of the collection.
      *
      * @return The size of the collection.
      */

    public int size() {
	return descriptors.size();
    }
  
    /**
      * Get an array of the elements in this collection.
      *
      * @return An array containing the elements in the
      *         collection.
      */

    public Object[] toArray() {
	Object[] array = new Object[this.size()];
	java.util.Iterator i = iterator();
	int index = 0;
	while (i.hasNext()) 
	    array[index++] = i.next();
	return array;
    }
  
    /**
      * Get an array of the elements in this collection,
      * with a runtime type which is the same as the
      * array specified.
      *
      * @return An array containing the elements in the
      *         collection.
      */

    public Object[] toArray(Object[] a) {
	// Size is read once, and the snapshot iterator yields that many elements. When a is long
	// enough it is filled in place; for example, size 2 into a length-4 array sets a[2] to null
	// and leaves a[3] untouched.
	int size = size();
	Object[] array;
	if (a.length < size) 
	    array = (Object[])java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), size);
	else array = a;
	java.util.Iterator i = iterator();
	for (int j = 0; j < size; j++)
	    array[j] = i.next();
	if (array.length > size)
	    array[size] = null;
	return array;
    }

    /**
     * Walks the enumeration it is given, a snapshot when built by iterator(), while removal goes
     * to the live set by equality.
     */
    class IndexDescriptorIterator implements java.util.Iterator {
	java.util.Enumeration e;
	IndexDescriptor current;

	IndexDescriptorIterator(java.util.Enumeration descriptors) {
	    e = descriptors;
	    current = null;
	}
	public boolean hasNext() {
	    return e.hasMoreElements();
	}
	public Object next() {
	    current = (IndexDescriptor)e.nextElement();
	    return current;
	}
	public void remove() {
	    // current is cleared after a removal, so a second remove() without next() throws
	    // IllegalStateException, as Iterator requires.
	    if (current != null) {
		IndexDescriptorSet.this.remove((Object)current);
		current = null;
	    } else throw new IllegalStateException("no current element to remove in IndexDescriptorIterator.remove");
	}
    }
}
