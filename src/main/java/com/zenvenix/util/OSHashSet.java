package com.zenvenix.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

/**
  * Implementation of <CODE>Set</CODE> using a OSHashtable.
  *
  * Note: element equivalence is done using equals,
  * and elements are hashed by hashCode.
  * In order to insure correctness of elements,
  * one must key them on immutable values.
  *
  * <p>The <CODE>add</CODE>, <CODE>remove</CODE>, <CODE>contains</CODE>,
  * <CODE>isEmpty</CODE>, and <CODE>size</CODE> methods all run
  * in constant time; other operations run in linear or worse time.</p>
  * 
  * Optimized <CODE>FastContains</CODE>,
  * which means that this class should never have the
  * <CODE>noautoload</CODE> bit set for the field lookaside optimization
  * to work.
  *
  * This implementation is <b>not</b> automatically thread-safe;
  * users must externally synchronize.
  * 
  */
public class OSHashSet
  extends OSAbstractSet
  implements com.zenvenix.IPersistent, Cloneable, Set, FastContains, Serializable
{
  static final long serialVersionUID = -8988962094197480448L;
  private final static com.zenvenix.ClassInfo OSHSI;
  static
  {
    OSHSI = com.zenvenix.ClassInfo.register(
      com.zenvenix.ClassInfo.getDynamic("com.zenvenix.util.OSHashSet"));
  }

  /**
   * Each element is stored as both key and value.
   */
  private OSDictionary dict;
  private int modificationTick;

  /** Constructs an empty OSHashSet.  The instance variables are
      initialized to their respective values as specified in the
      following table.

      <p><table border=1>
        <caption>initial values</caption>
        <tr> <td><b>instance variable</b></td>
             <td><b>initial value</b></td> </tr>
        <tr> <td>dict</td>
             <td><code>new OSHashtable()</code></td> </tr>
      </table>
  */
  public OSHashSet() 
  {
    dict = new OSHashtable();
    modificationTick = 0;
  }

  /** Constructs an empty OSHashSet.  The instance variables are
      initialized to their respective values as specified in the
      following table.

      <p><table border=1>
        <caption>initial values</caption>
        <tr> <td><b>instance variable</b></td>
             <td><b>initial value</b></td> </tr>
        <tr> <td>dict</td>
             <td><code>new OSHashtable(s)</code></td> </tr>
      </table>

      @param s Roughly the number of elements in the set.
  */
  public OSHashSet(int s) 
  {
    dict = new OSHashtable(s);
    modificationTick = 0;
  }

  /** Constructor for persistence system.
   */
  public OSHashSet(com.zenvenix.ClassInfo ici)
  {}

  public boolean add(Object o) {
    // Fetch precedes the null check, so dict is loaded before put.
    com.zenvenix.ObjectStore.fetch(this);
    if (o == null) {
      com.zenvenix.imp.Utilities.throwNullArgumentException("OSHashSet", "add","o");
    }
    // Elements are never null and map to themselves, so a non-null previous value means the
    // element was already present.
    boolean result = (dict.put(o,o) == null);
    // Dirtying and the tick change happen only when the set actually grew.
    if (result) {
      com.zenvenix.ObjectStore.dirty(this);
      ++modificationTick;
    }
    return result;
  }

  public void clear() {
    com.zenvenix.ObjectStore.dirty(this);
    dict.clear();
    ++modificationTick;
  }

  public void clearContents()
  {
    // Called by the persistence system. initializeContents restores both fields.
    dict = null;
    modificationTick = 0;
  }

  /**
   * Warning: An OSHashSet is not responsible for its dependents. If
   * a dependent object has been destroyed, it will stilly remain in
   * the Hashtable.
   *
   * This automatically dirties the collection.
   */
  public void clearDestroyed() {
    com.zenvenix.ObjectStore.dirty(this);
    dict.clearDestroyed();
    ++modificationTick;
  }

  public boolean contains(Object o) {
    // null is never stored, so it is reported absent without fetching.
    if (o == null) return false;
    com.zenvenix.ObjectStore.fetch(this);
    return dict.containsKey(o);
  }

  public void flushContents(com.zenvenix.GenericObject go)
  {
    // Field indexes 1 and 2 must match those read in initializeContents.
    go.setClassField(1, dict, OSHSI);
    go.setIntField(2, modificationTick, OSHSI);
  }

  int getTick() {
    com.zenvenix.ObjectStore.fetch(this);
    return modificationTick;
  }

  public void initializeContents(com.zenvenix.GenericObject go)
  {
    dict = (OSDictionary)go.getClassField(1, OSHSI);
    modificationTick = go.getIntField(2, OSHSI);
  }

  public boolean isEmpty() {
    com.zenvenix.ObjectStore.fetch(this);
    return dict.isEmpty();
  }

  /** Returns an iterator over the elements in this set.
    *
    * If the underlying <tt>OSHashSet</tt> is changed during iteration
    * other than through the iterator, the iterator throws a
    * <tt>ConcurrentModificationException</tt>.
    *
    * @return an iterator over the elements in this set.
    */
  public java.util.Iterator iterator() {
    return new OSHashSetIterator(this);
  }

  Iterator keyIterator() {
    com.zenvenix.ObjectStore.fetch(this);
    return dict.keys();
  }

  public void preDestroyPersistent()
  {
    // The set owns its dict, so the dict is destroyed along with the set.
    com.zenvenix.ObjectStore.fetch(this);
    com.zenvenix.ObjectStore.destroy(dict);
  }

  public boolean remove(Object o) {
    com.zenvenix.ObjectStore.fetch(this);
    // A non-null result means an element was removed. Only then is the set dirtied and the tick
    // advanced.
    boolean result = dict.remove(o) != null;
    if (result) {
      com.zenvenix.ObjectStore.dirty(this);
      ++modificationTick;
    }
    return result;
  }

  public int size() {
    com.zenvenix.ObjectStore.fetch(this);
    return dict.size();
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
    /* The visible elements in a OSHashSet are unique,
       so we can size the array to the size of the set.
     */

    Object[] arr = new Object[size()];
    Iterator iter = iterator();
    int idx = 0;
    while (iter.hasNext()) {
      arr[idx++] = iter.next();
    }
    return arr;
  }

}
