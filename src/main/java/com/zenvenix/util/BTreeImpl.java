/*
 * Stores byte-array keys mapped to persistent object references in a B-tree whose nodes live in
 * the same cluster as the tree. Lookups descend from the top node using less-than-or-equal matches
 * in inner nodes and exact or insertion-point matches in leaves. Inserts recurse down through the
 * private put, and a full node first tries to shift entries into a sibling and otherwise splits,
 * with the split-off sibling handed back to the parent. A split of the top node adds a level.
 * Removes recurse the same way and fix underflow by borrowing from or merging into a sibling, and
 * drop a level when the top keeps one child. The persistent fields are copied to and from a
 * GenericObject by field number, and transient session state is set up once by
 * maybeSetTransientFields.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.imp.ICPlusPlus;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.io.PrintStream;

/**
 * Persistent B-tree implementation.
 */
public final class BTreeImpl extends BTree implements IPersistent, IPersistentHooks {
	/**
	 * Page size used by the three-argument constructor; each node is migrated with the tree's
	 * pageSize.
	 */
	static final short DEFAULT_PAGE_SIZE = 4096;
	/**
	 * Zero-length placeholder key for the two entries of a new top node; updateKey replaces each
	 * one with the child's first key right after the insert.
	 */
	static final byte[] nullKey = new byte[0];
        
	/**
	 * Sized to keySize bytes in maybeSetTransientFields, which also uses its non-null state as the
	 * sign that the transient fields are already set.
	 */
	private transient byte[] keyBuffer;
	private transient Cluster cluster;
	public transient ObjectManager om;
	private transient int leafNodeAFTypecode;
	private transient int nonLeafNodeAFTypecode;
	private transient boolean usesFullLazyReferences;
        
	/**
	 * Per-call state set by the recursive put and read by the outer put after the descent: whether
	 * a matching leaf entry was found and its value before any update.
	 */
	private transient boolean putFoundEntry;
	private transient Object valueBeforePut;
	/**
	 * Holds an object that had no reference yet during a unique-key insert, so it is migrated only
	 * after a leaf shows the key is absent.
	 */
	private transient Object insertUniqueKeyObject;
        
	private transient ObjectReference ref;
	public transient byte objectState;
        
	private static final ClassInfo classInfo =
		ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeImpl"));
        
	/**
	 * Persistent fields; each is copied under a fixed field number in flushContents and
	 * initializeContents, and the two methods must keep the same numbering.
	 */
	private int size;
	private int modifications;
	private BTreeNode top;
	private BTreeNode freeNode;
	private short pageSize;
	private short maxNodeEntries;
	private byte keySize;
	private boolean fixedSizeKeys;
	private boolean duplicateKeys;
	private byte extraByte;
	private int extraInt1;
	private int extraInt2;
	private Object extraObject1;
	private Object extraObject2;
	/**
	 * Statistics shown by printStats; most are only incremented while the size is being
	 * maintained.
	 */
	private int inserts;
	private int overflows;
	private int nodesAllocated;
	private int nodesAllocatedFromCache;
	private int heightIncreases;
	private int removes;
	private int underflows;
	private int nodesReturned;
	private int heightDecreases;
	private int keyOverflows;
    
	// F L A G S
	private static final int CONTAINS_PEERS = 0x1;
	/**
	 * Bit flags kept in extraInt1, tested by getContainsPeers and isSizeMaintainedInternal.
	 */
	private static final int DONT_MAINTAIN_SIZE = 0x2; 
    
	/**
	 * Leaves every field at its default; the persistent contents are filled in later by
	 * initializeContents.
	 */
	public BTreeImpl(ClassInfo info) {
	}
    
	public BTreeImpl(Placement placement, int keySize, int flags) {
		this(placement, keySize, flags, DEFAULT_PAGE_SIZE);
	}
    
	/**
	 * The range checks run before the narrowing casts, so a page size above 32767 or a key size
	 * above 127 fails the assertion instead of wrapping.
	 */
	public BTreeImpl(Placement placement, int keySize, int flags, int pageSize) {
		assert_(pageSize <= Short.MAX_VALUE, "Page size too big");
		this.pageSize = (short)pageSize;
		assert_(keySize <= Byte.MAX_VALUE, "Key size too big");
		this.keySize = (byte)keySize;
		// Flag FIXED_SIZE_KEYS selects fixed-size keys and DUPLICATE_KEYS allows duplicate keys.
		this.fixedSizeKeys = ((flags & FIXED_SIZE_KEYS) != 0);
		this.duplicateKeys = ((flags & DUPLICATE_KEYS) != 0);
		// The tree is migrated to the placement before the top node is built, so init can look up
		// the tree's cluster with Cluster.of(this).
		ObjectStore.migrate(this, placement, false);
		BTreeNode.initTopNode(this);
	}
    
	public final ObjectReference ODIgetRef() { return ref; }
	public final byte ODIgetState() { return objectState; }
	public final void ODIsetRef(ObjectReference ref) { this.ref = ref; }
	public final void ODIsetState(byte state) { objectState = state; }
    
	/**
	 * Reuses the single cached free node when size is maintained and the node is compatible with
	 * the requested kind; otherwise a new node is created from the top node and migrated into this
	 * cluster with pageSize.
	 */
	private BTreeNode allocateNode(boolean isLeaf, boolean childrenAreLeaves) {
		boolean maintainSize = isSizeMaintainedInternal();
		if (maintainSize) {
			ObjectStore.dirty(this);
			nodesAllocated++;
		}
		if ((freeNode != null) && maintainSize &&
			freeNode.isCompatible(this, isLeaf)) {
			BTreeNode node = freeNode;
			freeNode = null;
			// A reused node still holds its old entries, so its count is reset to zero and its
			// childrenAreLeaves setting is reapplied.
			node.setNumEntries((short)0);
			node.setChildrenAreLeaves(this, childrenAreLeaves);
			nodesAllocatedFromCache++;
			return node;
		}
		BTreeNode node = top.newNode(this, isLeaf, childrenAreLeaves);
		ObjectManager.migrate(node, cluster, false, pageSize);
		return node;
	}
    
	/**
	 * Throws once the tree is no longer persistent, for example after the transaction that created
	 * it was aborted.
	 */
	private void checkPersistent() {
		if (!ObjectStore.isPersistent(this)) {
			throw new ObjectNotFoundException(
				"Attempt to use a B-tree that was created in an aborted " +
				"transaction or after the database containing it was " +
				"closed with retainAsTransient set to true."
			);
		}
	}
    
	public boolean checkValid(PrintStream ps) {
		fetch();
		checkPersistent();
		return top.checkValid(this, ps, null);
	}
    
	/**
	 * Remove all of the entries from the B-tree.
	 */
	public void clear() {
		// After the recursive clear, an inner top node has no children left, so it is replaced
		// with a fresh empty leaf. Allocating before deallocating lets the dead top fill the
		// free-node cache slot that allocateNode may have just emptied.
		ObjectStore.dirty(this);
		checkPersistent();
		clear(top);
		if (!top.getIsLeaf()) {
			BTreeNode newTop = allocateNode(true, false);
			BTreeNode deadTop = top;
			top = newTop;
			deallocateNode(deadTop);
		}
		modifications++;
		size = 0;
	}
    
	/**
	 * Post-order: each child is emptied before it is deallocated, and the given node itself is
	 * only cleared, never deallocated, so the caller decides what to do with it.
	 */
	private void clear(BTreeNode node) {
		ObjectStore.dirty(this);
		if (!node.getIsLeaf()) {
			for (int i = 0; i < node.getNumEntries(); i++) {
				BTreeNode childNode = node.getChildNode(this, i);
				clear(childNode);
				deallocateNode(childNode);
			}
		}
		node.clear(this);
	}
    
	/**
	 * Clear the contents of this B-tree.
	 */
	public void clearContents() {
		// Resets every persistent field, while transient fields such as keyBuffer and om keep
		// their values.
		size = 0;
		modifications = 0;
		top = null;
		freeNode = null;
		pageSize = 0;
		maxNodeEntries = 0;
		keySize = 0;
		fixedSizeKeys = false;
		duplicateKeys = false;
		extraByte = 0;
		extraInt1 = 0;
		extraInt2 = 0;
		extraObject1 = null;
		extraObject2 = null;
		inserts = 0;
		overflows = 0;
		nodesAllocated = 0;
		nodesAllocatedFromCache = 0;
		heightIncreases = 0;
		removes = 0;
		underflows = 0;
		nodesReturned = 0;
		heightDecreases = 0;
		keyOverflows = 0;
	}
    
	/**
	 * Counts entries by going down the first child of each inner node to the leftmost leaf, then
	 * following next-leaf lazy references until the value -1, summing each leaf's entry count.
	 */
	private void computeSize() {
		// Find first leaf node
		BTreeNode node = top;
		while (!node.getIsLeaf()) {
			node = node.getChildNode(this, 0);
		}
		size = 0;    
		for(;;) {
			// A leaf that was hollow before this scan is evicted back to hollow once its next
			// reference has been read, so a full scan does not leave every such leaf loaded; the
			// last leaf is not evicted.
			boolean evict = (node.ODIgetState() < 0);
			size += node.getNumEntries();
			int nextLeaf = node.getNextLeafRef();
			if (nextLeaf == -1) {
				return;
			}
			if (evict) {
				ObjectStore.evict(node, ObjectStore.RETAIN_HOLLOW);
			}
			node = resolveBTreeNodeLazyRef(nextLeaf, true);
		}
	}
    
	public boolean contains(byte[] key, Object object) {
		fetch();
		checkPersistent();
		assert_(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
        
		ObjectReference objRef;
		// A null object is matched through the factory's null reference; a non-null object with no
		// reference cannot be in the tree, so the method returns false without searching.
		if (object == null) {
			objRef = om.objRefFactory.getNull(); 
		} else {
			objRef = om.findObjRef(object, false);
			if (objRef == null) {
				return false;
			}
		}
        
		BTreeNode node = top;
		for (;;) {
			boolean isLeaf = node.getIsLeaf();
			// Inner nodes pick the last separator at or below the key, and leaves require an exact
			// key that also matches objRef.
			int index = node.find(this, key, true /* matchReference */, objRef, 
				(isLeaf) ? BTreeNode.FIND_EQUAL : BTreeNode.FIND_LESS_THAN_EQUAL);
			if (index < 0) {
				return false;
			}
			if (isLeaf) {
				return true;
			}
			node = node.getChildNode(this, index);
		}
	}
    
	public boolean containsKey(byte[] key) {
		fetch();
		checkPersistent();
		assert_(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
        
		BTreeNode node = top;
		for (;;) {
			boolean isLeaf = node.getIsLeaf();
			int index = node.find(this, key, false /* matchReference */
				, null /* objectReference */, (isLeaf) ? BTreeNode.FIND_EQUAL : BTreeNode.FIND_LESS_THAN_EQUAL); 
			if (index < 0) {
				return false;
			}
			if (isLeaf) {
				return true;
			}
			node = node.getChildNode(this, index);
		}
	}
    
	/**
	 * Sets the entry count to -1000 and clears both leaf links, then keeps the node as the single
	 * cached free node when that slot is empty and size is maintained; otherwise the node is
	 * destroyed.
	 */
	void deallocateNode(BTreeNode node) {
		boolean maintainSize = isSizeMaintainedInternal();
		if (maintainSize) {
			ObjectStore.dirty(this);
			nodesReturned++;
		}
		node.setNumEntries((short)-1000);
		node.setNextLeafRef(-1);
		node.setPrevLeafRef(-1);
		if ((freeNode == null) && maintainSize) {
			freeNode = node;
		} else {
			ObjectStore.destroy(node);
		}
	}
    
	private void fetch() {
		// A negative objectState marks this tree as hollow, so its fields are loaded before use.
		if (objectState < 0) {
			ObjectManager.fetch(this);
		}
	}
    
	public void flushContents(GenericObject o) {
		// Field numbers 1 through 24 follow the declaration order of the persistent fields and
		// match initializeContents.
		o.setIntField(1, size, classInfo);
		o.setIntField(2, modifications, classInfo);
		o.setClassField(3, top, classInfo);
		o.setClassField(4, freeNode, classInfo);
		o.setShortField(5, pageSize, classInfo);
		o.setShortField(6, maxNodeEntries, classInfo);
		o.setByteField(7, keySize, classInfo);
		o.setBooleanField(8, fixedSizeKeys, classInfo);
		o.setBooleanField(9, duplicateKeys, classInfo);
		o.setByteField(10, extraByte, classInfo);
		o.setIntField(11, extraInt1, classInfo);
		o.setIntField(12, extraInt2, classInfo);
		o.setClassField(13, extraObject1, classInfo);
		o.setClassField(14, extraObject2, classInfo);
		o.setIntField(15, inserts, classInfo);
		o.setIntField(16, overflows, classInfo);
		o.setIntField(17, nodesAllocated, classInfo);
		o.setIntField(18, nodesAllocatedFromCache, classInfo);
		o.setIntField(19, heightIncreases, classInfo);
		o.setIntField(20, removes, classInfo);
		o.setIntField(21, underflows, classInfo);
		o.setIntField(22, nodesReturned, classInfo);
		o.setIntField(23, heightDecreases, classInfo);
		o.setIntField(24, keyOverflows, classInfo);
	}
    
	public Object get(byte[] key)
		throws BTreeEntryNotFoundException {
		fetch();
		checkPersistent();
		assert_(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
        
		BTreeNode node = top;
		for (;;) {
			boolean isLeaf = node.getIsLeaf();
			int index = node.find(this, key, false /* matchReference */
				, null /* objectReference */, (isLeaf) ? BTreeNode.FIND_EQUAL : BTreeNode.FIND_LESS_THAN_EQUAL); 
			if (index < 0) {
				throw new BTreeEntryNotFoundException();
			}
			// In an inner node the value at the index is the child node, which becomes the next
			// node to search.
			Object o = node.getValue(this, index);
			if (isLeaf) {
				return o;
			}
			else {
				node = (BTreeNode)o;
			}
		}
	}
    
	public boolean getContainsPeers() {
		fetch();
		return ((extraInt1 & CONTAINS_PEERS) != 0);
	}
    
	boolean getDuplicateKeys() {
		fetch();
		return duplicateKeys;
	}
    
	boolean getFixedSizeKeys() {
		fetch();
		return fixedSizeKeys;
	}
    
	public int getKeySize() {
		fetch();
		return keySize;
	}
    
	/**
	 * Reads keySize without fetch, for callers that have already loaded the tree.
	 */
	final int getKeySizeInternal() {
		return keySize;
	}
    
	public int getLazyRef(Object o) {
		fetch();
		return om.getLocalLazyRef(o);
	}
    
	int getMaxNodeEntries() {
		fetch();
		return maxNodeEntries;
	}
    
	int getModifications() {
		fetch();
		return modifications;
	}
    
	int getPageSize() {
		fetch();
		return pageSize;
	}
    
	public BTreeNode getTop() {
		fetch();
		return top;
	}
    
	public boolean hasFixedSizeKeys() {
		ObjectStore.fetch(this);
		return fixedSizeKeys;
	}
    
	/**
	 * Counted only while size is maintained, like the other statistics.
	 */
	void incrKeyOverflows() {
		if (isSizeMaintainedInternal()) {
			ObjectStore.dirty(this);
			keyOverflows++;
		}
	}
    
	/**
	 * top and keySize are set before maybeSetTransientFields because it sizes keyBuffer from
	 * keySize and asks the top node for node class names; maxNodeEntries is computed only after
	 * that setup.
	 */
	void init(BTreeNode node, boolean fixedSizeKeys, int keySize) {
		this.top = node;
		this.fixedSizeKeys = fixedSizeKeys;
		assert_(keySize <= Byte.MAX_VALUE, "Key size too big");
		this.keySize = (byte)keySize;
		ObjectManager.migrate(node, Cluster.of(this), false, pageSize);
		maybeSetTransientFields();
		maxNodeEntries = node.computeMaxEntries(this);
		node.init(this, true, false);
	}
        
	public void initializeContents(GenericObject o) {
		size =  o.getIntField(1, classInfo);
		modifications =  o.getIntField(2, classInfo);
		top =  (BTreeNode)o.getClassField(3, classInfo);
		freeNode =  (BTreeNode)o.getClassField(4, classInfo);
		pageSize =  o.getShortField(5, classInfo);
		maxNodeEntries =  o.getShortField(6, classInfo);
		keySize =  o.getByteField(7, classInfo);
		fixedSizeKeys =  o.getBooleanField(8, classInfo);
		duplicateKeys =  o.getBooleanField(9, classInfo);
		extraByte =  o.getByteField(10, classInfo);
		extraInt1 =  o.getIntField(11, classInfo);
		extraInt2 =  o.getIntField(12, classInfo);
		extraObject1 =  o.getClassField(13, classInfo);
		extraObject2 =  o.getClassField(14, classInfo);
		inserts =  o.getIntField(15, classInfo);
		overflows =  o.getIntField(16, classInfo);
		nodesAllocated =  o.getIntField(17, classInfo);
		nodesAllocatedFromCache =  o.getIntField(18, classInfo);
		heightIncreases =  o.getIntField(19, classInfo);
		removes =  o.getIntField(20, classInfo);
		underflows =  o.getIntField(21, classInfo);
		nodesReturned =  o.getIntField(22, classInfo);
		heightDecreases =  o.getIntField(23, classInfo);
		keyOverflows =  o.getIntField(24, classInfo);
	}
    
	/**
	 * Inserts an entry when the caller knows that the value being
	 * inserted is not already in the B-tree.
	 */
	public void insertKnownNewValue(byte[] key, Object object) {
		fetch();
		// Passing insertKnownNewValue as true skips the leaf comparison when duplicates are
		// allowed, so the entry is always added as new.
		put(key, object, duplicateKeys, false, true);
	}
    
	/**
	 * Tries to make room in a full node by shifting entries into its emptier neighbour under the
	 * same parent, then inserts the key there. It returns false, changing nothing, when both
	 * neighbours are full.
	 */
	private boolean insertRebalance(BTreeNode parent, int parentIndex,
		BTreeNode node, byte[] key,	ObjectReference objectRef, int index) {
		ObjectStore.dirty(this);
		BTreeNode sibling1 = null;
		// A missing neighbour is counted as full, so it can never be chosen.
		int sibling1NumEntries = maxNodeEntries;
		if (parentIndex != 0) {
			sibling1 = parent.getChildNode(this, parentIndex - 1);
			sibling1NumEntries = sibling1.getNumEntries();
		}
		BTreeNode sibling2 = null;
		int sibling2NumEntries = maxNodeEntries;
		if (parentIndex != parent.getNumEntries() - 1) {
			sibling2 = parent.getChildNode(this, parentIndex + 1);
			sibling2NumEntries = sibling2.getNumEntries();
		}
        
		if ((sibling1NumEntries == maxNodeEntries) && 
			(sibling2NumEntries == maxNodeEntries)) {
			return false;
		}
		// Move entries from node to sibling 
		BTreeNode sibling = (sibling1NumEntries < sibling2NumEntries) ?
			sibling1 : sibling2;
		// Moves about half of the free space in the sibling: with maxNodeEntries 10 and a sibling
		// of 6 entries, n is (11 - 6) / 2 = 2.
		int n = ((1 + maxNodeEntries) - sibling.getNumEntries()) / 2;
        
		// Special case optimization.  Don't bother to either move the most
		// recently added entry or make room for the new entry.  Instead,
		// just use this as our new node and add the entry in it.
                
		if ((n == 1) && (sibling == sibling2) && (index == maxNodeEntries)) {
			// When only one entry would move and the new key would be the last of the node, the
			// key goes to position 0 of the next sibling, and no existing entry is moved.
			node = sibling2;
			parentIndex++;
			index=0;
		}
		else if ((n == 1) && (sibling == sibling1) && (index == 0)) {
			node = sibling1;
			parentIndex--;
			index=sibling1.getNumEntries();
		}
		else {
			// If previous sibling is the sibling, then move entries from the
			// beginning of the node to the end of the previous sibling.
                
			if (sibling == sibling1) {
				// The first n entries of the node are appended to the previous sibling, so the
				// node's first key changes and its separator in the parent is refreshed.
				node.moveEntries(this,
					0,
					sibling1,
					sibling1.getNumEntries(),
					n
					);
				parent.updateKey(this, parentIndex, node);
				// Example: n 2, index 1 gives -1, so the key belongs to the previous sibling; if
				// that sibling now has 8 entries, the index becomes -1 + 8 = 7.
				index -= n;
				if (index < 0) {
					node = sibling1;
					parentIndex--;
					index += sibling1.getNumEntries();
				}
			}
			else {
				// Move entries from the end of the node to the beginning of
				// the next sibling
				node.moveEntries(this,
					node.getNumEntries() - n,
					sibling2,
					0,
					n
					);
				// The next sibling gets new first entries, so its separator at parentIndex + 1 is
				// refreshed.
				parent.updateKey(this, parentIndex + 1, sibling2);
				// Example: maxNodeEntries 10, n 2, index 9 is above 8, so the key goes to the next
				// sibling at 9 + 2 - 10 = 1, after the two moved entries' first one.
				if (index > maxNodeEntries - n) {
					node = sibling2;
					parentIndex++;
					index += n - maxNodeEntries;
				}
			}
		}
		assert_(index >= 0, "Bad index");
		assert_(node.insert(this, key, objectRef, index), "Insert failed");
		// An insert at position 0 changes the node's first key, so the parent separator must
		// follow.
		if (index == 0) {
			parent.updateKey(this, parentIndex, node);
		}
		return true;
	}
        
	/**
	 * Splits a full node by moving its upper half into a newly allocated sibling, inserts the key
	 * on the correct side and returns the sibling, which the caller must add to the parent.
	 */
	private BTreeNode insertSplit(BTreeNode parent, int parentIndex,
		BTreeNode node, byte[] key,	ObjectReference objectRef, int index) {
		ObjectStore.dirty(this);
		boolean isLeaf = node.getIsLeaf();
		BTreeNode sibling = allocateNode(isLeaf, 
			isLeaf ? false : node.getChildNode(this, 0).getIsLeaf());
		// With maxNodeEntries 10, entries 5 to 9 move and 5 stay; with 11, entries 6 to 10 move
		// and 6 stay.
		int half = maxNodeEntries / 2;
		node.moveEntries(this,
			maxNodeEntries - half,
			sibling,
			0,
			half
			);
		int numEntries = node.getNumEntries();
		// A position at or past the entries kept falls in the sibling: with 5 kept, index 7
		// becomes sibling index 2.
		if (index >= numEntries) {
			node = sibling;
			parentIndex++;
			index -= numEntries;
		}
		assert_(index >= 0, "Bad index");
		assert_(node.insert(this, key, objectRef, index), "Insert failed");
		// The sibling's separator is taken from its first key when the caller inserts it, so only
		// a first-key change in the original node needs an update here.
		if ((parent != null) && (index == 0) && (node != sibling)) {
			parent.updateKey(this, parentIndex, node);
		}
		return sibling;
	}

    
	/**
	 * Add an entry to the B-tree.
	 * @param  key     The key value for this B-tree entry.
	 * @param  object  The object whose reference is used for this entry.
	 */   
	public Object insertUniqueKey(byte[] key, Object object) {
		fetch();
		// No update and no duplicates, so an existing entry for the key is left unchanged and its
		// value is returned.
		return put(key, object, false, false, false);
	}
    
	public boolean isSizeMaintained() {
		fetch();
		checkPersistent();
		return isSizeMaintainedInternal();
	}
    
	private boolean isSizeMaintainedInternal() {
		// The flag records that size is not maintained, so a clear bit, including the default of
		// zero, means size is maintained.
		return ((extraInt1 & DONT_MAINTAIN_SIZE) == 0);
	}

    
	public BTreeIterator iterator() {
		checkPersistent();
		return new BTreeIteratorImpl(this);
	}
    
	public BTreeIterator iterator(byte[] key) {
		checkPersistent();
		return new BTreeIteratorImpl(this, key);
	}
    
	public void maintainSize(boolean maintain) {
		ObjectStore.dirty(this);
		checkPersistent();
		// Turning maintenance off only sets the flag; turning it back on recounts the entries
		// because size was not kept while it was off.
		if (!maintain) {
			extraInt1 |= DONT_MAINTAIN_SIZE;
		}
		else if ((extraInt1 & DONT_MAINTAIN_SIZE) != 0) {
			extraInt1 &= ~DONT_MAINTAIN_SIZE;
			computeSize();
		}
	}
        
	/**
	 * Needs top and keySize to be set, because the node class names come from the top node.
	 */
	private void maybeSetTransientFields() {
		// keyBuffer is non-null once this method has run, so the work
		// is only done once
		if (keyBuffer != null) {
			return;
		}
		keyBuffer = new byte[keySize];
		cluster = Cluster.of(this);
		om = (ObjectManager)cluster.getSession();
		usesFullLazyReferences = om.supportsFullLazyReferences();
		leafNodeAFTypecode = om.getClassAFTypeCode(
			top.newNodeClassName(this, true));
		nonLeafNodeAFTypecode = om.getClassAFTypeCode(
			top.newNodeClassName(this, false));
	}
    
	public void postInitializeContents() {
		maybeSetTransientFields();
	}
    
	public void preClearContents() {
	}
    
	/**
	 * Clears the tree before destroying the top node and the cached free node.
	 */
	public void preDestroyPersistent() {
		clear();
		ObjectStore.destroy(top);
		ObjectStore.destroy(freeNode);
	}
    
	public void preFlushContents() {
	}
    
	public void printContents(PrintStream ps) {
		fetch();
		checkPersistent();
		top.printContents(this, ps, 0);
	}
    
	public void printStats(PrintStream ps) {
		fetch();
		checkPersistent();
		ps.println("Size:                        " + size + "\n" +
			"Modifications:               " + modifications + "\n" +
			"Page size:                   " + pageSize + "\n" +
			"Max node entries:            " + maxNodeEntries + "\n" +
			"Key size:                    " + keySize + "\n" +
			"Fixed size keys:             " + fixedSizeKeys + "\n" +
			"Duplicate keys:              " + duplicateKeys + "\n" +
			"Inserts:                     " + inserts + "\n" +
			"Overflows:                   " + overflows + "\n" +
			"Nodes allocated:             " + nodesAllocated + "\n" +
			"Nodes allocated from cache:  " + nodesAllocatedFromCache + "\n" +
			"Height increases:            " + heightIncreases + "\n" +
			"Removes:                     " + removes + "\n" +
			"Underflows:                  " + underflows + "\n" +
			"Nodes returned:              " + nodesReturned + "\n" +
			"Height decreases:            " + heightDecreases + "\n" +
			"Key overflows:               " + keyOverflows + "\n" +
			"Contains peers:              " + getContainsPeers() + "\n" +
			"Is size maintained:          " + isSizeMaintainedInternal() 
			);
	}
    
	/**
	 * Recursive insert into the subtree at node. It returns null when the subtree absorbed the
	 * entry, or a new sibling from a split, which the caller must insert after the child it
	 * descended into.
	 */
	private BTreeNode put(BTreeNode parent, int parentIndex, BTreeNode node,
		byte[] key, ObjectReference objectRef, boolean allowDuplicates,
		boolean update, boolean insertKnownNewValue) {
		// Leaves look for the insertion point at or above the key, and inner nodes look for the
		// child whose separator is at or below it. References are matched only when duplicates are
		// allowed, unless the value is known to be new.
		int index = node.find(this,
			key,
			allowDuplicates && !insertKnownNewValue,
			objectRef,
			(node.getIsLeaf()) ? BTreeNode.FIND_GREATER_THAN_EQUAL : BTreeNode.FIND_LESS_THAN_EQUAL
			);
		if (node.getIsLeaf()) {
			boolean match;
			// A value known to be new under duplicate keys is never compared, so it is always
			// inserted.
			if (allowDuplicates && insertKnownNewValue) {
				match = false;
			}
			else {
				match = node.compareLeafEntry(this,
					key,
					allowDuplicates,
					objectRef,
					index
					);
			}
			// On a match, the old value is kept for the outer put, the reference is replaced only
			// when update is set, and nothing is inserted.
			if (match) {
				putFoundEntry = true;
				valueBeforePut = node.getValue(this, index);
				if (update) {
					node.setValue(this, index, objectRef);
				}
				return null;
			}
			// The pending unique-key object is migrated only here, after the leaf has shown the
			// key is absent.
			if (insertUniqueKeyObject != null) {
				ObjectStore.migrate(insertUniqueKeyObject, cluster, false);
				objectRef = om.getObjRef(insertUniqueKeyObject);
			}
		}
		else {
			// A key below every separator goes into the first child.
			if (index < 0) {
				index = 0;
			}
			BTreeNode childNode = node.getChildNode(this, index);
			BTreeNode sibling = put(node, index, childNode, key, objectRef,
				allowDuplicates, update, insertKnownNewValue);
			// Inserting into the first child may lower its first key, so separator 0 is refreshed
			// when the key is not above it.
			if ((index == 0) && (node.compareKey(this, key, 0) <= 0)) {
				node.updateKey(this, 0, childNode);
			}
			if (sibling == null) { 
				return null;
			}
			// A split child is added after the child just used, keyed by the sibling's first key.
			key = sibling.getKey(this, 0, null);
			objectRef = om.findObjRef(sibling, true);
			index++;
		}
        
		// insert returns false when the node is full; the full node then tries rebalancing, which
		// needs a parent, and falls back to a split.
		if (node.insert(this, key, objectRef, index)) {
			return null;
		}
		if (isSizeMaintainedInternal()) {
			ObjectStore.dirty(this);
			overflows++;
		}
		if ((parent != null) && insertRebalance(parent, parentIndex,
			node, key, objectRef, index)) {
			return null;
		}
		return insertSplit(parent, parentIndex, node, key, objectRef, index);
	}
    
	/**
	 * Store an entry in the B-tree, replacing any existing value.
	 * @param  key     The key value for this B-tree entry.
	 * @param  object  The object whose reference is used for this entry.
	 */
	public Object put(byte[] key, Object object) {
		fetch();
		return put(key, object, duplicateKeys, true, false);
	}
    
	/**
	 * Resolves the value's reference, runs the recursive insert from the top node and then updates
	 * counters and tree height. Returns the previous value when an entry matched and null
	 * otherwise.
	 */
	private Object put(byte[] key, Object object, boolean allowDuplicates,
		boolean update, boolean insertKnownNewValue) {
		checkPersistent();
		assert_(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
        
		BTreeNode sibling;
		Object retObj;
        
		// Reset the transient put state even if an exception is thrown
		try {
			ObjectReference objectRef;
			if (object == null) {
				objectRef = om.objRefFactory.getNull(); 
			} else {
				objectRef = om.findObjRef(object, true);
				if (objectRef != null) {
					// A String already stored in another segment and not exported is copied and
					// migrated into this cluster, and the entry refers to the copy.
					if ((object instanceof String) &&
						om.getMigrateUnexportedStrings() &&
						(ObjRefUtils.getSegment(objectRef) !=
						cluster.getSegment()) &&
						!om.isExportedObject(object, objectRef)) {
						object = new String((String)object);
						ObjectStore.migrate(object, cluster, false);
						objectRef = om.getObjRef(object);
					}
				}
				else if (update || allowDuplicates || insertKnownNewValue) {
					ObjectStore.migrate(object, cluster, false);
					objectRef = om.getObjRef(object);
				}
				else {
					insertUniqueKeyObject = object;
					objectRef = null;
				}
			}
            
			putFoundEntry = false;
			sibling = put(null, 0, top, key, objectRef, allowDuplicates, update, insertKnownNewValue);
			retObj = valueBeforePut;
		}
		finally {
			insertUniqueKeyObject = null;
			valueBeforePut = null;
		}
        
		// A match without update returns the existing value and changes no counters; an update
		// that stores the same object again also returns early.
		if (putFoundEntry) {
			if (!update) {
				return retObj;
			}
			else if (object == retObj) {
				return object;
			}
		}            
		if (isSizeMaintainedInternal()) {
			ObjectStore.dirty(this);
			modifications++;
			inserts++;
			if (!putFoundEntry) {
				size++;
			}
		}
		// A split reached the top: a new inner top node is built with the old top and its sibling
		// as its two children, adding one level.
		if (sibling != null) {
			ObjectStore.dirty(this);
			BTreeNode oldTop = top;
			top = allocateNode(false, oldTop.getIsLeaf());
			heightIncreases++;
			assert_(top.insert(this, nullKey, om.findObjRef(oldTop, true), 0), "Insert failed");
			top.updateKey(this, 0, oldTop);
			assert_(top.insert(this, nullKey, om.findObjRef(sibling, true), 1), "Insert failed");
			top.updateKey(this, 1, sibling);
		}
        
		// Once any stored value is an ICPlusPlus, CONTAINS_PEERS is set, and resolveLazyRef then
		// passes false as its last argument.
		if ((object instanceof ICPlusPlus)
		&& !getContainsPeers()) {
			ObjectStore.dirty(this);
			setContainsPeers();
		} 
		return retObj;
	}
    
	/**
	 * Recursive remove from the subtree at node. After removing from a child, it fixes the child
	 * if it has fewer than maxNodeEntries / 2 entries. A merged child's entry is then removed from
	 * this node.
	 */
	private Object remove(BTreeNode parent, int parentIndex, BTreeNode node,
		byte[] key, boolean matchReference, ObjectReference objectRef,
		boolean returnObject) throws BTreeEntryNotFoundException {
		Object retObj = null;
		int index = node.find(this, key, matchReference, objectRef,
			(node.getIsLeaf()) ? BTreeNode.FIND_EQUAL : BTreeNode.FIND_LESS_THAN_EQUAL);
		// A key missing from a leaf throws; in an inner node a key below every separator goes into
		// the first child.
		if (index < 0) {
			if (node.getIsLeaf()) {
				throw new BTreeEntryNotFoundException();
			} else {
				index = 0;
			}
		}
		if (node.getIsLeaf()) {
			if (returnObject) {
				retObj = node.getValue(this, index);
			}
		}
		else {
			BTreeNode childNode = node.getChildNode(this, index);
			// Checked before the recursion: when the key is at or below this separator, the
			// child's first entry may be removed, so the separator is refreshed afterwards.
			boolean firstEntry = (node.compareKey(this, key, index) <= 0);
			retObj = remove(node, index, childNode, key, matchReference,
				objectRef, returnObject);
			if (firstEntry) {
				node.updateKey(this, index, childNode);
			}
			if (childNode.getNumEntries() >= maxNodeEntries / 2) {
				return retObj;
			}
			if (isSizeMaintainedInternal()) {
				ObjectStore.dirty(this);
				underflows++;
			}
			// A negative result means entries were borrowed and the child is valid; otherwise it
			// is the index of the sibling to merge into.
			int siblingIndex = underflowRebalance(node, index, childNode);
			if (siblingIndex < 0) {
				return retObj;
			}
			BTreeNode siblingNode = node.getChildNode(this, siblingIndex);
			boolean siblingToLeft = (siblingIndex < index);
			// The whole child is merged into the sibling, appended to a left sibling or prepended
			// to a right one; a right sibling's first key changes, so its separator is refreshed.
			childNode.moveEntries(this,
				0,
				siblingNode,
				(siblingToLeft) ? siblingNode.getNumEntries() : 0,
				childNode.getNumEntries()
				);
			if (!siblingToLeft) {
				node.updateKey(this, siblingIndex, siblingNode);
			}
		}
		// In a leaf this removes the entry; after a merge it removes the entry for the child that
		// was emptied.
		node.remove(this, index);
		if ((parent != null) && (index == 0)) {
			parent.updateKey(this, parentIndex, node);
		}
		// A top inner node left with one child is replaced by that child, reducing the height by
		// one.
		if ((parent == null) && (node.getNumEntries() == 1) &&
			!node.getIsLeaf()) {
			ObjectStore.dirty(this);
			heightDecreases++;
			node = node.getChildNode(this, 0);
			deallocateNode(top);
			top = node;    
		}
		return retObj;
	}
    
	public Object remove(byte[] key)
		throws BTreeEntryNotFoundException {
		fetch();
		checkPersistent();
		assert_(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
		// Returns the removed value; the counters are changed only after the recursive remove
		// succeeds, since a missing key throws first.
		Object retObj = remove(null, 0, top, key, false, null, true);
		if (isSizeMaintainedInternal()) {
			ObjectStore.dirty(this);
			modifications++;
			removes++;
			size--;
		}
		return retObj;
	}
    
	public void remove(byte[] key, Object object)
		throws BTreeEntryNotFoundException {
		fetch();
		checkPersistent();
		ObjectReference objectRef;
		// A non-null object with no reference cannot be in the tree, so this throws without
		// searching.
		if (object == null) {
			objectRef = om.objRefFactory.getNull(); 
		} else {
			objectRef = om.findObjRef(object, false);
			if (objectRef == null) {
				throw new BTreeEntryNotFoundException();
			}
		}
		removeObjRef(key, objectRef);
	}
    
	/**
	 * Like remove(byte[]) but skips reading the removed value.
	 */
	void removeNoReturn(byte[] key) throws BTreeEntryNotFoundException {
		fetch();
		assert_(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
		remove(null, 0, top, key, false, null, false);
		if (isSizeMaintainedInternal()) {
			ObjectStore.dirty(this);
			modifications++;
			removes++;
			size--;
		}
	}
    
	void removeObjRef(byte[] key, ObjectReference objectRef)
		throws BTreeEntryNotFoundException {
		fetch();
		assert_(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
		// Matches the reference as well as the key, so among duplicate keys only the entry for
		// objectRef is removed.
		remove(null, 0, top, key, true, objectRef, false);
		if (isSizeMaintainedInternal()) {
			ObjectStore.dirty(this);
			modifications++;
			removes++;
			size--;
		}
	}
    
	/**
	 * Resolves a node lazy reference using the class type code for leaf or inner nodes cached by
	 * maybeSetTransientFields.
	 */
	BTreeNode resolveBTreeNodeLazyRef(int ref, boolean isLeaf) {
		fetch();
		return (BTreeNode) om.resolveLocalLazyRef(
			cluster,
			ref,
			(isLeaf) ? leafNodeAFTypecode : nonLeafNodeAFTypecode,
			0,
			true);
	}
    
	public Object resolveLazyRef(int ref) {
		fetch();
		// Resolving a stored reference is only allowed inside a transaction.
		if (!om.inTransaction()) {
			throw new NoTransactionInProgressException();
		}
		return om.resolveLocalLazyRef(cluster, ref, !getContainsPeers());
	}
    
	private void setContainsPeers() {
		extraInt1 |= CONTAINS_PEERS;
	}
    
	void setTop(BTreeNode top) {
		ObjectStore.dirty(this);
		this.top = top;
	}
    
	public int size() {
		fetch();
		checkPersistent();
		// Without maintenance the stored size is stale, so every call recounts all leaves.
		if (!isSizeMaintainedInternal()) {
			computeSize();
		}
		return size;
	}
    
	public int sizeEstimate() {
		fetch();
		checkPersistent();
		// Returns the stored count without recounting, which may be out of date while size is not
		// maintained.
		return size;
	}
	
	/**
	 * Fixes an underfull child either by borrowing entries from its fuller neighbour, returning
	 * -1, or by choosing a neighbour to merge with, returning that neighbour's index.
	 */
	private int underflowRebalance(BTreeNode parent, int nodeIndex,
		BTreeNode node) {
		ObjectStore.dirty(this);
		BTreeNode sibling1 = null;
		// A missing neighbour counts as empty here, so it is never chosen to lend entries.
		int sibling1NumEntries = 0;
		if (nodeIndex != 0) {
			sibling1 = parent.getChildNode(this, nodeIndex - 1);
			sibling1NumEntries = sibling1.getNumEntries();
		}
		BTreeNode sibling2 = null;
		int sibling2NumEntries = 0;
		if (nodeIndex != parent.getNumEntries() - 1) {
			sibling2 = parent.getChildNode(this, nodeIndex + 1);
			sibling2NumEntries = sibling2.getNumEntries();
		}
		int min = maxNodeEntries / 2;
		// Merge when neither neighbour has more than maxNodeEntries / 2: for 10 that is 5, so
		// neighbours of 5 and 3 lead to a merge with the one of 3.
		if ((sibling1NumEntries <= min) && (sibling2NumEntries <= min)) {
			assert_((sibling2NumEntries != 0) || (sibling1NumEntries != 0),
				"No siblings");
			return (sibling2NumEntries == 0) ? nodeIndex - 1 :
				(sibling1NumEntries == 0) ? nodeIndex + 1 :
				(sibling1NumEntries < sibling2NumEntries) ?
					nodeIndex - 1 : nodeIndex + 1;
		}
		BTreeNode sibling = (sibling1NumEntries > sibling2NumEntries) ?
			sibling1 : sibling2;
        
		// Move entries into node from sibling.
		int n = ((1 + sibling.getNumEntries()) -
			node.getNumEntries()) / 2;
		// Borrowing from the left changes this node's first key, and borrowing from the right
		// changes the right sibling's, so the matching separator is refreshed.
		if (sibling == sibling1) {
			sibling1.moveEntries(this,
				sibling1.getNumEntries() - n,
				node,
				0,
				n);
			parent.updateKey(this, nodeIndex, node);
		}
		else {
			sibling2.moveEntries(this,
				0,
				node,
				node.getNumEntries(),
				n);
			parent.updateKey(this, nodeIndex + 1, sibling2);
		}
		return -1;
	}
    
	/**
	 * Set once from the object manager in maybeSetTransientFields.
	 */
	final boolean usesFullLazyReferences() {
		return usesFullLazyReferences;
	}
}
