/*
 * Walks a B-tree's leaf entries in key order, holding the cursor as a leaf node plus an index that
 * sits one before the entry the next advance will reach. Each public call first checks the cursor
 * against the transaction it was last used in and against the tree's modification count. If that
 * transaction ended without aborting, the tree and node are reloaded through external references,
 * which setBtree and setNode keep in step with the fields. Removal goes through the tree itself,
 * then relocates the cursor by searching again from the root for the entry that followed the
 * removed one.
 */
package com.zenvenix.util;

import com.zenvenix.ExternalReference;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.StaleEnumeratorException;
import com.zenvenix.Transaction;
import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 *  An implementation of the iterator attached to the
 *  <i>BTree</i> class.
 */
public final class BTreeIteratorImpl
    extends BTreeIterator
{
    private BTreeImpl btree;
    private ExternalReference btreeRef = new ExternalReference();
    private int modifications;
    private BTreeNode node;
    private ExternalReference nodeRef = new ExternalReference();
    /**
     * The value -1 means the cursor sits before the leaf's first entry, because advance increments
     * the index before any entry is read.
     */
    private int index = -1;
    /**
     * Set by remove so that the current-entry accessors throw until the next advance.
     */
    private boolean removed = false;
    private byte[] keyBuffer1;
    private byte[] keyBuffer2;
    private byte[] matchBuffer;
    private Transaction lastTransaction;
    private BTreeNode.KeyByteIterator currentKeyByteIterator;

    /**
     * Starts before the first entry of the leftmost leaf, reached by following child 0 down from
     * the root.
     */
    BTreeIteratorImpl(BTreeImpl btree) {
	init(btree);
	setNode(btree.getTop());
	while (!node.getIsLeaf()) {
	    setNode(node.getChildNode(btree, 0));
	}
    }

    BTreeIteratorImpl(BTreeImpl btree, byte[] key) {
	init(btree);
	reset(key,false,null);
    }

    // gets the next item - throws NoSuchElementException if
    // item exhausted.
    public void advance()
    {
	checkStale();
	if (node == null) {
	    throw new NoSuchElementException("No next element in iterator.");
	}
	index++;
	removed = false;
	// Past the last entry, the cursor moves along the leaf chain, where a next-leaf reference of
	// -1 marks the final leaf.
	if (index >= node.getNumEntries()) {
	    if (node.getNextLeafRef() == -1) {
		throw new NoSuchElementException("No next element in iterator.");
	    }
	    setNode(node.getNextLeaf(btree));
	    index = 0;
	}
    }

    public boolean advanceToSubstringMatch(String substring, boolean caseInsensitive) {
	checkStale();

	char[] chars = substring.toCharArray();
	int length = ObjectAccess.UTF8Length(chars, chars.length);
	if (matchBuffer == null
	    || (matchBuffer.length != length))
	{
	    matchBuffer = new byte[length];
	}
	ObjectAccess.encodeString(matchBuffer, 0, chars, chars.length);

	boolean gotIt = false;
	removed = false;
	BTreeNode pnode = node;
	int pindex = index;
	// Each leaf is searched from one past the cursor, and a result at or beyond its entry count
	// means no match there. The search then restarts at index 0 of the next leaf, since pindex is
	// -1 plus one. If no leaf matches, the node becomes null, so hasNext returns false.
	while ((pnode != null) && !gotIt) {
	    pindex = pnode.findSubstringMatch(btree, pindex + 1, matchBuffer, caseInsensitive);
	    if (pindex < pnode.getNumEntries()) {
		gotIt = true;
	    } else {
		pnode = pnode.getNextLeaf(btree);
		pindex = -1;
	    }
	}
	setNode(pnode);
	index = pindex;
	return gotIt;
    }

    private void checkStale() {
	if (lastTransaction.isAborted()) {
	    throw new StaleEnumeratorException();
	} else if (!lastTransaction.isActive()) {
	    lastTransaction = Transaction.current();
	    btree = (BTreeImpl)btreeRef.getObject();
	    node = (BTreeNode)nodeRef.getObject();
	}

	// This iterator's own remove re-reads the count afterwards, so only other changes to the tree
	// trigger this.
	if (btree.getModifications() != modifications) {
	    throw new ConcurrentModificationException("The associated collection was modified while iterating.");
	}
    }

    private void checkValid() {
	checkStale();
	if (removed || (index < 0) || (node == null)) {
	    throw new IllegalStateException("The next method hasn't been called, or this element was removed");
	}
    }

    public int compareKey(byte[] key) {
	checkValid();
	return node.compareKey(btree, key, index);
    }

    public byte[] currentKey(byte[] key)
    {
	checkValid();
	return node.getKey(btree, index, key);
    }

    public ByteIterator currentKeyByteIterator()
    {
	checkValid();
	if (currentKeyByteIterator == null) {
	    currentKeyByteIterator = node.keyByteIterator(btree, index);
	} else {
	    // A single byte iterator is reused, so an instance returned earlier is repointed at the
	    // current entry.
	    currentKeyByteIterator.reset(node, index);
	}
	return currentKeyByteIterator;
    }

    public Object currentValue() {
	checkValid();
	return node.getValue(btree, index);
    }

    public boolean hasNext() {
	checkStale();
	return hasNextInternal();
    }

    private boolean hasNextInternal()
    {
	// This is true when more entries remain in this leaf or another leaf follows.
	return (node != null) &&
	    (  ((index + 1) < node.getNumEntries())
	       || (node.getNextLeafRef() != -1));
    }


    /** Initializes a BTree iterator */
    private void init(BTreeImpl btree) {
	setBtree(btree);
	modifications = btree.getModifications();
	lastTransaction = Transaction.current();
    }

    public Object next() {
	advance();
	return currentValue();
    }

    public void remove()
    {
	checkValid();
	if (keyBuffer1 == null) {
	    keyBuffer1 = new byte[btree.getKeySize()];
	    keyBuffer2 = new byte[btree.getKeySize()];
	}
	byte[] curKey = node.getKey(btree, index, keyBuffer1);
	BTreeNode curNode = node;
	int curIndex = index;

	ObjectReference valueRef = null;
	try {
	    // With duplicate keys, the value reference picks which of several equal keys to remove. A
	    // missing value object leaves it null and falls back to the branch that rewrites the
	    // value.
	    valueRef = btree.getDuplicateKeys() ? btree.om.getObjRef(node.getValue(btree, index), false) : null;
	} catch (ObjectNotFoundException okToIgnore) {
	}

	byte[] nextKey = null;
	Object value = null;
	int toAdvance = 0;
	// The following entry's key, and with duplicates its value, are captured before removal,
	// because removal can reshape nodes and invalidate the cursor.
	if (hasNextInternal()) {
	    advance();
	    nextKey = node.getKey(btree, index, keyBuffer2);
	    if (btree.getDuplicateKeys()) {
		try {
		    value = node.getValue(btree, index);
		} catch (ObjectNotFoundException onfe) {
		    // this can be ignored unless we are in the middle of duplicates.
		    if (compareKey(curKey) == 0) {
			reset(nextKey, false, null);
			while ((node != curNode) || (index != curIndex)) {
			    ++toAdvance;
			    advance();
			}
		    }
		}
	    }
	}

	try {
	    if (btree.getDuplicateKeys()) {
		if (valueRef == null) {
		    // The entry's value is overwritten with the tree's own reference, so removing by key
		    // with the tree as value targets this entry.
		    curNode.setValue(btree, curIndex, btree.om.getObjRef(btree, false));
		    btree.remove(curKey, btree);
		} else {
		    btree.removeObjRef(curKey, valueRef);
		}
	    } else {
		btree.removeNoReturn(curKey);
	    }
	} catch (BTreeEntryNotFoundException keenf) {
	    BTree.assert_(false, "Entry not found");
	}
	removed = true;
	modifications = btree.getModifications();
	if (nextKey == null) {
	    setNode(null);
	} else {
	    if (value == null) {
		reset(nextKey, false, null);
		while (toAdvance-- > 0) {
		    advance();
		}
	    } else {
		reset(nextKey, btree.getDuplicateKeys(), value);
	    }
	}
    }

    /** Resets the state of the iterator to the passed key.*/
    private void reset(byte[] key, boolean findIndexForValue, Object value)
    {
	setNode(btree.getTop());

	while (!node.getIsLeaf()) {
	    // Follows the child under the last separator that is not greater than the key, or the
	    // leftmost child when the key is smaller than every separator.
	    int index = node.find(btree, key, false, null, BTreeNode.FIND_LESS_THAN_EQUAL);
	    if (index < 0) {
		index = 0;
	    }
	    setNode(node.getChildNode(btree, index));
	}
	this.index = node.find(btree, key, findIndexForValue, (findIndexForValue ? btree.om.getObjRef(value,false) : null), BTreeNode.FIND_GREATER_THAN_EQUAL);
	// Steps back while the preceding entry, even one in an earlier leaf, has an equal key, so the
	// cursor begins at the first entry of the run.
	if (!findIndexForValue && btree.getDuplicateKeys()) {
	    // move back to the first entry with an equal key, crossing into previous leaves
	    while (true) {
		if (index == 0) {
		    BTreeNode priorNode = node.getPrevLeaf(btree);
		    if (priorNode != null) {
			int priorIndex = priorNode.getNumEntries() - 1;
			if (priorNode.compareKey(btree, key, priorIndex) == 0) {
			    setNode(priorNode);
			    index = priorIndex;
			    continue;
			}
		    }
		    break;
		}
		if (node.compareKey(btree, key, index-1) != 0) {
		    break;
		}
		--index;
	    }
	}
	// index points to the first key. Go one before
	--index;

    }

    /** Sets the BTree */
    private void setBtree(BTreeImpl btree)
    {
	this.btree = btree;
	// Keeps the external reference matched with the field, so checkStale can reload the tree in a
	// later transaction.
	ObjectManager.setExtRef(btree, btreeRef, true);
    }

    private void setNode(BTreeNode node)
    {
	this.node = node;
	// This also runs for a null node, so a finished iterator stays finished after being reloaded.
	ObjectManager.setExtRef(node, nodeRef, true);
    }
}
