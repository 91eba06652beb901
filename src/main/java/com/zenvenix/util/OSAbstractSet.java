/*
 * Base for Set implementations stored by the persistence layer. It keeps a transient object
 * reference and state byte that the IPersistent accessors read and write, and offers empty
 * IPersistentHooks methods for subclasses to override. Subclasses supply add, clear, contains,
 * isEmpty, iterator, remove and size; the bulk operations, equals, hashCode and toArray here all
 * run through those methods, so any element access they do goes through the subclass iterator.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.imp.ObjectReference;

/**
  * Abstract base class for persistence-capable implementations of the
  * <CODE>java.util.Set</CODE> interface.
  */

public abstract class OSAbstractSet implements IPersistent, IPersistentHooks, java.util.Set {
  static {
    // Runs once, when the class is first initialized, registering its ClassInfo with the
    // persistence layer.
    ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSAbstractSet"));
  }
  
  /**
   * Both fields are transient, so Java serialization leaves them out.
   */
  private transient ObjectReference ODIRef;
  public transient byte ODIObjectState;

  // IPersistent Methods
  
  public final ObjectReference ODIgetRef() {
    return ODIRef;
  }
  
  public final byte ODIgetState() {
    return ODIObjectState;
  }
  
  public final void ODIsetRef(ObjectReference ref) {
    ODIRef = ref;
  }
  
  public final void ODIsetState(byte state) {
    ODIObjectState = state;
  }
  
  // IPersistentHooks Methods
  
  public void preDestroyPersistent() {
  }
  
  public void preFlushContents() {
  }

  public void flushContents(final GenericObject target) {
  }
  
  public void clearContents() {
  }
  
  public void preClearContents() {
  }
  
  public void initializeContents(final GenericObject target) {
  }
  
  public void postInitializeContents() {
  }
  
  // Set methods
  
  public abstract boolean add(Object o);
  
  public boolean addAll(java.util.Collection c) {
	  if (!c.isEmpty()) {
		  boolean changed = false;
		  for (java.util.Iterator i = c.iterator(); i.hasNext();)
			  changed |= add(i.next());
		  return changed;
	  } else return false;
  }
  
  public abstract void clear();
  
  public abstract boolean contains(Object o);
  
  public boolean containsAll(java.util.Collection c) {
	  for (java.util.Iterator i = c.iterator(); i.hasNext();)
		  if (!contains(i.next()))
			  return false;
	  return true;
  }
  
  /**
   * Any Set of the same size whose elements this set contains counts as equal, whatever its
   * implementation.
   */
  public boolean equals(Object o) {
	  if (o == this) return true;
	  if (!(o instanceof java.util.Set)) return false;
	  java.util.Set c = (java.util.Set)o;
	  return (c.size() == size()) && containsAll(c);
  }
  
  /**
   * Summing element hashes keeps hashCode consistent with equals for any Set; null elements add
   * nothing.
   */
  public int hashCode() {
	  int hashCode = 0;
	  try {
		for (java.util.Iterator i = iterator(); i.hasNext();) {
			Object obj = i.next(); 
			if (obj != null) {
				hashCode += obj.hashCode();
			}
		}
		return hashCode;
	} catch (NoSessionException e) {
		// when debugging hash codes, return the partial sum instead of failing
		if (Boolean.getBoolean("com.zenvenix.debugHashCodes"))
			return hashCode;
		else
			throw e;
	}
  }
  
  public abstract boolean isEmpty();
  
  public abstract java.util.Iterator iterator();
  
  public abstract boolean remove(Object o);
  
  public boolean removeAll(java.util.Collection c) {
	  if (!c.isEmpty()) {
		  boolean changed = false;
		  for (java.util.Iterator i = c.iterator(); i.hasNext();)
			  changed |= remove(i.next());
		  return changed;
	  } else return false;
  }
  
  public boolean retainAll(java.util.Collection c) {
	  boolean changed = false;
	  java.util.Iterator i = iterator();
	  while (i.hasNext()) {
		  if (!c.contains(i.next())) {
			  changed = true;
			  i.remove();
		  }
	  }
	  return changed;
  }
  
  public abstract int size();
  
  public Object[] toArray() {
	  Object[] array = new Object[this.size()];
	  java.util.Iterator i = iterator();
	  int index = 0;
	  while (i.hasNext()) 
		  array[index++] = i.next();
	  return array;
  }
  
  public Object[] toArray(Object[] a) {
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
  
  // Identity-based string form: class name and identity hash code
  
  public String toString() {
	  // Builds the string from the class name and identity hash alone, so it never iterates
	  // elements.
	  return getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(this));
  }
}
