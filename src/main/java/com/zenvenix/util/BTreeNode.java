package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.Segment;
import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.io.PrintStream;
import java.util.NoSuchElementException;

/**
 * BTreeNode is the base class of all B-Tree node implementations.
 * <p>
 * All B-Tree nodes have the following fields:
 * <p>
 * <var>nextLeaf</var>  The next leaf node in the tree.
 * <p>
 * <var>prevLeaf</var>  The previous leaf node in the tree.
 * <p>
 * <var>numEntries</var> The number of used entries.
 * <p>
 * <var>flags</var>     Common flags for all B-Tree nodes.
 * <p>
 * <var>keys</var>      Storage for the keys, one key slot of the internal key size per entry.
 **/

public abstract class BTreeNode implements IPersistent
{
	// Header size for a BTreeNode: 2 * field ref (4 bytes) + numEntries (2) + flags (2) = 12
	static final int HEADER_SIZE = 12;

	static final int FIND_LESS_THAN_EQUAL = 1;
	static final int FIND_EQUAL = 2;
	static final int FIND_GREATER_THAN_EQUAL = 3;
	static final int FIND_GREATER_THAN = 4;

	/**
	 * Leaf links are slot numbers; -1 means no neighbour, and branch nodes keep both at -1.
	 */
	private int     nextLeaf = -1;		// Lazy reference (slot number) to next leaf node
	private int     prevLeaf = -1;		// Lazy reference (slot number) to previous leaf node
	private short   numEntries = 0;		// Number of entries used

	/** isLeaf flag */
	private static final int IS_LEAF  = 0x1;

	/** True if children are leaf nodes when full lazy references are used */
	private static final int CHILDREN_ARE_LEAVES = 0x2;
 
	private short   flags;				// Common BTreeNode* flags
	
	private byte[]  keys;		// Storage for the keys

	private transient ObjectReference ref;
	public transient byte     objectState;

	// Field descriptors for the above attributes
	private static final Field[] fields = {
		Field.createLocalLazyReference("nextLeaf"),
		Field.createLocalLazyReference("prevLeaf"),
		Field.createShort("numEntries"),
		Field.createShort("flags"),
	};

	// ClassInfo for this class.
	private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeNode", fields));

	// Implementation of the ODI interface...
	public final ObjectReference  ODIgetRef()               { return ref; }
	public final byte ODIgetState()                             { return objectState; }
	public final void ODIsetRef(ObjectReference ref)             { this.ref=ref; }
	public final void ODIsetState(byte state)                   { this.objectState=state; }

	/*
	 * Check that the B-Tree node is valid.
	 * <p>
	 * @param impl    BTreeImpl object for this tree.
	 * @param out     Any error messages are written here.
	 * @param prev    The information structure carried between the nodes being checked
	 *
	 * @return true if no errors were found, false if there are errors in which case a message will have been written to <code>out</code>
	 *
	 */
	final boolean checkValid(BTreeImpl impl, PrintStream out, BTreeCheckValidInfo prev)
	{
		fetch();

		if (prev == null) {
			prev = new BTreeCheckValidInfo(out);
			prev.prevLeaf = impl.getTop();
		}

		int maxNodeEntries = impl.getMaxNodeEntries();

		// Only the top node may be under half full. Example: with 100 entries per node, every
		// other node must hold 50 to 100.
		int minNodeEntries = (this == impl.getTop()) ? 0 : maxNodeEntries / 2;
		if (numEntries < minNodeEntries || numEntries > maxNodeEntries) {
			prev.assertFailure("Node has " + numEntries + " entries");
		}

		// A tree holding fewer items than fit in one node must consist of a single leaf.
		if (this == impl.getTop() && impl.size() < impl.getMaxNodeEntries()) {
			prev.assert_(getIsLeaf(), "Single node is not leaf");
		}
  
		// The node's concrete class must be the one newNodeClassName gives for its leaf flag.
		if (!getClass().getName().equals(newNodeClassName(impl, getIsLeaf()))) {
			prev.assertFailure("Node class is " +
										getClass().getName() +
										" but should be " +
										newNodeClassName(impl, getIsLeaf()));
		}
  
		if (!getIsLeaf()) {
			prev.assert_(nextLeaf == -1, "Non-null nextLeaf field in branch");
			prev.assert_(prevLeaf == -1, "Non-null prevLeaf field in branch");
		} else {
			// Link checks begin only after the first item, since the first leaf has nothing before
			// it to compare against.
			prev.assert_(prev.nItems == 0 || prev.prevLeaf.getNextLeaf(impl) == this, "Incorrect next leaf link");
			prev.assert_(prev.nItems == 0 || prev.prevLeaf == getPrevLeaf(impl), "Incorrect last leaf link");
			prev.prevLeaf = this;
		}
	
		boolean childrenAreLeaves = getChildrenAreLeaves();
		int[] overflowKeys =
			(impl.getFixedSizeKeys() || getIsLeaf()) ? null : ((BTreeNodeVariableKey)this).getOverflowKeysInternal();

		for (int i = 0; i < numEntries; i++) {
			int order = compareKey(impl, prev.lastKey, i);
			if (order > 0) {
				prev.assertFailure("Key "+keyToString(prev.lastKey)+
									" appears before key "+
									keyToString(getKey(impl, i, null)));
			} else if (order < 0) {
				// A branch key is a copy of its child's first key, so once a leaf has been seen, a
				// parent key smaller than the child's first key is an error.
				if (prev.checkValue && i == 0) {
					prev.assertFailure("Parent key "+keyToString(prev.lastKey)+
										" does not match first child key " +
										keyToString(getKey(impl, i, null)));
				}
			} else if (order == 0) {
				if (impl.getDuplicateKeys() == false) {
					if (i != 0) {
						prev.assertFailure("Key "+keyToString(prev.lastKey)+" is duplicated");
					}
				} else if (getIsLeaf() && prev.checkValue && prev.lastKeyValues.contains(getValue(impl, i))) {
					prev.assertFailure("Duplicate entry for key "+keyToString(getKey(impl, i, null))+", value "+getValue(impl, i));
				}
			}

			prev.lastKey = getKey(impl, i, null);
			// lastKeyValues collects the values of the current run of equal keys. It starts over
			// whenever the key changes, so duplicate key/value pairs are caught only within one
			// run.
			if (order != 0) {
				prev.lastKeyValues.clear();
			}
			if (getIsLeaf()) {
				prev.lastKeyValues.add(getValue(impl, i));
				prev.checkValue = true;
				prev.nItems++;
			} else {
				BTreeNode child = getChildNode(impl, i);
				// The childrenAreLeaves flag is only kept when full lazy references are used, so
				// it is checked only then.
				if (impl.usesFullLazyReferences()) {
					prev.assert_(child.getIsLeaf() == childrenAreLeaves,
									new StringBuffer().
									append("The childrenAreLeaves flag is ").
									append(childrenAreLeaves).
									append(" but child.getIsLeaf() is ").
									append(child.getIsLeaf()).toString());
				}
				child.checkValid(impl, out, prev);
				// For variable-key branches, each entry's overflow key must equal slot 0 of its
				// child's overflow keys.
				if (overflowKeys != null) {
					int[] childOverflowKeys = ((BTreeNodeVariableKey)child).getOverflowKeysInternal();
					prev.assert_(childOverflowKeys[0] == overflowKeys[i],
									"Different key 0 overflow in child");
				}
			}
		}
 		// Slots past numEntries must hold null values and -1 overflow keys.
 		for (int i = numEntries;  i < maxNodeEntries; i++) {
			prev.assert_(getValue(impl, i) == null, "Value beyond node length was not null.");
			if (overflowKeys != null) {
				prev.assert_(overflowKeys[i] == -1, "Overflow key beyond node length was not null.");
			}
		}

		// The total count is compared only at the top, after the whole tree has been walked.
		if (this == impl.getTop() && impl.size() != prev.nItems) {
			prev.assertFailure("Found " + prev.nItems + " items but size is " + impl.size());
		}

		return prev.ok;
	}

	/**
	 * Clear all of the key/value pairs for this B-Tree node.
	 * 
	 */
	final void clear(BTreeImpl impl)
	{
		dirty();
		// Entries are cleared over the old count before it is reset to zero.
		clearEntries(impl, 0, numEntries);
		numEntries = 0;
	}

	/**
	 * Clear the contents of the logical field holder object.
	 *
	 */
	public void clearContents() {
		nextLeaf = 0;
		prevLeaf = 0;
		numEntries = 0;
		flags = 0;
		keys = null;
	}

	/**
 	 * Clear entries in a B-Tree node - including key's and value's.
	 *
	 */
	private void clearEntries(BTreeImpl impl, int first, int n) {
		dirty();
		
		int last = first + n;
		for (int i = first;  i < last; i++) {
			setKey(impl, i, BTreeImpl.nullKey);
		}
		nullValues(impl, first, n);
	}

	/**
	 * Compare two keys.
	 *
	 */
	protected int compareKey(BTreeImpl impl, int thisIndex, BTreeNode node, int otherIndex) {
		fetch();
		if (thisIndex >= numEntries || otherIndex >= node.getNumEntries()) {
			throw new FatalInternalException("Bad index");
		}
		int keySize = impl.getKeySizeInternal();

		// The other node is a separate object and must be fetched before its keys array is read
		// directly.
		ObjectStore.fetch(node);
		return BTree.compareKeys(keys, thisIndex * keySize, keySize, node.getKeysInternal(), otherIndex * keySize, keySize);
	}


	/**
	 * Compare a key with an index on this node of the BTree
	 */
	protected int compareKey(BTreeImpl impl, byte[] key, int index) {
		fetch();
		// An index equal to numEntries compares as 1, so the key sorts before the empty slot past
		// the end.
		if (index < numEntries) {
			int keys_len = impl.getKeySizeInternal();
			return BTree.compareKeys(key, 0, key.length, keys, index * keys_len, keys_len);
		} else if (index == numEntries) {
			return 1;
		} else {
			throw new FatalInternalException("Bad index");
		}
	}

	/**
	 * Compare a key and value with an entry on this leaf node
	 */
	final boolean compareLeafEntry(BTreeImpl impl,
								   byte[] key,
								   boolean checkValue,
								   ObjectReference ref,
								   int index)
	{
		fetch();
		BTree.assert_(getIsLeaf(), "Not leaf");
		if (compareKey(impl, key, index) != 0) {
			return false;
		}

		if (!checkValue) {
			return true;
		}

		return compareValue(impl, index, ref);
	}

	/**
	 * Compare the value at index with ref
	 */
	protected abstract boolean compareValue(BTreeImpl impl, int index, ObjectReference ref);

	/**
	 * Example: a 4-byte key on an 8192-byte page gives entries of 8 bytes and (8192 - 12) / 8 =
	 * 1022. The result is kept even, so half of it is a whole number of entries.
	 */
	static short computeMaxEntries(int keySize, int pageSize) {
		int entrySize = keySize + 4; // 4 bytes for the value reference
		int maxEntries = (pageSize - HEADER_SIZE) / entrySize;
		BTree.assert_(maxEntries <= 0x7fff, "Too many entries");
		// Round maxEntries down to a multiple of 2
		return (short) ((maxEntries / 2) * 2);
	}

	/**
	 * Compute the maximum number of entries that can fit in a page for a given key size,
	 * assuming that the first 12 bytes are used by the header.
	 */
	protected short computeMaxEntries(BTreeImpl impl)
	{
		return computeMaxEntries(impl.getKeySizeInternal(), impl.getPageSize());
	}

	/**
 	 * Copy entries (keys + values) in a B-Tree node from one node to another
	 *
	 */
	protected void copyEntries(BTreeImpl impl, int fromIndex, BTreeNode to, int toIndex, int n) {
		fetch();
		ObjectStore.dirty(to);
		BTree.assert_(fromIndex + n <= numEntries, "Bad index");

		int keySize = impl.getKeySizeInternal();
		// System.arraycopy copies correctly even when source and destination ranges overlap within
		// one node.
		System.arraycopy(keys, fromIndex * keySize, to.keys, toIndex * keySize, n * keySize);
		copyValues(impl, fromIndex, to, toIndex, n);
	}

	/**
	 * Copy <i>n</i> values starting from <i>fromIndex</i> to <i>toIndex</i> in the node <i>to</i>
	 */
	protected abstract void copyValues(BTreeImpl impl, int fromIndex, BTreeNode to, int toIndex, int n);

	/**
	 * Mark the receiver as dirty if its object state requires it
	 */
	protected final void dirty() {
		if ((objectState & 2) != 0) {
			ObjectManager.dirty(this);
		}
	}

	/**
	 * Fetch the object (if necessary)
	 */
	protected final void fetch() {
		if (objectState < 0) {
			ObjectManager.fetch(this);
		}
	}

	/**
	 * Find the index of a key/value pair in the sorted array of node keys.
 	 *
	 * @param impl  Handle to the <code>BTreeImpl</code> that created this node.
	 * @param key  The key to search for.
	 * @param checkValue  If this is true, the value must match as well as the key
	 * @param value      Compare each value at the index with this value
	 * @param mode       The method of searching: FIND_LESS_THAN_EQUAL, FIND_EQUAL, FIND_GREATER_THAN_EQUAL, FIND_GREATER_THAN
	 *
	 * @return the matching or insertion index, or -9999 if there is none for the mode
	 */
	final int find(BTreeImpl impl, byte[] key, boolean checkValue,
				   ObjectReference value, int mode)
	{
		fetch();

		// Binary search within this node for the key
		int lo = 0;
		// An empty node gives hi = -1, so the loop exits at once with lo = 0.
		int hi = numEntries - 1;
		while (true) {
			if (lo > hi) {
				// Key not found: return the index where it should be inserted.
				if (mode == FIND_EQUAL) {
					return -9999;
				}
				// At loop exit every entry before lo is below key and any entry at lo is above it,
				// so pastKey is normally true. Example: keys 10,20,30 and key 25 give lo = 2, so
				// FIND_LESS_THAN_EQUAL returns 1 and the greater modes return 2. Key 5 gives lo =
				// 0, so FIND_LESS_THAN_EQUAL returns -1.
				boolean pastKey = !(lo < numEntries && compareKey(impl, key, lo) >= 0);
				if (mode == FIND_LESS_THAN_EQUAL) {
					return pastKey ? lo - 1 : lo;
				}
				return pastKey ? lo : lo + 1;
			}

			int i = (lo + hi) / 2;
			int order = compareKey(impl, key, i);

			if (order < 0) {
				hi = i - 1;
				continue;
			}
			if (order > 0) {
				lo = i + 1;
				continue;
			}
			// An exact key match with no value check returns that index, except FIND_GREATER_THAN,
			// which has no answer there.
			if (checkValue == false) {
				if (mode == FIND_GREATER_THAN) {
					return -9999;
				}
				return i;
			}

			// Must check value
			int found = -1;
			boolean isLeaf = getIsLeaf();

			// Check entry i and the entries with an equal key after it
			hi = i;
			while (true) {
				if (!isLeaf) {
					if (getChildNode(impl, hi).find(impl, key, true, value, FIND_EQUAL) >= 0) {
						found = hi;
						break;
					}
				} else if (compareValue(impl, hi, value)) {
					found = hi;
					break;
				}
				if (hi + 1 >= numEntries || compareKey(impl, key, hi + 1) != 0) {
					break;
				}
				hi++;
			}

			// Check for entries which occur before i
			if (found < 0) {
				for (lo = i - 1; lo >= 0; lo--) {
					int order2 = compareKey(impl, key, lo);
					if (!isLeaf && getChildNode(impl, lo).find(impl, key, true, value, FIND_EQUAL) >= 0) {
						found = lo;
						break;
					}
					if (order2 != 0) {
						break;
					}
					if (compareValue(impl, lo, value)) {
						found = lo;
						break;
					}
				}
			}

			if (found >= 0) {
				if (mode == FIND_GREATER_THAN) {
					return -9999;
				}
				return found;
			}
			// No value matched. FIND_LESS_THAN_EQUAL returns the index where the backward scan
			// stopped (-1 if it ran off the start). The greater modes return the last equal-key
			// entry the forward scan reached.
			switch (mode) {
				case FIND_LESS_THAN_EQUAL:
					return lo;
				case FIND_EQUAL:
					return -9999;
				case FIND_GREATER_THAN_EQUAL:
				case FIND_GREATER_THAN:
					return hi;
				default:
					continue;
			}
		}
	}


	/**
	 * Find the leaf entry which starts with key on this node. We assume that only
	 * one entry starts with key on a given node.
	 *
	 * @return the index that is greater than or equal to (or equal to) key
	 */
	int findSubstringMatch(BTreeImpl impl, int index, byte[] substring, boolean caseInsensitive)
	{
		// Nodes with fixed-size keys never support prefix matching, so this always throws.
		throw new FatalInternalException("findSubstringMatch called on BTree with fixed sized keys");
	}

	/**
	 * Write the persistent data (non-transient) fields directly to the ODI database.
	 *
	 */
	public void flushContents(GenericObject go) {
		// Field numbers 1 to 4 follow the order of the fields array; the keys array is not written
		// here.
		go.setIntField(1, nextLeaf, classInfo);
		go.setIntField(2, prevLeaf, classInfo);
		go.setShortField(3, numEntries, classInfo);
		go.setShortField(4, flags, classInfo);
	}

	public final BTreeNode getChildNode(BTreeImpl impl, int index)
	{
		fetch();
		return impl.resolveBTreeNodeLazyRef(getNonLeafLazyValue(impl, index), getChildrenAreLeaves());
	}

	final boolean getChildrenAreLeaves() {
		fetch();
		if ((flags & CHILDREN_ARE_LEAVES) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean getIsLeaf() {
		fetch();
		// Check if bit set
		if ((flags & IS_LEAF) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Return the key which starts at keys[index]
	 */
	protected byte[] getKey(BTreeImpl impl, int index, byte[] tempKeyBytes) {
		fetch();
		BTree.assert_(index < numEntries, "Bad index");

		int keys_len = impl.getKeySizeInternal();

		return BTree.dupKey(keys, index * keys_len, keys_len, tempKeyBytes);
	}

	protected final byte[] getKeysInternal() {
		return keys;
	}

	public final BTreeNode getNextLeaf(BTreeImpl impl) 
	{
		fetch();
		return impl.resolveBTreeNodeLazyRef(nextLeaf, true);
	}

	final int getNextLeafRef() {
		fetch();
		return nextLeaf;
	}

	/**
	 * Return the non-leaf value (slot number) at index.
	 */
	protected abstract int getNonLeafLazyValue(BTreeImpl impl, int index);

	public final int getNumEntries() {
		fetch();
		return (int) numEntries;
	}

	final BTreeNode getPrevLeaf(BTreeImpl impl) 
	{
		fetch();
		return impl.resolveBTreeNodeLazyRef(prevLeaf, true);
	}

	final int getPrevLeafRef() {
		fetch();
		return prevLeaf;
	}

	protected abstract Object getValue(BTreeImpl impl, int index);
	

	protected BTreeNode init(BTreeImpl impl, boolean isLeaf, boolean childrenAreLeaves) {
		flags = 0;
		if (isLeaf) {
			flags |= IS_LEAF;
		}
		// CHILDREN_ARE_LEAVES is recorded only with full lazy references; otherwise it always
		// stays clear.
		if (childrenAreLeaves && impl.usesFullLazyReferences()) {
			flags |= CHILDREN_ARE_LEAVES;
		}
		return this;
	}

	/**
	 * Initialize the top node of the tree.
	 *
	 * This chooses the derived BTreeNode class that fits the key size.
	 * 
	 */
	static void initTopNode(BTreeImpl impl)
	{
		ObjectManager om = (ObjectManager)Segment.of(impl).getSession();

		BTreeNode top;
		boolean fixedSizeKeys = impl.getFixedSizeKeys();
		int keySize = impl.getKeySizeInternal();
		boolean fullRef = om.supportsFullLazyReferences();
	
		// Only 4- and 8-byte fixed keys have dedicated node classes. Any other size switches to
		// variable keys with 28-byte slots.
		if (fixedSizeKeys && keySize == 4) {
			if (fullRef) {
				top = new BTreeNode4ByteKeyFullReferences();
			} else {
				top = new BTreeNode4ByteKey();
			}
		} else if (fixedSizeKeys && keySize == 8) {
			if (fullRef) {
				top = new BTreeNode8ByteKeyFullReferences();
			} else {
				top = new BTreeNode8ByteKey();
			}
		} else {
			fixedSizeKeys = false;
			keySize = 28;
			if (fullRef) {
				top = new BTreeNode28ByteVariableKeyFullReferences();
			} else {
				top = new BTreeNode28ByteVariableKey();
			}
		}
		impl.init(top, fixedSizeKeys, keySize);
	}

	/**
	 * Initialize the contents of a logical field-holder object
	 * using the value of this ODI object's fields in the database.
	 */
	public void initializeContents(GenericObject go) {
		// Field numbers match the order of the fields array and flushContents.
		nextLeaf = go.getIntField(1, classInfo);
		prevLeaf = go.getIntField(2, classInfo);
		numEntries = go.getShortField(3, classInfo);
		flags = go.getShortField(4, classInfo);
	}

	/**
	 * Insert a key/value entry in this node
	 *
	 * @param impl  Handle to the <code>BTreeImpl</code> that created this node.
	 * @param key  The key to be inserted.
	 * @param value  The value to be inserted.
	 * @param insertIndex  The index in keys array where the key is to be inserted.
	 *
	 * @return true if the value was successfully inserted
	 */
	final boolean insert(BTreeImpl impl,
						 byte[] key, ObjectReference value,
						 int insertIndex)
	{
		fetch();
		// A full node is left untouched and false is returned.
		if (numEntries == impl.getMaxNodeEntries()) {
			return false;
		}

		BTree.assert_(insertIndex <= numEntries, "Bad index");

		dirty();

		// Shift right by one while numEntries still has its old value, so the copyEntries range
		// check (fromIndex + n <= numEntries) holds.
		if (insertIndex < numEntries) {
			copyEntries(impl, insertIndex, this, insertIndex+1, numEntries - insertIndex);
		}

		setValue(impl, insertIndex, value);
		numEntries++;
  
		if (getIsLeaf()) {
			setKey(impl, insertIndex, key);
		} else {
			// In a branch the value refers to a child node, and the branch key is a copy of that
			// child's first key slot.
			BTreeNode leaf = (BTreeNode)impl.om.findObject(value);
			int leafRef = impl.getLazyRef(leaf);
			updateKey(impl, insertIndex, leaf);

			// Only leaf children take part in the leaf chain, so only they need their sibling
			// links spliced in.
			if (!leaf.getIsLeaf()) {
				return true;
			}
			BTree.assert_(numEntries > 1 || this == impl.getTop(), "No other leaves");
			// Appended at the end: link the new leaf after its left neighbour. The neighbour's old
			// next link keeps the chain connected across parents.
			if (insertIndex == numEntries - 1) {
				// The only entry in the node has no neighbour here to link against; the assertion
				// allows this only for the top node.
				if (insertIndex == 0) {
					return true;
				}
				int leafIndex = getNonLeafLazyValue(impl, insertIndex-1);
				BTreeNode insertAfterLeaf = impl.resolveBTreeNodeLazyRef(leafIndex, true);
				leaf.setPrevLeafRef(leafIndex);
				leaf.setNextLeafRef(insertAfterLeaf.getNextLeafRef());
				if (insertAfterLeaf.getNextLeafRef() != -1) {
					insertAfterLeaf.getNextLeaf(impl).setPrevLeafRef(leafRef);
				}
				insertAfterLeaf.setNextLeafRef(leafRef);
			} else {
				int leafIndex = getNonLeafLazyValue(impl, insertIndex + 1);
				BTreeNode insertBeforeLeaf =
					impl.resolveBTreeNodeLazyRef(leafIndex, true);
				leaf.setPrevLeafRef(insertBeforeLeaf.getPrevLeafRef());
				leaf.setNextLeafRef(leafIndex);
				if (insertBeforeLeaf.getPrevLeafRef() != -1) {
					insertBeforeLeaf.getPrevLeaf(impl).setNextLeafRef(leafRef);
				}
				insertBeforeLeaf.setPrevLeafRef(leafRef);
			}
		}
		return true;
	}

	protected abstract boolean isCompatible(BTreeImpl impl, boolean isLeaf);

	protected KeyByteIterator keyByteIterator(BTreeImpl impl, int index) {
		return new KeyByteIterator(impl, this, index);
	}

	static class KeyByteIterator extends ByteIterator {
		protected BTreeNode node;
		protected int keySize;
		protected int startOffset;
		protected int pos;

		protected KeyByteIterator(BTreeImpl impl, BTreeNode node, int index) {
			this.keySize = impl.getKeySizeInternal();
			reset(node, index);
		}

		public boolean hasNext() {
			return pos < keySize;
		}

		public byte next() {
			if (pos >= keySize) {
				throw new NoSuchElementException();
			}
			// Reads the node's current keys array on every call; reset fetches the node first.
			return node.getKeysInternal()[startOffset + pos++];
		}

		protected void reset(BTreeNode node, int index) {
			this.node = node;
			this.startOffset = index * keySize;
			pos = 0;
			ObjectStore.fetch(node);
		}
	}

	private static String keyToString(byte[] key) {
		// Two hex digits per byte after "0x". Example: bytes 0x0A, 0xFF give "0x0aff".
		StringBuffer result = new StringBuffer(2 + (key.length * 2));
		result.append("0x");
		for (int i = 0;  i < key.length;  i++) {
			int b = key[i] & 0xff;
			result.append(Character.forDigit(b >>> 4, 16));
			result.append(Character.forDigit(b & 0xf, 16));
		}
		return result.toString();
	}

	final void moveEntries(BTreeImpl impl, int fromIndex, BTreeNode toNode, int toIndex, int n) {

		fetch();
		ObjectStore.dirty(toNode);
		
		BTree.assert_(this != toNode, "Move to this");

		// Must first move old entries in case regions overlap
		if (toNode.numEntries > toIndex) {
			toNode.copyEntries(impl, toIndex, toNode, toIndex + n, toNode.numEntries - toIndex);
		}
		copyEntries(impl, fromIndex, toNode, toIndex, n);

		// Close the gap left in this node, then clear the vacated tail entries
		if (fromIndex + n < numEntries) {
			copyEntries(impl, fromIndex + n, this, fromIndex,
						numEntries - fromIndex - n);
		}
		clearEntries(impl, numEntries - n, n);

		numEntries -= n;
		toNode.numEntries += n;
	}

	protected abstract BTreeNode newNode(BTreeImpl impl, boolean isLeaf, boolean childrenAreLeaves);

	protected abstract String newNodeClassName(BTreeImpl impl, boolean isLeaf);

	/**
	 * Set values <i>first</i> to <i>first + n</i> to null
	 */
	protected abstract void nullValues(BTreeImpl impl, int first, int n);

	final void printContents(BTreeImpl impl, PrintStream out, int level)
	{
		fetch();
		byte[] keyBuf = new byte[impl.getKeySizeInternal()];
		if (getIsLeaf()) {
			for (int i = 0; i < level; i++) {
				out.print("  ");
			}
			out.println("Prev: ("+(prevLeaf == -1 ? "null" : String.valueOf(prevLeaf))+")");
		}
		for (int i = 0; i < numEntries; i++) {
			for (int j = 0; j < level; j++) {
				out.print("  ");
			}
			out.print(i + ": " + keyToString(getKey(impl, i, keyBuf)));
			if (getIsLeaf()) {
				out.println(" => " + getValue(impl, i));
			} else {
				int nonLeafValue = getNonLeafLazyValue(impl, i);
				out.println(" => (" + nonLeafValue + ")");
				impl.resolveBTreeNodeLazyRef(nonLeafValue, getChildrenAreLeaves())
					.printContents(impl, out, level + 1);
			}
		}
		if (getIsLeaf()) {
			for (int i = 0; i < level; i++) {
				out.print("  ");
			}
			out.println("Next: ("+(nextLeaf == -1 ? "null" : String.valueOf(nextLeaf))+")");
		}
	}

	/**
	 * Remove the entry at index from a sorted array of keys.
	 *
	 */
	protected void remove(BTreeImpl impl, int index)
	{
		dirty();
		// Before a branch entry is dropped, a leaf child is unlinked from its neighbours (-1 means
		// no neighbour) and the child node is deallocated.
		if (!getIsLeaf()) {
			BTreeNode child = getChildNode(impl, index);
			if (child.getIsLeaf()) {
				if (child.getPrevLeafRef() != -1) {
					child.getPrevLeaf(impl).setNextLeafRef(child.getNextLeafRef());
				}
				if (child.getNextLeafRef() != -1) {
					child.getNextLeaf(impl).setPrevLeafRef(child.getPrevLeafRef());
				}
			}
			impl.deallocateNode(child);
		}
		if (numEntries > index + 1) {
			copyEntries(impl, index + 1, this, index, numEntries-index-1);
		}

		// After the shift left, the last used slot holds a stale copy, so it is cleared before the
		// count drops.
		clearEntries(impl, numEntries - 1, 1);
		numEntries--;
	}

	/**
	 * Sets or clears the childrenAreLeaves field
	 */
	final void setChildrenAreLeaves(BTreeImpl impl, boolean childrenAreLeaves) {
		fetch();
		// Without full lazy references the flag is never kept, matching init.
		if (!impl.usesFullLazyReferences()) {
			// Ignore this call
			return;
		}
		dirty();
		if (childrenAreLeaves) {
			flags |= CHILDREN_ARE_LEAVES;
		} else {
			flags &= ~CHILDREN_ARE_LEAVES;
		}
	}

	protected void setKey(BTreeImpl impl, int index, byte[] key) {
		dirty();

		int keys_len = impl.getKeySizeInternal();
		BTree.copyKey(key, 0, BTree.keyLength(key), keys, index * keys_len, keys_len);
	}

	protected final void setKeysInternal(byte[] keys) {
		this.keys = keys;
	}
	
	final void setNextLeaf(BTreeImpl impl, BTreeNode nextLeaf) {
		dirty();
		this.nextLeaf = impl.getLazyRef(nextLeaf);
	}

	final void setNextLeafRef(int nextLeaf) {
		dirty();
		this.nextLeaf = nextLeaf;
	}

	/**
	 * Set the non-leaf lazy value at index
	 */
	protected abstract void setNonLeafLazyValue(BTreeImpl impl, int index, int value);

	final void setNumEntries(short numEntries) {
		dirty();
		this.numEntries = numEntries;
	}

	final void setPrevLeaf(BTreeImpl impl, BTreeNode prevLeaf)
	{
		dirty();
		this.prevLeaf = impl.getLazyRef(prevLeaf);
	}

	final void setPrevLeafRef(int prevLeaf) {
		dirty();
		this.prevLeaf = prevLeaf;
	}

	protected abstract void setValue(BTreeImpl impl, int index, ObjectReference value);
	

	/**
	 * Update the key[index] with the first key in newNode.
	 */
	protected void updateKey(BTreeImpl impl, int index, BTreeNode newNode)
	{
		dirty();

		int keys_len = impl.getKeySizeInternal();

		System.arraycopy(newNode.keys, 0, keys, index * keys_len, keys_len);
	}
}
