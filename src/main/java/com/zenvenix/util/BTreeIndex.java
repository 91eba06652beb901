package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.io.Serializable;
import java.util.Collection;
import java.util.NoSuchElementException;

/**
 * A BTreeIndex is a persistent {@link com.zenvenix.util.IndexMap IndexMap} 
 * backed by a {@link com.zenvenix.util.BTree BTree}.
 */
@SuppressWarnings("unchecked")
public class BTreeIndex
		implements
		IPersistent,
		IPersistentHooks,
		Cloneable,
		IndexMap,
		Serializable 
		{
  
  
  static final long serialVersionUID = -2560325264740659334L;
	private static final ClassInfo classinfo = ClassInfo
			.register(ClassInfo
					.getDynamic("com.zenvenix.util.BTreeIndex"));
	/**
	 * keyType, om and cluster are transient and are never written by flushContents.
	 * postInitializeContents rebuilds them from path and the cluster.
	 */
	private transient int keyType;
	private transient ObjectManager om;
	private transient Cluster cluster;
	private BTree tree;
	private Path path;
	private boolean isOrdered;
	private boolean hasDuplicates;

	private transient ObjectReference ref;

	public transient byte objectState; 

	/**
	 * Constructs an uninitialized instance from its class info.
	 */
	public BTreeIndex(final ClassInfo ci) {
	}

	/**
	 * Creates an index whose keys are taken from the given path and
	 * migrates it to the given placement.
	 */
	BTreeIndex(final Path newPath, final boolean ordered, final boolean dups,
			final Placement s, final boolean export) {
		hasDuplicates = dups;
		path = newPath;
		final Class type = path.getKeyType();
		om = (ObjectManager) s.getSession();
		keyType = MapKeys.keyType(type, om);
		// object and hash code keys cannot be ordered
		if (keyType == MapKeys.LocationKey || keyType == MapKeys.LocationHashCodeKey) {
			if (ordered) {
				throw new IndexException(type.getName()
						+ " cannot be used as an index key in an ordered index");
			}
			isOrdered = false;
		} else {
			isOrdered = true;
		}

		final int keySize = MapKeys.keySize(keyType);
		final boolean fixedSize = MapKeys.fixedSizeKeys(keyType);

		int keyFlags = 0;
		if (fixedSize) {
			keyFlags |= BTree.FIXED_SIZE_KEYS;
		}
		// hash code keys may collide, so they need duplicate keys
		if (dups || keyType == MapKeys.LocationHashCodeKey) {
			keyFlags |= BTree.DUPLICATE_KEYS;
		}
		tree = BTree.create(s, keySize, keyFlags);
		// Size tracking starts off. maintainSize switches it on.
		tree.maintainSize(false);

		// The cluster is read only after migrating, so it reflects where this index was placed.
		// Object keys are migrated into that cluster.
		ObjectStore.migrate(this, s, export);
		cluster = Cluster.of(this);
	}

	/// ODI Generated stuff ///

	@Override
	public final ObjectReference ODIgetRef() {return ref;}

	@Override
	public final byte ODIgetState() {return objectState;}

	@Override
	public final void ODIsetRef(final ObjectReference ref) {this.ref = ref;}

	@Override
	public final void ODIsetState(final byte state) {this.objectState = state;}
	
	/// End of ODI Generated stuff ///  
	

	Object byteArrayToKey(final byte[] v) {
    ObjectStore.fetch(this);
		switch (keyType) {
			case MapKeys.BooleanKey: {
				return new Boolean(MapKeys.byteArrayToInt(v) != 0);
			}
			case MapKeys.CharacterKey: {
				return new Character((char) MapKeys.byteArrayToInt(v));
			}
			case MapKeys.IntegerKey: {
				return new Integer(MapKeys.byteArrayToInt(v));
			}
			case MapKeys.FloatKey: {
				return new Float(MapKeys.byteArrayToFloat(v));
			}
			case MapKeys.LongKey: {
				return new Long(MapKeys.byteArrayToLong(v));
			}
			case MapKeys.DoubleKey: {
				return new Double(MapKeys.byteArrayToDouble(v));
			}
			case MapKeys.StringKey: {
				final char[] chars = new char[v.length];
				return MapKeys.byteArrayToString(v, chars);
			}
			case MapKeys.ByteArrayKey: {
				return v;
			}
			case MapKeys.LocationKey: {
				final int oid = MapKeys.byteArrayToInt(v);
				// 0xffffffff is -1 as an int, which keyToByteArray writes for a null object key.
				// It decodes back to null.
				if (oid == 0xffffffff) {
					return null;
				}
				// Object keys are stored as local lazy references and are resolved within this
				// index's cluster.
				return om.resolveLocalLazyRef(cluster, oid, !tree
						.getContainsPeers());
			}
			case MapKeys.LocationHashCodeKey: {
				// Only the hash code is stored, so this yields an Integer, not the original key.
				// BTreeIndexIterator.currentKey derives the real key from the value instead.
				return new Integer(MapKeys.byteArrayToInt(v));
			}
			default: {
				throw new IndexException(
						"keytype decoding parameter not recognized: keymap error "
								+ keyType);
			}
		}
	}

	public void clear() {
    ObjectStore.fetch(this);
		tree.clear();
	}

	/**
	 * clearContents should not normally be called directly by the user,
	 * since this will make the ObjectReference, in effect, an invalid reference.
	 * It is called by the database system when it needs to deallocate
	 * the storage associated with the internal components of the object
	 * before deleting it.
	 */
	public void clearContents() {
		tree = null;
		path = null;
		isOrdered = false;
		hasDuplicates = false;
	}

	/**
	 * Returns true iff this index has this value
	 */
	boolean contains(final Object value) {
    ObjectStore.fetch(this);
		Object key;
		try {
			key = path.getKey(value);
		} catch (final ClassCastException e) {
			return false;
		}
		// Passing false means a transient object key is not migrated. null then means the value
		// cannot be present.
		final byte[] k = keyToByteArray(key, false);
		if (k == null) {
			return false;
		}
		if (keyType != MapKeys.LocationHashCodeKey && tree.contains(k, value)) {
			return true;
		}
		Object ob;
		try {
			ob = tree.get(k);
		} catch (final BTreeEntryNotFoundException e) {
			return false;
		}
		// The first value stored at the key is checked with equals before any scan.
		if (value.equals(ob)) {
			return true;
		}
		byte[] tmp;
		final int l = k.length;
		tmp = new byte[l];
		// Scans the entries sharing the key, comparing values with equals.
		for (final BTreeIterator iter = tree.iterator(k); iter.hasNext();) {
			iter.advance();
			// currentKey may return a new array when tmp is too small. tmp is therefore reassigned
			// and compared over its own length.
			tmp = iter.currentKey(tmp);
			// The iterator starts at k, and equal keys are adjacent, so the first differing key
			// ends the run.
			if (BTree.compareKeys(k, 0, l, tmp, 0, tmp.length) != 0) {
				break;
			}
			if (value.equals(iter.currentValue())) {
				return true;
			}
		}
		return false;
	}

	public boolean containsKey(final Object key) {
    ObjectStore.fetch(this);
		// Hash code keys can collide, so lookup needs the identity scan rather than a plain key
		// test.
		if (keyType == MapKeys.LocationHashCodeKey) {
			return getLocationHashCodeKey(key) != null;
		}

		final byte[] k = keyToByteArray(key, false);
		if (k == null) {
			return false;
		}
		return tree.containsKey(k);
	}

	public boolean duplicates() {
    ObjectStore.fetch(this);
		return hasDuplicates;
	}

	/**
	 * flushContents should not normally be called directly by the user.
	 * It is called by the database system when it needs to flush its
	 * internal state into the Versant internal objects.
	 */
	public void flushContents(final GenericObject obj) {
		// Field numbers 1 to 4 must match those read in initializeContents.
		obj.setClassField(1, tree, classinfo);
		obj.setClassField(2, path, classinfo);
		obj.setBooleanField(3, isOrdered, classinfo);
		obj.setBooleanField(4, hasDuplicates, classinfo);
	}

	/**
	 * Gets a value associated with the given key, or null if there is none.
	 * For hash code keyed indices, the entries with the key's hash code are
	 * scanned until one is found whose key is the same object in memory as
	 * the given key.
	 */
	public Object get(final Object key) {
    ObjectStore.fetch(this);
		if (keyType == MapKeys.LocationHashCodeKey) {
			return getLocationHashCodeKey(key);
		}
		try {
			final byte[] k = keyToByteArray(key, false);
			if (k == null) {
				return null;
			}
			return tree.get(k);
		} catch (final BTreeEntryNotFoundException f) {
		}
		return null;
	}

	/**
	 * Returns the underlying BTree.
	 * @see com.zenvenix.util.BTree
	 */
	public BTree getBTree() {
		return tree;
	}

	/**
	 * A null string gives null. Otherwise the first l chars are copied.
	 */
	private char[] getChars(String str, final int l) {
		if (str == null) {
			return null;
		}
		final char[] tmp = new char[l];
		str.getChars(0, l, tmp, 0);
		return tmp;
	}

	int getKeyType() {
    ObjectStore.fetch(this);
		return keyType;
	}

	private Object getLocationHashCodeKey(final Object value) {
		final byte[] k = keyToByteArray(value, true);
		// Checked first so no iterator is built when no entry shares the hash code.
		if (!tree.containsKey(k)) {
			return null;
		}
		byte[] tmp;
		final int l = k.length;
		tmp = new byte[l];
		for (final BTreeIterator iter = tree.iterator(k); iter.hasNext();) {
			iter.advance();
			tmp = iter.currentKey(tmp);
			if (BTree.compareKeys(k, 0, l, tmp, 0, tmp.length) != 0) {
				break;
			}
			final Object ob = iter.currentValue();
			// Identity comparison: among entries with the same hash code, only the one whose path
			// key is this very object matches. An equal but distinct key does not.
			if (value == path.getKey(ob)) {
				return ob;
			}
		}
		return null;
	}

	int getModifications() {
    ObjectStore.fetch(this);
		return tree.getModifications();
	}

	/**
	 * Return the path used to generate keys from values in this.
	 */
	public Path getPath() {
    ObjectStore.fetch(this);
		return path;
	}

	/**
	 * initializeContents should not normally be called directly by the user,
	 * since it should not be necessary to call it for the Versant
	 * internal objects when an object is created or fetched.
	 * It is called by the database system after all
	 * the OID's of the internals of the object (non-inline components)
	 * have been defined.  At this point they can be used by the class
	 * in viewing its internals.
	 */
	public void initializeContents(final GenericObject obj) {
		tree = (BTree) obj.getClassField(1, classinfo);
		path = (Path) obj.getClassField(2, classinfo);
		isOrdered = obj.getBooleanField(3, classinfo);
		hasDuplicates = obj.getBooleanField(4, classinfo);
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Returns whether the size of the underlying BTree is maintained.
	 */
	boolean isSizeMaintained() {
    ObjectStore.fetch(this);
		return tree.isSizeMaintained();
	}

	public IndexIterator iterator() {
    ObjectStore.fetch(this);
		final BTreeIterator tmp = tree.iterator();
		final int keySize = MapKeys.keySize(keyType);
		return new BTreeIndexIterator(this, tmp, keySize);
	}

  /**
   * Initializes a new iterator to start at the given key.
   * This is initialized "before" the given starting key,
   * which means that the first value returned will be one
   * associated with the given key, if one exists.  If there 
   * are no keys equal to the given key, then the given point
   * starts after the given value, before the next larger
   * value.  If the key cannot be converted, the iterator starts
   * at the beginning.
   */
  public IndexIterator iterator(Object key) {
    ObjectStore.fetch(this);
    BTree theBTree = tree;
    byte[] k = keyToByteArray(key, false);
    BTreeIterator theIter;
    // k is null when the key cannot be encoded, for example a transient object key, which is not
    // migrated here. Iteration then starts at the beginning.
    if (k != null) {
      theIter = theBTree.iterator(k);
    } else {
      theIter = theBTree.iterator();
    }
    int keySize = MapKeys.keySize(keyType);
    return new BTreeIndexIterator(this, theIter, keySize);
  }
	/**
	 * migrate allows a transient object key to be migrated into this index's cluster. Without it such a
	 * key yields null. A key of the wrong type throws ClassCastException from the casts.
	 */
	byte[] keyToByteArray(final Object k, final boolean migrate) {
    ObjectStore.fetch(this);
		switch (keyType) {
			case MapKeys.BooleanKey: {
				// A boolean is stored as the int 0 or 1.
				return MapKeys.intToByteArray(!(((Boolean) k).booleanValue()) ? 0
						: 1, null);
			}
			case MapKeys.CharacterKey: {
				return MapKeys.intToByteArray(((Character) k).charValue(), null);
			}
			case MapKeys.IntegerKey: {
				return MapKeys.intToByteArray(((Number) k).intValue(), null);
			}
			case MapKeys.FloatKey: {
				return MapKeys.floatToByteArray(((Number) k).floatValue(), null);
			}
			case MapKeys.LongKey: {
				return MapKeys.longToByteArray(((Number) k).longValue(), null);
			}
			case MapKeys.DoubleKey: {
				return MapKeys.doubleToByteArray(((Number) k).doubleValue(),
						null);
			}
			case MapKeys.StringKey: {
				final String str = (String) k;
				final int l = (str == null) ? 0 : str.length();
				return MapKeys.stringToByteArray(getChars(str, l), l, null);
			}
			case MapKeys.ByteArrayKey: {
				return (byte[]) k;
			}
			case MapKeys.LocationKey: {
				if (k == null)
				{
					// -1 marks a null object key, and byteArrayToKey maps it back to null.
					return MapKeys.intToByteArray(-1, null);
				}
				// a transient key is migrated only when the caller allows it
				if (!ObjectStore.isPersistent(k)) {
					if (migrate) {
						ObjectStore.migrate(k, cluster, false);
					} else {
						return null;
					}
				}
				final int oid = om.getLocalLazyRef(k);
				return MapKeys.intToByteArray(oid, null);
			}
			case MapKeys.LocationHashCodeKey: {
				// A null key hashes as -1.
				return MapKeys.intToByteArray(k == null ? -1 : k.hashCode(),
						null);
			}
			default: {
				throw new IndexException(
						"keytype encoding parameter not recognized: keymap error "
								+ keyType);
			}
		}
	}

	/**
	 * Sets whether the size of the underlying BTree is maintained.
	 * @param b sets whether to maintain size.
	 */
	void maintainSize(final boolean b) {
    ObjectStore.fetch(this);
		tree.maintainSize(b);
	}

	public boolean ordered() {
    ObjectStore.fetch(this);
		return isOrdered;
	}

	public void postInitializeContents() {
		// Restores the transient state after loading. It relies on path already being set by
		// initializeContents.
		cluster = Cluster.of(this);
		final Placement s = cluster;
		om = (ObjectManager) s.getSession();
		final Class type = path.getKeyType();
		keyType = MapKeys.keyType(type, om);
		MapKeys.keySize(keyType);
	}

	

	/**
	 * The user should not normally call preClearContents.
	 * A subclass overrides this to do cleanup directly before
	 * clearContents is called on the object to delete it.
	 * @see #clearContents
	 */
	public void preClearContents() {
	}

	/**
	 * The user should not normally call preDestroyPersistent.
	 * It destroys the underlying BTree and path before this
	 * object is destroyed.
	 * @see ObjectStore#destroy
	 */
	public void preDestroyPersistent() {
    ObjectStore.fetch(this);
		// The tree and the path belong to this index and are destroyed with it.
		ObjectStore.destroy(tree);
		ObjectStore.destroy(path);
	}

	/**
	 * The user should not normally call preFlushContents.
	 * A subclass overrides this to do work directly before the
	 * values of this object as stored into the database.
	 * @see #flushContents
	 */
	public void preFlushContents() {
	}

	/**
	 * For IndexMap, adds this object to the index.
	 * @throws DuplicateKeyException if the index has no duplicates and the key
	 * for this object is already used by some other object in this index.
	 */
	public void put(final Object value) {
		if (value == null) {
			Utilities.throwNullArgumentException("BTreeIndex", "put", "value");
		}
    ObjectStore.fetch(this);
		Object key;
		try {
			// A value whose path yields no key, because of a wrong type or a null along the path,
			// is silently not indexed.
			key = path.getKey(value);
		} catch (final ClassCastException e) {
			return;
		} catch (final NullPointerException e) {
			return;
		}
		put(key, value);
	}

	/**
	 * Adds the value at the given key.
	 */
	public void put(final Object key, final Object value) {
		if (value == null) {
			Utilities.throwNullArgumentException("BTreeIndex", "put", "value");
		}
		if (duplicates()) {
			// With duplicates allowed, the entry is inserted without a lookup. migrate=true lets a
			// transient object key be migrated.
			tree.insertKnownNewValue(keyToByteArray(key, true), value);
		} else {
			final Object previous = putInternal(key, value);
			// Putting the same object again under its key is accepted. Only a different object at
			// that key raises.
			if (previous != null && previous != value)
			{
				throw new DuplicateKeyException("Duplicate key " + key
						+ " on index path " + getPath().getPathString());
			}
		}
	}

	public void putAll(final Collection values) {
    ObjectStore.fetch(this);
		for (final Object element : values) {
			Object key;
			try {
				key = path.getKey(element);
			} catch (final ClassCastException e) {
				continue;
			} catch (final NullPointerException e) {
				continue;
			}
			// put raises DuplicateKeyException on a repeated key in a unique index.
			put(key, element);
		}
	}

	Object putInternal(final Object key, final Object value) {
		final byte[] k = keyToByteArray(key, true);
		if (keyType != MapKeys.LocationHashCodeKey) {
			// insertUniqueKey returns the existing value, if any.
			return tree.insertUniqueKey(k, value);
		}
		// Hash codes may collide, so the existing entry is found by the identity scan. Insertion
		// happens only when no entry has this key object.
		final Object o = get(key);
		if (o == null) {
			tree.insertKnownNewValue(k, value);
		}
		return o;
	}

	public void remove(final Object value) {
    ObjectStore.fetch(this);
		if (value == null) {
			Utilities.throwNullArgumentException("BTreeIndex", "remove",
					"value");
		}
		try {
			final Object key = path.getKey(value);
			remove(key, value);
		} catch (final ClassCastException f) {
			// A value whose key cannot be derived is reported as absent.
			throw new NoSuchElementException();
		} catch (final NullPointerException g) {
			throw new NoSuchElementException();
		}
	}

	/**
	 * Removes the entry with the given key and value.
	 * @throws NoSuchElementException if there is no such entry
	 */
	public void remove(final Object key, final Object value) {
    ObjectStore.fetch(this);
		try {
			final byte[] k = keyToByteArray(key, false);
			if (k == null) {
				throw new NoSuchElementException();
			}
			tree.remove(k, value);
		} catch (final BTreeEntryNotFoundException e) {
			throw new NoSuchElementException();
		} catch (final NullPointerException g) {
			throw new NoSuchElementException();
		}
	}

	public int size() {
    ObjectStore.fetch(this);
		return tree.size();
	}

	int sizeEstimate() {
    ObjectStore.fetch(this);
		return tree.sizeEstimate();
	}
}
