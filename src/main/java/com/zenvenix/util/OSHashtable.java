package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.ReferencedObjectNotFoundException;
import com.zenvenix.imp.IPersistentCacheHooks;
import com.zenvenix.imp.Primes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**  
 * A OSHashtable is a collection of two-element key-value entries that are
 * indexed by hash codes derived from their keys.
 * OSHashtable differs from the Java.util Hashtable class in
 * that it can hold persistent objects and it provides additional methods to expand on
 * the Map interface.
 * <P>
 * When a new entry is added to the table, OSHashtable creates a OSHashtableEntry object to
 * encapsulate the entry and stores it into the hash table.  A collision occurs when
 * two or more keys fall into the same slot.  OSHashtable resolves collisions
 * by maintaining a linked list of OSHashtableEntry objects for every slot.
 * The table is automatically reorganized when the number of entries reaches
 * a threshold derived from the load factor.
 * <p>
 * OSHashtable can be constructed in one of the following allocation modes.  
 * <ul>
 * <li> Full allocation, which means a hashtable with a real table allocated.
 * <li> Lazy allocation. In this mode only the capacity is maintained. The
 * table is allocated when the first entry is placed into it.
 * </ul>
 * The mode used by the constructors without an allocation argument is controlled
 * by the (static) setLazyAllocationDefault() method.
 * Use the OSHashtable(capacity, lazyAllocation) constructor
 * to explicitly control this attribute.
 * <p>
 * To iterate over the contents of OSHashtable, you can get a set
 * view of it using the entrySet() method.
 * You can then use an iterator over the returned set of map entries to examine
 * the keys and values. 
 *<p> 
 * An alternate way of iterating over the table is
 * to use an iterator over either its keys or its values.
 * Use the keys() or elements() method to obtain the iterator. To retrieve the
 * value when you are iterating over the keys, use the get(Object) method.
 *<p>
 * The methods of this implementation are synchronized.
 * <p>
 * OSHashtable can hold persistent objects, but it can also be used in a
 * transient environment.
 * <p>
 * @see OSDictionary for details of Map behavior.
 **/

public class OSHashtable
        extends OSDictionary
        implements Cloneable, Serializable, IPersistentHooks, IPersistentCacheHooks {
    static final long serialVersionUID = -4154870047818990379L;
    /**
     * Selectors passed to OSHashtableIterator and the set and collection views. They choose
     * whether keys, values or Map entries are produced.
     */
    final static int KEYS = 0; // Identifiers for types of returned sets
    final static int VALUES = 1;
    final static int ENTRIES = 2;

    OSHashtableEntry table[]; // The internal table itself.
    /**
     * When the table is lazy (table null), this holds minus the slot count, e.g. -5. A count and a
     * pending capacity share one field. size() reports 0 for any negative value, and
     * allocateLazyTable() turns it back into a count.
     */
    private int nTableEntries; // Either number of entries, or -capacity
    // if lazy allocation is done.
    private int reorgThreshold; // Threshold for reorg.  = loadFactor * table.length 
    /**
     * When non-null, most public operations delegate to altRep and leave table and nTableEntries
     * alone.
     */
    private OSDictionary altRep; // Alternate Representation.

    /** Default load factor for the table.  Once the number of entries reaches
      * loadFactor * table length, the table will reorganize itself.
      * Use OSHashtable(capacity, lazyAllocation, loadFactor) to set the load factor. 
      */
    private static final float loadFactorDefault = 10.0F;
    /**
     * Read only by the constructors without an allocation argument, so changing it does not affect
     * tables already built.
     */
    private static boolean lazyAllocationDefault = false;

    /**
     * Class descriptor used to read and write this class's own fields by index in flushContents()
     * and initializeContents().
     */
    private static final ClassInfo OSHI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashtable"));

    /** Creates an empty hash table with initial capacity of 50 elements */
    public OSHashtable() {
        this(50);
    }

    /** Creates an empty hash table with the specified initial capacity */
    public OSHashtable(int initialCapacity) {
        this(initialCapacity, lazyAllocationDefault, loadFactorDefault);
    }

    /** 
     * Creates an empty hash table with the specified initial capacity
     * and allocation mode.
     * @param initialCapacity initial hash table capacity
     * @param lazyAllocation true to allocate table lazily only as needed 
     **/
    public OSHashtable(int initialCapacity, boolean lazyAllocation) {
        this(initialCapacity, lazyAllocation, loadFactorDefault);
    }

    /**
     * Creates an empty hash table with the specified initial capacity,
     * allocation strategy, and load factor.
     * @param initialCapacity initial hash table capacity
     * @param lazyAllocation true to allocate table lazily only as needed 
     * @param loadFactor the acceptable load factor above which the table will be reorganized
     * @throws IllegalArgumentException if the initial capacity is less
     * than, or equal to zero.  If the loadFactor is zero or negative.
     **/
    public OSHashtable(int initialCapacity, boolean lazyAllocation, float loadFactor) {
        super();
        if (initialCapacity <= 0)
            throw new IllegalArgumentException("OSHashtable initialCapacity");

        if (loadFactor <= 0.0)
            throw new IllegalArgumentException("OSHashtable loadFactor");

        // Round up the capacity to a prime.
        int capacity = recommendedSlots(initialCapacity, loadFactor);

        // A lazy table keeps only the negated slot count and the threshold it will use. The load
        // factor survives only as the ratio reorgThreshold / slots, which loadFactor() reads back.
        if (lazyAllocation) {
            nTableEntries = -capacity;
            reorgThreshold = (int) (capacity * loadFactor);
        }
        else
            reorg(capacity, false, loadFactor);

        return;
    }

    // Dynamic Proxy constructor
    public OSHashtable(ClassInfo localClassInfo) {
    }

    /**
     * Allocate the lazy table.  As a side effect clear the lazy flag.
     **/
    private void allocateLazyTable() {
        // loadFactor() is evaluated before reorg() assigns the table, so it still divides by
        // -nTableEntries. The count is reset only afterwards because reorg() does not touch it.
        reorg(-nTableEntries, false, loadFactor());
        nTableEntries = 0;
    }

    /** Throw an exception if the argument is null */
    private static void checkNull(Object o, String type, String methodName) {
        if (o == null)
            throw new NullPointerException("The " + type + " argument to OSHashtable." + methodName + " is null.");
    }

    /**
     * Clear the hash table so it is empty.  The table keeps its size.
     **/
    public synchronized void clear() {
        // The hashtable itself is marked changed even when the work is delegated to altRep.
        dirty();
        if (altRep != null) {
            altRep.clear();
            return;
        }
        if (table == null)
            return;
        // The slot array is dirtied separately from this object, and only when ref is set.
        if (ref != null)
            ObjectStore.dirty(table);
        for (int i = 0; i < table.length; i++) {
            if (table[i] != null)
                table[i].destroyChain();
            table[i] = null;
        }
        nTableEntries = 0;
    }

    /**
 	 * Clears the contents of this hash table, setting its table and
 	 * alternate representation to null and its counters to zero.
	 */
    public void clearContents() {
        // Drops references without destroying entries or the table array, unlike clear() and
        // preDestroyPersistent().
        table = null;
        nTableEntries = 0;
        reorgThreshold = 0;
        altRep = null;
        super.clearContents();
    }
    /** 
     * Searches the hash table for entries whose keys or values have been
     * destroyed and removes those entries from the table.
     */
    public synchronized void clearDestroyed() {
        fetch();
        if (table == null)
            return;
        for (int i = 0; i < table.length; i++) {
            OSHashtableEntry prev = null;
            OSHashtableEntry next = null;
            // next is taken before cur may be destroyed, and prev advances only past survivors, so
            // consecutive dead entries are all unlinked.
            for (OSHashtableEntry cur = table[i]; cur != null; cur = next) {
                if (ref != null)
                    ObjectStore.fetch(cur);
                next = cur.next;
                // A null key or value counts as destroyed, as does one whose fetch throws
                // ObjectNotFoundException.
                if (!objectIsDestroyed(cur.key) && !objectIsDestroyed(cur.element))
                    prev = cur;
                else
                {
                    if (prev == null) 
                    {
                        if  (ref != null )
                            ObjectStore.dirty(table);
                         table[i] = next;
                     }
                    else
                        prev.setNext(next);
                    ObjectStore.destroy(cur);
                    dirty();
                    nTableEntries--;
                }
            }
        }
        return;
    }

    /**
     * Returns a copy of this hash table.  The entry chains are cloned,
     * or the alternate representation if there is one.
     */
    public synchronized Object clone() {
        fetch();
        try {
            // super.clone() copies fields, so without the new array below the copy would share
            // slots with this table. A lazy table returns with its negative count intact.
            OSHashtable result = (OSHashtable) super.clone();

            if (altRep == null) {
                // Clone the table.  Entries are cloned using
                // OSHashtableEntry.clone().
                if (table == null)
                    return result;
                result.table = new OSHashtableEntry[table.length];
                for (int i = 0; i < table.length; i++)
                    if (table[i] != null)
                        result.table[i] = (OSHashtableEntry) table[i].clone();
            }
            else {
                result.altRep = (OSDictionary) altRep.clone();
            }
            return result;
        }
        catch (CloneNotSupportedException e) {
            throw new FatalInternalException("Attempt to clone OSHashtable failed");
        }
    }

    /** Return true if this hashtable contains the specified object */
    public synchronized boolean contains(Object value) {
        // Null values are rejected up front; put() never stores one.
        checkNull(value, "value", "contains");
        fetch();
        if (altRep != null)
            return altRep.contains(value);
        if (table == null)
            return false;
        // A value that cannot be fetched must not hide a later match. The first failure is kept
        // and thrown only after the whole table has been scanned without success.
        ObjectNotFoundException ex = null;
        for (int i = 0; i < table.length; i++) {
            for (OSHashtableEntry e = table[i]; e != null; e = e.next) {
                if (ref != null)
                    ObjectStore.fetch(e);
                try {
                    if (e.element.equals(value))
                        return true;
                }
                catch (ObjectNotFoundException ex2) {
                    if (ex == null)
                        ex = ex2;
                }
            }
        }

        // If we get here, the value was not found, but before officially
        // giving up, check to see if an exception was generated in the search.
        if (ex != null)
            throwReferencedObjectNotFoundException(ex, false);

        return false;
    }

    /**
     * Determines if this map contains the given key.
     * @param key key to search for
     * @return true if the given key exists in the OSHashtable.
     **/
    public boolean containsKey(Object key) {
        return containsKey(key, false);
    }

    /**
     * Determines if this map contains the given key.
     * @param key key to search for
     * @param evict true to evict the entry holding the key
     * @return true if the given key exists in the OSHashtable.
     **/
    public synchronized boolean containsKey(Object key, boolean evict) {
        checkNull(key, "key", "containsKey");
        fetch();
        if (altRep != null)
            return altRep.containsKey(key);
        if (table == null)
            return false;
        OSHashtableEntry e = findEntry(key);
        boolean exists = (e != null);
        if (evict)
            ObjectStore.evict(e, ObjectStore.RETAIN_HOLLOW);
        return exists;
    }

    /**
     * Determines if this table contains a pair whose value is equal to a certain value.
     */
    public boolean containsValue(Object value) {
        return contains(value);
    }

    /**
     * Destroy this OSHashtable.
     *@see Persistent [destroy] for details.
     */
    public synchronized void destroy() {
        ObjectStore.destroy(this);
    }

    /** 
     * Returns an iterator over the hash table element (value) space.
     * Order is NOT maintained.
     */
    public synchronized IndexIterator elements() {
        fetch();
        if (altRep != null)
            return altRep.elements();
        if (table == null)
            return EmptyIterator.theEmptyIterator;
        return new OSHashtableIterator(this, VALUES);
    }

    /**
     * Gets a set view on a hashtable for iteration.
     **/
    public synchronized Set entries() {
        return entrySet();
    }

    /**
     * Gets a set view on a hashtable for iteration.
     **/
    public synchronized Set entrySet() {
        if (altRep != null)
            return altRep.entrySet();
        return new OSHashtableSetView(this, ENTRIES);
    }

    /**
     * Precondition: table is non-null. Callers check for lazy or delegated tables first.
     */
    private OSHashtableEntry findEntry(Object key) {
        // find the entry containing the key, or return null

        // discard sign
        int hash = key.hashCode();
        // Masking clears the sign bit so the remainder is never negative. A hashCode of -7 becomes
        // 2147483641 before the modulo.
        int tix = (hash & 0x7fffffff) % table.length;

        // We check for entries which can throw, and entries which
        // match.  If the entries throw, we just eat the exception
        // until we reach the end and we still haven't found the
        // entry.  We throw the first colliding exception we caught
        // to allow it to reach higher levels.

        ObjectNotFoundException ex = null;
        for (OSHashtableEntry e = table[tix]; e != null; e = e.next) {
            try {
                if (matchEntry(e, key, hash))
                    return e;
            }
            catch (ObjectNotFoundException ex2) {
                if (ex == null)
                    ex = ex2;
            }
        }
        if (ex != null)
            throwReferencedObjectNotFoundException(ex, true);
        return null;
    }

    /** 
     * Flush the fields to persistent storage.
     * Add the fields not contained in OSDictionary to the supplied
     * <code>data</code> object */
    public void flushContents(GenericObject data) {
        // Field indexes 1 to 4 must match those read in initializeContents(). The superclass
        // fields are flushed afterwards.
        data.setArrayField(1, table, OSHI);
        data.setIntField(2, nTableEntries, OSHI);
        data.setIntField(3, reorgThreshold, OSHI);
        data.setClassField(4, altRep, OSHI);
        super.flushContents(data);
    }

    /**
     * Returns the element corresponding to a particular key in the hash table.
     */
    public Object get(Object key) {
        return get(key, false);
    }

    /**
     * Returns the element corresponding to a particular key.
     * @param key key of entry
     * @param evict true to evict the entry holding the value
     * @return value of the entry with the given key
     **/
    public synchronized Object get(Object key, boolean evict) {
        checkNull(key, "key", "get");

        fetch();
        if (altRep != null)
            return altRep.get(key);

        if (table == null)
            return null;
        OSHashtableEntry e = findEntry(key);
        if (e == null)
            return null;
        Object result = e.element;
        if (evict)
            ObjectStore.evict(e, ObjectStore.RETAIN_HOLLOW);
        return result;
    }

    /**
     * Gets the key corresponding to a particular key in the hash table.
     * @param key If key is already in the table, this element is returned
     *   instead of the argument you supplied.
     **/
    public Object getKey(Object key) {
        return getKey(key, false);
    }

    /**
     * Gets the key corresponding to a particular key.
     * @param key If key is already in the
     * table, this element is returned instead of the argument you supplied.
     * @param evict true to evict the entry corresponding to the key
     * @return the key
     **/
    public synchronized Object getKey(Object key, boolean evict) {
        checkNull(key, "key", "getKey");

        fetch();
        if (altRep != null)
            return altRep.getKey(key);

        if (table == null)
            return null;
        OSHashtableEntry e = findEntry(key);
        if (e == null)
            return null;
        // Returns the stored key instance, which may differ in identity from the equal argument.
        Object result = e.key;
        if (evict)
            ObjectStore.evict(e, ObjectStore.RETAIN_HOLLOW);
        return result;
    }

    /**
     * Returns the default mode of lazy allocation. If true, hashtables are
     * allocated lazily, see setLazyAllocationDefault
     * @see setLazyAllocationDefault
     * @return true if lazy allocation is the default for new hashtables.
     */
    public static boolean getLazyAllocationDefault() {
        return lazyAllocationDefault;
    }

    /**
    * Returns the tick count; always -1 for this class.
    */
    int getTick() {
        return -1;
    }

    /**
     * Increase the size of the hash table when it gets too full.
     * The hash table is reorganized.
     * The new size of the table is derived from 3/2 of the number of entries,
     * rounded up to a prime.
     **/
    private void grow() {
        float loadFactor = loadFactor();
        // Capacity is 3/2 of the current count before dividing by the load factor. At the default
        // factor of 10, 50 entries give 75 / 10 = 7 slots before prime rounding and the floor of
        // 5.
        int newSize = recommendedSlots(nTableEntries * 3 / 2, loadFactor);
        // move to a bigger table.
        reorg(newSize, false, loadFactor);
    }

    public void initializeContents(GenericObject data) {
        table = (OSHashtableEntry[]) data.getArrayField(1, OSHI);
        nTableEntries = data.getIntField(2, OSHI);
        reorgThreshold = data.getIntField(3, OSHI);
        altRep = (OSDictionary) data.getClassField(4, OSHI);
        super.initializeContents(data);
        // The slot array is a separate persistent object. It is fetched here so later code can
        // index it without its own fetch.
        if (table != null)
            ObjectStore.fetch(table);
    }

    /**
     * Return true if this OSHashtable is empty.
     **/
    public boolean isEmpty() {
        fetch();
        if (altRep != null)
            return altRep.isEmpty();
        if (table == null)
            return true;
        return (nTableEntries == 0);
    }

    /**
     * Return true if OSHashtable is lazy, that is has no table allocated.
     **/
    public boolean isLazy() {
        return (table == null);
    }

    /**
     * Returns a set view of the keys contained in this map.
     **/
    public synchronized Set keySet() {
        if (altRep != null)
            return altRep.keySet();
        return new OSHashtableSetView(this, KEYS);
    }

    /**  
     * Returns an iterator over the key space of the hash table.
     * Order is NOT maintained.
     */
    public synchronized IndexIterator keys() {
        fetch();
        if (altRep != null)
            return altRep.keys();
        if (table == null)
            return EmptyIterator.theEmptyIterator;
        return new OSHashtableIterator(this, KEYS);
    }

    private float loadFactor() {
        int tablen;
        if (table == null)
            tablen = -nTableEntries;
        else
            tablen = table.length;
        // Derived rather than stored: a threshold of 50 over 5 slots gives 10.0. Truncation in
        // (int)(slots * factor) can make this slightly smaller than the factor originally set.
        return ((float) reorgThreshold) / tablen;
    }

    private boolean matchEntry(OSHashtableEntry e, Object key, int hash) {
        if (ref != null)
            ObjectStore.fetch(e);
        // The cached hash is compared first, so equals() runs only on likely matches. A key that
        // cannot be fetched surfaces as ObjectNotFoundException, which the callers collect.
        if (e.hash == hash && key.equals(e.key))
            return true;
        else
            return false;
    }

    // True if the object is null or destroyed

    private boolean objectIsDestroyed(Object o) {
        if (o != null) {
            try {
                ObjectStore.fetch(o);
                return false;
            }
            catch (ObjectNotFoundException ex) {
            }
        }
        return true;
    }

    public void postInitializeContents() {
    }

    public void postInitializeContentsFromCache() {
        if (table != null)
            ObjectStore.fetch(table);
    }

    public void preClearContents() {
    }

    public void preDestroyPersistent() {
        // Only persistent tables own storage to destroy; transient ones return without touching
        // entries.
        if (ref == null)
            return;
        fetch();
        if (table == null)
            return;
        for (int i = 0; i < table.length; i++)
            if (table[i] != null)
                table[i].destroyChain();
        // Chains are destroyed before the array that points to them.
        ObjectStore.destroy(table);
    }

    public void preFlushContents() {
    }

    public void preFlushContentsToCache() {
    }

    /**
     * Inserts the key and element specified into the table.
     * If the key is not already in the table, the method returns null.
     *  @return the old value if the key is already in the table
     **/
    public synchronized Object put(Object key, Object element) {
        checkNull(key, "key", "put");
        checkNull(element, "value", "put");
        fetch();
        if (altRep != null)
            return altRep.put(key, element);
        if (table == null)
            allocateLazyTable();
        int hash = key.hashCode();
        int tix = (hash & 0x7fffffff) % table.length;

        ObjectNotFoundException ex = null;
        // An earlier failing entry is remembered but does not stop the search, so a later match is
        // still replaced.
        for (OSHashtableEntry e = table[tix]; e != null; e = e.next) {
            // Match key <--> entry
            boolean ret = false;
            try {
                ret = matchEntry(e, key, hash);
            }
            catch (ObjectNotFoundException ex2) {
                if (ex == null)
                    ex = ex2;
            }
            // replace old entry
            if (ret) {
                if (ref != null)
                    ObjectStore.dirty(e);
                Object old = e.element;
                // Replacement keeps the existing key instance and entry. Only the element changes,
                // and the entry count stays the same.
                e.element = element;
                return old;
            }
        }
        if (ex != null) // may as well throw before we alter anything
            throwReferencedObjectNotFoundException(ex, true);

        // Growth is checked against the threshold before the count is incremented. The slot index
        // must be recomputed afterwards because the table length changed.
        if (nTableEntries >= reorgThreshold) {
            grow();
            tix = (hash & 0x7fffffff) % table.length;
        }
        dirty();
        nTableEntries++;
        // insert new entry after the head of the chain
        OSHashtableEntry newEntry = new OSHashtableEntry(key, element, hash);
        // The new entry goes after the chain head rather than in front of it. Only the head entry
        // is dirtied, and the slot array is written only when the chain was empty.
        OSHashtableEntry e = table[tix];
        if (e != null) {
            if (ref != null)
                ObjectStore.dirty(e);
            newEntry.next = e.next;
            e.next = newEntry;
        }
        else {
            if (ref != null)
                ObjectStore.dirty(table);
            newEntry.next = null;
            table[tix] = newEntry;
        }
        return null;
    }

    /**
     * Copies all entries from map t to this table.
     * @param t map to be copied.
     **/
    public synchronized void putAll(Map t) {
        for (Iterator it = t.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            // Each pair goes through put(), so a null key or value throws NullPointerException
            // part-way, leaving earlier pairs inserted.
            put(e.getKey(), e.getValue());
        }
    }

    /**
     * Implement OSHashtable deserialization.  Reads the table length, the
     * entry count (or the negative capacity of a lazy table), the reorg
     * threshold and the alternate representation, followed by the key/value
     * pairs, which are inserted with put().
     **/
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // Read in the table length, entry count, and threshold.
        int localTableSize = s.readInt();
        // Fields are read in the order writeObject() writes them.
        int saveNtable = s.readInt();
        reorgThreshold = s.readInt();
        altRep = (OSDictionary) s.readObject();

        // A negative count means the writer was lazy: no pairs follow and the table stays null.
        if (saveNtable >= 0) {

            // Read in the elements in the order they were written

            table = new OSHashtableEntry[localTableSize];
            nTableEntries = 0;

            // Pairs are re-inserted with put() into a table of the saved length, with the count
            // rebuilt from 0.
            for (int i = 0; i < saveNtable; i++) {
                Object key = s.readObject();
                Object element = s.readObject();
                put(key, element);
            }
        }
        else
            nTableEntries = saveNtable;

    }

    private static int recommendedSlots(int capacity, float loadFactor) {
        // Load factors below 1 get a floor of 11 slots, others 5. The default 50 at factor 10
        // gives 50 / 10 = 5 before Primes.nextPrime.
        int smallestSizeAllowed = (loadFactor < 1.0) ? 11 : 5;
        capacity = (int) (capacity / loadFactor);
        capacity = Primes.nextPrime(capacity);
        return (Math.max(smallestSizeAllowed, capacity));
    }

    /**
     * Rehashes the table.
     * Causes the internal table to be reorganized.
     **/
    public synchronized void rehash() {
        fetch();
        // Keeps the same length but makes every entry recompute its hash, for keys whose hashCode
        // changed after insertion.
        if (table != null)
            reorg(table.length, true, loadFactor());
    }

    /**
     * Removes the specified key and the corresponding element from the
     * table, if the key exists in the table.
     * @return the value previously associated with the specified key
     **/
    public synchronized Object remove(Object key) {
        checkNull(key, "key", "remove");
        fetch();
        if (altRep != null)
            return altRep.remove(key);

        if (table == null)
            return null;

        int hash = key.hashCode();

        int tix = (hash & 0x7fffffff) % table.length;
        ObjectNotFoundException ex = null;
        OSHashtableEntry prev = null;
        for (OSHashtableEntry e = table[tix]; e != null; e = e.getNext()) {
            // Check to see if key matches the entry
            boolean ret = false;
            try {
                ret = matchEntry(e, key, hash);
            }
            catch (ObjectNotFoundException ex2) {
                if (ex == null)
                    ex = ex2;
            }
            if (ret) {
                Object oldElem = e.element;
                if (prev == null) {
                    if (ref != null)
                        ObjectStore.dirty(table);
                    table[tix] = e.next;
                }
                else {
                    if (ref != null)
                        ObjectStore.dirty(prev);
                    prev.next = e.next; // both prev and e are fetched at this point
                }

                // The unlinked entry is destroyed, not just dropped; the returned element itself
                // is left alone.
                ObjectStore.destroy(e);
                dirty();
                nTableEntries--;
                return oldElem;
            }
            prev = e;
        }
        if (ex != null)
            throwReferencedObjectNotFoundException(ex, true);
        return null;
    }

    /**
     * Removes the first instance of the object from hashtable.
     * Uses value based equality.
     * @param value to remove
     * @return true if a pair was removed.  Only one value is removed.
     */
    public synchronized boolean removeValue(Object value) {
        checkNull(value, "value", "removeValue");
        fetch();
        if (altRep != null)
            return altRep.removeValue(value);
        if (table == null)
            return false;

        ObjectNotFoundException exToThrow = null;

        // Linear scan over all slots. It removes the first match in slot order, which is not
        // insertion order.
        for (int i = 0; i < table.length; i++) {
            OSHashtableEntry prev = null;
            for (OSHashtableEntry cur = table[i]; cur != null; cur = cur.next) {
                if (ref != null)
                    ObjectStore.fetch(cur);
                boolean ret = false;
                try {
                    ret = cur.element.equals(value);
                }
                catch (ObjectNotFoundException ex) {
                    if (exToThrow == null)
                        exToThrow = ex;
                } // allow this iteration to continue
                if (ret) {
                    Object oldElem = cur.element;
                    if (prev == null) {
                        if (ref != null)
                            ObjectStore.dirty(table);
                        table[i] = cur.next;
                    }
                    else {
                        // prev AND cur already held by this point
                        if (ref != null)
                            ObjectStore.dirty(prev);
                        prev.next = cur.next;
                    }
                    ObjectStore.destroy(cur);
                    dirty();
                    nTableEntries--;
                    return true;
                }
                else
                    prev = cur;
            } // do next entry
        } // do next bucket
        if (exToThrow != null) // ok, we finally have to throw an exception
            throwReferencedObjectNotFoundException(exToThrow, false);
        return false;

    } // removeValue

    // Move all entries into a new table of newSize slots and set the
    // reorg threshold from loadFactor.
    // If rehash, each entry's hash is recomputed.

    private void reorg(int newSize, boolean rehash, float loadFactor) {
        dirty();
        // The threshold is set from the new size before entries move; e.g. 11 slots at factor 10
        // give 110.
        reorgThreshold = (int) (newSize * loadFactor);
        // Make the table of the new size
        OSHashtableEntry[] newTable = new OSHashtableEntry[newSize];
        if (table != null) {
            // Do the reorganization.
            for (int i = 0; i < table.length; i++) {
                for (OSHashtableEntry e = table[i]; e != null;) {
                    // cache next reference.
                    OSHashtableEntry ch = e.getNext();
                    // rehash if necessary, put on new table
                    if (rehash)
                        e.rehash();
                    // discard sign
                    int tix = (e.hash & 0x7fffffff) % newTable.length;
                    // Entries are pushed onto the front of their new chain, so chain order is not
                    // kept across a reorg.
                    e.setNext(newTable[tix]);
                    newTable[tix] = e;
                    // do next entry on this chain
                    e = ch;
                }
            }
            // The old array is destroyed only after every entry has moved. The entries themselves
            // are reused.
            ObjectStore.destroy(table);
        }
        table = newTable;
    }

    /**
     * Resize the hash table.  The capacity used is the larger of newSize and the
     * current number of entries; the table size is derived from it and the
     * load factor, rounded up to a prime.
     * @param newSize the new capacity of the hash table.
     * @throws IllegalArgumentException if newSize is negative.
     */
    public synchronized void resize(int newSize) {
        if (newSize < 0)
            throw new IllegalArgumentException("negative newCapicity");
        fetch();
        // Never sizes below the current entry count.
        int minSize = Math.max(newSize, this.size());
        float loadFactor = loadFactor();
        int nextSize = recommendedSlots(minSize, loadFactor);
        // A lazy table only records the new slot count. Otherwise, with 11 slots, a reorg happens
        // only if the new slot count is below 7 or above 16.
        if (table == null)
            nTableEntries = -nextSize;
        else {
            // try to limit the number of reorgs, allow change by 2/3 or 3/2
            if ((nextSize < ((table.length * 2) / 3)) || (nextSize > ((table.length * 3) / 2)))
                reorg(nextSize, false, loadFactor);
        }
    }

    /**
     * Sets the default mode of lazy allocation for new hashtables.  The 
     * default is full allocation on construction and the alternate mode 
     * defers allocation of the table until the first entry is placed into the 
     * hash table.
     *@see getLazyAllocationDefault
     *@param lazyAllocationDefault true to set new hashtables to be created 
     *       lazily in the default, or false is for them to be created 
     *       with the table allocated.
     */
    public static void setLazyAllocationDefault(boolean lazyAllocationDefault) {
        OSHashtable.lazyAllocationDefault = lazyAllocationDefault;
    }

    /**
     * Set the load factor for this hashtable. The load factor indicates how full
     * this hash table can get before it must reorganize itself.
     **/
    public synchronized void setLoadFactor(float loadFactor) {
        if (loadFactor <= 0.0F)
            throw new IllegalArgumentException("loadFactor <= 0");
        fetch();
        if (table == null) {
            // A lazy table has no slots to move, so only the threshold is recomputed from the
            // pending slot count.
            reorgThreshold = (int) (-nTableEntries * loadFactor);
        }
        else if (reorgThreshold != ((int) (table.length * loadFactor)))
            reorg(table.length, false, loadFactor);
    }

    /** 
     * Returns the number of elements in the OSHashtable.
     **/
    public int size() {
        fetch();
        // Checked before altRep, so a lazy table reports 0.
        if (nTableEntries < 0)
            return 0;
        if (altRep != null)
            return altRep.size();
        return nTableEntries;
    }

    private static void throwReferencedObjectNotFoundException(ObjectNotFoundException ex, boolean keyVsValue) {
        // The original stack trace is copied into the message text; this method always throws.
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(ba);
        ex.printStackTrace(pw);
        pw.flush();
        String side = (keyVsValue ? "key" : "value");
        String s = ("A " + side + " object referenced by this OSHashtable was " + "was not found.  This object may have been destroyed by an "
                + "earlier operation.  You can use the clearDestroyed() method to "
                + "clear any entries from this OSHashtable which reference " + "destroyed objects.\n" + "Stack trace at point of original failure:\n" + "*****************************************\n"
                + ba + "*****************************************\n");
        throw new ReferencedObjectNotFoundException(s);
    }

    /**
     * Returns a string representation of the OSHashtable
     * @return a string representation of the OSHashtable.
     * Fetches every key and value in the table, so it could take a while.
     */
    public synchronized String toString() {
        fetch();

        if (altRep != null)
            return altRep.toString();

        // keys() and get() re-enter synchronized methods on the same monitor, which Java permits.
        Iterator iterator = keys();
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        while (iterator.hasNext()) {
            Object key = iterator.next();
              ObjectStore.fetch(key);
            Object valueObj = get(key);
              ObjectStore.fetch(valueObj);
            buffer.append("[");
            buffer.append(key.toString());
            buffer.append(",");
            // Only a value that is this table itself is guarded; deeper self-references still
            // recurse.
            if (valueObj == this)
                    buffer.append("this"); // prevent infinite recursion
            else                             //   for self-references
                    buffer.append(valueObj.toString());
            buffer.append("]");
        }
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Return a collection view of the values of the hashtable.
     **/
    public synchronized Collection values() {
        if (altRep != null)
            return altRep.values();
        return new OSHashtableCollectionView(this, VALUES);
    }

    //
    // Serialization: writes the table length, the entry count, the reorg
    // threshold and the alternate representation, followed by the
    // key/value pairs.  Requires a preceding ObjectStore.deepFetch().
    //
    private void writeObject(ObjectOutputStream s) throws IOException {
        // Check to see if caller precedes this call with a deep fetch
        if (Persistent.hasReadBarrier(this))
            throw new ObjectStoreException("OSHashtable.writeObject() " + "invoked without a preceding call to " + "ObjectStore.deepFetch()");


        // Write out the length, entry count, and threshold
        int cnt = 0;
        // A lazy table writes length 0 and its negative count, and no pairs. readObject() relies
        // on this order.
        s.writeInt(table != null ? table.length : 0);
        s.writeInt(nTableEntries);
        s.writeInt(reorgThreshold);
        s.writeObject(altRep);

        if (table == null)
            return;
            
        // Write out the key/value pairs
        for (int i = 0; i < table.length; i++) {
            for (OSHashtableEntry e = table[i]; e != null; e = e.next) {
                cnt++;
                s.writeObject(e.key);
                s.writeObject(e.element);
            }
        }
        // Double check that ObjectStore.deepFetch() was called.
        if (cnt != nTableEntries)
            throw new ObjectStoreException("OSHashtable.writeObject() seems to have been " + "invoked without a preceding call to " + "ObjectStore.deepFetch(), since its cached " + "element count (" + nTableEntries + ") != computed count (" + cnt + ")");

    }

}
