package com.zenvenix.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** An implementation extending OSHashtable to
  * implement the java.util.Map interface.
  */

public class OSHashMap
  extends OSHashtable
  implements java.util.Map
{
  static final long serialVersionUID = 5213330779784873681L;
  private static final com.zenvenix.ClassInfo classinfo;
  static {
    classinfo = com.zenvenix.ClassInfo.register(
      com.zenvenix.ClassInfo.getDynamic("com.zenvenix.util.OSHashMap"));
  }

  /** A counter that is incremented whenever
    * the OSHashMap is modified.
    */
  int modificationTick;

  /** Constructs an OSHashMap with a default initial size.
    * It will still grow dynamically as elements are added.
    */
  public OSHashMap() {
    super();
    modificationTick = 0;
  }

  /** Constructs an empty OSHashMap with a given initial size.
    * It will still grow dynamically as elements are added.
    */
  public OSHashMap(int sourceStartSize) {
    super(sourceStartSize);
    modificationTick = 0;
  }

  public OSHashMap(com.zenvenix.ClassInfo ci) { super(ci); }

  /** Clears the map of all elements.
    */
  public synchronized void clear() {
    // The tick advances on every clear, even when the map is already empty.
    ++modificationTick;
    super.clear();
  }

  public void clearContents()
  {
    super.clearContents();
    // Resets this class's field after the superclass resets its own fields.
    modificationTick = 0;
  }

  /** Compares the specified object with this Map for equality.
    * Returns true if the given object is also a map and the two Maps
    * represent the same mappings. More formally, two maps t1 and t2
    * represent the same mappings if
    *     t1.entrySet().equals(t2.entrySet())
    *
    * @param o The other object to be compared with.
    */
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof Map)) return false;
    Map t = (Map)o;

    Set set = keySet();
    // The key sets are compared first, so the loop only walks this map's keys.
    if (!set.equals(t.keySet())) return false;
    Iterator iter = set.iterator();
    while (iter.hasNext()) {
      Object key = iter.next();
      if (!get(key).equals(t.get(key)))
        return false;
    }
    return true;
  }

  public void flushContents(com.zenvenix.GenericObject go)
  {
    super.flushContents(go);
    // Index 1 is addressed through this class's classinfo, so it is distinct from the superclass's
    // field 1.
    go.setIntField(1, modificationTick, classinfo);
  }

  int getTick() {
    com.zenvenix.ObjectStore.fetch(this);
    return modificationTick;
  }

  public int hashCode() {
    // Sums the entry hashes, so equal maps give equal hashes, unlike the identity hash in
    // OSDictionary.
    int result = 0;
    try {
      Set set = entrySet();
      Iterator iter = set.iterator();
      while (iter.hasNext()) {
        result += iter.next().hashCode();
      }
    }
    catch (com.zenvenix.NoSessionException e) {
      // With com.zenvenix.debugHashCodes set, a missing session returns the sum so far instead of
      // throwing.
      if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) {
        throw e;
      }
    }
    return result;
  }

  public void initializeContents(com.zenvenix.GenericObject go)
  {
    super.initializeContents(go);
    modificationTick = go.getIntField(1, classinfo);
  }

  /** If key is already in Map, replaces its associated value
    * with value. Otherwise, maps key to value.
    *
    * @return Return the previous value associated with key, or null if
    *      there was no mapping for key. (A null return can also indicate
    *      that the map previously associated null with key.) 
    */
  public synchronized Object put(Object key, Object val) {
    Object previous = super.put (key, val);
    // Every put dirties the map and advances the tick, including replacing a value with an equal
    // one.
    com.zenvenix.ObjectStore.dirty(this);
    ++modificationTick;
    return previous;
  }

  /** Removes the mapping for this key from this Map if present.
    *
    * @return   the previous value associated with key,
    *       or null if there was no mapping for key.
    */
  public synchronized Object remove(Object key) 
  {
    Object previous = super.remove(key);
    // Only a non-null previous value counts as a change. A null result leaves dirty state and tick
    // untouched.
    if (previous != null) {
      com.zenvenix.ObjectStore.dirty(this);
      ++modificationTick;
    }
    return previous;
  }

  /** Remove the given value from this Map if it is present.
    *
    * @return <tt>true</tt> if the object was removed, <tt>false</tt> if it
    *      could not be found.
    */
  public synchronized boolean removeValue(Object o)
  {
    if (super.removeValue(o)) {
      com.zenvenix.ObjectStore.fetch(this);
      ++modificationTick;
      return true;
    }
    return false;
  }

}
