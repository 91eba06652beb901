/*
 * Gives collections bulk operations built on the abstract single-element methods clear, contains,
 * iterator, remove and size, which subclasses supply. add throws UnsupportedOperationException
 * unless overridden, so addAll fails for any non-empty argument in a subclass that keeps it.
 */
package com.zenvenix.util;

abstract class OSAbstractCollection implements java.util.Collection {
  public boolean add(Object o) {
	  throw new UnsupportedOperationException();
  }
  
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
  
  public boolean isEmpty() {
	  return size() == 0;
  }
  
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
  
  /**
   * Needs an iterator whose remove works; each element that c does not contain is removed through
   * it.
   */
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
  
  /**
   * For a of length 2 and size 3 a new array of a's component type is made; for length 5 the
   * elements fill slots 0 to 2 and slot 3 is set to null.
   */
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
}
