/*
 * Stores map entries in a B-tree keyed by byte arrays, turning each key into bytes through the
 * subclass's keyToByteArray before calling the underscored helpers that work on the tree. Those
 * helpers and most other tree-touching methods call ObjectStore.fetch first so the tree field is
 * loaded before use. Key, value and entry views are built over the same map by OSTreeMapSetView
 * and OSTreeMapCollectionView, using the KEYS, VALUES and ENTRIES codes. The store saves and
 * restores only the tree reference through flushContents and initializeContents. Java
 * serialization writes the key size, the fixed-size flag, the count and each key/value pair, and
 * on read builds a fresh tree and re-inserts the pairs.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.Placement;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * OSTreeMap is a superclass for Map classes which store their entries
 * in a persistent B-tree keyed by byte arrays.
 * A subclass must implement the keyToByteArray and byteArrayToKey
 * methods.
 */
public abstract class OSTreeMap implements IPersistent, IPersistentHooks, Map, Serializable {
    static final long serialVersionUID = -5262347787432320614L;
    /**
     * View codes passed to the set, collection and iterator views so they know whether to yield
     * keys, values or entries.
     */
    final static int KEYS = 0;
    final static int VALUES = 1;
    final static int ENTRIES = 2;
    /**
     * Null after the ClassInfo constructor or clearContents until initializeContents assigns it,
     * so tree-touching methods depend on that call having happened.
     */
    private BTree tree;
    private static final ClassInfo OSTMI =
            ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMap"));
    // ODI object-specific fields and methods
    private transient ObjectReference ref;
    public transient byte objectState;

    /**
     * Create an OSTreeMap without initialising its tree.
     */
    protected OSTreeMap(ClassInfo ci, int keySize) {
    }

    /**
     * Create a new OSTreeMap at the specified logical location.
     */
    protected OSTreeMap(Placement p, int keySize, boolean fixedSizeKeys, boolean export) {
        // The tree is created first, and the map is then migrated to the same placement.
        // fixedSizeKeys is passed to the tree as FIXED_SIZE_KEYS or 0.
        tree = BTree.create(p, keySize, fixedSizeKeys ? BTree.FIXED_SIZE_KEYS : 0);
        // export is passed only to migrate; the tree itself is created without it.
        ObjectStore.migrate(this, p, export);
    }

    // Object-specific fields and methods

    public final ObjectReference ODIgetRef() {
        return ref;
    }

    public final byte ODIgetState() {
        return objectState;
    }

    public final void ODIsetRef(ObjectReference ref) {
        this.ref = ref;
    }

    public final void ODIsetState(byte state) {
        this.objectState = state;
    }

    /**
     * Takes a key already converted to bytes; the public containsKey reaches this through
     * keyToByteArray.
     */
    protected final boolean _containsKey(byte[] bk) {
        ObjectStore.fetch(this);
        return tree.containsKey(bk);
    }

    protected final Object _get(byte[] bk) {
        ObjectStore.fetch(this);
        try {
            return tree.get(bk);
        } catch (BTreeEntryNotFoundException e) {
            return null;
        }
    }

    protected final Object _put(byte[] bk, Object value) {
        ObjectStore.fetch(this);
        return tree.put(bk, value);
    }

    protected final Object _remove(byte[] bk) {
        ObjectStore.fetch(this);
        try {
            return tree.remove(bk);
        } catch (BTreeEntryNotFoundException e) {
            // Removing an absent key returns null, as with get.
            return null;
        }
    }

    /* package private */ BTreeIterator btreeIterator() {
        ObjectStore.fetch(this);
        return tree.iterator();
    }

    /**
     * Inverse of keyToByteArray, turning a stored byte key back into a key object.
     */
    public abstract Object byteArrayToKey(byte[] key);


    /*********************** Public Map methods ***********************/

    public void clear() {
        ObjectStore.fetch(this);
        tree.clear();
    }

    /**
     * Drops the tree reference without fetching or destroying the tree.
     */
    public void clearContents() {
        tree = null;
    }

    public boolean contains(Object value) {
        return containsValue(value);
    }

    public boolean containsKey(Object key) {
        return _containsKey(keyToByteArray(key, null));
    }

    /**
     * Linear scan over every stored value, using the stored value as the receiver of equals.
     */
    public boolean containsValue(Object val) {
        ObjectStore.fetch(this);
        for (BTreeIterator iter = tree.iterator(); iter.hasNext(); )
            if (iter.next().equals(val))
                return true;
        return false;
    }

    public Set entries() {
        return entrySet();
    }

    public Set entrySet() {
        return new OSTreeMapSetView(this, ENTRIES);
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Map))
            return false;
        Map m2 = (Map) o;
        Set ks1 = keySet();
        Set ks2 = m2.keySet();
        if (!ks1.equals(ks2))
            return false;
        for (Iterator iter = ks1.iterator(); iter.hasNext(); ) {
            Object k = iter.next();
            // A null from this map's get only matches a null from the other map's get.
            if (get(k) == null) {
                if (m2.get(k) != null)
                    return false;
            } else if (!get(k).equals(m2.get(k)))
                return false;
        }
        return true;
    }

    /**
     * Only the tree reference goes into field 1; initializeContents reads the same field number,
     * so both must change together.
     */
    public void flushContents(GenericObject pto) {
        pto.setClassField(1, tree, OSTMI);
    }

    public Object get(Object key) {
        return _get(keyToByteArray(key, null));
    }

    public BTree getBTree() {
        return tree;
    }

    /* package private */ final int getKeySize() {
        return tree.getKeySize();
    }

    /**
     * Adds up entry hash codes, so two maps with equal entries give equal sums.
     */
    public int hashCode() {
        int sum = 0;
        Set es = entrySet();
        try {
            // Sums the entry hash codes. Without a session the exception is swallowed only when
            // com.zenvenix.debugHashCodes is true, and the partial sum is returned.
            for (Iterator iter = es.iterator(); iter.hasNext(); )
                sum += iter.next().hashCode();
        } catch (NoSessionException ex) {
            // without a session the failure is only ignored when debugging hash codes
            if (!Boolean.getBoolean("com.zenvenix.debugHashCodes"))
                throw ex;
        }
        return sum;
    }

    public void initializeContents(GenericObject pfo) {
        tree = (BTree) pfo.getClassField(1, OSTMI);
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean isSizeMaintained() {
        ObjectStore.fetch(this);
        return tree.isSizeMaintained();
    }

    public Set keySet() {
        return new OSTreeMapSetView(this, KEYS);
    }

    /**
     * Every caller in this class passes null for bytes.
     */
    public abstract byte[] keyToByteArray(Object key, byte[] bytes);

    public void maintainSize(boolean flg) {
        ObjectStore.fetch(this);
        tree.maintainSize(flg);
    }

    public void postInitializeContents() {
    }

    public void preClearContents() {
    }

    /**
     * Destroying the map also destroys its tree; the fetch makes sure the tree field is loaded
     * first.
     */
    public void preDestroyPersistent() {
        ObjectStore.fetch(this);
        ObjectStore.destroy(tree);
    }

    public void preFlushContents() {
    }

    public Object put(Object key, Object value) {
        return _put(keyToByteArray(key, null), value);
    }

    public void putAll(Map src) {
        for (Iterator iter = src.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry ent = (Map.Entry) iter.next();
            put(ent.getKey(), ent.getValue());
        }
    }

    /**
     * Reads in exactly the order writeObject writes: key size, fixed-size flag, count, then that
     * many key/value pairs. A new tree is created at the serialization placement, and the map is
     * migrated there before any put.
     */
    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        Placement p =
                ObjectManager.getPlacementForSerialization(true);
        int keySize = ois.readInt();
        boolean fixedSize = ois.readBoolean();
        tree = BTree.create(p, keySize, fixedSize ? BTree.FIXED_SIZE_KEYS : 0);
        ObjectStore.migrate(this, p, false);
        int count = ois.readInt();
        for (int i = 0; i < count; i++)
            put(ois.readObject(), ois.readObject());
    }

    public Object remove(Object key) {
        return _remove(keyToByteArray(key, null));
    }

    public int size() {
        ObjectStore.fetch(this);
        return tree.size();
    }

    public int sizeEstimate() {
        ObjectStore.fetch(this);
        return tree.sizeEstimate();
    }

    public Collection values() {
        return new OSTreeMapCollectionView(this, VALUES);
    }

    private void writeObject(ObjectOutputStream oos)
            throws IOException {
        // Refuses to serialize while a read barrier remains, since the tree field may not be
        // loaded.
        if (Persistent.hasReadBarrier(this))
            throw new ObjectStoreException("OSTreeMap.writeObject() invoked without a preceding call to ObjectStore.deepFetch()");
        oos.writeInt(tree.getKeySize());
        oos.writeBoolean(tree.hasFixedSizeKeys());
        // readObject loops this many times, so the count must equal the number of pairs written
        // below.
        oos.writeInt(size());
        for (Iterator kiter = keySet().iterator(); kiter.hasNext(); ) {
            Object key = kiter.next();
            // Byte-array keys are written as clones, so the serialized array is separate from the
            // one the key set returned.
            if (key instanceof byte[])
                oos.writeObject(((byte[]) key).clone());
            else
                oos.writeObject(key);
            Object val = get(key);
            // Each value is deep-fetched so its whole content is loaded before it is serialized.
            ObjectStore.deepFetch(val);
            oos.writeObject(val);
        }
    }
}
