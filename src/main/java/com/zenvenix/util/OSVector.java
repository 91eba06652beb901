package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Implements a persistent, vectorized list container.
 */

public class OSVector implements java.util.Collection, IPersistent, IPersistentHooks, Cloneable, Serializable
{
    /**
     * Changing this value makes serialized OSVector streams written before the change fail to
     * deserialize.
     */
    static final long serialVersionUID = 2271938799889113703L;

    /**
     * Written out as field 1 and read back, so hashCode() returns the same value after the vector
     * is stored and reloaded, not a fresh identity hash.
     */
    private int ODITheHashCode;

    private transient ObjectReference ref;

    /**
     * A negative value makes fetch() load the vector; bit 0x2 makes dirty() mark it modified.
     */
    transient public byte objectState;

    /**
     * main buckets.  size of this array is dynamically increased to
     * the needed size.
     */

    private OSVectorEntry elementEntryData[];

    /**
     * The number of elements; while the table is not yet allocated,
     * the negated number of buckets to allocate.
     * @serial
     */

    protected int elementCount;

    /**
     * The number of buckets added when the table has to grow.
     */
    int bucketIncrement;

    /**
     * The number of elements that is intended to fit in each entry
     * within a table.
     * @serial
     */
    int entryTableSize;

    /**
     * Read only by the two-argument constructor, so changing it affects only vectors created
     * afterwards.
     */
    static private boolean lazyAllocationDefault = false;

    /**
     * The only bucket sizes computeBucketSize returns; every bucket in one vector has the same
     * size, entryTableSize.
     */
    static final int TINY_ENTRY_TABLE_SIZE = 8;
    static final int SMALL_ENTRY_TABLE_SIZE = 32;
    static final int MEDIUM_ENTRY_TABLE_SIZE = 64;
    static final int LARGE_ENTRY_TABLE_SIZE = 128;

    /**
     * Classinfo interface used by field accessors.
     *
     * @notpersistent
     */
    private static final ClassInfo OSVI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSVector"));

    /**
     * Constructs a vector with a default initial capacity of 10 elements.
     */
    public OSVector() {
        this(10);
    }

    /**
     * Internal constructor that performs no initialization.
     *
     * @param dummy_ch is never used by the constructor.
     * @notpersistent
     */
    protected OSVector(char dummy_ch) {
    }

    /**
     * Constructs a vector with an initial capacity of initialSize elements,
     * which also grows by at least initialSize elements at a time.
     *
     * @param initialSize the initial number of elements to store
     */
    public OSVector(int initialSize) {
        this(initialSize, initialSize);
    }

    /**
     * Constructs a vector with an initial capacity of initialSize
     * elements, and which increments capacity by increment elements
     * at a time as necessary to accommodate newly added elements.
     * Elements are stored in buckets (aka entries) whose size is chosen
     * from initialSize, and capacity always grows by whole buckets.
     *
     * @param initialSize the number of elements to store initially.
     * @param increment the number of elements to add when
     * the vector is dynamically resized.
     */
    public OSVector(int initialSize, int increment) {
        this(initialSize, increment, lazyAllocationDefault);
    }

    /**
     * Constructs a vector with an initial capacity of initialSize
     * elements, and which increments capacity by increment elements
     * at a time as necessary to accommodate newly added elements.
     * Elements are stored in buckets (aka entries) whose size is chosen
     * from initialSize, and capacity always grows by whole buckets.
     *
     * @param initialSize the number of elements to store initially.
     * @param increment the number of elements to add when
     * the vector is dynamically resized.
     * @param laziness if true, postpones allocation of the buckets until needed.
     */
    public OSVector(int initialSize, int increment, boolean laziness) {
        this.ODITheHashCode = 0;
        // The identity hash is taken once, here, and kept in the field rather than recomputed.
        this.ODITheHashCode = super.hashCode();
        // The bucket size comes from the unclamped initialSize, e.g. 10 gives 32 and 200 gives
        // 128.
        this.entryTableSize = computeBucketSize(initialSize);
        if (initialSize < 1) {
            initialSize = 1;
        }
        // Rounds up to whole buckets, e.g. 200 elements with 128 per bucket gives (199 / 128) + 1
        // = 2 buckets.
        int numberOfEntries = (initialSize - 1) / entryTableSize + 1;
        // Integer division truncates toward zero, so an increment of 0 still yields (-1 / 32) + 1
        // = 1 bucket.
        this.bucketIncrement = (increment - 1) / entryTableSize + 1;
        if (laziness == true) {
            // A negative count marks the table as unallocated and records how many buckets to
            // create later.
            this.elementCount = -numberOfEntries;
        } else {
            allocateBuckets(numberOfEntries);
        }
    }

    /**
     * Constructor (ODI internal use)
     */
    public OSVector(ClassInfo ci) {
        // All other fields keep their defaults, including entryTableSize 0, so the index helpers
        // divide by zero until initializeContents sets them.
        this.ODITheHashCode = 0;
    }

    /**
     * Slot within a bucket, e.g. element 70 with 32 per bucket is slot 6.
     */
    final int GetElementDataIndex(int elementIndex) {
        return elementIndex % entryTableSize;
    }

    /**
     * Bucket holding the element, e.g. element 70 with 32 per bucket is bucket 2.
     */
    final int GetElementEntryIndex(int elementIndex) {
        return elementIndex / entryTableSize;
    }

    /**
     * (ODI internal use)
     */
    public final ObjectReference ODIgetRef() {
        return ref;
    }

    /**
     * (ODI internal use)
     */
    public final byte ODIgetState() {
        return objectState;
    }

    /**
     * (ODI internal use)
     */
    public final void ODIsetRef(ObjectReference ref) {
        this.ref = ref;
    }

    /**
     * (ODI internal use)
     */
    public final void ODIsetState(byte objectState) {
        this.objectState = objectState;
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Inserts the element at the specified index.
     */
    public void add(int index, Object element) {
        this.insertElementAt(element, index);
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Appends the element to the end of this vector.
     */
    public boolean add(Object o) {
        this.addElement(o);
        return true;
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Inserts all elements of the collection starting at the specified index.
     * Will trigger fetches.
     */
    public synchronized boolean addAll(int index, java.util.Collection coll) {
        // index == size() is accepted and appends.
        if (index < 0 || index > size()) {
            throw new IndexOutOfBoundsException("addAll(" + index + ",...)");
        }
        if (coll.size() == 0) {
            return false;
        }
        Iterator it = coll.iterator();
        while(it.hasNext()) {
            // Each element goes one past the last, so the collection's order is kept.
            this.insertElementAt(it.next(), index++);
        }
        return true;
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Appends all elements of the collection.  Will trigger fetches.
     */
    public synchronized boolean addAll(java.util.Collection coll) {
        if (coll.size() == 0) {
            return false;
        }
        Iterator it = coll.iterator();
        while(it.hasNext()) {
            this.add(it.next());
        }
        return true;
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Adds the specified object to the end of this vector, making it one element longer.
     * When the capacity is exhausted, the table grows by the bucket increment
     * chosen at initialization time.
     *
     * @param object is the element to be added
     * @notpersistent
     */
    public synchronized void addElement(Object object) {
        dirty();
        // While lazy, -elementCount is the reserved bucket count; allocateBuckets then resets
        // elementCount to 0.
        if (this.elementEntryData == null)
            allocateBuckets(-this.elementCount);
        else
            ensureCapacity(this.elementCount + 1);
        int theEntryIndex = GetElementEntryIndex(this.elementCount);
        int theElementIndex = GetElementDataIndex(this.elementCount);
        Object theElements[] = dirtyBucket(theEntryIndex);
        theElements[theElementIndex] = object;
        this.elementCount++;
    }

    /**
     * Resets elementCount to 0, so callers must only use it while elementCount still holds the
     * negated bucket count.
     */
    private void allocateBuckets(int numberOfEntries) {
        this.elementEntryData = new OSVectorEntry[numberOfEntries];
        for (int entryIndex = 0; entryIndex < numberOfEntries; entryIndex++) {
            this.elementEntryData[entryIndex] = new OSVectorEntry(this.entryTableSize);
        }
        this.elementCount = 0;
    }

    /**
     * Returns the current capacity of this vector.  This is the number of
     * elements that can be added before this OSVector must be reallocated.
     *
     * @notpersistent
     */
    public final synchronized int capacity() {
        fetch();
        // While lazy, capacity is the reserved bucket count times the bucket size, e.g.
        // elementCount -2 with 32 per bucket gives 64.
        return (this.elementEntryData == null)
            ? -this.elementCount * this.entryTableSize
            : this.elementEntryData.length * this.entryTableSize;
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Remove all elements from the vector.
     */
    public void clear() {
        removeAllElements();
    }

    /**
     * (ODI internal use)
     */
    public void clearContents() {
	// Zeroes every field that flushContents writes.
	this.ODITheHashCode = 0;
	this.elementEntryData = null;
	this.elementCount = 0;
	this.bucketIncrement = 0;
	this.entryTableSize = 0;
    }

    /**
     * Clone a copy of this OSVector.  This is a relatively expensive operation,
     * since the table of the OSVector is cloned, plus every entry (bucket)
     * in it.  This will trigger fetches.
     *
     * @return a new OSVector.
     * @notpersistent
     */
    public synchronized Object clone() {
        this.fetch();

        try {
            OSVector retval = (OSVector) super.clone();

            // The copy gets its own hash code, no object reference and state 0, so it is not tied
            // to this vector's stored object.
            retval.recomputeHashCode();
            retval.ODIsetRef(null);
            retval.ODIsetState((byte) 0);

            // Without a table there is nothing more to copy.
            if (this.elementEntryData == null)
                return retval;

            if (this.ref != null) {
                ObjectStore.fetch(this.elementEntryData);
            }

            // The table and each bucket are copied so the two vectors never share a bucket; the
            // elements themselves are shared.
            retval.elementEntryData = new OSVectorEntry[this.elementEntryData.length];

            for (int i = 0; i < this.elementEntryData.length; i++) {
                retval.elementEntryData[i] = (OSVectorEntry) this.elementEntryData[i].clone();
            }

            return retval;
        } catch (CloneNotSupportedException ex) {
            throw new FatalInternalException("Attempt to clone OSVector failed");
        }
    }

    private int computeBucketSize(int capacity) {
        if (capacity <= TINY_ENTRY_TABLE_SIZE)
            return TINY_ENTRY_TABLE_SIZE;
        if (capacity <= SMALL_ENTRY_TABLE_SIZE)
            return SMALL_ENTRY_TABLE_SIZE;
        if (capacity <= MEDIUM_ENTRY_TABLE_SIZE)
            return MEDIUM_ENTRY_TABLE_SIZE;
        return LARGE_ENTRY_TABLE_SIZE;
    }

    /**
     * Tests if the specified object is a component of this vector.
     * This operation uses Object.equals() and fetches the elements it inspects,
     * which is potentially a very slow operation.
     *
     * @param elem is the element to be tested.
     * @return true if the object is a component of this vector.
     * @notpersistent
     */
    public final boolean contains(Object elem) {
        return indexOf(elem, 0) >= 0;
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Tests if this vector contains all the elements of a <tt>Collection</tt>.
     * ONLY YOU ARE RESPONSIBLE FOR DETERMINING HOW SLOW THIS METHOD IS.
     *
     * @param theCollection is the collection to be tested.
     * @return true, if this contains all elements of theCollection (otherwise false).
     * @notpersistent
     */
    public synchronized boolean containsAll(java.util.Collection theCollection) {
        Iterator iter = theCollection.iterator();
        while(iter.hasNext()) {
            if (!this.contains(iter.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Copies the elements in this vector into the provided array.
     * ONLY YOU ARE RESPONSIBLE FOR DETERMINING HOW SLOW THIS METHOD IS,
     * since the array is marked dirty.
     *
     * @param anArray to hold the elements, starting at index 0 and ending at index size()-1
     * @notpersistent
     */
    public synchronized final void copyInto(Object[] anArray) {
        fetch();
        if (this.elementEntryData == null)
            return;

        // A null array is accepted only when the vector is empty.
        if ((anArray == null) && (this.elementCount > 0)) {
            throw new NullPointerException("The anArray argument to OSVector.copyInto is null.")
                ;
        }

        if (this.ref != null) {
            ObjectStore.fetch(this.elementEntryData);
        }

        // The destination array is marked modified before any slot is written.
        ObjectStore.dirty(anArray);

        int elementIndex = 0;
        while (elementIndex < this.elementCount) {
            int theEntryIndex = elementIndex / this.entryTableSize;
            Object theElements[] = fetchBucket(theEntryIndex);
            // Stops at elementCount even inside the last bucket, so anArray needs only size()
            // slots.
            for (int bucketIndex = 0; bucketIndex < this.entryTableSize && elementIndex < this.elementCount; bucketIndex++, elementIndex++) {
                anArray[elementIndex] = theElements[bucketIndex];
            }
        }
    }

    /**
     * (Internal use)  Destroys this vector in the database.
     */
    public synchronized void destroy() {
        ObjectStore.destroy(this);
    }

    /**
     * Only a vector with bit 0x2 set in objectState is reported as modified; otherwise the call
     * does nothing.
     */
    private void dirty() {
        if ((this.objectState & 2) != 0) {
            ObjectManager.dirty(this);
        }
    }

    /**
     * The bucket's element array is marked modified only for a stored vector (ref set); a
     * transient vector has nothing to mark.
     */
    private Object[] dirtyBucket(int entryIndex) {
        Object theEntryElements[] = fetchTableAndBucket(entryIndex);
        if (this.ref != null) {
            ObjectStore.dirty(theEntryElements);
        }
        return theEntryElements;
    }

    /**
     * Returns the n'th element of the vector.
     *
     * @notpersistent
     */
    public final synchronized Object elementAt(int elementIndex) {
        fetch();
        // Covers the lazy case too, where elementCount is negative.
        if (this.elementEntryData == null || elementIndex >= this.elementCount || elementIndex < 0) {
            throw new IndexOutOfBoundsException("elementAt(" + elementIndex + ")");
        }
        int theEntryIndex = GetElementEntryIndex(elementIndex);
        Object theElements[] = fetchTableAndBucket(theEntryIndex);
        return theElements[GetElementDataIndex(elementIndex)];
    }

    /**
     * Returns an enumerator of this vector.
     *
     * @notpersistent
     */
    public final synchronized Enumeration elements() {
        return new OSVectorIterator(this);
    }

    /**
     * Ensures that the vector has at least the specifed capacity,
     * which is the number of elements (not entries) that should
     * fit into this vector before the table is reallocated.
     *
     * @param minCapacity is the desired minimum capacity.
     * @notpersistent
     */
    public final synchronized void ensureCapacity(int minCapacity) {
        if (minCapacity <= capacity())
            return;

        dirty();

        // No table exists yet, so the bucket size can still be chosen for the new capacity; only
        // the negated bucket count is updated.
        if (this.elementEntryData == null) {
            this.entryTableSize = computeBucketSize(minCapacity);
            this.elementCount = -((minCapacity - 1) / this.entryTableSize + 1);
            return;
        }

        int nEntryCount = (minCapacity - 1) / this.entryTableSize + 1;
        if (this.ref != null)
            ObjectStore.fetch(this.elementEntryData);
        OSVectorEntry oldTable[] = this.elementEntryData;
        int nOldCapacity = this.elementEntryData.length;
        // Grows by at least bucketIncrement buckets, or to the needed count if that is larger,
        // e.g. 2 buckets of 32, increment 1, minCapacity 100 gives max(3, 4) = 4.
        int nNewCapacity = nOldCapacity + this.bucketIncrement;
        if (nNewCapacity < nEntryCount) {
            nNewCapacity = nEntryCount;
        }
        this.elementEntryData = new OSVectorEntry[nNewCapacity];
        // Existing buckets are moved into the new table, not copied, so only the old table array
        // is destroyed below.
        System.arraycopy(oldTable, 0, this.elementEntryData, 0, nOldCapacity);
        for (int i = nOldCapacity; i < nNewCapacity; i++) {
            this.elementEntryData[i] = new OSVectorEntry(this.entryTableSize);
        }
        ObjectStore.destroy(oldTable);
    }

    /**
     * Only a negative objectState triggers a load of the vector's fields.
     */
    private void fetch() {
        if (this.objectState < 0) {
            ObjectManager.fetch(this);
        }
    }

    /**
     * Unlike fetchTableAndBucket this does not fetch the table, so callers fetch elementEntryData
     * first.
     */
    private Object[] fetchBucket(int entryIndex) {
        if (this.ref != null) {
            ObjectStore.fetch(this.elementEntryData[entryIndex]);
            ObjectStore.fetch(this.elementEntryData[entryIndex].elementData);
        }

        return this.elementEntryData[entryIndex].elementData;
    }

    /**
     * Fetches the table and the given entry.
     *
     * @return the elements array of the given entry.
     */
    private Object[] fetchTableAndBucket(int entryIndex) {
        if (this.ref != null) {
            ObjectStore.fetch(this.elementEntryData);
            ObjectStore.fetch(this.elementEntryData[entryIndex]);
            ObjectStore.fetch(this.elementEntryData[entryIndex].elementData);
        }

        return this.elementEntryData[entryIndex].elementData;
    }

    /**
     * Returns the first element of the vector or throws if none.
     *
     * @notpersistent
     */
    public final synchronized Object firstElement() {
        fetch();
        // "<= 0" also rejects the lazy state, where the count is negative.
        if (this.elementCount <= 0)
           throw new java.util.NoSuchElementException();
        Object[] theElements = fetchTableAndBucket(0);
        return theElements[0];
    }

    /**
     * (ODI internal use)
     */
    public void flushContents(GenericObject nhost) {
	// Field numbers must match initializeContents: 1 hash code, 2 table, 3 count, 4 increment, 5
	// bucket size.
	nhost.setIntField(1, this.ODITheHashCode, OSVI);
	nhost.setArrayField(2, this.elementEntryData, OSVI);
	nhost.setIntField(3, this.elementCount, OSVI);
	nhost.setIntField(4, this.bucketIncrement, OSVI);
	nhost.setIntField(5, this.entryTableSize, OSVI);
    }

    /**
     * Returns the i'th element of the vector.
     *
     * @notpersistent
     */
    public Object get(int i) {
        return elementAt(i);
    }

    /**
     * Returns the current default value for the laziness parameter
     * used by the constructors.
     *
     * @return boolean true if lazy, by default
     * @notpersistent
     */
    public static boolean getLazyAllocationDefault() {
        return lazyAllocationDefault;
    }

    /**
     * Returns the hash code assigned when this vector was created.
     */
    public int hashCode() {
        try {
            this.fetch();
        } catch (NoSessionException e) {
            // NoSessionException is swallowed only when the system property com.zenvenix.debugHashCodes
            // is true.
            if (!Boolean.getBoolean("com.zenvenix.debugHashCodes"))
                throw e;
        }
        return this.ODITheHashCode;
    }

    /**
     * Searches for the first occurence of the specified object and returns index in the vector
     * of this occurence location, starting the search at index 0.
     *
     * @param element is the element to search.
     * @return the first index that contains element. Returns -1 if not found.
     * @notpersistent
     */
    public final int indexOf(Object element) {
        return indexOf(element, 0);
    }

    /**
     * Searches for the first occurence of the specified object and returns index in the vector
     * of this occurence location, starting the search at index startIndex.
     *
     * @param element is the element to search.
     * @param startIndex is the first element to inspect.
     * @return the next index greater than or equal to startIndex that contains element. Returns -1 if not found.
     * @notpersistent
     */
    public final synchronized int indexOf(Object element, int startIndex) {
        fetch();
        // While lazy, only start index 0 is valid and the result is always -1.
        if (this.elementEntryData == null) {
            if (startIndex != 0) {
                throw new IndexOutOfBoundsException("indexOf(" + startIndex + ")");
            } else {
                return -1;
            }
        } else if (startIndex < 0 || startIndex > this.elementCount) {
            throw new IndexOutOfBoundsException("indexOf(" + startIndex + ")");
        }
        int retval = -1;

        // A start index equal to the size is allowed and finds nothing.
        if (startIndex == this.elementCount) {
            return retval;
        }

        // The searched element is loaded so its equals() sees its fields.
        if (element != null)
            ObjectStore.fetch(element);

        int theStartEntryIndex = GetElementEntryIndex(startIndex);
        int theStartBucketIndex = GetElementDataIndex(startIndex);
        int theStopEntryIndex = GetElementEntryIndex(this.elementCount - 1);

        if (this.ref != null)
            ObjectStore.fetch(this.elementEntryData);

        // Scans from the start slot to the end of each bucket; only the last bucket is cut short
        // below.
        for (int theEntryIndex = theStartEntryIndex, iterationStartIndex = theStartBucketIndex, iterationStopIndex =
             this.entryTableSize; theEntryIndex <= theStopEntryIndex; theEntryIndex++, iterationStartIndex = 0) {
            Object theEntryElements[] = fetchBucket(theEntryIndex);
            // For elementCount 70 and 32 per bucket, the last bucket is 2 and the scan stops
            // before slot (69 % 32) + 1 = 6.
            if (theEntryIndex == theStopEntryIndex)
                iterationStopIndex = GetElementDataIndex(this.elementCount - 1) + 1;

            for (int theBucketIndex = iterationStartIndex; theBucketIndex < iterationStopIndex; theBucketIndex++) {
                if (theEntryElements[theBucketIndex] != null) {
                    // Each stored element is loaded before it is compared.
                    ObjectStore.fetch(theEntryElements[theBucketIndex]);
                }

                // A null argument matches the first null slot.
                if (element == null) {
                    if (theEntryElements[theBucketIndex] == null)
                        return theBucketIndex + theEntryIndex * this.entryTableSize;
                } else {
                    if (element.equals(theEntryElements[theBucketIndex])) {
                        return theBucketIndex + theEntryIndex * this.entryTableSize;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Searches for the last occurence of the specified object and returns index in the vector
     * of this occurence location, starting the search at the end of the vector.
     *
     * @param element is the element to search.
     * @return the last index that contains element. Returns -1 if not found.
     * @notpersistent
     */
    public final int lastIndexOf(Object element) {
        fetch();
        // While lazy, 0 is passed instead of the negative count so the range check accepts it.
        return this.lastIndexOf(element, this.elementEntryData == null ? 0 : this.elementCount);
    }

    /**
     * Searches for the last occurence of the specified object and returns index in the vector
     * of this occurence location, searching backwards from the specified index.
     *
     * @param element is the element to search.
     * @param startIndex is one past the index of the first element to inspect.
     * @return the largest index less than startIndex that contains element.
     * Returns -1 if not found.
     * @notpersistent
     */
    public final synchronized int lastIndexOf(Object element, int startIndex) {

        fetch();
        if (this.elementEntryData == null) {
            if (startIndex != 0) {
                throw new IndexOutOfBoundsException("lastIndexOf(" + startIndex + ")");
            } else {
                return -1;
            }
        } else if (startIndex < 0 || startIndex > this.elementCount) {
            throw new IndexOutOfBoundsException("lastIndexOf(" + startIndex + ")");
        }

        if (element != null)
            ObjectStore.fetch(element);

        // With startIndex 0 this is -1; the loop below then never runs.
        int theElementIndex = startIndex - 1;
        int theEntryIndex = GetElementEntryIndex(theElementIndex);
        int theBucketIndex = GetElementDataIndex(theElementIndex);

        if (this.ref != null)
            ObjectStore.fetch(this.elementEntryData);

        while (theElementIndex >= 0) {
            Object theElements[] = fetchBucket(theEntryIndex);
            for (int theIndex = theBucketIndex; theIndex >= 0; theIndex--) {
                if (theElements[theIndex] != null) {
                    ObjectStore.fetch(theElements[theIndex]);
                }

                if (element == null) {
                    if (theElements[theIndex] == null)
                        return theIndex + theEntryIndex * this.entryTableSize;
                } else {
                    if (element.equals(theElements[theIndex])) {
                        return theIndex + theEntryIndex * this.entryTableSize;
                    }
                }
            }
            // Moves to the last slot of the previous bucket, e.g. start 40 with 32 per bucket:
            // index 39 (bucket 1, slot 7), then after 8 slots, index 31 (bucket 0, slot 31).
            theElementIndex -= theBucketIndex + 1;
            theBucketIndex = this.entryTableSize - 1;
            theEntryIndex--;
        }

        return -1;
    }

    /**
     * (ODI internal use)
     */
    public void initializeContents(GenericObject nhost) {
	// Field numbers must match flushContents.
	this.ODITheHashCode = nhost.getIntField(1, OSVI);
	this.elementEntryData = (OSVectorEntry[]) nhost.getArrayField(2, OSVI);
	this.elementCount = nhost.getIntField(3, OSVI);
	this.bucketIncrement = nhost.getIntField(4, OSVI);
	this.entryTableSize = nhost.getIntField(5, OSVI);
    }

    /**
     * Inserts the specified object at specified location in this vector.  Every
     * element at this index and higher indices will have their index incremented
     * by 1.
     *
     * @param object is the element to insert.
     * @param index is the desired index location.
     */
    public synchronized void insertElementAt(Object object, int index) {
        fetch();
        // Allocation comes before the bounds check so inserting at index 0 into a lazy vector
        // works.
        if (this.elementEntryData == null) {
            dirty();
            allocateBuckets(-this.elementCount);
        }
        if (index > this.elementCount || index < 0) {
            throw new IndexOutOfBoundsException("insertElementAt(" + index + ")");
        }

        dirty();
        int theStartEntryIndex = GetElementEntryIndex(index);
        int theStartBucketIndex = GetElementDataIndex(index);
        // The slot the current last element moves into, taken before elementCount changes; it is
        // also the number of occupied slots in the last bucket to shift.
        int theLastValidBucketIndex = GetElementDataIndex(this.elementCount);

        // Guarantees the bucket receiving the new last element exists before shifting.
        ensureCapacity(this.elementCount + 1);

        if (this.ref != null)
            ObjectStore.fetch(this.elementEntryData);

        /* Shift everything up. */

        int theLastSourceEntryIndex = GetElementEntryIndex(this.elementCount);
        // Walks buckets from the last back to the insertion bucket, so each bucket's slot 0 is
        // already free when the previous bucket's last slot moves into it.
        for (int theEntryIndex = theLastSourceEntryIndex, iterationStartIndex = 0, iterationStopIndex = theLastValidBucketIndex; theEntryIndex >= theStartEntryIndex; theEntryIndex--, iterationStopIndex =
             this.entryTableSize - 1) {
            Object theEntryElements[] = dirtyBucket(theEntryIndex);

            // The last slot of each earlier bucket moves into slot 0 of the next bucket before
            // that slot is overwritten by the in-bucket shift.
            if (theEntryIndex != theLastSourceEntryIndex)
                this.elementEntryData[theEntryIndex + 1].elementData[0] =
                    theEntryElements[this.entryTableSize - 1];

            // For earlier buckets this is entryTableSize - 1 slots, since the last one was already
            // carried over; e.g. count 40, 32 per bucket, bucket 1 shifts 8 slots, bucket 0 shifts
            // 31.
            int iterationStopCount = iterationStopIndex;
            if (theEntryIndex == theStartEntryIndex) {
                iterationStopCount -= theStartBucketIndex;
                iterationStartIndex = theStartBucketIndex;
            }
            // A count of 0 happens when the last bucket was empty, e.g. elementCount 32 with 32
            // per bucket.
            if (iterationStopCount > 0) {
                System.arraycopy(theEntryElements, iterationStartIndex,
                                 theEntryElements, iterationStartIndex + 1, iterationStopCount);
            }
        }

        // Insert the object
        this.elementEntryData[theStartEntryIndex].elementData[theStartBucketIndex] = object;
        this.elementCount++;
    }

    /**
     * Tests whether this vector is empty.
     *
     * @notpersistent
     */
    public final boolean isEmpty() {
        fetch();
        // "<= 0" also treats the lazy state as empty.
        return (this.elementCount <= 0);
    }

    /**
     * Tests whether allocations of this vector are lazy. If the vector is not
     * allocated, returns true.
     *
     * @return true if the vector allocations are lazy.
     * @notpersistent
     */
    public boolean isLazy() {
        // Once the table is allocated this stays false; trimToSize keeps at least one bucket.
        return this.elementEntryData == null;
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Returns an iterator for this vector.
     */
    public synchronized Iterator iterator() {
        return new OSVectorIterator(this);
    }

    /**
     * Returns the last element of the vector or throws a NoSuchElementException
     * if the vector is empty.
     *
     * @notpersistent
     */
    public final synchronized Object lastElement() {
        fetch();
        if (this.elementEntryData == null || this.elementCount == 0) {
            throw new java.util.NoSuchElementException();
        }
        int lastIndex = this.elementCount - 1;
        Object[] theElements = fetchTableAndBucket(GetElementEntryIndex(lastIndex));
        return theElements[GetElementDataIndex(lastIndex)];
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Returns list iterator for this vector.
     */
    public synchronized ListIterator listIterator() {
        return new OSVectorIterator(this);
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Returns list iterator for this vector, starting at the specified index.
     */
    public synchronized ListIterator listIterator(int index) {
        if (index < 0 || index > size()) {
            throw new IndexOutOfBoundsException("listIterator(" + index + ")");
        }
        return new OSVectorIterator(this, index);
    }

    /**
     * (ODI internal use).
     */
    public void postInitializeContents() {
        // Nothing needed here.
    }

    /**
     * (ODI internal use).
     */
    public void preClearContents() {
        // Nothing needed here.
    }

    /**
     * Explicitly destroys the table and its entries before this
     * persistent vector is destroyed.
     */
    public void preDestroyPersistent() {
        // Only a stored vector has table and buckets to destroy.
        if (this.ref == null)
            return;
        fetch();
        if (this.elementEntryData == null)
            return;

        ObjectStore.fetch(this.elementEntryData);
        for (int i = 0; i < this.elementEntryData.length; i++) {
            // Each bucket destroys its element array and then itself, before the table array is
            // destroyed.
            this.elementEntryData[i].destroy();
        }
        ObjectStore.destroy(this.elementEntryData);
    }

    /**
     * (ODI internal use).
     */
    public void preFlushContents() {
        // Nothing needed here.
    }

    private void recomputeHashCode() {
        this.ODITheHashCode = super.hashCode();
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Removes element at specified index.  Will trigger fetches.
     */
    public synchronized Object remove(int index) {
        Object old = elementAt(index);
        removeElementAt(index);
        return old;
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Removes the first occurrence of the specified element.
     * ONLY YOU ARE RESPONSIBLE FOR DETERMINING HOW SLOW THIS METHOD IS.
     * Will trigger fetches.
     */
    public boolean remove(Object o) {
        return this.removeElement(o);
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Removes the last occurrence in this vector of each element in
     * the specified collection.
     * ONLY YOU ARE RESPONSIBLE FOR DETERMINING HOW SLOW THIS METHOD IS.
     * This will trigger fetches.
     *
     * @return true if elements were removed
     */
    public synchronized boolean removeAll(java.util.Collection col) {
        boolean retval = false;
        Iterator it = col.iterator();
        while(it.hasNext()) {
            Object obj = it.next();
            // Removes one occurrence, the last, for each element of col, so a value listed twice
            // in col removes two copies.
            int index = this.lastIndexOf(obj);
            if (index != -1) {
                retval = true;
                this.removeElementAt(index);
            }
        }
        return retval;
    }

    /**
     * Remove all the elements within the OSVector.
     *
     * @notpersistent
     */
    public synchronized void removeAllElements() {
        dirty();
        // A lazy vector keeps its negative count, so its reserved bucket count survives.
        if (this.elementEntryData == null)
            return;

        if (this.ref != null)
            ObjectStore.fetch(this.elementEntryData);

        // With elementCount 0 this is bucket 0, which is cleared although it is already empty.
        int theLastEntryIndex = GetElementEntryIndex(this.elementCount - 1);
        for (int theEntryIndex = 0; theEntryIndex <= theLastEntryIndex; theEntryIndex++) {
            Object theEntryElements[] = dirtyBucket(theEntryIndex);
            for (int theBucketIndex = 0; theBucketIndex < this.entryTableSize; theBucketIndex++) {
                // Whole buckets are cleared; slots past the count are already null.
                theEntryElements[theBucketIndex] = null;
            }
        }

        this.elementCount = 0;
    }

    /**
     * Removes the first occurence of specified object from this vector.
     *
     * @param object is the object to remove.
     * @notpersistent
     */
    public final synchronized boolean removeElement(Object object) {
        int index = indexOf(object);
        if (index >= 0) {
            removeElementAt(index);
            return true;
        }
        return false;
    }

    /**
     * Remove the element from a vector at the specified index.
     * Every element of higher index has its index decremented by 1.
     * You must avoid this operation if possible, since it requires
     * that every element from the specified index to the end of the
     * vector be shifted downward one element position.
     *
     * @param index is the index of the element to remove.
     * @notpersistent
     */
    public synchronized void removeElementAt(int index) {
        fetch();
        if (this.elementEntryData == null || index >= this.elementCount || index < 0) {
            throw new IndexOutOfBoundsException("removeElementAt(" + index + ")");
        }
        dirty();
        int theStartBucketIndex = GetElementDataIndex(index);
        // Exclusive bound: one past the bucket that holds the last element.
        int theStopEntryIndex = GetElementEntryIndex(this.elementCount - 1) + 1;

        if (this.ref != null)
            ObjectStore.fetch(this.elementEntryData);

        /* Shift everything down. */
        for (int theEntryIndex = GetElementEntryIndex(index), iterationStartIndex =
             theStartBucketIndex, iterationCount =
             this.entryTableSize - theStartBucketIndex - 1; theEntryIndex < theStopEntryIndex;
             theEntryIndex++, iterationStartIndex = 0, iterationCount = this.entryTableSize - 1) {
            Object theEntryElements[] = dirtyBucket(theEntryIndex);
            // For every bucket after the first, slot 0 moves down into the last slot of the
            // previous bucket before this bucket shifts.
            if (theEntryIndex != GetElementEntryIndex(index))
                this.elementEntryData[theEntryIndex - 1].elementData[this.entryTableSize - 1] =
                    theEntryElements[0];

            // The first bucket shifts only the slots after the removed one, e.g. index 5 with 32
            // per bucket moves slots 6..31 down to 5..30.
            if (iterationCount > 0)
                System.arraycopy(theEntryElements, iterationStartIndex + 1, theEntryElements,
                                 iterationStartIndex, iterationCount);
        }
        // The vacated last slot is cleared so slots past elementCount stay null, which setSize
        // relies on when growing.
        this.elementEntryData[theStopEntryIndex - 1].elementData[this.entryTableSize - 1] = null;
        this.elementCount--;
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Removes the elements from fromIndex (inclusive) to toIndex (exclusive).
     * Will trigger fetches.
     */
    public synchronized void removeRange(int fromIndex, int toIndex) {
        // fromIndex must be below size() even when the range is empty.
        if (fromIndex < 0 || fromIndex >= size() || toIndex > size()
            || toIndex < fromIndex) {
                throw new IndexOutOfBoundsException("removeRange(" + fromIndex + "," + toIndex + ")");
            }
        for (int i = fromIndex; i < toIndex; i++) {
            // Each removal shifts later elements down, so removing at fromIndex toIndex -
            // fromIndex times removes the whole range.
            this.removeElementAt(fromIndex);
        }
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Retains only the elements in this list that are found in the given collection.
     * Will trigger fetches.
     */
    public synchronized boolean retainAll(java.util.Collection col) {
        boolean retval = false;
        Iterator it = iterator();
        while(it.hasNext()) {
            Object obj = it.next();
            if (!col.contains(obj)) {
                retval = true;
                it.remove();
            }
        }
        return retval;
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Sets the element at the specified position, replacing the existing object that was stored
     * there earlier.  (The existing object is returned by this method.)
     * Will trigger fetches.
     */
    public synchronized Object set(int index, Object element) {
        // elementAt performs the bounds check and supplies the returned old value.
        Object existing = elementAt(index);
        setElementAt(element, index);
        return existing;
    }

    /**
     * Set the element at the specified index location.
     *
     * @param object is the element
     * @param index is where it will be placed
     * @notpersistent
     */
    public synchronized void setElementAt(Object object, int index) {
        fetch();
        if (this.elementEntryData == null || index >= this.elementCount || index < 0) {
            throw new IndexOutOfBoundsException("setElementAt(" + index + ")");
        }

        if (this.ref != null)
            ObjectStore.fetch(this.elementEntryData);

        Object theElements[] = dirtyBucket(GetElementEntryIndex(index));
        theElements[GetElementDataIndex(index)] = object;
    }

    /**
     * Set the default value for the laziness parameter
     * used by the constructors.
     *
     * @param newLaziness is the desired laziness
     * @notpersistent
     */
    public static void setLazyAllocationDefault(boolean newLaziness) {
        lazyAllocationDefault = newLaziness;
    }

    /**
     * Set the size of the vector.
     *
     * @param newSize is the desired new size of the vector.
     * @notpersistent
     */
    public synchronized void setSize(int newSize) {
        dirty();

        // Allocation first, so a lazy vector's reserved buckets are created and elementCount
        // becomes 0.
        if (this.elementEntryData == null)
            allocateBuckets(-this.elementCount);
        if (newSize <= this.elementCount) {
            // Shrinking clears every slot from newSize to the end of the last used bucket, so
            // dropped elements are not kept referenced.
            int baseIndex = GetElementDataIndex(newSize);
            int theEntryIndex = GetElementEntryIndex(newSize);
            int theEndEntryIndex = GetElementEntryIndex(this.elementCount - 1);

            if (this.ref != null)
                ObjectStore.fetch(this.elementEntryData);

            for (int nIndex2 = baseIndex; theEntryIndex <= theEndEntryIndex; theEntryIndex++, nIndex2 = 0) {
                Object theElements[] = dirtyBucket(theEntryIndex);
                for (int i = nIndex2; i < this.entryTableSize; i++) {
                    theElements[i] = null;
                }
            }
        } else {
            // Growing relies on slots past elementCount being null, so the new positions read as
            // null.
            ensureCapacity(newSize);
        }
        this.elementCount = newSize;
    }

    /**
     * Returns the number of elements within the vector.
     *
     * @notpersistent
     */
    public final int size() {
        fetch();
        // While lazy, elementCount holds a negated bucket count, so 0 is reported.
        return this.elementEntryData == null ? 0 : this.elementCount;
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Returns view of this vector between the specified indexes.
     */
    public List subList(int fromIndex, int toIndex) {
        return new SubList(this, fromIndex, toIndex);
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Returns an array containing all the elements of this vector.
     * ONLY YOU ARE RESPONSIBLE FOR DETERMINING HOW SLOW THIS METHOD IS.
     * This will trigger fetches.
     */
    public synchronized Object[] toArray() {
        Object[] retval = new Object[size()];
        copyInto(retval);
        return retval;
    }

    /**
     * <b>EXPERIMENTAL</b>
     * Returns an array containing all elements of this vector, copying them into the
     * specified array if it is large enough.
     * ONLY YOU ARE RESPONSIBLE FOR DETERMINING HOW SLOW THIS METHOD IS.
     * This will trigger fetches.
     */
    public Object[] toArray(Object[] array) {
        int size = size();
        if (array.length < size) {
            // A new array of the same component type as the argument is made only when the
            // argument is too short.
            array = (Object[])Array.newInstance(array.getClass().getComponentType(), size);
        }
        Iterator it = iterator();
        for (int i = 0; i < size; i++) {
            array[i] = it.next();
        }
        if (array.length > size) {
            // One null is written directly after the last element when the array has room.
            array[size] = null;
        }
        return array;
    }

    /**
     * Render the vector as a string.
     * Warning:  this method will cause lots of fetching as necessary.
     *
     * @notpersistent
     */
    public final synchronized String toString() {
        StringBuffer retval = new StringBuffer();
        this.fetch();
        retval.append("[");
        for (int i = 0; i < this.elementCount; i++) {
            if (i > 0)
                retval.append(", ");
            Object obj = elementAt(i);
            if (obj == null)
                retval.append("(null)");
            else {
                // Each element is loaded before its toString() is called.
                ObjectStore.fetch(obj);
                retval.append(obj.toString());
            }

        }
        retval.append("]");

        return retval.toString();

    }

    /**
     * Truncate space to the minimum size needed; note that this size is
     * rounded up to the next whole bucket.
     * Warning:  this method will dirty the vector, as needed.
     * @notpersistent
     */
    public final synchronized void trimToSize() {
        // An empty vector still keeps one bucket: (0 - 1) / size + 1 = 1.
        int newEntryCount = (this.size() - 1) / this.entryTableSize + 1;

        if (this.elementEntryData == null) {
            // While lazy, only the reserved count and bucket size change: one bucket of
            // computeBucketSize(0) = 8 elements.
            this.elementCount = -1;// Force maximum truncation.
            this.entryTableSize = computeBucketSize(0);
            return;
        }

        if (newEntryCount < this.elementEntryData.length) {
            dirty();

            OSVectorEntry retval[] = new OSVectorEntry[newEntryCount];

            if (this.ref != null)
                ObjectStore.fetch(this.elementEntryData);

            // Kept buckets move to the new table; the dropped ones past size() hold only nulls and
            // are destroyed with their arrays.
            System.arraycopy(this.elementEntryData, 0, retval, 0, newEntryCount);

            // Destroy every entry that is dropped from the table.
            for (int i = newEntryCount; i < this.elementEntryData.length; i++) {
                this.elementEntryData[i].destroy();
            }

            ObjectStore.destroy(elementEntryData);
            this.elementEntryData = retval;
        }
    }
}
