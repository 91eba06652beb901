package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.Field;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectAccess;

import java.util.NoSuchElementException;

/**
 * This is a node in a BTree which contains variable length keys.
 * <p>
 * The part of a key that does not fit in the node's fixed key slot is kept
 * in a separate overflow byte array referenced from overflowKeys.
 * **/

public abstract class BTreeNodeVariableKey extends BTreeNode
{
    private static final Field [] fields = new Field[0];

    private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeNodeVariableKey", fields));

    /**
     * One entry per key slot: a lazy reference to the bytes past the fixed slot, or -1 when the
     * whole key fits in the slot.
     */
    private int [] overflowKeys;

    // Returns false if any byte of the key (node part followed by the
    // overflow part) is above 0x7f.
    //
    private boolean allASCII(int keysOffset, byte[] keys2, int keysSize)
    {
        // Get byte array that we are searching in from BTree

        byte[] myKeys = getKeysInternal();

        // Set various up front for performance

        int startKeys2Offset = keysSize - (keys2 == null ? 0 : keys2.length);

        // Check each byte of the key, first in the node byte array and then
        // in the overflow array.

        for (int i=0; i<keysSize; i++) {

            // Get key byte

            byte b = (i < startKeys2Offset) ? myKeys[keysOffset+i] : keys2[i - startKeys2Offset];

            if ((b & 0xff) > 0x7f) {
                return false;
            }
        }
        return true;
    }

    // N.B.  This could be made faster by interpreting the bytes and not constructing a
    // temporary array and String.
    //
    // N.B.  This assumes the caller passes the lower-case representation of the match-key.
    //
    boolean caseInsensitiveUTF8Substring(byte[] myKeys, int keysOffset, byte[] keys2,
			                         	        int startKeys2Offset, int keysSize, byte[] substring)
    {
	    // Get expanded keys byte array (node part followed by the overflow part).

		    byte[] allKeys = new byte[keysSize];
		    char [] strCharArray = new char[keysSize];
		    System.arraycopy(myKeys, keysOffset, allKeys, 0, Math.min(startKeys2Offset, keysSize));
		    if (keys2 != null) {
		        System.arraycopy(keys2, 0, allKeys, startKeys2Offset, keys2.length);
		    }
		    String  keyStr = MapKeys.byteArrayToString(allKeys, strCharArray);
		
	    // Convert the UTF-8 byte[] match string to a Java String.

		    char[] matchCharArray = new char[substring.length];
		    String matchStr = ObjectAccess.decodeString(
								substring, 0, substring.length, matchCharArray);

		    // Search substring using Java's String class after lowercasing the keyStr.

		    String keyStrLowerCased = keyStr.toLowerCase();
		
		
	    int indexOfObj = keyStrLowerCased.indexOf(matchStr);
	    if (indexOfObj >= 0) {
	        return true;
	    } else {
	        return false;
	    }
    }


    public void clearContents()
    {
        super.clearContents();
        overflowKeys = null;
    }

    protected int compareKey(BTreeImpl btree, int thisIndex, BTreeNode node, int otherIndex)
    {
        int result = super.compareKey(btree, thisIndex, node, otherIndex);

        if (result != 0) { 
            return(result);
        }
        int keyOverflow = overflowKeys[thisIndex];
        // node has to be fetched before its overflow array is read.
        ObjectStore.fetch(node);
        int otherOverflow = ((BTreeNodeVariableKey)node).getOverflowKeysInternal()[otherIndex];

        // Equal references mean the same overflow array, or both are -1.
        if (keyOverflow == otherOverflow) { // compare same overflow keys
            return 0;
        }
        else if (keyOverflow == -1) { // any overflow is bigger than a null overflow
            return -1;
        }
        else if (otherOverflow == -1) { // a null overflow is smaller than any overflow
            return 1;
        }
        else { 
            // The fixed parts already compared equal, so only the overflow bytes decide.
            byte [] keyValue = (byte [])btree.resolveLazyRef(keyOverflow);
            ObjectStore.fetch(keyValue);
            byte [] otherValue = (byte [])btree.resolveLazyRef(otherOverflow);
            ObjectStore.fetch(otherValue);
            return BTree.compareKeys(keyValue, 0, keyValue.length, 
                                     otherValue, 0, otherValue.length);
        }
    }

    protected int compareKey(BTreeImpl btree, byte [] key, int index)
    {
        // Past the last entry, including an empty node, the base comparison decides.
        if (index >= getNumEntries()) { // handles empty nodes
            return super.compareKey(btree, key, index);
        }
        else { 
            int nodeOverflow = overflowKeys[index];
            if (nodeOverflow == -1) { // null overflow is smaller than any overflow
                return super.compareKey(btree, key, index);
            }
            else {
                int keySize = btree.getKeySize();
                int keyLength = BTree.keyLength(key);
                boolean overflow = (keyLength > keySize);
                // Only the slot-sized prefix is compared first. With keySize 8 and a 12-byte key,
                // 8 bytes are compared here and the remaining 4 against the overflow array.
                int result = BTree.compareKeys(key, 0, (overflow ? keySize : keyLength), 
                                               getKeysInternal(), index * keySize, 
							       keySize);
                if (result != 0) { 
                    return result;
                }
                else { 
                    // The search key ends within the slot but the entry continues into overflow,
                    // so the search key is smaller.
                    if (! overflow)
                        return -1;  // any overflow key is bigger than the exact key

                    byte [] nodeKey = (byte [])btree.resolveLazyRef(nodeOverflow);
                    ObjectStore.fetch(nodeKey);
                    return BTree.compareKeys(key, keySize, keyLength - keySize, nodeKey, 0, nodeKey.length);
                }
            }
        }
    }

    protected static short computeMaxEntries(int keySize, int pageSize)
    {
        final int ioOverhead = 12;  // The IO size overhead

        // Each slot costs the key bytes plus two 4-byte fields. For keySize 8 and pageSize 4096:
        // (4096-12)/16 = 255, rounded down to 254.
        final int maxSlots = (pageSize - ioOverhead) / 
                             (keySize + 4 + 4);
	BTree.assert_(maxSlots <= Short.MAX_VALUE, "Too many entries");
        return (short)(maxSlots/2*2);  // round down to an even number of slots
    }

    protected short computeMaxEntries(BTreeImpl btree)
    {
        return computeMaxEntries(btree.getKeySize(), btree.getPageSize());
    }

    protected void copyEntries(BTreeImpl btree, int fromIndex, BTreeNode to, int toIndex, int n)
    {
        super.copyEntries(btree, fromIndex, to, toIndex, n);
        // Overflow references move with their keys, so to must also be a BTreeNodeVariableKey.
        System.arraycopy(overflowKeys, fromIndex, 
                         ((BTreeNodeVariableKey)to).overflowKeys, toIndex, n);
    }
    
    // Returns the index of the first entry at or after index whose key
    // contains substring, or the number of entries if there is none.
    
    int findSubstringMatch(BTreeImpl btree, int index, byte[] substring, boolean caseInsensitive)
    {
        int n = getNumEntries();
        byte[] myKeys = getKeysInternal();
	int keySize = btree.getKeySize();
	int skeySize = substring.length;
	
        // Outer loop over each BTree entry.  
                
        for (int keysOffset = index * keySize;
             index < n;
             index++,
            keysOffset += keySize) 
        {		
                // Get extra info if we have an overflow key.
                byte[] keys2 = null;
                int key2i = overflowKeys[index];
                if (key2i != -1) {
                	keys2 = (byte[]) btree.resolveLazyRef(key2i);
                	ObjectStore.fetch(keys2);
        		} 
                // Without overflow, the length is the slot with trailing zero bytes trimmed. With
                // overflow, it is the full slot plus the overflow bytes, e.g. 8 + 5 = 13.
                int keysSize = (keys2 == null) ? keyLength(myKeys, keysOffset, keySize)
                                               : keySize + keys2.length;
           	
                if (! caseInsensitive || allASCII(keysOffset, keys2, keysSize)) {
				// Look for each occurrence of substring passed in.
				
				for (int pos=0; pos<=keysSize-skeySize; pos++) 
				{
					// Check to see if the pattern is present at the current 
					// location.
	                  
					int i = 0;
					while (i < skeySize) {
                    
					// Get key byte
                    
					byte b = (pos+i < keySize) ?
							 myKeys[keysOffset+pos+i] : keys2[pos+i-keySize];
					// Only key bytes are folded to lower case, so the substring must already be
					// lower case for case-insensitive matching.
					if (b != substring[i] && (! caseInsensitive || toLowerASCII(b) != substring[i])) 
					{
						break;
					}
					i++;
				} // while i
					if (i >= skeySize) {
						return index;
					}
			} // for pos	
            }
            // If there are non-ASCII characters, then we punt and use Java 
            // strings to do the search.  
            else if (caseInsensitiveUTF8Substring(myKeys, keysOffset, keys2, 
                										 keySize, keysSize, substring)) {
                		return index;
            }
		} // for index, keysOffset	
		// No match was found, so index equals the entry count here.
		return index;			
	} // findSubstringMatch()

    protected byte[] getKey(BTreeImpl btree, int index, byte[] tempKeyBytes)
    {
        fetch();

        int keyi = overflowKeys[index];

        if (keyi == -1)
	    return super.getKey(btree, index, tempKeyBytes);

        BTree.assert_(index < getNumEntries(), "Bad index");
        byte [] keys2 = (byte [])btree.resolveLazyRef(keyi);
        ObjectStore.fetch(keys2);
        int keySize = btree.getKeySize();
        // A key with overflow is returned as a new array; tempKeyBytes is used only for keys that
        // fit in the slot.
        byte [] b = new byte[keySize + keys2.length];
        System.arraycopy(getKeysInternal(), index * keySize,
                         b, 0, keySize);
        System.arraycopy(keys2, 0, b, keySize, keys2.length);
        return b;
    }

    protected final int [] getOverflowKeysInternal() { return overflowKeys; }

    protected BTreeNode.KeyByteIterator keyByteIterator(BTreeImpl btree, int index)
    {
	return new VariableKeyByteIterator(btree, this, index);
    }

    /**
     * Trailing zero bytes are not part of the key. A 4-byte slot holding 'a','b',0,0 has length 2,
     * and an all-zero slot has length 0.
     */
    private static int keyLength(byte[] keys, int offset, int keySize)
    {
        int maxi = offset + keySize;
        for (int i = maxi-1; i >= offset; i--) {
            if (keys[i] != 0) {
                return i-offset+1;
            }
        }
        return 0;
    }

    protected void remove(BTreeImpl btree, int index)
    {
        dirty();
        // Read before super.remove shifts the entries.
        int overflowKey = overflowKeys[index];
        super.remove(btree, index);
        // Only leaves destroy overflow arrays, because updateKey copies a leaf's overflow
        // reference into interior nodes rather than duplicating it.
        if (getIsLeaf()) { // destroy overflow buffers if necessary
            ObjectStore.destroy(btree.resolveLazyRef(overflowKey));
        }
    }

    protected void setKey(BTreeImpl btree, int index, byte [] key)
    {
        dirty();
        int keySize = btree.getKeySize();
        int keyLength = BTree.keyLength(key);

        if (keyLength <= keySize) { // overflow buffer not necessary
            overflowKeys[index] = -1;
            super.setKey(btree, index, key);
        }
        else {  // need to allocate an overflow buffer
            // The first keySize bytes go in the slot and the rest in a separate array. A 20-byte
            // key with keySize 8 leaves 12 overflow bytes.
            BTree.copyKey(key, 0, keySize, getKeysInternal(), 
                          index * keySize, keySize);
            byte [] overflowBytes = BTree.dupKey(key, keySize, keyLength - keySize, null);
            // Kept in the same cluster as this node.
            ObjectStore.migrate(overflowBytes, Cluster.of(this), false); // migrate to same Cluster as this object.
            overflowKeys[index] = btree.getLazyRef(overflowBytes);
            btree.incrKeyOverflows();
        }
    }

    protected final void setOverflowKeysInternal(int [] overflowKeys)
    {
        this.overflowKeys = overflowKeys;
    }

    private byte toLowerASCII (byte b) {
		// Only 'A'..'Z' (65..90) are shifted by 32 to 'a'..'z'. Other bytes, including non-ASCII,
		// are unchanged.
		if (b > 64 && b < 91) {
			b = (byte)(b + 32);
		}
		return b;
	}

    protected void updateKey(BTreeImpl btree, int index, BTreeNode newNode)
    {
        super.updateKey(btree, index, newNode);
        // Shares newNode's first overflow reference instead of copying the bytes.
        overflowKeys[index] = ((BTreeNodeVariableKey)newNode).overflowKeys[0];
    }

    static class VariableKeyByteIterator extends BTreeNode.KeyByteIterator 
    {
        private BTreeImpl btree;
        private int overflowLength;
        private byte [] overflowKey;

        VariableKeyByteIterator(BTreeImpl btree, BTreeNode node, int startIndex)
        {
            super(btree, node, startIndex);
            this.btree = btree;
        }

        private int getOverflowLength()
        {
            // -1 means the overflow for the current entry has not been loaded yet; reset sets
            // this.
            if (overflowLength == -1) {
                // startOffset is a byte offset into the key array, so dividing by keySize gives
                // the entry index.
                int overflowKeyIndex = ((BTreeNodeVariableKey)node).getOverflowKeysInternal()[startOffset/keySize];
                if (overflowKeyIndex == -1) {
                    overflowLength = 0;
                }
                else {
                    overflowKey = (byte [])btree.resolveLazyRef(overflowKeyIndex);
                    ObjectStore.fetch(overflowKey);
                    overflowLength = overflowKey.length;
                }
            }
            return overflowLength;
        }

        public boolean hasNext() 
        { 
            // All keySize slot bytes are returned, including trailing zeros, before any overflow
            // bytes.
            if (pos < keySize) {
                return true;
            }
            else {
                return (pos - keySize < getOverflowLength());
            }
        }

        public byte next()
        {
            if (pos < keySize) {
                return node.getKeysInternal()[startOffset + pos++];
            }
            else {
                int overflowPos = pos - keySize;
                if (overflowPos >= getOverflowLength()) {
                    throw new NoSuchElementException();
                }
                pos++;
                return overflowKey[overflowPos];
            }
        }

        protected void reset(BTreeNode node, int index)
        {
            super.reset(node, index);
            overflowLength = -1;
            overflowKey = null;
        }
    }
}
