package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.Placement;
import com.zenvenix.Segment;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.concurrent.ReentrantWriterPreferenceReadWriteLock;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class OSTreeSet extends OSAbstractSet
    implements IPersistent, Cloneable, Set, FastContains, IndexedCollection, Serializable
{
    /////////////////////////////////////////////////////////////////////////
    static public class IndexesWithPrimary extends OSHashtable
    {
        private BTreeIndex primaryIndex;

        /**
         * Capacity goes to the hashtable; primaryIndex marks which entry holds the elements.
         */
        IndexesWithPrimary(int initialCapacity, BTreeIndex primaryIndex)
        {
            super(initialCapacity);
            this.primaryIndex = primaryIndex;
        }
        
        /**
         * Constructor taking a <tt>ClassInfo</tt> object.
         */
        public IndexesWithPrimary(ClassInfo classInfo)
        { }
    
        public void clearContents()
        { super.clearContents(); primaryIndex = null; }
    
        public void flushContents(GenericObject go)
        { super.flushContents(go); go.setClassField(1, primaryIndex, classinfo); }
    
        final BTreeIndex getPrimaryIndex()
        { ObjectStore.fetch(this); return primaryIndex; }
    
        public void initializeContents(GenericObject go)
        { super.initializeContents(go); primaryIndex = (BTreeIndex)go.getClassField(1, classinfo); }
        
        /**
         * Called by OSTreeSet.setPrimaryIndex to change the index.
         */
        final void setPrimaryIndex(BTreeIndex bTreeIndex)
        { ObjectStore.dirty(this); primaryIndex = bTreeIndex; }
    
    
        /******************************************************
        ************* ClassInfo Section       *****************
        ******************************************************/
        private static final ClassInfo classinfo = ClassInfo.register(
                ClassInfo.getDynamic("com.zenvenix.util.OSTreeSet$IndexesWithPrimary"));
    }
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * The elements of the set, keyed by hash code.
     * Null when the set has a primary index; the elements are then held
     * by the primary index inside an IndexesWithPrimary.
     */
    private BTree tree;
    /**
     * Only non-null if there is at least one index.
     * This is either an instance of OSDictionary, or it is an instance of IndexesWithPrimary.
     */
    private OSDictionary indexes;
	
    /**
     * Transient, so it is rebuilt in readObject. Public methods call each other while holding it
     * (add -> addToIndexInternal, isEmpty -> size, the addIndex overloads), which relies on it
     * being reentrant.
     */
    transient ReentrantWriterPreferenceReadWriteLock lock = new ReentrantWriterPreferenceReadWriteLock();
	
    /**
     * Constructor makes a set with no primary index, unless a primary
     * index is added.
     * The set is created in the placement <tt>placement</tt>.
     */
    public OSTreeSet(Placement placement)
    {
        tree = BTree.create(placement, 4,BTree.FIXED_SIZE_KEYS | BTree.DUPLICATE_KEYS);
        indexes = null;
        ObjectStore.migrate(this, placement, false);
    }

    /**
     * Create an ODMG set with a primary index. <p>
     * 
     * @param placement the placement to create the primary index in
     * @param primaryIndexElementType the Class object of the element type of the
     * primary index
     * @param primaryIndexPath a string representing the path, comprised of one or
     * more edges, that leads from an element of the set to the element of the primary index.
     * Each element in the path is separated by a period (.) as in <br>
     * <code>ArrayOSTreeSet(Cluster.of(arrayOSTreeSet), SAMap.class, "entry.key.foo")</code>
     */
    public OSTreeSet(Placement placement, Class primaryIndexElementType,
        String primaryIndexPath)
    {
        // Validation - i18n
        if (placement == null)
            Utilities.throwNullArgumentException("OSTreeSet", "OSTreeSet", "placement");
        if (primaryIndexElementType == null)
            Utilities.throwNullArgumentException("OSTreeSet", "OSTreeSet", "primaryIndexElementType");
        if (primaryIndexPath == null)
            Utilities.throwNullArgumentException("OSTreeSet", "OSTreeSet", "primaryIndexPath");

        tree = null;
        // The set is migrated first so that Cluster.of(this) below names its cluster.
        ObjectStore.migrate(this, placement, false);
        Path path = new Path(primaryIndexElementType, primaryIndexPath);
        ObjectStore.migrate(path, Cluster.of(this), false);
        // Arguments mean: not ordered, no duplicate keys, not exported. A unique key is needed
        // because this index decides membership.
        BTreeIndex index = new BTreeIndex(path, false, false, placement, false);
        // size() reads the primary index when there is one, so it keeps its own count.
        index.maintainSize(true);
        // tree is null, so this dictionary must carry the primary index. The index is also stored
        // under its path like any secondary one.
        indexes = new IndexesWithPrimary(5, index);
        indexes.put(path, index);
    }

    /**
     * Constructor makes a set with no primary index, unless a primary
     * index is added.
     * The set is created in the placement <tt>placement</tt>.
     * <p>
     * @param export passed on to <code>ObjectStore.migrate</code>
     */
    public OSTreeSet(Placement placement, boolean export)
    {
        tree = BTree.create(placement, 4,BTree.FIXED_SIZE_KEYS | BTree.DUPLICATE_KEYS);
        indexes = null;
        ObjectStore.migrate(this, placement, export);
    }

    /**
     * Adds obj to the set and to all of its indexes.
     *  throws NullArgumentException  i18n
     */
    public boolean add(Object obj)
    {
        try
        {
            // !!! Concurrency begin
            lock.writeLock().acquire();
            ObjectStore.fetch(this);
            if (obj == null)
                Utilities.throwNullArgumentException("OSTreeSet", "add", "o");
            byte[] keyBytes = null;
            BTreeIndex primaryIndex = null;
            //
            // (x2) Without a primary index, key the tree
            //  using the hashcode of the object.
            //
            if ( ! hasPrimaryIndex() )
            {
                keyBytes = MapKeys.intToByteArray( obj.hashCode(), null);
                // A null result means no entry had this hash code. No other branch stores obj, so
                // the insert has already happened. A non-null result is an entry already under
                // this key.
                Object dup = tree.insertUniqueKey(keyBytes, obj);
                if (obj.equals(dup))
                {
                    // Duplicate: do nothing, return false
                    return false;
                }
                else if ( dup != null )
                {
                    //
                    // We got an entry with this hash code, but its a different
                    // object.
                    //
                    BTreeIterator iterator = tree.iterator(keyBytes);
                    byte[] currentKey = new byte[4];
                    //
                    // Walk the entries, looking at the keys.
                    // If the key of a given entry differs from keyBytes,
                    // stop walking and insert the object.
                    // Otherwise, if the object is in the iterator, return false.
                    //
                    while (true)
                    {
                        if ( ! iterator.hasNext() )
                            break;
                        iterator.advance();
                        iterator.currentKey(currentKey);
                        int comparison =
                            BTree.compareKeys(keyBytes, 0, 4, currentKey, 0, 4);
                        if (comparison != 0)
                            break;
                        else if (obj.equals(iterator.currentValue()))
                            return false;
                    }
                    //
                    // Go ahead and insert the object.
                    //
                    tree.put(keyBytes, obj);
                }
            }
            else
            {
                //
                // (x3) If there is a primary index, add first to that index.
                //
                primaryIndex = getPrimaryIndexInternal();
                Object dup = null;
                Object keyObjectConversion = null;
                try
                {
                    keyObjectConversion = primaryIndex.getPath().getKey(obj);
                }
                catch(ClassCastException e)
                {
                    // I18N
                    throw new IndexException(
                            "Attempt to add an object that is not an instance of the element type "+
                            "of the OSTreeSet's primary index.\n"+
                            "The object is "+
                            "an instance of "+obj.getClass().getName()+
                            ", and the element type of the primary index is "+
                            primaryIndex.getPath().getElementType()+
                            "."
                        );
                }
                // A non-null result is the element already stored under this key. An equal element
                // counts as already present; any other element is a key clash.
                dup = primaryIndex.putInternal(keyObjectConversion,obj);
                if (dup != null)
                {
                    if (dup.equals(obj))
                    {
                        // They are the same object: ok!!
                        return false;
                    }
                    throw new DuplicateKeyException(
                            "Duplicate key "+primaryIndex.getPath().getKey(obj)+
                            " on index path "+primaryIndex.getPath().getPathString());
                    // Item not added.
                }
            }
            //
            // (x4) Now do the same thing in all secondary indexes.
            //
            try
            {
                addToIndexInternal(obj, primaryIndex);
                return true;
            }
            catch (DuplicateKeyException e)
            {
                if ( ! hasPrimaryIndex() )
                {
                    tree.remove(keyBytes, obj);
                }
                else
                {
                    primaryIndex.remove(obj);
                }
                throw e;
            }
        }
        finally
        {
            // !!! Concurrency end
            lock.writeLock().release();
        }
    }

    /**
     * addIndex(elementType, path, false, true);
     * With no primary index, this is the only way to create an index.
     */
    public void addIndex(Class elementType, String path)
    {
        // !!! Concurrency begin / end
        try
        {
            lock.writeLock().acquire();
            // Adds an unordered index that allows duplicates. The write lock is acquired again by
            // the overloads below.
            addIndex(elementType, path, false, true); 
        }
        finally
        {
            lock.writeLock().release();
        }
    }

    /**
     * Creates the index in the same segment as this OSTreeSet
     */
    public void addIndex(Class elementType, String path, boolean ordered, boolean duplicates)
    {
        // !!! Concurrency begin / end
        try
        {
            lock.writeLock().acquire();
            addIndex(elementType, path, ordered, duplicates, Cluster.of(this)); 
        }
        finally
        {
            lock.writeLock().release();
        } 
    }

    public void addIndex(Class elementType, String pathString,
        boolean ordered, boolean duplicates, Placement placement)
    {
        Path path = null;
        // !!! Concurrency begin / end
        try
        {
            lock.writeLock().acquire();
            // Null parameter checking - i18n
            if (elementType == null)
                Utilities.throwNullArgumentException("OSTreeSet", "addIndex", "elementType");
            if (pathString == null)
                Utilities.throwNullArgumentException("OSTreeSet", "addIndex", "path");

            // will throw IndexException if path is invalid or elementType doesn't match element at path
            //i18n
            path = new Path(elementType, pathString);

            // Check path for duplicates
            ObjectStore.fetch(this);
            // Only one index per path is allowed.
            if (indexes != null && indexes.get(path) != null)
            {
                throw new DuplicateIndexException("Duplicate index on path "+pathString);
            }

            // export the path and the index if the index goes to another segment
            boolean otherCluster = placement.getSegment() != Segment.of(this);
            ObjectStore.migrate(path, Cluster.of(this), otherCluster);
            IndexMap index = new BTreeIndex(path, ordered, duplicates, placement, otherCluster);

            // When a primary index exists, indexes is already an IndexesWithPrimary, so the new
            // index joins it and the primary designation is kept.
            if (indexes == null)
            {
                ObjectStore.dirty(this);
                indexes = new OSHashtable(5); //initialSize
            }
            indexes.put(path, index);

            //
            // Check to see if all existing elements can be added, as it may be
            // that duplicate fields already exist for those fields.
            // 
            try
            {
                // Fills the new index from every current element. A duplicate key under a unique
                // index fails here, and the index is taken out of the dictionary before the
                // exception is rethrown.
                index.putAll(this);
            }
            catch(DuplicateKeyException dke)
            {
                indexes.remove(path);
                throw dke;
            }
        }
        finally
        {
            lock.writeLock().release();
        }
    }

    /**
     * Puts obj into the index with the given element type and path, if there is one.
     * NoSuchElementException thrown if obj is not in collection.  i18n
     */
    public void addToIndex(Class elementType, String path, Object obj)
    {
        // !!! Concurrency begin
        try
        {
            lock.writeLock().acquire();
            // Hmm. This is inefficient on a BTree set's with primary
            // index on keys.  i18n
            if ( ! contains(obj) )
                throw new NoSuchElementException();

            IndexMap index = getIndex(elementType, path, false);
            if (index == null)
            {
                return;
            }
            index.put(obj);
        }
        finally
        {
            // !!! Concurrency end
            lock.writeLock().release();
        }
    }

    /**
     * For each index, invoke <code>put</code>.
     * NoSuchElementException thrown if obj is not in collection.  i18n
     */
    public void addToIndex(Object obj)
    {
        // !!! Concurrency begin / end
        try
        {
            lock.writeLock().acquire();
            ObjectStore.fetch(this);

            // With a primary index the contains check is skipped.
            if ( ! hasPrimaryIndex() )
            {
                // Hmm. This is inefficient on a BTree set's with primary
                // index on keys.  i18n
                if ( ! contains(obj) )
                    throw new NoSuchElementException();
            }

            // Passing null means no index is skipped, so the primary index also gets a put.
            addToIndexInternal(obj, null);
        }
        finally
        {
            // !!! Concurrency end
            lock.writeLock().release();
        }
    }

    /**
     * Puts obj into every index except primaryIndex.
     */
    private void addToIndexInternal(Object obj, IndexMap primaryIndex)
    {
        //
        // If an index rejects the object as a duplicate, undo the
        // puts made so far.
        //
        ObjectStore.fetch(this);
        if (indexes == null)
        {
            return;
        }

        IndexIterator indexIterator = indexes.elements();
        // i counts the indexes already passed, including a skipped primary. The one whose put
        // throws is not counted, because i++ comes after the put.
        int i = 0;

        Object currentKey = null;
        Object currentValue = null;

        try
        {
            while ( indexIterator.hasNext() )
            {
                IndexMap currentIndex = (IndexMap)indexIterator.next();

                if (currentIndex == primaryIndex)
                {
                }
                else
                {
                    currentIndex.put(obj);
                }
                i++;
            }
            return;
        }
        catch (DuplicateKeyException e)
        {
            // Ok, do the cleanup: remove the entries from the
            // indexes that accepted the object.
            indexIterator = indexes.elements();
            int j = 0;
            while (indexIterator.hasNext() && (j < i))
            {
                IndexMap currentIndex = (IndexMap)indexIterator.next();
                try
                {
                    if (currentIndex == primaryIndex)
                    {
                    }
                    else
                    {
                        currentIndex.remove(obj);
                    }
                }
                catch (NoSuchElementException ex)
                {
                }
                j++;
            }
            throw e;
        }
    }

    /**
     * Removes all elements from the set and from each index.
     */
    public void clear()
    {
        // !!! Concurrency begin
        try
        {
            lock.writeLock().acquire();
            ObjectStore.fetch(this);
            //
            // (x1) main collection
            //
            if (!hasPrimaryIndex())
            {
                // With a primary index there is no tree; the index is cleared in the loop below.
                tree.clear();
            }
            //
            // (x2) indexes
            //
            if (indexes == null)
            {
                return;
            }
            Iterator iterator = indexes.elements();

            while (iterator.hasNext())
            {
                IndexMap index = (IndexMap)(iterator.next());
                index.clear();
            }
        }
        finally
        {
            // !!! Concurrency end
            lock.writeLock().release();
        }
    }

    /**
     * Empty out the contents of this TreeSet by dropping the references
     * to its internal structures.
     */
    public void clearContents()
    {
         // Only the references are dropped; nothing is destroyed.
         tree = null; indexes = null;
    }
	
    /**
     * Uses the primary index if there is one, otherwise the tree
     * keyed by hash code.
     */
    public boolean contains(Object obj)
    {
        // !!! Concurrency begin / end
        try
        {
            lock.readLock().acquire();
            ObjectStore.fetch(this);
            //
            // (x1) null is never an element.
            //
            if (obj == null)
            {
                return false;
            }

            //
            // (x2) using the primary index
            //
            if (hasPrimaryIndex())
            {
                BTreeIndex primaryIndex = getPrimaryIndexInternal();
                return primaryIndex.contains(obj);
            }

            //
            // (x3) using the main collection
            //
            byte[] key = MapKeys.intToByteArray(obj.hashCode(), null);
            byte[] currentKey = new byte[4];

            // rather than iterating the tree we are going to be a little lazy
            // and go back to the Map interface

            // First check if the key maps to obj
            if (tree.contains(key, obj))
            {
                return true;
            }

            try
            {
                if (obj.equals(tree.get(key)))
                {
                    return true;
                }
            }
            catch(BTreeEntryNotFoundException e)
            {
                // No entry with this hash code.
                return false;
            }
            //
            // Check since there may be multiple entries with the same
            // key or different keys hashing to the same value.
            //
            BTreeIterator iterator = tree.iterator(key);
            while (iterator.hasNext())
            {
                iterator.advance();
                // currentKey is a 4-byte buffer reused on each step; the walk ends at the first
                // entry with a different key.
                currentKey = iterator.currentKey(currentKey);
                int comparison =
                    BTree.compareKeys(
                            key, 0, key.length,
                            currentKey, 0, currentKey.length);
                if (comparison != 0)
                    break;
                if (obj.equals(iterator.currentValue()))
                    return true;
            }
            return false;
        }
        finally
        {
            // !!! Concurrency end
            lock.readLock().release();
        }
    }

    /**
     * dropIndex(new Path(elementType, path))
     */	
    public boolean dropIndex(Class elementType, String path)
    {
        // !!! Concurrency begin / end
        try
        {
            lock.writeLock().acquire();
            // Null parameter checking - i18n
            if (elementType == null)
                Utilities.throwNullArgumentException("OSTreeSet", "dropIndex", "elementType");
            if (path == null)
                Utilities.throwNullArgumentException("OSTreeSet", "dropIndex", "path");

            Path thePath = null;
            try
            {
                thePath = new Path(elementType, path);
            }
            catch(IndexException e)
            {
                // If the path is invalid or the element types don't match, it can't be a valid index
                // that somebody created and asked to be dropped.
                return false;
            }

            ObjectStore.fetch(this);
            if (indexes == null)
            {
                return false;
            }

            Object result = indexes.remove(thePath);

            if (result != null)
            {
                // The index is already out of the dictionary, but noPrimaryIndex still reads it
                // through the IndexesWithPrimary to copy the elements into a new tree. It must run
                // before destroy.
                if (result == getPrimaryIndex())
                {
                    noPrimaryIndex();
                }
                ObjectStore.destroy(result);
                return true;
            }

            return false;
        }
        finally
        {
            lock.writeLock().release();
        }
    }

    /**
     * "indexes" is only non-null if there is at least one index.
     */
    public void flushContents(GenericObject go)
    {
        // Field 1 holds tree and field 2 holds indexes; initializeContents reads the same slots.
        go.setClassField(1, tree, classinfo);
        go.setClassField(2, indexes, classinfo);
    }
	
    /**
     * We have a "tree" only if there is no primary index.
     */
    public BTree getBTree()
    {
        return tree;
    }

    /**
     * Returns the index whose element type is exactly elementType and whose
     * path is path, or null.  If ordered is true, only an ordered index matches.
     */
    public IndexMap getIndex(Class elementType, String path, boolean ordered)
    {
        // !!! Concurrency begin / end
        try
        {
            lock.readLock().acquire();
            return (getMatchingIndex(elementType, path, ordered, true));
        }
        finally
        {
            lock.readLock().release();
        }
    }

    /**
     * Return the set IndexDescriptors of all indexes on this collection.
     */
    public IndexDescriptorSet getIndexes()
    {
        // !!! Concurrency begin
        try
        {
            lock.readLock().acquire();
            ObjectStore.fetch(this);

            if (indexes == null || indexes.size() == 0)
            {
                // null rather than an empty set when there are no indexes; writeObject writes a
                // count of 0 in that case.
                return null;
            }

            IndexDescriptorSet result = new IndexDescriptorSet(indexes.size());
            Iterator iterator = indexes.keys();
            while (iterator.hasNext())
            {
                Path currentPath = (Path)iterator.next();
                IndexMap currentIndex = (IndexMap)indexes.get(currentPath);
                IndexDescriptor currentIndexDescriptor =
                    new IndexDescriptor(currentPath, currentIndex.ordered(), currentIndex.duplicates());

                result.add(currentIndexDescriptor);
            }
            return result;
        }
        finally
        {
            // !!! Concurrency end
            lock.readLock().release();
        }
    }

    /**
     * i18n Null arguments
     */
    private IndexMap getMatchingIndex(Class elementType, String path, boolean ordered, boolean isExactType)
    {
        if (elementType == null)
            Utilities.throwNullArgumentException("OSTreeSet", "getIndex", "elementType");
        if (path == null)
            Utilities.throwNullArgumentException("OSTreeSet", "getIndex", "path");

        ObjectStore.fetch(this);

        if (indexes == null)
        {
            return null;
        }

        // Try a direct lookup first
        IndexMap result = (IndexMap)indexes.get(new Path(elementType, path, false));
        // The fast path matches only an index whose Path equals the requested one. When ordered is
        // true, an unordered match is passed over and the scan below runs.
        if (result != null && (!ordered || result.ordered()))
        {
            return result;
        }
        else
        {
            //
            // Get iterator, and retrieve the index for which
            // we have the correct path.
            //
            Iterator iterator = indexes.elements();

            while (iterator.hasNext())
            {
                IndexMap currentIndex = (IndexMap)(iterator.next());
                //
                // If this index is not persistent, skip it
                // (It can happen, for example, that an ArrayOSTreeSet is persistent,
                // an index is added, and then the transaction is aborted.  In this case
                // the index gets detached from the ArrayOSTreeSet.)
                //
                if (!ObjectStore.isPersistent(currentIndex))
                {
                    continue;
                }
    
                Path currentPath = currentIndex.getPath();
                if (path.equals(currentPath.getPathString()) && (!ordered || currentIndex.ordered()))
                {
                    boolean typeOK;
                    if (isExactType)
                    {
                        if (currentPath.getElementType() == elementType)
                        {
                            typeOK = true;
                        }
                        else
                        {
                            typeOK = false;
                        }
                    }
                    else
                    {
                        // A superclass or interface of elementType also matches, which is what
                        // getSuperIndex relies on.
                        typeOK = currentPath.getElementType().isAssignableFrom(elementType);
                    }
    
                    if (typeOK)
                    {
                        return currentIndex;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Return the primary index, or null if there is no primary index.
     */
    public IndexMap getPrimaryIndex()
    {
        // !!! Concurrency begin
        try
        {
            lock.readLock().acquire();
            ObjectStore.fetch(this);
            if (hasPrimaryIndex())
            {
                return getPrimaryIndexInternal();
            }
            return null;
        }
        finally
        {
            // !!! Concurrency end
            lock.readLock().release();
        }
    }

    private BTreeIndex getPrimaryIndexInternal()
    {
        IndexesWithPrimary ic = (IndexesWithPrimary) indexes;
        return ic.getPrimaryIndex();
    }

    /**
     * Returns an index on path whose element type is elementType or a
     * superclass of it, or null.  If ordered is true, only an ordered index matches.
     */
    public IndexMap getSuperIndex(Class elementType, String path, boolean ordered)
    {
        // !!! Concurrency begin / end
        try
        {
            lock.readLock().acquire();
            return (getMatchingIndex(elementType, path, ordered, false));
        }
        finally
        {
            lock.readLock().release();
        }
    }

    /**
     * Return true if there is an index on this path.
     */
    public boolean hasIndex(Class elementType, String path, boolean ordered)
    {
        // !!! Concurrency begin / end
        try
        {
            lock.readLock().acquire();
            if (getIndex(elementType, path, ordered) != null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        finally
        {
            lock.readLock().release();
        }
    }

    /**
     * True when the elements are held by a primary index instead of the tree.
     */
    protected boolean hasPrimaryIndex()
    {
        // Exactly one structure holds the elements. A null tree means the primary index inside an
        // IndexesWithPrimary holds them. Every path that nulls tree must install that dictionary
        // first, and vice versa.
        return tree == null;
    }

    public void initializeContents(GenericObject go)
    {
        tree = (BTree)go.getClassField(1, classinfo);
        indexes = (OSDictionary)go.getClassField(2, classinfo);
    }

    /**
     * Default implementation is as below.
     * Subclasses should override to improve on performance.
     */
    public boolean isEmpty()
    {
        // !!! Concurrency begin / end
        try
        {
            lock.readLock().acquire();
            // Reentrant: size() acquires the read lock again.
            return size() == 0;
        }
        finally
        {
            lock.readLock().release();
        }
    }

    /**
     * See method of same name in <tt>BTree</tt>
     */
    public boolean isSizeMaintained()
    {
        // !!! Concurrency begin / end
        try
        {
            lock.readLock().acquire();
            ObjectStore.fetch(this);
            if (!hasPrimaryIndex())
            {
                return tree.isSizeMaintained();
            }
            else
            {
                // i18n
                return getPrimaryIndexInternal().isSizeMaintained();
            }
        }
        finally
        {
            // !!! Concurrency end
            lock.readLock().release();
        }
    }

    /**
     * If there is no primary index, iterate over the tree.
     * Otherwise use the primary index.
     */
    public Iterator iterator()
    {
        Iterator iterator = null;
        try
        {
            lock.readLock().acquire();
            ObjectStore.fetch(this);
            if (!hasPrimaryIndex())
            {
                iterator = tree.iterator();
            }
            else
            {
                iterator = getPrimaryIndexInternal().iterator();
            }
            return iterator;
        }
        finally
        {
            lock.readLock().release();
        }
    }

    /**
     * Set this collection's size maintenance behavior.
     * See method of the same name in <tt>BTree</tt>.
     */
    public void maintainSize(boolean maintainSize)
    {
        // !!! Concurrency begin / end
        try
        {
            lock.writeLock().acquire();
            ObjectStore.fetch(this);
            if (!hasPrimaryIndex())
            {
                tree.maintainSize(maintainSize);
            }
            else
            {
                getPrimaryIndexInternal().maintainSize(maintainSize);
            }
        }
        finally
        {
            lock.writeLock().release();
        }
    }

    /**
     * Moves the elements from the primary index into a new tree keyed by
     * hash code, and keeps the existing indexes as secondary indexes.
     */
    public void noPrimaryIndex()
    {
        // !!! Concurrency begin / end
        try
        {
            lock.writeLock().acquire();
            ObjectStore.fetch(this);
            if (!hasPrimaryIndex())
            {   return;
            }
            ObjectStore.dirty(this);
            //
            // rebuild the tree and ditch the primary index
            //
            tree = BTree.create(Cluster.of(this), 4, BTree.FIXED_SIZE_KEYS | BTree.DUPLICATE_KEYS);
    
            // tree is already non-null, so hasPrimaryIndex() now reports false.
            // getPrimaryIndexInternal still works because it reads from indexes, which is still
            // the IndexesWithPrimary.
            BTreeIndex primaryIndex = getPrimaryIndexInternal();
            //
            // Check to see if the new tree should maintain its size
            // before we clear the primary index
            //
            tree.maintainSize(primaryIndex.isSizeMaintained());
            primaryIndex.maintainSize(false);
            //
            // Iterate over all elements in the primary index, and insert them all
            // into the new tree, using their hash code as a BTree key.
            //
            IndexIterator iterator = primaryIndex.iterator();
            byte[] keyBytes = new byte[4];

            while (iterator.hasNext())
            {
                Object obj = iterator.next();
                // The buffer is reused for every element. It holds the element's hashCode as the
                // 4-byte tree key, the same key add() and contains() build.
                keyBytes = MapKeys.intToByteArray(obj.hashCode(), keyBytes);
                tree.put(keyBytes, obj);
            }
    
            //
            // Install the indexes, and make sure that the new empty hashtable we
            // are about to use is big enough for all existing indexes.
            // 
            replaceIndexes(new OSHashtable(Math.max(1, indexes.size())));
        }
        finally
        {
            lock.writeLock().release();
        }
    }

    /**
     * Destroys the tree and all indexes.
     */
    public void preDestroyPersistent()
    {
        ObjectStore.fetch(this);
        // With a primary index, tree is null and the elements live in that index, which the loop
        // below destroys.
        ObjectStore.destroy(tree);
        if (indexes != null)
        {
            Iterator iterator = indexes.elements();
            while (iterator.hasNext())
            {
                ObjectStore.destroy(iterator.next());
            }
            // The dictionary is destroyed after the indexes it holds.
            ObjectStore.destroy(indexes);
        }
    }
	
    private void readObject(java.io.ObjectInputStream stream)
	throws IOException, ClassNotFoundException
    {
    	// Field initializers do not run during deserialization, so the transient lock would be
    	// null without this. It must exist before add() and addIndex() below, which acquire it.
    	lock = new ReentrantWriterPreferenceReadWriteLock();
        boolean isSizeMaintained = true;
        boolean hasPrimaryIndex = false;
        Placement placement = ObjectManager.getPlacementForSerialization(true);
        int numElements = stream.readInt();
        // -1 marks the longer header from writeObject: count, size-maintenance flag, primary-index
        // flag, then path, element type name and ordered flag. Without the marker the int already
        // is the element count.
        if (numElements == -1)
        {
            numElements = stream.readInt();
            isSizeMaintained = stream.readBoolean();
            hasPrimaryIndex = stream.readBoolean();
        }

        if (hasPrimaryIndex)
        {
            tree = null;
            String indexPath = stream.readUTF();
            String elementTypeName = stream.readUTF();
            boolean ordered = stream.readBoolean();
            Class elementType = null;
            try
            {
                elementType = Utilities.findClass(elementTypeName);
            }
            catch(ClassNotFoundException e)
            {
                throw new IndexException("Class not found: "+elementTypeName);
            }
            Path path = new Path(elementType, indexPath);
            BTreeIndex primaryIndex = new BTreeIndex(path, ordered, false, placement, false);
            primaryIndex.maintainSize(isSizeMaintained);
            indexes = new IndexesWithPrimary(5, primaryIndex);
            indexes.put(path, primaryIndex);
        }
        else
        {
            tree = BTree.create(placement, 4, BTree.FIXED_SIZE_KEYS | BTree.DUPLICATE_KEYS);
            tree.maintainSize(isSizeMaintained);
            indexes = null;
        }
        ObjectStore.migrate(this, placement, false);
        // add the elements to the set using add() so that they are entered
        // into the primary index, if there is one
        for (int i = 0; i < numElements; i++)
        {
            add(stream.readObject());
        }
        // add all of the secondary indexes; the primary index was not written
        // among them
        int numIndexes = stream.readInt();
        for (int i = 0; i < numIndexes; i++)
        {
            IndexDescriptor idesc = (IndexDescriptor) stream.readObject();
            addIndex(idesc.elementClass(), idesc.pathString(),
                    idesc.ordered(), idesc.duplicates());
        }
    }
	
    ///////////////////////////////////////////////////
    //                                               //
    // Index Rehashing                               //
    //                                               //
    ///////////////////////////////////////////////////
    /**
     * Rehash the key values of all entries in the collection.
     * Retrieve each entry, reset the key value, and re-install with the new
     * key value.
     */
    public void rehash()
    {
        try
        {
            lock.writeLock().acquire();
            ObjectStore.fetch(this);
            //
            // (x1) Install items that are in the wrong place.
            //
            Set doMigration = new OSHashSet();
            if (!hasPrimaryIndex())
            {
                //
                // Can't replace in iterator: remove/add pairs
                //
                BTreeIterator iterator = tree.iterator();
                byte[] keyBytes = new byte[4];
                while (iterator.hasNext())
                {
                    try
                    {
                        Object obj = iterator.next();
                        if (obj == null)
                            continue;
                        keyBytes = iterator.currentKey(keyBytes);

                        int decodedValue = MapKeys.byteArrayToInt(keyBytes);
                        int currentValue = obj.hashCode();
                        // The element's hashCode changed after it was stored. For example, an
                        // entry under key 17 whose hashCode is now 42 is removed here and added
                        // again under 42 by addAll below.
                        if (decodedValue != currentValue)
                        {
                            doMigration.add(obj);
                            // Removal goes through the iterator. The re-insert is deferred to
                            // addAll because adding while iterating would disturb the walk.
                            iterator.remove();
                        }
                    }
                    catch(ObjectNotFoundException e)
                    {
                    }
                }
            }
            //
            // (x2) Fix up the indexes keyed by hash code.
            //
            if (indexes != null)
            {
                for (BTreeIndex index : (Collection<BTreeIndex>) indexes.values())
                {
                    if (index.getKeyType() == MapKeys.LocationHashCodeKey)
                    {
                        IndexIterator iterator = index.iterator();
                        while (iterator.hasNext())
                        {
                            iterator.advance();
                            try
                            {
                                if (iterator.compareKey(iterator.currentKey()) != 0)
                                {
                                    // Note that we add to doMigration so
                                    // that it happens later.  Otherwise this
                                    // iterator would become inconsistent.
                                    doMigration.add(iterator.currentValue());
                                    iterator.remove();
                                }
                            }
                            catch(ObjectNotFoundException e)
                            {
                            }
                        }
                    }
                }
            }
            // Re-adds every collected element through add(), which keys it by its current hashCode
            // and puts it into the indexes again.
            addAll(doMigration);
        }
        finally
        {
            lock.writeLock().release();
        }
    }
    /**
     * Removes this element from the set and from each index.
     */
    public boolean remove(Object obj)
    {
        // !!! Concurrency begin
        try
        {
            lock.writeLock().acquire();
            //
            // (x0) null is never an element
            // Note testing this early saves a fetch of the object if
            // null is removed.
            //
            if (obj == null)
            {
                return false;
            }

            ObjectStore.fetch(this);
            //
            // (x1) If there is a primary index, remove through the indexes.
            //
            if (hasPrimaryIndex())
            {
                // With a primary index the result comes from removing obj from the primary index.
                // Removals from secondary indexes do not affect it.
                return removeFromIndexInternal(obj);
            }

            byte[] keyBytes = MapKeys.intToByteArray(obj.hashCode(), null);
            try
            {
                // Removes the entry under this key only if its value is obj. Otherwise an
                // exception is thrown and the scan below looks at the other entries with the same
                // hash code.
                tree.remove(keyBytes, obj);
                removeFromIndexInternal(obj);
                return true;
            }
            catch(BTreeEntryNotFoundException e)
            {
                // Another entry with the same hash code may still hold obj;
                // search them below.
            }

            //
            // See contains method
            //
            BTreeIterator iterator = tree.iterator(keyBytes);
            byte[] currentKey = new byte[4];

            while (iterator.hasNext())
            {
                iterator.advance();
                currentKey = iterator.currentKey(currentKey);
                int comparison =
                BTree.compareKeys(
                        keyBytes, 0, keyBytes.length,
                        currentKey, 0, currentKey.length);

                if (comparison != 0)
                {
                    break;
                }

                if (obj.equals(iterator.currentValue()))
                {
                    //
                    // Remove this entry
                    //
                    iterator.remove();
                    removeFromIndexInternal(obj);
                    return true;
                }
            }
            return false;
        }
        finally
        {
            // !!! Concurrency end
            lock.writeLock().release();
        }
    }
    ///////////////////////////////////////////////////////////
    //                                                       //
    // Manipulating indexes                                  //
    //                                                       //
    ///////////////////////////////////////////////////////////
    /**
     * Hmm. 
     * This is inefficient for OSTreeSets with primary index on keys.  i18n
     */
    public void removeFromIndex(Class elementType, String path, Object obj)
    {
        // !!! Concurrency begin
        try
        {
            lock.writeLock().acquire();
            if ( ! contains(obj)) throw new NoSuchElementException();

            IndexMap index = getIndex(elementType, path, false);
            // A missing index is ignored without error.
            if (index == null) return;
            index.remove(obj);
        }
        finally
        {
            // !!! Concurrency end
            lock.writeLock().release();
        }
    }

    /**
     * Removes the object from every index.
     * Indexes that do not contain the object are skipped.
     * NoSuchElementException thrown if obj is not in collection.  i18n
     */
    public void removeFromIndex(Object obj)
    {
        // !!! Concurrency begin / end
        try
        {
            lock.writeLock().acquire();
            if (!contains(obj))
                throw new NoSuchElementException();
            removeFromIndexInternal(obj);
        }
        finally
        {
            lock.writeLock().release();
        }
    }

    private boolean removeFromIndexInternal(Object obj)
    {
        ObjectStore.fetch(this);
        if (indexes == null)
        {
            return false;
        }

        // keys() is walked, but each step takes the value, which is the IndexMap.
        IndexIterator indexIterator = indexes.keys();
        BTreeIndex primaryIndex = null;
        if ( hasPrimaryIndex() )
        {
            primaryIndex = getPrimaryIndexInternal();
        }
        boolean result = false;

        while ( indexIterator.hasNext() )
        {
            indexIterator.advance();
            IndexMap currentIndex = (IndexMap)indexIterator.currentValue();
            try
            {
                currentIndex.remove(obj);
                // Only the primary index decides the return value. Secondary indexes that lack obj
                // throw NoSuchElementException, which is ignored.
                if (currentIndex == primaryIndex)
                {
                    result = true;
                }
            }
            catch (NoSuchElementException ex)
            {
            }
        }
        return result;
    }

    /**
     * Moves all indexes into newIndexes, destroys the old dictionary
     * and installs newIndexes in its place.
     */
    private void replaceIndexes(OSDictionary newIndexes)
    {
        // Only the dictionary is destroyed; the index objects move to newIndexes. indexes must be
        // non-null on entry.
        IndexIterator iterator = indexes.elements();
        while ( iterator.hasNext() )
        {
            iterator.advance();
            newIndexes.put(iterator.currentKey(), iterator.currentValue());
        }
        ObjectStore.destroy(indexes);
        indexes = newIndexes;
    }

    /**
     * Makes the existing index with this element type and path the primary index.
     * The index must be unique and contain all elements of the set.
     * If the set had no primary index, its tree is destroyed.
     */
    public void setPrimaryIndex(Class elementType, String path)
    {
        // !!! Concurrency begin / end
        try
        {
            lock.writeLock().acquire();
            // parameter checking
    
            if (elementType == null)
                Utilities.throwNullArgumentException("OSTreeSet", "setPrimaryIndex", "elementType");
            if (path == null)
                Utilities.throwNullArgumentException("OSTreeSet", "setPrimaryIndex", "path");
    
            ObjectStore.fetch(this);
    
            BTreeIndex index =(BTreeIndex) getIndex(elementType, path, false);
    
            // must throw exception
            if (index == null)
                throw new IndexException("The index was not found.");
    
            // has to be unique
            if (index.duplicates())
                throw new IndexException("The index permits duplicates.");
    
            // index has to contain all of the elements of the set
            if (index.size() != this.size())
                throw new IndexException("The index does not contain all the elements of the set.");
            
            if (!hasPrimaryIndex())
            {
                ObjectStore.dirty(this);
                // Size maintenance follows the element holder, so size() stays cheap after the
                // switch.
                index.maintainSize(tree.isSizeMaintained());
                // indexes is non-null here because getIndex just found an index in it. The new
                // dictionary must be installed before tree is nulled, so that hasPrimaryIndex()
                // never reports true without an IndexesWithPrimary.
                replaceIndexes(new IndexesWithPrimary(indexes.size(), index));
                ObjectStore.destroy(tree);
                tree = null;
            }
            else
            {
                BTreeIndex primaryIndex = getPrimaryIndexInternal();
                if (primaryIndex != index)
                {
                    ObjectStore.dirty(this);
                    index.maintainSize(primaryIndex.isSizeMaintained());
                    // The old primary stays as a secondary index. Only the element holder keeps a
                    // maintained size.
                    primaryIndex.maintainSize(false);
                    ((IndexesWithPrimary)indexes).setPrimaryIndex(index);
                }
            }
        }
        finally
        {
            // !!! Concurrency end
            lock.writeLock().release();
        }
    }

    public int size()
    {
        // !!! Concurrency begin / end
        int result = 0;
        try
        {
            lock.readLock().acquire();
            ObjectStore.fetch(this);
            if (!hasPrimaryIndex())
            {
                result = tree.size();
            }
            else
            {
                result = getPrimaryIndexInternal().size();
            }
            return result;
        }
        finally
        {
            lock.readLock().release();
        }
    }

    /**
     * See method of same name in BTree
     * If there is a primary index, return its estimate.
     * If not, return the estimate of the tree.
     */
    public int sizeEstimate()
    {
        // !!! Concurrency begin / end
        try
        {
            int result;
            lock.readLock().acquire();
            ObjectStore.fetch(this);
            if (!hasPrimaryIndex())
            {
                result = tree.sizeEstimate();
            }
            else
            {
                result = getPrimaryIndexInternal().sizeEstimate();
            }
            return result;
        }
        finally
        {
            lock.readLock().release();
        }
    }

    public Object[] toArray()
    {
        // !!! Concurrency begin
        try
        {
            lock.readLock().acquire();
            // size() and iterator() run under the same read lock, so writers wait until the array
            // is filled.
            Object[] array = new Object[size()];
            Iterator i = iterator();
            int j = 0;
            while (i.hasNext())
                array[j++] = i.next();
            return array;
        }
        finally
        {
            // !!! Concurrency end
            lock.readLock().release();
        }
    }

    /**
     * Moves obj from oldKey to newKey in the index with this element type and path.
     * NoSuchElementException thrown if obj is not under oldKey.  i18n
     */
    public void updateIndex(Class elementType, String path,
        Object oldKey, Object newKey, Object obj)
    {
        // !!! Concurrency begin
        try
        {
            lock.writeLock().acquire();
            IndexMap index = getIndex(elementType, path, false);
            if (index == null)
            {
                // A missing index is ignored without error.
                return;
            }
            try
            {
                index.remove(oldKey, obj);
            }
            catch(BTreeEntryNotFoundException e)
            {
                // A missing (oldKey, obj) entry is reported as NoSuchElementException, and newKey
                // is then not added.
                throw new NoSuchElementException();
            }
            index.put(newKey, obj);
        }
        finally
        {
            // !!! Concurrency end
            lock.writeLock().release();
        }
    }

    private void writeObject(java.io.ObjectOutputStream stream)
	    throws IOException
    {
        try
        {
            lock.readLock().acquire();
            // Elements must already be fetched in full; ObjectStore.deepFetch on the set is
            // expected before serialization.
            if (Persistent.hasReadBarrier(this))
            {
                throw new ObjectStoreException(
                        "OSTreeSet.writeObject() invoked without a preceding call to ObjectStore.deepFetch()"
                    );
            }
            Class primaryIndexElementType = null;
            String primaryIndexPath = null;
            if (!hasPrimaryIndex())
            {
                stream.writeInt(size());
            }
            else
            {
                // flag that the set has a primary index and write out information
                // needed to recreate it when deserializing
                stream.writeInt(-1);
                stream.writeInt(size());
                stream.writeBoolean(isSizeMaintained());
                stream.writeBoolean(true);
			
                BTreeIndex primaryIndex = getPrimaryIndexInternal();
                Path path = primaryIndex.getPath();
                primaryIndexElementType = path.getElementType();
                primaryIndexPath = path.getPathString();
                stream.writeUTF(primaryIndexPath);
                stream.writeUTF(primaryIndexElementType.getName());
                stream.writeBoolean(primaryIndex.ordered());

            }
            // Each element is deep fetched before it is written
            Iterator iterator = this.iterator();
            while (iterator.hasNext())
            {
                Object e = iterator.next();
                // Each element is fully loaded so that it can be serialized.
                ObjectStore.deepFetch(e);
                stream.writeObject(e);
            }
		
            IndexDescriptorSet indexes = getIndexes();
            if (indexes == null)
            {
                stream.writeInt(0);
                return;
            }
            if (primaryIndexElementType != null)
            {
                // getIndexes() lists the primary index too, because it lives in the same
                // dictionary, so the count written here is one less. readObject reads exactly this
                // many descriptors.
                stream.writeInt(indexes.size() - 1);
            }
            else
            {
                stream.writeInt(indexes.size());
            }

            Iterator i = indexes.iterator();
            while (i.hasNext())
            {
                IndexDescriptor idesc = (IndexDescriptor) i.next();
                // The primary index is written in the header, so it is skipped here; elementClass
                // and pathString must both match for an index descriptor to count as the primary.
                if (!(idesc.elementClass() == primaryIndexElementType &&
                        idesc.pathString().equals(primaryIndexPath)))
                {
                    stream.writeObject(idesc);
                }
            }
        }
        finally
        {
            lock.readLock().release();
        }
	}
    /**
     * Fixed so that streams written by writeObject remain readable by readObject.
     */
    static final long serialVersionUID = -6192346414638832232L;

    /**
     * Constructor taking a <tt>ClassInfo</tt> object.
     */
    public OSTreeSet(ClassInfo classInfo)
    { }

    /******************************************************
    ************* ClassInfo Section       *****************
    ******************************************************/
    private static final ClassInfo classinfo = ClassInfo.register(
            ClassInfo.getDynamic("com.zenvenix.util.OSTreeSet"));
}
