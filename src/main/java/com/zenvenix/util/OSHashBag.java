package com.zenvenix.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
  * Implementation of <CODE>Collection</CODE> using a Hashtable.
  *
  * Note: element equivalence is done using equals,
  * and elements are hashed by hashCode.
  * In order to insure correctness of elements,
  * one must key them on immutable values.
  * 
  * <p><UL><CODE>add</CODE><code>,</code> 
  * <CODE>remove</CODE><code>,</code> 
  * <CODE>contains</CODE><code>,</code> 
  * <CODE>duplicateCount</CODE><code>,</code> 
  * <CODE>isEmpty</CODE><code>,</code> and
  * <CODE>size</CODE> run in constant time; other operations run in
  * linear or worse time.
  * </UL></p>
  *
  * Optimized <CODE>FastContains</CODE>,
  * which means that this class should never have the
  * <CODE>noautoload</CODE> bit set for the field lookaside optimization
  * to work.
  *
  */
public class OSHashBag
  implements com.zenvenix.IPersistent, com.zenvenix.IPersistentHooks,
	     Cloneable, Collection, FastContains, Serializable
{
  static final long serialVersionUID = 10023393468598342L;
  private final static com.zenvenix.ClassInfo OSHBI;
  static
  {
    OSHBI = com.zenvenix.ClassInfo.register(
      com.zenvenix.ClassInfo.getDynamic("com.zenvenix.util.OSHashBag"));
  }

  /**
   * Invariant: dict maps each distinct element to an Integer count of at least 1, and cardinality
   * is the sum of those counts. For example, {a=2, b=1} gives cardinality 3.
   */
  private int OSITheHashCode;
  private OSDictionary dict;
  /**
   * Incremented on every change, so iterators can detect modification made outside them.
   */
  private int modificationTick;
  private int cardinality;

  /**
   * Session reference and state are transient and never serialized.
   */
  transient private com.zenvenix.imp.ObjectReference ref;

  public transient byte objectState; 

  /** Constructs an empty OSHashBag.  The instance variables are
      initialized to their respective values as specified in the
      following table.

      <p><table border=1>
        <caption>initial values</caption>
        <tr> <td><b>instance variable</b></td>
             <td><b>initial value</b></td> </tr>
        <tr> <td>dict</td>
             <td><code>new OSHashtable()</code></td> </tr>
        <tr> <td>modificationTick</td>
             <td><code>0</code></td> </tr>
        <tr> <td>cardinality</td>
             <td><code>0</code></td> </tr>
      </table>
  */
  public OSHashBag() 
  {
    // Identity hash fixed at construction. Adding or removing elements never changes hashCode.
    OSITheHashCode = super.hashCode();
    dict = new OSHashtable();
    modificationTick = 0;
    cardinality = 0;
  }

  /** Constructs an empty OSHashBag whose underlying table has
      the given initial size.

      @param s Roughly the number of distinct elements in the bag.
  */
  public OSHashBag(int s) 
  {
    OSITheHashCode = super.hashCode();
    // s sizes the table for distinct elements, not for the total number of instances.
    dict = new OSHashtable(s);
    modificationTick = 0;
    cardinality = 0;
  }

  /** Constructor for persistence system.
   */
  public OSHashBag(com.zenvenix.ClassInfo ici)
  {}

  public final com.zenvenix.imp.ObjectReference ODIgetRef()
  {
    return ref;
  }

  public final byte ODIgetState()
  {
    return objectState;	
  }

  public final void ODIsetRef(com.zenvenix.imp.ObjectReference v)
  {
    ref = v;
  }

  public final void ODIsetState(byte v)
  {
    objectState = v;
  }

  /** Ensures that this collection contains the specified element
    * (optional operation).  Returns <tt>true</tt> if this collection
    * changed as a result of the call.  (Returns <tt>false</tt> if this
    * collection does not permit duplicates and already contains the
    * specified element.)<p>
    *
    * Collections that support this operation may place limitations on what
    * elements may be added to this collection.  In particular, some
    * collections will refuse to add <tt>null</tt> elements, and others will
    * impose restrictions on the type of elements that may be added.
    * Collection classes should clearly specify in their documentation any
    * restrictions on what elements may be added.<p>
    *
    * If a collection refuses to add a particular element for any reason
    * other than that it already contains the element, it <i>must</i> throw
    * an exception (rather than returning <tt>false</tt>).  This preserves
    * the invariant that a collection always contains the specified element
    * after this call returns.
    *
    * @param o element whose presence in this collection is to be ensured.
    *
    * @return <tt>true</tt> if this collection changed as a result of the
    * 	   call
    *
    * @exception UnsupportedOperationException <tt>add</tt> is not supported
    *		  by this collection.
    *
    * @exception ClassCastException class of the specified element prevents
    *            it from being added to this collection.
    *
    * @exception IllegalArgumentException some aspect of this element
    *            prevents it from being added to this collection.
    */
  public boolean add(Object o) {
    // The object is dirtied before the null check, so it is marked dirty even when the call then
    // throws.
    com.zenvenix.ObjectStore.dirty(this);
    if (o == null) {
      com.zenvenix.imp.Utilities.throwNullArgumentException("OSHashBag", "add","o");
    }
    // A null result means the element is absent. Otherwise it is the current Integer count.
    Object current = dict.get(o);
    if (current == null) {
      dict.put(o,new Integer(1));
    }
    else {
      // Adding "a" to {a=2} stores {a=3} and raises cardinality by one.
      dict.put(o, new Integer(((Integer)current).intValue()+1));
    }
    ++cardinality;
    ++modificationTick;
    // A bag always accepts another instance, so add always reports a change.
    return true;
  }

  /**
    * Adds all of the elements in the specified collection to this collection
    * (optional operation).  The behavior of this operation is unspecified if
    * the specified collection is modified while the operation is in progress.
    *
    * @param c elements to be inserted into this collection.
    * @return <tt>true</tt> if this collection changed as a result of the
    *         call.
    * @exception UnsupportedOperationException if this collection does not
    *            support the <tt>addAll</tt> method.
    *
    * @exception ClassCastException if the class of an element of the
    *		specified collection prevents it from being added to this
    *		collection.
    *
    * @exception IllegalArgumentException some aspect of some element
    *            prevents it from being added to this collection.
    * @see #add(Object)
    */
  public boolean addAll(Collection c) {
    // An empty collection returns false without iterating or touching the bag.
    if (!c.isEmpty()) {
      boolean dirty = false;
      Iterator iter = c.iterator();
      while (iter.hasNext()) {
        Object current = iter.next();
        dirty = add(current);
      }
      return dirty;
    }
    return false;
  }

  /** Removes all of the elements from this collection.
    *
    * @exception UnsupportedOperationException if the <tt>clear</tt> operation
    *		  is not supported by this collection
    */
  public void clear() {
    // The bag is dirtied before clearing, so the emptied table is written back.
    com.zenvenix.ObjectStore.dirty(this);
    dict.clear();
    cardinality = 0;
    ++modificationTick;
  }


  public void clearContents() {
    // Called by the persistence system. It drops the reference to dict, and initializeContents
    // later restores all fields.
    OSITheHashCode = 0;
    dict = null;
    modificationTick = 0;
    cardinality = 0;
  }

  /**
   * Warning: An OSHashBag is not responsible for its dependents. If
   * a dependent object has been destroyed, it will stilly remain in
   * the Hashtable.
   *
   * This automatically dirties the collection.
   */
  public void clearDestroyed() {
    com.zenvenix.ObjectStore.dirty(this);
    // The counts of the removed entries are not returned, so cardinality is rebuilt from the
    // counts that remain.
    dict.clearDestroyed();
    ++modificationTick;
    cardinality = 0;
    Iterator iter = dict.elements();
    while (iter.hasNext()) {
      // For example, {a=2, b=3} with b destroyed recomputes cardinality as 2.
      cardinality += ((Integer)iter.next()).intValue();
    }
  }

  /**
    * Returns <tt>true</tt> if this collection contains the specified
    * element.  More formally, returns <tt>true</tt> if and only if this
    * collection contains at least one element <tt>e</tt> such that
    * <tt>(o==null ? e==null : o.equals(e))</tt>.
    *
    * @param o element whose presence in this collection is to be tested.
    * @return <tt>true</tt> if this collection contains the specified
    *	       element.
    * @throws java.lang.ClassCastException if the type of the specified element
    *		  is incompatible with this collection (optional).
    * @throws java.lang.NullPointerException if the specified element is
    *            <tt>null</tt> and this collection does not support <tt>null</tt>
    *            elements (optional).
    */
  public boolean contains(Object o) {
    // Fetch first, because dict is null while the contents are cleared.
    com.zenvenix.ObjectStore.fetch(this);
    return dict.containsKey(o);
  }

  /**
    * Returns <tt>true</tt> if this collection contains all of the elements
    * in the specifed collection.
    *
    * @param	c	collection to be checked for containment in
    *		this collection.
    * @return <tt>true</tt> if this collection contains all of the elements
    *	       in the specifed collection.
    * @throws java.lang.ClassCastException if the types of one or more elements
    *         in the specified collection are incompatible with this
    *         collection (optional).
    * @throws java.lang.NullPointerException if the specified collection
    *         contains one or more <tt>null</tt> elements and this collection
    *         does not support <tt>null</tt> elements (optional).
    * @throws java.lang.NullPointerException if the specified collection is
    *		  <tt>null</tt>.
    * @see    #contains(Object)
    */
  public boolean containsAll(Collection c)
  {
    // An empty collection yields true.
    Iterator iter = c.iterator();
    while (iter.hasNext()) {
      if (!contains(iter.next())) return false;
    }
    return true;
  }

  /** Returns the number of instances of the given value found in this bag;
    * zero, if the value is not found in this bag.
    */
  public int duplicateCount(Object o) {
    // Absent elements report 0 rather than null.
    com.zenvenix.ObjectStore.fetch(this);
    Object current = dict.get(o);
    if (current == null) return 0;
    return ((Integer)current).intValue();
  }

  public void flushContents(com.zenvenix.GenericObject go)
  {
    // Field indexes 1 to 4 must match the indexes read in initializeContents.
    go.setIntField(1, OSITheHashCode, OSHBI);
    go.setClassField(2, dict, OSHBI);
    go.setIntField(3, modificationTick, OSHBI);
    go.setIntField(4, cardinality, OSHBI);
  }

  /**
   * Iterators compare this value against their snapshot to detect concurrent changes.
   */
  int getTick() {
    com.zenvenix.ObjectStore.fetch(this);
    return modificationTick;
  }

  public int hashCode() {
    try {
      // Same rule as OSDictionary: outside a session this throws unless com.zenvenix.debugHashCodes is
      // set.
      com.zenvenix.ObjectStore.fetch(this);
    }
    catch (com.zenvenix.NoSessionException e) {
      if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) {
        throw e;
      }
    }
    return OSITheHashCode;
  }

  public void initializeContents(com.zenvenix.GenericObject go)
  {
    OSITheHashCode = go.getIntField(1, OSHBI);
    dict = (OSDictionary)go.getClassField(2, OSHBI);
    modificationTick = go.getIntField(3, OSHBI);
    cardinality = go.getIntField(4, OSHBI);
  }

  public boolean isEmpty() {
    com.zenvenix.ObjectStore.fetch(this);
    // Uses cardinality, so a bag whose dict has entries is empty only if the counts sum to 0.
    return cardinality == 0;
  }

  /** Returns an iterator over the elements in this bag.
    *
    * Each element is returned as many times as it occurs in the bag.
    * If the underlying <tt>OSHashBag</tt> is changed during iteration
    * other than through the iterator, the iterator throws a
    * <tt>ConcurrentModificationException</tt>.
    *
    * @return an iterator over the elements in this bag.
    */
  public java.util.Iterator iterator() {
    return new OSHashBagIterator(this);
  }

  /**
   * Each distinct element appears once. The bag iterator repeats it according to its count.
   */
  Iterator keyIterator() {
    com.zenvenix.ObjectStore.fetch(this);
    return dict.keys();
  }

  public void postInitializeContents()
  {}

  public void preClearContents()
  {}

  public void preDestroyPersistent()
  {
    // The bag owns its dict, so the dict is destroyed together with the bag. Fetch first so the
    // dict reference is loaded.
    com.zenvenix.ObjectStore.fetch(this);
    com.zenvenix.ObjectStore.destroy(dict);
  }

  public void preFlushContents()
  {}

  /**
    * Removes a single instance of the specified element from this
    * collection, if it is present (optional operation).  More formally,
    * removes an element <tt>e</tt> such that <tt>(o==null ? e==null :
    * o.equals(e))</tt>, if this collection contains one or more such
    * elements.  Returns <tt>true</tt> if this collection contained the
    * specified element (or equivalently, if this collection changed as a
    * result of the call).
    *
    * @param o element to be removed from this collection, if present.
    * @return <tt>true</tt> if this collection changed as a result of the
    *         call
    * @throws ClassCastException if the type of the specified element
    *	       is incompatible with this collection (optional).
    * @throws NullPointerException if the specified element is
    *            <tt>null</tt> and this collection does not support
    *            <tt>null</tt> elements (optional).
    * @throws UnsupportedOperationException if the <tt>remove</tt> operation
    *		  is not supported by this collection.
    */
  public boolean remove(Object o) {
    com.zenvenix.ObjectStore.fetch(this);
    Object current = dict.get(o);
    // An absent element returns false without dirtying the bag.
    if (current == null) return false;
    com.zenvenix.ObjectStore.dirty(this);
    int count = ((Integer)current).intValue();
    // A count of 1 removes the key, so dict never holds a zero count. For example, {a=2} becomes
    // {a=1}, and then becomes {}.
    if (count == 1) dict.remove(o);
    else dict.put(o,new Integer(count-1));
    --cardinality;
    ++modificationTick;
    return true;
  }

  /**
    * Removes all this collection's elements that are also contained in the
    * specified collection (optional operation).  After this call returns,
    * this collection will contain no elements in common with the specified
    * collection.
    *
    * @param c elements to be removed from this collection.
    * @return <tt>true</tt> if this collection changed as a result of the
    *         call.
    * @throws UnsupportedOperationException if the <tt>removeAll</tt> method
    *		  is not supported by this collection.
    * @throws ClassCastException if the types of one or more elements
    *         in this collection are incompatible with the specified
    *         collection (optional).
    * @throws NullPointerException if this collection contains one or more
    *            <tt>null</tt> elements and the specified collection does not support
    *            <tt>null</tt> elements (optional).
    * @throws NullPointerException if the specified collection is <tt>null</tt>.
    * @see #remove(Object)
    * @see #contains(Object)
    */
  public boolean removeAll(Collection c) {
    // Dirtying is deferred until all removals are done,
    // and only happens if something was removed.
    if (!c.isEmpty()) {
      com.zenvenix.ObjectStore.fetch(this);
      boolean dirtied = false;
      Iterator iter = c.iterator();
      while (iter.hasNext()) {
        // dict.remove drops every instance of the element at once. Its returned count is
        // subtracted in full, so {a=3} loses 3 from cardinality.
        Object extra = dict.remove(iter.next());
        if (extra != null) {
          cardinality -= ((Integer)extra).intValue();
          dirtied = true;
        }
      }
      if (dirtied) com.zenvenix.ObjectStore.dirty(this);
      return dirtied;
    }
    return false;
  }

  /**
    * Retains only the elements in this collection that are contained in the
    * specified collection (optional operation).  In other words, removes
    * from this collection all the elements that are not contained in the
    * specified collection.
    *
    * @param c elements to be retained in this collection.
    * @return <tt>true</tt> if this collection changed as a result of the call.
    *
    * @throws UnsupportedOperationException if the <tt>retainAll</tt> operation
    *		  is not supported by this collection.
    *
    * @throws ClassCastException if the types of one or more elements
    *         in this collection are incompatible with the specified
    *         collection (optional).
    *
    * @throws NullPointerException if this collection contains one or more
    *            <tt>null</tt> elements and the specified collection does not support
    *            <tt>null</tt> elements (optional).
    *
    * @throws NullPointerException if the specified collection is <tt>null</tt>.
    *
    * @see com.zenvenix.util.OSHashBag#remove(Object)
    * @see java.util.Collection#contains(Object)
    */
  public boolean retainAll(Collection c)
  {
    com.zenvenix.ObjectStore.fetch(this);
    boolean dirtied = false;
    // Iterates every instance and removes non-retained ones one at a time through the iterator,
    // which keeps its tick in step.
    Iterator iter = iterator();
    while (iter.hasNext()) {
      Object current = iter.next();
      if (!c.contains(current)) {
        dirtied = true;
        iter.remove();
      }
    }
    return dirtied;
  }

  /**
    * Returns the number of elements in this collection (its
    * <i>cardinality</i>).  If this collection contains more than
    * <tt>Integer.MAX_VALUE</tt> elements, returns
    * <tt>Integer.MAX_VALUE</tt>.<p>
    *
    * @return the number of elements in this collection (its
    *         <i>cardinality</i>).
    */
  public int size() {
    com.zenvenix.ObjectStore.fetch(this);
    return cardinality;
  }

  /**
    * Returns an array containing all of the elements in this collection.
    * If the collection makes any guarantees as to what order its elements
    * are returned by its iterator, this method must return the elements
    * in the same order.
    *
    * @return an array containing all of the elements in this collection.
    */
  public Object[] toArray() {
    // size fetches the bag, so the array length matches the number of instances the iterator
    // yields.
    Object[] arr = new Object[size()];
    Iterator iter = iterator();
    int idx = 0;
    while (iter.hasNext()) {
      arr[idx++] = iter.next();
    }
    return arr;
  }

  /**
    * Returns an array containing all of the elements in this collection; the
    * runtime type of the returned array is that of the specified array.  If
    * the collection fits in the specified array, it is returned therein.
    * Otherwise, a new array is allocated with the runtime type of the
    * specified array and the size of this collection.<p>
    *
    * If the collection fits in the specified array with room to spare
    * (i.e., the array has more elements than the collection), the element in
    * the array immediately following the end of the collection is set to
    * <tt>null</tt>. This is useful in determining the length of the
    * collection <i>only</i> if the caller knows that the collection does
    * not contain any <tt>null</tt> elements.)<p>
    *
    * If the collection makes any guarantees as to what order its elements
    * are returned by its iterator, this method must return the elements
    * in the same order.<p>
    *
    * Like the <tt>toArray</tt> method, this method acts as bridge between
    * array-based and collection-based APIs. Further, this method allows
    * precise control over the runtime type of the output array, and may,
    * under certain circumstances, be used to save allocation costs<p>
    *
    * Suppose <tt>l</tt> is a <tt>List</tt> known to contain only strings.
    * The following code can be used to dump the list into a newly
    * allocated array of <tt>String</tt>: <pre>
    *
    *     String[] x = (String[]) l.toArray(new String[0]);</pre>
    * Note that <tt>toArray(new Object[0])</tt> is identical in function to
    * <tt>toArray()</tt>.
    *
    * @param a the array into which the elements of the collection are to be
    *		stored, if it is big enough; otherwise, a new array of the same
    *		runtime type is allocated for this purpose.
    * @return an array containing the elements of the collection.
    * @throws NullPointerException if the specified array is <tt>null</tt>.
    * @throws ArrayStoreException if the runtime type of the specified array
    *	       is not a supertype of the runtime type of every element in this
    *	       collection.
    */
  public Object[] toArray(Object[] a) {
    int sza = size();
    if (a.length < sza) {
      // Allocates a new array with the same runtime component type as the caller's array.
      a = (Object[])Array.newInstance(a.getClass().getComponentType(), sza);
    }
    Iterator iter = iterator();
    for (int i = 0; i < sza; ++i) {
      a[i] = iter.next();
    }
    // A null terminator is written only when the array has room beyond the elements.
    if (a.length > sza) a[sza] = null;
    return a;
  }

}
