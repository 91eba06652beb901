package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.ReferencedObjectNotFoundException;
import com.zenvenix.imp.IPersistentCacheHooks;
import com.zenvenix.imp.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A set kept in a hash table with linear probing (open addressing). Null and the set itself are
 * never stored, and a negative nEntries means the table has not been allocated yet.
 */
public /*non-final*/ class OSSmallSet
        extends OSAbstractSet
        implements Serializable, FastContains, IPersistentCacheHooks {
    static final long serialVersionUID = -7382884312151318213L;
    /**
     * The array of stored elements.
     */
    protected Object[] table;
    /**
     * A negative value is used to implement lazy allocation of the
     * internal table; it is the negation of the recommended size.
     * A zero or positive value is the number of elements that this set
     * contains (its cardinality).
     */
    protected int nEntries;
    private static final byte versionNumber = 1;
    private static final ClassInfo classInfo =
            ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSSmallSet"));

    /**
     * Construct a new, empty set which will grow as necessary.
     * The internal table is only allocated when the first object is
     * added.
     */
    public OSSmallSet() {
        this(3);
    }

    /**
     * Construct a new, empty set with a specified initial capacity.
     *
     * @param initialCapacity the initial capacity of this set.  It
     *                        must be no less than zero.  This parameter
     *                        does <b>not</b> represent the number of
     *                        slots to initially allocate, instead, it is
     *                        used to determine the number of slots once
     *                        the first entry is added.
     * @throw IllegalArgumentException if  initialCapacity  is
     *        negative.
     */
    public OSSmallSet(int initialCapacity) {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("negative initialCapacity");
        // A negative count means the table is not allocated yet. The default capacity of 3 gives
        // -5.
        nEntries = -recommendedSize(initialCapacity);
    }

    /**
     * Creates an instance without initialising its fields.
     */
    public OSSmallSet(ClassInfo oldst) {
    }

    /**
     * Create a new  OSSmallSet  initialised to contain all of
     * the elements of a specified collection.  This set will have
     * an initial capacity minimally large enough to contain
     * all the elements.
     * <p>
     * Since  OSSmallSet  does not permit null or duplicate
     * objects to be inserted,  OSSmallSet  will not insert any
     * null or duplicate objects from  oc .
     *
     * @param oc all the objects in this collection will be inserted
     *           into the new set.
     * @throw NullPointerException if  oc  is null.
     */
    public OSSmallSet(Collection oc) {
        this(oc.size());
        addAll(oc);
    }

    /**
     * Adds an object to the set.  If the particular object is already in
     * the set then the set is unaltered.
     *
     * @param newObj the object to add.
     * @return  true  if the object was not already in the set and
     *         was added to the set, or  false  if the object was
     *         already in the set (in which case the set was not altered).
     * @throw NullPointerException if  newObj  is null.
     * @throw IllegalArgumentException if  newObj  is the set
     *        itself.
     */
    public boolean add(Object newObj) {
        if (newObj == null)
            Utilities.throwNullArgumentException("OSSmallSet", "add", "obj");
        if (newObj == this)
            throw new IllegalArgumentException("OSSmallSet: Set may not contain itself");
        fetch();
        if (table == null) {
            allocateLazyTable();
        }
        int i = findEntry(newObj);
        if (i >= 0)
            return false;
        if (needsToGrow()) {
            grow();
            i = findEntry(newObj);
            if (i >= 0)
                throw new FatalInternalException("Unfound obj mysteriously found after growing the OSSmallSet");
        }
        // Turns the negative result into the empty slot's index. After a grow it must come from
        // the second lookup, because every element has moved.
        i = -i - 1;
        dirty();
        nEntries++;
        table[i] = newObj;
        return true;
    }

    /**
     * Allocate the internal table.  This method assumes that nEntries is
     * negative and has been set to the negation of the recommended initial
     * table size.  It also sets nEntries to 0.
     */
    protected void allocateLazyTable() {
        // check pre-condition
        if (nEntries >= 0)
            throw new FatalInternalException("Corrupt OSSmallSet.nEntries");
        reorg(-nEntries);
        nEntries = 0;
    }

    public void clear() {
        fetch();
        if (table == null)
            return;
        dirty();
        if (ObjectStore.isPersistent(this))
            ObjectStore.destroy(table);
        table = null;
        // Returns to the lazy state of a new set with capacity 3 (nEntries -5).
        nEntries = -recommendedSize(3);
    }

    /**
     * Remove all the element in the tree without destroying them.
     */
    public void clearContents() {
        // Returns to the lazy state, as clear does; size and isEmpty still report 0.
        table = null;
        nEntries = -recommendedSize(3);
    }

    /**
     * Remove any destroyed elements which have been added to this
     * set.  If any element was removed, the set is reorganised to
     * its recommended size.
     */
    public void clearDestroyed() {
        fetch();
        if (table == null)
            return; // includes the case of nEntries < 0
        int nCleared = 0;
        int l = table.length;
        for (int i = 0; i < l; i++)
            if (ObjectStore.isDestroyed(table[i])) {
                nCleared++;
                dirty();
                nEntries--;
                table[i] = null;
            }
        // Nulling slots in place breaks probe chains, so this reorg is what makes the remaining
        // elements findable again.
        if (nCleared != 0) // reorganize the set to recommended size
            reorg(recommendedSize(size()));
    }

    /**
     * Throughout this class 'o.equals(t) where t is the key in the
     * table is invoked, and never 't.equals(o)',  for safety.
     */
    public boolean contains(Object sameObjAs) {
        // Null is reported as absent instead of being rejected, unlike in add and remove.
        if (sameObjAs == null)
            return false;
        fetch();
        return table != null && findEntry(sameObjAs) >= 0;
    }

    /*
     * dirty() marks the object as modified when it has a write barrier.
     * fetch() fetches the object's contents when it has a read barrier.
     */
    private void dirty() {
        if (hasWriteBarrier())
            ObjectStore.dirty(this);
    }

    private void fetch() {
        if (hasReadBarrier())
            ObjectStore.fetch(this);
    }

    private int findEntry(Object o) {
        return findEntry(o, false);
    }

    /**
     * Linear-probe lookup. Returns the slot holding an element equal to o, or -s-1 where s is the
     * empty slot that ended the probe; add uses s as the insertion point. The loop ends only
     * because needsToGrow always leaves a slot empty. The table must not be null.
     */
    private int findEntry(Object o, boolean removal) {
        ObjectNotFoundException err = null;
        // Masking the sign bit keeps the start slot non-negative when the hash code is negative.
        int slot = (o.hashCode() & 0x7fffffff) % table.length;
        for (Object e = table[slot]; e != null; e = table[slot]) {
            try {
                if (o.equals(e))
                    return slot;
            } catch (ObjectNotFoundException e1) {
                if (err == null)
                    err = e1;
            }
            slot = nextSlot(slot);
        }
        if (err != null && !removal)
            throwReferencedObjectNotFound(err);
        return -slot - 1;
    }

    public void flushContents(GenericObject pto) {
        if (table != null && !hasWriteBarrier())
            ObjectStore.dirty(table); // must do before the next line
        // Field indexes 1 and 2 must match those used in initializeContents.
        pto.setArrayField(1, table, classInfo);
        pto.setIntField(2, nEntries, classInfo);
    }

    protected void grow() {
        // An odd size stays odd: 5 becomes 9, then 17.
        reorg(nSlots() * 2 - 1);
    }

    private boolean hasReadBarrier() {
        // A set sign bit means a read barrier, and bit 0x2 means a write barrier.
        return ODIObjectState < 0;
    }

    private boolean hasWriteBarrier() {
        return (ODIObjectState & 0x2) != 0;
    }

    public void initializeContents(GenericObject pfo) {
        table = (Object[]) pfo.getArrayField(1, classInfo);
        nEntries = pfo.getIntField(2, classInfo);
        if (table != null)
            ObjectStore.fetch(table);
    }

    public boolean isEmpty() {
        fetch();
        // Covers both an empty table and the lazy negative state.
        return nEntries <= 0;
    }

    public Iterator iterator() {
        return new SmallSetIterator();
    }

    private int nSlots() {
        return table == null ? 0 : table.length;
    }

    protected boolean needsToGrow() {
        // This runs before the insert. Example: with 5 slots the limit is (15+1)/4 = 4, so at most
        // 4 of 5 slots fill and findEntry always meets an empty slot.
        return nEntries >= (nSlots() * 3 + 1) / 4;
    }

    private int nextSlot(int slot) {
        return ((slot + 1) % table.length);
    }

    public void postInitializeContentsFromCache() {
        if (table != null)
            ObjectStore.fetch(table);
    }

    public void preDestroyPersistent() {
        fetch();
        // The table is a separate persistent array and is destroyed along with the set.
        if (table != null && ObjectStore.isPersistent(this))
            ObjectStore.destroy(table);
    }

    public void preFlushContentsToCache() {
    }

    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        byte dummy = ois.readByte();
        if (dummy != versionNumber)
            throw new IOException("Wrong version of OSSmallMap found.");
        int tableLen = ois.readInt();
        int count2 = ois.readInt();
        // Elements are re-added, so their slots come from the current hash codes and the table may
        // grow. A negative count restores the lazy state with no table.
        if (count2 >= 0) {
            table = new Object[tableLen];
            nEntries = 0;
            for (int i = 0; i < count2; i++)
                this.add(ois.readObject());
        } else {
            table = null;
            nEntries = count2;
        }
    }

    /**
     * determine the Recommended size for a table to hold the given
     * number of entries, in order to keep a good hash fill ratio.
     * Currently this is a fill ratio of .75
     */
    protected int recommendedSize(int currentCardinality) {
        // Example: up to 4 elements gives 5 slots; 10 elements gives 41/3 = 13; 9 elements gives
        // 37/3 = 12, which is raised to 13 to make it odd.
        int recommendedSize =
                currentCardinality <= 4 ? 5 :
                        (currentCardinality * 4 + 1) / 3;
        return (recommendedSize % 2 == 1) ? recommendedSize : recommendedSize + 1;
    }

    public void rehash() {
        fetch();
        reorg(recommendedSize(size()));
    }

    public boolean remove(Object o) {
        if (o == null)
            Utilities.throwNullArgumentException("OSSmallSet", "remove", "obj");
        fetch();
        if (table == null)
            return false; // includes case of negative
        int slot = findEntry(o);
        if (slot < 0)
            return false;
        removeFromSlot(slot);
        return true;
    }

    /**
     * Emptying a slot would cut the probe chain of later entries in the same cluster. So each
     * following entry whose lookup now stops at the gap is moved into it, and the gap moves to
     * that entry's old slot. The scan ends at the first empty slot.
     */
    private void removeFromSlot(int slot) {
        dirty();
        nEntries--;
        table[slot] = null;
        // If the entry was displaced we must move it and the
        // displaced items (in search order) back.
        int newSlot = slot;
        slot = nextSlot(slot);
        while (table[slot] != null) {
            Object key = table[slot];
            // Avoid using methods that may have to throw an exception.
            int n = findEntry(key, true);
            // An entry that still finds itself stays where it is. One that is not found must have
            // stopped at the current gap; any other slot means the table is inconsistent.
            if (n < 0) {
                if (-n - 1 != newSlot)
                    throw new FatalInternalException("Corruption in OSSmallSet.remove");
                else {
                    // move
                    table[newSlot] = key;
                    table[slot] = null;
                    newSlot = slot;
                }
            }
            slot = nextSlot(slot);
        }
    }

    /**
     * Rebuilds by re-adding every element into newLen slots. On any failure the finally block
     * restores the old table and count. The old table is destroyed only after every element was
     * copied, and only when this set is persistent.
     */
    private void reorg(int newLen) {
        dirty();
        Object[] oldTable = table;
        int oldNEntries = nEntries;
        boolean done = false;
        table = new Object[newLen];
        nEntries = 0;
        if (oldTable != null)
            try {
                for (Object elem : oldTable)
                    if (elem != null)
                        this.add(elem);
                if (ObjectStore.isPersistent(this)) {
                    ObjectStore.destroy(oldTable);
                }
                done = true;
            } catch (ObjectNotFoundException ex) {
                // This always throws, so done stays false and the old table is put back.
                throwReferencedObjectNotFound(ex);
            } finally {
                if (!done) {
                    table = oldTable;
                    nEntries = oldNEntries;
                }
            }
    }

    public void resize(int newCapacity) {
        if (newCapacity < 0)
            throw new IllegalArgumentException("negative newCapicity");
        fetch();
        // Reorganises only when the recommended size is below 2/3 or above 3/2 of the current
        // slots. Example: with 13 slots the bounds are 8 and 19, so a recommendation of 17 leaves
        // the table alone. With no table both bounds are 0, so any call allocates one.
        int recommendedSize = recommendedSize(Math.max(newCapacity, size()));
        if (recommendedSize < nSlots() * 2 / 3 ||
                recommendedSize > nSlots() * 3 / 2) {
            reorg(recommendedSize);
        }
    }

    public int size() {
        fetch();
        return nEntries < 0 ? 0 : nEntries;
    }

    private static void throwReferencedObjectNotFound(ObjectNotFoundException ex) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos);
        ex.printStackTrace(pw);
        pw.flush();
        // The original stack trace is embedded in the message text.
        throw new ReferencedObjectNotFoundException(
                "An object referenced by this OSSmallSet was not found.  This object may have been destroyed by an earlier operation.  You can use the clearDestroyed() method to clear any entries from this OSSmallSet which reference destroyed objects.\n"
                        + "Stack trace at point of original failure:\n"
                        + "*****************************************\n"
                        + baos
                        + "*****************************************\n");
    }

    private void writeObject(ObjectOutputStream oos)
            throws IOException {
        if (hasReadBarrier())
            throw new ObjectStoreException("OSSmallSet.writeObject() invoked without a preceding call to ObjectStore.deepFetch()");
        // readObject expects this order: version byte, table length, nEntries (negative in the
        // lazy state), then nEntries elements.
        oos.writeByte(versionNumber);
        oos.writeInt(table == null ? 0 : table.length);
        // Attribute count stores the number of elements, not the number of slots.
        oos.writeInt(nEntries);
        if (table == null)
            return;
        int count2 = 0;
        int l = table.length;
        for (int i = 0; i < l; i++)
            if (table[i] != null) {
                count2++;
                oos.writeObject(table[i]);
            }
        if (count2 != nEntries)
            throw new ObjectStoreException("OSSmallSet.writeObject() seems to have been invoked without a preceding call to ObjectStore.deepFetch(), since its cached element count (" + nEntries + ") != computed count (" + count2 + ")");
    }


    /********************************************************************/
    protected class SmallSetIterator implements Iterator {
        protected int currSlot = -1;        // position counted from startSlot
        protected int nextSlot = currSlot;
        protected boolean currentRemoved = false;
        // An empty slot where the walk begins, so no probe cluster wraps past the walk's end.
        private int startSlot = -1;

        private int slotAt(int i) {
            return (startSlot + i) % table.length;
        }

        SmallSetIterator() {
        }

        public boolean hasNext() {
            fetch();
            if (table == null)
                return false;  // includes negative
            int l = table.length;
            if (startSlot < 0) {
                startSlot = 0;
                while (table[startSlot] != null)
                    startSlot++;
            }
            // Equal slots mean the next element has not been searched for since the last next().
            // After a remove the current slot is checked again, because the backward shift may
            // have moved a later element into it.
            if (nextSlot == currSlot) {
                if (currentRemoved == false)
                    nextSlot++;
                while (nextSlot < l && table[slotAt(nextSlot)] == null)
                    nextSlot++;
            }
            return nextSlot < l;
        }

        public Object next() {
            Object nxt = null;
            if (!hasNext())
                throw new NoSuchElementException("OSSmallSet.Iterator has no next");
            currSlot = nextSlot;
            currentRemoved = false;
            return table[slotAt(currSlot)];
        }

        public void remove() {
            fetch();
            Object cc = (currSlot < 0) ? null : table[slotAt(currSlot)];
            // Requires a preceding next(), and allows one remove per element.
            if (cc == null || currentRemoved) {
                throw new IllegalStateException("OSSmallSet.Iterator");
            } else {
                removeFromSlot(slotAt(currSlot));
                currentRemoved = true;
            }
        }
    }
}
